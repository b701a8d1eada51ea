/*
 * Lets the user pick one of a client's addresses from a searchable grid and hands the choice back
 * to the calling screen. onCreate reads the client by the "cliente" id extra, then initViews
 * builds the grid and subscribes to a ViewModel whose LiveData is filled by a background database
 * read. Typing in the toolbar SearchView restores the adapter's full list and filters it. When the
 * "accion" extra is "devolver", tapping an address returns RESULT_OK with the client and address
 * ids, while back and the home arrow return RESULT_CANCELED. Each resume after the first reloads
 * the addresses.
 */
package es.brasalor.mobile.features.clients.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import adapter.DomicilioSelectAdapter;
import app.database.DatabaseFacade;
import es.brasalor.mobile.R;
import app.prefs.AppSettings;
import app.util.LocaleUtils;
import app.util.ScreenTools;
import app.clients.ClientAddress;
import app.clients.Client;

public class ActDomicilioElegir extends AppCompatActivity implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener, View.OnClickListener {

    private AppSettings         preferences;
    private DomicilioViewModel  viewModel;
    private DomicilioSelectAdapter adapter;
    private Client client;
    private ProgressBar         progressBar;
    /**
     * Starts true so the first onResume does not start a second load, because getItems has already
     * started one in onCreate.
     */
    private boolean             firstResume = true;
    private TextView            emptyLabel;
    /**
     * Value of the "accion" extra: "editar" allows the new-address button and "devolver" makes a
     * tap return the chosen address.
     */
    private String              action;

    private void initViews() {
        action = getIntent().getStringExtra("accion");

        RelativeLayout lytFiltro = (RelativeLayout) findViewById(R.id.lytOrdenYFiltro);
        FloatingActionButton btnNuevo = (FloatingActionButton) findViewById(R.id.btnNuevoElemento);
        progressBar = (ProgressBar) findViewById(R.id.pbCargandoElementos);
        GridView lstSeleccion = (GridView) findViewById(R.id.lstSeleccion);
        emptyLabel = (TextView) findViewById(R.id.tvListSinElementos);

        lytFiltro.setVisibility(View.GONE);
        // The add button appears only when the settings grant client creation and the screen was
        // opened with action "editar".
        if (preferences.isPermCreateClient() && action.equals("editar"))
            btnNuevo.show();
        else
            btnNuevo.hide();

        adapter = new DomicilioSelectAdapter(this, R.layout.listitem_domicilio_elegir, new ArrayList<>());
        lstSeleccion.setAdapter(adapter);
        lstSeleccion.setOnItemClickListener(this);
        ViewCompat.setNestedScrollingEnabled(lstSeleccion, true);
        btnNuevo.setOnClickListener(this);

        // The spinner stays visible until the observer receives a list.
        progressBar.setVisibility(View.VISIBLE);

        viewModel = new ViewModelProvider(this).get(DomicilioViewModel.class);
        // getItems starts a load only the first time the ViewModel is asked, so a recreated
        // activity gets the retained list again without a new query.
        viewModel.getItems(this, client.getId()).observe(this, new Observer<List<ClientAddress>>() {
            @Override
            public void onChanged(List<ClientAddress> items) {
                adapter.updateItems(items);
                adapter.notifyDataSetChanged();

                // An empty result shows the no-items label. INVISIBLE rather than GONE keeps the
                // label's layout space when it is hidden.
                if (items.size() == 0)
                    emptyLabel.setVisibility(View.VISIBLE);
                else
                    emptyLabel.setVisibility(View.INVISIBLE);

                progressBar.setVisibility(View.GONE);
            }
        });

        Toolbar toolbar = findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);

            ActionBar toolbarActivity = getSupportActionBar();

