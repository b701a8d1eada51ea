/*
 * Shows the lines of one sales document in a RecyclerView and turns taps, long presses, buttons
 * and searches into Bundles tagged with a DOC_ACCION key, which sendAction hands to the host
 * activity. onCreate loads the document by the four keys in the fragment arguments. onViewCreated
 * calls bindViews, which wires the views and starts an asynchronous load through the
 * activity-scoped DocumentLinesViewModel; its observer refreshes the list, the filter controls and
 * the footer totals each time lines are posted. The handlers share the document, the
 * DatabaseFacade (opened and closed around each group of queries), the selectionMode flag and the
 * saved scrollPosition. setDocument only touches views once bindViews has set viewReady.
 */
package es.brasalor.mobile.features.docs.ui;

import app.dialog.MessageDialog;
import app.dialog.MessageDialogFragment;
import app.dialog.RadioSelectionDialog;

import app.barcode.BarcodeScanner;

import app.database.DatabaseFacade;

import app.document.Document;
import app.document.DocumentLine;

import app.document.model.Article;
import app.document.model.Lot;
import app.document.model.Brand;
import app.document.model.Season;

import app.log.LogReporter;

import app.prefs.AppSettings;

import app.util.LocaleUtils;
import app.util.NumberFormatter;
import app.util.ScreenTools;

import app.listener.FragmentInteractionListener;

import es.brasalor.mobile.R;

import android.app.Activity;
import android.content.Context;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles two item-click contracts: the RecyclerView adapter's ItemClickListener (onItemClick with
 * a view and a position, and onItemLongClick) and the AdapterView variant, which casts the clicked
 * item to a DocumentLine. View.OnClickListener covers the search FAB, the three action controls
 * and the brand and season filter texts.
 */
