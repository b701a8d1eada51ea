/*
 * Dialog fragment for editing a box count, a unit quantity and a price together, then passing the
 * three values and a row position to a listener. newInstance or newInstanceFull packs every
 * setting into the arguments Bundle. onCreateDialog reads the settings back, inflates the layout,
 * fills the fields and wires the focus, text and button handlers. Typing in the boxes field
 * rewrites the quantity field as boxes times units per box. The three click handlers share one
 * parse path and differ only in the listener method they call, so setListener has to be called
 * before any of those buttons is pressed.
 */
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

import app.util.LocaleUtils;

import app.util.NumberFormatter;

import app.widget.NumericInputFilter;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import es.brasalor.mobile.R;

public class CajasPrecioDialog extends DialogFragment {

    /**
     * Receives the parsed boxes, quantity and price plus the position given to newInstance, with
     * one method for each of the accept, next and previous buttons.
     */
    public interface CajasPrecioListener {
        void onAceptar(double cajas, float cantidad, float precio, int position);

        void onSiguiente(double cajas, float cantidad, float precio, int position);

        void onAnterior(double cajas, float cantidad, float precio, int position);
    }

    /**
     * Set only by setListener and cleared in onDetach. It is not stored in the arguments, so a
     * recreated fragment has no listener until setListener is called again.
     */
    private CajasPrecioListener listener;
    /**
     * The three inputs are assigned in onCreateDialog and read later by the click handlers and
     * hideKeyboard, so none of those may run before the dialog has been created.
     */
    private EditText cajasInput;
    private EditText precioInput;
    private EditText cantidadInput;

