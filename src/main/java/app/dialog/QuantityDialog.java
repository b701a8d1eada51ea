package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import es.brasalor.mobile.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.util.LocaleUtils;
import app.util.NumberFormatter;
import app.widget.NumericInputFilter;

/**
 * Ventana modal que permite modificar la cantidad de un producto.
 */
public class QuantityDialog extends DialogFragment {

    /**
     * The listener is not kept in the arguments bundle, so a recreated fragment has no listener
     * until setListener is called again.
     */
    private QuantityListener listener;
    private EditText boxesInput;
    private EditText unitsInput;

    /**
     * Construye la ventana de diálogo.
     * <p>
     * NO TOCAR.
     *
     * @return Ventana nueva creada.
     */
    public static QuantityDialog newInstance(
            String title, double boxes, double bundle,
            float qty, int initialDigits, int closeDigits,
            String focus, int selectedSection)
    {
        // In plain mode there are no previous/next buttons, and both enable flags are false.
        return newInstanceFull(title, boxes, bundle, qty,
                initialDigits, closeDigits, focus,
                selectedSection, false, false, false);
    }

    /**
     * Construye la ventana de dialogo con posibilidad de Siguiente/Anterior
     * <p>
     * NO TOCAR.
     *
     * @return Ventana nueva creada.
     */
    public static QuantityDialog newInstanceWithNav(
            String title, double boxes, double bundle,
            float qty, int initialDigits, int closeDigits,
            String focus, int selectedSection,
            boolean flujoDOSoAV, boolean deloNoUltimo) {

        // The argument order shifts here: flujoDOSoAV fills the next-button flag and deloNoUltimo
        // fills the previous-button flag.
        return newInstanceFull(title, boxes, bundle, qty,
                initialDigits, closeDigits, focus,
                selectedSection, true, flujoDOSoAV, deloNoUltimo);
    }

    /**
     * precondFlujo enables Siguiente and precondDelo enables Anterior. Both matter only when
     * flujoDOSoAV is true.
     */
    public static QuantityDialog newInstanceFull(
            String title, double boxes, double bundle,
            float qty, int initialDigits, int closeDigits,
            String focus, int selectedSection,
            boolean flujoDOSoAV, boolean precondFlujo, boolean precondDelo) {

        QuantityDialog ventana = new QuantityDialog();
        Bundle args = new Bundle();
        // These keys must match the ones read back in onCreateDialog.
        args.putString("titulo", title);
        args.putDouble("cajasini", boxes);
        args.putDouble("udscaja", bundle);
        args.putFloat("cantidadini", qty);
        // initialDigits and closeDigits limit the digits typed in both fields. A closeDigits of -1
        // also means two decimals are shown.
        args.putInt("valores_limite", initialDigits);
        args.putInt("decimales_limite", closeDigits);
        args.putString("focus", focus);
        args.putInt("position", selectedSection);
        args.putBoolean("modo_anterior_siguiente", flujoDOSoAV);
        args.putBoolean("btn_siguiente_enabled", precondFlujo);
        args.putBoolean("btn_anterior_enabled", precondDelo);
        ventana.setArguments(args);
        return ventana;
    }

    /**
     * Oculta el teclado.
     *
     * @param host Actividad en cuestión.
     */
    private void hideKeyboards(FragmentActivity host) {
        // Both fields are handled because either one can hold focus.
        LocaleUtils.hideKeyboard(boxesInput, host);
        LocaleUtils.hideKeyboard(unitsInput, host);
    }

