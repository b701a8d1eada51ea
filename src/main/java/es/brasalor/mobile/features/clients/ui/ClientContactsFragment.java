/*
 * Shows the contacts of one client in a list. A view model held by the activity loads them off the
 * main thread and delivers them through LiveData to an observer that fills the adapter. The host
 * activity must implement FragmentInteractionListener, and item taps and tab state reach it as
 * bundles tagged with this tab's key. Sort field and direction live in AppSettings: changing
 * either stores the preference and starts a new database load, while the search box only filters
 * the adapter's items in memory. A header with the sort controls collapses as the list scrolls
 * down and expands as it scrolls up.
 */
package es.brasalor.mobile.features.clients.ui;

import app.dialog.RadioSelectionDialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.clients.Contact;
import app.database.DatabaseFacade;
import es.brasalor.mobile.R;
import app.listener.FragmentInteractionListener;
import app.prefs.AppSettings;
import app.util.ScreenTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ClientContactsFragment extends Fragment implements SearchView.OnQueryTextListener {

    /**
     * Obtained with the activity as its scope in setupViews, so it outlives the fragment's view
     * and keeps the last loaded list and filter values when the view is recreated.
     */
    public static class ClientContactsViewModel extends ViewModel {

        /**
         * Created lazily by getContactos, and every load posts into it, so getContactos has to run
         * before setFiltro, setOrden or startLoading.
         */
        private MutableLiveData<List<Contact>> contactosLiveData;
        private int clienteId;
        private String filtro;
        private String orden;
        /**
         * Names the thread whose result is wanted; it is read and written only under this object's
         * lock, matching the check in loadFromDatabase.
         */
        private Thread currentWorker;

        /**
         * Each call starts a new thread that reads clienteId, filtro and orden as they are when it
         * runs, so set those fields first. Earlier threads are never cancelled or waited for, but
         * only the most recently started thread posts its result.
         */
        private void startLoading(Context context) {
            Thread worker = new Thread(() -> loadFromDatabase(context));
            synchronized (this) {
                currentWorker = worker;
            }
            worker.start();
        }

        /**
         * Only the first call creates the LiveData and starts a load with the given arguments.
         * Later calls return the same LiveData and ignore their arguments, so a view recreated in
         * the same activity gets the last posted list without a new query.
         */
        private LiveData<List<Contact>> getContactos(Context context, int clienteId, String filtro, String orden) {
            if (contactosLiveData == null) {
                contactosLiveData = new MutableLiveData<>();
                initLoad(context, clienteId, filtro, orden);
            }
            return contactosLiveData;
        }

        private void loadFromDatabase(Context context) {
            // Opens and closes the shared facade around a single query, using whatever filter
            // fields are set when the thread runs.
            DatabaseFacade dbFacade = DatabaseFacade.getInstance(context);
            dbFacade.open();
            List<Contact> items = dbFacade.listContacts(clienteId, filtro, orden);
            dbFacade.close();
            // listContacts must not return null, because the observer calls items.size() on whatever
            // arrives here.
            synchronized (this) {
                // A thread started later replaces currentWorker, so a slower earlier query that
                // finishes afterwards is dropped: with loads A then B, if A ends last only B's
                // list is posted.
                if (Thread.currentThread() == currentWorker) {
                    contactosLiveData.postValue(items);
                }
            }
        }

        private void initLoad(Context context, int clienteId, String filtro, String orden) {
            setFilters(clienteId, filtro, orden);
            startLoading(context);
        }

        private void setFilters(int clienteId, String filtro, String orden) {
            this.clienteId = clienteId;
            this.filtro = filtro;
            this.orden = orden;
        }

        /**
         * Changes one filter field and reloads; clienteId and the other field keep their last
         * values.
         */
        public void setFiltro(Context context, String filtro) {
            this.filtro = filtro;
            startLoading(context);
        }

        public void setOrden(Context context, String orden) {
            this.orden = orden;
            startLoading(context);
        }

    }

    private FragmentInteractionListener fragmentListener;

    private ClientContactsViewModel contactosViewModel;
    private ContactAdapter contactosAdapter;
    private TextView ordenText;
    private ImageButton btnAscDesc;
    private TextView emptyText;
    private ProgressBar progressBar;
    private RelativeLayout lytOrden;
    private RelativeLayout contactosContainer;
    private GridLayoutManager layoutManager;
    private AppSettings sessionPrefs;
    private RecyclerView.OnScrollListener scrollListener;
    private int lastVisiblePosition;
    /**
     * Static, so all instances of this fragment share it and it is measured only once, on the
     * first collapse. Expand reuses it, which works because an expansion only ever follows a
     * collapse.
     */
    private static int screenHeight;
    private int clienteAutonum;
    /**
     * True while the sort header is shown; it stops the scroll listener from starting the same
     * animation on every scroll step.
     */
    private boolean orderArrowVisible = true;

    /**
     * Shrinks the header from its measured height to zero over 150 ms and hides it at the end.
     * With screenHeight 120, at interpolatedTime 0.25 the height is 120 - 30 = 90.
     */
    private void collapseOrdenLayout() {

        if (screenHeight == 0) {
            screenHeight = lytOrden.getMeasuredHeight();
        }

        Animation mAnimation = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {

                // At the final frame the height is set to exactly zero and the view leaves the
                // layout, so rounding cannot leave a sliver showing.
                if (interpolatedTime == 1) {
                    lytOrden.getLayoutParams().height = 0;
                    lytOrden.setVisibility(View.GONE);
                } else {
                    lytOrden.getLayoutParams().height = screenHeight
                            - (int) (screenHeight * interpolatedTime);
                    lytOrden.requestLayout();
                }

            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }

        };

        mAnimation.setDuration(150);
        lytOrden.startAnimation(mAnimation);

    }

    /**
     * Makes the header visible and grows it from zero back to screenHeight. The last frame uses
     * screenHeight itself, so the truncating cast cannot leave it a pixel short.
     */
    private void expandOrdenLayout() {

        lytOrden.measure(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lytOrden.setVisibility(View.VISIBLE);

        Animation mAnimation = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {

                lytOrden.getLayoutParams().height = (interpolatedTime == 1
                        ? screenHeight
                        : (int) (screenHeight * interpolatedTime));

                // Layout is requested on the container rather than on the header, so the list
                // below moves with the growing header.
                contactosContainer.requestLayout();

            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }

        };

        mAnimation.setDuration(150);
        lytOrden.startAnimation(mAnimation);

    }

