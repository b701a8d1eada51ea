/*
 * Immutable link of an id to a reference id and an int value at a point in time stored as epoch
 * milliseconds.
 */
package app.jobs;

import java.util.Calendar;

public class OrderAssignment {
	private final int id;
	private final int referenceId;
	private final int id_value;
	private final long date;

	public OrderAssignment(final int id, final int referenceId, final long date,final int id_value) {
		this.id = id;
		this.referenceId = referenceId;
		this.id_value = id_value;
		this.date = date;
	}

	public int getId() {
		return id;
	}

	public int getId_value() {
		return id_value;
	}

	/**
	 * A date of 0 means unset and yields null; getStartMillis gives the raw value.
	 */
	public Calendar getDate() {
		if(date!=0)
		{
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(this.date);
			return cal;
		}
		return null;
	}

	public long getStartMillis() {
		return date;
	}

	public int getReferenceId() {
		return referenceId;
	}
}
