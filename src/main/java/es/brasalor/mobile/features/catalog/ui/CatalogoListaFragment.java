package es.brasalor.mobile.features.catalog.ui;

import app.dialog.OptionListDialog;
import app.dialog.RadioSelectionDialog;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.database.DatabaseFacade;
import app.document.Document;
import es.brasalor.mobile.R;
import app.listener.FragmentInteractionListener;
import app.log.LogReporter;
import app.model.Article;
import app.jobs.Service;
import app.prefs.AppSettings;
import app.util.LocaleUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Paged article catalogue with sort, filters and favourites. It talks to the host through
 * CATALOGO_ACCION bundles and loads pages of PAGE_SIZE rows through ArticlesLoader.
 */
public class CatalogoListaFragment extends Fragment implements ArticleAdapter.OnItemClickListener, ArticleAdapter.OnItemLongClickListener, ArticleAdapter.OnFavoriteClickListener, LoaderManager.LoaderCallbacks<List<Article>> {

    // Constantes

    private static final int PAGE_SIZE = 50; // Número de elementos del catálogo que el loader coge

    public static final int ARTICULOS_LOADER_ID = 7;

    private static final String LOG = "FrgCatalogoLista";

    // Layout

    private TextView sortLabel; // Label para el spinner de ordenación

    /**
     * Static so that the static nested ArticlesLoader can reach it; it is opened and closed around
     * each use.
     */
    private static DatabaseFacade database;
    private View loadingLayout; // Layout que se muestra en ctlg lista cuando se está cargando el catalogo
    private RecyclerView recyclerView; // Lista con los elementos del catalogo
    private ArticleAdapter adapter; // Adaptador de la lista de elementos

    private AppSettings preferences;

    private ImageButton sortDirectionButton; // Icono para cambiar entre ordenación ascendente y descendente
    private ImageButton filterButton; // Botón de la barra superior para abrir el fragment de filtro
    private RelativeLayout endLayout; // Layout de final de catálogo.
    private int filterHeight; // Altura que tiene lytFin en origen (se guarda para restaurar siempre tras animarlo)
    private ProgressBar loadingMoreSpinner; // Spinner que se muestra al llegar abajo del todo al hacer un scroll, mientras se carga la lista
    private ProgressBar loadingSpinner; // Spinner que se muestra en el centro de la lista hasta que la carga se completa.

    // Layout position y localization of list

    private RecyclerView.LayoutManager layoutManager; // Layout de la lista, configurado en relación con su ancho
    private boolean pendingScroll; // Bandera para mantener la en posición del scroll
    private int firstVisiblePosition; // Posición del primer elemento de la lista visible actualmente cuando se hace scroll
    private boolean filterBarOpen; // Flag para almacenar si la barra inferior de la ventana de filtro está visible, se usa para decidir cuándo animarla cuando se hace scroll en la lista
    private RelativeLayout containerLayout; // RelativeLayout que contiene la lista, para poder cambiar su ancho al cambiar de grid a lista y viceversa

    // Search filter

    private Bundle filterArgs; // Argumens a pasar al loader a la hora de filtrar
    private boolean resetOffset; // True si hay que resetear el offset del loader de la lista porque se va a resetear la lista
    private boolean hasMoreItems; // Flag que indica si existen más registros en el catálogo (si la última carga devolvió algún elemento)
    private boolean loadingMore; // Flag para determinar si se está cargando más datos tras un scroll hasta el final del layout
    private boolean needsReload; // Flag para determinar si se debe recargar el loader al volver al fragment

    // Service-related navigation

    private int serviceNumber; // Nº de servicio relacionado con el catálogo

    // References

    private FragmentInteractionListener listener; // Listener de interacción con la actividad host
    private String action; // Acción con la que se ha abierto el catálogo
    private Document document; // Documento para el cual se está creando el catálogo
    private boolean loaderEnabled = true; // Permite ignorar el scroll para no animar la barra de fin de catálogo mientras se recarga la lista
    private boolean dataLoaded;


    /**
     * Disables the sort and filter controls during a full reload and asks the host to lock its bar
     * too.
     */
    private void lockFilterBar() {

        sortLabel.setEnabled(false);
        filterButton.setEnabled(false);
        sortDirectionButton.setEnabled(false);

        Bundle argsActivity = new Bundle();
        argsActivity.putString("CATALOGO_ACCION", "accion_bloquear_barra");
        sendAction(argsActivity);
    }

    private void collapseFilterBar() {

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    endLayout.getLayoutParams().height = 0;
                } else {
                    // The height shrinks linearly; with filterHeight 120, it is 60 at time 0.5.
                    endLayout.getLayoutParams().height = filterHeight - (int) (filterHeight * interpolatedTime);
                    endLayout.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(250);
        endLayout.startAnimation(animation);

        filterBarOpen = false;
    }

    /**
     * Counterpart to lockFilterBar, called from onLoadFinished when a result arrives.
     */
    private void unlockFilterBar() {

        sortLabel.setEnabled(true);
        filterButton.setEnabled(true);
        sortDirectionButton.setEnabled(true);

        Bundle argsActivity = new Bundle();
        argsActivity.putString("CATALOGO_ACCION", "accion_desbloquear_barra");
        sendAction(argsActivity);
    }

    private void expandFilterBar() {

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The height grows linearly; the last frame sets filterHeight exactly, so rounding
                // cannot leave the bar short.
                endLayout.getLayoutParams().height = (interpolatedTime == 1 ? filterHeight : (int) (filterHeight * interpolatedTime));
                endLayout.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(250);
        endLayout.startAnimation(animation);

        filterBarOpen = true;
    }

    /**
     * Actions are dropped while no host is attached; onDetach clears the listener.
     */
    private void sendAction(Bundle bundle) {
        if (listener != null)
            listener.onFragmentInteraction(bundle);
    }

