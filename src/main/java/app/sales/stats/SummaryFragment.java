/*
 * Builds a one-screen sales summary for a date interval: header, net and VAT-inclusive sales
 * against a daily target, collections by type, visits, incidents, promotional lines, and stock
 * plus pending collection. onCreate fetches the settings and database singletons. onCreateView
 * binds the views, reads the interval, document type and customer filters from the arguments, and
 * widens the interval to whole days before calling refreshData. refreshData opens the database,
 * runs the queries, rebuilds each table from scratch and closes the database last, so it can run
 * again through setDateRange once the view exists. The start and end calendars, document type and
 * customer number are the filter state that refreshData reads on every rebuild.
 */
package app.sales.stats;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.clients.Client;
import app.database.DatabaseFacade;
import app.document.DocumentLine;
import app.document.Document;
import app.document.model.Article;
import app.document.model.SalesRep;
import app.document.model.Warehouse;
import app.incidence.Incidence;
import app.incidence.IncidenceType;
import app.prefs.AppSettings;
import app.printer2.CollectionType;
import app.util.DateUtils;
import app.util.NumberFormatter;
import route.RouteVisitClient;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Keeps references to every summary widget plus the filter state, so refreshData can rewrite the
 * whole screen without looking views up again.
 */
public class SummaryFragment extends Fragment {
    /**
     * Containers around the incidents and promotions tables; refreshData makes each visible first
     * and sets it to GONE when no data row was added to its table.
     */
    private LinearLayout incidentsLayout;
    private LinearLayout promotionsLayout;
    private TextView companyNameText;
    private TextView representativeText;
    private TextView intervalLabel;
    private TextView salesPeriodText;
    private TextView salesAccumulatedText;
    private TextView targetPeriodText;
    private TextView targetAccumulatedText;
    private TextView deviationPeriodText;
    private TextView deviationAccumulatedText;
    private TextView salesWithVatPeriodText;
    private TextView salesWithVatAccumulatedText;
    /**
     * Rebuilt on each refresh: a header row, one row per collection type from listPoints, a row
     * for the 'A' sum, then a totals row.
     */
    private TableLayout collectionsTable;
    private TextView visitsScheduledText;
    private TextView visitsDoneText;
    private TextView visitsWithSaleText;
    private TextView visitsWithoutSaleText;
    private TableLayout incidentsTable;
    private TableLayout promotionsTable;
    private TextView stockText;
    private TextView pendingCollectionText;
    private TextView totalText;
    private TextView printedDateText;

    /**
     * Both are set in onCreate, which runs before onCreateView, so refreshData can use them from
     * its first call.
     */
    private AppSettings settings;
    private DatabaseFacade dataRepository;

    /**
     * Interval bounds shared by the queries; onCreateView sets the start to 00:00:00.000 and the
     * end to 23:59:59.999 so both end days count in full.
     */
    private Calendar startDate;
    private Calendar endDate;

    /**
     * Document type filter passed to the document lists and collection sums; stays '*' when the
     * argument is absent.
     */
    private char documentType = '*';