            if (toolbarActivity != null)
                toolbarActivity.setDisplayHomeAsUpEnabled(true);
        }

        View v = findViewById(R.id.toolbar_shadow);
        v.setVisibility(View.GONE);
    }

    private void closeWithResult() {
        // The activity's own intent is returned as the cancel result, followed by the reverse
        // slide animation.
        setResult(RESULT_CANCELED, getIntent());
        finish();
        overridePendingTransition(R.anim.slide_from_left,R.anim.slide_to_right);
    }


    @Override
    public boolean onQueryTextSubmit(String query) {
        try {
            adapter.restoreItems();
            adapter.getFilter().filter(query);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning false lets the SearchView also run its default submit handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // The full list is restored before filtering, so deleting characters brings addresses back.
        adapter.restoreItems();
        adapter.getFilter().filter(newText);
        return false;
    }

    @Override
    public void onBackPressed() {
        closeWithResult();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        preferences = AppSettings.getInstance(getApplicationContext());
        LocaleUtils.applyLocale(this, preferences);

        // The orientation is locked to sensor portrait only when the screen size class equals 21.
        if (ScreenTools.getScreenSizeClass(this) == 21) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        setContentView(R.layout.activity_domicilios);
        // The database is opened just for the client lookup and closed before the views are built.
        // A missing "cliente" extra looks up id 0.
        DatabaseFacade dbHelper = DatabaseFacade.getInstance(getApplicationContext());
        dbHelper.open();

        if (getIntent() != null) {
            client = dbHelper.findAccount(getIntent().getIntExtra("cliente", 0));
        }

        dbHelper.close();

        // initViews reads both client and preferences, so it must run after both are set.
        initViews();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_domicilio_elegir, menu);

        MenuItem searchViewItem = menu.findItem(R.id.opc_domicilio_elegir_buscar);
        SearchView svBuscar = (SearchView) searchViewItem.getActionView();

        // On API 24 and later Html.fromHtml takes a mode flag, and older versions use the
        // one-argument form. In both cases the hint is tinted grey with a font tag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            svBuscar.setQueryHint(Html.fromHtml("<font color = #D8D8D8>" +
                    getString(R.string.hint_buscar_domicilio) + "</font>", Html.FROM_HTML_MODE_LEGACY));
        } else {
            svBuscar.setQueryHint(Html.fromHtml("<font color = #D8D8D8>" +
                    getString(R.string.hint_buscar_domicilio) + "</font>"));
        }
        svBuscar.setOnQueryTextListener(this);

        return true;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int domicilioId;
        ClientAddress domicilio;

        domicilio = adapter.getItem(position);
        // A null item yields address id 0.
        domicilioId = (domicilio != null) ? domicilio.getId() : 0;

        Intent intent = getIntent();
        // The extras are written into the activity's own intent, which then becomes the result
        // payload. For any action other than "devolver" the tap does nothing else.
        intent.putExtra("cliente", client.getId());
        intent.putExtra("domicilio", domicilioId);

        if (action.equals("devolver")) {
            setResult(RESULT_OK, intent);
            finish();
            overridePendingTransition(R.anim.slide_from_left,R.anim.slide_to_right);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // The toolbar's up arrow cancels, the same as back.
            case android.R.id.home:
                closeWithResult();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResume() {
        super.onResume();
        // The first resume follows the load started in onCreate. Only later resumes, such as
        // coming back to this screen, query again.
        if (firstResume) {
            firstResume = false;
        } else {
            viewModel.startLoad(this);
        }
    }

    @Override
    public void onClick(View v) {
    }


    /**
     * Survives configuration changes, so its LiveData and clientId outlive the activity instance
     * that created them.
     */
    public static class DomicilioViewModel extends ViewModel {
        private MutableLiveData<List<ClientAddress>> items;
        private int clientId;

        // Loads the client's addresses off the main thread
        private void startLoad(Context context) {
            // Each call starts a new thread. The result is delivered with postValue because
            // setValue may only be called on the main thread.
            new Thread(() -> {
                loadItems(context);
            }).start();

        }

        private LiveData<List<ClientAddress>> getItems(Context context, int cliId) {
            // The first call creates the LiveData and records the client. Later calls ignore cliId
            // and return the same LiveData.
            if (items == null) {
                items = new MutableLiveData<>();
                init(context, cliId);
            }
            return items;
        }

        private void loadItems(Context context) {
            DatabaseFacade dbHelper;
            dbHelper = DatabaseFacade.getInstance(context);

            dbHelper.open();

            // The query uses the clientId stored by init, not a value passed by the caller.
            items.postValue(dbHelper.listDomicilios(context, clientId, true));

            dbHelper.close();
        }

        private void init(Context context, int cliId) {
            this.clientId = cliId;
            startLoad(context);
        }
    }
}
