/*
 * Robolectric tests that drive the app's tool and timer screens end to end: the dilution
 * calculator, the black-and-white, C-41 and E-6 timer launchers, the filmdev recipe search, the
 * info screen, and the analytics and crash logs. Each test builds an activity, changes its views,
 * runs the main looper where callbacks are posted, and then checks views, toasts, dialogs and the
 * intents the activity started. An intent that one activity starts is taken from its shadow and
 * used to build the next activity, so one test can follow a flow across several screens. The
 * server, app, click, waitFor and logIn members come from AppTestBase.
 */
package it.ralrovio.android.ui.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.AppStart;
import it.ralrovio.android.AppTestBase;
import it.ralrovio.android.R;
import it.ralrovio.android.UserVariables;
import it.ralrovio.android.beans.Combination;
import it.ralrovio.android.comunication.DataLoader;
import it.ralrovio.android.timer.Time;
import it.ralrovio.android.timer.TimerActivity;
import it.ralrovio.android.timer.TimerSection;
import it.ralrovio.android.utils.AnalyticsUtils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs J14-J17 and J19-J21; J18, the timer run, is in timer/TimerRunJobTest. */
public class ToolsAndTimerJobsTest extends AppTestBase {

    /**
     * Moves the main looper clock on by 100 ms and runs every task due by then. Spinner selections
     * need this before their effects can be checked, while the dilution text fields below update
     * without it.
     */
    private static void idle() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void J14_dilutionCalculatorMixesAndRefusesBadDilution() {
        // setup() takes the activity through create, start and resume, so its listeners are
        // attached before any field is set.
        DilutionCalculatorActivity calc = Robolectric.buildActivity(DilutionCalculatorActivity.class).setup().get();
        EditText dilution = calc.findViewById(R.id.dilution_calculator_dilution_edittext);
        TextView mix = calc.findViewById(R.id.mixing_instruction_textview);
        ((EditText) calc.findViewById(R.id.total_edittext)).setText("500");
        // With a total of 500 and 1+9, the total splits into 10 parts: 500 / 10 = 50 of developer
        // and 450 of water.
        dilution.setText("1+9");
        // The badge is the second child of the dilution field's parent. It is shown while the
        // dilution parses and hidden once it does not.
        View badge = ((ViewGroup) dilution.getParent()).getChildAt(1);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("Mix 50.0 ml of developer with 450.0 ml of water", mix.getText().toString());
        ((Spinner) calc.findViewById(R.id.measure_unit_spinner)).setSelection(3);
        idle();
        assertEquals("Mix 50.0 fl oz of developer with 450.0 fl oz of water", mix.getText().toString());
        // 2+3 splits 500 into 5 parts: 2 × 100 = 200 of developer and 3 × 100 = 300 of water.
        dilution.setText("2+3");
        assertEquals("Mix 200.0 fl oz of developer with 300.0 fl oz of water", mix.getText().toString());
        dilution.setText("1+x");
        assertEquals(View.GONE, badge.getVisibility());

        // Opened from a recipe with a developer name and the dilution parts [1, 50], the
        // calculator hides its dilution input and shows the dilution in the title instead.
        Intent fromRecipe = new Intent(app, DilutionCalculatorActivity.class)
                .putExtra("it.ralrovio.android.INTENT_DEVELOPER_NAME_KEY", "Rodinal")
                .putExtra("it.ralrovio.android.INTENT_DEVELOPER_INSTRUCTION_KEY", new ArrayList<>(Arrays.asList(1, 50)));
        calc = Robolectric.buildActivity(DilutionCalculatorActivity.class, fromRecipe).setup().get();
        assertEquals(View.GONE, calc.findViewById(R.id.dilution_calculator_dilution_layout).getVisibility());
        assertEquals("Dilution calculator (1+50)", calc.getTitle().toString());
        ((EditText) calc.findViewById(R.id.total_edittext)).setText("510");
        // 510 / (1 + 50) = 10 of Rodinal and 50 × 10 = 500 of water.
        assertEquals("Mix 10.0 ml of Rodinal with 500.0 ml of water",
                ((TextView) calc.findViewById(R.id.mixing_instruction_textview)).getText().toString());
    }

