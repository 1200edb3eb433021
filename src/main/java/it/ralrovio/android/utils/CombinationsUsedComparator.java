/*
 * Sorts combinations by usage count, highest first, with counted ones ahead of those without a
 * count. Equal counts, or two missing ones, fall back to CombinationsNameComparator.
 */
package it.ralrovio.android.utils;

import it.ralrovio.android.beans.Combination;

import java.util.Comparator;

public class CombinationsUsedComparator implements Comparator<Combination> {

    private CombinationsNameComparator nameComparator;

    public CombinationsUsedComparator() {
        nameComparator = new CombinationsNameComparator();
    }

    @Override
    public int compare(Combination lhs, Combination rhs) {
        if (lhs.getUsed_count() != null && rhs.getUsed_count() == null) {
            return -1;
        } else if (lhs.getUsed_count() == null && rhs.getUsed_count() != null) {
            return 1;
        }
        int ret = 0;
        if (lhs.getUsed_count() != null && rhs.getUsed_count() != null) {
            ret = lhs.getUsed_count().compareTo(rhs.getUsed_count());
        }
        if (ret != 0) {
            // Negation puts the larger count first: 5 against 2 gives compareTo 1, which is
            // returned as -1.
            return ret * -1;
        } else {
            return nameComparator.compare(lhs, rhs);
        }
    }
}
