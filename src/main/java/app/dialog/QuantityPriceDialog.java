package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.util.LocaleUtils;
import app.util.NumberFormatter;
import app.widget.NumericInputFilter;

import es.brasalor.mobile.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Diálogo para introducir cantidad y precio con botones anterior/siguiente/aceptar/cancelar.
 * 1. Recoger cantidad y precio.
 * 2. Devolver cantidad y precio.
 */
public class QuantityPriceDialog extends DialogFragment {
	/**
	 * Both fields are assigned in x2, and the click handlers and hideKeyboard read them, so those
	 * run only after x2.
	 */
	private EditText priceField;
	private EditText quantityField;
	private QuantityPriceListener listener;

	/**
	 * Selecting all on focus lets typing replace the value instead of appending to it.
	 */
	private void selectQuantityOnFocus(View v, boolean hasFocus) {
		if(hasFocus)
			this.quantityField.selectAll();
	}

	private void selectPriceOnFocus(View v, boolean hasFocus) {
		if(hasFocus)
			this.priceField.selectAll();
	}

	private void onPreviousClicked(int position, View v) {
		try {
			// Any exception, whether from parsing (empty or non-numeric text) or from the listener
			// call, shows the format error instead of notifying, and the dialog stays open.
			float quantity = Float.parseFloat(this.quantityField.getText().toString());
			// price stays 0 only when priceField is null; a disabled price field is still parsed,
			// so its initial value is returned.
			float price = 0;
			if (this.priceField != null)
				price = Float.parseFloat(this.priceField.getText().toString());
			this.listener.onPrevious(quantity, price, position);
		} catch (Exception ex) {
			MessageDialogFragment dlg = MessageDialogFragment.newInstance(
					getString(R.string.dialog_error_formato_titulo),
					getString(R.string.dialog_error_formato_mensaje),
					getString(R.string.boton_aceptar));
			dlg.show(requireActivity().getSupportFragmentManager(), "mensaje_dialog");
			return;
		}

		this.dismiss();
	}

	private void onNextClicked(int position, View v) {
		try {
			float quantity = Float.parseFloat(this.quantityField.getText().toString());
			float price = 0;
			if (this.priceField != null)
				price = Float.parseFloat(this.priceField.getText().toString());
			this.listener.onNext(quantity, price, position);
		} catch (Exception ex) {
			MessageDialogFragment dlg = MessageDialogFragment.newInstance(
					getString(R.string.dialog_error_formato_titulo),
					getString(R.string.dialog_error_formato_mensaje),
					getString(R.string.boton_aceptar));
			dlg.show(requireActivity().getSupportFragmentManager(), "mensaje_dialog");
			return;
		}

		this.dismiss();
	}

	private void onAcceptClicked(int position, View v) {
		try {
			float quantity = Float.parseFloat(this.quantityField.getText().toString());
			float price = 0;
			if (this.priceField != null)
				price = Float.parseFloat(this.priceField.getText().toString());
			this.listener.onAccept(quantity, price, position);
		} catch (Exception ex) {
			MessageDialogFragment dlg = MessageDialogFragment.newInstance(
					getString(R.string.dialog_error_formato_titulo),
					getString(R.string.dialog_error_formato_mensaje),
					getString(R.string.boton_aceptar));
			dlg.show(requireActivity().getSupportFragmentManager(), "mensaje_dialog");
			return;
		}

		// Only accept hides the keyboard; previous and next do not.
		this.hideKeyboard();
		this.dismiss();
	}
	
	private void showKeyboard(final View focusView) {
		// Handler() uses the calling thread's Looper. The 200 ms delay lets the focused view
		// attach to a window first, since showSoftInput may be ignored before that.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager keyboard = (InputMethodManager) focusView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(focusView, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 200);		
	}
	
