package app.model2;

import java.util.Calendar;

import app.database.DatabaseFacade;

/**
 * Mutable record. Order, status, group and code are fixed at construction; time, sequence, note,
 * amount, state, key and range can change later.
 */
public class Expense {

    private final int order;
    private final int status;
    private long timeMillis;
    private final int group;
    private final int code;
    private int sequence;
    private double amount;
    private String note;

    /** States of a record: saved on the device, sent to the server, closed. */
    public static final int STATE_SAVED = 0;
    public static final int STATE_UPLOADED = 1;
    public static final int STATE_CLOSED = 2;

    private int state;
    private String key;
    private int rangeStart;
    private int rangeEnd;

    /**
     * Same as the full constructor with the range set to 0 to 0.
     */
    public Expense(int order, int status, int sequence, long timeMillis, int group, int code, String key, String note, double amount, int state){
        this(order, status, sequence, timeMillis, group, code, key, note, amount, state, 0, 0);
    }


    public Expense(int order, int status, int sequence, long timeMillis, int group, int code, String key, String note, double amount, int state, int rangeStart, int rangeEnd) {
        this.order = order;
        this.status = status;
        this.sequence = sequence;
        this.timeMillis = timeMillis;
        this.group = group;
        this.code = code;
        this.key = key;
        this.note = note;
        this.amount = amount;
        this.state= state;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
    }

    public int getOrder() {
        return sequence;
    }

    public int getStatus() {
        return status;
    }

    public String getNote() {
        return note;
    }

    public int getType() {
        return order;
    }

    public int getCode() {
        return code;
    }

    public int getState() {
        return state;
    }

    // Sin fecha (timeMillis == 0) devuelve null
    public Calendar getDate() {
        Calendar date;
        if (timeMillis != 0) {
            // A new Calendar is built on each call, so callers can modify it without changing this
            // record.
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
        // String.valueOf turns a null key into "null", which becomes "NULL". For example, key
        // "ab", status 3 and sequence 7 give "AB37".
        return String.valueOf(getKey()).toUpperCase() + getStatus() + sequence;
    }

    public double getAmount() {
        return amount;
    }

    public int getRangeStart() {
        return rangeStart;
    }

    public int getRangeEnd() {
        return rangeEnd;
    }

    public int getGroup() {
        return group;
    }

    public String getKey() {
        return key;
    }

    /**
     * Returns null without querying db when the key is null.
     */
    public ExpenseType findLabel(DatabaseFacade db) {
        ExpenseType rank = null;
        if (key != null) {
            rank = db.findExpenseType(key);
        }
        return rank;
    }

    /**
     * Only state 1 counts as active. markClosed sets 2, so a closed record is never active.
     */
    public boolean isActive() {
        return state == 1;
    }

    // Setter
    public void setOrder(int order) {
        this.sequence = order;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void markClosed() {
        state = 2;
    }

    /** Fecha **/
    public void setDate(Calendar date) {
        // date must not be null. Only its instant is kept, not its time zone.
        timeMillis = date.getTimeInMillis();
    }

    /**
     * With no stored time, today's date from the clock is used; otherwise the stored day is kept.
     * Seconds and milliseconds are cleared. Calendar is lenient by default, so hour 25 rolls into
     * the next day.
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

    public void setRange(int start, int end) {
        rangeStart = start;
        rangeEnd = end;
    }

    public void setKey(String key) {
        this.key = key;
    }

}
