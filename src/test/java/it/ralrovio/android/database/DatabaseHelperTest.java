/*
 * Round-trips favourite Combination rows through DatabaseHelper, using new helper instances over
 * the same app context so reads come from storage. It checks which fields come back, that adding
 * an id already present keeps the first row, that loading sorts by film name, developer name and
 * id, and that updateFavorites replaces the whole set while removeFavorite drops one id.
 */
package it.ralrovio.android.database;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import it.ralrovio.android.AppTestBase;
import it.ralrovio.android.beans.AgitationParameters;
import it.ralrovio.android.beans.Combination;
import it.ralrovio.android.beans.Developer;
import it.ralrovio.android.beans.Film;
import it.ralrovio.android.beans.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DatabaseHelperTest extends AppTestBase {

    /**
     * Derives related ids from the combination id, e.g. id 4 gives film 40 and developer 400, and
     * offsets the creation date by the id so each date differs by that many milliseconds.
     */
    private static Combination combination(int id, String filmName, String developerName) {
        Combination c = new Combination();
        c.setCombination_id(id);
        Film film = new Film();
        film.setFilm_id(id * 10);
        film.setName(filmName);
        c.setFilm(film);
        Developer developer = new Developer();
        developer.setDeveloper_id(id * 100);
        developer.setName(developerName);
        c.setDeveloper(developer);
        c.setTime(600);
        c.setCreation_data(new Date(1700000000000L + id));
        return c;
    }

    private static List<Integer> ids(List<Combination> combinations) {
        List<Integer> ids = new ArrayList<>();
        for (Combination c : combinations) ids.add(c.getCombination_id());
        return ids;
    }

    @Test
    public void storedFieldsSurviveTheRoundTrip() {
        Combination c = combination(4, "FP4 Plus", "Rodinal");
        c.setFilm_size("Sheet");
        c.setSensibility(125);
        c.setAgitation_type("U");
        AgitationParameters ap = new AgitationParameters();
        ap.setInitial(30);
        ap.setNumber(4);
        ap.setDuration(10);
        ap.setRepeat(60);
        c.setAgitation_parameters(ap);
        c.setTemperature(20.5f);
        c.setDilution("1+50");
        c.setNotes("Four inversions");
        c.setRate(3.5f);
        c.setCreator_user_id(1);
        User user = new User();
        user.setUser_id(1);
        user.setUsername("ada");
        c.setUser(user);
        c.setFavorites_count(2);
        c.setViews_count(35);
        c.setUsed_count(9);
        c.setShare_link("http://example.org/combinations/4");
        c.setZone_system_indication("N+1");
        c.setVisible(1);
        new DatabaseHelper(app).addFavorite(c);

        // A second helper instance reads back what the first stored.
        Combination r = new DatabaseHelper(app).loadFavorites().get(0);
        assertEquals(4, (int) r.getCombination_id());
        assertEquals(40, (int) r.getFilm().getFilm_id());
        assertEquals("FP4 Plus", r.getFilm().getName());
        assertEquals(400, (int) r.getDeveloper().getDeveloper_id());
        assertEquals("Rodinal", r.getDeveloper().getName());
        assertEquals("Sheet", r.getFilm_size());
        assertEquals(125, r.getSensibility());
        assertEquals("U", r.getAgitation_type());
        assertEquals(Arrays.asList(30, 4, 10, 60), Arrays.asList(r.getAgitation_parameters().getInitial(),
                r.getAgitation_parameters().getNumber(), r.getAgitation_parameters().getDuration(), r.getAgitation_parameters().getRepeat()));
        assertEquals(20.5f, r.getTemperature(), 0f);
        assertEquals(600, r.getTime());
        assertEquals("1+50", r.getDilution());
        assertEquals("Four inversions", r.getNotes());
        assertEquals(3.5f, r.getRate(), 0f);
        assertEquals(1, (int) r.getCreator_user_id());
        assertEquals(1, (int) r.getUser().getUser_id());
        assertEquals("ada", r.getUser().getUsername());
        assertEquals(Arrays.asList(2, 35, 9), Arrays.asList(r.getFavorites_count(), r.getViews_count(), r.getUsed_count()));
        assertEquals("http://example.org/combinations/4", r.getShare_link());
        assertEquals(new Date(1700000000004L), r.getCreation_data());
        // The favourite flag comes back as 1 although the source never set it.
        assertEquals(1, (int) r.getFavorite());
        // Zone system indication and visibility were set but come back null, so they are not among
        // the stored fields.
        assertNull(r.getZone_system_indication());
        assertNull(r.getVisible());
    }

    @Test
    public void addKeepsAnExistingIdAndLoadSortsByFilmDeveloperAndId() {
        DatabaseHelper db = new DatabaseHelper(app);
        db.addFavorite(combination(3, "tri-X 400", "D-76"));
        db.addFavorite(combination(2, "Tri-X 400", "D-76"));
        db.addFavorite(combination(1, "Tri-X 400", "d-23"));
        db.addFavorite(combination(9, "Delta 100", "XTOL"));
        db.addFavorite(combination(9, "Acros", "XTOL"));
        List<Combination> loaded = db.loadFavorites();
        // Names compare case-insensitively: Delta 100 sorts first, d-23 before D-76 among the
        // Tri-X rows, and ids 2 and 3 tie on both names so id decides. Id 9 was added twice and
        // appears once.
        assertEquals(Arrays.asList(9, 1, 2, 3), ids(loaded));
        // The first row stored under id 9 is the one kept, not the later Acros one.
        assertEquals("Delta 100", loaded.get(0).getFilm().getName());

        Combination bare = new Combination();
        bare.setCombination_id(5);
        bare.setTime(60);
        bare.setCreation_data(new Date(0));
        db.addFavorite(bare);
        // With no film, developer or user the bare row sorts first, and those related objects load
        // as null.
        Combination r = db.loadFavorites().get(0);
        assertEquals(5, (int) r.getCombination_id());
        assertNull(r.getFilm());
        assertNull(r.getDeveloper());
        assertNull(r.getUser());
    }

    @Test
    public void updateReplacesAllAndRemoveDeletesOne() {
        DatabaseHelper db = new DatabaseHelper(app);
        db.addFavorite(combination(1, "HP5 Plus", "ID-11"));
        db.addFavorite(combination(2, "Tri-X 400", "D-76"));
        db.updateFavorites(Arrays.asList(combination(7, "T-Max 100", "XTOL"), combination(4, "FP4 Plus", "Rodinal"),
                combination(7, "Acros", "XTOL")));
        // Ids 1 and 2 are gone and the duplicate 7 keeps its first entry, T-Max 100, which sorts
        // after FP4 Plus.
        assertEquals(Arrays.asList(4, 7), ids(db.loadFavorites()));
        assertEquals("T-Max 100", db.loadFavorites().get(1).getFilm().getName());

        // Removing an id that is not stored changes nothing.
        db.removeFavorite(99);
        db.removeFavorite(4);
        assertEquals(Arrays.asList(7), ids(db.loadFavorites()));

        // A null list leaves no favourites at all.
        db.updateFavorites(null);
        assertTrue(db.loadFavorites().isEmpty());
    }
}
