package it.ralrovio.android;

import android.app.Application;
import android.view.View;

import com.android.volley.RequestQueue;
import com.nineoldandroids.animation.ValueAnimator;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import backend.AppStart;
import backend.BackendServer;
import it.ralrovio.android.comunication.DataLoader;

import static org.junit.Assert.assertTrue;

/**
 * Starts a fresh stand-in server for each test, points the app at it, and clears the app's static
 * singletons (which outlive a test in Robolectric's sandbox) before and after.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected BackendServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        resetStatics();
        app = RuntimeEnvironment.getApplication();
        server = BackendServer.start(0);
        AppStart.pointAppAt(server.url());
    }

    @After
    public void stopServer() throws Exception {
        resetStatics();
        if (server != null) {
            server.stop();
        }
    }

    private static void resetStatics() throws Exception {
        DataLoader loader = (DataLoader) field(DataLoader.class, "singleton").get(null);
        if (loader != null) {
            ((RequestQueue) field(DataLoader.class, "requestQueue").get(loader)).stop();
        }
        field(DataLoader.class, "singleton").set(null, null);
        field(DataLoader.class, "BASE_ADDRESS").set(null, null);
        field(DataLoader.class, "FILMDEV_ADDRESS").set(null, null);
        field(SessionVariables.class, "singleton").set(null, null);
        field(UserVariables.class, "singleton").set(null, null);
        ValueAnimator.clearAllAnimations();
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Idles the main Looper, where Volley delivers, until the condition holds (fails after 20 s). */
    protected static void waitFor(BooleanSupplier condition) {
        assertTrue("timed out waiting", AppStart.idleUntil(condition, 20000));
    }

    /** Stores a session for the seeded user, as a login would, and registers it on the server. */
    protected SessionVariables logIn(int userId) {
        String cypher = UUID.randomUUID().toString();
        server.state().sessions.put(cypher, userId);
        BackendServer.User user = server.user(userId);
        SessionVariables session = SessionVariables.singleton(app);
        session.setUserId(userId);
        session.setCookie(cypher);
        session.setUsername(user.username);
        session.setEmail(user.email);
        return session;
    }

    protected static void click(View root, int id) {
        assertTrue(root.findViewById(id).performClick());
    }
}
