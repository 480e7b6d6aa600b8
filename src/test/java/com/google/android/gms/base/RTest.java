/*
 * Robolectric tests that walk R's nested classes by reflection and check the packaged resource
 * behind each constant. The first test checks that each id resolves to the matching package, type
 * and entry name. The second loads every kind of value, and collects the view and menu-item ids
 * used by layouts and menus so that each R.id can be accounted for. The third builds attribute
 * sets from sample values and reads them back through each styleable array at its index constants.
 * sample and format share one mapping from attr name to value type, and ENUMS feeds both the id
 * check and the enum read-back.
 */
package com.google.android.gms.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;
import org.xmlpull.v1.XmlPullParser;

/** Reads the packaged resource table through R. */
@RunWith(RobolectricTestRunner.class)
public class RTest {
    /** The enum names of each attr and the values they stand for; each name is also an R.id. */
    private static final Map<String, String> ENUMS = Map.of(
            "mapType", "none=0 normal=1 satellite=2 terrain=3 hybrid=4",
            "imageAspectRatioAdjust", "none=0 adjust_width=1 adjust_height=2",
            "buttonSize", "standard=0 wide=1 icon_only=2",
            "colorScheme", "dark=0 light=1 auto=2",
            "fontProviderFetchStrategy", "blocking=0 async=1",
            "fontProviderFetchTimeout", "forever=-1",
            "fontStyle", "normal=0 italic=1");

    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources res = context.getResources();

    @Test
    public void everyIdNamesItsResourceOfThatTypeAndName() throws Exception {
        for (Class<?> type : R.class.getClasses()) {
            // R.styleable holds int arrays and index constants, not resource ids, and getInt on an
            // array field would throw, so it is skipped here.
            if (type == R.styleable.class) continue;
            for (Field field : type.getFields()) {
                int id = field.getInt(null);
                assertEquals(field.getName(), "com.google.android.gms.base", res.getResourcePackageName(id));
                assertEquals(field.getName(), type.getSimpleName(), res.getResourceTypeName(id));
                // Entry names may contain dots that the field names carry as underscores, so an
                // entry "a.b" must match a field named a_b.
                assertEquals(field.getName(), res.getResourceEntryName(id).replace('.', '_'));
            }
        }
    }

    @Test
    public void everyValueAndScreenLoads() throws Exception {
        for (Field field : R.string.class.getFields()) {
            // Each string is formatted with two marker arguments, and a string with no specifiers
            // comes back unchanged.
            String text = res.getString(field.getInt(null), "<a>", "<b>");
            // A surviving "%" fails the test, so no string may hold a literal percent sign or a
            // specifier that two string arguments cannot fill.
            assertFalse(field.getName(), text.isEmpty() || text.contains("%"));
            // Names ending in Format must consume the first argument and all others must not; for
            // example, "Hi %1$s" becomes "Hi <a>".
            assertEquals(field.getName(), field.getName().endsWith("Format"), text.contains("<a>"));
        }
        for (Field field : R.color.class.getFields()) assertNotNull(res.getColorStateList(field.getInt(null), null));
        for (String scheme : new String[] {"dark", "light"}) {
            ColorStateList list = res.getColorStateList(color("common_google_signin_btn_text_" + scheme), null);
            String prefix = "common_google_signin_btn_text_" + scheme + "_";
            int enabled = android.R.attr.state_enabled;
            // getColorForState returns the first entry that matches, so these four checks also pin
            // the order of the list's entries.
            assertEquals(res.getColor(color(prefix + "pressed"), null), list.getColorForState(new int[] {enabled, android.R.attr.state_pressed}, 0));
            assertEquals(res.getColor(color(prefix + "focused"), null), list.getColorForState(new int[] {enabled, android.R.attr.state_focused}, 0));
            // An empty state set has no state_enabled, so only the disabled entry can match it.
            assertEquals(res.getColor(color(prefix + "disabled"), null), list.getColorForState(new int[0], 0));
            assertEquals(res.getColor(color(prefix + "default"), null), list.getColorForState(new int[] {enabled}, 0));
        }
        // Dimensions must be strictly positive, so a zero size fails.
        for (Field field : R.dimen.class.getFields()) assertTrue(field.getName(), res.getDimension(field.getInt(null)) > 0);
        // Integers and bools only need to load; a missing or mistyped value throws.
        for (Field field : R.integer.class.getFields()) res.getInteger(field.getInt(null));
        for (Field field : R.bool.class.getFields()) res.getBoolean(field.getInt(null));
        for (Field field : R.drawable.class.getFields()) assertNotNull(field.getName(), res.getDrawable(field.getInt(null), null));
        for (Field field : R.mipmap.class.getFields()) assertNotNull(field.getName(), res.getDrawable(field.getInt(null), null));
        for (Field field : R.xml.class.getFields()) {
            XmlResourceParser parser = res.getXml(field.getInt(null));
            while (parser.next() != XmlPullParser.START_TAG) { }
            boolean searchable = field.getName().startsWith("searchable");
            // Files named searchable… must have a searchable root, and every other xml must be a
            // PreferenceScreen.
            assertEquals(searchable ? "searchable" : "PreferenceScreen", parser.getName());
            if (searchable) {
                String android = "http://schemas.android.com/apk/res/android";
                // A default of 0 makes a literal or missing attribute fail, since it must
                // reference these exact string ids.
                assertEquals(R.string.RecordSearchHint, parser.getAttributeResourceValue(android, "hint", 0));
                assertEquals(R.string.SurveyProCentral, parser.getAttributeResourceValue(android, "label", 0));
            }
        }
        // Collects every id set on a view in any layout or on an item in any menu.
        Set<Integer> found = new HashSet<>();
        for (Field field : R.layout.class.getFields()) {
            View root = LayoutInflater.from(context).inflate(field.getInt(null), null);
            collectIds(root, found);
        }
        for (Field field : R.menu.class.getFields()) {
            Menu menu = new PopupMenu(context, new View(context)).getMenu();
            new MenuInflater(context).inflate(field.getInt(null), menu);
            // Only top-level items are gathered, so ids on submenu items are not added.
            for (int i = 0; i < menu.size(); i++) found.add(menu.getItem(i).getItemId());
        }
        Set<String> enumNames = new HashSet<>();
        // For example, "none=0" contributes "none", because the id check needs only the names.
        for (String names : ENUMS.values()) for (String pair : names.split(" ")) enumNames.add(pair.split("=")[0]);
        for (Field field : R.id.class.getFields()) {
            // An id passes if a layout or menu uses it, or if it equals an enum name, because enum
            // names declared in attrs also become R.id fields.
            assertTrue(field.getName(), enumNames.contains(field.getName()) || found.contains(field.getInt(null)));
        }
    }

