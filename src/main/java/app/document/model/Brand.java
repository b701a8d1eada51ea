/*
 * Holds an immutable brand record of name, alias, discount and timestamp, and builds a display
 * label from the alias or from an app setting.
 */
package app.document.model;

import android.content.Context;

import app.prefs.AppSettings;

public class Brand {

    private final String name;
    private final String alias;
    private final float discount;
    private final long timestamp;

    public Brand(String name, String alias, float discount, long timestamp) {
        this.name = name;
        this.alias = alias;
        this.discount = discount;
        this.timestamp = timestamp;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public float getDiscount() {
        return discount;
    }

    public String getDisplayName(Context context) {
        String result;
        AppSettings settings = AppSettings.getInstance(context);
        // An empty alias counts as missing. The label is then the settings' brand description, a
        // space and the name; for example, description "X" and name "A1" give "X A1".
        if ((alias == null) || (alias.isEmpty())) {
            result = settings.getCompanyBrandDesc() + ' ' + name;
        } else {
            result = alias;
        }
        return result;
    }
}
