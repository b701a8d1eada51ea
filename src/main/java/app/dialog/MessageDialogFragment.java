/*
 * Shows a message dialog with a title, a text and a single positive button, and calls
 * OnOkListener.onOk when that button is pressed. newInstance stores the three strings as fragment
 * arguments, and onCreateDialog reads them back. onStart recolours the button once the dialog is
 * showing. The listener is kept only in a field and cleared in onDetach, so it must be set again
 * after the fragment is recreated.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import es.brasalor.mobile.R;

public class MessageDialogFragment extends androidx.fragment.app.DialogFragment {

    public interface OnOkListener {
        void onOk();
    }

    OnOkListener listener;

    public static MessageDialogFragment newInstance(String titulo, String mensaje, String okstr) {
        MessageDialogFragment newMessage = new MessageDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("titulo", titulo);
        bundle.putString("mensaje", mensaje);
        bundle.putString("botonok", okstr);
        newMessage.setArguments(bundle);
        return newMessage;
    }

    public void setListener(OnOkListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDetach() {

        listener = null;

        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Dialog buttons exist only after the dialog has been shown, which DialogFragment does
        // inside super.onStart, so the colour is applied after that call. The cast relies on
        // MaterialAlertDialogBuilder.create returning an androidx AlertDialog.
        AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            TextView positiveButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
            if (positiveButton != null) {
                positiveButton.setTextColor(getResources().getColor(R.color.colorPrimary));
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
        final Bundle argumentos = getArguments();
        if (argumentos != null) {
            String titulo = argumentos.getString("titulo");
            String mensaje = argumentos.getString("mensaje");
            String okstr = argumentos.getString("botonok");
            builder.setTitle(titulo)
                    .setMessage(mensaje)
                    .setPositiveButton(okstr, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (listener != null) {
                                listener.onOk();
                            }
                        }
                    });
        }
        // Create the AlertDialog object and return it
        Dialog dialog = builder.create();
        // Touches outside do not close the dialog, and closing it any other way calls no listener
        // method.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

}
