/*
 * Builds a timer form for a ten-step E6 run and turns it into a TimerActivity launch. onCreateView
 * fills each step's minutes and seconds spinners with defaults, adds an agitation spinner for six
 * steps, then sets up the autostart and imminent-end-notice options from the values held in
 * UserVariables, which onCreate fetches first. Pressing start reads every spinner's selected
 * position, builds one TimerSection per step in process order, and passes the list plus the
 * optional wait and notice extras to TimerActivity. Spinner positions are the only state carried
 * from setup to launch, so the adapters and the position-to-value lookups must stay in step.
 */
package it.ralrovio.android.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * E6 launcher, built like TimerLauncherC41Fragment: one row per step in process order, no
 * process type choice.
 */
public class TimerLauncherE6Fragment extends Fragment {

	/** Same table as the C41 launcher: a spinner position indexes it directly. */
	private static final int[] IMMINENT_END_NOTICE_TIMES = {5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 20, 25, 30, 35, 40, 45, 50, 60, 70, 80, 90};

	/**
	 * One spinner set per step; the steps run with agitation (first developer, reversal, colour
	 * developer, pre-bleach, bleach, fix) have a third spinner, and the three washes and the final
	 * rinse have none.
	 */
	private Spinner firstDeveloperMinutesSpinner, firstDeveloperSecondsSpinner, firstDeveloperAgitationSpinner;
	private Spinner wash1MinutesSpinner, wash1SecondsSpinner;
	private Spinner reversalMinutesSpinner, reversalSecondsSpinner, reversalAgitationSpinner;
	private Spinner colourDeveloperMinutesSpinner, colourDeveloperSecondsSpinner, colourDeveloperAgitationSpinner;
	private Spinner wash2MinutesSpinner, wash2SecondsSpinner;
	private Spinner preBleachMinutesSpinner, preBleachSecondsSpinner, preBleachAgitationSpinner;
	private Spinner bleachMinutesSpinner, bleachSecondsSpinner, bleachAgitationSpinner;
	private Spinner fixMinutesSpinner, fixSecondsSpinner, fixAgitationSpinner;
	private Spinner wash3MinutesSpinner, wash3SecondsSpinner;
	private Spinner finalRinseMinutesSpinner, finalRinseSecondsSpinner;

	/**
	 * Source of the saved autostart and notice defaults; set in onCreate, which the fragment
	 * lifecycle runs before onCreateView reads it.
	 */
	private UserVariables userVariables;
	/**
	 * The wait spinner is enabled only while its check box is ticked; its position is turned into
	 * a wait value by getAutostartTimeFromSpinnerPosition.
	 */
	private Spinner autostartWaitSpinner;
	private CheckBox autostartWaitCheckBox;

	/**
	 * Same pairing for the notice: the check box enables the spinner and decides whether the
	 * notice extra is sent at all.
	 */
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
		AnalyticsUtils.trackScreen(getActivity(), "Timer launcher E6");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(
				R.layout.fragment_timer_e6_launcher, container, false);

		// Registers the fragment to take part in the options menu.
		setHasOptionsMenu(true);

		// Default times of each step; agitation starts at position 2 as in the C41 launcher.
		firstDeveloperMinutesSpinner = setupMinutesSpinner(root, R.id.timer_launcher_e6_first_developer_spMinutes, 6);
		firstDeveloperSecondsSpinner = setupSecondsSpinner(root, R.id.timer_launcher_e6_first_developer_spSeconds);
		firstDeveloperAgitationSpinner = setupAgitationSpinner(root, R.id.timer_launcher_e6_first_developer_spAgitation);

		wash1MinutesSpinner = setupMinutesSpinner(root, R.id.timer_launcher_e6_wash1_spMinutes, 2);
		wash1SecondsSpinner = setupSecondsSpinner(root, R.id.timer_launcher_e6_wash1_spSeconds);

		reversalMinutesSpinner = setupMinutesSpinner(root, R.id.timer_launcher_e6_reversal_spMinutes, 2);
		reversalSecondsSpinner = setupSecondsSpinner(root, R.id.timer_launcher_e6_reversal_spSeconds);
		reversalAgitationSpinner = setupAgitationSpinner(root, R.id.timer_launcher_e6_reversal_spAgitation);

