package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import es.brasalor.mobile.R;

import app.util.LocaleUtils;

/**
 * Ventana modal que permite enviar un Email.
 */
public class EmailDialog extends BottomSheetDialogFragment {

    private EmailListener listener;
    private EditText toField;
    private EditText subjectField;
    private EditText messageField;
    private EditText copyField;

    /**
     * The copy row is visible exactly while the checkbox is checked.
     */
    private static void setCopyVisible(LinearLayout lytCc, CompoundButton cb, boolean isChecked) {
        if (isChecked) {
            lytCc.setVisibility(View.VISIBLE);
        } else {
            lytCc.setVisibility(View.GONE);
        }
    }

    /**
     * Envía el Email.
     *
     * @param cbCc   Indica si se debe enviar una copia del email.
     * @param origen Dirección de origen.
     * @param v      Vista pulsada.
     */
    private void sendEmail(CheckBox cbCc, String origen, View v) {
        try {
            // Addresses are split on ';' only. "a;b" gives two entries, "a; b" keeps the space
            // before b, a trailing ';' adds no entry, and an empty field gives one empty string.
            String[] destino = toField.getText().toString().split(";");
            String asunto = subjectField.getText().toString();
            String mensaje = messageField.getText().toString();
            boolean isCc = cbCc.isChecked();
            // The copy list stays null when the checkbox is unchecked, even if the copy field has
            // text.
            String[] copia = null;
            if (isCc) {
                copia = copyField.getText().toString().split(";");
            }
            if (listener != null) {
                listener.onSend(origen, destino, asunto, mensaje, isCc, copia);
            }
        } catch (Exception e) {
            // On failure the format error is shown; the keyboard is still hidden and dismiss() still
            // runs.
            e.printStackTrace();
            MessageDialogFragment ventana = MessageDialogFragment.newInstance(getString(R.string.dialog_error_formato_titulo), getString(R.string.dialog_error_formato_mensaje), getString(R.string.boton_aceptar));
            ventana.show(requireActivity().getSupportFragmentManager(), "mensaje_dialog");
        }
        // Here the keyboard is hidden after the listener call, whereas cancelEmail hides it first.
        hideKeyboards();
        dismiss();
    }

    /**
     * Cancela el envío del Email.
     *
     * @param actualView the actual view
     */
    private void cancelEmail(View actualView) {
        hideKeyboards();
        if (listener != null) {
            listener.onCancelled();
        }
        dismiss();
    }

