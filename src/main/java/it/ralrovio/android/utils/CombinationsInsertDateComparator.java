/*
 * Sorts combinations newest first by creation date and puts those with a date ahead of those
 * without. Ties, and pairs where both dates are missing, fall back to CombinationsNameComparator.
 */
package it.ralrovio.android.utils;

import it.ralrovio.android.beans.Combination;

import java.util.Comparator;

public class CombinationsInsertDateComparator implements Comparator<Combination> {
    private CombinationsNameComparator nameComparator;

    public CombinationsInsertDateComparator() {
        nameComparator = new CombinationsNameComparator();
    }

    @Override
    public int compare(Combination lhs, Combination rhs) {
        if (lhs.getCreation_data() != null && rhs.getCreation_data() == null) {
            return -1;
        } else if (lhs.getCreation_data() == null && rhs.getCreation_data() != null) {
            return 1;
        }
        int ret = 0;
        if (lhs.getCreation_data() != null && rhs.getCreation_data() != null) {
            ret = lhs.getCreation_data().compareTo(rhs.getCreation_data());
        }
        if (ret != 0) {
            // Negating reverses compareTo so the greater date comes first: if lhs is later,
            // compareTo is positive and the result is negative.
            return ret * -1;
        } else {
            return nameComparator.compare(lhs, rhs);
        }
    }
}