		colourDeveloperMinutesSpinner = setupMinutesSpinner(root, R.id.timer_launcher_e6_colour_developer_spMinutes, 6);
		colourDeveloperSecondsSpinner = setupSecondsSpinner(root, R.id.timer_launcher_e6_colour_developer_spSeconds);
		colourDeveloperAgitationSpinner = setupAgitationSpinner(root, R.id.timer_launcher_e6_colour_developer_spAgitation);

		wash2MinutesSpinner = setupMinutesSpinner(root, R.id.timer_launcher_e6_wash2_spMinutes, 2);
		wash2SecondsSpinner = setupSecondsSpinner(root, R.id.timer_launcher_e6_wash2_spSeconds);

		preBleachMinutesSpinner = setupMinutesSpinner(root, R.id.timer_launcher_e6_pre_bleach_spMinutes, 2);
		preBleachSecondsSpinner = setupSecondsSpinner(root, R.id.timer_launcher_e6_pre_bleach_spSeconds);
		preBleachAgitationSpinner = setupAgitationSpinner(root, R.id.timer_launcher_e6_pre_bleach_spAgitation);

		bleachMinutesSpinner = setupMinutesSpinner(root, R.id.timer_launcher_e6_bleach_spMinutes, 6);
		bleachSecondsSpinner = setupSecondsSpinner(root, R.id.timer_launcher_e6_bleach_spSeconds);
		bleachAgitationSpinner = setupAgitationSpinner(root, R.id.timer_launcher_e6_bleach_spAgitation);

		fixMinutesSpinner = setupMinutesSpinner(root, R.id.timer_launcher_e6_fix_spMinutes, 4);
		fixSecondsSpinner = setupSecondsSpinner(root, R.id.timer_launcher_e6_fix_spSeconds);
		fixAgitationSpinner = setupAgitationSpinner(root, R.id.timer_launcher_e6_fix_spAgitation);

		wash3MinutesSpinner = setupMinutesSpinner(root, R.id.timer_launcher_e6_wash3_spMinutes, 2);
		wash3SecondsSpinner = setupSecondsSpinner(root, R.id.timer_launcher_e6_wash3_spSeconds);

		finalRinseMinutesSpinner = setupMinutesSpinner(root, R.id.timer_launcher_e6_final_rinse_spMinutes, 1);
		finalRinseSecondsSpinner = setupSecondsSpinner(root, R.id.timer_launcher_e6_final_rinse_spSeconds);

		// These run after the step spinners; the first two read userVariables to preselect the
		// saved defaults.
		setupAutostartSection(root);
		setupImminentEndNoticeSection(root);
		setupStartSection(root);