    /**
     * Coloca el foco en el campo "Para" (multi-Email).
     */
    private void focusToField() {
        // This runs 200 ms later so the sheet is showing before the field is touched and focused.
        // The down/up pair at (0,0) is dispatched straight to the field, as a tap would be.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Simula una pulsación sobre el campo para seleccionarlo
                toField.dispatchTouchEvent(
                        MotionEvent.obtain(
                                SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                                MotionEvent.ACTION_DOWN, 0.0f, 0.0f, 0
                        )
                );
                toField.dispatchTouchEvent(
                        MotionEvent.obtain(
                                SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                                MotionEvent.ACTION_UP, 0.0f, 0.0f, 0
                        )
                );
                toField.requestFocus();
                toField.selectAll();
            }
        }, 200);
    }

    /**
     * Construye la ventana de diálogo.
     * <p>
     * NO TOCAR.
     *
     * @return Ventana nueva creada.
     */
    public static EmailDialog newInstance(String title, String origen, String destino, String asunto, String mensaje, String copia) {

        // These keys must match the ones read in onViewCreated. Null values are allowed and leave
        // the fields empty.
        Bundle args = new Bundle();
        args.putString("titulo", title);
        args.putString("email_origen", origen);
        args.putString("email_destino", destino);
        args.putString("email_asunto", asunto);
        args.putString("email_mensaje", mensaje);
        args.putString("email_copia", copia);

        EmailDialog ventana = new EmailDialog();
        ventana.setArguments(args);
        return ventana;
    }

    /**
     * Oculta el teclado.
     */
    private void hideKeyboards() {
        // Requires onViewCreated to have run with arguments, because the four fields are only
        // assigned there.
        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(toField.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(subjectField.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(messageField.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(copyField.getWindowToken(), 0);
    }

    /**
     * Establece el listener que controla el envío del correo.
     */
    public void setListener(EmailListener listener) {
        this.listener = listener;
    }

    /**
     * Infla la vista de la ventana.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_enviar_email, container, false);
    }

    /**
     * Rellena la ventana con la información recibida.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getArguments() != null) {
            String title = getArguments().getString("titulo");
            String origen = getArguments().getString("email_origen");
            String destino = getArguments().getString("email_destino");
            String asunto = getArguments().getString("email_asunto");
            String mensaje = getArguments().getString("email_mensaje");
            String copia = getArguments().getString("email_copia");

            CheckBox cbCc = view.findViewById(R.id.cbEmailCopia);
            TextView tvFrom = view.findViewById(R.id.tvEmailOrigen);
            toField = view.findViewById(R.id.etEmailDestino);
            subjectField = view.findViewById(R.id.etEmailAsunto);
            messageField = view.findViewById(R.id.etEmailMensaje);
            copyField = view.findViewById(R.id.etEmailCopia);

            LinearLayout lytCc = view.findViewById(R.id.lytEmailCopia);

            // The origin is inserted into the tvEmailOrigen format using the locale from
            // LocaleUtils.getLocale().
            tvFrom.setText( String.format(LocaleUtils.getLocale(), getString(R.string.tvEmailOrigen), origen) );

            toField.setText(destino);
            subjectField.setText(asunto);
            messageField.setText(mensaje);
            copyField.setText(copia);

            // The copy option starts checked only when the copy text is non-empty. Visibility is
            // set by hand because the change listener is attached afterwards and does not see this
            // preset.
            if (copia != null && !copia.isEmpty()) {
                cbCc.setChecked(true);
                lytCc.setVisibility(View.VISIBLE);
            }

            cbCc.setOnCheckedChangeListener((cb, isChecked) -> setCopyVisible(lytCc, cb, isChecked));
            // Called after the texts are set, so the later selectAll covers the given recipients.
            focusToField();

            TextView tvDialogTitulo = view.findViewById(R.id.tvDialogTitulo);
            if (title != null) {
                tvDialogTitulo.setText(title);
            } else {
                tvDialogTitulo.setVisibility(View.GONE);
            }

            Button btnAceptar = view.findViewById(R.id.btnDialogAceptar);
            Button btnCancelar = view.findViewById(R.id.btnDialogCancelar);

            btnAceptar.setOnClickListener(v -> sendEmail(cbCc, origen, v));
            btnCancelar.setOnClickListener(v -> cancelEmail(v));

	        btnAceptar.setTextColor(getResources().getColor(R.color.colorPrimary));
	        btnCancelar.setTextColor(getResources().getColor(R.color.colorPrimary));
        }
    }

    /**
     * Construye la ventana y la muestra desplegada por completo al abrirse.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // BottomSheetDialogFragment builds a BottomSheetDialog, which is why this cast holds.
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog bd_dialog = (BottomSheetDialog) dialogInterface;

                // The container is looked up once the dialog is shown. If design_bottom_sheet is
                // not found, nothing is changed.
                FrameLayout bottomSheet = bd_dialog.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });
        return dialog;
    }

    /**
     * Interfaz para controlar el envío del correo electrónico.
     */
    public interface EmailListener {

        /**
         * Comportamiento al seleccionar el botón aceptar
         *
         * @param origin  Dirección de correo de origen.
         * @param to      Lista con las direcciones de correo de destino.
         * @param subject Asunto del correo.
         * @param message Mensaje del correo.
         * @param isCc    Indica si se envía copia.
         * @param cc      Lista con las direcciones de correo para envío de copia.
         */
        void onSend(String origin, String[] to, String subject, String message, boolean isCc, String[] cc);

        /**
         * Comportamiento al seleccionar el botón cancelar
         */
        void onCancelled();
    }
}
