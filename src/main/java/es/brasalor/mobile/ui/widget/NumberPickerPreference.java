/*
 * A dialog preference for choosing a number from a stepped list. The constructor reads min, max,
 * default number, step and a wrap flag from XML, then builds the strings to display. After that it
 * reuses min and max as the first and last index into that list. The stored value is an index into
 * displayedValues, not the number itself. The getters expose the list, the index range and the
 * wrap flag.
 */
package es.brasalor.mobile.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import es.brasalor.mobile.R;

public class NumberPickerPreference extends DialogPreference {
    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberPickerPreference, 0, 0);

        // The indices follow the order of the styleable's entries: 0 is the default number, 1 max,
        // 2 min, 3 step and 4 the wrap flag. Without attributes this gives max 5, min 0 and step
        // 1.
        this.maxValue = a.getInt(1, 5);
        this.minValue = a.getInt(2, 0);
        final int number = a.getInt(0, 0);
        this.step = a.getInt(3, 1);
        this.wrapSelectorWheel = a.getBoolean(4, false);

        if (this.minValue != 0) {
            // For a nonzero min, the list runs upward from min in steps of step and has max/step -
            // (min/step - 1) entries. For min 5, max 20 and step 5 this is 4 - 0 = 4 entries: "5",
            // "10", "15" and "20".
            final int count = this.minValue / this.step - 1;
            int startPos = this.minValue;

            this.displayedValues = new String[(this.maxValue / this.step) - count];

            for (int i = 0; i < this.displayedValues.length; i++) {
                this.displayedValues[i] = String.valueOf(startPos);
                startPos += this.step;
            }
        } else {
            int position;
            // With min 0 there is one slot per step below maxValue, filled at index i / step; with
            // step 1 and max 5 this is "0" to "4".
            this.displayedValues = new String[(this.maxValue + this.step - 1) / this.step];

            for (int i = 0; i < this.maxValue; i += this.step) {
                position = i / this.step;
                if (position < this.displayedValues.length) {
                    this.displayedValues[i / this.step] = String.valueOf(i);
                }
            }
        }

        // From here on min and max are indices into displayedValues.
        this.minValue = 0;
        this.maxValue = this.displayedValues.length - 1;

        // Looks for the index whose number equals the default attribute. Every entry was built
        // with String.valueOf, so parseInt always succeeds. If nothing matches, defaultIndex keeps
        // its initial value of 15.
        for (int i = 0; i < this.displayedValues.length; i++) {
            if (Integer.parseInt(this.displayedValues[i]) == number) {
                this.defaultIndex = i;
                break;
            }
        }

        a.recycle();
    }

    public int getMaxValue() {
        return this.maxValue;
    }

    public int getMinValue() {
        return this.minValue;
    }

    public int getValue() {
        return this.value;
    }

    public String[] getDisplayedValues() {
        return this.displayedValues;
    }

    public boolean getWrapSelectorWheel() {
        return wrapSelectorWheel;
    }

    @Override
    public int getDialogLayoutResource() {
        return R.layout.pref_dialog_timepicker;
    }

    public void setValue(int value) {
        this.value = value;
        // The index is what gets persisted, so a stored value keeps its meaning only while the
        // list built from the attributes stays the same.
        persistInt(this.value);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, this.defaultIndex);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, the current value is the fallback if nothing was persisted; before any
        // setValue that value is zero.
        setValue(restorePersistedValue ? this.getPersistedInt(this.value) : (Integer) defaultValue);
    }

    private int defaultIndex = 15;
    private final String[] displayedValues;

    private int maxValue;
    private int minValue;
    private final int step;
    private final boolean wrapSelectorWheel;
    private int value;
}
