/*
 * RecyclerView adapter that shows incidences as cards and lets the list be filtered by text. While
 * binding a row it opens the shared database facade, looks up the incidence's client and delivery
 * address, and builds the name, brand, address, note, code, date and type text. It then closes the
 * session and colours the card by the incidence state. Two list references are kept: items is what
 * is displayed and originalItems is the unfiltered source. The filter searches originalItems and
 * publishes into items, while resetItems and replaceItems restore or replace that pair.
 */
package es.brasalor.mobile.features.incidents.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.clients.ClientAddress;
import app.clients.Client;
import app.database.DatabaseFacade;
import app.incidence.Incidence;
import app.log.LogReporter;
import app.util.DateUtils;

import es.brasalor.mobile.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class IncidenciaAdapter extends RecyclerView.Adapter<IncidenciaAdapter.IncidenciaViewHolder> implements Filterable {

	private final Context context;
	/**
	 * List currently displayed; the filter swaps it for a filtered list while originalItems stays
	 * as the source.
	 */
	private List<Incidence> items;
	/**
	 * Unfiltered source for filtering and for resetItems; the constructor and replaceItems make it
	 * the same object as items.
	 */
	private List<Incidence> originalItems;

	private OnItemClickListener onItemClickListener;

	/**
	 * Database facade shared by binding and filtering; both open it before client or address
	 * lookups and close it afterwards.
	 */
	private final DatabaseFacade session;
	private IncidenciaFilter filter;

	// Constructor. Recibe el contexto y la lista de elementos con los datos
	public IncidenciaAdapter(Context context, List<Incidence> listItems) {

		this.context = context;
		this.items = listItems;
		this.originalItems = listItems;
		session = DatabaseFacade.getInstance(context);

	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.onItemClickListener = listener;
	}

	// Devuelve el elemento de la posición indicada, o null si la posición no existe
	public Incidence getItem(int position) {
		// Out-of-range positions, such as -1 from a click on a row being removed, give null
		// instead of throwing.
		try {
			return items.get(position);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	@Override
	public void onBindViewHolder(final IncidenciaViewHolder holder, final int position) {

		try {
			final Incidence incidence = items.get(position);
			if (incidence != null) {

				// Accedemos al ticket de la incidencia
				session.open();
				// The session opened just above must stay open for this lookup and for loadAddress
				// below; it is closed only after all database reads are done.
				final Client ticket = incidence.findClient(session);

				// Nombre del cliente
				if((ticket.getName() == null) || (ticket.getName().isEmpty())) {
					holder.clientText.setText(context.getString(R.string.info_sin_nombre));
				} else {
					holder.clientText.setText(ticket.getName());
				}

				// Marca de cliente
				String strBrand;
				if((ticket.getBrand() == null) || (ticket.getBrand().isEmpty())) {
					strBrand = context.getString(R.string.info_sin_marca);
				} else {
					strBrand = ticket.getBrand();
				}
				holder.brandText.setText(strBrand);

				// Detalles del cliente
				String strAddress;

				// Si hay una dirección de envío, esa es la mostrada
				ClientAddress address = incidence.loadAddress(session, context);
				// A delivery address from loadAddress takes priority; when there is none, the
				// client's fiscal address is shown under a label line instead.
				if (address != null) {

					// Línea 1 de la dirección
					if ((address.getName() == null) || (address.getName().isEmpty())) {
						// Placeholder for a missing address name, so the address block keeps the
						// same number of lines.
						strAddress = "???";
					} else {
						strAddress = address.getName();
					}

					// Línea 2 de la dirección
					if ((address.getAddress() == null) || (address.getAddress().isEmpty())) {
						strAddress += "\n" + context.getString(R.string.info_sin_direccion);
					} else {
						strAddress += "\n" + address.getAddress();
					}

					// Línea 3 de la dirección
					if ((address.getPostalCode().isEmpty()) && (address.getTown().isEmpty()) && (address.getProvince().isEmpty())) {
						strAddress += "\n" + context.getString(R.string.info_sin_poblacion);
					} else {

						// A non-empty province is wrapped in parentheses before formatting, for
						// example "Madrid" becomes "(Madrid)"; an empty province is passed as an
						// empty string.
						String province = address.getProvince();
						if (!province.isEmpty()) {
							province = "(" + province + ")";
						}
						strAddress += "\n" + String.format(
								context.getString(R.string.format_documento_cliente_poblacion),
								address.getPostalCode(), address.getTown(), province);
					}
				}

				// Si no hay dirección de ENVÍO se muestra la dirección fiscal del cliente
				else {

					// Línea 0 de la dirección. Es el fiscal del cliente
					strAddress = context.getString(R.string.label_domicilio_fiscal);

					// Línea 1 de la dirección
					if (ticket.getAddress().isEmpty()) {
						strAddress += "\n" + context.getString(R.string.info_sin_direccion);
					} else {
						strAddress += "\n" + ticket.getAddress();
					}

					// Línea 2 de la dirección
					if ((ticket.getPostalCode().isEmpty()) && (ticket.getTown().isEmpty()) && (ticket.getProvince().isEmpty())) {
						strAddress += "\n" + context.getString(R.string.info_sin_poblacion);
					} else {

						String province = ticket.getProvince();
						if (!province.isEmpty()) {
							province = "(" + province + ")";
						}
						strAddress += "\n"
								+ String.format(
								context.getString(R.string.format_documento_cliente_poblacion),
								ticket.getPostalCode(), ticket.getTown(), province);
					}
				}
				holder.addressText.setText(strAddress);

				// Cargamos el detalle de la incidencia
				if (incidence.getNote() == null || incidence.getNote().isEmpty()) {
					holder.noteText.setText(context.getString(R.string.info_sin_especificar));
				} else {
					holder.noteText.setText(incidence.getNote());
				}

				// Cargamos el identificador
				holder.incidentIdText.setText(incidence.getCode());

				// Cargamos la fecha de la incidencia. Incluye la hora si tiene hora o minutos
				final String strDate = DateUtils.formatShortDate(context, incidence.getDate(), (incidence.getDate().get(Calendar.HOUR_OF_DAY) > 0) || (incidence.getDate().get(Calendar.MINUTE) > 0));
				// When formatShortDate returns null, the text view is left as it was, so a
				// recycled row keeps its previous text.
				if (strDate != null) {
					holder.dateText.setText(strDate);
				}

				// Cargamos el nombre del tipo de incidencia
				holder.typeText.setText(incidence.getTypeLabel(context));

				// Cargamos la imagen y el título del tipo de incidencia
				holder.iconImage.setImageDrawable(incidence.getIcon(context));
				// Starts as the type label; the state switch below appends a state word to make
				// the text shown in the icon's toast.
				String textoTipoIncidencia = incidence.getTypeLabel(context);


				// Closed before the state switch because nothing after this point reads the
				// database.
				session.close();

				// Cargamos el fondo (en función del estado de la incidencia)
				switch(incidence.getState()){
					case 0:
						holder.container.setBackgroundResource(R.drawable.selector_list_elemento_no_enviado);
						holder.backgroundImage.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent));
						textoTipoIncidencia += " " + context.getString(R.string.doc_estado_sin_enviar);
						break;
					case 1:
						holder.container.setBackgroundResource(R.drawable.selector_list_elemento_enviado);
						holder.backgroundImage.setColorFilter(ContextCompat.getColor(context, R.color.documento_enviado));
						textoTipoIncidencia += " " + context.getString(R.string.doc_estado_enviado);
						break;
					case 2:
						holder.container.setBackgroundResource(R.drawable.selector_list_elemento_finalizado);
						holder.backgroundImage.setColorFilter(ContextCompat.getColor(context, R.color.documento_finalizado));
						textoTipoIncidencia += " " + context.getString(R.string.doc_estado_finalizado);
						break;
				}

				// Evento globo sobre el icono (para mostrar su texto)
				final String finalTextoTipoIncidencia = textoTipoIncidencia;
				holder.iconImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						int[] locOfViewInWindow = new int[2];
						holder.iconImage.getLocationOnScreen(locOfViewInWindow);
						Toast toast = Toast.makeText(context, finalTextoTipoIncidencia, Toast.LENGTH_SHORT);
						// Places the toast in screen coordinates, 5 px to the right of the icon's
						// right edge and 10 px above its top.
						toast.setGravity(Gravity.TOP | Gravity.START, locOfViewInWindow[0] + holder.iconImage.getWidth() + 5, locOfViewInWindow[1] - 10);
						toast.show();
					}
				});
			}
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			LogReporter.recordCrashlyticsException(e);
			LogReporter.writeLogEntry(context, "AdapIncidencia", "ERROR", "Error en adaptador de INCIDENCIAS: " + e.getMessage());
		}
	}

	// Creamos el ViewHolder con la vista de un elemento sin personalizar
	@Override
	public IncidenciaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_incidencia, parent, false);
		return new IncidenciaViewHolder(view);
	}

	public class IncidenciaViewHolder extends RecyclerView.ViewHolder {

		final View container;
		final TextView typeText;
		final TextView clientText;
		final TextView brandText;
		final TextView addressText;
		final TextView dateText;
		final TextView noteText;
		final ImageView iconImage;
		final ImageView backgroundImage;
		final TextView incidentIdText;

		IncidenciaViewHolder(View view) {

			super(view);

			container = view.findViewById(R.id.incidencia_contenedor);
			typeText = view.findViewById(R.id.tvIncidenciaTipo);
			clientText = view.findViewById(R.id.tvIncidenciaCliente);
			brandText = view.findViewById(R.id.tvIncidenciaClienteMarca);
			addressText = view.findViewById(R.id.tvIncidenciaClienteDireccion);
			dateText = view.findViewById(R.id.tvIncidenciaFecha);
			noteText = view.findViewById(R.id.tvIncidenciaDetalle);
			iconImage = view.findViewById(R.id.imgIncidenciaIcono);
			backgroundImage = view.findViewById(R.id.imgIncidenciaFondo);
			incidentIdText = view.findViewById(R.id.tvIncidenciaId);

			// The listener is set once per holder, and getAdapterPosition is read at click time so
			// it matches the row's current position, or NO_POSITION while it is being removed.
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					if (onItemClickListener != null) {

						onItemClickListener.onItemClick(view, getAdapterPosition());
					}
				}
			});
		}
	}

	// Eliminamos el filtro aplicado
	public void resetItems(){
		// Does not notify the RecyclerView, so the caller has to refresh the view after restoring
		// the unfiltered list.
		items = originalItems;
	}

	// Al editar la lista editamos también la lista original
	public void replaceItems(List<Incidence> items) {
		// Both references point to the new list, so later filtering searches it; again no
		// notification is sent.
		this.items = items;
		this.originalItems = items;
	}

	@Override
	public Filter getFilter() {
		// Created lazily and then reused on every call.
		if(filter == null){
			filter = new IncidenciaFilter();
		}
		return filter;
	}

	// Número de elementos de la lista; 0 si no hay lista
	@Override
	public int getItemCount() {
		// A null list counts as zero rows.
		if(items != null){
			return items.size();
		}
		else {
			return 0;
		}
	}

	// Interfaz para los eventos click en los elementos de la lista
	public interface OnItemClickListener {

		void onItemClick(View view, int position);
	}

	// Clase para el filtrado
	private class IncidenciaFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			final FilterResults filterResults = new FilterResults();
			// A null or empty constraint returns originalItems itself, not a copy, which makes
			// items and originalItems the same object again.
			if((constraint == null) || (constraint.length() == 0)){
				filterResults.values = originalItems;
				filterResults.count = originalItems.size();
			} else {
				List<Incidence> lstFiltered = new ArrayList<Incidence>();
				// Matching is a case-insensitive substring test on the client name or the note;
				// for example "gar" matches a client named "García".
				String strCompare = constraint.toString().toLowerCase();
				session.open();
				for(Incidence incidence : originalItems) {
					try {
						final Client ticket = incidence.findClient(session);
						if(((ticket.getName() != null) && ticket.getName().toLowerCase().contains(strCompare)) || ((incidence.getNote() != null) && incidence.getNote().toLowerCase().contains(strCompare))) {
							lstFiltered.add(incidence);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				session.close();
				filterResults.values = lstFiltered;
				filterResults.count = lstFiltered.size();
			}
			return filterResults;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {

			// Only items is replaced; originalItems is untouched, so an empty constraint or
			// resetItems brings the full list back.
			items = (List<Incidence>) results.values;
			IncidenciaAdapter.this.notifyDataSetChanged();
		}
	}
}