//////////////////////////////////////////////////
//	Public Interface
//////////////////////////////////////////////////

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // Fails at attach time, since tab notifications and item clicks are delivered only through
        // this listener.
        if (context instanceof FragmentInteractionListener) {
            fragmentListener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        sessionPrefs = AppSettings.getInstance(getContext());

        // Saved state takes precedence over the arguments, so the client id survives recreation;
        // with neither, it stays 0.
        if (savedInstanceState != null) {
            clienteAutonum = savedInstanceState.getInt("cliente_autonum", 0);
        } else if (getArguments() != null) {
            clienteAutonum = getArguments().getInt("cliente_autonum", 0);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cliente_tabcontactos_lista, container, false);
        setupViews(view);
        return view;
    }

    @Override
    public void onDetach() {

        super.onDetach();
        fragmentListener = null;

    }

    @Override
    public void onPause() {

        super.onPause();

        // findFirstVisibleItemPosition gives a negative value when nothing is laid out, which is
        // clamped to 0 before being stored; onResume reads it back as the scroll listener's
        // starting point.
        lastVisiblePosition = layoutManager.findFirstVisibleItemPosition();

        if (lastVisiblePosition < 0) {
            lastVisiblePosition = 0;
        }

        //Guardar posición en preferences
        sessionPrefs.setScroll(lastVisiblePosition);
        sessionPrefs.resetPreferences();

    }

    @Override
    public void onResume() {

        super.onResume();

        //Obtener posición de preferences
        lastVisiblePosition = sessionPrefs.getScroll();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        //Guardar parámetros
        outState.putInt("cliente_autonum", clienteAutonum);

    }

