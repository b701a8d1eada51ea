/*
 * Binds route visit entries to list rows, looking up each entry's client and optional address in
 * the database when a row is bound, and lets a text filter narrow the list. items is what the
 * RecyclerView shows, and allItems is the full list from the constructor or setItems. The filter
 * searches the shown list, so each filter narrows the last result until resetFilter points items
 * back at allItems. Row taps reach an OnRutaClickListener with the adapter position, and fecha
 * decides which rows get the visited background.
 */
package es.brasalor.mobile.features.routes.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.database.DatabaseFacade;
import app.util.DateUtils;
import route.RouteVisitClient;
import app.clients.ClientAddress;
import app.clients.Client;

import es.brasalor.mobile.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RutaAdapter extends RecyclerView.Adapter<RutaAdapter.RutaViewHolder> implements Filterable
{
	/**
	 * The list currently shown; filter results replace it.
	 */
	private List<RouteVisitClient> items;
	private RutaFilter filter;
	/**
	 * The unfiltered list; resetFilter and setItems point items back at it.
	 */
	private List<RouteVisitClient> allItems;
	private Calendar fecha;
	private OnRutaClickListener clickListener;
	private final Context context;
	/**
	 * Shared facade, opened and closed around each group of lookups in filtering and binding.
	 */
	private final DatabaseFacade db;

	private class RutaFilter extends Filter
	{
		/**
		 * Runs on the Filter's worker thread. A non-empty text keeps the items whose client name,
		 * brand or population contains it, ignoring case; for example "an" matches the brand
		 * "Bran". A null or empty text returns the current list unchanged.
		 */
		@Override
		protected FilterResults performFiltering(CharSequence constraint)
		{
			FilterResults results = new FilterResults();
			if (constraint != null && constraint.length() != 0)
			{
				List<RouteVisitClient> filteredRecords = new ArrayList<>();
				String value = constraint.toString().toLowerCase();

				Client doc;
				db.open();
				for (RouteVisitClient item : RutaAdapter.this.items)
				{
					// Any exception while looking up or matching a client, such as a null field,
					// is printed and that item is left out of the results.
					try
					{
						doc = RutaAdapter.this.db.findAccount(item.getClientId());
						if (doc.getName().toLowerCase().contains(value) ||
								doc.getBrand().toLowerCase().contains(value) ||
								doc.getPopulation().toLowerCase().contains(value))
						{
							filteredRecords.add(item);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				db.close();

				results.values = filteredRecords;
				results.count = filteredRecords.size();
			}
			else
			{
				results.values = RutaAdapter.this.items;
				results.count = RutaAdapter.this.items.size();
			}

			return results;
		}

		/**
		 * Runs on the main thread. The result list replaces items, so the next filter starts from
		 * it.
		 */
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results)
		{
			//noinspection unchecked
			RutaAdapter.this.items = (List<RouteVisitClient>) results.values;
			RutaAdapter.this.notifyDataSetChanged();
		}
	}

	public interface OnRutaClickListener
	{
		void onItemClick(View vista, int pos);
	}

	public class RutaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	{
		final TextView nombre;
		final TextView codigo;
		final TextView marca;
		final TextView direccion;
		final TextView intervalo;
		final TextView fechaUltVisita;
		final View container;

		RutaViewHolder(View itemView)
		{
			super(itemView);

			this.container = itemView.findViewById(R.id.ruta_contenedor);

			nombre = itemView.findViewById(R.id.tvRutaClienteNombre);
			codigo = itemView.findViewById(R.id.tvRutaClienteCodigo);
			marca = itemView.findViewById(R.id.tvRutaClienteMarca);

			direccion = itemView.findViewById(R.id.tvRutaDireccion);

			intervalo = itemView.findViewById(R.id.tvRutaIntervalo);

			fechaUltVisita = itemView.findViewById(R.id.tvRutaFechaUltVisita);

			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View vista)
		{
			// getAdapterPosition can return NO_POSITION (-1) while a layout is pending, and
			// getItem turns that into null.
			if (clickListener != null)
				RutaAdapter.this.clickListener.onItemClick(vista, this.getAdapterPosition());
		}
	}

	public RutaAdapter(Context context, List<RouteVisitClient> items, Calendar fecha)
	{
		this.context = context;
		this.items = items;
		this.allItems = items;
		this.fecha = fecha;

		db = DatabaseFacade.getInstance(context);
	}

	public void setListener(OnRutaClickListener listener)
	{
		this.clickListener = listener;
	}

	/**
	 * Out-of-range positions, including -1, return null instead of throwing.
	 */
	public RouteVisitClient getItem(int pos)
	{
		RouteVisitClient item;
		try
		{
			item = this.items.get(pos);
		}
		catch (IndexOutOfBoundsException e)
		{
			e.printStackTrace();
			item = null;
		}

		return item;
	}

	@Override
	public void onBindViewHolder(RutaAdapter.RutaViewHolder vh, int pos)
	{
		RouteVisitClient item;

		// A position outside the list binds nothing, and the row keeps its earlier content.
		if (this.items != null && pos >= 0 && pos < this.items.size())
			item = this.items.get(pos);
		else
			item = null;

		if (item != null)
		{
			// The address is looked up only when the visit has a non-zero address id. Otherwise
			// the client's own address fields are used below.
			final Client doc;
			final ClientAddress direccion;

			//recuperación de datos:
			db.open();
			//cliente:
			doc = db.findAccount(item.getClientId());
			//dirección:
			direccion = item.getAddressId() != 0 ? db.findSession(context, item.getClientId(), item.getAddressId()) : null;
			db.close();


			//nombre
			final String nombre = doc.getName() != null && !doc.getName().isEmpty()
					? doc.getName()
					: context.getString(R.string.info_sin_nombre);
			//marca
			final String marca = doc.getBrand() != null && !doc.getBrand().isEmpty()
					? doc.getBrand()
					: context.getString(R.string.info_sin_marca);
			// The brand line is formatted with the visit order and the brand or its placeholder.
			vh.marca.setText(String.format(this.context.getString(R.string.format_nombre_rutarep), item.getVisitOrder(), marca));

			// Nombre
			vh.nombre.setText(nombre);

			// Dirección
			final String sDireccion;
			if (direccion != null)
			{
				final String calle = direccion.getStreet() != null && !direccion.getStreet().isEmpty()
						? direccion.getStreet()
						: this.context.getString(R.string.info_sin_direccion);
				// When postal code, population and province are all empty, a placeholder replaces
				// the second line. Otherwise the province is wrapped in parentheses when present,
				// so "P" gives "(P)", and an empty province stays empty.
				if (direccion.getPostalCode().isEmpty() && direccion.getPopulation().isEmpty() && direccion.getProvince().isEmpty())
					sDireccion = calle + "\n" + context.getString(R.string.info_sin_poblacion);
				else
				{
					final String strProv = direccion.getProvince(),
							sProvincia = !strProv.isEmpty() ? "(" + strProv + ")" : strProv;
					sDireccion = calle + "\n"
							+ String.format(context.getString(R.string.format_documento_cliente_poblacion), direccion.getPostalCode(), direccion.getPopulation(), sProvincia);
				}
			}
			else
			{
				//sin dirección propia: datos del cliente
				final String calle = !doc.getAddress().isEmpty() ? doc.getAddress() : context.getString(R.string.info_sin_direccion);
				if (doc.getPostalCode().isEmpty() && doc.getPopulation().isEmpty() && doc.getProvince().isEmpty())
					sDireccion = calle + "\n" + context.getString(R.string.info_sin_poblacion);
				else
				{
					final String strProv = doc.getProvince(),
							sProvincia = !strProv.isEmpty() ? "(" + strProv + ")" : strProv;
					sDireccion = calle + "\n"
							+ String.format(context.getString(R.string.format_documento_cliente_poblacion), doc.getPostalCode(), doc.getPopulation(), sProvincia);
				}
			}
			vh.direccion.setText(sDireccion);

			// Código
			if (doc.getCode() != 0)
			{
				// A client code of 0 hides the code view instead.
				vh.codigo.setText(String.format(context.getString(R.string.format_cliente_codigo), doc.getCode()));
				vh.codigo.setVisibility(View.VISIBLE);
			}
			else
			{
				vh.codigo.setVisibility(View.GONE);
			}

			//último día de visita:
			if (item.getVisitDate() != null)
				vh.fechaUltVisita.setText(DateUtils.formatNumericDate(item.getVisitDate(), false, true, true));
			else
				vh.fechaUltVisita.setText(context.getString(R.string.info_cliente_nunca_visitado));


			// Intervalo (tipo)
			final String tipoIntervaloStr;
			// Values 0 to 5 pick fixed interval names. Value 6 uses a plural resource with the
			// interval count as both quantity and format argument, so a count of 3 selects the
			// form for 3 and shows 3. Any other value appears through the unknown-interval format
			// with its raw number.
			switch (item.getInterval())
			{
			case 0:
				tipoIntervaloStr = context.getString(R.string.ruta_intervalo_diario);
				break;
			case 1:
				tipoIntervaloStr = context.getString(R.string.ruta_intervalo_semanal);
				break;
			case 2:
				tipoIntervaloStr = context.getString(R.string.ruta_intervalo_quincena);
				break;
			case 3:
				tipoIntervaloStr = context.getString(R.string.ruta_intervalo_mensual);
				break;
			case 4:
				tipoIntervaloStr = context.getString(R.string.ruta_intervalo_bimensual);
				break;
			case 5:
				tipoIntervaloStr = context.getString(R.string.ruta_intervalo_trimensual);
				break;
			case 6:
				tipoIntervaloStr = context.getResources().getQuantityString(R.plurals.ruta_intervalo_otros, item.getIntervalCount(),item.getIntervalCount());
				break;
			default://no controlado
				tipoIntervaloStr = String.format(context.getString(R.string.ruta_intervalo_desconocido), item.getInterval());
				break;
			}
			vh.intervalo.setText(tipoIntervaloStr);

			//background según la visita:
			if (item.isVisitedOn(this.fecha))
				vh.container.setBackgroundResource(R.drawable.selector_list_ruta_visitada);
			else
				vh.container.setBackgroundResource(R.drawable.selector_list_standard);
		}
	}

	@Override
	public RutaViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// Inflar la vista desde el layout xml
		View vista = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_ruta_visita, parent, false);
		// Crear, return el ViewHolder
		return new RutaViewHolder(vista);
	}

	/**
	 * Only points items back at the full list and notifies nothing, so the caller must refresh the
	 * view.
	 */
	public void resetFilter()
	{
		this.items = this.allItems;
	}

	/**
	 * Both lists become the same new list, clearing any filter result, and the date used for the
	 * visited background is replaced. Nothing is notified here.
	 */
	public void setItems(List<RouteVisitClient> items, Calendar fecha)
	{
		//re-establecer los items:
		this.items = items;
		//actualizar los items completos:
		this.allItems = items;
		//guardar la nueva fecha:
		this.fecha = fecha;
	}

	@Override
	public int getItemCount()
	{
		return this.items != null ? this.items.size() : 0;
	}

	/**
	 * One filter is created lazily and reused for every call.
	 */
	@Override
	public Filter getFilter()
	{
		if (filter == null)
			filter = new RutaFilter();

		return filter;
	}
}