	/**
	 * Crea un nuevo diálogo de este tipo mostrando los valores pasados como parámetros.
	 * @param titulo Título del diálogo (puede ser null si no se quiere mostrar).
	 * @param cantidad Cantidad inicial.
	 * @param valores_limite Límite de valores de la cantidad.
	 * @param decimales_limite Decimales que puede tener la cantidad inicial.
	 * @param precio Precio inicial.
	 * @param precio_base Precio base.
	 * @param precio_valores_limite Valores limite del precio.
	 * @param precio_decimales_limite Número de decimales del precio
	 * @param precio_modificable Si se permite modificar el campo precio.
	 * @param focus Campo que debe tener el focus inicialmente ("precio"/"unidades").
	 * @param position Posición que se devuelve en los eventos.
	 * @param siguiente_enabled Activar botón siguiente.
	 * @param anterior_enabled Activar botón anterior.
	 * @return Instancia del diálogo 
	 */
	public static QuantityPriceDialog newInstance(String titulo, 
			float cantidad, int valores_limite, int decimales_limite, 
			float precio, float precio_base, int precio_valores_limite, int precio_decimales_limite, 
			boolean precio_modificable, String focus, int position,
			boolean siguiente_enabled, boolean anterior_enabled) {
		// This always passes true for mostrar_botones_prev_next, so there is no cancel button; use
		// newInstanceFull to get one.
		return QuantityPriceDialog.newInstanceFull(titulo, 
				cantidad, valores_limite, decimales_limite,
				precio, precio_base, precio_valores_limite, precio_decimales_limite, precio_modificable, focus,
				position, true, siguiente_enabled, anterior_enabled);
	}


	/**
	 * Crea un nuevo diálogo de este tipo mostrando los valores pasados como parámetros.
	 * @param titulo Título del diálogo (puede ser null si no se quiere mostrar).
	 * @param cantidad Cantidad inicial.
	 * @param valores_limite Límite de valores de la cantidad.
	 * @param decimales_limite Decimales que puede tener la cantidad inicial.
	 * @param precio Precio inicial.
	 * @param precio_base Precio base.
	 * @param precio_valores_limite Valores limite del precio.
	 * @param precio_decimales_limite Número de decimales del precio
	 * @param precio_modificable Si se permite modificar el campo precio.
	 * @param focus Campo que debe tener el focus inicialmente ("precio"/"unidades").
	 * @param position Posición que se devuelve en los eventos.
	 * @param mostrar_botones_prev_next Mostrar los botones anterior/siguiente en lugar del botón cancelar.
	 * @param siguiente_enabled Activar botón siguiente.
	 * @param anterior_enabled Activar botón anterior.
	 * @return Instancia del diálogo
	 */
	public static QuantityPriceDialog newInstanceFull(String titulo,
			float cantidad, int valores_limite, int decimales_limite,
			float precio, float precio_base, int precio_valores_limite, int precio_decimales_limite,
			boolean precio_modificable, String focus, int position,
			boolean mostrar_botones_prev_next,
			boolean siguiente_enabled, boolean anterior_enabled) {
		QuantityPriceDialog msgo = new QuantityPriceDialog();
		
		Bundle args = new Bundle();
		args.putString("titulo", titulo);
		// Key names must match the reads in x2.
		args.putFloat("cantidad_inicial", cantidad);
		args.putInt("cantidad_valores_limite", valores_limite);
		args.putInt("cantidad_decimales_limite", decimales_limite);
		args.putFloat("precio_inicial", precio);
		// precio_base is stored under "precio_original" and shown as the reference price.
		args.putFloat("precio_original", precio_base);
		args.putInt("precio_valores_limite", precio_valores_limite);
		args.putInt("precio_decimales_limite", precio_decimales_limite);
		args.putBoolean("precio_permite_modificar", precio_modificable);
		args.putString("focus", focus);
		args.putInt("position", position);
		args.putBoolean("modo_anterior_siguiente",
				mostrar_botones_prev_next);
		args.putBoolean("btn_siguiente_enabled", siguiente_enabled);
		args.putBoolean("btn_anterior_enabled", anterior_enabled);
		msgo.setArguments(args);
		
		return msgo;
	}


