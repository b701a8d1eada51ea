package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;

/**
 * Diálogo de lista de opciones
 */

public class OptionListDialog extends DialogFragment {
	public interface OptionListener {
		/**
		 * Notificar que se ha seleccionado una opción.
		 * @param identificador Identificador de la instancia del diálogo.
		 * @param indice Índice de la opción seleccionada.
		 * @param idSeleccionado Id de la opción seleccionada (valor)
		 * @param seleccionado Texto que se muestra en la opción seleccionada.
		 * @param aux Parametro auxiliar pasado en el evento newInstance.
		 */
		void onOptionSelected(String identificador, int indice,
				String idSeleccionado, String seleccionado, String aux);
	}
	
	private OptionListener listener;
	/**
	 * Defaults to false, so touching outside does not dismiss unless
	 * setCancelableOnTouchOutside(true) is called before x2 runs.
	 */
	private boolean cancelableOnTouchOutside = false;
	private String identificador;
	
	/**
	 * index is the tapped item's position. idOpciones is null when built with newInstance, and
	 * then idSeleccionado is null. When present, idOpciones must be at least as long as opciones.
	 */
	private void onOptionSelected(String[] idOpciones, String[] opciones, String aux, DialogInterface dialog, int index) {
		if (this.listener != null)
			this.listener.onOptionSelected(this.identificador, index,
					idOpciones != null ? idOpciones[index] : null,
					opciones != null ? opciones[index] : null,
					aux);
	}

	/**
	 * Both lists must be non-null and in matching order, so that position i pairs an id with its
	 * text.
	 */
	public static OptionListDialog newInstanceFromLists(String titulo, String identificador, List<String> listaIds,
			List<String> listaOpciones, String aux) {
		String[] idsArray = listaIds.toArray(new String[listaIds.size()]);
		String[] opcionesArray = listaOpciones.toArray(new String[listaOpciones.size()]);
		
		return OptionListDialog.newInstanceWithIds(titulo, identificador, idsArray, opcionesArray, aux);
	}

	/**
	 * Crea un nuevo diálogo de este tipo mostrando los valores pasados como parámetros.
	 * @param titulo Título del diálogo.
	 * @param identificador Identificador del diálogo.
	 * @param opciones Texto de las opciones.
	 * @param aux Parametro auxiliar de la instancia de diálogo.
	 * @return Instancia del diálogo 
	 */
	public static OptionListDialog newInstance(String titulo, String identificador, String[] opciones, String aux) {
		// There are no ids here, so onOptionSelected always reports a null idSeleccionado.
		return OptionListDialog.newInstanceWithIds(titulo, identificador, null, opciones, aux);	
	}	

	public static OptionListDialog newInstanceWithIds(String titulo, String identificador, String[] idOpciones, String[] opciones, String aux) {
		OptionListDialog msgo = new OptionListDialog();
		
		Bundle args = new Bundle();
		args.putString("titulo", titulo);
		args.putString("identificador", identificador);
		args.putStringArray("opciones", opciones);
		args.putStringArray("opciones_id", idOpciones);
		args.putString("aux", aux);
		msgo.setArguments(args);
		
		return msgo;
	}
	
	/**
	 * This value is kept only in the field, not in the arguments, and is read when x2 builds the
	 * dialog.
	 */
	public void setCancelableOnTouchOutside(boolean cancelableOnTouchOutside) {
		this.cancelableOnTouchOutside = cancelableOnTouchOutside;
	}
	
	public void setListener(OptionListener l) {
		this.listener = l;
	}
	
	@Override
	public void onAttach(Context contexto) {
		super.onAttach(contexto);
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
		Bundle bundle = this.getArguments();
		
		if (bundle != null) {
			String titulo = bundle.getString("titulo");
			this.identificador = bundle.getString("identificador");
			final String[] opciones = bundle.getStringArray("opciones");
			final String[] idOpciones = bundle.getStringArray("opciones_id");
			String aux = bundle.getString("aux");

			builder.setTitle(titulo)
				.setItems(opciones, (d, idx) -> { this.onOptionSelected(idOpciones, opciones, aux, d, idx); });
		}
		
		// Crear el AlertDialog
		Dialog dialog = builder.create();
		// This follows the flag, unlike the other dialogs, which always block touches outside.
		dialog.setCanceledOnTouchOutside(this.cancelableOnTouchOutside);
		return dialog;
	}
}
