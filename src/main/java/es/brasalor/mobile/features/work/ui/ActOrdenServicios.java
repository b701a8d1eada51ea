/*
 * Shows the services that fall in a from–to date range, with totals of the amount and the
 * collected sum taken from their reports, and lets the user change either bound with a date
 * picker. The range lives in the filters bundle. onCreate fills it from saved state or from the
 * "hoy" range helper, and onSaveInstanceState writes it back under separate keys. initViews wires
 * the pickers and the list, then loadServicios observes the nested view model's LiveData. Picking
 * a date or returning from the detail screen queues a load on the view model's single background
 * thread, and each list it posts redraws the rows and totals and hides the spinner.
 */
package es.brasalor.mobile.features.work.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.database.DatabaseFacade;
import app.dialog.DatePickerHelper;
import app.jobs.ServiceReport;
import app.jobs.Service;
import app.log.LogReporter;
import app.prefs.AppSettings;
import app.util.DateUtils;
import app.util.LocaleUtils;
import app.util.NumberFormatter;
import app.util.ScreenTools;

import es.brasalor.mobile.R;

public class ActOrdenServicios extends AppCompatActivity {

   private DatabaseFacade database;
   private AppSettings settings;
   /**
    * Holds the current bounds as millisecond longs under FILTRAR_FECHA_DESDE and
    * FILTRAR_FECHA_HASTA. loadServicios reads it for the first query, and onSaveInstanceState
    * copies it out.
    */
   private Bundle filters;
   /**
    * Assigned only in loadServicios, so updateFechaDesde, updateFechaHasta and refreshServicios
    * all depend on loadServicios having run first.
    */
   private OrdenServiciosViewModel viewModel;
   private TextView emptyText;
   private TextView fechaDesdeText;
   private TextView fechaHastaText;
   private ProgressBar progressBar;
   /**
    * Created empty in initViews; each list the observer receives replaces its items.
    */
   private ServiceSummaryAdapter adapter;

   /**
    * Shows the spinner before reloading; the observer in loadServicios hides it
    * again when the new list arrives.
    */
   private void updateFechaDesde(Calendar value) {
      this.progressBar.setVisibility(View.VISIBLE);
      this.viewModel.setFechaDesde(this, value);
   }

   /**
    * Same steps as updateFechaDesde, applied to the upper bound.
    */
   private void updateFechaHasta(Calendar value) {
      this.progressBar.setVisibility(View.VISIBLE);
      this.viewModel.setFechaHasta(this, value);
   }

   private void setupToolbar() {
      Toolbar toolbar = (Toolbar)this.findViewById(R.id.toolbar);
      this.setSupportActionBar(toolbar);
      ActionBar actionBar = this.getSupportActionBar();
      if (actionBar != null) {
         actionBar.setDisplayHomeAsUpEnabled(true);
         actionBar.setTitle(this.getString(R.string.title_activity_act_resumen_servicios));
      }

   }

