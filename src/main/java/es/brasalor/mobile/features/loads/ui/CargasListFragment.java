/*
 * Shows a list of loads in a RecyclerView, filled by a ViewModel that keeps the filters and runs
 * each database query on one background thread. onCreateView builds the views and adapter, then
 * loadCargas reads the type and date filters from the fragment arguments and observes the
 * ViewModel's LiveData. Each posted list refills the adapter, runs any active text search again
 * and reports "carga_loaded". reload, applySearch and applyFilters queue new loads through the
 * same ViewModel, so onCreateView must have run first. Item taps, scrolls and finished loads go as
 * Bundles to the host context, which must implement OnCargaListener.
 */
package es.brasalor.mobile.features.loads.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.database.DatabaseFacade;
import app.cargo.CargoRecord;
import es.brasalor.mobile.R;
import app.prefs.AppSettings;
import app.util.ScreenTools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CargasListFragment extends Fragment implements SearchView.OnQueryTextListener
{
	private OnCargaListener listener;
	private RecyclerView recyclerView;
	private TextView emptyView;
	private ProgressBar progressBar;

	private CargasViewModel viewModel;

	private CargaAdapter adapter;

	private boolean searchActive;
	private String query;

	/**
	 * Kept across view recreation with the fragment, holding the last loaded list and the filters
	 * so that later loads can reuse them.
	 */
	public static class CargasViewModel extends ViewModel
	{
		/**
		 * Stays null until the first getCargas call, and queryCargas posts into it.
		 */
		private MutableLiveData<List<CargoRecord>> cargas;
		private final ExecutorService loadExecutor = Executors.newSingleThreadExecutor();
		private Calendar fechaDesde;
		private Calendar fechaHasta;
		private String userCode;
		private String searchQuery;
		private char tipo;

		/**
		 * Only the first call creates the LiveData and starts a load. Later calls, such as after
		 * the fragment's view is recreated, return the existing data and ignore the filters passed
		 * in.
		 */
		private LiveData<List<CargoRecord>> getCargas(Context context, String userCode,
				String searchQuery, char tipo, Calendar fechaDesde, Calendar fechaHasta)
		{
			if (this.cargas == null)
			{
				this.cargas = new MutableLiveData<>();
				startLoad(context, userCode, searchQuery, tipo, fechaDesde, fechaHasta);
			}
			return this.cargas;
		}

		private void startLoad(Context context, String userCode,
				String searchQuery, char tipo, Calendar fechaDesde, Calendar fechaHasta)
		{
			storeFilters(userCode, searchQuery, tipo, fechaDesde, fechaHasta);
			loadAsync(context);
		}

		private void storeFilters(String userCode, String searchQuery, char tipo, Calendar fechaDesde, Calendar fechaHasta)
		{
			this.userCode = userCode;
			this.searchQuery = searchQuery;
			this.tipo = tipo;
			this.fechaDesde = fechaDesde;
			this.fechaHasta = fechaHasta;
		}

		private void loadAsync(Context context)
		{
			// Loads run one after another, in request order, on a background thread and reach the
			// UI through postValue, so the observer always runs on the main thread.
			loadExecutor.execute(() ->queryCargas(context));
		}

		/**
		 * Reads the filter fields when the task runs, not when it is queued, so a text set by
		 * search() is used by that load. The shared database facade is opened for the query and
		 * closed after the result is posted.
		 */
		private void queryCargas(Context context)
		{
			DatabaseFacade dbf = DatabaseFacade.getInstance(context);
			dbf.open();
			cargas.postValue(dbf.getCargas(this.userCode, this.searchQuery, this.tipo, this.fechaDesde, this.fechaHasta));
			dbf.close();
		}

		/**
		 * Keeps the other stored filters, replaces only the text, and queues a new load.
		 */
		public void search(Context context, String text)
		{
			this.searchQuery = text;
			loadAsync(context);
		}

		@Override
		protected void onCleared()
		{
			super.onCleared();
			// Once shut down the executor accepts no new tasks, though tasks already queued still
			// run.
			loadExecutor.shutdown();
		}
	}

	public CargasListFragment() { }

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// Throws if the host does not implement OnCargaListener, so this fragment can only be
		// attached to such a context.
		if (context instanceof OnCargaListener)
		{
			listener = (OnCargaListener) context;
		}
		else
		{
			throw new RuntimeException(context + " must implement OnListFragmentInteractionListener");
		}
	}

	private void dispatchEvent(Bundle args)
	{
		// Every event is tagged with this key so the host can tell which fragment sent it. After
		// onDetach the listener is null and the event is dropped.
		args.putString("CARGA_FRAGMENT", "cargas_lista");
		if (this.listener != null)
			this.listener.onCargaAction(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b)
	{
		View vista = inflater.inflate(R.layout.fragment_cargas_lista, container, false);
		initViews(vista);
		loadCargas();

		return vista;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		this.listener = null;
	}

	private void initViews(View vista)
	{
		this.recyclerView = vista.findViewById(R.id.lstCargas);
		this.progressBar = vista.findViewById(R.id.pbCargasCargando);
		this.emptyView = vista.findViewById(R.id.tvCargasSinElementos);

		Context context = getContext();
		if (context != null)
		{
			final GridLayoutManager
					layoutManager;

			// Two grid columns when both screen codes equal these values, one column otherwise.
			if (ScreenTools.getScreenSizeClass(requireActivity()) == 22
					&& ScreenTools.getCurrentOrientationCode(requireActivity()) == 12)
			{
				layoutManager = new GridLayoutManager(requireActivity(), 2);
			}
			else
			{
				layoutManager = new GridLayoutManager(requireActivity(),1);
			}

			this.recyclerView.setLayoutManager(layoutManager);

			// Establecer el adaptador
			this.adapter = new CargaAdapter(new ArrayList<>(), context);
			// A tap sends the item's year, number, type and sequence to the host. A tap on a
			// position with no item sends nothing.
			this.adapter.setListener((v, pos) ->
			{
				CargoRecord carga = adapter.getItem(pos);
				if (carga != null)
				{
					Bundle args = new Bundle();
					args.putString("CARGA_ACCION", "carga_consultar");
					args.putInt("CARGA_EJERCICIO", carga.getYear());
					args.putInt("CARGA_CANAL", carga.getNumber());
					args.putChar("CARGA_TIPO", carga.getType());
					args.putInt("CARGA_NUMERO", carga.getSequence());
					dispatchEvent(args);
				}
			});

			this.recyclerView.setAdapter(this.adapter);
			// Every scroll step is forwarded to the host with its dx and dy.
			this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
			{
				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy)
				{
					super.onScrolled(recyclerView, dx, dy);

					Bundle bundle = new Bundle();
					bundle.putString("CARGA_ACCION", "carga_scroll");
					bundle.putInt("dx", dx);
					bundle.putInt("dy", dy);

					dispatchEvent(bundle);
				}
			});
		}
	}

	private void loadCargas()
	{
		// The provider is scoped to this fragment, so a recreated view gets the same ViewModel and
		// its loaded list.
		this.viewModel = new ViewModelProvider(this).get(CargasViewModel.class);
		this.progressBar.setVisibility(View.VISIBLE);
		final char tipo;
		Calendar desde = null,
				hasta = null;
		final Bundle bundle = getArguments();
		if (bundle != null)
		{
			// With no arguments the type filter is '*'. A date of 0 millis, which is also the
			// value when the key is missing, leaves that bound null.
			tipo = bundle.getChar("FILTRAR_TIPO", '*');

			long desdeMillis = bundle.getLong("FILTRAR_FECHA_DESDE", 0);
			if (desdeMillis != 0)
			{
				desde = Calendar.getInstance();
				desde.setTimeInMillis(desdeMillis);
			}

			long hastaMillis = bundle.getLong("FILTRAR_FECHA_HASTA", 0);
			if (hastaMillis != 0)
			{
				hasta = Calendar.getInstance();
				hasta.setTimeInMillis(hastaMillis);
			}
		}
		else
		{
			tipo = '*';
		}
		final AppSettings appSettings = AppSettings.getInstance(getContext());
		// The two AppSettings values go in the userCode and searchQuery positions of getCargas.
		this.viewModel.getCargas(getContext(), appSettings.getCargasOrder(), appSettings.getCargasSort(), tipo, desde, hasta).observe(getViewLifecycleOwner(), new Observer<List<CargoRecord>>()
		{
			@Override
			public void onChanged(List<CargoRecord> cargoRecords)
			{
				adapter.setItems(cargoRecords);
				adapter.notifyDataSetChanged();
				progressBar.setVisibility(View.GONE);

				// The empty view follows the size of the loaded list, not the size after text
				// filtering.
				if (cargoRecords.size() == 0)
				{
					emptyView.setVisibility(View.VISIBLE);
				}
				else
				{
					emptyView.setVisibility(View.GONE);
				}

				// The new list has replaced the adapter's items, so an active search is run again
				// over it.
				if (searchActive && query != null)
				{
					adapter.restoreItems();
					adapter.getFilter().filter(query);
				}

				Bundle args = new Bundle();
				args.putString("CARGA_ACCION", "carga_loaded");
				args.putInt("size", cargoRecords.size());
				dispatchEvent(args);
			}
		});
	}

	public interface OnCargaListener
	{
		void onCargaAction(Bundle args);
	}

	/**
	 * Restores the adapter's items before filtering, then keeps the text so later loads can apply
	 * it again. Returning false lets the SearchView run its default handling.
	 */
	@Override
	public boolean onQueryTextSubmit(String s)
	{
		this.adapter.restoreItems();
		this.adapter.getFilter().filter(s);
		this.query = s;
		return false;
	}

	public void setSearchActive(boolean searchActive)
	{
		this.searchActive = searchActive;
	}

	/**
	 * Filters without restoring first, and keeps the text for filtering again after a load.
	 */
	@Override
	public boolean onQueryTextChange(String s)
	{
		this.adapter.getFilter().filter(s);
		this.query = s;
		return false;
	}

	/**
	 * Queues a load with the filters already stored in the ViewModel. It needs loadCargas to have
	 * created the ViewModel.
	 */
	public void reload()
	{
		this.progressBar.setVisibility(View.VISIBLE);
		this.viewModel.loadAsync(getContext());
	}

	public void applySearch(String valor)
	{
		this.progressBar.setVisibility(View.VISIBLE);
		this.viewModel.search(getContext(), valor);
	}

	/**
	 * The type comes from the fragment arguments when they exist and is also written into args;
	 * otherwise it comes from args. Dates come only from args, with 0 or a missing key meaning no
	 * bound. For example, args without FILTRAR_FECHA_HASTA gives hastaMillis 0 and sHasta null.
	 */
	public void applyFilters(Bundle args)
	{
		final Calendar sDesde,
				sHasta;
		final char tipo;

		if (getArguments() != null)
		{
			tipo = getArguments().getChar("FILTRAR_TIPO", '*');
			args.putChar("FILTRAR_TIPO", tipo);

			// vuelve la lista al primer elemento
			this.recyclerView.scrollToPosition(0);
		}
		else
			tipo = args.getChar("FILTRAR_TIPO", '*');

		long desdeMillis = args.getLong("FILTRAR_FECHA_DESDE", 0);
		if (desdeMillis != 0)
		{
			sDesde = Calendar.getInstance();
			sDesde.setTimeInMillis(desdeMillis);
		}
		else
			sDesde = null;

		long hastaMillis = args.getLong("FILTRAR_FECHA_HASTA", 0);
		if (hastaMillis != 0)
		{
			sHasta = Calendar.getInstance();
			sHasta.setTimeInMillis(hastaMillis);
		}
		else
			sHasta = null;


		final AppSettings appSettings = AppSettings.getInstance(getContext());
		// startLoad replaces every stored filter with these values, search text included, and
		// queues a load.
		this.viewModel.startLoad(getContext(), appSettings.getCargasOrder(), appSettings.getCargasSort(),
				tipo, sDesde, sHasta);
	}
}