	private void hideKeyboard() {
		InputMethodManager keyboard = (InputMethodManager) this.requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Called for both fields because either may hold focus when the dialog closes.
		keyboard.hideSoftInputFromWindow(this.quantityField.getWindowToken(), 0);
		keyboard.hideSoftInputFromWindow(this.priceField.getWindowToken(), 0);
	}

	@Override
	public void onAttach(Context contexto) {
		super.onAttach(contexto);
	}

	public void setListener(QuantityPriceListener l) {
		this.listener = l;
	}

	/**
	 * Reseteamos el listener.
	 */
	@Override
	public void onDetach() {
		this.listener = null;
		super.onDetach();
	}

	/**
	 * Crea el diálogo.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Usar el builder para crear el diálogo
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());			
		// Without arguments, no layout is set and the fields stay null.
		if (getArguments() != null) {
			// Obtener parámetros del Bundle
			String titulo = getArguments().getString("titulo");
			float cantidad_inicial = getArguments().getFloat("cantidad_inicial");
			int valores_limite = getArguments().getInt("cantidad_valores_limite");
			int decimales_limite = getArguments().getInt("cantidad_decimales_limite");
			float precio_inicial = getArguments().getFloat("precio_inicial");
			float precio_original = getArguments().getFloat("precio_original");
			int precio_valores_limite = getArguments().getInt("precio_valores_limite");
			int precio_decimales_limite = getArguments().getInt("precio_decimales_limite");
			boolean precio_permite_modificar = getArguments().getBoolean("precio_permite_modificar");
			String focus = getArguments().getString("focus");
			int position = getArguments().getInt("position");
			boolean modoAnteriorSiguiente = getArguments().getBoolean("modo_anterior_siguiente");
			boolean btnSiguienteEnabled = getArguments().getBoolean("btn_siguiente_enabled");
			boolean btnAnteriorEnabled = getArguments().getBoolean("btn_anterior_enabled");

			// Inflar layout
			LayoutInflater inflater = requireActivity().getLayoutInflater();
			View layout = inflater.inflate(R.layout.dialog_introducir_cantidad_precio, null);

			// Obtener e inicializar campos
			TextView originalPriceTextView = (TextView) layout.findViewById(R.id.tvDialogPrecioOriginal);
			quantityField = (EditText) layout.findViewById(R.id.etDialogCantidad);
			priceField = (EditText) layout.findViewById(R.id.etDialogPrecio);

			// Definir filtros de entredas (cantidad y precio)
			InputFilter quantityLimitFilters[] = new InputFilter[1];
			// The limits reach the filters before the -1 to 2 default is applied, so -1 decimals
			// goes to the filter unchanged.
			quantityLimitFilters[0] = new NumericInputFilter(false, valores_limite, decimales_limite);
			quantityField.setFilters(quantityLimitFilters);

			InputFilter priceLimitFilters[] = new InputFilter[1];
			priceLimitFilters[0] = new NumericInputFilter(false, precio_valores_limite, precio_decimales_limite);
			priceField.setFilters(priceLimitFilters);

			// Configurar entrada como solo números y decimal con signo
			quantityField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
			// The signed and decimal flags allow a minus sign and a decimal point on the keyboard.
			priceField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);


			// Configurar título
			TextView dialog_titulo = (TextView) layout.findViewById(R.id.tvDialogTitulo);
			if (titulo != null)
				dialog_titulo.setText(titulo);
			else
				dialog_titulo.setVisibility(View.GONE);

			// Definir dialog y botones
			Button bt_aceptar = (Button) layout.findViewById(R.id.btnDialogAceptar);
			Button bt_cancelar = (Button) layout.findViewById(R.id.btnDialogCancelar);
			Button bt_siguiente = (Button) layout.findViewById(R.id.btnDialogSiguiente);
			Button bt_anterior = (Button) layout.findViewById(R.id.btnDialogAnterior);

			// Si no se especifican decimales_limit incluirlos de defecto
			if (decimales_limite == -1) decimales_limite = 2;
			// -1 means no limit was given. For example, precio 3.5 with -1 decimals is formatted
			// with 2 decimals.
			if (precio_decimales_limite == -1) precio_decimales_limite = 2;

			// Rellenar valores de los campos
			String cantidad_str = NumberFormatter.formatFloat(precio_inicial, precio_decimales_limite, true);
			priceField.setText(cantidad_str);
			cantidad_str = NumberFormatter.formatFloat(cantidad_inicial, decimales_limite, true);
			quantityField.setText(cantidad_str);

			// Mostrar precio de referencia, precio-oferta...
			String precio_ref_str = String.format(LocaleUtils.getLocale(),
					getString(R.string.format_importe_euros),
					NumberFormatter.formatFloatDecimal(precio_original, precio_decimales_limite, true));
			// The reference text uses precio_original, not precio_inicial, and uses the price's
			// decimal limit.
			originalPriceTextView.setText(precio_ref_str);

			// Deshabilitar edición de precio si no se permite modificar
			if (precio_permite_modificar == false)
				priceField.setEnabled(false);

			// Configurar elemento de foco inicial
			if (focus == null)
				quantityField.requestFocus();
			else if (focus.equals("precio")) {
				// A null focus only focuses quantity, with no select or keyboard. An unknown value
				// requests focus on neither field.
				priceField.requestFocus();
				priceField.selectAll();
				this.showKeyboard(priceField);
			}
			else if (focus.equals("unidades")) {
				quantityField.requestFocus();
				quantityField.selectAll();
				this.showKeyboard(quantityField);
			}

			// Eventos
			// Seleccionar todo el valor tras entrar en foco
			quantityField.setOnFocusChangeListener((v, b) -> selectQuantityOnFocus(v, b));
			// These listeners are set after the initial requestFocus, so the initial field's
			// selectAll is done explicitly above.
			priceField.setOnFocusChangeListener( (v, b) -> selectPriceOnFocus(v, b));
			// Configurar botones anterior/siguiente/aceptar/cancelar
			if (modoAnteriorSiguiente) {
				bt_cancelar.setVisibility(View.GONE);

				// A disabled button gets no click listener; setEnabled is passed the flag, which
				// is false here.
				if (btnAnteriorEnabled)
					bt_anterior.setOnClickListener( (v) -> onPreviousClicked(position, v));
				else
					bt_anterior.setEnabled(btnAnteriorEnabled);

				if (btnSiguienteEnabled)
					bt_siguiente.setOnClickListener((v) -> onNextClicked(position, v));
				else
					bt_siguiente.setEnabled(btnSiguienteEnabled);
			} else {
				// Outside previous/next mode only accept and cancel are visible.
				bt_anterior.setVisibility(View.GONE);
				bt_siguiente.setVisibility(View.GONE);
				bt_cancelar.setVisibility(View.VISIBLE);
			}

			bt_aceptar.setOnClickListener( (v) -> this.onAcceptClicked(position, v));

			// Cancel closes without notifying the listener.
			bt_cancelar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					QuantityPriceDialog.this.hideKeyboard();
					QuantityPriceDialog.this.dismiss();
				}
			});

			// Establecer la vista en el diálogo
			builder.setView(layout);
		}

		// Crear el AlertDialog
		Dialog dialog = builder.create();
		// Evitar que el dialog se cierre al pulsar fuera
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}


	/**
	 * Interfaz para definir los eventos de pulsación de los botones
	 * anterior, siguiente y aceptar.
	 */
	public interface QuantityPriceListener {
		/**
		 * id receives the position given when the dialog was created.
		 */
		public void onPrevious(float quantity, float price, int id);
		public void onNext(float quantity, float price, int id);
		public void onAccept(float quantity, float price, int id);
	}
	
}
