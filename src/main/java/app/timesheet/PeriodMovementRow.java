package app.timesheet;

import android.content.Context;

import es.brasalor.mobile.R;

import java.util.Calendar;

public class PeriodMovementRow {

	private final int actionId, kind, actionCode, sessionId;
	private int order, minutes;
	private long startMillis, endMillis;
	private String customLabel, customText;

	/**
	 * Kind and action code are -1 and the custom fields stay null here, so both label getters
	 * return "".
	 */
	public PeriodMovementRow(int actionId, int sessionId) {
		this.actionId = actionId;
		this.sessionId = sessionId;
		this.kind = -1;
		this.actionCode = -1;
	}

	public PeriodMovementRow(int actionId, int sessionId, int order, long startMillis, int kind, String customLabel,
                  int minutes, int actionCode, long endMillis, String customText) {
		this.actionId = actionId;
		this.sessionId = sessionId;
		this.order = order;
		this.kind = kind;
		this.startMillis = startMillis;
		this.customLabel = customLabel;
		this.minutes = minutes;
		this.actionCode = actionCode;
		this.endMillis = endMillis;
		this.customText = customText;
	}

	/**
	 * Action code defaults to 0, so getLabel returns the label_accion_detener string unless custom
	 * text is set.
	 */
	public PeriodMovementRow(int actionId, int sessionId, int order, long startMillis, int kind, String customLabel) {
		this(actionId, sessionId, order, startMillis, kind, customLabel, 0, 0, 0,
						null);
	}

	/**
	 * Non-empty custom text wins. Otherwise action codes 0 to 3 pick a resource string, and any
	 * other code gives "".
	 */
	public String getLabel(Context ctx) {
		if (customText == null || customText.isEmpty() != false) {
			switch (actionCode) {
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
        return customText;
	}

	/**
	 * Same mapping as getLabel, but keyed on kind and overridden by customLabel instead.
	 */
	public String getDescription(Context ctx) {
		if (customLabel == null || customLabel.isEmpty()) {
			switch (kind) {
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
        return customLabel;
	}

    public int getActionId() {
        return actionId;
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

	public int getMinutes() {
		return minutes;
	}

	public int getSessionId() {
		return sessionId;
	}

	public int getActionCode() {
		return actionCode;
	}

	public int getKind() {
		return kind;
	}

}