		return root;
	}

	/**
	 * Builds the adapter from GenericUtils.createMinutesArray(0, 120) and selects defaultMinutes
	 * as a position, with false skipping the selection animation. createSection reads the position
	 * back as the minute count, so the first developer's default 6 becomes 6 minutes unless
	 * changed.
	 */
	private Spinner setupMinutesSpinner(View root, int id, int defaultMinutes) {
		Spinner spinner = (Spinner) root.findViewById(id);
		ArrayAdapter<String> minutesAdapter = new ArrayAdapter<>(getActivity(),
				android.R.layout.simple_spinner_item, GenericUtils.createMinutesArray(0, 120));
		minutesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(minutesAdapter);
		spinner.setSelection(defaultMinutes, false);
		return spinner;
	}

	/**
	 * Every step starts at position 0, which createSection turns into zero seconds.
	 */
	private Spinner setupSecondsSpinner(View root, int id) {
		Spinner spinner = (Spinner) root.findViewById(id);
		ArrayAdapter<String> secondsAdapter = new ArrayAdapter<>(getActivity(),
				android.R.layout.simple_spinner_item, GenericUtils.createSecondsArray(0, 59));
		secondsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(secondsAdapter);
		spinner.setSelection(0, false);
		return spinner;
	}

	/**
	 * The selected position is mapped to an agitation value by UIUtils.getAgitationFromPosition
	 * when the timer starts, so the order of R.array.agitations_types_no_custom and that mapping
	 * must agree.
	 */
	private Spinner setupAgitationSpinner(View root, int id) {
		Spinner spinner = (Spinner) root.findViewById(id);
		ArrayAdapter<CharSequence> agitationTypeAdapter = ArrayAdapter
				.createFromResource(getActivity(),
						R.array.agitations_types_no_custom,
						android.R.layout.simple_spinner_item);
		agitationTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(agitationTypeAdapter);
		spinner.setSelection(2);
		return spinner;
	}

	private void setupImminentEndNoticeSection(View root) {

		imminentEndNoticeCheckBox = (CheckBox) root.findViewById(R.id.timer_launcher_e6_imminent_end_notice_checkbox);
		// The listener reads imminentEndNoticeSpinner, which is assigned a few lines below;
		// registering a listener does not fire it, so the field is set before a user toggle
		// reaches it.
		imminentEndNoticeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean state) {

				AnalyticsUtils.trackEvent(getActivity(), "ui_action", "button_press", "timer_launcher_imminent_end_notice_check", null);
				imminentEndNoticeSpinner.setEnabled(state);
			}
		});

		imminentEndNoticeSpinner = (Spinner) root.findViewById(R.id.timer_launcher_e6_imminent_end_notice_spinner);
		ArrayAdapter<CharSequence> imminentNoticeTimeAdapter =
				new ArrayAdapter<>(getActivity(),
						android.R.layout.simple_spinner_item,
						createImminentNoticeAdapterDescriptions());

		imminentNoticeTimeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		imminentEndNoticeSpinner.setAdapter(imminentNoticeTimeAdapter);
		// Matches the spinner to the box's initial state, since the listener only reacts to later
		// changes.
		imminentEndNoticeSpinner.setEnabled(imminentEndNoticeCheckBox.isChecked());

		// Select the position holding the saved time
		int imminentEndNoticePosition = (userVariables.getDefaultImminentEndNoticeTime() / 5) - 1;
		// An exact match in the table overrides the divide-by-five guess: the default 10 matches
		// index 5, and a saved 20 matches index 11 although 20 / 5 - 1 gives 3. The guess remains
		// only for a time not in the table, e.g. 55 gives position 10.
		for (int i = 0; i < IMMINENT_END_NOTICE_TIMES.length; i++) {
			if (IMMINENT_END_NOTICE_TIMES[i] == userVariables.getDefaultImminentEndNoticeTime()) {
				imminentEndNoticePosition = i;
				break;
			}
		}
		imminentEndNoticeSpinner.setSelection(imminentEndNoticePosition);
	}


	/**
	 * Same layout as the notice section: listener first, then adapter, enabled state and a
	 * preselection taken from userVariables.
	 */
	private void setupAutostartSection(View root) {

		autostartWaitCheckBox = (CheckBox) root.findViewById(R.id.timer_launcher_e6_autostart_checkbox);
		autostartWaitCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean state) {

				AnalyticsUtils.trackEvent(getActivity(), "ui_action", "button_press", "timer_launcher_autostart_check", null);
				autostartWaitSpinner.setEnabled(state);

			}
		});

		autostartWaitSpinner = (Spinner) root.findViewById(R.id.timer_launcher_e6_autostart_wait_spinner);
		ArrayAdapter<CharSequence> autostartWaitArrayAdapter = ArrayAdapter
				.createFromResource(getActivity(), R.array.autostart_wait,
						android.R.layout.simple_spinner_item);

		autostartWaitArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		autostartWaitSpinner.setAdapter(autostartWaitArrayAdapter);
		// Enabled state follows the box's initial state; later toggles go through the listener
		// above.
		autostartWaitSpinner.setEnabled(autostartWaitCheckBox.isChecked());

		// Stored 0, 5, 10, 20 or 30 map to positions 0 to 4; anything else falls back to 10.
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

	/**
	 * The start button is the only caller of startTimer.
	 */
	private void setupStartSection(View root) {
		Button startButton = (Button) root
				.findViewById(R.id.timer_launcher_e6_start_button);
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startTimer();
			}
		});

	}

	/**
	 * Produces one label per table entry in the same order, so spinner position i shows
	 * IMMINENT_END_NOTICE_TIMES[i].
	 */
	private List<CharSequence> createImminentNoticeAdapterDescriptions() {

		List<CharSequence> result = new ArrayList<>();

		for(int i = 0; i< IMMINENT_END_NOTICE_TIMES.length; i++){
			// Each value is both the quantity that picks the plural form and the argument
			// formatted into it.
			result.add(getResources().getQuantityString(R.plurals.seconds_before_end, IMMINENT_END_NOTICE_TIMES[i], IMMINENT_END_NOTICE_TIMES[i]));
		}

		return result;

	}

	/**
	 * Must mirror the switch in setupAutostartSection and the entry order of
	 * R.array.autostart_wait; a position beyond 4 yields null.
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
	 * Reads the table at the spinner position, e.g. position 5 yields 10; the spinner's adapter
	 * has one entry per table value, so its positions stay within the table.
	 */
	private Integer getImminentEndNoticeTimeFromSpinnerPosition(int position) {

		return IMMINENT_END_NOTICE_TIMES[position];

	}

	/**
	 * A section whose agitation is read from a spinner; spinner positions are the minute and
	 * second counts, as in the C41 launcher.
	 */
	private TimerSection createSection(int descriptionId, Spinner minutesSpinner, Spinner secondsSpinner, Spinner agitationSpinner) {
		// Minutes and seconds are the selected positions themselves; only the agitation position
		// passes through a mapping.
		return new TimerSection(getString(descriptionId),
				minutesSpinner.getSelectedItemPosition(),
				secondsSpinner.getSelectedItemPosition(),
				UIUtils.getAgitationFromPosition(
						agitationSpinner.getSelectedItemPosition()
				)
		);
	}

	/**
	 * Washes and the final rinse go without agitation.
	 */
	private TimerSection createSection(int descriptionId, Spinner minutesSpinner, Spinner secondsSpinner) {
		// The fixed code "S" takes the place of the value the other overload reads from an
		// agitation spinner.
		return new TimerSection(getString(descriptionId),
				minutesSpinner.getSelectedItemPosition(),
				secondsSpinner.getSelectedItemPosition(),
				"S"
		);
	}

	/**
	 * Reads the form as it stands at the tap; nothing is written back to userVariables here, so
	 * saved defaults stay unchanged.
	 */
	private void startTimer() {

		AnalyticsUtils.trackEvent(getActivity(), "ui_action", "button_press", "timer_launcher_e6_start_timer", null);

		// The order sections are added here is the order handed to TimerActivity.
		ArrayList<TimerSection> timerSections = new ArrayList<>();

		// The three washes all use R.string.wash, so their sections share a description and differ
		// only by place in the list.
		timerSections.add(createSection(R.string.first_developer, firstDeveloperMinutesSpinner, firstDeveloperSecondsSpinner, firstDeveloperAgitationSpinner));
		timerSections.add(createSection(R.string.wash, wash1MinutesSpinner, wash1SecondsSpinner));
		timerSections.add(createSection(R.string.reversal_bath, reversalMinutesSpinner, reversalSecondsSpinner, reversalAgitationSpinner));
		timerSections.add(createSection(R.string.colour_developer, colourDeveloperMinutesSpinner, colourDeveloperSecondsSpinner, colourDeveloperAgitationSpinner));
		timerSections.add(createSection(R.string.wash, wash2MinutesSpinner, wash2SecondsSpinner));
		timerSections.add(createSection(R.string.pre_bleach, preBleachMinutesSpinner, preBleachSecondsSpinner, preBleachAgitationSpinner));
		timerSections.add(createSection(R.string.bleach, bleachMinutesSpinner, bleachSecondsSpinner, bleachAgitationSpinner));
		timerSections.add(createSection(R.string.fix, fixMinutesSpinner, fixSecondsSpinner, fixAgitationSpinner));
		timerSections.add(createSection(R.string.wash, wash3MinutesSpinner, wash3SecondsSpinner));
		timerSections.add(createSection(R.string.final_rinse, finalRinseMinutesSpinner, finalRinseSecondsSpinner));

		Intent timerIntent = new Intent(
				getActivity(), TimerActivity.class
		);

		timerIntent.putExtra(TimerActivity.SECTIONS_KEY, timerSections);

		// When unchecked, no wait extra is added at all, rather than a zero value.
		if(autostartWaitCheckBox.isChecked()){
		// Position 0 sends a wait of 0, which differs from leaving the box unticked, where the
		// extra is missing.
		timerIntent.putExtra(TimerActivity.AUTOSTART_WAIT_TIME_KEY,
				getAutostartTimeFromSpinnerPosition(autostartWaitSpinner.getSelectedItemPosition()));
		}

		// When unchecked, the notice extra is absent rather than set to a default.
		if(imminentEndNoticeCheckBox.isChecked()){
		timerIntent.putExtra(TimerActivity.IMMINENT_END_NOTICE_TIME_KEY,
				getImminentEndNoticeTimeFromSpinnerPosition(imminentEndNoticeSpinner.getSelectedItemPosition()));
		}

		startActivity(timerIntent);
	}
}