public class DocumentArticlesFragment extends Fragment implements
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        DocumentLineAdapter.ItemClickListener {

    /**
     * Host activity, set in onAttach and cleared in onDetach. sendAction sends nothing while it is
     * null.
     */
    private FragmentInteractionListener listener;

    /**
     * Shared facade obtained in onCreate. Callers open it before a group of queries and close it
     * afterwards.
     */
    private DatabaseFacade database;
    private AppSettings settings;

    /**
     * Obtained from the activity's ViewModelProvider, so the loaded lines outlive this fragment's
     * view and are shared with any other fragment of the same activity that asks for this class.
     */
    private DocumentLinesViewModel viewModel;

    private FloatingActionButton searchFab;
    private ProgressBar progressBar;
    private View footerLayout;
    private View actionsFooter;
    private TextView emptyText;
    private TextView footerText;
    private View filterLayout;
    private TextView brandText;
    private TextView seasonText;
    private EditText searchField;

    private Button conceptButton;
    private Button historyButton;
    private Button topSalesButton;

    private ImageButton conceptImageButton;
    private ImageButton historyImageButton;
    private ImageButton topSalesImageButton;

    /**
     * Document shown and edited here. It stays null until onCreate finds it from the arguments or
     * setDocument supplies one. updateTotals, searchArticles, deleteSelectedLines and
     * onLinesInserted read it directly, so it must be set before they run.
     */
    private Document document;
    private DocumentLineAdapter linesAdapter;
    private RecyclerView linesList;

    private boolean viewReady = false; // onViewCreated already executed
    /**
     * Full height of actionsFooter in pixels. 0 means it has not been measured yet: the next
     * expand or collapse only records it and skips the animation, and later calls animate between
     * 0 and this value.
     */
    private int footerHeight = 0;
    /**
     * Adapter position restored each time a list is posted. onPause stores the first visible row,
     * and onLinesInserted sets it to the line count so the list jumps to the end.
     */
    private int scrollPosition = 0;
    /**
     * True while multi-selection is active, so taps toggle selection instead of opening a line. A
     * first long press or clearSearch sets it; clearSelection and the start of onClick clear it.
     */
    private boolean selectionMode = false;

    /**
     * Holds the lines of one document across view recreation. getLines creates the LiveData and
     * starts the first load only once. Later reloads reuse the keys stored at that first call
     * through startLoading.
     */
    public static class DocumentLinesViewModel extends ViewModel {

        /**
         * Keys from the first getLines call. Later getLines calls with other keys return the same
         * LiveData and do not replace them.
         */
        private char type;
        private int exercise, number, channel;

        /**
         * Null until the first getLines call. It is written from a background thread through
         * postValue.
         */
        private MutableLiveData<List<DocumentLine>> articles;

        /**
         * Creates the LiveData lazily. Example: a first call for exercise 5, number 10 stores
         * those keys and starts a load. A second call for number 11 returns the same LiveData,
         * still holding the lines of number 10.
         */
        private LiveData<List<DocumentLine>> getLines(Context context,
                                                      int documentExercise,
                                                      int documentNumber,
                                                      int documentChannel,
                                                      char documentType) {
            if (articles == null) {
                articles = new MutableLiveData<>();
                initAndLoad(context, documentExercise, documentNumber, documentChannel, documentType);
            }
            return articles;
        }

        /* =========================== LOAD ============================= */

        private void startLoading(Context context) {
            // Each call runs the query on a new plain thread. If calls overlap, each posts its own
            // result and observers end with the last one posted.
            new Thread(() -> loadLines(context)).start();
        }

        /**
         * Opens the facade, reads the lines with the stored keys and the final flag false, closes
         * it and posts the list.
         */
        private void loadLines(Context context) {
            DatabaseFacade database = DatabaseFacade.getInstance(context);
            database.open();
            // Uses the keys stored by setKeys, so startLoading must not run before initAndLoad.
            List<DocumentLine> result = database.findDocumentLines(exercise, number, channel, type, false);
            database.close();

            // postValue is required because this runs off the main thread. Observers receive the
            // list on the main thread.
            articles.postValue(result);
        }

        private void initAndLoad(Context context,
                                 int exercise,
                                 int number,
                                 int channel,
                                 char type) {
            // Keys are stored before the thread starts so that loadLines reads them.
            setKeys(exercise, number, channel, type);
            startLoading(context);
        }

        private void setKeys(int exercise,
                             int number,
                             int channel,
                             char type) {
            this.exercise = exercise;
            this.number = number;
            this.channel = channel;
            this.type = type;
        }
    }

    /**
     * Animacion para mostrar el pie del documento
     */
    private void expandFooter() {
        // A zero height means the footer was never measured. The first call just shows it and
        // records its measured height, without animating.
        if (footerHeight != 0) {
            actionsFooter.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            actionsFooter.setVisibility(View.VISIBLE);
            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // Height grows linearly with interpolatedTime, and at 1 the exact stored
                    // height is set so rounding leaves no gap. Example: footerHeight 120 at
                    // interpolatedTime 0.5 gives 60.
                    actionsFooter.getLayoutParams().height = interpolatedTime == 1
                            ? footerHeight
                            : (int) (footerHeight * interpolatedTime);
                    actionsFooter.requestLayout();
                }

                // Returning true tells the animation system that the layout bounds change on each
                // frame.
                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };
            // Expand and collapse both last 150 ms.
            a.setDuration(150);
            actionsFooter.startAnimation(a);
        } else {
            actionsFooter.setVisibility(View.VISIBLE);
            // getMeasuredHeight gives the result of the last measure pass. If the view has not
            // been measured yet it is 0, and the next call takes this branch again.
            footerHeight = actionsFooter.getMeasuredHeight();
        }
    }

    /**
     * Animacion para ocultar el pie del documento
     */
    private void collapseFooter() {
        if (footerHeight != 0) {
            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // At the end the height is set to 0 and the view to GONE, so it takes no
                    // space. The next expand sets the height again frame by frame.
                    if (interpolatedTime == 1) {
                        actionsFooter.getLayoutParams().height = 0;
                        actionsFooter.setVisibility(View.GONE);
                    } else {
                        // Height shrinks linearly. Example: footerHeight 120 at 0.25 gives 120 -
                        // 30 = 90.
                        actionsFooter.getLayoutParams().height = footerHeight - (int) (footerHeight * interpolatedTime);
                        actionsFooter.requestLayout();
                    }
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };
            a.setDuration(150);
            actionsFooter.startAnimation(a);
        } else {
            // Records the height while the view is still laid out, before hiding it.
            footerHeight = actionsFooter.getMeasuredHeight();
            actionsFooter.setVisibility(View.GONE);
        }
    }

    /**
     * Envía el valor recibido a la actividad usando {@link #listener}.
     *
     * @param data Valor a enviar.
     */
    private void sendAction(Bundle data) {
        LogReporter.logInfo("FrgDocumentoTabArticulos", "fragmentInteraction");
        // Without a listener, before attach or after onDetach, nothing is sent and data is left
        // untouched. Otherwise the warehouse and fragment keys overwrite any values already under
        // those names, and document must be non-null.
        if (listener != null) {
            data.putInt("filtro_almacen", document.getCustomerId());
            data.putString("FRAGMENT", "tab_articulos");
            listener.onFragmentInteraction(data);
        }
    }

    /**
     * Finds the views, configures the search field and action controls from settings and screen
     * size, attaches the adapter and the LiveData observer, and builds the brand and season
     * filters. It finishes with the status colours and viewReady. It needs settings and database
     * from onCreate; the document may be null.
     */
    private void bindViews(View view) {
        searchFab = view.findViewById(R.id.btnBuscarArticulo);
        progressBar = view.findViewById(R.id.pbDocumentoCargando);
        linesList = view.findViewById(R.id.lstDocumentoLineas);
        emptyText = view.findViewById(R.id.tvDocumentoSinElementos);
        footerText = view.findViewById(R.id.tvDocumentoArticulosPie);
        searchField = view.findViewById(R.id.etDocumentoFiltrarArticulo);

        actionsFooter = view.findViewById(R.id.lytDocumentoAccionesPie);

        footerLayout = view.findViewById(R.id.lytDocumentoPie);
        // The inflated layout variant tags the footer with a screen-size string, which decides
        // below whether the action controls are ImageButtons or Buttons. Each layout variant needs
        // this tag, since equals is called on it.
        String screenSize = (String) footerLayout.getTag();

        // The progress bar stays visible until the observer receives a list.
        progressBar.setVisibility(View.VISIBLE);

        // Si el tipo de teclado es numérico, activamos entrada de valores en formato NUMBER.
        if (settings.getKeyboardType().equals("numerico")) {
            searchField.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        // Si el usuario tiene permisos de acceso a catálogo:
        if (settings.isPermAccessCatalog()) {
            // Asignamos el listener de foco a nivel de campo de búsqueda.
            searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // While the field is focused the FAB shows a search icon and the pressed hint;
                    // otherwise it shows an add icon and the normal hint.
                    if (hasFocus) {
                        searchFab.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_action_search));
                        searchField.setHint(getString(R.string.etDocFiltrarArticuloHintPressed));
                    } else {
                        searchFab.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_action_add));
                        searchField.setHint(getString(R.string.etDocFiltrarArticuloHint));
                    }
                }
            });
        } else {
            // Without catalog access both search controls are disabled and no focus listener is
            // installed.
            searchFab.setEnabled(false);
            searchField.setEnabled(false);
        }

        // The same ids are bound as ImageButtons on layouts other than the large one and as
        // Buttons on the large one. Only one of the two field triples is set; the other stays
        // null.
        if (!screenSize.equals(getString(R.string.TAG_PANTALLA_GRA))) {
            conceptImageButton = view.findViewById(R.id.btnInsertarConceptoLibre);
            historyImageButton = view.findViewById(R.id.btnInsertarHistorial);
            topSalesImageButton = view.findViewById(R.id.btnVerTopVentas);
        } else {
            conceptButton = view.findViewById(R.id.btnInsertarConceptoLibre);
            historyButton = view.findViewById(R.id.btnInsertarHistorial);
            topSalesButton = view.findViewById(R.id.btnVerTopVentas);
        }

        // Asignamos un nuevo adaptador a la lista de líneas.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(requireActivity(), LinearLayoutManager.VERTICAL, false);
        linesList.setLayoutManager(linearLayoutManager);

        // Two amount decimals are used when there is no document. Otherwise the value returned by
        // getPaymentType is used as the amount decimal count.
        int documentAmountDecimals = 2;
        if (document != null) {
            database.open();
            documentAmountDecimals = document.getPaymentType(database); // Cargar los decimales de importe.
            database.close();
        }
        // Effectively final copy, so the observer below can capture it.
        int finalAmountDecimals = documentAmountDecimals;
        // The adapter starts with an empty list that the observer fills. The last argument is 2
        // when the company keeps a warehouse per line, and 0 otherwise.
        linesAdapter = new DocumentLineAdapter(requireActivity(), new ArrayList<>(), finalAmountDecimals,
                settings.isCompanyWarehousePerLine() ? 2 : 0);

        linesAdapter.setItemClickListener(this);

        // Asignamos el adaptador al RecyclerView.
        linesList.setAdapter(linesAdapter);

        //Inicializamos el ViewModel
        viewModel = new ViewModelProvider(requireActivity())
                .get(DocumentLinesViewModel.class);

        //Generamos y obtenemos el LiveData en el ViewModel
        LiveData<List<DocumentLine>> liveData = document == null ? new MutableLiveData<List<DocumentLine>>() : viewModel.getLines(requireContext(),
                document.getYear(),
                document.getNumber(),
                document.getSeries(),
                document.getType());

        // Bound to the view lifecycle, so the observer goes away with the view and a recreated
        // view adds a new one. Because the ViewModel belongs to the activity, a new observer gets
        // the last posted list straight away.
        liveData.observe(getViewLifecycleOwner(), new Observer<List<DocumentLine>>() {
            @Override
            public void onChanged(List<DocumentLine> result) {
                // Asignamos las líneas al adaptador.
                linesAdapter.setLines(result);
                linesAdapter.notifyDataSetChanged();
                // With lines present, the brand filter and the season filter in solicitar or
                // actual mode are locked, so they cannot change under existing lines. With none,
                // brand is unlocked and season only in solicitar mode. brandText and seasonText
                // are null when their filters are off.
                if (result.size() > 0) {
                    emptyText.setVisibility(View.INVISIBLE);
                    if ((brandText != null) && (settings.isFilterBrand())) {
                        brandText.setEnabled(false);
                        brandText.setFocusable(false);
                        brandText.setOnClickListener(null);
                    }
                    if ((seasonText != null) && ((settings.getFilterSeason().equals("solicitar")) || (settings.getFilterSeason().equals("actual")))) {
                        seasonText.setEnabled(false);
                        seasonText.setFocusable(false);
                        seasonText.setOnClickListener(null);
                    }
                } else {
                    emptyText.setVisibility(View.VISIBLE);
                    if ((brandText != null) && (settings.isFilterBrand())) {
                        brandText.setEnabled(true);
                        brandText.setFocusable(true);
                        brandText.setOnClickListener(DocumentArticlesFragment.this);
                    }
                    if (seasonText != null) {
                        if (settings.getFilterSeason().equals("solicitar")) {
                            seasonText.setEnabled(true);
                            seasonText.setFocusable(true);
                            seasonText.setOnClickListener(DocumentArticlesFragment.this);
                        } else {
                            seasonText.setEnabled(false);
                            seasonText.setFocusable(false);
                            seasonText.setOnClickListener(null);
                        }
                    }
                }
                // ACTUALIZAMOS LA INFORMACIÓN DE TOTALES DEL PIE.
                String total_lineas = String.valueOf(result.size());
                // Units and gross amount come from the document's stored fields, not from summing
                // result. Units use the company quantity decimals and the amount uses the decimals
                // found in bindViews.
                String total_uds = NumberFormatter.formatDoubleDecimal(document.getLineAmount(), settings.getCompanyQuantityDecimals(), true);
                String total_bruto = NumberFormatter.formatDoubleDecimal(document.getBaseAmount(), finalAmountDecimals, false);

                // Escaped because the formatted values are put into an HTML string for
                // Html.fromHtml.
                total_uds = TextUtils.htmlEncode(total_uds);
                total_bruto = TextUtils.htmlEncode(total_bruto);

                Spanned valor_html;

                // A screen class of 22 selects the large format string, otherwise the regular one.
                // Both take the line count, units, a colour and the gross amount.
                if (ScreenTools.getScreenSizeClass(requireActivity()) == 22) {
                    // The colour is the pending-amount colour with its alpha byte masked off and
                    // written as hex. Example: 0xFFD32F2F becomes #d32f2f.
                    valor_html = Html.fromHtml(String.format(getString(R.string.format_documento_tabarticulo_totales_large), total_lineas, total_uds, "#" + Integer.toHexString(ContextCompat.getColor(requireActivity(), R.color.color_importe_pendiente) & 0x00ffffff), total_bruto));
                } else {
                    valor_html = Html.fromHtml(String.format(getString(R.string.format_documento_tabarticulo_totales), total_lineas, total_uds, "#" + Integer.toHexString(ContextCompat.getColor(requireActivity(), R.color.color_importe_pendiente) & 0x00ffffff), total_bruto));
                }
                footerText.setText(valor_html);
                // Restauramos la posición de scroll guardada.
                linesList.scrollToPosition(scrollPosition);
                // The progress bar hides only after a list has arrived, so the loading indicator
                // covers the asynchronous query started by getLines or reloadLines.
                progressBar.setVisibility(View.GONE);
            }
        });
        // Asignamos listeners a FAB y botones.
        searchFab.setOnClickListener(this);
        // Listeners go to whichever triple was bound. Missing permissions hide the concept or
        // top-sales control instead of wiring it; the history control is always wired.
        if (!screenSize.equals(getString(R.string.TAG_PANTALLA_GRA))) {
            historyImageButton.setOnClickListener(this);
            if (settings.isPermModDescription()) {
                conceptImageButton.setOnClickListener(this);
            } else {
                conceptImageButton.setVisibility(View.GONE);
            }
            if (settings.isPermAccessCatalog()) {
                topSalesImageButton.setOnClickListener(this);
            } else {
                topSalesImageButton.setVisibility(View.GONE);
            }
        } else {
            historyButton.setOnClickListener(this);
            if (settings.isPermModDescription()) {
                conceptButton.setOnClickListener(this);
            } else {
                conceptButton.setVisibility(View.GONE);
            }
            if (settings.isPermAccessCatalog()) {
                topSalesButton.setOnClickListener(this);
            } else {
                topSalesButton.setVisibility(View.GONE);
            }
        }
        // Verificamos si el documento está bloqueado para ajustar el estado del panel.
        updateFooterAnimation();

        // The filter bar appears when the brand filter is on or the season mode is anything other
        // than no_solicitar.
        if ((settings.isFilterBrand()) || (!settings.getFilterSeason().equals("no_solicitar"))) {
            filterLayout = view.findViewById(R.id.lytFiltroMarcaTemporada);
            filterLayout.setVisibility(View.VISIBLE);

            if (settings.isFilterBrand()) {
                // Mostramos el filtro de marca.
                view.findViewById(R.id.lytFiltroMarca).setVisibility(View.VISIBLE);
                brandText = view.findViewById(R.id.tvFiltroMarcaDocumentoSeleccion);
                // The brand shown is looked up by the document's carrier code. A code with no
                // brand found leaves the layout's default text.
                if ((document != null) && (document.getCarrierCode() != null)) {
                    database.open();
                    Brand brand = database.findBrand(document.getCarrierCode());
                    database.close();
                    if (brand != null) {
                        brandText.setText(brand.getAlias());
                    }
                }
                brandText.setOnClickListener(this);
            }
            database.open();
            if (!settings.getFilterSeason().equals("no_solicitar")) {
                view.findViewById(R.id.lytFiltroTemporada).setVisibility(View.VISIBLE);
                seasonText = view.findViewById(R.id.tvFiltroTemporadaDocumentoSeleccion);
                // The season shown is looked up by the document's agent code.
                if ((document != null) && (document.getAgentCode() != null)) {
                    database.open();
                    Season season = database.findSeason(document.getAgentCode());
                    database.close();
                    if (season != null) {
                        seasonText.setText(season.getAlias());
                    }
                }
                // In actual mode a document with no season gets the configured default season: it
                // is shown, set on the document, saved with updateContext and its control locked.
                // If the default is not found nothing changes. In other modes a tap on the text
                // opens the season dialog.
                if (settings.getFilterSeason().equals("actual")) {
                    if ((document != null) && document.getAgentCode() == null) {
                        database.open();
                        final Season season = database.findSeason(settings.getDefaultSeason());
                        if (season != null) {
                            seasonText.setText(season.getAlias());
                            seasonText.setEnabled(false);
                            seasonText.setOnClickListener(null);
                            document.setAgentCode(settings.getDefaultSeason());
                            database.updateContext(document);
                        }
                        database.close();
                    }
                } else {
                    seasonText.setOnClickListener(this);
                }
            }
            database.close();
        }

        // Ajustamos los colores del pie y del filtro en función del estado del documento.
        if (document != null) applyStatusColors(document.getStatus());
        viewReady = true; // Indicamos que las vistas ya están enlazadas.
    }

    /**
     * Actualiza los totales del documento.
     */
    private void updateTotals() {
        database.open();
        Bundle map = database.getDocumentTotals(document.getYear(), document.getNumber(), document.getSeries(), document.getType());
        // Missing keys default to zero. Float units and double gross are turned into BigDecimal
        // for formatting, and the document gets them back as doubles.
        BigDecimal totalUnits = NumberFormatter.floatToBigDecimal(map.getFloat("total_uds", 0.0f));
        BigDecimal totalAmount = NumberFormatter.doubleToBigDecimal(map.getDouble("total_bruto", 0.0));
        // Line count comes from the database totals here, whereas the observer uses the size of
        // the loaded list.
        int totalLines = map.getInt("num_lineas", 0);
        int amountDecimals = document.getPaymentType(database);
        document.setLineAmount(totalUnits.doubleValue());
        document.setBaseAmount(totalAmount.doubleValue());
        // Must follow the two setters so the recalculation uses the new amounts; updateContext
        // then saves the result before the facade is closed.
        document.recalculateTotals(amountDecimals, settings.isVatPerArticle(), database);
        database.updateContext(document);
        database.close();
        String total_lineas = String.valueOf(totalLines);
        String total_uds = NumberFormatter.formatDecimal(totalUnits, settings.getCompanyQuantityDecimals(), true);
        String total_bruto = NumberFormatter.formatDecimal(totalAmount, amountDecimals, false);

        total_uds = TextUtils.htmlEncode(total_uds);

        // Same colour formatting as in the observer: the alpha byte is masked off before writing
        // hex.
        int intValue = (ContextCompat.getColor(requireActivity(), R.color.color_importe_pendiente) & 0x00ffffff);
        String text_color_value = "#" + Integer.toHexString(intValue);

        total_bruto = TextUtils.htmlEncode(total_bruto);

        Spanned valor_html;
        if (ScreenTools.getScreenSizeClass(requireActivity()) == 22) {
            valor_html = Html.fromHtml(String.format(getString(R.string.format_documento_tabarticulo_totales_large), total_lineas, total_uds, text_color_value, total_bruto));
        } else {
            valor_html = Html.fromHtml(String.format(getString(R.string.format_documento_tabarticulo_totales), total_lineas, total_uds, text_color_value, total_bruto));
        }
        footerText.setText(valor_html);
    }

    /**
     * Fuerza la recarga de la lista de líneas.
     */
    private void reloadLines() {
        // Shows progress; the observer hides it when the new list is posted. The old list stays on
        // screen until then.
        progressBar.setVisibility(View.VISIBLE);
        //Volvemos a cargar las líneas
        viewModel.startLoading(requireContext());
    }

    /**
     * Invierte el estado seleccionado de la línea situada en la posición indicada,
     * y notifica el cambio al Action Mode.
     *
     * @param position posición de la línea.
     */
    private void selectLine(int position) {
        // Toggles first and then reads the count, so the count already includes this change. The
        // activity receives it under cantidad.
        linesAdapter.toggleSelection(position);
        int count = linesAdapter.getSelectedCount();
        Bundle data = new Bundle();
        data.putString("DOC_ACCION", "actualizar_action_mode");
        data.putInt("cantidad", count);
        sendAction(data);
    }

    /**
     * Limpia el campo de búsqueda y activa el modo de selección.
     */
    public void clearSearch() {
        searchField.getText().clear();
        if (searchField.hasFocus()) {
            searchField.clearFocus();
        }
        // Selection mode is turned on here, so the next tap toggles a line instead of opening it.
        selectionMode = true;
    }

    /**
     * Establece el documento
     *
     * @param document el documento a mostrar en el fragment
     */
    public void setDocument(Document document) {
        // A null document is ignored. Before bindViews has run only the field is replaced, and
        // bindViews later builds the views from it.
        if (document != null) {
            this.document = document;
            if (viewReady) {
                applyStatusColors(document.getStatus());
                if ((settings.isFilterBrand()) || (!settings.getFilterSeason().equals("no_solicitar"))) {
                    // The brand text is refreshed only when the brand filter is on and the
                    // document has a carrier code. A missing code or brand leaves the previous
                    // text.
                    if ((settings.isFilterBrand()) && (document.getCarrierCode() != null)) {
                        database.open();
                        Brand brand = database.findBrand(document.getCarrierCode());
                        database.close();
                        if (brand != null) {
                            brandText.setText(brand.getAlias());
                        }
                    }
                    database.open();
                    if (!settings.getFilterSeason().equals("no_solicitar")) {
                        if (document.getAgentCode() != null) {
                            database.open();
                            Season tseason = database.findSeason(document.getAgentCode());
                            database.close();
                            if (tseason != null) {
                                seasonText.setText(tseason.getAlias());
                            }
                        }

                        // Si filtramos por la temporada actual y no tenemos temporada en el documento, obtenemos la por defecto en configuración:
                        if ((settings.getFilterSeason().equals("actual")) && (document.getAgentCode() == null)) {
                            // Mirrors the actual-mode step in bindViews: the default season is
                            // written to the document, saved and its control locked, only when
                            // that season exists.
                            database.open();
                            final Season tseason = database.findSeason(settings.getDefaultSeason());
                            if (tseason != null) {
                                seasonText.setText(tseason.getAlias());
                                document.setAgentCode(settings.getDefaultSeason());
                                database.updateContext(document);
                                seasonText.setEnabled(false);
                                seasonText.setOnClickListener(null);
                            }
                            database.close();
                        }
                    }
                    database.close();
                }
                // Applies footer visibility again from the lock setting.
                updateFooterAnimation();
            }
        }
    }

    /**
     * Actualizamos la visibilidad del footer en función de si el usuario está autorizado a realizar cambios en el documento.
     */
    public void updateFooterAnimation() {
        // The lock state is read from settings, not from the document. A locked state hides the
        // action footer; otherwise it is shown.
        if (settings.isDocumentLocked()) {
            collapseFooter();
        } else {
            expandFooter();
        }
    }

    /**
     * Deselecciona todas las líneas.
     */
    public void clearSelection() {
        // Clears the adapter's selection and leaves selection mode, so taps open lines again.
        linesAdapter.clearSelection();
        selectionMode = false;
    }

    /**
     * Elimina las líneas seleccionadas.
     */
    public void deleteSelectedLines(boolean confirm) {
        // Keys of this sparse array are adapter positions, and only entries whose value is true
        // count as selected.
        SparseBooleanArray checked = linesAdapter.getSelectedPositions();
        // Line counters (getCount) to delete. Gift lines are added only when not already present,
        // so no counter appears twice.
        List<Integer> selected = new ArrayList<>();
        boolean hasOffers = false;

        database.open();
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                DocumentLine line = linesAdapter.getLine(checked.keyAt(i));
                if (line != null) {
                    selected.add(line.getCount());
                    if (line.getStatus() == 'C') {
                        if ((line.getSummary() != null) && (!line.getSummary().isEmpty())) {
                            List<DocumentLine> idsList = database.listGiftLines(document.getYear(),
                                    document.getNumber(),
                                    document.getSeries(),
                                    document.getType(),
                                    line.getSummary(),
                                    false);
                            for (int j = 0; j < idsList.size(); j++) {
                                DocumentLine item = idsList.get(j);
                                if (!selected.contains(item.getCount())) {
                                    selected.add(item.getCount());
                                    hasOffers = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        // With confirm true and extra offer lines found, nothing is deleted yet; a warning dialog
        // is shown instead. Its listener is the host activity, which must be an ActDocumento for
        // the cast to succeed.
        if ((hasOffers) && (confirm)) {
            // La selección incluye líneas de oferta, mostraremos un diálogo avisando del borrado.
            MessageDialog dialog = MessageDialog.newInstance(getString(R.string.dialog_eliminar_lineas_documento_titulo),
                    getString(R.string.dialog_eliminar_lineas_oferta_documento_mensaje),
                    getString(R.string.boton_si), getString(R.string.boton_no),
                    null, null,
                    "dialog_eliminar_lineas_oferta");
            dialog.setListener((ActDocumento) requireActivity());
            dialog.show(requireActivity().getSupportFragmentManager(), "dialog_eliminar_lineas_oferta");
        } else {
            // Deletes by counter in the order collected: selected lines first, then their gift
            // lines.
            for (int i = 0; i < selected.size(); i++) {
                database.deleteDocumentLine(requireContext(),
                        document.getYear(),
                        document.getNumber(),
                        document.getSeries(),
                        document.getType(),
                        selected.get(i),
                        false);
            }
            // Forzamos la recarga de las líneas.
            reloadLines();
            // Actualizamos los totales.
            updateTotals();
            // Tells the activity to end multi-selection.
            Bundle data = new Bundle();
            data.putString("DOC_ACCION", "documento_articulo_seleccion_multiple");
            data.putBoolean("activar", false);
            sendAction(data);
            // A status of 2 becomes 3 after a change, both in the database and on the document,
            // and the activity is asked to refresh its action bar. applyStatusColors maps 3 to its
            // own colours.
            if (document.getStatus() == 2) {
                database.setDocumentState(document.getYear(), document.getNumber(), document.getSeries(), document.getType(), 3);
                document.setStatus(3);
                Bundle msg = new Bundle();
                msg.putString("DOC_ACCION", "documento_actualizar_actionbar");
                sendAction(msg);
            }
        }
        database.close();
    }

    /**
     * Se invoca tras insertar o actualizar líneas del documento.
     *
     * @param resultCode Resultado del componente que insertó el artículo.
     * @param lineaID    ID de la línea que fue insertada.
     */
    protected void onLinesInserted(int resultCode, int lineaID) {
        LogReporter.logInfo("FrgDocumentoTabArticulos", "insertarLineas - resultCode: " + resultCode + " - lineaID: " + lineaID);
        database.open();
        // Queries with the final flag true. If that finds any lines, the document's
        // insertTemporaryLines runs and scrollPosition becomes the adapter's line count. Example:
        // with 12 lines in the adapter, scrollPosition is 12, so the list ends up at its bottom.
        List<DocumentLine> lines = database.findDocumentLines(document.getYear(), document.getNumber(), document.getSeries(), document.getType(), true);
        if (lines.size() > 0) {
            document.insertTemporaryLines(requireContext());
            if (linesAdapter != null) {
                scrollPosition = linesAdapter.countLines();
            }
        } else if (resultCode == Activity.RESULT_OK) {  // Si la inserción o modificación de la línea tuvo éxito:
            // Rebates and offers are applied only when the document applies retention and complex
            // offers are enabled, and only for a line that is found and whose modality is not X.
            if ((document.appliesRetention(database)) && (settings.isComplexOffers())) {
                final DocumentLine line = database.getRecordWith(document.getYear(),
                        document.getNumber(),
                        document.getSeries(),
                        document.getType(),
                        lineaID,
                        false);
                if ((line != null) && (line.getModality() != 'X')) {
                    document.applyRebate(requireContext(), line.getSubjectId());
                    document.applyOffer(requireContext(), line.getSubjectId());
                }
            }
            // Same status change from 2 to 3 as in deleteSelectedLines, here also saving the
            // record and marking the document invoiced.
            if (document.getStatus() == 2) {
                database.setDocumentState(document.getYear(), document.getNumber(), document.getSeries(), document.getType(), 3);
                document.setStatus(3);
                database.saveRecord(document.getYear(), document.getNumber(), document.getSeries(), document.getType(), true);
                document.setInvoiced(true);
                Bundle data = new Bundle();
                data.putString("DOC_ACCION", "documento_actualizar_actionbar");
                sendAction(data);
            }
        }
        // The reload is asynchronous, so this scroll acts on the current adapter contents; the
        // observer scrolls to scrollPosition again once the new list arrives.
        reloadLines();
        linesList.scrollToPosition(scrollPosition);
        database.deleteAll();
        database.close();
        // Runs after the facade is closed, since updateTotals opens and closes it itself.
        updateTotals();
        // Notificamos la actualización del documento.
        Bundle data = new Bundle();
        data.putString("FRAGMENT", "tab_articulos");
        data.putString("DOC_ACCION", "actualizar_documento");
        // The activity is told that the document changed, after its totals have been saved by
        // updateTotals.
        sendAction(data);
    }

    /**
     * Si el campo de búsqueda tiene el foco, lo limpia y le quita el foco.
     *
     * @return true si el campo de búsqueda no tenía el foco.
     */
    public boolean handleBackPress() {
        // Computed before clearing, because clearFocus changes what hasFocus returns.
        boolean consumed = !searchField.hasFocus();
        if (searchField.hasFocus()) {
            searchField.getText().clear();
            searchField.clearFocus();
        }
        return consumed;
    }

    /**
     * Turns a typed or scanned value into one of two actions: inserting the single matching
     * article, or opening the catalog searched by the value. fromCode marks scanned input, which
     * goes through GS1 and LOT- handling and a barcode lookup; typed input uses a code lookup.
     * Either path falls back to findArticles when nothing was found.
     */
    void searchArticles(String value, boolean fromCode) {
        // A missing brand while the brand filter is on, or a missing season in solicitar mode,
        // stops the search with a message. Missing seasons in actual mode are not checked here.
        if ((settings.isFilterBrand()) && (document.getCarrierCode() == null)) {
            MessageDialogFragment dialogo = MessageDialogFragment.newInstance(getString(R.string.dialog_datos_requeridos_titulo),
                    getString(R.string.dialog_datos_requeridos_mensaje_marca), getString(R.string.boton_aceptar));
            dialogo.show(requireActivity().getSupportFragmentManager(), "dialog_mensaje_falta_marca");
        } else if ((settings.getFilterSeason().equals("solicitar")) && (document.getAgentCode() == null)) {
            MessageDialogFragment dialogo = MessageDialogFragment.newInstance(getString(R.string.dialog_datos_requeridos_titulo),
                    getString(R.string.dialog_datos_requeridos_mensaje_temporada), getString(R.string.boton_aceptar));
            dialogo.show(requireActivity().getSupportFragmentManager(), "dialog_mensaje_falta_temporada");
        } else {

            // Ocultamos el teclado.
            LocaleUtils.hideKeyboard(requireActivity());

            final Bundle data = new Bundle();
            // An empty value skips all queries and opens the catalog with an empty search value.
            if (!value.isEmpty()) {
                // Buscamos artículos con el valor introducido.
                database.open();
                List<Article> result = new ArrayList<>();
                if (fromCode) {
                    String lot = null;
                    // -1 marks that no weight was found. Only other values are sent under
                    // cantidad.
                    float quantity = -1.0f;
                    // GS1 codes are split by BarcodeScanner. The agrupacion part, when present,
                    // replaces value for the lookup, and lote gives the lot.
                    if (BarcodeScanner.isGs1Code(value)) {
                        BaseBundle barcode2 = BarcodeScanner.parseGs1(value);
                        value = barcode2.getString("agrupacion", value);
                        lot = barcode2.getString("lote", null);
                        // Aquí verificamos si el código incluía el peso:
                        int contentsDecimals = barcode2.getInt("peso_neto_kilos_decimal", 0); // Obtener la posición de los decimales.
                        String contents = barcode2.getString("peso_neto_kilos_contenido", null);
                        // A decimal point is put into the weight digits at the given position.
                        // Example: contents 001250 with position 3 becomes 001.250, parsed as
                        // 1.25. A position of 0 means no weight.
                        if ((contents != null) && (contentsDecimals != 0)) {
                            StringBuilder b = new StringBuilder(contents);
                            b.insert(contentsDecimals, '.');
                            quantity = Float.parseFloat(b.toString());
                        } else {
                            quantity = -1.0f;
                        }
                        // Gross weight is read only when net weight gave nothing.
                        if (quantity == -1.0f) {
                            contentsDecimals = barcode2.getInt("peso_bruto_kilos_decimal", 0); // Obtener la posición de los decimales.
                            contents = barcode2.getString("peso_bruto_kilos_contenido", null);
                            if ((contents != null) && (contentsDecimals != 0)) {
                                StringBuilder b = new StringBuilder(contents);
                                b.insert(contentsDecimals, '.');
                                quantity = Float.parseFloat(b.toString());
                            }
                        }
                    } else {
                        // Aquí verificamos si el código es de tipo LOT-:
                        if (value.contains("LOT-")) {
                            // Each LOT- occurrence is removed to get the lot. Each lot row found
                            // for the document's customer adds its article, and the lot is kept
                            // only when at least one row was found. Example: LOT-A17 looks up lot
                            // A17.
                            String lot_temp = value.replace("LOT-", "");
                            List<Lot> data1 = database.listLotArticles(lot_temp, document.getCustomerId());
                            if (data1.size() > 0) {
                                lot = lot_temp;
                            }
                            for (int i = 0; i < data1.size(); i++) {
                                result.add(data1.get(i).loadArticle(database));
                            }
                        }
                    }
                    if (lot != null) {
                        data.putString("lote", lot);
                    }
                    if (quantity != -1.0f) {
                        data.putFloat("cantidad", quantity);
                    }
                    // The barcode lookup runs only when the lot step found nothing, and it uses
                    // the upper-cased value.
                    if (result.size() == 0) {
                        result = database.findArticlesByBarcode(null, document.getCarrierCode(), document.getAgentCode(), value.toUpperCase(), null);
                    }
                } else {
                    result = database.findArticlesByCode(null, document.getCarrierCode(), document.getAgentCode(), value.toUpperCase(), null);
                }
                // Fallback search shared by both paths, run only when the earlier lookup found
                // nothing.
                if (result.size() == 0) {
                    result = database.findArticles(null, document.getCarrierCode(), document.getAgentCode(), value.toUpperCase(), null);
                }
                database.close();
                // Exactly one article is inserted directly; zero or several open the catalog
                // searched by the value. Scanned input also passes the code as codbarras. Any lote
                // and cantidad put earlier stay in the Bundle for either action.
                if (result.size() == 1) {
                    data.putString("DOC_ACCION", "documento_articulo_insertar");
                    data.putInt("articulo", result.get(0).getId());
                    data.putBoolean("solo_stock", false);
                    if (fromCode) {
                        data.putString("codbarras", value);
                    }
                } else {
                    data.putString("DOC_ACCION", "documento_articulo_catalogo");
                    data.putString("accion_buscar", value);
                }
            } else {
                data.putString("DOC_ACCION", "documento_articulo_catalogo");
                data.putString("accion_buscar", value);
            }
            sendAction(data);
            searchField.getText().clear();
        }
    }

    /* ======================== LIFECYCLE ========================= */

    /**
     * Señala la {@link #listener} implementada por la activity del documento.
     *
     * @param context Contexto.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws when the host does not implement the listener, so any activity hosting this
        // fragment must implement it.
        if (context instanceof FragmentInteractionListener) {
            listener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Se utiliza como callback para el resultado devuelto por los diálogos lanzados desde esta clase.
     *
     * @param tag Identificador.
     * @param key Valor de la propiedad clave seleccionada por el usuario.
     * @param msg Valor adicional devuelto por el diálogo.
     */
    protected void onSelectionDialogResult(String tag, String key, final String msg) {
        // Tags match those given to RadioSelectionDialog in onClick, and key is the chosen name. A
        // key with no brand or season found leaves the document and the text unchanged; a match is
        // saved with updateContext and reported to the activity.
        if (tag.equals("dialog_seleccion_marca")) {
            if (document != null) {
                database.open();
                Brand brand = database.findBrand(key);
                if (brand != null) {
                    brandText.setText(brand.getAlias());
                    document.setCarrierCode(key);
                    database.updateContext(document);
                    // Notificamos la actualización del documento.
                    Bundle data = new Bundle();
                    data.putString("FRAGMENT", "tab_articulos");
                    data.putString("DOC_ACCION", "actualizar_documento");
                    sendAction(data);
                }
                database.close();
            }
        } else if (tag.equals("dialog_seleccion_temporada")) {
            if (document != null) {
                database.open();
                final Season season = database.findSeason(key);
                if (season != null) {
                    seasonText.setText(season.getAlias());
                    document.setAgentCode(key);
                    database.updateContext(document);
                    // Notificamos la actualización del documento.
                    Bundle data = new Bundle();
                    data.putString("FRAGMENT", "tab_articulos");
                    data.putString("DOC_ACCION", "actualizar_documento");
                    sendAction(data);
                }
                database.close();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before bindViews, which uses database and settings.
        database = DatabaseFacade.getInstance(requireContext()); // Inicializamos la base de datos.
        settings = AppSettings.getInstance(requireContext());  // Inicializamos los ajustes de la aplicación.

        // Without arguments the document stays null and bindViews observes an empty LiveData, so
        // no lines are shown.
        Bundle arguments = getArguments();
        if (arguments != null) {

            int exercise = arguments.getInt("DOC_EJERCICIO", 0);
            int channel = arguments.getInt("DOC_CANAL", 0);
            // A missing key gives 0, or '*' for the type, and getFor receives those values as they
            // are.
            char type = arguments.getChar("DOC_TIPO", '*');
            int number = arguments.getInt("DOC_NUMERO", 0);

            database.open();
            document = database.getFor(exercise, number, channel, type);
            database.close();
        }
    }

    /**
     * Maps a status from 0 to 4 to a footer background and a filter bar colour. Other values keep
     * the defaults, whose toolbar colour equals that of status 0. Example: status 3 sets the
     * footer and filter bar colours listed for it.
     */
    public void applyStatusColors(int status) {
        int footerBackgroundColor = R.color.colorBackgroundContainer;
        int toolbarItemsColor = R.color.documento_sinenviar_toolbar;
        switch (status) {
            case 0:
                toolbarItemsColor = R.color.documento_sinenviar_toolbar;
                break;
            case 2:
                toolbarItemsColor = R.color.documento_enviado_toolbar;
                footerBackgroundColor = R.color.documento_enviado_background;
                break;
            case 3:
                toolbarItemsColor = R.color.documento_enviado_modificado_toolbar;
                footerBackgroundColor = R.color.documento_enviado_modificado_background;
                break;
            case 4:
                toolbarItemsColor = R.color.documento_enviado_finalizado_toolbar;
                footerBackgroundColor = R.color.documento_enviado_finalizado_background;
                break;
            case 1:
                toolbarItemsColor = R.color.documento_finalizado_toolbar;
                footerBackgroundColor = R.color.documento_finalizado_background;
                break;
        }
        // footerLayout exists only after bindViews, and filterLayout stays null when no filter is
        // configured; both are checked before use.
        if (footerLayout != null) footerLayout.setBackgroundColor(ContextCompat.getColor(requireContext(), footerBackgroundColor));
        if ((settings.isFilterBrand()) || (!settings.getFilterSeason().equals("no_solicitar"))) {
            if (filterLayout != null) filterLayout.setBackgroundColor(ContextCompat.getColor(requireContext(), toolbarItemsColor));
        }
        if (linesList != null) {
            for (int i = 0; i < linesList.getItemDecorationCount(); i++) {
                linesList.smoothScrollToPosition(i);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_documento_tabarticulos, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so no action is sent to an activity this fragment no longer belongs to.
        listener = null;
    }

    /**
     * @param view     View que capturó el evento.
     * @param position posición de la línea pulsada.
     */
    @Override
    public void onItemClick(View view, int position) {
        // Outside selection mode a tap clears the search and asks the activity to edit the line.
        // In selection mode it toggles selection, except for lines whose isPassed is true.
        if (!selectionMode) {
            DocumentLine line = linesAdapter.getLine(position);
            searchField.getText().clear();
            if (searchField.hasFocus()) {
                searchField.clearFocus();
            }
            if (line != null) {
                Bundle data = new Bundle();
                data.putString("DOC_ACCION", "documento_articulo_modificar");
                data.putInt("linea", line.getCount());
                data.putInt("articulo", line.getSubjectId());
                data.putBoolean("solo_stock", false);
                sendAction(data); // Enviamos la acción de visualización de la línea seleccionada.
            }
        } else {
            if (!linesAdapter.getLine(position).isPassed()) {
                selectLine(position);
            }
        }
    }

    /**
     * @param view     View que capturó el evento.
     * @param position Posición de la línea interactuada por el usuario.
     */
    @Override
    public void onItemLongClick(View view, int position) {
        // A long press starts or extends multi-selection while the document is not locked,
        // skipping lines whose isPassed is true. The keyboard is hidden through the activity
        // first. Only the first long press sends the start of multi-selection; later ones just
        // toggle the line.
        if (!settings.isDocumentLocked()) {
            DocumentLine line = linesAdapter.getLine(position);
            if ((line != null) && (!line.isPassed())) {
                Bundle data = new Bundle();
                data.putString("DOC_ACCION", "ocultar_teclado");
                sendAction(data);
                if (!selectionMode) {
                    selectionMode = true;
                    data = new Bundle();
                    data.putString("DOC_ACCION", "documento_articulo_seleccion_multiple");
                    data.putBoolean("activar", true);
                    sendAction(data); // Enviamos la acción de inicio de selección múltiple.
                }
                selectLine(position);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the first visible row so the next posted list scrolls back to it. It is 0 when the
        // list or its layout manager is missing.
        if (linesList != null) {
            final LinearLayoutManager llm = (LinearLayoutManager) linesList.getLayoutManager();
            if (llm != null) {
                scrollPosition = llm.findFirstVisibleItemPosition();
            } else {
                scrollPosition = 0;
            }
        } else {
            scrollPosition = 0;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /* ========================= CLICKS =========================== */

    @Override
    public void onClick(View view) {
        // Any click ends selection mode, and after each branch the search field is cleared and
        // unfocused.
        selectionMode = false;
        int id = view.getId();
        if (id == R.id.btnBuscarArticulo) {
            // The FAB runs a code search on the typed text (fromCode false), or shows a message
            // when catalog access is off.
            if (!settings.isPermAccessCatalog())
                MessageDialogFragment.newInstance(getString(R.string.dialog_sin_permiso_catalogo_titulo),
                        getString(R.string.dialog_sin_permiso_catalogo_mensaje),
                        getString(R.string.boton_aceptar)).show(requireActivity().getSupportFragmentManager(), "dialog_permiso_catalogo");
            else
                searchArticles(searchField.getText().toString(), false);
        } else if (id == R.id.btnInsertarConceptoLibre) {
            Bundle data = new Bundle();
            data.putString("DOC_ACCION", "documento_articulo_libre");
            sendAction(data); // Enviamos la acción de inserción de artículo libre.
        } else if (id == R.id.btnInsertarHistorial) {
            Bundle data = new Bundle();
            data.putString("DOC_ACCION", "documento_articulo_historial");
            // History uses the document's header id as the customer.
            data.putInt("cliente", document.getHeaderId());
            sendAction(data); // Enviamos la acción de insertar desde el historial.
        } else if (id == R.id.btnVerTopVentas) {
            Bundle data = new Bundle();
            data.putString("DOC_ACCION", "documento_articulo_topventas");
            sendAction(data); // Enviamos la acción de ver el top ventas.
        } else if (id == R.id.tvFiltroMarcaDocumentoSeleccion) {
            database.open();
            // Dialog keys are brand names and labels are aliases. The document's carrier code
            // preselects the current choice, and the result comes back through
            // onSelectionDialogResult with this tag.
            List<Brand> data = database.listBrands();
            database.close();
            ArrayList<String> arrayKeys = new ArrayList<>();
            ArrayList<String> arrayValues = new ArrayList<>();
            for (int i = 0; i < data.size(); i++) {
                final Brand brand = data.get(i);
                arrayKeys.add(brand.getName());
                arrayValues.add(brand.getAlias());
            }
            RadioSelectionDialog dialog = RadioSelectionDialog.newInstance("Seleccionar marca",
                    getString(R.string.boton_aceptar),
                    getString(R.string.boton_cancelar),
                    "dialog_seleccion_marca",
                    arrayValues,
                    arrayKeys,
                    document.getCarrierCode(),
                    null);
            dialog.show(requireActivity().getSupportFragmentManager(), "dialog_seleccion_marca");
        } else if (id == R.id.tvFiltroTemporadaDocumentoSeleccion) {
            database.open();
            // Dialog keys are season names and labels are aliases. The document's agent code
            // preselects the current choice.
            final List<Season> seasons = database.listSeasons();
            database.close();
            ArrayList<String> arrayKeys = new ArrayList<>();
            ArrayList<String> arrayValues = new ArrayList<>();
            for (int i = 0; i < seasons.size(); i++) {
                final Season season = seasons.get(i);
                arrayKeys.add(season.getName());
                arrayValues.add(season.getAlias());
            }
            RadioSelectionDialog dialog = RadioSelectionDialog.newInstance("Seleccionar temporada",
                    getString(R.string.boton_aceptar),
                    getString(R.string.boton_cancelar),
                    "dialog_seleccion_temporada",
                    arrayValues,
                    arrayKeys,
                    document.getAgentCode(),
                    null);
            dialog.show(requireActivity().getSupportFragmentManager(), "dialog_seleccion_temporada");
        }
        searchField.getText().clear();
        if (searchField.hasFocus()) {
            searchField.clearFocus();
        }
    }

    /**
     * onItemClick del ListView: enviamos la acción de modificación de la línea pulsada.
     *
     * @param adapterView Vista de la lista que contiene el elemento.
     * @param view        Vista asociada al evento.
     * @param i           Posición del elemento pulsado.
     * @param l           Identificador de línea.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Unlike the RecyclerView tap, this ignores selection mode and expects the clicked item to
        // be a DocumentLine.
        DocumentLine currentLine = (DocumentLine) adapterView.getItemAtPosition(i);
        // Limpiamos el filtro si quedó algo escrito.
        searchField.getText().clear();
        if (searchField.hasFocus()) {
            searchField.clearFocus();
        }
        // Enviamos la acción de modificación de la línea seleccionada.
        Bundle data = new Bundle();
        data.putString("DOC_ACCION", "documento_articulo_modificar");
        data.putInt("linea", currentLine.getCount());
        data.putInt("articulo", currentLine.getSubjectId());
        data.putBoolean("solo_stock", false);
        sendAction(data);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // All view setup happens in bindViews, which also sets viewReady so that setDocument
        // updates the views from then on.
        bindViews(view);
    }
}
