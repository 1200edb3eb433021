/*
 * Tests how the launcher adjusts the developer time for the actual temperature and rounds it.
 * Before each test, a fresh launcher is built and the temperature-variation box is ticked, so the
 * actual-temperature spinner exists. The adjusted helper sets the recipe time and both
 * temperatures, runs the looper so the selection callbacks fire, and then reads the adjusted
 * spinners as "minutes:seconds".
 */
package it.ralrovio.android.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import it.ralrovio.android.AppTestBase;
import it.ralrovio.android.R;
import it.ralrovio.android.beans.Combination;
import it.ralrovio.android.ui.activities.TimerLauncherActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The adjusted developer time for the actual temperature (spinner positions are minutes, seconds, degrees - 15). */
public class TimerLauncherFragmentTest extends AppTestBase {

    private Activity launcher;

    @Before
    public void openLauncherWithTemperatureVariation() {
        launcher = Robolectric.buildActivity(TimerLauncherActivity.class).setup().get();
        launcher.findViewById(R.id.cbTemperatureVariation).performClick();
    }

    private String adjusted(int minutes, int seconds, int recipeDegrees, int actualDegrees) {
        spinner(R.id.spDeveloperMinutes).setSelection(minutes);
        spinner(R.id.spDeveloperSeconds).setSelection(seconds);
        // Degrees map to positions by subtracting 15, so 20 degrees is position 5.
        spinner(R.id.spDeveloperTemperature).setSelection(recipeDegrees - 15);
        spinner(R.id.spDeveloperActualTemperature).setSelection(actualDegrees - 15);
        return adjusted();
    }

    private String adjusted() {
        // Selection callbacks are posted, so the looper must run before the adjusted spinners are
        // read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        return spinner(R.id.spDeveloperAdjusterTimeMinutes).getSelectedItemPosition() + ":"
                + spinner(R.id.spDeveloperAdjusterTimeSeconds).getSelectedItemPosition();
    }

    private Spinner spinner(int id) {
        return launcher.findViewById(id);
    }

    @Test
    public void sameTemperatureKeepsTheRecipeTimeUnrounded() {
        // At equal temperatures the recipe time comes back exactly, with odd seconds such as 7 or
        // 52 and no rounding.
        assertEquals("10:7", adjusted(10, 7, 20, 20));
        assertEquals("4:52", adjusted(4, 52, 24, 24));
    }

    @Test
    public void otherTemperatureScalesByExpOfMinus0081PerDegreeAndRoundsToHalfMinutes() {
        // 600 × e^(−0.081 × 2) ≈ 510.3 s, which is 8:30.3 and lands on 8:30.
        assertEquals("8:30", adjusted(10, 0, 20, 22));  // 510.3 s
        assertEquals("12:0", adjusted(10, 0, 22, 20));  // 705.5 s = 11:45 rounds up
        assertEquals("3:0", adjusted(3, 0, 20, 19));    // 195.2 s: 15 s rounds down
        assertEquals("6:30", adjusted(8, 0, 20, 23));   // 376.5 s: 16 s becomes 30
        assertEquals("26:30", adjusted(29, 0, 20, 21)); // 1604.6 s: 44 s becomes 30
        assertEquals("3:0", adjusted(3, 0, 21, 20));    // 166.0 s = 2:45 rounds up
    }

    @Test
    public void aPickedCombinationMatchingTheSelectionStillSetsTheAdjustedTime() {
        // The selection is 9:05 at 20 degrees, which is 545 s.
        adjusted(9, 5, 20, 20);
        Combination picked = new Combination();
        picked.setTime(545);
        picked.setTemperature(20f);
        ((AppCompatActivity) launcher).getSupportFragmentManager().findFragmentByTag("main")
                .onActivityResult(1000, Activity.RESULT_OK, new Intent().putExtra("it.ralrovio.android.COMBINATION", picked));
        assertEquals("9:5", adjusted());
    }
}
