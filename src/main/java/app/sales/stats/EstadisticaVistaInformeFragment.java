/*
 * Renders a printable sales report for the configured sales representative over a range of days.
 * It shows a header with company, representative and dates, then a table of sold articles grouped
 * under price-list rows, or a no-information message when there are no lines. onAttach requires
 * the host to be a FragmentInteractionListener, and onCreate obtains the database facade and
 * settings. onCreateView binds the views, snaps the range to whole days and builds the report, and
 * each build tells the host through a tagged bundle whether printing should be offered.
 * setDateRange rebuilds the report for a new range and needs the views from onCreateView to exist.
 */
package app.sales.stats;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.document.model.PriceList;
import app.document.model.Article;
import app.document.model.SalesRep;
import app.prefs.AppSettings;
import app.util.DateUtils;
import app.util.NumberFormatter;
import app.database.DatabaseFacade;
import es.brasalor.mobile.R;
import app.listener.FragmentInteractionListener;
import sales.LineaVenta;

import java.util.Calendar;
import java.util.List;

public class EstadisticaVistaInformeFragment extends Fragment {

  private FragmentInteractionListener listener;
  private DatabaseFacade               database;
  private AppSettings sesion;

  private TextView     headerEmpresa;
  private TextView     headerRepresentante;
  private TextView     headerIntervalo;
  private TextView     textoImpreso;
  private TextView     textoSinInfo;
  private TableLayout  tablaLineas;
  private LinearLayout contenedorInforme;

  /**
   * Inclusive bounds of the report, read by loadReport both for the header text and for the
   * history query.
   */
  private Calendar fechaDesde;
  private Calendar fechaHasta;

  public EstadisticaVistaInformeFragment() {
    // empty constructor is required for fragment subclasses
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Accedemos a la base de datos
    database = DatabaseFacade.getInstance(requireContext());
    sesion = AppSettings.getInstance(requireContext());
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_estadisticas_vista_informe,
        container, false);

    // Enlaces a objetos UI del Layout
    contenedorInforme = view.findViewById(R.id.lytVistaInforme);
    headerEmpresa = view.findViewById(R.id.tvHeaderNombreEmpresa);
    headerRepresentante = view.findViewById(R.id.tvHeaderRepresentante);
    headerIntervalo = view.findViewById(R.id.tvHeaderIntervalo);
    tablaLineas = view.findViewById(R.id.tblLineasInformeVenta);
    textoImpreso = view.findViewById(R.id.tvImpreso);
    textoSinInfo = view.findViewById(R.id.tvSinInfo);

