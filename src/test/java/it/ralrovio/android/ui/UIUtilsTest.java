/*
 * Checks UIUtils' conversions between stored values and widget positions. Film-size and agitation
 * codes are checked against their string arrays, agitation seconds against the duration, initial
 * and repeat arrays, and zone names against segment indexes. Each is tested as a round trip, plus
 * the value returned for unknown input.
 */
package it.ralrovio.android.ui;

import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Test;

import it.ralrovio.android.AppTestBase;
import it.ralrovio.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Stored codes and seconds to spinner / array positions and back. */
public class UIUtilsTest extends AppTestBase {

    @Test
    public void filmSizeAndAgitationCodesMatchTheirArrays() {
        String[] formats = app.getResources().getStringArray(R.array.films_formats);
        String[] sizes = {"All", "35mm", "Roll", "Sheet"};
        // Array lengths are compared, so a resource entry added without a matching code fails
        // here.
        assertEquals(sizes.length, formats.length);
        for (int i = 0; i < sizes.length; i++) {
            assertEquals(i, UIUtils.getFilmSizePositionFromString(sizes[i]));
            assertEquals(sizes[i], UIUtils.getFilmSizeFromPosition(i));
            // For film sizes, the array labels are the stored strings themselves.
            assertEquals(sizes[i], formats[i]);
        }
        // An unknown size falls back to position 0, and an out-of-range position falls back to
        // All.
        assertEquals(0, UIUtils.getFilmSizePositionFromString("110"));
        assertEquals("All", UIUtils.getFilmSizeFromPosition(9));

        String[] types = app.getResources().getStringArray(R.array.agitations_types);
        String[] codes = {"K", "I", "C", "S", "U"};
        String[] labels = {"Kodak", "Ilford", "Continuous", "Stand", "Custom"};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(i, UIUtils.getAgitationPositionFromString(codes[i]));
            assertEquals(codes[i], UIUtils.getAgitationFromPosition(i));
            // Agitation labels differ from their codes, so only the shared order ties them
            // together.
            assertEquals(labels[i], types[i]);
        }
        // An unknown code maps to Custom at position 4, while an out-of-range position gives I.
        assertEquals(4, UIUtils.getAgitationPositionFromString("X"));
        assertEquals("I", UIUtils.getAgitationFromPosition(5));
    }

    @Test
    public void agitationSecondsMapToArrayPositionsWithTheirDefaults() {
        int[] durations = {5, 10, 20, 30, 60, 120, 180, 300};
        assertEquals(durations.length, app.getResources().getStringArray(R.array.agitation_duration).length);
        for (int i = 0; i < durations.length; i++) {
            assertEquals(i, UIUtils.getAgitationDurationPositionFromSeconds(durations[i]));
            assertEquals(durations[i], UIUtils.getAgitationDurationSecondsFromPosition(i));
        }
        // Out-of-list values fall back to 10 s at position 1, in both directions.
        assertEquals(1, UIUtils.getAgitationDurationPositionFromSeconds(-1));
        assertEquals(10, UIUtils.getAgitationDurationSecondsFromPosition(8));

        int[] initials = {0, 15, 30, 45, 60, 120, 180, 300};
        assertEquals(initials.length, app.getResources().getStringArray(R.array.agitation_initials).length);
        for (int i = 0; i < initials.length; i++) {
            assertEquals(i, UIUtils.getInitialAgitationPositionFromSeconds(initials[i]));
            assertEquals(initials[i], UIUtils.getInitialAgitationSecondsFromPosition(i));
        }
        // The initial fallback is 60 s at position 4, for both unknown seconds and out-of-range
        // positions.
        assertEquals(4, UIUtils.getInitialAgitationPositionFromSeconds(-1));
        assertEquals(60, UIUtils.getInitialAgitationSecondsFromPosition(8));

        int[] repeats = {0, 15, 30, 60, 120, 180, 240, 600, 1800};
        assertEquals(repeats.length, app.getResources().getStringArray(R.array.agitation_repeat).length);
        for (int i = 0; i < repeats.length; i++) {
            assertEquals(i, UIUtils.getAgitationRepeatEverPositionFromSeconds(repeats[i]));
            assertEquals(repeats[i], UIUtils.getAgitationRepeatEverSecondsFromPosition(i));
        }
        // Seconds not in the list, such as 45, also fall back to 60 s at position 3; there is no
        // rounding to the nearest value.
        assertEquals(3, UIUtils.getAgitationRepeatEverPositionFromSeconds(45));
        assertEquals(3, UIUtils.getAgitationRepeatEverPositionFromSeconds(-1));
        assertEquals(60, UIUtils.getAgitationRepeatEverSecondsFromPosition(9));
    }

    @Test
    public void zonesMapToSegmentIndexes() {
        String[] zones = {"N-3", "N-2", "N-1", "N", "N+1", "N+2", "N+3"};
        RadioGroup group = new RadioGroup(app);
        for (int i = 0; i < zones.length; i++) {
            assertEquals(i, UIUtils.getZoneIndex(zones[i]));
            assertEquals(zones[i], UIUtils.getZone(i));
            group.addView(new RadioButton(app));
        }
        // Unknown zone names give -1, and out-of-range indexes give null.
        assertEquals(-1, UIUtils.getZoneIndex("N+4"));
        assertNull(UIUtils.getZone(7));

        // getCheckedIndex returns -1 when nothing is checked, and otherwise the checked child's
        // index.
        assertEquals(-1, UIUtils.getCheckedIndex(group));
        ((RadioButton) group.getChildAt(4)).setChecked(true);
        assertEquals(4, UIUtils.getCheckedIndex(group));
    }
}
