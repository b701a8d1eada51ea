/*
 * Immutable contract record holding a period in epoch milliseconds, a group, a type, a count and a
 * float value. Order.getContract returns it through the database facade.
 */
package app.jobs;

public class MaintenanceContract {

	private final int id;
	private final int groupId;
	private final int type;
	private final int count;
	private final long start;
	private final long end;
	private final String id_data;
	private final String description;
	private final float id_value;

	public MaintenanceContract(final int id, final long start, final long end,
			final int groupId, final String id_data, final String description,
			final int type, final int count, final float id_value) {
		this.id = id;
		this.groupId = groupId;
		this.type = type;
		this.count = count;
		this.start = start;
		this.end = end;
		this.id_data = id_data;
		this.description = description;
		this.id_value = id_value;
	}

	public int getGroupId() {
		return groupId;
	}

	public float getId_value() {
		return id_value;
	}

	public int getCount() {
		return count;
	}

	public long getStartMillis() {
		return start;
	}

	public long getEndMillis() {
		return end;
	}

	public int getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public int getType() {
		return type;
	}

	public String getId_data() {
		return id_data;
	}

	/**
	 * Prefers a non-null, non-empty description and otherwise falls back to id_data. So a
	 * description of "" with id_data "X" prints X, and the result is null when both are null.
	 */
	@Override
	public String toString() {
		if (this.getDescription() != null && !this.getDescription().isEmpty()) {
			return this.getDescription();
		} else {
			return this.getId_data();
		}
	}
}
