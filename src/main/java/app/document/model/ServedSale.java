/*
 * Holds an immutable record of one sale line with its score, weight, ordinal and summary
 * statistics, and resolves related objects by typeId through DatabaseFacade. The date is kept as
 * epoch milliseconds and turned into a Calendar only on request.
 */
package app.document.model;

import java.util.Calendar;

import app.database.DatabaseFacade;

public class ServedSale {

    private final int periodId;
    private final int courseId;
    private final String code;
    private final long dateMillis;
    private final float score;
    private final float weight;
    private final String title;
    private final int ordinal;
    private final float minimum;
    private final float maximum;
    private final float average;
    private final float deviation;
    private final long timestamp;
    private final int typeId;
    private final float median;
    private final String note;

    /**
     * Statistics arrive as average, minimum, median, deviation, maximum. That order differs from
     * the field declarations and from PendingSale, and all are float, so a swap still compiles.
     */
    public ServedSale(int periodId, int courseId, long dateMillis, int typeId, String code, int ordinal, String title, float score, float weight, float average, float minimum, float median, float deviation, float maximum, long timestamp, String note) {
        // Each assignment is by parameter name, so each statistic lands in the field its parameter
        // is named after, whatever position it takes in the argument list.
        this.periodId = periodId;
        this.courseId = courseId;
        this.code = code;
        this.dateMillis = dateMillis;
        this.score = score;
        this.weight = weight;
        this.title = title;
        this.ordinal = ordinal;
        this.minimum = minimum;
        this.maximum = maximum;
        this.average = average;
        this.deviation = deviation;
        this.timestamp = timestamp;
        this.typeId = typeId;
        this.median = median;
        this.note = note;
    }

    /**
     * Looks up by typeId, not by courseId or periodId, and queries even when typeId is 0.
     */
    public Article loadType(DatabaseFacade database) {
        return database.findCategory(typeId);
    }

    public int getTypeId() {
        return typeId;
    }

    public int getPeriodId() {
        return periodId;
    }

    public int getCourseId() {
        return courseId;
    }

    public float getScore() {
        return score;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns null without a query when code is null. Otherwise the match is keyed by typeId and
     * code, the same way ArticleLine keys on parentId and section.
     */
    public ArticleColor loadDetail(DatabaseFacade database) {
        ArticleColor result = null;
        if (code != null) {
            result = database.getMatch(typeId, code);
        }
        return result;
    }

    public String getTitle() {
        return title;
    }

    public float getAverage() {
        return average;
    }

    public float getDeviation() {
        return deviation;
    }

    public float getMaximum() {
        return maximum;
    }

    public float getMinimum() {
        return minimum;
    }

    /**
     * A dateMillis of 0 gives null. Any other value yields a new Calendar in the default time zone
     * on each call.
     */
    public Calendar getDate() {
        Calendar result = null;
        if (dateMillis != 0) {
            result = Calendar.getInstance();
            result.setTimeInMillis(dateMillis);
        }
        return result;
    }

    /**
     * timestamp is separate from dateMillis and is returned raw, without getDate's rule that maps
     * 0 to null.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public String getNote() {
        return note;
    }

    public float getWeight() {
        return weight;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public float getMedian() {
        return median;
    }
}
