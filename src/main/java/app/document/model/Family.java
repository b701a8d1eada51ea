/*
 * Holds an immutable family record, fixed by the constructor, and derives from it an optional date
 * and a display name.
 */
package app.document.model;

import android.content.Context;

import java.util.Calendar;

import app.prefs.AppSettings;

public class Family {

    private final int order;
    private final String code;
    private final String name;
    private final String alias;
    private final float weight;
    private final long timestamp;
    private final int position;

    /**
     * Arguments arrive as code, name, weight, alias, order, position, timestamp, not in field
     * order. order and position are both int, so swapping them still compiles.
     */
    public Family(String code, String name, float weight, String alias, int order, int position, long timestamp) {
        this.order = order;
        this.code = code;
        this.name = name;
        this.alias = alias;
        this.weight = weight;
        this.timestamp = timestamp;
        this.position = position;
    }

    public int getOrder() {
        return order;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public Calendar getDate() {
        Calendar result = null;
        // A timestamp of 0 means no date and gives null; any other value gives a new Calendar in
        // the default time zone.
        if (timestamp != 0) {
            result = Calendar.getInstance();
            result.setTimeInMillis(timestamp);
        }
        return result;
    }

    public String getCode() {
        return code;
    }

    public String getDisplayName(Context context) {
        String result;
        AppSettings settings = AppSettings.getInstance(context);
        // The fallback depends on the name, not the alias. A null or empty name gives the
        // settings' family description, a space and the code.
        if((name == null)||(name.isEmpty())) {
            result = settings.getCompanyFamilyDesc() + ' ' + code;
        }
        else {
            result = name;
        }
        return result;
    }

    public float getWeight() {
        return weight;
    }

    public int getPosition() {
        return position;
    }
}
