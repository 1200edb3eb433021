/*
 * Lets the user fill in a film and developer combination and sends it to the server through
 * DataLoader. onCreate reads an existing Combination from the activity intent. onCreateView builds
 * the spinners and listeners, then calls loadData to fill them from that object.
 * onViewStateRestored then lays any saved Bundle state over those values. Film and developer are
 * picked in separate list activities and come back through onActivityResult into actualFilm and
 * actualDeveloper. The Save menu item copies every widget back into the Combination, and only a
 * successful server reply sets the activity result and finishes it.
 */
package it.ralrovio.android.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import info.hoang8f.android.segmented.SegmentedGroup;

import it.ralrovio.android.Constants;
import it.ralrovio.android.R;
import it.ralrovio.android.SessionVariables;
import it.ralrovio.android.beans.AgitationParameters;
import it.ralrovio.android.beans.Combination;
import it.ralrovio.android.beans.Developer;
import it.ralrovio.android.beans.Film;
import it.ralrovio.android.comunication.DataLoader;
import it.ralrovio.android.comunication.RalrovioResponseHandler;
import it.ralrovio.android.comunication.DialogProgressListener;
import it.ralrovio.android.comunication.response.GenericAutoIncrementInsert;
import it.ralrovio.android.ui.UIUtils;
import it.ralrovio.android.ui.activities.DevelopersListActivity;
import it.ralrovio.android.ui.activities.FilmsListActivity;
import it.ralrovio.android.utils.AnalyticsUtils;
import it.ralrovio.android.utils.GenericUtils;

import java.util.Arrays;

import ua.com.crosp.solutions.library.prettytoast.PrettyToast;

/**
 * Form for creating a Combination, or editing one passed in the activity intent under
 * "it.ralrovio.android.COMBINATION". A successful save returns it with RESULT_OK and finishes the
 * activity.
 */
public class CombinationEditFragment extends Fragment {

	/**
	 * Bundle keys shared by onSaveInstanceState and onViewStateRestored. Eleven of them hold
	 * spinner positions or a child index rather than values, so they only make sense while the
	 * adapters are built in the same order. FILM_KEY and DEVELOPER_KEY hold whole serialized
	 * objects.
	 */
	private static final String MINUTES_KEY = "it.ralrovio.android.DEVELOPER_MINUTES_KEY";
	private static final String SECONDS_KEY = "it.ralrovio.android.DEVELOPER_SECONDS_KEY";
	private static final String AGITATION_KEY = "it.ralrovio.android.DEVELOPER_AGITATION_KEY";
	private static final String TEMPERATURE_KEY = "it.ralrovio.android.DEVELOPER_TEMPERATURE_KEY";
	private static final String FILM_KEY = "it.ralrovio.android.SELECT_FILM_KEY";
	private static final String FILM_FORMAT_KEY = "it.ralrovio.android.FILM_FORMAT_KEY";
	private static final String EXPOSURE_INDEX_KEY = "it.ralrovio.android.EXPOSURE_INDEX_KEY";
	private static final String DEVELOPER_KEY = "it.ralrovio.android.DEVELOPER_KEY";
	private static final String DILUTION_KEY = "it.ralrovio.android.DILUTION_KEY";
	private static final String PUBLIC_KEY = "it.ralrovio.android.PUBLIC_KEY";
	private static final String ZONE_KEY = "it.ralrovio.android.ZONE_KEY";
	private static final String AGITATION_INITIAL_KEY = "it.ralrovio.android.AGITATION_INITIAL_KEY";
	private static final String AGITATION_NUMBER_KEY = "it.ralrovio.android.AGITATION_NUMBER_KEY";
	private static final String AGITATION_DURATION_KEY = "it.ralrovio.android.AGITATION_DURATION_KEY";
	private static final String AGITATION_REPEAT_KEY = "it.ralrovio.android.AGITATION_REPEAT_KEY";

	/**
	 * Null while creating a new combination. onCreate sets it from the intent when editing, and
	 * the save handler creates it on the first save. Nothing sets it back to null, so after one
	 * save every later save goes the edit path.
	 */
	private Combination combination = null;

	private Spinner minutesSpinner = null;
	private Spinner secondsSpinner = null;
	private Spinner agitationTypeSpinner = null;
	private Spinner temperatureSpinner = null;
	private Spinner isoSpinner = null;
	private Spinner filmFormatSpinner = null;
	private AutoCompleteTextView dilutionEditText = null;
	private EditText notesEditText = null;
	private TextView tvSelectedFilm = null;
	private TextView tvSelectedDeveloper = null;
	private CheckBox cbPublic = null;
	private Spinner agitationInitialSpinner;
	private Spinner agitationNumberSpinner;
	private Spinner agitationDurationSpinner;
	private Spinner agitationRepeatTimeSpinner;

