/*
 * Preference dialog that shows a NumberPicker. When the view is bound, it copies the labels,
 * range, wrap setting and current value from a NumberPickerPreference into the picker. On a
 * positive close, it writes the picked value back through that preference. The picker field is set
 * in onBindDialogView and read in onDialogClosed, so binding must happen first.
 */
package app.widget;

import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import es.brasalor.mobile.R;
import es.brasalor.mobile.ui.widget.NumberPickerPreference;

public class NumberPickerDialogFragment extends PreferenceDialogFragmentCompat {
    private NumberPicker numberPicker;

    public static NumberPickerDialogFragment newInstance(String key) {
        final NumberPickerDialogFragment fragment = new NumberPickerDialogFragment();

        final Bundle args = new Bundle(1);
        // The base dialog fragment finds its preference through the "key" argument, so the key
        // must be stored under that name.
        args.putString("key", key);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        numberPicker = (NumberPicker) view.findViewById(R.id.edit);

        // A layout without that id fails here at once, rather than with a null pointer on close.
        if (null == numberPicker) {
            throw new IllegalStateException("Dialog view must contain a NumberPicker with id 'edit'");
        }

        final DialogPreference dialogPreference = getPreference();
        // With any other preference type, the picker keeps its own defaults.
        if (dialogPreference instanceof NumberPickerPreference) {
            final NumberPickerPreference numberPickerPreference = (NumberPickerPreference) dialogPreference;

            final String[] displayedValues = numberPickerPreference.getDisplayedValues();
            numberPicker.setDisplayedValues(displayedValues);

            final int maxValue = numberPickerPreference.getMaxValue();
            numberPicker.setMaxValue(maxValue);

            final int minValue = numberPickerPreference.getMinValue();
            numberPicker.setMinValue(minValue);

            final boolean wrapSelectorWheel = numberPickerPreference.getWrapSelectorWheel();
            numberPicker.setWrapSelectorWheel(wrapSelectorWheel);

            // The value is set last, so it is applied within the range set just above.
            final int value = numberPickerPreference.getValue();
            numberPicker.setValue(value);
        }
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // Clearing focus commits any number still being typed into the picker before the value
            // is read.
            numberPicker.clearFocus();

            final int newValue = numberPicker.getValue();

            final DialogPreference dialogPreference = getPreference();

            if (dialogPreference instanceof NumberPickerPreference) {
                final NumberPickerPreference numberPickerPreference = (NumberPickerPreference) dialogPreference;
                // The new value is stored only when the change listener accepts it.
                if (numberPickerPreference.callChangeListener(newValue)) {
                    numberPickerPreference.setValue(newValue);
                }
            }
        }
    }

}
