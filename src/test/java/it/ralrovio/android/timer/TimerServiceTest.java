/*
 * Tests the timer service's agitation schedule and tone playback. The schedule is read by calling
 * the service's private step methods through reflection. The tone test starts a single custom
 * section and, for each media player the service creates, records the last progress the service
 * reported, so each tone can be placed in a one-second window. The static helpers playableTones
 * and custom are shared with TimerRunJobTest.
 */
package it.ralrovio.android.timer;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import it.ralrovio.android.AppTestBase;
import it.ralrovio.android.R;
import it.ralrovio.android.beans.AgitationParameters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TimerServiceTest extends AppTestBase {

    /** The agitation steps (ms) the service computes from the first until the one that ends the section. */
    private static List<Long> steps(TimerService service, TimerSection section) throws Exception {
        // getFirstStep and getNextStep are private, so they are looked up and opened by
        // reflection.
        Method first = TimerService.class.getDeclaredMethod("getFirstStep", TimerSection.class);
        Method next = TimerService.class.getDeclaredMethod("getNextStep", TimerSection.class, long.class);
        first.setAccessible(true);
        next.setAccessible(true);
        List<Long> steps = new ArrayList<>();
        long step = (long) first.invoke(service, section);
        // Collects steps until getNextStep returns the step it was given, which marks the
        // section's end; a schedule that never repeats would loop forever. Example: K on 1:15
        // gives 30000, 60000 and 75000, then 75000 again, which stops the loop.
        while (steps.isEmpty() || step != steps.get(steps.size() - 1)) {
            steps.add(step);
            step = (long) next.invoke(service, section, step);
        }
        return steps;
    }

    /** Lets the three tones' ringtones play (media known, ring volume up); maps each tone's source to its name. */
    static Map<DataSource, String> playableTones(Context app) {
        Map<DataSource, String> names = new HashMap<>();
        for (int id : new int[]{R.raw.beep_imminent_end, R.raw.beep_agitation, R.raw.beep_end}) {
            // The key is built as an android.resource URI of the raw id. The lookups at the end of
            // the tone tests rely on it equalling the source the service's player is given.
            DataSource source = DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + id));
            names.put(source, app.getResources().getResourceEntryName(id));
            // Media info with a 200 ms duration and no preparation delay lets the shadow player
            // prepare and start for this source.
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(200, 0));
        }
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        return names;
    }

    /**
     * Builds a "U" section named Developer whose agitation starts and repeats after the given
     * seconds. For example, custom(1, 40, 10, 30) yields steps at 40 s, 70 s and 100 s.
     */
    static TimerSection custom(int minutes, int seconds, int initial, int repeat) {
        TimerSection section = new TimerSection("Developer", minutes, seconds, "U");
        AgitationParameters parameters = new AgitationParameters();
        parameters.setInitial(initial);
        parameters.setRepeat(repeat);
        section.setAgitationParameters(parameters);
        return section;
    }

    @Test
    public void agitationStepsPerCode() throws Exception {
        TimerService service = Robolectric.buildService(TimerService.class).create().get();
        // K agitates every 30 s, with the last step clipped to the 75 s end. A 20 s section has
        // only its end.
        assertEquals(Arrays.asList(30000L, 60000L, 75000L), steps(service, new TimerSection("Developer", 1, 15, "K")));
        assertEquals(Arrays.asList(20000L), steps(service, new TimerSection("Developer", 0, 20, "K")));
        assertEquals(Arrays.asList(60000L, 120000L, 150000L), steps(service, new TimerSection("Developer", 2, 30, "I")));
        assertEquals(Arrays.asList(90000L), steps(service, new TimerSection("Developer", 1, 30, "C")));
        assertEquals(Arrays.asList(90000L), steps(service, new TimerSection("Stop", 1, 30, "S")));
        // U puts the first agitation at initial plus repeat, 10 + 30 = 40 s, then one every 30 s
        // up to the 100 s end.
        assertEquals(Arrays.asList(40000L, 70000L, 100000L), steps(service, custom(1, 40, 10, 30)));
    }

    /** Custom 1 s + every 1 s on 3 s, notice 2 s: imminent end at 1 s, agitation at 2 s, end at 3 s. */
    @Test
    public void imminentEndAgitationAndEndTonesPlayAtTheirMoments() throws Exception {
        Map<DataSource, String> names = playableTones(app);
        // Seeded with 0, so a player created before the first progress report is timed at 0.
        List<Long> progress = new CopyOnWriteArrayList<>(Arrays.asList(0L));
        List<Long> toneAt = new CopyOnWriteArrayList<>();
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // Each new player is paired with the last progress received, so its tone time is known to
        // within one report.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(shadow);
            toneAt.add(progress.get(progress.size() - 1));
        });

        Intent start = new Intent(app, TimerService.class).putExtra(TimerService.IMMINENT_END_NOTICE_TIME_KEY, 2)
                .putExtra(TimerService.TIMER_SECTIONS_KEY, new ArrayList<>(Arrays.asList(custom(0, 3, 1, 1))));
        ServiceController<TimerService> controller = Robolectric.buildService(TimerService.class, start).create().startCommand(0, 1);
        TimerService service = controller.get();
        // A receiver built with a null handler runs onReceiveResult on the sending thread, which
        // is why the lists tolerate other threads.
        service.setResultReceiver(new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                if (code == TimerService.TIMER_PROGRESS_CODE)
                    progress.add(((Time) data.getSerializable(TimerService.TIMER_PROGRESS)).toMillis());
            }
        });
        // Section index 0 is set before next(), and the loop below then waits for that section's
        // tones.
        service.setActualSectionIndex(0);
        service.next();
        // Waits at most 8 s of real time for three players. A shortfall shows up in the order
        // assertion below.
        for (long end = System.currentTimeMillis() + 8000; players.size() < 3 && System.currentTimeMillis() < end; ) Thread.sleep(50);
        controller.destroy();

        List<String> played = new ArrayList<>();
        for (ShadowMediaPlayer player : players) {
            // Each player must have reached STARTED, not just been created.
            assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
            played.add(names.get(player.getDataSource()));
        }
        assertEquals(Arrays.asList("beep_imminent_end", "beep_agitation", "beep_end"), played);
        // The windows follow the moments in the Javadoc: the progress seen at creation is at least
        // the tone's second and below the next one.
        assertTrue("imminent end at " + toneAt.get(0), toneAt.get(0) >= 1000 && toneAt.get(0) < 2000);
        assertTrue("agitation at " + toneAt.get(1), toneAt.get(1) >= 2000 && toneAt.get(1) < 3000);
        assertTrue("end at " + toneAt.get(2), toneAt.get(2) >= 3000);
    }
}
