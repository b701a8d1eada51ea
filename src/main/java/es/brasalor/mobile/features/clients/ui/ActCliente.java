/*
 * Shows one client on a tabbed screen. A ViewPager2 holds pages for info, data, conditions,
 * addresses, contacts, documents, incidents, charges, history, services, attachments and
 * signatures, and which of them appear depends on AppSettings permission flags, the client's
 * numeric code and config.getQlinkVersionCode(). onCreate restores or sets up a shared filter
 * Bundle, then either loads the client on a worker thread or builds the views at once; initViews
 * wires the header, the filter drawer and the add button before setupTabs works out the page
 * indices. Page selection keeps currentTab, the toolbar items and the static add button in step,
 * and drawer filters are pushed into whichever page fragments exist, found by the pager tag "f"
 * plus the page index. Page fragments report back through onFragmentInteraction and the dialog
 * callbacks, and the activity routes those messages into the data, address and contact container
 * fragments, each of which swaps its own child screens.
 */
package es.brasalor.mobile.features.clients.ui;

import app.dialog.DatePickerHelper;
import app.dialog.MessageDialog;
import app.dialog.MessageDialogFragment;
import app.dialog.OptionListDialog;
import app.dialog.RadioSelectionDialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.database.DatabaseFacade;
import app.document.Document;
import app.document.model.TaxRate;
import app.incidence.Incidence;
import app.jobs.CostCenter;
import app.listener.FragmentInteractionListener;
import app.log.LogReporter;
import app.location.LocationTrackerManager;
import app.prefs.AppSettings;
import app.printer2.CollectionType;
import app.util.DateUtils;
import app.util.LocaleUtils;
import app.util.NumberFormatter;
import app.util.PermissionHelper;
import app.util.ScreenTools;
import adapter.ClientAttachmentsFragment;
import adapter.ClientHistoryFragment;
import adapter.ClientSignDocsFragment;
import adapter.ServicesTabFragment;
import app.clients.Client;
import es.brasalor.mobile.R;

