/*
 * Builds the screen where a user sets up a timed sequence of processing steps and then launches
 * TimerActivity with it. onCreateView wires spinners for the developer, stop, fix, optional
 * pre-wash and wash steps, plus autostart and imminent-end options, and seeds them from
 * UserVariables defaults. loadData then applies a Combination taken from the launching intent, a
 * search or new-entry result, or saved state. recalculateActualTime can recompute the developer
 * time from a temperature difference. The custom agitation and temperature rows are added to or
 * removed from one shared parent layout rather than hidden. startTimer reads every control into an
 * ordered TimerSection list, and the save and reset buttons write or clear the stored defaults.
 */
package it.ralrovio.android.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import it.ralrovio.android.Constants;
import it.ralrovio.android.R;
import it.ralrovio.android.SessionVariables;
import it.ralrovio.android.UserVariables;
import it.ralrovio.android.beans.AgitationParameters;
import it.ralrovio.android.beans.Combination;
import it.ralrovio.android.comunication.DataLoader;
import it.ralrovio.android.comunication.RalrovioResponseHandler;
import it.ralrovio.android.timer.Time;
import it.ralrovio.android.timer.TimerActivity;
import it.ralrovio.android.timer.TimerSection;
import it.ralrovio.android.ui.UIUtils;
import it.ralrovio.android.ui.activities.CombinationDetailActivity;
import it.ralrovio.android.ui.activities.CombinationEditActivity;
import it.ralrovio.android.ui.activities.CombinationsListActivity;
import it.ralrovio.android.utils.AnalyticsUtils;
import it.ralrovio.android.utils.GenericUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ua.com.crosp.solutions.library.prettytoast.PrettyToast;

public class TimerLauncherFragment extends Fragment {

    /**
     * Bundle keys used by onSaveInstanceState and onViewStateRestored; each holds a spinner
     * position or a checkbox state, while ACTUAL_DEVELOPMENT holds the whole Combination.
     */
    private static final String DEVELOPER_MINUTES_KEY = "it.ralrovio.android.DEVELOPER_MINUTES_KEY";
    private static final String DEVELOPER_SECONDS_KEY = "it.ralrovio.android.DEVELOPER_SECONDS_KEY";
    private static final String DEVELOPER_AGITATION_KEY = "it.ralrovio.android.DEVELOPER_AGITATION_KEY";
    private static final String DEVELOPER_AGITATION_INITIAL_KEY = "it.ralrovio.android.DEVELOPER_AGITATION_INITIAL_KEY";
    private static final String DEVELOPER_AGITATION_REPEAT_KEY = "it.ralrovio.android.DEVELOPER_AGITATION_REPEAT_KEY";
    private static final String DEVELOPER_TEMPERATURE_KEY = "it.ralrovio.android.DEVELOPER_TEMPERATURE_KEY";
    private static final String DEVELOPER_TEMPERATURE_VARIATION_KEY = "it.ralrovio.android.DEVELOPER_TEMPERATURE_VARIATION_KEY";
    private static final String DEVELOPER_ACTUAL_TEMPERATURE_KEY = "it.ralrovio.android.DEVELOPER_ACTUAL_TEMPERATURE_KEY";
    private static final String STOP_MINUTES_KEY = "it.ralrovio.android.STOP_MINUTES_KEY";
    private static final String STOP_SECONDS_KEY = "it.ralrovio.android.STOP_SECONDS_SPINNER";
    private static final String FIX_MINUTES_KEY = "it.ralrovio.android.FIX_MINUTES_KEY";
    private static final String FIX_SECONDS_KEY = "it.ralrovio.android.FIX_SECONDS_SPINNER";
    private static final String FIX_AGITATION_KEY = "it.ralrovio.android.FIX_AGITATION_KEY";

    public static final String FILM_DEVELOPMENT_KEY = "FILM_DEVELOPMENT";
    private static final String ACTUAL_DEVELOPMENT = "it.ralrovio.android.ACTUAL_DEVELOPMENT";

    /**
     * Choices of the imminent-end spinner in spinner order: position i maps to
     * IMMINENT_END_NOTICE_TIMES[i] when the labels are built, when a stored value is selected and
     * when a selection is read, so reordering or resizing this array changes what stored values
     * select. The 22 values are passed as quantities to the seconds_before_end plural.
     */
    private static final int[] IMMINENT_END_NOTICE_TIMES = new int[]{5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 20, 25, 30, 35,
                                                                     40, 45, 50, 60, 70, 80, 90};

    private UserVariables userVariables;

    /**
     * Holds PRE_WASH and/or WASH when a default time for that step was saved; it is read only
     * while the views are built, to decide whether those sections start visible.
     */
    private Set<String> additionalProcessesSet;
    private ViewGroup preWashLayout;
    private ViewGroup washLayout;
    /**
     * Custom agitation rows; hideCustomAgitationLayout and showCustomAgitationLayout detach them
     * from devLayout and reattach them, so getParent() == null means they are currently not shown.
     */
    private ViewGroup customAgitationInitialLayout;
    private ViewGroup customAgitationRepeatLayout;

    private ScrollView mainScrollView = null;

    private TextView combinationDetailTextView = null;
    private TextView combinationDetailTimeTextView = null;
    private Button combinationDetailButton = null;
    private ViewGroup combinationDetailLayout = null;

    private Spinner developerMinutesSpinner = null;
    private Spinner developerSecondsSpinner = null;
    private Spinner developerAgitationSpinner = null;
    private Spinner developerTemperatureSpinner = null;
    private Spinner developerActualTemperatureSpinner = null;
    /**
     * Adjusted developer time, written by recalculateActualTime and loadData; startTimer reads
     * these instead of the recipe minutes and seconds when cbTemperatureVariation is checked.
     */
    private Spinner developerAdjustedMinutesSpinner = null;
    private Spinner developerAdjustedSecondsSpinner = null;
    private Spinner developerAgitationInitialSpinner;
    private Spinner developerAgitationRepeatTimeSpinner;
    private Spinner stopMinutesSpinner = null;
    private Spinner stopSecondsSpinner = null;
    private Spinner fixMinutesSpinner = null;
    private Spinner fixSecondsSpinner = null;
    private Spinner fixAgitationSpinner = null;

    private Spinner preWashMinutesSpinner = null;
    private Spinner preWashSecondsSpinner = null;
    private Spinner washMinutesSpinner = null;

    private Spinner autostartWaitSpinner;
    private CheckBox autostartWaitCheckBox;
    private Spinner imminentEndNoticeSpinner;
    private CheckBox imminentEndNoticeCheckBox;

    /**
     * Rows for the actual temperature and the adjusted time; removed from devLayout at setup and
     * re-added only while cbTemperatureVariation is checked.
     */
    private LinearLayout newTempLayout = null;
    private LinearLayout newTimeLayout = null;
    private LinearLayout devLayout = null;
    private CheckBox cbTemperatureVariation = null;

