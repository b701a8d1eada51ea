/*
 * Shows one work order chosen by its id in a three-tab pager (info, services, history), with a
 * side drawer of history filters and a bottom menu that changes the order's state. onCreate takes
 * the id and the filter state from the saved bundle or the intent and registers the result
 * launchers. loadOrden then reads the order on a worker thread and hands it to bindOrden, which
 * fills the header, builds the tabs, colours the bars and sets up the drawer. The `orden` field
 * and the `filtros` bundle are shared by every path, and aplicarFiltros pushes `filtros` into the
 * history fragment. State values drive colours, menu options and the add-service button:
 * marcarFinalizada writes 1, enviarOrden writes 2 only from 1, and noFinalizarOrden writes 0.
 */
package es.brasalor.mobile.features.work.ui;

import app.dialog.DatePickerHelper;
import app.dialog.MenuBottomSheet;
import app.dialog.MessageDialog;
import app.dialog.MessageDialogFragment;
import app.dialog.OptionListDialog;
import app.dialog.RadioSelectionDialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import es.brasalor.mobile.R;
import es.brasalor.mobile.features.clients.ui.ActCliente;
import es.brasalor.mobile.service.location.LocationTrackerService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import app.database.DatabaseFacade;

import app.jobs.CostCenter;
import app.jobs.Order;
import app.jobs.Service;
import app.jobs.Priority;
import app.jobs.OrderState;

import app.workorder.info.ServiceHistoryFragment;
import app.workorder.info.WorkOrderInfoFragment;

import app.menu.MenuOption;
import app.prefs.AppSettings;
import app.util.DateUtils;
import app.util.LocaleUtils;
import app.util.PermissionHelper;
import app.util.ScreenTools;
import app.log.LogReporter;
import app.clients.Client;
import app.location.LocationRecord;
import app.location.LocationTrackerManager;
import app.timesheet.Period;

import app.listener.FragmentInteractionListener;

/*
	Pantalla de visualización del detalle de una órden de trabajo
 */
