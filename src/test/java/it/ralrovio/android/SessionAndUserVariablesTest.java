/*
 * Checks two preference-backed singletons from a fresh state, since AppTestBase clears both before
 * each test: SessionVariables counts a user as logged in only with both an id and a cookie and
 * each remover clears one key, while UserVariables returns fixed defaults until a value is saved
 * and falls back to them once null is saved.
 */
package it.ralrovio.android;

import org.junit.Test;

import it.ralrovio.android.timer.Time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SessionAndUserVariablesTest extends AppTestBase {

    /**
     * Compares as one "m:s" string so a failure shows both parts at once, e.g. "5:0".
     */
    private static void assertTime(int minutes, int seconds, Time time) {
        assertEquals(minutes + ":" + seconds, time.getMinutes() + ":" + time.getSeconds());
    }

    @Test
    public void loggedOnlyWithBothIdAndCookie() {
        SessionVariables s = SessionVariables.singleton(app);
        assertFalse(s.isUserLogged());
        assertNull(s.getUserId());
        s.setUserId(4);
        assertFalse(s.isUserLogged());
        s.setCookie("c4");
        assertTrue(s.isUserLogged());
        s.removeCookie();
        assertFalse(s.isUserLogged());
        s.setCookie("c4");
        // An id of -1 reads back as null and ends the logged-in state even with a cookie present.
        s.setUserId(-1);
        assertNull(s.getUserId());
        assertFalse(s.isUserLogged());
        s.setUserId(4);
        s.removeUserId();
        assertNull(s.getUserId());
        assertFalse(s.isUserLogged());
    }

    @Test
    public void sessionRemoversClearOnlyTheirOwnKey() {
        SessionVariables s = SessionVariables.singleton(app);
        s.setUsername("ada");
        s.setEmail("ada@example.org");
        s.setThumb_filename("u1.jpg");
        s.removeUsername();
        s.removeThumb_filename();
        assertNull(s.getUsername());
        assertNull(s.getThumb_filename());
        assertEquals("ada@example.org", s.getEmail());
        s.removeEmail();
        assertNull(s.getEmail());
    }

    @Test
    public void timerDefaultsWhenNothingIsSaved() {
        UserVariables u = UserVariables.singleton(app);
        assertTime(10, 0, u.getDefaultDeveloperTime());
        assertTime(1, 0, u.getDefaultStopTime());
        assertTime(3, 0, u.getDefaultFixTime());
        assertTime(2, 0, u.getDefaultPreWashTime());
        assertTime(30, 0, u.getDefaultWashTime());
        // Autostart wait and notice time both default to 10, the value the E6 launcher's autostart
        // switch falls back to.
        assertEquals(Integer.valueOf(10), u.getDefaultSectionsAutostartWaitTime());
        assertEquals(Integer.valueOf(10), u.getDefaultImminentEndNoticeTime());
        assertFalse(u.isDefaultPreWashTimeSaved());
        assertFalse(u.isDefaultWashTimeSaved());
        assertFalse(u.isDefaultSectionsAutostartSaved());
        assertFalse(u.isDefaultImminentEndNoticeSaved());
    }

    @Test
    public void savedTimesReadBackAndNullRemovesThem() {
        UserVariables u = UserVariables.singleton(app);
        u.setDefaultPreWashTime(new Time(1, 30, 0));
        u.setDefaultWashTime(new Time(5, 45, 0));
        // A wait of 0 still counts as saved, so zero is kept apart from absent.
        u.setDefaultSectionsAutostartWaitTime(0);
        u.setDefaultImminentEndNoticeTime(20);
        assertTrue(u.isDefaultPreWashTimeSaved() && u.isDefaultWashTimeSaved()
                && u.isDefaultSectionsAutostartSaved() && u.isDefaultImminentEndNoticeSaved());
        assertTime(1, 30, u.getDefaultPreWashTime());
        // The wash time reads back with its seconds dropped, 5:45 giving 5:0, while the pre-wash
        // time keeps 1:30.
        assertTime(5, 0, u.getDefaultWashTime());
        assertEquals(Integer.valueOf(0), u.getDefaultSectionsAutostartWaitTime());
        assertEquals(Integer.valueOf(20), u.getDefaultImminentEndNoticeTime());

        // Saving null removes each value, after which the getters return the same defaults as in
        // timerDefaultsWhenNothingIsSaved.
        u.setDefaultPreWashTime(null);
        u.setDefaultWashTime(null);
        u.setDefaultSectionsAutostartWaitTime(null);
        u.setDefaultImminentEndNoticeTime(null);
        assertFalse(u.isDefaultPreWashTimeSaved() || u.isDefaultWashTimeSaved()
                || u.isDefaultSectionsAutostartSaved() || u.isDefaultImminentEndNoticeSaved());
        assertTime(2, 0, u.getDefaultPreWashTime());
        assertTime(30, 0, u.getDefaultWashTime());
        assertEquals(Integer.valueOf(10), u.getDefaultSectionsAutostartWaitTime());
        assertEquals(Integer.valueOf(10), u.getDefaultImminentEndNoticeTime());
    }
}
