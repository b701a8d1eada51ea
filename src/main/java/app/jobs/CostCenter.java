/*
 * Immutable record of a cost center, built either from the full seventeen-argument constructor or
 * from a short one that keeps only id, code and description. Dates are stored as epoch
 * milliseconds. The Calendar getters treat a stored 0 as no date and return null instead of a
 * Calendar at the epoch. Order.getCostCenter hands out instances of it through the database
 * facade.
 */
package app.jobs;

import java.util.Calendar;

public class CostCenter {

	private final int id;
	private final int parentId;
	private final int type;
	private final int index;
	/**
	 * Four string fields declared together. Any of them may be null, and the short constructor
	 * always leaves title and detail null.
	 */
	private final String code, title, description, detail;
	private final long start;
	private final long end;
	private final long plannedEndDate;
	private final long closingDate;
	private final String id_data;
	private final String reference;
	private final String comment;
	private final String observations;
	private final String result;

	public CostCenter(final int id, final String code, final int parentId, final String title,
			final String description, final String detail, final int index,
			final long start, final long end, final long plannedEndDate,
			final long closingDate, final int type, final String id_data,
			final String reference, final String comment, final String observations,
			final String result) {
		this.id = id;
		this.parentId = parentId;
		this.index = index;
		this.type = type;
		this.code = code;
		this.title = title;
		this.description = description;
		this.detail = detail;
		this.start = start;
		this.end = end;
		this.plannedEndDate = plannedEndDate;
		this.closingDate = closingDate;
		this.id_data = id_data;
		this.reference = reference;
		this.comment = comment;
		this.observations = observations;
		this.result = result;
	}

	public int getIndex() {
		return index;
	}

	public int getId() {
		return id;
	}

	public int getParentId() {
		return parentId;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getDetail() {
		return detail;
	}

	public String getReference() {
		return reference;
	}

	/**
	 * Returns a new Calendar in the default time zone set to end, or null when end is 0. For
	 * example, end = 86400000 yields one day after the epoch, while end = 0 yields null.
	 */
	public Calendar getEndDate() {
		Calendar endDate = Calendar.getInstance();
		if (end != 0) {
			endDate.setTimeInMillis(end);
		} else {
			endDate = null;
		}
		return endDate;
	}
	
	public long getEndMillis() {
		return end;
	}

	public Calendar getStartDate() {
		Calendar startDate = Calendar.getInstance();
		if (start != 0) {
			startDate.setTimeInMillis(start);
		} else {
			startDate = null;
		}
		return startDate;
	}

	public long getStartMillis() {
		return start;
	}
	/**
	 * The planned end is exposed only as raw milliseconds, with no Calendar form, so callers must
	 * treat 0 themselves.
	 */
	public long getPlannedEndDate() {
		return plannedEndDate;
	}

	public long getClosingDate() {
		return closingDate;
	}

	/**
	 * Same rule as getEndDate, applied to closingDate: 0 gives null, any other value gives a new
	 * Calendar at that instant.
	 */
	public Calendar getClosedDate() {
		Calendar closedDate = Calendar.getInstance();
		if (closingDate != 0) {
			closedDate.setTimeInMillis(closingDate);
		} else {
			closedDate = null;
		}
		return closedDate;
	}

	public int getType() {
		return type;
	}

	public String getComment() {
		return comment;
	}

	public String getObservations() {
		return observations;
	}

	public String getCode() {
		return code;
	}

	public String getId_data() {
		return id_data;
	}

	public String getResult() {
		return result;
	}

	/**
	 * Short form: every numeric field and date is 0 and every other string is null, so
	 * getStartDate, getEndDate and getClosedDate all return null.
	 */
	public CostCenter(final int id, final String code, final String description) {
		this.id = id;
		this.parentId = 0;
		this.index = 0;
		this.type = 0;
		this.code = code;
		this.title = null;
		this.description = description;
		this.detail = null;
		this.start = 0;
		this.end = 0;
		this.plannedEndDate = 0;
		this.closingDate = 0;
		this.id_data = null;
		this.reference = null;
		this.comment = null;
		this.observations = null;
		this.result = null;
	}
}
