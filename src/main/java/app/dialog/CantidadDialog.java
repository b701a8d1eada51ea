/*
 * Dialog fragment that edits one quantity as a BigDecimal and reports it together with the
 * caller's id and aux strings. newInstanceFull stores the settings in the arguments Bundle, and
 * onCreateDialog rebuilds the view from them. Each button parses the text the same way before
 * calling the matching listener method and dismissing. Empty text yields zero and unparsable text
 * yields 0 after printing the stack trace, so a parse failure never prevents the listener call.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;

import app.util.LocaleUtils;

import app.util.NumberFormatter;

import app.widget.NumericInputFilter;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import es.brasalor.mobile.R;

import java.math.BigDecimal;

public class CantidadDialog extends DialogFragment {

    public interface CantidadListener {
        void onAceptar(String id, BigDecimal cantidad, String aux);

        void onCancel(String id, String aux);

        void onSiguiente(String id, BigDecimal cantidad, String aux);

        void onAnterior(String id, BigDecimal cantidad, String aux);
    }

    /**
     * Optional: every call site checks it for null, and onDetach clears it, so a recreated
     * fragment reports nothing until setListener runs again.
     */
    private CantidadListener listener;

    private EditText input;

    /**
     * Hint for the text input layout, read only in onCreateDialog and applied only when it is
     * non-empty.
     */
    private String hint;

    /**
     * new BigDecimal keeps the typed digits exactly, so "1.50" stays at scale 2. The keyboard is
     * hidden on accept and cancel only, not on next or previous.
     */
    private void onAceptarClick(String id, String aux, View v) {
        BigDecimal cantidad;
        try {
            cantidad = !input.getText().toString().isEmpty() ? new BigDecimal(input.getText().toString()) : BigDecimal.ZERO;
        } catch (Exception e) {
            cantidad = new BigDecimal("0");
            e.printStackTrace();
        }
        if (listener != null) listener.onAceptar(id, cantidad, aux);
        LocaleUtils.hideKeyboard(input, requireActivity());
        dismiss();
    }

    /**
     * Cancel still informs the listener, passing id and aux but no quantity.
     */
    private void onCancelarClick(String id, String aux, View v) {
        if (listener != null) listener.onCancel(id, aux);
        LocaleUtils.hideKeyboard(input, requireActivity());
        dismiss();
    }


    /**
     * Forwards to newInstanceFull with previous/next mode switched on.
     */
    public static CantidadDialog newInstance(String titulo, String subtitulo, double cantidadini, int valoresLimite, int decimalesLimite, String aux, String id, boolean btnSiguienteEnabled, boolean btnAnteriorEnabled) {
        return newInstanceFull(titulo, subtitulo, cantidadini, valoresLimite, decimalesLimite, aux, id, true, btnSiguienteEnabled, btnAnteriorEnabled);
    }

    public static CantidadDialog newInstanceFull(String titulo, String subtitulo, double cantidadini, int valoresLimite, int decimalesLimite, String aux, String id, boolean btnAnteriorSiguienteEnabled, boolean btnSiguienteEnabled, boolean btnAnteriorEnabled) {

        CantidadDialog fragment = new CantidadDialog();

        Bundle args = new Bundle();
        args.putString("titulo", titulo);
        args.putString("mensaje", subtitulo);
        args.putDouble("valor_inicial", cantidadini);
        args.putInt("valores_limite", valoresLimite);
        args.putInt("decimales_limite", decimalesLimite);
        args.putString("aux", aux);
        args.putString("id", id);
        args.putBoolean("modo_anterior_siguiente", btnAnteriorSiguienteEnabled);
        args.putBoolean("btn_siguiente_enabled", btnSiguienteEnabled);
        args.putBoolean("btn_anterior_enabled", btnAnteriorEnabled);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public void setListener(CantidadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDetach() {
        this.listener = null;
        super.onDetach();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String titulo;
        String subtitulo;
        double cantidadini;
        int valoresLimite;
        int decimalesLimite;
        String aux;
        String id;
        boolean btnAnteriorSiguienteEnabled;
        boolean btnSiguienteEnabled;
        boolean btnAnteriorEnabled;
        View v;
        Button aceptarButton;
        Button cancelarButton;
        Button anteriorButton;
        Button siguienteButton;
        TextView tituloTextView;
        TextView subtituloTextView;

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());

        // When the arguments are missing, no view is set and the input field stays null.
        if (getArguments() != null) {
            titulo = getArguments().getString("titulo");
            subtitulo = getArguments().getString("mensaje");
            cantidadini = getArguments().getDouble("valor_inicial");
            valoresLimite = getArguments().getInt("valores_limite");
            decimalesLimite = getArguments().getInt("decimales_limite");
            aux = getArguments().getString("aux");
            id = getArguments().getString("id");
            btnAnteriorSiguienteEnabled = getArguments().getBoolean("modo_anterior_siguiente");
            btnSiguienteEnabled = getArguments().getBoolean("btn_siguiente_enabled");
            btnAnteriorEnabled = getArguments().getBoolean("btn_anterior_enabled");

            v = requireActivity().getLayoutInflater().inflate(R.layout.dialog_introducir_cantidad, null);

            this.input = v.findViewById(R.id.etDialogCantidad);
            this.input.setFilters(new InputFilter[]{new NumericInputFilter(true, valoresLimite, decimalesLimite)});

            int decimales = decimalesLimite != -1 ? decimalesLimite : 2; // Si decimales es -1 muestra 2 decimales como mínimo
            this.input.setText(NumberFormatter.formatDouble(cantidadini, decimales, true));

            aceptarButton = v.findViewById(R.id.btnDialogAceptar);
            cancelarButton = v.findViewById(R.id.btnDialogCancelar);
            siguienteButton = v.findViewById(R.id.btnDialogSiguiente);
            anteriorButton = v.findViewById(R.id.btnDialogAnterior);

            tituloTextView = v.findViewById(R.id.tvDialogTitulo);
            subtituloTextView = v.findViewById(R.id.tvDialogSubtitulo);

            // Rellenar los datos iniciales en el teclado
            if (titulo != null) tituloTextView.setText(titulo);
            else tituloTextView.setVisibility(View.GONE);

            if (subtitulo != null) subtituloTextView.setText(subtitulo);
            else subtituloTextView.setVisibility(View.GONE);

            // The hint is applied only if the inflated layout contains a TextInputLayout with this
            // id.
            if (hint != null && !hint.isEmpty()) {
                TextInputLayout inputEditText = v.findViewById(R.id.tiDialogText);
                if (inputEditText != null) inputEditText.setHint(hint);
            }

            // Preselecting the text means the first keystroke replaces the initial value.
            this.input.selectAll();
            LocaleUtils.showKeyboard(this.input);

            if (btnAnteriorSiguienteEnabled) {
                cancelarButton.setVisibility(View.GONE);
                // The previous button is wired or disabled only when aux is non-null. With a null
                // aux it keeps the state the layout gives it.
                if (aux != null) {
                    if (btnAnteriorEnabled) {
                        anteriorButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                BigDecimal cantidad;
                                try {
                                    // Same parse rule as onAceptarClick, but this path dismisses
                                    // without hiding the keyboard.
                                    cantidad = !input.getText().toString().isEmpty() ? new BigDecimal(input.getText().toString()) : BigDecimal.ZERO;
                                } catch (Exception e) {
                                    cantidad = new BigDecimal("0");
                                    e.printStackTrace();
                                }
                                if (listener != null) listener.onAnterior(id, cantidad, aux);
                                dismiss();
                            }
                        });
                    } else {
                        anteriorButton.setEnabled(false);
                    }
                }

                // Unlike the previous button, the next button does not depend on aux.
                if (btnSiguienteEnabled) {
                    siguienteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            BigDecimal cantidad;
                            try {
                                cantidad = !input.getText().toString().isEmpty() ? new BigDecimal(input.getText().toString()) : BigDecimal.ZERO;
                            } catch (Exception e) {
                                cantidad = new BigDecimal("0");
                                e.printStackTrace();
                            }
                            if (listener != null) listener.onSiguiente(id, cantidad, aux);
                            dismiss();
                        }
                    });
                } else {
                    siguienteButton.setEnabled(false);
                }
            } else {
                anteriorButton.setVisibility(View.GONE);
                siguienteButton.setVisibility(View.GONE);
                cancelarButton.setVisibility(View.VISIBLE);
            }

            // Both handlers capture the id and aux read from the arguments, so the listener
            // receives the values that were passed to newInstanceFull.
            aceptarButton.setOnClickListener(v1 -> this.onAceptarClick(id, aux, v1));
            cancelarButton.setOnClickListener(v1 -> this.onCancelarClick(id, aux, v1));

            builder.setView(v);
        }
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
