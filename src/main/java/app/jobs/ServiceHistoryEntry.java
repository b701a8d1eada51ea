/*
 * Immutable snapshot of one service entry with its status, priority, group, text fields, and a
 * start and end in epoch milliseconds. The only database-backed method is getEmployee, which
 * resolves best_source_id to an Employee through the facade. The other methods only read stored
 * fields.
 */
package app.jobs;

import java.util.Calendar;

import app.database.DatabaseFacade;

public class ServiceHistoryEntry {

	private final int id;
	private final int code;
	private final long start;
	private final int index;
	private final int status;
	private final String id_info;
	/**
	 * Holds an employee id; getEmployeeId and getEmployee both use it.
	 */
	private final int best_source_id;
	private final String title;
	private final String description;
	private final String notes;
	private final String location;
	private final String contact;
	private final int priority;
	private final int groupId;
	private final long end;
	private final String comment;

	public ServiceHistoryEntry(final int id, final int code, final long start,
			final int index, final int status, final String id_info,
			final int best_source_id, final String title, final String description,
			final String notes, final String location, final String contact,
			final int priority, final int groupId, final long end, final String comment) {
		this.id = id;
		this.code = code;
		this.start = start;
		this.index = index;
		this.status = status;
		this.id_info = id_info;
		this.best_source_id = best_source_id;
		this.title = title;
		this.description = description;
		this.notes = notes;
		this.location = location;
		this.contact = contact;
		this.priority = priority;
		this.groupId = groupId;
		this.end = end;
		this.comment = comment;
	}

	public int getCode() {
		return code;
	}

	public int getId() {
		return id;
	}

	public String getComment() {
		return comment;
	}

	public String getLocation() {
		return location;
	}

	public String getContact() {
		return contact;
	}

	/**
	 * Returns best_source_id. getEmployee loads the Employee with that id.
	 */
	public int getEmployeeId() {
		return best_source_id;
	}

    public Employee getEmployee(DatabaseFacade db)
    {
        return db.findEntry(this.best_source_id);
    }
	public long getEnd() {
		return end;
	}

	public int getGroupId() {
		return groupId;
	}

	/**
	 * Returns null when start is 0, else a new Calendar in the default time zone; for example,
	 * start = 60000 gives one minute after the epoch. end has no Calendar form, and getEnd returns
	 * its raw value, 0 included.
	 */
	public Calendar getStartDate() {
		Calendar cal = null;
		if (start != 0) {
			cal = Calendar.getInstance();
			cal.setTimeInMillis(start);
		}
		return cal;
	}

	public long getStart() {
		return start;
	}

	public int getPriority() {
		return priority;
	}

	public int getStatus() {
		return status;
	}

	public int getIndex() {
		return index;
	}

	public String getTitle() {
		return title;
	}

	public String getNotes() {
		return notes;
	}

	public String getDescription() {
		return description;
	}

	public String getId_info() {
		return id_info;
	}

    /**
     * Returns the entry's id, the same value as getId; no separate client id is stored.
     */
    public int getClientId() {
        return id;
    }
}