//////////////////////////////////////////////////
//	Private helpers
//////////////////////////////////////////////////

    private void notifyTabResult(Bundle bundle) {

        // Tags every outgoing bundle with this tab's key so the host can tell which tab sent it;
        // nothing is sent once onDetach has cleared the listener.
        bundle.putString("TAB", "tab_contactos_container");

        if (fragmentListener != null) {
            fragmentListener.onFragmentInteraction(bundle);
        }

    }

    private void setupViews(View view) {

        // Tells the host the tab is enabled each time a view is built.
        notifyTabEnabled(true);

        lytOrden = (RelativeLayout) view.findViewById(R.id.lytContactosOrden);
        RecyclerView contactosList = (RecyclerView) view.findViewById(R.id.lstContactos);
        progressBar = view.findViewById(R.id.pbContactosCargando);
        emptyText = (TextView) view.findViewById(R.id.tvContactosSinElementos);
        ordenText = (TextView) view.findViewById(R.id.tvSpnOrdenarPor);
        btnAscDesc = view.findViewById(R.id.btnAscDesc);

        //Inicializar progressbar
        progressBar.setVisibility(View.VISIBLE);

        // The icon shows the direction stored in preferences; any value other than ASC is treated
        // as descending.
        if (sessionPrefs.getClientContactsSort().equals("ASC")) {
            btnAscDesc.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_action_sort_by_alpha));
        } else {
            btnAscDesc.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_action_sort_by_alpha_rev));
        }

        view.findViewById(R.id.btnFiltrar).setVisibility(View.GONE);

        if (lytOrden != null) {
            lytOrden.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.secondary_actionbar_background));
        }

        // Two columns only when ScreenTools reports both of these codes, one column otherwise.
        if (ScreenTools.getScreenSizeClass(getActivity()) == 22 &&
            ScreenTools.getCurrentOrientationCode(getActivity()) == 12) {
            layoutManager = new GridLayoutManager(getActivity(), 2);
        } else {
            layoutManager = new GridLayoutManager(getActivity(), 1);
        }

        contactosList.setLayoutManager(layoutManager);
        contactosContainer = (RelativeLayout) view.findViewById(R.id.lytContactosContainer);

        contactosAdapter = new ContactAdapter(getActivity(), new ArrayList<>());
        contactosAdapter.setOnItemClickListener(new ContactAdapter.ContactItemClickListener() {

            @Override
            public void onItemClick(View view, int pos) {

                // A position with no item yields contact number 0 in the bundle.
                Contact contacto = contactosAdapter.getItem(pos);
                int id = (contacto != null ? contacto.getNumber() : 0);

                Bundle bundle = new Bundle();
                bundle.putString("CLI_ACCION", "contacto_item");
                bundle.putInt("CLIENTE", clienteAutonum);
                bundle.putInt("CONTACTO", id);

                notifyTabResult(bundle);

            }

        });
                                
        contactosList.setAdapter(contactosAdapter);

        contactosViewModel = new ViewModelProvider(requireActivity()).get(ClientContactsViewModel.class);
        // The stored sort field is passed as the view model's filtro and the ASC/DESC direction as
        // its orden. The observer is tied to the view lifecycle, so it stops when the view is
        // destroyed, and a new view re-registers and receives the last posted list.
        contactosViewModel.getContactos(getContext(), clienteAutonum, sessionPrefs.getContactsOrder(), sessionPrefs.getClientContactsSort())
            .observe(ClientContactsFragment.this.getViewLifecycleOwner(), (items) -> {
                contactosAdapter.setItems(items);
                contactosAdapter.notifyDataSetChanged();
                // An empty list shows the empty message; the progress bar is hidden for any
                // result.
                if (items.size() == 0) {
                    emptyText.setVisibility(View.VISIBLE);
                } else {
                    emptyText.setVisibility(View.GONE);
                }
                progressBar.setVisibility(View.GONE);
            });

        contactosList.setAdapter(contactosAdapter);

        createScrollListener();
        contactosList.addOnScrollListener(this.scrollListener);

        ordenText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Two parallel resource arrays hold the display labels and the values stored as
                // the order; the choice comes back through onDialogResult under the same tag.
                String[] mOrdenAsString =
                        getResources().getStringArray(R.array.orden_contactos);

                String[] mOrdenAsInt =
                        getResources().getStringArray(R.array.orden_contactos_valores);

                ArrayList<String> mDatabase = new ArrayList<String>(Arrays.asList(mOrdenAsString));
                ArrayList<String> mValues = new ArrayList<String>(Arrays.asList(mOrdenAsInt));

                String selected = sessionPrefs.getContactsOrder();

                RadioSelectionDialog alerta = RadioSelectionDialog.newInstance(getString(R.string.label_orden_elementos), null, null, "dialog_orden_documentos_clientes", mDatabase, mValues, selected, null);

                alerta.show(getParentFragmentManager(), "dialog_orden_documentos_clientes");

            }

        });

        // An unrecognised stored order leaves the label from the layout unchanged.
        switch (sessionPrefs.getContactsOrder()) {
            case "nombre":
                ordenText.setText(getString(R.string.valor_orden_nombre));
                break;
            case "cargo":
                ordenText.setText(getString(R.string.valor_orden_cargo));
                break;
            case "email":
                ordenText.setText(getString(R.string.valor_orden_email));
                break;
            default:
                break;
        }

        btnAscDesc.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Flips the stored direction and its icon together, then reloads using the new
                // stored value.
                if (sessionPrefs.getClientContactsSort().equals("ASC")) {
                    btnAscDesc.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_action_sort_by_alpha_rev));
                    sessionPrefs.setClientContactsSort("DESC");
                } else {
                    btnAscDesc.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_action_sort_by_alpha));
                    sessionPrefs.setClientContactsSort("ASC");
                }

                sessionPrefs.resetPreferences();
                sortContactos(sessionPrefs.getClientContactsSort());

            }

        });

    }

    private void createScrollListener() {

        this.scrollListener = new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                super.onScrolled(recyclerView, dx, dy);

                // Compares the first visible row with the previous one. Going from 3 to 5 while
                // the header shows collapses it, going back from 5 to 4 while it is hidden expands
                // it, and equal positions change nothing.
                int posicion = layoutManager.findFirstVisibleItemPosition();

                //Ocultar la barra de orden al bajar y mostrarla al subir
                if ((posicion > lastVisiblePosition) && orderArrowVisible) {
                    collapseOrdenLayout();
                    orderArrowVisible = false;
                }

                if ((posicion < lastVisiblePosition) && !orderArrowVisible) {
                    expandOrdenLayout();
                    orderArrowVisible = true;
                }

                lastVisiblePosition = posicion;

            }

        };

    }

    /**
     * The argument goes into the view model's filtro field and triggers a database reload, unlike
     * the search box, which filters in the adapter.
     */
    private void filterContactos(String filtro) {
        progressBar.setVisibility(View.VISIBLE);
        contactosViewModel.setFiltro(getContext(), filtro);
    }

    private void sortContactos(String orden) {
        progressBar.setVisibility(View.VISIBLE);
        contactosViewModel.setOrden(getContext(), orden);
    }

    private void notifyTabEnabled(boolean enabled) {

        Bundle bundle = new Bundle();
        bundle.putString("CLI_ACCION", "tabhost");
        bundle.putBoolean("ENABLED", enabled);

        notifyTabResult(bundle);

    }

