/*
 * Exercises the combination screens end to end against the backend held in server. It covers
 * listing, sorting and searching combinations; the detail screen's favourite, review, share and
 * owner actions; the creation form with its film and developer pickers; and the review list and
 * review detail. Screens are linked through Robolectric's started-activity queue: a test pops the
 * intent a screen started, then either builds the next screen from it or feeds a made-up result
 * back with receiveResult. It then checks both the views and the backend state. The private
 * helpers at the end tap rows, read adapter items and query the backend and the local database.
 */
package it.ralrovio.android.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;

import it.ralrovio.android.AppTestBase;
import it.ralrovio.android.Constants;
import it.ralrovio.android.R;
import it.ralrovio.android.beans.Combination;
import it.ralrovio.android.beans.CombinationComment;
import it.ralrovio.android.beans.User;
import it.ralrovio.android.database.DatabaseHelper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs J05 to J08: browsing combinations, a combination's detail, creating one, and reviews. */
public class CombinationJobsTest extends AppTestBase {

    @Test
    public void J05_browseSearchSortAndOpen() {
        // The list loads asynchronously, so the adapter is awaited before the 12 combinations are
        // counted.
        CombinationsListActivity a = Robolectric.buildActivity(CombinationsListActivity.class).setup().get();
        ListView lv = a.findViewById(R.id.lvFilmDevelopments);
        waitFor(() -> lv.getAdapter() != null);
        assertEquals(12, lv.getAdapter().getCount());

        // Each navigation position selects a sort, and each resulting order is checked by
        // combination id.
        sortBy(a, 1);
        assertEquals(Arrays.asList(12, 11, 10), ids(lv).subList(0, 3));
        sortBy(a, 2);
        assertEquals(Arrays.asList(1, 6, 2, 4, 7), ids(lv).subList(0, 5));
        // favourited in its detail, which reloaded it with a new vote: the list sorted by vote moves it
        Combination voted = new Gson().fromJson(new Gson().toJson(lv.getAdapter().getItem(4)), Combination.class);
        voted.setRate(5f);
        tap(lv, 4);
        // Action 300, the code the detail sets after a favourite toggle in J06, is sent with the
        // updated combination. This re-sorts the list and moves id 7 to the top.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("it.ralrovio.android.ACTION", 300).putExtra(Constants.INTENT_COMBINATION_KEY, voted));
        assertEquals(Arrays.asList(7, 1, 6, 2, 4), ids(lv).subList(0, 5));
        sortBy(a, 3);
        assertEquals(Arrays.asList(1, 3, 2, 9), ids(lv).subList(0, 4));
        sortBy(a, 0);
        assertEquals(Arrays.asList(8, 6, 5, 11, 4, 12), ids(lv).subList(0, 6));

        MenuItem search = item(shadowOf(a).getOptionsMenu(), "Search");
        // The query filters the list as it is set, leaving ids 5 and 11.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("ilford delta", false);
        assertEquals(Arrays.asList(5, 11), ids(lv));
        // deleted in its detail while the search shows it: the full list loses it too
        tap(lv, 0);
        // Action 200 with an id, as the detail returns after deleting, removes id 5 from the
        // filtered list. After collapsing, it is also gone from the full list, leaving 11 of 12.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("it.ralrovio.android.ACTION", 200).putExtra(Constants.INTENT_COMBINATION_ID_KEY, 5));
        assertEquals(Arrays.asList(11), ids(lv));
        search.collapseActionView();
        assertEquals(11, lv.getAdapter().getCount());

        // Sort position 0 still applies, so the first row is id 8, and its detail is opened by id
        // alone.
        tap(lv, 0);
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(CombinationDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(8, detail.getIntExtra(Constants.INTENT_COMBINATION_ID_KEY, -1));

        // Menu item -1 needs a login. Without one, a dialog gives the reason and no screen starts.
        shadowOf(a).clickMenuItem(-1);
        assertEquals(app.getString(R.string.not_logged_in_combination_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(shadowOf(a).getNextStartedActivity());
        logIn(1);
        shadowOf(a).clickMenuItem(-1);
        assertEquals(CombinationEditActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // With TimerLauncherActivity as caller, the list acts as a picker. It has no -1 item, and
        // tapping a row returns that combination as the result and finishes, instead of opening
        // the detail.
        ActivityController<CombinationsListActivity> pc = Robolectric.buildActivity(CombinationsListActivity.class);
        shadowOf(pc.get()).setCallingActivity(new ComponentName(app, TimerLauncherActivity.class));
        CombinationsListActivity pick = pc.setup().get();
        ListView plv = pick.findViewById(R.id.lvFilmDevelopments);
        waitFor(() -> plv.getAdapter() != null);
        assertNull(shadowOf(pick).getOptionsMenu().findItem(-1));
        Combination shown = (Combination) plv.getAdapter().getItem(2);
        tap(plv, 2);
        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        Combination picked = (Combination) shadowOf(pick).getResultIntent().getSerializableExtra(Constants.INTENT_COMBINATION_KEY);
        assertEquals(shown.getCombination_id(), picked.getCombination_id());
        assertNull(shadowOf(pick).getNextStartedActivity());
    }

    @Test
    public void J06_detailFavouriteReviewShareOwnerActions() {
        // Logged in as user 1, the user for whom the edit and delete items are asserted below.
        logIn(1);
        Intent start = new Intent(app, CombinationDetailActivity.class).putExtra(Constants.INTENT_COMBINATION_ID_KEY, 4);
        CombinationDetailActivity a = Robolectric.buildActivity(CombinationDetailActivity.class, start).setup().get();
        // The main layout turns visible once the combination has loaded.
        waitFor(() -> a.findViewById(R.id.combination_detail_main_layout).getVisibility() == View.VISIBLE);
        assertEquals("FP4 Plus", text(a, R.id.combination_detail_film_textview));
        assertEquals("Sheet", text(a, R.id.combination_detail_film_size_textview));
        assertEquals("Rodinal", text(a, R.id.combination_detail_developer_textview));
        assertEquals("1+50", text(a, R.id.combination_detail_dilution_textview));
        assertEquals("Custom", text(a, R.id.combination_detail_agitation_textview));
        assertEquals("30 s", text(a, R.id.combination_detail_agitation_initially_textview));
        // The time shows in minutes as 11', and it reaches the timer below as 11 × 60 = 660 s.
        assertEquals("11'", text(a, R.id.time_text_view));
        assertEquals("3.5", text(a, R.id.rating_textview));
        // Zone segment 4 is N+1 in the zone order UIUtilsTest checks.
        assertTrue(((RadioButton) ((ViewGroup) a.findViewById(R.id.combination_detail_zones_segmented)).getChildAt(4)).isChecked());
        // Opening the detail brings the backend's views count to 36.
        waitFor(() -> server.combination(4).views_count == 36);

        // Favouriting updates the backend, the local favourites table and the result action (300);
        // pressing again undoes the first two.
        click(a.findViewById(android.R.id.content), R.id.favorite_imagebutton);
        waitFor(() -> "1".equals(text(a, R.id.favorites_textview)));
        assertTrue(isFavorite(1, 4));
        assertTrue(localFavorites().contains(4));
        assertEquals(300, shadowOf(a).getResultIntent().getIntExtra(Constants.INTENT_ACTION_KEY, 0));
        click(a.findViewById(android.R.id.content), R.id.favorite_imagebutton);
        waitFor(() -> "0".equals(text(a, R.id.favorites_textview)));
        assertTrue(!isFavorite(1, 4) && !localFavorites().contains(4));

        shadowOf(a).clickMenuItem(-1);
        // Saving a review with no rating only shows a toast and keeps the dialog open.
        AlertDialog review = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) review.findViewById(R.id.tvReview)).setText("Even tones.");
        review.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.You_must_select_a_rating), ShadowToast.getTextOfLatestToast());
        assertTrue(review.isShowing());
        ((RatingBar) review.findViewById(R.id.ratingBar)).setRating(4f);
        // With rating 4, the review reaches the backend, and the shown average is recomputed to
        // 3.8.
        review.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !review.isShowing());
        BackendServer.Comment mine = review(4, 1);
        assertEquals(4f, mine.rate, 0f);
        assertEquals("Even tones.", mine.comment);
        waitFor(() -> "3.8".equals(text(a, R.id.rating_textview)));

