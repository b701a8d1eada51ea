package app.timesheet;

import java.util.Calendar;

import app.database.DatabaseFacade;

/**
 * One timed event of a session. Only the coordinates can change after construction.
 */
public class PeriodMovement {

	private final int sessionId, projectId, workerId, orderId;
	private final int kind;
	private long timeMillis;
	private double latitude, longitude;
	private final String label;

	public PeriodMovement(int workerId, int sessionId, int projectId, int orderId, long timeMillis, int kind, String label,
			double latitude, double longitude) {
		this.workerId = workerId;
		this.sessionId = sessionId;
		this.projectId = projectId;
		this.orderId = orderId;
		this.kind = kind;
		this.timeMillis = timeMillis;
		this.label = label;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public int getSessionId() {
		return sessionId;
	}

	public String getLabel() {
		return label;
	}

	public int getWorkerId() {
		return workerId;
	}

	/**
	 * Returns null for a zero timestamp. computeWorkedMillis dereferences this result, so events
	 * passed to it need a nonzero time.
	 */
	public Calendar getCalendar() {
		Calendar cal = null;
		if (timeMillis != 0) {
			cal = Calendar.getInstance();
			cal.setTimeInMillis(timeMillis);
		}
		return cal;
	}

    public long getTimeMillis() {
        return timeMillis;
    }

    public double getLatitude() {
        return latitude;
    }

    public int getOrderId() {
        return orderId;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getProjectId() {
        return projectId;
    }
    
    /**
     * The lookup takes worker, session and project in that order, which differs from this class's
     * constructor.
     */
    public Period findEntry(DatabaseFacade ctrlDatabase) {
		return ctrlDatabase.findLimited(workerId, sessionId, projectId);
	}

	public int getKind() {
		return kind;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