    /**
     * Muestra el teclado.
     *
     * @param host  Actividad en cuestión.
     * @param input Campo de entrada de cantidad de producto.
     */
    private static void showKeyboard(FragmentActivity host, View input) {
        InputMethodManager imm = (InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Confirma los cambios de la anterior sección.
     *
     * @param udscaja            Unidades por caja
     * @param selectedSection    Posición
     * @param host               Actividad en cuestión.
     * @param actualView         La vista actual
     */
    private void confirmPrevious(double udscaja, int selectedSection, FragmentActivity host, View actualView) {

        if (listener != null) {

            try {
                // The box count is always taken from the boxes field. The quantity is boxes ×
                // udscaja while that field has focus, e.g. 2.5 × 12 = 30; otherwise it is the
                // units field as typed.
                double cajas = Double.parseDouble(boxesInput.getText().toString());
                float cantidad;
                if (boxesInput.hasFocus()) {
                    double dCantidad = Double.parseDouble(boxesInput.getText().toString());
                    cantidad = (float)(dCantidad * udscaja);
                } else {
                    cantidad = Float.parseFloat(unitsInput.getText().toString());
                }
                listener.onPreviousConfirmed(cajas, cantidad, selectedSection);
            } catch (Exception e) {
                // Any parse failure, such as an empty field, shows the format error and skips the
                // listener; the dialog stays open.
                e.printStackTrace();
                MessageDialogFragment ventana = MessageDialogFragment.newInstance(getString(R.string.dialog_error_formato_titulo), getString(R.string.dialog_error_formato_mensaje), getString(R.string.boton_aceptar));
                ventana.show(host.getSupportFragmentManager(), "mensaje_dialog");
                return;
            }
        }
        dismiss();
    }

    /**
     * Confirma los cambios de la siguiente sección.
     *
     * @param udscaja            Unidades por caja
     * @param selectedSection    Posición
     * @param host               Actividad en cuestión.
     * @param actualView         La vista actual
     */
    private void confirmNext(double udscaja, int selectedSection, FragmentActivity host, View actualView) {

        if (listener != null) {

            try {
                // Parsing and error handling are the same as in confirmPrevious; only the listener
                // method differs.
                double cajas = Double.parseDouble(boxesInput.getText().toString());
                float cantidad;
                if (boxesInput.hasFocus()) {
                    double dCantidad = Double.parseDouble(boxesInput.getText().toString());
                    cantidad = (float)(dCantidad * udscaja);
                } else {
                    cantidad = Float.parseFloat(unitsInput.getText().toString());
                }
                listener.onNextConfirmed(cajas, cantidad, selectedSection);
            } catch (Exception e) {
                e.printStackTrace();
                MessageDialogFragment ventana = MessageDialogFragment.newInstance(getString(R.string.dialog_error_formato_titulo), getString(R.string.dialog_error_formato_mensaje), getString(R.string.boton_aceptar));
                ventana.show(host.getSupportFragmentManager(), "mensaje_dialog");
                return;
            }
        }
        dismiss();
    }

    /**
     * Confirma la cantidad introducida como válida.
     *
     * @param host               Actividad en cuestión.
     * @param udscaja            Unidades por caja
     * @param selectedSection    Posición
     * @param actualView         La vista actual
     */
    private void confirmAccept(FragmentActivity host, double udscaja, int selectedSection, View actualView) {
        // Unlike confirmPrevious and confirmNext, this hides the keyboard before reading the
        // fields. Parsing and error handling match confirmPrevious.
        hideKeyboards(host);
        if (listener != null) {
            try {
                double cajas = Double.parseDouble(boxesInput.getText().toString());
                float cantidad;
                if (boxesInput.hasFocus()) {
                    double dCantidad = Double.parseDouble(boxesInput.getText().toString());
                    cantidad = (float)(dCantidad * udscaja);
                } else {
                    cantidad = Float.parseFloat(unitsInput.getText().toString());
                }
                listener.onAcceptConfirmed(cajas, cantidad, selectedSection);
            } catch (Exception e) {
                e.printStackTrace();
                MessageDialogFragment ventana = MessageDialogFragment.newInstance(getString(R.string.dialog_error_formato_titulo), getString(R.string.dialog_error_formato_mensaje), getString(R.string.boton_aceptar));
                ventana.show(host.getSupportFragmentManager(), "mensaje_dialog");
                return;
            }
        }
        dismiss();
    }

    /**
     * Cancela la ventana.
     *
     * @param host       Actividad en cuestión.
     * @param actualView La vista actual
     */
    private void cancelDialog(FragmentActivity host, View actualView) {
        // No values are read here, so cancelling never shows the format error.
        hideKeyboards(host);
        if (listener != null) {
            listener.onCancelled();
        }
        dismiss();
    }

    /**
     * Muestra el teclado tras una breve espera.
     *
     * @param host  the host
     * @param input the input
     */
    private void showKeyboardDelayed(FragmentActivity host, final View input) {
        // The 200 ms delay lets the dialog appear and the field take focus before the keyboard is
        // requested. The Handler runs on the looper of the calling thread.
        new Handler().postDelayed(() -> showKeyboard(host, input), 200);
    }


    /**
     * Callback que se invoca cuando la ventana modal se incluye en un contenedor visual.
     * <p>
     * NO TOCAR.
     */
    @Override
    public void onAttach(Context actividad) {
        super.onAttach(actividad);
    }

    /**
     * Libera el listener al deshacer la ventana modal.
     * <p>
     * NO TOCAR.
     */
    @Override
    public void onDetach() {

        // The listener is cleared before the superclass call, so buttons pressed afterwards notify
        // nobody.
        listener = null;
        super.onDetach();
    }

    /**
     * Establece el listener que recibe los valores de la ventana.
     */
    public void setListener(QuantityListener listener) {
        this.listener = listener;
    }

    /**
     * Callback que se invoca cuando se construye la ventana modal.
     * <p>
     * NO TOCAR.
     * <p>
     * Se construye la ventana con los distintos objetos gráficos que puede incluir y se les asignan
     * sus funcionalidades.
     */

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Without arguments the dialog gets no content view, and boxesInput and unitsInput stay
        // null.
        FragmentActivity host = requireActivity();
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(host);
        Bundle args = getArguments();

        if (args != null) {

            String title = args.getString("titulo");
            double cajas = args.getDouble("cajasini");
            double udscaja = args.getDouble("udscaja");
            float cantidad = args.getFloat("cantidadini");
            int valoresLimite = args.getInt("valores_limite");
            int decimalesLimite = args.getInt("decimales_limite");
            String focus = args.getString("focus");
            int selectedSection = args.getInt("position");

            boolean flujoDOSoAV = args.getBoolean("modo_anterior_siguiente");
            boolean deloNoUltimo = args.getBoolean("btn_siguiente_enabled");
            boolean deloNoPrimero = args.getBoolean("btn_anterior_enabled");

            View vista = host.getLayoutInflater().inflate(R.layout.dialog_introducir_cajas_cantidad, null);

            TextView tvUdsCaja = vista.findViewById(R.id.tvUdsCaja);
            boxesInput = vista.findViewById(R.id.etDialogCajas);
            unitsInput = vista.findViewById(R.id.etDialogCantidad);

            // Both fields use the same digit limits passed to newInstance.
            boxesInput.setFilters(new InputFilter[]{new NumericInputFilter(true, valoresLimite, decimalesLimite)});
            unitsInput.setFilters(new InputFilter[]{new NumericInputFilter(true, valoresLimite, decimalesLimite)});

            Button btnAceptar = vista.findViewById(R.id.btnDialogAceptar);
            Button btnCancelar = vista.findViewById(R.id.btnDialogCancelar);
            Button btnSiguiente = vista.findViewById(R.id.btnDialogSiguiente);
            Button btnAnterior = vista.findViewById(R.id.btnDialogAnterior);

            // A decimals limit of -1 is shown with 2 decimals; any other value is used as given,
            // e.g. 3 stays 3.
            int numerosParaLaVisualizacion = (decimalesLimite == -1)?2:decimalesLimite;

            tvUdsCaja.setText(NumberFormatter.formatFloatDecimal((float)udscaja, numerosParaLaVisualizacion, true));
            boxesInput.setText(NumberFormatter.formatFloat((float)cajas, numerosParaLaVisualizacion, true));
            unitsInput.setText(NumberFormatter.formatFloat(cantidad, numerosParaLaVisualizacion, true));

            // With no focus argument, the boxes field gets focus but no selection and no keyboard.
            // Any value other than "unidades" or "cajas" sets no focus at all.
            if (focus == null) {
                boxesInput.requestFocus();
            } else if (focus.equals("unidades")) {
                unitsInput.requestFocus();
                unitsInput.selectAll();
                showKeyboardDelayed(host, unitsInput);
            } else if (focus.equals("cajas")) {
                boxesInput.requestFocus();
                boxesInput.selectAll();
                showKeyboardDelayed(host, boxesInput);
            }

            // Selecting all on focus lets a new value replace the old one instead of being
            // appended to it.
            boxesInput.setOnFocusChangeListener((v, hasFocus) -> onBoxesFocusChange(v, hasFocus));

            // This watcher is registered after the initial texts are set, so the opening quantity
            // from the arguments is shown as given rather than recomputed.
            boxesInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int st, int c, int a) {
                }

                @Override
                public void onTextChanged(CharSequence s, int st, int b, int c) {
                    // Every change to the boxes field rewrites the units field with boxes ×
                    // udscaja, e.g. 3 × 6 = 18. Empty or unparsable text gives 0. Edits to the
                    // units field never update boxes.
                    double uds;
                    if (boxesInput.getText().toString().isEmpty()) {
                        uds = 0;
                    } else {
                        try {
                            uds = Double.parseDouble(boxesInput.getText().toString()) * udscaja;
                        } catch (NumberFormatException e) {
                            uds = 0;
                        }
                    }
                    String text = NumberFormatter.formatFloat((float) uds, numerosParaLaVisualizacion, true);
                    unitsInput.setText(text);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            unitsInput.setOnFocusChangeListener((v, hasFocus) -> onUnitsFocusChange(v, hasFocus));

            // In navigation mode cancel is hidden, and a disabled previous or next button gets no
            // click listener.
            if (flujoDOSoAV) {
                btnCancelar.setVisibility(View.GONE);

                if (deloNoPrimero) {
                    btnAnterior.setOnClickListener(v ->
                            confirmPrevious(udscaja, selectedSection, host, v)
                    );
                } else {
                    btnAnterior.setEnabled(false);
                }

                if (deloNoUltimo) {
                    btnSiguiente.setOnClickListener(v ->
                            confirmNext(udscaja, selectedSection, host, v)
                    );
                } else {
                    btnSiguiente.setEnabled(false);
                }

            } else {
                // Outside navigation mode only accept and cancel are shown.
                btnAnterior.setVisibility(View.GONE);
                btnSiguiente.setVisibility(View.GONE);

                btnCancelar.setVisibility(View.VISIBLE);
            }

            TextView tvDialogTitulo = vista.findViewById(R.id.tvDialogTitulo);
            // A null title hides the title view.
            if (title != null) {

                tvDialogTitulo.setText(title);
            } else {
                tvDialogTitulo.setVisibility(View.GONE);
            }

            btnAceptar.setOnClickListener(v -> confirmAccept(host, udscaja, selectedSection, v));
            // Cancel gets its listener in both modes, although it is hidden in navigation mode.
            btnCancelar.setOnClickListener(v -> cancelDialog(host, v));

            builder.setView(vista);
        }
        Dialog dialog = builder.create();
        // A tap outside does not close the dialog, so it cannot end that way without a button
        // callback.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private void onUnitsFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            unitsInput.selectAll();
        }
    }