    /**
     * Combination whose values prefill the developer section; when null, the detail panel and the
     * custom agitation rows stay hidden.
     */
    private Combination combination = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The set is filled once here from the saved defaults, before onCreateView, because
        // setupPreWashSection and setupWashSection read it to choose the initial visibility of
        // their layouts.
        userVariables = UserVariables.singleton(getActivity());
        additionalProcessesSet = new HashSet<String>();
        if (userVariables.isDefaultPreWashTimeSaved()) {
            additionalProcessesSet.add("PRE_WASH");
        }
        if (userVariables.isDefaultWashTimeSaved()) {
            additionalProcessesSet.add("WASH");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_timer_launcher, container, false);

        // Needed so that onCreateOptionsMenu is called and the search and new entries are added.
        setHasOptionsMenu(true);

        // Takes the Combination passed by the starting activity, if any; it reaches the spinners
        // only through loadData at the end of this method, after every section exists.
        if (getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null && getActivity().getIntent().getExtras()
                .containsKey("it.ralrovio.android.COMBINATION")) {
            combination = (Combination) getActivity().getIntent().getExtras().getSerializable("it.ralrovio.android.COMBINATION");
        }

        mainScrollView = (ScrollView) view.findViewById(R.id.timer_launcher_scroll_view);

        // Order matters: loadData and the listeners use fields assigned by these setup calls, so
        // the detail panel and all spinners must exist before any selection is applied.
        setupDetailSection(view);

        setupDeveloperSection(view);
        setupStopSection(view);
        setupFixSection(view);
        setupPreWashSection(view);
        setupWashSection(view);
        setupAutostartSection(view);
        setupImminentEndNoticeSection(view);
        setupStartSection(view);
        setupUtilitySection(view);

        // Initial selections applied after the adapters are attached; false asks the spinner not
        // to animate. loadData may override the developer ones when a combination is present, and
        // restored state may override all three.
        developerAgitationSpinner.setSelection(1, false);
        developerTemperatureSpinner.setSelection(5, false);
        fixAgitationSpinner.setSelection(1, false);

        // Looked up after the setup calls but before loadData, which shows or hides these rows
        // through showCustomAgitationLayout and hideCustomAgitationLayout.
        customAgitationInitialLayout = (ViewGroup) view.findViewById(R.id.custom_agitation_initial_layout);
        customAgitationRepeatLayout = (ViewGroup) view.findViewById(R.id.custom_agitation_repeat_layout);

        loadData();

