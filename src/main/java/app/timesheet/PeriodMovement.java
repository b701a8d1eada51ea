/*
 * Represents one timestamped event in a period, identified by the period's fiscal year, channel
 * and number plus its own line, with a kind code and a latitude and longitude that can be set
 * afterwards. Period.computeWorkedMillis treats kinds 1 and 3 as interval starts and kind 2 as an
 * interval end.
 */
package app.timesheet;

import java.util.Calendar;

import app.database.DatabaseFacade;

public class PeriodMovement {

	private final int channel, number, fiscalYear, line;
	private final int kind;
	private long timeMillis;
	private double latitude, longitude;
	private final String label;

	public PeriodMovement(int fiscalYear, int channel, int number, int line, long timeMillis, int kind, String label,
			double latitude, double longitude) {
		this.fiscalYear = fiscalYear;
		this.channel = channel;
		this.number = number;
		this.line = line;
		this.kind = kind;
		this.timeMillis = timeMillis;
		this.label = label;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public int getChannel() {
		return channel;
	}

	public String getLabel() {
		return label;
	}

	public int getFiscalYear() {
		return fiscalYear;
	}

	/**
	 * Returns null when the stored time is 0, so callers that use the Calendar, such as
	 * Period.computeWorkedMillis, need a non-zero time.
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

    public int getLine() {
        return line;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getNumber() {
        return number;
    }
    
    /**
     * Looks up the period this movement belongs to, by its fiscal year, channel and number.
     */
    public Period findEntry(DatabaseFacade ctrlDatabase) {
		return ctrlDatabase.findLimited(fiscalYear, channel, number);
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