    private void onBoxesFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            boxesInput.selectAll();
        }
    }

    /**
     * Interfaz para obtener los valores de la modal
     */
    public interface QuantityListener {

        /**
         * Comportamiento al seleccionar el botón aceptar
         *
         * @param cajas                Cantidad de cajas introducidas.
         * @param cantidad             Cantidad seleccionada.
         * @param selectedSectionIndex Posición recibida al construir la ventana.
         */
        void onAcceptConfirmed(double cajas, float cantidad, int selectedSectionIndex);

        /**
         * Comportamiento al seleccionar el botón cancelar
         */
        void onCancelled();

        /**
         * Comportamiento al seleccionar el botón siguiente
         *
         * @param cajas                Cantidad de cajas introducidas.
         * @param cantidad             Cantidad seleccionada.
         * @param selectedSectionIndex Posición recibida al construir la ventana.
         */
        void onNextConfirmed(double cajas, float cantidad, int selectedSectionIndex);

        /**
         * Comportamiento al seleccionar el botón anterior
         *
         * @param cajas                Cantidad de cajas introducidas.
         * @param cantidad             Cantidad seleccionada.
         * @param selectedSectionIndex Posición recibida al construir la ventana.
         */
        void onPreviousConfirmed(double cajas, float cantidad, int selectedSectionIndex);
    }
}
