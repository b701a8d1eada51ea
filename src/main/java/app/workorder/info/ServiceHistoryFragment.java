/*
 * Shows one client's service history in a list and reports item taps and each finished load to the
 * host activity through listener bundles. Filters for client, date range and cost center id come
 * from the fragment arguments. A worker thread turns the cost center id into its code and sends it
 * back through a Handler. On the main thread, the ServicesViewModel is then fetched and its
 * LiveData observed. The ViewModel keeps the active filters and runs each query on a single
 * background thread. reloadServices swaps the filters, and the existing observer receives the new
 * result.
 */
package app.workorder.info;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.database.DatabaseFacade;

import es.brasalor.mobile.R;

import app.jobs.ServiceHistoryEntry;
import app.jobs.CostCenter;

import app.listener.FragmentInteractionListener;

import app.util.ScreenTools;

/**
 * Lista los servicios por cliente
 */
public class ServiceHistoryFragment extends Fragment {

    /**
     * Set in onAttach from the attaching context and cleared in onDetach, so it can be null; notifyListener
     * checks for that.
     */
    private FragmentInteractionListener mListener;
    /**
     * Created empty in setupViews; its items are replaced on each LiveData emission.
     */
    private HistoricoServicioAdapter mAdapter;
    private RecyclerView mHistoricoServiciosLista;
    private ProgressBar mLoading;
    private TextView mTextoNoHayDatos;
    /**
     * Assigned only inside the Handler callback in loadServices, so it is null until that first
     * callback runs; reloadServices dereferences it and must come after.
     */
    private ServicesViewModel servicesViewModel;
    /**
     * Set in onCreate, which runs before onViewCreated, so it is ready before setupViews starts
     * the background cost center lookup.
     */
    DatabaseFacade db;


    /**
     * The framework recreates fragments through a public no-argument constructor, so this must
     * stay.
     */
    public ServiceHistoryFragment() {
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement the listener, or attaching fails with a
        // RuntimeException.
        if (context instanceof FragmentInteractionListener) {
            mListener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.db = DatabaseFacade.getInstance(requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_orden_historico_servicios, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, notifyListener finds null and drops messages instead of calling the old
        // activity.
        mListener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupViews(view);
    }

    /**
     * Método establece las propiedades e inicializa los objetos pertinentes en la vista
     *
     * @param view Vista
     */
    private void setupViews(final View view) {
        mLoading = view.findViewById(R.id.pbOrdenHistoricoServicios);
        mTextoNoHayDatos = view.findViewById(R.id.tvOrdenHistoricoServiciosSinElementos);

        // definir adaptador
        mAdapter = new HistoricoServicioAdapter(requireActivity(), new ArrayList<ServiceHistoryEntry>());

        // A tap sends the host an action bundle carrying the entry's client id and entry code; a
        // null item sends nothing.
        mAdapter.setOnItemClickListener(new HistoricoServicioAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                ServiceHistoryEntry historico = mAdapter.getItem(position);

                if (historico != null) {
                    Bundle args = new Bundle();
                    args.putString("KEY_FRAGMENT", "orden_trabajo_historial_servicios");
                    args.putString("ORDEN_TRABAJO_ACCION", "accion_mostrar_historico_servicio");
                    args.putInt("CLIENTE_AUTONUM", historico.getClientId());
                    args.putInt("historico_autonum", historico.getCode());

                    notifyListener(args);
                }
            }
        });

        mHistoricoServiciosLista = view.findViewById(R.id.lstOrdenHistoricoServicios);
        mHistoricoServiciosLista.setAdapter(mAdapter);
        RecyclerView.LayoutManager mLayoutManager;

        // Two columns only when both ScreenTools checks return these exact codes; every other case
        // uses one column.
        if (ScreenTools.getScreenSizeClass(requireActivity()) == 22 &&
                ScreenTools.getCurrentOrientationCode(requireActivity()) == 12) {
            mLayoutManager = new GridLayoutManager(requireActivity(), 2);
        } else {
            mLayoutManager = new GridLayoutManager(requireActivity(), 1);
        }
        mHistoricoServiciosLista.setLayoutManager(mLayoutManager);
        // Called last because the load callback uses mAdapter, mLoading and mTextoNoHayDatos,
        // which must already be assigned.
        loadServices();
    }