        return view;
    }

    /**
     * Binds the combination detail panel; the button opens CombinationDetailActivity only while a
     * combination is loaded, and it passes the combination's id rather than the object.
     */
    private void setupDetailSection(View view) {
        combinationDetailButton = (Button) view.findViewById(R.id.timer_launcher_combination_detail_button);
        combinationDetailLayout = (ViewGroup) view.findViewById(R.id.combination_detail_layout);
        combinationDetailTextView = (TextView) view.findViewById(R.id.timer_launcher_combination_detail_textview);
        combinationDetailTimeTextView = (TextView) view.findViewById(R.id.timer_launcher_combination_time_textview);

        combinationDetailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtils.trackEvent(getActivity(), "ui_action", "button_press",
                                          "timer_launcher_show_combination_detail", null);

                Intent intent;
                if (combination != null) {
                    intent = new Intent(getActivity(), CombinationDetailActivity.class);
                    intent.putExtra("it.ralrovio.android.COMBINATION_ID", combination.getCombination_id());
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Wires the developer controls: recipe time, agitation type, recipe temperature, actual
     * temperature and adjusted time. Changes to minutes, seconds, recipe temperature or actual
     * temperature all call recalculateActualTime, which keeps the adjusted spinners in step. The
     * agitation type listener shows or hides the custom agitation rows. The actual-temperature and
     * adjusted-time rows are detached from devLayout at the end and come back only through the
     * temperature-variation checkbox.
     */
    private void setupDeveloperSection(View view) {
        developerMinutesSpinner = (Spinner) view.findViewById(R.id.spDeveloperMinutes);
        developerSecondsSpinner = (Spinner) view.findViewById(R.id.spDeveloperSeconds);
        developerAgitationSpinner = (Spinner) view.findViewById(R.id.agitation_type_spinner);
        developerTemperatureSpinner = (Spinner) view.findViewById(R.id.spDeveloperTemperature);
        developerActualTemperatureSpinner = (Spinner) view.findViewById(R.id.spDeveloperActualTemperature);
        developerAdjustedMinutesSpinner = (Spinner) view.findViewById(R.id.spDeveloperAdjusterTimeMinutes);
        developerAdjustedSecondsSpinner = (Spinner) view.findViewById(R.id.spDeveloperAdjusterTimeSeconds);

        // The stored default's minutes and seconds are used directly as spinner positions, which
        // relies on both arrays starting at 0.
        Time developerDefaultTime = userVariables.getDefaultDeveloperTime();
        // Prepara il minutes sin da subito
        ArrayAdapter minutesArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item,
                                                              GenericUtils.createMinutesArray(0, 120));
        minutesArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        developerMinutesSpinner.setAdapter(minutesArrayAdapter);
        developerMinutesSpinner.setSelection(developerDefaultTime.getMinutes(), false);
        // Every minutes or seconds change recomputes the adjusted time, even though that result is
        // used only while cbTemperatureVariation is checked.
        developerMinutesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                recalculateActualTime();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Prepara il secondsArrayAdapter
        ArrayAdapter secondsArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item,
                                                              GenericUtils.createSecondsArray(0, 59));
        secondsArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        developerSecondsSpinner.setAdapter(secondsArrayAdapter);
        developerSecondsSpinner.setSelection(developerDefaultTime.getSeconds(), false);
        developerSecondsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                recalculateActualTime();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Prepara l'agitationTypeAdapter
        ArrayAdapter<CharSequence> agitationTypeAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.agitations_types,
                                                                                          android.R.layout.simple_spinner_item);
        agitationTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        developerAgitationSpinner.setAdapter(agitationTypeAdapter);
        developerAgitationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Custom agitation is the code "U"; choosing it inserts the initial and repeat
                // rows into devLayout, and any other type removes them.
                if (isCustomAgitationSelected()) {
                    showCustomAgitationLayout();
                } else {
                    hideCustomAgitationLayout();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Prepara il temperatureTypeAdapter
        ArrayAdapter temperatureTypeAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item,
                                                                 GenericUtils.createIntArray(Constants.TEMPERATURE_MIN, Constants.TEMPERATURE_MAX));
        temperatureTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        developerTemperatureSpinner.setAdapter(temperatureTypeAdapter);
        developerTemperatureSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                recalculateActualTime();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Prepara il actualTemperatureTypeAdapter
        ArrayAdapter actualTemperatureTypeAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item,
                                                                       GenericUtils.createIntArray(Constants.TEMPERATURE_MIN, Constants.TEMPERATURE_MAX));
        actualTemperatureTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        developerActualTemperatureSpinner.setAdapter(actualTemperatureTypeAdapter);
        developerActualTemperatureSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                recalculateActualTime();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Position 5 matches the recipe temperature default set in onCreateView. Until the user
        // changes one of them, the two temperatures are equal and the adjusted time just copies
        // the recipe time.
        developerActualTemperatureSpinner.setSelection(5);

        // Prepara il minutes sin da subito
        ArrayAdapter newTimeMinutesSpinnerAdapter = new ArrayAdapter<>(getActivity(), android.R.layout
                .simple_spinner_item, GenericUtils.createMinutesArray(0, 120));
        newTimeMinutesSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The adjusted-time spinners use the same ranges as the recipe time, so
        // recalculateActualTime can select positions equal to minutes and seconds. No listeners
        // are attached, so picking a value here by hand triggers nothing.
        developerAdjustedMinutesSpinner.setAdapter(newTimeMinutesSpinnerAdapter);

        // Prepara il secondsArrayAdapter
        ArrayAdapter newTimeSecondsSpinnerAdapter = new ArrayAdapter<>(getActivity(), android.R.layout
                .simple_spinner_item, GenericUtils.createSecondsArray(0, 59));
        newTimeSecondsSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        developerAdjustedSecondsSpinner.setAdapter(newTimeSecondsSpinnerAdapter);

        developerAgitationInitialSpinner = (Spinner) view.findViewById(R.id.agitation_initial_spinner);
        ArrayAdapter<CharSequence> agitationInitialArrayAdapter = ArrayAdapter.createFromResource(getActivity(),
                                                                                                  R.array.agitation_initials,
                                                                                                  android.R.layout
                                                                                                          .simple_spinner_item);
        agitationInitialArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        developerAgitationInitialSpinner.setAdapter(agitationInitialArrayAdapter);
        // Both custom agitation spinners start at the positions UIUtils returns for -1; loadData
        // replaces them with the combination's agitation parameters when the combination has
        // custom agitation.
        developerAgitationInitialSpinner.setSelection(UIUtils.getInitialAgitationPositionFromSeconds(-1));

        developerAgitationRepeatTimeSpinner = (Spinner) view.findViewById(R.id.agitation_repeat_time_spinner);
        ArrayAdapter<CharSequence> agitationRepeatArrayAdapter = ArrayAdapter.createFromResource(getActivity(),
                                                                                                 R.array.agitation_repeat,
                                                                                                 android.R.layout.simple_spinner_item);
        agitationRepeatArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        developerAgitationRepeatTimeSpinner.setAdapter(agitationRepeatArrayAdapter);
        developerAgitationRepeatTimeSpinner.setSelection(UIUtils.getAgitationRepeatEverPositionFromSeconds(-1));

        // Rimuovi i layout inutili
        devLayout = (LinearLayout) view.findViewById(R.id.development_parameters_layout);
        newTempLayout = (LinearLayout) view.findViewById(R.id.developer_actual_temperature_layout);
        newTimeLayout = (LinearLayout) view.findViewById(R.id.developer_adjuster_time_layout);
        // The rows are removed rather than hidden; changeTemperatureVariationVisibility later
        // appends them at the end of devLayout when the checkbox is checked.
        devLayout.removeView(newTempLayout);
        devLayout.removeView(newTimeLayout);

        cbTemperatureVariation = (CheckBox) view.findViewById(R.id.cbTemperatureVariation);
        // Toggling the checkbox attaches or detaches the actual-temperature and adjusted-time
        // rows; its state also decides which time startTimer uses.
        cbTemperatureVariation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                changeTemperatureVariationVisibility();
            }
        });
    }

    /**
     * Stop step time, seeded from the stored default stop time; as in the developer section,
     * positions equal minutes and seconds.
     */
    private void setupStopSection(View view) {
        stopMinutesSpinner = (Spinner) view.findViewById(R.id.spStopMinutes);
        stopSecondsSpinner = (Spinner) view.findViewById(R.id.spStopSeconds);

        Time stopDefaultTime = userVariables.getDefaultStopTime();
        ArrayAdapter stopMinutesArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item,
                                                                  GenericUtils.createMinutesArray(0, 120));
        stopMinutesArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        stopMinutesSpinner.setAdapter(stopMinutesArrayAdapter);
        stopMinutesSpinner.setSelection(stopDefaultTime.getMinutes(), false);

        ArrayAdapter stopSecondsArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item,
                                                                  GenericUtils.createSecondsArray(0, 59));
        stopSecondsArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        stopSecondsSpinner.setAdapter(stopSecondsArrayAdapter);
        stopSecondsSpinner.setSelection(stopDefaultTime.getSeconds(), false);
    }

    /**
     * Fix step time and agitation. The agitation list is the variant without the custom entry, so
     * the fix step never gets custom agitation parameters.
     */
    private void setupFixSection(View view) {
        fixMinutesSpinner = (Spinner) view.findViewById(R.id.spFixMinutes);
        fixSecondsSpinner = (Spinner) view.findViewById(R.id.spFixSeconds);
        fixAgitationSpinner = (Spinner) view.findViewById(R.id.spFixAgitation);

        Time fixDefaultTime = userVariables.getDefaultFixTime();
        ArrayAdapter fixMinutesArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item,
                                                                 GenericUtils.createMinutesArray(0, 120));
        fixMinutesArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fixMinutesSpinner.setAdapter(fixMinutesArrayAdapter);
        fixMinutesSpinner.setSelection(fixDefaultTime.getMinutes(), false);

        ArrayAdapter fixSecondsArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item,
                                                                 GenericUtils.createSecondsArray(0, 59));
        fixSecondsArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fixSecondsSpinner.setAdapter(fixSecondsArrayAdapter);
        fixSecondsSpinner.setSelection(fixDefaultTime.getSeconds(), false);

        ArrayAdapter<CharSequence> fixAgitationTypeAdapter = ArrayAdapter.createFromResource(getActivity(),
                                                                                             R.array.agitations_types_no_custom, android
                                                                                                     .R.layout
                                                                                                     .simple_spinner_item);
        fixAgitationTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fixAgitationSpinner.setAdapter(fixAgitationTypeAdapter);
    }

    /**
     * Pre-wash step with minutes and seconds, visible at start only when a default pre-wash time
     * was saved. The delete button only hides the layout. startTimer skips a hidden section and
     * the save button clears its stored default, while its spinner values stay for when it is
     * added back.
     */
    private void setupPreWashSection(View view) {
        preWashLayout = (ViewGroup) view.findViewById(R.id.pre_wash_parameters_layout);
        preWashMinutesSpinner = (Spinner) view.findViewById(R.id.pre_wash_minutes_spinner);
        preWashSecondsSpinner = (Spinner) view.findViewById(R.id.pre_wash_seconds_spinner);

        Time preWashDefaultTime = userVariables.getDefaultPreWashTime();
        ArrayAdapter preWashMinutesArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item,
                                                                     GenericUtils.createMinutesArray(0, 120));
        preWashMinutesArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        preWashMinutesSpinner.setAdapter(preWashMinutesArrayAdapter);
        preWashMinutesSpinner.setSelection(preWashDefaultTime.getMinutes(), false);

        ArrayAdapter preWashSecondsArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item,
                                                                     GenericUtils.createSecondsArray(0, 59));
        preWashSecondsArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        preWashSecondsSpinner.setAdapter(preWashSecondsArrayAdapter);
        preWashSecondsSpinner.setSelection(preWashDefaultTime.getSeconds(), false);

        if (additionalProcessesSet.contains("PRE_WASH")) {
            preWashLayout.setVisibility(View.VISIBLE);
        } else {
            preWashLayout.setVisibility(View.GONE);
        }

        ImageButton preWashDeleteButton = (ImageButton) view.findViewById(R.id.pre_wash_delete_imagebutton);
        preWashDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtils.trackEvent(getActivity(), "ui_action", "button_press",
                                          "timer_launcher_remove_per_wash_process", null);

                preWashLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Wash step with minutes only; startTimer and the save button pass 0 seconds for it. Its
     * visibility follows the same rules as the pre-wash section.
     */
    private void setupWashSection(View view) {
        Time washDefaultTime = userVariables.getDefaultWashTime();
        washLayout = (ViewGroup) view.findViewById(R.id.wash_parameters_layout);
        washMinutesSpinner = (Spinner) view.findViewById(R.id.wash_minutes_spinner);
        ArrayAdapter washMinutesArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item,
                                                                  GenericUtils.createMinutesArray(0, 120));
        washMinutesArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        washMinutesSpinner.setAdapter(washMinutesArrayAdapter);
        washMinutesSpinner.setSelection(washDefaultTime.getMinutes(), false);

        if (additionalProcessesSet.contains("WASH")) {
            washLayout.setVisibility(View.VISIBLE);
        } else {
            washLayout.setVisibility(View.GONE);
        }

        ImageButton washDeleteButton = (ImageButton) view.findViewById(R.id.wash_delete_imagebutton);
        washDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtils.trackEvent(getActivity(), "ui_action", "button_press",
                                          "timer_launcher_remove_wash_process", null);

                washLayout.setVisibility(View.GONE);
            }
        });
    }

    private void setupStartSection(View view) {
        Button okButton = (Button) view.findViewById(R.id.timer_launcher_start_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the current state of every control at click time.
                startTimer();
            }
        });
    }

    /**
     * Wires the add-process, reset and save-settings buttons.
     */
    private void setupUtilitySection(View view) {
        Button addProcessButton = (Button) view.findViewById(R.id.timer_launcher_add_process_button);
        addProcessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtils.trackEvent(getActivity(), "ui_action", "button_press",
                                          "timer_launcher_add_process", null);

                // Lists the steps currently hidden by their localized labels. The dialog reports
                // only an index, so the click handler compares the chosen label with each string
                // to find which layout to show.
                final List<CharSequence> missingProcesses = new ArrayList<CharSequence>();
                if (preWashLayout.getVisibility() == View.GONE) {
                    missingProcesses.add(getString(R.string.Pre_wash));
                }
                if (washLayout.getVisibility() == View.GONE) {
                    missingProcesses.add(getString(R.string.Wash));
                }

                // When both steps are already visible the list is empty, and an info toast is
                // shown instead of an empty dialog.
                if (missingProcesses.size() > 0) {
                    CharSequence[] missingProcessesArray = missingProcesses.toArray(new CharSequence[missingProcesses.size()]);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setItems(missingProcessesArray, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (missingProcesses.get(which).equals(getString(R.string.Pre_wash))) {
                                preWashLayout.setVisibility(View.VISIBLE);
                                (new Handler()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) preWashLayout
                                                .getLayoutParams();
                                        mainScrollView.smoothScrollTo(0, preWashLayout.getTop() - layoutParams.topMargin);
                                    }
                                });
                            } else if (missingProcesses.get(which).equals(getString(R.string.Wash))) {
                                // Adding wash only shows the layout; it does not scroll.
                                washLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    PrettyToast.showInfo(getActivity(), getString(R.string.No_more_process_can_be_added));
                }
            }
        });

        Button resetButton = (Button) view.findViewById(R.id.timer_launcher_reset_button);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtils.trackEvent(getActivity(), "ui_action", "button_press",
                                          "timer_launcher_reset", null);

                // Reset hides both optional steps, unchecks autostart and selects position 2 (10
                // in the autostart mapping), then clears the stored pre-wash, wash, autostart and
                // imminent-end defaults. The stored developer, stop and fix defaults are left as
                // they are, and so is the imminent-end checkbox.
                preWashLayout.setVisibility(View.GONE);
                washLayout.setVisibility(View.GONE);
                autostartWaitCheckBox.setChecked(false);
                autostartWaitSpinner.setSelection(2);
                userVariables.setDefaultPreWashTime(null);
                userVariables.setDefaultWashTime(null);
                userVariables.setDefaultSectionsAutostartWaitTime(null);
                userVariables.setDefaultImminentEndNoticeTime(null);
                PrettyToast.showSuccess(getActivity(), getString(R.string.Done));
            }
        });

        Button saveSettingsButton = (Button) view.findViewById(R.id.timer_launcher_save_settings_button);
        saveSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtils.trackEvent(getActivity(), "ui_action", "button_press",
                                          "timer_launcher_save_settings", null);

                // Each optional step is stored only while its section is visible and is stored as
                // null otherwise; onCreate reads the saved state of these defaults to decide the
                // initial visibility. Autostart and imminent-end values are stored only when their
                // checkbox is checked, as the value mapped from the spinner position.
                if (preWashLayout.getVisibility() == View.VISIBLE) {
                    userVariables.setDefaultPreWashTime(
                            new Time(preWashMinutesSpinner.getSelectedItemPosition(), preWashSecondsSpinner.getSelectedItemPosition(), 0));
                } else {
                    userVariables.setDefaultPreWashTime(null);
                }

                if (washLayout.getVisibility() == View.VISIBLE) {
                    userVariables.setDefaultWashTime(new Time(washMinutesSpinner.getSelectedItemPosition(), 0, 0));
                } else {
                    userVariables.setDefaultWashTime(null);
                }

                if (autostartWaitCheckBox.isChecked()) {
                    userVariables
                            .setDefaultSectionsAutostartWaitTime(getAutostartTimeFromSpinnerPosition(autostartWaitSpinner.getSelectedItemPosition()));
                } else {
                    userVariables.setDefaultSectionsAutostartWaitTime(null);
                }

                if (imminentEndNoticeCheckBox.isChecked()) {
                    userVariables
                            .setDefaultImminentEndNoticeTime(
                                    getImminentEndNoticeTimeFromSpinnerPosition(imminentEndNoticeSpinner.getSelectedItemPosition()));
                } else {
                    userVariables.setDefaultImminentEndNoticeTime(null);
                }

                // Developer, stop and fix times are saved from the current spinners on every save;
                // the developer time saved is the recipe time, even when the temperature-adjusted
                // time is in use.
                saveDefaultDeveloperTime();
                saveDefaultStopTime();
                saveDefaultFixTime();

                PrettyToast.showSuccess(getActivity(), getString(R.string.Settings_saved_successfully));
            }
        });
    }

    /**
     * Sets up the imminent-end notice controls from the stored default. The checkbox state is set
     * before its listener is attached, so restoring it neither logs an analytics event nor touches
     * imminentEndNoticeSpinner, which is assigned only below.
     */
    private void setupImminentEndNoticeSection(View view) {
        imminentEndNoticeCheckBox = (CheckBox) view.findViewById(R.id.timer_launcher_imminent_end_notice_checkbox);
        imminentEndNoticeCheckBox.setChecked(userVariables.isDefaultImminentEndNoticeSaved());
        imminentEndNoticeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AnalyticsUtils.trackEvent(getActivity(), "ui_action", "button_press",
                                          "timer_launcher_imminent_end_notice_check", null);

                // The spinner is enabled only while the box is checked; unchecking keeps its
                // selection, which startTimer and the save button then ignore.
                imminentEndNoticeSpinner.setEnabled(isChecked);
            }
        });

        imminentEndNoticeSpinner = (Spinner) view.findViewById(R.id.timer_launcher_imminent_end_notice_spinner);
        ArrayAdapter<CharSequence> imminentNoticeArrayAdapter = new ArrayAdapter<CharSequence>(getActivity(), android.R.layout
                .simple_spinner_item, createImminentNoticeAdapterDescriptions());
        imminentNoticeArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        imminentEndNoticeSpinner.setAdapter(imminentNoticeArrayAdapter);
        imminentEndNoticeSpinner.setEnabled(imminentEndNoticeCheckBox.isChecked());
        // Select the position holding the saved time
        int defaultImminentEndNoticeTime = userVariables.getDefaultImminentEndNoticeTime();
        // Fallback position computed from the stored value; the loop replaces it with the exact
        // index when the value is in IMMINENT_END_NOTICE_TIMES. Example: 30 is found at index 13,
        // while 22 is not present, so the position stays -1 + 22 / 5 = 3, the entry for 8.
        int imminentEndNoticePosition = -1 + defaultImminentEndNoticeTime / 5;
        for (int i = 0; i < IMMINENT_END_NOTICE_TIMES.length; i++) {
            if (IMMINENT_END_NOTICE_TIMES[i] == defaultImminentEndNoticeTime) {
                imminentEndNoticePosition = i;
                break;
            }
        }
        imminentEndNoticeSpinner.setSelection(imminentEndNoticePosition);
    }

    /**
     * Sets up the autostart wait controls. As in the imminent-end section, the checkbox is
     * restored before its listener is attached, and the spinner is enabled only while the box is
     * checked.
     */
    private void setupAutostartSection(View view) {
        autostartWaitCheckBox = (CheckBox) view.findViewById(R.id.timer_launcher_autostart_checkbox);
        autostartWaitCheckBox.setChecked(userVariables.isDefaultSectionsAutostartSaved());
        autostartWaitCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AnalyticsUtils.trackEvent(getActivity(), "ui_action", "button_press",
                                          "timer_launcher_autostart_check", null);

                autostartWaitSpinner.setEnabled(isChecked);
            }
        });

        autostartWaitSpinner = (Spinner) view.findViewById(R.id.timer_launcher_autostart_wait_spinner);
        ArrayAdapter<CharSequence> autostartWaitArrayAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.autostart_wait,
                                                                                               android.R.layout.simple_spinner_item);
        autostartWaitArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        autostartWaitSpinner.setAdapter(autostartWaitArrayAdapter);
        autostartWaitSpinner.setEnabled(autostartWaitCheckBox.isChecked());

        // Reverse of getAutostartTimeFromSpinnerPosition: stored values 0, 5, 10, 20 and 30 select
        // positions 0 to 4, and any other value falls back to position 2, which maps to 10. Both
        // mappings assume this order in R.array.autostart_wait.
        int defaultAutostartWaitTime = userVariables.getDefaultSectionsAutostartWaitTime();
        if (defaultAutostartWaitTime == 0) {
            autostartWaitSpinner.setSelection(0);
        } else if (defaultAutostartWaitTime == 5) {
            autostartWaitSpinner.setSelection(1);
        } else if (defaultAutostartWaitTime == 10) {
            autostartWaitSpinner.setSelection(2);
        } else if (defaultAutostartWaitTime == 20) {
            autostartWaitSpinner.setSelection(3);
        } else if (defaultAutostartWaitTime == 30) {
            autostartWaitSpinner.setSelection(4);
        } else {
            autostartWaitSpinner.setSelection(2);
        }
    }

    /**
     * Builds one label per IMMINENT_END_NOTICE_TIMES entry in the same order, using each value
     * both to pick the plural form and as the format argument.
     */
    private List<CharSequence> createImminentNoticeAdapterDescriptions() {
        List<CharSequence> descriptions = new ArrayList<>();
        for (int i = 0; i < IMMINENT_END_NOTICE_TIMES.length; i++) {
            descriptions.add(getResources().getQuantityString(R.plurals.seconds_before_end, IMMINENT_END_NOTICE_TIMES[i],
                                                              IMMINENT_END_NOTICE_TIMES[i]));
        }
        return descriptions;
    }

    /**
     * Maps autostart spinner positions 0 to 4 to 0, 5, 10, 20 and 30; any other position returns
     * null.
     */
    private Integer getAutostartTimeFromSpinnerPosition(int position) {
        Integer autostartTime = null;
        if (position == 0) {
            autostartTime = 0;
        } else if (position == 1) {
            autostartTime = 5;
        } else if (position == 2) {
            autostartTime = 10;
        } else if (position == 3) {
            autostartTime = 20;
        } else if (position == 4) {
            autostartTime = 30;
        }
        return autostartTime;
    }

    /**
     * Direct lookup; the position must be within 0 to 21, which holds for a selection of the
     * spinner built from the same array.
     */
    private Integer getImminentEndNoticeTimeFromSpinnerPosition(int position) {
        return IMMINENT_END_NOTICE_TIMES[position];
    }

    /**
     * Stores the recipe minutes and seconds, read as spinner positions, as the default developer
     * time.
     */
    private void saveDefaultDeveloperTime() {
        Time developerTime = new Time(developerMinutesSpinner.getSelectedItemPosition(), developerSecondsSpinner.getSelectedItemPosition(), 0);
        userVariables.setDefaultDeveloperTime(developerTime);
    }

    /**
     * Stores the stop spinners' positions as the default stop time.
     */
    private void saveDefaultStopTime() {
        Time stopTime = new Time(stopMinutesSpinner.getSelectedItemPosition(), stopSecondsSpinner.getSelectedItemPosition(), 0);
        userVariables.setDefaultStopTime(stopTime);
    }

    /**
     * Stores the fix spinners' positions as the default fix time.
     */
    private void saveDefaultFixTime() {
        Time fixTime = new Time(fixMinutesSpinner.getSelectedItemPosition(), fixSecondsSpinner.getSelectedItemPosition(), 0);
        userVariables.setDefaultFixTime(fixTime);
    }

    /**
     * Inserts the custom agitation rows at child indices 3 and 4 of devLayout, directly after its
     * first three children. The parent check stops a second call from adding views that already
     * have a parent, which Android rejects.
     */
    private void showCustomAgitationLayout() {
        if (customAgitationInitialLayout.getParent() == null) {
            devLayout.addView(customAgitationInitialLayout, 3);
            devLayout.addView(customAgitationRepeatLayout, 4);
        }
    }

    /**
     * Removes the rows unconditionally; removing a view that is not a child has no effect, so
     * repeated calls are harmless.
     */
    private void hideCustomAgitationLayout() {
        devLayout.removeView(customAgitationInitialLayout);
        devLayout.removeView(customAgitationRepeatLayout);
    }

    /**
     * Logs a screen view each time the fragment resumes, not only when it is created.
     */
    @Override
    public void onResume() {
        super.onResume();
        AnalyticsUtils.trackScreen(getActivity(), "Timer launcher");
    }

    /**
     * Handles results from the search list and from the new-combination editor the same way: a
     * returned Combination replaces the current one and loadData reapplies it. A canceled result,
     * or one without a combination, keeps the current one.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.REQUEST_CODE_SEARCH_COMBINATION) {
            if (resultCode == Activity.RESULT_OK && data.getExtras() != null) {
                Combination newCombination = (Combination) data.getExtras().getSerializable("it.ralrovio.android.COMBINATION");
                if (newCombination != null) {
                    combination = newCombination;
                    loadData();
                }
            }
        } else if (requestCode == Constants.REQUEST_CODE_NEW_COMBINATION) {
            if (resultCode == Activity.RESULT_OK && data.getExtras() != null) {
                Combination newCombination = (Combination) data.getExtras().getSerializable("it.ralrovio.android.COMBINATION");
                if (newCombination != null) {
                    combination = newCombination;
                    loadData();
                }
            }
        }
    }

    /**
     * Fills the adjusted-time spinners. The null checks cover listener calls made before every
     * spinner has been assigned. With equal temperatures the recipe time is copied. Otherwise the
     * recipe time in seconds is multiplied by exp(-0.081 × (actual − recipe)) and rounded to a
     * half minute: 0 to 15 seconds drop to :00, 16 to 44 become :30, and 45 or more add a minute.
     */
    private void recalculateActualTime() {
        if (developerTemperatureSpinner != null && developerActualTemperatureSpinner != null && developerAdjustedMinutesSpinner != null &&
            developerAdjustedSecondsSpinner != null) {
            // Positions are compared directly, since both spinners share the TEMPERATURE_MIN
            // offset.
            if (developerTemperatureSpinner.getSelectedItemPosition() != developerActualTemperatureSpinner.getSelectedItemPosition()) {
                float ctReal = developerActualTemperatureSpinner.getSelectedItemPosition() + Constants.TEMPERATURE_MIN;
                float ctRicetta = developerTemperatureSpinner.getSelectedItemPosition() + Constants.TEMPERATURE_MIN;
                double calcolo = (developerMinutesSpinner.getSelectedItemPosition() * 60.f + developerSecondsSpinner.getSelectedItemPosition());
                // Scale the development time exponentially by the temperature difference
                calcolo = calcolo * Math.exp((ctReal - ctRicetta) * -0.081);
                // The cast drops the fraction of a millisecond. Example: 10:00 with the actual
                // temperature 2 above the recipe gives 600 × exp(-0.162) ≈ 510.3 s, that is 8 min
                // 30 s, shown as 8:30. With 1 below it gives 600 × exp(0.081) ≈ 650.6 s, that is
                // 10 min 50 s, which rounds up to 11:00.
                Time totalTimeOfDevelopment = new Time((long) (calcolo * 1000));
                int newMinutes = totalTimeOfDevelopment.getMinutes();
                int newSeconds = 0;
                if (totalTimeOfDevelopment.getSeconds() > 15) {
                    if (totalTimeOfDevelopment.getSeconds() < 45) {
                        newSeconds = 30;
                    } else {
                        newMinutes++;
                    }
                }
                developerAdjustedMinutesSpinner.setSelection(newMinutes);
                developerAdjustedSecondsSpinner.setSelection(newSeconds);
            } else {
                developerAdjustedMinutesSpinner.setSelection(developerMinutesSpinner.getSelectedItemPosition());
                developerAdjustedSecondsSpinner.setSelection(developerSecondsSpinner.getSelectedItemPosition());
            }
        }
    }

    /**
     * Appends both rows to the end of devLayout when checked and removes them otherwise. The
     * checkbox listener fires only on an actual change of state, so the rows are added once per
     * check.
     */
    private void changeTemperatureVariationVisibility() {
        if (!cbTemperatureVariation.isChecked()) {
            devLayout.removeView(newTempLayout);
            devLayout.removeView(newTimeLayout);
        } else {
            devLayout.addView(newTempLayout);
            devLayout.addView(newTimeLayout);
        }
    }

    /**
     * True when the developer agitation position maps to code "U"; the agitation listener and
     * startTimer use it to decide on the custom rows and parameters.
     */
    private boolean isCustomAgitationSelected() {
        return UIUtils.getAgitationFromPosition(developerAgitationSpinner.getSelectedItemPosition()).equals("U");
    }

    /**
     * Copies the current combination into the developer controls (time, agitation type with custom
     * parameters, and temperature), then refreshes the detail panel. It is called from
     * onCreateView, onActivityResult and onViewStateRestored.
     */
    private void loadData() {
        if (combination != null) {
            // The combination time is treated as a count of seconds and split into spinner
            // positions; for example, 450 gives min 7 and sec 30. Both the recipe and the adjusted
            // spinners receive it, so the adjusted time matches until a temperature differs.
            int min = combination.getTime() / 60;
            int sec = combination.getTime() - (min * 60);

            // Aggiorna entrambi gli spinner che permettono di modificare il tempo
            developerMinutesSpinner.setSelection(min);
            developerSecondsSpinner.setSelection(sec);

            if (developerAdjustedMinutesSpinner != null) {
                developerAdjustedMinutesSpinner.setSelection(min, false);
            }
            if (developerAdjustedSecondsSpinner != null) {
                developerAdjustedSecondsSpinner.setSelection(sec, false);
            }

            // Custom parameters are applied only for type "U" with non-null parameters; without
            // parameters the rows are shown with their current selections. A missing agitation
            // type leaves the agitation spinner as it is and hides the custom rows.
            if (combination.getAgitation_type() != null) {
                developerAgitationSpinner
                        .setSelection(UIUtils.getAgitationPositionFromString(combination.getAgitation_type()), false);
                if (combination.getAgitation_type().equals("U")) {
                    if (combination.getAgitation_parameters() != null) {
                        final AgitationParameters agitationParameters = combination.getAgitation_parameters();
                        developerAgitationInitialSpinner
                                .setSelection(UIUtils.getInitialAgitationPositionFromSeconds(agitationParameters.getInitial()));
                        developerAgitationRepeatTimeSpinner
                                .setSelection(UIUtils.getAgitationRepeatEverPositionFromSeconds(agitationParameters.getRepeat()));
                    }
                    showCustomAgitationLayout();
                } else {
                    hideCustomAgitationLayout();
                }
            } else {
                hideCustomAgitationLayout();
            }

            // The temperature becomes a position by subtracting TEMPERATURE_MIN, after the cast
            // truncates any fraction. The actual temperature is set to the same position, so no
            // adjustment applies until the user changes it.
            developerTemperatureSpinner.setSelection((int) combination.getTemperature() - Constants.TEMPERATURE_MIN, false);
            if (developerActualTemperatureSpinner != null) {
                developerActualTemperatureSpinner.setSelection(((int) combination.getTemperature() - Constants.TEMPERATURE_MIN), false);
            }
        } else {
            // With no combination, the temperature falls back to position 5, the same default as
            // in onCreateView.
            developerTemperatureSpinner.setSelection(5);
        }
        showHideCombinationDetail();
        // When no combination is loaded, the custom rows are hidden whatever the agitation spinner
        // selects.
        if (combination == null) {
            hideCustomAgitationLayout();
        }
    }

    /**
     * Shows the panel only for a combination with an id. A combination without an id still
     * prefills the spinners, but it shows no summary and is not counted by startTimer.
     */
    private void showHideCombinationDetail() {
        if (combination == null || combination.getCombination_id() == null) {
            combinationDetailLayout.setVisibility(View.GONE);
        } else {
            combinationDetailTextView.setText(Html.fromHtml(UIUtils.createCombinationShortHtmlString(getActivity(), combination)));
            combinationDetailTimeTextView.setText(UIUtils.formatTime(combination));
            combinationDetailLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves every developer, stop and fix spinner position, the temperature-variation state and
     * the combination. The pre-wash, wash, autostart and imminent-end controls are not written
     * here.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(DEVELOPER_MINUTES_KEY, developerMinutesSpinner.getSelectedItemPosition());
        outState.putInt(DEVELOPER_SECONDS_KEY, developerSecondsSpinner.getSelectedItemPosition());
        outState.putInt(DEVELOPER_AGITATION_KEY, developerAgitationSpinner.getSelectedItemPosition());
        outState.putInt(DEVELOPER_AGITATION_INITIAL_KEY, developerAgitationInitialSpinner.getSelectedItemPosition());
        outState.putInt(DEVELOPER_AGITATION_REPEAT_KEY, developerAgitationRepeatTimeSpinner.getSelectedItemPosition());
        outState.putInt(DEVELOPER_TEMPERATURE_KEY, developerTemperatureSpinner.getSelectedItemPosition());
        outState.putBoolean(DEVELOPER_TEMPERATURE_VARIATION_KEY, cbTemperatureVariation.isChecked());
        if (developerActualTemperatureSpinner != null) {
            outState.putInt(DEVELOPER_ACTUAL_TEMPERATURE_KEY, developerActualTemperatureSpinner.getSelectedItemPosition());
        }
        outState.putInt(STOP_MINUTES_KEY, stopMinutesSpinner.getSelectedItemPosition());
        outState.putInt(STOP_SECONDS_KEY, stopSecondsSpinner.getSelectedItemPosition());
        outState.putInt(FIX_MINUTES_KEY, fixMinutesSpinner.getSelectedItemPosition());
        outState.putInt(FIX_SECONDS_KEY, fixSecondsSpinner.getSelectedItemPosition());
        outState.putInt(FIX_AGITATION_KEY, fixAgitationSpinner.getSelectedItemPosition());
        // The combination is saved only when one is loaded; onViewStateRestored loads it before it
        // restores the positions.
        if (combination != null) {
            outState.putSerializable(ACTUAL_DEVELOPMENT, combination);
        }
    }

    /**
     * Restores in two stages: first the combination through loadData, then the saved positions, so
     * choices made before recreation override the combination's values.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(ACTUAL_DEVELOPMENT)) {
                combination = (Combination) savedInstanceState.getSerializable(ACTUAL_DEVELOPMENT);
                loadData();
            }
            if (savedInstanceState.containsKey(DEVELOPER_MINUTES_KEY)) {
                developerMinutesSpinner.setSelection(savedInstanceState.getInt(DEVELOPER_MINUTES_KEY));
            }
            if (savedInstanceState.containsKey(DEVELOPER_SECONDS_KEY)) {
                developerSecondsSpinner.setSelection(savedInstanceState.getInt(DEVELOPER_SECONDS_KEY));
            }
            if (savedInstanceState.containsKey(DEVELOPER_AGITATION_KEY)) {
                developerAgitationSpinner.setSelection(savedInstanceState.getInt(DEVELOPER_AGITATION_KEY));
            }
            if (savedInstanceState.containsKey(DEVELOPER_AGITATION_INITIAL_KEY)) {
                developerAgitationInitialSpinner.setSelection(savedInstanceState.getInt(DEVELOPER_AGITATION_INITIAL_KEY));
            }
            if (savedInstanceState.containsKey(DEVELOPER_AGITATION_REPEAT_KEY)) {
                developerAgitationRepeatTimeSpinner.setSelection(savedInstanceState.getInt(DEVELOPER_AGITATION_REPEAT_KEY));
            }
            if (savedInstanceState.containsKey(DEVELOPER_TEMPERATURE_KEY)) {
                developerTemperatureSpinner.setSelection(savedInstanceState.getInt(DEVELOPER_TEMPERATURE_KEY));
            }
            if (savedInstanceState.containsKey(DEVELOPER_TEMPERATURE_VARIATION_KEY)) {
                // Changing the checkbox here fires its listener, which re-adds the
                // actual-temperature and adjusted-time rows.
                cbTemperatureVariation.setChecked(savedInstanceState.getBoolean(DEVELOPER_TEMPERATURE_VARIATION_KEY));
            }
            if (savedInstanceState.containsKey(DEVELOPER_ACTUAL_TEMPERATURE_KEY)) {
                if (developerActualTemperatureSpinner != null) {
                    developerActualTemperatureSpinner.setSelection(savedInstanceState.getInt(DEVELOPER_ACTUAL_TEMPERATURE_KEY));
                }
            }
            if (savedInstanceState.containsKey(STOP_MINUTES_KEY)) {
                stopMinutesSpinner.setSelection(savedInstanceState.getInt(STOP_MINUTES_KEY));
            }
            if (savedInstanceState.containsKey(STOP_SECONDS_KEY)) {
                stopSecondsSpinner.setSelection(savedInstanceState.getInt(STOP_SECONDS_KEY));
            }
            if (savedInstanceState.containsKey(FIX_MINUTES_KEY)) {
                fixMinutesSpinner.setSelection(savedInstanceState.getInt(FIX_MINUTES_KEY));
            }
            if (savedInstanceState.containsKey(FIX_SECONDS_KEY)) {
                fixSecondsSpinner.setSelection(savedInstanceState.getInt(FIX_SECONDS_KEY));
            }
            if (savedInstanceState.containsKey(FIX_AGITATION_KEY)) {
                fixAgitationSpinner.setSelection(savedInstanceState.getInt(FIX_AGITATION_KEY));
            }
            // Guarded by the temperature key so that the recomputation runs only when developer
            // state was saved; it makes the adjusted time match the restored temperatures and
            // recipe time.
            if (savedInstanceState.containsKey(DEVELOPER_TEMPERATURE_KEY)) {
                recalculateActualTime();
            }
        }
    }

    /**
     * Adds two items with ids -1 (search) and -2 (new), ordered 1 and 2 and flagged to show in the
     * action bar; onOptionsItemSelected dispatches on those ids. The cast requires the host
     * activity to be an AppCompatActivity.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        MenuItem searchItem = menu.add(Menu.NONE, -1, 1, R.string.search);
        searchItem.setIcon(R.drawable.ic_search);
        MenuItemCompat.setShowAsAction(searchItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT
                                                   | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItem newFilmItem = menu.add(Menu.NONE, -2, 2, R.string.new_);
        newFilmItem.setIcon(R.drawable.ic_add);
        MenuItemCompat.setShowAsAction(newFilmItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT
                                                    | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case -1:
                AnalyticsUtils.trackEvent(getActivity(), "ui_action", "button_press",
                                          "timer_launcher_search_combination", null);
                // Both screens are started for a result so that onActivityResult can load the
                // chosen or created combination.
                startActivityForResult(new Intent(getActivity(), CombinationsListActivity.class), Constants.REQUEST_CODE_SEARCH_COMBINATION);
                return true;
            case -2:
                // Creating a combination needs a logged-in session; otherwise a message is shown,
                // and the item is still reported as handled.
                if (SessionVariables.singleton(getActivity()).isUserLogged()) {
                    AnalyticsUtils.trackEvent(getActivity(), "ui_action", "button_press",
                                              "timer_launcher_new_combination", null);
                    startActivityForResult(new Intent(getActivity(), CombinationEditActivity.class), Constants.REQUEST_CODE_NEW_COMBINATION);
                } else {
                    UIUtils.showDefaultMessage(getActivity(), getString(R.string.not_logged_in_combination_message));
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds the ordered step list and starts TimerActivity. The order is pre-wash (only if
     * visible and not 0:00), developer, stop, fix, then wash (if visible, even at 0 minutes).
     * Pre-wash, stop and wash use agitation code "S".
     */
    private void startTimer() {
        AnalyticsUtils.trackEvent(getActivity(), "ui_action", "button_press",
                                  "timer_launcher_start_timer", null);
        // Only combinations with an id are counted. The request carries the session user and
        // cookie and uses a silent handler, and the timer starts without waiting for the reply.
        if (combination != null && combination.getCombination_id() != null) {
            SessionVariables session = SessionVariables.singleton(getActivity());
            DataLoader.getInstance(getActivity()).incrementCombinationUsedCounter(session.getUserId(), session.getCookie(),
                                                                                  combination.getCombination_id(),
                                                                                  RalrovioResponseHandler.createEmptySilentHandler(
                                                                                          getActivity()));
        }
        ArrayList<TimerSection> timerSections = new ArrayList<>();
        if (preWashLayout.getVisibility() == View.VISIBLE && (preWashMinutesSpinner.getSelectedItemPosition() != 0 || preWashSecondsSpinner
                .getSelectedItemPosition() != 0)) {
            timerSections.add(new TimerSection(getString(R.string.Pre_wash), preWashMinutesSpinner.getSelectedItemPosition(),
                                               preWashSecondsSpinner.getSelectedItemPosition(), "S"));
        }
        int developmentMinutes;
        int developmentSeconds;
        // With the temperature variation checked the adjusted time is used; otherwise the recipe
        // time is used.
        if (!cbTemperatureVariation.isChecked()) { //temperature ok
            developmentMinutes = developerMinutesSpinner.getSelectedItemPosition();
            developmentSeconds = developerSecondsSpinner.getSelectedItemPosition();
        } else { //temperature verified
            developmentMinutes = developerAdjustedMinutesSpinner.getSelectedItemPosition();
            developmentSeconds = developerAdjustedSecondsSpinner.getSelectedItemPosition();
        }
        // The developer agitation code comes from UIUtils.getAgitationFromPosition, the same
        // mapping isCustomAgitationSelected uses.
        TimerSection developerSection = new TimerSection(getString(R.string.Developer), developmentMinutes, developmentSeconds,
                                                         UIUtils.getAgitationFromPosition(developerAgitationSpinner.getSelectedItemPosition()));

        // Custom agitation parameters are read from the initial and repeat spinners through
        // UIUtils and are attached only to the developer section.
        if (isCustomAgitationSelected()) {
            AgitationParameters parameters = new AgitationParameters();
            parameters.setInitial(UIUtils.getInitialAgitationSecondsFromPosition(developerAgitationInitialSpinner.getSelectedItemPosition()));
            parameters.setRepeat(UIUtils.getAgitationRepeatEverSecondsFromPosition(developerAgitationRepeatTimeSpinner.getSelectedItemPosition()));
            developerSection.setAgitationParameters(parameters);
        }

        timerSections.add(developerSection);
        timerSections.add(new TimerSection(getString(R.string.stop), stopMinutesSpinner.getSelectedItemPosition(),
                                           stopSecondsSpinner.getSelectedItemPosition(), "S"));
        // The fix agitation position is converted with the same UIUtils function as the developer
        // agitation.
        timerSections.add(new TimerSection(getString(R.string.fix), fixMinutesSpinner.getSelectedItemPosition(),
                                           fixSecondsSpinner.getSelectedItemPosition(),
                                           UIUtils.getAgitationFromPosition(fixAgitationSpinner.getSelectedItemPosition())));
        if (washLayout.getVisibility() == View.VISIBLE) {
            timerSections.add(
                    new TimerSection(getString(R.string.Wash), washMinutesSpinner.getSelectedItemPosition(), 0, "S"));
        }

        // The autostart wait and the imminent-end time are sent only when their checkbox is
        // checked. Their values come from the same position mappings used when saving defaults.
        Intent timerIntent = new Intent(getActivity(), TimerActivity.class);
        timerIntent.putExtra(TimerActivity.SECTIONS_KEY, timerSections);
        if (autostartWaitCheckBox.isChecked()) {
            timerIntent.putExtra(TimerActivity.AUTOSTART_WAIT_TIME_KEY,
                                 getAutostartTimeFromSpinnerPosition(autostartWaitSpinner.getSelectedItemPosition()));
        }
        if (imminentEndNoticeCheckBox.isChecked()) {
            timerIntent.putExtra(TimerActivity.IMMINENT_END_NOTICE_TIME_KEY,
                                 getImminentEndNoticeTimeFromSpinnerPosition(imminentEndNoticeSpinner.getSelectedItemPosition()));
        }
        startActivity(timerIntent);
    }
}
