package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.timepicker.MaterialTimePicker;

/**
 * Wraps one MaterialTimePicker set up in the constructor. tag and bundle are handed back
 * unchanged, so one listener can tell several pickers apart.
 */
public class TimePickerFragment extends DialogFragment {

    public interface TimePickerListener {
        void onTimeSelected(String tag, int hour, int minute, Bundle bundle);
        void onDismissed(String tag);
    }

    private TimePickerListener listener;
    private final MaterialTimePicker picker;

    public TimePickerFragment(String titulo, int hour, int minute, final Bundle bundle, String tag) {
        MaterialTimePicker.Builder builder = new MaterialTimePicker.Builder();

        if (titulo != null) {
            builder.n(titulo);
        }
        builder.k(hour);
        builder.l(minute);
        builder.m(1);

        this.picker = builder.j();

        this.picker.O2(v -> this.onPositiveClick(tag, bundle, v));
        this.picker.N2(dialogInterface -> this.onDismissed(tag, dialogInterface));
        this.picker.C2(false);
    }

    /**
     * With no listener set, the chosen time is dropped.
     */
    private void onPositiveClick(String tag, Bundle bundle, View v) {
        if (this.listener != null) {
            listener.onTimeSelected(tag, picker.Q2(), picker.R2(), bundle);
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
