package es.brasalor.mobile.features.expenses.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.database.LocalDatabase;
import app.log.LogReporter;
import app.model2.ExpenseType;
import app.model2.Expense;
import app.util.DateUtils;
import app.util.NumberFormatter;

import es.brasalor.mobile.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Expense list that can be filtered by category description or note. items is what is shown,
 * possibly filtered, and allItems is the unfiltered list.
 */
public class ExpenseAdapter extends RecyclerView.Adapter<ExpenseAdapter.ExpenseViewHolder>
		implements Filterable
{
	// Elementos del adaptador
	private List<Expense> items;

	// Lista sin filtrar
	private List<Expense> allItems;

	// Objeto para filtrar los elementos
	private ExpenseFilter filter;

	// Conexión con la base de datos
	private final LocalDatabase database;

	// Objeto que escucha el evento click
	private OnExpenseClickListener clickListener;

	private final Context context;


	public ExpenseAdapter(Context context, List<Expense> items)
	{
		this.items = items;
		// Both fields start as the same list reference. Filtering replaces only items.
		this.allItems = items;

		// Objeto para la conexión con la base de datos
		database = LocalDatabase.getInstance(context);

		this.context = context;
	}


	/**
	 * Guarda el objeto que escucha el evento click.
	 *
	 * @param listener Objeto que escucha el evento click.
	 */
	public void setOnItemClickListener(OnExpenseClickListener listener)
	{
		clickListener = listener;
	}


	/**
	 * Recupera un elemento.
	 *
	 * @param position Índice en la lista del elemento.
	 * @return Elemento en la posición indicada o null si no se ha encontrado.
	 */
	public Expense getItem(int position)
	{
		if(items != null)
		{
			try
			{
				// An out-of-range position is logged and gives null instead of throwing.
				return items.get(position);
			}
			catch(IndexOutOfBoundsException ex)
			{
				ex.printStackTrace();
				return null;
			}
		}

		return null;
	}


	@Override
	public void onBindViewHolder(final ExpenseViewHolder holder, int position)
	{
		try
		{
			// Recuperar el elemento
			final Expense item = items.get(position);

			// The database is opened and closed on every bind to look up the category label.
			if(item != null)
			{
				// Abrir la base de datos
				database.open();

				// Asignar el ID
				holder.idView.setText(item.buildKey());

				// Asignar el icono
				holder.iconoView.setText(item.getKey());

				// Recuperar el hitaco
				ExpenseType codeLabel = database.findExpenseType(item.getKey());

				// Comprobar si se ha encontrado
				if(codeLabel != null)
				{
					// Asignar el tipo de hitaco
					holder.tipoView.setText(codeLabel.getDescription());
				}
				else
				{
					holder.tipoView.setText("");
				}

				// Asignar el importe
				holder.importeView.setText(String.format(
						context.getString(R.string.format_importe_euros),
						NumberFormatter.formatDoubleDecimal(item.getAmount(), 2, true)));

				// Asignar la descripción
				holder.descripcionView.setText(item.getNote());

				// Obtener la fecha
				String date = DateUtils.formatShortDate(context, item.getDate(),
						item.getDate().get(Calendar.HOUR_OF_DAY) > 0 || item.getDate().get(Calendar.MINUTE) > 0);

				// Asignar la fecha
				if(date != null)
				{
					// A time is passed as shown only when the hour or minute is non-zero. For
					// example, 00:00 gives the date alone, and 00:15 gives date and time.
					holder.fechaView.setText(date);
				}

				// Cerrar la base de datos
				database.close();

				// Estilo según el estado del registro
				switch(item.getState())
				{
					// States 0, 1 and 2 each set a background and icon tint. Any other value sets
					// no style.
					case 0:
						// Aplicar el estilo a la vista
						holder.container.setBackgroundResource(R.drawable.selector_list_elemento_no_enviado);

						// Cambiar el color de la imagen
						holder.image.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent));
						break;

					case 1:
						// Aplicar el estilo a la vista
						holder.container.setBackgroundResource(R.drawable.selector_list_elemento_enviado);

						// Cambiar el color de la imagen
						holder.image.setColorFilter(ContextCompat.getColor(context, R.color.documento_enviado));
						break;

					case 2:
						// Aplicar el estilo a la vista
						holder.container.setBackgroundResource(R.drawable.selector_list_elemento_finalizado);

						// Cambiar el color de la imagen
						holder.image.setColorFilter(ContextCompat.getColor(context, R.color.documento_finalizado));
						break;
				}
			}
		}
		catch(IndexOutOfBoundsException ex)
		{
			ex.printStackTrace();

			// Registrar el error
			LogReporter.recordCrashlyticsException(ex);
			// Index errors are logged and reported instead of crashing the list.
			LogReporter.writeLogEntry(context, "AdapGasto",
					"ERROR", "Error en adaptador de GASTO: " + ex.getMessage());
		}
	}


	@Override
	public ExpenseViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// Cargar la vista de la lista
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_gasto,
				parent, false);
		return new ExpenseViewHolder(view);
	}


	/**
	 * Deshacer el filtrado de elementos.
	 */
	public void resetItems()
	{
		// Does not notify the list, so the caller must refresh it.
		items = allItems;
	}


	/**
	 * Asigna una lista de elementos.
	 *
	 * @param items Lista de elementos.
	 */
	public void setItems(List<Expense> items)
	{
		this.items = items;
		// Also replaces the unfiltered list, so any filter in effect is dropped.
		this.allItems = items;
	}


	@Override
	public Filter getFilter()
	{
		if(filter == null)
			filter = new ExpenseFilter();

		return filter;
	}


	@Override
	public int getItemCount()
	{
		// A null list counts as empty.
		return items != null ? items.size() : 0;
	}


	/**
	 * Filtra los datos insertados.
	 */
	private class ExpenseFilter extends Filter
	{
		@Override
		protected FilterResults performFiltering(CharSequence constraint)
		{
			FilterResults results = new FilterResults();

			// Comprobar si contiene datos
			if(constraint == null || constraint.length() == 0)
			{
				// Asignar la lista completa de elementos al resultado
				results.values = allItems;
				results.count = allItems.size();
			}
			else
			{
				// Lista para guardar los resultados del filtrado
				List<Expense> filteredList = new ArrayList<>();

				// Cadena a buscar
				String filterString = constraint.toString().toLowerCase();

				// Abrir la base de datos
				database.open();

				// Recorrer la lista de elementos
				for(Expense element : allItems)
				{
					try
					{
						String category = "";
						final ExpenseType codeLabel = element.findLabel(database);
						if (codeLabel != null) category = codeLabel.getDescription();
						// A missing label or note counts as an empty string. Matching ignores
						// case, using toLowerCase in the default locale.
						final String expenseNote = element.getNote() != null
										? element.getNote()
										: "";

						// Comprobar si el tipo o la descripción del elemento contienen la cadena a buscar
						if(category.toLowerCase().contains(filterString)
										|| expenseNote.toLowerCase().contains(filterString))
						{
							// Añadir el elemento a la lista
							filteredList.add(element);
						}
					}
					catch(Exception ex)
					{
						// An element whose lookup fails is left out of the result.
						ex.printStackTrace();
					}
				}

				// Cerrar la base de datos
				database.close();

				// Guardar los valores en el resultado
				results.values = filteredList;
				results.count = filteredList.size();
			}

			// Devolver el resultado
			return results;
		}


		@Override
		protected void publishResults(CharSequence constraint, FilterResults results)
		{
			// Actualizar la lista de elementos
			items = (List<Expense>) results.values;
			// The list is replaced wholesale, so a full refresh is needed.
			notifyDataSetChanged();
		}
	}


	/**
	 * Vista de un elemento de la lista de gastos.
	 */
	public class ExpenseViewHolder extends RecyclerView.ViewHolder
	                               implements View.OnClickListener
	{
		// Atributos
		final View container;
		final ImageView image;
		final TextView tipoView;
		final TextView iconoView;
		final TextView idView;
		final TextView descripcionView;
		final TextView fechaView;
		final TextView importeView;

		ExpenseViewHolder(View view)
		{
			super(view);

			// Guardar las vistas de los componentes
			container = view.findViewById(R.id.lytGastoContenedor);
			image = view.findViewById(R.id.imgGastoFondo);
			tipoView = view.findViewById(R.id.tvGastoTipo);
			iconoView = view.findViewById(R.id.tvGastoIcono);
			idView = view.findViewById(R.id.tvGastoId);
			descripcionView = view.findViewById(R.id.tvGastoDescripcion);
			fechaView = view.findViewById(R.id.tvGastoFecha);
			importeView = view.findViewById(R.id.tvGastoImporte);

			view.setOnClickListener(this);
		}


		@Override
		public void onClick(View view)
		{
			if(clickListener != null)
			{
				// Clicks are ignored while no listener is set.
				clickListener.onItemClick(view, getAdapterPosition());
			}
		}
	}


	/**
	 * Interfaz con el listener del click sobre un gasto.
	 */
	public interface OnExpenseClickListener
	{
		/**
		 * Se llama cuando se pulsa sobre un elemento de la lista.
		 *
		 * @param view     Objeto View que se ha pulsado.
		 * @param position Índice del elemento pulsado
		 */
		void onItemClick(View view, int position);
	}
}
