/*
 * Carries one representative's data, set once by the constructor and never changed, since there
 * are no setters. Plain getters return each field, and a second set of alias getters returns the
 * same fields under other names. getTarget derives a daily figure from the twelve monthly
 * objectives and the month of a Calendar date.
 */
package app.document.model;

import app.util.DateUtils;

import java.util.Calendar;

/**
 * A sales representative (REPRESENTANTES row), as SalesRepDao reads it.
 */
public class SalesRep {

    private int code;
    private String name;
    private int channel;
    private int tariff;
    private double totalCommission;
    private double totalSales;
    private double baseSalary;
    /**
     * getTarget reads objectiveM1 to objectiveM12 by Calendar.MONTH, so objectiveM1 belongs to
     * January (month 0) and objectiveM12 to December (month 11).
     */
    private double objectiveM1;
    private double objectiveM2;
    private double objectiveM3;
    private double objectiveM4;
    private double objectiveM5;
    private double objectiveM6;
    private double objectiveM7;
    private double objectiveM8;
    private double objectiveM9;
    private double objectiveM10;
    private double objectiveM11;
    private double objectiveM12;
    /**
     * getObjective returns this field, so getObjective gives the minimum sales figure and not one
     * of the monthly objectives.
     */
    private double minimumSales;
    /**
     * warehouse is also returned as the origin warehouse, and centralWarehouse as the destination
     * warehouse.
     */
    private int warehouse;
    private int centralWarehouse;
    private long ts;

    /**
     * Arguments are positional and most are double, so two swapped values, such as two monthly
     * objectives, still compile.
     */
    public SalesRep(int code, String name, int channel, int tariff, double totalCommission, double totalSales, double baseSalary, double objectiveM1, double objectiveM2, double objectiveM3, double objectiveM4, double objectiveM5, double objectiveM6, double objectiveM7, double objectiveM8, double objectiveM9, double objectiveM10, double objectiveM11, double objectiveM12, double minimumSales, int warehouse, int centralWarehouse, long ts) {
        this.code = code;
        this.name = name;
        this.channel = channel;
        this.tariff = tariff;
        this.totalCommission = totalCommission;
        this.totalSales = totalSales;
        this.baseSalary = baseSalary;
        this.objectiveM1 = objectiveM1;
        this.objectiveM2 = objectiveM2;
        this.objectiveM3 = objectiveM3;
        this.objectiveM4 = objectiveM4;
        this.objectiveM5 = objectiveM5;
        this.objectiveM6 = objectiveM6;
        this.objectiveM7 = objectiveM7;
        this.objectiveM8 = objectiveM8;
        this.objectiveM9 = objectiveM9;
        this.objectiveM10 = objectiveM10;
        this.objectiveM11 = objectiveM11;
        this.objectiveM12 = objectiveM12;
        this.minimumSales = minimumSales;
        this.warehouse = warehouse;
        this.centralWarehouse = centralWarehouse;
        this.ts = ts;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public int getChannel() {
        return channel;
    }

    public int getTariff() {
        return tariff;
    }

    public double getTotalCommission() {
        return totalCommission;
    }

    public double getTotalSales() {
        return totalSales;
    }

    public double getBaseSalary() {
        return baseSalary;
    }

    public double getObjectiveM1() {
        return objectiveM1;
    }

    public double getObjectiveM2() {
        return objectiveM2;
    }

    public double getObjectiveM3() {
        return objectiveM3;
    }

    public double getObjectiveM4() {
        return objectiveM4;
    }

    public double getObjectiveM5() {
        return objectiveM5;
    }

    public double getObjectiveM6() {
        return objectiveM6;
    }

    public double getObjectiveM7() {
        return objectiveM7;
    }

    public double getObjectiveM8() {
        return objectiveM8;
    }

    public double getObjectiveM9() {
        return objectiveM9;
    }

    public double getObjectiveM10() {
        return objectiveM10;
    }

    public double getObjectiveM11() {
        return objectiveM11;
    }

    public double getObjectiveM12() {
        return objectiveM12;
    }

    public double getMinimumSales() {
        return minimumSales;
    }

    public int getWarehouse() {
        return warehouse;
    }

    public int getCentralWarehouse() {
        return centralWarehouse;
    }

    public long getTs() {
        return ts;
    }

    /**
     * From here down to getObjective, each getter is an alias that returns a field already exposed
     * above under another name.
     */
    public int getId() {
        return code;
    }

    public double getCommission() {
        return totalCommission;
    }

    public double getSales() {
        return totalSales;
    }

    public double getSalary() {
        return baseSalary;
    }

    public int getTariffId() {
        return tariff;
    }

    public int getOriginWarehouse() {
        return warehouse;
    }

    public int getDestinationWarehouse() {
        return centralWarehouse;
    }

    public double getObjective() {
        return minimumSales;
    }

    /**
     * The daily target on the given date: the objective of its month spread over that month's
     * business days.
     */
    public double getTarget(Calendar date) {
        // The array must stay in order M1 through M12 because it is indexed by Calendar.MONTH,
        // which runs from 0 for January to 11 for December.
        double[] objectives = {objectiveM1, objectiveM2, objectiveM3, objectiveM4, objectiveM5, objectiveM6,
                objectiveM7, objectiveM8, objectiveM9, objectiveM10, objectiveM11, objectiveM12};
        // The clones are changed instead of date, so the caller's Calendar keeps its day.
        Calendar first = (Calendar) date.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        Calendar last = (Calendar) date.clone();
        // getActualMaximum gives the real length of date's month, for example 28 or 29 for
        // February depending on the year.
        last.set(Calendar.DAY_OF_MONTH, date.getActualMaximum(Calendar.DAY_OF_MONTH));
        int days = DateUtils.countBusinessDaysBetween(first, last);
        // A month with no business days gives 0 rather than a division by zero. Example: a March
        // objective of 2200 over 22 business days gives 2200 / 22 = 100, and every day of that
        // month gets the same value.
        return days > 0 ? objectives[date.get(Calendar.MONTH)] / days : 0;
    }
}
