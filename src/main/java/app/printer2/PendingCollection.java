/*
 * Extends the collection key with the data of a pending collection: counts, a label, start and end
 * times as epoch millis, a stored duration, several doubles, a format char, a mode char and an
 * enabled flag. Values come from the single constructor and are read back through getters, with
 * dates rebuilt as Calendar objects on demand.
 */
package app.printer2;

import java.util.Calendar;

/**
 * A collection still to be made (a row of COBROS_PENDIENTES) with its amounts and dates. Of these fields, only mode
 * and density can change after construction.
 */
public class PendingCollection extends CollectionRecord
{
    private final int copies;
    private final int pageCount;
    private final int quality;
    private final String label;

    /**
     * Epoch milliseconds; 0 stands for no date, and the matching getter then returns null.
     */
    private final long startTimeMillis;
    private final long endTimeMillis;
    private final char format;
    private double weight;
    private double density;
    private final double ratio;
    private char mode;
    private boolean enabled;

    /**
     * Stored as given by the constructor, not computed from the start and end times.
     */
    private final long durationMillis;

    public PendingCollection(int type, int status, int width, int height, char encoding, int speed, int copies, int pageCount, int quality, String label, long startTimeMillis, long endTimeMillis, char format, double weight, double density, double ratio, char mode, boolean enabled, long durationMillis) {
        super(type, status, width, height, encoding, speed);

        this.copies = copies;
        this.pageCount = pageCount;
        this.quality = quality;
        this.label = label;
        this.startTimeMillis = startTimeMillis;
        this.endTimeMillis = endTimeMillis;
        this.format = format;
        this.weight = weight;
        this.density = density;
        this.ratio = ratio;
        this.mode = mode;
        this.enabled = enabled;

        this.durationMillis = durationMillis;
    }


    public int getQuality() {
        return quality;
    }

    /**
     * Separate from the mode field of CompletedCollection; the two subclasses each keep their own.
     */
    public char getMode() {
        return mode;
    }

    public int getPageCount() {
        return pageCount;
    }


    /**
     * Returns a new Calendar on each call, or null when startTimeMillis is 0.
     */
    public Calendar getStartDate() {
        Calendar date = null;

        if (startTimeMillis != 0) {
            date = Calendar.getInstance();
            date.setTimeInMillis(startTimeMillis);
        }

        return date;
    }

    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    public long getDurationMillis() {
        return durationMillis;
    }

    /**
     * Same rule as getStartDate: an endTimeMillis of 0 gives null.
     */
    public Calendar getEndDate() {
        Calendar date = null;

        if (endTimeMillis != 0) {
            date = Calendar.getInstance();
            date.setTimeInMillis(endTimeMillis);
        }

        return date;
    }

    public long getEndTimeMillis() {
        return endTimeMillis;
    }

    public double getWeight() {
        return weight;
    }

    public double getDensity() {
        return density;
    }

    public double getRatio() {
        return ratio;
    }

    public String getLabel() {
        return label;
    }

    public int getCopies() {
        return copies;
    }

    public char getFormat() {
        return format;
    }

    public boolean isEnabled() {
        return enabled;
    }


    public void setMode(char mode) {
        this.mode = mode;
    }

    public void setDensity(double density) {
        this.density = density;
    }
}