    /**
     * Customer filter read from "autonum_cliente", 0 when absent; passed to the document,
     * collection, incidence and event queries.
     */
    private int customerNumber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requireContext is usable here because onCreate runs after the fragment is attached.
        settings = AppSettings.getInstance(requireContext());
        dataRepository = DatabaseFacade.getInstance(requireContext());
    }

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        View fragmentView = inflater.inflate(es.brasalor.mobile.R.layout.fragment_estadisticas_vista_resumen, container, false);

        // Every widget field used by refreshData is bound here, so refreshData must not run before
        // this method.
        incidentsLayout = (LinearLayout) fragmentView.findViewById(es.brasalor.mobile.R.id.lytEstadisticasResumenIncidencias);
        promotionsLayout = (LinearLayout) fragmentView.findViewById(es.brasalor.mobile.R.id.lytEstadisticasResumenPromociones);
        companyNameText = (TextView) fragmentView.findViewById(es.brasalor.mobile.R.id.tvNombreEmpresa);
        representativeText = (TextView) fragmentView.findViewById(es.brasalor.mobile.R.id.tvRepresentante);
        intervalLabel = (TextView) fragmentView.findViewById(es.brasalor.mobile.R.id.tvIntervalo);
        salesPeriodText = (TextView) fragmentView.findViewById(es.brasalor.mobile.R.id.tvVentasRealizadasPeriodo);
        salesAccumulatedText = (TextView) fragmentView.findViewById(es.brasalor.mobile.R.id.tvVentasRealizadasAcumulado);
        targetPeriodText = (TextView) fragmentView.findViewById(es.brasalor.mobile.R.id.tvObjetivoPrevistoPeriodo);
        targetAccumulatedText = (TextView) fragmentView.findViewById(es.brasalor.mobile.R.id.tvObjetivoPrevistoAcumulado);
        deviationPeriodText = (TextView) fragmentView.findViewById(es.brasalor.mobile.R.id.tvDesviacionObjetivoPeriodo);
        deviationAccumulatedText = (TextView) fragmentView.findViewById(es.brasalor.mobile.R.id.tvDesviacionObjetivoAcumulado);
        salesWithVatPeriodText = (TextView) fragmentView.findViewById(es.brasalor.mobile.R.id.tvVentasConIvaPeriodo);
        salesWithVatAccumulatedText = (TextView) fragmentView.findViewById(es.brasalor.mobile.R.id.tvVentasConIvaAcumulado);
        collectionsTable = (TableLayout) fragmentView.findViewById(es.brasalor.mobile.R.id.tblCobros);
        visitsScheduledText = (TextView) fragmentView.findViewById(es.brasalor.mobile.R.id.tvVisitasProgramad);
        visitsDoneText = (TextView) fragmentView.findViewById(es.brasalor.mobile.R.id.tvVisitasRealizada);
        visitsWithSaleText = (TextView) fragmentView.findViewById(es.brasalor.mobile.R.id.tvVisitasConVenta);
        visitsWithoutSaleText = (TextView) fragmentView.findViewById(es.brasalor.mobile.R.id.tvVisitasSinVenta);
        incidentsTable = (TableLayout) fragmentView.findViewById(es.brasalor.mobile.R.id.tblIncidencias);
        promotionsTable = (TableLayout) fragmentView.findViewById(es.brasalor.mobile.R.id.tblPromociones);
        stockText = (TextView) fragmentView.findViewById(es.brasalor.mobile.R.id.tvStockAlmacen);
        pendingCollectionText = (TextView) fragmentView.findViewById(es.brasalor.mobile.R.id.tvPendienteCobro);
        totalText = (TextView) fragmentView.findViewById(es.brasalor.mobile.R.id.tvTotal);
        printedDateText = (TextView) fragmentView.findViewById(es.brasalor.mobile.R.id.tvImpreso);

        // clear() drops the current time of day, so if no arguments arrive the fields fall back to
        // the Calendar defaults instead of today.
        startDate = Calendar.getInstance();
        startDate.clear();
        endDate = Calendar.getInstance();
        endDate.clear();

        if (getArguments() != null) {
            // getLong returns 0 for a missing key, so a bundle without "fechaDesde" or
            // "fechaHasta" gives the epoch instant for that bound.
            startDate.setTimeInMillis(getArguments().getLong("fechaDesde"));
            endDate.setTimeInMillis(getArguments().getLong("fechaHasta"));
            documentType = getArguments().getChar("documento_tipo", '*');
            customerNumber = getArguments().getInt("autonum_cliente", 0);
        }

        // Whatever time the passed millis carry, the start moves to the beginning of its day: a
        // start at 15:30 on the 3rd becomes 00:00:00.000 on the 3rd, so earlier documents that day
        // are included.
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.SECOND, 0);
        startDate.set(Calendar.MILLISECOND, 0);

        // The end moves to the last millisecond of its day so every record on the final day falls
        // inside the range.
        endDate.set(Calendar.HOUR_OF_DAY, 23);
        endDate.set(Calendar.MINUTE, 59);
        endDate.set(Calendar.SECOND, 59);
        endDate.set(Calendar.MILLISECOND, 999);

        // Called only after all widget fields above are bound, since refreshData writes to each of
        // them.
        refreshData();
        return fragmentView;
    }

    /**
     * Clones both calendars so later changes by the caller do not move this fragment's interval,
     * then rebuilds everything; the times of day are used exactly as passed. Needs onCreateView to
     * have run, because refreshData writes to the bound views.
     */
    public void setDateRange(Calendar initialDate, Calendar finalDate) {
        this.startDate = (Calendar) initialDate.clone();
        this.endDate = (Calendar) finalDate.clone();
        refreshData();
    }

    /**
     * Opens the database once, runs every query for the current filters, rewrites the texts and
     * tables in screen order and closes the database as its last step; each table is emptied first
     * so repeated calls do not stack rows.
     */
    private void refreshData() {
        dataRepository.open();

        // The representative may not be found; then the header falls back to the numeric id from
        // settings, and both targets become 0.
        SalesRep representative = dataRepository.getDetailById(settings.getRepresentative1());

        companyNameText.setText(settings.getCompanyName());

        String representativeName = representative != null ? representative.getName() : String.valueOf(settings.getRepresentative1());

        representativeText.setText(String.format(requireContext().getString(es.brasalor.mobile.R.string.format_tvEstadisticasVistaHeadRepre), representativeName));

        // The header shows the interval as selected, while the accumulated figures below use their
        // own month range.
        String from = DateUtils.formatNumericDate(startDate, false, true, true);
        String until = DateUtils.formatNumericDate(endDate, false, true, true);
        intervalLabel.setText(String.format(requireContext().getString(es.brasalor.mobile.R.string.format_tvEstadisticasVistaHeadIntervalo), from, until));

        // Accumulated range: from the first day of the end date's month up to the end date
        Calendar periodStart = Calendar.getInstance();
        periodStart.clear();
        // Day 1 of the end date's month at the minimum time values; an end date on the 17th gives
        // the 1st of that month at 00:00:00.000.
        periodStart.set(endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.getActualMinimum(Calendar.DAY_OF_MONTH));
        periodStart.set(Calendar.HOUR_OF_DAY, endDate.getMinimum(Calendar.HOUR_OF_DAY));
        periodStart.set(Calendar.MINUTE, endDate.getMinimum(Calendar.MINUTE));
        periodStart.set(Calendar.SECOND, endDate.getMinimum(Calendar.SECOND));
        periodStart.set(Calendar.MILLISECOND, endDate.getMinimum(Calendar.MILLISECOND));

        Calendar periodEnd = Calendar.getInstance();
        periodEnd.clear();
        // Same day as endDate but at the maximum time values, 23:59:59.999, so the accumulated
        // range always ends with the whole end day.
        periodEnd.set(endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH));
        periodEnd.set(Calendar.HOUR_OF_DAY, endDate.getMaximum(Calendar.HOUR_OF_DAY));
        periodEnd.set(Calendar.MINUTE, endDate.getMaximum(Calendar.MINUTE));
        periodEnd.set(Calendar.SECOND, endDate.getMaximum(Calendar.SECOND));
        periodEnd.set(Calendar.MILLISECOND, endDate.getMaximum(Calendar.MILLISECOND));

        // Both lists share sort, document type and customer filters and differ only in dates; when
        // startDate lies within the end date's month, every period document is also in the month
        // list.
        List<Document> periodDocuments = dataRepository.listDocuments("fecha", settings.getDocumentsSort(), '*', null, null, documentType, startDate, endDate, customerNumber, -1, false);
        List<Document> monthDocuments = dataRepository.listDocuments("fecha", settings.getDocumentsSort(), '*', null, null, documentType, periodStart, periodEnd, customerNumber, -1, false);

        // Net base feeds the sales and deviation figures; total amount feeds the two "with VAT"
        // text views.
        double periodNet = 0.0;
        double periodGross = 0.0;

        for (int i = 0; i < periodDocuments.size(); i++) {
            Document oi = periodDocuments.get(i);
            periodNet += oi.getNetBase();
            periodGross += oi.getTotalAmount();
        }

        double monthGross = 0.0;
        double monthNet = 0.0;

        for (int i = 0; i < monthDocuments.size(); i++) {
            monthNet += monthDocuments.get(i).getNetBase();
            monthGross += monthDocuments.get(i).getTotalAmount();
        }

        // Targets scale a daily figure by business-day counts: days between the interval bounds
        // for the period, and the business days of the end date's month for the accumulated value.
        int daysInPeriod = DateUtils.countBusinessDaysBetween(startDate, endDate);
        int daysInMonth = DateUtils.countBusinessDaysInMonth(endDate);

        double expectedPeriod = representative != null ? representative.getTarget(endDate) * daysInPeriod : 0.0;
        double expectedMonth = representative != null ? representative.getTarget(endDate) * daysInMonth : 0.0;
        // Deviation is a percentage of the target, set to 0 when the target is 0 to avoid dividing
        // by zero; e.g. a target of 100 per day over 5 business days gives 500, and net sales of
        // 450 give 100*(450-500)/500 = -10.
        double deviationPeriod = expectedPeriod != 0 ? 100 * (periodNet - expectedPeriod) / expectedPeriod : 0.0;
        double deviationMonth = expectedMonth != 0 ? 100 * (monthNet - expectedMonth) / expectedMonth : 0.0;

        // All amounts use 2 decimals; the sales, target and deviation figures pass true as the
        // last formatter flag, the collections and stock figures pass false.
        salesPeriodText.setText(String.format(getString(es.brasalor.mobile.R.string.format_importe_euros_sep), NumberFormatter.formatDoubleDecimal(periodNet, 2, true)));
        salesAccumulatedText.setText(String.format(getString(es.brasalor.mobile.R.string.format_importe_euros_sep), NumberFormatter.formatDoubleDecimal(monthNet, 2, true)));
        targetPeriodText.setText(String.format(getString(es.brasalor.mobile.R.string.format_importe_euros_sep), NumberFormatter.formatDoubleDecimal(expectedPeriod, 2, true)));
        targetAccumulatedText.setText(String.format(getString(es.brasalor.mobile.R.string.format_importe_euros_sep), NumberFormatter.formatDoubleDecimal(expectedMonth, 2, true)));
        deviationPeriodText.setText(String.format(requireContext().getString(es.brasalor.mobile.R.string.format_cantidad_dto), NumberFormatter.formatDoubleDecimal(deviationPeriod, 2, true)));
        deviationAccumulatedText.setText(String.format(requireContext().getString(es.brasalor.mobile.R.string.format_cantidad_dto), NumberFormatter.formatDoubleDecimal(deviationMonth, 2, true)));
        salesWithVatPeriodText.setText(String.format(getString(es.brasalor.mobile.R.string.format_importe_euros_sep), NumberFormatter.formatDoubleDecimal(periodGross, 2, true)));
        salesWithVatAccumulatedText.setText(String.format(getString(es.brasalor.mobile.R.string.format_importe_euros_sep), NumberFormatter.formatDoubleDecimal(monthGross, 2, true)));

        // Cleared before re-adding rows so a repeated refresh does not append a second table.
        collectionsTable.removeAllViews();

        // Each returned collection type becomes one data row; an empty list leaves only the
        // header, 'A' and totals rows.
        List<CollectionType> labels = dataRepository.listPoints();

        BigDecimal paidTotal = BigDecimal.ZERO;
        BigDecimal returnsTotal = BigDecimal.ZERO;
        BigDecimal salesTotal = BigDecimal.ZERO;

        // The header reuses the data-row layout, with the type cell blank and the three column
        // titles set from string resources.
        TableRow headerRow = (TableRow) getLayoutInflater().inflate(es.brasalor.mobile.R.layout.tablerow_linea_cobros, collectionsTable, false);

        TextView label = (TextView) headerRow.findViewById(es.brasalor.mobile.R.id.tvCobTipoCobro);
        TextView paidLabel = (TextView) headerRow.findViewById(es.brasalor.mobile.R.id.tvCobContado);
        TextView returnsLabel = (TextView) headerRow.findViewById(es.brasalor.mobile.R.id.tvCobReposicio);
        TextView totalLabel = (TextView) headerRow.findViewById(es.brasalor.mobile.R.id.tvCobTotal);

        label.setText("");
        paidLabel.setText(es.brasalor.mobile.R.string.tvEstadisticasVistaContado);
        returnsLabel.setText(es.brasalor.mobile.R.string.tvEstadisticasVistaReposicio);
        totalLabel.setText(es.brasalor.mobile.R.string.tvEstadisticasVistaCobrosTotal);

        collectionsTable.addView(headerRow);

        for (int i = 0; i < labels.size(); i++) {
            CollectionType point = labels.get(i);
            // Per collection type, the first column is sumTotals and the second is sumRange plus
            // sumAmounts with argument 2, and the row total is their sum; all three use the
            // interval, the type's start char, the document type and the customer.
            BigDecimal fresh = dataRepository.sumTotals(startDate, endDate, point.getStartChar(), documentType, customerNumber);
            BigDecimal returns = dataRepository.sumRange(startDate, endDate, point.getStartChar(), documentType, customerNumber).add(dataRepository.sumAmounts(startDate, endDate, point.getStartChar(), documentType, customerNumber, 2));
            BigDecimal rowTotal = fresh.add(returns);

            // Running column totals: salesTotal sums the first column, returnsTotal the second,
            // paidTotal the row totals. BigDecimal addition is exact, so paidTotal always equals
            // salesTotal plus returnsTotal.
            salesTotal = salesTotal.add(fresh);
            returnsTotal = returnsTotal.add(returns);
            paidTotal = paidTotal.add(rowTotal);

            TableRow dataRow = (TableRow) getLayoutInflater().inflate(es.brasalor.mobile.R.layout.tablerow_linea_cobros, collectionsTable, false);

            label = (TextView) dataRow.findViewById(es.brasalor.mobile.R.id.tvCobTipoCobro);
            paidLabel = (TextView) dataRow.findViewById(es.brasalor.mobile.R.id.tvCobContado);
            returnsLabel = (TextView) dataRow.findViewById(es.brasalor.mobile.R.id.tvCobReposicio);
            totalLabel = (TextView) dataRow.findViewById(es.brasalor.mobile.R.id.tvCobTotal);

            label.setText(String.format(requireContext().getString(es.brasalor.mobile.R.string.format_tvEstadisticasVistaResumenCobros), point.getPattern()));
            paidLabel.setText(String.format(getString(es.brasalor.mobile.R.string.format_importe_euros_sep), NumberFormatter.formatDecimal(fresh, 2, false)));
            returnsLabel.setText(String.format(getString(es.brasalor.mobile.R.string.format_importe_euros_sep), NumberFormatter.formatDecimal(returns, 2, false)));
            totalLabel.setText(String.format(getString(es.brasalor.mobile.R.string.format_importe_euros_sep), NumberFormatter.formatDecimal(rowTotal, 2, false)));

            collectionsTable.addView(dataRow);
        }

        // Extra row from sumBetween over the interval with 'A'; no document type or customer is
        // passed, and its second column shows the zero string resource rather than a computed
        // value.
        double paidDocumentsTotal = dataRepository.sumBetween(startDate, endDate, 'A');

        TableRow paidSummaryRow = (TableRow) getLayoutInflater().inflate(es.brasalor.mobile.R.layout.tablerow_linea_cobros, collectionsTable, false);

        label = (TextView) paidSummaryRow.findViewById(es.brasalor.mobile.R.id.tvCobTipoCobro);
        paidLabel = (TextView) paidSummaryRow.findViewById(es.brasalor.mobile.R.id.tvCobContado);
        returnsLabel = (TextView) paidSummaryRow.findViewById(es.brasalor.mobile.R.id.tvCobReposicio);
        totalLabel = (TextView) paidSummaryRow.findViewById(es.brasalor.mobile.R.id.tvCobTotal);

        label.setText(getString(es.brasalor.mobile.R.string.tvTipoCobro));
        paidLabel.setText(String.format(getString(es.brasalor.mobile.R.string.format_importe_euros_sep), NumberFormatter.formatDoubleDecimal(paidDocumentsTotal, 2, false)));
        returnsLabel.setText(String.format(getString(es.brasalor.mobile.R.string.format_importe_euros_sep), getString(es.brasalor.mobile.R.string.valor_cero_decimales)));
        totalLabel.setText(String.format(getString(es.brasalor.mobile.R.string.format_importe_euros_sep), NumberFormatter.formatDoubleDecimal(paidDocumentsTotal, 2, false)));

        collectionsTable.addView(paidSummaryRow);

        // The 'A' sum joins the first column and the grand total but not the second column. With
        // two types giving 10 and 20 in the first column, 1 and 2 in the second, and an 'A' sum of
        // 5, the totals row shows 35, 3 and 38.
        BigDecimal paidGrandTotal = salesTotal.add(NumberFormatter.doubleToBigDecimal(paidDocumentsTotal));
        BigDecimal grandTotal = paidTotal.add(NumberFormatter.doubleToBigDecimal(paidDocumentsTotal));

        TableRow totalRow = (TableRow) getLayoutInflater().inflate(es.brasalor.mobile.R.layout.tablerow_linea_cobros, collectionsTable, false);

        label = (TextView) totalRow.findViewById(es.brasalor.mobile.R.id.tvCobTipoCobro);
        paidLabel = (TextView) totalRow.findViewById(es.brasalor.mobile.R.id.tvCobContado);
        returnsLabel = (TextView) totalRow.findViewById(es.brasalor.mobile.R.id.tvCobReposicio);
        totalLabel = (TextView) totalRow.findViewById(es.brasalor.mobile.R.id.tvCobTotal);

        label.setText(getString(es.brasalor.mobile.R.string.tvEstadisticasVistaTotal));
        paidLabel.setText(String.format(getString(es.brasalor.mobile.R.string.format_importe_euros_sep), NumberFormatter.formatDecimal(paidGrandTotal, 2, false)));
        returnsLabel.setText(String.format(getString(es.brasalor.mobile.R.string.format_importe_euros_sep), NumberFormatter.formatDecimal(returnsTotal, 2, false)));
        totalLabel.setText(String.format(getString(es.brasalor.mobile.R.string.format_importe_euros_sep), NumberFormatter.formatDecimal(grandTotal, 2, false)));

        collectionsTable.addView(totalRow);

        // One entry per day of the selected interval, both ends included
        List<Calendar> visitDays = new ArrayList();
        // The cursor starts at startDate and steps one day at a time. With endDate at
        // 23:59:59.999, the last day's midnight still compares below it, so an interval from the
        // 1st to the 3rd yields three days. If startDate is after endDate the list stays empty.
        Calendar cursor = (Calendar) startDate.clone();

        while ((cursor.compareTo(endDate) < 0) || (cursor.compareTo(endDate) == 0)) {
            Calendar day = (Calendar) cursor.clone();
            visitDays.add(day);
            cursor.add(Calendar.DATE, 1);
        }

        // Visits from all days go into one list; addAll keeps repeats across days, so each
        // returned event adds to the scheduled count.
        List<RouteVisitClient> visits = new ArrayList();

        for (int i = 0; i < visitDays.size(); i++) {
            Calendar visitDay = visitDays.get(i);
            // requireContext is passed along because listVisitsForDay takes a context as well as
            // the day.
            visits.addAll(dataRepository.listVisitsForDay(requireContext(), visitDay));
        }

        // Scheduled counts every event returned. Done counts only those with a last visit date,
        // as the sales ticket does.
        int scheduled = visits.size();
        int done = 0;

        for (int i = 0; i < visits.size(); i++) {
            if (((RouteVisitClient) visits.get(i)).getLastVisit() != 0) {
                done++;
            }
        }

        // Counted with '*' as document type instead of the documentType field, and with the last
        // flag true unlike the lists above; only the list size is shown.
        int salesMade = dataRepository.listDocuments("fecha", settings.getDocumentsSort(), '*', null, null, '*', startDate, endDate, customerNumber, -1, true).size();
        // countIncidences filters by interval, customer and device channel; a negative result is
        // shown as 0 in the visits-without-sale field.
        int pending = dataRepository.countIncidences(startDate, endDate, customerNumber, settings.getDeviceChannel(), "fecha", "DESC");

        visitsScheduledText.setText(String.valueOf(scheduled));
        visitsDoneText.setText(String.valueOf(done));
        visitsWithSaleText.setText(String.valueOf(salesMade));
        visitsWithoutSaleText.setText(pending < 0 ? String.valueOf(0) : String.valueOf(pending));

        incidentsTable.removeAllViews();
        // Made visible before the loop and hidden after it when no incidence row was added, so an
        // empty refresh after a full one hides the section again.
        incidentsLayout.setVisibility(View.VISIBLE);

        // Every incidence type is queried separately, in the order allTypes returns them, with the
        // configured incidents sort inside each type.
        List<IncidenceType> types = Incidence.allTypes(this.requireContext());
        boolean incidentsShown = false;

        // A type's header row is added only when that type has at least one incidence, so empty
        // types leave no trace in the table.
        if (types.size() > 0) {
            for (int i = 0; i < types.size(); i++) {
                IncidenceType type = (IncidenceType) types.get(i);
                List<Incidence> list = dataRepository.listEvents(null, settings.getIncidentsSort(), type.getCode(), startDate, endDate, customerNumber, settings.getDeviceChannel());

                if (list.size() > 0) {
                    TableRow groupHeader = (TableRow) getLayoutInflater().inflate(es.brasalor.mobile.R.layout.tablerow_linea_incidencia, incidentsTable, false);

                    TextView codeLabel = (TextView) groupHeader.findViewById(es.brasalor.mobile.R.id.tvInciCodigo);
                    TextView description = (TextView) groupHeader.findViewById(es.brasalor.mobile.R.id.tvInciDescripcion);

                    description.setText(String.format(requireContext().getString(es.brasalor.mobile.R.string.format_tvEstadisticasVistaIncidenciaTipo), type.getLabel()));
                    codeLabel.setText("");

                    incidentsTable.addView(groupHeader);

                    for (int j = 0; j < list.size(); j++) {
                        Incidence incidence = (Incidence) list.get(j);
                        // The code cell stays as inflated when no client is found for the
                        // incidence.
                        Client order = incidence.findClient(dataRepository);

                        TableRow row = (TableRow) getLayoutInflater().inflate(es.brasalor.mobile.R.layout.tablerow_linea_incidencia, incidentsTable, false);

                        TextView rowCode = (TextView) row.findViewById(es.brasalor.mobile.R.id.tvInciCodigo);

                        if (order != null) {
                            String formatted = String.format(requireContext().getString(es.brasalor.mobile.R.string.format_tvEstadisticasVistaCod), Integer.valueOf(order.getCode()));

                            rowCode.setText(formatted);
                        }

                        // Line breaks become spaces so a multi-line note fits the single
                        // description cell; a null note leaves the cell as inflated.
                        if (incidence.getNote() != null) {
                            description = (TextView) row.findViewById(es.brasalor.mobile.R.id.tvInciDescripcion);

                            description.setText(incidence.getNote().replace("\n", " "));
                        }

                        incidentsTable.addView(row);
                        incidentsShown = true;
                    }
                }
            }
        }

        if (!incidentsShown) {
            incidentsLayout.setVisibility(View.GONE);
        }

        promotionsTable.removeAllViews();
        promotionsLayout.setVisibility(View.VISIBLE);

        // The promotions header row is always added; if no promotional line turns up, the whole
        // section is hidden instead of removing the row.
        TableRow promoHeader = (TableRow) getLayoutInflater().inflate(es.brasalor.mobile.R.layout.tablerow_linea_promocion, promotionsTable, false);
        TextView promoCustomer = (TextView) promoHeader.findViewById(es.brasalor.mobile.R.id.tvPromCliente);
        TextView promoDescription = (TextView) promoHeader.findViewById(es.brasalor.mobile.R.id.tvPromArticulo);
        TextView promoId = (TextView) promoHeader.findViewById(es.brasalor.mobile.R.id.tvPromCantidad);

        promoCustomer.setText(es.brasalor.mobile.R.string.tvEstadisticasVistaCliente);
        promoDescription.setText(es.brasalor.mobile.R.string.tvEstadisticasVistaArticulo);
        promoId.setText(es.brasalor.mobile.R.string.tvEstadisticasVistaCantidad);

        promotionsTable.addView(promoHeader);

        List<DocumentLine> promoItems = new ArrayList();

        // Promotional lines are lines whose kind is 'X', taken only from the period documents, not
        // from the month list.
        for (int i = 0; i < periodDocuments.size(); i++) {
            List<DocumentLine> items = ((Document) periodDocuments.get(i)).getLines(dataRepository, false);

            for (int j = 0; j < items.size(); j++) {
                if (((DocumentLine) items.get(j)).getKind() == 'X') {
                    promoItems.add((DocumentLine) items.get(j));
                }
            }
        }

        // Each promotional line yields one row with the resolved code, the article name and the
        // quantity.
        if (promoItems.size() > 0) {
            for (int i = 0; i < promoItems.size(); i++) {
                DocumentLine promoLine = (DocumentLine) promoItems.get(i);
                Article article = promoLine.loadArticle(dataRepository);
                Document order = promoLine.resolveFormat(dataRepository);

                int orderId = 0;
                Client header;
                // The code column falls back to 0 when the line's document or its stored client
                // cannot be resolved; the assignment inside the condition runs only after order is
                // known to be non-null.
                if ((order != null) && (header = order.getStoredDocument(dataRepository)) != null) {
                    orderId = header.getCode();
                }

                TableRow promoRow = (TableRow) getLayoutInflater().inflate(es.brasalor.mobile.R.layout.tablerow_linea_promocion, promotionsTable, false);

                promoCustomer = (TextView) promoRow.findViewById(es.brasalor.mobile.R.id.tvPromCliente);
                promoDescription = (TextView) promoRow.findViewById(es.brasalor.mobile.R.id.tvPromArticulo);
                promoId = (TextView) promoRow.findViewById(es.brasalor.mobile.R.id.tvPromCantidad);

                String description1 = String.format(requireContext().getString(es.brasalor.mobile.R.string.format_tvEstadisticasVistaCod), Integer.valueOf(orderId));

                promoCustomer.setText(description1);
                promoDescription.setText(article.getName());
                // The quantity is a float formatted to 2 decimals with the flag set to true.
                promoId.setText(NumberFormatter.formatFloatDecimal(promoLine.getQuantity(), 2, true));

                promotionsTable.addView(promoRow);
            }
        } else {
            promotionsLayout.setVisibility(View.GONE);
        }

        // Inventory value of the default warehouse from settings, 0 when that warehouse is not
        // found.
        Warehouse warehouse = dataRepository.getInfo(settings.getDefaultWarehouse());
        double warehouseStock = warehouse != null ? warehouse.getInventoryValue() : 0.0;

        stockText.setText(String.format(getString(es.brasalor.mobile.R.string.format_importe_euros_sep), NumberFormatter.formatDoubleDecimal(warehouseStock, 2, false)));

        // sumCounts for the first representative is shown alone and added to the stock value for
        // the total; stock 1000.50 and pending 250.25 give 1250.75.
        double pendingAmount = dataRepository.sumCounts(settings.getRepresentative1());
        pendingCollectionText.setText(String.format(getString(es.brasalor.mobile.R.string.format_importe_euros_sep), NumberFormatter.formatDoubleDecimal(pendingAmount, 2, false)));

        double totalPending = warehouseStock + pendingAmount;
        totalText.setText(String.format(getString(es.brasalor.mobile.R.string.format_importe_euros_sep), NumberFormatter.formatDoubleDecimal(totalPending, 2, false)));

        // The printed stamp is the moment of this refresh, not the end of the interval.
        Calendar currentDate = Calendar.getInstance();
        printedDateText.setText(DateUtils.formatNumericDate(currentDate, true, true, true));

        // Closed after the last query; the widget updates before it need no further database
        // access.
        dataRepository.close();
    }
}
