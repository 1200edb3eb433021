/*
 * Exercises RalrovioResponseHandler and DataLoader against the test server, recording progress and
 * callback calls in events so their order can be asserted. A success runs start, onSuccess,
 * finish; an application error code shows a "code - message" toast instead of calling onSuccess;
 * an HTTP error runs finish before onHttpError; a missing network reports onHttpError at once with
 * no progress calls. Silent handlers are checked to add no toasts.
 */
package it.ralrovio.android.comunication;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.VolleyError;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import it.ralrovio.android.AppTestBase;
import it.ralrovio.android.R;
import it.ralrovio.android.comunication.response.GenericJSONResponse;
import it.ralrovio.android.comunication.response.LoginRegister;
import it.ralrovio.android.ui.activities.InfoActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ResponseHandlingTest extends AppTestBase {

    /**
     * Shared by the progress handler and every handler() instance, so one list shows the
     * interleaving across a whole test.
     */
    private final List<String> events = new ArrayList<>();

    private final JsonResponseHandler.ProgressHandler progress = new JsonResponseHandler.ProgressHandler() {
        @Override
        public void onStart() {
            events.add("start");
        }

        @Override
        public void onFinish() {
            events.add("finish");
        }
    };

    /**
     * A fresh handler per request; onHttpError records the status code, or the error message when
     * there is no network response.
     */
    private RalrovioResponseHandler<LoginRegister> handler() {
        return new RalrovioResponseHandler<LoginRegister>(app, LoginRegister.class, progress) {
            @Override
            public void onSuccess(LoginRegister response) {
                events.add("success " + response.getUsername());
            }

            @Override
            public void onHttpError(VolleyError error) {
                events.add("http " + (error.networkResponse == null ? error.getMessage() : error.networkResponse.statusCode));
            }
        };
    }

    private DataLoader loader() {
        return DataLoader.getInstance(app);
    }

    /**
     * Waits on finish counts, since a finish marks the end of each request that reached the
     * progress handler; AppTestBase fails the wait after 20 s.
     */
    private void waitForFinishes(int n) {
        waitFor(() -> events.stream().filter("finish"::equals).count() == n);
    }

    @Test
    public void successCodeReachesOnSuccessAndFinishesProgress() {
        loader().login("ada@example.org", "ada-pass1", handler());
        waitForFinishes(1);
        assertEquals(Arrays.asList("start", "success ada", "finish"), events);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void applicationErrorToastsCodeAndMessageUnlessConsumed() {
        loader().login("ada@example.org", "ada-wrong", handler());
        waitForFinishes(1);
        // A wrong password yields no onSuccess, only the toast carrying the server's code and
        // message.
        assertEquals(Arrays.asList("start", "finish"), events);
        assertEquals("1003 - Wrong e-mail or password", ShadowToast.getTextOfLatestToast());

        // Calling the listener directly skips onStart, so each of these two calls adds only a
        // finish; a response without a code prints "null" in its place.
        handler().createResponseListener().onResponse(new Gson().fromJson("{\"responseMessage\":\"no code\"}", LoginRegister.class));
        assertEquals("null - no code", ShadowToast.getTextOfLatestToast());
        // A null response falls back to the generic error string.
        handler().createResponseListener().onResponse(null);
        assertEquals(app.getString(R.string.generic_error), ShadowToast.getTextOfLatestToast());
        assertEquals(4, events.size());

        RalrovioResponseHandler<GenericJSONResponse> silent = RalrovioResponseHandler.createEmptySilentHandler(app);
        silent.setProgressHandler(progress);
        loader().logout(2, "not-a-session", silent);
        waitForFinishes(4);
        // The silent handler's failed logout adds a start and a finish but no toast, leaving the
        // three shown above.
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test
    public void httpErrorFinishesProgressThenReportsTheError() {
        loader().loadFilmDevReceipe(999, handler());
        waitForFinishes(1);
        // The progress finish is recorded before onHttpError runs.
        assertEquals(Arrays.asList("start", "finish", "http 404"), events);

        RalrovioResponseHandler<GenericJSONResponse> silent = RalrovioResponseHandler.createEmptySilentHandler(app);
        silent.setProgressHandler(progress);
        loader().loadFilmDevReceipe(998, silent);
        waitForFinishes(2);
        assertEquals(0, ShadowToast.shownToastCount());

        RalrovioResponseHandler<LoginRegister> plain = new RalrovioResponseHandler<LoginRegister>(app, LoginRegister.class, progress) {
            @Override
            public void onSuccess(LoginRegister response) {
                events.add("success");
            }
        };
        // Without an onHttpError override the error message itself is toasted; the direct call
        // again adds a finish without a start.
        plain.createErrorListener().onErrorResponse(new VolleyError("Connection refused"));
        assertEquals("Connection refused", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("start", "finish", "http 404", "start", "finish", "finish"), events);
    }

    @Test
    public void aReusedDialogListenerShowsOneDialogAndDismissesIt() {
        // One listener is reused for two starts; after idling the main looper for 400 ms only one
        // dialog has been shown, and the last finish leaves it not showing.
        DialogProgressListener listener = DialogProgressListener.newInstance(Robolectric.buildActivity(InfoActivity.class).setup().get());
        listener.onStart();
        listener.onFinish();
        listener.onStart();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        listener.onFinish();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void noNetworkReportsAnHttpErrorAtOnceAndSendsNothing() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network makes isNetworkAvailable false; the original is kept so it can be
        // restored below.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(DataLoader.isNetworkAvailable(app));
        loader().register("dora", "dora@example.org", "dora-pass", handler());
        // The error is reported synchronously with no start or finish, so no waiting is needed.
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("http ") && events.get(0).contains("Network not available"));

        shadowOf(cm).setActiveNetworkInfo(network);
        loader().login("ada@example.org", "ada-pass1", handler());
        waitForFinishes(1);
        assertEquals(Arrays.asList("start", "success ada", "finish"), events.subList(1, 4));
        // User 3 is still absent, so the register request never reached the server, while the
        // later login did create a session.
        assertNull(server.user(3));
        assertNotEquals(0, server.state().sessions.size());
    }
}
