/*
 * Holds a MaterialTimePicker set to the 24-hour clock and forwards its results to a listener,
 * tagged with a string chosen by the caller. The constructor builds the picker and registers the
 * positive-button and dismiss callbacks. The caller shows the picker obtained from getPicker.
 * setListener may be called at any point before a callback fires, because each callback reads the
 * listener field only when it runs.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;

public class TimePickerFragment extends DialogFragment {

    public interface TimePickerListener {
        void onTimeSelected(String tag, int hour, int minute, Bundle bundle);
        void onDismissed(String tag);
    }

    private TimePickerListener listener;
    private final MaterialTimePicker picker;

    /**
     * The bundle is not read here; it is handed back untouched together with the selected hour and
     * minute.
     */
    public TimePickerFragment(String titulo, int hour, int minute, final Bundle bundle, String tag) {
        MaterialTimePicker.Builder builder = new MaterialTimePicker.Builder();

        if (titulo != null) {
            builder.setTitleText(titulo);
        }
        builder.setHour(hour);
        builder.setMinute(minute);
        builder.setTimeFormat(TimeFormat.CLOCK_24H);

        this.picker = builder.build();

        this.picker.addOnPositiveButtonClickListener(v -> this.onPositiveClick(tag, bundle, v));
        this.picker.addOnDismissListener(dialogInterface -> this.onDismissed(tag, dialogInterface));
        // Back presses and outside taps do not close the picker, so only its own buttons do.
        this.picker.setCancelable(false);
    }

    private void onPositiveClick(String tag, Bundle bundle, View v) {
        if (this.listener != null) {
            // Hour and minute are read from the picker at click time, so they reflect the user's
            // choice rather than the constructor's initial values.
            listener.onTimeSelected(tag, picker.getHour(), picker.getMinute(), bundle);
        }
    }

    private void onDismissed(String tag, DialogInterface dialogInterface) {
        if (listener != null) {
            listener.onDismissed(tag);
        }
    }

    public MaterialTimePicker getPicker() {
        return picker;
    }

    public void setListener(TimePickerListener listener) {
        this.listener = listener;
    }
}
