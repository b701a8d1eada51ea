/*
 * Shows a dialog with a date spinner and a 24-hour time picker, both preset from a Calendar. It
 * reports the confirmed date and time, or a cancel, to a DateTimePickerListener together with the
 * id given to newInstance. newInstance stores every input in the fragment arguments,
 * onCreateDialog reads them back to build the view and buttons, and the button handlers read the
 * pickers only when clicked. The listener is kept only in a field: onDetach clears it and it is
 * not in the arguments, so a recreated fragment reports nothing until setListener is called again.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import es.brasalor.mobile.R;

import java.util.Calendar;

public class DateTimePickerDialogFragment extends androidx.fragment.app.DialogFragment {

    public interface DateTimePickerListener {
        void onConfirmed(String id, Calendar fecha);

        void onCancelled(String id);
    }

    private DateTimePickerListener listener;

    public static DateTimePickerDialogFragment newInstance(String titulo, Calendar fecha, String textoPos, String textoNeg, String idDate) {
        DateTimePickerDialogFragment newMessage = new DateTimePickerDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("titulo", titulo);
        // The date is stored as epoch milliseconds so it fits in the Bundle, and onCreateDialog
        // rebuilds a Calendar in the default zone from it.
        bundle.putLong("fecha", fecha.getTimeInMillis());
        bundle.putString("botonok", textoPos);
        bundle.putString("botoncancelar", textoNeg);
        bundle.putString("id", idDate);
        newMessage.setArguments(bundle);
        return newMessage;
    }

    public void setListener(DateTimePickerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
        // If getArguments() yields null, the dialog is built with no title, view or buttons.
        if (getArguments() != null) {
            String titulo = getArguments().getString("titulo");
            long fechaLong = getArguments().getLong("fecha");
            String okstr = getArguments().getString("botonok");
            String cancelstr = getArguments().getString("botoncancelar");
            final String id = getArguments().getString("id");

            Calendar value = Calendar.getInstance();
            // getLong returns 0 when the key is absent, so 0 is treated as no date and the pickers
            // start at the current time. A date of exactly 0 ms therefore also shows as now.
            if (fechaLong != 0) {
                value.setTimeInMillis(fechaLong);
            }

            LayoutInflater inflater = (LayoutInflater)
                    requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = inflater.inflate(R.layout.dialog_datetime_picker, null);
            final DatePicker picker = (DatePicker) view.findViewById(R.id.datePicker);
            // Below Android N the DatePicker's calendar view is turned off, leaving only its
            // spinners.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                picker.setCalendarViewShown(false);
            }
            picker.updateDate(value.get(Calendar.YEAR), value.get(Calendar.MONTH), value.get(Calendar.DAY_OF_MONTH));

            final TimePicker timePicker = (TimePicker) view.findViewById(R.id.timePicker);
            timePicker.setIs24HourView(Boolean.TRUE);
            // setHour and setMinute exist from API 23 (M), and older versions use setCurrentHour
            // and setCurrentMinute. The same split is repeated when the values are read back.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                timePicker.setHour(value.get(Calendar.HOUR_OF_DAY));
                timePicker.setMinute(value.get(Calendar.MINUTE));
            } else {
                timePicker.setCurrentHour(value.get(Calendar.HOUR_OF_DAY));
                timePicker.setCurrentMinute(value.get(Calendar.MINUTE));
            }

            builder.setTitle(titulo)
                    .setView(view)
                    .setNegativeButton(cancelstr, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only this button reports onCancelled. Closing the dialog any other
                            // way, such as with back, calls no listener method, and touches
                            // outside are blocked by setCanceledOnTouchOutside(false) below.
                            if (listener != null) {
                                listener.onCancelled(id);
                            }
                        }
                    }).setPositiveButton(okstr, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (listener != null) {
                                int year = picker.getYear();
                                int month = picker.getMonth();
                                int day = picker.getDayOfMonth();
                                int newHours;
                                int newMins;
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                                    newHours = timePicker.getHour();
                                    newMins = timePicker.getMinute();
                                } else {
                                    newHours = timePicker.getCurrentHour();
                                    newMins = timePicker.getCurrentMinute();
                                }
                                // Starting from getInstance and overwriting every field down to
                                // milliseconds gives a Calendar in the default zone. Zeroing
                                // seconds and milliseconds keeps the current clock out of the
                                // result, so picking day D at 09:30 gives exactly 09:30:00.000.
                                Calendar nue = Calendar.getInstance();
                                nue.set(Calendar.YEAR, year);
                                nue.set(Calendar.MONTH, month);
                                nue.set(Calendar.DAY_OF_MONTH, day);
                                nue.set(Calendar.HOUR_OF_DAY, newHours);
                                nue.set(Calendar.MINUTE, newMins);
                                nue.set(Calendar.SECOND, 0);
                                nue.set(Calendar.MILLISECOND, 0);
                                listener.onConfirmed(id, nue);
                            }
                        }
                    });
        }
        // Create the AlertDialog object and return it
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

}
