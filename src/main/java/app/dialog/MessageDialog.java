package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.fragment.app.DialogFragment;

import es.brasalor.mobile.R;

/**
 * Diálogo de mensaje con botones.
 */

public class MessageDialog extends DialogFragment {
	/**
	 * Every callback gets the identificador and bundle given to newInstance, so one listener can
	 * serve several dialogs and tell them apart.
	 */
	public interface ButtonListener {
		void onPositive(String identificador, Bundle bundle);
		void onNegative(String identificador, Bundle bundle);
		void onNeutral(String identificador, Bundle bundle);
	}

	private String identificador;
	private ButtonListener listener;

	@Override
	public void onAttach(Context contexto) {
		super.onAttach(contexto);
	}

	/**
	 * Reseteamos el listener.
	 */
	@Override
	public void onDetach() {
		// The listener is cleared before calling super; the notificar methods check for null, so a
		// later click is silently ignored.
		this.listener = null;
		super.onDetach();
	}

	public void setListener(ButtonListener l) {
		this.listener = l;
	}
	
	/**
	 * Función que se invoca al pulsar el botón positivamente.
	 */
	private void notificarPositive(Bundle bundle, DialogInterface dialog, int which) {
		// The listener is null if setListener was never called or after Z0; the click then
		// notifies nobody.
		if (this.listener != null)
			this.listener.onPositive(this.identificador, bundle);
	}
	
	/**
	 * Función que se invoca al pulsar el botón negativamente.
	 */
	private void notificarNegative(Bundle bundle, DialogInterface dialog, int which) {
		if (this.listener != null)
			this.listener.onNegative(this.identificador, bundle);
	}
	
	/**
	 * Función que se invoca al pulsar el botón neutral.
	 */
	private void notificarNeutral(Bundle bundle, DialogInterface dialog, int which) {
		if (this.listener != null)
			this.listener.onNeutral(this.identificador, bundle);
	}
	
	/**
	 * Crea un nuevo diálogo de este tipo mostrando el título y mensaje pasados y con
	 * las etiquetas de los botones definidas por parámetros.
	 * @param titulo Título del diálogo.
	 * @param mensaje Mensaje del diálogo.
	 * @param botonsi Texto del botón positivo.
	 * @param botonno Texto del botón negativo.
	 * @param bundle Bundle con datos de la dialog que se usará en el callback al
	 * pulsar cualquiera de los botones.
	 * @param identificador Identificador del diálogo que se usará en el resultado.
	 * @return Instancia del diálogo 
	 */
	public static MessageDialog newInstance (
			String titulo, String mensaje, String botonsi, String botonno, String botonneutral, Bundle bundle, String identificador) {
		MessageDialog msgo = new MessageDialog();
		
		// Key names here must match the ones read back in x2. botonneutral and bundle may be null:
		// a null neutral label adds no button, and a null bundle reaches the callbacks as null.
		Bundle args = new Bundle();
		args.putString("titulo", titulo);
		args.putString("mensaje", mensaje);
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
		
		// Both buttons are recoloured only when both exist. The neutral button is optional, so it
		// is checked on its own.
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
		
		// Without this bundle the dialog is still built, but with no title, message or buttons,
		// and identificador stays null.
		if (bundle != null) {
			String titulo = bundle.getString("titulo");
			String msg = bundle.getString("mensaje");
			String botonsi = bundle.getString("botonsi");
			String botonno = bundle.getString("botonno");
			String botonneutral = bundle.getString("botonneutral");
			Bundle bundleCallback = bundle.getBundle("bundle");
			this.identificador = bundle.getString("identificador");
			
			builder.setTitle(titulo)
				.setMessage(msg)
				.setPositiveButton(botonsi, (diag, i) -> { notificarPositive(bundleCallback, diag, i); })
				.setNegativeButton(botonno, (diag, i) -> { notificarNegative(bundleCallback, diag, i); });
			
			// The neutral button is added only when a label was given.
			if (botonneutral != null)
				builder.setNeutralButton(botonneutral, (diag, i) -> { notificarNeutral(bundleCallback, diag, i); });
		}
		
		// Crear el AlertDialog
		Dialog dialog = builder.create();
		// Touching outside does not dismiss the dialog, so the user must choose a button.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
}
