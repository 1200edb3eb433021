/*
 * Ranks combinations by rate, highest first, and places rated ones before unrated ones. Equal or
 * both-missing rates are ordered by CombinationsNameComparator.
 */
package it.ralrovio.android.utils;

import it.ralrovio.android.beans.Combination;

import java.util.Comparator;

public class CombinationsVoteComparator implements Comparator<Combination> {

    private CombinationsNameComparator nameComparator;

    public CombinationsVoteComparator() {
        nameComparator = new CombinationsNameComparator();
    }

    @Override
    public int compare(Combination lhs, Combination rhs) {
        if (lhs.getRate() != null && rhs.getRate() == null) {
            return -1;
        } else if (lhs.getRate() == null && rhs.getRate() != null) {
            return 1;
        }
        int ret = 0;
        if (lhs.getRate() != null && rhs.getRate() != null) {
            ret = lhs.getRate().compareTo(rhs.getRate());
        }
        if (ret != 0) {
            // Flipping the sign ranks the higher rate first, since compareTo is positive when lhs
            // is higher.
            return ret * -1;
        } else {
            return nameComparator.compare(lhs, rhs);
        }
    }
}
