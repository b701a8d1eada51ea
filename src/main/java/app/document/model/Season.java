package app.document.model;

import android.content.Context;

import es.brasalor.mobile.R;

/**
 * Immutable: all fields are final and set only in the constructor.
 */
public class Season {

    private final String name;
    private final String alias;
    private final float discount;
    private final long timestamp;

    public Season(String name, String alias, float discount, long timestamp) {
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

    /**
     * Unlike Family, the fallback depends on alias, not name. A null or empty alias gives the
     * localized label, a space and the name.
     */
    public String getDisplayName(Context context) {
        String result;
        if((alias == null)||(alias.isEmpty())) {
            result = context.getString(R.string.label_temporada) + ' ' + name;
        }
        else {
            result = alias;
        }
        return result;
    }
}
