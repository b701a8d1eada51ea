/*
 * Shows the list of loads in four swipeable tabs: all, 'C', 'D' and 'T'. Each tab is a
 * CargasListFragment built by LoadsPagerAdapter from a clone of the shared filterArgs bundle. That
 * bundle holds the date filter type and the from/to millis, and is seeded in onCreate from saved
 * state, from remembered preferences or from the "1anyo" default. The right-hand drawer's radio
 * items and date pickers change it, and applyDateFilter pushes it to whichever pages exist, found
 * by the ViewPager2 tags "f0" to "f3". The sort button and search view talk to the pages the same
 * way. The create buttons and item taps open ActCarga through createLauncher, and every return
 * reloads all pages.
 */
package es.brasalor.mobile.features.loads.ui;

import app.dialog.DatePickerHelper;
import app.dialog.RadioSelectionDialog;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialView;

import app.database.DatabaseFacade;
import app.cargo.CargoRecord;
import es.brasalor.mobile.R;
import es.brasalor.mobile.service.sync.SyncFunctions;
import app.prefs.AppSettings;
import app.timesheet.Period;
import app.util.DateUtils;
import app.util.LocaleUtils;
import app.util.ScreenTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Activity con el listado completo de cargas.
 * <br><br>
 * <b>Parámetros recibidos:</b><br>
 * Ninguno.<br><br>
 */