public class ActCliente extends AppCompatActivity implements MessageDialog.ButtonListener, FragmentInteractionListener,
        OptionListDialog.OptionListener, MenuItem.OnMenuItemClickListener, ActionMode.Callback, RadioSelectionDialog.RadioListener {
    /**
     * Settings singleton fetched in onCreate. It supplies the permission flags, routes mode,
     * representative, cost-centre label and version code that decide which tabs, add button states
     * and toolbar items appear, plus the asked-GPS and asked-permission flags read by GpsReceiver.
     */
    private       AppSettings        config;
    /**
     * Database facade shared by the whole activity. Each use here brackets its queries with open()
     * and close() inside one method, and loadCliente does the same on a background thread, so
     * callers must not leave it open across calls.
     */
    private       DatabaseFacade     repository;
    /**
     * Client shown on this screen; null while it loads on the worker thread and for a screen
     * opened with CLIENTE 0. Many paths guard getAutonum() with a null check and pass 0 instead,
     * but the add-button handler, the cost-centre lookup and the delete and tax dialogs read it
     * directly and expect a loaded client.
     */
    private       Client cliente;
    /**
     * The four toolbar items are taken from the inflated menu in onCreateOptionsMenu and stay null
     * until then, which is why page selection checks each one before touching it.
     */
    private       MenuItem           editarMenuItem;
    private       MenuItem           eliminarMenuItem;
    private       MenuItem           buscarMenuItem;
    private       MenuItem           filtrarMenuItem;
    /**
     * Shared filter state for documents, incidents, charges, history and services. Keys start with
     * filtro_. Dates are epoch milliseconds, type filters are single chars where '*' means all,
     * and string filters use null for all. The drawer and the selection dialogs write it,
     * TabsAdapter and the apply methods read it, and onSaveInstanceState copies it out.
     */
    private       Bundle             filtros;
    /**
     * Attachment multi-select mode, started and finished from onFragmentInteraction; kept so that
     * the selection count can retitle it and a zero count can finish it.
     */
    private       ActionMode         actionMode;
    /**
     * Right-hand filter drawer, locked in setupDrawerFilters and opened only from the filter
     * toolbar item; onBackPressed closes it before anything else.
     */
    private       DrawerLayout       drawerFiltros;
    private       NavigationView     navFiltros;
    /**
     * Pager holding the client pages; null until setupTabs runs, which onBackPressed uses to tell
     * that the client is still loading.
     */
    private       ViewPager2          pagerTabs;
    private TabLayout      tabsCliente;
    /**
     * Static, so the nested static container fragments can show and hide it. It holds the button
     * of the most recently created or resumed activity.
     */
    private static FloatingActionButton fabNuevoCliente;
    /**
     * Name of the selected page: tab_info, tab_datos_container, tab_condiciones,
     * tab_domicilios_container, tab_contactos_container, tab_documentos, tab_incidencias,
     * tab_cobros, tab_historial, tab_servicios, tab_adjuntos or fragment_firmas. Page selection
     * sets it, onSaveInstanceState stores it under TAB, and onCreateOptionsMenu switches on it, so
     * it has to be set before the menu is built.
     */
    private String             currentTab;
    /**
     * Last text typed in the history search view; saved under cliente_busqueda and put back into
     * the search view when the menu is rebuilt.
     */
    private String             busquedaTexto;
    /**
     * Receiver for the local GPS broadcast; registered in onResume and unregistered in onPause, so
     * it reacts only while the screen is in the foreground.
     */
    private       GpsReceiver        gpsReceiver;
    /**
     * Value of the request_desde extra, kept across recreation under requestFrom and passed to
     * every page; the value WorkerUploadAdjuntos makes the screen open on the attachments page.
     */
    private       String requestFrom;
    /**
     * Page index of each tab. The initial values are the full layout order; setupTabs recomputes
     * them, giving -1 to any tab that is not shown, so a comparison with a real page index (0 or
     * more) never matches a hidden tab.
     */
    private       int tabInfo              = 0;
    private       int tabDatos             = 1;
    private       int tabCondiciones       = 2;
    private       int tabDomicilios        = 3;
    private       int tabContactos         = 4;
    private       int tabDocumentos        = 5;
    private       int tabIncidencias       = 6;
    private       int tabCobros            = 7;
    private       int tabHistorial         = 8;
    private       int tabServicios         = 9;
  private       int tabAdjuntos          = 10;
  private       int tabFirmas            = 11;

    /**
     * Reacts to local broadcasts with action es.brasalor.mobile.service.gps according to their
     * TASK extra, prompting for location settings or location permission only while the matching
     * asked flag in AppSettings is still false.
     */
    private class GpsReceiver
            extends BroadcastReceiver
    {
        public GpsReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Only this action is handled, and only when TASK is present; any other TASK value
            // falls through the switch and is ignored.
            if (action != null && action.equals("es.brasalor.mobile.service.gps")) {
                final String extra_task = intent.getStringExtra("TASK");
                if (extra_task != null) {
                    switch (extra_task) {
                        case "check_settings": {
                            // check_settings: when the broadcast carries an exception, the
                            // settings failure is resolved through the Play services dialog; when
                            // it carries none, the app's own enable-GPS dialog is shown. Both are
                            // skipped once isAskedGpsFunction is true.
                            final Exception exception = (Exception)intent.getSerializableExtra("exception");
                            if (exception != null) {
                                if (!ActCliente.this.config.isAskedGpsFunction()) {
                                    try {
                                        // A non-resolvable exception here raises
                                        // ClassCastException, which is logged below.
                                        final ResolvableApiException apiException = (ResolvableApiException)exception;
                                        // Starts the platform resolution screen for the location
                                        // settings; its outcome is delivered back to this activity
                                        // with request code 1.
                                        apiException.startResolutionForResult(ActCliente.this, 1);
                                    }
                                    catch (IntentSender.SendIntentException e) {
                                        LogReporter.logInfo("ActCliente", "PendingIntent unable to execute request.");
                                    }
                                    catch (ClassCastException e) {
                                        LogReporter.logInfo("ActCliente", "Location settings error is not resolvable.");
                                    }
                                }
                                break;
                            }
                            // No exception in the extra means there is nothing to resolve, so the
                            // plain enable-GPS dialog from LocationTrackerManager is used instead.
                            if (!ActCliente.this.config.isAskedGpsFunction()) {
                                LocationTrackerManager.showEnableGpsDialog(ActCliente.this);
                                break;
                            }
                            break;
                        }
                        case "enable_location": {
                            // enable_location: hands the request to PermissionHelper with code
                            // 8103 unless location permission was already asked for according to
                            // AppSettings.
                            if (!ActCliente.this.config.isAskedLocationPermission()) {
                                PermissionHelper.handlePermissionResult(8103, ActCliente.this);
                                break;
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Container page for contacts. It swaps a list child and an edit child inside
     * fragment_container, and uses the inherited currentTab and editedItemNumber fields to
     * remember which child is on top and which contact the editor holds.
     */
    public static class ContactosTabFragment extends BaseContainerFragment
    {
        private int                        clienteAutonum;

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Arguments are read without a null check; TabsAdapter sets arguments on every page it
            // creates, so the client id is present when the pager builds this page.
            this.clienteAutonum = this.getArguments().getInt("cliente_autonum", 0);
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_container, container, false);
        }

        @Override
        public void onViewCreated(final View view, final Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // initTab runs each time the view is created, so after a rotation or a page recreation
            // the child that matches currentTab is shown again.
            this.initTab();
        }

        private void initTab() {
            // First creation starts on the contact list.
            if (this.currentTab == null) {
                this.currentTab = "tab_contactos_lista";
            }
            final String currentTab = this.currentTab;
            if (currentTab.equals("tab_contactos_editar")) {
                final Bundle arguments = new Bundle();
                arguments.putInt("contacto_cliente", this.clienteAutonum);
                // editedItemNumber holds the contact number as text. "0" means a new contact, so no
                // contacto_numero is passed.
                if (!this.editedItemNumber.equals("0")) {
                    arguments.putInt("contacto_numero", Integer.parseInt(this.editedItemNumber));
                }
                // Rebuilding the editor reuses a kept instance (forceNew false) and animates the
                // change.
                this.showTab("tab_contactos_editar", arguments, false, true);
            }
            else if (currentTab.equals("tab_contactos_lista")) {
                final Bundle arguments = new Bundle();
                arguments.putInt("cliente_autonum", this.clienteAutonum);
                // The list is always created anew (forceNew true) so it reloads for
                // clienteAutonum; no animation.
                this.showTab("tab_contactos_lista", arguments, true, false);
            }
        }

        /**
         * forceNew forces a new child fragment even if one with the tag exists. animate is passed on to
         * showFragment. DomiciliosTabFragment.showTab uses the two flags the other way round.
         */
        private void showTab(final String tag, final Bundle arguments, final boolean forceNew, final boolean animate) {
            switch (tag) {
                case "tab_contactos_editar": {
                    // With forceNew false a child kept by the child fragment manager is shown as
                    // it is, with its old arguments; the arguments passed in are used only when a
                    // new instance is made.
                    Fragment fragment = (ClienteContactoEditFragment)this.getChildFragmentManager().findFragmentByTag("tab_contactos_editar");
                    if (forceNew || fragment == null) {
                        fragment = new ClienteContactoEditFragment();
                        fragment.setArguments(arguments);
                    }
                    try {
                        // showFragment comes from BaseContainerFragment; any exception it throws
                        // is printed and the container keeps its current child.
                        this.showFragment(fragment, "tab_contactos_editar", animate);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                }
                case "tab_contactos_lista": {
                    Fragment fragment = (ClientContactsFragment)this.getChildFragmentManager().findFragmentByTag("tab_contactos_lista");
                    if (forceNew || fragment == null) {
                        fragment = new ClientContactsFragment();
                        fragment.setArguments(arguments);
                    }
                    try {
                        this.showFragment(fragment, "tab_contactos_lista", animate);
                    }
                    catch (Exception ex2) {
                        ex2.printStackTrace();
                    }
                    break;
                }
            }
        }

        /**
         * Back handling for the contacts page, called from ActCliente.onBackPressed. handled
         * starts true and becomes false when the list is on top or when popFragment returns false;
         * only then is the activity closed.
         */
        private void handleBack() {
            boolean handled = true;
            final String currentTab = this.currentTab;
            if (currentTab.equals("tab_contactos_editar")) {
                final ClienteContactoEditFragment clienteContactoEditFragment = (ClienteContactoEditFragment)this.getChildFragmentManager().findFragmentByTag("tab_contactos_editar");
                // An edit in progress is cancelled first, so one back press leaves edit mode and a
                // second one leaves the editor.
                if (clienteContactoEditFragment != null && clienteContactoEditFragment.isEditing()) {
                    clienteContactoEditFragment.cancelEditing();
                }
                else {
                    // Leaving the editor: the editor is popped and the list marked current, even
                    // when popFragment returns false and the activity is then closed.
                    handled = this.popFragment();
                    this.currentTab = "tab_contactos_lista";
                }
            }
            else if (currentTab.equals("tab_contactos_lista")) {
                // Back on the list closes the whole activity.
                handled = false;
            }
            if (!handled) {
                this.finishActivity();
            }
        }

        /**
         * Runs actions that ActCliente forwards under the key cliente_accion, from the add button
         * or from onFragmentInteraction. A missing or unknown action is ignored.
         */
        private void handleAction(final Bundle bundle) {
            final String string = bundle.getString("cliente_accion", null);
            if (string != null) {
                switch (string) {
                    case "contacto_nuevo": {
                        // "0" marks a new contact, so an initTab after recreation opens an empty
                        // editor without contacto_numero.
                        this.editedItemNumber = Integer.toString(0);
                        // The incoming bundle itself becomes the editor's arguments, with
                        // contacto_cliente added; from the add button it also still carries
                        // cliente_accion and cliente_autonum.
                        bundle.putInt("contacto_cliente", this.clienteAutonum);
                        this.showTab("tab_contactos_editar", bundle, true, false);
                        break;
                    }
                    case "contacto_item": {
                        final int int1 = bundle.getInt("CONTACTO");
                        // The contact number is kept as text so initTab can reopen the same
                        // contact after a rebuild. Example: CONTACTO 7 stores "7" and the editor
                        // gets contacto_numero 7 and contacto_cliente clienteAutonum.
                        this.editedItemNumber = Integer.toString(int1);
                        final Bundle arguments2 = new Bundle();
                        arguments2.putInt("contacto_cliente", this.clienteAutonum);
                        arguments2.putInt("contacto_numero", int1);
                        this.showTab("tab_contactos_editar", arguments2, true, true);
                        break;
                    }
                    case "contacto_editar_volver": {
                        // Return from the editor: pop it, mark the list current and call
                        // refreshContactos on the list so saved changes appear; skipped when the
                        // list child is missing.
                        this.popFragment();
                        this.currentTab = "tab_contactos_lista";
                        final ClientContactsFragment clientContactsFragment = (ClientContactsFragment)this.getChildFragmentManager().findFragmentByTag("tab_contactos_lista");
                        if (clientContactsFragment != null) {
                            clientContactsFragment.refreshContactos();
                            break;
                        }
                        break;
                    }
                }
            }
        }

        /**
         * Closes the hosting activity with RESULT_CANCELED and a slide-to-right animation; does
         * nothing while the fragment is detached.
         */
        private void finishActivity() {
            if (this.getActivity() != null) {
                this.getActivity().setResult(Activity.RESULT_CANCELED, new Intent());
                this.getActivity().finish();
                this.getActivity().overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
            }
        }
    }

    /**
     * Container page for the client's data. It holds either the data form child (tab_datos) or a
     * map child (tab_mapa), forwards save, back, dialog, location and client updates from
     * ActCliente to whichever child is present, and keeps clienteAutonum in step with the
     * activity.
     */
    public static class DatosTabFragment extends BaseContainerFragment
    {
        private int               clienteAutonum;

        public DatosTabFragment() {
            super();
            // 0 until onCreate reads cliente_autonum; 0 is also what TabsAdapter passes when no
            // client is loaded.
            this.clienteAutonum = 0;
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (this.getArguments() != null) {
                this.clienteAutonum = this.getArguments().getInt("cliente_autonum", 0);
            }
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_container, container, false);
        }

        @Override
        public void onSaveInstanceState(final Bundle outState) {
            super.onSaveInstanceState(outState);
            // Stores the inner child name under tab_actual in the saved state, next to what the
            // base class saves.
            outState.putString("tab_actual", this.currentTab);
        }

        @Override
        public void onViewCreated(final View view, final Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            this.initTab();
        }

        /**
         * Lets ActCliente read the inner child name, for example on page selection to offer the
         * edit item only while the form is on top.
         */
        private String getCurrentTab() {
            return this.currentTab;
        }

        private void initTab() {
            // First creation starts on the data form.
            if (this.currentTab == null) {
                this.currentTab = "tab_datos";
            }
            final String currentTab = this.currentTab;
            if (currentTab.equals("tab_mapa")) {
                final Bundle arguments = new Bundle();
                arguments.putInt("cliente_autonum", this.clienteAutonum);
                // fromtab tells the map which container opened it, so the map can report back to
                // the right place.
                arguments.putString("fromtab", "tab_datos_container");
                this.showTab("tab_mapa", arguments, false);
            }
            else if (currentTab.equals("tab_datos")) {
                final Bundle arguments2 = new Bundle();
                arguments2.putInt("cliente_autonum", this.clienteAutonum);
                this.showTab("tab_datos", arguments2, false);
            }
        }

        /**
         * True only when the form child is on top and reports isEditing; setupTabs uses it to
         * relock the tabs after recreation and onCreateOptionsMenu to choose the save icon.
         */
        private boolean hasPendingEdits() {
            if (this.currentTab.equals("tab_datos")) {
                final ClientDataTabFragment clientDataTabFragment = (ClientDataTabFragment)this.getChildFragmentManager().findFragmentByTag("tab_datos");
                if (clientDataTabFragment != null) {
                    return clientDataTabFragment.isEditing();
                }
            }
            return false;
        }

        /**
         * Passes a coordinates-menu choice to the map child; when no map child exists the choice
         * is dropped.
         */
        private void forwardMapOption(final String dialogTag, final int position, final String selectedText, final String aux) {
            final ClienteMapaFragment clienteMapaFragment = (ClienteMapaFragment)this.getChildFragmentManager().findFragmentByTag("tab_mapa");
            if (clienteMapaFragment != null) {
                clienteMapaFragment.onCoordinatesMenuSelected(dialogTag, position, selectedText, aux);
            }
        }

        /**
         * Shows the child with tag. An existing child with that tag is reused with its old
         * arguments; the arguments given here reach only a new instance.
         */
        private void showTab(final String tag, final Bundle arguments, final boolean animate) {
            switch (tag) {
                case "tab_mapa": {
                    Fragment fragment = (ClienteMapaFragment)this.getChildFragmentManager().findFragmentByTag("tab_mapa");
                    if (fragment == null) {
                        fragment = new ClienteMapaFragment();
                        fragment.setArguments(arguments);
                    }
                    try {
                        this.showFragment(fragment, "tab_mapa", animate);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                }
                case "tab_datos": {
                    Fragment fragment = (ClientDataTabFragment)this.getChildFragmentManager().findFragmentByTag("tab_datos");
                    if (fragment == null) {
                        fragment = new ClientDataTabFragment();
                        fragment.setArguments(arguments);
                    }
                    try {
                        this.showFragment(fragment, "tab_datos", animate);
                    }
                    catch (Exception ex2) {
                        ex2.printStackTrace();
                    }
                    break;
                }
            }
        }

        /**
         * Back handling. From the map it pops back to the form and reloads the client so
         * coordinates picked on the map appear. On the form it cancels an edit in progress; with
         * no edit, or no form, it closes the activity.
         */
        private void handleBack() {
            final String currentTab = this.currentTab;
            boolean handled = true;
            if (currentTab.equals("tab_mapa")) {
                // If popFragment returns false the activity is closed after currentTab and the
                // form are updated.
                handled = this.popFragment();
                this.currentTab = "tab_datos";
                this.reloadDatos();
            }
            else if (currentTab.equals("tab_datos")) {
                final ClientDataTabFragment clientDataTabFragment = (ClientDataTabFragment)this.getChildFragmentManager().findFragmentByTag("tab_datos");
                if (clientDataTabFragment == null || !clientDataTabFragment.isEditing()) {
                    handled = false;
                }
                else {
                    clientDataTabFragment.cancelEdit();
                    handled = true;
                }
            }
            if (!handled) {
                this.finishActivity();
            }
        }

        private void handleAction(final Bundle bundle) {
            final String string = bundle.getString("cliente_accion", null);
            if (string != null) {
                switch (string) {
                    case "salir": {
                        this.finishActivity();
                        break;
                    }
                    case "volver_datos_mapa": {
                        // Returning from the map by its own button takes the same steps as the
                        // back key.
                        this.handleBack();
                        break;
                    }
                    case "ver_mapa": {
                        final Bundle arguments = new Bundle();
                        // The map receives the client id from the CLIENTE key of the incoming
                        // bundle (0 when absent), not from clienteAutonum.
                        arguments.putInt("cliente_autonum", bundle.getInt("CLIENTE", 0));
                        arguments.putString("fromtab", "tab_datos_container");
                        this.showTab("tab_mapa", arguments, true);
                        break;
                    }
                }
            }
        }

        /**
         * Asks the form child to reload the client with reloadClient(true); nothing happens while
         * the form child is missing.
         */
        private void reloadDatos() {
            final ClientDataTabFragment clientDataTabFragment = (ClientDataTabFragment)this.getChildFragmentManager().findFragmentByTag("tab_datos");
            if (clientDataTabFragment != null) {
                clientDataTabFragment.reloadClient(true);
            }
        }

        /**
         * Called from ActCliente.onRequestPermissionsResult once location permission is granted;
         * the form child then asks for the current position.
         */
        private void requestLocation() {
            final ClientDataTabFragment clientDataTabFragment = (ClientDataTabFragment)this.getChildFragmentManager().findFragmentByTag("tab_datos");
            if (clientDataTabFragment != null) {
                clientDataTabFragment.requestCurrentLocation();
            }
        }

        private void finishActivity() {
            final Intent intent = new Intent();
            if (this.getActivity() != null) {
                this.getActivity().setResult(Activity.RESULT_CANCELED, intent);
                this.getActivity().finish();
                this.getActivity().overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
            }
        }

        /**
         * Called after the client is saved or reloaded; keeps clienteAutonum current so a later
         * initTab passes the right id, and refreshes the form if it exists.
         */
        private void setClient(final Client cliente) {
            this.clienteAutonum = cliente.getAutonum();
            final ClientDataTabFragment clientDataTabFragment = (ClientDataTabFragment)this.getChildFragmentManager().findFragmentByTag("tab_datos");
            if (clientDataTabFragment != null) {
                clientDataTabFragment.setClient(cliente);
            }
        }

        /**
         * Results of dialogs opened by the map, such as dialog_datos_mapa_ubicacion, go only to
         * the map child and are ignored when it is missing.
         */
        public void onDialogResult(final String dialogTag, final String selected, final String aux) {
            final ClienteMapaFragment clienteMapaFragment = (ClienteMapaFragment)this.getChildFragmentManager().findFragmentByTag("tab_mapa");
            if (clienteMapaFragment != null) {
                clienteMapaFragment.onSelected(dialogTag, selected, aux);
            }
        }

        /**
         * Save request from the toolbar edit item; ignored while the map is on top or the form
         * child is missing.
         */
        private void saveEditing() {
            if (this.currentTab.equals("tab_datos")) {
                final ClientDataTabFragment clientDataTabFragment = (ClientDataTabFragment)this.getChildFragmentManager().findFragmentByTag("tab_datos");
                if (clientDataTabFragment != null) {
                    clientDataTabFragment.saveClient();
                }
            }
        }
    }

    /**
     * Container page for addresses: a list child (tab_domicilios), an edit child
     * (tab_domicilios_editar) and a map child (tab_mapa). Besides swapping them it shows or hides
     * ActCliente's static add button so the button appears only over the list.
     */
    public static class DomiciliosTabFragment extends BaseContainerFragment
    {
        private int               clienteAutonum;

        public DomiciliosTabFragment() {
            super();
            // 0 until onCreate reads cliente_autonum from the arguments; 0 is what TabsAdapter
            // passes without a client.
            this.clienteAutonum = 0;
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (this.getArguments() != null) {
                this.clienteAutonum = this.getArguments().getInt("cliente_autonum", 0);
            }
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_container, container, false);
        }

        @Override
        public void onViewCreated(final View view, final Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            this.initTab();
        }

        /**
         * Lets ActCliente decide on page selection whether the add button belongs on screen.
         */
        private String getCurrentTab() {
            return this.currentTab;
        }

        /**
         * Rebuilds the child matching currentTab after the view is recreated. The list and the map
         * are shown without animation and the editor with animation; none of them forces a new
         * instance.
         */
        private void initTab() {
            if (this.currentTab == null) {
                this.currentTab = "tab_domicilios";
            }
            final String currentTab = this.currentTab;
            switch (currentTab) {
                case "tab_domicilios": {
                    final Bundle arguments = new Bundle();
                    arguments.putInt("cliente_autonum", this.clienteAutonum);
                    this.showTab("tab_domicilios", arguments, false, false);
                    break;
                }
                case "tab_domicilios_editar": {
                    final Bundle arguments2 = new Bundle();
                    arguments2.putInt("cliente_autonum", this.clienteAutonum);
                    // "0" means a new address, so no cliente_domicilio is passed and the editor
                    // opens empty.
                    if (!this.editedItemNumber.equals("0")) {
                        arguments2.putInt("cliente_domicilio", Integer.parseInt(this.editedItemNumber));
                    }
                    this.showTab("tab_domicilios_editar", arguments2, true, false);
                    break;
                }
                case "tab_mapa": {
                    final Bundle arguments3 = new Bundle();
                    // Here fromtab is domicilios, while handleAction passes
                    // tab_domicilios_container for the same map.
                    arguments3.putString("fromtab", "domicilios");
                    arguments3.putInt("cliente_autonum", this.clienteAutonum);
                    // The map screen rebuilds its address id from editedItemNumber. editedItemNumber must hold a
                    // number whenever currentTab is "tab_mapa".
                    arguments3.putInt("cliente_domicilio", Integer.parseInt(this.editedItemNumber));
                    this.showTab("tab_mapa", arguments3, false, false);
                    break;
                }
            }
        }

        /**
         * True while the address editor is the current child and exists; it does not ask the
         * editor whether a field is being edited. setupTabs uses it to relock the other tabs after
         * recreation.
         */
        private boolean isEditingAddress() {
            return this.currentTab.equals("tab_domicilios_editar") && (ClienteDomicilioEditFragment)this.getChildFragmentManager().findFragmentByTag("tab_domicilios_editar") != null;
        }

        /**
         * Passes a coordinates-menu choice to the map child; dropped when no map child exists.
         */
        private void forwardMapOption(final String dialogTag, final int position, final String selectedText, final String aux) {
            final ClienteMapaFragment clienteMapaFragment = (ClienteMapaFragment)this.getChildFragmentManager().findFragmentByTag("tab_mapa");
            if (clienteMapaFragment != null) {
                clienteMapaFragment.onCoordinatesMenuSelected(dialogTag, position, selectedText, aux);
            }
        }

        /**
         * Here animate goes to showFragment and forceNew forces a new fragment. This is the reverse of
         * ContactosTabFragment.showTab. Arguments are always replaced, even on a reused fragment.
         */
        private void showTab(final String tag, final Bundle arguments, final boolean animate, final boolean forceNew) {
            switch (tag) {
                // Each child accepts both its tab_ name and a short name; both map to the same
                // child tag.
                case "tab_domicilios":
                case "domicilios": {
                    Fragment fragment = (ClientDomiciliosFragment)this.getChildFragmentManager().findFragmentByTag("tab_domicilios");
                    if (fragment == null || forceNew) {
                        fragment = new ClientDomiciliosFragment();
                    }
                    fragment.setArguments(arguments);
                    try {
                        this.showFragment(fragment, "tab_domicilios", animate);
                        // The add button creates addresses, so it shows with the list and the
                        // editor and map hide it. A failure here, including one from the static
                        // button, is printed and the change is skipped.
                        ActCliente.fabNuevoCliente.show();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                }
                case "tab_domicilios_editar":
                case "domicilios_editar": {
                    Fragment fragment = (ClienteDomicilioEditFragment)this.getChildFragmentManager().findFragmentByTag("tab_domicilios_editar");
                    if (fragment == null || forceNew) {
                        fragment = new ClienteDomicilioEditFragment();
                    }
                    fragment.setArguments(arguments);
                    try {
                        this.showFragment(fragment, "tab_domicilios_editar", animate);
                        ActCliente.fabNuevoCliente.hide();
                    }
                    catch (Exception ex2) {
                        ex2.printStackTrace();
                    }
                    break;
                }
                case "tab_mapa":
                case "mapa": {
                    Fragment fragment = (ClienteMapaFragment)this.getChildFragmentManager().findFragmentByTag("tab_mapa");
                    if (fragment == null || forceNew) {
                        fragment = new ClienteMapaFragment();
                    }
                    // A null arguments Bundle leaves a reused map with the arguments it already
                    // had.
                    if (arguments != null) {
                        fragment.setArguments(arguments);
                    }
                    try {
                        this.showFragment(fragment, "tab_mapa", animate);
                        ActCliente.fabNuevoCliente.hide();
                    }
                    catch (Exception ex3) {
                        ex3.printStackTrace();
                    }
                    break;
                }
            }
        }

        /**
         * Results of dialogs opened by the map go only to the map child; ignored when it is
         * missing.
         */
        public void onDialogResult(final String dialogTag, final String selected, final String aux) {
            final ClienteMapaFragment clienteMapaFragment = (ClienteMapaFragment)this.getChildFragmentManager().findFragmentByTag("tab_mapa");
            if (clienteMapaFragment != null) {
                clienteMapaFragment.onSelected(dialogTag, selected, aux);
            }
        }

        /**
         * Back handling walks list, editor, map. From the map: pop back to the editor and refresh
         * its address. From the editor: cancel an edit in progress, otherwise pop to the list and
         * show the add button. From the list: close the activity.
         */
        private void handleBack() {
            final String currentTab = this.currentTab;
            boolean handled = true;
            switch (currentTab) {
                case "tab_mapa": {
                    handled = this.popFragment();
                    // Back from the map always marks the editor as current and refreshes it,
                    // whichever screen opened the map.
                    this.currentTab = "tab_domicilios_editar";
                    this.refreshAddress();
                    break;
                }
                case "tab_domicilios_editar": {
                    final ClienteDomicilioEditFragment domicilioEditFragment = (ClienteDomicilioEditFragment)this.getChildFragmentManager().findFragmentByTag("tab_domicilios_editar");
                    if (domicilioEditFragment != null && domicilioEditFragment.isEditing()) {
                        domicilioEditFragment.cancelEditing();
                        break;
                    }
                    handled = this.popFragment();
                    this.currentTab = "tab_domicilios";
                    ActCliente.fabNuevoCliente.show();
                    break;
                }
                case "tab_domicilios": {
                    handled = false;
                    break;
                }
            }
            if (!handled) {
                this.finishActivity();
            }
        }

        /**
         * Asks the editor to reload its address, for example after coordinates were set on the
         * map.
         */
        private void refreshAddress() {
            final ClienteDomicilioEditFragment domicilioEditFragment = (ClienteDomicilioEditFragment)this.getChildFragmentManager().findFragmentByTag("tab_domicilios_editar");
            if (domicilioEditFragment != null) {
                domicilioEditFragment.refreshAddress();
            }
        }

        /**
         * Runs actions forwarded under cliente_accion by the add button and onFragmentInteraction;
         * a missing or unknown action is ignored.
         */
        private void handleAction(final Bundle bundle) {
            final String string = bundle.getString("cliente_accion", null);
            if (string != null) {
                switch (string) {
                    case "nuevo_domicilio": {
                        // "0" tells initTab the editor holds a new address.
                        this.editedItemNumber = Integer.toString(0);
                        final Bundle arguments = new Bundle();
                        arguments.putInt("cliente_autonum", this.clienteAutonum);
                        // A fresh, animated editor even if one was kept.
                        this.showTab("tab_domicilios_editar", arguments, true, true);
                        break;
                    }
                    case "ubicar_domicilio": {
                        // Opens the map for address DOMICILIO without changing editedItemNumber;
                        // the map reports back with volver_domicilios_mapa through
                        // onFragmentInteraction.
                        final int int1 = bundle.getInt("DOMICILIO");
                        final Bundle arguments2 = new Bundle();
                        arguments2.putString("fromtab", "tab_domicilios_container");
                        arguments2.putInt("cliente_autonum", this.clienteAutonum);
                        arguments2.putInt("cliente_domicilio", int1);
                        this.showTab("tab_mapa", arguments2, true, true);
                        break;
                    }
                    case "editar_domicilio": {
                        final int int2 = bundle.getInt("DOMICILIO");
                        // Example: DOMICILIO 3 stores "3" so a rebuild reopens address 3, and the
                        // editor gets cliente_domicilio 3.
                        this.editedItemNumber = Integer.toString(int2);
                        final Bundle arguments3 = new Bundle();
                        arguments3.putInt("cliente_autonum", this.clienteAutonum);
                        arguments3.putInt("cliente_domicilio", int2);
                        this.showTab("tab_domicilios_editar", arguments3, true, true);
                        break;
                    }
                    case "volver_domicilios": {
                        // Editor closed from inside: pop it, return to the list, show the add
                        // button and refresh the list so the change appears.
                        this.popFragment();
                        this.currentTab = "tab_domicilios";
                        ActCliente.fabNuevoCliente.show();
                        final ClientDomiciliosFragment domiciliosFragment = (ClientDomiciliosFragment)this.getChildFragmentManager().findFragmentByTag("tab_domicilios");
                        if (domiciliosFragment != null) {
                            domiciliosFragment.refreshDomicilios();
                            break;
                        }
                        break;
                    }
                    case "volver_domicilios_mapa": {
                        // Map closed from inside: same steps as the back key on the map.
                        this.popFragment();
                        this.currentTab = "tab_domicilios_editar";
                        this.refreshAddress();
                        break;
                    }
                }
            }
        }

        /**
         * Closes the hosting activity with RESULT_CANCELED and a slide-to-right animation; does
         * nothing while detached.
         */
        private void finishActivity() {
            if (this.getActivity() != null) {
                this.getActivity().setResult(Activity.RESULT_CANCELED, new Intent());
                this.getActivity().finish();
                this.getActivity().overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
            }
        }
    }

    /**
     * Creates page fragments by comparing the position with the tab indices set by setupTabs.
     * FragmentStateAdapter adds each page with the tag "f" plus its item id, which by default is
     * the position, and the rest of the activity finds pages through that tag.
     */
    private class TabsAdapter extends FragmentStateAdapter
    {
        /**
         * Number of visible pages, the tabCount worked out in setupTabs.
         */
        private final int pageCount;

        public TabsAdapter(final FragmentActivity fragmentActivity, final int pageCount) {
            super(fragmentActivity);
            this.pageCount = pageCount;
        }

        @Override
        public int getItemCount() {
            return this.pageCount;
        }

        @Override
        public Fragment createFragment(final int n) {
            // Every page gets CLIENTE (the client's autonum, 0 without a client) and
            // request_desde; each branch adds the keys its fragment reads.
            final Bundle arguments = new Bundle();
            arguments.putInt("CLIENTE", (ActCliente.this.cliente != null) ? ActCliente.this.cliente.getAutonum() : 0);
            arguments.putString("request_desde", ActCliente.this.requestFrom);
            if (n == tabInfo) {
                final Fragment fragment = new ClientTabInfoFragment();
                arguments.putInt("cliente_autonum", (ActCliente.this.cliente != null) ? ActCliente.this.cliente.getAutonum() : 0);
                fragment.setArguments(arguments);
                return fragment;
            }
            if (n == tabDatos) {
                final Fragment fragment = new DatosTabFragment();
                arguments.putInt("cliente_autonum", (ActCliente.this.cliente != null) ? ActCliente.this.cliente.getAutonum() : 0);
                fragment.setArguments(arguments);
                return fragment;
            }
            if (n == tabCondiciones) {
                final Fragment fragment = new ClienteTabCondicionesFragment();
                arguments.putInt("cliente_autonum", (ActCliente.this.cliente != null) ? ActCliente.this.cliente.getAutonum() : 0);
                fragment.setArguments(arguments);
                return fragment;
            }
            // Filters are copied from filtros when the page is created, so a page rebuilt by the
            // pager starts with the current filters. Unset type and origin read as '*' (all)
            // through getChar defaults, and unset dates read as 0.
            if (n == tabDocumentos) {
                arguments.putInt("FILTRAR_CLIENTE", (ActCliente.this.cliente != null) ? ActCliente.this.cliente.getAutonum() : 0);
                arguments.putChar("FILTRAR_TIPO", ActCliente.this.filtros.getChar("filtro_documentos_tipo", '*'));
                arguments.putString("FILTRAR_ESTADO", ActCliente.this.filtros.getString("filtro_documentos_estado"));
                arguments.putString("FILTRAR_ENTREGADO", ActCliente.this.filtros.getString("filtro_documentos_entregado"));
                arguments.putChar("FILTRAR_ORIGEN", ActCliente.this.filtros.getChar("filtro_documentos_origen", '*'));
                arguments.putLong("FILTRAR_FECHA_DESDE", ActCliente.this.filtros.getLong("filtro_fecha_desde"));
                arguments.putLong("FILTRAR_FECHA_HASTA", ActCliente.this.filtros.getLong("filtro_fecha_hasta"));
                arguments.putString("FILTRAR_FECHA_TIPO", ActCliente.this.filtros.getString("filtro_fecha_tipo"));
                final Fragment fragment = new ClienteDocumentosFragment();
                fragment.setArguments(arguments);
                return fragment;
            }
            if (n == tabIncidencias) {
                arguments.putInt("FILTRAR_CLIENTE", (ActCliente.this.cliente != null) ? ActCliente.this.cliente.getAutonum() : 0);
                arguments.putString("FILTRAR_FECHA_TIPO", ActCliente.this.filtros.getString("filtro_fecha_tipo"));
                arguments.putLong("FILTRAR_FECHA_DESDE", ActCliente.this.filtros.getLong("filtro_fecha_desde"));
                arguments.putLong("FILTRAR_FECHA_HASTA", ActCliente.this.filtros.getLong("filtro_fecha_hasta"));
                final ClientIncidentsFragment fragment2 = new ClientIncidentsFragment();
                fragment2.setArguments(arguments);
                return fragment2;
            }
            // Charges read their own cobros_ keys; type defaults to '*' and dates to 0.
            if (n == tabCobros) {
                arguments.putInt("cobros_cliente", (ActCliente.this.cliente != null) ? ActCliente.this.cliente.getAutonum() : 0);
                arguments.putChar("cobros_tipo", ActCliente.this.filtros.getChar("filtro_cobros_tipo", '*'));
                arguments.putLong("cobros_fecha_desde", ActCliente.this.filtros.getLong("filtro_fecha_desde", 0L));
                arguments.putLong("cobros_fecha_hasta", ActCliente.this.filtros.getLong("filtro_fecha_hasta", 0L));
                final Fragment fragment = new ClientChargesFragment();
                fragment.setArguments(arguments);
                return fragment;
            }
            if (n == tabDomicilios) {
                arguments.putInt("cliente_autonum", (ActCliente.this.cliente != null) ? ActCliente.this.cliente.getAutonum() : 0);
                final Fragment fragment = new DomiciliosTabFragment();
                fragment.setArguments(arguments);
                return fragment;
            }
            if (n == tabContactos) {
                final Fragment fragment = new ContactosTabFragment();
                arguments.putInt("cliente_autonum", (ActCliente.this.cliente != null) ? ActCliente.this.cliente.getAutonum() : 0);
                fragment.setArguments(arguments);
                return fragment;
            }
            // History gets only the client and date range; its text search is applied separately
            // through filterByDescription.
            if (n == tabHistorial) {
                final Fragment fragment = new ClientHistoryFragment();
                arguments.putInt("historial_cliente", (ActCliente.this.cliente != null) ? ActCliente.this.cliente.getAutonum() : 0);
                arguments.putLong("historial_fecha_desde", ActCliente.this.filtros.getLong("filtro_fecha_desde", 0L));
                arguments.putLong("historial_fecha_hasta", ActCliente.this.filtros.getLong("filtro_fecha_hasta", 0L));
                fragment.setArguments(arguments);
                return fragment;
            }
            // Services get the cost-centre code, null meaning all, and the date range.
            if (n == tabServicios) {
                arguments.putInt("serv_cliente", (ActCliente.this.cliente != null) ? ActCliente.this.cliente.getAutonum() : 0);
                arguments.putString("serv_centro_coste", ActCliente.this.filtros.getString("filtro_centro_coste", null));
                arguments.putLong("serv_fecha_desde", ActCliente.this.filtros.getLong("filtro_fecha_desde", 0L));
                arguments.putLong("serv_fecha_hasta", ActCliente.this.filtros.getLong("filtro_fecha_hasta", 0L));
                final Fragment fragment = new ServicesTabFragment();
                fragment.setArguments(arguments);
                return fragment;
            }
            // Attachments and signatures only need the client id.
            if (n == tabAdjuntos) {
              arguments.putInt("cliente_autonum", (ActCliente.this.cliente != null) ? ActCliente.this.cliente.getAutonum() : 0);
              final Fragment fragment = new ClientAttachmentsFragment();
              fragment.setArguments(arguments);
              return fragment;
            }
            if (n == tabFirmas) {
              arguments.putInt("cliente_autonum", (ActCliente.this.cliente != null) ? ActCliente.this.cliente.getAutonum() : 0);
              final Fragment fragment = new ClientSignDocsFragment();
              fragment.setArguments(arguments);
              return fragment;
            }

            // Positions that match no tab index fall back to a data container.
            arguments.putInt("cliente_autonum", (ActCliente.this.cliente != null) ? ActCliente.this.cliente.getAutonum() : 0);
            final Fragment fragment = new DatosTabFragment();
            fragment.setArguments(arguments);
            return fragment;
        }
    }

    /**
     * Enables or disables every tab except the one named by keptTab, and turns pager swiping on or off
     * with them. keptTab must be one of the currentTab names ("tab_info", "tab_datos_container", …
     * "fragment_firmas") so the caller's own tab stays usable while the others are locked.
     */
    private void setTabsEnabled(final String keptTab, final boolean enabled) {
        // Nothing to do before setupTabs has found the tab layout.
        if (this.tabsCliente == null) {
            return;
        }
        // TabLayout.getTabAt returns null for -1 and for indices past the end, so hidden tabs are
        // skipped by the null checks below.
        final TabLayout.Tab tab = this.tabsCliente.getTabAt(this.tabInfo);
        final TabLayout.Tab tab2 = this.tabsCliente.getTabAt(this.tabDatos);
        final TabLayout.Tab tab3 = this.tabsCliente.getTabAt(this.tabCondiciones);
        final TabLayout.Tab tab4 = this.tabsCliente.getTabAt(this.tabDomicilios);
        final TabLayout.Tab tab5 = this.tabsCliente.getTabAt(this.tabContactos);
        final TabLayout.Tab tab6 = this.tabsCliente.getTabAt(this.tabHistorial);
        final TabLayout.Tab tab7 = this.tabsCliente.getTabAt(this.tabDocumentos);
        final TabLayout.Tab tab8 = this.tabsCliente.getTabAt(this.tabIncidencias);
        final TabLayout.Tab tab9 = this.tabsCliente.getTabAt(this.tabCobros);
        final TabLayout.Tab tab10 = this.tabsCliente.getTabAt(this.tabServicios);
        final TabLayout.Tab tab11 = this.tabsCliente.getTabAt(this.tabAdjuntos);
        final TabLayout.Tab tab12 = this.tabsCliente.getTabAt(this.tabFirmas);
        // Tab views are read from the first child of the TabLayout, assumed to hold one view per
        // tab in order; ViewGroup.getChildAt also returns null out of range, so hidden tabs are
        // skipped here too.
        final View childAt = ((ViewGroup)this.tabsCliente.getChildAt(0)).getChildAt(this.tabInfo);
        final View childAt2 = ((ViewGroup)this.tabsCliente.getChildAt(0)).getChildAt(this.tabDatos);
        final View childAt3 = ((ViewGroup)this.tabsCliente.getChildAt(0)).getChildAt(this.tabCondiciones);
        final View childAt4 = ((ViewGroup)this.tabsCliente.getChildAt(0)).getChildAt(this.tabDomicilios);
        final View childAt5 = ((ViewGroup)this.tabsCliente.getChildAt(0)).getChildAt(this.tabContactos);
        final View childAt6 = ((ViewGroup)this.tabsCliente.getChildAt(0)).getChildAt(this.tabHistorial);
        final View childAt7 = ((ViewGroup)this.tabsCliente.getChildAt(0)).getChildAt(this.tabDocumentos);
        final View childAt8 = ((ViewGroup)this.tabsCliente.getChildAt(0)).getChildAt(this.tabIncidencias);
        final View childAt9 = ((ViewGroup)this.tabsCliente.getChildAt(0)).getChildAt(this.tabCobros);
        final View childAt10 = ((ViewGroup)this.tabsCliente.getChildAt(0)).getChildAt(this.tabServicios);
        final View childAt11 = ((ViewGroup)this.tabsCliente.getChildAt(0)).getChildAt(this.tabAdjuntos);
        final View childAt12 = ((ViewGroup)this.tabsCliente.getChildAt(0)).getChildAt(this.tabFirmas);
        // Swiping follows the flag for every page, including the kept one, so a locked screen can
        // only change page by tapping an enabled tab.
        this.pagerTabs.setUserInputEnabled(enabled);
        // Each block below swaps the tab's icon for its _disabled variant and enables or disables
        // its view, unless it is the kept tab. Example: keptTab tab_adjuntos with enabled false
        // leaves the attachments tab alone, greys and disables the other shown tabs and stops
        // swiping.
        if (!keptTab.equals("tab_info")) {
            if (tab != null) {
                tab.setIcon(enabled ? R.drawable.ic_tab_info : R.drawable.ic_tab_info_disabled);
            }
            if (childAt != null) {
                childAt.setEnabled(enabled);
            }
        }
        if (!keptTab.equals("tab_datos_container")) {
            if (tab2 != null) {
                tab2.setIcon(enabled ? R.drawable.ic_tab_cliente : R.drawable.ic_tab_cliente_disabled);
            }
            if (childAt2 != null) {
                childAt2.setEnabled(enabled);
            }
        }
        if (!keptTab.equals("tab_condiciones")) {
            if (tab3 != null) {
                tab3.setIcon(enabled ? R.drawable.ic_tab_condiciones : R.drawable.ic_tab_condiciones_disabled);
            }
            if (childAt3 != null) {
                childAt3.setEnabled(enabled);
            }
        }
        if (!keptTab.equals("tab_domicilios_container")) {
            if (tab4 != null) {
                tab4.setIcon(enabled ? R.drawable.ic_tab_domicilios : R.drawable.ic_tab_domicilios_disabled);
            }
            if (childAt4 != null) {
                childAt4.setEnabled(enabled);
            }
        }
        if (!keptTab.equals("tab_contactos_container")) {
            if (tab5 != null) {
                tab5.setIcon(enabled ? R.drawable.ic_tab_contactos : R.drawable.ic_tab_contactos_disabled);
            }
            if (childAt5 != null) {
                childAt5.setEnabled(enabled);
            }
        }
        if (!keptTab.equals("tab_historial")) {
            if (tab6 != null) {
                tab6.setIcon(enabled ? R.drawable.ic_tab_historial : R.drawable.ic_tab_historial_disabled);
            }
            if (childAt6 != null) {
                childAt6.setEnabled(enabled);
            }
        }
        if (!keptTab.equals("tab_documentos")) {
            if (tab7 != null) {
                tab7.setIcon(enabled ? R.drawable.ic_tab_documentos : R.drawable.ic_tab_documentos_disabled);
            }
            if (childAt7 != null) {
                childAt7.setEnabled(enabled);
            }
        }
        if (!keptTab.equals("tab_incidencias")) {
            if (tab8 != null) {
                tab8.setIcon(enabled ? R.drawable.ic_tab_incidencias : R.drawable.ic_tab_incidencias_disabled);
            }
            if (childAt8 != null) {
                childAt8.setEnabled(enabled);
            }
        }
        if (!keptTab.equals("tab_cobros")) {
            if (tab9 != null) {
                tab9.setIcon(enabled ? R.drawable.ic_tab_cobros : R.drawable.ic_tab_cobros_disabled);
            }
            if (childAt9 != null) {
                childAt9.setEnabled(enabled);
            }
        }
        if (!keptTab.equals("tab_servicios")) {
            if (tab10 != null) {
                tab10.setIcon(enabled ? R.drawable.ic_tab_ordenes : R.drawable.ic_tab_ordenes_disabled);
            }
            if (childAt10 != null) {
                childAt10.setEnabled(enabled);
            }
        }
        if (!keptTab.equals("tab_adjuntos")) {
            if (tab11 != null) {
                tab11.setIcon(enabled ? R.drawable.ic_attach_file : R.drawable.ic_attach_file_disabled);
            }
            if (childAt11 != null) {
                childAt11.setEnabled(enabled);
            }
        }
      // The signature tab switches between ic_action_edit and ic_action_documentos rather than
      // between an icon and its _disabled variant.
      if (!keptTab.equals("fragment_firmas")) {
        if (tab12 != null) {
          tab12.setIcon(enabled ? R.drawable.ic_action_edit : R.drawable.ic_action_documentos);
        }
        if (childAt12 != null) {
          childAt12.setEnabled(enabled);
        }
      }
    }

    private void setupTabs() {
        // The info tab depends on the CLIENTE extra of the launching intent, not on the id
        // restored from saved state.
        this.tabsCliente = findViewById(R.id.tabsCliente);
        int tabDatos = 0;
        final int intExtra = this.getIntent().getIntExtra("CLIENTE", 0);
        // No client id: the info page is dropped and the data page becomes page 0.
        if (intExtra == 0) {
            final TabLayout.Tab tabAt = this.tabsCliente.getTabAt(0);
            if (tabAt != null) {
                this.tabsCliente.removeTab(tabAt);
            }
            this.tabInfo = -1;
            tabDatos = 0;
        }
        else {
            this.tabInfo = 0;
            tabDatos = 1;
        }
        this.tabDatos = tabDatos;
        // Indices are handed out in page order; each optional tab either takes the next index or
        // gets -1. Example for an existing client with every permission except sales, version code
        // 2161 or more and a non-zero numeric code: info 0, data 1, conditions -1, addresses 2,
        // contacts 3, documents 4, incidents 5, charges 6, history 7, services 8, attachments 9,
        // signatures 10, tabCount 11.
        int tabCondiciones = tabDatos + 1;
        if (this.config.isPermAccessSales()) {
            this.tabCondiciones = tabCondiciones;
            ++tabCondiciones;
        }
        else {
            // The tab that would sit at this index is removed so the layout's later positions line
            // up with the remaining indices.
            final TabLayout.Tab tabAt2 = this.tabsCliente.getTabAt(tabCondiciones);
            if (tabAt2 != null) {
                this.tabsCliente.removeTab(tabAt2);
            }
            this.tabCondiciones = -1;
        }
        // Addresses and contacts are always shown and take the next two indices.
        this.tabDomicilios = tabCondiciones;
        int tabContactos = tabCondiciones + 1;
        this.tabContactos = tabContactos;
        int nextTab = tabContactos + 1;
        if (this.config.isPermAccessDocuments()) {
            this.tabDocumentos = nextTab;
            ++nextTab;
        }
        else {
            final TabLayout.Tab tabAt3 = this.tabsCliente.getTabAt(nextTab);
            if (tabAt3 != null) {
                this.tabsCliente.removeTab(tabAt3);
            }
            this.tabDocumentos = -1;
        }
        if (this.config.isPermAccessIncidents()) {
            this.tabIncidencias = nextTab;
            ++nextTab;
        }
        else {
            final TabLayout.Tab tabAt4 = this.tabsCliente.getTabAt(nextTab);
            if (tabAt4 != null) {
                this.tabsCliente.removeTab(tabAt4);
            }
            this.tabIncidencias = -1;
        }
        if (this.config.isPermAccessPayments()) {
            this.tabCobros = nextTab;
            ++nextTab;
        }
        else {
            final TabLayout.Tab tabAt5 = this.tabsCliente.getTabAt(nextTab);
            if (tabAt5 != null) {
                this.tabsCliente.removeTab(tabAt5);
            }
            this.tabCobros = -1;
        }
        // History is always shown, right after charges; tabCount then points at the next free
        // index.
        final int tabHistorial = nextTab;
        int tabCount = nextTab + 1;
        this.tabHistorial = tabHistorial;
        if (this.config.isPermAccessOrders()) {
            this.tabServicios = tabCount;
            ++tabCount;
        }
        else {
            final TabLayout.Tab tabAt6 = this.tabsCliente.getTabAt(tabCount);
            if (tabAt6 != null) {
                this.tabsCliente.removeTab(tabAt6);
            }
            this.tabServicios = -1;
        }
        // Attachments need version code 83 or more and a loaded client with a non-zero numeric
        // code; loadCliente loads the client before initViews reaches this point.
        if (this.config.getQlinkVersionCode() >= 83 && this.cliente != null && this.cliente.getNumericCode() != 0) {
            this.tabAdjuntos = tabCount;
            ++tabCount;
        }
        else {
            final TabLayout.Tab tabAt7 = this.tabsCliente.getTabAt(tabCount);
            if (tabAt7 != null) {
                this.tabsCliente.removeTab(tabAt7);
            }
            this.tabAdjuntos = -1;
        }

      // Signatures need version code 2161 or more, with the same client conditions as attachments.
      if (this.config.getQlinkVersionCode() >= 2161 && this.cliente != null && this.cliente.getNumericCode() != 0) {
        this.tabFirmas = tabCount;
        ++tabCount;
      }
      else {
        final TabLayout.Tab tabAt7 = this.tabsCliente.getTabAt(tabCount);
        if (tabAt7 != null) {
          this.tabsCliente.removeTab(tabAt7);
        }
        this.tabFirmas = -1;
      }

        // tabCount now equals the number of visible tabs. The adapter's page count and the tab* indices
        // must agree. Any index at or above tabCount would never be created or selected.
        final TabsAdapter mSectionsPageAdapter = new TabsAdapter(this, tabCount);
        this.pagerTabs = findViewById(R.id.vpClienteTabs);
        try {
            // A failure to set the adapter is printed, reported to crash logging and to the log
            // with a tag, and setup continues.
            this.pagerTabs.setAdapter(mSectionsPageAdapter);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            LogReporter.recordCrashlyticsException(ex);
            LogReporter.logExceptionWithTag(this, "ActCliente", ex, "mViewPager.setAdapter(mSectionsPageAdapter)");
        }
        // Page selection drives currentTab, the add button and the edit, search and filter toolbar
        // items; each branch sets them for its own page.
        this.pagerTabs.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(final int n) {
                LogReporter.logInfo("ActCliente", "onPageSelected");
                boolean b;
                // b is true only for a loaded client whose numeric code is 0, that is a client
                // still being created; it feeds the create-permission part of the edit rule.
                if (ActCliente.this.cliente == null || ActCliente.this.cliente.getNumericCode() != 0) {
                    b = false;
                }
                else {
                    b = true;
                }
                super.onPageSelected(n);
                if (n == ActCliente.this.tabInfo) {
                    ActCliente.this.currentTab = "tab_info";
                    ActCliente.fabNuevoCliente.hide();
                    if (ActCliente.this.editarMenuItem != null) {
                        ActCliente.this.editarMenuItem.setVisible(false);
                    }
                    if (ActCliente.this.buscarMenuItem != null) {
                        if (ActCliente.this.buscarMenuItem.isActionViewExpanded()) {
                            ActCliente.this.buscarMenuItem.collapseActionView();
                        }
                        ActCliente.this.buscarMenuItem.setVisible(false);
                    }
                    if (ActCliente.this.filtrarMenuItem != null) {
                        ActCliente.this.filtrarMenuItem.setVisible(false);
                    }
                }
                else if (n == ActCliente.this.tabDatos) {
                    ActCliente.this.currentTab = "tab_datos_container";
                    ActCliente.fabNuevoCliente.hide();
                    if (ActCliente.this.editarMenuItem != null) {
                        // The edit item is offered on the data page only while its form child is
                        // on top. Before that container exists, the rule alone decides: create
                        // permission for a new client, or modify permission.
                        final DatosTabFragment datosTabFragment = (DatosTabFragment)ActCliente.this.getSupportFragmentManager().findFragmentByTag("f" + ActCliente.this.tabDatos);
                        if (datosTabFragment != null) {
                            if (datosTabFragment.getCurrentTab().equals("tab_datos")) {
                                ActCliente.this.editarMenuItem.setVisible((ActCliente.this.config.isPermCreateClient() && b) || ActCliente.this.config.isPermModClient());
                            }
                            else {
                                ActCliente.this.editarMenuItem.setVisible(false);
                            }
                        }
                        else {
                            ActCliente.this.editarMenuItem.setVisible((ActCliente.this.config.isPermCreateClient() && b) || ActCliente.this.config.isPermModClient());
                        }
                    }
                    if (ActCliente.this.buscarMenuItem != null) {
                        if (ActCliente.this.buscarMenuItem.isActionViewExpanded()) {
                            ActCliente.this.buscarMenuItem.collapseActionView();
                        }
                        ActCliente.this.buscarMenuItem.setVisible(false);
                        // On this page any history search is dropped: the search view is collapsed
                        // and the history list is filtered with null.
                        final ClientHistoryFragment clientHistoryFragment = (ClientHistoryFragment)ActCliente.this.getSupportFragmentManager().findFragmentByTag("f" + ActCliente.this.tabHistorial);
                        if (clientHistoryFragment != null) {
                            clientHistoryFragment.filterByDescription(null);
                        }
                    }
                    if (ActCliente.this.filtrarMenuItem != null) {
                        ActCliente.this.filtrarMenuItem.setVisible(false);
                    }
                }
                else if (n == ActCliente.this.tabCondiciones) {
                    ActCliente.this.currentTab = "tab_condiciones";
                    ActCliente.fabNuevoCliente.hide();
                    if (ActCliente.this.editarMenuItem != null) {
                        ActCliente.this.editarMenuItem.setVisible((ActCliente.this.config.isPermCreateClient() && b) || ActCliente.this.config.isPermModClient());
                    }
                    if (ActCliente.this.buscarMenuItem != null) {
                        if (ActCliente.this.buscarMenuItem.isActionViewExpanded()) {
                            ActCliente.this.buscarMenuItem.collapseActionView();
                        }
                        ActCliente.this.buscarMenuItem.setVisible(false);
                        final ClientHistoryFragment clientHistoryFragment2 = (ClientHistoryFragment)ActCliente.this.getSupportFragmentManager().findFragmentByTag("f" + ActCliente.this.tabHistorial);
                        if (clientHistoryFragment2 != null) {
                            clientHistoryFragment2.filterByDescription(null);
                        }
                    }
                    if (ActCliente.this.filtrarMenuItem != null) {
                        ActCliente.this.filtrarMenuItem.setVisible(false);
                    }
                }
                else if (n == ActCliente.this.tabDomicilios) {
                    ActCliente.this.currentTab = "tab_domicilios_container";
                    if (ActCliente.this.buscarMenuItem != null) {
                        if (ActCliente.this.buscarMenuItem.isActionViewExpanded()) {
                            ActCliente.this.buscarMenuItem.collapseActionView();
                        }
                        ActCliente.this.buscarMenuItem.setVisible(false);
                    }
                    if (ActCliente.this.editarMenuItem != null) {
                        ActCliente.this.editarMenuItem.setVisible(false);
                    }
                    if (ActCliente.this.filtrarMenuItem != null) {
                        ActCliente.this.filtrarMenuItem.setVisible(false);
                    }

                    // The add button creates addresses, so it shows when the list child is on top,
                    // or when the container does not exist yet and will open on the list.
                    final DomiciliosTabFragment domiciliosTabFragment = (DomiciliosTabFragment)ActCliente.this.getSupportFragmentManager().findFragmentByTag("f" + ActCliente.this.tabDomicilios);
                    if (domiciliosTabFragment != null) {
                        if (domiciliosTabFragment.getCurrentTab().equals("tab_domicilios")) {
                            ActCliente.fabNuevoCliente.show();
                        }
                        else {
                            ActCliente.fabNuevoCliente.hide();
                        }
                    }
                    else {
                        ActCliente.fabNuevoCliente.show();
                    }
                }
                else if (n == ActCliente.this.tabContactos) {
                    ActCliente.this.currentTab = "tab_contactos_container";
                    ActCliente.fabNuevoCliente.hide();
                    if (ActCliente.this.buscarMenuItem != null) {
                        if (ActCliente.this.buscarMenuItem.isActionViewExpanded()) {
                            ActCliente.this.buscarMenuItem.collapseActionView();
                        }
                        ActCliente.this.buscarMenuItem.setVisible(false);
                    }
                    if (ActCliente.this.editarMenuItem != null) {
                        ActCliente.this.editarMenuItem.setVisible(false);
                    }
                    if (ActCliente.this.filtrarMenuItem != null) {
                        ActCliente.this.filtrarMenuItem.setVisible(false);
                    }
                }
                else if (n == ActCliente.this.tabDocumentos) {
                    ActCliente.this.currentTab = "tab_documentos";
                    // The new-document FAB needs the create permission. In routes mode it also
                    // needs repository.hasOpenPeriod. Otherwise it needs a non-zero
                    // representative.
                    if (ActCliente.this.config.isPermCreateDeliveryNote()) {
                        // Routes mode asks the repository for an open period, opening and closing
                        // it around the query; other modes need a non-zero representative.
                        if (ActCliente.this.config.isRoutesMode()) {
                            ActCliente.this.repository.open();
                            if (ActCliente.this.repository.hasOpenPeriod(ActCliente.this)) {
                                ActCliente.fabNuevoCliente.show();
                            }
                            else {
                                ActCliente.fabNuevoCliente.hide();
                            }
                            ActCliente.this.repository.close();
                        }
                        else if (ActCliente.this.config.getRepresentative1() != 0) {
                            ActCliente.fabNuevoCliente.show();
                        }
                        else {
                            ActCliente.fabNuevoCliente.hide();
                        }
                    }
                    else {
                        ActCliente.fabNuevoCliente.hide();
                    }
                    if (ActCliente.this.buscarMenuItem != null) {
                        if (ActCliente.this.buscarMenuItem.isActionViewExpanded()) {
                            ActCliente.this.buscarMenuItem.collapseActionView();
                        }
                        ActCliente.this.buscarMenuItem.setVisible(false);
                    }
                    if (ActCliente.this.editarMenuItem != null) {
                        ActCliente.this.editarMenuItem.setVisible(false);
                    }
                    if (ActCliente.this.filtrarMenuItem != null) {
                        // The filter drawer switches to the document rows;
                        // setupDocumentosFilterMenu redraws the shared drawer items for this page.
                        ActCliente.this.filtrarMenuItem.setVisible(true);
                        ActCliente.this.setupDocumentosFilterMenu();
                    }
                }
                else if (n == ActCliente.this.tabIncidencias) {
                    ActCliente.this.currentTab = "tab_incidencias";
                    // Incidents follow the document rule, except that outside routes mode the
                    // create permission alone shows the add button.
                    if (ActCliente.this.config.isPermCreateIncident()) {
                        if (ActCliente.this.config.isRoutesMode()) {
                            ActCliente.this.repository.open();
                            if (ActCliente.this.repository.hasOpenPeriod(ActCliente.this)) {
                                ActCliente.fabNuevoCliente.show();
                            }
                            else {
                                ActCliente.fabNuevoCliente.hide();
                            }
                            ActCliente.this.repository.close();
                        }
                        else {
                            ActCliente.fabNuevoCliente.show();
                        }
                    }
                    else {
                        ActCliente.fabNuevoCliente.hide();
                    }
                    if (ActCliente.this.buscarMenuItem != null) {
                        if (ActCliente.this.buscarMenuItem.isActionViewExpanded()) {
                            ActCliente.this.buscarMenuItem.collapseActionView();
                        }
                        ActCliente.this.buscarMenuItem.setVisible(false);
                    }
                    if (ActCliente.this.editarMenuItem != null) {
                        ActCliente.this.editarMenuItem.setVisible(false);
                    }
                    if (ActCliente.this.filtrarMenuItem != null) {
                        ActCliente.this.filtrarMenuItem.setVisible(true);
                        ActCliente.this.setupIncidenciasFilterMenu();
                    }
                }
                else if (n == ActCliente.this.tabCobros) {
                    ActCliente.this.currentTab = "tab_cobros";
                    // Charges have no add button; the drawer switches to the charges type row.
                    ActCliente.fabNuevoCliente.hide();
                    if (ActCliente.this.buscarMenuItem != null) {
                        if (ActCliente.this.buscarMenuItem.isActionViewExpanded()) {
                            ActCliente.this.buscarMenuItem.collapseActionView();
                        }
                        ActCliente.this.buscarMenuItem.setVisible(false);
                    }
                    if (ActCliente.this.editarMenuItem != null) {
                        ActCliente.this.editarMenuItem.setVisible(false);
                    }
                    if (ActCliente.this.filtrarMenuItem != null) {
                        ActCliente.this.filtrarMenuItem.setVisible(true);
                        ActCliente.this.setupCobrosFilterMenu();
                    }
                }
                else if (n == ActCliente.this.tabHistorial) {
                    // History is the only page with the search item; its expanded state is left as
                    // it was.
                    ActCliente.this.currentTab = "tab_historial";
                    ActCliente.fabNuevoCliente.hide();
                    if (ActCliente.this.buscarMenuItem != null) {
                        ActCliente.this.buscarMenuItem.setVisible(true);
                    }
                    if (ActCliente.this.editarMenuItem != null) {
                        ActCliente.this.editarMenuItem.setVisible(false);
                    }
                    if (ActCliente.this.filtrarMenuItem != null) {
                        ActCliente.this.filtrarMenuItem.setVisible(true);
                        ActCliente.this.setupHistorialFilterMenu();
                    }
                }
                else if (n == ActCliente.this.tabServicios) {
                    // Services show only the cost-centre and date filters and no add button.
                    ActCliente.this.currentTab = "tab_servicios";
                    ActCliente.fabNuevoCliente.hide();
                    if (ActCliente.this.buscarMenuItem != null) {
                        ActCliente.this.buscarMenuItem.setVisible(false);
                    }
                    if (ActCliente.this.editarMenuItem != null) {
                        ActCliente.this.editarMenuItem.setVisible(false);
                    }
                    if (ActCliente.this.filtrarMenuItem != null) {
                        ActCliente.this.filtrarMenuItem.setVisible(true);
                        ActCliente.this.setupServiciosFilterMenu();
                    }
                }
                else if (n == ActCliente.this.tabAdjuntos) {
                  // The attachments page shows the add button without a permission check; tapping
                  // it opens the attachment source dialog.
                  ActCliente.this.currentTab = "tab_adjuntos";
                  ActCliente.fabNuevoCliente.show();
                  if (ActCliente.this.buscarMenuItem != null) {
                    ActCliente.this.buscarMenuItem.setVisible(false);
                  }
                  if (ActCliente.this.editarMenuItem != null) {
                    ActCliente.this.editarMenuItem.setVisible(false);
                  }
                  if (ActCliente.this.filtrarMenuItem != null) {
                    ActCliente.this.filtrarMenuItem.setVisible(false);
                  }
                }
                else if (n == ActCliente.this.tabFirmas) {
                  // Signatures have no add button and no toolbar actions.
                  ActCliente.this.currentTab = "fragment_firmas";
                  ActCliente.fabNuevoCliente.hide();
                  if (ActCliente.this.buscarMenuItem != null) {
                    ActCliente.this.buscarMenuItem.setVisible(false);
                  }
                  if (ActCliente.this.editarMenuItem != null) {
                    ActCliente.this.editarMenuItem.setVisible(false);
                  }
                  if (ActCliente.this.filtrarMenuItem != null) {
                    ActCliente.this.filtrarMenuItem.setVisible(false);
                  }
                }
            }
        });
        // TabLayoutMediator with automatic refresh on and smooth scrolling off; the strategy gives
        // each position the icon and text of the tab whose index it matches, and positions
        // matching none get neither.
        new TabLayoutMediator(this.tabsCliente, this.pagerTabs, true, false, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(final TabLayout.Tab tab, final int n) {
                if (n == ActCliente.this.tabInfo) {
                    tab.setIcon(ContextCompat.getDrawable(ActCliente.this, R.drawable.ic_tab_info));
                    tab.setText(ActCliente.this.getString(R.string.info_clientes_info));
                }
                else if (n == ActCliente.this.tabDatos) {
                    tab.setIcon(ContextCompat.getDrawable(ActCliente.this, R.drawable.ic_tab_cliente));
                    tab.setText(ActCliente.this.getString(R.string.title_cliente_tab_datos));
                }
                else if (n == ActCliente.this.tabCondiciones) {
                    tab.setIcon(ContextCompat.getDrawable(ActCliente.this, R.drawable.ic_tab_condiciones));
                    tab.setText(ActCliente.this.getString(R.string.title_cliente_tab_condiciones));
                }
                else if (n == ActCliente.this.tabDomicilios) {
                    tab.setIcon(ContextCompat.getDrawable(ActCliente.this, R.drawable.ic_tab_domicilios));
                    tab.setText(ActCliente.this.getString(R.string.title_cliente_tab_domicilios));
                }
                else if (n == ActCliente.this.tabContactos) {
                    tab.setIcon(ContextCompat.getDrawable(ActCliente.this, R.drawable.ic_tab_contactos));
                    tab.setText(ActCliente.this.getString(R.string.title_cliente_tab_contactos));
                }
                else if (n == ActCliente.this.tabHistorial) {
                    tab.setIcon(ContextCompat.getDrawable(ActCliente.this, R.drawable.ic_tab_historial));
                    tab.setText(ActCliente.this.getString(R.string.title_cliente_tab_historial));
                }
                else if (n == ActCliente.this.tabDocumentos) {
                    tab.setIcon(ContextCompat.getDrawable(ActCliente.this, R.drawable.ic_tab_documentos));
                    tab.setText(ActCliente.this.getString(R.string.title_cliente_tab_documentos));
                }
                else if (n == ActCliente.this.tabIncidencias) {
                    tab.setIcon(ContextCompat.getDrawable(ActCliente.this, R.drawable.ic_tab_incidencias));
                    tab.setText(ActCliente.this.getString(R.string.title_cliente_tab_incidencias));
                }
                else if (n == ActCliente.this.tabCobros) {
                    tab.setIcon(ContextCompat.getDrawable(ActCliente.this, R.drawable.ic_tab_cobros));
                    tab.setText(ActCliente.this.getString(R.string.title_cliente_tab_cobros));
                }
                else if (n == ActCliente.this.tabServicios) {
                    tab.setIcon(ContextCompat.getDrawable(ActCliente.this, R.drawable.ic_tab_ordenes));
                    tab.setText(ActCliente.this.getString(R.string.title_cliente_tab_historico_servicio));
                }
                else if (n == ActCliente.this.tabAdjuntos) {
                  tab.setIcon(ContextCompat.getDrawable(ActCliente.this, R.drawable.ic_attach_file));
                  tab.setText(ActCliente.this.getString(R.string.label_servicio_adjuntos));
                }
                else if (n == ActCliente.this.tabFirmas) {
                  tab.setIcon(ContextCompat.getDrawable(ActCliente.this, R.drawable.ic_action_edit));
                  tab.setText(ActCliente.this.getString(R.string.tvDocFirmaFirmar));
                }
            }
        }).attach();

        // After recreation currentTab comes from saved state; if its page is still mid-edit, the
        // other tabs are locked again as they were before the rebuild.
        if (this.currentTab != null) {
            switch (this.currentTab) {
                case "tab_domicilios_container": {
                    final DomiciliosTabFragment domiciliosTabFragment = (DomiciliosTabFragment)this.getSupportFragmentManager().findFragmentByTag("f" + this.tabDomicilios);
                    if (domiciliosTabFragment != null && domiciliosTabFragment.isEditingAddress()) {
                        this.setTabsEnabled("tab_domicilios_container", false);
                    }
                    break;
                }
                case "tab_datos_container": {
                    final DatosTabFragment datosTabFragment = (DatosTabFragment)this.getSupportFragmentManager().findFragmentByTag("f" + this.tabDatos);
                    if (datosTabFragment != null && datosTabFragment.hasPendingEdits()) {
                        this.setTabsEnabled("tab_datos_container", false);
                    }
                    break;
                }
                case "tab_condiciones": {
                    final ClienteTabCondicionesFragment clienteTabCondicionesFragment = (ClienteTabCondicionesFragment)this.getSupportFragmentManager().findFragmentByTag("f" + this.tabCondiciones);
                    if (clienteTabCondicionesFragment != null && clienteTabCondicionesFragment.isEditing()) {
                        this.setTabsEnabled("tab_condiciones", false);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Stores the start of the date range in filtros and shows it, formatted, on the drawer's from
     * row. It does not apply filters; callers call applyFilters afterwards.
     */
    private void setFechaDesde(final Calendar value) {
        final TextView textView = (TextView)this.navFiltros.getMenu().findItem(R.id.menu_cliente_filtro_fecha_especifica_desde).getActionView();
        this.filtros.putLong("filtro_fecha_desde", value.getTimeInMillis());
        textView.setText(DateUtils.formatNumericDate(value, false, true, true));
    }

    /**
     * Same as setFechaDesde for the end of the range and the to row.
     */
    private void setFechaHasta(final Calendar value) {
        final TextView textView = (TextView)this.navFiltros.getMenu().findItem(R.id.menu_cliente_filtro_fecha_especifica_hasta).getActionView();
        this.filtros.putLong("filtro_fecha_hasta", value.getTimeInMillis());
        textView.setText(DateUtils.formatNumericDate(value, false, true, true));
    }

    /**
     * Hides both specific-date rows and writes the default range, start of the current year to the
     * end of today, into filtros; applyFilters then replaces that range for every type other than
     * especifica.
     */
    private void resetFechaEspecifica() {
        final Menu menu = this.navFiltros.getMenu();
        menu.findItem(R.id.menu_cliente_filtro_fecha_especifica_desde).setVisible(false);
        menu.findItem(R.id.menu_cliente_filtro_fecha_especifica_hasta).setVisible(false);
        this.setDefaultDateRange();
    }

    /**
     * Recomputes the date range from the stored range type, then pushes the filters to each page
     * fragment that exists. Only especifica keeps the from and to values set by the pickers.
     * Example: type 30dias takes FECHA_DESDE and FECHA_HASTA from
     * DateUtils.buildDateRangeBundle("30dias"); a null type is passed to it as null.
     */
    private void applyFilters() {
        if (this.filtros != null) {
            final String fechaTipo = this.filtros.getString("filtro_fecha_tipo", null);
            if (fechaTipo == null || !fechaTipo.equals("especifica")) {
                final Bundle dateRangeBundle = DateUtils.buildDateRangeBundle(fechaTipo);
                this.filtros.putLong("filtro_fecha_desde", dateRangeBundle.getLong("FECHA_DESDE"));
                this.filtros.putLong("filtro_fecha_hasta", dateRangeBundle.getLong("FECHA_HASTA"));
            }
            // The five apply methods run in this order and each writes the shared filter icon, and
            // documents, incidents and charges each write the shared type label; the last writer
            // decides what they show until a page's setup method redraws them on page selection.
            applyDocumentosFilters();
            applyIncidenciasFilters();
            applyCobrosFilters();
            applyHistorialFilters();
            applyServiciosFilters();
        }
    }

    /**
     * Refreshes the type label and the filter icon from filtros, then, when the charges page
     * exists, sends it the client, type and date range through restoreFilters.
     */
    private void applyCobrosFilters() {
        if (this.filtros != null) {
            final Menu menu = this.navFiltros.getMenu();
            final char char1 = this.filtros.getChar("filtro_cobros_tipo", '*');
            final String string = this.filtros.getString("filtro_fecha_tipo", null);
            final long long1 = this.filtros.getLong("filtro_fecha_desde", 0L);
            final long long2 = this.filtros.getLong("filtro_fecha_hasta", 0L);
            final TextView textView = (TextView)menu.findItem(R.id.menu_cliente_filtro_tipo).getActionView();
            if (char1 == '*') {
                textView.setText(this.getString(R.string.valor_todos));
            }
            else {
                // A type other than '*' is looked up as a collection type; when none matches, the
                // label keeps its previous text.
                this.repository.open();
                final CollectionType code = this.repository.findCode(char1);
                this.repository.close();
                if (code != null) {
                    textView.setText(code.getPattern());
                }
            }
            if (this.filtrarMenuItem != null) {
                // The plain icon appears only when the type is all and the range is 1anyo; any
                // other combination marks the filter as active.
                if (char1 == '*' && string != null && string.equals("1anyo")) {
                    this.filtrarMenuItem.setIcon(R.drawable.ic_action_filtrar);
                }
                else {
                    this.filtrarMenuItem.setIcon(R.drawable.ic_action_filtrar_selected);
                }
            }
            final ClientChargesFragment clientChargesFragment = (ClientChargesFragment)this.getSupportFragmentManager().findFragmentByTag("f" + this.tabCobros);
            if (clientChargesFragment != null) {
                final Bundle bundle = new Bundle();
                bundle.putInt("cobros_cliente", (this.cliente != null) ? this.cliente.getAutonum() : 0);
                bundle.putChar("cobros_tipo", char1);
                bundle.putLong("cobros_fecha_desde", long1);
                bundle.putLong("cobros_fecha_hasta", long2);
                clientChargesFragment.restoreFilters(bundle);
            }
        }
    }

    /**
     * History filters only by date range; filtros is created in onCreate before any caller reaches
     * this.
     */
    private void applyHistorialFilters() {
        final String string = this.filtros.getString("filtro_fecha_tipo", null);
        final long long1 = this.filtros.getLong("filtro_fecha_desde", 0L);
        final long long2 = this.filtros.getLong("filtro_fecha_hasta", 0L);
        if (this.filtrarMenuItem != null) {
            if (string != null && string.equals("1anyo")) {
                this.filtrarMenuItem.setIcon(R.drawable.ic_action_filtrar);
            }
            else {
                this.filtrarMenuItem.setIcon(R.drawable.ic_action_filtrar_selected);
            }
        }
        // The history page receives client and range through applyArguments; the text search set
        // from the toolbar is not part of this bundle.
        final ClientHistoryFragment clientHistoryFragment = (ClientHistoryFragment)this.getSupportFragmentManager().findFragmentByTag("f" + this.tabHistorial);
        if (clientHistoryFragment != null) {
            final Bundle bundle = new Bundle();
            bundle.putInt("historial_cliente", (this.cliente != null) ? this.cliente.getAutonum() : 0);
            bundle.putLong("historial_fecha_desde", long1);
            bundle.putLong("historial_fecha_hasta", long2);
            clientHistoryFragment.applyArguments(bundle);
        }
    }

    /**
     * Updates the type, state, delivered and origin labels and the filter icon from filtros, then
     * sends the full filter set, tagged with FRG_DESDE ActCliente, to the documents page through
     * aplicarFiltros.
     */
    private void applyDocumentosFilters() {
        if (this.filtros != null) {
            final Menu menu = this.navFiltros.getMenu();
            final char char1 = this.filtros.getChar("filtro_documentos_tipo", '*');
            final String string = this.filtros.getString("filtro_documentos_estado", null);
            final String string2 = this.filtros.getString("filtro_documentos_entregado", null);
            final char char2 = this.filtros.getChar("filtro_documentos_origen", '*');
            final String string3 = this.filtros.getString("filtro_fecha_tipo", null);
            final long long1 = this.filtros.getLong("filtro_fecha_desde", 0L);
            final long long2 = this.filtros.getLong("filtro_fecha_hasta", 0L);
            final TextView textView = (TextView)menu.findItem(R.id.menu_cliente_filtro_tipo).getActionView();
            if (char1 == '*') {
                textView.setText(this.getString(R.string.valor_todos));
            }
            else {
                textView.setText(Document.labelForType(this, char1));
            }
            final TextView textView2 = (TextView)menu.findItem(R.id.menu_cliente_filtro_estado).getActionView();
            if (string == null) {
                textView2.setText(this.getString(R.string.valor_todos));
            }
            else {
                // State values outside the four listed cases leave the label unchanged; the same
                // holds for delivered values and for origin chars other than '*', 'E' and 'M'.
                switch (string) {
                    case "todos": {
                        textView2.setText(this.getString(R.string.valor_todos));
                        break;
                    }
                    case "pendiente_cobro": {
                        textView2.setText(this.getString(R.string.valor_filtro_documento_estado_pendiente_cobro));
                        break;
                    }
                    case "pendiente_firma": {
                        textView2.setText(this.getString(R.string.valor_filtro_documento_estado_pendiente_firma));
                        break;
                    }
                    case "cobrado": {
                        textView2.setText(this.getString(R.string.valor_filtro_documento_estado_cobrado));
                        break;
                    }
                }
            }
            final TextView textView3 = (TextView)menu.findItem(R.id.menu_cliente_filtro_entregado).getActionView();
            if (string2 == null) {
                textView3.setText(this.getString(R.string.valor_todos));
            }
            else {
                switch (string2) {
                    case "todos": {
                        textView3.setText(this.getString(R.string.valor_todos));
                        break;
                    }
                    case "no_entregado": {
                        textView3.setText(this.getString(R.string.valor_filtro_documento_entregado_no));
                        break;
                    }
                    case "entregado": {
                        textView3.setText(this.getString(R.string.valor_filtro_documento_entregado_si));
                        break;
                    }
                }
            }
            final TextView textView4 = (TextView)menu.findItem(R.id.menu_cliente_filtro_origen).getActionView();
            if (char2 == '*') {
                textView4.setText(this.getString(R.string.valor_todos));
            }
            else if (char2 == 'E') {
                textView4.setText(this.getString(R.string.valor_filtro_documento_origen_erp));
            }
            else if (char2 == 'M') {
                textView4.setText(this.getString(R.string.valor_filtro_documento_origen_qmb));
            }
            if (this.filtrarMenuItem != null) {
                if (char1 == '*' && string == null && string2 == null && char2 == '*' && string3 != null && string3.equals("1anyo")) {
                    this.filtrarMenuItem.setIcon(R.drawable.ic_action_filtrar);
                }
                else {
                    this.filtrarMenuItem.setIcon(R.drawable.ic_action_filtrar_selected);
                }
            }
            final ClienteDocumentosFragment documentosFragment = (ClienteDocumentosFragment)this.getSupportFragmentManager().findFragmentByTag("f" + this.tabDocumentos);
            if (documentosFragment != null) {
                final Bundle bundle = new Bundle();
                bundle.putInt("FILTRAR_CLIENTE", (this.cliente != null) ? this.cliente.getAutonum() : 0);
                bundle.putChar("FILTRAR_TIPO", char1);
                bundle.putString("FILTRAR_ESTADO_COBRO", string);
                bundle.putString("FILTRAR_ENTREGADO", string2);
                bundle.putChar("FILTRAR_ORIGEN", char2);
                bundle.putString("FILTRAR_FECHA_TIPO", string3);
                bundle.putLong("FILTRAR_FECHA_DESDE", long1);
                bundle.putLong("FILTRAR_FECHA_HASTA", long2);
                bundle.putString("FRG_DESDE", "ActCliente");
                documentosFragment.aplicarFiltros(bundle, true);
            }
        }
    }

    /**
     * Updates the shared type label with the incident type and the filter icon, then sends client,
     * type and range to the incidents page through setFilterArgs.
     */
    private void applyIncidenciasFilters() {
        if (this.filtros != null) {
            final Menu menu = this.navFiltros.getMenu();
            final char char1 = this.filtros.getChar("filtro_incidencias_tipo", '*');
            final String string = this.filtros.getString("filtro_fecha_tipo", null);
            final long long1 = this.filtros.getLong("filtro_fecha_desde", 0L);
            final long long2 = this.filtros.getLong("filtro_fecha_hasta", 0L);
            final TextView textView = (TextView)menu.findItem(R.id.menu_cliente_filtro_tipo).getActionView();
            if (char1 == '*') {
                textView.setText(this.getString(R.string.valor_todos));
            }
            else {
                textView.setText(Incidence.labelForType(this, char1));
            }
            if (this.filtrarMenuItem != null) {
                if (char1 == '*' && string != null && string.equals("1anyo")) {
                    this.filtrarMenuItem.setIcon(R.drawable.ic_action_filtrar);
                }
                else {
                    this.filtrarMenuItem.setIcon(R.drawable.ic_action_filtrar_selected);
                }
            }
            final ClientIncidentsFragment clientIncidentsFragment = (ClientIncidentsFragment)this.getSupportFragmentManager().findFragmentByTag("f" + this.tabIncidencias);
            if (clientIncidentsFragment != null) {
                final Bundle bundle = new Bundle();
                bundle.putInt("FILTRAR_CLIENTE", (this.cliente != null) ? this.cliente.getAutonum() : 0);
                bundle.putChar("FILTRAR_TIPO", char1);
                bundle.putString("FILTRAR_FECHA_TIPO", string);
                bundle.putLong("FILTRAR_FECHA_DESDE", long1);
                bundle.putLong("FILTRAR_FECHA_HASTA", long2);
                bundle.putString("FRG_DESDE", "ActCliente");
                clientIncidentsFragment.setFilterArgs(bundle, true);
            }
        }
    }

    /**
     * Labels the cost-centre row by finding the stored code among the client's cost centres and
     * re-reading the match by id; the last match wins, and the label keeps its old text when none
     * matches. This branch reads cliente.getAutonum() and so needs a loaded client.
     */
    private void applyServiciosFilters() {
        if (this.filtros != null) {
            final Menu menu = this.navFiltros.getMenu();
            CostCenter lineId = null;
            final String string = this.filtros.getString("filtro_centro_coste", null);
            final String string2 = this.filtros.getString("filtro_fecha_tipo", null);
            final long long1 = this.filtros.getLong("filtro_fecha_desde", 0L);
            final long long2 = this.filtros.getLong("filtro_fecha_hasta", 0L);
            final TextView textView = (TextView)menu.findItem(R.id.menu_cliente_filtro_centro_coste).getActionView();
            if (string == null) {
                textView.setText(this.getString(R.string.valor_todos));
            }
            else {
                this.repository.open();
                for (final CostCenter orderLine : this.repository.listItems(this.cliente.getAutonum())) {
                    if (orderLine.getCode().equals(string)) {
                        lineId = this.repository.findItem(orderLine.getId());
                    }
                }
                this.repository.close();
                if (lineId != null) {
                    textView.setText(lineId.getCode());
                }
            }
            // The plain icon appears only with no cost centre chosen and range 1anyo.
            if (this.filtrarMenuItem != null) {
                if (string == null && string2 != null && string2.equals("1anyo")) {
                    this.filtrarMenuItem.setIcon(R.drawable.ic_action_filtrar);
                }
                else {
                    this.filtrarMenuItem.setIcon(R.drawable.ic_action_filtrar_selected);
                }
            }
            final ServicesTabFragment servicesTabFragment = (ServicesTabFragment)this.getSupportFragmentManager().findFragmentByTag("f" + this.tabServicios);
            if (servicesTabFragment != null) {
                final Bundle bundle = new Bundle();
                bundle.putInt("serv_cliente", (this.cliente != null) ? this.cliente.getAutonum() : 0);
                bundle.putString("serv_centro_coste", string);
                bundle.putLong("serv_fecha_desde", long1);
                bundle.putLong("serv_fecha_hasta", long2);
                servicesTabFragment.restoreState(bundle);
            }
        }
    }

    private void initViews() {
        // The header row visibility is decided here; the name and code texts below are set
        // regardless of it.
        final View viewById = this.findViewById(R.id.lytNombreCliente);
        // The name header shows only for screen
        // class 22 in orientation code 11.
        if (ScreenTools.getScreenSizeClass(this) == 22 && ScreenTools.getCurrentOrientationCode(this) == 11) {
            viewById.setVisibility(View.VISIBLE);
        }
        else {
            viewById.setVisibility(View.GONE);
        }
        ((TextView)this.findViewById(R.id.tvClienteNombre)).setText(((this.cliente != null) ? ("[" + this.cliente.getCode() + "] " + (this.cliente.getName().isEmpty() ? this.getString(R.string.info_sin_nombre) : this.cliente.getName())) : this.getString(R.string.title_nuevo_cliente)));
        // The code line stays empty for a new or unsaved client, whose numeric code is 0.
        final TextView textView = (TextView)this.findViewById(R.id.tvCodigoCliente);
        String text;
        if (this.cliente != null && this.cliente.getNumericCode() != 0) {
            text = this.getString(R.string.codigoAbreviado) + this.cliente.getNumericCode();
        }
        else {
            text = "";
        }
        textView.setText(text);
        // The drawer is built before setupTabs so that the filter-menu methods called on page
        // selection find navFiltros instead of returning early.
        this.setupDrawerFilters();
        (ActCliente.fabNuevoCliente = this.findViewById(R.id.fbClienteNuevo)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The add button acts on the current page; taps on pages not listed do nothing.
                // The address and contact branches read cliente directly, so they expect a loaded
                // client.
                final int currentItem = ActCliente.this.pagerTabs.getCurrentItem();
                if (currentItem == ActCliente.this.tabDomicilios) {
                    final Bundle bundle = new Bundle();
                    bundle.putInt("cliente_autonum", ActCliente.this.cliente.getAutonum());
                    bundle.putString("cliente_accion", "nuevo_domicilio");
                    final DomiciliosTabFragment domiciliosTabFragment = (DomiciliosTabFragment)ActCliente.this.getSupportFragmentManager().findFragmentByTag("f" + ActCliente.this.tabDomicilios);
                    if (domiciliosTabFragment != null) {
                        domiciliosTabFragment.handleAction(bundle);
                    }
                }
                else if (currentItem == ActCliente.this.tabContactos) {
                    final Bundle bundle2 = new Bundle();
                    bundle2.putString("cliente_accion", "contacto_nuevo");
                    bundle2.putInt("cliente_autonum", ActCliente.this.cliente.getAutonum());
                    final ContactosTabFragment contactosTabFragment = (ContactosTabFragment)ActCliente.this.getSupportFragmentManager().findFragmentByTag("f" + ActCliente.this.tabContactos);
                    if (contactosTabFragment != null) {
                        contactosTabFragment.handleAction(bundle2);
                    }
                }
                else if (currentItem == ActCliente.this.tabDocumentos) {
                    final ClienteDocumentosFragment documentosFragment = (ClienteDocumentosFragment)ActCliente.this.getSupportFragmentManager().findFragmentByTag("f" + ActCliente.this.tabDocumentos);
                    if (documentosFragment != null) {
                        documentosFragment.nuevoDocumento();
                    }
                }
                else if (currentItem == ActCliente.this.tabIncidencias) {
                    final ClientIncidentsFragment clientIncidentsFragment = (ClientIncidentsFragment)ActCliente.this.getSupportFragmentManager().findFragmentByTag("f" + ActCliente.this.tabIncidencias);
                    if (clientIncidentsFragment != null) {
                        clientIncidentsFragment.showNewIncidentMenu();
                    }
                } else if (currentItem == ActCliente.this.tabAdjuntos) {
                  final ClientAttachmentsFragment clientAttachmentsFragment = (ClientAttachmentsFragment)ActCliente.this.getSupportFragmentManager().findFragmentByTag("f" + ActCliente.this.tabAdjuntos);
                  if (clientAttachmentsFragment != null) {
                    clientAttachmentsFragment.showAttachmentSourceDialog();
                  }
                }
            }
        });
        // setupTabs runs after the add button is stored in the static field, because page
        // selection and the address container show and hide it.
        this.setupTabs();
        // A start from the attachments upload worker jumps to that page once the pager exists.
        if (this.currentTab != null && this.currentTab.equals("tab_adjuntos")) {
          this.pagerTabs.setCurrentItem(this.tabAdjuntos, true);
        }
        final Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            // Toolbar title is the name only, or the new-client text; the header line above also
            // shows the bracketed code.
            toolbar.setTitle(((this.cliente != null) ? (this.cliente.getName().isEmpty() ? this.getString(R.string.info_sin_nombre) : this.cliente.getName()) : this.getString(R.string.title_nuevo_cliente)));
            this.setSupportActionBar(toolbar);
            final ActionBar supportActionBar = this.getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Builds the filter drawer: the header OK and reset buttons and the seven date-range radios.
     * Each radio stores its type in filtros and reapplies the filters. The radios are separate
     * action views with no group between them, so each listener unchecks the other six itself.
     */
    private void setupDrawerFilters() {
        (this.drawerFiltros = findViewById(R.id.lytClienteDrawer)).setDrawerLockMode(1);
        // The drawer itself was locked just above and opens only through the filter toolbar item.
        this.navFiltros = findViewById(R.id.nvClienteFiltro);
        final Menu menu = this.navFiltros.getMenu();
        final View headerView = this.navFiltros.getHeaderView(0);
        if (headerView != null) {
            // OK only closes the drawer; filters are already applied as each value changes.
            headerView.findViewById(R.id.btnNavigationOk).setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    ActCliente.this.drawerFiltros.closeDrawers();
                }
            });
            // Reset puts every filter back to its initial value, checks the 1anyo radio, restores
            // the default range and reapplies. If that radio was not checked before, checking it
            // fires its own listener, which resets and applies once more with the same values.
            headerView.findViewById(R.id.btnNavigationReset).setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    ActCliente.this.filtros.putChar("filtro_documentos_tipo", '*');
                    ActCliente.this.filtros.putString("filtro_documentos_estado", null);
                    ActCliente.this.filtros.putString("filtro_documentos_entregado", null);
                    ActCliente.this.filtros.putChar("filtro_documentos_origen", '*');
                    ActCliente.this.filtros.putChar("filtro_incidencias_tipo", '*');
                    ActCliente.this.filtros.putChar("filtro_cobros_tipo", '*');
                    ActCliente.this.filtros.putString("filtro_fecha_tipo", "1anyo");
                    ActCliente.this.filtros.putString("filtro_centro_coste", null);
                    ((RadioButton)menu.findItem(R.id.menu_cliente_filtro_fecha_1anyo).getActionView()).setChecked(true);
                    ActCliente.this.resetFechaEspecifica();
                    ActCliente.this.applyFilters();
                }
            });
            // Initial radio state comes from the stored range type, 1anyo when unset. Each radio
            // is checked before its listener is attached, so restoring the state does not reapply
            // filters.
            final String string = ActCliente.this.filtros.getString("filtro_fecha_tipo", "1anyo");
            final RadioButton btnFiltroFechaTodos = (RadioButton)menu.findItem(R.id.menu_cliente_filtro_fecha_todos).getActionView();
            if (btnFiltroFechaTodos != null) {
                if (string != null && string.equals("todos")) {
                    btnFiltroFechaTodos.setChecked(true);
                }
                btnFiltroFechaTodos.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {
                        // Only the radio being checked acts; unchecking the others calls their
                        // listeners with false, which do nothing.
                        if (b) {
                            ((RadioButton)menu.findItem(R.id.menu_cliente_filtro_fecha_hoy).getActionView()).setChecked(false);
                            ((RadioButton)menu.findItem(R.id.menu_cliente_filtro_fecha_30dias).getActionView()).setChecked(false);
                            ((RadioButton)menu.findItem(R.id.menu_cliente_filtro_fecha_90dias).getActionView()).setChecked(false);
                            ((RadioButton)menu.findItem(R.id.menu_cliente_filtro_fecha_1anyo).getActionView()).setChecked(false);
                            ((RadioButton)menu.findItem(R.id.menu_cliente_filtro_fecha_2anyo).getActionView()).setChecked(false);
                            ((RadioButton)menu.findItem(R.id.menu_cliente_filtro_fecha_especifica).getActionView()).setChecked(false);
                            // Order: store the type, hide the specific rows and reset the range,
                            // then apply, which recomputes the range for this type.
                            ActCliente.this.filtros.putString("filtro_fecha_tipo", "todos");
                            ActCliente.this.resetFechaEspecifica();
                            ActCliente.this.applyFilters();
                        }
                    }
                });
            }
            final RadioButton btnFiltroFechaHoy = (RadioButton)menu.findItem(R.id.menu_cliente_filtro_fecha_hoy).getActionView();
            if (btnFiltroFechaHoy != null) {
                if (string != null && string.equals("hoy")) {
                    btnFiltroFechaHoy.setChecked(true);
                }
                btnFiltroFechaHoy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {
                        if (b) {
                            ((RadioButton)menu.findItem(R.id.menu_cliente_filtro_fecha_todos).getActionView()).setChecked(false);
                            ((RadioButton)menu.findItem(R.id.menu_cliente_filtro_fecha_30dias).getActionView()).setChecked(false);
                            ((RadioButton)menu.findItem(R.id.menu_cliente_filtro_fecha_90dias).getActionView()).setChecked(false);
                            ((RadioButton)menu.findItem(R.id.menu_cliente_filtro_fecha_1anyo).getActionView()).setChecked(false);
                            ((RadioButton)menu.findItem(R.id.menu_cliente_filtro_fecha_2anyo).getActionView()).setChecked(false);
                            ((RadioButton)menu.findItem(R.id.menu_cliente_filtro_fecha_especifica).getActionView()).setChecked(false);
                            ActCliente.this.filtros.putString("filtro_fecha_tipo", "hoy");
                            ActCliente.this.resetFechaEspecifica();
                            ActCliente.this.applyFilters();
                        }
                    }
                });
            }
            final RadioButton btnFiltroFechaDias30 = (RadioButton)menu.findItem(R.id.menu_cliente_filtro_fecha_30dias).getActionView();
            if (btnFiltroFechaDias30 != null) {
                if (string != null && string.equals("30dias")) {
                    btnFiltroFechaDias30.setChecked(true);
                }
                btnFiltroFechaDias30.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {
                        if (b) {
                            ((RadioButton)menu.findItem(R.id.menu_cliente_filtro_fecha_todos).getActionView()).setChecked(false);
                            ((RadioButton)menu.findItem(R.id.menu_cliente_filtro_fecha_hoy).getActionView()).setChecked(false);
                            ((RadioButton)menu.findItem(R.id.menu_cliente_filtro_fecha_90dias).getActionView()).setChecked(false);
                            ((RadioButton)menu.findItem(R.id.menu_cliente_filtro_fecha_1anyo).getActionView()).setChecked(false);
                            ((RadioButton)menu.findItem(R.id.menu_cliente_filtro_fecha_2anyo).getActionView()).setChecked(false);
                            ((RadioButton)menu.findItem(R.id.menu_cliente_filtro_fecha_especifica).getActionView()).setChecked(false);
                            // Same sequence for 30dias.
                            ActCliente.this.filtros.putString("filtro_fecha_tipo", "30dias");
                            ActCliente.this.resetFechaEspecifica();
                            ActCliente.this.applyFilters();
                        }
                    }
                });
            }
            final RadioButton btnFiltroFechaDias90 = (RadioButton)menu.findItem(R.id.menu_cliente_filtro_fecha_90dias).getActionView();
            if (btnFiltroFechaDias90 != null) {
                if (string != null && string.equals("90dias")) {
                    btnFiltroFechaDias90.setChecked(true);
                }
                btnFiltroFechaDias90.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {
                        if (b) {
                            ((RadioButton)menu.findItem(R.id.menu_cliente_filtro_fecha_todos).getActionView()).setChecked(false);
                            ((RadioButton)menu.findItem(R.id.menu_cliente_filtro_fecha_hoy).getActionView()).setChecked(false);
                            ((RadioButton)menu.findItem(R.id.menu_cliente_filtro_fecha_30dias).getActionView()).setChecked(false);
                            ((RadioButton)menu.findItem(R.id.menu_cliente_filtro_fecha_1anyo).getActionView()).setChecked(false);
                            ((RadioButton)menu.findItem(R.id.menu_cliente_filtro_fecha_2anyo).getActionView()).setChecked(false);
                            ((RadioButton)menu.findItem(R.id.menu_cliente_filtro_fecha_especifica).getActionView()).setChecked(false);
                            // Same sequence for 90dias.
                            ActCliente.this.filtros.putString("filtro_fecha_tipo", "90dias");
                            ActCliente.this.resetFechaEspecifica();
                            ActCliente.this.applyFilters();
                        }
                    }
                });
            }
            final MenuItem menuItem = menu.findItem(R.id.menu_cliente_filtro_fecha_1anyo);
            // This option is labelled with the current year and "2anyo"
            // with the year before (Y and Y-1).
            menuItem.setTitle(String.format(ActCliente.this.getString(R.string.info_filtro_fecha_anyo), new Object[]{Calendar.getInstance().get(Calendar.YEAR)}));
            // The current-year radio; 1anyo is also the initial and reset type, so it is the one
            // checked on a fresh start.
            final RadioButton btnFiltroFecha1anyo = (RadioButton)menuItem.getActionView();
            if (btnFiltroFecha1anyo != null) {
                if (string != null && string.equals("1anyo")) {
                    btnFiltroFecha1anyo.setChecked(true);
                }
                btnFiltroFecha1anyo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {
                        if (b) {
                            ((RadioButton)menu.findItem(R.id.menu_cliente_filtro_fecha_todos).getActionView()).setChecked(false);
                            ((RadioButton)menu.findItem(R.id.menu_cliente_filtro_fecha_hoy).getActionView()).setChecked(false);
                            ((RadioButton)menu.findItem(R.id.menu_cliente_filtro_fecha_30dias).getActionView()).setChecked(false);
                            ((RadioButton)menu.findItem(R.id.menu_cliente_filtro_fecha_90dias).getActionView()).setChecked(false);
                            ((RadioButton)menu.findItem(R.id.menu_cliente_filtro_fecha_2anyo).getActionView()).setChecked(false);
                            ((RadioButton)menu.findItem(R.id.menu_cliente_filtro_fecha_especifica).getActionView()).setChecked(false);
                            ActCliente.this.filtros.putString("filtro_fecha_tipo", "1anyo");
                            ActCliente.this.resetFechaEspecifica();
                            ActCliente.this.applyFilters();
                        }
                    }
                });
            }
            final MenuItem menuItem2 = menu.findItem(R.id.menu_cliente_filtro_fecha_2anyo);
            menuItem2.setTitle(String.format(ActCliente.this.getString(R.string.info_filtro_fecha_anyo), new Object[]{Calendar.getInstance().get(Calendar.YEAR) - 1}));
            final RadioButton btnFiltroFecha2anyo = (RadioButton)menuItem2.getActionView();
            if (btnFiltroFecha2anyo != null) {
                if (string != null && string.equals("2anyo")) {
                    btnFiltroFecha2anyo.setChecked(true);
                }
                btnFiltroFecha2anyo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {
                        if (b) {
                            ((RadioButton)menu.findItem(R.id.menu_cliente_filtro_fecha_todos).getActionView()).setChecked(false);
                            ((RadioButton)menu.findItem(R.id.menu_cliente_filtro_fecha_hoy).getActionView()).setChecked(false);
                            ((RadioButton)menu.findItem(R.id.menu_cliente_filtro_fecha_30dias).getActionView()).setChecked(false);
                            ((RadioButton)menu.findItem(R.id.menu_cliente_filtro_fecha_90dias).getActionView()).setChecked(false);
                            ((RadioButton)menu.findItem(R.id.menu_cliente_filtro_fecha_1anyo).getActionView()).setChecked(false);
                            ((RadioButton)menu.findItem(R.id.menu_cliente_filtro_fecha_especifica).getActionView()).setChecked(false);
                            // Same sequence for 2anyo, labelled with the year before.
                            ActCliente.this.filtros.putString("filtro_fecha_tipo", "2anyo");
                            ActCliente.this.resetFechaEspecifica();
                            ActCliente.this.applyFilters();
                        }
                    }
                });
            }
            final RadioButton btnFiltroFechaEspecifica = (RadioButton)menu.findItem(R.id.menu_cliente_filtro_fecha_especifica).getActionView();
            if (btnFiltroFechaEspecifica != null) {
                // A restored especifica range reopens the from and to rows with the stored values
                // before the radio is checked.
                if (string != null && string.equals("especifica")) {
                    ActCliente.this.setupFechaEspecificaFilter();
                    btnFiltroFechaEspecifica.setChecked(true);
                }
                btnFiltroFechaEspecifica.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {
                        if (b) {
                            ((RadioButton)menu.findItem(R.id.menu_cliente_filtro_fecha_todos).getActionView()).setChecked(false);
                            ((RadioButton)menu.findItem(R.id.menu_cliente_filtro_fecha_hoy).getActionView()).setChecked(false);
                            ((RadioButton)menu.findItem(R.id.menu_cliente_filtro_fecha_30dias).getActionView()).setChecked(false);
                            ((RadioButton)menu.findItem(R.id.menu_cliente_filtro_fecha_90dias).getActionView()).setChecked(false);
                            ((RadioButton)menu.findItem(R.id.menu_cliente_filtro_fecha_1anyo).getActionView()).setChecked(false);
                            ((RadioButton)menu.findItem(R.id.menu_cliente_filtro_fecha_2anyo).getActionView()).setChecked(false);
                            // Switching to especifica first writes the default range, then shows
                            // the rows; setupFechaEspecificaFilter keeps the values already in
                            // filtros, so the rows start at the start of the year and the end of
                            // today.
                            ActCliente.this.filtros.putString("filtro_fecha_tipo", "especifica");
                            ActCliente.this.setDefaultDateRange();
                            ActCliente.this.setupFechaEspecificaFilter();
                            ActCliente.this.applyFilters();
                        }
                    }
                });
            }
        }
    }

    /**
     * Shows the four document filter rows, hides the cost-centre row, sets labels and icon from
     * filtros and attaches tap and long-tap handlers. Called on page selection and from
     * onCreateOptionsMenu; it uses filtrarMenuItem without a check, so the menu must already
     * exist.
     */
    private void setupDocumentosFilterMenu() {
      if(this.navFiltros == null) {
        return;
      }
        final Menu menu = this.navFiltros.getMenu();
        menu.findItem(R.id.menu_cliente_filtro_tipo).setVisible(true);
        menu.findItem(R.id.menu_cliente_filtro_estado).setVisible(true);
        menu.findItem(R.id.menu_cliente_filtro_entregado).setVisible(true);
        menu.findItem(R.id.menu_cliente_filtro_origen).setVisible(true);
        menu.findItem(R.id.menu_cliente_filtro_centro_coste).setVisible(false);
        final char char1 = this.filtros.getChar("filtro_documentos_tipo", '*');
        final String string = this.filtros.getString("filtro_documentos_estado", null);
        final String string2 = this.filtros.getString("filtro_documentos_entregado", null);
        final char char2 = this.filtros.getChar("filtro_documentos_origen", '*');
        // An unset range type counts as 1anyo here for the icon test.
        final String string3 = this.filtros.getString("filtro_fecha_tipo", "1anyo");
        if (char1 == '*' && string == null && string2 == null && char2 == '*' && string3 != null && string3.equals("1anyo")) {
            this.filtrarMenuItem.setIcon(R.drawable.ic_action_filtrar);
        }
        else {
            this.filtrarMenuItem.setIcon(R.drawable.ic_action_filtrar_selected);
        }
        final TextView textView = (TextView)menu.findItem(R.id.menu_cliente_filtro_tipo).getActionView();
        if (textView != null) {
            if (char1 != '*') {
                textView.setText(Document.labelForType(this, char1));
            }
            else {
                textView.setText(this.getString(R.string.valor_todos));
            }
            textView.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    final String[] stringArray = ActCliente.this.getResources().getStringArray(R.array.filtro_documentos_tipo);
                    final String[] stringArray2 = ActCliente.this.getResources().getStringArray(R.array.filtro_documentos_tipo_valores);
                    final ArrayList<String> values = new ArrayList<>(Arrays.asList(stringArray));
                    final ArrayList<String> valores = new ArrayList<>(Arrays.asList(stringArray2));
                    char char1;
                    // A stored type that is not among the option values opens the dialog with
                    // nothing chosen rather than an invalid choice.
                    if ((char1=ActCliente.this.filtros.getChar("filtro_documentos_tipo", '*'))!='*' && !valores.contains(String.valueOf(char1))) {
                        char1 = '*';
                    }
                    // The choice comes back through onSelected with tag
                    // dialog_filtrar_tipo_documento, where its first char is stored.
                    RadioSelectionDialog.newInstance(ActCliente.this.getString(R.string.label_filtro_tipo), ActCliente.this.getString(R.string.boton_aceptar), ActCliente.this.getString(R.string.boton_cancelar), "dialog_filtrar_tipo_documento", values, valores, (char1 != '*') ? String.valueOf(char1) : null, null).show(ActCliente.this.getSupportFragmentManager(), "dialog_filtrar_tipo_documento");
                }
            });
            // Long tap resets this filter to all and reapplies at once, without a dialog.
            textView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(final View view) {
                    ActCliente.this.filtros.putChar("filtro_documentos_tipo", '*');
                    ActCliente.this.applyDocumentosFilters();
                    return true;
                }
            });
        }
        final TextView textView2 = (TextView)menu.findItem(R.id.menu_cliente_filtro_estado).getActionView();
        if (textView2 != null) {
            if (string == null) {
                textView2.setText(this.getString(R.string.valor_todos));
            }
            else {
                switch (string) {
                    case "todos": {
                        textView2.setText(this.getString(R.string.valor_todos));
                        break;
                    }
                    case "pendiente_cobro": {
                        textView2.setText(this.getString(R.string.valor_filtro_documento_estado_pendiente_cobro));
                        break;
                    }
                    case "pendiente_firma": {
                        textView2.setText(this.getString(R.string.valor_filtro_documento_estado_pendiente_firma));
                        break;
                    }
                    case "cobrado": {
                        textView2.setText(this.getString(R.string.valor_filtro_documento_estado_cobrado));
                        break;
                    }
                }
            }
            textView2.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    String[] stringArray;
                    String[] stringArray2;
                    // For document type 'A' the state options come from the firmable arrays; every
                    // other type uses the general state list.
                    if (ActCliente.this.filtros.getChar("filtro_documentos_tipo", '*') == 'A') {
                        stringArray = ActCliente.this.getResources().getStringArray(R.array.filtro_documentos_estado_firmable);
                        stringArray2 = ActCliente.this.getResources().getStringArray(R.array.filtro_documentos_estado_firmable_valores);
                    }
                    else {
                        stringArray = ActCliente.this.getResources().getStringArray(R.array.filtro_documentos_estado);
                        stringArray2 = ActCliente.this.getResources().getStringArray(R.array.filtro_documentos_estado_valores);
                    }
                    final ArrayList<String> values = new ArrayList<>(Arrays.asList(stringArray));
                    final ArrayList<String> valores = new ArrayList<>(Arrays.asList(stringArray2));
                    final String estado = ActCliente.this.filtros.getString("filtro_documentos_estado", null);
                    final RadioSelectionDialog dialog = RadioSelectionDialog.newInstance(ActCliente.this.getString(R.string.label_estado), ActCliente.this.getString(R.string.boton_aceptar), ActCliente.this.getString(R.string.boton_cancelar), "dialog_filtrar_estado", values, valores, estado, null);
                    dialog.show(ActCliente.this.getSupportFragmentManager(), "dialog_filtrar_estado");
                }
            });
            textView2.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(final View view) {
                    // Long tap clears the state filter to null, which the icon test treats as all.
                    ActCliente.this.filtros.putString("filtro_documentos_estado", null);
                    ActCliente.this.applyDocumentosFilters();
                    return true;
                }
            });
        }
        final TextView textView3 = (TextView)menu.findItem(R.id.menu_cliente_filtro_entregado).getActionView();
        if (textView3 != null) {
            if (string2 == null) {
                textView3.setText(this.getString(R.string.valor_todos));
            }
            else {
                switch (string2) {
                    case "todos": {
                        textView3.setText(this.getString(R.string.valor_todos));
                        break;
                    }
                    case "no_entregado": {
                        textView3.setText(this.getString(R.string.valor_filtro_documento_entregado_no));
                        break;
                    }
                    case "entregado": {
                        textView3.setText(this.getString(R.string.valor_filtro_documento_entregado_si));
                        break;
                    }
                }
            }
            textView3.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    final String[] stringArray = ActCliente.this.getResources().getStringArray(R.array.filtro_documentos_entregado);
                    final String[] stringArray2 = ActCliente.this.getResources().getStringArray(R.array.filtro_documentos_entregado_valores);
                    final ArrayList<String> values = new ArrayList<>(Arrays.asList(stringArray));
                    final ArrayList<String> valores = new ArrayList<>(Arrays.asList(stringArray2));
                    final String entregado = ActCliente.this.filtros.getString("filtro_documentos_entregado", null);
                    final RadioSelectionDialog dialog = RadioSelectionDialog.newInstance(ActCliente.this.getString(R.string.label_estado), ActCliente.this.getString(R.string.boton_aceptar), ActCliente.this.getString(R.string.boton_cancelar), "dialog_filtrar_entregado", values, valores, entregado, null);
                    dialog.show(ActCliente.this.getSupportFragmentManager(), "dialog_filtrar_entregado");
                }
            });
            textView3.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(final View view) {
                    // Long tap clears the delivered filter to null.
                    ActCliente.this.filtros.putString("filtro_documentos_entregado", null);
                    ActCliente.this.applyDocumentosFilters();
                    return true;
                }
            });
        }
        final TextView textView4 = (TextView)menu.findItem(R.id.menu_cliente_filtro_origen).getActionView();
        if (textView4 != null) {
            if (char2 == '*') {
                textView4.setText(this.getString(R.string.valor_todos));
            }
            else if (char2 == 'E') {
                textView4.setText(this.getString(R.string.valor_filtro_documento_origen_erp));
            }
            else if (char2 == 'M') {
                textView4.setText(this.getString(R.string.valor_filtro_documento_origen_qmb));
            }
            textView4.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    final String[] stringArray = ActCliente.this.getResources().getStringArray(R.array.filtro_documentos_origen);
                    final String[] stringArray2 = ActCliente.this.getResources().getStringArray(R.array.filtro_documentos_origen_valores);
                    final ArrayList<String> values = new ArrayList<>(Arrays.asList(stringArray));
                    final ArrayList<String> valores = new ArrayList<>(Arrays.asList(stringArray2));
                    // The current origin is passed as its char, '*' when unset; the result returns
                    // under dialog_filtrar_origen.
                    final RadioSelectionDialog dialog = RadioSelectionDialog.newInstance(ActCliente.this.getString(R.string.label_estado), ActCliente.this.getString(R.string.boton_aceptar), ActCliente.this.getString(R.string.boton_cancelar), "dialog_filtrar_origen", values, valores, String.valueOf(ActCliente.this.filtros.getChar("filtro_documentos_origen", '*')), null);
                    dialog.show(ActCliente.this.getSupportFragmentManager(), "dialog_filtrar_origen");
                }
            });
            textView4.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(final View view) {
                    // Long tap resets the origin to '*'.
                    ActCliente.this.filtros.putChar("filtro_documentos_origen", '*');
                    ActCliente.this.applyDocumentosFilters();
                    return true;
                }
            });
        }
    }

    /**
     * Shows only the type row for incidents, sets its label and the icon from
     * filtro_incidencias_tipo and the range type, and wires the type dialog and the long-tap
     * reset.
     */
    private void setupIncidenciasFilterMenu() {
        if (this.navFiltros == null) {
            return;
        }
        this.navFiltros.getMenu().findItem(R.id.menu_cliente_filtro_tipo).setVisible(true);
        this.navFiltros.getMenu().findItem(R.id.menu_cliente_filtro_estado).setVisible(false);
        this.navFiltros.getMenu().findItem(R.id.menu_cliente_filtro_entregado).setVisible(false);
        this.navFiltros.getMenu().findItem(R.id.menu_cliente_filtro_origen).setVisible(false);
        this.navFiltros.getMenu().findItem(R.id.menu_cliente_filtro_centro_coste).setVisible(false);
        final Menu menu = this.navFiltros.getMenu();
        final char char1 = this.filtros.getChar("filtro_incidencias_tipo", '*');
        final String string = this.filtros.getString("filtro_fecha_tipo", "1anyo");
        if (char1 == '*' && string != null && string.equals("1anyo")) {
            this.filtrarMenuItem.setIcon(R.drawable.ic_action_filtrar);
        }
        else {
            this.filtrarMenuItem.setIcon(R.drawable.ic_action_filtrar_selected);
        }
        final TextView textView = (TextView)menu.findItem(R.id.menu_cliente_filtro_tipo).getActionView();
        if (textView != null) {
            if (char1 != '*') {
                textView.setText(Incidence.labelForType(this, char1));
            }
            else {
                textView.setText(this.getString(R.string.valor_todos));
            }
            textView.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    final String[] stringArray = ActCliente.this.getResources().getStringArray(R.array.filtro_incidencias_tipo);
                    final String[] stringArray2 = ActCliente.this.getResources().getStringArray(R.array.filtro_incidencias_tipo_valores);
                    final ArrayList<String> values = new ArrayList<>(Arrays.asList(stringArray));
                    final ArrayList<String> valores = new ArrayList<>(Arrays.asList(stringArray2));
                    char char1;
                    // A stored type missing from the option values opens the dialog with nothing
                    // chosen.
                    if ((char1=ActCliente.this.filtros.getChar("filtro_incidencias_tipo", '*'))!='*' && !valores.contains(String.valueOf(char1))) {
                        char1 = '*';
                    }
                    RadioSelectionDialog.newInstance(ActCliente.this.getString(R.string.label_filtro_tipo), ActCliente.this.getString(R.string.boton_aceptar), ActCliente.this.getString(R.string.boton_cancelar), "dialog_filtrar_tipo_incidencias", values, valores, (char1 != '*') ? String.valueOf(char1) : null, null).show(ActCliente.this.getSupportFragmentManager(), "dialog_filtrar_tipo_incidencias");
                }
            });
            textView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(final View view) {
                    // Long tap resets the incident type to '*' and reapplies.
                    ActCliente.this.filtros.putChar("filtro_incidencias_tipo", '*');
                    ActCliente.this.applyIncidenciasFilters();
                    return true;
                }
            });
        }
    }

    /**
     * Shows only the type row for charges and fills it from the collection types in the repository
     * rather than from a resource array.
     */
    private void setupCobrosFilterMenu() {
      if (this.navFiltros == null) {
        return;
      }
      final Menu menu = this.navFiltros.getMenu();
      menu.findItem(R.id.menu_cliente_filtro_tipo).setVisible(true);
      menu.findItem(R.id.menu_cliente_filtro_estado).setVisible(false);
      menu.findItem(R.id.menu_cliente_filtro_entregado).setVisible(false);
      menu.findItem(R.id.menu_cliente_filtro_origen).setVisible(false);
      menu.findItem(R.id.menu_cliente_filtro_centro_coste).setVisible(false);
      final char char1 = this.filtros.getChar("filtro_cobros_tipo", '*');
      final String string = this.filtros.getString("filtro_fecha_tipo", "1anyo");
      if (char1 == '*' && string != null && string.equals("1anyo")) {
        this.filtrarMenuItem.setIcon(R.drawable.ic_action_filtrar);
      }
      else {
        this.filtrarMenuItem.setIcon(R.drawable.ic_action_filtrar_selected);
      }
      final TextView tvFiltroTipo = (TextView)menu.findItem(R.id.menu_cliente_filtro_tipo).getActionView();
      if (tvFiltroTipo != null) {
        if (char1 != '*') {
          // A set type is labelled with its collection type's pattern; the label keeps its old
          // text when no collection type matches.
          this.repository.open();
          final CollectionType code = this.repository.findCode(char1);
          this.repository.close();
          if (code != null) {
            tvFiltroTipo.setText(code.getPattern());
          }
        }
        else {
          tvFiltroTipo.setText(this.getString(R.string.valor_todos));
        }
        tvFiltroTipo.setOnClickListener(new View.OnClickListener() {
          public void onClick(final View view) {
            // The options come from the repository's collection types with an all entry inserted
            // first; each option's value is its start char, which is what filtro_cobros_tipo
            // stores.
            ActCliente.this.repository.open();
            final List<CollectionType> listPoints = ActCliente.this.repository.listPoints();
            listPoints.add(0, new CollectionType('*', ActCliente.this.getString(R.string.valor_todos), '*'));
            ActCliente.this.repository.close();
            final ArrayList<String> values = new ArrayList<>();
            final ArrayList<String> valores = new ArrayList<>();
            for (int i = 0; i < listPoints.size(); ++i) {
              values.add(listPoints.get(i).getPattern());
              valores.add(String.valueOf(listPoints.get(i).getStartChar()));
            }
            char char1;
            // A stored type missing from the options opens the dialog with nothing chosen.
            if ((char1=ActCliente.this.filtros.getChar("filtro_cobros_tipo", '*'))!='*' && !valores.contains(String.valueOf(char1))) {
              char1 = '*';
            }
            RadioSelectionDialog.newInstance(ActCliente.this.getString(R.string.label_filtro_tipo), ActCliente.this.getString(R.string.boton_aceptar), ActCliente.this.getString(R.string.boton_cancelar), "dialog_filtrar_tipo", values, valores, (char1 != '*') ? String.valueOf(char1) : null, null).show(ActCliente.this.getSupportFragmentManager(), "dialog_filtrar_tipo");
          }
        });
        tvFiltroTipo.setOnLongClickListener(new View.OnLongClickListener() {
          public boolean onLongClick(final View view) {
            // Long tap resets the charges type to '*' and reapplies.
            ActCliente.this.filtros.putChar("filtro_cobros_tipo", '*');
            ActCliente.this.applyCobrosFilters();
            return true;
          }
        });
      }
    }

    /**
     * History uses only the date-range radios, so every optional row is hidden and only the icon
     * is set.
     */
    private void setupHistorialFilterMenu() {
        if (this.navFiltros == null) {
            return;
        }
        this.navFiltros.getMenu().findItem(R.id.menu_cliente_filtro_tipo).setVisible(false);
        this.navFiltros.getMenu().findItem(R.id.menu_cliente_filtro_estado).setVisible(false);
        this.navFiltros.getMenu().findItem(R.id.menu_cliente_filtro_entregado).setVisible(false);
        this.navFiltros.getMenu().findItem(R.id.menu_cliente_filtro_origen).setVisible(false);
        this.navFiltros.getMenu().findItem(R.id.menu_cliente_filtro_centro_coste).setVisible(false);
        final String string = this.filtros.getString("filtro_fecha_tipo", "1anyo");
        if (string != null && string.equals("1anyo")) {
            this.filtrarMenuItem.setIcon(R.drawable.ic_action_filtrar);
        }
        else {
            this.filtrarMenuItem.setIcon(R.drawable.ic_action_filtrar_selected);
        }
    }

    /**
     * Shows only the cost-centre row, titled with the configured cost-centre label, and sets its
     * text and the icon from filtros.
     */
    private void setupServiciosFilterMenu() {
        if (this.navFiltros == null) {
            return;
        }
        this.navFiltros.getMenu().findItem(R.id.menu_cliente_filtro_tipo).setVisible(false);
        this.navFiltros.getMenu().findItem(R.id.menu_cliente_filtro_estado).setVisible(false);
        this.navFiltros.getMenu().findItem(R.id.menu_cliente_filtro_entregado).setVisible(false);
        this.navFiltros.getMenu().findItem(R.id.menu_cliente_filtro_origen).setVisible(false);
        this.navFiltros.getMenu().findItem(R.id.menu_cliente_filtro_centro_coste).setVisible(true);
        this.navFiltros.getMenu().findItem(R.id.menu_cliente_filtro_centro_coste).setTitle(this.config.getCostCenterDesc());
        final String string = this.filtros.getString("filtro_centro_coste", null);
        final String string2 = this.filtros.getString("filtro_fecha_tipo", "1anyo");
        if (string == null && string2 != null && string2.equals("1anyo")) {
            this.filtrarMenuItem.setIcon(R.drawable.ic_action_filtrar);
        }
        else {
            this.filtrarMenuItem.setIcon(R.drawable.ic_action_filtrar_selected);
        }
        final TextView textView = (TextView)this.navFiltros.getMenu().findItem(R.id.menu_cliente_filtro_centro_coste).getActionView();
        if (textView != null) {
            // The row shows the stored code as it is; applyServiciosFilters relabels it from the
            // repository.
            if (string != null) {
                textView.setText(string);
            }
            else {
                textView.setText(this.getString(R.string.valor_todos));
            }
            textView.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    ActCliente.this.showCentroCosteDialog();
                }
            });
            textView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(final View view) {
                    // Long tap clears the cost-centre filter to null (all) and reapplies.
                    ActCliente.this.filtros.putString("filtro_centro_coste", null);
                    ActCliente.this.applyServiciosFilters();
                    return true;
                }
            });
        }
        // Rebuilding the drawer finds the drawer and menu again and reattaches the header and
        // radio listeners; checked radios keep their state.
        this.setupDrawerFilters();
    }

    /**
     * Lists the client's cost centres for the filter dialog. The null entry inserted at index 0
     * stands for all: its label is valor_todos and its value is null. A stored code no longer in
     * the list opens the dialog with nothing chosen. The title includes the client name when one
     * is loaded.
     */
    private void showCentroCosteDialog() {
        this.repository.open();
        final List<CostCenter> listItems = this.repository.listItems((this.cliente != null) ? this.cliente.getAutonum() : 0);
        this.repository.close();
        listItems.add(0, null);
        final ArrayList<String> values = new ArrayList<>();
        final ArrayList<String> valores = new ArrayList<>();
        for (int i = 0; i < listItems.size(); ++i) {
            if (listItems.get(i) == null) {
                values.add(this.getString(R.string.valor_todos));
                valores.add(null);
            }
            else {
                values.add(listItems.get(i).getCode());
                valores.add(listItems.get(i).getCode());
            }
        }
        final String string = this.filtros.getString("filtro_centro_coste", null);
        String init;
        if (string != null && !valores.contains(string)) {
            init = null;
        }
        else {
            init = string;
        }
        RadioSelectionDialog.newInstance((this.cliente != null) ? String.format(this.getString(R.string.format_filtro_orden_centro_coste), this.config.getCostCenterDesc(), this.cliente.getName()) : this.config.getCostCenterDesc(), this.getString(R.string.boton_aceptar), this.getString(R.string.boton_cancelar), "dialog_filtrar_centrocoste", values, valores, init, null).show(this.getSupportFragmentManager(), "dialog_filtrar_centrocoste");
    }

    /**
     * Default range used before a range type recomputes it: from the start of the current year at
     * 00:00:00.000 to today at 23:59:59.999, both ends included.
     */
    private void setDefaultDateRange() {
        final Calendar desde = Calendar.getInstance();
        desde.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
        desde.set(Calendar.MONTH, Calendar.JANUARY);
        desde.set(Calendar.DAY_OF_MONTH, 1);
        desde.set(Calendar.HOUR_OF_DAY, 0);
        desde.set(Calendar.MINUTE, 0);
        desde.set(Calendar.SECOND, 0);
        desde.set(Calendar.MILLISECOND, 0);
        final Calendar hasta = Calendar.getInstance();
        hasta.set(Calendar.HOUR_OF_DAY, 23);
        hasta.set(Calendar.MINUTE, 59);
        hasta.set(Calendar.SECOND, 59);
        hasta.set(Calendar.MILLISECOND, 999);
        this.setFechaDesde(desde);
        this.setFechaHasta(hasta);
    }

    /**
     * Shows the from and to rows, writes their labels and makes this activity their click
     * listener, so onMenuItemClick opens the pickers. In both branches desde ends equal to the
     * stored filtro_fecha_desde; the comparison only decides whether the same value is written
     * back. The same holds for hasta. An unset value reads as 0.
     */
    private void setupFechaEspecificaFilter() {
        final Menu menu = this.navFiltros.getMenu();
        final MenuItem desdeItem = menu.findItem(R.id.menu_cliente_filtro_fecha_especifica_desde).setVisible(true);
        final MenuItem hastaItem = menu.findItem(R.id.menu_cliente_filtro_fecha_especifica_hasta).setVisible(true);
        final Calendar desde = Calendar.getInstance();
        final Calendar hasta = Calendar.getInstance();
        desde.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
        desde.set(Calendar.MONTH, Calendar.JANUARY);
        desde.set(Calendar.DAY_OF_MONTH, 1);
        desde.set(Calendar.HOUR_OF_DAY, 0);
        desde.set(Calendar.MINUTE, 0);
        desde.set(Calendar.SECOND, 0);
        desde.set(Calendar.MILLISECOND, 0);
        if (this.filtros.getLong("filtro_fecha_desde") == desde.getTimeInMillis()) {
            this.filtros.putLong("filtro_fecha_desde", desde.getTimeInMillis());
        }
        else {
            desde.setTimeInMillis(this.filtros.getLong("filtro_fecha_desde"));
        }
        hasta.set(Calendar.HOUR_OF_DAY, 23);
        hasta.set(Calendar.MINUTE, 59);
        hasta.set(Calendar.SECOND, 59);
        hasta.set(Calendar.MILLISECOND, 999);
        if (this.filtros.getLong("filtro_fecha_hasta") == hasta.getTimeInMillis()) {
            this.filtros.putLong("filtro_fecha_hasta", hasta.getTimeInMillis());
        }
        else {
            hasta.setTimeInMillis(this.filtros.getLong("filtro_fecha_hasta"));
        }
        this.setFechaDesde(desde);
        this.setFechaHasta(hasta);
        // onMenuItemClick handles both rows by item id.
        desdeItem.setOnMenuItemClickListener(this);
        hastaItem.setOnMenuItemClickListener(this);
    }

    /**
     * Loads the client with autonum n on a new thread and continues on the main thread through a
     * Handler built here from onCreate. Its callback hides the loading layout and builds the
     * views, or shows a generic error and closes the screen when no client was found. cliente is
     * written on the worker thread and read only after the message arrives.
     */
    private void loadCliente(final int n) {
        this.findViewById(R.id.lytClienteCargando).setVisibility(View.VISIBLE);
        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(final Message message) {
                ActCliente.this.findViewById(R.id.lytClienteCargando).setVisibility(View.GONE);
                if (ActCliente.this.cliente != null) {
                    ActCliente.this.initViews();
                } else {
                    Toast.makeText(ActCliente.this, ActCliente.this.getText(R.string.info_error_generico), Toast.LENGTH_SHORT).show();
                    ActCliente.this.finishWithSlide();
                }
                return false;
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                ActCliente.this.repository.open();
                ActCliente.this.cliente = ActCliente.this.repository.findAccount(n);
                ActCliente.this.repository.close();
                // The message body is unused; its arrival alone marks the end of the load.
                handler.sendEmptyMessage(1);
            }
        }).start();
    }

    /**
     * Closes the screen with RESULT_CANCELED and a slide-to-right animation; used after a failed
     * load, after deleting the client and by the back key.
     */
    private void finishWithSlide() {
        this.setResult(RESULT_CANCELED, new Intent());
        this.finish();
        this.overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Client id to load; stays 0 for a new client or when no intent is present.
        int extra = 0;
        super.onCreate(savedInstanceState);
        final Context context = this.getApplicationContext();
        this.config = AppSettings.getInstance(context);
        LocaleUtils.applyLocale(this, this.config);
        // Sensor portrait is requested only
        // for screen size class 21.
        if (ScreenTools.getScreenSizeClass(this) == 21) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        this.setContentView(R.layout.activity_cliente);
        this.filtros = new Bundle();
        this.repository = DatabaseFacade.getInstance(this.getApplicationContext());
        this.gpsReceiver = new GpsReceiver();
        // Recreated: restore the client id, page, search text, filters and caller from the keys
        // onSaveInstanceState wrote. The range type may come back as null, which applyFilters
        // passes on as null.
        if (savedInstanceState != null) {
            extra = savedInstanceState.getInt("CLIENTE", 0);
            this.currentTab = savedInstanceState.getString("TAB", null);
            this.busquedaTexto = savedInstanceState.getString("cliente_busqueda", null);
            this.filtros.putChar("filtro_documentos_tipo", savedInstanceState.getChar("filtro_documentos_tipo", '*'));
            this.filtros.putString("filtro_documentos_estado", savedInstanceState.getString("filtro_documentos_estado", null));
            this.filtros.putString("filtro_documentos_entregado", savedInstanceState.getString("filtro_documentos_entregado", null));
            this.filtros.putChar("filtro_documentos_origen", savedInstanceState.getChar("filtro_documentos_origen", '*'));
            this.filtros.putChar("filtro_incidencias_tipo", savedInstanceState.getChar("filtro_incidencias_tipo", '*'));
            this.filtros.putChar("filtro_cobros_tipo", savedInstanceState.getChar("filtro_cobros_tipo", '*'));
            this.filtros.putString("filtro_fecha_tipo", savedInstanceState.getString("filtro_fecha_tipo", null));
            this.filtros.putLong("filtro_fecha_desde", savedInstanceState.getLong("filtro_fecha_desde", 0L));
            this.filtros.putLong("filtro_fecha_hasta", savedInstanceState.getLong("filtro_fecha_hasta", 0L));
            this.filtros.putString("filtro_centro_coste", savedInstanceState.getString("filtro_centro_coste", null));
            this.requestFrom = savedInstanceState.getString("requestFrom");
        }
        else {
            // Fresh start: the client id and caller come from the intent, and the screen opens on
            // the info page.
            if (this.getIntent() != null) {
                extra = this.getIntent().getIntExtra("CLIENTE", 0);
                this.requestFrom = this.getIntent().getStringExtra("request_desde");
                this.currentTab = "tab_info";
                // A start from the attachments upload worker opens on the attachments page;
                // initViews performs the jump.
                if (this.requestFrom != null && this.requestFrom.equals("WorkerUploadAdjuntos")) {
                  this.currentTab = "tab_adjuntos";
                }
            }
            // Fresh start: range type 1anyo with its bounds taken from DateUtils; the other
            // filters stay unset and read as all.
            final Bundle dateRangeBundle = DateUtils.buildDateRangeBundle("1anyo");
            this.filtros.putString("filtro_fecha_tipo", "1anyo");
            this.filtros.putLong("filtro_fecha_desde", dateRangeBundle.getLong("FECHA_DESDE"));
            this.filtros.putLong("filtro_fecha_hasta", dateRangeBundle.getLong("FECHA_HASTA"));
        }
        final Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            // Generic title shown while the client loads; initViews replaces it with the client's
            // name.
            toolbar.setTitle(getString(R.string.label_cliente));
            this.setSupportActionBar(toolbar);
            final ActionBar supportActionBar = this.getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        // A non-zero id loads the client first and builds the views afterwards; with 0 the views
        // are built at once for a new client, with cliente null.
        if(extra!=0) {
            this.loadCliente(extra);
        } else{
            this.initViews();
        }
    }

    /**
     * Inflates the client menu, keeps its four items and sets their visibility for currentTab,
     * then prepares the history search view and the drawer rows of the current page.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        boolean visible = false;
        LogReporter.logInfo("ActCliente", "onCreateOptionsMenu");
        this.getMenuInflater().inflate(R.menu.menu_cliente, menu);
        this.editarMenuItem = menu.findItem(R.id.opc_cliente_editar);
        this.eliminarMenuItem = menu.findItem(R.id.opc_cliente_eliminar);
        this.buscarMenuItem = menu.findItem(R.id.opc_cliente_buscar);
        this.filtrarMenuItem = menu.findItem(R.id.opc_cliente_filtrar);
        // clientCreation: a loaded client whose numeric code is 0. Delete is offered only for such
        // a client and with the create permission.
        final boolean clientCreation = this.cliente != null && this.cliente.getNumericCode() == 0;
        this.eliminarMenuItem.setVisible(this.config.isPermCreateClient() && clientCreation);
        switch (this.currentTab) {
            case "tab_info": {
                this.editarMenuItem.setVisible(false);
                this.buscarMenuItem.setVisible(false);
                this.filtrarMenuItem.setVisible(false);
                break;
            }
            case "tab_datos_container": {
                // On the data page the edit item shows when there is no client yet, or when the
                // create rule or the modify permission holds; its icon becomes save for a new
                // client or for a form with pending edits.
                if (this.cliente != null && !(this.config.isPermCreateClient() && clientCreation) && !this.config.isPermModClient()) {
                    this.editarMenuItem.setVisible(false);
                }
                else {
                    this.editarMenuItem.setVisible(true);
                    if (this.cliente == null) {
                        this.editarMenuItem.setIcon(R.drawable.ic_action_save);
                    }
                    else {
                        final DatosTabFragment datosTabFragment = (DatosTabFragment)this.getSupportFragmentManager().findFragmentByTag("f" + this.tabDatos);
                        if (datosTabFragment != null && datosTabFragment.hasPendingEdits()) {
                            this.editarMenuItem.setIcon(R.drawable.ic_action_save);
                        }
                    }
                }
                this.filtrarMenuItem.setVisible(false);
                break;
            }
            case "tab_condiciones": {
                // On the conditions page the edit item needs the create rule or the modify
                // permission; its icon becomes save while that page is editing.
                if ((this.config.isPermCreateClient() && clientCreation) || this.config.isPermModClient()) {
                    visible = true;
                }
                this.editarMenuItem.setVisible(visible);
                if (visible) {
                    final ClienteTabCondicionesFragment clienteTabCondicionesFragment = (ClienteTabCondicionesFragment)this.getSupportFragmentManager().findFragmentByTag("f" + this.tabCondiciones);
                    if (clienteTabCondicionesFragment != null && clienteTabCondicionesFragment.isEditing()) {
                        this.editarMenuItem.setIcon(R.drawable.ic_action_save);
                    }
                }
                this.filtrarMenuItem.setVisible(false);
                break;
            }
            case "tab_domicilios_container": {
                this.editarMenuItem.setVisible(false);
                this.buscarMenuItem.setVisible(false);
                this.filtrarMenuItem.setVisible(false);
                break;
            }
            case "tab_contactos_container": {
                this.editarMenuItem.setVisible(false);
                this.buscarMenuItem.setVisible(false);
                this.filtrarMenuItem.setVisible(false);
                break;
            }
            case "tab_documentos":
              case "tab_servicios": {
                this.editarMenuItem.setVisible(false);
                this.buscarMenuItem.setVisible(false);
                this.filtrarMenuItem.setVisible(true);
                break;
              }
            case "tab_historial": {
                this.editarMenuItem.setVisible(false);
                this.buscarMenuItem.setVisible(true);
                this.filtrarMenuItem.setVisible(true);
                break;
            }
          case "tab_adjuntos": {
            this.editarMenuItem.setVisible(false);
            this.buscarMenuItem.setVisible(false);
            this.filtrarMenuItem.setVisible(false);
            break;
          }

          case "fragment_firmas": {
            this.editarMenuItem.setVisible(false);
            this.buscarMenuItem.setVisible(false);
            this.filtrarMenuItem.setVisible(false);
            break;
          }

          // Other pages, such as incidents and charges, keep the filter item and hide edit and
          // search.
          default: {
                this.editarMenuItem.setVisible(false);
                this.buscarMenuItem.setVisible(false);
                this.filtrarMenuItem.setVisible(true);
                break;
            }
        }
        // The query hint is drawn in a fixed grey through HTML; the API check picks the fromHtml
        // overload that takes a mode flag where it exists.
        final SearchView searchView = (SearchView)this.buscarMenuItem.getActionView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            searchView.setQueryHint(Html.fromHtml("<font color = #D8D8D8>" + this.getString(R.string.hint_historico_buscar) + "</font>", Html.FROM_HTML_MODE_LEGACY));
        }
        else {
            searchView.setQueryHint(Html.fromHtml("<font color = #D8D8D8>" + this.getString(R.string.hint_historico_buscar) + "</font>"));
        }
        // Lets the expanded search view use the full toolbar width.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        // A saved search text reopens the search view and fills it. Both calls come before the
        // listeners below are attached, so this neither locks the tabs nor reaches the query
        // listener.
        if (this.busquedaTexto != null && !this.busquedaTexto.equalsIgnoreCase("")) {
            this.buscarMenuItem.expandActionView();
            searchView.setQuery(this.busquedaTexto, true);
        }
        // Submit and every text change both filter the history page and remember the text for
        // onSaveInstanceState; without a history page the text is not stored.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String s) {
                final ClientHistoryFragment clientHistoryFragment = (ClientHistoryFragment)ActCliente.this.getSupportFragmentManager().findFragmentByTag("f" + ActCliente.this.tabHistorial);
                if (clientHistoryFragment != null) {
                    ActCliente.this.busquedaTexto = s;
                    clientHistoryFragment.filterByDescription(s);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String s) {
                final ClientHistoryFragment clientHistoryFragment = (ClientHistoryFragment)ActCliente.this.getSupportFragmentManager().findFragmentByTag("f" + ActCliente.this.tabHistorial);
                if (clientHistoryFragment != null) {
                    ActCliente.this.busquedaTexto = s;
                    clientHistoryFragment.filterByDescription(s);
                }
                return false;
            }
        });
        // While the search view is open the other tabs and swiping are locked, keeping the query
        // on the history page; collapsing unlocks them.
        this.buscarMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            public boolean onMenuItemActionExpand(final MenuItem menuItem) {
                ActCliente.this.setTabsEnabled(ActCliente.this.currentTab, false);
                return true;
            }

            public boolean onMenuItemActionCollapse(final MenuItem menuItem) {
                ActCliente.this.setTabsEnabled(ActCliente.this.currentTab, true);
                return true;
            }
        });
        // Draws the drawer rows for the current page, as page selection does.
        final String currentTab = this.currentTab;
        switch (currentTab) {
            case "tab_documentos": {
                this.setupDocumentosFilterMenu();
                break;
            }
            case "tab_incidencias": {
                this.setupIncidenciasFilterMenu();
                break;
            }
            case "tab_cobros": {
                this.setupCobrosFilterMenu();
                break;
            }
            case "tab_servicios": {
                this.setupServiciosFilterMenu();
                break;
            }
            case "tab_historial": {
                this.setupHistorialFilterMenu();
                break;
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // The toolbar up arrow behaves like the back key, including closing the drawer and leaving
        // edit modes first.
        if (itemId == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        // The edit item saves the data form or toggles edit mode on the conditions page; on other
        // pages it does nothing.
        if (itemId == R.id.opc_cliente_editar) {
            if (this.currentTab != null) {
                final String currentTab = this.currentTab;
                switch (currentTab) {
                    case "tab_datos_container": {
                        final DatosTabFragment datosTabFragment = (DatosTabFragment)this.getSupportFragmentManager().findFragmentByTag("f" + this.tabDatos);
                        if (datosTabFragment != null) {
                            datosTabFragment.saveEditing();
                            break;
                        }
                        break;
                    }
                    case "tab_condiciones": {
                        final ClienteTabCondicionesFragment clienteTabCondicionesFragment = (ClienteTabCondicionesFragment)this.getSupportFragmentManager().findFragmentByTag("f" + this.tabCondiciones);
                        if (clienteTabCondicionesFragment != null) {
                            clienteTabCondicionesFragment.toggleEdition();
                            break;
                        }
                        break;
                    }
                }
            }
            return true;
        }
        if (itemId == R.id.opc_cliente_eliminar) {
            // Confirmation for deleting the client; the Yes answer arrives in onPositive under
            // dialog_cliente_eliminar.
            final MessageDialog dialog = MessageDialog.newInstance(this.getString(R.string.dialog_cliente_detalle_eliminar_titulo) + this.cliente.getName(), this.getString(R.string.dialog_cliente_detalle_eliminar_mensaje_1) + this.cliente.getName() + this.getString(R.string.dialog_cliente_detalle_eliminar_mensaje_2), this.getString(R.string.boton_si), this.getString(R.string.boton_no), null, null, "dialog_cliente_eliminar");
            dialog.setListener(this);
            dialog.show(this.getSupportFragmentManager(), "dialog_cliente_eliminar");
            return true;
        }
        if (itemId == R.id.opc_cliente_filtrar) {
            // Opens the filter drawer on the side given by 8388613, the same value onBackPressed
            // tests.
            this.drawerFiltros.openDrawer(8388613);
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Opens a date picker for the specific-range from or to row. The picker starts at the stored
     * value, or at the current time when the stored value is 0.
     */
    @Override
    public boolean onMenuItemClick(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == R.id.menu_cliente_filtro_fecha_especifica_desde) {
            final Calendar desde = Calendar.getInstance();
            if (this.filtros != null && this.filtros.getLong("filtro_fecha_desde", 0L) != 0L) {
                desde.setTimeInMillis(this.filtros.getLong("filtro_fecha_desde", Calendar.getInstance().getTimeInMillis()));
            }
            final DatePickerHelper datePicker = new DatePickerHelper(null, desde, true, this.getString(R.string.boton_aceptar), this.getString(R.string.boton_cancelar), "dialog_fecha_desde");
            datePicker.setListener(new DatePickerHelper.DatePickerListener() {
                @Override
                public void onDateSet(final String s, final Calendar calendar) {
                    // The picked from day is moved to its first millisecond and the to day below
                    // to its last, so both days are included; applyFilters keeps them because the
                    // range type is especifica.
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    ActCliente.this.setFechaDesde(calendar);
                    ActCliente.this.applyFilters();
                }

                @Override
                public void onCancel(final String s) {
                }
            });
            datePicker.getPicker().show(this.getSupportFragmentManager(), "dialog_fecha_desde");
            return false;
        }
        if (itemId == R.id.menu_cliente_filtro_fecha_especifica_hasta) {
            final Calendar hasta = Calendar.getInstance();
            if (this.filtros != null && this.filtros.getLong("filtro_fecha_hasta", 0L) != 0L) {
                hasta.setTimeInMillis(this.filtros.getLong("filtro_fecha_hasta", Calendar.getInstance().getTimeInMillis()));
            }
            final DatePickerHelper datePicker2 = new DatePickerHelper(null, hasta, true, this.getString(R.string.boton_aceptar), this.getString(R.string.boton_cancelar), "dialog_fecha_hasta");
            datePicker2.setListener(new DatePickerHelper.DatePickerListener() {
                @Override
                public void onDateSet(final String s, final Calendar calendar) {
                    calendar.set(Calendar.HOUR_OF_DAY, 23);
                    calendar.set(Calendar.MINUTE, 59);
                    calendar.set(Calendar.SECOND, 59);
                    calendar.set(Calendar.MILLISECOND, 999);
                    ActCliente.this.setFechaHasta(calendar);
                    ActCliente.this.applyFilters();
                }

                @Override
                public void onCancel(final String s) {
                }
            });
            datePicker2.getPicker().show(this.getSupportFragmentManager(), "dialog_fecha_hasta");
        }
        return false;
    }

    @Override
    public boolean onCreateActionMode(final ActionMode actionMode, final Menu menu) {
        // Starting multi-select inflates the attachments action menu, locks every tab except
        // attachments and turns on selection in the attachments page.
        actionMode.getMenuInflater().inflate(R.menu.menu_cliente_adjuntos, menu);
        this.setTabsEnabled("tab_adjuntos", false);
        final ClientAttachmentsFragment clientAttachmentsFragment = (ClientAttachmentsFragment)ActCliente.this.getSupportFragmentManager().findFragmentByTag("f" + ActCliente.this.tabAdjuntos);
        if (clientAttachmentsFragment != null) {
          clientAttachmentsFragment.enableMultiSelect();
        }
        return true;
    }


    @Override
    public void onPositive(final String s, final Bundle bundle) {
        switch (s) {
            case "dialog_cliente_eliminar": {
                // Delete confirmation: the repository is opened here and closed after whichever
                // branch runs.
                this.repository.open();
                // When hasClientDocuments reports true for the client, deletion is refused and a message is
                // shown instead. The repository is closed after either branch.
                if (this.repository.hasClientDocuments(this.cliente.getAutonum())) {
                    MessageDialogFragment.newInstance(this.cliente.getName(), this.getString(R.string.info_cliente_detalle_no_eliminado), this.getString(R.string.boton_aceptar)).show(this.getSupportFragmentManager(), "dialog_cliente_no_eliminado");
                }
                else {
                    // The client row is deleted by autonum, a toast names the client and the
                    // screen closes.
                    this.repository.deleteByKey(this.cliente.getAutonum());
                    Toast.makeText(this.getApplicationContext(), this.getString(R.string.info_cliente_detalle_eliminado) + this.cliente.getName(), Toast.LENGTH_SHORT).show();
                    this.finishWithSlide();
                }
                this.repository.close();
                break;
            }
            case "dialog_documento_abonar":
            case "dialog_documento_duplicar": {
                // The dialog_documento_abonar and dialog_documento_duplicar confirmations carry
                // the document key DOC_EJERCICIO, DOC_NUMERO, DOC_CANAL and DOC_TIPO, used to load
                // the document.
                final int int1 = bundle.getInt("DOC_EJERCICIO");
                final int int2 = bundle.getInt("DOC_NUMERO");
                final int int3 = bundle.getInt("DOC_CANAL");
                final char char1 = bundle.getChar("DOC_TIPO");
                this.repository.open();
                final Document for1 = this.repository.getFor(int1, int2, int3, char1);
                this.repository.close();
                // dialog_documento_duplicar: createCopy(this, false) runs with no further check.
                if (s.equals("dialog_documento_duplicar")) {
                    for1.createCopy(this, false);
                    break;
                }
                this.repository.open();
                // dialog_documento_abonar: createCopy(this, true) runs only when hasValue reports
                // false for the document's year, series, type and number; otherwise an error
                // dialog is shown.
                if (!this.repository.hasValue(for1.getYear(), for1.getSeries(), for1.getType(), for1.getNumber())) {
                    for1.createCopy(this, true);
                }
                else {
                    MessageDialogFragment.newInstance(this.getString(R.string.dialog_error_abonar_duplicado_titulo), this.getString(R.string.dialog_error_abonar_duplicado_mensaje), this.getString(R.string.boton_aceptar)).show(this.getSupportFragmentManager(), "dialog_error_abono_duplicado");
                }
                this.repository.close();
                break;
            }
            case "dialog_permiso_ubicacion": {
                // Asks for fine and coarse location; the answer arrives in
                // onRequestPermissionsResult under code 9002.
                ActivityCompat.requestPermissions(this, new String[]{ "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" }, 9002);
                break;
            }
            case "dialog_eliminar_adjuntos": {
              final ClientAttachmentsFragment clientAttachmentsFragment = (ClientAttachmentsFragment)ActCliente.this.getSupportFragmentManager().findFragmentByTag("f" + ActCliente.this.tabAdjuntos);
              if (clientAttachmentsFragment != null) {
                // Deletes the attachments selected in multi-select after the user confirms.
                clientAttachmentsFragment.deleteSelected();
              }
              break;
            }
        }
    }

    @Override
    public void onNegative(final String s, final Bundle bundle) {
    }

    @Override
    public void onNeutral(final String s, final Bundle bundle) {
    }

    /**
     * Routes RadioSelectionDialog results by tag. Filter tags update filtros and reapply that
     * page's filters; other tags are passed to the page fragments that opened them.
     */
    @Override
    public void onSelected(final String dialogTag, final String selected, final String aux) {
        switch (dialogTag) {
            // The first five case groups fall through: a charges result is also offered to the
            // conditions page, the contacts list, the documents page and the map of the current
            // container, and each later group likewise reaches every group below it until the
            // break of dialog_datos_mapa_ubicacion.
            case "dialog_orden_cobros":
            case "dialog_cobros_tipo": {
                final ClientChargesFragment clientChargesFragment = (ClientChargesFragment)this.getSupportFragmentManager().findFragmentByTag("f" + this.tabCobros);
                if (clientChargesFragment != null) {
                    clientChargesFragment.onDialogResult(dialogTag, selected, aux);
                }
                // falls through
            }
            case "dialog_seleccionar_ruta":
            case "dialog_seleccionar_moneda":
            case "dialog_seleccionar_tarifa":
            case "dialog_seleccionar_impuesto":
            case "dialog_seleccionar_fpago":
            case "dialog_seleccionar_tallaje":
            case "dialog_seleccionar_valorar": {
                final ClienteTabCondicionesFragment clienteTabCondicionesFragment = (ClienteTabCondicionesFragment)this.getSupportFragmentManager().findFragmentByTag("f" + this.tabCondiciones);
                if (clienteTabCondicionesFragment != null) {
                    clienteTabCondicionesFragment.onDialogResult(dialogTag, selected, aux);
                }
                // falls through
            }
            case "dialog_orden_documentos_clientes": {
                final Fragment contactosTabFragment = (ContactosTabFragment)this.getSupportFragmentManager().findFragmentByTag("f" + this.tabContactos);
                if (contactosTabFragment != null) {
                    final ClientContactsFragment clientContactsFragment = (ClientContactsFragment)contactosTabFragment.getChildFragmentManager().findFragmentByTag("tab_contactos_lista");
                    if (clientContactsFragment != null) {
                        clientContactsFragment.onDialogResult(dialogTag, selected, aux);
                    }
                }
                // falls through
            }
            case "dialog_orden_documentos_clientes_tab": {
                final ClienteDocumentosFragment documentosFragment = (ClienteDocumentosFragment)this.getSupportFragmentManager().findFragmentByTag("f" + this.tabDocumentos);
                if (documentosFragment != null) {
                    documentosFragment.onDialogResult(dialogTag, selected, aux);
                }
                // falls through
            }
            case "dialog_datos_mapa_ubicacion": {
                // Map results go only to the container of the current page, data or addresses;
                // other pages drop them.
                if (this.currentTab.equals("tab_datos_container")) {
                    final DatosTabFragment datosTabFragment = (DatosTabFragment)this.getSupportFragmentManager().findFragmentByTag("f" + this.tabDatos);
                    if (datosTabFragment != null) {
                        datosTabFragment.onDialogResult(dialogTag, selected, aux);
                    }
                }
                else if (this.currentTab.equals("tab_domicilios_container")) {
                    final DomiciliosTabFragment domiciliosTabFragment = (DomiciliosTabFragment)this.getSupportFragmentManager().findFragmentByTag("f" + this.tabDomicilios);
                    if (domiciliosTabFragment != null) {
                        domiciliosTabFragment.onDialogResult(dialogTag, selected, aux);
                    }
                }
                break;
            }
            case "dialog_orden_incidencias": {
                final ClientIncidentsFragment clientIncidentsFragment = (ClientIncidentsFragment)this.getSupportFragmentManager().findFragmentByTag("f" + this.tabIncidencias);
                if (clientIncidentsFragment != null) {
                    clientIncidentsFragment.onDialogResult(dialogTag, selected, aux);
                }
                break;
            }
            case "dialog_filtrar_centrocoste": {
                // selected is the value of the chosen row; showCentroCosteDialog gives the all row
                // the value null.
                this.filtros.putString("filtro_centro_coste", selected);
                this.applyServiciosFilters();
                break;
            }
            case "dialog_filtrar_tipo_incidencias": {
                // The dialog value is a one-character code and only its first char is kept. selected
                // must be non-empty, or charAt(0) throws.
                this.filtros.putChar("filtro_incidencias_tipo", selected.charAt(0));
                this.applyIncidenciasFilters();
                break;
            }
            case "dialog_filtrar_estado": {
                final String filtro_documentos_estado = (selected.equals("todos")) ? null : selected;
                this.filtros.putString("filtro_documentos_estado", filtro_documentos_estado);
                this.applyDocumentosFilters();
                break;
            }
            case "dialog_filtrar_origen": {
                // The origin keeps the first char of the chosen value, the char form the labels
                // test.
                this.filtros.putChar("filtro_documentos_origen", selected.charAt(0));
                this.applyDocumentosFilters();
                break;
            }
            case "dialog_seleccionar_iva": {
                // The chosen tax code is written to the client and saved with insertAccount, then
                // the conditions page is handed the updated client.
                this.cliente.setIvaCode(selected);
                this.repository.open();
                this.repository.insertAccount(this.cliente);
                this.repository.close();
                final ClienteTabCondicionesFragment clienteTabCondicionesFragment = (ClienteTabCondicionesFragment)this.getSupportFragmentManager().findFragmentByTag("f" + this.tabCondiciones);
                if (clienteTabCondicionesFragment != null) {
                    clienteTabCondicionesFragment.setCliente(this.cliente);
                }
                break;
            }
            case "dialog_filtrar_entregado": {
                final String filtro_documentos_entregado = (selected.equals("todos")) ? null : selected;
                this.filtros.putString("filtro_documentos_entregado", filtro_documentos_entregado);
                this.applyDocumentosFilters();
                break;
            }
            case "dialog_filtrar_tipo_documento": {
                this.filtros.putChar("filtro_documentos_tipo", selected.charAt(0));
                this.applyDocumentosFilters();
                break;
            }
            case "dialog_filtrar_tipo": {
                // dialog_filtrar_tipo is the charges type dialog opened from
                // setupCobrosFilterMenu.
                this.filtros.putChar("filtro_cobros_tipo", selected.charAt(0));
                this.applyCobrosFilters();
                break;
            }
        }
    }

    @Override
    public void onOptionSelected(final String dialogTag, final int position, final String selectedId, final String selectedText, final String aux) {
        // Coordinate-menu results are routed by the container name in aux, either data or
        // addresses.
        if (dialogTag.equals("dialog_menu_coordenadas")) {
            // aux names the container that opened the menu; other values are ignored.
            switch (aux) {
                case "tab_datos_container": {
                    final DatosTabFragment datosTabFragment = (DatosTabFragment)this.getSupportFragmentManager().findFragmentByTag("f" + this.tabDatos);
                    if (datosTabFragment != null) {
                        datosTabFragment.forwardMapOption(dialogTag, position, selectedText, aux);
                        break;
                    }
                    break;
                }
                case "tab_domicilios_container": {
                    final DomiciliosTabFragment domiciliosTabFragment = (DomiciliosTabFragment)this.getSupportFragmentManager().findFragmentByTag("f" + this.tabDomicilios);
                    if (domiciliosTabFragment != null) {
                        domiciliosTabFragment.forwardMapOption(dialogTag, position, selectedText, aux);
                        break;
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onCancelled(final String dialogTag) {
    }

    @Override
    public boolean onPrepareActionMode(final ActionMode actionMode, final Menu menu) {
        // Returning false leaves the action menu as created.
        return false;
    }

    @Override
    public boolean onActionItemClicked(final ActionMode actionMode, final MenuItem menuItem) {
        // Deleting selected attachments first asks for confirmation; Yes arrives in onPositive
        // under dialog_eliminar_adjuntos.
        if (menuItem.getItemId() == R.id.opc_clientes_adjuntos_eliminar) {
            final MessageDialog dialog = MessageDialog.newInstance(this.getString(R.string.drive_multi_borrar_titulo), this.getString(R.string.drive_multi_borrar), this.getString(R.string.boton_si), this.getString(R.string.boton_no), null, null, "dialog_eliminar_adjuntos");
            dialog.setListener(this);
            dialog.show(this.getSupportFragmentManager(), "dialog_eliminar_adjuntos");
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(final ActionMode actionMode) {
        // Undoes onCreateActionMode: unlocks the tabs and turns off selection in the attachments
        // page; also reached when onFragmentInteraction finishes the mode.
        actionMode.finish();
        this.setTabsEnabled("tab_adjuntos", true);
        final ClientAttachmentsFragment clientAttachmentsFragment = (ClientAttachmentsFragment)ActCliente.this.getSupportFragmentManager().findFragmentByTag("f" + ActCliente.this.tabAdjuntos);
        if (clientAttachmentsFragment != null) {
          clientAttachmentsFragment.disableMultiSelect();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open filter drawer first and does nothing else.
        if (this.drawerFiltros != null && this.drawerFiltros.isDrawerOpen(8388613)) {
            this.drawerFiltros.closeDrawers();
        }
        else if (this.pagerTabs != null) {
            // Otherwise back is routed to the current page: data, addresses and contacts use their
            // container's handleBack, conditions cancels an edit or closes, and any other page
            // closes the screen.
            final int currentItem = this.pagerTabs.getCurrentItem();
            LogReporter.logInfo("ActCliente", "BACK PRESSED! Current TAB: " + currentItem);
            final Fragment fragmentByTag = this.getSupportFragmentManager().findFragmentByTag("f" + currentItem);
            // With no page fragment for the current index the press is ignored.
            if (fragmentByTag != null) {
                try {
                    if (currentItem == this.tabDatos) {
                        final DatosTabFragment datosTabFragment = (DatosTabFragment)fragmentByTag;
                        datosTabFragment.handleBack();
                    }
                    else if (currentItem == this.tabCondiciones) {
                        final ClienteTabCondicionesFragment clienteTabCondicionesFragment = (ClienteTabCondicionesFragment)fragmentByTag;
                        if (clienteTabCondicionesFragment.isEditing()) {
                            clienteTabCondicionesFragment.cancelEdition();
                        }
                        else {
                            this.finishWithSlide();
                        }
                    }
                    else if (currentItem == this.tabDomicilios) {
                        final DomiciliosTabFragment domiciliosTabFragment = (DomiciliosTabFragment)fragmentByTag;
                        domiciliosTabFragment.handleBack();
                    }
                    else if (currentItem == this.tabContactos) {
                        final ContactosTabFragment contactosTabFragment = (ContactosTabFragment)fragmentByTag;
                        contactosTabFragment.handleBack();
                    }
                    else {
                        this.finishWithSlide();
                    }
                }
                catch (Exception ex) {
                    // A failed cast or handler error is printed and the press is dropped.
                    ex.printStackTrace();
                }
            }
        }
        else {
            // Before the pager exists, for example while the client is still loading, back closes
            // the screen.
            this.finishWithSlide();
        }
    }

  @Override
  public void onSaveInstanceState(Bundle outState){
        // Saves the client id, page, search text, filters and caller under the keys onCreate reads
        // back; a non-zero CLIENTE makes the recreated screen reload the client from the
        // repository.
        outState.putInt("CLIENTE", ActCliente.this.cliente != null ? ActCliente.this.cliente.getAutonum() : 0);
      outState.putString("TAB" , currentTab);
      outState.putString("cliente_busqueda", busquedaTexto);
    outState.putChar( "filtro_documentos_tipo", filtros.getChar("filtro_documentos_tipo", '*'));
    outState.putString("filtro_documentos_estado", filtros.getString("filtro_documentos_estado", null));
    outState.putString("filtro_documentos_entregado", filtros.getString("filtro_documentos_entregado", null));
    outState.putChar( "filtro_documentos_origen", filtros.getChar("filtro_documentos_origen", '*'));
    outState.putChar("filtro_incidencias_tipo", filtros.getChar("filtro_incidencias_tipo", '*'));
    outState.putChar("filtro_cobros_tipo", filtros.getChar("filtro_cobros_tipo", '*'));
    outState.putString("filtro_fecha_tipo", filtros.getString("filtro_fecha_tipo", null));
    outState.putLong("filtro_fecha_desde", filtros.getLong(  "filtro_fecha_desde", 0));
    outState.putLong("filtro_fecha_hasta", filtros.getLong(  "filtro_fecha_hasta", 0));
    outState.putString("filtro_centro_coste", filtros.getString("filtro_centro_coste", null));
    outState.putString("requestFrom", requestFrom);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // GPS broadcasts are received only between onResume and onPause.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.gpsReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        final IntentFilter intentFilter = new IntentFilter("es.brasalor.mobile.service.gps");
        LocalBroadcastManager.getInstance(this).registerReceiver(this.gpsReceiver, intentFilter);
        // The static add button is pointed back at this activity's view, since another instance
        // may have replaced it meanwhile.
        ActCliente.fabNuevoCliente = this.findViewById(R.id.fbClienteNuevo);
    }

    @Override
    protected void onDestroy() {
        // The static button is cleared only if it still points at this activity's view, so a newer
        // instance's button stays in place.
        if (ActCliente.fabNuevoCliente == this.findViewById(R.id.fbClienteNuevo)) {
            ActCliente.fabNuevoCliente = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(final int n, final String[] array, final int[] all) {
        super.onRequestPermissionsResult(n, array, all);
        // Location permission from dialog_permiso_ubicacion: when the first grant result is 0, the
        // data page is asked for the current position.
        if (n == 9002 && all.length > 0 && all[0] == 0) {
            final DatosTabFragment datosTabFragment = (DatosTabFragment)this.getSupportFragmentManager().findFragmentByTag("f" + this.tabDatos);
            if (datosTabFragment != null) {
                datosTabFragment.requestLocation();
            }
        }
    }

    @Override
    public void onFragmentInteraction(final Bundle bundle) {
        // Single entry for messages from page fragments. The page comes from TAB or, when TAB is
        // absent, from the first of DOC_FRAGMENT, INC_FRAGMENT, COB_FRAGMENT or KEY_FRAGMENT
        // present, each with its own action key. Example: DOC_FRAGMENT set, DOC_ACCION tabhost and
        // ENABLED false give page tab_documentos, action tabhost, and lock the other tabs.
        String tabName = bundle.getString("TAB", null);
        String action = bundle.getString("CLI_ACCION", null);
        if (tabName == null && bundle.getString("DOC_FRAGMENT", null) != null) {
            action = bundle.getString("DOC_ACCION", null);
            tabName = "tab_documentos";
        }
        if (tabName == null && bundle.getString("INC_FRAGMENT", null) != null) {
            action = bundle.getString("INC_ACCION", null);
            tabName = "tab_incidencias";
        }
        if (tabName == null && bundle.getString("COB_FRAGMENT", null) != null) {
            action = bundle.getString("COB_ACCION", null);
            tabName = "tab_cobros";
        }
        if (tabName == null && bundle.getString("KEY_FRAGMENT", null) != null) {
            action = bundle.getString("ORDEN_TRABAJO_ACCION", null);
            tabName = "tab_servicios";
        }
        // tabhost locks or unlocks the other tabs around the sender's page according to ENABLED.
        if (action != null && action.equals("tabhost")) {
            final boolean boolean1 = bundle.getBoolean("ENABLED", false);
            if (this.tabsCliente != null) {
                this.tabsCliente.setEnabled(false);
                if (tabName != null) {
                    this.setTabsEnabled(tabName, boolean1);
                }
            }
        }
        else if (action != null && action.equals("cliente_edicion")) {
            // cliente_edicion swaps the edit item between save and edit icons; when editing ends
            // on a new client and the create permission holds, delete is offered again.
            final boolean boolean3 = bundle.getBoolean("cliente_isEditando");
            if (this.editarMenuItem != null) {
                if (boolean3) {
                    this.editarMenuItem.setIcon(R.drawable.ic_action_save);
                }
                else {
                    this.editarMenuItem.setIcon(R.drawable.ic_action_edit);
                    final boolean clientCreation = this.cliente != null && this.cliente.getNumericCode() == 0;
                    if (this.config.isPermCreateClient() && clientCreation) {
                        this.eliminarMenuItem.setVisible(true);
                    }
                }
            }
        }
        else if (action != null && action.equals("cliente_actualizar")) {
            // cliente_actualizar reloads the client and retitles the screen; for a just-created
            // client with more than one tax rate it offers a tax choice with the first rate
            // preselected, then passes the client to the data and conditions pages.
            final int int2 = bundle.getInt("CLIENTE", 0);
            if (int2 != 0) {
                this.repository.open();
                this.cliente = this.repository.findAccount(int2);
                this.repository.close();
                this.updateTitle();
                if (bundle.getBoolean("is_cliente_nuevo", false)) {
                    this.repository.open();
                    final List<TaxRate> listAll2 = this.repository.listAll2();
                    this.repository.close();
                    if (listAll2.size() > 1) {
                        final ArrayList<String> values = new ArrayList<>();
                        final ArrayList<String> valores = new ArrayList<>();
                        for (int i = 0; i < listAll2.size(); ++i) {
                            final TaxRate exemption = listAll2.get(i);
                            // Each option shows the rate's code with its min and max grade to two
                            // decimals; the value stored is the code.
                            values.add(String.format(this.getString(R.string.spinner_item_impuesto), exemption.getCode(), NumberFormatter.formatFloatDecimal(exemption.getMinGrade(), 2, true), NumberFormatter.formatFloatDecimal(exemption.getMaxGrade(), 2, true)));
                            valores.add(exemption.getCode());
                        }
                        RadioSelectionDialog.newInstance(this.getString(R.string.dialog_seleccionar_iva_titulo), this.getString(R.string.boton_aceptar), this.getString(R.string.boton_cancelar), "dialog_seleccionar_iva", values, valores, valores.get(0), "").show(this.getSupportFragmentManager(), "dialog_seleccionar_iva");
                    }
                }
                final DatosTabFragment datosTabFragment = (DatosTabFragment)this.getSupportFragmentManager().findFragmentByTag("f" + this.tabDatos);
                if (datosTabFragment != null) {
                    datosTabFragment.setClient(this.cliente);
                }
                final ClienteTabCondicionesFragment clienteTabCondicionesFragment = (ClienteTabCondicionesFragment)this.getSupportFragmentManager().findFragmentByTag("f" + this.tabCondiciones);
                if (clienteTabCondicionesFragment != null) {
                    clienteTabCondicionesFragment.setCliente(this.cliente);
                }
            }
        }
        else if (tabName != null) {
            // Remaining actions go to a container's handleAction under cliente_accion. Only the
            // tab_datos_container and tab_domicilios_container cases break out of the switch and
            // reach the code after it; the other cases return.
            switch (tabName) {
                case "tab_datos_container": {
                    final DatosTabFragment datosTabFragment2 = (DatosTabFragment)this.getSupportFragmentManager().findFragmentByTag("f" + this.tabDatos);
                    if (datosTabFragment2 != null) {
                        bundle.putString("cliente_accion", action);
                        datosTabFragment2.handleAction(bundle);
                    }
                    break;
                }
                case "tab_domicilios_container": {
                    break;
                }
                // Map pages report back with volver_datos_mapa or volver_domicilios_mapa, each
                // routed to its own container; other actions are dropped.
                case "tab_cliente_mapa": {
                    if (action != null) {
                        if (!action.equals("volver_domicilios_mapa")) {
                            if (!action.equals("volver_datos_mapa")) {
                                return;
                            }
                            final DatosTabFragment datosTabFragment3 = (DatosTabFragment)this.getSupportFragmentManager().findFragmentByTag("f" + this.tabDatos);
                            if (datosTabFragment3 != null) {
                                bundle.putString("cliente_accion", action);
                                datosTabFragment3.handleAction(bundle);
                            }
                            return;
                        }
                        final DomiciliosTabFragment domiciliosTabFragment3 = (DomiciliosTabFragment)this.getSupportFragmentManager().findFragmentByTag("f" + this.tabDomicilios);
                        if (domiciliosTabFragment3 != null) {
                            bundle.putString("cliente_accion", action);
                            domiciliosTabFragment3.handleAction(bundle);
                            return;
                        }
                    }
                    return;
                }
                case "tab_adjuntos": {
                    if (action != null) {
                        if (!action.equals("actualizar_action_mode")) {
                            // adjunto_seleccion_multiple starts the attachment action mode when
                            // activar is true and finishes it otherwise.
                            if (!action.equals("adjunto_seleccion_multiple")) {
                                return;
                            }
                            if (bundle.getBoolean("activar", false)) {
                                this.actionMode = this.startSupportActionMode(this);
                                return;
                            }
                            if (this.actionMode != null) {
                                this.actionMode.finish();
                            }
                            return;
                        }
                        // actualizar_action_mode retitles the mode with the selected count.
                        // Example: cantidad 3 picks the plural form and shows 3; cantidad 0 ends
                        // the mode.
                        final int cantidad = bundle.getInt("cantidad", 0);
                        if (this.actionMode != null) {
                            this.actionMode.setTitle(this.getResources().getQuantityString(R.plurals.format_action_mode_seleccion, cantidad, new Object[]{cantidad}));
                            if (cantidad == 0) {
                                this.actionMode.finish();
                            }
                            return;
                        }
                    }
                    return;
                }
                case "tab_contactos_container": {
                    final ContactosTabFragment contactosTabFragment = (ContactosTabFragment)this.getSupportFragmentManager().findFragmentByTag("f" + this.tabContactos);
                    if (contactosTabFragment != null) {
                        bundle.putString("cliente_accion", action);
                        contactosTabFragment.handleAction(bundle);
                    }
                    return;
                }
                default: {
                    return;
                }
            }
            // Actions for the data tab are also passed on to the address container
            final DomiciliosTabFragment domiciliosTabFragment = (DomiciliosTabFragment)this.getSupportFragmentManager().findFragmentByTag("f" + this.tabDomicilios);
            if (domiciliosTabFragment != null) {
                bundle.putString("cliente_accion", action);
                domiciliosTabFragment.handleAction(bundle);
            }
        }
    }

    /**
     * Refreshes the header and action bar after a reload. Unlike initViews, the header shows only
     * the name, without the bracketed code, and an empty name is shown as it is.
     */
    private void updateTitle() {
        ((TextView)this.findViewById(R.id.tvClienteNombre)).setText(((this.cliente != null) ? this.cliente.getName() : this.getString(R.string.title_nuevo_cliente)));
        final ActionBar supportActionBar = this.getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(((this.cliente != null) ? this.cliente.getName() : this.getString(R.string.title_nuevo_cliente)));
        }
    }
}
