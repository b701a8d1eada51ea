/*
 * Holds one pending sale row and resolves two related objects through DatabaseFacade: the Article
 * found by typeId and the ArticleColor matched by typeId and label. All values are fixed at
 * construction. The start and update times can also be read as Calendar values, where 0 stands for
 * no date. Each loader queries again on every call.
 */
package app.document.model;

import java.util.Calendar;

import app.database.DatabaseFacade;

/**
 * Immutable. Unlike ServedSale, the detail lookup uses label rather than code.
 */
public class PendingSale {

    private final int periodId;
    private final int courseId;
    private final String code;
    private final String label;
    private final long startMillis;
    private final long endMillis;
    private final int typeId;
    private final float score;
    private final float weight;

    private final float range;
    private final float maximum;
    private final float median;
    private final float minimum;
    private final float average;
    private final float deviation;
    private final long updatedMillis;
    private final int ordinal;
    private final float factor;

    /**
     * Values arrive in the column order of VENTAS_PENDIENTES (PEDIDO, ARTICULO, COLOR, TALLA, ...,
     * DTO2), the order that the restore and PendingSaleDao pass, with updatedMillis last.
     */
    public PendingSale(int periodId, int courseId, String label, int typeId, String code, int ordinal, long startMillis, long endMillis, float score, float minimum, float maximum, float average, float deviation, float weight, float median, float range, float factor, long updatedMillis) {
        // Fields are assigned by name, not by argument position. For example, the third argument
        // goes to label and the fifth to code. The nine float arguments run score, minimum,
        // maximum, average, deviation, weight, median, range, factor, so any two of them swapped
        // still compiles.
        this.periodId = periodId;
        this.courseId = courseId;
        this.code = code;
        this.label = label;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.typeId = typeId;
        this.score = score;
        this.weight = weight;
        this.range = range;
        this.maximum = maximum;
        this.median = median;
        this.minimum = minimum;
        this.average = average;
        this.deviation = deviation;
        this.updatedMillis = updatedMillis;
        this.ordinal = ordinal;
        this.factor = factor;
    }

    /**
     * Resolves typeId through findCategory, the same lookup Lot.loadArticle uses for its article
     * id.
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
     * A null label returns null without a query.
     */
    public ArticleColor loadDetail(DatabaseFacade database) {
        ArticleColor result = null;
        if (label != null) {
            // The match uses typeId with the label; code plays no part in it.
            result = database.getMatch(typeId, label);
        }
        return result;
    }

    public float getDeviation() {
        return deviation;
    }

    public float getRange() {
        return range;
    }

    public float getFactor() {
        return factor;
    }

    public float getWeight() {
        return weight;
    }

    /**
     * A start of 0 yields null. The end time has only the raw millisecond getter.
     */
    public Calendar getStartDate() {
        Calendar result = null;
        // For example, a startMillis of 0 returns null. Any other value, including a negative one
        // before the epoch, yields a Calendar at that instant in the default time zone.
        if (startMillis != 0) {
            result = Calendar.getInstance();
            result.setTimeInMillis(startMillis);
        }
        return result;
    }

    public long getEndMillis() {
        return endMillis;
    }

    public long getStartMillis() {
        return startMillis;
    }

    /**
     * An update time of 0 yields null.
     */
    public Calendar getUpdatedDate() {
        Calendar result = null;
        if (updatedMillis != 0) {
            result = Calendar.getInstance();
            result.setTimeInMillis(updatedMillis);
        }
        return result;
    }

    public long getUpdatedMillis() {
        return updatedMillis;
    }

    public String getLabel() {
        return label;
    }

    public float getMaximum() {
        return maximum;
    }

    /**
     * The average is exposed as getAverageValue, not getAverage.
     */
    public float getAverageValue() {
        return average;
    }

    public float getMinimum() {
        return minimum;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public float getMedian() {
        return median;
    }
}
