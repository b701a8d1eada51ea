package es.brasalor.mobile.features.time.ui;

import app.dialog.DatePickerHelper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import es.brasalor.mobile.R;

import app.util.LocaleUtils;
import app.util.ScreenTools;
import app.util.DateUtils;
import app.prefs.AppSettings;
import app.timesheet.PeriodMovementRow;
import app.database.DatabaseFacade;
import app.period.MovementPeriodDurationAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Activity that lists the movements within a selectable date period.
 */
public class ActPeriodoMovimientos extends AppCompatActivity implements MenuItem.OnMenuItemClickListener {

	/**
	 * Text view to display message when list is empty.
	 */
	private TextView emptyText;
	/**
	 * Progress bar to show during loading operations.
	 */
	private ProgressBar progressBar;
	/**
	 * Adapter that binds movement data to list item layout.
	 */
	private MovementPeriodDurationAdapter adapter;
	/**
	 * Text view to display which is the date of the current filter.
	 */
	private TextView dateText;
	/**
	 * Options menu item used to change the filter date.
	 */
	private MenuItem changeDateItem;
	/**
	 * The drawer layout that contains the navigation view used like a right menu.
	 */
	private DrawerLayout drawerLayout;
	/**
	 * The navigation view used like a right menu.
	 */
	private NavigationView navigationView;
	/**
	 * The working bundle object used to save the filter data.
	 */
	private Bundle filterBundle;

	private PeriodoMovimientosViewModel viewModel;