    private void bindViews(
            View layout) {

        // Cargar layout para ordenación y filtrado

        RelativeLayout lytFiltersBar = (RelativeLayout) layout.findViewById(R.id.lytOrdenYFiltro);

        endLayout = (RelativeLayout) layout.findViewById(R.id.lytFinCatalogo);

        // Cargar layout de contenido

        sortLabel = (TextView) layout.findViewById(R.id.tvOrdenarPorSpn);
        loadingMoreSpinner = (ProgressBar) layout.findViewById(R.id.pbCatalogoCargando);
        loadingSpinner = (ProgressBar) layout.findViewById(R.id.pbCatalogoEspere);
        loadingLayout = layout.findViewById(R.id.lytCatalogoCargando);
        recyclerView = (RecyclerView) layout.findViewById(R.id.grdArticulos);
        filterButton = (ImageButton) layout.findViewById(R.id.btnFiltrar);
        ImageButton favoritesButton = (ImageButton) layout.findViewById(R.id.btnFavoritos);

        // Cargar layous de acciones de documento

        RelativeLayout toolbar = (RelativeLayout) layout.findViewById(R.id.lytBarraSuperior);

        // Obtener layout contenedor de la lista

        containerLayout = (RelativeLayout) layout.findViewById(R.id.lytCatalogoContainer);

        // Obtener botón de ascendente/descendente

        sortDirectionButton = (ImageButton) layout.findViewById(R.id.btnAscDesc);

        recyclerView.setVisibility(View.GONE);

        // Pintar flecha para ascendente/descendente en función de la orden actual en los preferences

        if (preferences.getCatalogSort().equals("ASC"))
            sortDirectionButton.setImageDrawable(ContextCompat.getDrawable(requireContext(),R.drawable.ic_action_sort_by_alpha));
        else
            sortDirectionButton.setImageDrawable(ContextCompat.getDrawable(requireContext(),R.drawable.ic_action_sort_by_alpha_rev));

        // Calcular altura del layout del final del listado

        endLayout.post(new Runnable() {
            @Override
            public void run() {

                // Measured after the first layout pass, then collapsed to 0 so the end bar starts
                // hidden. The full height is kept in filterHeight for the expand and collapse
                // animations; until this runs, filterHeight is 0.
                filterHeight = endLayout.getMeasuredHeight();

                endLayout.getLayoutParams().height = 0;
            }
        });

        // Obtener qué tipo de pantalla usamos

        String screen = (String) containerLayout.getTag();

        // Abrir la ventana de filtro

        filterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Bundle argsActivity = new Bundle();

                // The filter screen receives filterArgs itself, not a copy, so the action key is
                // stored in filterArgs and later reaches the loader with the rest of the filters.
                if(filterArgs != null)
                    argsActivity = filterArgs;

                argsActivity.putString("CATALOGO_ACCION", "accion_mostrar_filtro");

                sendAction(argsActivity);
            }

        });

        // Mostrar favoritos cuando se hace click sobre el botón de favoritos

        favoritesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                    Bundle argsActivity = new Bundle();
                    argsActivity.putString("CATALOGO_ACCION", "accion_favoritos");

                    sendAction(argsActivity);

            }

        });

        // Listener para cambiar de posición descendente a ascendente

        sortDirectionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (preferences.getCatalogSort().equals("ASC")) {
                    sortDirectionButton.setImageDrawable(ContextCompat.getDrawable(requireContext(),R
                            .drawable.ic_action_sort_by_alpha_rev));

                    preferences.setCatalogSort("DESC");
                    // The new direction goes into filterArgs, which onCreateLoader reads before falling back to
                    // the stored preference.
                    filterArgs.putString("list_sentido","DESC");

                } else {
                    sortDirectionButton.setImageDrawable(ContextCompat.getDrawable(requireContext(),R
                            .drawable.ic_action_sort_by_alpha));

                    preferences.setCatalogSort("ASC");
                    filterArgs.putString("list_sentido","ASC");
                }

                preferences.resetPreferences();
                recyclerView.scrollToPosition(0);

                // Marks the reload as a replacement from the top. hasMoreItems is set again so
                // that paging works after a list that had reached its end.
                resetOffset = true;
                hasMoreItems = true;
                needsReload = true;

                // Reiniciar loader con la nueva sentido

                reloadData(true);

            }

        });

        // Definir número de columnas del grid según el modo de visualización y el tipo de pantalla

        int span = 1;
        // The container tag must be a string; it is compared with the screen-type resources, and
        // any other tag gets the smallest span of each mode. Columns per mode are: list 1 or 2;
        // grid2 1, 2 or 4; grid4 2, 3, 4 or 6. An unknown mode is treated as grid4.
        switch (preferences.getCatalogLayout()) {

            case "list":
                if (screen.equals(getString(R.string.TAG_PANTALLA_GRA)))
                    span = 2;
                else if (screen.equals(getString(R.string.TAG_PANTALLA_GRA_LANDSCAPE)))
                    span = 2;
                else if (screen.equals(getString(R.string.TAG_PANTALLA_PEQ_LANDSCAPE)))
                    span = 2;
                else
                    span = 1;
                break;

            case "grid2":
                if (screen.equals(getString(R.string.TAG_PANTALLA_GRA)))
                    span = 2;
                else if (screen.equals(getString(R.string.TAG_PANTALLA_GRA_LANDSCAPE)))
                    span = 4;
                else if (screen.equals(getString(R.string.TAG_PANTALLA_PEQ_LANDSCAPE)))
                    span = 2;
                else
                    span = 1;
                break;

            case "grid4":
            default:
                if (screen.equals(getString(R.string.TAG_PANTALLA_GRA)))
                    span = 4;
                else if (screen.equals(getString(R.string.TAG_PANTALLA_GRA_LANDSCAPE)))
                    span = 6;
                else if (screen.equals(getString(R.string.TAG_PANTALLA_PEQ_LANDSCAPE)))
                    span = 3;
                else
                    span = 2;
                break;
        }

        // Plain list rows and grids wider than two columns use fixed-height item layouts, so they
        // get a GridLayoutManager with fixed size. Grids of one or two columns use item layouts of
        // varying height in a staggered grid.
        if (preferences.getCatalogLayout().equals("list") || span > 2) {
            // Escoger un LayoutManager u otro en función de si se ha especificado altura fija en los layout de elementos del grid

            layoutManager = new GridLayoutManager(requireActivity(), span, GridLayoutManager.VERTICAL, false);

            recyclerView.setHasFixedSize(true);
        } else {
            layoutManager = new StaggeredGridLayoutManager(span, StaggeredGridLayoutManager.VERTICAL);

            recyclerView.setHasFixedSize(false);
        }

        // Por defecto, sentido del layout vertical

        recyclerView.setLayoutManager(layoutManager);

        // Configurar y adjuntar el adaptador

        switch (preferences.getCatalogLayout()) {

            case "list":
                adapter = new ArticleAdapter(requireActivity(), new ArrayList<Article>(), R.layout.listitem_catalogo);
                break;

            case "grid2":
                if (span > 2)
                    adapter = new ArticleAdapter(requireActivity(), new ArrayList<Article>(), R.layout.griditem_catalogo_c2_fixedheight);
                else
                    adapter = new ArticleAdapter(requireActivity(), new ArrayList<Article>(), R.layout.griditem_catalogo_c2);
                break;

            case "grid4":
            default:
                if (span > 2)
                    adapter = new ArticleAdapter(requireActivity(), new ArrayList<Article>(), R.layout.griditem_catalogo_c4_fixedheight);
                else
                    adapter = new ArticleAdapter(requireActivity(), new ArrayList<Article>(), R.layout.griditem_catalogo_c4);
                break;
        }

        adapter.setOnItemClickListener(this);
        adapter.setOnItemLongClickListener(this);
        adapter.setOnFavoriteClickListener(this);

        recyclerView.setAdapter(adapter);

        // Listener del recyclerview para la paginación

        recyclerView.addOnScrollListener(createScrollListener());

        // Configuración de la toolbar

        if (action != null && (action.equals("accion_insertar_linea_doc") || action.equals("accion_insertar_linea_serv"))) {

            // Obtener título del documento


            database.open();

            // state stays 0 when no document or service is found, which gives the default bar
            // colour. States outside 0–4 leave the colours unchanged.
            Document doc = null;
            Service serv = null;
            int state = 0;

            if (action.equals("accion_insertar_linea_doc")) {

                doc = document;

                if (doc != null) {

                    state = doc.getStatus();

                    if (toolbar != null) {

                        // Variables para datos de la cabecera del documento

                        TextView leftText, rightText;

                        // Cargar los componentes

                        leftText = (TextView) toolbar.findViewById(R.id.tvBarraTextoIzquierda);
                        rightText = (TextView) toolbar.findViewById(R.id.tvBarraTextoDerecha);

                        leftText.setText(getString(R.string.subtitle_activity_act_catalogo));
                        rightText.setText(document.getFormattedCode());

                        toolbar.setVisibility(View.VISIBLE);
                    }
                }
            } else {

                // The service is looked up by serviceNumber, taken from the arguments.
                serv = database.getLimit(serviceNumber);

                if (serv != null) {

                    // Para servicios no se visualiza la barra superior

                    toolbar.setVisibility(View.GONE);
                    state = serv.getStatus();
                }
            }

            // Cambiar color de acuerdo con el estado
            switch (state) {

                case 0:
                    lytFiltersBar.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.primary_actionbar_background));

                    if (toolbar != null)
                        toolbar.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.primary_actionbar_background));

                    break;
                case 1:
                    lytFiltersBar.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.documento_finalizado_toolbar));

                    if (toolbar != null)
                        toolbar.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.documento_finalizado_toolbar));
                    break;
                case 2:
                    lytFiltersBar.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.documento_enviado_toolbar));

                    if (toolbar != null)
                        toolbar.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.documento_enviado_toolbar));
                    break;
                case 3:
                    lytFiltersBar.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.documento_enviado_modificado_toolbar));

                    if (toolbar != null)
                        toolbar.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.documento_enviado_modificado_toolbar));
                    break;
                case 4:
                    lytFiltersBar.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.documento_enviado_finalizado_toolbar));

                    if (toolbar != null)
                        toolbar.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.documento_enviado_finalizado_toolbar));
                    break;
            }

            // Filtrar por los filtros por defeto del cliente del documento si se ha indicado en la configuración

            if (preferences.isFilterBrand() || !preferences.getFilterSeason().equals("no_solicitar")) {
                // Default filters come from the document only when the settings ask for them.
                if (filterArgs == null) {
                    filterArgs = new Bundle();
                    filterArgs.putInt("list_elementos_inicio", 0);
                    filterArgs.putString("filtro_buscar", null);
                }

                if (preferences.isFilterBrand()) {
                    String brandCode = (document != null ? document.getCarrierCode() : null);
                    if (brandCode != null) {
                        filterArgs.putString("filtro_marca", brandCode);
                        // A brand default also clears any family filter.
                        filterArgs.putString("filtro_familia", null);
                    }
                }

                if (!preferences.getFilterSeason().equals("no_solicitar")) {
                    String seasonCode = (document != null ? document.getAgentCode() : null);
                    if (seasonCode != null)
                        filterArgs.putString("filtro_temporada", seasonCode);
                }
            }

            database.close();
        } else if (action != null) {

            // Otras acciones no muestran la barra superior

            if (toolbar != null)
                toolbar.setVisibility(View.GONE);
        }

        // Menú del spinner

        sortLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String[] opciones = getResources().getStringArray(R
                        .array.orden_catalogo);
                String[] valores = getResources().getStringArray(R
                        .array.orden_catalogo_valores);

                ArrayList<String> opcionesArray = new ArrayList<>(Arrays.asList(opciones));
                ArrayList<String> valoresArray = new ArrayList<>(Arrays.asList(valores));

                String selectedValue = preferences.getCatalogOrder();

                RadioSelectionDialog dialog = RadioSelectionDialog.newInstance(getString(R.string.label_orden_elementos),null,null,"dialog_orden_catalogo",opcionesArray,valoresArray,selectedValue,null);

                dialog.show(getParentFragmentManager(),"dialog_orden_catalogo");

            }

        });

        // Seleccionar el spinner correctamente que tengamos actualmente

        switch (preferences.getCatalogOrder()) {

            // An order value not listed here leaves the label text from the layout.
            case "codigo":
                sortLabel.setText(getString(R.string.valor_orden_codigo));
                break;

            case "nombre":
                sortLabel.setText(getString(R.string.valor_orden_nombre));
                break;

            case "precio":
                sortLabel.setText(getString(R.string.valor_orden_precio));
                break;
        }

    }

    // Listener del recyclerview para la paginación y la barra de fin de catálogo

    private RecyclerView.OnScrollListener createScrollListener() {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                super.onScrollStateChanged(view, newState);

                LocaleUtils.hideKeyboard(requireActivity());
            }

            // Scrolling down is detected by the first visible position growing. The same
            // end-of-list check drives both paging and the end bar. A -1 from a list with nothing
            // visible is stored as 0, so the next direction comparison starts from the top.
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);

                int firstVisible;

                // Obtener la primera posición visible tanto en un grid como en un staggered grid (pueden tener distinto numero de elementos por columna)

                if (layoutManager instanceof GridLayoutManager)
                    firstVisible = ((GridLayoutManager) layoutManager).findFirstVisibleItemPosition();
                else {
                    // In a staggered grid the first span is used; if that lookup gives a negative
                    // position, the second lookup below is used instead.
                    firstVisible = ((StaggeredGridLayoutManager) layoutManager).findFirstVisibleItemPositions(null)[0];

                    if (firstVisible < 0)
                        firstVisible = ((StaggeredGridLayoutManager) layoutManager).findFirstCompletelyVisibleItemPositions(null)[0];
                }

                // Detectar si hemos alcanzado el final de la lista

                boolean arrivedToEnd = (layoutManager.getChildCount() + firstVisible >= layoutManager.getItemCount());

                // Abrir la ventana de filtro al llegar al final si no hay más elementos en el catálogo
                // Cerrar la ventana de filtro si se hace scroll hacia arriba

                if (loaderEnabled) {
                    // The end bar opens only while loaderEnabled is on, at the end of the list,
                    // with no page loading, no pages left and the bar still closed. reloadData and
                    // switchLayoutMode turn loaderEnabled off, and onLoadFinished turns it back on.
                    if (firstVisible > firstVisiblePosition && arrivedToEnd && !loadingMore && !hasMoreItems && !filterBarOpen)
                        expandFilterBar();

                    if (firstVisible < firstVisiblePosition && filterBarOpen)
                        collapseFilterBar();
                }

                // Nueva carga si se llega al final de la lista (si no se está cargando ya)

                if (arrivedToEnd && !loadingMore && hasMoreItems) {

                    // Avanzar el offset

                    filterArgs.putInt("list_elementos_inicio", filterArgs.getInt("list_elementos_inicio", 0) + PAGE_SIZE);

                    // Mostrar el loader del footer de la lista

                    loadingMoreSpinner.setVisibility(View.VISIBLE);

                    // Cargar siguiente página

                    reloadData(false);

                    // Set after the request so that further scroll callbacks do not ask for the
                    // same page again; onLoadFinished sets it back to false. Before the request, the start
                    // moves one page at a time (0, 50, 100…) and reaches the loader through
                    // filterArgs.
                    loadingMore = true;
                }

                // Guardar las posiciones para la animación de mostrar/ocultar la barra (detección del sentido del scroll)

                firstVisiblePosition = firstVisible;

                // Corregir la posición si no hay ningún elemento visible

                if (firstVisiblePosition == -1)
                    firstVisiblePosition = 0;
            }

        };
    }

    // Establecer si el loader comienza a cargar o deja de cargar los elementos

    private void setLoadingState(
            boolean loading) {
        loadingSpinner.setVisibility(loading ? View.VISIBLE : View.GONE);
        loadingLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(loading ? View.GONE : View.VISIBLE);
    }


    /**
     * A search restarts from the first row and replaces the list without the full-screen loading
     * view. This method always returns false.
     */
    public boolean onSearchSubmit(
            String query) {
        try {

            filterArgs.putString("filtro_buscar", query);
            filterArgs.putInt("list_elementos_inicio", 0);

            resetOffset = true;

            reloadData(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }


    /**
     * Builds an ArticlesLoader from the filter bundle, marking the data as not loaded until onLoadFinished or
     * onLoaderReset runs. Each missing value falls back to a default: rate 1, the default warehouse, the
     * stored order and direction. Null args give those defaults with only the first page.
     */
    @Override
    public Loader<List<Article>> onCreateLoader(
            int id, Bundle args) {

        // Cargar los datos en la lista

        dataLoaded = false;

        if (args != null) {

            // Pasar parámetros de filtrado en función del bundle actual

            String family = args.getString("filtro_familia", null);
            String brand = args.getString("filtro_marca", null);
            String season = args.getString("filtro_temporada", null);
            boolean stock = args.getBoolean("filtro_solo_stock", false);
            boolean favorites = args.getBoolean("filtro_favoritos", false);
            String search = args.getString("filtro_buscar", null);
            int customer = args.getInt("filtro_precio_cliente", 0);
            int rate = args.getInt("filtro_tarifa", 1);
            int warehouse = args.getInt("filtro_almacen", preferences.getDefaultWarehouse());
            int offset = args.getInt("list_elementos_inicio", 0);
            // list_orden is put only when restoring state. When it is absent or null, the order
            // chosen in the sort dialog is taken from the preferences.
            String order = args.getString("list_orden", preferences.getCatalogOrder());
            String sort = args.getString("list_sentido", preferences.getCatalogSort());

            // Si se debe resetear el offset sin resetear la lista (scroll) el limit aumenta

            int limit;

            // A reset with a non-zero start reloads every page seen so far in one query. With
            // start 100 and PAGE_SIZE 50, the query runs from 0 with limit 150, so the rows up to
            // the saved scroll position are back in the list. A start of 0, or a plain page load,
            // asks for exactly PAGE_SIZE rows from the start.
            if (resetOffset && offset > 0) {

                limit = offset + PAGE_SIZE;
                offset = 0;

            } else
                limit = PAGE_SIZE;

            return new ArticlesLoader(requireActivity(), warehouse, rate, family, brand, season, stock, favorites, document, offset, limit, search, order, sort, customer);

            // Cuando no se han definido filtros, se usan los valores

            // por defecto

        } else {

            return new ArticlesLoader(requireActivity(), preferences.getDefaultWarehouse(), 1, null, null, null, false, false, document, 0, PAGE_SIZE, null, preferences.getCatalogOrder(), preferences.getCatalogSort(), 0);
        }
    }

    /**
     * Each text change runs the same query as a submit.
     */
    public boolean onSearchTextChange(
            String newText) {
        return this.onSearchSubmit(newText);
    }


    /**
     * The host context must implement FragmentInteractionListener; attaching to any other context
     * throws.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        if (context instanceof FragmentInteractionListener) {
            listener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Rereads whether the article is a favourite and redraws that row.
     */
    public void updateArticleItem(
            int itemIndex) {

        Article item = adapter.getArticle(itemIndex);
        boolean isFavourite;

        database.open();
        isFavourite = database.isFavorite(item.getId());
        database.close();

        adapter.setFavorite(itemIndex, isFavourite);
        adapter.notifyItemChanged(itemIndex);
    }


    /**
     * Turns off end-bar animation, stops the current loader if there is one, and drops a pending
     * reload, so that onResume only restarts the loader.
     */
    void stopLoader() {
        disableLoader();

        Loader<List<Article>> loader = LoaderManager.getInstance(this).getLoader(ARTICULOS_LOADER_ID);

        if (loader != null)
            loader.stopLoading();

        needsReload = false;
    }


    /**
     * Only the sort dialog is handled. The chosen order is kept in preferences, where onCreateLoader reads it;
     * an unknown value still reloads with the current order.
     */
    protected void onDialogResult(String dialogType,
                                  String value, String extra) {

        // Se comprueba que sea el dialog de selección de orden de catálogo

        if(dialogType.equals("dialog_orden_catalogo")) {

            switch (value) {
                case "codigo":
                    sortLabel.setText(getString(R.string.valor_orden_codigo));
                    preferences.setCatalogOrder("codigo");
                    break;

                case "nombre":
                    sortLabel.setText(getString(R.string.valor_orden_nombre));
                    preferences.setCatalogOrder("nombre");
                    break;

                case "precio":
                    sortLabel.setText(getString(R.string.valor_orden_precio));
                    preferences.setCatalogOrder("precio");
                    break;
            }

            recyclerView.scrollToPosition(0);
            preferences.resetPreferences();
            hasMoreItems = true;
            needsReload = true;
            resetOffset = true;

            reloadData(true);

        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cargar Singleton de la BD

        database = DatabaseFacade.getInstance(requireContext());

        preferences = AppSettings.getInstance(requireContext());
    }

    /**
     * Cycles the display mode list → grid4 → grid2 → list. Each case computes the span for the
     * mode being switched to, with the same table that bindViews uses for that mode.
     */
    public void switchLayoutMode() {

        // Desactivar el loader

        disableLoader();

        // Scroll events from the swap no longer move the end bar until the new data arrives.
        String screen = (String) containerLayout.getTag();

        // Configurar nuevo número de columnas y su orden de disposición en función del modo actual

        int span = 1;
        switch (preferences.getCatalogLayout()) {

            case "list":
                if (screen.equals(getString(R.string.TAG_PANTALLA_GRA)))
                    span = 4;
                else if (screen.equals(getString(R.string.TAG_PANTALLA_GRA_LANDSCAPE)))
                    span = 6;
                else if (screen.equals(getString(R.string.TAG_PANTALLA_PEQ_LANDSCAPE)))
                    span = 3;
                else
                    span = 2;

                if (span > 2)
                    adapter = new ArticleAdapter(requireActivity(), new ArrayList<>(), R.layout.griditem_catalogo_c4_fixedheight);
                else
                    adapter = new ArticleAdapter(requireActivity(), new ArrayList<>(), R.layout.griditem_catalogo_c4);

                preferences.setCatalogLayout("grid4");
                break;

            case "grid2":
                if (screen.equals(getString(R.string.TAG_PANTALLA_GRA)))
                    span = 2;
                else if (screen.equals(getString(R.string.TAG_PANTALLA_GRA_LANDSCAPE)))
                    span = 2;
                else if (screen.equals(getString(R.string.TAG_PANTALLA_PEQ_LANDSCAPE)))
                    span = 2;
                else
                    span = 1;

                adapter = new ArticleAdapter(requireActivity(), new ArrayList<>(), R.layout.listitem_catalogo);
                preferences.setCatalogLayout("list");
                break;

            case "grid4":
            default:
                if (screen.equals(getString(R.string.TAG_PANTALLA_GRA)))
                    span = 2;
                else if (screen.equals(getString(R.string.TAG_PANTALLA_GRA_LANDSCAPE)))
                    span = 4;
                else if (screen.equals(getString(R.string.TAG_PANTALLA_PEQ_LANDSCAPE)))
                    span = 2;
                else
                    span = 1;

                if (span > 2)
                    adapter = new ArticleAdapter(requireActivity(), new ArrayList<>(), R.layout.griditem_catalogo_c2_fixedheight);
                else
                    adapter = new ArticleAdapter(requireActivity(), new ArrayList<>(), R.layout.griditem_catalogo_c2);

                preferences.setCatalogLayout("grid2");
                break;
        }

        preferences.resetPreferences();

        if (preferences.getCatalogLayout().equals("list") || span > 2) {
            // Escoger un LayoutManager u otro en función de si se ha especificado altura fija en los layout de elementos del grid

            layoutManager = new GridLayoutManager(requireActivity(), span, GridLayoutManager.VERTICAL, false);

            recyclerView.setHasFixedSize(true);
        } else {
            layoutManager = new StaggeredGridLayoutManager(span, StaggeredGridLayoutManager.VERTICAL);

            recyclerView.setHasFixedSize(false);
        }

        adapter.setOnItemClickListener(this);
        adapter.setOnItemLongClickListener(this);
        adapter.setOnFavoriteClickListener(this);

        // The new adapter starts empty, so loading restarts from the first page.
        filterArgs.putInt("list_elementos_inicio", 0);

        // Animar el cambio del ancho en la lista que alberga la vista del catálogo
        // Realizar la animación en varios pasos:

        // 1. Conseguir el ancho actual de la lista y crear una animación

        // para reducir su ancho a cero

        final int width = containerLayout.getMeasuredWidth();

        // 2. Crear una animación para restaurar el ancho del layout

        Animation growAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Grows back to the width taken before the shrink, ending at MATCH_PARENT.
                containerLayout.getLayoutParams().width = (interpolatedTime == 1 ? RelativeLayout.LayoutParams.MATCH_PARENT : (int)(width * interpolatedTime));
                containerLayout.requestLayout();

                // Data is requested only once the list is back at full width.
                if (interpolatedTime == 1)
                    reloadData(true);
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        growAnimation.setDuration(250);

        // 1. Reducir el ancho de la lista a cero con animación, y cargar

            // el adaptador y el layout manager

        Animation shrinkAnimation = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The adapter and layout manager are swapped only when the list has zero width, so
                // the change is hidden; then the grow animation starts.
                if (interpolatedTime == 1) {

                    recyclerView.setAdapter(adapter);

                    recyclerView.setLayoutManager(layoutManager);

                    loadingSpinner.setVisibility(View.VISIBLE);

                    // Lanzar la animación en de cambio de ancho del layout

                    containerLayout.startAnimation(growAnimation);
                }
                else {
                    containerLayout.getLayoutParams().width = width - (int)(width * interpolatedTime);
                    containerLayout.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        shrinkAnimation.setDuration(250);

        // Iniciar animación
        containerLayout.startAnimation(shrinkAnimation);
    }


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        LogReporter.logInfo(LOG, "onCreateView");

        return inflater.inflate(R.layout.fragment_catalogo_lista, container, false);
    }

    public String getSearchFilter() {

        if(filterArgs.getString("filtro_buscar")!=null)

            return filterArgs.getString("filtro_buscar");

        return null;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public boolean isDataLoaded() {
        return dataLoaded;
    }

    // Funcionalidad para los ItemClickListeners de ambos tipos de RecyclerView

    @Override
    public void onItemClick(View view, int position) {
        Article article = adapter.getArticle(position);

        if (article != null) {
            Bundle arguments = new Bundle();

            // Indicar acción

            arguments.putString("CATALOGO_ACCION", "accion_ver_articulo");

            // Enviar datos del artículo seleccionado

            arguments.putInt("catalogo_articulo", article.getId());
            // Passes the same rate, stock and warehouse defaults the loader uses, so the article
            // view matches the list.
            arguments.putInt("catalogo_tarifa", filterArgs.getInt("filtro_tarifa", 1));
            arguments.putBoolean("filtro_solo_stock", filterArgs.getBoolean("filtro_solo_stock", false));
            arguments.putInt("filtro_almacen", filterArgs.getInt("filtro_almacen", preferences.getDefaultWarehouse()));
            arguments.putInt("posAdapt", position);

            database.open();

            if (!article.getEanCode().isEmpty())
                database.saveSearch(article.getEanCode(), article.getId());

            database.saveSearch(article.getName(), article.getId());
            database.close();

            // Escribir acción y datos a enviar a la actividad padre

            sendAction(arguments);
        }
    }


    /**
     * Handles each finished load. An empty page ends paging: hasMoreItems becomes false, no more
     * pages are asked for on scroll, and only then can the end-of-catalogue bar open. A failed
     * query in ArticlesLoader returns an empty list and so also ends paging.
     */
    @Override
    public void onLoadFinished(
            Loader<List<Article>> loader, List<Article> data) {

        // Only when no adapter was built in bindViews; the first result then becomes the adapter's
        // list.
        if (adapter == null) {

            switch (preferences.getCatalogLayout()) {

                case "list":
                    adapter = new ArticleAdapter(requireActivity(), data, R.layout.listitem_catalogo);
                    break;

                case "grid2":
                    adapter = new ArticleAdapter(requireActivity(), data, R.layout.griditem_catalogo_c2);
                    break;

                case "grid4":
                    adapter = new ArticleAdapter(requireActivity(), data, R.layout.griditem_catalogo_c4);
                    break;
            }

            adapter.setOnItemClickListener(this);
            adapter.setOnItemLongClickListener(this);
            adapter.setOnFavoriteClickListener(this);

            recyclerView.setAdapter(adapter);
        }
        else {

            // resetOffset marks a result that replaces the list (new filter, search, sort or
            // return to the fragment); any other result is appended. The flag is cleared only
            // here, so it stays set until a replacing result arrives.
            if (resetOffset) {
                adapter.setArticles(data);
                adapter.notifyDataSetChanged();

                resetOffset = false;
            } else {
                adapter.addArticles(data);
                // list_elementos_inicio still holds the start of the page just requested, which is
                // the index where the appended rows begin.
                int offset = filterArgs.getInt("list_elementos_inicio", 0);

                adapter.notifyItemRangeInserted(offset, data.size());
            }
        }

        // Mostrar/ocultar label del "lista sin elementos" en función de si

        // aún quedan más elementos sin obtener y se está cargando ya la lista

        if (adapter.getItemCount() == 0) {
            if (requireActivity() != null)
                requireActivity().findViewById(R.id.tvListSinElementos).setVisibility(View.VISIBLE);
        }
        else {
            if (requireActivity() != null)
                requireActivity().findViewById(R.id.tvListSinElementos).setVisibility(View.INVISIBLE);

            // Restaurar la posición del scroll si se ve que viene de haberse movido antes

            if (pendingScroll) {
                // Restores the position saved in onPause once the replacing result after onResume arrives;
                // this happens once per return.
                firstVisiblePosition = preferences.getCatalogScroll();

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisiblePosition);
                    LogReporter.logInfo(LOG, "SCROLL TO POSITION: " + firstVisiblePosition);
                }

                pendingScroll = false;
            }
        }

        // Si no se ha obtenido ningún artículo, no hay más artículos para más cargas

        hasMoreItems = (data.size() > 0);

        // Ya no se cargan más datos tras el scroll

        loadingMore = false;

        // Ocultar loader de la lista

        loadingMoreSpinner.setVisibility(View.GONE);

        // Desactivar el loader general (pantalla en blanco de cargando)

        setLoadingState(false);

        unlockFilterBar();

        // Obtener los flags de los filtros extra para pintarlos si

        // se ha aplicado alguno

        String family = filterArgs.getString("filtro_familia", null);
        String brand = filterArgs.getString("filtro_marca", null);
        String season = filterArgs.getString("filtro_temporada", null);
        boolean filterStock = filterArgs.getBoolean("filtro_solo_stock", false);
        int customer = filterArgs.getInt("filtro_precio_cliente", 0);
        // With a document, the default warehouse is document.getCustomerId(), so the filter icon
        // is tinted for the warehouse only when the chosen one differs from that.
        int defaultWarehouse = (document != null ? document.getCustomerId() : preferences.getDefaultWarehouse());
        int warehouse = filterArgs.getInt("filtro_almacen", defaultWarehouse);

        ImageView filterButton = (ImageButton) requireActivity().findViewById(R.id.btnFiltrar);

        // The filter icon is tinted for any family, brand, season or stock filter. A customer
        // price filter counts only outside document and service line insertion.
        if (family != null || brand != null || season != null || filterStock)
            filterButton.setColorFilter(ContextCompat.getColor(requireContext(), R.color.toolbar_icon_selected), PorterDuff.Mode.MULTIPLY);
        else {
            if (customer != 0 && action != null && !action.equals("accion_insertar_linea_doc") && !action.equals("accion_insertar_linea_serv")) {
                filterButton.setColorFilter(ContextCompat.getColor(requireContext(), R.color.toolbar_icon_selected), PorterDuff.Mode.MULTIPLY);
            } else {
                if (warehouse == defaultWarehouse)
                    filterButton.clearColorFilter();
                else
                    filterButton.setColorFilter(ContextCompat.getColor(requireContext(), R.color.toolbar_icon_selected), PorterDuff.Mode.MULTIPLY);
            }
        }

        ImageView button = (ImageButton) requireActivity().findViewById(R.id.btnFavoritos);

        if (filterArgs.getBoolean("filtro_favoritos", false))
            button.setColorFilter(ContextCompat.getColor(requireContext(), R.color.toolbar_icon_selected), PorterDuff.Mode.MULTIPLY);
        else
            button.clearColorFilter();

        // Habilitar el loader de nuevo

        enableLoader();

        LoaderManager.getInstance(this).destroyLoader(ARTICULOS_LOADER_ID);

        dataLoaded = true;
    }


    @Override
    public void onItemLongClick(
            View view, final int position) {

        // Obtener los datos del artículo y generar
        // menú contextual con acciones disponibles

        final Article article = adapter.getArticle(position);

        if (article != null) {

            String itemText;
            if (article.isFavorite())
                itemText = getString(R.string.menu_articulo_favorito_desmarcar);
            else
                itemText = getString(R.string.menu_articulo_favorito_marcar);

            OptionListDialog dialog = OptionListDialog.newInstance(article.getName(), "dialog_menu_articulo", new String[]{itemText}, null);

            dialog.setListener(new OptionListDialog.OptionListener() {
                @Override
                public void onOptionSelected(String dialogTag, int optionPosition, String optionTag, String extra1, String extra2) {
                    // There is only one option. The favourite state is toggled in the database and
                    // the new state shown in the toast. With the favourites-only filter, an
                    // article that is no longer a favourite is removed from the list.
                    if (optionPosition == 0) {
                        database.open();

                        boolean isFavorite = database.toggleFavorite(article.getId());

                        database.close();

                        if (isFavorite)
                            Toast.makeText(requireContext(), getString(R.string.info_articulo_favorito_marcar), Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(requireContext(), getString(R.string.info_articulo_favorito_desmarcar), Toast.LENGTH_SHORT).show();

                        // Actualizar interfaz si el artículo aparece marcado

                        adapter.setFavorite(position, isFavorite);

                        // Caso especial: solo mostrar favoritos y se marca este en false en el filtro actual

                        if (filterArgs.getBoolean("filtro_favoritos") && !isFavorite)
                            adapter.removeArticle(position);

                        adapter.notifyItemChanged(position);
                    }
                }
            });

            dialog.show(requireActivity().getSupportFragmentManager(), "dialog_menu_articulo");
        }
    }


    void reloadData(
            boolean showLoading) {

        // Turned off before restarting so that scroll events during the reload do not animate the
        // end bar; onLoadFinished turns it on again.
        disableLoader();

        // ARTICULOS_LOADER_ID is the id that onResume and stopLoader look up.
        LoaderManager.getInstance(this).restartLoader(ARTICULOS_LOADER_ID, filterArgs, this);

        // Only full reloads hide the list behind the loading layout and lock the sort and filter
        // controls. Page loads and searches keep the list visible.
        if (showLoading) {
            setLoadingState(true);

            lockFilterBar();
        }

        // This call satisfies any pending reload request, so the next onResume does not reload again.
        needsReload = false;
    }

    /**
     * filterArgs becomes the given bundle itself, not a copy. Without forceNotOpen, only
     * needsReload is set and the reload waits for the next onResume; with it, the list goes back to the
     * top and reloads at once.
     */
    public void setFilterBundle(
            Bundle filterBundle,
            boolean forceNotOpen) {
        LogReporter.logInfo(LOG, "setBundleFragment");

        filterArgs = filterBundle;

        needsReload = true;

        if (forceNotOpen) {
            resetOffset = true;
            recyclerView.scrollToPosition(0);

            reloadData(true);
        }
    }

    // Para activar la animación de la barra de fin de catálogo tras el scroll

    public void enableLoader() {
        loaderEnabled = true;
    }

    @Override
    public void onFavoriteClick(
            View view, final int position) {

        // Cambiar el estado de favorito del artículo

        final Article article = adapter.getArticle(position);

        database.open();

        // The state is toggled by the click. In favourites-only mode, an article that is no longer
        // a favourite is removed instead of redrawn.
        boolean isFavorite = database.toggleFavorite(article.getId());

        database.close();

        article.setFavorite(isFavorite);

        if (isFavorite)
            Toast.makeText(requireContext(), getString(R.string.info_articulo_favorito_marcar), Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(requireContext(), getString(R.string.info_articulo_favorito_desmarcar), Toast.LENGTH_SHORT).show();

        // Actualizar interfaz si el artículo aparece marcado

        adapter.setFavorite(position, isFavorite);

        // Caso especial: solo mostrar favoritos y se marca este en false en el filtro actual

        if (filterArgs.getBoolean("filtro_favoritos") && !isFavorite)
            adapter.removeArticle(position);
        else
            adapter.notifyItemChanged(position);
    }


    @Override
    public void onLoaderReset(
            Loader<List<Article>> loader) {
        LogReporter.logInfo(LOG, "onLoaderReset");

        dataLoaded = true;
    }

    public void disableLoader() {
        loaderEnabled = false;
    }


    /**
     * Saves the first visible position for the next onResume; a negative position is stored as 0.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Guardado de la posición en el scroll para la lista

        int first = 0;

        if (layoutManager instanceof GridLayoutManager)
            first = ((GridLayoutManager)layoutManager).findFirstVisibleItemPosition();
        else {
            first = ((StaggeredGridLayoutManager)layoutManager).findFirstVisibleItemPositions(null)[0];
            if (first < 0)
                first = ((StaggeredGridLayoutManager)layoutManager).findFirstCompletelyVisibleItemPositions(null)[0];
        }

        preferences.setCatalogScroll(first >= 0 ? first : 0);

        preferences.resetPreferences();
    }


    /**
     * Every return shows the loading view. An existing loader is restarted with filterArgs when a
     * reload is pending and reused otherwise; without one, a new loader is started.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Restaurar el scroll al volver al fragment

        pendingScroll = true;
        // With pendingScroll, this makes the next result replace the adapter contents. The query
        // loads from row 0 up to the current start, so the position saved in onPause can be scrolled to
        // again.
        resetOffset = true;

        setLoadingState(true);

        // Lanzar el loader de la lista

        Loader<List<Article>> loader = LoaderManager.getInstance(this).getLoader(ARTICULOS_LOADER_ID);

        if (loader != null) {
            if (needsReload)
                reloadData(true);
            else
                loader.startLoading();
        }
        else
            LoaderManager.getInstance(this).restartLoader(ARTICULOS_LOADER_ID, filterArgs, this);
    }


    /**
     * Copies each filter and the list start into the saved state. The document is saved as its
     * year, series, type and number and loaded again in onViewCreated.
     */
    @Override
    public void onSaveInstanceState(
            Bundle outState) {
        LogReporter.logInfo(LOG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);

        if (filterArgs != null) {
            outState.putString("filtro_familia", filterArgs.getString("filtro_familia"));
            outState.putString("filtro_marca", filterArgs.getString("filtro_marca"));
            outState.putString("filtro_temporada", filterArgs.getString("filtro_temporada"));
            outState.putBoolean("filtro_solo_stock", filterArgs.getBoolean("filtro_solo_stock"));
            outState.putBoolean("filtro_favoritos", filterArgs.getBoolean("filtro_favoritos"));
            outState.putInt("filtro_precio_cliente", filterArgs.getInt("filtro_precio_cliente"));
            outState.putInt("filtro_tarifa", filterArgs.getInt("filtro_tarifa"));
            outState.putString("filtro_buscar", filterArgs.getString("filtro_buscar"));
            outState.putInt("filtro_almacen", filterArgs.getInt("filtro_almacen"));
            outState.putInt("list_elementos_inicio", filterArgs.getInt("list_elementos_inicio"));
            outState.putString("list_orden", filterArgs.getString("list_orden"));
            outState.putString("list_sentido", filterArgs.getString("list_sentido"));

            if (document != null) {

                outState.putInt("DOC_EJERCICIO", document.getYear());
                outState.putInt("DOC_CANAL", document.getSeries());
                outState.putChar("DOC_TIPO", document.getType());
                outState.putInt("DOC_NUMERO", document.getNumber());
            }
        }

        outState.putInt("save_autonum_servicio", serviceNumber);
    }


    @Override
    public void onViewCreated(
            View view, Bundle savedInstanceState) {
        LogReporter.logInfo(LOG, "onViewCreated");

        super.onViewCreated(view, savedInstanceState);

        // Construir el loader de la pantalla para los filtros con los argumentos recuperados, o los filtros por defecto

        filterArgs = new Bundle();

        // Restoring rebuilds filterArgs from the saved values and marks a reload. action is not
        // saved, so it stays null after a restore.
        if (savedInstanceState != null) {

            // Cargar de nuevo el documento si se ha perdido

            filterArgs.putString("filtro_familia", savedInstanceState.getString("filtro_familia"));
            filterArgs.putString("filtro_marca", savedInstanceState.getString("filtro_marca"));
            filterArgs.putString("filtro_temporada", savedInstanceState.getString("filtro_temporada"));
            filterArgs.putBoolean("filtro_solo_stock", savedInstanceState.getBoolean("filtro_solo_stock"));
            filterArgs.putBoolean("filtro_favoritos", savedInstanceState.getBoolean("filtro_favoritos"));
            filterArgs.putInt("filtro_precio_cliente", savedInstanceState.getInt("filtro_precio_cliente"));
            filterArgs.putString("filtro_buscar", savedInstanceState.getString("filtro_buscar"));
            filterArgs.putInt("filtro_tarifa", savedInstanceState.getInt("filtro_tarifa"));
            filterArgs.putInt("filtro_almacen", savedInstanceState.getInt("filtro_almacen"));
            filterArgs.putInt("list_elementos_inicio", savedInstanceState.getInt("list_elementos_inicio"));
            filterArgs.putString("list_orden", savedInstanceState.getString("list_orden"));
            filterArgs.putString("list_sentido", savedInstanceState.getString("list_sentido"));

            serviceNumber = savedInstanceState.getInt("save_autonum_servicio");

            int year = savedInstanceState.getInt("DOC_EJERCICIO", 0);
            int series = savedInstanceState.getInt("DOC_CANAL", 0);
            char type = savedInstanceState.getChar("DOC_TIPO", '*');
            int number = savedInstanceState.getInt("DOC_NUMERO", 0);

            // A document is loaded only when all four values are set: a year, series or number of
            // 0, or type '*', leaves document null.
            if (year != 0 && series != 0 && type != '*' && number != 0) {
                database.open();
                document = database.getFor(year, number, series, type);
                database.close();
            }

            // onResume sees this and restarts the loader with the restored filters.
            needsReload = true;

        } else if (getArguments() != null) {

            // Obtener la acción

            action = getArguments().getString("accion");

            // Obtener el número de servicio

            serviceNumber = getArguments().getInt("catalogo_servicio");

            // Crear bundle con argumentos por defecto

            filterArgs.putString("filtro_familia", getArguments().getString("filtro_familia", null));
            filterArgs.putString("filtro_marca", getArguments().getString("filtro_marca", null));
            filterArgs.putString("filtro_temporada", getArguments().getString("filtro_temporada", null));
            filterArgs.putBoolean("filtro_solo_stock", getArguments().getBoolean("filtro_solo_stock", false));
            filterArgs.putBoolean("filtro_favoritos", getArguments().getBoolean("filtro_favoritos", false));
            filterArgs.putInt("filtro_precio_cliente", getArguments().getInt("filtro_precio_cliente", 0));
            filterArgs.putString("filtro_buscar", getArguments().getString("filtro_buscar", null));
            filterArgs.putInt("filtro_tarifa", getArguments().getInt("filtro_tarifa", 1));
            filterArgs.putInt("filtro_almacen", getArguments().getInt("filtro_almacen", preferences.getDefaultWarehouse()));

            int year = getArguments().getInt("DOC_EJERCICIO", 0);
            int series = getArguments().getInt("DOC_CANAL", 0);
            char type = getArguments().getChar("DOC_TIPO", '*');
            int number = getArguments().getInt("DOC_NUMERO", 0);

            if (year != 0 && series != 0 && type != '*' && number != 0) {
                database.open();
                document = database.getFor(year, number, series, type);
                database.close();
            }
        }

        // Runs after filterArgs, action and document are set, since bindViews reads all three.
        bindViews(view);
    }


    /**
     * Loads one slice of the catalogue with the filters, order and range fixed when it is created,
     * through the shared static database.
     */
    static class ArticlesLoader extends AsyncTaskLoader<List<Article>> {

        // Handled data for search

        private final int warehouseId;
        private final String familyCode, brandCode, seasonCode;
        private final boolean onlyStock, onlyFavorites;

        // Handled data for list

        private List<Article> pendingResult;
        private final int listOffset, listLimit;
        private final String sortField, sortDirection;

        // Document being edited (optional)

        private final Document document;

        // Customer autonumerical (optional)

        private final int customerAutonum;

        // Rate

        private final int rateId;

        // Search text

        private String searchText;

        ArticlesLoader(Context context, int idAlmacen, int idTarifa, String codFamilia, String codMarca, String codTemporada, boolean filtrarStock, boolean filtrarFavoritos, Document document, int listOffset, int listLimit, String buscar, String ordenArt, String sentido, int autonumCli) {
            super(context);

            this.warehouseId = idAlmacen;
            this.rateId = idTarifa;
            this.familyCode = codFamilia;
            this.brandCode = codMarca;
            this.seasonCode = codTemporada;
            this.onlyStock = filtrarStock;
            this.onlyFavorites = filtrarFavoritos;
            this.document = document;
            this.listOffset = listOffset;
            this.listLimit = listLimit;
            this.searchText = buscar;
            this.sortField = ordenArt;
            this.sortDirection = sentido;
            this.customerAutonum = autonumCli;
        }


        @Override
        public void deliverResult(
                List<Article> data) {
            // Keeps the last result so it can be handed back without a new query; cancelling and o
            // clear it.
            pendingResult = data;
            super.deliverResult(data);
        }


        @Override
        public List<Article> loadInBackground() {
            // Generar lista

            List<Article> catalog = null;

            // An empty search text is turned into null, so it counts as no search.
            if (searchText != null && searchText.isEmpty())
                searchText = null;

            try {
                database.open();
                catalog = database.queryCatalogArticles(getContext(), warehouseId, rateId, familyCode, brandCode, seasonCode, onlyStock, onlyFavorites, document, listOffset, listLimit, searchText, sortField, sortDirection, customerAutonum);
            } catch (Exception ex) {
                // On any failure, the result is an empty list, which the fragment treats as the
                // end of the catalogue; the query parameters are logged with the error.
                catalog = new ArrayList<>();

                ex.printStackTrace();

                String message = "Error al obtener artículos de catálogo: FrgCatalogoLista.java - ArticulosLoader - loadInBackground - db.obtenerArticulosCatalogo" +
                                    " \n * idAlmacen: " + warehouseId +
                                    " \n* tarifa: " + rateId +
                                    " \n* codFamilia: " + familyCode +
                                    " \n* codMarca: " + brandCode +
                                    " \n* codTemporada: " + seasonCode +
                                    " \n* filtrarStock: " + onlyStock +
                                    " \n* filtrarFavoritos: " + onlyFavorites +
                                    " \n* documento: " + (document != null ? document.getFormattedCode() : "null ") +
                                    " \n* listOffset: " + listOffset +
                                    " \n* listLimit: " + listLimit +
                                    " \n* buscar: " + searchText +
                                    " \n* ordenArt: " + sortField +
                                    " \n* sentido: " + sortDirection +
                                    " \n* autonumCli: " + customerAutonum;

                LogReporter.logCrashlyticsMessage(message);

                LogReporter.logInfo(LOG,message);
                LogReporter.recordCrashlyticsException(ex);

                LogReporter.writeLogEntry(getContext(), LOG, "ERROR", "Error al obtener artículos de catálogo: " + ex.getMessage() + "\n" + message);
            } finally {
                database.close();
            }

            return catalog;
        }


        @Override
        public void onCanceled(List<Article> data) {
            LogReporter.logInfo(LOG, "onCanceled");
            super.onCanceled(data);

            pendingResult = null;
        }

        @Override
        protected void onReset() {
            super.onReset();

            // Ensure the loader is stopped
            onStopLoading();

            pendingResult = null;
        }

        @Override
        protected void onStartLoading() {
            if (pendingResult != null)
                deliverResult(pendingResult);
            else
                forceLoad();
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }
    }
}
