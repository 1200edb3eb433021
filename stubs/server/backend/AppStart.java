// The README's start command: starts the app as Android would, under Robolectric, against the
// stand-in BackendServer on loopback, and prints what the home screen lists.
//   mvn -q test -Dtest=AppStart
package backend;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import it.ralrovio.android.R;
import it.ralrovio.android.ui.activities.MainActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Points SERVER_BASE_URL and FILMDEV_BASE_URL, the app's manifest meta-data, at the given
     * address, as a manifest built for this machine would.
     */
    public static void pointAppAt(String url) {
        Context context = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("SERVER_BASE_URL", url);
        metaData.putString("FILMDEV_BASE_URL", url);
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
    }

    /** Runs the main Looper, where Volley hands its answers, until the condition holds. */
    public static boolean idleUntil(java.util.function.BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start(0);
        try {
            pointAppAt(server.url());
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            ListView list = activity.findViewById(R.id.main_recents_combinations_listview);
            idleUntil(() -> list.getAdapter().getCount() > 0, 20000);
            System.out.println("App started against " + server.url() + ". Home: "
                    + activity.getSupportActionBar().getTitle() + ", " + list.getAdapter().getCount() + " recent combinations");
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                android.view.View row = list.getAdapter().getView(i, null, list);
                System.out.println("- " + ((TextView) row.findViewById(R.id.recent_combinations_row_combination_title_textview)).getText()
                        + " | " + ((TextView) row.findViewById(R.id.recent_combinations_row_combination_time_textview)).getText()
                        + " | " + ((TextView) row.findViewById(R.id.recent_combinations_row_username_textview)).getText());
            }
            controller.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }
}