        // The comments, author and dilution links each start their screen with the id or developer
        // name it needs.
        click(a.findViewById(android.R.id.content), R.id.comments_button);
        assertEquals(4, started(a, CombinationCommentsListActivity.class).getIntExtra(Constants.INTENT_COMBINATION_ID_KEY, -1));
        click(a.findViewById(android.R.id.content), R.id.user_layout_clickable);
        assertEquals(1, started(a, ProfileDetailActivity.class).getIntExtra(Constants.INTENT_USER_ID_KEY, -1));
        click(a.findViewById(android.R.id.content), R.id.dilution_calculation_clickable_layout);
        assertEquals("Rodinal", started(a, DilutionCalculatorActivity.class).getStringExtra(Constants.INTENT_DEVELOPER_NAME_KEY));

        // Edit (-3) and delete (-4) are offered here to user 1.
        Menu menu = shadowOf(a).getOptionsMenu();
        assertTrue(menu.findItem(-3) != null && menu.findItem(-4) != null);
        // Share wraps an ACTION_SEND intent in a chooser, and its text is the combination's URL on
        // the backend.
        shadowOf(a).clickMenuItem(-5);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(server.url() + "/combinations/4", share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(a).clickMenuItem(-3);
        Combination edited = (Combination) started(a, CombinationEditActivity.class).getSerializableExtra(Constants.INTENT_COMBINATION_KEY);
        assertEquals(4, edited.getCombination_id().intValue());
        // Opening the timer hands over the combination with its time as 660 s and finishes this
        // screen.
        shadowOf(a).clickMenuItem(-2);
        Combination dev = (Combination) started(a, TimerLauncherActivity.class).getSerializableExtra(Constants.INTENT_COMBINATION_KEY);
        assertEquals(660, dev.getTime());
        assertTrue(a.isFinishing());

        // Confirming delete removes combination 4 on the backend and sets result action 200 with
        // its id.
        shadowOf(a).clickMenuItem(-4);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.combination(4) == null && shadowOf(a).getResultIntent().getIntExtra(Constants.INTENT_ACTION_KEY, 0) == 200);
        assertEquals(4, shadowOf(a).getResultIntent().getIntExtra(Constants.INTENT_COMBINATION_ID_KEY, -1));
    }

    @Test
    public void J07_createCombinationWithPickedFilmAndDeveloper() {
        logIn(1);
        CombinationEditActivity a = Robolectric.buildActivity(CombinationEditActivity.class).setup().get();
        View root = a.findViewById(android.R.id.content);
        click(root, R.id.btSearchFilm);
        // Each picker is a list screen started for a result, and pick() answers it with the named
        // row.
        pick(a, FilmsListActivity.class, R.id.lvFilm, "Ilford Delta 100");
        assertEquals("Ilford Delta 100", text(a, R.id.tvSelectedFilmLabel));
        click(root, R.id.btSearchDeveloper);
        pick(a, DevelopersListActivity.class, R.id.lvDeveloper, "Adox Rodinal");
        assertEquals("Adox Rodinal", text(a, R.id.tvSelectedDeveloperLabel));

        // Saving without a dilution or time only shows the all-fields toast, and the backend keeps
        // its 13 combinations.
        shadowOf(a).clickMenuItem(-1);
        assertEquals(app.getString(R.string.all_field_required), ShadowToast.getTextOfLatestToast());
        assertEquals(13, server.state().combinations.size());

        ((TextView) a.findViewById(R.id.etDilution)).setText("1+25");
        ((Spinner) a.findViewById(R.id.spMinutes)).setSelection(9);
        ((Spinner) a.findViewById(R.id.spSeconds)).setSelection(30);
        ((Spinner) a.findViewById(R.id.agitation_type_spinner)).setSelection(3);
        // Minutes position 9 and seconds position 30 give 9 × 60 + 30 = 570 s, and agitation
        // position 3 is code S in UIUtils' order.
        shadowOf(a).clickMenuItem(-1);
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Combination saved = (Combination) shadowOf(a).getResultIntent().getSerializableExtra(Constants.INTENT_COMBINATION_KEY);
        // The backend assigns the next id, 14, and stores the picked film and developer ids,
        // creator 1 and the 570 s time.
        assertEquals(14, saved.getCombination_id().intValue());
        BackendServer.Combination c = server.combination(14);
        assertEquals(Arrays.asList(3, 5, 1, 570, 100), Arrays.asList(c.film_id, c.developer_id, c.creator_user_id, c.time, c.sensibility));
        assertEquals(Arrays.asList("1+25", "S"), Arrays.asList(c.dilution, c.agitation_type));
    }

    @Test
    public void J08_commentsByCombinationAndUserEditAndDeleteOwnReview() {
        logIn(1);
        // Reviews of combination 1 are listed as bruno, then ada.
        Intent byCombination = new Intent(app, CombinationCommentsListActivity.class).putExtra(Constants.INTENT_COMBINATION_ID_KEY, 1);
        CombinationCommentsListActivity list = Robolectric.buildActivity(CombinationCommentsListActivity.class, byCombination).setup().get();
        ListView lv = list.findViewById(R.id.comments_list);
        waitFor(() -> lv.getAdapter() != null);
        assertEquals(Arrays.asList("bruno", "ada"), usernames(lv));

        User ada = new User();
        ada.setUser_id(1);
        ada.setUsername("ada");
        // Given a user instead of an id, the list shows that user's three reviews with the
        // username as title.
        Intent byUser = new Intent(app, CombinationCommentsListActivity.class).putExtra(Constants.INTENT_USER_KEY, ada);
        CombinationCommentsListActivity mine = Robolectric.buildActivity(CombinationCommentsListActivity.class, byUser).setup().get();
        ListView mlv = mine.findViewById(R.id.comments_list);
        waitFor(() -> mlv.getAdapter() != null);
        assertEquals(3, mlv.getAdapter().getCount());
        assertEquals("ada", mine.getSupportActionBar().getTitle());

        tap(lv, 1);
        // The row opened its detail for a result. The detail is built from that very intent, so
        // its result can be fed back to the list later.
        Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
        CombinationCommentDetailActivity d = Robolectric.buildActivity(CombinationCommentDetailActivity.class, open).setup().get();
        assertEquals("My everyday combination.", text(d, R.id.comment_textview));
        assertEquals("5.0", text(d, R.id.rating_textview));
        assertEquals("ada", text(d, R.id.user_profile_button));

        // The edit dialog opens with the stored 5 stars. A rating of 0 is refused with the toast,
        // while 3 stars with new text is saved on screen, on the backend and as result action 100.
        shadowOf(d).clickMenuItem(-1);
        AlertDialog edit = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        RatingBar bar = edit.findViewById(R.id.ratingBar);
        assertEquals(5f, bar.getRating(), 0f);
        bar.setRating(0);
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.You_must_select_a_rating), ShadowToast.getTextOfLatestToast());
        bar.setRating(3);
        ((TextView) edit.findViewById(R.id.tvReview)).setText("Now I prefer stock.");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !edit.isShowing());
        assertEquals("Now I prefer stock.", text(d, R.id.comment_textview));
        assertEquals(100, shadowOf(d).getResultIntent().getIntExtra(Constants.INTENT_ACTION_KEY, 0));
        assertEquals(3f, review(1, 1).rate, 0f);
        assertEquals("Now I prefer stock.", review(1, 1).comment);

        // Once confirmed, delete removes the review and finishes with action 200. Handing that
        // result to the list reloads it to bruno alone.
        shadowOf(d).clickMenuItem(-2);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(d::isFinishing);
        assertEquals(200, shadowOf(d).getResultIntent().getIntExtra(Constants.INTENT_ACTION_KEY, 0));
        assertNull(review(1, 1));
        shadowOf(list).receiveResult(open, Activity.RESULT_OK, shadowOf(d).getResultIntent());
        waitFor(() -> lv.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("bruno"), usernames(lv));
    }

    /**
     * Choosing a navigation item triggers the sort, and idling runs what it posted before the
     * caller reads the list.
     */
    private static void sortBy(AppCompatActivity a, int position) {
        a.getSupportActionBar().setSelectedNavigationItem(position);
        shadowOf(getMainLooper()).idle();
    }

    private static List<Integer> ids(ListView lv) {
        List<Integer> ids = new ArrayList<>();
        // Returns ids in adapter order, which reflects the current sort and search.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) ids.add(((Combination) lv.getAdapter().getItem(i)).getCombination_id());
        return ids;
    }

    private static void tap(ListView lv, int position) {
        // performItemClick needs a row view, so one is built from the adapter, and idling then
        // runs any posted work.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, lv.getItemIdAtPosition(position));
        shadowOf(getMainLooper()).idle();
    }

    private static MenuItem item(Menu menu, String title) {
        // Titles are CharSequences, so contentEquals compares them as text; a missing item fails
        // the test.
        for (int i = 0; i < menu.size(); i++) if (title.contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
        throw new AssertionError("no menu item " + title);
    }

    private boolean isFavorite(int user, int combination) {
        // Reads favourites straight from the backend state rather than through the app.
        for (BackendServer.Favorite f : server.state().favorites) if (f.user_id == user && f.combination_id == combination) return true;
        return false;
    }

    private BackendServer.Comment review(int combination, int user) {
        for (BackendServer.Comment c : server.state().comments) if (c.combination_id == combination && c.user_id == user) return c;
        return null;
    }

    private List<Integer> localFavorites() {
        List<Integer> ids = new ArrayList<>();
        // Local favourites come from the app's own database through DatabaseHelper.
        for (Combination c : new DatabaseHelper(app).loadFavorites()) ids.add(c.getCombination_id());
        return ids;
    }

    private static Intent started(Activity a, Class<?> screen) {
        // Pops the next started activity and checks that it targets the given screen. The queue is
        // consumed, so calls must follow the order in which the screen started activities.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Takes the list screen the form started for a result, taps the named row there and hands its answer back. */
    private static void pick(Activity form, Class<? extends Activity> screen, int listId, String name) {
        Intent request = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), request.getComponent().getClassName());
        Activity list = Robolectric.buildActivity(screen, request).setup().get();
        ListView lv = list.findViewById(listId);
        waitFor(() -> lv.getAdapter() != null);
        // Scans rows until an item's string form equals name. There is no bound on the scan, so
        // the name must be in the list.
        int position = 0;
        while (!name.equals(String.valueOf(lv.getAdapter().getItem(position)))) position++;
        tap(lv, position);
        assertTrue(list.isFinishing());
        // Forwards the picker's result code and intent to the form, as the system does when a
        // screen started for a result finishes.
        shadowOf(form).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    private static List<String> usernames(ListView lv) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) names.add(((CombinationComment) lv.getAdapter().getItem(i)).getUsername());
        return names;
    }
}
