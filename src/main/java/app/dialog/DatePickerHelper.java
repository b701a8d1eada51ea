/*
 * Wraps a MaterialDatePicker in calendar input mode, preset to a given instant, and turns its
 * button clicks into DatePickerListener callbacks tagged with the constructor's id. The
 * constructor builds the picker and hooks both buttons. Callers show getPicker() themselves and
 * must call setListener first, since clicks that arrive with no listener are dropped. A confirmed
 * day is handed on as local midnight.
 */
package app.dialog;

import android.view.View;

import com.google.android.material.datepicker.MaterialDatePicker;

import java.util.Calendar;
import java.util.TimeZone;

public class DatePickerHelper {

    public interface DatePickerListener {
        void onDateSet(String id, Calendar date);
        void onCancel(String id);
    }

    private DatePickerListener listener;
    private final MaterialDatePicker<Long> picker;

    public DatePickerHelper(String titulo, Calendar fecha, boolean enabled, String textoPos, String textoNeg, String idDate) {
        MaterialDatePicker.Builder<Long> datePickerBuilder =
                MaterialDatePicker.Builder.datePicker();
        datePickerBuilder.setSelection(fecha.getTimeInMillis());
        if (titulo != null) {
            datePickerBuilder.setTitleText(titulo);
        }
        datePickerBuilder.setInputMode(MaterialDatePicker.INPUT_MODE_CALENDAR);
        if (textoPos != null) {
            datePickerBuilder.setPositiveButtonText(textoPos);
        }
        if (textoNeg != null) {
            datePickerBuilder.setNegativeButtonText(textoNeg);
        }

        picker = datePickerBuilder.build();
        picker.addOnPositiveButtonClickListener(l -> onDateSelected(idDate, l));
        picker.addOnNegativeButtonClickListener(cancel -> onPickerCancel(idDate, cancel));
    }

    private void onDateSelected(String id, Long timestamp) {
        if (listener != null) {
            // The picker reports the chosen day as a UTC-midnight millisecond value. Its year,
            // month and day are read in UTC and set on a cleared local Calendar, which keeps the
            // same day. Used directly in a zone five hours behind UTC, the raw value would read as
            // 19:00 on the previous day.
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            utc.setTimeInMillis(timestamp);
            Calendar selected = Calendar.getInstance();
            // The picker's UTC date is placed into a Calendar in the default time zone.
            selected.clear();
            selected.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH));
            listener.onDateSet(id, selected);
        }
    }

    private void onPickerCancel(String id, View view) {
        if (listener != null) {
            listener.onCancel(id);
        }
    }

    public MaterialDatePicker<Long> getPicker() {
        return picker;
    }

    public void setListener(DatePickerListener listener) {
        this.listener = listener;
    }
}
