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

import java.util.ArrayList;

/**
 * Diálogo de selección con radio btn
 */

public class RadioSelectionDialog extends DialogFragment {
	/**
	 * onCancelled fires only from the cancel button, and only when a cancel label was given.
	 */
	public interface RadioListener {
		void onSelected(String identificador, String selected, String aux);
		void onCancelled(String identificador);
	}
	
	private String identificador;
	private RadioListener listener;
	private String selectedValue;
	
	/**
	 * Crea un nuevo diálogo de este tipo mostrando los valores pasados como parámetros.
	 * @param titulo Título del diálogo.
	 * @param botonok Texto del botón Ok (null si no queremos que se muestre).
	 * @param botoncancel Texto del botón cancelar (null si no queremos que se muestre).
	 * @param identificador Identificador del diálogo.
	 * @param valuesTitles Lista de títulos de los valores.
	 * @param valuesIds Lista de los identificadores de los valores.
	 * @param seleccion Tratamos de seleccionar el item con id = seleccion
	 * @param aux Parametro auxiliar de la instancia de diálogo.
	 * @return Instancia del diálogo 
	 */
	public static RadioSelectionDialog newInstance(String titulo, String botonok, String botoncancel, String identificador, 
					ArrayList<String> valuesTitles, ArrayList<String> valuesIds, String seleccion, String aux) {
		RadioSelectionDialog msgo = new RadioSelectionDialog();
		
		Bundle args = new Bundle();
		args.putString("titulo", titulo);
		args.putString("botonok", botonok);
		args.putString("botoncancel", botoncancel);
		args.putString("identificador", identificador);
		args.putStringArrayList("valores_titulo", valuesTitles);
		args.putStringArrayList("valores_id", valuesIds);
		args.putString("valor_defecto", seleccion);
		args.putString("aux", aux);
		msgo.setArguments(args);
		
		return msgo;
	}

	@Override
	public void onAttach(Context contexto) {
		// Verificar que el contexto implementa la interfaz del listener
		try {
			// The listener comes from the context passed to O0, not from a setter. A context that
			// does not implement RadioListener makes O0 throw ClassCastException.
			this.listener = (RadioListener) contexto;
		} catch (ClassCastException e) {
			throw new ClassCastException(requireActivity().toString()
					+ " must implement DialogFragmentSeleccionRadioInterface");
		}

		super.onAttach(contexto);
	}
	
	/**
	 * Reseteamos el listener
	 */
	@Override
	public void onDetach() {
		this.listener = null;
		super.onDetach();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("selected_value", this.selectedValue);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		TextView positiveBtn = ((AlertDialog)this.getDialog()).getButton(Dialog.BUTTON_POSITIVE);		
		TextView negativeBtn = ((AlertDialog)this.getDialog()).getButton(Dialog.BUTTON_NEGATIVE);
		// If either label was null, that button is missing and neither button is recoloured.
		if (positiveBtn != null && negativeBtn != null) {
			positiveBtn.setTextColor(this.getResources().getColor(R.color.colorPrimary));
			negativeBtn.setTextColor(this.getResources().getColor(R.color.colorPrimary));
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Usar el builder para crear el diálogo
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());			
		Bundle bundle = this.getArguments();
		
		if (bundle != null) {
			String titulo = bundle.getString("titulo");
			final String botonok = bundle.getString("botonok");
			final String botoncancel = bundle.getString("botoncancel");
			this.identificador = bundle.getString("identificador");
			final ArrayList<String> titleList = bundle.getStringArrayList("valores_titulo");
			final ArrayList<String> idList = bundle.getStringArrayList("valores_id");
			String seleccion = bundle.getString("valor_defecto");
			final String aux = bundle.getString("aux");
			
			// Buscar por identificador por defecto
			int defaultSelectionId = 0;
			// The default index is 0 when nothing matches, and a null seleccion matches a null id.
			// The loop does not stop at the first match, so duplicates pick the last: ids [a, b,
			// a] with seleccion a gives 2.
			if (idList != null) {
				for (int i = 0; i < idList.size(); ++i) {
					if (((idList.get(i) == null) && (seleccion == null)) || 
							((idList.get(i) != null) && (idList.get(i).equals(seleccion))))
						defaultSelectionId = i;
				}
			}
			
			// Obtener valor seleccionado por defecto
			if (savedInstanceState != null && savedInstanceState.containsKey("selected_value"))
				this.selectedValue = savedInstanceState.getString("selected_value");
			else if (idList != null && !idList.isEmpty())
				this.selectedValue = idList.get(defaultSelectionId);
			
			// Both lists must be non-null here, and idList must be at least as long as titleList,
			// since taps index idArray by title position. toArray fills an array of matching size,
			// so titles and titleArray are the same array.
			String[] titles = new String[titleList.size()];
			String[] ids = new String[idList.size()];
			final String[] titleArray = titleList.toArray(titles);
			final String[] idArray = idList.toArray(ids);
			
			// selectedValue starts at the preselected id, so pressing OK without tapping returns
			// it.
			builder.setTitle(titulo)
				.setSingleChoiceItems(titles, defaultSelectionId, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,	int which) {
						if (titleArray != null) {
							RadioSelectionDialog.this.selectedValue = idArray[which];
							
							// Without an OK button a tap reports the choice at once and calls r2.
							// With one, a tap only records the choice.
							if (botonok == null && RadioSelectionDialog.this.listener != null) {
								RadioSelectionDialog.this.listener.onSelected(RadioSelectionDialog.this.identificador, RadioSelectionDialog.this.selectedValue, aux);
								RadioSelectionDialog.this.dismiss();
							}
						}
					}
				});
		
			// OK reports the current selectedValue, which is the last tap or else the default.
			if (botonok != null) {
				builder.setPositiveButton(botonok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,	int which) {
								if (RadioSelectionDialog.this.listener != null)
									RadioSelectionDialog.this.listener.onSelected(RadioSelectionDialog.this.identificador, RadioSelectionDialog.this.selectedValue, aux);
							}
						});
			}

			// The cancel button is added only when a label was given.
			if (botoncancel != null) {
				builder.setNegativeButton(botoncancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,	int which) {
						if (RadioSelectionDialog.this.listener != null)
							RadioSelectionDialog.this.listener.onCancelled(RadioSelectionDialog.this.identificador);
					}
				});
			}
		}
		
		// Crear el AlertDialog
		return builder.create();
	}
}