    private void loadServices() {
        Bundle argumentos = new Bundle();

        // With no arguments, the empty bundle makes every filter read its default of 0.
        if (getArguments() != null) {
            argumentos = getArguments();
        }

        mLoading.setVisibility(View.VISIBLE);
        mTextoNoHayDatos.setVisibility(View.GONE);

        final int clientCode = argumentos.getInt("orden_trabajo_cliente", 0);

        long fromDate = argumentos.getLong("FILTRAR_FECHA_DESDE", 0);
        long toDate = argumentos.getLong("FILTRAR_FECHA_HASTA", 0);
        Calendar fromDateCal = null;

        // A stored date of 0 means no bound, so its Calendar stays null; for example,
        // FILTRAR_FECHA_HASTA absent gives toDate 0 and toDateCal null.
        if (fromDate != 0) {
            fromDateCal = Calendar.getInstance();
            fromDateCal.setTimeInMillis(fromDate);
        }

        Calendar toDateCal = null;
        if (toDate != 0) {
            toDateCal = Calendar.getInstance();
            toDateCal.setTimeInMillis(toDate);
        }

        // This is a numeric id; sendFilters resolves it to the string code the query needs.
        final int costCenterCode = argumentos.getInt("FILTRO_CENTRO_COSTE", 0);

        // Runs on the thread whose Looper the Handler was built with, the one calling
        // loadServices, so it may touch views and the lifecycle owner.
        Handler.Callback callback = new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                boolean handled = false;
                // The view may be destroyed before the worker's message arrives;
                // getViewLifecycleOwner would throw without a view, so the message is ignored.
                if (getView() == null) {
                    return handled;
                }
                Bundle bundle = msg.getData();

                if (bundle != null) {
                    String costCenterCode = bundle.getString("FILTRO_CENTRO_COSTE", null);
                    Calendar fromDateCal = null;
                    Calendar toDateCal = null;

                    // Dates are rebuilt from the message using the same rule: 0 leaves the bound
                    // null.
                    long lFromDate = bundle.getLong("FILTRAR_FECHA_DESDE", 0);

                    if (lFromDate != 0) {
                        fromDateCal = Calendar.getInstance();
                        fromDateCal.setTimeInMillis(lFromDate);
                    }

                    long lToDate = bundle.getLong("FILTRAR_FECHA_HASTA", 0);

                    if (lToDate != 0) {
                        toDateCal = Calendar.getInstance();
                        toDateCal.setTimeInMillis(lToDate);
                    }

                    // Scoped to this fragment, the provider returns the same ViewModel after a
                    // configuration change, and getServices starts a query only when no LiveData
                    // exists yet.
                    servicesViewModel = new ViewModelProvider(
                            ServiceHistoryFragment.this).get(ServicesViewModel.class);

                    servicesViewModel.getServices(requireContext(), clientCode,
                            fromDateCal,
                            toDateCal,
                            costCenterCode).observe(getViewLifecycleOwner(), new Observer<List<ServiceHistoryEntry>>() {
                        @Override
                        public void onChanged(List<ServiceHistoryEntry> historicoServicios) {
                            // Each emission replaces the whole list; an empty list shows the
                            // no-data text and a non-empty one hides it.
                            mAdapter.setItems(historicoServicios);
                            mAdapter.notifyDataSetChanged();
                            mLoading.setVisibility(View.GONE);

                            if (historicoServicios.size() == 0) {
                                mTextoNoHayDatos.setVisibility(View.VISIBLE);
                            } else {
                                mTextoNoHayDatos.setVisibility(View.GONE);
                            }

                            // The host is told after each emission, including those from later
                            // reloads.
                            Bundle args = new Bundle();
                            args.putString("ORDEN_TRABAJO_ACCION", "orden_loaded");
                            notifyListener(args);
                        }
                    });
                }

                return handled;
            }
        };

        // Binds to the current thread's Looper, so the worker's message is handled back on this
        // thread.
        Handler handler = new Handler(callback);

        // Keeps the database lookup off the calling thread; the result returns only through the
        // handler.
        new Thread(() -> sendFilters(costCenterCode,
                    fromDate,
                    toDate,
                    handler))
                .start();
    }

    /**
     * Runs on the worker thread. When findItem returns null, the code is sent as null and the
     * query receives a null cost center code.
     */
    private void sendFilters(int costCenterCode, long fromDate, long toDate, Handler handler) {
        db.open();
        CostCenter centroCoste =
                db.findItem(costCenterCode);
        db.close();
        String codigoCentroCoste = null;

        if (centroCoste != null) {
            codigoCentroCoste = centroCoste.getCode();
        }
        Bundle bundle = new Bundle();
        bundle.putString("FILTRO_CENTRO_COSTE", codigoCentroCoste);

        // Dates are forwarded as raw longs because the callback rebuilds the Calendars from the
        // bundle.
        bundle.putLong("FILTRAR_FECHA_DESDE", fromDate);
        bundle.putLong("FILTRAR_FECHA_HASTA", toDate);

        Message msg = new Message();
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Reads the same argument keys as loadServices and treats a null bundle as empty. Unlike
     * loadServices, it does the cost center lookup on the calling thread. The new list reaches the
     * observer registered in the first load.
     */
    public void reloadServices(Bundle argumentos) {

        if (argumentos == null) {
            argumentos = new Bundle();
        }

        mLoading.setVisibility(View.VISIBLE);
        mTextoNoHayDatos.setVisibility(View.GONE);

        int clientCode = argumentos.getInt("orden_trabajo_cliente", 0);

        long fromDate = argumentos.getLong("FILTRAR_FECHA_DESDE", 0);
        long toDate = argumentos.getLong("FILTRAR_FECHA_HASTA", 0);
        Calendar fromDateCal = null;

        if (fromDate != 0) {
            fromDateCal = Calendar.getInstance();
            fromDateCal.setTimeInMillis(fromDate);
        }

        Calendar toDateCal = null;
        if (toDate != 0) {
            toDateCal = Calendar.getInstance();
            toDateCal.setTimeInMillis(toDate);
        }

        int costCenterCode = argumentos.getInt("FILTRO_CENTRO_COSTE", 0);

        db.open();
        CostCenter centroCoste = db.findItem(costCenterCode);
        db.close();
        String codigoCentroCoste = null;
        if (centroCoste != null) {
            codigoCentroCoste = centroCoste.getCode();
        }

        // Overwrites the ViewModel's filters and queues a new query; the list then jumps to the
        // top so the fresh results show from their first entry.
        servicesViewModel.initialize(requireContext(),
                clientCode,
                fromDateCal,
                toDateCal,
                codigoCentroCoste);
        this.mHistoricoServiciosLista.scrollToPosition(0);
    }

    private void notifyListener(Bundle args) {
        // Every outgoing bundle is stamped with this key so the host can tell which fragment sent
        // it.
        args.putString("KEY_FRAGMENT", "orden_trabajo_historial_servicios");

        if (mListener != null) {
            mListener.onFragmentInteraction(args);
        }
    }

    public static class ServicesViewModel extends ViewModel {
        /**
         * Null until the first getServices call; that call creates it and starts the first query.
         */
        private MutableLiveData<List<ServiceHistoryEntry>> result;
        private int clientId;
        private Calendar dateFrom;
        private Calendar dateTo;
        private String costCenterCode;
        /**
         * Shut down in onCleared; queued loads still finish, but no new ones are accepted.
         */
        private final ExecutorService loadExecutor = Executors.newSingleThreadExecutor();

        /**
         * Loads run one after another on a single background thread, so the latest load posts last.
         */
        private void startLoad(final Context context) {
            loadExecutor.execute(() -> queryDatabase(context));
        }

        @Override
        protected void onCleared() {
            super.onCleared();
            loadExecutor.shutdown();
        }

        /**
         * Filters passed here count only on the first call; later calls return the existing
         * LiveData unchanged. For example, after a rotation the cached list is delivered again
         * without a new query.
         */
        private LiveData<List<ServiceHistoryEntry>> getServices(final Context context,
                                                        int clientId,
                                                        Calendar dateFrom,
                                                        Calendar dateTo,
                                                        String costCenterCode) {
            if (result == null) {
                result = new MutableLiveData<>();
                initialize(context, clientId, dateFrom, dateTo, costCenterCode);
            }
            return result;
        }

        /**
         * Runs on the executor thread, so the result goes out with postValue. It reads the filter
         * fields when it runs, not when it was queued, so a queued query uses whatever filters
         * setFilters last stored. "DESC" is passed as the sort order.
         */
        private void queryDatabase(Context context) {
            DatabaseFacade db = DatabaseFacade.getInstance(context);
            db.open();
            result.postValue(db.listClientServiceHistory(clientId,
                    costCenterCode,
                    dateFrom,
                    dateTo,
                    "DESC"));
            db.close();
        }

        private void initialize(
                final Context context,
                int clientId,
                Calendar dateFrom,
                Calendar dateTo,
                String costCenterCode) {
            // Filters must be stored before the load is queued, since queryDatabase reads them
            // from the fields.
            setFilters(clientId, dateFrom, dateTo, costCenterCode);
            startLoad(context);
        }

        private void setFilters(int clientId,
                                Calendar dateFrom,
                                Calendar dateTo,
                                String costCenterCode) {
            this.clientId = clientId;
            this.dateFrom = dateFrom;
            this.dateTo = dateTo;
            this.costCenterCode = costCenterCode;
        }
    }
}
