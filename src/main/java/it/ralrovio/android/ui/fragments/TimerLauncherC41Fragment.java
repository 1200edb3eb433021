/*
 * Builds a setup screen for a multi-step processing timer. Each step has minute and second
 * spinners, and most steps also have an agitation spinner. A start button gathers the choices into
 * a list of TimerSection objects and sends it to TimerActivity. onCreate loads the shared
 * UserVariables before onCreateView inflates the layout and runs one setup method per section; the
 * autostart and imminent-end sections read saved defaults from it. The process-type spinner
 * switches between a bleach-plus-fix pair and a single blix step by hiding layouts, and startTimer
 * later reads that visibility to decide which sections to send.
 */
package it.ralrovio.android.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import it.ralrovio.android.R;
import it.ralrovio.android.UserVariables;
import it.ralrovio.android.timer.TimerActivity;
import it.ralrovio.android.timer.TimerSection;
import it.ralrovio.android.ui.UIUtils;
import it.ralrovio.android.utils.AnalyticsUtils;
import it.ralrovio.android.utils.GenericUtils;

import java.util.ArrayList;
import java.util.List;

public class TimerLauncherC41Fragment extends Fragment {

	/**
	 * Imminent-end notice choices in the order the spinner shows them, so an item's spinner
	 * position is its index here. The label builder, the saved-value lookup and
	 * getImminentEndNoticeTimeFromSpinnerPosition must all use this same array. The steps are
	 * uneven (ones up to 15, then fives up to 50, then tens), so a position cannot be worked out
	 * from a value by arithmetic alone.
	 */
	private static final int[] IMMINENT_END_NOTICE_TIMES = {5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 20, 25, 30, 35, 40, 45, 50, 60, 70, 80, 90};
	
	/**
	 * Per-step spinners are assigned by the matching setup method during onCreateView and read
	 * again in startTimer. They stay null until the view has been created.
	 */
	private Spinner developerMinutesSpinner = null;
	private Spinner developerSecondsSpinner = null;
	private Spinner developerAgitationSpinner = null;
	private Spinner stopMinutesSpinner = null;
	private Spinner stopSecondsSpinner = null;
	private Spinner bleachMinutesSpinner = null;
	private Spinner bleachSecondsSpinner = null;
	private Spinner bleachAgitationSpinner = null;
	private Spinner fixMinutesSpinner = null;
	private Spinner fixSecondsSpinner = null;
	private Spinner fixAgitationSpinner = null;
	private Spinner blixMinutesSpinner = null;
	private Spinner blixSecondsSpinner = null;
	private Spinner blixAgitationSpinner = null;
	private Spinner  washMinutesSpinner = null;
	private Spinner  washSecondsSpinner = null;
	private Spinner  stabMinutesSpinner = null;
	private Spinner  stabSecondsSpinner = null;
	private Spinner  stabAgitationSpinner = null;

	/**
	 * Source of saved defaults. It is fetched in onCreate so that it exists before the setup
	 * methods called from onCreateView read it.
	 */
	private UserVariables userVariables;
	private Spinner autostartWaitSpinner;
	private CheckBox autostartWaitCheckBox;
	/**
	 * The process-type listener sets the visibility of these containers. startTimer checks that
	 * visibility, not the spinner position, to choose which of bleach, fix and blix to send.
	 */
	private ViewGroup bleachLayout;
	private ViewGroup fixLayout;
	private ViewGroup blixLayout;
	private Spinner processTypeSpinner;
	