	// Current selected film within film list activity
	private Film actualFilm = null;

	// Current selected developer within developer list activity
	private Developer actualDeveloper = null;
	/**
	 * Zone system radio group. Its child order is what getChildAt uses with the index from
	 * UIUtils.getZoneIndex, and what UIUtils.getCheckedIndex and getZone translate on save.
	 */
	private SegmentedGroup sgZones;

	// Keep a directive on if an zonesystem is selected or not to allow
	// uncheck sgZones on second click on same item
	boolean zoneSystemSelected = false;

	/**
	 * Parent into which the four custom agitation rows are inserted or removed. The row fields
	 * keep references while the rows are detached, so the same views can be re-added later.
	 */
	private ViewGroup contentLayout;
	private ViewGroup customAgitationInitialLayout;
	private ViewGroup customAgitationNumberLayout;
	private ViewGroup customAgitationDurationLayout;
	private ViewGroup customAgitationRepeatLayout;

	/**
	 * Reports the screen to analytics on every resume, not only on first creation.
	 */
	@Override
	public void onResume() {
		super.onResume();
		AnalyticsUtils.trackScreen(getActivity(), "Combination edit");
	}
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The intent extra is cast to Combination, so a caller that opens this form for editing
		// must put a Combination under that key. Any other caller leaves combination null and the
		// form in create mode.
		super.onCreate(savedInstanceState);

		// We're editing an existing combination (If we are creating a combination we will not have a combination obj in extras)
		if (getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null && getActivity().getIntent().getExtras().containsKey("it.ralrovio.android.COMBINATION"))
			combination = (Combination) getActivity().getIntent().getExtras().getSerializable("it.ralrovio.android.COMBINATION");

