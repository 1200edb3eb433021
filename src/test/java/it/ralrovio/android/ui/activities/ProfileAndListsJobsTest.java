/*
 * Runs the list, profile and picker screens under Robolectric against the test backend: favourites
 * online, offline from the cache and after an HTTP failure, with search and refresh; another
 * user's profile and one's own; profile editing with a password change, a photo pick, crop and
 * upload, and a save; and the film and developer pickers with their new-item requests. Helpers
 * type into the SearchView the activities put at options item -1, read adapter counts, and
 * simulate a pull gesture. Detail and editor screens are not run: their outcome is fed back
 * through receiveResult with the action extras those screens return.
 */
package it.ralrovio.android.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import eu.janmuller.android.simplecropimage.CropImage;
import it.ralrovio.android.AppTestBase;
import it.ralrovio.android.R;
import it.ralrovio.android.SessionVariables;
import it.ralrovio.android.beans.Combination;
import it.ralrovio.android.beans.Developer;
import it.ralrovio.android.beans.Film;
import it.ralrovio.android.beans.User;
import it.ralrovio.android.database.DatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileAndListsJobsTest extends AppTestBase {

    /**
     * Returns -1 while no adapter is set, so waitFor predicates can be polled before the first
     * load without a NullPointerException.
     */
    private static int count(ListView list) {
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    /**
     * Keeps the order it is given, so tests can assert ordering, such as favourites stored as [7,
     * 2].
     */
    private static List<Integer> ids(List<Combination> combinations) {
        List<Integer> ids = new ArrayList<>();
        for (Combination c : combinations) ids.add(c.getCombination_id());
        return ids;
    }

    /** Types into the search view the activity put in its options menu (item -1). */
    private static void search(Activity activity, String text) {
        ((SearchView) shadowOf(activity).getOptionsMenu().findItem(-1).getActionView()).setQuery(text, false);
    }

    /**
     * The generic findViewById infers EditText from the return type.
     */
    private static EditText field(Dialog dialog, int id) {
        return dialog.findViewById(id);
    }

    /** Pulls the list down past the trigger; Robolectric draws no frames, so the spinner's animation end is called as drawing would. */
    private static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        // Every event shares one timestamp; the finger goes down at y 10, moves in 40-pixel steps
        // to 570 and lifts at 600, far past the distance that triggers a refresh.
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (int y = 10; y <= 600; y += 40) swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 600, 0));
        assertTrue(swipe.isRefreshing());
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        // The spinner is whichever of the first two children is not the ListView; calling
        // onAnimationEnd on it lets the refresh listener run.
        end.invoke(swipe.getChildAt(0) instanceof ListView ? swipe.getChildAt(1) : swipe.getChildAt(0));
    }

    @Test
    public void J09_favouritesOnlineCachedOfflineSearchAndRefresh() throws Exception {
        logIn(1);
        FavoritesCombinationsListActivity favs = Robolectric.buildActivity(FavoritesCombinationsListActivity.class).setup().get();
        ListView list = favs.findViewById(R.id.lvFilmDevelopments);
        // The two favourites load from the server and are cached in the order 7, 2.
        waitFor(() -> count(list) == 2);
        assertEquals(List.of(7, 2), ids(new DatabaseHelper(app).loadFavorites()));

        // Queries narrow the adapter: "kodak xtol" leaves only combination 7, "tri-x xtol" leaves
        // none, and an empty query brings both back.
        search(favs, "kodak xtol");
        assertEquals(7, (int) ((Combination) list.getAdapter().getItem(0)).getCombination_id());
        assertEquals(1, count(list));
        search(favs, "tri-x xtol");
        assertEquals(0, count(list));
        search(favs, "");
        assertEquals(2, count(list));
        // taken out of the favourites in its detail while a search shows it: the full list loses it too
        search(favs, "kodak xtol");
        Combination xtol = (Combination) list.getAdapter().getItem(0);
        list.performItemClick(null, 0, 0);
        // The result mimics the detail screen with action 400 and the combination itself, which
        // must remove it from the filtered list and, once the query is cleared, from the full
        // list.
        shadowOf(favs).receiveResult(shadowOf(favs).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("it.ralrovio.android.ACTION", 400).putExtra("it.ralrovio.android.COMBINATION", xtol));
        assertEquals(0, count(list));
        search(favs, "");
        assertEquals(1, count(list));

        // A new favourite, combination 4, is added for user 1 on the server; after the pull the
        // list and the cache hold 4, 7, 2 in that order, and the spinner is off.
        BackendServer.Favorite added = new BackendServer.Favorite();
        added.user_id = 1;
        added.combination_id = 4;
        server.state().favorites.add(added);
        SwipeRefreshLayout swipe = favs.findViewById(R.id.favorite_combinations_swipe);
        pullToRefresh(swipe);
        waitFor(() -> count(list) == 3);
        assertEquals(List.of(4, 7, 2), ids(new DatabaseHelper(app).loadFavorites()));
        assertFalse(swipe.isRefreshing());

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network a new activity must show the 3 cached favourites at once, with
        // film data intact, without waiting.
        shadowOf(cm).setActiveNetworkInfo(null);
        ListView offline = Robolectric.buildActivity(FavoritesCombinationsListActivity.class).setup().get()
                .findViewById(R.id.lvFilmDevelopments);
        assertEquals(3, count(offline));
        assertEquals("Tri-X 400", ((Combination) offline.getAdapter().getItem(2)).getFilm().getName());

        shadowOf(cm).setActiveNetworkInfo(network);
        // The network is back but the server is down, so the request fails and the list must still
        // end up with the 3 cached rows.
        server.stop();
        ListView httpError = Robolectric.buildActivity(FavoritesCombinationsListActivity.class).setup().get()
                .findViewById(R.id.lvFilmDevelopments);
        waitFor(() -> count(httpError) == 3);
    }

    @Test
    public void J10_profileDetailShowsDataCountsPhotoAndLinks() {
        logIn(1);
        // Another user's profile hides the e-mail, shows comment and combination counts on its
        // buttons, and puts no item -1 in the options menu.
        Intent ofBruno = new Intent(app, ProfileDetailActivity.class).putExtra("it.ralrovio.android.USER_ID", 2);
        ProfileDetailActivity other = Robolectric.buildActivity(ProfileDetailActivity.class, ofBruno).setup().get();
        TextView username = other.findViewById(R.id.username_textview);
        waitFor(() -> "bruno".contentEquals(username.getText()));
        assertEquals("E-mail not visible", ((TextView) other.findViewById(R.id.email_textview)).getText().toString());
        assertEquals("Comments (3)", ((Button) other.findViewById(R.id.comments_button_layout)).getText().toString());
        assertEquals("Combinations (5)", ((Button) other.findViewById(R.id.combinations_button)).getText().toString());
        assertNull(shadowOf(other).getOptionsMenu().findItem(-1));

        Intent ofAda = new Intent(app, ProfileDetailActivity.class).putExtra("it.ralrovio.android.USER_ID", 1);
        ProfileDetailActivity own = Robolectric.buildActivity(ProfileDetailActivity.class, ofAda).setup().get();
        View root = own.findViewById(R.id.profile_detail_main_layout);
        // The own profile is awaited by its root layout turning visible; the e-mail and website
        // are clickable links.
        waitFor(() -> root.getVisibility() == View.VISIBLE);
        assertEquals("ada@example.org", ((TextView) own.findViewById(R.id.email_textview)).getText().toString());
        assertEquals("Ada Rossi", ((TextView) own.findViewById(R.id.realname_textview)).getText().toString());
        assertEquals("https://ada.example.org", ((TextView) own.findViewById(R.id.website_textview)).getText().toString());
        TextView email = own.findViewById(R.id.email_textview);
        assertTrue(email.getMovementMethod() instanceof LinkMovementMethod);
        assertTrue(((TextView) own.findViewById(R.id.website_textview)).getMovementMethod() instanceof LinkMovementMethod);
        ((Spanned) email.getText()).getSpans(0, email.length(), URLSpan.class)[0].onClick(email);
        assertEquals("mailto:ada@example.org", shadowOf(own).getNextStartedActivity().getDataString());
        assertTrue(((TextView) own.findViewById(R.id.registration_date_textview)).getText().toString().startsWith("Registered since: "));

        click(root, R.id.profile_photo_imageview);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        // The popup's image sits two levels under the dialog content and must show the very same
        // Drawable as the profile photo; clicking it closes the popup.
        ImageView shown = (ImageView) ((ViewGroup) ((ViewGroup) popup.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertSame(((ImageView) own.findViewById(R.id.profile_photo_imageview)).getDrawable(), shown.getDrawable());
        shown.performClick();
        assertFalse(popup.isShowing());

        click(root, R.id.combinations_button);
        Intent combinations = shadowOf(own).getNextStartedActivity();
        assertEquals(UserCombinationsListActivity.class.getName(), combinations.getComponent().getClassName());
        UserCombinationsListActivity mine = Robolectric.buildActivity(UserCombinationsListActivity.class, combinations).setup().get();
        ListView list = mine.findViewById(R.id.lvFilmDevelopments);
        waitFor(() -> count(list) == 5);
        assertEquals("ada", mine.getSupportActionBar().getTitle().toString());
        // one of those a search shows is deleted in its detail: the full list loses it too
        search(mine, "rodinal");
        assertEquals(3, count(list));
        list.performItemClick(null, 1, 1);
        shadowOf(mine).receiveResult(shadowOf(mine).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("it.ralrovio.android.ACTION", 200).putExtra("it.ralrovio.android.COMBINATION_ID", ((Combination) list.getAdapter().getItem(1)).getCombination_id()));
        assertEquals(2, count(list));
        search(mine, "");
        assertEquals(4, count(list));

        click(root, R.id.comments_button_layout);
        Intent comments = shadowOf(own).getNextStartedActivity();
        assertEquals(CombinationCommentsListActivity.class.getName(), comments.getComponent().getClassName());
        // The comments screen receives the whole User object for user 1, not only an id.
        assertEquals(1, (int) ((User) comments.getSerializableExtra("it.ralrovio.android.USER")).getUser_id());

        assertNotNull(shadowOf(own).getOptionsMenu().findItem(-1));
        // Only the own profile has the item -1, and it opens the profile editor.
        assertTrue(shadowOf(own).clickMenuItem(-1));
        assertEquals(ProfileEditActivity.class.getName(), shadowOf(own).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void J11_profileEditPasswordPhotoAndSave() throws Exception {
        SessionVariables session = logIn(1);
        ProfileEditActivity edit = Robolectric.buildActivity(ProfileEditActivity.class).setup().get();
        EditText username = edit.findViewById(R.id.username_textview);
        EditText email = edit.findViewById(R.id.email_textview);
        waitFor(() -> "ada".contentEquals(username.getText()));
        assertEquals("ada@example.org", email.getText().toString());
        assertEquals("Rossi", ((TextView) edit.findViewById(R.id.surname_textview)).getText().toString());
        assertTrue(((CheckBox) edit.findViewById(R.id.show_email_checkbox)).isChecked());

        // Item -2 opens the password dialog: differing new passwords are refused with a toast,
        // while matching ones close the dialog and change the server password.
        shadowOf(edit).clickMenuItem(-2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        field(dialog, R.id.old_password_edittext).setText("ada-pass1");
        field(dialog, R.id.new_password_edittext).setText("new-pass");
        field(dialog, R.id.confirm_password_edittext).setText("new-pazz");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("The two passwords do not match", ShadowToast.getTextOfLatestToast());
        field(dialog, R.id.confirm_password_edittext).setText("new-pass");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !dialog.isShowing());
        assertEquals("new-pass", server.user(1).password);

        // Storage permission is granted before the click, which must then start an ACTION_PICK for
        // result.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(edit.findViewById(android.R.id.content), R.id.profile_photo_imagebutton);
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A real 300 by 200 red JPEG is written to the cache so the picker result points at a
        // readable file.
        File picked = new File(app.getCacheDir(), "picked.jpg");
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The picked image goes on to CropImage, which is run for real; its result code and intent
        // are handed back to the editor.
        Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
        shadowOf(edit).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        waitFor(() -> session.getThumb_filename() != null);
        String thumb = server.user(1).thumb_filename;
        assertEquals(thumb, session.getThumb_filename());
        byte[] uploaded = server.state().images.get(thumb);
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the uploaded thumbnail must be a JPEG;
        // the editor also sets RESULT_OK.
        assertEquals((byte) 0xFF, uploaded[0]);
        assertEquals((byte) 0xD8, uploaded[1]);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        // Item -1 saves: a malformed e-mail is refused with a toast; valid data is sent, the
        // editor finishes and shows "Saved".
        email.setText("ada.example.org");
        shadowOf(edit).clickMenuItem(-1);
        assertEquals("The e-mail address is in a wrong format", ShadowToast.getTextOfLatestToast());
        email.setText("ada@new.example.org");
        username.setText("ada2");
        shadowOf(edit).clickMenuItem(-1);
        waitFor(edit::isFinishing);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals("ada2", server.user(1).username);
        assertEquals("ada@new.example.org", server.user(1).email);
    }

    @Test
    public void J12_filmsListSearchRequestAndPick() {
        logIn(1);
        FilmsListActivity films = Robolectric.buildActivity(FilmsListActivity.class).setup().get();
        ListView list = films.findViewById(R.id.lvFilm);
        // 7 films load, with "Ilford HP5 Plus" first.
        waitFor(() -> count(list) == 7);
        assertEquals("Ilford HP5 Plus", list.getAdapter().getItem(0).toString());

        shadowOf(films).clickMenuItem(-2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // An empty request is refused and the dialog stays; with a name only, the request is sent
        // along with the logged-in user's e-mail.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Please fill in all the fields", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        field(dialog, R.id.film_name).setText("Foma 200");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !dialog.isShowing());
        assertEquals("Request sent", ShadowToast.getTextOfLatestToast());
        BackendServer.NewItemRequest request = server.state().film_requests.get(0);
        assertEquals("Foma 200", request.name);
        assertEquals("ada@example.org", request.email);

        // "delta tri-x" leaves 2 rows; picking the second finishes the screen with RESULT_OK and
        // film 4 in the FILM extra.
        search(films, "delta tri-x");
        assertEquals(2, count(list));
        list.performItemClick(null, 1, 1);
        assertTrue(films.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(films).getResultCode());
        Film film = (Film) shadowOf(films).getResultIntent().getSerializableExtra("it.ralrovio.android.FILM");
        assertEquals(4, (int) film.getFilm_id());
        assertEquals("Tri-X 400", film.getName());
    }

    @Test
    public void J13_developersListSearchRequestAndPick() {
        // No one is logged in here, so the developer request further down is stored with a null
        // e-mail.
        DevelopersListActivity developers = Robolectric.buildActivity(DevelopersListActivity.class).setup().get();
        ListView list = developers.findViewById(R.id.lvDeveloper);
        waitFor(() -> count(list) == 6);

        shadowOf(developers).clickMenuItem(-2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Please fill in all the fields", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        field(dialog, R.id.developer_name).setText("Pyrocat-HD");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !dialog.isShowing());
        assertEquals("Pyrocat-HD", server.state().developer_requests.get(0).name);
        assertNull(server.state().developer_requests.get(0).email);

        // "rodinal xtol" leaves 2 rows, "Adox Rodinal" first; picking it returns developer 5 with
        // its brand filled.
        search(developers, "rodinal xtol");
        assertEquals(2, count(list));
        assertEquals("Adox Rodinal", list.getAdapter().getItem(0).toString());
        list.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(developers).getResultCode());
        Developer developer = (Developer) shadowOf(developers).getResultIntent().getSerializableExtra("it.ralrovio.android.DEVELOPER");
        assertEquals(5, (int) developer.getDeveloper_id());
        assertNotNull(developer.getBrand());
    }
}
