/*
 * Binds sales documents into list rows for a statistics screen, showing each document's number,
 * client, brand, date and one amount whose meaning depends on the filter string given at
 * construction. Each bind opens the shared database facade just long enough to look up the
 * document's client. setItems swaps the backing list without notifying RecyclerView, so the caller
 * must trigger the refresh.
 */
package app.sales.stats;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import es.brasalor.mobile.R;

import java.util.List;

import app.document.Document;
import app.util.DateUtils;
import app.util.NumberFormatter;
import app.database.DatabaseFacade;
import app.log.LogReporter;
import app.clients.Client;

public class EstadisticaVentaAdapter extends RecyclerView.Adapter<EstadisticaVentaAdapter.VentaViewHolder> {

  private       List<Document> items;
  /**
   * Filter key read on every bind. The recognised values are facturado, cobrado, cobrado_credito
   * and pendiente; any other value leaves the amount field unwritten.
   */
  private final String                tipoFiltro;
  private final Context               context;
  private final DatabaseFacade dbManager;

  public EstadisticaVentaAdapter(Context context, List<Document> items, String filtro) {
    this.context = context;
    this.items = items;
    this.dbManager = DatabaseFacade.getInstance(context);
    this.tipoFiltro = filtro;
  }

  @NonNull
  @Override
  public VentaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(context).inflate(R.layout.listitem_estadisticas_venta,
        parent, false);
    return new VentaViewHolder(view);
  }

  @Override
  public void onBindViewHolder(@NonNull VentaViewHolder holder, int position) {
    try {
      final Document documento = this.items.get(position);
      if (documento != null) {
        String vClientName;
        String vBrand;
        // The facade is opened only for the client lookup and closed right after, so every bound
        // row costs one open and close cycle.
        dbManager.open();
        Client dr = documento.getStoredDocument(this.dbManager);
        dbManager.close();
        if (dr != null) {
          vClientName = dr.getClientName();
          vBrand = dr.getBrand();
        } else {
          vClientName = "";
          vBrand = "";
        }
        String idDocumento;
        // A non-empty custom number takes priority; a null or empty one falls back to the
        // formatted code.
        if (documento.getCustomNumber() != null && !documento.getCustomNumber().isEmpty()) {
          idDocumento = documento.getCustomNumber();
        } else {
          idDocumento = documento.getFormattedCode();
        }
        holder.idDocumento.setText(idDocumento);
        if (vClientName != null && !vClientName.isEmpty()) {
          holder.nombreCliente.setText(vClientName);
        } else {
          holder.nombreCliente.setText(context.getString(R.string.info_sin_nombre));
        }
        if (vBrand != null && !vBrand.isEmpty()) {
          holder.marca.setText(vBrand);
        } else {
          holder.marca.setText(context.getString(R.string.info_sin_marca));
        }
        holder.fecha.setText(DateUtils.formatNumericDate(documento.getDate(), false,
            true, true));
        // Maps the filter string to a numeric case. An unknown filter keeps -1, which no branch of
        // the next switch matches, so the amount view keeps whatever text it already had.
        int tipoDocumento = -1; // facturado=0; cobrado=1; cobrado diferido=2; pendiente cobro=3
        switch (this.tipoFiltro) {
          case "facturado":
            tipoDocumento = 0;
            break;
          case "cobrado":
            tipoDocumento = 1;
            break;
          case "cobrado_credito":
            tipoDocumento = 2;
            break;
          case "pendiente":
            tipoDocumento = 3;
            break;
        }
        switch (tipoDocumento) {
          case 0:
            holder.importe.setText(String.format(context.getString(R.string.tvDocumentoImporteValor),
                NumberFormatter.formatDoubleDecimal(documento.getTotalAmount(), 2, true)));
            break;
          case 1:
          // Both paid filters, cash and deferred, show the amount paid rather than the total.
          case 2:
            holder.importe.setText(String.format(context.getString(R.string.tvDocumentoImporteValor),
                NumberFormatter.formatDoubleDecimal(documento.getPaymentAmount(), 2, true)));
            break;
          // Example: a total of 120.50 with 20.50 paid shows 100.00; a payment above the total
          // gives a negative figure.
          case 3:
            // Pendiente = Total - Pagado
            double vdPendiente = documento.getTotalAmount() - documento.getPaymentAmount();
            holder.importe.setText(String.format(context.getString(R.string.tvDocumentoImporteValor),
                NumberFormatter.formatDoubleDecimal(vdPendiente, 2, true)));
            break;
        }
      }
    } catch (IndexOutOfBoundsException e) {
      // Only an out-of-range position is caught. It is printed, sent to Crashlytics and written to
      // the app log, and the row is left as it was.
      e.printStackTrace();
      LogReporter.recordCrashlyticsException(e);
      LogReporter.writeLogEntry(this.context, "AdapEstadisticaVenta", "ERROR",
          "Error en adaptador de ESTADISTICAS VENTA: " + e.getMessage());
    }
  }

  @Override
  public int getItemCount() {
    return this.items.size();
  }

  /**
   * Does not notify the adapter, so the caller must signal the change for the rows to be rebound
   * against the new list.
   */
  public void setItems(List<Document> items) {
    this.items = items;
  }

  /**
   * Caches the five TextViews of one row layout so that binding does not repeat findViewById.
   */
  static class VentaViewHolder extends RecyclerView.ViewHolder {

    final TextView idDocumento;
    final TextView fecha;
    final TextView importe;
    final TextView nombreCliente;
    final TextView marca;

    VentaViewHolder(View view) {
      super(view);
      this.idDocumento = view.findViewById(R.id.tvIdDocumento);
      this.fecha = view.findViewById(R.id.tvFechaDocumento);
      this.importe = view.findViewById(R.id.tvImporte);
      this.nombreCliente = view.findViewById(R.id.tvNombreCliente);
      this.marca = view.findViewById(R.id.tvEstadisticaVentaMarca);
    }
  }
}
