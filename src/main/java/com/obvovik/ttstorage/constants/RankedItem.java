/*
 * Holds a keyed item whose numeric rank is stored as a string, and orders items by that rank.
 */
package com.obvovik.ttstorage.constants;

public class RankedItem implements Comparable {
    public String key = null;
    public String label;
    public String rank = null;
    public Float weight = 0f;
    public int count = 0;
    public byte[] data = null;

    @Override
    public int compareTo(Object o) {
        return this.compareRank((RankedItem)o);
    }

    // Items without a rank sort last; higher ranks come first.
    public int compareRank(RankedItem obj) {
        int ret = 0;
        if (this.rank == null && obj.rank == null) {
            ret = 0;
        } else if (this.rank == null && obj.rank != null) {
            ret = 1;
        } else if (this.rank != null && obj.rank == null) {
            ret = -1;
        } else if (this.getRank() > obj.getRank()) {
            ret = -1;
        } else if (this.getRank() < obj.getRank()) {
            ret = 1;
        }
        return ret;
    }

    /**
     * Integer.parseInt throws NumberFormatException for a non-numeric rank; compareRank calls it
     * only when both ranks are non-null.
     */
    public int getRank() {
        return Integer.parseInt(rank);
    }
}
