/*
 * Drives the timer screen and the timer service together end to end, with the service's own
 * java.util.Timer ticking in real time while the test advances Robolectric's main Looper to
 * deliver screen updates. Each test creates the service by hand and registers its binder, so the
 * activity's bind reaches that instance. It then feeds the service the start intent the activity
 * queued. The first test runs a custom-agitation section and a Stop section with autostart, pauses
 * and resumes in between, and checks the tones, the notification and the vibration. The second
 * checks that, without autostart, the next section waits for Start.
 */
package it.ralrovio.android.timer;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import it.ralrovio.android.AppTestBase;
import it.ralrovio.android.R;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J18 (the other jobs of this area are in ToolsAndTimerJobsTest): the service runs on a real java.util.Timer. */
public class TimerRunJobTest extends AppTestBase {

    /** Runs the main Looper, advancing its clock for the autostart delay, until the condition holds. */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls on wall-clock time because the service ticks on its own thread. Each round sleeps
        // 50 ms of real time for the timer and idles the Looper 100 ms of fake time, and the test
        // fails after 10 s of real time.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static String text(TimerActivity timer, int id) {
        return ((TextView) timer.findViewById(id)).getText().toString();
    }

    @Test
    public void J18_timerRunsSectionsWithTonesPauseAutostartAndNotification() throws Exception {
        // Registers the three tones so their players can start, and keeps the source-to-name map
        // so the created players can be turned into tone names at the end.
        Map<DataSource, String> names = TimerServiceTest.playableTones(app);
        List<ShadowMediaPlayer> tones = new CopyOnWriteArrayList<>();
        // Every MediaPlayer created from here on is recorded in creation order. The list tolerates
        // being written from another thread while the test reads it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> tones.add(shadow));
        ServiceController<TimerService> service = Robolectric.buildService(TimerService.class).create();
        // Binding to TimerService now returns this controller's instance, so the activity and the
        // test share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TimerService.class), service.get().onBind(null));

        // A 3 s custom section whose first agitation is at 1 s + 1 s = 2 s (see
        // TimerServiceTest.custom), followed by a 2 s Stop section.
        ArrayList<TimerSection> sections = new ArrayList<>(Arrays.asList(
                TimerServiceTest.custom(0, 3, 1, 1), new TimerSection("Stop", 0, 2, "S")));
        // Autostart fires 1 s after a section ends, and the imminent-end notice comes 2 s before a
        // section's end.
        Intent run = new Intent(app, TimerActivity.class).putExtra(TimerActivity.SECTIONS_KEY, sections)
                .putExtra(TimerActivity.AUTOSTART_WAIT_TIME_KEY, 1).putExtra(TimerActivity.IMMINENT_END_NOTICE_TIME_KEY, 2);
        TimerActivity timer = Robolectric.buildActivity(TimerActivity.class, run).setup().get();
        // The activity only asked to start the service. The test hands that queued intent to the
        // controller, so onStartCommand runs on this instance.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
        ViewGroup list = timer.findViewById(R.id.timer_sections_layout);
        assertEquals("Developer 00:03", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("Stop 00:02", ((TextView) list.getChildAt(1)).getText().toString());
        assertEquals("Developer", text(timer, R.id.timer_section_name_textview));
        // Pause stays disabled until the timer has been started.
        assertFalse(timer.findViewById(R.id.timer_pause_button).isEnabled());

        click(timer.getWindow().getDecorView(), R.id.timer_start_button);
        // With initial 1 and repeat 1, the next agitation shows as 00:02 once the running timer
        // has ticked. The progress bar's maximum is the section length in seconds.
        runUntil(() -> text(timer, R.id.timer_next_agitation_textview).equals("Next agitation at 00:02"));
        assertEquals(3, ((ProgressBar) timer.findViewById(R.id.timer_progressbar)).getMax());
        assertFalse(timer.findViewById(R.id.timer_start_button).isEnabled());
        click(timer.getWindow().getDecorView(), R.id.timer_pause_button);
        assertTrue(service.get().isPaused() && timer.findViewById(R.id.timer_resume_button).isEnabled());
        // Lets that in-flight tick land and flushes its UI post before the elapsed text is
        // sampled, so the comparison below only sees ticks after the pause.
        Thread.sleep(600); // a tick already under way when Pause was pressed
        shadowOf(getMainLooper()).idle();
        String elapsed = text(timer, R.id.timer_elapsed_textview);
        // More than one tick period passes while paused, and the elapsed text must not move.
        Thread.sleep(1100);
        shadowOf(getMainLooper()).idle();
        assertEquals(elapsed, text(timer, R.id.timer_elapsed_textview));
        click(timer.getWindow().getDecorView(), R.id.timer_resume_button);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 5 carries the section name as its title and the running time as its
        // text, anywhere from 00:01 to 00:03 depending on when it is read.
        runUntil(() -> {
            Notification shown = shadowOf(notifications).getNotification(5);
            return shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString().equals("Developer")
                    && shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().matches("Timer is running 00:0[1-3]");
        });
        // The Stop section starts by itself, because runUntil's fake-clock advances let the 1 s
        // autostart delay elapse.
        runUntil(() -> service.get().getActualSectionIndex() == 1 && service.get().isRunning());
        assertEquals("Stop", text(timer, R.id.timer_section_name_textview));
        runUntil(() -> text(timer, R.id.timer_status_textview).equals("Development is over"));
        service.destroy();

        List<String> played = new ArrayList<>();
        for (ShadowMediaPlayer tone : tones) played.add(names.get(tone.getDataSource()));
        // Developer plays imminent end, its one agitation and end. Stop has no agitation, so it
        // plays only imminent end and end.
        assertEquals(Arrays.asList("beep_imminent_end", "beep_agitation", "beep_end", "beep_imminent_end", "beep_end"), played);
        // The shadow vibrator reports the length of the last vibration, 1000 ms.
        assertEquals(1000, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }
    /**
     * Two 1 s Stop sections with no autostart extra. After Wash ends, the service waits on Rinse,
     * and even 30 s of fake Looper time does not start it. Only a second Start press runs it to
     * the end.
     */
    @Test
    public void withoutAutostartTheNextSectionWaitsForStart() throws Exception {
        ServiceController<TimerService> service = Robolectric.buildService(TimerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TimerService.class), service.get().onBind(null));
        ArrayList<TimerSection> sections = new ArrayList<>(Arrays.asList(new TimerSection("Wash", 0, 1, "S"), new TimerSection("Rinse", 0, 1, "S")));
        TimerActivity timer = Robolectric.buildActivity(TimerActivity.class,
                new Intent(app, TimerActivity.class).putExtra(TimerActivity.SECTIONS_KEY, sections)).setup().get();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        shadowOf(getMainLooper()).idle();

        click(timer.getWindow().getDecorView(), R.id.timer_start_button);
        runUntil(() -> text(timer, R.id.timer_section_name_textview).equals("Rinse") && !service.get().isRunning());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(service.get().isRunning());
        assertTrue(timer.findViewById(R.id.timer_start_button).isEnabled());
        click(timer.getWindow().getDecorView(), R.id.timer_start_button);
        runUntil(() -> text(timer, R.id.timer_status_textview).equals("Development is over"));
        service.destroy();
    }
}
