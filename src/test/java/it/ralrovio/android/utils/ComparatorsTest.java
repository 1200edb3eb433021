/*
 * Tests the four comparators used to order combinations: by name, by insert date, by use count and
 * by vote. Each combination is parsed from a small JSON text built by combo, and assertOrder
 * checks that every pair in the listed order compares correctly in both directions.
 */
package it.ralrovio.android.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;

import java.util.Comparator;

import it.ralrovio.android.AppTestBase;
import it.ralrovio.android.beans.Combination;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The four orders of the combinations list. */
public class ComparatorsTest extends AppTestBase {

    /**
     * The date format matches the creation_data strings given to the insert-date test.
     */
    private static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    @Test
    public void nameOrdersByFilmBrandFilmDeveloperBrandThenDeveloperWithMissingFirst() {
        // A missing brand sorts before any brand, for the film and for the developer alike.
        assertOrder(new CombinationsNameComparator(),
                combo("/HP5", "Kodak/D-76", ""),
                combo("Ilford/FP4", "/Rodinal", ""),
                combo("Ilford/FP4", "Adox/Atomal", ""),
                combo("Ilford/FP4", "Adox/Rodinal", ""),
                combo("Ilford/FP4", "Kodak/D-76", ""),
                combo("Ilford/HP5", "Adox/Atomal", ""),
                combo("Kodak/Tri-X", "Adox/Atomal", ""));
        // An empty film name comes first. Then "Zeta" precedes "alpha" because 'Z' (90) is below
        // 'a' (97), so the order is not case-insensitive.
        assertOrder(new CombinationsNameComparator(),
                combo("Ilford/", "Kodak/D-76", ""),
                combo("Ilford/Zeta", "Kodak/D-76", ""),
                combo("Ilford/alpha", "Kodak/D-76", ""));
        // Equal film and developer names compare as 0.
        assertEquals(0, new CombinationsNameComparator().compare(combo("Ilford/HP5", "Kodak/D-76", ""), combo("Ilford/HP5", "Kodak/D-76", "")));
    }

    @Test
    public void insertDateNewestFirstMissingLastTiesByName() {
        assertDescendingMissingLast(new CombinationsInsertDateComparator(), "creation_data", "'2024-05-01 10:00:00'", "'2023-01-01 10:00:00'");
    }

    @Test
    public void usedMostFirstMissingLastTiesByName() {
        assertDescendingMissingLast(new CombinationsUsedComparator(), "used_count", "40", "3");
    }

    @Test
    public void voteHighestFirstMissingLastTiesByName() {
        assertDescendingMissingLast(new CombinationsVoteComparator(), "rate", "4.5", "3.0");
    }

    /**
     * One high value, two equal low values, then two with the field missing. The ties are settled
     * by name: Ilford before Kodak among the lows, and Adox before Fujifilm among the missing.
     */
    private static void assertDescendingMissingLast(Comparator<Combination> comparator, String field, String high, String low) {
        assertOrder(comparator,
                combo("Kodak/Tri-X", "Kodak/D-76", field + ":" + high),
                combo("Ilford/HP5", "Ilford/ID-11", field + ":" + low),
                combo("Kodak/T-Max", "Kodak/XTOL", field + ":" + low),
                combo("Adox/CHS", "Adox/Rodinal", ""),
                combo("Fujifilm/Acros", "Kodak/XTOL", ""));
    }

    /** Every pair compares as the given order says, both ways round. */
    private static void assertOrder(Comparator<Combination> comparator, Combination... expected) {
        // Only pairs with i < j are checked, and each in both directions, so every pair's sign
        // must agree with the list order.
        for (int i = 0; i < expected.length; i++) {
            for (int j = i + 1; j < expected.length; j++) {
                assertTrue(i + " before " + j, comparator.compare(expected[i], expected[j]) < 0);
                assertTrue(j + " after " + i, comparator.compare(expected[j], expected[i]) > 0);
            }
        }
    }

    /** "Brand/Name" (either part may be empty, meaning absent) for film and developer, plus extra JSON fields. */
    private static Combination combo(String film, String developer, String more) {
        // The keys are unquoted, which Gson's fromJson(String) accepts because it reads leniently.
        return GSON.fromJson("{film:" + part(film) + ",developer:" + part(developer) + (more.isEmpty() ? "" : "," + more) + "}", Combination.class);
    }

    private static String part(String brandAndName) {
        // The limit -1 keeps a trailing empty part, so "Ilford/" gives ["Ilford", ""] and p[1]
        // exists. For example, "Ilford/FP4" gives {brand:{name:'Ilford'},name:'FP4'} and "/HP5"
        // gives {name:'HP5'}.
        String[] p = brandAndName.split("/", -1);
        return "{" + (p[0].isEmpty() ? "" : "brand:{name:'" + p[0] + "'}" + (p[1].isEmpty() ? "" : ",")) + (p[1].isEmpty() ? "" : "name:'" + p[1] + "'") + "}";
    }
}
