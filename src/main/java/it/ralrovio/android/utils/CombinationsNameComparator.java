/*
 * Sorts combinations by film brand name, then film name, then developer brand name, then developer
 * name, moving to the next key only on a tie. A missing brand or name sorts before a present one.
 * The date, usage and rate comparators use this as their tie-breaker.
 */
package it.ralrovio.android.utils;

import it.ralrovio.android.beans.Combination;

import java.util.Comparator;

public class CombinationsNameComparator implements Comparator<Combination> {
    @Override
    public int compare(Combination lhs, Combination rhs) {
        int ret = 0;
        // getFilm() and getDeveloper() are dereferenced unchecked, so every combination compared
        // must have both. If only one side has a brand, the result is decided here. If neither has
        // one, ret stays 0 and the film name decides.
        if (lhs.getFilm().getBrand() != null && rhs.getFilm().getBrand() != null) {
            ret = compareString(lhs.getFilm().getBrand().getName(), rhs.getFilm().getBrand().getName());
        } else if (lhs.getFilm().getBrand() != null && rhs.getFilm().getBrand() == null) {
            return 1;
        } else if (lhs.getFilm().getBrand() == null && rhs.getFilm().getBrand() != null) {
            return -1;
        }
        if (ret != 0) {
            return ret;
        }
        ret = compareString(lhs.getFilm().getName(), rhs.getFilm().getName());
        if (ret != 0) {
            return ret;
        }
        // Developer brands follow the same rule as film brands and are reached only when film
        // brand and film name are both equal.
        if (lhs.getDeveloper().getBrand() != null && rhs.getDeveloper().getBrand() != null) {
            ret = compareString(lhs.getDeveloper().getBrand().getName(), rhs.getDeveloper().getBrand().getName());
        } else if (lhs.getDeveloper().getBrand() != null && rhs.getDeveloper().getBrand() == null) {
            return 1;
        } else if (lhs.getDeveloper().getBrand() == null && rhs.getDeveloper().getBrand() != null) {
            return -1;
        }
        if (ret != 0) {
            return ret;
        }
        return compareString(lhs.getDeveloper().getName(), rhs.getDeveloper().getName());
    }

    /**
     * This is a null-safe String.compareTo: two nulls are equal and null sorts first. Otherwise
     * ordering is case-sensitive, so "Zeta" comes before "alpha".
     */
    private int compareString(String lhs, String rhs) {
        if (lhs == null && rhs == null) {
            return 0;
        } else if (lhs != null && rhs == null) {
            return 1;
        } else if (lhs == null && rhs != null) {
            return -1;
        } else {
            return lhs.compareTo(rhs);
        }
    }
}