    @Test
    public void J15_bwLauncherPrefillsCompensatesSavesAndStarts() {
        // UserVariables is a shared singleton, so the defaults must be written before the launcher
        // is built for it to prefill from them.
        UserVariables vars = UserVariables.singleton(app);
        vars.setDefaultDeveloperTime(new Time(8, 0, 0));
        vars.setDefaultPreWashTime(new Time(1, 30, 0));
        TimerLauncherActivity launcher = Robolectric.buildActivity(TimerLauncherActivity.class).setup().get();
        idle();
        // The minutes spinner position equals the minutes, so 8 here is the saved 8:00 default.
        assertEquals(8, ((Spinner) launcher.findViewById(R.id.spDeveloperMinutes)).getSelectedItemPosition());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.pre_wash_parameters_layout).getVisibility());
        assertEquals(View.GONE, launcher.findViewById(R.id.wash_parameters_layout).getVisibility());
        // Deleting the pre-wash and then choosing item 1 of the add-process dialog swaps the
        // pre-wash section for a wash section.
        click(launcher.getWindow().getDecorView(), R.id.pre_wash_delete_imagebutton);
        click(launcher.getWindow().getDecorView(), R.id.timer_launcher_add_process_button);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(View.GONE, launcher.findViewById(R.id.pre_wash_parameters_layout).getVisibility());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.wash_parameters_layout).getVisibility());

        // New while logged out only asks to log in; logged in it opens the editor for a result
        shadowOf(launcher).clickMenuItem(-2);
        assertEquals(app.getString(R.string.not_logged_in_combination_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Logged out, the New item only shows the dialog and starts no activity.
        assertNull(shadowOf(launcher).getNextStartedActivity());
        logIn(1);
        shadowOf(launcher).clickMenuItem(-2);
        assertEquals(CombinationEditActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Search: the list, started for a result, hands back combination #4 (custom agitation)
        shadowOf(launcher).clickMenuItem(-1);
        Intent search = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(CombinationsListActivity.class.getName(), search.getComponent().getClassName());
        // The list is built from the launcher's own search intent. Its calling activity is set
        // before setup, so that caller is already in place when the activity is created.
        ActivityController<CombinationsListActivity> lc = Robolectric.buildActivity(CombinationsListActivity.class, search);
        shadowOf(lc.get()).setCallingActivity(new ComponentName(app, TimerLauncherActivity.class));
        ListView list = lc.setup().get().findViewById(R.id.lvFilmDevelopments);
        // The list adapter fills asynchronously from the server, so the test waits until it has
        // rows.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The row is found by combination id, so the test does not depend on the order of the
        // list.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((Combination) list.getAdapter().getItem(i)).getCombination_id() == 4)
                list.performItemClick(null, i, i);
        // Hands the list's result intent back to the launcher, as if the picked row had returned
        // to it.
        shadowOf(launcher).receiveResult(search, Activity.RESULT_OK, shadowOf(lc.get()).getResultIntent());
        idle();
        // Combination 4 sets 11 minutes and opens its detail layout, with custom agitation
        // positions 2 and 3.
        assertEquals(11, ((Spinner) launcher.findViewById(R.id.spDeveloperMinutes)).getSelectedItemPosition());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.combination_detail_layout).getVisibility());
        assertEquals(2, ((Spinner) launcher.findViewById(R.id.agitation_initial_spinner)).getSelectedItemPosition());
        assertEquals(3, ((Spinner) launcher.findViewById(R.id.agitation_repeat_time_spinner)).getSelectedItemPosition());

        // 11:00 at 20 degrees, developed at 22: 561 s, rounded to 9:30
        assertNull(launcher.findViewById(R.id.spDeveloperActualTemperature));
        // Ticking the checkbox adds the actual-temperature spinner, which is null before the tick.
        launcher.findViewById(R.id.cbTemperatureVariation).performClick();
        ((Spinner) launcher.findViewById(R.id.spDeveloperActualTemperature)).setSelection(7);
        idle();
        assertEquals(9, ((Spinner) launcher.findViewById(R.id.spDeveloperAdjusterTimeMinutes)).getSelectedItemPosition());
        assertEquals(30, ((Spinner) launcher.findViewById(R.id.spDeveloperAdjusterTimeSeconds)).getSelectedItemPosition());

        // After saving, the stored defaults follow the screen: 11 minutes of developer, no
        // pre-wash and a wash.
        click(launcher.getWindow().getDecorView(), R.id.timer_launcher_save_settings_button);
        assertEquals("Settings saved successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(11, vars.getDefaultDeveloperTime().getMinutes());
        assertFalse(vars.isDefaultPreWashTimeSaved());
        assertTrue(vars.isDefaultWashTimeSaved());

        click(launcher.getWindow().getDecorView(), R.id.timer_launcher_start_button);
        Intent timer = shadowOf(launcher).getNextStartedActivity();
        assertEquals(TimerActivity.class.getName(), timer.getComponent().getClassName());
        ArrayList<TimerSection> sections = (ArrayList<TimerSection>) timer.getSerializableExtra(TimerActivity.SECTIONS_KEY);
        // The developer section takes the adjusted 570 s (9:30), not the recipe's 660 s. Each
        // entry reads description, total seconds, step mode.
        assertEquals("[Developer 570 U, Stop 60 S, Fix 180 I, Wash 1800 S]", describe(sections));
        assertEquals(30, (int) sections.get(0).getAgitationParameters().getInitial());
        assertEquals(60, (int) sections.get(0).getAgitationParameters().getRepeat());
        // Starting with a picked combination records a use on the server asynchronously, so the
        // test waits until its used_count reads 10.
        waitFor(() -> server.combination(4).used_count == 10);

        // Reset removes the wash section and also clears its saved default.
        click(launcher.getWindow().getDecorView(), R.id.timer_launcher_reset_button);
        assertEquals(View.GONE, launcher.findViewById(R.id.wash_parameters_layout).getVisibility());
        assertFalse(vars.isDefaultWashTimeSaved());
    }

    @Test
    public void J16_c41LauncherSwitchesProcessAndStarts() {
        TimerLauncherC41Activity c41 = Robolectric.buildActivity(TimerLauncherC41Activity.class).setup().get();
        idle();
        // startedSections consumes the started intent, so the second start below is read on its
        // own.
        click(c41.getWindow().getDecorView(), R.id.timer_launcher_c41_start_button);
        assertEquals("[Developer 195 C, Stop 300 S, Bleach 240 C, Fix 270 C, Wash 180 S, Stabilizer 60 C]",
                describe(startedSections(c41)));
        ((Spinner) c41.findViewById(R.id.timer_launcher_c41_process_type_spinner)).setSelection(1);
        ((Spinner) c41.findViewById(R.id.timer_launcher_c41_stop_spMinutes)).setSelection(0);
        idle();
        assertEquals(View.GONE, c41.findViewById(R.id.timer_launcher_c41_bleach_parameters_layout).getVisibility());
        assertEquals(View.VISIBLE, c41.findViewById(R.id.timer_launcher_c41_blix_parameters_layout).getVisibility());
        click(c41.getWindow().getDecorView(), R.id.timer_launcher_c41_start_button);
        assertEquals("[Developer 195 C, Blix 240 C, Wash 180 S, Stabilizer 60 C]", describe(startedSections(c41)));
    }

    @Test
    public void J17_e6LauncherStartsTheE6Sections() {
        TimerLauncherE6Activity e6 = Robolectric.buildActivity(TimerLauncherE6Activity.class).setup().get();
        idle();
        click(e6.getWindow().getDecorView(), R.id.timer_launcher_e6_start_button);
        // peek leaves the intent queued so that startedSections can still take it; this reference
        // is kept to check its extras.
        Intent timer = shadowOf(e6).peekNextStartedActivity();
        assertEquals("[First developer 360 C, Wash 120 S, Reversal bath 120 C, Colour developer 360 C, Wash 120 S, "
                + "Pre-bleach 120 C, Bleach 360 C, Fix 240 C, Wash 120 S, Final rinse 60 S]", describe(startedSections(e6)));
        // With both checkboxes unticked, neither the autostart nor the imminent-end extra is sent.
        assertFalse(timer.hasExtra(TimerActivity.AUTOSTART_WAIT_TIME_KEY) || timer.hasExtra(TimerActivity.IMMINENT_END_NOTICE_TIME_KEY));
        e6.findViewById(R.id.timer_launcher_e6_autostart_checkbox).performClick();
        e6.findViewById(R.id.timer_launcher_e6_imminent_end_notice_checkbox).performClick();
        click(e6.getWindow().getDecorView(), R.id.timer_launcher_e6_start_button);
        timer = shadowOf(e6).getNextStartedActivity();
        // Once ticked, each option sends a wait of 10.
        assertEquals(10, timer.getIntExtra(TimerActivity.AUTOSTART_WAIT_TIME_KEY, -1));
        assertEquals(10, timer.getIntExtra(TimerActivity.IMMINENT_END_NOTICE_TIME_KEY, -1));
    }

    @Test
    public void J19_filmDevRecipeLoadsShowsAndDevIt() {
        FilmDevSearchActivity search = Robolectric.buildActivity(FilmDevSearchActivity.class).setup().get();
        EditText idOrUrl = search.findViewById(R.id.filmdev_search_id_url_edittext);
        // Text that is neither an id nor a filmdev URL is refused at once with a toast, before any
        // request is made.
        idOrUrl.setText("recipe 3177");
        click(search.getWindow().getDecorView(), R.id.filmdev_search_search_button);
        assertEquals("Invalid id or URL", ShadowToast.getTextOfLatestToast());
        // A well-formed URL for an unknown recipe gets a second toast only after the asynchronous
        // lookup, and no activity is started.
        idOrUrl.setText("https://filmdev.org/recipe/show/999");
        click(search.getWindow().getDecorView(), R.id.filmdev_search_search_button);
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertNull(shadowOf(search).getNextStartedActivity());
        // The host is matched regardless of case, so FilmDev.org is accepted.
        idOrUrl.setText("https://FilmDev.org/recipe/show/3177");
        click(search.getWindow().getDecorView(), R.id.filmdev_search_search_button);
        waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);

        FilmDevReceipeActivity recipe = Robolectric.buildActivity(FilmDevReceipeActivity.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        assertEquals("Ilford Delta 100", text(recipe, R.id.filmdev_receipe_film_textview));
        assertEquals("Ilfosol 3", text(recipe, R.id.filmdev_receipe_developer_textview));
        // 570 s is shown as minutes and seconds with ' and " marks.
        assertEquals("9' 30\"", text(recipe, R.id.filmdev_receipe_time_textview));
        assertEquals(View.GONE, recipe.findViewById(R.id.filmdev_receipe_exposure_index_layout).getVisibility());
        assertEquals(View.VISIBLE, recipe.findViewById(R.id.filmdev_receipe_dilution_calculation_layout).getVisibility());
        click(recipe.getWindow().getDecorView(), R.id.filmdev_receipe_dilution_calculation_clickable_layout);
        Intent calc = shadowOf(recipe).getNextStartedActivity();
        assertEquals(DilutionCalculatorActivity.class.getName(), calc.getComponent().getClassName());
        assertEquals("Ilfosol 3", calc.getStringExtra("it.ralrovio.android.INTENT_DEVELOPER_NAME_KEY"));
        // The recipe's 1+9 dilution reaches the calculator as the integer parts [1, 9], together
        // with the developer's name.
        assertEquals(Arrays.asList(1, 9), calc.getIntegerArrayListExtra("it.ralrovio.android.INTENT_DEVELOPER_INSTRUCTION_KEY"));

        shadowOf(recipe).clickMenuItem(-2);
        Intent devIt = shadowOf(recipe).getNextStartedActivity();
        // The Dev it intent opens the launcher prefilled with 9:30 and Ilford agitation, and
        // carries a Combination holding the dilution text.
        TimerLauncherActivity launcher = Robolectric.buildActivity(TimerLauncherActivity.class, devIt).setup().get();
        idle();
        assertEquals(9, ((Spinner) launcher.findViewById(R.id.spDeveloperMinutes)).getSelectedItemPosition());
        assertEquals(30, ((Spinner) launcher.findViewById(R.id.spDeveloperSeconds)).getSelectedItemPosition());
        assertEquals("Ilford", ((Spinner) launcher.findViewById(R.id.agitation_type_spinner)).getSelectedItem().toString());
        assertEquals("1+9", ((Combination) devIt.getSerializableExtra("it.ralrovio.android.COMBINATION")).getDilution());

        // stand_developed false: no "Stand" agitation row
        idOrUrl.setText("https://filmdev.org/recipe/show/101");
        click(search.getWindow().getDecorView(), R.id.filmdev_search_search_button);
        waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
        FilmDevReceipeActivity hp5 = Robolectric.buildActivity(FilmDevReceipeActivity.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        assertEquals("Rodinal", text(hp5, R.id.filmdev_receipe_developer_textview));
        assertEquals(View.GONE, hp5.findViewById(R.id.filmdev_receipe_agitation_layout).getVisibility());
    }

    @Test
    public void J20_infoShowsVersionPolicyAndSocialPage() {
        DataLoader.getInstance(app); // built by the home screen before the menu opens Info
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        // The version shown is the app's version name.
        assertEquals("2.22.1", text(info, R.id.version_textview));
        click(info.getWindow().getDecorView(), R.id.read_privacy_policy_button);
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class,
                shadowOf(info).getNextStartedActivity()).setup().get();
        // The policy page is loaded from the server the app points at, under
        // /jsonusers/privacypolicy.
        assertEquals(server.url() + "/jsonusers/privacypolicy",
                shadowOf((WebView) policy.findViewById(R.id.privacy_policy_webview)).getLastLoadedUrl());
        // no Facebook app installed: the page opens in the browser
        click(info.getWindow().getDecorView(), R.id.follow_us_facebook_button);
        Intent social = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, social.getAction());
        // The intent opens the page by URL with ACTION_VIEW and names no package.
        assertEquals("https://social-page.example/sample-app", social.getDataString());
    }

    @Test
    public void J21_screensEventsAndExceptionsReachTheStandIns() throws Exception {
        // The log is cleared so the assertions only see entries from this test.
        ShadowLog.clear();
        // a home list answer that is not JSON is reported as a crash
        HttpServer notJson = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        notJson.createContext("/", ex -> {
            // A length of 0 sends the body chunked, and the body is HTML, not JSON.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write("<html>down for maintenance</html>".getBytes(StandardCharsets.UTF_8));
            ex.close();
        });
        notJson.start();
        AppStart.pointAppAt("http://127.0.0.1:" + notJson.getAddress().getPort());
        // Building the home screen makes it request its list from the server above; parsing the
        // HTML fails and the failure is logged under the Crashlytics tag.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> !ShadowLog.getLogsForTag("Crashlytics").isEmpty());
        notJson.stop(0);
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        click(info.getWindow().getDecorView(), R.id.read_privacy_policy_button);
        // This direct call with a null first argument is made before the log is read, and the log
        // must still hold exactly one ui_action event.
        AnalyticsUtils.trackEvent(null, "ui_action", "button_press", "ignored", null);
        List<String> analytics = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) analytics.add(item.msg);
        assertTrue(analytics.contains("screen: Info (InfoActivity)"));
        assertEquals(1, analytics.stream().filter(m -> m.startsWith("event: ui_action")).count());
        // The privacy policy click is logged with its action and label.
        assertTrue(analytics.stream().anyMatch(m -> m.contains("label=info_privacy_policy") && m.contains("action=button_press")));
        ShadowLog.LogItem crash = ShadowLog.getLogsForTag("Crashlytics").get(0);
        // The first crash logged is the JSON parse failure of the HTML answer.
        assertTrue(crash.throwable instanceof JsonSyntaxException);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<TimerSection> startedSections(Activity activity) {
        // peek checks the target class without dequeuing; the get call below then consumes the
        // intent, so the next start is read on its own.
        Intent timer = shadowOf(activity).peekNextStartedActivity();
        assertEquals(TimerActivity.class.getName(), timer.getComponent().getClassName());
        return (List<TimerSection>) shadowOf(activity).getNextStartedActivity().getSerializableExtra(TimerActivity.SECTIONS_KEY);
    }

    private static String describe(List<TimerSection> sections) {
        List<String> out = new ArrayList<>();
        // For example, a developer section of 570 s in step mode U becomes "Developer 570 U".
        for (TimerSection s : sections) out.add(s.getDescription() + " " + s.getTotalSeconds() + " " + s.getStepMode());
        return out.toString();
    }
}
