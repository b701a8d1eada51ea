/*
 * Holds one log record (epoch-millisecond timestamp, severity, tag, title, details and message)
 * that LogReporter creates when writing entries and reads back when formatting the uploaded log
 * file.
 */
package app.log;

import java.util.Calendar;

public class LogEntry {

	private int severity, logType;
	private String tag, title, details, message;
	private long timeMillis;

	/**
	 * Delegates the shared fields to the five-argument constructor, then adds severity and tag,
	 * which the other two constructors leave at 0 and null.
	 */
	public LogEntry(int tipoLog, long time, int severity, String tag, String title, String details, String message) {
		this(tipoLog, time, title, details, message);
		this.severity = severity;
		this.tag = tag;
	}

    public int getSeverity() {
        return severity;
    }

    public String getTag() {
        return tag;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Builds a fresh Calendar in the default time zone on each call, so callers may change it
     * without touching the entry.
     */
    public Calendar getDate() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timeMillis);
		return cal;
	}

    public long getTimeMillis() {
        return timeMillis;
    }

    public String getTitle() {
        return title;
    }

    public String getDetails() {
        return details;
    }

    public void setSeverity(int severity) {
		this.severity = severity;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public LogEntry(int tipoLog, long time, String title, String details, String message) {
		this.logType = tipoLog;
		this.timeMillis = time;
		this.title = title;
		this.details = details;
		this.message = message;
	}
	
	public LogEntry(Calendar time, String title, String details, String message) {
		this.logType = 0;
		this.timeMillis = time.getTimeInMillis();
		this.title = title;
		this.details = details;
		this.message = message;
	}
}
