package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.fragment.app.DialogFragment;

import es.brasalor.mobile.R;

/**
 * Diálogo de mensaje con checkbox y botones.
 */

public class CheckBoxDialog extends DialogFragment {
	/**
	 * Only positive and neutral carry the callback bundle; onNegative gets just the identifier and
	 * the checkbox state.
	 */
	public interface CheckBoxListener {
		void onPositive(String identificador, boolean isChecked, Bundle bundle);
		void onNeutral(String identificador, boolean isChecked, Bundle bundle);
		void onNegative(String identificador, boolean isChecked);
	}
	
	private String identificador;
	private CheckBoxListener listener;
	private CheckBox checkBox;
	
	@Override
	public void onAttach(Context contexto) {
		super.onAttach(contexto);
		// Recreated by the system, the dialog gets its listener back from the host activity.
		if (this.listener == null && contexto instanceof CheckBoxListener)
			this.listener = (CheckBoxListener) contexto;
	}
	
	/**
	 * Reseteamos el listener.
	 */
	@Override
	public void onDetach() {
		// After this the listener is null, and the notificar methods skip the call while it is null.
		this.listener = null;
		super.onDetach();
	}
	
	public void setListener(CheckBoxListener l) {
		this.listener = l;
	}
	
	/**
	 * Función que se invoca al pulsar el botón positivamente.
	 */
	private void notificarPositive(Bundle bundle, DialogInterface dialog, int which) {
		// setListener must have been called before any button is pressed. The state is read at
		// click time, so it reflects the user's last toggle.
		boolean isChecked = checkBox.isChecked();
		if (this.listener != null)
			this.listener.onPositive(this.identificador, isChecked, bundle);
	}
	
	/**
	 * Función que se invoca al pulsar el botón negativamente.
	 */
	private void notificarNegative(DialogInterface dialog, int which) {
		boolean isChecked = checkBox.isChecked();
		if (this.listener != null)
			this.listener.onNegative(this.identificador, isChecked);
	}
	
	/**
	 * Función que se invoca al pulsar el botón neutral.
	 */
	private void notificarNeutral(Bundle bundle, DialogInterface dialog, int which) {
		boolean isChecked = checkBox.isChecked();
		if (this.listener != null)
			this.listener.onNeutral(this.identificador, isChecked, bundle);
	}
	
	/**
	 * Crea un nuevo diálogo de este tipo mostrando el título y mensaje pasados y con
	 * las etiquetas de los botones definidas por parámetros.
	 * @param titulo Título del diálogo.
	 * @param mensaje Mensaje del diálogo.
	 * @param mensaje_checkbox Mensaje del diálogo bajo el checkbox.
	 * @param botonsi Texto del botón positivo.
	 * @param botonno Texto del botón negativo.
	 * @param botonneutral Texto del botón neutral.
	 * @param bundle Bundle con datos de la dialog que se usará en el callback al
	 * pulsar los botones positivo o neutral.
	 * @param identificador Identificador del diálogo que se usará en el resultado.
	 * @return Instancia del diálogo 
	 */
	public static CheckBoxDialog newInstance (
			String titulo, String mensaje, String mensaje_checkbox, String botonsi, String botonno, String botonneutral, Bundle bundle, String identificador) {
		CheckBoxDialog msgo = new CheckBoxDialog();
		
		Bundle args = new Bundle();
		args.putString("titulo", titulo);
		args.putString("mensaje", mensaje);
		args.putString("mensaje_checkbox", mensaje_checkbox);
		args.putString("botonsi", botonsi);
		args.putString("botonno", botonno);
		args.putString("botonneutral", botonneutral);
		args.putBundle("bundle", bundle);
		args.putString("identificador", identificador);
		msgo.setArguments(args);
		
		return msgo;
	}

	/**
	 * Se encarga de cambiar el color del texto de los botones.
	 */
	@Override
	public void onStart() {
		super.onStart();
		TextView positiveBtn = ((AlertDialog)this.getDialog()).getButton(Dialog.BUTTON_POSITIVE);		
		TextView negativeBtn = ((AlertDialog)this.getDialog()).getButton(Dialog.BUTTON_NEGATIVE);
		
		// Both are recoloured only when both exist; the neutral button is optional and checked
		// separately.
		if (positiveBtn != null && negativeBtn != null) {
			positiveBtn.setTextColor(this.getResources().getColor(R.color.colorPrimary));
			negativeBtn.setTextColor(this.getResources().getColor(R.color.colorPrimary));
		}
		
		TextView neutralBtn = ((AlertDialog)this.getDialog()).getButton(Dialog.BUTTON_NEUTRAL);
		if (neutralBtn != null)
			neutralBtn.setTextColor(this.getResources().getColor(R.color.colorPrimary));		
	}
	
	/**
	 * Crea el diálogo.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Usar el builder para crear el diálogo
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());			
		Bundle bundle = this.getArguments();
		
		if (bundle != null) {
			String titulo = bundle.getString("titulo");
			String msg = bundle.getString("mensaje");
			String msgCheckBox = bundle.getString("mensaje_checkbox");
			String botonsi = bundle.getString("botonsi");
			String botonno = bundle.getString("botonno");
			String botonneutral = bundle.getString("botonneutral");
			Bundle bundleCallback = bundle.getBundle("bundle");
			this.identificador = bundle.getString("identificador");
			
			// checkBox is created only when the bundle is present. Each run of x2 builds a new
			// unchecked box.
			this.checkBox = new CheckBox(requireActivity());
			this.checkBox.setChecked(false);
			this.checkBox.setText(msgCheckBox);
			// setPadding takes raw pixels, so 16 looks smaller on denser screens.
			int leftPadding = 16;
			int topPadding = 16;
			int rightPadding = 16;
			int bottomPadding = 16;
			this.checkBox.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
			
			builder.setTitle(titulo)
				.setMessage(msg)
				.setView(this.checkBox)
				.setPositiveButton(botonsi, (diag, i) -> { notificarPositive(bundleCallback, diag, i); })
				.setNegativeButton(botonno, (diag, i) -> { notificarNegative(diag, i); });
			
			// The neutral button is added only when a label was given.
			if (botonneutral != null)
				builder.setNeutralButton(botonneutral, (diag, i) -> { notificarNeutral(bundleCallback, diag, i); });
		}
		
		// Crear el AlertDialog
		Dialog dialog = builder.create();
		// Touching outside does not dismiss the dialog, so the user must press a button.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
}
