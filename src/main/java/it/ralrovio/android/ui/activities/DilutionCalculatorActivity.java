/*
 * Works out how much developer concentrate and how much of the rest to mix for a chosen total
 * volume. The ratio comes either from the launching intent, as an integer list holding the
 * developer's parts then the other parts, or, when that extra is absent, from a dilution the user
 * types. Edits to the dilution, the total or the unit each rerun changeMixInstruction. That method
 * reads the shared dilutionInstruction field and writes HTML into the instructions view.
 */
package it.ralrovio.android.ui.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.readystatesoftware.viewbadger.BadgeView;

import it.ralrovio.android.R;
import it.ralrovio.android.utils.AnalyticsUtils;
import it.ralrovio.android.utils.GenericUtils;

import java.util.ArrayList;

public class DilutionCalculatorActivity extends AppCompatActivity{

	private EditText dilutionEditText;
	private EditText totalSolutionEditText;
	private TextView mixingInstructionsTextView;
	private Spinner measureUnitSpinner;
	/**
	 * Holds the parts as [developer, rest]. Null means there is no usable ratio, and
	 * changeMixInstruction then clears its output.
	 */
	private ArrayList<Integer> dilutionInstruction;
	/**
	 * Optional name placed in the instructions; when it is null, the generic developer string is
	 * used instead.
	 */
	private String developerName;
	private ViewGroup dilutionLayout;
	
	@Override 
	public void onResume(){
		super.onResume();
        AnalyticsUtils.trackScreen(this, "Dilution calculator");
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView(R.layout.activity_dilution_calculator);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		dilutionInstruction = getIntent().getIntegerArrayListExtra("it.ralrovio.android.INTENT_DEVELOPER_INSTRUCTION_KEY");
		developerName = getIntent().getStringExtra("it.ralrovio.android.INTENT_DEVELOPER_NAME_KEY");
		
        // A ratio from the intent is shown in the title, so [1, 9] appends " (1+9)". The list must
        // hold at least two entries.
        if(dilutionInstruction != null){
			setTitle(getString(R.string.Dilution_calculator) + " (" + dilutionInstruction.get(0) + "+" + dilutionInstruction.get(1) + ")");
		}else{
			setTitle(getString(R.string.Dilution_calculator));
		}

		totalSolutionEditText = (EditText)findViewById(R.id.total_edittext);
		
		dilutionEditText = (EditText)findViewById(R.id.dilution_calculator_dilution_edittext);
		
		dilutionLayout = (ViewGroup)findViewById(R.id.dilution_calculator_dilution_layout);
		// A ratio supplied by the caller is fixed, so the dilution input is hidden and its watcher
		// is never installed.
		if(dilutionInstruction != null){
			dilutionLayout.setVisibility(View.GONE);
		}else{
			dilutionEditText.addTextChangedListener(new TextWatcher() {
				
				// A single badge anchored to the dilution field is kept across edits and only
				// shown or hidden, never recreated.
				private BadgeView badge = new BadgeView(DilutionCalculatorActivity.this, dilutionEditText);
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					// Every edit overwrites the shared ratio. Text that GenericUtils cannot turn
					// into instructions yields null, which hides the badge and leaves the previous
					// instructions text as it was.
					dilutionInstruction = GenericUtils.createDilutionInstructions(s.toString());
					if(dilutionInstruction != null){
						// The badge is styled and shown only when it is not already visible, but
						// the instructions are recomputed on every valid edit.
						if(!badge.isShown()){
							int color = Color.parseColor("#E14CAF50");
							badge.setBackgroundColor(color);
							badge.setText("OK");
							badge.show();
						}
						changeMixInstruction(totalSolutionEditText.getText().toString());
					}else{
						badge.hide();
					}
				}
			});
		}
		
		measureUnitSpinner = (Spinner)findViewById(R.id.measure_unit_spinner);
		// The unit is read from the spinner when the text is formatted, so changing it re-renders
		// the instructions with the current total.
		measureUnitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				changeMixInstruction(totalSolutionEditText.getText().toString());
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		mixingInstructionsTextView = (TextView)findViewById(R.id.mixing_instruction_textview);
		
		// Units come from the volume_measure_units array, and the selected entry's text is printed
		// as-is after each amount.
		ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.volume_measure_units, android.R.layout.simple_spinner_item);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		measureUnitSpinner.setAdapter(spinnerAdapter);
		
		totalSolutionEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit of the total recomputes the instructions, and an empty total clears
				// them.
				changeMixInstruction(s.toString());
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case android.R.id.home:
			finish();
            return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Splits the total into equal parts, and the developer takes its number of parts. Example:
	 * total 500 with 1+9 gives 500/10 = 50 for the developer and 450 for the rest; 2+3 gives 200
	 * and 300. Float division by a zero part sum gives Infinity or NaN rather than throwing. An
	 * unparseable total throws NumberFormatException, which is logged and
	 * leaves the previous text.
	 */
	private void changeMixInstruction(String value){
		// An empty total or a missing ratio clears the instructions instead of computing them.
		if(value.length() > 0 && dilutionInstruction != null){
			try{
				Float totalVolume = Float.parseFloat(value);
				Float partVolume = totalVolume * dilutionInstruction.get(0) / (dilutionInstruction.get(0) + dilutionInstruction.get(1));
				String measureUnit = measureUnitSpinner.getSelectedItem().toString();
				
				// The argument order (developer's parts, unit, name, remainder, unit) must match the
				// placeholders in the string resource.
				String mixingInstructionHtml = String.format(
						getResources().getString(R.string.Mix_instruction_message_one_part),
						partVolume, 
						measureUnit,
						developerName != null ? developerName : getString(R.string.developer),
						totalVolume - partVolume, 
						measureUnit);
				
				mixingInstructionsTextView.setText(Html.fromHtml(mixingInstructionHtml));
				
			}catch(Exception e){
				Log.e(DilutionCalculatorActivity.class.getName(), e.getMessage(), e);
			}
		} else {
			mixingInstructionsTextView.setText("");
		}
	}
}
