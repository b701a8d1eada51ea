/*
 * Models one work period of an employee, keyed by fiscal year, channel and number, with day, start
 * and end times, odometer readings and a state where 0 is inactive, 1 running and 2 paused. Its
 * movements are PeriodMovement rows in the database, and computeWorkedMillis replays them to total
 * the worked time, with kinds 1 and 3 opening an interval and kind 2 closing one. Time fields use
 * 0 for unset, and the Calendar getters then return null.
 */
package app.timesheet;

import java.util.Calendar;
import java.util.List;

import app.database.DatabaseFacade;
import app.jobs.Employee;

public class Period {
	
	private int number, state, serverFiscalYear, serverNumber, startKm, endKm;
	private long dayMillis, startMillis, endMillis;
	private int code;
	private String note;
	/**
	 * Identity fields are final, while number, state and times can change; number is part of the
	 * key in every database lookup here.
	 */
	private final int fiscalYear, channel, employeeId, salesRepId;

	/**
	 * Creates an inactive period with everything but its identity and day set to 0 or null.
	 */
	public Period(int fiscalYear, int channel, int salesRepId, int employeeId, long dayMillis) {
		this.fiscalYear = fiscalYear;
		this.channel = channel;
		this.salesRepId = salesRepId;
		this.employeeId = employeeId;
		this.dayMillis = dayMillis;
		this.number = 0;
		this.state = 0;
		this.startMillis = 0;
		this.endMillis = 0;
		this.code = 0;
		this.serverFiscalYear = 0;
		this.serverNumber = 0;
		this.startKm = 0;
		this.endKm = 0;
		this.note = null;
	}

	public void setEndMillis(long endMillis) {
		this.endMillis = endMillis;
	}

	public void setEndKm(int endKm) {
		this.endKm = endKm;
	}

	public void setStartKm(int startKm) {
		this.startKm = startKm;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public int getChannel() {
		return channel;
	}

	public int getCode() {
		return code;
	}

	public int getFiscalYear() {
		return fiscalYear;
	}

	public int getEmployeeId() {
		return employeeId;
	}
	
	public List<Employee> findRecords(DatabaseFacade ctrlDatabase) {
		return ctrlDatabase.listPeriodEmployees(getFiscalYear(), getChannel(), getNumber());
	}

    public int getState() {
        return state;
    }

    public Calendar getStartTime() {
		if (startMillis != 0) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(startMillis);
			return cal;
		}
		return null;
	}
	
	public Calendar getEndTime() {
		if (endMillis != 0) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(endMillis);
			return cal;
		}
		return null;
	}
	
    public long getEndMillis() {
        return endMillis;
    }

    public Calendar getDayTime() {
		if (dayMillis != 0) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(dayMillis);
			return cal;
		}
		return null;
	}

    public long getDayMillis() {
        return dayMillis;
    }

    public long getStartMillis() {
        return startMillis;
    }

    public int getEndKm() {
		return endKm;
	}

	public int getStartKm() {
		return startKm;
	}

	public int getNumber() {
		return number;
	}

    public String getNote() {
		return note;
	}

	public int getSalesRepId() {
		return salesRepId;
	}
	
	public int getServerFiscalYear() {
		return serverFiscalYear;
	}

    public int getServerNumber() {
        return serverNumber;
    }

    /**
     * Example: day 08:00, movements kind 1 at 09:00, kind 2 at 11:00, kind 3 at 12:00, running at
     * 13:30 gives 2 h closed plus 1.5 h open, 12,600,000 ms. Kind 0 matches no case and is
     * ignored.
     */
    public long computeWorkedMillis(DatabaseFacade ctrlDatabase) {
		long diffMillis = 0;
		List<PeriodMovement> buckets = ctrlDatabase.listPeriodMovements(getFiscalYear(), getChannel(), getNumber());
		// A closing movement seen before any opening one is measured from the period's day time.
		Calendar lastStart = getDayTime();
		int bucketType;

		for (int i = 0; i < buckets.size(); i++) {
			PeriodMovement bucket = buckets.get(i);
			bucketType = bucket.getKind();
			switch (bucketType) {
			case 1:
			case 3:
				lastStart = bucket.getCalendar();
				break;
			case 2:
				diffMillis += (bucket.getTimeMillis() - lastStart.getTimeInMillis());
				break;
			}
		}
		// While running, the open stretch counts from the last movement's time to now, with
		// milliseconds dropped.
		if (isRunning() && buckets.size() > 0) {
			Calendar now = Calendar.getInstance();
			now.set(Calendar.MILLISECOND, 0);
			Calendar last = buckets.get(buckets.size() - 1).getCalendar();
			diffMillis += (now.getTimeInMillis() - last.getTimeInMillis());
		}
		return diffMillis;
	}

	public PeriodMovement findLastEvent(DatabaseFacade ctrlDatabase) {
		return ctrlDatabase.getLastPeriodMovement(getFiscalYear(), getChannel(), getNumber());
	}
	
	public boolean isActive() {
		return state != 0;
	}
	
	public boolean isRunning() {
		return state == 1;
	}

	public boolean isPaused() {
		return state == 2;
	}
	
	public void setState(int state) {
		this.state = state;
	}

	/**
	 * Zeroes the milliseconds on the passed Calendar itself, so the caller's object changes too.
	 */
	public void setStartTime(Calendar startCal) {
		startCal.set(Calendar.MILLISECOND, 0);
		startMillis = startCal.getTimeInMillis();
	}

	/**
	 * Runs the basic constructor for identity and day, then overwrites each default with the
	 * stored values.
	 */
	public Period(int fiscalYear, int channel, int number, int code, int salesRepId, int employeeId, long startMillis,
					   long dayMillis, long endMillis, int state, int serverFiscalYear, int serverNumber, int startKm,
					   int endKm, String note) {
		this(fiscalYear, channel, salesRepId, employeeId, dayMillis);

		this.number = number;
		this.startMillis = startMillis;
		this.endMillis = endMillis;
		this.code = code;
		this.state = state;
		this.serverFiscalYear = serverFiscalYear;
		this.serverNumber = serverNumber;
		this.startKm = startKm;
		this.endKm = endKm;
		this.note = note;
	}
}