public class ActCargas extends AppCompatActivity
	implements CargasListFragment.OnCargaListener,
	MenuItem.OnMenuItemClickListener, RadioSelectionDialog.RadioListener
{
	/**
	 * Filter state shared by the whole screen, with keys FILTRAR_FECHA_TIPO, FILTRAR_FECHA_DESDE,
	 * FILTRAR_FECHA_HASTA and FILTRAR_TIPO. It is created in onCreate before initViews because the
	 * tab adapter and the drawer setup both read it.
	 */
	private Bundle filterArgs;
	/**
	 * Computed once by canCreateLoads in initViews. When false, neither create button gets a
	 * listener, and the page and scroll handlers never show them again.
	 */
	private boolean hasCreatePermission;
	/**
	 * True while the search action view is expanded, or when onCreate restored a non-empty query.
	 * onBackPressed and onCreateOptionsMenu use it to bring the search back.
	 */
	private boolean searchActive = false;
	/**
	 * Type of the selected tab: '*' on tab 0, then 'C', 'D' and 'T'. It is sent as CARGA_TIPO by
	 * the single create button and decides which button the scroll events hide.
	 */
	private char loadType = '*';
	private MenuItem searchMenuItem;
	/**
	 * Last query typed or submitted on the current page. It is saved as "texto_busqueda" so the
	 * search can be restored after recreation.
	 */
	private String searchText;
	private AppSettings settings;
	private ImageButton sortButton;
	private TextView sortLabel;
	private ViewPager2 viewPager;
	private ImageView filterButton;
	private FloatingActionButton fabCreate;
	private SpeedDialView speedDialFab;
	private Toolbar toolbar;
	private DrawerLayout drawerLayout;
	private NavigationView navigationView;
	/**
	 * Assigned in registerResultLauncher during onCreate. The create button, the speed dial and
	 * the "carga_consultar" action all launch ActCarga through it.
	 */
	private ActivityResultLauncher<Intent> createLauncher;

	/**
	 * Inicializa el agrupador de filtrado para la fecha.
	 */
	private void initDateRangeFilter()
	{
		// Shows the from/to items and fills them with an initial range, then routes their clicks
		// to onMenuItemClick, which opens the date pickers.
		final Menu menu;
		Calendar from, to;
		MenuItem itemDate1, itemDate2;

		menu = navigationView.getMenu();
		itemDate1 = menu.findItem(R.id.menu_cargas_filtro_fecha_especifica_desde).setVisible(true);
		itemDate2 = menu.findItem(R.id.menu_cargas_filtro_fecha_especifica_hasta).setVisible(true);

		from = Calendar.getInstance();
		to = Calendar.getInstance();

		// A remembered non-zero date from settings wins. Otherwise the start defaults to January 1
		// of the current year at 00:00:00.000.
		if (settings.isFilterRemember() && (settings.getCargasFromDate() != 0L))
		{
			this.filterArgs.putLong("FILTRAR_FECHA_DESDE", settings.getCargasFromDate());
			from.setTimeInMillis(settings.getCargasFromDate());
		}
		else
		{
			from.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
			from.set(Calendar.MONTH, Calendar.JANUARY);
			from.set(Calendar.DAY_OF_MONTH, 1);
			from.set(Calendar.HOUR_OF_DAY, 0);
			from.set(Calendar.MINUTE, 0);
			from.set(Calendar.SECOND, 0);
			from.set(Calendar.MILLISECOND, 0);

			// If filterArgs already holds a start that differs from the January 1 default, such as
			// one restored from saved state, that stored start is shown instead of the default.
			if (this.filterArgs.getLong("FILTRAR_FECHA_DESDE") == from.getTimeInMillis())
				this.filterArgs.putLong("FILTRAR_FECHA_DESDE", from.getTimeInMillis());
			else
				from.setTimeInMillis(this.filterArgs.getLong("FILTRAR_FECHA_DESDE"));
		}

		if (settings.isFilterRemember() && (settings.getCargasToDate() != 0L))
		{
			this.filterArgs.putLong("FILTRAR_FECHA_HASTA", settings.getCargasToDate());
			to.setTimeInMillis(settings.getCargasToDate());
		}
		else
		{
			// The end defaults to today at 23:59:59.999, so the whole current day is inside the
			// range.
			to.set(Calendar.HOUR_OF_DAY, 23);
			to.set(Calendar.MINUTE, 59);
			to.set(Calendar.SECOND, 59);
			to.set(Calendar.MILLISECOND, 999);

			// Same rule as for the start: a stored end that differs from today's end of day
			// replaces the default.
			if (this.filterArgs.getLong("FILTRAR_FECHA_HASTA") == to.getTimeInMillis())
				this.filterArgs.putLong("FILTRAR_FECHA_HASTA", to.getTimeInMillis());
			else
				to.setTimeInMillis(this.filterArgs.getLong("FILTRAR_FECHA_HASTA"));
		}

		// Both update methods write the dates back into filterArgs and settings and set the
		// visible labels, so the menu and the bundle agree afterwards.
		updateFromDate(from);
		updateToDate(to);

		itemDate1.setOnMenuItemClickListener(this);
		itemDate2.setOnMenuItemClickListener(this);
	}

	/**
	 * Notifica a los fragmentos el cambio en el filtrado.
	 */
	private void notifyFragmentsFilterChanged()
	{
		// Pages that ViewPager2 has not created yet come back null and are skipped. They still get
		// the current filter later, because createFragment clones filterArgs at creation time.
		CargasListFragment frg;

		frg = ((CargasListFragment) getSupportFragmentManager().findFragmentByTag("f0"));
		if (frg != null)
			frg.applyFilters(this.filterArgs);

		frg = ((CargasListFragment) getSupportFragmentManager().findFragmentByTag("f1"));
		if (frg != null)
			frg.applyFilters(this.filterArgs);

		frg = ((CargasListFragment) getSupportFragmentManager().findFragmentByTag("f2"));
		if (frg != null)
			frg.applyFilters(this.filterArgs);

		frg = ((CargasListFragment) getSupportFragmentManager().findFragmentByTag("f3"));
		if (frg != null)
			frg.applyFilters(this.filterArgs);
	}

	/**
	 * Indica el orden de aplicación a las cargas.
	 *
	 * @param order Orden a aplicar.
	 */
	private void applySortOrder(final String order)
	{
		// Called from the sort button with "ASC" or "DESC". The string goes to each existing
		// page's applySearch, and pages not yet created are skipped.
		CargasListFragment frg;

		frg = ((CargasListFragment) getSupportFragmentManager().findFragmentByTag("f0"));
		if (frg != null)
			frg.applySearch(order);

		frg = ((CargasListFragment) getSupportFragmentManager().findFragmentByTag("f1"));
		if (frg != null)
			frg.applySearch(order);

		frg = ((CargasListFragment) getSupportFragmentManager().findFragmentByTag("f2"));
		if (frg != null)
			frg.applySearch(order);

		frg = ((CargasListFragment) getSupportFragmentManager().findFragmentByTag("f3"));
		if (frg != null)
			frg.applySearch(order);
	}

	/**
	 * Inicializa el agrupador de filtrado.
	 */
	private void setupFilterDrawer()
	{
		final Menu menu;
		RadioButton btnDate;
		String timeType = null;
		MenuItem item;

		drawerLayout = this.findViewById(R.id.lytCargasDrawer);
		// Locked closed so a swipe cannot open the drawer. filterButton opens it from code with
		// openDrawer(Gravity.END).
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		navigationView = this.findViewById(R.id.nvCargasFiltro);
		menu = navigationView.getMenu();

		final View headerView = navigationView.getHeaderView(0);
		if (headerView != null)
		{
			final View btnOk = headerView.findViewById(R.id.btnNavigationOk);
			btnOk.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					drawerLayout.closeDrawers();
				}
			});
			// Reset goes back to the current-year filter. If the "1anyo" radio is already checked,
			// setChecked(true) fires no change event, so applyDateFilter is called here as well.
			final View btnReset = headerView.findViewById(R.id.btnNavigationReset);
			btnReset.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					filterArgs.putString("FILTRAR_FECHA_TIPO", "1anyo");

					((RadioButton) menu.findItem(R.id.menu_cargas_filtro_fecha_1anyo).getActionView()).setChecked(true);

					applyDateFilter();
				}
			});
		}

		// Read before the radio listeners are attached. The setChecked calls below therefore
		// restore the checked state without running any listener or refiltering.
		timeType = filterArgs.getString("FILTRAR_FECHA_TIPO", "1anyo");
		// A plain filter icon means the default "1anyo" filter. Any other type shows the
		// highlighted icon.
		if ((timeType != null) && timeType.equals("1anyo"))
			filterButton.setImageDrawable(ContextCompat.getDrawable(this.getApplicationContext(), R.drawable.ic_action_filtrar));
		else
			filterButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_action_filtrar_selected));

		// The seven date options are separate RadioButton action views, not a RadioGroup. Each
		// listener therefore unchecks the other six by hand. Those unchecked buttons fire their
		// own listeners with isChecked false, which do nothing.
		item = menu.findItem(R.id.menu_cargas_filtro_fecha_todos);
		btnDate = (RadioButton) item.getActionView();
		if (btnDate != null)
		{
			if ((timeType != null) && timeType.equals("todos"))
				btnDate.setChecked(true);

			btnDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked)
				{
					if (isChecked)
					{
						RadioButton aux;

						aux = (RadioButton) menu.findItem(R.id.menu_cargas_filtro_fecha_hoy).getActionView();
						aux.setChecked(false);

						aux = (RadioButton) menu.findItem(R.id.menu_cargas_filtro_fecha_30dias).getActionView();
						aux.setChecked(false);

						aux = (RadioButton) menu.findItem(R.id.menu_cargas_filtro_fecha_90dias).getActionView();
						aux.setChecked(false);

						aux = (RadioButton) menu.findItem(R.id.menu_cargas_filtro_fecha_1anyo).getActionView();
						aux.setChecked(false);

						aux = (RadioButton) menu.findItem(R.id.menu_cargas_filtro_fecha_2anyo).getActionView();
						aux.setChecked(false);

						aux = (RadioButton) menu.findItem(R.id.menu_cargas_filtro_fecha_especifica).getActionView();
						aux.setChecked(false);

						filterArgs.putString("FILTRAR_FECHA_TIPO", "todos");
						// Hides the from/to items and resets them to their defaults, so choosing
						// "especifica" later starts from January 1 to today.
						hideSpecificDates();

						// Because the type is no longer "especifica", applyDateFilter replaces the
						// from/to millis with the range DateUtils.buildDateRangeBundle computes
						// for the new type.
						applyDateFilter();
					}
				}
			});
		}

		item = menu.findItem(R.id.menu_cargas_filtro_fecha_hoy);
		btnDate = (RadioButton) item.getActionView();
		if (btnDate != null)
		{
			if ((timeType != null) && timeType.equals("hoy"))
				btnDate.setChecked(true);

			btnDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked)
				{
					if (isChecked)
					{
						RadioButton aux;

						aux = (RadioButton) menu.findItem(R.id.menu_cargas_filtro_fecha_todos).getActionView();
						aux.setChecked(false);

						aux = (RadioButton) menu.findItem(R.id.menu_cargas_filtro_fecha_30dias).getActionView();
						aux.setChecked(false);

						aux = (RadioButton) menu.findItem(R.id.menu_cargas_filtro_fecha_90dias).getActionView();
						aux.setChecked(false);

						aux = (RadioButton) menu.findItem(R.id.menu_cargas_filtro_fecha_1anyo).getActionView();
						aux.setChecked(false);

						aux = (RadioButton) menu.findItem(R.id.menu_cargas_filtro_fecha_2anyo).getActionView();
						aux.setChecked(false);

						aux = (RadioButton) menu.findItem(R.id.menu_cargas_filtro_fecha_especifica).getActionView();
						aux.setChecked(false);

						filterArgs.putString("FILTRAR_FECHA_TIPO", "hoy");
						hideSpecificDates();

						applyDateFilter();
					}
				}
			});
		}

		item = menu.findItem(R.id.menu_cargas_filtro_fecha_30dias);
		btnDate = (RadioButton) item.getActionView();
		if (btnDate != null)
		{
			if ((timeType != null) && timeType.equals("30dias"))
				btnDate.setChecked(true);

			btnDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked)
				{
					if (isChecked)
					{
						RadioButton aux;

						aux = (RadioButton) menu.findItem(R.id.menu_cargas_filtro_fecha_todos).getActionView();
						aux.setChecked(false);

						aux = (RadioButton) menu.findItem(R.id.menu_cargas_filtro_fecha_hoy).getActionView();
						aux.setChecked(false);

						aux = (RadioButton) menu.findItem(R.id.menu_cargas_filtro_fecha_90dias).getActionView();
						aux.setChecked(false);

						aux = (RadioButton) menu.findItem(R.id.menu_cargas_filtro_fecha_1anyo).getActionView();
						aux.setChecked(false);

						aux = (RadioButton) menu.findItem(R.id.menu_cargas_filtro_fecha_2anyo).getActionView();
						aux.setChecked(false);

						aux = (RadioButton) menu.findItem(R.id.menu_cargas_filtro_fecha_especifica).getActionView();
						aux.setChecked(false);

						filterArgs.putString("FILTRAR_FECHA_TIPO", "30dias");
						hideSpecificDates();

						applyDateFilter();
					}
				}
			});
		}

		item = menu.findItem(R.id.menu_cargas_filtro_fecha_90dias);
		btnDate = (RadioButton) item.getActionView();
		if (btnDate != null)
		{
			if ((timeType != null) && timeType.equals("90dias"))
				btnDate.setChecked(true);

			btnDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked)
				{
					if (isChecked)
					{
						RadioButton aux;

						aux = (RadioButton) menu.findItem(R.id.menu_cargas_filtro_fecha_todos).getActionView();
						aux.setChecked(false);

						aux = (RadioButton) menu.findItem(R.id.menu_cargas_filtro_fecha_hoy).getActionView();
						aux.setChecked(false);

						aux = (RadioButton) menu.findItem(R.id.menu_cargas_filtro_fecha_30dias).getActionView();
						aux.setChecked(false);

						aux = (RadioButton) menu.findItem(R.id.menu_cargas_filtro_fecha_1anyo).getActionView();
						aux.setChecked(false);

						aux = (RadioButton) menu.findItem(R.id.menu_cargas_filtro_fecha_2anyo).getActionView();
						aux.setChecked(false);

						aux = (RadioButton) menu.findItem(R.id.menu_cargas_filtro_fecha_especifica).getActionView();
						aux.setChecked(false);

						filterArgs.putString("FILTRAR_FECHA_TIPO", "90dias");
						hideSpecificDates();

						applyDateFilter();
					}
				}
			});
		}

		// 1 año
		item = menu.findItem(R.id.menu_cargas_filtro_fecha_1anyo);
		// The label carries the current year, passed as an int into the
		// R.string.info_filtro_fecha_anyo format.
		item.setTitle(String.format(getString(R.string.info_filtro_fecha_anyo), Calendar.getInstance().get(Calendar.YEAR)));
		btnDate = (RadioButton) item.getActionView();
		if (btnDate != null)
		{
			if ((timeType != null) && timeType.equals("1anyo"))
				btnDate.setChecked(true);

			btnDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked)
				{
					if (isChecked)
					{
						RadioButton aux;

						aux = (RadioButton) menu.findItem(R.id.menu_cargas_filtro_fecha_todos).getActionView();
						aux.setChecked(false);

						aux = (RadioButton) menu.findItem(R.id.menu_cargas_filtro_fecha_hoy).getActionView();
						aux.setChecked(false);

						aux = (RadioButton) menu.findItem(R.id.menu_cargas_filtro_fecha_30dias).getActionView();
						aux.setChecked(false);

						aux = (RadioButton) menu.findItem(R.id.menu_cargas_filtro_fecha_90dias).getActionView();
						aux.setChecked(false);

						aux = (RadioButton) menu.findItem(R.id.menu_cargas_filtro_fecha_2anyo).getActionView();
						aux.setChecked(false);

						aux = (RadioButton) menu.findItem(R.id.menu_cargas_filtro_fecha_especifica).getActionView();
						aux.setChecked(false);

						filterArgs.putString("FILTRAR_FECHA_TIPO", "1anyo");
						hideSpecificDates();

						applyDateFilter();
					}
				}
			});
		}

		// 2 años
		item = menu.findItem(R.id.menu_cargas_filtro_fecha_2anyo);
		// Formatted with the year before the current one: when the current year is Y, this label
		// shows Y - 1.
		item.setTitle(String.format(getString(R.string.info_filtro_fecha_anyo), Calendar.getInstance().get(Calendar.YEAR) - 1));
		btnDate = (RadioButton) item.getActionView();
		if (btnDate != null)
		{
			if ((timeType != null) && timeType.equals("2anyo"))
				btnDate.setChecked(true);

			btnDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked)
				{
					if (isChecked)
					{
						RadioButton aux;

						aux = (RadioButton) menu.findItem(R.id.menu_cargas_filtro_fecha_todos).getActionView();
						aux.setChecked(false);

						aux = (RadioButton) menu.findItem(R.id.menu_cargas_filtro_fecha_hoy).getActionView();
						aux.setChecked(false);

						aux = (RadioButton) menu.findItem(R.id.menu_cargas_filtro_fecha_30dias).getActionView();
						aux.setChecked(false);

						aux = (RadioButton) menu.findItem(R.id.menu_cargas_filtro_fecha_90dias).getActionView();
						aux.setChecked(false);

						aux = (RadioButton) menu.findItem(R.id.menu_cargas_filtro_fecha_1anyo).getActionView();
						aux.setChecked(false);

						aux = (RadioButton) menu.findItem(R.id.menu_cargas_filtro_fecha_especifica).getActionView();
						aux.setChecked(false);

						filterArgs.putString("FILTRAR_FECHA_TIPO", "2anyo");
						hideSpecificDates();

						applyDateFilter();
					}
				}
			});
		}

		// Especifica
		item = menu.findItem(R.id.menu_cargas_filtro_fecha_especifica);
		btnDate = (RadioButton) item.getActionView();
		if (btnDate != null)
		{
			// A restored "especifica" type must show and fill the from/to items before its radio
			// is checked.
			if ((timeType != null) && timeType.equals("especifica"))
			{
				initDateRangeFilter();
				btnDate.setChecked(true);
			}

			btnDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked)
				{
					if (isChecked)
					{
						RadioButton aux;

						aux = (RadioButton) menu.findItem(R.id.menu_cargas_filtro_fecha_todos).getActionView();
						aux.setChecked(false);

						aux = (RadioButton) menu.findItem(R.id.menu_cargas_filtro_fecha_hoy).getActionView();
						aux.setChecked(false);

						aux = (RadioButton) menu.findItem(R.id.menu_cargas_filtro_fecha_30dias).getActionView();
						aux.setChecked(false);

						aux = (RadioButton) menu.findItem(R.id.menu_cargas_filtro_fecha_90dias).getActionView();
						aux.setChecked(false);

						aux = (RadioButton) menu.findItem(R.id.menu_cargas_filtro_fecha_1anyo).getActionView();
						aux.setChecked(false);

						aux = (RadioButton) menu.findItem(R.id.menu_cargas_filtro_fecha_2anyo).getActionView();
						aux.setChecked(false);

						filterArgs.putString("FILTRAR_FECHA_TIPO", "especifica");
						// First resets the dates to January 1 through today in filterArgs and
						// settings, then shows the items. applyDateFilter keeps those dates, since
						// it only recomputes for types other than "especifica".
						resetSpecificDates();
						initDateRangeFilter();
						applyDateFilter();
					}
				}
			});
		}
	}

	/**
	 * Inicializa el area de pestañas y listados.
	 */
	private void setupTabs()
	{
		LoadsPagerAdapter tabsAdapter;

		tabsAdapter = new LoadsPagerAdapter(ActCargas.this);

		viewPager = this.findViewById(R.id.vpCargasTabs);
		viewPager.setAdapter(tabsAdapter);
		// Keeps loadType and the create buttons in step with the visible tab. Tab 0 offers the
		// speed dial to choose a type, and the other tabs offer the single button that creates a
		// load of their own type.
		viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback()
		{
			@Override
			public void onPageSelected(final int position)
			{
				super.onPageSelected(position);

				switch (position)
				{
					case 0:
						loadType = '*';

						if (hasCreatePermission)
						{
							fabCreate.hide();
							speedDialFab.show();
						}
						break;
					case 1:
						loadType = 'C';

						if (hasCreatePermission)
						{
							fabCreate.show();
							// The speed dial is closed before hiding so its action list does not
							// stay expanded on a tab where the dial is hidden.
							if (speedDialFab.isOpen())
								speedDialFab.close();
							speedDialFab.hide();
						}
						break;
					case 2:
						loadType = 'D';

						if (hasCreatePermission)
						{
							fabCreate.show();
							if (speedDialFab.isOpen())
								speedDialFab.close();
							speedDialFab.hide();
						}
						break;
					case 3:
						loadType = 'T';

						if (hasCreatePermission)
						{
							fabCreate.show();
							if (speedDialFab.isOpen())
								speedDialFab.close();
							speedDialFab.hide();
						}
						break;
				}

				// Pulses the single button on every page change, even on tab 0 where it has just
				// been hidden.
				if (hasCreatePermission)
					animateFab();
			}
		});

		final TabLayout tabs = this.findViewById(R.id.tabsCargas);
		// Tab titles follow the same position order as LoadsPagerAdapter: 0 all, 1 'C', 2 'D', 3
		// 'T'. attach() needs the adapter set on viewPager first, which setupTabs does above.
		final TabLayoutMediator mediator = new TabLayoutMediator(tabs, viewPager,
			new TabLayoutMediator.TabConfigurationStrategy()
			{
				@Override
				public void onConfigureTab(TabLayout.Tab tab, int position)
				{
					switch (position)
					{
						case 0:
							tab.setText(getString(R.string.tab_cargas_todos));
							break;
						case 1:
							tab.setText(getString(R.string.tab_cargas_cargas));
							break;
						case 2:
							tab.setText(getString(R.string.tab_cargas_descargas));
							break;
						case 3:
							tab.setText(getString(R.string.tab_cargas_traspasos));
							break;
					}
				}
			});
		mediator.attach();
	}

	/**
	 * Actualiza el campo "Desde" con la fecha indicada en la etiqueta y en
	 * el bundle de parámetros.
	 *
	 * @param from Fecha que ocupará el campo.
	 */
	private void updateFromDate(Calendar from)
	{
		final Menu menu;
		final TextView txtFromDate;

		menu = navigationView.getMenu();
		txtFromDate = (TextView) menu.findItem(R.id.menu_cargas_filtro_fecha_especifica_desde).getActionView();

		// The date is written to filterArgs and to settings whether or not remember-filter is on.
		// initDateRangeFilter and onMenuItemClick read it back from settings only when
		// remember-filter is on.
		this.filterArgs.putLong("FILTRAR_FECHA_DESDE", from.getTimeInMillis());

		settings.setCargasFromDate(from.getTimeInMillis());
		settings.resetPreferences();

		// Shown as a numeric date through DateUtils.formatNumericDate with the flag set false,
		// true, true.
		txtFromDate.setText(DateUtils.formatNumericDate(from, false, true, true));
	}

	/**
	 * Actualiza el campo "Hasta" con la fecha indicada en la etiqueta y en
	 * el bundle de parámetros.
	 *
	 * @param to Fecha que ocupará el campo.
	 */
	private void updateToDate(Calendar to)
	{
		final Menu menu;
		final TextView txtToDate;

		menu = navigationView.getMenu();
		txtToDate = (TextView) menu.findItem(R.id.menu_cargas_filtro_fecha_especifica_hasta).getActionView();

		this.filterArgs.putLong("FILTRAR_FECHA_HASTA", to.getTimeInMillis());

		settings.setCargasToDate(to.getTimeInMillis());
		settings.resetPreferences();

		txtToDate.setText(DateUtils.formatNumericDate(to, false, true, true));
	}

	/**
	 * Oculta las fechas de filtrado especificas.
	 */
	private void hideSpecificDates()
	{
		final Menu menu;

		menu = navigationView.getMenu();
		menu.findItem(R.id.menu_cargas_filtro_fecha_especifica_desde).setVisible(false);
		menu.findItem(R.id.menu_cargas_filtro_fecha_especifica_hasta).setVisible(false);

		// Resetting here also writes the default range into filterArgs. Fixed-range types
		// overwrite it right after, in applyDateFilter.
		resetSpecificDates();
	}

	/**
	 * Notifica la aplicación del filtro de fecha.
	 */
	private void applyDateFilter()
	{
		String filterType;
		BaseBundle bundle;

		// Skipped when filterArgs is null. A missing or null type falls back to "1anyo".
		if (filterArgs != null)
		{
			filterType = filterArgs.getString("FILTRAR_FECHA_TIPO", "1anyo");
			// Every type except "especifica" gets its range from DateUtils.buildDateRangeBundle,
			// read from the FECHA_DESDE and FECHA_HASTA keys. "especifica" keeps the dates the
			// user picked.
			if ((filterType == null) || !filterType.equals("especifica"))
			{
				bundle = DateUtils.buildDateRangeBundle(filterType);

				filterArgs.putLong("FILTRAR_FECHA_DESDE", bundle.getLong("FECHA_DESDE"));
				filterArgs.putLong("FILTRAR_FECHA_HASTA", bundle.getLong("FECHA_HASTA"));
			}

			// Only the type is stored here, and only when remember-filter is on. The dates were
			// already stored by updateFromDate and updateToDate.
			if (settings.isFilterRemember())
			{
				settings.setCargasDateType(filterType);
				settings.resetPreferences();
			}

			notifyFragmentsFilterChanged();
		}
	}

	/**
	 * Inicializa las vistas de la actividad.
	 */
	private void initViews()
	{
		sortLabel = this.findViewById(R.id.tvSpnOrdenarPor);
		sortButton = this.findViewById(R.id.btnAscDesc);

		// Sort field is reset to "fecha" each time the views are built. That is also the only
		// value onSelected acts on.
		settings.setCargasOrder("fecha");
		settings.resetPreferences();

		// The icon reflects the stored direction: anything other than "ASC" shows the reversed
		// icon.
		if (settings.getCargasSort().equals("ASC"))
			sortButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_action_sort_by_alpha));
		else
			sortButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_action_sort_by_alpha_rev));

		filterButton = this.findViewById(R.id.btnFiltrar);

		// Opens a single-choice dialog over the display and value arrays with the stored order
		// preselected. Its tag "dialog_orden_cargas" comes back as the identifier in onSelected.
		sortLabel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String[] displayValues;
				String[] actualValues;
				ArrayList<String> dialogValues;
				ArrayList<String> dialogValuesBack;
				String value;

				displayValues = getResources().getStringArray(R.array.orden_cargas);
				actualValues = getResources().getStringArray(R.array.orden_cargas_valores);

				dialogValues = new ArrayList<>(Arrays.asList(displayValues));
				dialogValuesBack = new ArrayList<>(Arrays.asList(actualValues));

				value = settings.getCargasOrder();

				RadioSelectionDialog.newInstance(
						ActCargas.this.getString(R.string.label_orden_elementos), null, null,
						"dialog_orden_cargas", dialogValues, dialogValuesBack, value, null)
					.show(getSupportFragmentManager(), "dialog_orden_cargas");
			}
		});
		if (settings.getCargasOrder().equals("fecha"))
			sortLabel.setText(getString(R.string.valor_orden_fecha_creacion));

		filterButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				drawerLayout.openDrawer(Gravity.END);
			}
		});

		// Needs settings already loaded in onCreate, since permission and period data come from
		// there.
		hasCreatePermission = canCreateLoads();

		fabCreate = (FloatingActionButton) this.findViewById(R.id.fbCargasAction);
		speedDialFab = (SpeedDialView) this.findViewById(R.id.fbCargasActionMultiple);
		if (hasCreatePermission)
		{
			fabCreate.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					Intent intent;

					intent = new Intent(ActCargas.this, ActCarga.class);
					intent.putExtra("carga_accion", "carga_accion_nuevo");
					// Sends the char of the current tab. On tab 0 this would be '*', but on that
					// tab this button is hidden in favour of the speed dial.
					intent.putExtra("CARGA_TIPO", loadType);
					createLauncher.launch(intent);
					overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
				}
			});

			speedDialFab.inflate(R.menu.menu_cargas_fab);
			speedDialFab.setOnActionSelectedListener(new SpeedDialView.OnActionSelectedListener()
			{
				@Override
				public boolean onActionSelected(final SpeedDialActionItem actionItem)
				{
					Intent intent;
					int actionId;

					intent = new Intent(ActCargas.this, ActCarga.class);
					intent.putExtra("carga_accion", "carga_accion_nuevo");
					actionId = actionItem.getId();
					// Each speed dial action maps to one type, 'C', 'D' or 'T'. Returning false
					// lets the speed dial close after the choice.
					if (actionId == R.id.opc_cargas_nueva_carga)
						intent.putExtra("CARGA_TIPO", 'C');
					else if (actionId == R.id.opc_cargas_nueva_descarga)
						intent.putExtra("CARGA_TIPO", 'D');
					else if (actionId == R.id.opc_cargas_nueva_traspaso)
						intent.putExtra("CARGA_TIPO", 'T');
					createLauncher.launch(intent);
					overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

					return false;
				}
			});
		}
		else
		{
			fabCreate.hide();
			speedDialFab.hide();
		}

		// setupTabs needs fabCreate, speedDialFab and hasCreatePermission set, because the page
		// callback uses them. setupFilterDrawer needs filterButton. createLauncher is only used
		// later inside click handlers, so registering it last still happens within onCreate, where
		// registerForActivityResult must be called.
		setupTabs();
		setupFilterDrawer();
		registerResultLauncher();
	}

	/**
	 * Indica la función que se va a ejecutar cuando se vuelva a esta actividad
	 * desde la actividad de "Carga".
	 */
	private void registerResultLauncher()
	{
		// The result code and data are ignored. Any return from ActCarga, whether saved or
		// cancelled, reloads all four pages so a new or changed load appears.
		createLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>()
			{
				@Override
				public void onActivityResult(final ActivityResult result)
				{
					CargasListFragment frgCargas;

					frgCargas = ((CargasListFragment) getSupportFragmentManager().findFragmentByTag("f0"));
					if (frgCargas != null)
						frgCargas.reload();

					frgCargas = ((CargasListFragment) getSupportFragmentManager().findFragmentByTag("f1"));
					if (frgCargas != null)
						frgCargas.reload();

					frgCargas = ((CargasListFragment) getSupportFragmentManager().findFragmentByTag("f2"));
					if (frgCargas != null)
						frgCargas.reload();

					frgCargas = ((CargasListFragment) getSupportFragmentManager().findFragmentByTag("f3"));
					if (frgCargas != null)
						frgCargas.reload();
				}
			});
	}

	/**
	 * Indica si el usuario tiene permiso de creación de cargas.
	 *
	 * @return {@code true} si puede crear cargas, {@code false} en caso contrario.
	 */
	private boolean canCreateLoads()
	{
		// Without the create permission the answer is always false. With it and routes mode off it
		// is true. In routes mode it is true only when a non-zero period number is stored and the
		// matching Period exists and isRunning(), so a period number of 0 gives false.
		if (settings.isPermCreateCargas())
		{
			if (!settings.isRoutesMode())
				return true;

			if (settings.getPeriodNumber() != 0)
			{
				DatabaseFacade db;
				Period session;

				// The database is opened just for this one lookup and closed before the result is
				// checked.
				db = DatabaseFacade.getInstance(this);
				db.open();
				session = db.findPeriod(settings.getPeriodFiscalYear(), settings.getPeriodChannel(), settings.getPeriodNumber());
				db.close();
				if (session != null)
					return session.isRunning();
			}
		}
		return false;
	}

	/**
	 * Resetea los valores de las fechas epecificas.
	 */
	private void resetSpecificDates()
	{
		Calendar from, to;

		// Start is January 1 of the current year at 00:00:00.000 and end is today at 23:59:59.999.
		// Both pass through the update methods, so filterArgs, settings and the labels change
		// together.
		from = Calendar.getInstance();
		from.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
		from.set(Calendar.MONTH, Calendar.JANUARY);
		from.set(Calendar.DAY_OF_MONTH, 1);
		from.set(Calendar.HOUR_OF_DAY, 0);
		from.set(Calendar.MINUTE, 0);
		from.set(Calendar.SECOND, 0);
		from.set(Calendar.MILLISECOND, 0);

		to = Calendar.getInstance();
		to.set(Calendar.HOUR_OF_DAY, 23);
		to.set(Calendar.MINUTE, 59);
		to.set(Calendar.SECOND, 59);
		to.set(Calendar.MILLISECOND, 999);

		updateFromDate(from);
		updateToDate(to);
	}

	/**
	 * Cierra la actividad indicando el resultado.
	 */
	private void closeWithResult()
	{
		Intent intent = new Intent();
		// Always reports RESULT_CANCELED with an empty intent. The reverse slide is applied after
		// finish() so leaving mirrors the entry animation.
		setResult(RESULT_CANCELED, intent);
		finish();
		overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
	}

	/**
	 * Efecto de animación sobre el botón flotante para añadir una carga.
	 */
	protected void animateFab()
	{
		Animation anim;

		// Clears any running pulse so fast tab changes restart it instead of stacking.
		fabCreate.clearAnimation();

		// First half: shrinks to 20% around the button centre in 150 ms, slowing down. The end
		// listener then grows it back to full size in 100 ms, speeding up, for about 250 ms in
		// total.
		anim = new ScaleAnimation(
			1f, 0.2f, 1f, 0.2f,
			Animation.RELATIVE_TO_SELF, 0.5f,
			Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(150L);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setAnimationListener(new Animation.AnimationListener()
		{
			public void onAnimationEnd(Animation animation)
			{
				Animation anim;

				anim = new ScaleAnimation(
					0.2f, 1f, 0.2f, 1f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
				anim.setDuration(100L);
				anim.setInterpolator(new AccelerateInterpolator());

				fabCreate.startAnimation(anim);
			}

			public void onAnimationRepeat(Animation animation)
			{
			}

			public void onAnimationStart(Animation animation)
			{
			}
		});

		fabCreate.startAnimation(anim);
	}

	@Override
	public void onSelected(String identifier, String value, String display)
	{
		// Only the sort dialog is handled, and only the value "fecha" changes the label and the
		// stored order. Other values leave both untouched.
		if (identifier.equals("dialog_orden_cargas"))
		{
			if (value.equals("fecha"))
			{
				sortLabel.setText(getString(R.string.valor_orden_fecha_creacion));
				settings.setCargasOrder("fecha");
			}
			settings.resetPreferences();
		}
	}

	@Override
	public void onCargaAction(final Bundle params)
	{
		// Fragments report events through this bundle. Without CARGA_ACCION nothing happens.
		String action = params.getString("CARGA_ACCION", null);
		if (action != null)
		{
			Intent intent;
			AppBarLayout.LayoutParams toolbarParams;
			int count;
			int exercise;
			// This local shadows the field, so the scroll case below reads the current tab through
			// this.loadType.
			char loadType;
			int channel;
			int loadNumber;
			String filterType;

			switch (action)
			{
				case "carga_loaded":
					// The filter icon is refreshed after every load, using the same "1anyo" rule
					// as setupFilterDrawer.
					filterType = filterArgs.getString("FILTRAR_FECHA_TIPO");
					if ((filterType != null) && filterType.equals("1anyo"))
						filterButton.setImageDrawable(ContextCompat.getDrawable(this.getApplicationContext(), R.drawable.ic_action_filtrar));
					else
						filterButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_action_filtrar_selected));

					count = params.getInt("size", 0);

					toolbarParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
					// An empty list keeps the toolbar fixed. A non-empty one lets it scroll away
					// and reappear as soon as the list scrolls back.
					if (count == 0)
						// SI no hay cargas que no desaparezca el toolbar
						toolbarParams.setScrollFlags(0);
					else
						// Si hay cargas, si desaparece
						toolbarParams.setScrollFlags(
							AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
								| AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
					toolbar.setLayoutParams(toolbarParams);
					break;
				case "carga_scroll":
					if (hasCreatePermission)
					{
						// A positive dy, scrolling toward later items, hides the create control.
						// Zero or negative shows it. On tab 0 that control is the speed dial, on
						// the other tabs the single button.
						int dy = params.getInt("dy");

						if (this.loadType == '*')
						{
							if (dy > 0)
							{
								if (speedDialFab.isShown())
									speedDialFab.hide();
							}
							else
							{
								if (!speedDialFab.isShown())
									speedDialFab.show();
							}
						}
						else
						{
							if (dy > 0)
							{
								if (fabCreate.isShown())
									fabCreate.hide();
							}
							else
							{
								if (!fabCreate.isShown())
									fabCreate.show();
							}
						}
					}
					break;
				case "carga_consultar":
					if (speedDialFab.isOpen())
						speedDialFab.close();

					// The four values form the load key. Each missing value falls back to 0, or to
					// '*' for the type.
					exercise = params.getInt("CARGA_EJERCICIO", 0);
					channel = params.getInt("CARGA_CANAL", 0);
					loadType = params.getChar("CARGA_TIPO", '*');
					loadNumber = params.getInt("CARGA_NUMERO", 0);

					DatabaseFacade db;

					db = DatabaseFacade.getInstance(this);
					db.open();
					CargoRecord load = db.getLoad(exercise, channel, loadType, loadNumber);
					db.close();
					// A load that is not found in the database is ignored silently. Otherwise
					// ActCarga opens in modify mode with the same key.
					if (load != null)
					{
						intent = new Intent(ActCargas.this, ActCarga.class);
						intent.putExtra("carga_accion", "carga_accion_modificar");
						intent.putExtra("CARGA_EJERCICIO", exercise);
						intent.putExtra("CARGA_CANAL", channel);
						intent.putExtra("CARGA_TIPO", loadType);
						intent.putExtra("CARGA_NUMERO", loadNumber);
						createLauncher.launch(intent);
						overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
					}
					break;
			}
		}
	}

	@Override
	public void onCancelled(String task)
	{
	}

	@Override
	public void onBackPressed()
	{
		// Back is handled in order: close the filter drawer, then bring back an active search,
		// then close the speed dial. Only when none applies does the activity finish.
		if (drawerLayout.isDrawerOpen(Gravity.END))
			drawerLayout.closeDrawers();
		else if (searchActive)
		{
			// The query is put back without submitting it (false), so the page is not searched
			// again.
			searchMenuItem.expandActionView();
			((SearchView) searchMenuItem.getActionView()).setQuery(searchText, false);
		}
		else if (speedDialFab.isOpen())
			speedDialFab.close();
		else
			closeWithResult();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Settings and locale come first. The locale must be applied before setContentView so the
		// layout inflates with the chosen language.
		settings = AppSettings.getInstance(this.getApplicationContext());
		LocaleUtils.applyLocale(this, settings);
		if (ScreenTools.getScreenSizeClass(this) == 21)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

		setContentView(R.layout.activity_cargas);

		toolbar = this.findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		final ActionBar actionBar;

		actionBar = this.getSupportActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);

		// Created before initViews because the tab adapter and the drawer read it during setup.
		filterArgs = new Bundle();

		// After recreation the four filter keys and the search text come back from
		// onSaveInstanceState. Search is active only for a non-empty query.
		if (savedInstanceState != null) // Recuperar los datos del estado
		{
			this.filterArgs.putChar("FILTRAR_TIPO",
				savedInstanceState.getChar("FILTRAR_TIPO", '*'));
			this.filterArgs.putLong("FILTRAR_FECHA_DESDE",
				savedInstanceState.getLong("FILTRAR_FECHA_DESDE", 0L));
			this.filterArgs.putLong("FILTRAR_FECHA_HASTA",
				savedInstanceState.getLong("FILTRAR_FECHA_HASTA", 0L));
			this.filterArgs.putString("FILTRAR_FECHA_TIPO",
				savedInstanceState.getString("FILTRAR_FECHA_TIPO", null));

			searchText = savedInstanceState.getString("texto_busqueda");
			if ((searchText != null) && !searchText.equals(""))
				searchActive = true;
		}
		else
		{
			// Si está activo recordar el filtro, obtener los datos de las preferencias
			if (settings.isFilterRemember())
			{
				// Tipo de filtro
				this.filterArgs.putString("FILTRAR_FECHA_TIPO", settings.getCargasDateType());

				// Fechas
				if ((settings.getCargasDateType() != null) && settings.getCargasDateType().equals("especifica"))
				{
					// A remembered "especifica" type reuses the stored dates. Any other remembered
					// type gets its range recomputed for today by DateUtils.buildDateRangeBundle.
					this.filterArgs.putLong("FILTRAR_FECHA_DESDE", settings.getCargasFromDate());
					this.filterArgs.putLong("FILTRAR_FECHA_HASTA", settings.getCargasToDate());
				}
				else
				{
					BaseBundle bundle;

					bundle = DateUtils.buildDateRangeBundle(settings.getCargasDateType());
					this.filterArgs.putLong("FILTRAR_FECHA_DESDE", bundle.getLong("FECHA_DESDE"));
					this.filterArgs.putLong("FILTRAR_FECHA_HASTA", bundle.getLong("FECHA_HASTA"));
				}
			}
			else
			{
				// Año en curso por defecto
				this.filterArgs.putString("FILTRAR_FECHA_TIPO", "1anyo");

				BaseBundle bundle;

				// Without remember-filter the screen always opens on the current-year filter.
				bundle = DateUtils.buildDateRangeBundle("1anyo");
				this.filterArgs.putLong("FILTRAR_FECHA_DESDE", bundle.getLong("FECHA_DESDE"));
				this.filterArgs.putLong("FILTRAR_FECHA_HASTA", bundle.getLong("FECHA_HASTA"));
			}
		}

		// Inicializar las vistas
		initViews();

		// Attached here, after initViews assigned sortButton. Each click flips the stored
		// direction between "ASC" and "DESC", swaps the icon and pushes the new direction to the
		// pages.
		sortButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				if (settings.getCargasSort().equals("ASC"))
				{
					sortButton.setImageDrawable(ContextCompat.getDrawable(ActCargas.this, R.drawable.ic_action_sort_by_alpha_rev));
					settings.setCargasSort("DESC");
					settings.resetPreferences();
				}
				else
				{
					sortButton.setImageDrawable(ContextCompat.getDrawable(ActCargas.this, R.drawable.ic_action_sort_by_alpha));
					settings.setCargasSort("ASC");
					settings.resetPreferences();
				}

				applySortOrder(settings.getCargasSort());
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		this.getMenuInflater().inflate(R.menu.menu_cargas, menu);

		this.searchMenuItem = menu.findItem(R.id.opc_cargas_buscar);

		final SearchView searchView;

		searchView = (SearchView) searchMenuItem.getActionView();
		// From API level 24 (N) fromHtml takes a mode flag, and older levels use the one-argument
		// form. Both render the hint text in the light grey font colour.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
		{
			searchView.setQueryHint(Html.fromHtml(
				"<font color = #D8D8D8>" + getString(R.string.hint_buscar_carga) + "</font>",
				Html.FROM_HTML_MODE_LEGACY));
		}
		else
			searchView.setQueryHint(Html.fromHtml(
				"<font color = #D8D8D8>" + getString(R.string.hint_buscar_carga) + "</font>"));
		// Lets the expanded search view take the full toolbar width.
		searchView.setMaxWidth(Integer.MAX_VALUE);
		// Re-expands the search after recreation. The true flag submits the restored query, so
		// onQueryTextSubmit filters the current page again.
		if ((searchText != null) && searchActive)
		{
			this.searchMenuItem.expandActionView();
			searchView.setQuery(searchText, true);
		}
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextChange(final String query)
			{
				// Searches only the visible page, found as "f" plus the current position.
				// searchText is updated only when that page exists. Returning false leaves the
				// default SearchView behaviour.
				final CargasListFragment frg = ((CargasListFragment) getSupportFragmentManager().findFragmentByTag("f" + viewPager.getCurrentItem()));
				if (frg != null)
				{
					searchText = query;
					frg.onQueryTextChange(query);
				}
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(final String newText)
			{
				final CargasListFragment frg = ((CargasListFragment) getSupportFragmentManager().findFragmentByTag("f" + viewPager.getCurrentItem()));
				if (frg != null)
				{
					searchText = newText;
					frg.onQueryTextSubmit(newText);
				}
				return false;
			}
		});
		this.searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
		{
			@Override
			public boolean onMenuItemActionCollapse(MenuItem menuItem)
			{
				// Collapsing clears the search on the current page by sending an empty query.
				// Returning true allows the collapse.
				searchActive = false;

				CargasListFragment frg = ((CargasListFragment) getSupportFragmentManager().findFragmentByTag("f" + viewPager.getCurrentItem()));
				if (frg != null)
				{
					frg.setSearchActive(searchActive);
					frg.onQueryTextChange("");
				}
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem menuItem)
			{
				searchActive = true;

				final CargasListFragment frg = ((CargasListFragment) getSupportFragmentManager().findFragmentByTag("f" + viewPager.getCurrentItem()));
				if (frg != null)
					frg.setSearchActive(searchActive);
				return true;
			}
		});

		return true;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		final Calendar tmp;
		final int itemId = item.getItemId();

		// The picker opens on the remembered start date when remember-filter is on and one is
		// stored. Otherwise it uses the start in filterArgs when that is non-zero, and otherwise
		// today.
		if (itemId == R.id.menu_cargas_filtro_fecha_especifica_desde)
		{
			tmp = Calendar.getInstance();
			if (this.settings.isFilterRemember() && (settings.getCargasFromDate() != 0L))
				tmp.setTimeInMillis(settings.getCargasFromDate());
			else if ((this.filterArgs != null) && (this.filterArgs.getLong("FILTRAR_FECHA_DESDE", 0L) != 0L))
				tmp.setTimeInMillis(this.filterArgs.getLong("FILTRAR_FECHA_DESDE", Calendar.getInstance().getTimeInMillis()));

			final DatePickerHelper dphFromDate = new DatePickerHelper(
				null,
				tmp,
				true,
				getString(R.string.boton_aceptar),
				getString(R.string.boton_cancelar),
				"dialog_fecha_desde");
			dphFromDate.setListener(
				new DatePickerHelper.DatePickerListener()
				{
					@Override
					public void onDateSet(String tag, Calendar value)
					{
						// The picked day is moved to 00:00:00.000 so the whole day counts.
						// applyDateFilter keeps it because these items are only visible while the
						// type is "especifica".
						value.set(Calendar.HOUR_OF_DAY, 0);
						value.set(Calendar.MINUTE, 0);
						value.set(Calendar.SECOND, 0);
						value.set(Calendar.MILLISECOND, 0);
						updateFromDate(value);
						applyDateFilter();
					}

					@Override
					public void onCancel(String tag)
					{
					}
				});
			dphFromDate.getPicker().show(getSupportFragmentManager(), "dialog_fecha_desde");
		}
		else if (itemId == R.id.menu_cargas_filtro_fecha_especifica_hasta)
		{
			// Same initial-date choice as for the start, using the stored end instead.
			tmp = Calendar.getInstance();
			if (this.settings.isFilterRemember() && (settings.getCargasToDate() != 0L))
				tmp.setTimeInMillis(settings.getCargasToDate());
			else if ((this.filterArgs != null) && (this.filterArgs.getLong("FILTRAR_FECHA_HASTA", 0L) != 0L))
				tmp.setTimeInMillis(this.filterArgs.getLong("FILTRAR_FECHA_HASTA", Calendar.getInstance().getTimeInMillis()));

			final DatePickerHelper dphToDate = new DatePickerHelper(
				null,
				tmp,
				true,
				getString(R.string.boton_aceptar),
				getString(R.string.boton_cancelar),
				"dialog_fecha_hasta");
			dphToDate.setListener(
				new DatePickerHelper.DatePickerListener()
				{
					@Override
					public void onDateSet(String tag, Calendar value)
					{
						// The end day is moved to 23:59:59.999 so that loads from anywhere in that
						// day fall inside the range.
						value.set(Calendar.HOUR_OF_DAY, 23);
						value.set(Calendar.MINUTE, 59);
						value.set(Calendar.SECOND, 59);
						value.set(Calendar.MILLISECOND, 999);
						updateToDate(value);
						applyDateFilter();
					}

					@Override
					public void onCancel(String tag)
					{
					}
				});
			dphToDate.getPicker().show(getSupportFragmentManager(), "dialog_fecha_hasta");
		}

		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// The toolbar's up arrow follows the same steps as the back button, including closing
			// the drawer or bringing back the search first.
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// SyncFunctions.unlockSync() runs on every return to the foreground, including the first
		// start.
		SyncFunctions.unlockSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Saves the same four filter keys that onCreate reads back, plus the search text under
		// "texto_busqueda".
		if (this.filterArgs != null)
		{
			outState.putChar("FILTRAR_TIPO",
				this.filterArgs.getChar("FILTRAR_TIPO", '*'));
			outState.putLong("FILTRAR_FECHA_DESDE",
				this.filterArgs.getLong("FILTRAR_FECHA_DESDE", 0L));
			outState.putLong("FILTRAR_FECHA_HASTA",
				this.filterArgs.getLong("FILTRAR_FECHA_HASTA", 0L));
			outState.putString("FILTRAR_FECHA_TIPO",
				this.filterArgs.getString("FILTRAR_FECHA_TIPO", null));
			outState.putString("texto_busqueda", searchText);
		}
	}

	/**
	 * Fragment adapter para el control de las pestañas.
	 */
	private class LoadsPagerAdapter extends FragmentStateAdapter
	{
		public LoadsPagerAdapter(FragmentActivity fragmentActivity)
		{
			super(fragmentActivity);
		}

		@Override
		public Fragment createFragment(int position)
		{
			Fragment frgCargas;
			Bundle itemFilterArgs;

			// The clone gives each page its own arguments, so later changes to filterArgs reach
			// the page only through applyFilters. The clone is shallow, which is enough for these
			// primitive and String values.
			itemFilterArgs = (Bundle) ActCargas.this.filterArgs.clone();

			// The type per position matches both the tab titles and loadType in the page callback:
			// 1 'C', 2 'D', 3 'T', and any other position '*'.
			switch (position)
			{
				case 1:
					itemFilterArgs.putChar("FILTRAR_TIPO", 'C');

					frgCargas = new CargasListFragment();
					frgCargas.setArguments(itemFilterArgs);
					return frgCargas;
				case 2:
					itemFilterArgs.putChar("FILTRAR_TIPO", 'D');

					frgCargas = new CargasListFragment();
					frgCargas.setArguments(itemFilterArgs);
					return frgCargas;
				case 3:
					itemFilterArgs.putChar("FILTRAR_TIPO", 'T');

					frgCargas = new CargasListFragment();
					frgCargas.setArguments(itemFilterArgs);
					return frgCargas;
				default: // 0
					itemFilterArgs.putChar("FILTRAR_TIPO", '*');

					frgCargas = new CargasListFragment();
					frgCargas.setArguments(itemFilterArgs);
					return frgCargas;
			}
		}

		@Override
		public int getItemCount()
		{
			// Must stay at four to match the tags "f0" to "f3" that the activity uses to find its
			// pages.
			return 4;
		}
	}
}