    /**
     * Selecting the whole text on focus lets the next keystroke replace the shown value instead of
     * appending to it. The quantity and price handlers below do the same.
     */
    private void onCajasFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            cajasInput.selectAll();
        }
    }

    private void onCantidadFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            cantidadInput.selectAll();
        }
    }

    private void onPrecioFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            precioInput.selectAll();
        }
    }

    /**
     * Reads all three fields and passes them to onAnterior. If cajas or precio doesn't parse, the
     * listener is not called and a format error dialog is shown instead. dismiss() runs in both cases.
     * setListener must have been called before any button is pressed.
     */
    private void onAnteriorClick(double udscaja, int position, View v) {
        try {
            double cajas = Double.parseDouble(cajasInput.getText().toString());
            float cantidad = 0;

            // The quantity is derived rather than read while the boxes field still has focus: with
            // udscaja 12 and boxes "2.5" it becomes 30. Otherwise the quantity field is read, so a
            // value typed there by hand is kept. A parse failure here only leaves cantidad at 0
            // and never reaches the error dialog.
            try {
                if (cajasInput.hasFocus()) {
                    cantidad = (float)(Double.parseDouble(cajasInput.getText().toString()) * udscaja);
                } else {
                    cantidad = Float.parseFloat(cantidadInput.getText().toString());
                }
            } catch (NumberFormatException ignored) {}

            float precio = 0;
            // A price that fails to parse throws out of the outer try, so the listener is skipped
            // and the format error dialog is shown.
            if (precioInput != null) {
                precio = Float.parseFloat(precioInput.getText().toString());
            }

            listener.onAnterior(cajas, cantidad, precio, position);
        } catch (Exception e) {
            MessageDialogFragment.newInstance(
                            getString(R.string.dialog_error_formato_titulo),
                            getString(R.string.dialog_error_formato_mensaje),
                            getString(R.string.boton_aceptar)).
                    show(requireActivity().getSupportFragmentManager(), "mensaje_dialog");
        }
        dismiss();
    }

    /**
     * Same parsing as onAnteriorClick but ends in onSiguiente. Unlike onAceptarClick, it leaves
     * the keyboard as it is before dismissing.
     */
    private void onSiguienteClick(double udscaja, int position, View v) {
        try {
            double cajas = Double.parseDouble(cajasInput.getText().toString());
            float cantidad = 0;

            // cantidad follows the same focus rule as in onAnteriorClick: derived from boxes times
            // udscaja while the boxes field has focus, otherwise read from the quantity field.
            try {
                if (cajasInput.hasFocus()) {
                    cantidad = (float)(Double.parseDouble(cajasInput.getText().toString()) * udscaja);
                } else {
                    cantidad = Float.parseFloat(cantidadInput.getText().toString());
                }
            } catch (NumberFormatException ignored) {}

            float precio = 0;
            if (precioInput != null) {
                precio = Float.parseFloat(precioInput.getText().toString());
            }

            listener.onSiguiente(cajas, cantidad, precio, position);
        } catch (Exception e) {
            MessageDialogFragment.newInstance(
                            getString(R.string.dialog_error_formato_titulo),
                            getString(R.string.dialog_error_formato_mensaje),
                            getString(R.string.boton_aceptar)).
                    show(requireActivity().getSupportFragmentManager(), "mensaje_dialog");
        }
        dismiss();
    }

    /**
     * Same parsing as the other two handlers, ending in onAceptar. It is the only one of the three
     * that hides the keyboard, and it does so whether parsing succeeded or the error dialog was
     * shown.
     */
    private void onAceptarClick(double udscaja, int position, View v) {
        try {
            double cajas = Double.parseDouble(cajasInput.getText().toString());
            float cantidad = 0;

            try {
                if (cajasInput.hasFocus()) {
                    cantidad = (float)(Double.parseDouble(cajasInput.getText().toString()) * udscaja);
                } else {
                    cantidad = Float.parseFloat(cantidadInput.getText().toString());
                }
            } catch (NumberFormatException ignored) {}

            float precio = 0;
            if (precioInput != null) {
                precio = Float.parseFloat(precioInput.getText().toString());
            }

            listener.onAceptar(cajas, cantidad, precio, position);
        } catch (Exception e) {
                MessageDialogFragment.newInstance(
                                getString(R.string.dialog_error_formato_titulo),
                                getString(R.string.dialog_error_formato_mensaje),
                                getString(R.string.boton_aceptar)).
                        show(requireActivity().getSupportFragmentManager(), "mensaje_dialog");
        }
        hideKeyboard();
        dismiss();
    }

    /**
     * Cancelling notifies no listener; it only hides the keyboard and closes the dialog.
     */
    private void onCancelarClick(View v) {
        hideKeyboard();
        dismiss();
    }

    /**
     * CONSTRUCTORS
     */

    private void showKeyboardDelayed(View focusedView) {
        // The 200 ms delay lets the keyboard request run after the dialog window has had time to
        // appear. The no-argument Handler posts to the looper of the calling thread, which here is
        // the one running onCreateDialog.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager) focusedView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(focusedView, 1);
            }
        }, 200);
    }

    /**
     * Shortcut for newInstanceFull with previous/next mode switched on, so the caller chooses only
     * whether each of those two buttons is enabled.
     */
    public static CajasPrecioDialog newInstance(String titulo,
                                                double cajas,
                                                double udscaja,
                                                float cantidad,
                                                int valoresLimite,
                                                int decimalesLimite,
                                                float precio,
                                                float precioOriginal,
                                                int precioValoresLimite,
                                                int precioDecimalesLimite,
                                                boolean precioPermiteModificar,
                                                String focus,
                                                int position,
                                                boolean btnSiguienteEnabled,
                                                boolean btnAnterior) {
        return newInstanceFull(titulo,
                cajas,
                udscaja,
                cantidad,
                valoresLimite,
                decimalesLimite,
                precio,
                precioOriginal,
                precioValoresLimite,
                precioDecimalesLimite,
                precioPermiteModificar,
                focus,
                position,
                true,
                btnSiguienteEnabled,
                btnAnterior);
    }

    /**
     * Stores every argument in the fragment's Bundle under the keys that onCreateDialog reads
     * back, so the settings survive fragment recreation.
     */
    public static CajasPrecioDialog newInstanceFull(String titulo,
                                                    double cajas,
                                                    double udscaja,
                                                    float cantidad,
                                                    int valoresLimite,
                                                    int decimalesLimite,
                                                    float precio,
                                                    float precioOriginal,
                                                    int precioValoresLimite,
                                                    int precioDecimalesLimite,
                                                    boolean precioPermiteModificar,
                                                    String focus,
                                                    int position,
                                                    boolean btnAnteriorSiguiente,
                                                    boolean btnSiguienteEnabled,
                                                    boolean btnAnterior) {

        CajasPrecioDialog fragment = new CajasPrecioDialog();
        Bundle args = new Bundle();

        args.putString("titulo", titulo);
        args.putDouble("cajasini", cajas);
        args.putDouble("udscaja", udscaja);
        args.putFloat("cantidadini", cantidad);
        args.putInt("valores_limite", valoresLimite);
        args.putInt("decimales_limite", decimalesLimite);
        args.putFloat("precio_inicial", precio);
        args.putFloat("precio_original", precioOriginal);
        args.putInt("precio_valores_limite", precioValoresLimite);
        args.putInt("precio_decimales_limite", precioDecimalesLimite);
        args.putBoolean("precio_permite_modificar", precioPermiteModificar);
        args.putString("focus", focus);
        args.putInt("position", position);
        args.putBoolean("modo_anterior_siguiente", btnAnteriorSiguiente);
        args.putBoolean("btn_siguiente_enabled", btnSiguienteEnabled);
        args.putBoolean("btn_anterior_enabled", btnAnterior);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * FRAGMENT LIFECYCLE MANIPULATION
     */

    private void hideKeyboard() {
        // Uses the window tokens of the boxes and quantity inputs, so it needs both fields to have
        // been set by onCreateDialog.
        InputMethodManager keyboard = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(cajasInput.getWindowToken(), 0);
        keyboard.hideSoftInputFromWindow(cantidadInput.getWindowToken(), 0);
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

    /**
     * PUBLIC METHODS
     */

    public void setListener(CajasPrecioListener listener) {
        this.listener = listener;
    }

    /**
     * DIALOG MANIPULATION
     */

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String titulo;
        double cajasini;
        double udscaja;
        float cantidadini;
        int valoresLimite;
        int decimalesLimite;
        float precio;
        float precioOriginal;
        int precioValoresLimite;
        int precioDecimalesLimite;
        boolean precioPermiteModificar;
        String focus;
        int position;
        boolean btnAnteriorSiguiente;
        boolean btnSiguienteEnabled;
        boolean btnAnteriorEnabled;
        View v;
        TextView actualTextView;
        TextView precioOriginalTextView;
        Button aceptarButton;
        Button cancelarButton;
        Button anteriorButton;
        Button siguienteButton;
        TextView tituloTextView;

        // The builder receives the inflated view only when arguments exist. With no arguments the
        // dialog is created without content and the input fields stay null.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());

        if (getArguments() != null) {
            titulo = getArguments().getString("titulo");
            cajasini = getArguments().getDouble("cajasini");
            udscaja = getArguments().getDouble("udscaja");
            cantidadini = getArguments().getFloat("cantidadini");
            valoresLimite = getArguments().getInt("valores_limite");
            decimalesLimite = getArguments().getInt("decimales_limite");
            precio = getArguments().getFloat("precio_inicial");
            precioOriginal = getArguments().getFloat("precio_original");
            precioValoresLimite = getArguments().getInt("precio_valores_limite");
            precioDecimalesLimite = getArguments().getInt("precio_decimales_limite");
            precioPermiteModificar = getArguments().getBoolean("precio_permite_modificar");
            focus = getArguments().getString("focus");
            position = getArguments().getInt("position");
            btnAnteriorSiguiente = getArguments().getBoolean("modo_anterior_siguiente");
            btnSiguienteEnabled = getArguments().getBoolean("btn_siguiente_enabled");
            btnAnteriorEnabled = getArguments().getBoolean("btn_anterior_enabled");

            v = requireActivity().getLayoutInflater().inflate(R.layout.dialog_introducir_cajas_cantidad_precio, null);

            actualTextView = v.findViewById(R.id.tvDialogUdsCaja);
            precioOriginalTextView = v.findViewById(R.id.tvDialogPrecioOriginal);
            cajasInput = v.findViewById(R.id.etDialogCajas);
            cantidadInput = v.findViewById(R.id.etDialogCantidad);
            precioInput = v.findViewById(R.id.etDialogPrecio);

            // Boxes and quantity get filters built from the same limit pair, while price gets its
            // own pair. The raw limits go to the filters, including -1, whereas the display below
            // substitutes 2 for -1.
            cajasInput.setFilters(new InputFilter[] { new NumericInputFilter(false, valoresLimite, decimalesLimite) });
            cantidadInput.setFilters(new InputFilter[] { new NumericInputFilter(false, valoresLimite, decimalesLimite) });
            precioInput.setFilters(new InputFilter[] { new NumericInputFilter(false, precioValoresLimite, precioDecimalesLimite) });

            aceptarButton = v.findViewById(R.id.btnDialogAceptar);
            cancelarButton = v.findViewById(R.id.btnDialogCancelar);
            siguienteButton = v.findViewById(R.id.btnDialogSiguiente);
            anteriorButton = v.findViewById(R.id.btnDialogAnterior);

            tituloTextView = v.findViewById(R.id.tvDialogTitulo);

            // Rellenar los datos iniciales en el teclado
            if (titulo != null) {
                tituloTextView.setText(titulo);
            } else {
                tituloTextView.setVisibility(View.GONE);
            }

            int precioDecimales = precioDecimalesLimite != -1 ? precioDecimalesLimite : 2; // Si decimales es -1 muestra 2 decimales como mínimo
            int decimales = decimalesLimite != -1 ? decimalesLimite : 2; // Si decimales es -1 muestra 2 decimales como mínimo

            precioInput.setText(NumberFormatter.formatFloat(precio, precioDecimales, true));
            // The reference price uses the same decimal count as the editable price and is
            // inserted into a locale-aware format string.
            precioOriginalTextView.setText(String.format(LocaleUtils.getLocale(), getString(R.string.format_importe_euros), NumberFormatter.formatFloatDecimal(precioOriginal, precioDecimales, true)));
            actualTextView.setText(NumberFormatter.formatFloatDecimal((float) udscaja, decimales, true));
            // These initial values are written before the text watcher on cajasInput is attached,
            // so setting the boxes text here does not replace the quantity passed in with boxes
            // times udscaja.
            cajasInput.setText(NumberFormatter.formatFloat((float) cajasini, decimales, true));
            cantidadInput.setText(NumberFormatter.formatFloat(cantidadini, decimales, true));

            // A locked price keeps its initial value, which the click handlers still read and
            // return.
            if (!precioPermiteModificar) {
                precioInput.setEnabled(false);
            }

            // With no focus key, the boxes field takes focus without text selection or the delayed
            // keyboard. An unrecognised key requests focus for no field.
            if (focus == null) {
                cajasInput.requestFocus();
            } else {
                switch (focus) {
                    // The focus listeners are attached only after this switch, so the text of the
                    // initial field is selected explicitly here.
                    case "cajas":
                        cajasInput.requestFocus();
                        cajasInput.selectAll();
                        showKeyboardDelayed(cajasInput);
                        break;
                    case "unidades":
                        cantidadInput.requestFocus();
                        cantidadInput.selectAll();
                        showKeyboardDelayed(cantidadInput);
                        break;
                    case "precio":
                        precioInput.requestFocus();
                        precioInput.selectAll();
                        showKeyboardDelayed(precioInput);
                        break;
                }
            }

            cajasInput.setOnFocusChangeListener(this::onCajasFocusChange);
            // Every edit of the boxes field rewrites the quantity. With udscaja 6, typing "3" sets
            // it to 18, and empty or unparsable text sets it to 0, so a hand-typed quantity is
            // replaced as soon as boxes is edited again.
            cajasInput.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void afterTextChanged(Editable s) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    double cantidad = 0;
                    try {
                        if (!cajasInput.getText().toString().isEmpty()) {
                            cantidad = (Double.parseDouble(cajasInput.getText().toString())) * udscaja;
                        }
                    } catch (NumberFormatException ignored) {}
                    cantidadInput.setText(NumberFormatter.formatFloat((float) cantidad, decimales, true));
                }
            });

            cantidadInput.setOnFocusChangeListener(this::onCantidadFocusChange);
            precioInput.setOnFocusChangeListener(this::onPrecioFocusChange);

            // In previous/next mode, cancel is hidden and each of the two buttons is either wired
            // to its handler or disabled. Otherwise both are hidden and cancel is shown.
            if (btnAnteriorSiguiente) {
                cancelarButton.setVisibility(View.GONE);
                if (btnAnteriorEnabled) {
                    anteriorButton.setOnClickListener(v1 -> onAnteriorClick(udscaja, position, v1));
                } else {
                    anteriorButton.setEnabled(false);
                }
                if (btnSiguienteEnabled) {
                    siguienteButton.setOnClickListener(v1 -> onSiguienteClick(udscaja, position, v1));
                } else {
                    siguienteButton.setEnabled(false);
                }
            } else {
                anteriorButton.setVisibility(View.GONE);
                siguienteButton.setVisibility(View.GONE);
                cancelarButton.setVisibility(View.VISIBLE);
            }

            // Accept and cancel are wired in both modes, including while cancel is hidden.
            aceptarButton.setOnClickListener(v1 -> onAceptarClick(udscaja, position, v1));
            cancelarButton.setOnClickListener(v1 -> onCancelarClick(v1));

            builder.setView(v);
        }

        Dialog dialog = builder.create();
        // A tap outside the dialog does not close it.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

}
