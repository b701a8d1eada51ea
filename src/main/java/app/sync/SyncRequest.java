package app.sync;

import java.util.Calendar;

/**
 * One movement of the sync queue (table MOVIMIENTOS): its day and number, the table it touches,
 * the time it was queued, up to eight key references and the action. Local movements are sent to
 * the server; requests built with a null date name one server record to fetch.
 */
public class SyncRequest {
    private final Calendar date;
    private final int number;
    private final String table;
    private final Calendar time;
    private final String[] references;
    private final String action;

    public SyncRequest(Calendar date, int number, String table, Calendar time, String r1, String r2, String r3, String r4,
                       String r5, String r6, String r7, String r8, String action) {
        this.date = date;
        this.number = number;
        this.table = table;
        this.time = time;
        this.references = new String[] {r1, r2, r3, r4, r5, r6, r7, r8};
        this.action = action;
    }

    public SyncRequest(Calendar date, int number, String table, Calendar time, String r1, String r2, String r3, String r4, String action) {
        this(date, number, table, time, r1, r2, r3, r4, null, null, null, null, action);
    }

    public Calendar getDate() {
        return date;
    }

    public int getNumber() {
        return number;
    }

    public String getTable() {
        return table;
    }

    public Calendar getTime() {
        return time;
    }

    /** Reference 1 to 8, null where none was queued. */
    public String getReference(int index) {
        return references[index - 1];
    }

    public String getAction() {
        return action;
    }
}
