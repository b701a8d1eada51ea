package app.timesheet;

import android.content.Context;

import es.brasalor.mobile.R;

import java.util.Calendar;

public class PeriodMovementRow {

	private final int fiscalYear, startKind, endKind, number;
	private int startLine, endLine;
	private long startMillis, endMillis;
	private String startDescription, endDescription;

	/**
	 * Start and end kinds are -1 and the descriptions stay null here, so both label getters
	 * return "".
	 */
	public PeriodMovementRow(int fiscalYear, int number) {
		this.fiscalYear = fiscalYear;
		this.number = number;
		this.startKind = -1;
		this.endKind = -1;
	}

	public PeriodMovementRow(int fiscalYear, int number, int startLine, long startMillis, int startKind, String startDescription,
                  int endLine, int endKind, long endMillis, String endDescription) {
		this.fiscalYear = fiscalYear;
		this.number = number;
		this.startLine = startLine;
		this.startKind = startKind;
		this.startMillis = startMillis;
		this.startDescription = startDescription;
		this.endLine = endLine;
		this.endKind = endKind;
		this.endMillis = endMillis;
		this.endDescription = endDescription;
	}

	/**
	 * End kind defaults to 0, so getEndLabel returns the label_accion_detener string unless an end
	 * text is set.
	 */
	public PeriodMovementRow(int fiscalYear, int number, int startLine, long startMillis, int startKind, String startDescription) {
		this(fiscalYear, number, startLine, startMillis, startKind, startDescription, 0, 0, 0,
						null);
	}

	/**
	 * A non-empty end description wins. Otherwise end kinds 0 to 3 pick a resource string, and any
	 * other code gives "".
	 */
	public String getEndLabel(Context ctx) {
		if (endDescription == null || endDescription.isEmpty() != false) {
			switch (endKind) {
			case 0:
				return ctx.getString(R.string.label_accion_detener);
			case 1:
				return ctx.getString(R.string.label_accion_iniciar);
			case 2:
				return ctx.getString(R.string.label_accion_pausar);
			case 3:
				return ctx.getString(R.string.label_accion_reanudar);
			default:
				return "";
			}
		}
        return endDescription;
	}

	/**
	 * Same mapping as getEndLabel, but keyed on startKind and overridden by startDescription instead.
	 */
	public String getStartLabel(Context ctx) {
		if (startDescription == null || startDescription.isEmpty()) {
			switch (startKind) {
			case 0:
				return ctx.getString(R.string.label_accion_detener);
			case 1:
				return ctx.getString(R.string.label_accion_iniciar);
			case 2:
				return ctx.getString(R.string.label_accion_pausar);
			case 3:
				return ctx.getString(R.string.label_accion_reanudar);
			default:
				return "";
			}
		}
        return startDescription;
	}

    public int getFiscalYear() {
        return fiscalYear;
    }

    /**
     * Zero means unset and returns null. The shorter constructors leave both timestamps at zero.
     */
    public Calendar getEndTime() {
		Calendar cal = null;
		if (endMillis != 0) {
			cal = Calendar.getInstance();
			cal.setTimeInMillis(endMillis);
		}
		return cal;
	}
	
	public Calendar getStartTime() {
		Calendar cal = null;
		if (startMillis != 0) {
			cal = Calendar.getInstance();
			cal.setTimeInMillis(startMillis);
		}
		return cal;
	}

	public int getEndLine() {
		return endLine;
	}

	public int getNumber() {
		return number;
	}

	public int getEndKind() {
		return endKind;
	}

	public int getStartKind() {
		return startKind;
	}

}