//////////////////////////////////////////////////
//	SearchView.OnQueryTextListener implementation
//////////////////////////////////////////////////

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The full list is restored before filtering, so the query applies to all items.
        contactosAdapter.restoreAllItems();
        // Filtering happens in the adapter's Filter, not in the database; returning false leaves
        // the SearchView's default handling in place.
        contactosAdapter.getFilter().filter(query);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // The full list is restored before filtering, so deleting characters brings contacts back.
        contactosAdapter.restoreAllItems();
        contactosAdapter.getFilter().filter(query);
        return false;
    }

//////////////////////////////////////////////////
//	Protected helpers
//////////////////////////////////////////////////

    protected void onDialogResult(String pTag, String selectionData, String extras) {

        // Results from dialogs with other tags are ignored here.
        if (pTag.equals("dialog_orden_documentos_clientes")) {

            // An unknown value keeps the previous stored order, but the scroll reset and reload
            // below still run.
            switch (selectionData) {
                case "nombre":
                    ordenText.setText(getString(R.string.valor_orden_nombre));
                    sessionPrefs.setContactsOrder("nombre");
                    break;
                case "cargo":
                    ordenText.setText(getString(R.string.valor_orden_cargo));
                    sessionPrefs.setContactsOrder("cargo");
                    break;
                case "email":
                    ordenText.setText(getString(R.string.valor_orden_email));
                    sessionPrefs.setContactsOrder("email");
                    break;
                default:
                    break;
            }

            // Scroll goes back to the top because the reloaded list comes in a new order.
            sessionPrefs.setScroll(0);
            sessionPrefs.resetPreferences();
            // The stored order value is passed on as the view model's filtro.
            filterContactos(sessionPrefs.getContactsOrder());

        }

    }

    /**
     * Reloads with the filter values the view model already holds; setupViews must have run first,
     * since this uses progressBar and the view model.
     */
    protected void refreshContactos() {
        progressBar.setVisibility(View.VISIBLE);
        contactosViewModel.startLoading(getContext());
    }

}