    @Test
    public void styledAttributesReadBackAtTheirIndexConstants() throws Exception {
        for (Field arrayField : R.styleable.class.getFields()) {
            // Skips the int index constants, since only the arrays define styleables.
            if (arrayField.getType() != int[].class) continue;
            int[] attrs = (int[]) arrayField.get(null);
            AttributeSetBuilder given = Robolectric.buildAttributeSet();
            for (int attr : attrs) {
                // Enum-only attrs get no sample, so they stay unset in this combined set and are
                // checked one by one below.
                String value = sample(res.getResourceEntryName(attr));
                if (value != null) given.addAttribute(attr, value);
            }
            TypedArray read = context.obtainStyledAttributes(given.build(), attrs);
            for (Field indexField : R.styleable.class.getFields()) {
                // Index constants are named Array_attr; for example, with an array named MapAttrs,
                // MapAttrs_mapType yields the attr mapType.
                if (!indexField.getName().startsWith(arrayField.getName() + "_")) continue;
                String attr = indexField.getName().substring(arrayField.getName().length() + 1);
                int index = indexField.getInt(null);
                // The index constant must point at this attr's slot in the styleable array.
                assertEquals(indexField.getName(), R.attr.class.getField(attr).getInt(null), attrs[index]);
                String value = sample(attr);
                if (value != null) {
                    assertEquals(indexField.getName(), format(attr), read.peekValue(index).type);
                    // A reference sample resolves through R.string.Yes, so that string's text must
                    // be exactly "Yes".
                    assertEquals(indexField.getName(), value.startsWith("@") ? "Yes" : value, read.getString(index));
                }
                if (!ENUMS.containsKey(attr)) continue;
                for (String pair : ENUMS.get(attr).split(" ")) {
                    String[] nameValue = pair.split("=");
                    int[] one = {attrs[index]};
                    // Each enum name is set alone against a one-element array, so no other attr
                    // can affect the read.
                    TypedArray named = context.obtainStyledAttributes(
                            Robolectric.buildAttributeSet().addAttribute(attrs[index], nameValue[0]).build(), one);
                    // -99 as the default makes an unresolved name fail; for example,
                    // fontProviderFetchTimeout "forever" must read -1.
                    assertEquals(attr + " " + pair, Integer.parseInt(nameValue[1]), named.getInt(0, -99));
                }
            }
        }
    }

    /** A value of the attr's format, or null for an attr that takes only enum names. */
    private static String sample(String attr) {
        // The value is chosen by format: TYPE_FLOAT gives "1.5", TYPE_INT_DEC gives "700",
        // TYPE_STRING gives a string reference, TYPE_INT_BOOLEAN gives "true", and TYPE_NULL
        // (enum-only) gives null.
        switch (format(attr)) {
            case TypedValue.TYPE_FLOAT: return "1.5";
            case TypedValue.TYPE_INT_DEC: return "700";
            case TypedValue.TYPE_STRING: return "@string/Yes";
            case TypedValue.TYPE_INT_BOOLEAN: return "true";
            default: return null;
        }
    }

    /**
     * Order matters: fontProviderFetchTimeout is matched as an integer before the ENUMS check, and
     * the enum attrs fontProviderFetchStrategy and fontStyle are caught before the "font" prefix
     * would make them strings; anything unmatched is assumed boolean.
     */
    private static int format(String attr) {
        if (attr.startsWith("camera") || attr.startsWith("latLng") || attr.equals("imageAspectRatio")) return TypedValue.TYPE_FLOAT;
        if (attr.equals("fontWeight") || attr.equals("fontProviderFetchTimeout")) return TypedValue.TYPE_INT_DEC;
        if (ENUMS.containsKey(attr)) return TypedValue.TYPE_NULL;
        if (attr.startsWith("font") || attr.equals("scopeUris")) return TypedValue.TYPE_STRING;
        return TypedValue.TYPE_INT_BOOLEAN;
    }

    private static int color(String name) throws Exception {
        // An unknown color name throws NoSuchFieldException and fails the test.
        return R.color.class.getField(name).getInt(null);
    }

    /**
     * Walks the view tree depth-first, adding each id other than NO_ID.
     */
    private static void collectIds(View view, Set<Integer> found) {
        if (view.getId() != View.NO_ID) found.add(view.getId());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectIds(group.getChildAt(i), found);
        }
    }
}
