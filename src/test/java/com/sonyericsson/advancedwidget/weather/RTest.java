/*
 * Checks the hand-written R class against the packaged resources under Robolectric. The first test
 * uses reflection to walk every nested class of R and every public field in it. Each field's int
 * id must resolve to a resource whose type name equals the nested class's simple name and whose
 * entry name equals the field name. The resource is then loaded through read() according to its
 * type. The other tests inflate layouts, format strings and resolve theme attributes through the
 * same ids, so a wrong id shows up as a wrong type, a missing view or a false flag.
 */
package com.sonyericsson.advancedwidget.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The hand-written R against the packaged resources: every id names the resource of the same
 * type and name, and every resource reads the way the code reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class RTest {

    /** The drawables that the code hands to NinePatchImage. */
    private static final List<String> NINE_PATCHES = Arrays.asList("focus_highlight", "plate",
            "w_back_plate", "w_back_plate_bottom", "w_back_plate_center",
            "w_back_plate_gradient_mask", "w_back_plate_top", "w_plate_3day", "w_plate_time",
            "w_plate_today_day", "w_plate_today_night", "w_plate_vertical_divider");

    private final Context mContext = RuntimeEnvironment.getApplication();

    private final Resources mRes = mContext.getResources();

    @Test
    public void everyFieldNamesItsResourceAndReads() throws Exception {
        int count = 0;
        // The simple names of R's nested classes, such as "drawable" or "string", are the resource
        // type names that getResourceTypeName returns, so the two can be compared directly.
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getFields()) {
                // A null target works because R's fields are static ints.
                int id = field.getInt(null);
                String name = type.getSimpleName() + "/" + field.getName();
                // The message names the failing field as type/name, for example "drawable/plate".
                assertEquals(name, type.getSimpleName(), mRes.getResourceTypeName(id));
                assertEquals(name, field.getName(), mRes.getResourceEntryName(id));
                read(type.getSimpleName(), field.getName(), id);
                count++;
            }
        }
        // The expected total is fixed, so adding or removing any R field means changing this
        // number.
        assertEquals(501, count);
    }

    /** Reads a resource the way the code does; values the code divides by must not be zero. */
    private void read(String type, String name, int id) throws IOException {
        // Types without a case here, such as "id" or "style", get only the name checks above.
        switch (type) {
            case "drawable":
                Bitmap bitmap = BitmapFactory.decodeResource(mRes, id);
                assertNotNull(name, bitmap);
                // aapt keeps a nine-patch's stretch and padding in a chunk named npTc.
                try (InputStream in = mRes.openRawResource(id)) {
                    // The check works in both directions: a name listed in NINE_PATCHES must carry
                    // the chunk, and an unlisted drawable must not. A new nine-patch therefore has
                    // to be added to the list. ISO_8859_1 maps each byte to exactly one char, so
                    // the ASCII tag can be searched for in the raw file bytes.
                    assertEquals(name, NINE_PATCHES.contains(name),
                            new String(in.readAllBytes(), StandardCharsets.ISO_8859_1)
                                    .contains("npTc"));
                }
                break;
            case "string":
                assertTrue(name, mRes.getString(id).length() > 0);
                break;
            case "plurals":
                // Both the quantity and the format argument are 3, so the form chosen for 3 has to
                // print its argument.
                assertTrue(name, mRes.getQuantityString(id, 3, 3).contains("3"));
                break;
            case "array":
                assertTrue(name, mRes.getStringArray(id).length > 0);
                break;
            case "dimen":
                // These two dimen entries are read as fractions. getFraction(id, 1, 0) scales a
                // plain percentage by 1, so 50% reads as 0.5; a parent-relative %p value would be
                // scaled by 0 and fail the check.
                boolean fraction = name.equals("bottom_label_v_offset")
                        || name.equals("w_expanded_y_position");
                assertTrue(name, (fraction ? mRes.getFraction(id, 1, 0) : mRes.getDimension(id)) > 0);
                break;
            case "fraction":
                assertTrue(name, mRes.getFraction(id, 1, 0) > 0);
                break;
            case "integer":
                assertTrue(name, mRes.getInteger(id) > 0);
                break;
            case "layout":
            case "xml":
            case "menu":
                // Layout, xml and menu resources are compiled XML, so each one must open as a
                // parser.
                assertNotNull(name, mRes.getXml(id));
                break;
            default:
                break;
        }
    }

    @Test
    public void formatStringsTakeTheArgumentsTheCodeGives() {
        // The header takes one argument, and the argument must appear in the result.
        assertTrue(mContext.getString(R.string.cta_dialog_app_access_header_txt, "App")
                .contains("App"));
        String privacy = String.format(mContext.getString(R.string.usemylocationconsent_privacy),
                "<a>", "</a>");
        // The regex needs at least one character between the two tags, so the link text cannot be
        // empty.
        assertTrue(privacy, privacy.matches(".*<a>.+</a>.*"));
        // Each default-unit string must be exactly one of these two values, with no other spelling
        // or case.
        List<String> units = Arrays.asList("celsius", "fahrenheit");
        assertTrue(units.contains(mContext.getString(R.string.default_temp_unit)));
        assertTrue(units.contains(mContext.getString(R.string.default_temp_unit_no_sim)));
        assertTrue(units.contains(mContext.getString(R.string.defaultTempUnit)));
    }

    @Test
    public void layoutsHoldTheViewsTheCodeLooksUp() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        assertTrue(inflater.inflate(R.layout.ctadialog, null)
                .findViewById(R.id.access_header) instanceof TextView);
        assertTrue(inflater.inflate(R.layout.location, null)
                .findViewById(android.R.id.list) instanceof ListView);
        View item = inflater.inflate(R.layout.locationitem, null);
        // The root of locationitem must itself be a LinearLayout, not just contain one.
        assertTrue(item instanceof LinearLayout);
        assertTrue(item.findViewById(R.id.listText) instanceof TextView);
        assertTrue(inflater.inflate(R.layout.tip, null)
                .findViewById(R.id.tipText) instanceof TextView);
        View setup = inflater.inflate(R.layout.setup, null);
        assertTrue(setup.findViewById(android.R.id.list) instanceof ListView);
        assertTrue(setup.findViewById(R.id.save_button) instanceof Button);
        View search = inflater.inflate(R.layout.search_page, null);
        assertTrue(search.findViewById(R.id.searchText) instanceof EditText);
        assertTrue(search.findViewById(R.id.searchButton) instanceof Button);
    }

    @Test
    public void themesGiveTheSettingsAnActionBarAndTheExpandedViewAFullTranslucentScreen() {
        assertTrue(flag(R.style.ApplicationTheme, android.R.attr.windowActionBar));
        assertTrue(flag(R.style.ExpandedWidgetTheme, android.R.attr.windowIsTranslucent));
        assertTrue(flag(R.style.ExpandedWidgetTheme, android.R.attr.windowFullscreen));
    }

    /**
     * Builds a fresh theme for each call, applies the style with force set to true and reads one
     * boolean. A style that never sets the attribute reads as the false default and fails the
     * assertion.
     */
    private boolean flag(int style, int attr) {
        Resources.Theme theme = mRes.newTheme();
        theme.applyStyle(style, true);
        TypedArray values = theme.obtainStyledAttributes(new int[] {attr});
        boolean flag = values.getBoolean(0, false);
        values.recycle();
        return flag;
    }
}