    fechaDesde = Calendar.getInstance();
    fechaHasta = Calendar.getInstance();
    // Missing arguments leave both bounds at the current time, and a missing key reads as 0
    // milliseconds, the epoch.
    Bundle args = this.getArguments();
    if (args != null) {
      fechaDesde.setTimeInMillis(args.getLong("fechaDesde"));
      fechaHasta.setTimeInMillis(args.getLong("fechaHasta"));
    }
    // Stretches the range to whole days, from midnight of the first day to the last millisecond of
    // the last, so sales at any hour of either day are included.
    fechaDesde.set(Calendar.HOUR_OF_DAY, 0);
    fechaDesde.set(Calendar.MINUTE, 0);
    fechaDesde.set(Calendar.SECOND, 0);
    fechaDesde.set(Calendar.MILLISECOND, 0);
    fechaHasta.set(Calendar.HOUR_OF_DAY, 23);
    fechaHasta.set(Calendar.MINUTE, 59);
    fechaHasta.set(Calendar.SECOND, 59);
    fechaHasta.set(Calendar.MILLISECOND, 999);
    loadReport();
    return view;
  }

  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);
    // Fails at attach time, because every report build reports its print state through this
    // listener.
    if (context instanceof FragmentInteractionListener) {
      listener = (FragmentInteractionListener) context;
    } else {
      throw new RuntimeException(context + " must implement " +
          "OnFragmentInteractionListener");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }

  /**
   * A null bundle is replaced with an empty one. The EST_FRAGMENT key lets the host tell which
   * statistics fragment sent the result, and after onDetach the listener is null, so the result is
   * dropped.
   */
  private void sendResult(Bundle bundle) {
    if (bundle == null) {
      bundle = new Bundle();
    }
    bundle.putString("EST_FRAGMENT", "EstadisticasVistaInforme");
    if (listener != null) {
      listener.onFragmentInteraction(bundle);
    }
  }

  @SuppressLint("SetTextI18n")
  private void loadReport() {
    // The database stays open for the whole build and is closed in both branches below.
    database.open();
    headerEmpresa.setText(this.sesion.getCompanyName());
    // Datos del representante
    String representante = "";
    // Only the first representative setting is used, both here for the header and later for the
    // history query.
    SalesRep reprSeleccionado = database.getDetailById(this.sesion.getRepresentative1());
    if (reprSeleccionado != null) {
      representante = reprSeleccionado.getCode() + " " + reprSeleccionado.getName();
    }
    headerRepresentante.setText(String.format(
        requireContext().getString(R.string.format_tvEstadisticasVistaHeadRepre), representante));
    String vsFechaDesde = DateUtils.formatNumericDate(fechaDesde, false,
        true, true);
    String vsFechaHasta = DateUtils.formatNumericDate(fechaHasta, false,
        true, true);
    headerIntervalo.setText(
        String.format(requireContext().getString(R.string.format_tvEstadisticasVistaHeadIntervalo),
            vsFechaDesde, vsFechaHasta));
    // Continuamos...
    tablaLineas.removeAllViews();
    // Clearing the table first means a rebuild never stacks old rows. The first row reuses the
    // line layout to hold the column titles.
    TableRow tableRow = (TableRow) getLayoutInflater().inflate(R.layout.tablerow_linea_informeventa,
        tablaLineas, false);
    TextView vsHeadCodigo = tableRow.findViewById(R.id.tvCodigo);
    TextView vsHeadDenominacion = tableRow.findViewById(R.id.tvDenominacion);
    TextView vsHeadUnd = tableRow.findViewById(R.id.tvUnd);
    TextView vsHeadCaj = tableRow.findViewById(R.id.tvCaj);
    TextView vsHeadImporte = tableRow.findViewById(R.id.tvImporte);
    vsHeadCodigo.setText(R.string.tvEstadisticasVistaHeadCodigo);
    vsHeadDenominacion.setText(R.string.tvEstadisticasVistaHeadDenominacion);
    vsHeadUnd.setText(R.string.tvEstadisticasVistaHeadUnd);
    vsHeadCaj.setText(R.string.tvEstadisticasVistaHeadCaj);
    vsHeadImporte.setText(R.string.tvEstadisticasVistaHeadImporte);
    tablaLineas.addView(tableRow);
    Bundle bundle = new Bundle();
    List<LineaVenta> vLineasVenta = database.listHistory(fechaDesde, fechaHasta,
        this.sesion.getRepresentative1());
    // Printing is offered only when lines exist; the empty branch sends the same action with
    // false.
    if (vLineasVenta.size() > 0) {
      contenedorInforme.setVisibility(View.VISIBLE);
      textoSinInfo.setVisibility(View.GONE);
      bundle.putString("INC_ACCION", "ACCION_IMPRIMIR_VISIBLE");
      bundle.putBoolean("IMPRIMIR_VISIBILITY", true);
      // Holds the price list of the previous line. Starting at 0, the first line gets a heading
      // unless its price list id is 0. Grouping works only on consecutive runs, so a price list
      // that reappears after another one gets a second heading.
      int previAlbId = 0;
      for (int i = 0; i < vLineasVenta.size(); i++) {
        final LineaVenta vLinea = vLineasVenta.get(i);
        if (previAlbId != vLinea.getPriceListId()) {
          // Fila de cabecera de la tarifa: sólo la denominación lleva texto
          final PriceList TARIFA_PRECIOS = database.getPriceList(vLinea.getPriceListId());
          tableRow = (TableRow) getLayoutInflater().inflate(R.layout.tablerow_linea_informeventa,
              tablaLineas, false);
          TextView etqCodigo = tableRow.findViewById(R.id.tvCodigo);
          TextView etqDenominacion = tableRow.findViewById(R.id.tvDenominacion);
          TextView etqUnd = tableRow.findViewById(R.id.tvUnd);
          TextView etqCaj = tableRow.findViewById(R.id.tvCaj);
          TextView etqImporte = tableRow.findViewById(R.id.tvImporte);
          etqCodigo.setText("");
          etqDenominacion.setText(String.format(
              requireContext().getString(R.string.format_tvEstadisticasVistaTarifa),
              TARIFA_PRECIOS != null ? TARIFA_PRECIOS.getId() : String.valueOf(vLinea.getPriceListId()),
              TARIFA_PRECIOS != null ? TARIFA_PRECIOS.getName() : ""));
          etqUnd.setText("");
          etqCaj.setText("");
          etqImporte.setText("");
          previAlbId = vLinea.getPriceListId();
          tablaLineas.addView(tableRow);
        }
        // Ahora el valor de la línea
        tableRow = (TableRow) getLayoutInflater().inflate(R.layout.tablerow_linea_informeventa,
            tablaLineas, false);
        TextView etqCodigo = tableRow.findViewById(R.id.tvCodigo);
        TextView etqDenominacion = tableRow.findViewById(R.id.tvDenominacion);
        TextView etqUnd = tableRow.findViewById(R.id.tvUnd);
        TextView etqCaj = tableRow.findViewById(R.id.tvCaj);
        TextView etqImporte = tableRow.findViewById(R.id.tvImporte);
        // The description comes from a separate article lookup by the line's autonumber, while the
        // code comes from the line itself.
        final Article articulo = database.getArticle(vLinea.getArticuloAutonum());
        // Artículo
        etqCodigo.setText(vLinea.getCode());
        etqDenominacion.setText(articulo.getDescription());
        // Unidades
        etqUnd.setText(NumberFormatter.formatFloatDecimal(vLinea.getUnits(),
            2, true));
        // Cajas
        etqCaj.setText(NumberFormatter.formatFloatDecimal(vLinea.getBoxes(),
            2, true));
        // Importe
        double dImporte = vLinea.getGrossAmount() - vLinea.getDiscountAmount();
        // The amount is gross minus the discount amount, then reduced by the percentage discount
        // when one is set. Example: gross 100, discount amount 10 and 5 percent give 90 × 0.95 =
        // 85.50.
        if (vLinea.getDiscountPercent() != 0) {
          dImporte = dImporte * (1 - vLinea.getDiscountPercent() / 100.0);
        }
        etqImporte.setText(NumberFormatter.formatDoubleDecimal(dImporte, 2,
            true));
        tablaLineas.addView(tableRow);
      }
      // The printed-on footer uses the current time and is set only when there are lines.
      Calendar dataInforme = Calendar.getInstance();
      textoImpreso.setText(String.format(getString(R.string.format_impresion_fecha),
          DateUtils.formatNumericDate(dataInforme, true, true, true)));
      database.close();
    } else {
      contenedorInforme.setVisibility(View.GONE);
      textoSinInfo.setVisibility(View.VISIBLE);
      bundle.putString("INC_ACCION", "ACCION_IMPRIMIR_VISIBLE");
      bundle.putBoolean("IMPRIMIR_VISIBILITY", false);
      database.close();
    }
    sendResult(bundle);
  }

  /**
   * Reajusta las variables globales para el rango de fechas a imprimir en el informe
   *
   * @param fechaDesde La fecha origen
   * @param fechaHasta La fecha final
   */
  public void setDateRange(Calendar fechaDesde, Calendar fechaHasta) {
    // Clones the calendars, so later changes to the caller's objects do not alter the report
    // range. Unlike onCreateView, this does not snap the times to day bounds, so the given hours
    // are used as passed.
    this.fechaDesde = (Calendar) fechaDesde.clone();
    this.fechaHasta = (Calendar) fechaHasta.clone();
    loadReport();
  }
}
