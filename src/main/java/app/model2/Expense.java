/*
 * Holds one expense entry in memory: four identifying numbers, a time in epoch milliseconds, a
 * type code, a note, an amount, a state and a two-number period. A time of 0 stands for no date,
 * and getDate and setTime convert through Calendar in the default time zone. The state changes
 * through setState or markClosed, and isActive checks it against the uploaded value. findLabel
 * resolves the type code to an ExpenseType through DatabaseFacade, and buildKey joins type,
 * channel and autonum into one string.
 */
package app.model2;

import java.util.Calendar;

import app.database.DatabaseFacade;

/**
 * Mutable record. Year, channel, representative and employee are fixed at construction; time, autonum, description,
 * amount, state, type and range can change later.
 */
public class Expense {

    private final int year;
    private final int channel;
    /**
     * Epoch milliseconds. 0 means no date is set, which getDate reports as null and setTime treats
     * as today.
     */
    private long timeMillis;
    private final int representative;
    private final int employee;
    private int autonum;
    private double amount;
    private String description;

    /** States of a record: saved on the device, sent to the server, closed. */
    public static final int STATE_SAVED = 0;
    public static final int STATE_UPLOADED = 1;
    public static final int STATE_CLOSED = 2;

    private int state;
    private String type;
    /**
     * Set by the constructor or setRange, and read back by getRangeStart and getRangeEnd. Both are
     * 0 when the shorter constructor is used.
     */
    private int periodYear;
    private int periodNumber;

    /**
     * Delegates to the full constructor with both period values set to 0.
     */
    public Expense(int year, int channel, int autonum, long timeMillis, int representative, int employee, String type, String description, double amount, int state){
        this(year, channel, autonum, timeMillis, representative, employee, type, description, amount, state, 0, 0);
    }


    public Expense(int year, int channel, int autonum, long timeMillis, int representative, int employee, String type, String description, double amount, int state, int periodYear, int periodNumber) {
        this.year = year;
        this.channel = channel;
        this.autonum = autonum;
        this.timeMillis = timeMillis;
        this.representative = representative;
        this.employee = employee;
        this.type = type;
        this.description = description;
        this.amount = amount;
        this.state= state;
        this.periodYear = periodYear;
        this.periodNumber = periodNumber;
    }

    public int getOrder() {
        return autonum;
    }

    public int getStatus() {
        return channel;
    }

    public String getNote() {
        return description;
    }

    public int getType() {
        return year;
    }

    public int getCode() {
        return employee;
    }

    public int getState() {
        return state;
    }

    // Sin fecha (timeMillis == 0) devuelve null
    public Calendar getDate() {
        Calendar date;
        if (timeMillis != 0) {
            date = Calendar.getInstance();
            date.setTimeInMillis(timeMillis);
        } else {
            date = null;
        }
        return date;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public String buildKey() {
        // String.valueOf turns a null type into "null", which becomes "NULL". For example, type
        // "ab", channel 3 and autonum 7 give "AB37".
        return String.valueOf(getKey()).toUpperCase() + getStatus() + autonum;
    }

    public double getAmount() {
        return amount;
    }

    public int getRangeStart() {
        return periodYear;
    }

    public int getRangeEnd() {
        return periodNumber;
    }

    public int getGroup() {
        return representative;
    }

    public String getKey() {
        return type;
    }

    /**
     * Returns null without querying db when the type is null.
     */
    public ExpenseType findLabel(DatabaseFacade db) {
        ExpenseType rank = null;
        if (type != null) {
            rank = db.findExpenseType(type);
        }
        return rank;
    }

    /**
     * True only for state 1, the value of STATE_UPLOADED. Saved and closed records give false.
     */
    public boolean isActive() {
        return state == 1;
    }

    // Setter
    public void setOrder(int autonum) {
        this.autonum = autonum;
    }

    public void setNote(String description) {
        this.description = description;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Writes 2, the value of STATE_CLOSED, whatever the previous state was.
     */
    public void markClosed() {
        state = 2;
    }

    /** Fecha **/
    public void setDate(Calendar date) {
        // The Calendar must not be null. Only its instant is kept, so later changes to that
        // Calendar don't affect this record.
        timeMillis = date.getTimeInMillis();
    }

    /**
     * Keeps the stored day, or today when no date is set, and replaces the time of day with
     * hour:minute:00.000. For example, a stored 14:27:51 with hour 9 and minute 5 becomes
     * 09:05:00.000 on the same day. Calendar is lenient by default, so hour 24 rolls over into the
     * next day.
     */
    public void setTime(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        if (timeMillis != 0) {
            calendar.setTimeInMillis(timeMillis);
        }
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        timeMillis = calendar.getTimeInMillis();
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    /**
     * start goes to periodYear and end goes to periodNumber. Nothing checks their order.
     */
    public void setRange(int start, int end) {
        periodYear = start;
        periodNumber = end;
    }

    public void setKey(String type) {
        this.type = type;
    }

}
