/*
 * Runs a three-step body mass index calculator: the user taps a gender, picks a height from feet
 * and inch spinners, then types a weight in kilograms. The result panel then shows the index, a
 * category list and, when one is found, a normal weight range with the distance to it. Which of
 * the gender, height and weight panels is visible is the only record of the current step, so
 * onClick moves forward and the back and home handlers step back by testing those visibilities.
 * setBmiResult saves the last height and weight in shared preferences, and onResume redraws the
 * result from them. A gender tap fills weightIndices, which setBmiResult searches by exact height.
 */
package com.pellezo.hamrohospital;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pellezo.hamrohospital.activity.Constants;
import com.pellezo.hamrohospital.adapter.BmiAdapter;
import com.pellezo.hamrohospital.model.WeightIndex;

import java.util.ArrayList;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

public class BodyMassIndex extends AppCompatActivity implements View.OnClickListener{
    private SharedPreferences SP;
    private LinearLayout genderContent,heightContent,weightContent,bmiResult;
    private Button btnNext, btnCal;
    private FloatingActionButton btnNewBmi;
    private ImageView btnFemale,btnMale;
    private EditText weightKg;
    private Spinner heightFt, heightInch;
    private RecyclerView resultList;
    /**
     * Filled by setGenderWeight with 36 rows on every gender tap and only ever appended to;
     * setBmiResult looks for the row whose height equals the height field.
     */
    private ArrayList<WeightIndex> weightIndices = new ArrayList<>();
    /**
     * Height in metres, set from the spinners by btn_next or read back from preferences in
     * onResume.
     */
    private float height;
    /**
     * Weight in kilograms, always a whole number when typed, because btn_calc parses the text as
     * an int.
     */
    private float weight;
    /**
     * Feet and inches as picked, used only for the heightWeight label and for saving.
     */
    private int feet;
    private int inch;
    private TextView bmiValueTxt,heightWeight,normalWt,weightDiff;
    private BmiAdapter bmiAdapter;
    private ArrayAdapter<String> heightAdapter;
    private LinearLayoutManager linearLayoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bmi_activity);

        // The same preferences file holds the bmi_data flag and the saved measurements that
        // setBmiResult writes.
        SP = getSharedPreferences(Constants.myFile, MODE_PRIVATE);

        genderContent =  (LinearLayout) findViewById(R.id.gender_content);
        heightContent = (LinearLayout) findViewById(R.id.height_content);
        weightContent = (LinearLayout)findViewById(R.id.weight_content);
        bmiResult = (LinearLayout) findViewById(R.id.bmi_result);
        btnNext = (Button) findViewById(R.id.btn_next);
        btnCal = (Button) findViewById(R.id.btn_calc);
        btnNewBmi = (FloatingActionButton) findViewById(R.id.btn_add_bmi);
        btnFemale = (ImageView)findViewById(R.id.btn_female);
        btnMale = (ImageView) findViewById(R.id.btn_male);
        weightKg = (EditText) findViewById(R.id.wt_kg);
        heightFt = (Spinner) findViewById(R.id.ht_feet);
        heightInch = (Spinner) findViewById(R.id.ht_inch);
        resultList = (RecyclerView) findViewById(R.id.result_list);
        bmiValueTxt = (TextView) findViewById(R.id.bmi_value);
        heightWeight = (TextView) findViewById(R.id.ht_wt);
        normalWt = (TextView) findViewById(R.id.norm_wt);
        weightDiff = (TextView)findViewById(R.id.wt_diff);

        //Height
        heightAdapter = new ArrayAdapter<>(BodyMassIndex.this, android.R.layout.simple_spinner_dropdown_item,getResources().getStringArray(R.array.height_ft));
        // btn_next parses the chosen item with Integer.parseInt, so both string arrays must hold
        // whole-number text.
        heightFt.setAdapter(heightAdapter);
        // The field is reused for the inch adapter; the feet spinner keeps its own reference to
        // the first adapter.
        heightAdapter = new ArrayAdapter<>(BodyMassIndex.this, android.R.layout.simple_spinner_dropdown_item,getResources().getStringArray(R.array.height_inch));
        heightInch.setAdapter(heightAdapter);

        //RecycleView
        linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        resultList.setLayoutManager(linearLayoutManager);
        resultList.setHasFixedSize(true);

        //on click listeners
        btnFemale.setOnClickListener(this);
        // All five clickable views share onClick, which switches on the view id.
        btnMale.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        btnCal.setOnClickListener(this);
        btnNewBmi.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_no_item, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home){
            // Home steps back one panel instead of leaving, and finishes only when neither the
            // weight nor the height panel is showing.
            if (weightContent.getVisibility() == VISIBLE) {
                weightKg.setText("");
                weightContent.setVisibility(GONE);
                heightContent.setVisibility(VISIBLE);
                btnNext.setVisibility(VISIBLE);
                btnCal.setVisibility(GONE);
            }
            else if (heightContent.getVisibility() == VISIBLE){
                // Index 1 and 10 are the same default picks that setGenderWeight sets, so stepping
                // back to the gender panel resets the height choice.
                heightFt.setSelection(1);
                heightInch.setSelection(10);
                heightContent.setVisibility(GONE);
                genderContent.setVisibility(VISIBLE);
                btnNext.setVisibility(GONE);
            }
            else {
                BodyMassIndex.this.finish();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Mirrors the home handling in onOptionsItemSelected; on the last step it both finishes
        // and passes the press to the default back handling.
        if (weightContent.getVisibility() == VISIBLE) {
            weightKg.setText("");
            weightContent.setVisibility(GONE);
            heightContent.setVisibility(VISIBLE);
            btnNext.setVisibility(VISIBLE);
            btnCal.setVisibility(GONE);
        }
        else if (heightContent.getVisibility() == VISIBLE){
            heightFt.setSelection(1);
            heightInch.setSelection(10);
            heightContent.setVisibility(GONE);
            genderContent.setVisibility(VISIBLE);
            btnNext.setVisibility(GONE);
        }
        else {
            BodyMassIndex.this.finish();
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the saved result only after one has been stored, and only on the gender step, so
        // a height being chosen is kept. weightIndices is filled only by a gender click, so in a
        // freshly created activity no normal-weight range line is set.
        if (SP.getBoolean("bmi_data", false) && genderContent.getVisibility() == VISIBLE){
            // Feet and inches are stored as strings and the heights as floats, matching the types
            // setBmiResult writes.
            feet = Integer.parseInt(SP.getString("height_feet", "0"));
            inch = Integer.parseInt(SP.getString("height_inch","0"));
            height = SP.getFloat("bmi_height",0);
            weight = SP.getFloat("bmi_weight",0);
            genderContent.setVisibility(GONE);
            // Redraws the result from the saved numbers; the heightWeight label still takes its
            // weight part from the weight field text, not from the saved weight.
            setBmiResult(calculateBMI(weight,height));
        }
    }

    /**
     * Asks for the soft keyboard to stay shown when the view takes focus; does nothing if focus is
     * refused.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Rejects only blank or whitespace-only text and focuses the field; any other text is left for
     * btn_calc to parse.
     */
    private boolean validateWeight() {
        boolean val;
        if ((weightKg.getText().toString().trim()).isEmpty()) {
            requestFocus(weightKg);
            val = false;
        }else{
            val = true;
        }
        return val;
    }

    /**
     * Divides kilograms by metres squared, writes the value with two decimals to bmiValueTxt and
     * returns a band from 0 to 6. For 70 kg at 5 ft 7 in, the height is 67 x 0.0254 = 1.7018 m,
     * its square is about 2.896, and 70 / 2.896 is about 24.17, which is band 2.
     */
    private int calculateBMI(float weight, float height) {

        float bmi = weight / (height * height);
        // Each band includes its lower bound, so exactly 18.5 gives 2 and exactly 25 gives 3; a
        // NaN index, from 0 kg over 0 m, matches no branch and stays 0.
        int status = 0;

        // Set the TextViews
        bmiValueTxt.setText(String.format("%.2f", bmi)); // Only use two decimal places

        // Check in which range the BMI is and return its category
        if (bmi < 17) { // Anorectic
            status = 0;
        } else if (bmi >= 17 && bmi < 18.5) { // Underweight
            status = 1;
        } else if (bmi >= 18.5 && bmi < 25) { // Normal
            status = 2;
        } else if (bmi >= 25 && bmi < 30) { // Overweight
            status = 3;
        } else if (bmi >= 30 && bmi < 35) { // Obese
            status = 4;
        } else if (bmi >= 35 && bmi < 40) { // Highly obese
            status = 5;
        } else if (bmi >= 40) { // Extremely obese
            status = 6;
        }
        return status;
    }

    /**
     * Builds one WeightIndex row for each height from 4 ft 0 in to 6 ft 11 in, 36 in all, and
     * pairs row i with entry i of the chosen gender's weight array. Each array entry must be two
     * numbers joined by " - ", and the array needs at least 36 entries.
     */
    private void setGenderWeight(String gender){
        String[] genderHt = new String[36];
        String[] genderWt = new String[36];
        int count = 0;
        // Resets the spinners to the default picks at the start of each gender choice.
        heightFt.setSelection(1);
        heightInch.setSelection(10);
        if (gender.equals("male")){
            genderWt = getResources().getStringArray(R.array.male_wt);
        }
        if (gender.equals("female")){
            genderWt = getResources().getStringArray(R.array.female_wt);
        }
        for (int i=4; i<=6; i++){
            for (int j=0; j <= 11; j++){
                // Height in metres as double text; for example, 5 ft 7 in gives 67 x 0.0254. It is
                // parsed back to float below and compared in setBmiResult with the float that
                // btn_next computes from the same product.
                genderHt[count] = ""+(i*12+j)*0.0254;
                count++;
            }
        }
        for (int i=0; i<genderHt.length; i++){
            // sep[0] becomes the lower limit and sep[1] the upper limit.
            String[] sep  =  genderWt[i].split(" - ");
            weightIndices.add(new WeightIndex(Float.parseFloat(genderHt[i]),Float.parseFloat(sep[0]),Float.parseFloat(sep[1])));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // A gender tap loads that gender's table before the height panel appears.
            case R.id.btn_female:
                setGenderWeight("female");
                genderContent.setVisibility(GONE);
                heightContent.setVisibility(VISIBLE);
                btnNext.setVisibility(VISIBLE);
                break;
            case R.id.btn_male:
                setGenderWeight("male");
                genderContent.setVisibility(GONE);
                heightContent.setVisibility(VISIBLE);
                btnNext.setVisibility(VISIBLE);
                break;
            case R.id.btn_next:
                if(v!=null){
                    // Hides the soft keyboard, which may still be open from the previous step.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                // Spinner text is parsed back into numbers; the height is total inches times
                // 0.0254 m.
                feet = Integer.parseInt(heightFt.getSelectedItem().toString());
                inch = Integer.parseInt(heightInch.getSelectedItem().toString());
                height = (float) ((feet*12+inch)*0.0254); //in meters
                heightContent.setVisibility(GONE);
                weightContent.setVisibility(VISIBLE);
                btnNext.setVisibility(GONE);
                btnCal.setVisibility(VISIBLE);
                break;
            case R.id.btn_calc:
                if(v!=null){
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                if (validateWeight()) {
                    // Integer.parseInt accepts only whole-number text, so a parsed weight is
                    // always a whole kilogram count, stored as a float.
                    weight = (float) Integer.parseInt(weightKg.getText().toString()); //in kilogram
                    setBmiResult(calculateBMI(weight,height));
                }
                break;
            case R.id.btn_add_bmi:
                // Returns to the gender panel and hides the result; the bmi_data flag stays true
                // in preferences, so the next onResume on this panel redraws the saved result.
                weightKg.setText("");
                weightDiff.setVisibility(GONE);
                btnNewBmi.setVisibility(GONE);
                btnCal.setVisibility(GONE);
                bmiResult.setVisibility(GONE);
                heightContent.setVisibility(GONE);
                weightContent.setVisibility(GONE);
                genderContent.setVisibility(VISIBLE);
                break;
        }
    }

    /**
     * Shows the result panel, saves feet, inches, height and weight for onResume, gives BmiAdapter
     * the band, then looks up the normal range for the exact height.
     */
    private void setBmiResult(int status){
        bmiResult.setVisibility(VISIBLE);
        btnNewBmi.setVisibility(VISIBLE);
        // Builds a label such as 5' 7'' 70 kg; the weight part is the weight field text, not the
        // weight value.
        heightWeight.setText(feet+"' "+inch+"'' ");
        heightWeight.append(weightKg.getText().toString()+" kg");
        SharedPreferences.Editor editor = SP.edit();
        editor.putBoolean("bmi_data",true);
        editor.putString("height_feet",String.valueOf(feet));
        editor.putString("height_inch",String.valueOf(inch));
        editor.putFloat("bmi_height",height);
        editor.putFloat("bmi_weight",weight);
        // apply writes to disk in the background without blocking the UI thread.
        editor.apply();
        bmiAdapter = new BmiAdapter(getApplication(),status);
        resultList.setAdapter(bmiAdapter);
        // Matching uses float equality, so a height outside the table, or an empty table, leaves
        // normalWt and weightDiff as they were; band 2 also leaves weightDiff unchanged.
        for (int i = 0; i < weightIndices.size(); i++){
            if (weightIndices.get(i).getHeight() == height){
                normalWt.setText("("+weightIndices.get(i).getLowerLimit()+" - "+weightIndices.get(i).getHigherLimit()+" kg)");
                // Below the normal band (0 or 1), shows the lower limit minus the weight after a
                // minus sign; with a lower limit of 53.5 and a weight of 50 kg it reads -3.5 kg.
                if (status < 2){
                    weightDiff.setVisibility(VISIBLE);
                    weightDiff.setTextColor(getResources().getColor(R.color.bmi_high));
                    weightDiff.setText("-"+(weightIndices.get(i).getLowerLimit() - weight)+" kg");
                }
                // Above the normal band (status 3 to 6): shows the weight minus the upper limit,
                // in the bmi_low colour.
                if (status > 2){
                    weightDiff.setVisibility(VISIBLE);
                    weightDiff.setTextColor(getResources().getColor(R.color.bmi_low));
                    weightDiff.setText("+"+(weight - weightIndices.get(i).getHigherLimit())+" kg");
                }
            }
        }
    }
}
