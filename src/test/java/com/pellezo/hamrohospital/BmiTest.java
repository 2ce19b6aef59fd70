/*
 * Robolectric tests for the body mass index screen, which moves through gender, height and weight
 * stages before it shows a result. Each test drives the activity only through clicks, spinner
 * selections, back presses and the home menu item, then reads visible text and visibility. The
 * first test also follows the saved result through shared preferences into a second instance of
 * the activity. The other two tests check the band boundaries by calling the private calculation
 * method through reflection, and check the normal weight range for each height step.
 */
package com.pellezo.hamrohospital;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pellezo.hamrohospital.activity.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BmiTest {

    /**
     * Returns a TextView's text as a String so it can be compared directly with expected strings.
     */
    private static String text(BodyMassIndex bmi, int id) {
        return ((TextView) bmi.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts as shown: a view that is INVISIBLE or GONE both give false.
     */
    private static boolean shown(BodyMassIndex bmi, int id) {
        return bmi.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Height stage to result: the spinners are left as they are when feet or inch is negative. */
    private static void measure(BodyMassIndex bmi, int feet, int inch, String kg) {
        if (feet >= 0) {
            ((Spinner) bmi.findViewById(R.id.ht_feet)).setSelection(feet);
            ((Spinner) bmi.findViewById(R.id.ht_inch)).setSelection(inch);
        }
        // The order matters: Next leaves the height stage before the weight is typed, and
        // Calculate is pressed only after the weight field is filled.
        bmi.findViewById(R.id.btn_next).performClick();
        ((EditText) bmi.findViewById(R.id.wt_kg)).setText(kg);
        bmi.findViewById(R.id.btn_calc).performClick();
    }

    @Test
    public void genderHeightWeightGiveTheResultThatReturnsNextVisit() {
        BodyMassIndex bmi = Robolectric.buildActivity(BodyMassIndex.class).setup().get();
        bmi.findViewById(R.id.btn_male).performClick();
        assertTrue(shown(bmi, R.id.height_content) && shown(bmi, R.id.btn_next));
        // Without any selection by the test, the spinners start at 5 feet 10 inches, which is the
        // height that measure(bmi, -1, -1, ...) later keeps.
        assertEquals("5", ((Spinner) bmi.findViewById(R.id.ht_feet)).getSelectedItem());
        assertEquals("10", ((Spinner) bmi.findViewById(R.id.ht_inch)).getSelectedItem());
        // Back steps through the stages.
        bmi.findViewById(R.id.btn_next).performClick();
        assertTrue(shown(bmi, R.id.weight_content) && shown(bmi, R.id.btn_calc));
        // Back and the toolbar home item both step back one stage, from weight to height; a second
        // back then leaves height for the gender stage.
        bmi.onBackPressed();
        assertTrue(shown(bmi, R.id.height_content) && shown(bmi, R.id.btn_next));
        bmi.findViewById(R.id.btn_next).performClick();
        bmi.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(shown(bmi, R.id.height_content) && shown(bmi, R.id.btn_next));
        bmi.onBackPressed();
        assertTrue(shown(bmi, R.id.gender_content) && !shown(bmi, R.id.height_content));

        bmi.findViewById(R.id.btn_male).performClick();
        measure(bmi, -1, -1, "70");
        assertTrue(shown(bmi, R.id.bmi_result));
        // 5 feet 10 inches is 1.778 m, so 70 kg gives 70 / 3.161284, about 22.14, formatted to two
        // decimals as the screen does.
        assertEquals(String.format("%.2f", 70 / (1.778f * 1.778f)), text(bmi, R.id.bmi_value));
        assertEquals("5' 10'' 70 kg", text(bmi, R.id.ht_wt));
        // 63.0 to 79.0 kg is the male normal range for this height, the same range used in the
        // distance checks below.
        assertEquals("(63.0 - 79.0 kg)", text(bmi, R.id.norm_wt));
        // Lets queued main-thread work, such as adapter updates, run before the list is measured.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = bmi.findViewById(R.id.result_list);
        // The RecyclerView creates no view holders until it is measured and laid out, so
        // findViewHolderForAdapterPosition would return null without these two calls.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 2000);
        assertEquals(7, rows.getAdapter().getItemCount());
        // Position 2 is the normal band, the one that 22.14 falls into, so its range text takes
        // the normal colour.
        TextView normal = rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.bmi_range);
        assertEquals(ContextCompat.getColor(bmi, R.color.bmi_normal), normal.getCurrentTextColor());
        // A recycled highlighted row bound to another position loses the highlight.
        RecyclerView.ViewHolder holder = rows.getAdapter().createViewHolder(rows, 0);
        ((RecyclerView.Adapter) rows.getAdapter()).bindViewHolder(holder, 2);
        ((RecyclerView.Adapter) rows.getAdapter()).bindViewHolder(holder, 0);
        // Row 0 is not the matched band, so binding it must hide the image and set the text colour
        // back to black.
        assertEquals(View.INVISIBLE, holder.itemView.findViewById(R.id.bmi_img).getVisibility());
        assertEquals(Color.BLACK, ((TextView) holder.itemView.findViewById(R.id.bmi_range)).getCurrentTextColor());

        // The profile screens read the same keys as text.
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences(Constants.myFile, 0);
        // Feet and inches are stored as the spinner strings, not as numbers.
        assertEquals("5", sp.getString("height_feet", ""));
        assertEquals("10", sp.getString("height_inch", ""));
        // A fresh activity built on the same preferences skips the gender stage and shows the
        // stored result straight away.
        ActivityController<BodyMassIndex> controller = Robolectric.buildActivity(BodyMassIndex.class).setup();
        BodyMassIndex again = controller.get();
        assertTrue(text(again, R.id.ht_wt).startsWith("5' 10''"));
        assertTrue(shown(again, R.id.bmi_result) && !shown(again, R.id.gender_content));
        assertEquals(text(bmi, R.id.bmi_value), text(again, R.id.bmi_value));
        // A new height survives leaving the app on the weight step.
        again.findViewById(R.id.btn_add_bmi).performClick();
        again.findViewById(R.id.btn_male).performClick();
        ((Spinner) again.findViewById(R.id.ht_feet)).setSelection(2);
        ((Spinner) again.findViewById(R.id.ht_inch)).setSelection(0);
        again.findViewById(R.id.btn_next).performClick();
        // Pausing and resuming on the weight stage must not bring back the stored 5' 10'': the new
        // 6' 0'' choice has to be used.
        controller.pause().resume();
        ((EditText) again.findViewById(R.id.wt_kg)).setText("70");
        again.findViewById(R.id.btn_calc).performClick();
        assertEquals("6' 0'' 70 kg", text(again, R.id.ht_wt));
    }

    @Test
    public void bandsByBmiValue() throws Exception {
        BodyMassIndex bmi = Robolectric.buildActivity(BodyMassIndex.class).setup().get();
        // calculateBMI is private, so the test reaches it through reflection; each call passes the
        // BMI value and 1f and reads back the band index.
        Method calculate = BodyMassIndex.class.getDeclaredMethod("calculateBMI", float.class, float.class);
        calculate.setAccessible(true);
        // Values on both sides of each boundary (17, 18.5, 25, 30, 35, 40) show that each boundary
        // belongs to the higher band, giving indexes 0 to 6.
        float[] bmis = {16.99f, 17f, 18.49f, 18.5f, 24.99f, 25f, 29.99f, 30f, 34.99f, 35f, 39.99f, 40f};
        int[] bands = {0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6};
        for (int i = 0; i < bmis.length; i++) {
            assertEquals("BMI " + bmis[i], bands[i], calculate.invoke(bmi, bmis[i], 1f));
        }
    }

    @Test
    public void normalRangeForEveryHeightAndDistanceFromIt() {
        BodyMassIndex bmi = Robolectric.buildActivity(BodyMassIndex.class).setup().get();
        String[][] ranges = {bmi.getResources().getStringArray(R.array.male_wt), bmi.getResources().getStringArray(R.array.female_wt)};
        int[] genders = {R.id.btn_male, R.id.btn_female};
        for (int g = 0; g < 2; g++) {
            bmi.findViewById(genders[g]).performClick();
            for (int h = 0; h < 36; h++) {
                // h runs over 36 heights: h / 12 is the feet spinner position (0 to 2) and h % 12
                // the inch position, so ranges[g][h] is the expected text for that height.
                measure(bmi, h / 12, h % 12, "60");
                assertEquals("height " + h, "(" + ranges[g][h] + " kg)", text(bmi, R.id.norm_wt));
                bmi.onBackPressed();
            }
            // Starts over at the gender stage so the next gender can be picked.
            bmi.findViewById(R.id.btn_add_bmi).performClick();
        }
        // 5' 10" man: below the range shows how much is missing, above it how much is too much.
        bmi.findViewById(R.id.btn_male).performClick();
        // Feet position 1 with inch 10 is 5' 10''; 50 kg is below the 63.0 kg lower limit, so the
        // difference is 63.0 - 50 = -13.0 kg.
        measure(bmi, 1, 10, "50");
        assertEquals("-13.0 kg", text(bmi, R.id.wt_diff));
        bmi.findViewById(R.id.btn_add_bmi).performClick();
        bmi.findViewById(R.id.btn_male).performClick();
        measure(bmi, 1, 10, "100");
        // 100 kg is above the 79.0 kg upper limit, so the difference is 100 - 79.0 = +21.0 kg,
        // with an explicit plus sign.
        assertEquals("+21.0 kg", text(bmi, R.id.wt_diff));
        assertTrue(shown(bmi, R.id.wt_diff));
    }
}