	/**
	 * Method to initialize the right menu with all logic.
	 */
	private void setupFilterMenu() {
		// Drawer navigation
		drawerLayout = findViewById(R.id.lytPeriodoMovimientosDrawer);
		// Locked closed, so an edge swipe cannot open the filter drawer. It is reached through the
		// options item handled in onOptionsItemSelected.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		navigationView = findViewById(R.id.nvPeriodoMovFiltro);
		// Filter menu and header
		final Menu filterMenu = navigationView.getMenu();
		// The header may be absent. The OK and reset buttons are wired only when it is present.
		View hView = navigationView.getHeaderView(0);
		/*
		 * OK button
		 */
		if (hView != null) {
			hView.findViewById(R.id.btnNavigationOk).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					drawerLayout.closeDrawers();
				}
			});
			/*
			 * Reset filter
			 */
			hView.findViewById(R.id.btnNavigationReset).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Checking the 7-day button fires its listener only when it was unchecked, and
					// that listener also hides the custom dates and reloads. The explicit
					// applyFilter below covers the case where it was already checked and no
					// listener runs.
					filterBundle.putString("FILTRAR_FECHA_TIPO", "7dias");
					((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_7dias)
							.getActionView()).setChecked(true);
					applyFilter();
				}
			});
		}
		// Get the current filter type
		String tipo = filterBundle.getString("FILTRAR_FECHA_TIPO", "7dias");
		/* Activate change filter icon */
		if (changeDateItem!=null) {
			// changeDateItem is set in onCreateOptionsMenu. Until the options menu has been
			// inflated it is null and the icon is left untouched.
			if (tipo != null && tipo.equals("7dias")) {
				changeDateItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_action_filtrar));
			} else {
				changeDateItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_action_filtrar_selected));
			}
		}
		/*
		 * Init filter.
		 */
		// Init for dates filter.
		RadioButton btn = (RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_todos).getActionView();
		if (btn != null) {
			// The saved choice is checked before the listener is attached, so restoring it neither
			// rewrites the bundle nor starts another load.
			if (tipo != null && tipo.equals("todos")) {
				btn.setChecked(true);
			}
			// Add listener
			btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// These radio buttons sit in separate menu items, not in one RadioGroup, so
					// each listener unchecks the others itself to keep a single choice. Each
					// button it unchecks fires its own listener with false, which this isChecked
					// test ignores.
					if (isChecked) {
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_hoy).getActionView())
								.setChecked(false);
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_7dias).getActionView())
								.setChecked(false);
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_30dias).getActionView())
								.setChecked(false);
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_90dias).getActionView())
								.setChecked(false);
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_1anyo).getActionView())
								.setChecked(false);
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_2anyo).getActionView())
								.setChecked(false);
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_especifica).getActionView())
								.setChecked(false);
						filterBundle.putString("FILTRAR_FECHA_TIPO", "todos");
						hideCustomDates();
						dateText.setText(getString(R.string.info_filtro_fecha_todos));
						loadMovements(null, null);
					}
				}
			});
		}
		btn = (RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_hoy).getActionView();
		if (btn != null) {
			if (tipo != null && tipo.equals("hoy")) {
				btn.setChecked(true);
			}
			// Add listener
			btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_todos).getActionView())
								.setChecked(false);
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_7dias).getActionView())
								.setChecked(false);
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_30dias).getActionView())
								.setChecked(false);
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_90dias).getActionView())
								.setChecked(false);
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_1anyo).getActionView())
								.setChecked(false);
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_2anyo).getActionView())
								.setChecked(false);
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_especifica).getActionView())
								.setChecked(false);
						filterBundle.putString("FILTRAR_FECHA_TIPO", "hoy");
						hideCustomDates();
						applyFilter();
					}
				}
			});
		}
		btn = (RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_7dias).getActionView();
		if (btn != null) {
			if (tipo != null && tipo.equals("7dias")) {
				btn.setChecked(true);
			}
			// Add listener
			btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_todos).getActionView())
								.setChecked(false);
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_hoy).getActionView())
								.setChecked(false);
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_30dias).getActionView())
								.setChecked(false);
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_90dias).getActionView())
								.setChecked(false);
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_1anyo).getActionView())
								.setChecked(false);
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_2anyo).getActionView())
								.setChecked(false);
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_especifica).getActionView())
								.setChecked(false);
						filterBundle.putString("FILTRAR_FECHA_TIPO", "7dias");
						hideCustomDates();
						applyFilter();
					}
				}
			});
		}
		btn = (RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_30dias).getActionView();
		if (btn != null) {
			if (tipo != null && tipo.equals("30dias")) {
				btn.setChecked(true);
			}
			// Add listener
			btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_todos).getActionView())
								.setChecked(false);
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_hoy).getActionView())
								.setChecked(false);
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_7dias).getActionView())
								.setChecked(false);
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_90dias).getActionView())
								.setChecked(false);
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_1anyo).getActionView())
								.setChecked(false);
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_2anyo).getActionView())
								.setChecked(false);
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_especifica).getActionView())
								.setChecked(false);
						filterBundle.putString("FILTRAR_FECHA_TIPO", "30dias");
						hideCustomDates();
						applyFilter();
					}
				}
			});
		}
		btn = (RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_90dias).getActionView();
		if (btn != null) {
			if (tipo != null && tipo.equals("90dias")) {
				btn.setChecked(true);
			}
			// Add listener
			btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_todos).getActionView())
								.setChecked(false);
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_hoy).getActionView())
								.setChecked(false);
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_7dias).getActionView())
								.setChecked(false);
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_30dias).getActionView())
								.setChecked(false);
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_1anyo).getActionView())
								.setChecked(false);
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_2anyo).getActionView())
								.setChecked(false);
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_especifica).getActionView())
								.setChecked(false);
						filterBundle.putString("FILTRAR_FECHA_TIPO", "90dias");
						hideCustomDates();
						applyFilter();
					}
				}
			});
		}
		// Customize current year name
		final MenuItem menuItem = filterMenu.findItem(R.id.menu_permov_filtro_fecha_1anyo);
		// The "1anyo" item is titled with the current year, and "2anyo" with the year before it.
		// applyFilter builds the same texts for the date label.
		menuItem.setTitle(String.format(getString(R.string.info_filtro_fecha_anyo), Calendar.getInstance().get(Calendar.YEAR)));
		btn = (RadioButton) menuItem.getActionView();
		if (btn != null) {
			if (tipo != null && tipo.equals("1anyo")) {
				btn.setChecked(true);
			}
			// Add listener
			btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_todos).getActionView())
								.setChecked(false);
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_hoy).getActionView())
								.setChecked(false);
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_7dias).getActionView())
								.setChecked(false);
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_30dias).getActionView())
								.setChecked(false);
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_90dias).getActionView())
								.setChecked(false);
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_2anyo).getActionView())
								.setChecked(false);
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_especifica).getActionView())
								.setChecked(false);
						filterBundle.putString("FILTRAR_FECHA_TIPO", "1anyo");
						hideCustomDates();
						applyFilter();
					}
				}
			});
		}
		// Customize previous year name
		final MenuItem menuItem2 = filterMenu.findItem(R.id.menu_permov_filtro_fecha_2anyo);
		menuItem2.setTitle(String.format(getString(R.string.info_filtro_fecha_anyo), Calendar.getInstance().get(Calendar.YEAR) - 1));
		btn = (RadioButton) menuItem2.getActionView();
		if (btn != null) {
			if (tipo != null && tipo.equals("2anyo")) {
				btn.setChecked(true);
			}
			// Add listener
			btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_todos).getActionView())
								.setChecked(false);
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_hoy).getActionView())
								.setChecked(false);
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_7dias).getActionView())
								.setChecked(false);
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_30dias).getActionView())
								.setChecked(false);
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_90dias).getActionView())
								.setChecked(false);
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_1anyo).getActionView())
								.setChecked(false);
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_especifica).getActionView())
								.setChecked(false);
						filterBundle.putString("FILTRAR_FECHA_TIPO", "2anyo");
						hideCustomDates();
						applyFilter();
					}
				}
			});
		}
		// Custom date filter
		btn = (RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_especifica).getActionView();
		if (btn != null) {
			// A restored custom filter shows its date rows and loads with the stored dates before
			// its button is checked.
			if (tipo != null && tipo.equals("especifica")) {
				// Show the layout of custom filter
				showCustomDates();
				// Select the radiobutton
				btn.setChecked(true);
			}
			// Add listener
			btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_todos).getActionView())
								.setChecked(false);
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_hoy).getActionView())
								.setChecked(false);
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_7dias).getActionView())
								.setChecked(false);
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_30dias).getActionView())
								.setChecked(false);
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_90dias).getActionView())
								.setChecked(false);
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_1anyo).getActionView())
								.setChecked(false);
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_fecha_2anyo).getActionView())
								.setChecked(false);
						filterBundle.putString("FILTRAR_FECHA_TIPO", "especifica");
						// The defaults are written first, so showCustomDates finds them stored and
						// shows and loads January 1 up to the end of today.
						setDefaultDates();
						showCustomDates();
					}
				}
			});
		}
		/*
		 * Init order.
		 */
		String orden = filterBundle.getString("FILTRAR_FECHA_ORDEN", "DESC");
		// "DESC" is the default order, as on a fresh start in onCreate. Only the button matching
		// the stored order is checked.
		btn = (RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_orden_ascendente).getActionView();
		if (btn != null) {
			if (orden != null && orden.equals("ASC")) {
				btn.setChecked(true);
			}
			// Add listener
			btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_orden_descendente).getActionView())
								.setChecked(false);
						filterBundle.putString("FILTRAR_FECHA_ORDEN", "ASC");
						applyOrder("ASC");
					}
				}
			});
		}
		btn = (RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_orden_descendente).getActionView();
		if (btn != null) {
			if (orden != null && orden.equals("DESC")) {
				btn.setChecked(true);
			}
			// Add listener
			btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						((RadioButton) filterMenu.findItem(R.id.menu_permov_filtro_orden_ascendente).getActionView())
								.setChecked(false);
						filterBundle.putString("FILTRAR_FECHA_ORDEN", "DESC");
						applyOrder("DESC");
					}
				}
			});
		}
	}

	/**
	 * Method to show start date in drawer menu.
	 *
	 * @param cal
	 * 		A Calendar object with the start date.
	 */
	private void showStartDate(Calendar cal) {
		// The picked date is stored in the bundle as well as shown. applyFilter and
		// onSaveInstanceState read the stored millis, not the label.
		TextView text = (TextView) navigationView.getMenu().findItem(R.id.menu_permov_filtro_fecha_especifica_desde).getActionView();
		// Save the date
		filterBundle.putLong("FILTRAR_FECHA_DESDE", cal.getTimeInMillis());
		// Update date
		text.setText(DateUtils.formatNumericDate(cal, false, true, true));
	}

	/**
	 * Method to show end date in drawer menu.
	 *
	 * @param cal
	 * 		A Calendar object with the end date.
	 */
	private void showEndDate(Calendar cal) {
		TextView text = (TextView) navigationView.getMenu().findItem(R.id.menu_permov_filtro_fecha_especifica_hasta).getActionView();
		// Save the date
		filterBundle.putLong("FILTRAR_FECHA_HASTA", cal.getTimeInMillis());
		// Update date
		text.setText(DateUtils.formatNumericDate(cal, false, true, true));
	}

	/**
	 * Method to hide more drawer actions related with custom filter.
	 */
	private void hideCustomDates() {
		Menu menu = navigationView.getMenu();
		menu.findItem(R.id.menu_permov_filtro_fecha_especifica_desde).setVisible(false);
		menu.findItem(R.id.menu_permov_filtro_fecha_especifica_hasta).setVisible(false);
		// Hiding the rows also rewrites the stored range to the defaults. Preset types overwrite
		// it in applyFilter right after.
		setDefaultDates();
	}

	/**
	 * Method to apply the current filter with selected data.
	 */
	private void applyFilter() {
		// Get the current filter type and dates
		String tipo = filterBundle.getString("FILTRAR_FECHA_TIPO");
		Calendar c;
		Calendar d;

		// A custom filter leaves both dates null here and takes them from the millis stored by
		// showStartDate and showEndDate, read below.
		if (tipo != null && tipo.equals("especifica")) {
			// Nothing to do. Is custom filter. It's all
			d = null;
			c = null;
		} else {
			// Build the dates according to the selected type
			BaseBundle filterBundle = DateUtils.buildDateRangeBundle(tipo);
			// Set selected dates in the filter bundle
			this.filterBundle.putLong("FILTRAR_FECHA_DESDE", filterBundle.getLong("FECHA_DESDE"));
			d = Calendar.getInstance();
			d.setTimeInMillis(filterBundle.getLong("FECHA_DESDE"));
			// Set selected dates in the filter bundle
			this.filterBundle.putLong("FILTRAR_FECHA_HASTA", filterBundle.getLong("FECHA_HASTA"));
			c = d;
			c.setTimeInMillis(filterBundle.getLong("FECHA_HASTA"));
		}
		// Text filter
		if (tipo!=null) {
			switch (tipo) {
				case "todos":
					dateText.setText(getString(R.string.info_filtro_fecha_todos));
					break;
				case "hoy":
					dateText.setText(getString(R.string.info_filtro_fecha_hoy));
					break;
				case "7dias":
					dateText.setText(getString(R.string.info_filtro_fecha_7dias));
					break;
				case "30dias":
					dateText.setText(getString(R.string.info_filtro_fecha_30dias));
					break;
				case "90dias":
					dateText.setText(getString(R.string.info_filtro_fecha_90dias));
					break;
				case "1anyo":
					dateText.setText(String.format(getString(R.string.info_filtro_fecha_anyo), Calendar.getInstance().get(Calendar.YEAR)));
					break;
				case "2anyo":
					dateText.setText(String.format(getString(R.string.info_filtro_fecha_anyo), Calendar.getInstance().get(Calendar.YEAR) - 1));
					break;
				case "especifica":
					dateText.setText(getString(R.string.label_filtro_personalizado));
					break;
				default:
					dateText.setText(getString(R.string.info_filtro_fecha_todos));
					break;
			}
		} else {
			dateText.setText(getString(R.string.info_filtro_fecha_todos));
		}
		// Get data
		if (tipo != null) {
			// Get start date from bundle
			long desde = this.filterBundle.getLong("FILTRAR_FECHA_DESDE", 0L);
			// A stored 0 means no date was set, and the calendar built above is kept. When a value
			// is stored, c ends up holding the start and d the end, matching the initial/final
			// order of startLoad.
			if (desde != 0L) {
				c = Calendar.getInstance();
				c.setTimeInMillis(desde);
			}
			// Get end date from bundle
			long hasta = this.filterBundle.getLong("FILTRAR_FECHA_HASTA", 0L);
			if (hasta != 0L) {
				d = Calendar.getInstance();
				d.setTimeInMillis(hasta);
			}
		}
		// The progress bar is hidden again by the observer when the query delivers.
		progressBar.setVisibility(View.VISIBLE);
		// startLoad replaces all three view model filter fields, dates and order, before querying.
		viewModel.startLoad(this, c, d, this.filterBundle.getString("FILTRAR_FECHA_ORDEN","DESC"));
	}

	/**
	 * Method to load movements according to filter.
	 *
	 * @param c Start date.
	 * @param d End date.
	 */
	private void loadMovements(Calendar c, Calendar d) {
		progressBar.setVisibility(View.VISIBLE);
		// updateDates keeps the order already held by the view model.
		viewModel.updateDates(this, c, d);
	}

	/**
	 * Method to set up views.
	 */
	private void setupViews() {
		// Get empty text
		emptyText = findViewById(R.id.tvPeriodoMovSinElementos);
		// Get progress bar
		progressBar = findViewById(R.id.pbPeriodoMovCargando);
		RecyclerView recyclerView = findViewById(R.id.lstPeriodoMov);
		// Get filter text
		dateText = findViewById(R.id.tvPeriodoMovFecha);
		// Change visibility
		progressBar.setVisibility(View.VISIBLE);

		// Explanatory text
		String tipo = filterBundle.getString("FILTRAR_FECHA_TIPO");
		if (tipo != null) {
			switch (tipo) {
				case "hoy":
					dateText.setText(getString(R.string.info_filtro_fecha_hoy));
					break;
				case "7dias":
					dateText.setText(getString(R.string.info_filtro_fecha_7dias));
					break;
				case "30dias":
					dateText.setText(getString(R.string.info_filtro_fecha_30dias));
					break;
				case "90dias":
					dateText.setText(getString(R.string.info_filtro_fecha_90dias));
					break;
				case "1anyo":
					dateText.setText(String.format(getString(R.string.info_filtro_fecha_anyo), Calendar.getInstance().get(Calendar.YEAR)));
					break;
				case "2anyo":
					dateText.setText(String.format(getString(R.string.info_filtro_fecha_anyo), Calendar.getInstance().get(Calendar.YEAR) - 1));
					break;
				case "especifica":
					dateText.setText(getString(R.string.label_filtro_personalizado));
					break;
				case "todos":
				default:
					dateText.setText(getString(R.string.info_filtro_fecha_todos));
					break;
			}
		} else {
			dateText.setText(getString(R.string.info_filtro_fecha_todos));
		}
		// Prepare recyclerview
		RecyclerView.LayoutManager recyclerViewLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
		recyclerView.setLayoutManager(recyclerViewLayoutManager);
		// The adapter starts empty. The observer below fills it when the first query delivers.
		adapter = new MovementPeriodDurationAdapter(this, new ArrayList<>());
		recyclerView.setAdapter(adapter);
		/*
		 * Get items for the first time.
		 */
		Calendar c = null;
		Calendar d = null;
		// Get the current filter type and dates
		tipo = filterBundle.getString("FILTRAR_FECHA_TIPO");
		if (tipo == null || !tipo.equals("especifica")) {
			// Build the dates according to the selected type
			BaseBundle filterBundle = DateUtils.buildDateRangeBundle(tipo);
			// Set selected dates in the filter bundle
			this.filterBundle.putLong("FILTRAR_FECHA_DESDE", filterBundle.getLong("FECHA_DESDE"));
			d = Calendar.getInstance();
			d.setTimeInMillis(filterBundle.getLong("FECHA_DESDE"));
			// Set selected dates in the filter bundle
			this.filterBundle.putLong("FILTRAR_FECHA_HASTA", filterBundle.getLong("FECHA_HASTA"));
			c = d;
			c.setTimeInMillis(filterBundle.getLong("FECHA_HASTA"));
		}
		// Get data
		if (tipo != null) {
			// Get start date from bundle
			long desde = this.filterBundle.getLong("FILTRAR_FECHA_DESDE", 0L);
			if (desde != 0L) {
				c = Calendar.getInstance();
				c.setTimeInMillis(desde);
			}
			// Get end date from bundle
			long hasta = this.filterBundle.getLong("FILTRAR_FECHA_HASTA", 0L);
			if (hasta != 0L) {
				d = Calendar.getInstance();
				d.setTimeInMillis(hasta);
			}
		}
		progressBar.setVisibility(View.VISIBLE);

		// Set view model
		viewModel = new ViewModelProvider(this).get(PeriodoMovimientosViewModel.class);

		viewModel.fetchMovements(this, c, d, this.filterBundle.getString("FILTRAR_FECHA_ORDEN","DESC"))
			.observe(this, new Observer<List<PeriodMovementRow>>() {
				@Override
				public void onChanged(List<PeriodMovementRow> items) {
					// Update the cached copy of the items in the adapter.
					adapter.setItems(items);
					adapter.notifyDataSetChanged();
					// The list delivered here must not be null, because isEmpty is called on it.
					if (!items.isEmpty()) {
						emptyText.setVisibility(View.GONE);
					} else {
						emptyText.setVisibility(View.VISIBLE);
					}
					// Every load trigger sets the progress bar visible, and every delivery hides
					// it again.
					progressBar.setVisibility(View.GONE);
				}
			});

		// Prepare menu
		setupFilterMenu();
	}

	/**
	 * Method to set the default dates to filters.
	 */
	private void setDefaultDates() {
		// Init start date
		final Calendar cA = Calendar.getInstance();
		// The start becomes January 1 at 00:00:00.000 of the current year, so the default range
		// covers the year so far.
		cA.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
		cA.set(Calendar.MONTH, Calendar.JANUARY);
		cA.set(Calendar.DAY_OF_MONTH, 1);
		cA.set(Calendar.HOUR_OF_DAY, 0);
		cA.set(Calendar.MINUTE, 0);
		cA.set(Calendar.SECOND, 0);
		cA.set(Calendar.MILLISECOND, 0);
		// Init end date
		final Calendar cB = Calendar.getInstance();
		// The end becomes today at 23:59:59.999, so all of today is included.
		cB.set(Calendar.HOUR_OF_DAY, 23);
		cB.set(Calendar.MINUTE, 59);
		cB.set(Calendar.SECOND, 59);
		cB.set(Calendar.MILLISECOND, 999);
		// Show dates
		showStartDate(cA);
		showEndDate(cB);
	}

	/**
	 * Method to close the activity.
	 */
	private void closeScreen() {
		// Leaving this screen always reports RESULT_CANCELED with an empty Intent.
		setResult(RESULT_CANCELED, new Intent());
		finish();
		// The transition is set right after finish so the closing animation replaces the default
		// one.
		overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
	}

	/**
	 * Method to apply the order to the movements.
	 *
	 * @param order The order.
	 */
	private void applyOrder(String order) {
		progressBar.setVisibility(View.VISIBLE);
		// Only the order changes. The dates set earlier are kept for the new query.
		viewModel.updateOrder(this, order);
	}

	/**
	 * Method to show dates of custom filter in drawer navigation.
	 */
	private void showCustomDates() {
		Menu menu = navigationView.getMenu();
		// The start and end rows become visible and clickable only for the custom filter.
		// hideCustomDates hides them again.
		MenuItem item1 = menu.findItem(R.id.menu_permov_filtro_fecha_especifica_desde).setVisible(true);
		MenuItem item2 = menu.findItem(R.id.menu_permov_filtro_fecha_especifica_hasta).setVisible(true);
		Calendar cA = Calendar.getInstance();
		Calendar cB = Calendar.getInstance();
		cA.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
		cA.set(Calendar.MONTH, Calendar.JANUARY);
		cA.set(Calendar.DAY_OF_MONTH, 1);
		cA.set(Calendar.HOUR_OF_DAY, 0);
		cA.set(Calendar.MINUTE, 0);
		cA.set(Calendar.SECOND, 0);
		cA.set(Calendar.MILLISECOND, 0);
		// Either branch leaves cA at the stored start date. The comparison only matches when the
		// stored value is exactly the default start of the current year.
		if (filterBundle.getLong("FILTRAR_FECHA_DESDE") == cA.getTimeInMillis()) {
			filterBundle.putLong("FILTRAR_FECHA_DESDE", cA.getTimeInMillis());
		} else {
			cA.setTimeInMillis(filterBundle.getLong("FILTRAR_FECHA_DESDE"));
		}
		cB.set(Calendar.HOUR_OF_DAY, 23);
		cB.set(Calendar.MINUTE, 59);
		cB.set(Calendar.SECOND, 59);
		cB.set(Calendar.MILLISECOND, 999);
		// cB is compared with the end of today. Any other stored end, such as one picked in the
		// dialog, replaces it.
		if (filterBundle.getLong("FILTRAR_FECHA_HASTA") == cB.getTimeInMillis()) {
			filterBundle.putLong("FILTRAR_FECHA_HASTA", cB.getTimeInMillis());
		} else {
			cB.setTimeInMillis(filterBundle.getLong("FILTRAR_FECHA_HASTA"));
		}
		showStartDate(cA);
		showEndDate(cB);
		loadMovements(cA, cB);
		// Listen for clicks on both date items
		item1.setOnMenuItemClickListener(this);
		item2.setOnMenuItemClickListener(this);
	}

	@Override
	public void onBackPressed() {
		if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
			drawerLayout.closeDrawers();
		} else {
			closeScreen();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// First of all set locale
		LocaleUtils.setLocale(this, AppSettings.getInstance(this).getLanguage());
		// Then get screen metrics
		if (ScreenTools.getScreenSizeClass(this)==21) {
			// Lock to portrait (with sensor) for this screen type
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		// The layout is inflated after the locale is applied, so its strings and later getString
		// calls use the chosen language.
		setContentView(R.layout.activity_movimientos_periodo);

		// The bundle must exist before setupViews, which reads it. Keys missing from a saved state
		// come back as 0 or null, and 0 dates are treated as unset when filtering.
		filterBundle = new Bundle();
		// Set filter data
		if (savedInstanceState != null) {
			// Get filter dates from state
			filterBundle.putLong("FILTRAR_FECHA_DESDE",
					savedInstanceState.getLong("FILTRAR_FECHA_DESDE", 0L));
			filterBundle.putLong("FILTRAR_FECHA_HASTA",
					savedInstanceState.getLong("FILTRAR_FECHA_HASTA", 0L));
			filterBundle.putString("FILTRAR_FECHA_TIPO",
					savedInstanceState.getString("FILTRAR_FECHA_TIPO", null));
			// A null order is stored when none was saved. Bundle.getString with a default returns
			// "DESC" for a null value as well as for a missing key, so later reads still get an
			// order.
			filterBundle.putString("FILTRAR_FECHA_ORDEN",
					savedInstanceState.getString("FILTRAR_FECHA_ORDEN", null));
		} else {
			// On a fresh start the 7-day range is computed at once, so the first query in
			// setupViews already has dates.
			filterBundle.putString("FILTRAR_FECHA_TIPO", "7dias");
			BaseBundle filterBundle = DateUtils.buildDateRangeBundle("7dias");
			this.filterBundle.putLong("FILTRAR_FECHA_DESDE", filterBundle.getLong("FECHA_DESDE"));
			this.filterBundle.putLong("FILTRAR_FECHA_HASTA", filterBundle.getLong("FECHA_HASTA"));
			this.filterBundle.putString("FILTRAR_FECHA_ORDEN", "DESC");
		}
		// setupViews needs filterBundle filled, and it installs the view model before the filter
		// menu uses it.
		setupViews();

		// Add a toolbar
		Toolbar mActionBarToolbar = findViewById(R.id.toolbar);
		// The toolbar becomes the action bar after setupViews. The options menu, and with it
		// changeDateItem, comes later.
		setSupportActionBar(mActionBarToolbar);

		// Configure the action bar
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_periodo_movimientos, menu);
		// This item is kept so setupFilterMenu can switch its icon between plain and selected.
		changeDateItem = menu.findItem(R.id.opc_periodo_movimientos_cambiar_fecha);
		String tipo = filterBundle.getString("FILTRAR_FECHA_TIPO", "7dias");
		if (changeDateItem != null) {
			if (tipo != null && tipo.equals("7dias")) {
				changeDateItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_action_filtrar));
			} else {
				changeDateItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_action_filtrar_selected));
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemClick(MenuItem menuItem) {
		int res_id = menuItem.getItemId();
		// Select start date
		if (res_id == R.id.menu_permov_filtro_fecha_especifica_desde) {
			final Calendar cA = Calendar.getInstance();
			// The picker opens on the stored start, or on the current time when nothing (0) is
			// stored.
			if (filterBundle != null && filterBundle.getLong("FILTRAR_FECHA_DESDE", 0L)!=0L) {
				cA.setTimeInMillis(filterBundle.getLong("FILTRAR_FECHA_DESDE", Calendar.getInstance().getTimeInMillis()));
			}
			// Create and show dialog
			DatePickerHelper dialog = new DatePickerHelper(null,
					cA,
					true,
					getString(R.string.boton_aceptar),
					getString(R.string.boton_cancelar),
					"dialog_fecha_desde");

			dialog.setListener(new DatePickerHelper.DatePickerListener() {
				@Override
				public void onDateSet(String tag, Calendar calendar) {
					// The start is moved to 00:00:00.000 of the picked day, and the end handler
					// moves it to 23:59:59.999. Picking the same day for both gives a span of
					// 86,399,999 ms, so the whole day is included.
					calendar.set(Calendar.HOUR_OF_DAY, 0);
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MILLISECOND, 0);
					showStartDate(calendar);
					// Apply the filter
					applyFilter();
				}

				@Override
				public void onCancel(String tag) {
					// No action
				}
			});

			dialog.getPicker()
					.show(getSupportFragmentManager(), "dialog_fecha_desde");
			return false;
		} else if (res_id == R.id.menu_permov_filtro_fecha_especifica_hasta) {
			final Calendar cB = Calendar.getInstance();
			// The picker opens on the stored end, or on the current time when nothing (0) is
			// stored.
			if (filterBundle != null && filterBundle.getLong("FILTRAR_FECHA_HASTA", 0L)!=0L) {
				cB.setTimeInMillis(filterBundle.getLong("FILTRAR_FECHA_HASTA", Calendar.getInstance().getTimeInMillis()));
			}
			// Create and show dialog
			DatePickerHelper dialog = new DatePickerHelper(null,
					cB,
					true,
					getString(R.string.boton_aceptar),
					getString(R.string.boton_cancelar),
					"dialog_fecha_hasta");

			dialog.setListener(new DatePickerHelper.DatePickerListener() {
				@Override
				public void onDateSet(String tag, Calendar calendar) {
					calendar.set(Calendar.HOUR_OF_DAY, 23);
					calendar.set(Calendar.MINUTE, 59);
					calendar.set(Calendar.SECOND, 59);
					calendar.set(Calendar.MILLISECOND, 999);
					showEndDate(calendar);
					// Apply the filter
					applyFilter();
				}

				@Override
				public void onCancel(String tag) {
					// No action
				}
			});

			dialog.getPicker()
					.show(getSupportFragmentManager(), "dialog_fecha_hasta");
		}

		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int res_id = item.getItemId();
		if (res_id == android.R.id.home) {
			closeScreen();
			return true;
		} else if (res_id == R.id.opc_periodo_movimientos_cambiar_fecha) {
			drawerLayout.openDrawer(GravityCompat.END);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save filter
		outState.putLong("FILTRAR_FECHA_DESDE", filterBundle.getLong("FILTRAR_FECHA_DESDE"));
		outState.putLong("FILTRAR_FECHA_HASTA", filterBundle.getLong("FILTRAR_FECHA_HASTA"));
		outState.putString("FILTRAR_FECHA_TIPO", filterBundle.getString("FILTRAR_FECHA_TIPO"));
		outState.putString("FILTRAR_FECHA_ORDEN", filterBundle.getString("FILTRAR_FECHA_ORDEN"));
	}

	@Override
	protected void onStop() {
		super.onStop();
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	}

	/**
	 * ViewModel to manage activity state.
	 */
	public static class PeriodoMovimientosViewModel extends ViewModel {

		/**
		 * The order of the list.
		 */
		private String order;

		/**
		 * Live object that stores movements to show in a recycler view.
		 */
		private MutableLiveData<List<PeriodMovementRow>> movements;

		/**
		 * Calendar object with the first date to filter.
		 */
		private Calendar fromDate;

		/**
		 * Calendar object with the last date to filter.
		 */
		private Calendar toDate;

		/**
		 * Single worker that runs the queries one after another.
		 */
		private final ExecutorService executor = Executors.newSingleThreadExecutor();

		/**
		 * Method to retrieve movements to display in view.
		 *
		 * @param context
		 * 		The context. Shared resources.
		 *
		 * @return A {@link LiveData} of a list with {@link PeriodMovementRow} objects filtered and ordered according to parameters.
		 */
		private LiveData<List<PeriodMovementRow>> fetchMovements(Context context, Calendar c, Calendar d, String order) {
			// The LiveData is created once per view model. Only that first call triggers a query,
			// and later calls return the existing holder.
			if (movements == null) {
				movements = new MutableLiveData<>();

				startLoad (context, c, d, order);
			}
			return movements;
		}

		/**
		 * Method to query movements in an asynchronous task. Query comes from {@link DatabaseFacade#getMovementsByPeriod(Calendar, Calendar, String)}.
		 *
		 * @param context
		 * 		The context. Shared resources.
		 */
		private void queryMovements(Context context) {
			// The database is opened and closed around each query, on the worker thread started by
			// loadAsync.
			DatabaseFacade databaseFacade = DatabaseFacade.getInstance(context);
			databaseFacade.open();
			movements.postValue(databaseFacade.getMovementsByPeriod(fromDate, toDate, order));
			databaseFacade.close();
		}

		/**
		 * Method to set filter and launch task to get data.
		 *
		 * @param context
		 * 		The context. Shared resources.
		 * @param c
		 * 		The initial date.
		 * @param d
		 * 		The final date.
		 * @param order
		 * 		The order for the data.
		 */
		private void startLoad(Context context, Calendar c, Calendar d, String order) {
			// Set filter
			setFilter (c, d, order);
			// Get register to show in a thread
			loadAsync(context);
		}

		/**
		 * Method to begin the process of get movements asynchronously using {@link #queryMovements(Context)}.
		 *
		 * @param context
		 * 		The context. Shared resources.
		 */
		private void loadAsync (Context context) {
			// Each call queues a query on one worker thread, so queries run in order. movements must
			// already exist, that is, fetchMovements must have run before any update call.
			executor.execute(() -> queryMovements(context));
		}

		@Override
		protected void onCleared() {
			super.onCleared();
			executor.shutdown();
		}

		/**
		 * Method to re-apply filters with new dates.
		 *
		 * @param context
		 * 		The context. Shared resources.
		 * @param c
		 * 		The initial date.
		 * @param d
		 * 		The end date.
		 */
		private void updateDates(Context context, Calendar c, Calendar d) {
			// Set filter data
			this.fromDate = c;
			// Only the dates change here. The order set earlier is kept.
			this.toDate = d;
			// Update in a thread
			loadAsync(context);
		}

		/**
		 * Method to set the filter for data.
		 *
		 * @param c
		 * 		The initial filter date.
		 * @param d
		 * 		The end filter date.
		 * @param order
		 * 		The order of the elements to show.
		 */
		private void setFilter(Calendar c, Calendar d, String order) {
			// Set filter data
			this.fromDate = c;
			// The Calendar references are stored, not copied. A caller must not change a Calendar
			// after passing it here. Null dates are passed on unchanged to getMovementsByPeriod.
			this.toDate = d;
			this.order = order;
		}

		/**
		 * Method to update time order of the list and launch task to display new order.
		 *
		 * @param context
		 * 		The context. Shared resources.
		 * @param order
		 * 		The new order to apply.
		 */
		public void updateOrder(Context context, String order) {
			// Set filter order
			this.order = order;
			// Update data in a thread
			loadAsync(context);
		}
	}

}
