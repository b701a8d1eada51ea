/*
 * Shows the detail of one service: the client's name, phone and address, the job text, the amount
 * and collected totals, a table of concept rows built from its tasks and materials, and the base
 * and tax lines when the report carries tax. onCreate takes the service number from saved state or
 * from the launching Intent, then calls bindServicio once. bindServicio opens the database, reads
 * everything, fills the views and closes the database at the end. The close icon, Back and Up all
 * finish with RESULT_CANCELED.
 */
package es.brasalor.mobile.features.work.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import es.brasalor.mobile.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import app.clients.ClientAddress;
import app.clients.Client;
import app.database.DatabaseFacade;
import app.jobs.JobLine;
import app.jobs.Order;
import app.jobs.ServiceReport;
import app.jobs.Service;
import app.jobs.ServiceMaterial;
import app.prefs.AppSettings;
import app.util.NumberFormatter;

public class ActServicioConceptos extends AppCompatActivity {
   /**
    * Service key passed to getLimit; it is 0 when the Intent lacks the extra, and it is saved so a
    * recreated activity shows the same service.
    */
   private int autonumServicio;
   private DatabaseFacade database;
   private AppSettings settings;

   /**
    * Fills the whole screen in one pass between open and close. Client data comes from the order
    * when there is one. Otherwise it comes from the report's client record and the address looked
    * up for it. With neither, the client views keep their layout state.
    */
   private void bindServicio() {
      this.database.open();
      Service service = this.database.getLimit(this.autonumServicio);
      ServiceReport recibo = service.loadParent(this.database);
      Order order = service.loadOrder(this.database);
      TextView tvOrdenClienteNombre = (TextView)this.findViewById(R.id.tvOrdenClienteNombre);
      TextView tvOrdenClienteTelefono = (TextView)this.findViewById(R.id.tvOrdenClienteTelefono);
      TextView tvOrdenClienteDireccion = (TextView)this.findViewById(R.id.tvOrdenClienteDireccion);
      Client cliente = recibo.getRecord(this.database);
      // The order's data takes priority over the client record, even when both exist.
      if (order != null) {
         // The local telefono is reused in turn for the name, phone and address text.
         String telefono = order.getClientName();
         if (telefono == null || telefono.isEmpty()) {
            telefono = this.getString(R.string.info_sin_nombre);
         }

         tvOrdenClienteNombre.setText(telefono);
         // The phone and address views become visible only when there is a value to show;
         // otherwise they keep the visibility set in the layout.
         if (order.getMobilePhone() != null && !order.getMobilePhone().isEmpty()) {
            tvOrdenClienteTelefono.setVisibility(View.VISIBLE);
            telefono = order.getMobilePhone();
            if (telefono != null && !telefono.isEmpty()) {
               telefono = order.getMobilePhone();
            } else {
               telefono = "-";
            }

            tvOrdenClienteTelefono.setText(telefono);
         }

         if (order.getAddress() != null && !order.getAddress().isEmpty()) {
            tvOrdenClienteDireccion.setVisibility(View.VISIBLE);
            telefono = order.getAddress();
            String provincia = order.getProvince();
            if (provincia != null && !provincia.isEmpty()) {
               // A street S with province P is shown as "S (P)"; with no province, the address is
               // shown alone.
               telefono = order.getAddress() + " (" + order.getProvince() + ")";
            }

            tvOrdenClienteDireccion.setText(telefono);
         }
      } else if (cliente != null) {
         // A variant id of 0 is passed to the lookup as -1; any other variant id is passed as is.
         ClientAddress ds = this.database.findSession(this, cliente.getClientId(), service.getVariantId() == 0 ? -1 : service.getVariantId());
         String telefono;
         if (cliente.getName() != null && !cliente.getName().isEmpty()) {
            telefono = cliente.getName();
         } else {
            telefono = this.getString(R.string.info_sin_nombre);
         }

         tvOrdenClienteNombre.setText(telefono);
         if (cliente.getPhone() != null && !cliente.getPhone().isEmpty()) {
            tvOrdenClienteTelefono.setVisibility(View.VISIBLE);
            telefono = cliente.getPhone();
            if (telefono != null && !telefono.isEmpty()) {
               telefono = cliente.getPhone();
            } else {
               telefono = "-";
            }

            tvOrdenClienteTelefono.setText(telefono);
         }

         if (ds != null && ds.getStreet() != null && !ds.getStreet().isEmpty()) {
            tvOrdenClienteDireccion.setVisibility(View.VISIBLE);
            telefono = ds.getStreet();
            if (telefono == null || telefono.isEmpty()) {
               telefono = "-";
            }

            String poblacion = ds.getCity();
            if (poblacion != null && !poblacion.isEmpty()) {
               // The city is appended in parentheses, in the same way as the province in the order
               // branch.
               telefono = telefono + " (" + ds.getCity() + ")";
            }

            tvOrdenClienteDireccion.setText(telefono);
         }
      }

      TableLayout tblConceptosResumenServ = (TableLayout)this.findViewById(R.id.tblConceptosResumenServ);
      TextView tvServResumenTrabajo = (TextView)this.findViewById(R.id.tvServResumenTrabajo);
      TextView tvServResumenImporte = (TextView)this.findViewById(R.id.tvServResumenImporte);
      TextView tvServResumenCobrado = (TextView)this.findViewById(R.id.tvServResumenCobrado);
      ImageView btServResumenClose = (ImageView)this.findViewById(R.id.ivResumenServClose);
      btServResumenClose.setOnClickListener(
         new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               ActServicioConceptos.this.finishWithResult(RESULT_CANCELED);
            }
         }
      );
      tvServResumenTrabajo.setText(service.joinTaskNotes(this.database));
      tvServResumenImporte.setText(
         String.format(
            this.getString(R.string.format_importe_euros_sep), NumberFormatter.formatDoubleDecimal(recibo.getFinalTotal(), this.settings.getCompanyPriceDecimals(), false)
         )
      );
      tvServResumenCobrado.setText(
         String.format(
            this.getString(R.string.format_importe_euros_sep), NumberFormatter.formatDoubleDecimal(recibo.getFixedAmount(), this.settings.getCompanyPriceDecimals(), false)
         )
      );
      // Cleared first so the concept rows are not appended to rows already in the table.
      tblConceptosResumenServ.removeAllViews();
      List<JobLine> tareaArrayList = service.listTasks(this.database, null, null);
      List<ServiceMaterial> materialArrayList = service.listLines(this.database, false);
      ArrayList<ActServicioConceptos.ConceptoRow> conceptoRows = new ArrayList<>();

      // Task rows come before material rows. Tasks with a total of 0 or less are skipped, while
      // every material line is listed.
      for(JobLine servTarea : tareaArrayList) {
         if (servTarea.getTotal() > BigDecimal.ZERO.doubleValue()) {
            // Quantities use the company's quantity decimal count, and amounts use the price
            // decimal count.
            String cantidad = String.valueOf(
               NumberFormatter.formatFloatDecimal(servTarea.getQuantity(), this.settings.getCompanyQuantityDecimals(), true)
            );
            String descr;
            // A null note falls back to the label_mano_obra string; an empty note is shown as it
            // is.
            if (servTarea.getNote() != null) {
               descr = servTarea.getNote();
            } else {
               descr = this.getString(R.string.label_mano_obra);
            }

            String importe = NumberFormatter.formatDoubleDecimal(servTarea.getTotal(), this.settings.getCompanyPriceDecimals(), false);
            conceptoRows.add(new ActServicioConceptos.ConceptoRow(cantidad, descr, importe));
         }
      }

      for(ServiceMaterial servLinea : materialArrayList) {
         String cantidad = String.valueOf(
            NumberFormatter.formatFloatDecimal(servLinea.getThirdTerm(), this.settings.getCompanyQuantityDecimals(), true)
         );
         String descr = servLinea.getGradeCode();
         String importe = NumberFormatter.formatDoubleDecimal(servLinea.getAverage(), this.settings.getCompanyPriceDecimals(), false);
         conceptoRows.add(new ActServicioConceptos.ConceptoRow(cantidad, descr, importe));
      }

      // Each row is inflated with the table as parent but not attached, which gives it the table's
      // layout params; it is then added explicitly.
      for(ActServicioConceptos.ConceptoRow filaConcepto : conceptoRows) {
         TableRow tablerow = (TableRow)this.getLayoutInflater().inflate(R.layout.tablerow_concepto_resumen_servicio, tblConceptosResumenServ, false);
         TextView tvConceptoServCantidad = (TextView)tablerow.findViewById(R.id.tvConceptoServCantidad);
         TextView tvConceptoServDescripcion = (TextView)tablerow.findViewById(R.id.tvConceptoServDescripcion);
         TextView tvConceptoServImporte = (TextView)tablerow.findViewById(R.id.tvConceptoServImporte);
         tvConceptoServCantidad.setText(filaConcepto.getCantidad());
         tvConceptoServDescripcion.setText(filaConcepto.getDescripcion());
         tvConceptoServImporte.setText(filaConcepto.getImporte());
         tblConceptosResumenServ.addView(tablerow);
      }

      TextView tvServResumenIva = (TextView)this.findViewById(R.id.tvServResumenIva);
      View lytServResumenBaseImponible = this.findViewById(R.id.lytServResumenBaseImponible);
      View lytServResumenIva = this.findViewById(R.id.lytServResumenIva);
      TextView tvServResumenBaseImponible = (TextView)this.findViewById(R.id.tvServResumenBaseImponible);
      // The base and tax use the report's own decimal count, not the company price setting used
      // for the other amounts.
      int decimalesFactura = recibo.getDecimals(this.database);
      // With no positive tax amount, both the base and the tax rows are hidden. For example, tax
      // 0.00 hides them, while tax 2.10 shows the net total and 2.10.
      if (recibo.getIvaAmount() > BigDecimal.ZERO.doubleValue()) {
         tvServResumenBaseImponible.setText(
            String.format(
               this.getString(R.string.format_importe_euros_sep),
               NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(recibo.getNetTotal()), decimalesFactura, false)
            )
         );
         tvServResumenIva.setText(
            String.format(
               this.getString(R.string.format_importe_euros_sep),
               NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(recibo.getIvaAmount()), decimalesFactura, false)
            )
         );
      } else {
         lytServResumenIva.setVisibility(View.GONE);
         lytServResumenBaseImponible.setVisibility(View.GONE);
      }

      this.database.close();
   }

   private void finishWithResult(int resultCode) {
      this.setResult(resultCode, new Intent());
      this.finish();
      // The push-down animations replace the default exit transition, mirroring the push-up used
      // when this screen was opened.
      this.overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
   }

   @Override
   public void onBackPressed() {
      this.finishWithResult(RESULT_CANCELED);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.requestWindowFeature(1);
      this.setContentView(R.layout.dialog_conceptos_resumen);
      this.database = DatabaseFacade.getInstance(this);
      this.settings = AppSettings.getInstance(this);
      // Saved state is checked before the Intent, so a recreated activity keeps the same service.
      if (savedInstanceState != null) {
         this.autonumServicio = savedInstanceState.getInt("save_autonum_servicio");
      } else {
         Intent intent = this.getIntent();
         if (intent != null) {
            this.autonumServicio = intent.getIntExtra("extra_autonum_servicio", 0);
         }
      }

      this.bindServicio();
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
      outState.putInt("save_autonum_servicio", this.autonumServicio);
   }

   /**
    * Holds the three preformatted strings of one table row: quantity, description and amount.
    */
   static class ConceptoRow {
      private final String cantidad;
      private final String descripcion;
      private final String importe;

      public ConceptoRow(String cantidad, String descripcion, String importe) {
         this.cantidad = cantidad;
         this.descripcion = descripcion;
         this.importe = importe;
      }

      public String getCantidad() {
         return this.cantidad;
      }

      public String getDescripcion() {
         return this.descripcion;
      }

      public String getImporte() {
         return this.importe;
      }
   }
}
