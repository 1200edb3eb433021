/*
 * Drives MainActivity under Robolectric against the test backend and checks it end to end: the
 * home list with paging, refresh and favourite syncing, the side menu and its login-gated entries,
 * the register, login, logout and forgot-password dialogs, and the rate prompt. Small static
 * helpers find the SlidingMenu among the decor view's children, open it through the home menu
 * item, and fill and confirm dialogs, so each test reads as a series of user actions. The queued
 * and finished fields are shared with a listener that countRequests adds to DataLoader's Volley
 * queue, so a test can wait until the requests it caused have completed. Asynchronous results are
 * awaited with waitFor predicates.
 */
package it.ralrovio.android.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.RequestQueue;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import it.ralrovio.android.AppTestBase;
import it.ralrovio.android.R;
import it.ralrovio.android.RalroVioApplication;
import it.ralrovio.android.SessionVariables;
import it.ralrovio.android.beans.Combination;
import it.ralrovio.android.comunication.DataLoader;
import it.ralrovio.android.database.DatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityJobsTest extends AppTestBase {

    /**
     * Only the listener from countRequests changes these; tests compare them (finished == queued)
     * or reset finished to wait for a known number of completed requests.
     */
    private int queued, finished;

    /**
     * setup() runs the whole create, start and resume lifecycle, and each call makes a new
     * activity instance, which J22 relies on to count launches.
     */
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The SlidingMenu is attached as a direct child of the window's decor view, so it is found by
     * type there rather than by id; the first match wins, and the test fails with an
     * AssertionError if none is attached.
     */
    private static SlidingMenu menu(MainActivity a) {
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof SlidingMenu) return (SlidingMenu) decor.getChildAt(i);
        }
        throw new AssertionError("no SlidingMenu");
    }

    private static SlidingMenu openMenu(MainActivity a) {
        // Clicking the action bar home item is what opens the menu; the click must be handled and
        // the menu must end up VISIBLE, or later clicks on its entries would hit a hidden view.
        assertTrue(shadowOf(a).clickMenuItem(android.R.id.home));
        assertEquals(View.VISIBLE, menu(a).getVisibility());
        return menu(a);
    }

    /**
     * Returns the newest AlertDialog Robolectric has recorded, on the assumption that clicking the
     * entry shows one; an older dialog or null comes back if it does not.
     */
    private static AlertDialog openDialog(MainActivity a, int buttonId) {
        click(openMenu(a), buttonId);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void type(AlertDialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    private static void ok(AlertDialog d) {
        // performClick returns true only when a click listener ran, so this also checks that the
        // positive button has a handler.
        assertTrue(d.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
    }

    /**
     * Expected texts come from the app's string resources, so assertions follow the resource text;
     * it is used for titles and dialog messages as well as toasts.
     */
    private String toast(int res) {
        return app.getString(res);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Assumes the adapter holds Combination items.
     */
    private static int id(ListView list, int position) {
        return ((Combination) list.getAdapter().getItem(position)).getCombination_id();
    }

    /**
     * Sorted so favourites compare regardless of the order the database returns them; for example,
     * ids 7 and 2 give [2, 7].
     */
    private static List<Integer> ids(List<Combination> combinations) {
        List<Integer> ids = new ArrayList<>();
        for (Combination c : combinations) ids.add(c.getCombination_id());
        Collections.sort(ids);
        return ids;
    }

    /** Counts the requests DataLoader's queue takes and delivers (Volley finishes them on the main Looper). */
    private void countRequests() throws Exception {
        // DataLoader keeps its queue in a private field, read here by reflection from the
        // singleton; requests queued before this call are not counted, so it must run before the
        // action whose requests are awaited.
        Field f = DataLoader.class.getDeclaredField("requestQueue");
        f.setAccessible(true);
        ((RequestQueue) f.get(DataLoader.getInstance(app))).addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) queued++;
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) finished++;
        });
    }

    /** The listener a pull gesture calls once the spinner settles. */
    private static SwipeRefreshLayout.OnRefreshListener refreshListener(SwipeRefreshLayout swipe) throws Exception {
        // Takes the first declared field of type OnRefreshListener, so the activity's listener can
        // be called directly without simulating a pull; the test fails if the class has no such
        // field.
        for (Field f : SwipeRefreshLayout.class.getDeclaredFields()) {
            if (f.getType() == SwipeRefreshLayout.OnRefreshListener.class) {
                f.setAccessible(true);
                return (SwipeRefreshLayout.OnRefreshListener) f.get(swipe);
            }
        }
        throw new AssertionError("no refresh listener");
    }

    @Test
    public void J01_homeListsRecentPagesRefreshesAndSyncsFavorites() throws Exception {
        MainActivity a = start();
        assertEquals(toast(R.string.News), a.getSupportActionBar().getTitle().toString());
        ListView list = a.findViewById(R.id.main_recents_combinations_listview);
        // The first page arrives asynchronously with 10 rows, id 12 at the top and 3 at the
        // bottom, which fits newest-first order.
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals(10, list.getAdapter().getCount());
        assertEquals(12, id(list, 0));
        assertEquals(3, id(list, 9));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("bruno", text(row, R.id.recent_combinations_row_username_textview));

        // the row that asks for the next page, bound twice before the page arrives, asks once
        countRequests();
        list.getAdapter().getView(6, null, list);
        list.getAdapter().getView(6, null, list);
        // Waiting on finished == queued covers every request the two bindings caused; the exact
        // count of 12 afterwards, ending with id 1, checks that the next page was appended only
        // once.
        waitFor(() -> finished == queued && list.getAdapter().getCount() >= 12);
        assertEquals(12, list.getAdapter().getCount());
        assertEquals(1, id(list, 11));

        // The notes of combination 12 are changed on the server so the refresh can be seen to
        // fetch fresh data rather than redraw the rows it has.
        server.combination(12).notes = "Fresh from the tank";
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipe_container);
        // While the request is in flight the spinner must be on; afterwards the list holds a
        // single page of 10 again, not the 12 loaded before, and the spinner is off.
        refreshListener(swipe).onRefresh();
        assertTrue(swipe.isRefreshing());
        waitFor(() -> list.getAdapter().getCount() == 10);
        assertFalse(swipe.isRefreshing());
        assertTrue(text(list.getAdapter().getView(0, null, list), R.id.recent_combinations_row_combination_detail_textview)
                .contains("Fresh from the tank"));

        // a stored session the server refuses leaves the cached favourites as they are, silently
        DatabaseHelper db = new DatabaseHelper(app);
        // Seeds the local favourites with one combination, id 5, so a later sync can be seen
        // either to keep it or to replace it.
        Combination cached = new Combination();
        cached.setCombination_id(5);
        cached.setTime(300);
        cached.setCreation_data(new Date());
        db.updateFavorites(Collections.singletonList(cached));
        // Marks user 1 as logged in with a cookie that is not a session on the server.
        SessionVariables session = SessionVariables.singleton(app);
        session.setUserId(1);
        session.setCookie("stale");
        // Only finished is reset, so waiting for 1 means the single request the application's
        // onCreate sends has completed; the cache must then still hold only id 5, and no toast may
        // appear.
        finished = 0;
        ((RalroVioApplication) app).onCreate();
        waitFor(() -> finished == 1);
        assertEquals(Arrays.asList(5), ids(db.loadFavorites()));
        assertEquals(0, ShadowToast.shownToastCount());

        // After a real login as user 1 the same start-up sync completes a second request and
        // replaces the cache with that user's server favourites, ids 2 and 7, dropping 5.
        logIn(1);
        ((RalroVioApplication) app).onCreate();
        waitFor(() -> finished == 2);
        assertEquals(Arrays.asList(2, 7), ids(db.loadFavorites()));
    }

    @Test
    public void J02_sideMenuOpensEachScreenAndAsksToLogIn() {
        // The controller is kept so the activity can be paused and resumed after logging in, which
        // brings the menu up to date.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        assertEquals(View.GONE, menu(a).getVisibility());
        SlidingMenu m = openMenu(a);
        // entries and screens are parallel arrays: clicking entries[i] must start screens[i];
        // getNextStartedActivity consumes the intent, so each iteration sees only its own.
        int[] entries = {R.id.menu_search_button_layout, R.id.menu_filmdev_button_layout, R.id.menu_timer_button_layout,
                R.id.menu_timer_e6_button_layout, R.id.menu_timer_c41_button_layout,
                R.id.menu_dilution_calculator_button_layout, R.id.menu_info_button_layout};
        Class<?>[] screens = {CombinationsListActivity.class, FilmDevSearchActivity.class, TimerLauncherActivity.class,
                TimerLauncherE6Activity.class, TimerLauncherC41Activity.class, DilutionCalculatorActivity.class, InfoActivity.class};
        for (int i = 0; i < entries.length; i++) {
            click(m, entries[i]);
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }

        // While logged out, each login-only entry must start nothing and show an alert whose
        // message is messages[i] at the same index.
        int[] loginOnly = {R.id.menu_new_combination_button_layout, R.id.menu_favorites_button_layout, R.id.welcome_back_layout};
        int[] messages = {R.string.not_logged_in_combination_message, R.string.not_logged_in_favorites_message,
                R.string.not_logged_in_edit_profile_message};
        for (int i = 0; i < loginOnly.length; i++) {
            click(m, loginOnly[i]);
            assertNull(shadowOf(a).getNextStartedActivity());
            assertEquals(toast(messages[i]), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }

        logIn(2);
        controller.pause().resume();
        m = openMenu(a);
        assertEquals(View.VISIBLE, m.findViewById(R.id.welcome_back_layout).getVisibility());
        Class<?>[] loggedScreens = {CombinationEditActivity.class, FavoritesCombinationsListActivity.class, ProfileDetailActivity.class};
        for (int i = 0; i < loginOnly.length; i++) {
            click(m, loginOnly[i]);
            Intent started = shadowOf(a).getNextStartedActivity();
            assertEquals(loggedScreens[i].getName(), started.getComponent().getClassName());
            // Only the third entry, the profile, is checked for the USER_ID extra, which must
            // carry the logged-in user's id, 2.
            if (i == 2) assertEquals(2, started.getIntExtra("it.ralrovio.android.USER_ID", 0));
        }
    }

    @Test
    public void J03_registerRefusesBadInputThenRegisters() {
        MainActivity a = start();
        AlertDialog d = openDialog(a, R.id.registerButton);
        type(d, R.id.username, "carla");
        type(d, R.id.email, "carla-at-example.org");
        type(d, R.id.new_password_edittext, "carla-pass3");
        // Validation order traced: with the confirm field empty the missing-fields toast shows;
        // once it is filled, the e-mail without '@' is refused; once the e-mail is fixed, the
        // differing confirm password is refused; the dialog stays open and the server still has
        // its 2 users.
        ok(d);
        assertEquals(toast(R.string.missing_fields_message), ShadowToast.getTextOfLatestToast());
        type(d, R.id.confirm_password_edittext, "carla-pass4");
        ok(d);
        assertEquals(toast(R.string.Email_is_in_a_wrong_format), ShadowToast.getTextOfLatestToast());
        type(d, R.id.email, "carla@example.org");
        ok(d);
        assertEquals(toast(R.string.confirm_your_password_message), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        assertEquals(2, server.state().users.size());

        // With matching passwords the user is registered as id 3, logged in with a cookie the
        // server maps to 3, the dialog closes and the menu shows the new name and e-mail.
        type(d, R.id.confirm_password_edittext, "carla-pass3");
        ok(d);
        SessionVariables session = SessionVariables.singleton(app);
        waitFor(session::isUserLogged);
        assertFalse(d.isShowing());
        assertEquals(toast(R.string.registration_completed), ShadowToast.getTextOfLatestToast());
        assertEquals("carla", server.user(3).username);
        assertEquals("carla-pass3", server.user(3).password);
        assertEquals(Integer.valueOf(3), session.getUserId());
        assertEquals(Integer.valueOf(3), server.state().sessions.get(session.getCookie()));
        assertEquals("carla", session.getUsername());
        SlidingMenu m = menu(a);
        assertEquals("carla", text(m, R.id.tvUsername));
        assertEquals("carla@example.org", text(m, R.id.tvEmail));
        assertEquals(View.VISIBLE, m.findViewById(R.id.welcome_back_layout).getVisibility());
    }

    @Test
    public void J04_loginForgotPasswordLogoutAndSessionCheck() {
        MainActivity a = start();
        SessionVariables session = SessionVariables.singleton(app);
        DatabaseHelper db = new DatabaseHelper(app);
        AlertDialog login = openDialog(a, R.id.loginButton);
        type(login, R.id.email, "ada@example.org");
        type(login, R.id.new_password_edittext, "ada-wrong");
        ok(login);
        // The server's refusal reaches the user as a toast carrying its error code and text; the
        // session stays logged out and the dialog stays open for another try.
        waitFor(() -> "1003 - Wrong e-mail or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(session.isUserLogged());
        assertTrue(login.isShowing());

        type(login, R.id.new_password_edittext, "ada-pass1");
        ok(login);
        // A successful login is awaited through its side effect, favourites 2 and 7 synced into
        // the database.
        waitFor(() -> db.loadFavorites().size() == 2);
        assertEquals(Arrays.asList(2, 7), ids(db.loadFavorites()));
        assertEquals(Integer.valueOf(1), session.getUserId());
        assertEquals(Integer.valueOf(1), server.state().sessions.get(session.getCookie()));
        assertFalse(login.isShowing());
        assertTrue(ShadowToast.showedToast(toast(R.string.logged_in)));
        assertEquals("ada", text(menu(a), R.id.tvUsername));

        // The cookie is read before logout so the server session can be checked afterwards; logout
        // drops the username and the cached favourites but keeps the e-mail, and the server
        // session goes away asynchronously.
        String cookie = session.getCookie();
        click(menu(a), R.id.logoutButton);
        assertFalse(session.isUserLogged());
        assertNull(session.getUsername());
        assertEquals("ada@example.org", session.getEmail());
        assertTrue(db.loadFavorites().isEmpty());
        assertEquals(toast(R.string.logged_out), ShadowToast.getTextOfLatestToast());
        waitFor(() -> !server.state().sessions.containsKey(cookie));

        login = openDialog(a, R.id.loginButton);
        // The login dialog is prefilled with the e-mail remembered from the previous session.
        assertEquals("ada@example.org", ((EditText) login.findViewById(R.id.email)).getText().toString());
        click(login.getWindow().getDecorView(), R.id.forgot_password_button);
        assertFalse(login.isShowing());
        AlertDialog forgot = ShadowAlertDialog.getLatestAlertDialog();
        type(forgot, R.id.email, "ada@example.org");
        ok(forgot);
        waitFor(() -> !forgot.isShowing());
        assertEquals(toast(R.string.A_new_password_has_been_sent), ShadowToast.getTextOfLatestToast());
        // Sending the forgot-password form changes user 1's password on the server.
        assertNotEquals("ada-pass1", server.user(1).password);

        // A cookie the server does not know, for user 2, makes a fresh MainActivity end the
        // session with a toast and show the login button in the menu again.
        session.setUserId(2);
        session.setCookie("expired");
        MainActivity b = start();
        waitFor(() -> !session.isUserLogged());
        assertEquals("Invalid session, please log in again", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, menu(b).findViewById(R.id.login_button_layout).getVisibility());
    }

    @Test
    public void J22_ratePromptFromTheFifthLaunchOn() {
        // The launch count carries over from one activity instance to the next: launches 1 to 4
        // show no dialog and the fifth shows the rate prompt.
        for (int launch = 1; launch <= 4; launch++) {
            start();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        start();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(toast(R.string.If_you_like_this_app_rate_it), shadowOf(prompt).getMessage().toString());
        start();
        // The sixth launch must leave the latest dialog as something other than the fifth launch's
        // prompt.
        assertNotEquals(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }
}