   /**
    * Reads the bounds from filters, so onCreate must fill the bundle before this runs; a missing
    * key would give 0, the epoch.
    */
   private void initViews() {
      Calendar dateFrom = Calendar.getInstance();
      dateFrom.setTimeInMillis(this.filters.getLong("FILTRAR_FECHA_DESDE", 0L));
      Calendar dateTo = Calendar.getInstance();
      dateTo.setTimeInMillis(this.filters.getLong("FILTRAR_FECHA_HASTA", 0L));
      this.progressBar = (ProgressBar)this.findViewById(R.id.pbServicios);
      this.emptyText = (TextView)this.findViewById(R.id.tvSinElementos);
      this.fechaDesdeText = (TextView)this.findViewById(R.id.tvFechaDe);
      this.fechaHastaText = (TextView)this.findViewById(R.id.tvFechaHasta);
      View lytFechaDesde = this.findViewById(R.id.lytFiltroFechaDesde);
      View lytFechaHasta = this.findViewById(R.id.lytFiltroFechaHasta);
      this.fechaDesdeText.setText(DateUtils.formatNumericDate(dateFrom, false, true, true));
      this.fechaHastaText.setText(DateUtils.formatNumericDate(dateTo, false, true, true));
      lytFechaDesde.setOnClickListener(
         new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               Calendar specdate = Calendar.getInstance();
               // The picker opens on the stored lower bound, or on the current time when the key
               // is absent.
               specdate.setTimeInMillis(ActOrdenServicios.this.filters.getLong("FILTRAR_FECHA_DESDE", Calendar.getInstance().getTimeInMillis()));
               DatePickerHelper di = new DatePickerHelper("Seleccionar fecha", specdate, true, ActOrdenServicios.this.getString(R.string.boton_aceptar), ActOrdenServicios.this.getString(R.string.boton_cancelar), "dialog_seleccionar_fecha_desde");
               di.setListener(
                  new DatePickerHelper.DatePickerListener() {
                     @Override
                     public void onDateSet(String tag, Calendar spdate) {
                        // Start of the selected day
                        spdate.set(Calendar.HOUR_OF_DAY, 0);
                        spdate.set(Calendar.MINUTE, 0);
                        spdate.set(Calendar.SECOND, 0);
                        spdate.set(Calendar.MILLISECOND, 0);
                        // The filter is written before the reload, so a state save taken afterwards
                        // keeps the new bound.
                        ActOrdenServicios.this.filters.putLong("FILTRAR_FECHA_DESDE", spdate.getTimeInMillis());
                        ActOrdenServicios.this.fechaDesdeText.setText(DateUtils.formatNumericDate(spdate, false, true, true));
                        ActOrdenServicios.this.updateFechaDesde(spdate);
                     }

                     @Override
                     public void onCancel(String tag) {
                     }
                  }
                  );
               // The same tag is given to the helper and to show, and the listener receives it in
               // onDateSet and onCancel.
               di.getPicker().show(ActOrdenServicios.this.getSupportFragmentManager(), "dialog_seleccionar_fecha_desde");
            }
         }
         );
      lytFechaHasta.setOnClickListener(
         new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               Calendar specdate = Calendar.getInstance();
               specdate.setTimeInMillis(ActOrdenServicios.this.filters.getLong("FILTRAR_FECHA_HASTA", Calendar.getInstance().getTimeInMillis()));
               DatePickerHelper di = new DatePickerHelper("Seleccionar fecha", specdate, true, ActOrdenServicios.this.getString(R.string.boton_aceptar), ActOrdenServicios.this.getString(R.string.boton_cancelar), "dialog_seleccionar_fecha_hasta");
               di.setListener(
                  new DatePickerHelper.DatePickerListener() {
                     @Override
                     public void onDateSet(String tag, Calendar spdate) {
                        // End of the selected day
                        spdate.set(Calendar.HOUR_OF_DAY, 23);
                        spdate.set(Calendar.MINUTE, 59);
                        spdate.set(Calendar.SECOND, 59);
                        spdate.set(Calendar.MILLISECOND, 0);
                        ActOrdenServicios.this.filters.putLong("FILTRAR_FECHA_HASTA", spdate.getTimeInMillis());
                        ActOrdenServicios.this.fechaHastaText.setText(DateUtils.formatNumericDate(spdate, false, true, true));
                        ActOrdenServicios.this.updateFechaHasta(spdate);
                     }

                     @Override
                     public void onCancel(String tag) {
                     }
                  }
                  );
               di.getPicker().show(ActOrdenServicios.this.getSupportFragmentManager(), "dialog_seleccionar_fecha_hasta");
            }
         }
         );
      RecyclerView rvServicios = (RecyclerView)this.findViewById(R.id.rvResumenServicios);
      // One span, vertical, not reversed, which makes a plain single-column list.
      rvServicios.setLayoutManager(new GridLayoutManager(this, 1, RecyclerView.VERTICAL, false));
      rvServicios.addItemDecoration(new DividerItemDecoration(rvServicios.getContext(), DividerItemDecoration.VERTICAL));
      rvServicios.setAdapter(this.adapter = new ServiceSummaryAdapter(this, new ArrayList<Service>()));
      // Registered during initViews, which runs inside onCreate, because result launchers must be
      // registered before the activity is started. Whatever result the detail screen returns, the
      // list is reloaded.
      final ActivityResultLauncher<Intent> launcher = this.registerForActivityResult(
         new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
               ActOrdenServicios.this.refreshServicios();
            }
         }
         );
      this.adapter.setOnItemClickListener(
         new ServiceSummaryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
               // When the adapter gives no service for the position, a generic error toast
               // replaces the navigation.
               Service service = ActOrdenServicios.this.adapter.getItem(position);
               if (service != null) {
                  Intent intent = new Intent(ActOrdenServicios.this, ActServicioConceptos.class);
                  // ActServicioConceptos reads this key in onCreate to choose which service to
                  // show.
                  intent.putExtra("extra_autonum_servicio", service.getAutonum());
                  launcher.launch(intent);
                  // The push-up animation replaces the default enter transition for the detail
                  // screen.
                  ActOrdenServicios.this.overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
               } else {
                  Toast.makeText(ActOrdenServicios.this, ActOrdenServicios.this.getString(R.string.info_error_generico), Toast.LENGTH_SHORT).show();
               }

            }
         }
         );
      // The toolbar and the first load come only after every view field is assigned, because the
      // observer uses progressBar, emptyText and adapter.
      this.setupToolbar();
      this.loadServicios();
   }

   /**
    * Shows the spinner, gets the activity-scoped view model and observes its list. On a fresh view
    * model, getServicios stores the range from filters and queues the first load. After a
    * rotation, the existing LiveData is returned without a new load, and the new observer receives
    * the last posted list at once.
    */
   private void loadServicios() {
      this.progressBar.setVisibility(View.VISIBLE);
      this.emptyText.setVisibility(View.GONE);
      long miliseconds = this.filters.getLong("FILTRAR_FECHA_DESDE");
      Calendar dateFrom = Calendar.getInstance();
      dateFrom.setTimeInMillis(miliseconds);
      miliseconds = this.filters.getLong("FILTRAR_FECHA_HASTA");
      Calendar dateTo = Calendar.getInstance();
      dateTo.setTimeInMillis(miliseconds);
      OrdenServiciosViewModel ordenVM = new ViewModelProvider(this).get(OrdenServiciosViewModel.class);
      this.viewModel = ordenVM;
      // The observer is tied to this activity's lifecycle, so it is removed when the activity is
      // destroyed. Lists posted while the activity is stopped are delivered when it starts again.
      this.viewModel.getServicios(this, dateFrom, dateTo).observe(this, new Observer<List<Service>>() {
         @Override
         public void onChanged(List<Service> servicios) {
            ActOrdenServicios.this.adapter.setItems(servicios);
            ActOrdenServicios.this.adapter.notifyDataSetChanged();
            // An empty list shows the no-items text. A non-empty one hides it again, so the text
            // does not stay visible after a wider range is picked.
            if (servicios.size() == 0) {
               ActOrdenServicios.this.emptyText.setVisibility(View.VISIBLE);
            } else {
               ActOrdenServicios.this.emptyText.setVisibility(View.GONE);
            }

            TextView tvServResumenImporteTotal = (TextView)ActOrdenServicios.this.findViewById(R.id.tvServResumenImporteTotal);
            TextView tvServResumenCobradoTotal = (TextView)ActOrdenServicios.this.findViewById(R.id.tvServResumenCobradoTotal);
            // The loop below runs on the main thread, as LiveData observers do, loading each
            // service's report through this facade.
            ActOrdenServicios.this.database.open();
            double importeTotal = 0.0D;
            double cobradoTotal = 0.0D;

            for(Service servicio : servicios) {
               ServiceReport recibo = servicio.loadParent(ActOrdenServicios.this.database);
               // Services without a report add nothing. For example, reports of 12.50 and 7.50
               // plus one service with no report give an amount total of 20.0 before formatting.
               if (recibo != null) {
                  importeTotal += recibo.getFinalTotal();
                  cobradoTotal += recibo.getFixedAmount();
               }
            }

            // Both totals use the company's price decimal count and the same currency format
            // string.
            tvServResumenImporteTotal.setText(
               String.format(
                  ActOrdenServicios.this.getString(R.string.format_importe_euros_sep),
                  NumberFormatter.formatDoubleDecimal(importeTotal, ActOrdenServicios.this.settings.getCompanyPriceDecimals(), false)
               )
            );
            tvServResumenCobradoTotal.setText(
               String.format(
                  ActOrdenServicios.this.getString(R.string.format_importe_euros_sep),
                  NumberFormatter.formatDoubleDecimal(cobradoTotal, ActOrdenServicios.this.settings.getCompanyPriceDecimals(), false)
               )
            );
            // The spinner is hidden only here, so it stays visible from a date pick or refresh
            // until a posted list arrives.
            ActOrdenServicios.this.progressBar.setVisibility(View.GONE);
         }
      });
   }

   /**
    * Sets an empty result Intent, then finishes. The slide animation set right after the finish
    * replaces the default exit transition.
    */
   private void finishWithResult(int resultCode) {
      this.setResult(resultCode, new Intent());
      this.finish();
      this.overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
   }

   @Override
   public void onBackPressed() {
      // Back and the toolbar Up button both end here, returning RESULT_CANCELED.
      this.finishWithResult(RESULT_CANCELED);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.database = DatabaseFacade.getInstance(this.getApplicationContext());
      this.settings = AppSettings.getInstance(this.getApplicationContext());
      LocaleUtils.applyLocale(this, this.settings);
      // Locks to sensor portrait only for this screen size class.
      if (ScreenTools.getScreenSizeClass(this) == 21) {
         this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
      }

      this.setContentView(R.layout.activity_resumen_servicios);
      LogReporter.logInfo("ActOrdenServicios", "onCreate");
      // A saved state restores the bounds the user picked. Otherwise the range comes from the
      // "hoy" preset of the date helper.
      this.filters = new Bundle();
      if (savedInstanceState != null) {
         // Saved state uses the SAVE_ keys, distinct from the working bundle's keys; a missing key
         // restores 0.
         this.filters.putLong("FILTRAR_FECHA_DESDE", savedInstanceState.getLong("SAVE_FECHA_DESDE", 0L));
         this.filters.putLong("FILTRAR_FECHA_HASTA", savedInstanceState.getLong("SAVE_FECHA_HASTA", 0L));
      } else {
         BaseBundle ranges = DateUtils.buildDateRangeBundle("hoy");
         this.filters.putLong("FILTRAR_FECHA_DESDE", ranges.getLong("FECHA_DESDE"));
         this.filters.putLong("FILTRAR_FECHA_HASTA", ranges.getLong("FECHA_HASTA"));
      }

      this.initViews();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      int id = item.getItemId();
      if (id == android.R.id.home) {
         this.onBackPressed();
         return true;
      } else {
         return super.onOptionsItemSelected(item);
      }
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (this.filters != null) {
         // Reads the working bundle, which each date pick updates, so the saved bounds are the
         // latest picked.
         outState.putLong("SAVE_FECHA_DESDE", this.filters.getLong("FILTRAR_FECHA_DESDE"));
         outState.putLong("SAVE_FECHA_HASTA", this.filters.getLong("FILTRAR_FECHA_HASTA"));
      }

   }

   /**
    * Queues a reload with the bounds the view model already holds; the activity result callback
    * calls this.
    */
   void refreshServicios() {
      this.progressBar.setVisibility(View.VISIBLE);
      this.viewModel.startLoad(this);
   }

   /**
    * Keeps the list and the range across configuration changes. Loads run one at a time, in order,
    * on a single background thread and read fechaDesde and fechaHasta when each load runs.
    */
   public static class OrdenServiciosViewModel
      extends ViewModel {
      /**
       * Created on the first getServicios call, which must come before any load, since
       * loadFromDatabase posts into it.
       */
      private MutableLiveData<List<Service>> servicios;
      /**
       * With one thread, queued loads run and post in submission order, so the last list posted
       * comes from the last load queued.
       */
      private final ExecutorService loadExecutor = Executors.newSingleThreadExecutor();
      private Calendar fechaDesde;
      private Calendar fechaHasta;

      /**
       * The bounds are read when the task runs, not when it is queued, so two quick date changes
       * give two loads that may both use the newer bounds.
       */
      private void startLoad(Context context) {
         this.loadExecutor.execute(() -> this.loadFromDatabase(context));
      }

      @Override
      protected void onCleared() {
         // shutdown lets already queued loads finish but rejects new ones once the view model is
         // discarded.
         this.loadExecutor.shutdown();
         super.onCleared();
      }

      /**
       * The dates are used only on the first call. Later calls, such as after a rotation, return
       * the existing LiveData and ignore the dates passed.
       */
      private LiveData<List<Service>> getServicios(Context context, Calendar date, Calendar dateTo) {
         if (this.servicios == null) {
            this.servicios = new MutableLiveData<>();
            this.initWithRange(context, date, dateTo);
         }

         return this.servicios;
      }

      /**
       * Runs on the executor thread, so the result goes out with postValue, which hands it to the
       * main thread, rather than setValue. The query passes both bounds plus two fixed string
       * arguments.
       */
      private void loadFromDatabase(Context context) {
         DatabaseFacade database = DatabaseFacade.getInstance(context);
         database.open();
         List<Service> services = database.queryServices(this.fechaDesde, this.fechaHasta, "cerrado", "con");
         this.servicios.postValue(services);
         database.close();
      }

      private void initWithRange(Context context, Calendar date, Calendar dateTo) {
         this.setRange(date, dateTo);
         this.startLoad(context);
      }

      private void setRange(Calendar date, Calendar dateTo) {
         this.fechaDesde = date;
         this.fechaHasta = dateTo;
      }

      /**
       * Replaces only the lower bound and queues a reload; the upper bound keeps its value.
       */
      public void setFechaDesde(Context context, Calendar value) {
         this.fechaDesde = value;
         this.startLoad(context);
      }

      public void setFechaHasta(Context context, Calendar value) {
         this.fechaHasta = value;
         this.startLoad(context);
      }
   }
}
