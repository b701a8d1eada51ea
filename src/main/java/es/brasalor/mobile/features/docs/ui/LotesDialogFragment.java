package es.brasalor.mobile.features.docs.ui;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;

import app.database.LocalDatabase;
import app.document.model.Lot;
import app.document.model.StockLot;
import app.prefs.AppSettings;
import app.util.DateUtils;
import app.util.NumberFormatter;

import es.brasalor.mobile.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Dialog that lists the lots of one article in one warehouse and reports the chosen lot to
 * OnLoteSelectedListener. The list always starts with a blank "none" entry, and a switch toggles
 * the stock filter.
 */
public class LotesDialogFragment extends DialogFragment
{
	// Lista de lotes
	private LoteAdapter loteAdapter;

	// Datos de la vista
	private LotesViewModel viewModel;

	// Parametros de entrada
	private int articuloAutonum;
	/**
	 * Both values stay 0 when no arguments bundle is present. They are the two bound parameters of
	 * the lot query.
	 */
	private int almacenId;

	// Listener de selección
	private OnLoteSelectedListener selectionListener;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Comprobar si hay argumentos
		if(getArguments() != null)
		{
			// Recuperar valores
			articuloAutonum = getArguments().getInt("articulo_autonum");
			// The keys must match those written by newInstance; Bundle.getInt gives 0 for a
			// missing key.
			almacenId = getArguments().getInt("almacen_id");
		}
	}


	@Override
	public void onDetach()
	{
		// Eliminar la referencia al listener
		selectionListener = null;

		super.onDetach();
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Crear el objeto constructor de diálogos
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());

		// Inflar la vista
		View view = getLayoutInflater().inflate(R.layout.dialog_lotes_selection, null);

		// Establecer la vista
		builder.setView(view);

		// Preparar el diálogo
		setupDialog(view);
		
		return builder.create();
	}


	/**
	 * Prepara el diálogo.
	 *
	 * @param root Vista raiz del fragmento.
	 */
	private void setupDialog(final View root)
	{
		// Objeto de preferencias
		final AppSettings settings = AppSettings.getInstance(requireContext());

		// Switch para mostrar sólo registros con stock
		SwitchMaterial swStock = root.findViewById(R.id.swDialogLotesStock);
		// The switch shows the inverse of isLineLotStock. Checked means the stored flag is false,
		// so queryLotes runs without the positive-stock condition.
		swStock.setChecked(!settings.isLineLotStock());

		// Botón para cerrar
		View imgClose = root.findViewById(R.id.imgDialogLotesClose);
		imgClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});

		// Preparar la lista de lotes
		loteAdapter = new LoteAdapter(new ArrayList<LoteItem>(), requireContext());
		RecyclerView lstLotes = root.findViewById(R.id.lstDialogLotes);
		LinearLayoutManager manager = new LinearLayoutManager(requireActivity(), RecyclerView.VERTICAL, false);
		lstLotes.setLayoutManager(manager);
		lstLotes.addItemDecoration(new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));
		lstLotes.setAdapter(loteAdapter);

		// Vincular el modelo de datos
		viewModel = new ViewModelProvider(this).get(LotesViewModel.class);

		// Cargar los datos
		viewModel.getLotes(requireContext(), articuloAutonum, almacenId).observe(this, new Observer<List<LoteItem>>()
		{
			@Override
			public void onChanged(List<LoteItem> lotes)
			{
				// Actualizar la lista
				loteAdapter.setLotes(lotes);
				loteAdapter.notifyDataSetChanged();

				// Comprobar si hay elementos
				if(lotes.size() > 0)
				{
					// Ocultar el texto de sin elementos
					root.findViewById(R.id.tvDialogLotesSinElementos).setVisibility(View.GONE);
				}
				else
				{
					// Mostrar el texto de sin elementos
					root.findViewById(R.id.tvDialogLotesSinElementos).setVisibility(View.VISIBLE);
				}
			}
		});

		// Listener del switch
		swStock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Objeto de preferencias
				AppSettings settings = AppSettings.getInstance(requireContext());

				// Guardar la nueva preferencia
				settings.setLineLotStock(!isChecked);
				// The setting must be written before the reload, because loadLotes reads
				// isLineLotStock again rather than taking it as a parameter.
				settings.resetPreferences();

				// Actualizar la consulta
				viewModel.startLoading(requireContext(), articuloAutonum, almacenId);
			}
		});

		// Listener de la lista
		if(selectionListener != null)
		{
			// Clicks are wired only if a listener was set before the dialog was built. A listener
			// set later is never attached to this adapter.
			loteAdapter.setOnLoteClickListener(new LoteAdapter.OnLoteClickListener()
			{
				@Override
				public void onItemClick(View v, int position)
				{
					// Cerrar el diálogo
					dismiss();

					// Recuperar el lote
					LoteItem lote = loteAdapter.getLote(position);

					// Comprobar si se ha seleccionado alguno
					if(lote != null)
					{
						// Objeto con la información del lote
						Lot courseInfo = new Lot(
								lote.getLabel(), lote.getId(), lote.getExpiryMillis(), lote.getTimestamp());

						// Llamar al objeto de escucha
						selectionListener.onLoteSelected(courseInfo);
					}
				}
			});
		}
	}


	/**
	 * Crea una nueva instancia de LotesDialogFragment.
	 *
	 * @param articuloAutonum Autonumérico del artículo.
	 * @param almacenId       Código del almacén.
	 * @return Instancia de LotesDialogFragment creada.
	 */
	public static LotesDialogFragment newInstance(int articuloAutonum, int almacenId)
	{
		// The argument keys must match the ones read back when the fragment is created.
		LotesDialogFragment fragment = new LotesDialogFragment();

		// Parámetros
		Bundle arguments = new Bundle();
		arguments.putInt("articulo_autonum", articuloAutonum);
		arguments.putInt("almacen_id", almacenId);

		// Establecer los parámetros
		fragment.setArguments(arguments);

		return fragment;
	}


	/**
	 * Establece el listener de cuando se selecciona un lote.
	 *
	 * @param listener Objeto que escucha el evento de selección.
	 */
	public void setSelectionListener(OnLoteSelectedListener listener)
	{
		// Guardar el objeto de escucha
		selectionListener = listener;
	}


	/**
	 * Interfaz con el listener de cuando se selecciona un lote.
	 */
	public interface OnLoteSelectedListener
	{
		/**
		 * Se llama cuando se selecciona un lote.
		 *
		 * @param courseInfo Información del lote seleccionado.
		 */
		void onLoteSelected(Lot courseInfo);
	}


	/**
	 * Representa un lote.
	 */
	static class LoteItem extends StockLot
	{
		// Atributos
		private final long expiryMillis;


		/**
		 * Crea un nuevo objeto LoteItem.
		 *
		 * @param label        Código del lote.
		 * @param articuloId   Autonumérico del artículo al que pertenece.
		 * @param almacenId    Código del almacén al que pertenece.
		 * @param stock        Stock del lote.
		 * @param timestamp    Fecha/hora.
		 * @param expiryMillis Fecha de caducidad.
		 */
		public LoteItem(String label, int articuloId, int almacenId, float stock, long timestamp,
		                long expiryMillis)
		{
			super(label, articuloId, almacenId, stock, timestamp);

			// Guardar las características propias
			this.expiryMillis = expiryMillis;
		}


		/**
		 * Recupera la fecha de caducidad del lote.
		 *
		 * @return Fecha de caducidad del lote.
		 */
		public Calendar getExpiryDate()
		{
			// 0 is the marker for no expiry date, and the blank entry uses it. Callers get null
			// and show the "no value" text.
			if(expiryMillis == 0)
				return null;

			// Converted in the device's default time zone and locale.
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(expiryMillis);
			return calendar;
		}


		public long getExpiryMillis()
		{
			return expiryMillis;
		}
	}


	/**
	 * Adapter for the lot rows. setLotes swaps the whole list, so the caller must notify the
	 * change afterwards.
	 */
	static class LoteAdapter extends RecyclerView.Adapter<LoteAdapter.LoteViewHolder>
	{
		/**
		 * Interfaz con el listener del click sobre un lote.
		 */
		public interface OnLoteClickListener
		{
			/**
			 * Se llama cuando se pulsa sobre un elemento de la lista.
			 *
			 * @param v        Objeto View que se ha pulsado.
			 * @param position Índice del elemento pulsado
			 */
			void onItemClick(View v, int position);
		}


		// Atributos
		private List<LoteItem> lotes;
		private OnLoteClickListener listener;

		// Preferencias
		AppSettings settings;

		// Conexión con la base de datos
		LocalDatabase database;


		/**
		 * Crea una nueva instancia de LoteAdapter.
		 *
		 * @param lotes   Lista de lotes.
		 * @param context Contexto desde el que se llama.
		 */
		LoteAdapter(List<LoteItem> lotes, Context context)
		{
			this.lotes = lotes;

			// Cargar las preferencias
			settings = AppSettings.getInstance(context);

			// Objeto para la conexión con la base de datos
			database = LocalDatabase.getInstance(context);
		}


		/**
		 * Guarda el objeto que escucha el evento click.
		 *
		 * @param listener Objeto que escucha el evento click.
		 */
		public void setOnLoteClickListener(OnLoteClickListener listener)
		{
			this.listener = listener;
		}


		/**
		 * Recupera un lote.
		 *
		 * @param position Índice en la lista del lote.
		 * @return Lote en la posición indicada o null si no hay lista.
		 */
		public LoteItem getLote(int position)
		{
			// Returns null only when no list is set. An out-of-range position still throws from
			// List.get.
			if(lotes != null)
				return lotes.get(position);

			return null;
		}


		@Override
		public void onBindViewHolder(LoteViewHolder holder, int position)
		{
			// Recuperar el lote
			final LoteItem lote = lotes.get(position);

			if(lote != null)
			{
				// Referencia al contexto
				Context context = holder.itemView.getContext();

				// Id 0 marks the blank entry that loadLotes puts first. It shows the "none" text
				// with stock and expiry hidden.
				if(lote.getId() == 0)
				{
					// Mostrar el texto por defecto
					holder.tvCodigo.setText(context.getString(R.string.valor_ninguno));

					// Ocultar otros datos
					holder.tvStock.setVisibility(View.GONE);
					holder.tvCaducidad.setVisibility(View.GONE);
				}
				else
				{
					// Asignar el texto
					holder.tvCodigo.setText(lote.getLabel());
					// Stock uses the same company quantity decimals as the ROUND in the stock
					// filter, so shown values match what the filter kept.
					holder.tvStock.setText(String.format(
							context.getString(R.string.info_stock_label_restantes),
							NumberFormatter.formatFloatDecimal(lote.getWeight(),
									settings.getCompanyQuantityDecimals(), false)));
					holder.tvCaducidad.setText(lote.getExpiryDate() != null ?
							DateUtils.formatNumericDate(lote.getExpiryDate(), false, true, true) :
							context.getString(R.string.info_no_valor));

					// Mostrar otros datos
					holder.tvStock.setVisibility(View.VISIBLE);
					// Visibility is set again because a recycled holder may last have shown the
					// blank entry.
					holder.tvCaducidad.setVisibility(View.VISIBLE);
				}
			}
		}


		@Override
		public LoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_lote,
					parent, false);
			return new LoteViewHolder(view);
		}


		/**
		 * Asigna una lista de lotes.
		 *
		 * @param lotes Lista de lotes.
		 */
		public void setLotes(List<LoteItem> lotes)
		{
			this.lotes = lotes;
		}


		@Override
		public int getItemCount()
		{
			// The list must never be null here. The constructor starts it empty, and setLotes must
			// not receive null.
			return lotes.size();
		}


		/**
		 * Vista de un elemento de la lista de lotes.
		 */
		class LoteViewHolder extends RecyclerView.ViewHolder
		{
			// Atributos
			private final TextView tvCodigo;
			private final TextView tvStock;
			private final TextView tvCaducidad;


			public LoteViewHolder(View view)
			{
				super(view);

				tvCodigo = view.findViewById(R.id.tvLoteItemCodigo);
				tvStock = view.findViewById(R.id.tvLoteItemStock);
				tvCaducidad = view.findViewById(R.id.tvLoteItemCaducidad);

				view.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if(listener != null)
						{
							// Clicks are ignored while no listener is set.
							listener.onItemClick(v, getBindingAdapterPosition());
						}
					}
				});
			}
		}
	}


	/**
	 * Holds the lot list across recreations of the dialog. The LiveData is created once per
	 * ViewModel.
	 */
	public static class LotesViewModel extends ViewModel
	{
		// Datos de la tabla
		private MutableLiveData<List<LoteItem>> lotesData;


		/**
		 * Carga los lotes del artículo.
		 *
		 * @param context         Contexto desde el que se llama.
		 * @param articuloAutonum Autonumérico del artículo.
		 * @param almacenId       Código del almacén.
		 * @return Lista con los lotes del artículo.
		 */
		private LiveData<List<LoteItem>> getLotes(final Context context, final int articuloAutonum,
		                                          final int almacenId)
		{
			// Comprobar si los lotes ya se han cargado
			if(lotesData == null)
			{
				// Crear el objeto de lotes
				lotesData = new MutableLiveData<List<LoteItem>>();

				// Iniciar la carga
				startLoading(context, articuloAutonum, almacenId);
			}

			// Devolver el objeto
			return lotesData;
		}


		/**
		 * Carga los lotes del artículo.
		 *
		 * @param context         Contexto desde el que se llama.
		 * @param articuloAutonum Autonumérico del artículo.
		 * @param almacenId       Código del almacén.
		 */
		private void loadLotes(final Context context, final int articuloAutonum, final int almacenId)
		{
			// Objeto de preferencias
			final AppSettings settings = AppSettings.getInstance(context);

			// Objeto para la conexión con la base de datos
			final LocalDatabase database = LocalDatabase.getInstance(context);

			// Abre la conexión con la base de datos
			database.open();

			// Realizar la consulta
			List<LoteItem> lotes = queryLotes(database.getDatabase(), articuloAutonum, almacenId,
					settings.getCompanyQuantityDecimals(), settings.isLineLotStock());

			// Cerrar la base de datos
			database.close();

			// Agregar una opción en blanco al principio de la lista
			lotes.add(0, new LoteItem(null, 0, 0, 0f, 0L, 0L));

			// Asignar la lista a la tabla
			lotesData.postValue(lotes);
		}


		/**
		 * Consulta en la base de datos los lotes del artículo.
		 *
		 * @param articuloAutonum Autonumérico del artículo.
		 * @param almacenId       Código del almacén.
		 * @return Lista con los lotes del artículo.
		 */
		private List<LoteItem> queryLotes(SQLiteDatabase database, int articuloAutonum,
		                                  int almacenId, int decimals, boolean positiveStock)
		{
			// Obtener los lotes de la base de datos
			final String querySQL = positiveStock ?
					"SELECT L.CODIGO, L.FECHA_CADUCIDAD, L.FECHA_MODIFICACION, EL.STOCK " +
							"FROM LOTES L " +
							"LEFT JOIN EXISTENCIAS_LOTES EL ON " +
							"L.CODIGO=EL.CODIGO AND L.ARTICULO=EL.ARTICULO " +
							"WHERE L.ARTICULO=? AND EL.ALMACEN=?  " +
							"AND ROUND(EL.STOCK," + decimals + ")>0 " :
					"SELECT L.CODIGO, L.FECHA_CADUCIDAD, L.FECHA_MODIFICACION, EL.STOCK " +
							"FROM LOTES L " +
							"LEFT JOIN EXISTENCIAS_LOTES EL ON " +
							"L.CODIGO=EL.CODIGO AND L.ARTICULO=EL.ARTICULO " +
							"WHERE L.ARTICULO=? AND EL.ALMACEN=? ";

			// Añadir el orden
			final String queryOrder = "ORDER BY L.CODIGO ASC";

			// Completar la cadena SQL
			final String fullQuerySQL = querySQL + queryOrder;

			// Opciones de búsqueda
			final String[] selectionArgs = new String[]{String.valueOf(articuloAutonum),
					String.valueOf(almacenId)};

			// Crear la lista de lotes
			List<LoteItem> lotes = new ArrayList<>();

			// Abrir el cursor
			Cursor cursor = database.rawQuery(fullQuerySQL, selectionArgs);

			// An empty result gives an empty list, and loadLotes still adds the blank entry to it.
			if(cursor != null && cursor.getCount() > 0)
			{
				// Situarse en el primer elemento
				cursor.moveToFirst();

				do
				{
					// Añadir el lote a la lista
					String label = cursor.getString(0);
					// Column indexes follow the SELECT order: code, expiry, modification time,
					// stock.
					long expiryMillis = cursor.getLong(1);
					long timestamp = cursor.getLong(2);
					float stock = cursor.getFloat(3);
					lotes.add(new LoteItem(label, articuloAutonum, almacenId, stock, timestamp,
							expiryMillis));
				}
				while(cursor.moveToNext());
			}

			// Cerrar el cursor
			if (cursor != null) {
				cursor.close();
			}

			return lotes;
		}


		/**
		 * Crea un hilo para cargar los lotes del artículo.
		 *
		 * @param context         Contexto desde el que se llama.
		 * @param articuloAutonum Autonumérico del artículo.
		 * @param almacenId       Código del almacén.
		 */
		private void startLoading(final Context context, final int articuloAutonum,
		                          final int almacenId)
		{
			Thread thread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// Runs on its own thread. Each switch toggle starts another load, and
					// whichever finishes last sets the list.
					loadLotes(context, articuloAutonum, almacenId);
				}
			});
			thread.start();
		}
	}
}