	private CheckBox imminentEndNoticeCheckBox;
	private Spinner imminentEndNoticeSpinner;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userVariables = UserVariables.singleton(getActivity());
	}
	
	@Override
	public void onResume() {
				
		super.onResume();
		
		// This runs on every resume, so returning to the screen reports it again.
		AnalyticsUtils.trackScreen(getActivity(), "Timer launcher C41");
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(
				R.layout.fragment_timer_c41_launcher, container, false);
		
		setHasOptionsMenu(true);
		
		// Each setup method stores its views in fields that the start button reads, so every
		// section has to be set up here before the view is returned.
		setupProcessTypeSection(root);
		setupDeveloperSection(root);
		setupStopSection(root);
		setupBleachSection(root);
		setupFixSection(root);
		setupBlixSection(root);
		setupWashSection(root);
		setupStabSection(root);
		setupAutostartSection(root);
		setupImminentEndNoticeSection(root);
		setupStartSection(root);

		return root;
	}

	private void setupProcessTypeSection(View root) {
		processTypeSpinner = (Spinner) root.findViewById(R.id.timer_launcher_c41_process_type_spinner);
		bleachLayout = (ViewGroup) root.findViewById(R.id.timer_launcher_c41_bleach_parameters_layout);
		fixLayout =(ViewGroup) root.findViewById(R.id.timer_launcher_c41_fix_parameters_layout);
		blixLayout =(ViewGroup) root.findViewById(R.id.timer_launcher_c41_blix_parameters_layout);
		
		ArrayAdapter<CharSequence> processTypesAdapter = ArrayAdapter
				.createFromResource(getActivity(), R.array.c41_process_types,
						android.R.layout.simple_spinner_item);
		
		processTypesAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		processTypeSpinner.setAdapter(processTypesAdapter);
		
		processTypeSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						
						// Position 0 shows separate bleach and fix steps and hides blix. Every
						// other position shows blix alone. A type added to the resource array
						// would fall into the default branch.
						switch (position) {
						case 0:
							fixLayout.setVisibility(View.VISIBLE);
							bleachLayout.setVisibility(View.VISIBLE);
							blixLayout.setVisibility(View.GONE);
							break;

						default:
							fixLayout.setVisibility(View.GONE);
							bleachLayout.setVisibility(View.GONE);
							blixLayout.setVisibility(View.VISIBLE);
							break;
						}
						
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						
					}
					
				});
		
		// Asks for the first type, so the listener applies the bleach-and-fix layout once the
		// spinner reports the selection.
		processTypeSpinner.setSelection(0);
		
		
	}
	
	private void setupDeveloperSection(View root){
		
		developerMinutesSpinner = (Spinner) root.findViewById(R.id.timer_launcher_c41_development_spMinutes);
		developerSecondsSpinner = (Spinner) root.findViewById(R.id.timer_launcher_c41_development_spSeconds);
		developerAgitationSpinner = (Spinner) root.findViewById(R.id.timer_launcher_c41_development_spAgitation);

		// startTimer passes the selected position straight through as the minute count, so this
		// relies on the array starting at 0 and holding one entry per minute.
		ArrayAdapter<String> minutesAdapter = new ArrayAdapter<>(getActivity(),
				android.R.layout.simple_spinner_item, GenericUtils.createMinutesArray(0, 120));
		minutesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		developerMinutesSpinner.setAdapter(minutesAdapter);
		// Position 3 is sent as 3 minutes. The false argument selects the item without animating
		// the change.
		developerMinutesSpinner.setSelection(3, false);

		ArrayAdapter<String> secondsAdapter = new ArrayAdapter<>(getActivity(),
				android.R.layout.simple_spinner_item, GenericUtils.createSecondsArray(0, 59));
		secondsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		developerSecondsSpinner.setAdapter(secondsAdapter);
		// Position 15 is read the same way, so an untouched developer step runs for 3:15.
		developerSecondsSpinner.setSelection(15, false);

		// startTimer turns the selected position into an agitation value through
		// UIUtils.getAgitationFromPosition. The order of this resource array must therefore match
		// that mapping.
		ArrayAdapter<CharSequence> agitationTypeAdapter = ArrayAdapter
				.createFromResource(getActivity(),
						R.array.agitations_types_no_custom,
						android.R.layout.simple_spinner_item);
		agitationTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		developerAgitationSpinner.setAdapter(agitationTypeAdapter);
		// The default agitation is the item at position 2. The other steps with agitation spinners
		// use the same default.
		developerAgitationSpinner.setSelection(2);
		
		
	}
	
	private void setupStopSection(View root) {
		
		stopMinutesSpinner = (Spinner) root.findViewById(R.id.timer_launcher_c41_stop_spMinutes);
		stopSecondsSpinner = (Spinner) root.findViewById(R.id.timer_launcher_c41_stop_spSeconds);
		
		ArrayAdapter<String> minutesAdapter = new ArrayAdapter<>(getActivity(),
				android.R.layout.simple_spinner_item, GenericUtils.createMinutesArray(0, 120));
		minutesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		stopMinutesSpinner.setAdapter(minutesAdapter);
		// Defaults to 5:00. If the user sets both spinners to 0, startTimer leaves the stop step
		// out. Stop has no agitation spinner because startTimer gives it a fixed code.
		stopMinutesSpinner.setSelection(5, false);

		ArrayAdapter<String> secondsAdapter = new ArrayAdapter<>(getActivity(),
				android.R.layout.simple_spinner_item, GenericUtils.createSecondsArray(0, 59));
		secondsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		stopSecondsSpinner.setAdapter(secondsAdapter);
		stopSecondsSpinner.setSelection(0, false);

		
	}
	
	
	
	private void setupBleachSection(View root) {
		bleachMinutesSpinner = (Spinner) root.findViewById(R.id.timer_launcher_c41__bleach_spMinutes);
		bleachSecondsSpinner = (Spinner) root.findViewById(R.id.timer_launcher_c41_bleach_spSeconds);
		bleachAgitationSpinner = (Spinner) root.findViewById(R.id.timer_launcher_c41_bleach_spAgitation);

		ArrayAdapter<String> minutesAdapter = new ArrayAdapter<>(getActivity(),
				android.R.layout.simple_spinner_item, GenericUtils.createMinutesArray(0,120));
		minutesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		bleachMinutesSpinner.setAdapter(minutesAdapter);
		// Defaults to 4:00. The section is sent only while the bleach layout is visible.
		bleachMinutesSpinner.setSelection(4, false);

		ArrayAdapter<String> secondsAdapter = new ArrayAdapter<>(getActivity(),
				android.R.layout.simple_spinner_item, GenericUtils.createSecondsArray(0, 59));
		secondsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		bleachSecondsSpinner.setAdapter(secondsAdapter);
		bleachSecondsSpinner.setSelection(0, false);

		ArrayAdapter<CharSequence> agitationTypeAdapter = ArrayAdapter
				.createFromResource(getActivity(),
						R.array.agitations_types_no_custom,
						android.R.layout.simple_spinner_item);

		agitationTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		bleachAgitationSpinner.setAdapter(agitationTypeAdapter);
		
		bleachAgitationSpinner.setSelection(2);
	}
	
	private void setupFixSection(View root) {
		fixMinutesSpinner = (Spinner) root.findViewById(R.id.timer_launcher_c41_fix_spMinutes);
		fixSecondsSpinner = (Spinner) root.findViewById(R.id.timer_launcher_c41_fix_spSeconds);
		fixAgitationSpinner = (Spinner) root.findViewById(R.id.timer_launcher_c41_fix_spAgitation);

		ArrayAdapter<String> minutesAdapter = new ArrayAdapter<>(getActivity(),
				android.R.layout.simple_spinner_item, GenericUtils.createMinutesArray(0,120));
		minutesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		fixMinutesSpinner.setAdapter(minutesAdapter);
		// The fix step defaults to 4:30, using minute position 4 and second position 30.
		fixMinutesSpinner.setSelection(4, false);

		ArrayAdapter<String> secondsAdapter = new ArrayAdapter<>(getActivity(),
				android.R.layout.simple_spinner_item, GenericUtils.createSecondsArray(0, 59));
		secondsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		fixSecondsSpinner.setAdapter(secondsAdapter);
		fixSecondsSpinner.setSelection(30, false);

		ArrayAdapter<CharSequence> agitationTypeAdapter = ArrayAdapter
				.createFromResource(getActivity(),
						R.array.agitations_types_no_custom,
						android.R.layout.simple_spinner_item);

		agitationTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		fixAgitationSpinner.setAdapter(agitationTypeAdapter);
		
		fixAgitationSpinner.setSelection(2);
	}
	
	private void setupBlixSection(View root) {
		blixMinutesSpinner = (Spinner) root.findViewById(R.id.timer_launcher_c41_blix_spMinutes);
		blixSecondsSpinner = (Spinner) root.findViewById(R.id.timer_launcher_c41_blix_spSeconds);
		blixAgitationSpinner = (Spinner) root.findViewById(R.id.timer_launcher_c41_blix_spAgitation);

		ArrayAdapter<String> minutesAdapter = new ArrayAdapter<>(getActivity(),
				android.R.layout.simple_spinner_item, GenericUtils.createMinutesArray(0,120));
		minutesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		blixMinutesSpinner.setAdapter(minutesAdapter);
		// Defaults to 4:00. The section is sent only while the blix layout is visible, that is,
		// for any process type other than the first.
		blixMinutesSpinner.setSelection(4, false);

		ArrayAdapter<String> secondsAdapter = new ArrayAdapter<>(getActivity(),
				android.R.layout.simple_spinner_item, GenericUtils.createSecondsArray(0, 59));
		secondsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		blixSecondsSpinner.setAdapter(secondsAdapter);
		blixSecondsSpinner.setSelection(0, false);

		ArrayAdapter<CharSequence> agitationTypeAdapter = ArrayAdapter
				.createFromResource(getActivity(),
						R.array.agitations_types_no_custom,
						android.R.layout.simple_spinner_item);

		agitationTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		blixAgitationSpinner.setAdapter(agitationTypeAdapter);
		
		blixAgitationSpinner.setSelection(2);
	}
	
	private void setupWashSection(View root) {
		washMinutesSpinner = (Spinner) root.findViewById(R.id.timer_launcher_c41_wash_spMinutes);
		washSecondsSpinner = (Spinner) root.findViewById(R.id.timer_launcher_c41_wash_spSeconds);
		
		ArrayAdapter<String> minutesAdapter = new ArrayAdapter<>(getActivity(),
				android.R.layout.simple_spinner_item, GenericUtils.createMinutesArray(0, 120));
		minutesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		washMinutesSpinner.setAdapter(minutesAdapter);
		// Defaults to 3:00. Like stop, wash has no agitation spinner and is sent with a fixed
		// code.
		washMinutesSpinner.setSelection(3, false);

		ArrayAdapter<String> secondsAdapter = new ArrayAdapter<>(getActivity(),
				android.R.layout.simple_spinner_item, GenericUtils.createSecondsArray(0, 59));
		secondsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		washSecondsSpinner.setAdapter(secondsAdapter);
		washSecondsSpinner.setSelection(0, false);		
	}
	
	private void setupStabSection(View root) {
		stabMinutesSpinner = (Spinner) root.findViewById(R.id.timer_launcher_c41_stabil_spMinutes);
		stabSecondsSpinner = (Spinner) root.findViewById(R.id.timer_launcher_c41_stabil_spSeconds);
		stabAgitationSpinner = (Spinner) root.findViewById(R.id.timer_launcher_c41_stabil_spAgitation);

		ArrayAdapter<String> minutesAdapter = new ArrayAdapter<>(getActivity(),
				android.R.layout.simple_spinner_item, GenericUtils.createMinutesArray(0,120));
		minutesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		stabMinutesSpinner.setAdapter(minutesAdapter);
		// The stabilizer defaults to 1:00.
		stabMinutesSpinner.setSelection(1, false);

		ArrayAdapter<String> secondsAdapter = new ArrayAdapter<>(getActivity(),
				android.R.layout.simple_spinner_item, GenericUtils.createSecondsArray(0, 59));
		secondsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		stabSecondsSpinner.setAdapter(secondsAdapter);
		stabSecondsSpinner.setSelection(0, false);

		ArrayAdapter<CharSequence> agitationTypeAdapter = ArrayAdapter
				.createFromResource(getActivity(),
						R.array.agitations_types_no_custom,
						android.R.layout.simple_spinner_item);

		agitationTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		stabAgitationSpinner.setAdapter(agitationTypeAdapter);
		
		stabAgitationSpinner.setSelection(2);
	}

	private void setupImminentEndNoticeSection(View root) {

		imminentEndNoticeCheckBox = (CheckBox) root.findViewById(R.id.timer_launcher_c41_imminent_end_notice_checkbox);
		// The listener reads imminentEndNoticeSpinner only when the box is toggled. By then this
		// method has assigned the field below, and registering a listener does not invoke it.
		imminentEndNoticeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean state) {
				
				AnalyticsUtils.trackEvent(getActivity(), "ui_action", "button_press", "timer_launcher_imminent_end_notice_check", null);
				imminentEndNoticeSpinner.setEnabled(state);
			}
		});
		
		imminentEndNoticeSpinner = (Spinner) root.findViewById(R.id.timer_launcher_c41_imminent_end_notice_spinner);
		// Labels are built from IMMINENT_END_NOTICE_TIMES in order, so spinner position i stands
		// for IMMINENT_END_NOTICE_TIMES[i].
		ArrayAdapter<CharSequence> imminentNoticeTimeAdapter = 
				new ArrayAdapter<>(getActivity(),
						android.R.layout.simple_spinner_item,
						createImminentNoticeAdapterDescriptions());

		imminentNoticeTimeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		imminentEndNoticeSpinner.setAdapter(imminentNoticeTimeAdapter);
		// The initial enabled state is copied from the checkbox, because the listener only reacts
		// to later changes.
		imminentEndNoticeSpinner.setEnabled(imminentEndNoticeCheckBox.isChecked());
		
		// Select the position holding the saved time
		int imminentEndNoticePosition = (userVariables.getDefaultImminentEndNoticeTime() / 5) - 1;
		// The fallback above assumes steps of five, which is wrong for most of the array: a saved
		// 30 would give 30/5 - 1 = 5, which is the 10-second entry. The loop replaces the fallback
		// with the exact index when the value is present, so 30 finds index 13. An absent value
		// such as 22 keeps the fallback 22/5 - 1 = 3, which selects 8 seconds.
		for (int i = 0; i < IMMINENT_END_NOTICE_TIMES.length; i++) {
			if (IMMINENT_END_NOTICE_TIMES[i] == userVariables.getDefaultImminentEndNoticeTime()) {
				imminentEndNoticePosition = i;
				break;
			}
		}
		imminentEndNoticeSpinner.setSelection(imminentEndNoticePosition);
	}
	
	
	private void setupAutostartSection(View root) {

		autostartWaitCheckBox = (CheckBox) root.findViewById(R.id.timer_launcher_c41_autostart_checkbox);
		// As in the notice section, the listener uses autostartWaitSpinner only when toggled,
		// after the field has been assigned below.
		autostartWaitCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean state) {
				
				AnalyticsUtils.trackEvent(getActivity(), "ui_action", "button_press", "timer_launcher_autostart_check", null);
				autostartWaitSpinner.setEnabled(state);
				
			}
		});
		
		autostartWaitSpinner = (Spinner) root.findViewById(R.id.timer_launcher_c41_autostart_wait_spinner);
		ArrayAdapter<CharSequence> autostartWaitArrayAdapter = ArrayAdapter
				.createFromResource(getActivity(), R.array.autostart_wait,
						android.R.layout.simple_spinner_item);

		autostartWaitArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		autostartWaitSpinner.setAdapter(autostartWaitArrayAdapter);
		// Matches the spinner to the checkbox's starting state, since the listener covers only
		// later changes.
		autostartWaitSpinner.setEnabled(autostartWaitCheckBox.isChecked());
		
		
		// Maps the saved wait value to its spinner position. This table must mirror
		// getAutostartTimeFromSpinnerPosition and the order of the autostart_wait array. An
		// unlisted saved value such as 15 falls back to position 2, which reads back as 10.
		switch (userVariables.getDefaultSectionsAutostartWaitTime()) {
		case 0:
			autostartWaitSpinner.setSelection(0);
			break;
		case 5:
			autostartWaitSpinner.setSelection(1);
			break;
		case 10:
			autostartWaitSpinner.setSelection(2);
			break;
		case 20:
			autostartWaitSpinner.setSelection(3);
			break;
		case 30:
			autostartWaitSpinner.setSelection(4);
			break;

		default:
			autostartWaitSpinner.setSelection(2);
			break;
		}

	}

	private void setupStartSection(View root) {
		Button startButton = (Button) root
				.findViewById(R.id.timer_launcher_c41_start_button);
		// Every click builds a fresh section list from the selections at that moment.
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startTimer();
			}
		});
		
	}

	/**
	 * Uses the plural resource so each label's wording agrees with its count. The count is passed
	 * twice: once to pick the plural form and once as the format argument.
	 */
	private List<CharSequence> createImminentNoticeAdapterDescriptions() {
		
		List<CharSequence> result = new ArrayList<>();
		
		for(int i = 0; i< IMMINENT_END_NOTICE_TIMES.length; i++){
			// Reads the resources each time, so this must run while the fragment is attached, as
			// it is during onCreateView.
			result.add(getResources().getQuantityString(R.plurals.seconds_before_end, IMMINENT_END_NOTICE_TIMES[i], IMMINENT_END_NOTICE_TIMES[i]));
		}
		
		return result;
		
	}
	
	/**
	 * Inverse of the switch in setupAutostartSection, so position 3 gives 20 and position 0 gives
	 * 0. Positions outside 0 to 4 return null.
	 */
	private Integer getAutostartTimeFromSpinnerPosition(int position) {
		switch (position) {
		case 0:
			return 0;
		case 1:
			return 5;
		case 2:
			return 10;
		case 3:
			return 20;
		case 4:
			return 30;

		default:
			return null;
		}
	}
	
	/**
	 * Correct only because the spinner's items were built from IMMINENT_END_NOTICE_TIMES in the
	 * same order. For example, position 18 gives 60.
	 */
	private Integer getImminentEndNoticeTimeFromSpinnerPosition(int position) {
		
		return IMMINENT_END_NOTICE_TIMES[position];
		
	}

	
	/**
	 * Sections are appended in processing order: developer, optional stop, bleach and fix or blix,
	 * wash, then stabilizer. The list keeps that order in the intent.
	 */
	private void startTimer() {
		
		AnalyticsUtils.trackEvent(getActivity(), "ui_action", "button_press", "timer_launcher_c41_start_timer", null);
		
		List<TimerSection> timerSections = new ArrayList<>();
		
		// Spinner positions are used directly as minutes and seconds, which depends on both arrays
		// starting at 0 and stepping by one.
		timerSections.add(new TimerSection(getString(R.string.Developer),
				developerMinutesSpinner.getSelectedItemPosition(),
				developerSecondsSpinner.getSelectedItemPosition(),
				UIUtils.getAgitationFromPosition(
					developerAgitationSpinner.getSelectedItemPosition()
				)
		));
		
		// A stop time of 0:00 drops the step instead of sending an empty section, while 0:30 is
		// still sent because the seconds are non-zero.
		if(stopMinutesSpinner.getSelectedItemPosition() != 0 || stopSecondsSpinner.getSelectedItemPosition() != 0){
		
			timerSections.add(new TimerSection(getString(R.string.stop),
					stopMinutesSpinner.getSelectedItemPosition(),
					stopSecondsSpinner.getSelectedItemPosition(),
					"S"
			));
		}
		
		// Given the listener's two cases, this check and the two below produce either bleach and
		// fix, or blix alone.
		if(bleachLayout.getVisibility() == View.VISIBLE){
		
		timerSections.add(new TimerSection(getString(R.string.bleach),
				bleachMinutesSpinner.getSelectedItemPosition(),
				bleachSecondsSpinner.getSelectedItemPosition(),
				UIUtils.getAgitationFromPosition(
						bleachAgitationSpinner.getSelectedItemPosition()
					)
		));
		}
		
		if(fixLayout.getVisibility() == View.VISIBLE){
		
		timerSections.add(new TimerSection(getString(R.string.fix),
				fixMinutesSpinner.getSelectedItemPosition(),
				fixSecondsSpinner.getSelectedItemPosition(),
				UIUtils.getAgitationFromPosition(
						fixAgitationSpinner.getSelectedItemPosition()
					)
		));
		}
		
		if(blixLayout.getVisibility() == View.VISIBLE){
		
		timerSections.add(new TimerSection(getString(R.string.blix),
				blixMinutesSpinner.getSelectedItemPosition(),
				blixSecondsSpinner.getSelectedItemPosition(),
				UIUtils.getAgitationFromPosition(
						blixAgitationSpinner.getSelectedItemPosition()
					)
		));
		}
		
		// Wash is always sent, even at 0:00, with the same fixed agitation code as stop.
		timerSections.add(new TimerSection(getString(R.string.wash),
				washMinutesSpinner.getSelectedItemPosition(),
				washSecondsSpinner.getSelectedItemPosition(),
				"S"
		));
		
		// The stabilizer is always sent last, so it ends the list.
		timerSections.add(new TimerSection(getString(R.string.stab),
				stabMinutesSpinner.getSelectedItemPosition(),
				stabSecondsSpinner.getSelectedItemPosition(),
				UIUtils.getAgitationFromPosition(
						stabAgitationSpinner.getSelectedItemPosition()
					)
		));
		
		Intent timerIntent = new Intent(
				getActivity(), TimerActivity.class
		);

		// The cast lets the list be handed to putExtra as an ArrayList. It holds because the list
		// is created as an ArrayList above.
		timerIntent.putExtra(TimerActivity.SECTIONS_KEY, (ArrayList<TimerSection>) timerSections);

		// With the box unticked, no extra is written at all, so the receiving activity finds the
		// key absent rather than set to zero.
		if(autostartWaitCheckBox.isChecked()){
		timerIntent.putExtra(TimerActivity.AUTOSTART_WAIT_TIME_KEY,
				getAutostartTimeFromSpinnerPosition(autostartWaitSpinner.getSelectedItemPosition()));
		}

		// Same rule as autostart: the notice time is sent only when its checkbox is ticked, and
		// the selected position is turned back into seconds through IMMINENT_END_NOTICE_TIMES.
		if(imminentEndNoticeCheckBox.isChecked()){
		timerIntent.putExtra(TimerActivity.IMMINENT_END_NOTICE_TIME_KEY,
				getImminentEndNoticeTimeFromSpinnerPosition(imminentEndNoticeSpinner.getSelectedItemPosition()));
		}
		
		// Launches the timer screen with the intent built above.
		startActivity(timerIntent);
	}
}