		// The cast requires an AppCompatActivity host. The title is chosen here, after combination
		// has been read, because the choice depends on whether it is null.
		ActionBar actionbar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		// Change title if we are creating a new combination or editing an existing combination
		if (actionbar != null) {
			if (getActivity() != null) {
				if (combination == null)
					actionbar.setTitle(R.string.Create_combination);
				else
					actionbar.setTitle(R.string.Edit_combination);
			}
		}
	}

	/**
	 * Layout initialization and spinner initialization.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching, because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.fragment_combination_edit, container, false);
		// Without this call onCreateOptionsMenu is never invoked for the fragment, and the Save
		// item never appears.
		setHasOptionsMenu(true);
		
		tvSelectedFilm = (TextView) v.findViewById(R.id.tvSelectedFilmLabel);
		tvSelectedDeveloper = (TextView) v.findViewById(R.id.tvSelectedDeveloperLabel);
		
		isoSpinner = (Spinner) v.findViewById(R.id.spISO);
		// Items are the Integer values from Constants.iso, so save reads getSelectedItem as an
		// Integer. Loading finds the position with Arrays.binarySearch, which expects that array
		// sorted ascending.
		ArrayAdapter<Integer> isoAdapter = new ArrayAdapter<Integer>(getActivity(), android.R.layout.simple_spinner_item, Constants.iso);
		isoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		isoSpinner.setAdapter(isoAdapter);
		
		filmFormatSpinner = (Spinner) v.findViewById(R.id.spFormat);
		// Positions map to size strings through UIUtils.getFilmSizeFromPosition, and back through
		// getFilmSizePositionFromString. The order of R.array.films_formats therefore has to match
		// both mappings.
		ArrayAdapter<CharSequence> filmFormatAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.films_formats, android.R.layout.simple_spinner_item);
		filmFormatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		filmFormatSpinner.setAdapter(filmFormatAdapter);
		
		minutesSpinner = (Spinner) v.findViewById(R.id.spMinutes);
		// Load and save both treat a minutes or seconds position as the number itself, so these
		// lists are read purely by index.
		ArrayAdapter minutesAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, GenericUtils.createMinutesArray(0, 120));
		minutesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		minutesSpinner.setAdapter(minutesAdapter);
		
		secondsSpinner = (Spinner) v.findViewById(R.id.spSeconds);
		ArrayAdapter secondsAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, GenericUtils.createSecondsArray(0, 59));
		secondsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		secondsSpinner.setAdapter(secondsAdapter);

		agitationTypeSpinner = (Spinner) v.findViewById(R.id.agitation_type_spinner);
		ArrayAdapter<CharSequence> agitationTypeAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.agitations_types, android.R.layout.simple_spinner_item);
		agitationTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		agitationTypeSpinner.setAdapter(agitationTypeAdapter);
		// Fires whenever the agitation type changes, including the setSelection calls in loadData
		// and onViewStateRestored. It shows the four custom rows for the "U" type and removes them
		// for every other type.
		agitationTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (isCustomAgitationSelected()){
					showCustomAgitationLayout();
				}else{
					hideCustomAgitationLayout();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		temperatureSpinner = (Spinner) v.findViewById(R.id.spTemperature);
		// loadData turns a stored temperature into a position by subtracting
		// Constants.TEMPERATURE_MIN. The list therefore has to rise one degree per position from
		// that minimum.
		ArrayAdapter<Integer> temperatureAdapter = new ArrayAdapter<Integer>(getActivity(), android.R.layout.simple_spinner_item, GenericUtils.createIntArray(Constants.TEMPERATURE_MIN, Constants.TEMPERATURE_MAX));
		temperatureAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		temperatureSpinner.setAdapter(temperatureAdapter);
		// Position 5 is the default for a new form, the same position loadData uses when a stored
		// temperature is 0.
		temperatureSpinner.setSelection(5);

		// Initial Agitation
		agitationInitialSpinner = (Spinner) v.findViewById(R.id.agitation_initial_spinner);
		ArrayAdapter<CharSequence> initialAgitationAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.agitation_initials, android.R.layout.simple_spinner_item);
		initialAgitationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		agitationInitialSpinner.setAdapter(initialAgitationAdapter);
		// The initial, duration and repeat spinners hold labels from resource arrays. The UIUtils
		// helpers translate between their positions and seconds in both directions, and each
		// default here is the position those helpers return for -1.
		agitationInitialSpinner.setSelection(UIUtils.getInitialAgitationPositionFromSeconds(-1));
		
		// Agitation number
		agitationNumberSpinner = (Spinner) v.findViewById(R.id.agitation_number_spinner);
		// loadData selects the stored agitation count as a position and save stores the position
		// as the count. The default position 4 therefore saves a count of 4.
		ArrayAdapter<Integer> agitationNumberAdapter = new ArrayAdapter<Integer>(getActivity(), android.R.layout.simple_spinner_item, GenericUtils.createIntArray(0, 10));
		agitationNumberAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		agitationNumberSpinner.setAdapter(agitationNumberAdapter);
		agitationNumberSpinner.setSelection(4);
		
		// Agitation duration
		agitationDurationSpinner = (Spinner) v.findViewById(R.id.agitation_duration_spinner);
		ArrayAdapter<CharSequence> agitationDurationAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.agitation_duration, android.R.layout.simple_spinner_item);
		agitationDurationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		agitationDurationSpinner.setAdapter(agitationDurationAdapter);
		agitationDurationSpinner.setSelection(UIUtils.getAgitationDurationPositionFromSeconds(-1));
		
		// Agitation repeat ever
		agitationRepeatTimeSpinner = (Spinner) v.findViewById(R.id.agitation_repeat_time_spinner);
		ArrayAdapter<CharSequence> agitationRepeatAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.agitation_repeat, android.R.layout.simple_spinner_item);
		agitationRepeatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		agitationRepeatTimeSpinner.setAdapter(agitationRepeatAdapter);
		agitationRepeatTimeSpinner.setSelection(UIUtils.getAgitationRepeatEverPositionFromSeconds(-1));
		
		dilutionEditText = (AutoCompleteTextView) v.findViewById(R.id.etDilution);
		ArrayAdapter<String> dilutionAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, new String[]{"Stock", "1+1", "1+3", "1+4", "1+9", "1+15", "1+25", "1+31", "1+47", "1+50", "1+100"});
		// Suggestions appear after the first typed character. Any free text is still accepted, and
		// save only checks that it is not empty.
		dilutionEditText.setThreshold(1);
		dilutionEditText.setAdapter(dilutionAdapter);

		notesEditText = (EditText) v.findViewById(R.id.etNotes);
		cbPublic = (CheckBox) v.findViewById(R.id.share_checkbox);
		
		// Film and developer come from list activities started for a result. onActivityResult
		// tells the two replies apart only by request code, so the two codes must differ.
		ImageButton btSearchFilm = (ImageButton) v.findViewById(R.id.btSearchFilm);
		btSearchFilm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AnalyticsUtils.trackEvent(getActivity(), "ui_action", "button_press", "combination_edit_search_film", null);
				Intent i = new Intent(getActivity(), FilmsListActivity.class);
				startActivityForResult(i, Constants.REQUEST_CODE_SEARCH_FILM);
			}
		});
		
		ImageButton btSearchDeveloper = (ImageButton) v.findViewById(R.id.btSearchDeveloper);
		btSearchDeveloper.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AnalyticsUtils.trackEvent(getActivity(), "ui_action", "button_press", "combination_edit_search_developer", null);
				Intent i = new Intent(getActivity(), DevelopersListActivity.class);
				startActivityForResult(i, Constants.REQUEST_CODE_SEARCH_DEVELOPER);
			}
		});
		
		contentLayout = v.findViewById(R.id.content_layout);
		customAgitationInitialLayout = v.findViewById(R.id.custom_agitation_initial_layout);
		customAgitationNumberLayout = v.findViewById(R.id.custom_agitation_number_layout);
		customAgitationDurationLayout = v.findViewById(R.id.custom_agitation_duration_layout);
		customAgitationRepeatLayout = v.findViewById(R.id.custom_agitation_repeat_layout);

		sgZones = (SegmentedGroup) v.findViewById(R.id.sgZones);

		// A RadioButton cannot be unchecked by clicking it, so this listener and the next one add
		// that. CompoundButton.performClick toggles the check before calling the click listener.
		// On an unchecked button, the check change first sets the flag false, then this listener
		// sets it true. A second click on the same checked button changes nothing, so the id
		// matches with the flag true and clearCheck runs; its check change then resets the flag.
		View.OnClickListener zoneSystemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (v.getId() == sgZones.getCheckedRadioButtonId() && zoneSystemSelected) {
					sgZones.clearCheck();
				} else {
					zoneSystemSelected = true;
				}
			}
		};

		// Every check change resets the flag, including those from clearCheck and from setChecked
		// during loading or restore. Code that checks a button programmatically must therefore set
		// zoneSystemSelected to true afterwards.
		CompoundButton.OnCheckedChangeListener radioChangedListener = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				zoneSystemSelected = false;
			}
		};

		RadioButton btNMinus3 = (RadioButton) v.findViewById(R.id.btNMinus3);
		RadioButton btNMinus2 = (RadioButton) v.findViewById(R.id.btNMinus2);
		RadioButton btNMinus1 = (RadioButton) v.findViewById(R.id.btNMinus1);
		RadioButton btN = (RadioButton) v.findViewById(R.id.btN);
		RadioButton btNPlus1 = (RadioButton) v.findViewById(R.id.btNPlus1);
		RadioButton btNPlus2 = (RadioButton) v.findViewById(R.id.btNPlus2);
		RadioButton btNPlus3 = (RadioButton) v.findViewById(R.id.btNPlus3);

		// All seven zone buttons share both listeners. A button added to sgZones needs both as
		// well, or a second click will not uncheck it.
		btNMinus3.setOnCheckedChangeListener(radioChangedListener);
		btNMinus2.setOnCheckedChangeListener(radioChangedListener);
		btNMinus1.setOnCheckedChangeListener(radioChangedListener);
		btN.setOnCheckedChangeListener(radioChangedListener);
		btNPlus1.setOnCheckedChangeListener(radioChangedListener);
		btNPlus2.setOnCheckedChangeListener(radioChangedListener);
		btNPlus3.setOnCheckedChangeListener(radioChangedListener);

		btNMinus3.setOnClickListener(zoneSystemClickListener);
		btNMinus2.setOnClickListener(zoneSystemClickListener);
		btNMinus1.setOnClickListener(zoneSystemClickListener);
		btN.setOnClickListener(zoneSystemClickListener);
		btNPlus1.setOnClickListener(zoneSystemClickListener);
		btNPlus2.setOnClickListener(zoneSystemClickListener);
		btNPlus3.setOnClickListener(zoneSystemClickListener);

		// If we are editing an existing combination load all the data
		loadData();

		return v;
	}
	
	/**
	 * The rows go back at child positions 7 to 10 of contentLayout, so rows added or moved above
	 * them shift these indices. The parent test matters because addView throws
	 * IllegalStateException for a view that already has a parent.
	 */
	private void showCustomAgitationLayout() {
		// Add the custom agitation rows only if they are not already attached
		if (customAgitationInitialLayout.getParent() == null){
			contentLayout.addView(customAgitationInitialLayout, 7);
			contentLayout.addView(customAgitationNumberLayout, 8);
			contentLayout.addView(customAgitationDurationLayout, 9);
			contentLayout.addView(customAgitationRepeatLayout, 10);
		}
	}

	/**
	 * The fields keep the removed rows, so showCustomAgitationLayout can attach the same views
	 * again with their spinner selections intact.
	 */
	private void hideCustomAgitationLayout(){
		contentLayout.removeView(customAgitationInitialLayout);
		contentLayout.removeView(customAgitationNumberLayout);
		contentLayout.removeView(customAgitationDurationLayout);
		contentLayout.removeView(customAgitationRepeatLayout);
	}
	
	/**
	 * Maps the type position to its agitation code. "U" is the code loadData also tests, and only
	 * for it does save build AgitationParameters.
	 */
	private boolean isCustomAgitationSelected() {
		String stringValue = UIUtils.getAgitationFromPosition(agitationTypeSpinner.getSelectedItemPosition());
		return stringValue.equals("U");
	}

	/**
	 * In edit mode, fills every widget from combination; in create mode, only hides the custom
	 * agitation rows. loadFilmData runs before the ISO step, so the combination's own sensibility
	 * wins over the film's. A sensibility of 0 counts as unset and falls back to position 14.
	 */
	private void loadData() {
		if (combination != null) {
			if (combination.getFilm() != null)
				actualFilm = combination.getFilm();

			loadFilmData();
			if (combination.getSensibility() != 0)
				isoSpinner.setSelection(Arrays.binarySearch(Constants.iso, combination.getSensibility()));
			else
				isoSpinner.setSelection(14);

			if (combination.getDeveloper() != null)
				actualDeveloper = combination.getDeveloper();

			loadDeveloperData();
			
			if (combination.getAgitation_type() != null){
				
				// Setting the type also triggers the spinner listener later. The rows are shown or
				// hidden directly here as well, so the layout matches at once.
				agitationTypeSpinner.setSelection(UIUtils.getAgitationPositionFromString(combination.getAgitation_type()));
				if (combination.getAgitation_type().equals("U")){
					// Each parameter is optional, and a null one keeps the default chosen in
					// onCreateView. The count is used as a position directly, and the other three
					// are converted from seconds by UIUtils.
					if (combination.getAgitation_parameters() != null){
						AgitationParameters agitationParams = combination.getAgitation_parameters();
						if (agitationParams.getNumber() != null)
							agitationNumberSpinner.setSelection(agitationParams.getNumber());
						if (agitationParams.getDuration() != null)
							agitationDurationSpinner.setSelection(UIUtils.getAgitationDurationPositionFromSeconds(agitationParams.getDuration()));
						if (agitationParams.getInitial() != null)
							agitationInitialSpinner.setSelection(UIUtils.getInitialAgitationPositionFromSeconds(agitationParams.getInitial()));
						if (agitationParams.getRepeat() != null)
							agitationRepeatTimeSpinner.setSelection(UIUtils.getAgitationRepeatEverPositionFromSeconds(agitationParams.getRepeat()));
					}
					showCustomAgitationLayout();
				}
				else{
					hideCustomAgitationLayout();
				}
			}
			
			if (combination.getDilution() != null)
				dilutionEditText.setText(combination.getDilution());

			if (combination.getFilm_size() != null)
				filmFormatSpinner.setSelection(UIUtils.getFilmSizePositionFromString(combination.getFilm_size()));

			if (combination.getNotes() != null)
				notesEditText.setText(combination.getNotes());

			// A value 5 above TEMPERATURE_MIN selects position 5, the same position used for an
			// unset temperature of 0.
			if (combination.getTemperature() != 0)
				temperatureSpinner.setSelection(((int) combination.getTemperature()) - Constants.TEMPERATURE_MIN);
			else
				temperatureSpinner.setSelection(5);

			Integer minutes, totalSeconds;
			totalSeconds = combination.getTime();
			// Splits the stored total into spinner positions with integer division. For example,
			// 390 seconds gives minutes 390 / 60 = 6 and seconds 390 - 6 * 60 = 30.
			minutes = totalSeconds / 60;
			minutesSpinner.setSelection(minutes);
			secondsSpinner.setSelection(totalSeconds - (minutes * 60));

			actualFilm = combination.getFilm();
			actualDeveloper = combination.getDeveloper();

			// Only a visible value of exactly 1 checks the box; null or any other number leaves it
			// unchecked. Save writes back 1 or 0.
			if ( combination.getVisible() != null && combination.getVisible() == 1) {
				cbPublic.setChecked(true);
			} else {
				cbPublic.setChecked(false);
			}

			if (combination.getZone_system_indication() != null) {
				// Every child of sgZones must be a RadioButton for this cast. The flag is set
				// after setChecked, because that call's check change clears it. A true flag lets
				// the next click on the same button uncheck it.
				int zoneIndex = UIUtils.getZoneIndex(combination.getZone_system_indication());
				((RadioButton) sgZones.getChildAt(zoneIndex)).setChecked(true);
				zoneSystemSelected = true;
			} else {
				sgZones.clearCheck();
			}
		}else{
			hideCustomAgitationLayout();
		}
	}

	/**
	 * Shows the brand name and film name when the brand and its name exist, otherwise just the
	 * film name, and empty text when no film is chosen. A non-zero film sensibility also moves the
	 * ISO spinner, so choosing a new film resets ISO to that film's value.
	 */
	private void loadFilmData() {
		if (actualFilm != null) {
			if (actualFilm.getBrand() != null && actualFilm.getBrand().getName() != null){
				tvSelectedFilm.setText(actualFilm.getBrand().getName() + " " + actualFilm.getName());
			}
			else{
				tvSelectedFilm.setText(actualFilm.getName());
			}
			
			if (actualFilm.getSensibility() != null && actualFilm.getSensibility() != 0)
				isoSpinner.setSelection(Arrays.binarySearch(Constants.iso, actualFilm.getSensibility()));
		}
		else
			tvSelectedFilm.setText("");
	}

	/**
	 * Same label rule as loadFilmData, but no other widget is touched.
	 */
	private void loadDeveloperData() {
		if (actualDeveloper != null) {
			if (actualDeveloper.getBrand() != null && actualDeveloper.getBrand().getName() != null)
				tvSelectedDeveloper.setText(actualDeveloper.getBrand().getName() + " " + actualDeveloper.getName());
			else
				tvSelectedDeveloper.setText(actualDeveloper.getName());
		}
		else
			tvSelectedDeveloper.setText("");
	}

	/**
	 * Save form state
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Positions rather than values are saved here. Film and developer are saved as serialized
		// objects, so their labels can be rebuilt on restore without another lookup.
		savedInstanceState.putInt(MINUTES_KEY, minutesSpinner.getSelectedItemPosition());
		savedInstanceState.putInt(SECONDS_KEY, secondsSpinner.getSelectedItemPosition());
		savedInstanceState.putInt(AGITATION_KEY, agitationTypeSpinner.getSelectedItemPosition());
		savedInstanceState.putInt(AGITATION_DURATION_KEY, agitationDurationSpinner.getSelectedItemPosition());
		savedInstanceState.putInt(AGITATION_INITIAL_KEY, agitationInitialSpinner.getSelectedItemPosition());
		savedInstanceState.putInt(AGITATION_NUMBER_KEY, agitationNumberSpinner.getSelectedItemPosition());
		savedInstanceState.putInt(AGITATION_REPEAT_KEY, agitationRepeatTimeSpinner.getSelectedItemPosition());
		savedInstanceState.putInt(TEMPERATURE_KEY, temperatureSpinner.getSelectedItemPosition());
		savedInstanceState.putSerializable(FILM_KEY, actualFilm);
		savedInstanceState.putInt(FILM_FORMAT_KEY, filmFormatSpinner.getSelectedItemPosition());
		savedInstanceState.putInt(EXPOSURE_INDEX_KEY, isoSpinner.getSelectedItemPosition());
		savedInstanceState.putSerializable(DEVELOPER_KEY, actualDeveloper);
		savedInstanceState.putCharSequence(DILUTION_KEY, dilutionEditText.getText());
		savedInstanceState.putBoolean(PUBLIC_KEY, cbPublic.isChecked());

		// ZONE_KEY is written only when a button is checked. On restore, its absence means the
		// group is cleared.
		int zoneIndex = UIUtils.getCheckedIndex(sgZones);
		if (zoneIndex >= 0) {
			savedInstanceState.putInt(ZONE_KEY, zoneIndex);
		}
	}

	/**
	 * Restore form state
	 */
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		// Runs after onCreateView, so these values replace what loadData set from the combination.
		// The ISO position is restored after the film, because loadFilmData would otherwise
		// overwrite it with the film's sensibility. Restoring the agitation type lets the spinner
		// listener show or hide the custom rows.
		super.onViewStateRestored(savedInstanceState);

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(MINUTES_KEY)) {
				minutesSpinner.setSelection(savedInstanceState.getInt(MINUTES_KEY));
			}
			if (savedInstanceState.containsKey(SECONDS_KEY)) {
				secondsSpinner.setSelection(savedInstanceState.getInt(SECONDS_KEY));
			}
			if (savedInstanceState.containsKey(AGITATION_KEY)) {
				agitationTypeSpinner.setSelection(savedInstanceState.getInt(AGITATION_KEY));
			}
			if (savedInstanceState.containsKey(AGITATION_DURATION_KEY)) {
				agitationDurationSpinner.setSelection(savedInstanceState.getInt(AGITATION_DURATION_KEY));
			}
			if (savedInstanceState.containsKey(AGITATION_INITIAL_KEY)) {
				agitationInitialSpinner.setSelection(savedInstanceState.getInt(AGITATION_INITIAL_KEY));
			}
			if (savedInstanceState.containsKey(AGITATION_NUMBER_KEY)) {
				agitationNumberSpinner.setSelection(savedInstanceState.getInt(AGITATION_NUMBER_KEY));
			}
			if (savedInstanceState.containsKey(AGITATION_REPEAT_KEY)) {
				agitationRepeatTimeSpinner.setSelection(savedInstanceState.getInt(AGITATION_REPEAT_KEY));
			}
			if (savedInstanceState.containsKey(TEMPERATURE_KEY)) {
				temperatureSpinner.setSelection(savedInstanceState.getInt(TEMPERATURE_KEY));
			}
			if (savedInstanceState.containsKey(FILM_KEY)) {
				actualFilm = (Film) savedInstanceState.getSerializable(FILM_KEY);
				loadFilmData();
			}
			if (savedInstanceState.containsKey(FILM_FORMAT_KEY)) {
				filmFormatSpinner.setSelection(savedInstanceState.getInt(FILM_FORMAT_KEY));
			}
			if (savedInstanceState.containsKey(EXPOSURE_INDEX_KEY)) {
				isoSpinner.setSelection(savedInstanceState.getInt(EXPOSURE_INDEX_KEY));
			}
			if (savedInstanceState.containsKey(DEVELOPER_KEY)) {
				actualDeveloper = (Developer) savedInstanceState.getSerializable(DEVELOPER_KEY);
				loadDeveloperData();
			}
			if (savedInstanceState.containsKey(DILUTION_KEY)) {
				dilutionEditText.setText(savedInstanceState.getCharSequence(DILUTION_KEY));
			}
			if (savedInstanceState.containsKey(PUBLIC_KEY)) {
				cbPublic.setChecked(savedInstanceState.getBoolean(PUBLIC_KEY));
			}

			// The flag is set after setChecked for the same reason as in loadData. A missing key
			// clears any check left by loadData.
			if (savedInstanceState.containsKey(ZONE_KEY)) {
				int zoneIndex = savedInstanceState.getInt(ZONE_KEY);
				((RadioButton) sgZones.getChildAt(zoneIndex)).setChecked(true);
				zoneSystemSelected = true;
			} else {
				sgZones.clearCheck();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The result code is tested first, so data is only read for RESULT_OK. A cancelled pick,
		// missing extras or a null object leave the current selection unchanged.
		if (requestCode == Constants.REQUEST_CODE_SEARCH_FILM) {
			// Activity return with a film
			if (resultCode == Activity.RESULT_OK && data.getExtras() != null) {
				Film outputFilm = (Film) data.getExtras().getSerializable("it.ralrovio.android.FILM");
				if (outputFilm != null) {
					actualFilm = outputFilm;
					loadFilmData();
				}
			}
		} else if (requestCode == Constants.REQUEST_CODE_SEARCH_DEVELOPER) {
			// Activity return with a developer
			if (resultCode == Activity.RESULT_OK && data.getExtras() != null) {
				Developer outputDeveloper = (Developer) data.getExtras().getSerializable("it.ralrovio.android.DEVELOPER");
				if (outputDeveloper != null) {
					actualDeveloper = outputDeveloper;
					loadDeveloperData();
				}
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		// Save button
		MenuItem menuItem = menu.add(-1, -1, 0, R.string.Save);
		// The item is added with group and id -1, and that id is the case onOptionsItemSelected
		// handles. It shows in the action bar when there is room.
		menuItem.setIcon(R.drawable.ic_save);
		MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case -1:
			// Film, developer and a non-empty dilution are required. Otherwise the error toast is
			// shown and nothing is sent.
			if (actualDeveloper != null && actualFilm != null && dilutionEditText.getText() != null && dilutionEditText.getText().length()!= 0) {
				// If the combination is null we are creating a new one
				if (combination == null) {
					// Created once and kept in the field, so a later tap after a failed request
					// resends the same object.
					combination = new Combination();
					AnalyticsUtils.trackEvent(getActivity(), "ui_action", "button_press", "combination_detail_save_new", null);
				}else{
					AnalyticsUtils.trackEvent(getActivity(), "ui_action", "button_press", "combination_detail_save", null);
				}

				combination.setFilm(actualFilm);
				combination.setAgitation_type(UIUtils.getAgitationFromPosition(agitationTypeSpinner.getSelectedItemPosition()));
				// Custom agitation stores the four UIUtils translations. Any other type sets the
				// parameters to null, which drops values loaded from an existing combination.
				if (isCustomAgitationSelected()){
					AgitationParameters agitationParams = new AgitationParameters();
					agitationParams.setNumber(agitationNumberSpinner.getSelectedItemPosition());
					agitationParams.setDuration(UIUtils.getAgitationDurationSecondsFromPosition(agitationDurationSpinner.getSelectedItemPosition()));
					agitationParams.setInitial(UIUtils.getInitialAgitationSecondsFromPosition(agitationInitialSpinner.getSelectedItemPosition()));
					agitationParams.setRepeat(UIUtils.getAgitationRepeatEverSecondsFromPosition(agitationRepeatTimeSpinner.getSelectedItemPosition()));
					combination.setAgitation_parameters(agitationParams);
				}else{
					// Reset the agitation params if not I'm in custom agitation
					combination.setAgitation_parameters(null);
				}
				combination.setDeveloper(actualDeveloper);
				combination.setDilution(dilutionEditText.getText().toString());
				combination.setVisible(cbPublic.isChecked() ? 1 : 0);
				combination.setFilm_size(UIUtils.getFilmSizeFromPosition(filmFormatSpinner.getSelectedItemPosition()));
				// Notes are written only when the text is non-null; otherwise the previous value
				// stays on the object.
				if (notesEditText.getText() != null)
					combination.setNotes(notesEditText.getText().toString());

				// ISO and temperature store the selected Integer item itself, unlike time, which
				// is built from positions.
				combination.setSensibility((Integer) isoSpinner.getSelectedItem());
				combination.setTemperature(((Integer) temperatureSpinner.getSelectedItem()).intValue());

				Integer minutes = minutesSpinner.getSelectedItemPosition();
				Integer seconds = secondsSpinner.getSelectedItemPosition();

				// For example, minutes position 6 and seconds position 30 give 30 + 6 * 60 = 390
				// seconds, which loadData splits back the same way.
				combination.setTime(seconds + (minutes * 60));

				int zoneIndex = UIUtils.getCheckedIndex(sgZones);
				// A negative index means no zone is checked, and it is saved as a null indication.
				if (zoneIndex >= 0) {
					combination.setZone_system_indication(UIUtils.getZone(zoneIndex));
				} else {
					combination.setZone_system_indication(null);
				}

				final SessionVariables sessionVariables = SessionVariables.singleton(getActivity());
				// Sending requires a session cookie. Without one the method still returns true,
				// and nothing is sent or shown.
				if (sessionVariables.getCookie() != null) {
					
					// The response handler gets a progress dialog listener. onSuccess runs after
					// the request completes, when the fragment may already be detached, hence the
					// activity check inside it.
					DataLoader.getInstance(getActivity()).saveCombination(sessionVariables.getUserId(), sessionVariables.getCookie(), combination, new RalrovioResponseHandler<GenericAutoIncrementInsert>(getActivity(), GenericAutoIncrementInsert.class, DialogProgressListener.newInstance(getActivity())) {

						@Override
						public void onSuccess(GenericAutoIncrementInsert response) {
							// If the activity is attached
							if (CombinationEditFragment.this.getActivity() != null){
								
								// When the reply carries an id it is set on the combination, which
								// gives a newly created one its id before it is returned.
								if (response.getId() != null)
									combination.setCombination_id(response.getId());
								
								// The combination is returned under the same key onCreate reads,
								// with RESULT_OK, and the activity then finishes.
								Intent returnIntent = new Intent();
								returnIntent.putExtra("it.ralrovio.android.COMBINATION", combination);
								CombinationEditFragment.this.getActivity().setResult(Activity.RESULT_OK, returnIntent);
								PrettyToast.showSuccess(CombinationEditFragment.this.getActivity(), CombinationEditFragment.this.getString(R.string.saved));
								CombinationEditFragment.this.getActivity().finish();
							}
						}
					});
				} 
			} else {
				PrettyToast.showError(getActivity(), getString(R.string.all_field_required));
			}
			// Returns true for the Save item whether or not a request was sent, so the event is
			// always consumed.
			return true;
			
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
