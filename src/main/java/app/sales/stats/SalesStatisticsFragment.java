package app.sales.stats;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.DateUtils;
import app.util.LocaleUtils;
import app.util.NumberFormatter;
import app.prefs.AppSettings;
import app.database.DatabaseFacade;
import app.document.Document;
import app.ticket.MatrixPrinter;
import app.ticket.TicketFormatter;
import app.ticket.TicketPrinter;
import app.ticket.MatricialTicketPrinter;
import app.log.LogReporter;
import app.clients.Client;
import app.listener.FragmentInteractionListener;
import es.brasalor.mobile.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SalesStatisticsFragment extends Fragment {

    /**
     * When true, onResume reloads through refreshData with filterBundle instead of the ViewModel's
     * stored filters.
     */
    private boolean argsChanged = false;

    private FragmentInteractionListener listener;

    private ImageButton filterButton;

    private Spinner typeSpinner;

    /**
     * True only after a real touch on the spinner, until onPause.
     */
    private boolean spinnerTouched;

    private ProgressBar progressBar;

    private DatabaseFacade dbHelper;

    private SalesStatisticsViewModel viewModel;

    private Calendar fromDate;

    private Calendar toDate;

    private EstadisticaVentaAdapter adapter;

    private Bundle filterBundle;

    private TextView vendidoLabel;

    private TextView contadoLabel;

    private TextView cobradoCreditoLabel;

    private TextView vendidoCreditoLabel;

    private TextView numVentas;

    private TextView totalVendido;

    private TextView totalContado;

    private TextView totalCobradoCredito;

    private TextView totalCobrado;

    private TextView totalVendidoCredito;

    private TextView emptyMessage;

    private RelativeLayout tableHeader;

    private LinearLayout vendidoLayout;

    private LinearLayout contadoLayout;

    private LinearLayout cobradoCreditoLayout;

    private LinearLayout vendidoCreditoLayout;

    private LinearLayout cobradoLayout;

    private int ventasCount;

    private double sumVendido;

    private double sumContado;

    private double sumCredito;

    private BigDecimal cobradoTotal;

    private BigDecimal cobradoCredito;

    /**
     * Holds one of "facturado", "cobrado", "pendiente" or "cobrado_credito", matching spinner
     * positions 0 to 3.
     */
    private String filterTipoVenta = "facturado";

    /**
     * Called to do initial creation of a fragment.
     *
     * @param savedInstanceState previous saved state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Database helper
        dbHelper = DatabaseFacade.getInstance(requireContext());
    }

    /**
     * Called when the fragment layout is to be rendered. We initialize some variables
     * and set-up the listener for the click actions.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_estadisticas_ventas, container, false);

        // Get references to the active elements and fill other data
        bindViews(view);

        // 1. Primera creación: copiamos los argumentos del fragment al filtro
        if (savedInstanceState == null && getArguments() != null && getArguments().size() > 0 && filterBundle == null) {
            filterBundle = new Bundle();
            filterBundle.putChar("FILTRAR_TIPO", getArguments().getChar("FILTRAR_TIPO", '*'));
            filterBundle.putString("FILTRAR_ESTADO", getArguments().getString("FILTRAR_ESTADO"));
            filterBundle.putString("FILTRAR_ENTREGADO", getArguments().getString("FILTRAR_ENTREGADO"));
            filterBundle.putLong("FILTRAR_FECHA_DESDE", getArguments().getLong("FILTRAR_FECHA_DESDE"));
            filterBundle.putLong("FILTRAR_FECHA_HASTA", getArguments().getLong("FILTRAR_FECHA_HASTA"));
            filterBundle.putInt("FILTRAR_CLIENTE", getArguments().getInt("FILTRAR_CLIENTE"));
            filterBundle.putString("DESDE", getArguments().getString("DESDE", null));
        }
        // 2. Estamos en una restauracion de estado anterior
        else if (savedInstanceState != null) {
            // The saved state bundle itself becomes the filter, holding the keys written by
            // onSaveInstanceState. observeSales does not query again when its LiveData already
            // exists, so argsChanged makes onResume apply this filter through refreshData.
            this.filterBundle = savedInstanceState;
            // Se ha aplicado un nuevo filtro al fragment
            argsChanged = true;
        }

        // 3. Las fechas de los argumentos prevalecen sobre las del filtro
        if (getArguments() != null && getArguments().size() > 0 && filterBundle != null) {
            filterBundle.putLong("FILTRAR_FECHA_DESDE", getArguments().getLong("FILTRAR_FECHA_DESDE", 0));
            filterBundle.putLong("FILTRAR_FECHA_HASTA", getArguments().getLong("FILTRAR_FECHA_HASTA", 0));
            argsChanged = true;
        }

        // Inicializamos las fechas del filtro
        fromDate = Calendar.getInstance();
        toDate = Calendar.getInstance();
        // A stored date of 0 turns the Calendar into the epoch instant here. loadData and
        // refreshData treat the same 0 as no date and pass null.
        if (filterBundle != null) {
            fromDate.setTimeInMillis(filterBundle.getLong("FILTRAR_FECHA_DESDE"));
            toDate.setTimeInMillis(filterBundle.getLong("FILTRAR_FECHA_HASTA"));
        } else {
            // En este caso se deberia filtrar por los documentos del dia actual:
            // Get calendar fromDate (today at 00:00:00)
            fromDate.set(Calendar.HOUR_OF_DAY, 0);
            fromDate.set(Calendar.MINUTE, 0);
            fromDate.set(Calendar.SECOND, 0);
            fromDate.set(Calendar.MILLISECOND, 0);
            // Get calendar toDate (today at 23:59:59)
            toDate.set(Calendar.HOUR_OF_DAY, 23);
            toDate.set(Calendar.MINUTE, 59);
            toDate.set(Calendar.SECOND, 59);
            toDate.set(Calendar.MILLISECOND, 999);

            filterBundle = new Bundle();
            filterBundle.putLong("FILTRAR_FECHA_DESDE", fromDate.getTimeInMillis());
            filterBundle.putLong("FILTRAR_FECHA_HASTA", toDate.getTimeInMillis());
        }

        // Cargar datos
        loadData();

        return view;
    }

    private void bindViews(View rootView) {

        // Compruebo que la vista principal no es nula
        if (rootView != null) {
            // Any failure is logged and swallowed, and views bound after the failing line stay
            // null.
            try {
                // Get the active views from this fragment
                tableHeader = rootView.findViewById(R.id.lytEstCabeceraTabla);
                typeSpinner = rootView.findViewById(R.id.spnEstImporteTipo);
                // Aplicamos el layout con texto en color blanco
                ArrayAdapter<CharSequence> spinner_adapter = ArrayAdapter.createFromResource(
                        requireActivity(), R.array.opciones_importe_ventas,
                        R.layout.simple_spinner_item_white
                );
                spinner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                typeSpinner.setAdapter(spinner_adapter);
                LocaleUtils.setSpinnerColor(
                        typeSpinner,
                        getResources().getColor(R.color.primary_actionbar_text)
                );
                RecyclerView recyclerView = rootView.findViewById(R.id.lstEstVentas);
                progressBar = rootView.findViewById(R.id.pbEstCargando);

                // Cabecera
                vendidoLabel = rootView.findViewById(R.id.tvEstTotalVendidoLabel);
                contadoLabel = rootView.findViewById(R.id.tvEstTotalContadoLabel);
                cobradoCreditoLabel = rootView.findViewById(R.id.tvEstTotalCobradoCreditoLabel);
                vendidoCreditoLabel = rootView.findViewById(R.id.tvEstTotalVendidoCreditoLabel);

                // Pie
                numVentas = rootView.findViewById(R.id.tvEstTotalNumVentas);
                totalVendido = rootView.findViewById(R.id.tvEstTotalVendido);
                totalContado = rootView.findViewById(R.id.tvEstTotalContado);
                totalCobradoCredito = rootView.findViewById(R.id.tvEstTotalCobradoCredito);
                totalVendidoCredito = rootView.findViewById(R.id.tvEstTotalVendidoCredito);
                vendidoLayout = rootView.findViewById(R.id.lytEstTotalVendido);
                contadoLayout = rootView.findViewById(R.id.lytEstTotalContado);
                vendidoCreditoLayout = rootView.findViewById(R.id.lytEstTotalVendidoCredito);
                cobradoCreditoLayout = rootView.findViewById(R.id.lytEstCobradoCredito);
                cobradoLayout = rootView.findViewById(R.id.lytEstTotalCobrado);
                totalCobrado = rootView.findViewById(R.id.tvEstTotalCobrado);
                emptyMessage = rootView.findViewById(R.id.tvEstSinElementos);

                // Creamos el layout tipo "lista". Define una lista de elementos con
                // desplazamiento vertical.
                recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity(), LinearLayoutManager.VERTICAL, false));
                // Por ahora dejamos una lista vacia para crear el Adapter
                List<Document> emptyList = new ArrayList<>();
                // Por defecto tipo de venta = "facturado"
                adapter = new EstadisticaVentaAdapter(requireActivity(), emptyList, "facturado");
                recyclerView.setAdapter(adapter);
                // Lineas horizontales divisoras entre elementos
                recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));

                // Set listeners to the elements
                setupListeners(rootView);

            } catch (Exception e) {
                e.printStackTrace();
                LogReporter.recordCrashlyticsException(e);
                LogReporter.writeLogEntry(
                        requireContext(), "FrgEstadisticasVentas", "ERROR", "Error al inicializarse algunos elementos: " + e.getMessage());
            }
        } else {
            Toast.makeText(requireActivity(), getString(R.string.info_error_generico), Toast.LENGTH_SHORT).show();
        }
    }

    private void setupListeners(View rootView) {

        // Initialize listeners
        filterButton = rootView.findViewById(R.id.btnEstFiltrar);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                if (filterBundle != null) {
                    // When a filter exists, args is that same Bundle, so INC_ACCION and later
                    // EST_FRAGMENT are written into filterBundle itself. onSaveInstanceState
                    // copies only the filter keys, so those two are not saved.
                    args = filterBundle;
                }
                args.putString("INC_ACCION", "ACCION_MOSTRAR_FILTROS");
                openSalesStatistics(args);
            }
        });
        // Returning true consumes the touch, so performClick on ACTION_UP is what opens the
        // dropdown. ACTION_DOWN only marks the next selection as coming from the user.
        typeSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // El usuario ha tocado el Spinner
                        spinnerTouched = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        // Al levantar el dedo se ejecuta el click
                        view.performClick();
                        break;
                }
                return true;
            }
        });
        // Spinner sobre el tipo de ventas a mostrar
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                // Si se ha tocado el Spinner hay que refrescar los documentos
                if (spinnerTouched) {
                    // Position 0 and any unknown position select "facturado". Positions 1 to 3
                    // select "cobrado", "pendiente" and "cobrado_credito", and the matching header
                    // label and total are made bold.
                    switch (typeSpinner.getSelectedItemPosition()) {
                        default:
                            filterTipoVenta = "facturado";
                            // Bold keeps the label's current typeface family. NORMAL with null
                            // falls back to the default family.
                            vendidoLabel.setTypeface(vendidoLabel.getTypeface(), Typeface.BOLD);
                            totalVendido.setTypeface(vendidoLabel.getTypeface(), Typeface.BOLD);
                            contadoLabel.setTypeface(null, Typeface.NORMAL);
                            totalContado.setTypeface(null, Typeface.NORMAL);
                            vendidoCreditoLabel.setTypeface(null, Typeface.NORMAL);
                            totalVendidoCredito.setTypeface(null, Typeface.NORMAL);
                            cobradoCreditoLabel.setTypeface(null, Typeface.NORMAL);
                            totalCobradoCredito.setTypeface(null, Typeface.NORMAL);
                            break;
                        case 1:
                            filterTipoVenta = "cobrado";
                            vendidoLabel.setTypeface(null, Typeface.NORMAL);
                            totalVendido.setTypeface(null, Typeface.NORMAL);
                            contadoLabel.setTypeface(contadoLabel.getTypeface(), Typeface.BOLD);
                            totalContado.setTypeface(contadoLabel.getTypeface(), Typeface.BOLD);
                            vendidoCreditoLabel.setTypeface(null, Typeface.NORMAL);
                            totalVendidoCredito.setTypeface(null, Typeface.NORMAL);
                            cobradoCreditoLabel.setTypeface(null, Typeface.NORMAL);
                            totalCobradoCredito.setTypeface(null, Typeface.NORMAL);
                            break;
                        case 2:
                            filterTipoVenta = "pendiente";
                            vendidoLabel.setTypeface(null, Typeface.NORMAL);
                            totalVendido.setTypeface(null, Typeface.NORMAL);
                            contadoLabel.setTypeface(null, Typeface.NORMAL);
                            totalContado.setTypeface(null, Typeface.NORMAL);
                            vendidoCreditoLabel.setTypeface(vendidoCreditoLabel.getTypeface(), Typeface.BOLD);
                            totalVendidoCredito.setTypeface(vendidoCreditoLabel.getTypeface(), Typeface.BOLD);
                            cobradoCreditoLabel.setTypeface(null, Typeface.NORMAL);
                            totalCobradoCredito.setTypeface(null, Typeface.NORMAL);
                            break;
                        case 3:
                            // El "cobrado a crédito" sólo se puede mostrar cuando las fechas
                            // desde y hasta coinciden
                            if (DateUtils.compareDates(fromDate, toDate, false) == 0) {
                                filterTipoVenta = "cobrado_credito";
                                vendidoLabel.setTypeface(null, Typeface.NORMAL);
                                totalVendido.setTypeface(null, Typeface.NORMAL);
                                contadoLabel.setTypeface(null, Typeface.NORMAL);
                                totalContado.setTypeface(null, Typeface.NORMAL);
                                vendidoCreditoLabel.setTypeface(null, Typeface.NORMAL);
                                totalVendidoCredito.setTypeface(null, Typeface.NORMAL);
                                cobradoCreditoLabel.setTypeface(cobradoCreditoLabel.getTypeface(), Typeface.BOLD);
                                totalCobradoCredito.setTypeface(totalCobradoCredito.getTypeface(), Typeface.BOLD);
                            } else {
                                // Si las fechas no coinciden mostramos un mensaje
                                Toast.makeText(requireActivity(), R.string.toastFechaDeyHastaIguales, Toast.LENGTH_SHORT)
                                        .show();
                                filterTipoVenta = "facturado";
                                vendidoLabel.setTypeface(vendidoLabel.getTypeface(), Typeface.BOLD);
                                totalVendido.setTypeface(vendidoLabel.getTypeface(), Typeface.BOLD);
                                contadoLabel.setTypeface(null, Typeface.NORMAL);
                                totalContado.setTypeface(null, Typeface.NORMAL);
                                vendidoCreditoLabel.setTypeface(null, Typeface.NORMAL);
                                totalVendidoCredito.setTypeface(null, Typeface.NORMAL);
                                cobradoCreditoLabel.setTypeface(null, Typeface.NORMAL);
                                totalCobradoCredito.setTypeface(null, Typeface.NORMAL);
                            }
                        break;
                    }
                    // Mostrar la barra de progreso
                    progressBar.setVisibility(View.VISIBLE);
                    // Actualizo el tipo de venta que se mostrará en la lista
                    viewModel.setFilterType(requireContext(), filterTipoVenta);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {
            }

        });

    }

    /**
     * Called when the fragment is visible to the user and actively running. Reloads the data,
     * applying the current filters if they have changed.
     */
    @Override
    public void onResume() {

        super.onResume();

        // argsChanged is never cleared in this class. Once it is set, every later resume reloads
        // through refreshData with the current filterBundle instead of reusing the ViewModel's
        // stored filters.
        if (argsChanged) {
            // Filtros de datos (actualizando la fecha en el filtro)
            refreshData(null);
        } else {

            // Start loading process
            reloadData();
        }
    }

    private void reloadData() {

        // Mostrar la barra de progreso
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // Recarga la lista de datos
        if (viewModel != null) {
            viewModel.loadInBackground(requireContext());
        }
    }

    private void loadData() {

        // Obtenemos el viewmodel al arrancar el fragment
        viewModel = new ViewModelProvider(this).get(SalesStatisticsViewModel.class);

        // Mostrar la barra de progreso
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // Recibir datos para cada uno de los elementos de la lista (LiveData)
        char filter_type;
        String filter_state;
        String delivered;
        Calendar from_date = null;
        Calendar to_date = null;
        int customer_code;

        // Filter parameters
        if (filterBundle != null) {
            filter_type = filterBundle.getChar("FILTRAR_TIPO", '*');
            filter_state = filterBundle.getString("FILTRAR_ESTADO", null);
            delivered = filterBundle.getString("FILTRAR_ENTREGADO", null);
            // A date of 0 means no bound and is passed on as null.
            long millis = filterBundle.getLong("FILTRAR_FECHA_DESDE", 0);
            if (millis != 0) {
                from_date = Calendar.getInstance();
                from_date.setTimeInMillis(millis);
            }
            millis = filterBundle.getLong("FILTRAR_FECHA_HASTA", 0);
            if (millis != 0) {
                to_date = Calendar.getInstance();
                to_date.setTimeInMillis(millis);
            }
            customer_code = filterBundle.getInt("FILTRAR_CLIENTE", 0);
        } else {
            filter_type = '*';
            filter_state = delivered = null;
            customer_code = 0;
        }

        // Sort order and field
        AppSettings pref = AppSettings.getInstance(requireContext());
        String opt_order = pref.getDocumentsOrder();
        String opt_sort = pref.getDocumentsSort();

        // Cogemos los albaranes a mostrar en función al filtro
        viewModel.observeSales(requireContext(), filter_type, filter_state, delivered, filterTipoVenta, opt_order, opt_sort,
                customer_code, from_date, to_date).observe(getViewLifecycleOwner(), new Observer<List<Document>>() {
            @Override
            public void onChanged(List<Document> elements) {

                // Actualizamos los datos del adapter
                adapter.setItems(elements);
                adapter.notifyDataSetChanged();

                // Mostrar los totales
                ventasCount = elements.size();
                sumVendido = 0;
                sumContado = 0;
                sumCredito = 0;
                cobradoTotal = BigDecimal.ZERO;
                cobradoCredito = BigDecimal.ZERO;
                // For each document, the credit part is total minus payment. Example: totals
                // 100.00 and 50.50 with payments 60.00 and 50.50 give vendido 150.50, contado
                // 110.50 and credit 40.00. These sums are doubles, and only the "cobrado" values
                // use BigDecimal.
                for (int i = 0; i < elements.size(); i++) {
                    Document pedido = elements.get(i);
                    sumVendido += pedido.getTotalAmount();
                    sumContado += pedido.getPaymentAmount();
                    sumCredito += (pedido.getTotalAmount() - pedido.getPaymentAmount());
                }
                numVentas.setText(String.valueOf(ventasCount));
                totalVendido.setText(String.format(
                        getString(R.string.tvEstTotalVendido),
                        NumberFormatter.formatDoubleDecimal(sumVendido, 2, false)
                ));
                totalContado.setText(String.format(
                        getString(R.string.tvEstTotalContado),
                        NumberFormatter.formatDoubleDecimal(sumContado, 2, false)
                ));
                totalVendidoCredito.setText(String.format(
                        getString(R.string.tvEstTotalVendidoCredito),
                        NumberFormatter.formatDoubleDecimal(sumCredito, 2, false)
                ));
                // El total "cobrado" sólo se calcula cuando las fechas desde y hasta coinciden
                if (DateUtils.compareDates(fromDate, toDate, false) == 0) {
                    char charFiltroTipo = filterBundle.getChar("FILTRAR_TIPO", '*');
                    int charFiltroCliente = filterBundle.getInt("FILTRAR_CLIENTE", 0);
                    // Ajustamos el precio "cobrado a crédito"
                    dbHelper.open();
                    cobradoCredito = dbHelper.sumRange(fromDate, toDate, '*', charFiltroTipo, charFiltroCliente);
                    cobradoTotal = NumberFormatter.doubleToBigDecimal(sumContado).add(cobradoCredito);
                    dbHelper.close();
                    totalCobrado.setText(String.format(
                            getString(R.string.tvEstTotalCobrado),
                            NumberFormatter.formatDecimal(cobradoTotal, 2, false)
                    ));
                    totalCobradoCredito.setText(String.format(
                            getString(R.string.tvEstTotalCobradoCredito),
                            NumberFormatter.formatDecimal(cobradoCredito, 2, false)
                    ));
                } else {
                    // Si las fechas no coinciden y se muestra el "cobrado a crédito" mostramos un mensaje
                    if (typeSpinner.getSelectedItemPosition() == 3) {
                        // Mostrar mensaje informativo
                        Toast.makeText(requireActivity(), R.string.toastFechaDeyHastaIguales, Toast.LENGTH_SHORT)
                                .show();
                        // Seleccionar la opción "Facturado"
                        typeSpinner.setSelection(0);
                        // Actualizo el aspecto de los textos de la cabecera y del pie del informe
                        vendidoLabel.setTypeface(vendidoLabel.getTypeface(), Typeface.BOLD);
                        totalVendido.setTypeface(vendidoLabel.getTypeface(), Typeface.BOLD);
                        contadoLabel.setTypeface(null, Typeface.NORMAL);
                        totalContado.setTypeface(null, Typeface.NORMAL);
                        vendidoCreditoLabel.setTypeface(null, Typeface.NORMAL);
                        totalVendidoCredito.setTypeface(null, Typeface.NORMAL);
                        cobradoCreditoLabel.setTypeface(null, Typeface.NORMAL);
                        totalCobradoCredito.setTypeface(null, Typeface.NORMAL);
                    }
                }
                // Lista con datos
                if (elements.size() > 0) {
                    emptyMessage.setVisibility(View.GONE);
                    tableHeader.setVisibility(View.VISIBLE);
                }
                // Lista vacia
                else {
                    emptyMessage.setVisibility(View.VISIBLE);
                    tableHeader.setVisibility(View.GONE);
                }
                // Con el "cobrado a crédito" seleccionado sólo se muestra su total
                if (typeSpinner.getSelectedItemPosition() == 3) {
                    contadoLayout.setVisibility(View.GONE);
                    vendidoCreditoLayout.setVisibility(View.GONE);
                    vendidoLayout.setVisibility(View.GONE);
                    cobradoLayout.setVisibility(View.GONE);
                    cobradoCreditoLayout.setVisibility(View.VISIBLE);
                } else {
                    // El "cobrado" sólo se muestra si las fechas desde y hasta coinciden
                    if (DateUtils.compareDates(fromDate, toDate, false) == 0) {
                        cobradoLayout.setVisibility(View.VISIBLE);
                        cobradoCreditoLayout.setVisibility(View.VISIBLE);
                    } else {
                        cobradoLayout.setVisibility(View.GONE);
                        cobradoCreditoLayout.setVisibility(View.GONE);
                    }
                    contadoLayout.setVisibility(View.VISIBLE);
                    vendidoCreditoLayout.setVisibility(View.VISIBLE);
                    vendidoLayout.setVisibility(View.VISIBLE);
                }
                // Cambio el aspecto del icono en función al filtro
                if (filterBundle != null) {
                    char filter_type = filterBundle.getChar("FILTRAR_TIPO", '*');
                    int customer_code = filterBundle.getInt("FILTRAR_CLIENTE", 0);
                    String filter_state = filterBundle.getString("FILTRAR_ESTADO", null);
                    String delivered = filterBundle.getString("FILTRAR_ENTREGADO", null);
                    // The icon shows as unfiltered only when type, customer, state and delivered
                    // all hold their defaults. Dates are not considered.
                    if (filter_type == '*' && customer_code == 0 && filter_state == null && delivered == null) {
                        filterButton.setImageDrawable(
                                ContextCompat.getDrawable(requireContext(), R.drawable.ic_action_filtrar)
                        );
                    } else {
                        filterButton.setImageDrawable(
                                ContextCompat.getDrawable(requireContext(), R.drawable.ic_action_filtrar_selected)
                        );
                    }
                }
                // Ocultar la barra de progreso
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Reloads the data applying the given filters, or the current ones if none are given.
     */
    private void refreshData(Bundle filterArgs) {

        // Actualizamos el filtro si se recibe uno nuevo
        if (filterArgs != null) {
            filterBundle = filterArgs;
        }

        // Mostrar la barra de progreso
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // Recibir datos para cada uno de los elementos de la lista (LiveData)
        char filter_type;
        String filter_state;
        String delivered;
        Calendar from_date = null;
        Calendar to_date = null;
        int customer_code;

        // Filter parameters
        if (filterBundle != null) {
            filter_type = filterBundle.getChar("FILTRAR_TIPO", '*');
            filter_state = filterBundle.getString("FILTRAR_ESTADO", null);
            delivered = filterBundle.getString("FILTRAR_ENTREGADO", null);
            long millis = filterBundle.getLong("FILTRAR_FECHA_DESDE", 0);
            if (millis != 0) {
                from_date = Calendar.getInstance();
                from_date.setTimeInMillis(millis);
            }
            millis = filterBundle.getLong("FILTRAR_FECHA_HASTA", 0);
            if (millis != 0) {
                to_date = Calendar.getInstance();
                to_date.setTimeInMillis(millis);
            }
            customer_code = filterBundle.getInt("FILTRAR_CLIENTE", 0);
        } else {
            filter_type = '*';
            filter_state = delivered = null;
            customer_code = 0;
        }

        // Sort order and field
        AppSettings pref = AppSettings.getInstance(requireContext());
        String opt_order = pref.getDocumentsOrder();
        String opt_sort = pref.getDocumentsSort();

        // Cogemos los albaranes a mostrar en función al filtro
        if (viewModel != null) {
            // loadSales stores every parameter in the ViewModel before querying, replacing any
            // dates set by setDateRangeAndLoad. Results reach the observer registered in loadData.
            viewModel.loadSales(requireContext(), filter_type, filter_state, delivered, filterTipoVenta, opt_order, opt_sort,
                    customer_code, from_date, to_date);
        }
    }

    /**
     * Save filter parameters, to restore them when the fragment is re-created.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {

        super.onSaveInstanceState(state);

        // Save filters
        if (filterBundle != null) {
            // Only these keys are saved, each with the same default used when it is read, so a
            // restore rebuilds the same filter.
            state.putChar("FILTRAR_TIPO", filterBundle.getChar("FILTRAR_TIPO", '*'));
            state.putString("FILTRAR_ESTADO", filterBundle.getString("FILTRAR_ESTADO", null));
            state.putString("FILTRAR_ENTREGADO", filterBundle.getString("FILTRAR_ENTREGADO", null));
            state.putLong("FILTRAR_FECHA_DESDE", filterBundle.getLong("FILTRAR_FECHA_DESDE", 0));
            state.putLong("FILTRAR_FECHA_HASTA", filterBundle.getLong("FILTRAR_FECHA_HASTA", 0));
            state.putInt("FILTRAR_CLIENTE", filterBundle.getInt("FILTRAR_CLIENTE", 0));
            state.putString("DESDE", filterBundle.getString("DESDE", null));
        }
    }

    /**
     * Called when the fragment is no longer resumed. This is generally tied to Activity.onPause of
     * the containing Activity's lifecycle.
     */
    @Override
    public void onPause() {

        super.onPause();

        // Clears the touch flag so selection events fired while the view is restored are not taken
        // as user choices.
        spinnerTouched = false;
    }

    /**
     * Called when a fragment is first attached to its context. onCreate(Bundle)
     * will be called after.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // The host must implement FragmentInteractionListener, or attaching fails with a
        // RuntimeException.
        if (context instanceof FragmentInteractionListener) {
            listener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Called when a fragment is no longer attached to its context. It is called after onDestroy.
     */
    @Override
    public void onDetach() {

        super.onDetach();

        listener = null;
    }

    private void openSalesStatistics(Bundle bundle) {

        bundle.putString("EST_FRAGMENT", "estadisticas_ventas");

        // Notificar al Activity
        if (listener != null) {
            listener.onFragmentInteraction(bundle);
        }
    }

    /**
     * Requires onCreateView to have run, since progressBar and viewModel are used without null
     * checks. The fields get clones, but the ViewModel receives the caller's own Calendar
     * instances. Other filters and the sale type are kept.
     */
    public void setDateRange(Calendar from, Calendar to) {

        // Guardamos una copia de las fechas
        fromDate = (Calendar) from.clone();
        toDate = (Calendar) to.clone();

        // Actualizamos las fechas en el filtro
        if (filterBundle == null) {
            filterBundle = new Bundle();
        }
        filterBundle.putLong("FILTRAR_FECHA_DESDE", from.getTimeInMillis());
        filterBundle.putLong("FILTRAR_FECHA_HASTA", to.getTimeInMillis());

        // Mostrar la barra de progreso
        progressBar.setVisibility(View.VISIBLE);

        // Recargar los documentos con las nuevas fechas
        viewModel.setDateRangeAndLoad(requireContext(), from, to);
    }

    /**
     * argsChanged makes the next onResume reload with these filters, and with update false nothing
     * loads until then. args replaces the whole filter, so keys missing from it fall back to their
     * defaults when read.
     */
    public void updateFilters(Bundle args, boolean update) {

        // Bundle actualizado con los datos del filtro de búsqueda
        this.filterBundle = args;

        // Se ha aplicado un nuevo filtro al fragment
        argsChanged = true;

        // Cargar los datos de forma asíncrona
        if (update) {
            refreshData(args);
        }
    }

    // ------------------------
    // VIEWMODEL
    // ------------------------

    public static class SalesStatisticsViewModel extends ViewModel  {

        private MutableLiveData<List<Document>> salesData;
        private final ExecutorService loadExecutor = Executors.newSingleThreadExecutor();
        private char filterTipo;
        private String filterEstado;
        private String filterEntregado;
        private String tipoVenta;
        private String sessionUser;
        private String sessionCompany;
        private int clienteId;
        private Calendar fromDate;
        private Calendar toDate;

        private void loadInBackground(Context context) {
            // Consulta en segundo plano, una tras otra en el orden pedido
            loadExecutor.execute(() -> {

                // Execute query in background mode
                fetchSales(context);

            });
        }

        @Override
        protected void onCleared() {
            super.onCleared();
            loadExecutor.shutdown();
        }

        private LiveData<List<Document>> observeSales(Context context, char filterTipo, String filterEstado, String filterEntregado, String tipoVenta, String sessionUser, String sessionCompany,
                                                       int clienteId, Calendar fromDate, Calendar toDate) {

            // Si aún no existe el LiveData lo creamos
            if (salesData == null) {
                salesData = new MutableLiveData<>();

                // Call initial query
                loadSales(context, filterTipo, filterEstado, filterEntregado, tipoVenta, sessionUser, sessionCompany, clienteId, fromDate, toDate);
            }

            return salesData;
        }

        /**
         * Devuelve una lista con los documentos que se deben mostrar en la aplicación como
         * resultado de una consulta a la base de datos.
         *
         */
        private void fetchSales(Context context) {

            List<Document> elements;

            DatabaseFacade dbHelper = DatabaseFacade.getInstance(context);
            dbHelper.open();
            // Only "cobrado_credito" changes the query. The other three types fetch the same list
            // and differ only in which totals are highlighted.
            if (tipoVenta != null && tipoVenta.equals("cobrado_credito")) {
                elements = dbHelper.queryCollectionDocuments(sessionUser, filterTipo, filterEstado, filterEntregado, fromDate, toDate, clienteId);
            } else {
                elements = dbHelper.listDocuments(sessionUser, sessionCompany, filterTipo, filterEstado, filterEntregado, '*', fromDate, toDate, clienteId, -1, false);
            }
            dbHelper.close();

            // Notify to observers (posting on main thread)
            salesData.postValue(elements);
        }

        private void loadSales(Context context, char filterTipo, String filterEstado, String filterEntregado, String tipoVenta, String sessionUser, String sessionCompany,
                               int clienteId, Calendar fromDate, Calendar toDate) {

            // Store parameters
            storeFilters(filterTipo, filterEstado, filterEntregado, tipoVenta, sessionUser, sessionCompany, clienteId, fromDate, toDate);

            // Recargar datos
            loadInBackground(context);
        }
        private void setDateRangeAndLoad(Context context, Calendar fromDate, Calendar toDate) {

            // Store parameters
            this.fromDate = fromDate;
            this.toDate = toDate;

            // Recargar datos
            loadInBackground(context);
        }

        private void storeFilters(char filterTipo, String filterEstado, String filterEntregado, String tipoVenta, String sessionUser, String sessionCompany,
                                  int clienteId, Calendar fromDate, Calendar toDate) {
            this.filterTipo = filterTipo;
            this.filterEstado = filterEstado;
            this.filterEntregado = filterEntregado;
            this.tipoVenta = tipoVenta;
            this.sessionUser = sessionUser;
            this.sessionCompany = sessionCompany;
            this.clienteId = clienteId;
            this.fromDate = fromDate;
            this.toDate = toDate;
        }

        public void setFilterType(Context context, String tipoVenta) {

            // Actualizo el valor del filtro con el nuevo tipo
            this.tipoVenta = tipoVenta;

            // Cargo los documentos
            loadInBackground(context);
        }
    }

    // ---------------------------------

    public String generateReport(String printerType, String type) {

        // Returns "" when printerType or type is null, or when that printer does not support the
        // type. Returns null for an unknown printer type, and otherwise the text built by the
        // chosen printer.
        String result = "";

        if (printerType == null || type == null) {
            // Informe no impreso
        } else {

            // Customer
            int customer_code;
            char filter_type;
            if (filterBundle != null) {
                customer_code = filterBundle.getInt("FILTRAR_CLIENTE", 0);
                filter_type = filterBundle.getChar("FILTRAR_TIPO", '*');
            } else {
                customer_code = 0;
                filter_type = '*';
            }

            // Cliente es necesario para el MatricialTicketPrinter
            dbHelper.open();
            Client customer = dbHelper.findAccount(customer_code);
            dbHelper.close();

            switch (printerType) {
                // "matrix" and "intermec" build only the "resumen"; "matrix2" and "standard" also
                // build the "informe".
                case "matrix":

                    // Crear el objeto "MatricialTicketPrinter" con el texto a imprimir
                    MatricialTicketPrinter ticketPrinter2 = new MatricialTicketPrinter();

                    // Sólo se imprime el resumen
                    if (type.equals("resumen")) {

                        // Ticket con resumen de ventas
                        result = ticketPrinter2.printSalesSummary(requireContext(), fromDate, toDate, customer, ventasCount, sumVendido, sumCredito, sumContado, cobradoCredito, cobradoTotal);
                    }
                    break;
                case "matrix2":

                    // Crear el objeto "MatrixPrinter" con el texto a imprimir
                    MatrixPrinter matrixPrinter = new MatrixPrinter();

                    // Tipo de informe a imprimir (resumen o informe)
                    if (type.equals("resumen")) {

                        // Informe con resumen de ventas
                        result = matrixPrinter.buildDailySummary(requireContext(), fromDate, toDate, filter_type);

                    } else if (type.equals("informe")) {

                        // Informe con detalle de ventas
                        result = matrixPrinter.buildSalesReport(requireContext(), fromDate, toDate);
                    }

                    break;
                case "standard":

                    // Crear el objeto "TicketFormatter" con el texto a imprimir
                    TicketFormatter ticketFormatter = new TicketFormatter();

                    // Tipo de informe a imprimir (resumen o informe)
                    if (type.equals("resumen")) {

                        // Informe con resumen de ventas
                        result = ticketFormatter.buildDailySummary(requireContext(), fromDate, toDate, filter_type, customer_code);

                    } else if (type.equals("informe")) {

                        // Informe con detalle de ventas
                        result = ticketFormatter.buildSalesReport(requireContext(), fromDate, toDate);
                    }

                    break;
                case "intermec":

                    // Crear el objeto "TicketPrinter" con el texto a imprimir
                    TicketPrinter ticketPrinter = new TicketPrinter();

                    // Sólo se imprime el resumen
                    if (type.equals("resumen")) {

                        // Ticket con resumen de ventas
                        result = ticketPrinter.buildDailySalesReport(requireContext(), fromDate, toDate, filter_type, customer_code);
                    }
                    break;
                default:
                    // Impresora desconocida
                    result = null;
                    break;
            }
        }

        // Return a String with document to print
        return result;
    }

}
