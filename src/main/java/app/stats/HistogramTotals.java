/*
 * Counts histogram entries in three bands of one SparseIntArray: every entry, keys above 16 and
 * keys above 700, and subtracts such totals field by field. A key above 700 counts in both bands.
 * Example: {10: 3, 20: 5, 800: 2} gives a total of 10, above16 of 7 and above700 of 2.
 */
package app.stats;

import android.util.SparseIntArray;

public class HistogramTotals {
    public static class Totals {
        int total;
        int above16;
        int above700;

        public Totals(int t, int above16, int above700) {
            this.total = t;
            this.above16 = above16;
            this.above700 = above700;
        }

        /**
         * Field-by-field difference: (10, 7, 2) minus (4, 3, 1) gives (6, 4, 1).
         */
        public Totals minus(Totals other) {
            int t = this.total - other.getTotal();
            int above16 = this.above16 - other.getAbove16();
            int above700 = this.above700 - other.getAbove700();
            return new Totals(t, above16, above700);
        }

        public int getAbove700() {
            return this.above700;
        }

        public int getAbove16() {
            return this.above16;
        }

        public int getTotal() {
            return this.total;
        }
    }

    // Only the first histogram of the array is summed.
    public static Totals summarize(SparseIntArray[] passArray) {
        // A null array or a null first histogram gives all zeros.
        int t = 0;
        int above16 = 0;
        int above700 = 0;
        if (passArray != null && passArray[0] != null) {
            for (int i = 0; i < passArray[0].size(); i++) {
                int key = passArray[0].keyAt(i);
                int value = passArray[0].valueAt(i);
                t += value;
                if (key > 700) {
                    above700 += value;
                }
                if (key > 16) {
                    above16 += value;
                }
            }
        }
        return new Totals(t, above16, above700);
    }

}