public class ActOrden extends AppCompatActivity
		implements FragmentInteractionListener, MenuItem.OnMenuItemClickListener, RadioSelectionDialog.RadioListener
{
	/**
	 * Assigned only in bindOrden. showFab, setupTabs, noFinalizarOrden and the scroll command in
	 * onFragmentInteraction all dereference it, so they need bindOrden to have run first.
	 */
	FloatingActionButton	fabNewService;
	/**
	 * Null until the loader thread in loadOrden stores the result of findLatest. The sync receiver
	 * and the launcher callbacks replace the whole object. Many methods dereference it without a
	 * null check, so they assume an order has already loaded.
	 */
	Order 					orden;
	/**
	 * Shared facade taken from DatabaseFacade.getInstance in onCreate. Each use in this class
	 * wraps its calls in an open/close pair.
	 */
	DatabaseFacade			database;
    private AppSettings		settings;
	/**
	 * Becomes true in onCreate for a PDA user whose current work period is active, or for a
	 * non-PDA user with a non-zero representative or worker. It is restored from saved state.
	 * Together with state 0 and the services page, it decides whether the add-service button
	 * shows.
	 */
	private boolean 		modificable;
	/**
	 * Null until onCreateOptionsMenu inflates the menu, which is why updateMenuVisibility checks
	 * it before use.
	 */
	private MenuItem 		menuOrdenTrabajo;
	/**
	 * Also null until the menu is inflated. It is shown only while the history page (position 2)
	 * is current, and its icon marks whether the filters differ from their defaults.
	 */
	private MenuItem 		menuFiltrar;
	private SyncReceiver 	syncReceiver;
	/**
	 * Pager position: 0 info, 1 services, 2 history. It is updated by the page-change callback,
	 * saved in onSaveInstanceState and restored in onCreate.
	 */
	private int 			paginaActual;
	/**
	 * Holds the filter state under string keys: date type, from/to millis, cost centre, a type
	 * char, and client ids. The whole bundle is passed to the history fragment's reloadServices,
	 * so any key added here reaches that fragment.
	 */
	private Bundle 			filtros;
	private DrawerLayout 	drawerLayout;
	private NavigationView	navigationView;
	/**
	 * Filled on a worker thread by showCentroCosteFilter. The handler then inserts an "all" entry
	 * at index 0.
	 */
	private List<CostCenter> centrosCoste;

	/**
	 * Read only from the intent. The value "orden_trabajo_error" makes bindOrden try to finalize
	 * the order when it has pending items.
	 */
	private String 			errorOrden;
	/**
	 * When non-null, bindOrden forwards the intent extras to onFragmentInteraction, so the screen
	 * can open straight into an action.
	 */
	private String 			accion = null;

	/**
	 * Every launcher is registered in onCreate through registerLaunchers, because
	 * registerForActivityResult has to be called before the activity reaches STARTED.
	 */
	private ActivityResultLauncher<Intent> ordenDetallesLauncher;
	private ActivityResultLauncher<Intent> clienteLauncher;
	private ActivityResultLauncher<Intent> servicioLauncher;
	private ActivityResultLauncher<String[]> permissionsLauncher;
	private ActivityResultLauncher<IntentSenderRequest> gpsSettingsLauncher;

	/*
		Clase SyncReceiver

		Receptor del aviso de fin de sincronización
	 */
	private class SyncReceiver extends BroadcastReceiver
	{
		/**
		 * Registered in onResume and unregistered in onPause through LocalBroadcastManager, so it
		 * only sees broadcasts while the screen is in the foreground.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (action != null)
			{
				// Only the sync action with the extra fin_sincronizar set to true triggers a
				// refresh. Any other broadcast that reaches this receiver is ignored.
				if (action.equals("es.brasalor.mobile.sincronizacion"))
				{
					if (intent.getBooleanExtra("fin_sincronizar", false))
					{
						// Refrescamos los servicios
						refreshServicios();

						// The order may still be null if loadOrden has not finished. Reloading it
						// here gives updateToolbar the post-sync state, so the bar colours match
						// the data the sync wrote.
						if (orden != null)
						{
							database.open();
							orden = database.findLatest(orden.getId());
							database.close();
						}
						updateToolbar();
					}
				}
			}
		}
	}

	/*
		Clases

		SectionsPagerAdapter		Adaptador para los distintos tabs del viewpager
	 */
	private class SectionsPagerAdapter extends FragmentStateAdapter
    {
        /**
         * ViewPager2's FragmentStateAdapter tags each fragment "f" plus its item id, which
         * defaults to the position. That is why the activity finds the info, services and history
         * fragments under "f0", "f1" and "f2".
         */
        public SectionsPagerAdapter(@NonNull FragmentActivity fragmentManager)
        {
            super(fragmentManager);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position)
        {
			// Arguments are captured once, when the pager creates the fragment. Later changes to
			// `orden` or `filtros` reach a live fragment only through the explicit calls elsewhere
			// (applyStatusColor, bindCoordinates, reloadServices, showLoading).
			Fragment fragment;
			Bundle args = new Bundle();

            switch (position)
            {
                case 0:
                    // Detalles de la orden
                    fragment = new WorkOrderInfoFragment();
                    // A null order is passed as id 0, which can happen if the pager creates
                    // fragments before loadOrden has finished.
                    args.putInt("orden_trabajo_autonum", (orden != null ? orden.getId() : 0));
                    fragment.setArguments(args);
                    return fragment;
                case 1:
                    // Servicios de orden
                    fragment = new WorkOrderServicesFragment();
                    args.putInt("orden_trabajo_autonum", (orden != null ? orden.getId() : 0));
                    args.putInt("orden_trabajo_estado", (orden != null ? orden.getState() : 0));
                    fragment.setArguments(args);
                    return fragment;
                case 2:
                    // Historial de servicios
					fragment = new ServiceHistoryFragment();
					args.putInt("orden_trabajo_autonum", (orden != null ? orden.getId() : 0));
					args.putInt("orden_trabajo_cliente", (orden != null ? orden.getClientId() : 0));
					// The history tab starts filtered by the order's own cost centre, not by the
					// FILTRO_CENTRO_COSTE value in `filtros`. The date bounds do come from
					// `filtros`, so `filtros` must hold them before the pager is built; onCreate
					// sets them on both the restore and the fresh path.
					args.putInt("FILTRO_CENTRO_COSTE", (orden != null ? orden.getCostCenterId() : 0));
                    args.putLong("FILTRAR_FECHA_DESDE", filtros.getLong("FILTRAR_FECHA_DESDE"));
                    args.putLong("FILTRAR_FECHA_HASTA", filtros.getLong("FILTRAR_FECHA_HASTA"));
                    fragment.setArguments(args);
                    return fragment;
                default:
                    return new WorkOrdersListFragment();
            }

        }

        @Override
        public int getItemCount()
        {
            return 3;
        }
    }
	/*
		Métodos

		showFab				Muestra el FAB
	 */
	final void showFab()
	{
		fabNewService.show();
	}

	/*
		loadOrden

		Obtiene la orden a partr del autonum recibido
	 */
	private void loadOrden(int orden_autonum)
	{
		// Ocultamos la mayor parte de los datos de la orden
		findViewById(R.id.lytOrdenInfoEstado).setVisibility(View.GONE);
		// The state panel and the pager stay hidden behind the shimmer until the order has loaded.
		// This keeps the tabs from showing data for a missing order.
		findViewById(R.id.vpTrabajoOrdenTabs).setVisibility(View.GONE);

		// Mostramos el elemento que indica que hay carga de datos
		findViewById(R.id.lytOrdenShimmer).setVisibility(View.VISIBLE);

		// The Handler is built on the calling thread's looper. Since loadOrden runs from onCreate,
		// this callback runs on the main thread and can touch views.
		Handler.Callback callback = new Handler.Callback()
		{
			@Override
			public boolean handleMessage(Message msg)
			{
				// A null result means no order was found for the id. The screen then shows a
				// generic error and closes with RESULT_CANCELED.
				if (orden != null)
				{
					// Guardamos el cliente de la orden como filtro
					filtros.putInt("orden_trabajo_cliente", orden.getClientId());

					bindOrden();

					findViewById(R.id.lytOrdenShimmer).setVisibility(View.GONE);
					findViewById(R.id.lytOrdenInfoEstado).setVisibility(View.VISIBLE);
					findViewById(R.id.vpTrabajoOrdenTabs).setVisibility(View.VISIBLE);
				}
				else
				{
					Toast.makeText(ActOrden.this, getText(R.string.info_error_generico), Toast.LENGTH_SHORT).show();
					finishWithResult(Activity.RESULT_CANCELED);
				}

				return false;
			}
		};

		final Handler handler = new Handler(callback);
		// The database read happens off the main thread. The message only wakes the handler, which
		// ignores its `what` value and reads the `orden` field directly.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				database.open();
				orden = database.findLatest(orden_autonum);
				database.close();

				handler.sendEmptyMessage(1);
			}
		}).start();
    }

	/*
		updateFiltroIcon

		Actualiza el icono del filtro gestionando el estado de los filtros aplicados
	 */
	private void updateFiltroIcon()
	{
		// With no date type stored yet, filtroFecha is null, and the icon then shows as filtered.
		String filtroFecha = filtros.getString("FILTRAR_FECHA_TIPO", null);
		int 	centroCoste = filtros.getInt("FILTRO_CENTRO_COSTE", 0);
		int 	centroCoste_autonum = 0;
		CostCenter line = null;

		database.open();
		if (orden != null)
			line = orden.getCostCenter(database);
		database.close();

		// A missing cost centre leaves the id at 0, so an order without one counts as "all
		// centres".
		if (line != null)
			centroCoste_autonum = line.getId();

		if (menuFiltrar != null)
		{
			// The two cost-centre clauses together reduce to centroCoste == centroCoste_autonum.
			// For example, with the order's centre 5: a filter of 5 gives the plain icon, and a
			// filter of 0 makes the second clause false, so the selected icon shows. With the
			// order's centre 0, only a filter of 0 gives the plain icon.
			if (filtroFecha != null && filtroFecha.equals("todos") && (centroCoste == 0 || centroCoste == centroCoste_autonum) && (centroCoste != 0 || centroCoste_autonum == 0))
				menuFiltrar.setIcon(ContextCompat.getDrawable(ActOrden.this, R.drawable.ic_action_filtrar));
			else
				menuFiltrar.setIcon(ContextCompat.getDrawable(ActOrden.this, R.drawable.ic_action_filtrar_selected));

			// Runs on every icon update, so the filter action's visibility always follows the
			// current page, whatever was set before.
			menuFiltrar.setVisible(paginaActual == 2);
		}
	}

	/*
		updateToolbar

		Actualiza el color del toolbar en funcion del estado actual de la orden de trabajo
	*/
	final void updateToolbar()
	{
		Toolbar 					toolbar;
		View						lytInfoEstado;
		View 						tabsDetalles;
		int							colorStatusBar;
		int							colorToolbar;
		int 						colorInfoToolbar;
		int 						colorTabsToolbar;

		toolbar = (Toolbar) findViewById(R.id.toolbar);

		lytInfoEstado = findViewById(R.id.lytOrdenInfoEstado);
		tabsDetalles = findViewById(R.id.tabsOrdenDetalles);

		// Without an order, no colours are changed, and only the action bar is set up with the
		// default title.
		if (orden != null)
		{
			// State 1 and state 2 each have their own colour set. State 0 and any other value use
			// the default set.
			switch (orden.getState())
			{
				case 1:
					colorStatusBar		= R.color.documento_finalizado_statusbar;
					colorToolbar 		= R.color.documento_finalizado_toolbar;
					colorInfoToolbar 	= R.color.documento_finalizado_toolbar_secondary;
					colorTabsToolbar 	= R.color.documento_finalizado_toolbar;
					break;
				case 2:
					colorStatusBar 		= R.color.documento_enviado_statusbar;
					colorToolbar 		= R.color.documento_enviado_toolbar;
					colorInfoToolbar 	= R.color.documento_enviado_toolbar_secondary;
					colorTabsToolbar 	= R.color.documento_enviado_toolbar;
					break;
				default:
					colorStatusBar 		= R.color.documento_sinenviar_statusbar;
					colorToolbar 		= R.color.documento_sinenviar_toolbar;
					colorInfoToolbar 	= R.color.documento_sinenviar_toolbar_secondary;
					colorTabsToolbar 	= R.color.documento_sinenviar_toolbar;
					break;
			}

			// Found through the pager's "f0" tag. It is null until the info page has been created,
			// and the colour is then skipped.
			WorkOrderInfoFragment infoFragment = (WorkOrderInfoFragment) getSupportFragmentManager().findFragmentByTag("f0");
			if (infoFragment != null)
				infoFragment.applyStatusColor(orden.getState());

			if (toolbar != null)
			{
				toolbar.setBackgroundColor(ContextCompat.getColor(this, colorToolbar));
			}
			if (lytInfoEstado != null)
				lytInfoEstado.setBackgroundColor(ContextCompat.getColor(this, colorInfoToolbar));
			if (tabsDetalles != null)
				tabsDetalles.setBackgroundColor(ContextCompat.getColor(this, colorTabsToolbar));

			// FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS has to be set for setStatusBarColor and
			// setNavigationBarColor to take effect. Both bars get the status-bar colour.
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(ContextCompat.getColor(this, colorStatusBar));
			window.setNavigationBarColor(ContextCompat.getColor(this, colorStatusBar));
		}

		// The toolbar is installed again on every call, including from onResume, so the up button
		// and title are set each time.
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);

			if (orden != null)
			{
				// Orders with a client get a title of display id, " - " and the formatted start
				// date. Orders with client id 0 get the plain detail title.
				if (orden.getClientId() != 0)
				{
					String orden_id = orden.getDisplayId(this) + " - ";
					orden_id += DateUtils.formatNumericDate(orden.getStartDate(), false, true, true);
					actionBar.setTitle(String.format(ActOrden.this.getString(R.string.titulo_act_trabajo_orden_format), orden_id));
				}
				else
				{
					actionBar.setTitle(this.getString(R.string.titulo_activity_orden_detalle));
				}
			}
			else
			{
				actionBar.setTitle(this.getString(R.string.titulo_activity_orden_detalle));
			}

		}
	}

	/*
		updateMenuVisibility

		Actualiza la visibilidad de los distintos menús
	*/
	private void updateMenuVisibility()
	{
		// Actualizamos los menús del detalle
		if (orden == null || orden.getState() == 2)
		{
			// Only an order that is missing or in state 2 hides the order menu. For states 0 and 1
			// the menu stays as inflated.
			if (menuOrdenTrabajo != null)
				menuOrdenTrabajo.setVisible(false);

			if (menuFiltrar != null)
				menuFiltrar.setVisible(true);
		}

		// updateFiltroIcon then sets the filter action's visibility from paginaActual, so after
		// this call its final visibility follows the current page.
		updateFiltroIcon();
	}

	/*
		setupFilterDrawer

		Inicializa el panel lateral de filtros
	*/
	private void setupFilterDrawer()
	{
		int 		estado;
		MenuItem 	filtroCentro;

		drawerLayout = (DrawerLayout) findViewById(R.id.lytOrdenDrawer);
		// The drawer is locked closed against swipes. It still opens through openDrawer from the
		// filter action in onOptionsItemSelected.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		// Inicializamos los datos del tab de filtros
		navigationView = (NavigationView) findViewById(R.id.nvOrdenFiltro);
		final Menu menu = navigationView.getMenu();

		// Pintamos el color del navigation drawer en función del estado de la orden de trabajo
		View lytNavigationHeader = navigationView.getHeaderView(0);
		if (lytNavigationHeader != null)
		{
			lytNavigationHeader.findViewById(R.id.btnNavigationOk).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					drawerLayout.closeDrawers();
				}
			});

			lytNavigationHeader.findViewById(R.id.btnNavigationReset).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					filtros.putChar("FILTRAR_TIPO", '*');
					filtros.putString("FILTRAR_FECHA_TIPO", "todos");
					database.open();
					CostCenter line = orden.getCostCenter(database);
					database.close();

					int centro_coste_autonum = 0;

					if (line != null)
						centro_coste_autonum = line.getId();

					filtros.putInt("FILTRO_CENTRO_COSTE", centro_coste_autonum);

					((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_todos).getActionView()).setChecked(true);
					aplicarFiltros();
				}
			});

			// The header uses the same state-to-colour choice as the status bar in updateToolbar:
			// 1 and 2 have their own colours, and any other state uses the default.
			estado = orden.getState();
			switch (estado)
			{
				case 1:
					lytNavigationHeader.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_finalizado_statusbar));
					break;
				case 2:
					lytNavigationHeader.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_statusbar));
					break;
				default:
					lytNavigationHeader.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_sinenviar_statusbar));
					break;
			}
		}

		// Recuperamos los centros de coste
		filtroCentro = menu.findItem(R.id.menu_orden_filtro_centro_coste);
		// The item title comes from the user's settings, so the same label appears in the
		// cost-centre dialog title.
		filtroCentro.setTitle(settings.getCostCenterDesc());
		TextView ctvFiltroCentro = (TextView) filtroCentro.getActionView();

		if (ctvFiltroCentro != null)
		{
			database.open();
			CostCenter line = orden.getCostCenter(database);
			database.close();

			int centro_coste_autonum = 0;

			if (line != null)
				centro_coste_autonum = line.getId();

			// Whenever bindOrden runs, for example after a launcher result, the drawer setup
			// overwrites any chosen or restored centre with the order's own.
			filtros.putInt("FILTRO_CENTRO_COSTE", centro_coste_autonum);

			// The label shows the centre's code, or the "all" text when the order has no centre.
			if (centro_coste_autonum != 0)
				ctvFiltroCentro.setText(line.getCode());
			else
				ctvFiltroCentro.setText(getString(R.string.valor_todos));

			// Establecemos el listener para cuando se produzca click
			filtroCentro.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem menuItem)
				{
					showCentroCosteFilter();
					return false;
				}
			});

			ctvFiltroCentro.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showCentroCosteFilter();
				}
			});

			// A long press clears the centre filter to 0, which aplicarFiltros shows as "all" and
			// which the history fragment receives in the bundle.
			ctvFiltroCentro.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					filtros.putInt("FILTRO_CENTRO_COSTE", 0);
					aplicarFiltros();
					return true;
				}
			});
		}

		// Recuperamos el filtro de fechas
		String filtroFecha = filtros.getString("FILTRAR_FECHA_TIPO", "todos");

		// Todos
		RadioButton filtroFechaTodos = (RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_todos).getActionView();
		if (filtroFechaTodos != null)
		{
			// Each initial check happens before its listener is attached, so restoring the
			// selection does not trigger aplicarFiltros or reset the dates.
			if (filtroFecha != null && filtroFecha.equals("todos"))
				filtroFechaTodos.setChecked(true);

			// The buttons are separate action views with no shared group, so each listener clears
			// the other seven itself. Those setChecked(false) calls fire their listeners with
			// false, and the `if (b)` guard makes them do nothing.
			filtroFechaTodos.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b)
				{
					if (b)
					{
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_hoy).getActionView()).setChecked(false);
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_7dias).getActionView()).setChecked(false);
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_30dias).getActionView()).setChecked(false);
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_90dias).getActionView()).setChecked(false);
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_1anyo).getActionView()).setChecked(false);
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_2anyo).getActionView()).setChecked(false);
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_especifica).getActionView()).setChecked(false);
						filtros.putString("FILTRAR_FECHA_TIPO", "todos");
						// Choosing a preset hides the custom date rows and resets their dates.
						// aplicarFiltros then replaces those dates with the preset's range.
						hideFechaEspecifica();
						aplicarFiltros();
					}
				}
			});
		}

		// Hoy
		RadioButton filtroFechaHoy = (RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_hoy).getActionView();
		if (filtroFechaHoy != null)
		{
			if (filtroFecha != null && filtroFecha.equals("hoy"))
				filtroFechaHoy.setChecked(true);

			filtroFechaHoy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b)
				{
					if (b)
					{
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_todos).getActionView()).setChecked(false);
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_7dias).getActionView()).setChecked(false);
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_30dias).getActionView()).setChecked(false);
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_90dias).getActionView()).setChecked(false);
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_1anyo).getActionView()).setChecked(false);
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_2anyo).getActionView()).setChecked(false);
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_especifica).getActionView()).setChecked(false);
						filtros.putString("FILTRAR_FECHA_TIPO", "hoy");
						hideFechaEspecifica();
						aplicarFiltros();
					}
				}
			});
		}

		// 7 días
		RadioButton filtroFecha7Dias = (RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_7dias).getActionView();
		if (filtroFecha7Dias != null)
		{
			if (filtroFecha != null && filtroFecha.equals("7dias"))
				filtroFecha7Dias.setChecked(true);

			filtroFecha7Dias.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b)
				{
					if (b)
					{
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_todos).getActionView()).setChecked(false);
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_hoy).getActionView()).setChecked(false);
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_30dias).getActionView()).setChecked(false);
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_90dias).getActionView()).setChecked(false);
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_1anyo).getActionView()).setChecked(false);
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_2anyo).getActionView()).setChecked(false);
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_especifica).getActionView()).setChecked(false);
						filtros.putString("FILTRAR_FECHA_TIPO", "7dias");
						hideFechaEspecifica();
						aplicarFiltros();
					}
				}
			});
		}

		// 30 días
		RadioButton filtroFecha30Dias = (RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_30dias).getActionView();
		if (filtroFecha30Dias != null)
		{
			if (filtroFecha != null && filtroFecha.equals("30dias"))
				filtroFecha30Dias.setChecked(true);

			filtroFecha30Dias.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b)
				{
					if (b)
					{
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_todos).getActionView()).setChecked(false);
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_hoy).getActionView()).setChecked(false);
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_7dias).getActionView()).setChecked(false);
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_90dias).getActionView()).setChecked(false);
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_1anyo).getActionView()).setChecked(false);
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_2anyo).getActionView()).setChecked(false);
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_especifica).getActionView()).setChecked(false);
						filtros.putString("FILTRAR_FECHA_TIPO", "30dias");
						hideFechaEspecifica();
						aplicarFiltros();
					}
				}
			});
		}

		// 90 días
		RadioButton filtroFecha90Dias = (RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_90dias).getActionView();
		if (filtroFecha90Dias != null)
		{
			if (filtroFecha != null && filtroFecha.equals("90dias"))
				filtroFecha90Dias.setChecked(true);

			filtroFecha90Dias.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b)
				{
					if (b)
					{
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_todos).getActionView()).setChecked(false);
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_hoy).getActionView()).setChecked(false);
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_7dias).getActionView()).setChecked(false);
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_30dias).getActionView()).setChecked(false);
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_1anyo).getActionView()).setChecked(false);
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_2anyo).getActionView()).setChecked(false);
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_especifica).getActionView()).setChecked(false);
						filtros.putString("FILTRAR_FECHA_TIPO", "90dias");
						hideFechaEspecifica();
						aplicarFiltros();
					}
				}
			});
		}

		// Año 1 (año actual)
		int anyo_actual = Calendar.getInstance().get(Calendar.YEAR);
		MenuItem filtroFechaAnyo1 = menu.findItem(R.id.menu_orden_filtro_fecha_1anyo);
		filtroFechaAnyo1.setTitle(String.format(getString(R.string.info_filtro_fecha_anyo), anyo_actual));
		RadioButton filtroFecha1Anyo = (RadioButton) filtroFechaAnyo1.getActionView();
		if (filtroFecha1Anyo != null)
		{
			if (filtroFecha != null && filtroFecha.equals("1anyo"))
				filtroFecha1Anyo.setChecked(true);

			filtroFecha1Anyo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b)
				{
					if (b)
					{
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_todos).getActionView()).setChecked(false);
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_hoy).getActionView()).setChecked(false);
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_7dias).getActionView()).setChecked(false);
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_30dias).getActionView()).setChecked(false);
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_90dias).getActionView()).setChecked(false);
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_2anyo).getActionView()).setChecked(false);
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_especifica).getActionView()).setChecked(false);
						filtros.putString("FILTRAR_FECHA_TIPO", "1anyo");
						hideFechaEspecifica();
						aplicarFiltros();
					}
				}
			});
		}

		// Año 2 (año anterior)
		int anyo_anterior = Calendar.getInstance().get(Calendar.YEAR);
		MenuItem filtroFechaAnyo2 = menu.findItem(R.id.menu_orden_filtro_fecha_2anyo);
		filtroFechaAnyo2.setTitle(String.format(getString(R.string.info_filtro_fecha_anyo), anyo_anterior - 1));
		RadioButton filtroFecha2Anyo = (RadioButton) filtroFechaAnyo2.getActionView();
		if (filtroFecha2Anyo != null)
		{
			if (filtroFecha != null && filtroFecha.equals("2anyo"))
				filtroFecha2Anyo.setChecked(true);

			filtroFecha2Anyo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b)
				{
					if (b)
					{
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_todos).getActionView()).setChecked(false);
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_hoy).getActionView()).setChecked(false);
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_7dias).getActionView()).setChecked(false);
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_30dias).getActionView()).setChecked(false);
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_90dias).getActionView()).setChecked(false);
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_1anyo).getActionView()).setChecked(false);
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_especifica).getActionView()).setChecked(false);
						filtros.putString("FILTRAR_FECHA_TIPO", "2anyo");
						hideFechaEspecifica();
						aplicarFiltros();
					}
				}
			});
		}

		// Fecha específica
		RadioButton filtroFechaEspecifica = (RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_especifica).getActionView();
		if (filtroFechaEspecifica != null)
		{
			// A restored "especifica" first shows the from/to rows and loads the stored dates,
			// then checks the button without a listener, so the stored range is kept.
			if (filtroFecha != null && filtroFecha.equals("especifica"))
			{
				initDateFilterMenu();
				filtroFechaEspecifica.setChecked(true);
			}

			filtroFechaEspecifica.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b)
				{
					if (b)
					{
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_todos).getActionView()).setChecked(false);
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_hoy).getActionView()).setChecked(false);
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_7dias).getActionView()).setChecked(false);
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_30dias).getActionView()).setChecked(false);
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_90dias).getActionView()).setChecked(false);
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_1anyo).getActionView()).setChecked(false);
						((RadioButton) menu.findItem(R.id.menu_orden_filtro_fecha_2anyo).getActionView()).setChecked(false);
						filtros.putString("FILTRAR_FECHA_TIPO", "especifica");
						// Picking "especifica" starts from the default range (1 January of this
						// year to the end of today). initDateFilterMenu then keeps those values
						// because they equal its defaults, and makes the rows clickable.
						resetFechasDefault();
						initDateFilterMenu();
						aplicarFiltros();
					}
				}
			});
		}
	}

	/*
		setupTabs

		Inicializa los tabs de viewpager
	*/
	private void setupTabs()
	{
		SectionsPagerAdapter    mSectionsPageAdapter;
		TabLayout	    		mTabLayout;
        ViewPager2 				mViewPager;

		// Crear el adaptador que devuelve un fragment para cada una de la secciones
		mSectionsPageAdapter = new SectionsPagerAdapter(this);

		// Inicializar el ViewPager con el adaptador de secciones
		mTabLayout = (TabLayout) findViewById(R.id.tabsOrdenDetalles);
		// The tab strip and the pager are found in the layout, not created, so this method depends
		// on activity_orden_detalles being set as the content view.
		mViewPager = (ViewPager2) findViewById(R.id.vpTrabajoOrdenTabs);
        try
        {
            // A failure to attach the adapter is printed, sent to Crashlytics and logged with this
            // tag. The rest of the setup still runs.
            mViewPager.setAdapter(mSectionsPageAdapter);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            LogReporter.recordCrashlyticsException(ex);
            LogReporter.logExceptionWithTag(this, "ActOrden", ex, "mViewPager.setAdapter(mSectionsPageAdapter)");
        }
		mViewPager.setUserInputEnabled(true);
		// The add-service button starts visible only when the order is in state 0, the user may
		// modify it, and the services page (1) is current. For example, a restored paginaActual of
		// 2 hides it.
		if (orden.isStateZero() && modificable && paginaActual == 1)
			fabNewService.show();
		else
			fabNewService.hide();

		// The callback is the only writer of paginaActual after creation. Every page switch
		// therefore also sets what onSaveInstanceState stores and what the scroll and filter logic
		// compare against.
		mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback()
		{
			@Override
			public void onPageSelected(int position)
			{
				super.onPageSelected(position);
				if (position == 1)
				{
					if (orden.isStateZero() && modificable)
						fabNewService.show();

					if (menuFiltrar != null)
						menuFiltrar.setVisible(false);
				}
				else
				{
					fabNewService.hide();

					if (menuFiltrar != null)
					{
                        // On pages other than 1, the filter action appears only on the history
                        // page, and the button is hidden.
                        menuFiltrar.setVisible(position == 2);
					}
				}

				paginaActual = position;
			}
		});

		// The mediator needs the adapter set before attach, so this follows setAdapter. It labels
		// tabs 0 to 2 to match the three fragments from createFragment.
		new TabLayoutMediator(mTabLayout, mViewPager, new TabLayoutMediator.TabConfigurationStrategy()
		{
			@Override
			public void onConfigureTab(@NonNull TabLayout.Tab tab, int position)
			{
				switch (position)
				{
					case 0:
						tab.setText(getString(R.string.tab_orden_informacion));
						break;
					case 1:
						tab.setText(getString(R.string.tab_orden_servicios));
						break;
					case 2:
						tab.setText(getString(R.string.tab_orden_historial));
						break;
				}
			}
		}).attach();
	}

	/*
		setFechaDesde

		Establece filtro de fecha desde
	*/
	private void setFechaDesde(Calendar fechaDesde)
	{
		// Needs navigationView, which setupFilterDrawer assigns. The stored millis and the visible
		// label are updated together, so the drawer always shows what the filter uses.
		Menu menu = navigationView.getMenu();
		TextView ctvFechaDesde;
		ctvFechaDesde = (TextView) menu.findItem(R.id.menu_orden_filtro_fecha_especifica_desde).getActionView();
		filtros.putLong("FILTRAR_FECHA_DESDE", fechaDesde.getTimeInMillis());
		ctvFechaDesde.setText(DateUtils.formatNumericDate(fechaDesde, false, true, true));
	}

	/*
		setFechaHasta

		Establece filtro de fecha hasta
	*/
	private void setFechaHasta(Calendar fechaHasta)
	{
		Menu menu = navigationView.getMenu();
		TextView ctvFechaHasta;
		ctvFechaHasta = (TextView)menu.findItem(R.id.menu_orden_filtro_fecha_especifica_hasta).getActionView();
		filtros.putLong("FILTRAR_FECHA_HASTA", fechaHasta.getTimeInMillis());
		ctvFechaHasta.setText(DateUtils.formatNumericDate(fechaHasta, false, true, true));
	}

	/*
		Oculta el menú de fecha específica y reinicializa las fechas
	*/
	private void hideFechaEspecifica()
	{
		Menu menu = navigationView.getMenu();
		menu.findItem(R.id.menu_orden_filtro_fecha_especifica_desde).setVisible(false);
		menu.findItem(R.id.menu_orden_filtro_fecha_especifica_hasta).setVisible(false);
		// The reset also writes the default dates into `filtros`. For preset types, aplicarFiltros
		// then recomputes them from buildDateRangeBundle.
		resetFechasDefault();
	}

	/*
		noFinalizarOrden

		Marcamos la orden como pendiente para indicar que no se ha finalizado
	*/
	private void noFinalizarOrden()
	{
		database.open();
		// The database and the in-memory order are both set to 0, so updateToolbar picks the
		// default colours without a reload.
		database.setWorkOrderState(orden.getId(), 0);
		orden.setState(0);

		// The button is shown whatever the current page or the value of modificable.
		showFab();
		refreshServicios();
		updateToolbar();

		database.close();
	}

	/*
		eliminar

		Elimina la orden de trabajo actual
	*/
	private void eliminarOrden()
	{
		database.open();

		// Eliminamos los servicios si los hay
		List<Service> lineas = orden.listItems(database);
		// Each service's plan and stored files are removed first, using the service list read
		// through the order. The header goes last, after its services have been read.
		for (Service servicio : lineas)
		{
			database.removePlan(servicio.getServiceId());
			database.deleteServiceFiles(this, servicio.getServiceId());
		}

		// Eliminamos la cabecera de la orden
		database.removeById(orden.getId());

		// refreshView gets the id of the removed order. The caller then closes the screen with
		// RESULT_OK.
		database.refreshView(ActOrden.this, this.orden.getId());

		database.close();
	}

	/*
		aplicarFiltros

		Aplica los filtros seleccionados en el panel y los envía al historial de servicios
	*/
	private void aplicarFiltros()
	{
		if (filtros != null)
		{
			Menu menu = navigationView.getMenu();

			// Obtenemos el cliente
			filtros.putInt("CLIENTE_AUTONUM", orden.getClientId());

			// Recuperar el filtro de fecha
			String filtroFechaTipo = filtros.getString("FILTRAR_FECHA_TIPO", null);
			long filtroDesde;
			long filtroHasta;

			// 0 means "all centres". The label shows "all" whenever findItem returns no centre for
			// the stored id.
			int centroCoste_autonum = filtros.getInt("FILTRO_CENTRO_COSTE", 0);

			// Obtenemos el nombre del centro de coste
			database.open();
			CostCenter centroCoste = database.findItem(centroCoste_autonum);
			database.close();
			TextView ctvFiltroCentro = (TextView) menu.findItem(R.id.menu_orden_filtro_centro_coste).getActionView();
			if (centroCoste != null)
				ctvFiltroCentro.setText(centroCoste.getCode());
			else
				ctvFiltroCentro.setText(getString(R.string.valor_todos));

			// Preset types, and a null type, get their range recomputed through buildDateRangeBundle on
			// every apply. "especifica" keeps the dates that setFechaDesde and setFechaHasta
			// already stored.
			if (filtroFechaTipo == null || !filtroFechaTipo.equals("especifica"))
			{
				// Obtenemos los Bundle con las fechas
				Bundle fechas = DateUtils.buildDateRangeBundle(filtroFechaTipo);

				filtroDesde = fechas.getLong("FECHA_DESDE");
				filtroHasta = fechas.getLong("FECHA_HASTA");

				// Guardamos el filtro
				filtros.putLong("FILTRAR_FECHA_DESDE", filtroDesde);
				filtros.putLong("FILTRAR_FECHA_HASTA", filtroHasta);
			}

			// Aplicamos el filtro en el Fragment
			ServiceHistoryFragment historicoServicioFragment = (ServiceHistoryFragment) getSupportFragmentManager().findFragmentByTag("f2");
			if (historicoServicioFragment != null)
			{
				historicoServicioFragment.reloadServices(filtros);
			}
		}
	}

	/*
		FinalizarOrden
	*/
	private void finalizarOrden()
	{
		database.open();
		// validate reports through a bundle: "ok", plus on failure "error_type", title,
		// message and the ids of the offending service.
		Bundle status = orden.validate(database, this);
		database.close();

		if (!status.getBoolean("ok"))
		{
			// A missing error_type becomes the empty string, which matches no case, and then
			// nothing is shown.
			switch (status.getString("error_type", ""))
			{
				// An "orden" error shows its title and message in a one-button dialog, and the
				// order stays unfinished.
				case "orden":
					MessageDialog diaOrden = MessageDialog.newInstance(status.getString("error_title", ""), status.getString("error_message", ""), getString(android.R.string.ok),
							null, null, null, "dialog_sin_servicios");
					diaOrden.show(getSupportFragmentManager(), "dialog_sin_servicios");
					break;

				// The service screen opens with startActivity instead of servicioLauncher, so on
				// return no result callback refreshes the state or the service list.
				case "servicio":
					Intent servicioIntent = new Intent(this, ActServicio.class);
					servicioIntent.putExtra("servicio_accion", "servicio_modificar");
					servicioIntent.putExtra("servicio_autonum", status.getInt("servicio_autonum"));
					servicioIntent.putExtra("servicio_error", status.getString("error_message"));
					startActivity(servicioIntent);
					overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
					break;
				// The work-line error opens the work screen on the failing service and line, and
				// passes the error message to show there.
				case "servicio_trabajo":
					Intent servicioTrabajoIntent = new Intent(this, ActServicioTrabajo.class);
					servicioTrabajoIntent.putExtra("accion", "modificar");
					servicioTrabajoIntent.putExtra("servicio_autonum", status.getInt("servicio_trabajo_autonum"));
					servicioTrabajoIntent.putExtra("linea_servicio", status.getInt("servicio_trabajo_linea"));
					servicioTrabajoIntent.putExtra("servicio_tarea_error", status.getString("error_message"));
					startActivity(servicioTrabajoIntent);
					overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
					break;
				case "servicio_adjuntos":
					// Fallback texts are used when the bundle has no title or message. The status
					// bundle is handed to the dialog, so the buttons receive the failing service's
					// id in `args`.
					final MessageDialog dialtemp = MessageDialog.newInstance(status.getString("error_title", getString(R.string.drive_servicio_enqued_title)),
							status.getString("error_message", getString(R.string.drive_servicio_enqued)), getString(android.R.string.ok), getString(R.string.servicio_boton_modificar),
							getString(R.string.drive_cancel_que), status, "dialog_servicio");
					final MessageDialog dialog = dialtemp;
					dialog.setListener(new MessageDialog.ButtonListener()
					{
						@Override
						public void onPositive(String tag, Bundle args)
						{
						}

						@Override
						public void onNegative(String tag, Bundle args)
						{
							// The negative button opens the service for editing without a
							// transition animation and without a result callback.
							Intent intent = new Intent(ActOrden.this, ActServicio.class);
							intent.putExtra("servicio_accion", "servicio_modificar");
							intent.putExtra("servicio_autonum", args.getInt("servicio_autonum"));
							ActOrden.this.startActivity(intent);
						}

						@Override
						public void onNeutral(String tag, Bundle args)
						{
							// Cancelamos la subida pendiente de los adjuntos del servicio
							androidx.work.WorkManager.getInstance(getApplicationContext()).cancelAllWorkByTag("Subida_orden_" + orden.getId() + "_servicio_" + args.getInt("servicio_autonum"));
							dialog.dismiss();
						}
					});

					dialog.show(getSupportFragmentManager(), "dialog_servicio_adjuntos");
					break;
			}
		}
		else if ((settings.getOrderLocationRequiredValue().equals("obligatoria") || settings.getOrderLocationRequiredValue().equals("preguntar")) && (orden.getId_lat() == 0 && orden.getId_lng() == 0))
		{
			String message;
			String positive;
			String negative;
			String neutral;

			// With "preguntar", the positive button finishes anyway and the negative button
			// fetches the location first. With "obligatoria", the positive button fetches the
			// location first and the negative button cancels.
			if (settings.getOrderLocationRequiredValue().equals("preguntar"))
			{
				message = getString(R.string.dialog_orden_sin_ubicacion_finalizar);
				positive = getString(R.string.dialog_orden_sin_ubicacion_button_continuar);
				negative = getString(R.string.dialog_orden_sin_ubicacion_button_establecer);
				neutral = getString(R.string.boton_cancelar);
			}
			else
			{
				message = getString(R.string.dialog_orden_sin_ubicacion_aviso);
				positive = getString(R.string.dialog_orden_sin_ubicacion_button_establecer);
				negative = getString(R.string.boton_cancelar);
				neutral = null;
			}

			MessageDialog dialog = MessageDialog.newInstance(
					getString(R.string.info_sin_ubicacion),
					message,
					positive,
					negative,
					neutral,
					null,
					"dialog_orden_ubicacion"
			);
			dialog.setListener(new MessageDialog.ButtonListener()
			{
				@Override
				public void onPositive(String tag, Bundle args)
				{
					if (settings.getOrderLocationRequiredValue().equals("preguntar"))
					{
						marcarFinalizada();
					}
					else
					{
						// The "finalizar" action makes obtenerUbicacion call marcarFinalizada once
						// a location is stored. On a location error the order stays unfinished.
						obtenerUbicacion("finalizar");
					}
				}

				@Override
				public void onNegative(String tag, Bundle args)
				{
					if (settings.getOrderLocationRequiredValue().equals("preguntar"))
					{
						obtenerUbicacion("finalizar");
					}
				}

				@Override
				public void onNeutral(String tag, Bundle args)
				{}

			});
			dialog.show(getSupportFragmentManager(), "dialog_orden_ubicacion");
		}
		else
		{
			marcarFinalizada();
		}
	}

	/*
		marcarFinalizada

		Marca la orden de trabajo como finalizada
	*/
	private void marcarFinalizada()
	{
		database.open();
		// The services not yet sent are finished before the status becomes 1, and the screen then closes with
		// RESULT_OK.
		this.orden.refreshItems(database, this);
		database.setWorkOrderState(orden.getId(), 1);
		database.close();

		finishWithResult(Activity.RESULT_OK);
	}


	/*
		bindOrden

		Actualiza la el contenido de la vista con los datos de la orden
	*/
	private void bindOrden()
	{
		TextView ctvFecha;
		TextView ctvPrioridad;
		TextView ctvEstado;
		Priority 		prioridad;
		OrderState 	estado;

		// Obtenemos los controles y actualizamos la información
		ctvFecha = (TextView) findViewById(R.id.tvOrdenFechaServicio);
		ctvPrioridad = (TextView) findViewById(R.id.tvOrdenPrioridad);
		ctvEstado = (TextView) findViewById(R.id.tvOrdenEstado);

		// *** Botón de nuevo servicio
		fabNewService = (FloatingActionButton) findViewById(R.id.fbOrdenNuevoServicio);
		// The listener is set again on every bind, so it always uses the current `orden` field.
		fabNewService.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (orden == null)
					return;

				// what is 1 when the order has pending items, which triggers a confirmation before
				// creating another service. 0 opens the new-service screen directly.
				Handler.Callback callback = new Handler.Callback()
				{
					@Override
					public boolean handleMessage(Message msg)
					{
						if (msg.what == 1)
						{
							final MessageDialog servicioDialog = MessageDialog.newInstance(
									getString(R.string.dialog_pregunta_orden_servicios_en_curso_titulo),
									getString(R.string.dialog_pregunta_orden_servicios_en_curso_mesaje),
									getString(R.string.boton_crear),
									getString(R.string.boton_cancelar),
									null,
									null,
									"dialog_pregunta_servicios"
							);

							servicioDialog.setListener(new MessageDialog.ButtonListener()
							{
								@Override
								public void onPositive(String tag, Bundle args)
								{
									Intent servicioIntent = new Intent(ActOrden.this, ActServicio.class);
									servicioIntent.putExtra("servicio_accion", "servicio_nuevo");
									servicioIntent.putExtra("autonum_orden_trabajo", orden.getId());

									// Launched through servicioLauncher, so on return the order
									// state is re-read and the services list is refreshed.
									servicioLauncher.launch(servicioIntent);
									ActOrden.this.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
								}

								@Override
								public void onNegative(String tag, Bundle args)
								{
								}

								@Override
								public void onNeutral(String tag, Bundle args)
								{
								}
							});

							servicioDialog.show(getSupportFragmentManager(), "dialog_pregunta_servicio");
						}
						else
						{
							// Nuevo servicio
							Intent servicioIntent = new Intent(ActOrden.this, ActServicio.class);
							servicioIntent.putExtra("servicio_accion", "servicio_nuevo");
							servicioIntent.putExtra("autonum_orden_trabajo", orden.getId());

							servicioLauncher.launch(servicioIntent);
							ActOrden.this.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
						}

						return false;
					}
				};

				final Handler handler = new Handler(callback);
				// hasPendingItems is queried on a worker thread, and the answer goes back to the
				// main thread as the message code.
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						database.open();
						int countpend = orden.hasPendingItems(database) ? 1 : 0;
						database.close();

						handler.sendEmptyMessage(countpend);
					}
				}).start();

			}
		});

		// Actualizamos los datos
		database.open();

		// *** Cabecera
		ctvFecha.setText((orden.getEndDate() != null ? DateUtils.formatShortDate(this, orden.getEndDate(), orden.getEndDate().get(Calendar.HOUR_OF_DAY) > 0 || orden.getEndDate().get(Calendar.MINUTE) > 0) : getString(R.string.label_no_disponible)));

		prioridad = orden.getPriority(database);
		String strPrioridad;
		if (prioridad != null && prioridad.getName() != null && !prioridad.getName().isEmpty())
		{
			try
			{
				// The first letter is upper-cased and the rest lower-cased, so "URGENTE" shows as
				// "Urgente". If the string operations throw, the raw name is kept.
				strPrioridad = prioridad.getName().substring(0, 1).toUpperCase() + prioridad.getName().substring(1).toLowerCase();
			}
			catch (Exception ex)
			{
				strPrioridad = prioridad.getName();
			}
		}
		else
		{
			strPrioridad = getString(R.string.label_no_disponible);
		}

		ctvPrioridad.setText(strPrioridad);

		estado = orden.getSymbolCode(database);
        String strEstado;
        if (estado != null && estado.getId_name() != null && !estado.getId_name().isEmpty())
        {
            try
            {
                // Same capitalisation as the priority, so "EN CURSO" shows as "En curso", and an
                // empty or missing name shows "not available".
                strEstado = estado.getId_name().substring(0, 1).toUpperCase() + estado.getId_name().substring(1).toLowerCase();
            }
            catch (Exception ex)
            {
                strEstado = estado.getId_name();
            }
        }
        else
        {
	        strEstado = getString(R.string.label_no_disponible);
        }

		ctvEstado.setText(strEstado);

		database.close();

		// Obtenemos los datos de la orden
		setupTabs();

		updateToolbar();

		// Finalizamos la orden si indica que es necesario
		if (errorOrden != null)
		{
			// The finalize attempt runs only when the order has pending items (what == 1). With
			// none pending, the error extra has no effect.
			if (errorOrden.equals("orden_trabajo_error"))
			{
				Handler.Callback callback = new Handler.Callback()
				{
					@Override
					public boolean handleMessage(Message msg)
					{
						if (msg.what == 1)
						{
							finalizarOrden();
						}

						return false;
					}
				};

				final Handler handler = new Handler(callback);
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						database.open();
						int countpend = orden.hasPendingItems(database) ? 1 : 0;
						database.close();

						handler.sendEmptyMessage(countpend);
					}
				}).start();
			}
		}

		// Si nos indican una acción la lanzamos
		if (accion != null)
		{
			if (getIntent() != null)
			{
				Bundle args = getIntent().getExtras();
				onFragmentInteraction(args);
			}
		}

		// Inicializamos el panel de filtros
		setupFilterDrawer();
	}

	/*
		registerLaunchers

		Obtenemos las instancias de los lanzadores para las distintas activities a lanzar
	*/
	private void registerLaunchers()
	{
		servicioLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>()
				{
					@Override
					public void onActivityResult(ActivityResult result)
					{
						// Runs whatever the result code. Only the state is re-read, and the
						// toolbar is recoloured only when that state changed. The services tab is
						// always told to reload.
						if (orden != null)
						{
							database.open();
							int estado = database.getWorkOrderState(orden.getId());
							database.close();
							if (estado != orden.getState())
							{
								orden.setState(estado);
								updateToolbar();
							}

							refreshServicios();
						}
					}
				});

		clienteLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>()
				{
					@Override
					public void onActivityResult(ActivityResult result)
					{
						// Only RESULT_OK from the client screen reloads the order and records a
						// movement. A cancelled edit leaves everything as it was.
						if (result.getResultCode() == Activity.RESULT_OK)
						{
							database.open();
							// The order is reloaded before addWorkOrderMovement, and bindOrden then rebuilds
							// the header, tabs and drawer from it.
							orden = database.findLatest(orden.getId());
							// The movement is recorded with the id of the reloaded order.
							// bindOrden then rebuilds the header, tabs and drawer from that order.
							database.addWorkOrderMovement(orden.getId());
							database.close();

							bindOrden();
						}
					}
				});

		ordenDetallesLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>()
				{
					@Override
					public void onActivityResult(ActivityResult result)
					{
						if (result.getResultCode() == Activity.RESULT_OK)
						{
							// After a successful edit of the order details, the order is reloaded
							// and rebound the same way as after a client change.
							database.open();
							orden = database.findLatest(orden.getId());
							database.close();

							bindOrden();
						}
					}
				});

		// Lanzador para la petición de permisos de ubicación
		permissionsLauncher = registerForActivityResult(
				new ActivityResultContracts.RequestMultiplePermissions(),
				new ActivityResultCallback<Map<String, Boolean>>()
				{
					@Override
					public void onActivityResult(Map<String, Boolean> results)
					{
						// Every requested permission must be granted before the location is
						// fetched. An empty result map also counts as granted here.
						boolean allGranted = true;
						for (Map.Entry<String, Boolean> entry : results.entrySet())
						{
							if (!entry.getValue())
							{
								allGranted = false;
								break;
							}
						}
						if (allGranted)
						{
							// The location is fetched with no follow-up action, so a finalize that
							// was waiting for a permission is not resumed on its own.
							obtenerUbicacion(null);
						}
					}
				});

		// Lanzador para la petición de modificación del GPS en dispositivo
		gpsSettingsLauncher = registerForActivityResult(
				new ActivityResultContracts.StartIntentSenderForResult(),
				new ActivityResultCallback<ActivityResult>()
				{
					@Override
					public void onActivityResult(ActivityResult result)
					{
						// Returning from the device's location settings with RESULT_OK retries the
						// location request, again with no follow-up action.
						if (result.getResultCode() == Activity.RESULT_OK)
							obtenerUbicacion(null);
					}
				});
	}

	/*
		enviarOrden

		Solicita confirmación para enviar la orden finalizada
	*/
	private void enviarOrden()
	{
		// Only an order in state 1 can be sent. A missing order or any other state gets the "order
		// closed" dialog instead.
		if (orden == null || orden.getState() != 1)
		{
			// Si la orden está enviada o no finalizada la informamos que no se puede enviar
			final MessageDialogFragment dlg = MessageDialogFragment.newInstance(
					getString(R.string.orden_cerrada_titulo),
					getString(R.string.orden_cerrada_mensaje),
					getString(R.string.boton_aceptar)
			);
			dlg.show(getSupportFragmentManager(), "dialog_servicios_cerrados");
		}
		else
		{
			// Solicitamos confirmación al finalizar la orden de trabajo
			final MessageDialog ordenDialog = MessageDialog.newInstance(
					getString(R.string.dialog_orden_enviada_titulo),
					getString(R.string.dialog_orden_enviada_mensaje),
					getString(R.string.boton_enviar),
					getString(R.string.boton_cancelar),
					null,
					null,
					"dialog_orden_enviada"
			);
			ordenDialog.setListener(new MessageDialog.ButtonListener()
			{
				@Override
				public void onPositive(String tag, Bundle args)
				{
					// Actualizamos el estado de la orden
					database.open();
					// The database and the in-memory order are both moved to 2, and updateToolbar
					// repaints without reloading.
					database.setWorkOrderState(orden.getId(), 2);
					database.close();
					orden.setState(2);
					updateToolbar();
				}

				@Override
				public void onNegative(String tag, Bundle args)
				{
				}

				@Override
				public void onNeutral(String tag, Bundle args)
				{
				}
			});

			ordenDialog.show(getSupportFragmentManager(), "dialog_orden_enviada");
		}
	}

	/*
		showBottomMenu

		Muestra el menú burbuja con las acciones que se pueden realizar con la órden de trabajo actual
	*/
	private void showBottomMenu()
	{
		List<MenuOption> opciones = new ArrayList<>();
		// State 0 gets finalize, state 1 gets finalize and undo, and both also get modify and
		// delete when getOrigin() is 0. State 2 gets no options, so the sheet opens empty.
		if (orden.getState() != 2)
		{
			MenuOption finalizar = new MenuOption(R.id.menu_orden_trabajo_enviar,
					getString(R.string.boton_finalizar),
					R.drawable.ic_menu_finalizar);
			opciones.add(finalizar);
		}

		if (orden.getState() == 1)
		{
			MenuOption no_finalizar = new MenuOption(R.id.menu_orden_trabajo_no_finalizar,
					getString(R.string.menu_opc_no_finalizar),
					R.drawable.ic_menu_undo);
			opciones.add(no_finalizar);
		}

		if (orden.getOrigin() == 0 && orden.getState() != 2)
		{
			MenuOption modificar = new MenuOption(R.id.menu_orden_trabajo_modificar,
					getString(R.string.boton_modificar),
					R.drawable.ic_menu_edit);
			opciones.add(modificar);

            MenuOption eliminar = new MenuOption(R.id.menu_orden_trabajo_eliminar,
					getString(R.string.menu_opc_eliminar),
					R.drawable.ic_menu_delete);
			opciones.add(eliminar);
		}

		MenuBottomSheet orderMenu;
		if (ScreenTools.getScreenSizeClass(this) == 22)
		{
			orderMenu = MenuBottomSheet.newInstance(opciones, 562);
		}
		else
		{
			orderMenu = MenuBottomSheet.newInstance(opciones, 561);
		}
		orderMenu.setListener(new MenuBottomSheet.MenuItemListener()
		{
			@Override
			public void onItemClick(View itemView, int position)
			{
				// Items are told apart by the view id passed to MenuOption, not by their position,
				// so reordering the list does not change what each item does.
				final int id = itemView.getId();
				if (id == R.id.menu_orden_trabajo_eliminar)
				{
					final MessageDialog eliminarDialog = MessageDialog.newInstance(
							getString(R.string.label_orden_trabajo),
							getString(R.string.label_dialog_eliminar_orden_trabajo_mensaje),
							getString(R.string.boton_eliminar),
							getString(R.string.boton_cancelar),
							null,
							null,
							"dialog_eliminar"
					);
					eliminarDialog.setListener(new MessageDialog.ButtonListener()
					{
						@Override
						public void onPositive(String tag, Bundle args)
						{
							// Ejecutamos la eliminación de la orden
							eliminarOrden();

							Toast.makeText(ActOrden.this, getString(R.string.toast_orden_trabajo_eliminada), Toast.LENGTH_SHORT).show();
							// After deletion the screen closes with RESULT_OK, so the caller can
							// refresh its list.
							finishWithResult(Activity.RESULT_OK);
						}

						@Override
						public void onNegative(String tag, Bundle args)
						{
						}

						@Override
						public void onNeutral(String tag, Bundle args)
						{
						}
					});

					eliminarDialog.show(getSupportFragmentManager(), "dialog_eliminar");
				}
				else if (id == R.id.menu_orden_trabajo_enviar)
				{
					// In state 0 this item finalizes: an order with no lines shows an error,
					// otherwise a confirmation leads to finalizarOrden. In any other state it goes
					// to enviarOrden, which in state 1 asks whether to send.
					if (orden.isStateZero())
					{
						database.open();
						int servicios = orden.countLines(database);
						database.close();

						if(servicios == 0)
						{
							final MessageDialogFragment servicios_dialog = MessageDialogFragment.newInstance(
									getString(R.string.dialog_error_orden_trabajo_sin_servicios_titulo),
									getString(R.string.dialog_error_orden_trabajo_sin_servicios_mensaje),
									getString(android.R.string.ok)
							);
							servicios_dialog.show(getSupportFragmentManager(), "dialog_servicios_completadas");
						}
						else
						{
							final MessageDialog finalizarDialog = MessageDialog.newInstance(
									getString(R.string.orden_cerrar_pregunta_titulo),
									getString(R.string.orden_cerrar_pregunta_mensaje),
									getString(R.string.boton_finalizar),
									getString(R.string.boton_cancelar),
									null,
									null,
									"dialog_finalizar_orden"
							);
							finalizarDialog.setListener(new MessageDialog.ButtonListener()
							{
								@Override
								public void onPositive(String tag, Bundle args)
								{
									// Ejecutamos el proceso de finalización de la orden
									finalizarOrden();
								}

								@Override
								public void onNegative(String tag, Bundle args)
								{
								}

								@Override
								public void onNeutral(String tag, Bundle args)
								{
								}
							});

							finalizarDialog.show(getSupportFragmentManager(), "dialog_finalizar_orden");
						}
					}
					else
					{
						// Procedemos a enviar la orden
						enviarOrden();
					}
				}
				else if (id == R.id.menu_orden_trabajo_no_finalizar)
				{
					final MessageDialog no_finalizarDialog = MessageDialog.newInstance(
							getString(R.string.label_orden_trabajo),
							getString(R.string.dialog_cancelar_orden_trabajo_mensaje),
							getString(R.string.boton_si),
							getString(R.string.boton_no),
							null,
							null,
							"dialog_no_finalizar"
					);
					no_finalizarDialog.setListener(new MessageDialog.ButtonListener()
					{
						@Override
						public void onPositive(String tag, Bundle args)
						{
							// Undo asks for confirmation first, then moves the order back to 0 and
							// shows the add-service button again.
							noFinalizarOrden();
						}

						@Override
						public void onNegative(String tag, Bundle args)
						{
						}

						@Override
						public void onNeutral(String tag, Bundle args)
						{

						}
					});

					no_finalizarDialog.show(getSupportFragmentManager(), "dialog_no_finalizar");
				}
				else if (id == R.id.menu_orden_trabajo_modificar)
				{
					// Launched through ordenDetallesLauncher, so a RESULT_OK return reloads and
					// rebinds the order.
					Intent servicioIntent = new Intent(ActOrden.this, ActOrdenDetalles.class);
					servicioIntent.putExtra("servicio_accion", "servicio_modificar");
					servicioIntent.putExtra("autonum_orden", orden.getId());

					ordenDetallesLauncher.launch(servicioIntent);
					overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
				}
			}
		});
		orderMenu.show(getSupportFragmentManager(), "menu_bottom_dialog");
	}

	/*
		showCentroCoste

		Muestra el filtro para filtrar por centro de coste
	*/
	private void showCentroCosteFilter()
	{

		Handler.Callback callback = new Handler.Callback()
		{
			@Override
			public boolean handleMessage(Message msg)
			{
				// The "all" entry with id 0 is put first. The worker thread loads a fresh list on
				// each call, so it is added once per list.
				CostCenter centro = new CostCenter(0, getString(R.string.valor_todos), getString(R.string.valor_todos));
				centrosCoste.add(0, centro);

				ArrayList<String> values = new ArrayList<String>();
				ArrayList<String> ids = new ArrayList<String>();
				for (int i = 0; i < centrosCoste.size(); i++)
				{
					// Centres with a null or empty code are listed as "??", so the dialog never
					// shows a blank row.
					values.add((centrosCoste.get(i).getCode() == null || centrosCoste.get(i).getCode().isEmpty() ? "??" :
							centrosCoste.get(i).getCode()));
					ids.add(String.valueOf(centrosCoste.get(i).getId()));
				}

				int centroCoste = filtros.getInt("FILTRO_CENTRO_COSTE", 0);
				// A stored centre that is not in this client's list falls back to 0, so the dialog
				// opens on "all" instead of showing no selection.
				if (centroCoste != 0)
				{
					if (!ids.contains(String.valueOf(centroCoste)))
						centroCoste = 0;
				}

				Client cliente;
				database.open();
				cliente = orden.getClient(database);
				database.close();
				// The title names the client when one is found, otherwise only the cost-centre
				// label from settings. The chosen id comes back through onSelected with this
				// dialog tag.
				RadioSelectionDialog centroCosteDialog = RadioSelectionDialog.newInstance(
						(cliente != null ? String.format(getString(R.string.format_filtro_orden_centro_coste), settings.getCostCenterDesc(), cliente.getName()) : settings.getCostCenterDesc()),
						getString(R.string.boton_aceptar),
						getString(R.string.boton_cancelar),
						"dialog_filtrar_centro_coste",
						values, ids, String.valueOf(centroCoste),
						null);
				centroCosteDialog.show(getSupportFragmentManager(), "dialog_filtrar_centro_coste");

				return false;
			}
		};

		final Handler handler = new Handler(callback);
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				database.open();
				// Cost centres are listed for the order's client off the main thread, then the
				// dialog is built in the handler on the main thread.
				centrosCoste = database.listItems(orden.getClientId());
				database.close();

				handler.sendEmptyMessage(1);
			}
		}).start();
	}

	/*
		refreshServicios

		Refresca la lista de servicios de la orden
	*/
	final void refreshServicios()
	{
		WorkOrderServicesFragment fragmentServicios;

		// Only a services fragment that the pager has created is told to show its loading state.
		// If the services page has not been created, nothing happens.
		fragmentServicios = (WorkOrderServicesFragment) getSupportFragmentManager().findFragmentByTag("f1");
		if (fragmentServicios != null)
			fragmentServicios.showLoading();
	}

	/*
		resetFechasDefault

		Restablece las fechas por defecto
	*/
	private void resetFechasDefault()
	{
		// The default range runs from 1 January of the current year at 00:00:00.000 to today at
		// 23:59:59.999. Both ends are written into `filtros` and the drawer labels.
		Calendar cDesde = Calendar.getInstance();
		cDesde.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
		cDesde.set(Calendar.MONTH, Calendar.JANUARY);
		cDesde.set(Calendar.DAY_OF_MONTH, 1);
		cDesde.set(Calendar.HOUR_OF_DAY, 0);
		cDesde.set(Calendar.MINUTE, 0);
		cDesde.set(Calendar.SECOND, 0);
		cDesde.set(Calendar.MILLISECOND, 0);
		Calendar cHasta = Calendar.getInstance();
		cHasta.set(Calendar.HOUR_OF_DAY, 23);
		cHasta.set(Calendar.MINUTE, 59);
		cHasta.set(Calendar.SECOND, 59);
		cHasta.set(Calendar.MILLISECOND, 999);

		setFechaDesde(cDesde);
		setFechaHasta(cHasta);
	}

	/*
		initDateFilterMenu

		Inicializa el menú de fecha específica para el tab de filtro
	*/
	private void initDateFilterMenu()
	{
		// Listener que establece el tipo de filtro cuando se selecciona alguna de estas opciones
		Menu menu = navigationView.getMenu();
		// setVisible returns the MenuItem, so the same call makes each date row visible and keeps
		// a reference for attaching the click listener.
		MenuItem menuFechaDesde = menu.findItem(R.id.menu_orden_filtro_fecha_especifica_desde).setVisible(true);
		MenuItem menuFechaHasta = menu.findItem(R.id.menu_orden_filtro_fecha_especifica_hasta).setVisible(true);

		// Cargamos las fechas desde y hasta
		Calendar cDesde = Calendar.getInstance();
		Calendar cHasta = Calendar.getInstance();

		// Obtenemos la fecha desde, en caso de no haber usamos el primer día del año actual
		cDesde.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
		cDesde.set(Calendar.MONTH, Calendar.JANUARY);
		cDesde.set(Calendar.DAY_OF_MONTH, 1);
		cDesde.set(Calendar.HOUR_OF_DAY, 0);
		cDesde.set(Calendar.MINUTE, 0);
		cDesde.set(Calendar.SECOND, 0);
		cDesde.set(Calendar.MILLISECOND, 0);

		// The stored start is kept unless it equals 1 January of this year, and that case writes
		// back the same value. A stored start of 0 is used as-is.
		if (filtros.getLong("FILTRAR_FECHA_DESDE") == cDesde.getTimeInMillis())
		{
			filtros.putLong("FILTRAR_FECHA_DESDE", cDesde.getTimeInMillis());
		}
		else
		{
			cDesde.setTimeInMillis(filtros.getLong("FILTRAR_FECHA_DESDE"));
		}

		cHasta.set(Calendar.HOUR_OF_DAY, 23);
		cHasta.set(Calendar.MINUTE, 59);
		cHasta.set(Calendar.SECOND, 59);
		cHasta.set(Calendar.MILLISECOND, 999);
		// The same rule applies to the end: a stored end other than today's 23:59:59.999 is used,
		// and the calendar takes that value.
		if (filtros.getLong("FILTRAR_FECHA_HASTA") == cHasta.getTimeInMillis())
		{
			filtros.putLong("FILTRAR_FECHA_HASTA", cHasta.getTimeInMillis());
		}
		else
		{
			cHasta.setTimeInMillis(filtros.getLong("FILTRAR_FECHA_HASTA"));
		}

		setFechaDesde(cDesde);
		setFechaHasta(cHasta);

		// Clicks on both date rows go to this activity's onMenuItemClick, which tells them apart
		// by item id.
		menuFechaDesde.setOnMenuItemClickListener(this);
		menuFechaHasta.setOnMenuItemClickListener(this);
	}

	/*
		finishWithResult

		Devuelve el resultado y cierra la activity
	*/
	private void finishWithResult(int result)
	{
		// An empty result intent is returned, so callers can only rely on the result code.
		Intent intResult = new Intent();
		setResult(result, intResult);
		finish();
		overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
	}

	/*
		setUbicacionStatus

		Actualiza el control de ubicación con el estado pasado
	 */
	private void setUbicacionStatus(boolean working, String message)
	{
		View lytUbicacion = findViewById(R.id.lytOrdenUbicacion);
		TextView tvUbicacion = (TextView) findViewById(R.id.tvOrdenUbicacion);
		ProgressBar pbUbicacion = (ProgressBar) findViewById(R.id.pbOrdenUbicacion);

		if (working)
		{
			tvUbicacion.setText(message);

			// The progress bar is made indeterminate only when the panel first appears. Repeated
			// "working" calls just update the text.
			if (lytUbicacion.getVisibility() != View.VISIBLE)
			{
				pbUbicacion.setIndeterminate(true);
				lytUbicacion.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			// On completion the bar is filled to 100 and the panel hides after 3000 ms. Each
			// completion call posts its own hide.
			tvUbicacion.setText(message);
			pbUbicacion.setIndeterminate(false);
			pbUbicacion.setProgress(100);

			// Ocultamos el indicador tras tres segundos
			Handler handler = new Handler();
			handler.postDelayed(new Runnable()
			{
				public void run()
				{
					findViewById(R.id.lytOrdenUbicacion).setVisibility(View.GONE);
				}
			}, 3000);
		}
	}

	/*
		solicitarPermisosUbicacion

		Realiza la petición de permisos para la localización del dispositivo
	 */
	private void solicitarPermisosUbicacion()
	{
		// The outcome comes back to permissionsLauncher, which fetches the location once every
		// permission is granted.
		PermissionHelper.requestLocationPermission(ActOrden.this, permissionsLauncher);
	}

	/*
		Métodos de la interfaz RadioSelectionListener
	 */
	@Override
	public void onSelected(String tag, String selection, String value)
	{
		// Only the cost-centre dialog tag is handled here. Other dialogs that report to this
		// listener are ignored.
		if (tag.equals("dialog_filtrar_centro_coste"))
		{
			// Recuperamos el valor
			int centro_coste = Integer.parseInt(selection);

			filtros.putInt("FILTRO_CENTRO_COSTE", centro_coste);
			aplicarFiltros();
		}
	}

	/*
		Métodos de la interfaz MenuItem.OnMenuItemClickListener
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == R.id.menu_orden_filtro_fecha_especifica_desde)
		{
			Calendar cDesde = Calendar.getInstance();
			if (filtros != null)
			{
				// The picker opens on the stored start, or on now when none is stored (0) or
				// `filtros` is null.
				if (filtros.getLong("FILTRAR_FECHA_DESDE", 0) != 0)
					cDesde.setTimeInMillis(filtros.getLong("FILTRAR_FECHA_DESDE", Calendar.getInstance().getTimeInMillis()));
			}

			final DatePickerHelper filtrarDesde =
					new DatePickerHelper(null, cDesde, true, getString(R.string.boton_aceptar), getString(R.string.boton_cancelar), "dialog_fecha_desde");

			filtrarDesde.setListener(new DatePickerHelper.DatePickerListener()
			{
				@Override
				public void onDateSet(String tag, Calendar calendar)
				{
					// The chosen day is set to its first millisecond, which matches how the
					// default start is built in resetFechasDefault.
					calendar.set(Calendar.HOUR_OF_DAY, 0);
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MILLISECOND, 0);
					setFechaDesde(calendar);
					aplicarFiltros();
				}

				@Override
				public void onCancel(String tag)
				{
				}
			});

			DialogFragment dlg = filtrarDesde.getPicker();
			dlg.show(getSupportFragmentManager(), "dialog_fecha_desde");
		}
		else if (itemId == R.id.menu_orden_filtro_fecha_especifica_hasta)
		{
			Calendar cHasta = Calendar.getInstance();
			// A non-zero date limit from settings takes priority over the stored end as the
			// picker's starting day.
			if (settings.hasDateLimit() && settings.getDateLimit() != 0) {
				cHasta.setTimeInMillis(settings.getDateLimit());
			} else {
				if (filtros != null)
				{
					if (filtros.getLong("FILTRAR_FECHA_HASTA", 0) != 0)
						cHasta.setTimeInMillis(filtros.getLong("FILTRAR_FECHA_HASTA", Calendar.getInstance().getTimeInMillis()));
				}
			}

			final DatePickerHelper filtrarHasta = new DatePickerHelper(null, cHasta, true, getString(R.string.boton_aceptar), getString(R.string.boton_cancelar), "dialog_fecha_hasta");
			filtrarHasta.setListener(new DatePickerHelper.DatePickerListener()
			{
				@Override
				public void onDateSet(String tag, Calendar calendar)
				{
					// The chosen day is set to its last millisecond, so services on that day stay
					// inside the range.
					calendar.set(Calendar.HOUR_OF_DAY, 23);
					calendar.set(Calendar.MINUTE, 59);
					calendar.set(Calendar.SECOND, 59);
					calendar.set(Calendar.MILLISECOND, 999);
					setFechaHasta(calendar);
					aplicarFiltros();
				}

				@Override
				public void onCancel(String tag)
				{
				}
			});

			DialogFragment dlg = filtrarHasta.getPicker();
			dlg.show(getSupportFragmentManager(), "dialog_fecha_hasta");
		}

		// Returning false lets the menu go on with any default handling of the item.
		return false;
	}

	/*
		Métodos heredados de FragmentInteractionListener
	 */
	@Override
	public void onFragmentInteraction(Bundle args)
	{
		// Fragments report through this bundle, and bindOrden passes the intent extras through
		// here. The command is read from ORDEN_TRABAJO_ACCION, and the source fragment from
		// KEY_FRAGMENT.
		String tag 		= args.getString("KEY_FRAGMENT");
		String command 	= args.getString("ORDEN_TRABAJO_ACCION");

		if (command != null)
		{
			if (command.equals("accion_scroll"))
			{
				// Recuperamos el sentido
				int sentido = args.getInt("sentido");
				// Scroll only moves the button while it is allowed at all: state 0, modificable,
				// and the services page. Scrolling with sentido > 0 shows it, and any other value
				// hides it.
				if (orden.isStateZero() && modificable && paginaActual == 1)
				{
					if (sentido > 0)
					{
						if (!fabNewService.isShown())
							fabNewService.show();
					}
					else
					{
						if (fabNewService.isShown())
                            fabNewService.hide();
					}
				}
			}
			else if (command.equals("finalizar_establecer_coordenadas"))
			{
				// Fetches the location and then marks the order finalized once it is stored.
				obtenerUbicacion("finalizar");
			}
			else if (tag != null)
			{
				switch (tag)
				{
					case "orden_trabajo_info":
						// Commands from the info fragment map to codes 0 to 3. An unknown command
						// gets -1, which matches no case and does nothing.
						int opcion;
						switch (command) {
							case "ACCION_MOSTRAR_CLIENTE":
								opcion = 3;
								break;
							case "accion_modificar_datos":
								opcion = 2;
								break;
							case "modificar_domicilio":
								opcion = 0;
								break;
							case "mostrar_mapa":
								opcion = 1;
								break;
							default:
								opcion = -1;
								break;
						}

						switch (opcion)
						{
							case 0:
								final MessageDialog coordenadasDialog = MessageDialog.newInstance(
										getString(R.string.dialog_orden_establecer_coordenadas_titulo),
										getString(R.string.dialog_orden_establecer_coordenadas_mensaje),
										getString(R.string.boton_si),
										getString(R.string.boton_no),
										null,
										null,
										"dialog_establecer_coordenadas"
								);

								coordenadasDialog.setListener(new MessageDialog.ButtonListener()
								{
									@Override
									public void onPositive(String tag, Bundle args)
									{
										// Comprobamos que hay permiso de localización
										if (ContextCompat.checkSelfPermission(ActOrden.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
												&&
												ContextCompat.checkSelfPermission(ActOrden.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
										{
											solicitarPermisosUbicacion();
										}
										else
										{
											obtenerUbicacion(null);
										}
									}

									@Override
									public void onNegative(String tag, Bundle args)
									{

									}

									@Override
									public void onNeutral(String tag, Bundle args)
									{
									}
								});

								coordenadasDialog.show(getSupportFragmentManager(), "dialog_establecer_coordenadas");
								break;

							case 1:
								try
								{
									Intent intent;
									// With both coordinates exactly 0, Maps searches for the
									// address and city. Otherwise it searches for the stored
									// latitude and longitude.
									if (orden.getId_lat() == 0 && orden.getId_lng() == 0)
									{
										intent = new Intent(Intent.ACTION_VIEW,
												Uri.parse("https://www.google.com/maps/search/?api=1&query=" + orden.getAddress() + "," + orden.getCity()));
									}
									else
									{
										intent = new Intent(Intent.ACTION_VIEW,
												Uri.parse("https://www.google.com/maps/search/?api=1&query=" + orden.getId_lat() + "," + orden.getId_lng()));
									}
									intent.setPackage("com.google.android.apps.maps");
									// If no Maps app can handle the intent, its Play Store page
									// opens instead. Any exception shows a generic toast.
									if (intent.resolveActivity(getPackageManager()) != null)
									{
										startActivity(intent);
									}
									else
									{
										// Sin Google Maps instalado abrimos su ficha en la tienda
										startActivity(new Intent(Intent.ACTION_VIEW,
												Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.maps")));
									}
								}
								catch (Exception ex)
								{
									ex.printStackTrace();

									Toast.makeText(ActOrden.this, getString(R.string.info_error_generico), Toast.LENGTH_SHORT).show();
								}
								break;

							case 2:
								Intent clienteIntent = new Intent(ActOrden.this, ActOrdenCliente.class);
								clienteIntent.putExtra("key_orden_autonum", orden.getId());

								clienteLauncher.launch(clienteIntent);
								overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
								break;

							case 3:
								// The client id comes from the fragment's bundle, not from
								// `orden`, and 0 is used when it is missing.
								int cliente_autonum = args.getInt("CLIENTE_AUTONUM", 0);

								// Lanzamos la pantalla para mostrar los detalles del cliente
								Intent detallesClienteIntent = new Intent(ActOrden.this, ActCliente.class);
								detallesClienteIntent.putExtra("CLIENTE", cliente_autonum);
								ActOrden.this.startActivity(detallesClienteIntent);
								ActOrden.this.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
								break;
						}
						break;

					case "orden_trabajo_servicios":
						switch (command) {
							case "accion_servicio_menu":
								// Obtenemos el valor del servicio
								int autonum_servicio = args.getInt("servicio_autonum", 0);

								database.open();
								final Service servicio = database.getLimit(autonum_servicio);
								database.close();

								if (servicio != null)
								{
									// A service with status 2 opens no menu. Status 0 and any
									// other status each get their own option array.
									if (servicio.getStatus() == 2)
									{
										// No hacemos nada si está facturado
										return;
									}
									else
									{
										String servicio_id = String.format(getString(R.string.format_service_id), servicio.getServiceId());
										String titulo = getString(R.string.label_servicio) + " " + servicio_id;

										final OptionListDialog opcionesServicio;
										if (servicio.getStatus() == 0)
										{
											opcionesServicio = OptionListDialog.newInstance(
													titulo,
													"dialog_opciones_servicio",
													getResources().getStringArray(R.array.opciones_servicios_sinorden),
													null
											);
										}
										else
										{
											opcionesServicio = OptionListDialog.newInstance(
													titulo,
													"dialog_opciones_servicio",
													getResources().getStringArray(R.array.opciones_servicios_pendientes),
													null
											);
										}
										// Choices from the option dialog are handled by
										// OrdenServicioListener, which receives this activity, the
										// service and the fragment's bundle.
										opcionesServicio.setListener(new OrdenServicioListener(ActOrden.this, servicio, args));

										opcionesServicio.show(getSupportFragmentManager(), "dialog_opciones_servicio");
									}
								}
								break;

							case "ACCION_MOSTRAR_SERVICIO":
								// Obtenemos el valor de la órden y el servicio
								int orden_autonum = args.getInt("autonum_detalles", 0);
								int servicio_autonum = args.getInt("servicio_autonum", 0);

								// Lanzamos la pantalla para modificar un servicio
								Intent modificarServicioIntent = new Intent(ActOrden.this, ActServicio.class);
								modificarServicioIntent.putExtra("servicio_accion", "servicio_modificar");
								modificarServicioIntent.putExtra("servicio_autonum", servicio_autonum);
								modificarServicioIntent.putExtra("autonum_orden_trabajo", orden_autonum);

								// Opened through servicioLauncher, so returning refreshes the
								// state and the services list.
								servicioLauncher.launch(modificarServicioIntent);
								ActOrden.this.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
								break;
						}
						break;

					case "orden_trabajo_historial_servicios":
						switch (command) {
							case "orden_loaded":
								// The icon is recomputed only while the history page is current,
								// once that fragment reports its data loaded.
								if (paginaActual == 2)
									updateFiltroIcon();
								break;

							case "accion_mostrar_historico_servicio":
								// Obtenemos el valor de la órden y el servicio
								int cliente_historico_autonum = args.getInt("CLIENTE_AUTONUM", 0);
								// The client and history ids come from the history fragment's
								// bundle, and the details open without a result callback.
								int servicio_historico_autonum = args.getInt("historico_autonum", 0);

								// Lanzamos la pantalla para mostrar los detalles del histórico de un servicio
								Intent historicoIntent = new Intent(ActOrden.this, ActServicioHistorico.class);
								historicoIntent.putExtra("key_cliente", cliente_historico_autonum);
								historicoIntent.putExtra("historico_autonum", servicio_historico_autonum);
								startActivity(historicoIntent);
								overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
								break;
						}
						break;
				}
			}
		}
	}

	@Override
	public void onCancelled(String tag)
	{
	}

	/*
		obtenerUbicacion

		Obtiene la ubicación del dispositivo y la guarda en la orden de trabajo actual
	*/
	void obtenerUbicacion(final String accion_final)
	{
		Handler.Callback callback = new Handler.Callback()
		{
			@Override
			public boolean handleMessage(Message msg)
			{
				// The reply arrives on the main thread through the handler built here, with
				// success, location, error and exception stored in the message data.
				Bundle data 		= msg.getData();
				boolean success 	= data.getBoolean("success");
				Location location 	= data.getParcelable("location");
				// Either a success flag or a location is accepted. A success with no location
				// stores 0.0, 0.0, which later checks treat as "no location".
				if (success || location != null)
				{
					double latitude 	= location != null ? location.getLatitude() : 0.0;
					double longitude 	= location != null ? location.getLongitude() : 0.0;

					// Actualizamos los datos de la orden y el objeto
					orden.setId_lat(latitude);
					orden.setId_lng(longitude);

					// Actualizamos los datos de coordenadas de la orden
					database.open();
					// The last argument is true when getOrigin() is non-zero. The coordinates are
					// written both to the object and to the database before the info fragment
					// rebinds.
					database.setWorkOrderLocation(orden.getId(), latitude, longitude, (orden.getOrigin() != 0));
					database.close();

					// Notificamos al fragment de información para que recargue la información
					WorkOrderInfoFragment fragmentInfo = (WorkOrderInfoFragment) getSupportFragmentManager().findFragmentByTag("f0");
					if (fragmentInfo != null)
						fragmentInfo.bindCoordinates(orden);

					setUbicacionStatus(false, getString(R.string.servicio_ubicacion_obtenida));

					// Si hay una acción final la lanzamos
					if (accion_final != null)
					{
						// Only the "finalizar" action continues, and a null action just stores the
						// location.
						if (accion_final.equals("finalizar"))
							marcarFinalizada();
					}
				}
				else
				{
					setUbicacionStatus(false, getString(R.string.servicio_ubicacion_error));

					// A missing error string becomes "", which falls to the default case, and only
					// the failure text stays on screen.
					String error = data.getString("error", "");
					switch (error)
					{
						case "invalid_coordinates":
							Toast.makeText(ActOrden.this, getString(R.string.info_ubicacion_error_coordenadas), Toast.LENGTH_SHORT).show();
							break;

						case "listener_failure":
						case "location_null":
							Toast.makeText(ActOrden.this, getString(R.string.info_ubicacion_error_location), Toast.LENGTH_SHORT).show();
							break;

						case "gps_settings":
							// The stored exception is cast to ResolvableApiException, and its
							// resolution is launched through gpsSettingsLauncher. With no
							// exception, the app's own enable-GPS dialog is shown instead.
							Exception e_exception = (Exception) data.getSerializable("exception");
							if (e_exception != null)
							{
								IntentSenderRequest eRequest = new IntentSenderRequest.Builder(((com.google.android.gms.common.api.ResolvableApiException) e_exception).getResolution()).build();

								// Lanzamos la petición de activación del GPS desde la activity en curso
								gpsSettingsLauncher.launch(eRequest);
							}
							else
							{
								// Si no hay información de excepción, o no ha sido resoluble, indicar que no se puede recuperar la ubicación
								LocationTrackerManager.showEnableGpsDialog(ActOrden.this);
							}
							break;

						case "permiso_gps":
							solicitarPermisosUbicacion();
							break;

						case "i/o":
							Toast.makeText(ActOrden.this, getString(R.string.info_ubicacion_error_io), Toast.LENGTH_SHORT).show();
							break;

						default:
							break;
					}
				}

				return false;
			}
		};

		final Handler handler = new Handler(callback);
		// The working indicator is shown before the request, and it ends in the handler on both
		// the success and the failure path.
		setUbicacionStatus(true, getString(R.string.servicio_ubicacion_obteniendo));

		LocationRecord loc = null;
		// A location record tagged "ORDEN" with the order's item id is passed only when tracking
		// is allowed. Otherwise the request gets null.
		if (settings.isTrackingServiceAllowed())
			loc = new LocationRecord(settings.getDeviceChannel(), Calendar.getInstance().get(Calendar.YEAR), 0, settings.getRepresentative1(), settings.getWorker1(),
					Calendar.getInstance().getTimeInMillis(), 0, 0, "ORDEN", String.valueOf(orden.getItemId()));
		LocationTrackerService.requestCurrentLocation(ActOrden.this, handler, loc);
	}

	/*
		Métodos heredados

		onBackPressed
		onCreate
		onCreateOptionsMenu
		onOptionsItemSelected
		onPause
		onRequestPermissionsResult
		onResume
		onSaveInstanceState
	 */
	@Override
	public void onBackPressed()
	{
		// An open filter drawer (END side) is closed first. Only then does back close the screen
		// with RESULT_CANCELED.
		if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.END))
		{
			drawerLayout.closeDrawers();
		}
		else
		{
			finishWithResult(Activity.RESULT_CANCELED);
		}
	}

	@SuppressLint("SourceLockedOrientationActivity")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		int orden_autonum = 0;

		super.onCreate(savedInstanceState);

		// The database and the settings singletons are taken from the application context before
		// anything reads them.
		database = DatabaseFacade.getInstance(getApplicationContext());

		syncReceiver = new SyncReceiver();

		settings = AppSettings.getInstance(getApplicationContext());
		LocaleUtils.applyLocale(this, settings);

		// On one screen size class the orientation is locked to portrait, following the sensor.
		if (ScreenTools.getScreenSizeClass(this) == 21)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

		setContentView(R.layout.activity_orden_detalles);

		LogReporter.logInfo("ActOrden", "onCreate");

		// Obtenemos los argumentos pasados
		filtros = new Bundle();
		// Restore reads the saved id, action, permission flag, page and filters. The intent, the
		// permission check and the default filters are used only on a fresh start.
		if (savedInstanceState != null)
		{
			accion = savedInstanceState.getString("orden_trabajo_accion");
			orden_autonum = savedInstanceState.getInt("orden_trabajo_autonum", 0);
			modificable = savedInstanceState.getBoolean("orden_trabajo_modificable", false);
			paginaActual = savedInstanceState.getInt("PAGINA_ACTUAL", 0);

			// onSaveInstanceState does not write FILTRAR_TIPO, so after a restore this always
			// yields '*'.
			filtros.putChar("FILTRAR_TIPO", savedInstanceState.getChar("FILTRAR_TIPO", '*'));
			filtros.putString("FILTRAR_FECHA_TIPO", savedInstanceState.getString("FILTRAR_FECHA_TIPO", null));
			filtros.putLong("FILTRAR_FECHA_DESDE", savedInstanceState.getLong("FILTRAR_FECHA_DESDE", 0));
			filtros.putLong("FILTRAR_FECHA_HASTA", savedInstanceState.getLong("FILTRAR_FECHA_HASTA", 0));
			filtros.putInt("FILTRO_CENTRO_COSTE", savedInstanceState.getInt("FILTRO_CENTRO_COSTE", 0));
		}
		else
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				accion = intent.getStringExtra("ORDEN_TRABAJO_ACCION");
				orden_autonum = intent.getIntExtra("autonum_detalles", 0);
				errorOrden = intent.getStringExtra("orden_trabajo_error");
			}

			// Comprobamos si es usuario de PDA
			if (settings.isPdaUser())
			{
				// A PDA user may modify the order only if a current work id is set and that period
				// is found and active. Otherwise modificable stays false.
				if (settings.getWorkId() != 0)
				{
					// Obtenemos el trabajo actual para comprobar si está abierto
					database.open();
					Period oTrabajo = database.findLimited(settings.getWorkCompanyId(), settings.getWorkTerminalId(), settings.getWorkId());
					database.close();
					if (oTrabajo != null)
					{
						// El trabajo deberá estar abierto para modificarlo
						if (oTrabajo.isActive())
						{
							modificable = true;
						}
					}
				}
			}
			else
			{
				if (settings.getRepresentative1() != 0 || settings.getWorker1() != 0)
				{
					modificable = true;
				}
			}

			// Configuramos el filtro por defecto
			filtros.putString("FILTRAR_FECHA_TIPO", "todos");

			// Obtenemos los Bundle con las fechas
			Bundle fechas = DateUtils.buildDateRangeBundle("todos");

			// Guardamos el filtro
			filtros.putLong("FILTRAR_FECHA_DESDE", fechas.getLong("FECHA_DESDE"));
			filtros.putLong("FILTRAR_FECHA_HASTA", fechas.getLong("FECHA_HASTA"));
		}

		// Obtenemos las referencias de los launchers
		registerLaunchers();

		// La carga de la orden se hace en un Thread independiente para evitar el ANR
		if (orden_autonum != 0)
		{
			loadOrden(orden_autonum);
		}
		else
		{
			Toast.makeText(this, getText(R.string.info_error_generico), Toast.LENGTH_SHORT).show();
			finishWithResult(Activity.RESULT_CANCELED);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_orden, menu);

		menuOrdenTrabajo = menu.findItem(R.id.opc_orden_trabajo_menu);
		menuFiltrar = menu.findItem(R.id.opc_orden_filtrar);
		// The filter action starts hidden. updateMenuVisibility then shows it only when the
		// history page is current.
		menuFiltrar.setVisible(false);

		updateMenuVisibility();

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		LocaleUtils.hideKeyboard(this);

		int itemId = item.getItemId();
		if (itemId == android.R.id.home)
		{
			onBackPressed();
			return true;
		}
		if (itemId == R.id.opc_orden_trabajo_menu)
		{
			showBottomMenu();
			return true;
		}
		if (itemId == R.id.opc_orden_filtrar)
		{
			// The filter drawer opens only from this action, since swipes are locked in
			// setupFilterDrawer.
			drawerLayout.openDrawer(GravityCompat.END);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Anulamos el receptor del fin de sincronización
		LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// A granted first result for this request code re-clicks the info fragment's
		// modify-address button, so the action that needed the permission runs again.
		if (requestCode == 8103)
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				WorkOrderInfoFragment fragmentInfo = (WorkOrderInfoFragment) getSupportFragmentManager().findFragmentByTag("f0");
				if (fragmentInfo != null)
					fragmentInfo.getModifyAddressButton().performClick();
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The toolbar is repainted on each resume, so a state written by another screen shows on
		// return.
		updateToolbar();

		// Registramos el receptor del fin de sincronización
		IntentFilter filter = new IntentFilter("es.brasalor.mobile.sincronizacion");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, filter);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The order id is saved in place of the order. onCreate restores it and loadOrden reads
		// the order again, and a null order saves 0.
		outState.putInt("orden_trabajo_autonum", (orden != null ? orden.getId() : 0));
		outState.putString("orden_trabajo_accion", accion);
		outState.putBoolean("orden_trabajo_modificable", modificable);
		outState.putInt("PAGINA_ACTUAL", paginaActual);
		if (filtros != null)
		{
			outState.putString("FILTRAR_FECHA_TIPO", filtros.getString("FILTRAR_FECHA_TIPO", null));
			outState.putLong("FILTRAR_FECHA_DESDE", filtros.getLong("FILTRAR_FECHA_DESDE", 0));
			outState.putLong("FILTRAR_FECHA_HASTA", filtros.getLong("FILTRAR_FECHA_HASTA", 0));
			outState.putInt("FILTRO_CENTRO_COSTE", filtros.getInt("FILTRO_CENTRO_COSTE", 0));
		}
	}

}
