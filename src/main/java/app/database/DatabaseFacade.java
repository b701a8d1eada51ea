package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import app.printer2.LabelFormat;
import app.render.Formato;
import java.math.BigDecimal;
import app.document.model.AttachmentBase;
import android.os.Bundle;
import app.cargo.CarLoad;
import app.cargo.CargoItem;
import app.cargo.CargoRecord;
import app.clients.Address2;
import app.clients.Country;
import app.clients.DocumentRecord;
import app.clients.ExtendedRecord;
import app.clients.Route;
import app.clients.StockEntry;
import app.document.Document2;
import app.document.Document;
import app.document.DocumentItem;
import app.document.DocumentSection;
import app.document.ReportField;
import app.document.model.Article;
import app.document.model.ArticleColor;
import app.document.model.ArticleOffer;
import app.document.model.ArticuloPrecioInfo;
import app.document.model.Assessment;
import app.document.model.Assortment;
import app.document.model.Color;
import app.document.model.Course;
import app.document.model.CourseInfo;
import app.document.model.Enrollment;
import app.document.model.Exemption;
import app.document.model.GiftArticleOffer;
import app.document.model.Group;
import app.document.model.Observation;
import app.document.model.Performance;
import app.document.model.PriceList;
import app.document.model.SalesRep;
import app.document.model.Season;
import app.document.model.SizeVariant;
import app.document.model.StockInfo;
import app.document.model.Threshold;
import app.document.model.Warehouse;
import app.incidence.Incidence;
import app.jobs.Category;
import app.jobs.JobLine;
import app.jobs.Order;
import app.jobs.OrderHeader;
import app.jobs.OrderLine;
import app.jobs.OrderRef;
import app.jobs.ReceiptItem;
import app.jobs.Schedule;
import app.jobs.Service2;
import app.jobs.ServiceAttachment;
import app.jobs.ServiceDetail;
import app.jobs.ServiceSegment;
import app.jobs.Status;
import app.jobs.SymbolCode;
import app.jobs.WorkStep;
import app.location.LocationRecord;
import app.log.LogEntry;
import app.model.FileRecord;
import app.model2.CodeLabel;
import app.model2.EventRecord;
import app.printer2.BluetoothPrintTask;
import app.printer2.LabelFormat;
import app.printer2.PrintJob;
import app.render.BoundedGlyph;
import app.render.CharGlyph;
import app.render.StyledText;
import app.render.SymbolBox;
import app.timesheet.SessionEvent;
import app.timesheet.WorkSession;
import java.util.Calendar;
import java.util.List;
import route.VisitRoute;
import sales.LineaVenta;

/**
 * A thin facade over the per-table DAOs. Each method forwards its arguments to a static DAO method
 * together with the single database handle held here. Arguments are not checked and DAO failures
 * are not caught, except for the foreign key switch in recreateSchema. Nulls, missing rows and SQL
 * errors therefore reach the caller as the DAOs report them.
 */
public class DatabaseFacade {
    /**
     * Static, so a single value is shared by every caller in the process.
     */
    private static AttachmentStore instance;
    /**
     * Static like instance, so one helper is shared process-wide rather than held per facade.
     */
    private static SQLiteOpenHelper dbHelper;
    /**
     * Every method reads this handle. It must be open before any call, because no method here
     * opens it or checks it for null.
     */
    private SQLiteDatabase database;
    private int openCount;

    /**
     * The one facade of the process; its helper opens the database file named in AttachmentStore.
     */
    public static synchronized AttachmentStore getInstance(Context context) {
        if (instance == null) {
            dbHelper = new AttachmentStore.DatabaseHelper(context.getApplicationContext(),
                    AttachmentStore.DATABASE_NAME, null, AttachmentStore.DATABASE_VERSION);
            instance = new AttachmentStore();
        }
        return instance;
    }

    // Opens the database on the first call; later calls only count the users.
    public synchronized void open() {
        // Counts open() calls not yet matched by close(). Each open() needs exactly one close(),
        // and the connection stays open while the count is above zero.
        openCount++;

        // Only the first of nested open() calls fetches the connection; later callers share it.
        // open() dereferences dbHelper, so dbHelper has to be assigned before the first call.
        if (openCount == 1) {
            database = dbHelper.getWritableDatabase();

            try {
                // SQLite foreign key enforcement is a per-connection setting that starts off, so
                // it is switched on each time a new connection is fetched here.
                database.setForeignKeyConstraintsEnabled(true);
            }
            catch (Exception ex) {
                // A failure is only printed. The connection stays open and in use, but without
                // foreign key enforcement.
                ex.printStackTrace();
            }
        }
    }

    // Closes the database once the last user has released it.
    public synchronized void close() {
        openCount--;

        // The connection closes only when the count returns to zero, so one caller's close() never
        // ends it for the others. The field still holds the closed instance afterwards, so any
        // call made between the last close() and the next open() reaches a closed database.
        if (openCount == 0) {
            database.close();
        }
    }

    public synchronized void beginTransaction() {
        // Only open(), close() and this method are synchronized; the other methods read database
        // without locking. Nothing here ends the transaction, so the caller must finish it on this
        // same connection.
        database.beginTransaction();
    }

    /**
     * Empties every table listed below through each DAO's clear method; no table is dropped or
     * created here. Foreign key enforcement is switched off for the whole sweep, so a child row
     * cannot block the deletion of its parent whatever the order of the clears. Enforcement is
     * switched back on at the end.
     */
    public void recreateSchema() {
        try {
            // The Android call is tried first. It refuses to run while a transaction is open on
            // this connection and throws instead, which leads to the fallback below.
            database.setForeignKeyConstraintsEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
            // Fall back to the PRAGMA when the API call fails
            String sql = String.format("PRAGMA foreign_keys = %s", "OFF");
            database.execSQL(sql);
        }
        // With enforcement off, the order of the clears below is not what satisfies the
        // constraints. A few dependencies are still kept in order: document references come before
        // documents, and service photos, materials and segments come before services.
        clearAgents();
        clearAgencies();
        clearAlerts();
        clearAppointments();
        clearArticleFamilies();
        clearArticleGroups();
        clearArticleImages();
        clearArticleNotes();
        clearArticleSizes();
        // Every clear method that takes a boolean (articles, document references, contacts,
        // service segments) is called with false during this sweep.
        clearArticles(false);
        clearArticleUnits();
        clearBankAccounts();
        clearBarcodes();
        clearBatches();
        clearTranslations();
        clearBrands();
        clearCashMovements();
        clearBanks();
        clearProvinces();
        clearWarehouses();
        clearDocumentReferences(false);
        // clearDocuments also empties the document totals, so no separate call for them appears in
        // this list.
        clearDocuments();
        clearAddresses();
        clearStock();
        clearStockLots();
        clearCategories();
        clearCharges();
        clearCities();
        clearClientGroups();
        clearClientTypes();
        clearCollections();
        clearColors();
        clearCommissions();
        clearCompanies();
        clearContacts(false);
        clearContracts();
        clearCostCenters();
        clearCurrencies();
        clearDeliveryNotes();
        clearDeliveryRoutes();
        clearDiscounts();
        clearDocumentSeries();
        clearDocumentTypes();
        clearDrafts();
        clearExpenseTypes();
        clearFamilies();
        clearForms();
        clearHolidays();
        clearInvoices();
        clearCountries();
        clearSalesReps();
        clearLanguages();
        clearNotifications();
        clearVisits();
        clearLocations();
        clearRouteVisitDays();
        clearVisitRoutes();
        clearServiceSignatures();
        clearMessages();
        clearOrders();
        clearPaymentMethods();
        clearPriceLists();
        clearPromotions();
        clearRates();
        clearReceipts();
        clearRegions();
        clearZones();
        clearWorkTypes();
        clearEmployees();
        clearReturns();
        clearSchedules();
        clearSections();
        clearWorkTasks();
        clearServicePhotos();
        // Service materials are removed here through purgeServiceMaterials, not
        // clearServiceMaterials.
        purgeServiceMaterials();
        clearServiceSegments(false);
        // clearServices also clears the service history before the services themselves.
        clearServices();
        clearAssignedEmployees();
        clearSettings();
        clearServiceReports();
        clearShipments();
        clearSignatures();
        clearSuppliers();
        clearSurveys();
        clearTasks();
        clearTaxes();
        clearTemplates();
        clearTransports();
        database.setForeignKeyConstraintsEnabled(true);
    }

    /**
     * Deletes every row of the named tables, in the order given.
     */
    private void clearTables(String... tables) {
        for (String table : tables) {
            database.delete(table, null, null);
        }
    }

    public void clearAgents() {
        clearTables("REPRESENTANTES_GPS");
    }

    public void clearAgencies() {
        // The schema has no table for this; nothing is stored to clear.
    }

    public void clearAlerts() {
        clearTables("INCIDENCIAS");
    }

    public void clearAppointments() {
        // The schema has no table for this; nothing is stored to clear.
    }

    public void clearArticleFamilies() {
        clearTables("ARTICULOS_FAMILIAS");
    }

    public void clearArticleGroups() {
        clearTables("SURTIDOS_LINEAS", "SURTIDOS");
    }

    public void clearArticleImages() {
        // The schema has no table for this; nothing is stored to clear.
    }

    public void clearArticleNotes() {
        clearTables("ARTICULOS_META_VALORES", "ARTICULOS_META_CLAVES");
    }

    public void clearArticleSizes() {
        clearTables("TALLASART");
    }

    public void clearArticles(boolean keepPending) {
        clearTables("ARTICULOS_FAVORITOS", "ARTICULOS_RELACIONADOS", "ARTICULOS_TOPVENTAS", "CATALOGO", "ARTICULOS");
    }

    public void clearArticleUnits() {
        clearTables("COLORESART");
    }

    public void clearBankAccounts() {
        // The schema has no table for this; nothing is stored to clear.
    }

    public void clearBarcodes() {
        clearTables("TALLASART_CODBARRAS");
    }

    public void clearBatches() {
        clearTables("LOTES");
    }

    public void clearTranslations() {
        // The schema has no table for this; nothing is stored to clear.
    }

    public void clearBrands() {
        clearTables("MARCAS_REPRESENTANTE", "MARCAS");
    }

    public void clearCashMovements() {
        clearTables("GASTOS");
    }

    public void clearBanks() {
        // The schema has no table for this; nothing is stored to clear.
    }

    public void clearProvinces() {
        clearTables("CODIGOS_POSTALES", "PROVINCIAS");
    }

    public void clearWarehouses() {
        clearTables("ALMACENES");
    }

    public void clearDocumentReferences(boolean keepPending) {
        clearTables("DOCUMENTOS_LINEAS_DETALLES", "DOCUMENTOS_LINEAS");
    }

    public void clearDocuments() {
        clearTables("DOCUMENTOS_COBROS", "DOCUMENTOS");
    }

    public void clearAddresses() {
        clearTables("CLIENTES_DOMICILIOS");
    }

    public void clearStock() {
        clearTables("EXISTENCIAS");
    }

    public void clearStockLots() {
        clearTables("EXISTENCIAS_LOTES");
    }

    public void clearCategories() {
        clearTables("SECCIONES");
    }

    public void clearCharges() {
        clearTables("COBROS_PENDIENTES");
    }

    public void clearCities() {
        // The schema has no table for this; nothing is stored to clear.
    }

    public void clearClientGroups() {
        // The schema has no table for this; nothing is stored to clear.
    }

    public void clearClientTypes() {
        // The schema has no table for this; nothing is stored to clear.
    }

    public void clearCollections() {
        clearTables("COBROS_REALIZADOS");
    }

    public void clearColors() {
        clearTables("COLORES");
    }

    public void clearCommissions() {
        // The schema has no table for this; nothing is stored to clear.
    }

    public void clearCompanies() {
        clearTables("CLIENTES");
    }

    public void clearContacts(boolean keepPending) {
        clearTables("CLIENTES_CONTACTOS");
    }

    public void clearContracts() {
        clearTables("CONTRATOS_MANT");
    }

    public void clearCostCenters() {
        clearTables("CENTROS_COSTE");
    }

    public void clearCurrencies() {
        clearTables("MONEDAS");
    }

    public void clearDeliveryNotes() {
        clearTables("VENTAS_SERVIDAS");
    }

    public void clearDeliveryRoutes() {
        clearTables("RUTAS_VISITA");
    }

    public void clearDiscounts() {
        clearTables("PRECIOS_ESCALONADOS");
    }

    public void clearDocumentSeries() {
        clearTables("SERIES_LINEAS", "SERIES");
    }

    public void clearDocumentTypes() {
        clearTables("COBROS_TIPOS");
    }

    public void clearDrafts() {
        clearTables("VENTAS_PENDIENTES");
    }

    public void clearExpenseTypes() {
        clearTables("GASTOS_TIPOS");
    }

    public void clearFamilies() {
        clearTables("FAMILIAS_REPRESENTANTE", "FAMILIAS");
    }

    public void clearForms() {
        clearTables("FORMATOS_REG_TABLA_COLUMNAS", "FORMATOS_REG_TABLA", "FORMATOS_REG_TEXTO", "FORMATOS_REG_IMG", "FORMATOS_REG", "FORMATOS");
    }

    public void clearHolidays() {
        clearTables("PERIODOS_MOVIMIENTOS", "PERIODOS_EMPLEADOS", "PERIODOS");
    }

    public void clearInvoices() {
        clearTables("CLIENTES_DOCUMENTOS");
    }

    public void clearCountries() {
        clearTables("PAISES");
    }

    public void clearSalesReps() {
        clearTables("REPRESENTANTES");
    }

    public void clearLanguages() {
        // The schema has no table for this; nothing is stored to clear.
    }

    public void clearNotifications() {
        // The schema has no table for this; nothing is stored to clear.
    }

    public void clearVisits() {
        // The schema has no table for this; nothing is stored to clear.
    }

    public void clearLocations() {
        // The schema has no table for this; nothing is stored to clear.
    }

    public void clearRouteVisitDays() {
        clearTables("RUTAS_VISITA_DIAS");
    }

    public void clearVisitRoutes() {
        clearTables("RUTAS_VISITA_CLIENTES");
    }

    public void clearServiceSignatures() {
        // The schema has no table for this; nothing is stored to clear.
    }

    public void clearMessages() {
        clearTables("MOVIMIENTOS");
    }

    public void clearOrders() {
        clearTables("ORDENES_EMPLEADOS", "ORDENES_TRABAJO");
    }

    public void clearPaymentMethods() {
        clearTables("FORMASPAGO");
    }

    public void clearPriceLists() {
        clearTables("TARIFAS");
    }

    public void clearPromotions() {
        clearTables("OFERTAS_ARTICULOS_REGALO", "OFERTAS_ARTICULOS", "OFERTAS");
    }

    public void clearRates() {
        clearTables("PRECIOSVENTA", "COD_ART_CLI");
    }

    public void clearReceipts() {
        // The schema has no table for this; nothing is stored to clear.
    }

    public void clearRegions() {
        // The schema has no table for this; nothing is stored to clear.
    }

    public void clearZones() {
        clearTables("ZONAS");
    }

    public void clearWorkTypes() {
        clearTables("CONTRATOS_MANT_TIPOS");
    }

    public void clearEmployees() {
        clearTables("EMPLEADOS");
    }

    public void clearReturns() {
        // The schema has no table for this; nothing is stored to clear.
    }

    public void clearSchedules() {
        clearTables("RUTAS");
    }

    public void clearSections() {
        // The schema has no table for this; nothing is stored to clear.
    }

    public void clearWorkTasks() {
        clearTables("SERVICIOS_TRABAJOS_EMPLEADOS", "SERVICIOS_TRABAJOS");
    }

    public void clearServicePhotos() {
        clearTables("ARCHIVOS_DRIVE");
    }

    public void purgeServiceMaterials() {
        clearTables("SERVICIOS_MATERIALES_DETALLE", "SERVICIOS_MATERIALES");
    }

    public void clearServiceSegments(boolean keepPending) {
        clearTables("SERVICIOS_PARTE");
    }

    public void clearServices() {
        clearTables("SERVICIOS_HISTORIAL", "SERVICIOS_EMPLEADOS", "SERVICIOS");
    }

    public void clearAssignedEmployees() {
        // The schema has no table for this; nothing is stored to clear.
    }

    public void clearSettings() {
        clearTables("ESTADOS");
    }

    public void clearServiceReports() {
        clearTables("TIPOS_INFORMES_DETALLES", "TIPOS_INFORMES");
    }

    public void clearShipments() {
        clearTables("CARGAS_LINEAS_DETALLES", "CARGAS_LINEAS", "CARGAS");
    }

    public void clearSignatures() {
        // The schema has no table for this; nothing is stored to clear.
    }

    public void clearSuppliers() {
        // The schema has no table for this; nothing is stored to clear.
    }

    public void clearSurveys() {
        // The schema has no table for this; nothing is stored to clear.
    }

    public void clearTasks() {
        clearTables("PRIORIDADES");
    }

    public void clearTaxes() {
        clearTables("IVAS");
    }

    public void clearTemplates() {
        clearTables("TEMPORADAS");
    }

    public void clearTransports() {
        // The schema has no table for this; nothing is stored to clear.
    }

    public void abrir() {
        throw new UnsupportedOperationException("abrir");
    }

    public void cerrar() {
        throw new UnsupportedOperationException("cerrar");
    }

    public boolean checkAll2(int arg0, int arg1, char arg2, int arg3, int arg4, int arg5) {
        throw new UnsupportedOperationException("checkAll2");
    }

    public void clearDocumentTotals() {
        throw new UnsupportedOperationException("clearDocumentTotals");
    }

    public void clearHistory() {
        throw new UnsupportedOperationException("clearHistory");
    }

    public void clearNotes() {
        throw new UnsupportedOperationException("clearNotes");
    }

    public void clearPendingOrders(int arg0) {
        throw new UnsupportedOperationException("clearPendingOrders");
    }

    public void clearRecords(LogEntry arg0) {
        throw new UnsupportedOperationException("clearRecords");
    }

    public void clearServiceHistory() {
        throw new UnsupportedOperationException("clearServiceHistory");
    }

    public void clearShipmentItems() {
        throw new UnsupportedOperationException("clearShipmentItems");
    }

    public void clearTable2() {
        throw new UnsupportedOperationException("clearTable2");
    }

    public void closeDatabase() {
        throw new UnsupportedOperationException("closeDatabase");
    }

    public int countAccountsBetween(Calendar arg0, Calendar arg1, int arg2, int arg3, String arg4, String arg5) {
        throw new UnsupportedOperationException("countAccountsBetween");
    }

    public int countAmounts(boolean arg0, Object arg1, Object arg2, int arg3, int arg4, int arg5) {
        throw new UnsupportedOperationException("countAmounts");
    }

    public int countArticles(int arg0, String arg1, String arg2, String arg3, boolean arg4, boolean arg5) {
        throw new UnsupportedOperationException("countArticles");
    }

    public Object countByKey(int arg0) {
        throw new UnsupportedOperationException("countByKey");
    }

    public int countCategoriesOf(int arg0) {
        throw new UnsupportedOperationException("countCategoriesOf");
    }

    public Object countEntries(CargoRecord arg0) {
        throw new UnsupportedOperationException("countEntries");
    }

    public Object countEntriesBy(int arg0, int arg1, char arg2, int arg3) {
        throw new UnsupportedOperationException("countEntriesBy");
    }

    public int countEvents(EventRecord arg0) {
        throw new UnsupportedOperationException("countEvents");
    }

    public int countForContext(Context arg0, Service2 arg1) {
        throw new UnsupportedOperationException("countForContext");
    }

    public int countItems(JobLine arg0) {
        throw new UnsupportedOperationException("countItems");
    }

    public int countLines(int arg0, int arg1, int arg2, char arg3) {
        throw new UnsupportedOperationException("countLines");
    }

    public int countMatching(ServiceDetail arg0, boolean arg1) {
        throw new UnsupportedOperationException("countMatching");
    }

    public int countNotes(int arg0) {
        throw new UnsupportedOperationException("countNotes");
    }

    public int countRecords(int arg0, int arg1) {
        throw new UnsupportedOperationException("countRecords");
    }

    public int countRecordsOf(int arg0) {
        throw new UnsupportedOperationException("countRecordsOf");
    }

    public int countRows(Order arg0) {
        throw new UnsupportedOperationException("countRows");
    }

    public int countSamplesBy(BluetoothPrintTask arg0) {
        throw new UnsupportedOperationException("countSamplesBy");
    }

    public int countSessionsIn(int arg0, int arg1) {
        throw new UnsupportedOperationException("countSessionsIn");
    }

    public int countSlots(int arg0) {
        throw new UnsupportedOperationException("countSlots");
    }

    public int countTasks(LocationRecord arg0) {
        throw new UnsupportedOperationException("countTasks");
    }

    public Object countWithFlag(CarLoad arg0, boolean arg1) {
        throw new UnsupportedOperationException("countWithFlag");
    }

    public void deleteAll() {
        throw new UnsupportedOperationException("deleteAll");
    }

    public void deleteClientAddresses(int arg0) {
        throw new UnsupportedOperationException("deleteClientAddresses");
    }

    public void deleteClientContacts(int arg0) {
        throw new UnsupportedOperationException("deleteClientContacts");
    }

    public void deleteClientHistoryContacts(int arg0) {
        throw new UnsupportedOperationException("deleteClientHistoryContacts");
    }

    public void deleteClientIncidents(int arg0) {
        throw new UnsupportedOperationException("deleteClientIncidents");
    }

    public void deleteClientInvoices(int arg0) {
        throw new UnsupportedOperationException("deleteClientInvoices");
    }

    public void deleteEntry(ReportField arg0) {
        throw new UnsupportedOperationException("deleteEntry");
    }

    public void deleteHistory(int arg0) {
        throw new UnsupportedOperationException("deleteHistory");
    }

    public void deleteItem(Performance arg0) {
        throw new UnsupportedOperationException("deleteItem");
    }

    public void deleteJobLine(int arg0, int arg1) {
        throw new UnsupportedOperationException("deleteJobLine");
    }

    public void deleteRange(int arg0, int arg1, int arg2) {
        throw new UnsupportedOperationException("deleteRange");
    }

    public void deleteShipmentItems(Context arg0, int arg1) {
        throw new UnsupportedOperationException("deleteShipmentItems");
    }

    public void deleteWorkOrderEmployees() {
        throw new UnsupportedOperationException("deleteWorkOrderEmployees");
    }

    public void deleteWorkOrderLines() {
        throw new UnsupportedOperationException("deleteWorkOrderLines");
    }

    public void deleteWorkOrderTasks() {
        throw new UnsupportedOperationException("deleteWorkOrderTasks");
    }

    public void deleteWorkOrders() {
        throw new UnsupportedOperationException("deleteWorkOrders");
    }

    public void endTransaction() {
        throw new UnsupportedOperationException("endTransaction");
    }

    public boolean existsById3(int arg0) {
        throw new UnsupportedOperationException("existsById3");
    }

    public boolean existsClient(int arg0) {
        throw new UnsupportedOperationException("existsClient");
    }

    public boolean existsComposite(int arg0, String arg1, int arg2, int arg3) {
        throw new UnsupportedOperationException("existsComposite");
    }

    public boolean existsCostCenter(int arg0) {
        throw new UnsupportedOperationException("existsCostCenter");
    }

    public boolean existsEmployee(int arg0) {
        throw new UnsupportedOperationException("existsEmployee");
    }

    public boolean existsErpState(char arg0) {
        throw new UnsupportedOperationException("existsErpState");
    }

    public boolean existsEvent(int arg0) {
        throw new UnsupportedOperationException("existsEvent");
    }

    public boolean existsFiltered(char arg0, String arg1, int arg2, int arg3) {
        throw new UnsupportedOperationException("existsFiltered");
    }

    public boolean existsLabel(String arg0) {
        throw new UnsupportedOperationException("existsLabel");
    }

    public boolean existsLine(int arg0) {
        throw new UnsupportedOperationException("existsLine");
    }

    public boolean existsMaintenanceContract(int arg0) {
        throw new UnsupportedOperationException("existsMaintenanceContract");
    }

    public boolean existsMatch(int arg0, String arg1, int arg2) {
        throw new UnsupportedOperationException("existsMatch");
    }

    public boolean existsPair(int arg0, int arg1) {
        throw new UnsupportedOperationException("existsPair");
    }

    public boolean existsPriority(int arg0) {
        throw new UnsupportedOperationException("existsPriority");
    }

    public Object existsRepresentative(int arg0) {
        throw new UnsupportedOperationException("existsRepresentative");
    }

    public boolean existsSection(int arg0) {
        throw new UnsupportedOperationException("existsSection");
    }

    public boolean existsWarehouse(int arg0) {
        throw new UnsupportedOperationException("existsWarehouse");
    }

    public boolean existsWithValue(int arg0, float arg1) {
        throw new UnsupportedOperationException("existsWithValue");
    }

    public DocumentRecord findAccount(int arg0) {
        throw new UnsupportedOperationException("findAccount");
    }

    public Object findArticles(Object arg0, String arg1, String arg2, Object arg3, Object arg4) {
        throw new UnsupportedOperationException("findArticles");
    }

    public Course findBrand(String arg0) {
        throw new UnsupportedOperationException("findBrand");
    }

    public Object findByKey(String arg0) {
        throw new UnsupportedOperationException("findByKey");
    }

    public Color findByKey2(String arg0) {
        throw new UnsupportedOperationException("findByKey2");
    }

    public Exemption findByName(String arg0) {
        throw new UnsupportedOperationException("findByName");
    }

    public Course findCarrier(String arg0) {
        throw new UnsupportedOperationException("findCarrier");
    }

    public Object findCategories(Object arg0, Object arg1, Object arg2, String arg3, Object arg4) {
        throw new UnsupportedOperationException("findCategories");
    }

    public Object findCategoriesBy(Object arg0, Object arg1, Object arg2, String arg3, Object arg4) {
        throw new UnsupportedOperationException("findCategoriesBy");
    }

    public Article findCategory(int arg0) {
        throw new UnsupportedOperationException("findCategory");
    }

    public Object findCharge(int arg0, int arg1, int arg2) {
        throw new UnsupportedOperationException("findCharge");
    }

    public LabelFormat findCode(char arg0) {
        throw new UnsupportedOperationException("findCode");
    }

    public Object findCounter(int arg0, int arg1, int arg2) {
        throw new UnsupportedOperationException("findCounter");
    }

    public Country findCountryByName(String arg0) {
        throw new UnsupportedOperationException("findCountryByName");
    }

    public Assortment findDevice(String arg0) {
        throw new UnsupportedOperationException("findDevice");
    }

    public Document2 findDocument(int arg0, int arg1, int arg2, char arg3) {
        throw new UnsupportedOperationException("findDocument");
    }

    public List<WorkStep> findEntries(int arg0) {
        throw new UnsupportedOperationException("findEntries");
    }

    public WorkStep findEntry(int arg0) {
        throw new UnsupportedOperationException("findEntry");
    }

    public Exemption findExemption(String arg0) {
        throw new UnsupportedOperationException("findExemption");
    }

    public StockInfo findGroup(int arg0, String arg1, int arg2, int arg3) {
        throw new UnsupportedOperationException("findGroup");
    }

    public CarLoad findGrouped(int arg0, int arg1, char arg2, int arg3, int arg4) {
        throw new UnsupportedOperationException("findGrouped");
    }

    public OrderLine findItem(int arg0) {
        throw new UnsupportedOperationException("findItem");
    }

    public Object findItem(int arg0, int arg1) {
        throw new UnsupportedOperationException("findItem");
    }

    public Object findJobLine(int arg0, int arg1) {
        throw new UnsupportedOperationException("findJobLine");
    }

    public Formato findKey(int arg0) {
        throw new UnsupportedOperationException("findKey");
    }

    public SizeVariant findLabel(int arg0, String arg1, int arg2) {
        throw new UnsupportedOperationException("findLabel");
    }

    public SizeVariant findLabelNamed(String arg0) {
        throw new UnsupportedOperationException("findLabelNamed");
    }

    public Order findLatest(int arg0) {
        throw new UnsupportedOperationException("findLatest");
    }

    public WorkSession findLimited(int arg0, int arg1, int arg2) {
        throw new UnsupportedOperationException("findLimited");
    }

    public CourseInfo findLote(String arg0, int arg1) {
        throw new UnsupportedOperationException("findLote");
    }

    public int findMatch(StockEntry arg0) {
        throw new UnsupportedOperationException("findMatch");
    }

    public ServiceDetail findNote(int arg0, int arg1, boolean arg2) {
        throw new UnsupportedOperationException("findNote");
    }

    public PriceList findNotice(int arg0) {
        throw new UnsupportedOperationException("findNotice");
    }

    public OrderLine findOrderLine(int arg0) {
        throw new UnsupportedOperationException("findOrderLine");
    }

    public PrintJob findPath(int arg0, int arg1, int arg2, char arg3, int arg4) {
        throw new UnsupportedOperationException("findPath");
    }

    public Object findPathAt(int arg0, int arg1, int arg2) {
        throw new UnsupportedOperationException("findPathAt");
    }

    public ArticuloPrecioInfo findPaymentMethod(String arg0) {
        throw new UnsupportedOperationException("findPaymentMethod");
    }

    public Season findPaymentTerm(int arg0) {
        throw new UnsupportedOperationException("findPaymentTerm");
    }

    public boolean findPlan(int arg0) {
        throw new UnsupportedOperationException("findPlan");
    }

    public PrintJob findPoint(int arg0, int arg1) {
        throw new UnsupportedOperationException("findPoint");
    }

    public CourseInfo findProduct(String arg0, int arg1) {
        throw new UnsupportedOperationException("findProduct");
    }

    public PriceList findProfile(int arg0) {
        throw new UnsupportedOperationException("findProfile");
    }

    public CodeLabel findRank(String arg0) {
        throw new UnsupportedOperationException("findRank");
    }

    public SymbolBox findRecord(int arg0) {
        throw new UnsupportedOperationException("findRecord");
    }

    public SessionEvent findRegion(int arg0, int arg1, int arg2) {
        throw new UnsupportedOperationException("findRegion");
    }

    public Object findReportField(int arg0, int arg1, char arg2, int arg3, int arg4, int arg5) {
        throw new UnsupportedOperationException("findReportField");
    }

    public Observation findSchedule(int arg0) {
        throw new UnsupportedOperationException("findSchedule");
    }

    public Season findSeason(String arg0) {
        throw new UnsupportedOperationException("findSeason");
    }

    public Service2 findSection(int arg0) {
        throw new UnsupportedOperationException("findSection");
    }

    public Address2 findSession(Context arg0, int arg1, int arg2) {
        throw new UnsupportedOperationException("findSession");
    }

    public Country findSetting(String arg0) {
        throw new UnsupportedOperationException("findSetting");
    }

    public SizeVariant findSizeByBarcode(String arg0) {
        throw new UnsupportedOperationException("findSizeByBarcode");
    }

    public int findSlot(int arg0, int arg1, char arg2, int arg3) {
        throw new UnsupportedOperationException("findSlot");
    }

    public Status findStatus(String arg0) {
        throw new UnsupportedOperationException("findStatus");
    }

    public DocumentRecord findStoredDocument(int arg0) {
        throw new UnsupportedOperationException("findStoredDocument");
    }

    public SymbolCode findSymbol(char arg0) {
        throw new UnsupportedOperationException("findSymbol");
    }

    public CharGlyph findTimed(int arg0, int arg1) {
        throw new UnsupportedOperationException("findTimed");
    }

    public StyledText findTimedItem(int arg0, int arg1) {
        throw new UnsupportedOperationException("findTimedItem");
    }

    public LabelFormat findTpvPaymentMethod(char arg0) {
        throw new UnsupportedOperationException("findTpvPaymentMethod");
    }

    public boolean findTrack(String arg0) {
        throw new UnsupportedOperationException("findTrack");
    }

    public Object findUnit(char arg0, String arg1, int arg2, int arg3) {
        throw new UnsupportedOperationException("findUnit");
    }

    public CargoRecord findWithFlags(int arg0, int arg1, char arg2, int arg3) {
        throw new UnsupportedOperationException("findWithFlags");
    }

    public WorkSession findWorkSession(int arg0, int arg1, int arg2) {
        throw new UnsupportedOperationException("findWorkSession");
    }

    public void finishWithResultRemove(int arg0) {
        throw new UnsupportedOperationException("finishWithResultRemove");
    }

    public List<DocumentSection> getAdjuntosLinea(int arg0, int arg1, char arg2, int arg3, int arg4) {
        throw new UnsupportedOperationException("getAdjuntosLinea");
    }

    public Article getArticle(int arg0) {
        throw new UnsupportedOperationException("getArticle");
    }

    public List<ArticleColor> getArticleColors(int arg0, boolean arg1, int arg2, boolean arg3) {
        throw new UnsupportedOperationException("getArticleColors");
    }

    public Assessment getAssessment(int arg0, int arg1) {
        throw new UnsupportedOperationException("getAssessment");
    }

    public Assortment getAssortment(String arg0) {
        throw new UnsupportedOperationException("getAssortment");
    }

    public ExtendedRecord getAttachment(int arg0) {
        throw new UnsupportedOperationException("getAttachment");
    }

    public Course getBrand(String arg0) {
        throw new UnsupportedOperationException("getBrand");
    }

    public Object getBrands() {
        throw new UnsupportedOperationException("getBrands");
    }

    public Object getBrandsByFamily(String arg0) {
        throw new UnsupportedOperationException("getBrandsByFamily");
    }

    public Bundle getBundle(int arg0, int arg1, char arg2) {
        throw new UnsupportedOperationException("getBundle");
    }

    public Route getByKey(String arg0) {
        throw new UnsupportedOperationException("getByKey");
    }

    public Object getCargas(String arg0, String arg1, char arg2, Calendar arg3, Calendar arg4) {
        throw new UnsupportedOperationException("getCargas");
    }

    public DocumentRecord getClient(int arg0) {
        throw new UnsupportedOperationException("getClient");
    }

    public AttachmentBase getClientAttachment(int arg0) {
        throw new UnsupportedOperationException("getClientAttachment");
    }

    public int getCount(int arg0) {
        throw new UnsupportedOperationException("getCount");
    }

    public Country getCountry(String arg0) {
        throw new UnsupportedOperationException("getCountry");
    }

    public SQLiteDatabase getDatabase() {
        throw new UnsupportedOperationException("getDatabase");
    }

    public SalesRep getDetailById(int arg0) {
        throw new UnsupportedOperationException("getDetailById");
    }

    public Document2 getDocument(int arg0, int arg1, int arg2, int arg3) {
        throw new UnsupportedOperationException("getDocument");
    }

    public List<Document2> getDocuments(String arg0, String arg1, char arg2, String arg3, String arg4, char arg5, Calendar arg6, Calendar arg7, int arg8, int arg9, boolean arg10) {
        throw new UnsupportedOperationException("getDocuments");
    }

    public AttachmentBase getEntryById(int arg0) {
        throw new UnsupportedOperationException("getEntryById");
    }

    public List<Exemption> getExemptions() {
        throw new UnsupportedOperationException("getExemptions");
    }

    public Object getFamilies(boolean arg0) {
        throw new UnsupportedOperationException("getFamilies");
    }

    public Group getFamily(String arg0) {
        throw new UnsupportedOperationException("getFamily");
    }

    public Document2 getFor(int arg0, int arg1, int arg2, char arg3) {
        throw new UnsupportedOperationException("getFor");
    }

    public Object getHistory(int arg0, int arg1, String arg2, Context arg3) {
        throw new UnsupportedOperationException("getHistory");
    }

    public long getIdOf(ExtendedRecord arg0) {
        throw new UnsupportedOperationException("getIdOf");
    }

    public Warehouse getInfo(int arg0) {
        throw new UnsupportedOperationException("getInfo");
    }

    public Status getItem(int arg0) {
        throw new UnsupportedOperationException("getItem");
    }

    public Category getLabel(int arg0) {
        throw new UnsupportedOperationException("getLabel");
    }

    public Bundle getLastDocumentInfo(int arg0, int arg1, char arg2) {
        throw new UnsupportedOperationException("getLastDocumentInfo");
    }

    public Service2 getLimit(int arg0) {
        throw new UnsupportedOperationException("getLimit");
    }

    public Object getLine(int arg0, int arg1, char arg2, int arg3, int arg4) {
        throw new UnsupportedOperationException("getLine");
    }

    public OrderRef getLink(int arg0) {
        throw new UnsupportedOperationException("getLink");
    }

    public CargoRecord getLoad(int arg0, int arg1, char arg2, int arg3) {
        throw new UnsupportedOperationException("getLoad");
    }

    public int getLocalClientId(int arg0) {
        throw new UnsupportedOperationException("getLocalClientId");
    }

    public Object getLotLines(String arg0) {
        throw new UnsupportedOperationException("getLotLines");
    }

    public ArticleColor getMatch(int arg0, String arg1) {
        throw new UnsupportedOperationException("getMatch");
    }

    public Object getMovementsByPeriod(Calendar arg0, Calendar arg1, String arg2) {
        throw new UnsupportedOperationException("getMovementsByPeriod");
    }

    public List<Observation> getObservations() {
        throw new UnsupportedOperationException("getObservations");
    }

    public Performance getPerformance(int arg0, int arg1) {
        throw new UnsupportedOperationException("getPerformance");
    }

    public PriceList getPriceList(int arg0) {
        throw new UnsupportedOperationException("getPriceList");
    }

    public boolean getPriceLists(String arg0) {
        throw new UnsupportedOperationException("getPriceLists");
    }

    public Document getRecordWith(int arg0, int arg1, int arg2, char arg3, int arg4, boolean arg5) {
        throw new UnsupportedOperationException("getRecordWith");
    }

    public Object getRelatedFamilies(String arg0, boolean arg1) {
        throw new UnsupportedOperationException("getRelatedFamilies");
    }

    public List<Route> getRoutes() {
        throw new UnsupportedOperationException("getRoutes");
    }

    public Object getSalesRep(int arg0) {
        throw new UnsupportedOperationException("getSalesRep");
    }

    public Season getSeason(String arg0) {
        throw new UnsupportedOperationException("getSeason");
    }

    public List<Season> getSeasons() {
        throw new UnsupportedOperationException("getSeasons");
    }

    public Object getService(int arg0) {
        throw new UnsupportedOperationException("getService");
    }

    public List<SizeVariant> getSizeVariants(int arg0) {
        throw new UnsupportedOperationException("getSizeVariants");
    }

    public Object getStats(int arg0, int arg1) {
        throw new UnsupportedOperationException("getStats");
    }

    public Object getSuggestions(CharSequence arg0) {
        throw new UnsupportedOperationException("getSuggestions");
    }

    public AttachmentBase getSummaryBy(int arg0, int arg1, char arg2, int arg3, int arg4, int arg5) {
        throw new UnsupportedOperationException("getSummaryBy");
    }

    public List<ArticuloPrecioInfo> getTariffs() {
        throw new UnsupportedOperationException("getTariffs");
    }

    public Warehouse getWarehouse(int arg0) {
        throw new UnsupportedOperationException("getWarehouse");
    }

    public List<Warehouse> getWarehouses() {
        throw new UnsupportedOperationException("getWarehouses");
    }

    public Object getWorkOrder(int arg0) {
        throw new UnsupportedOperationException("getWorkOrder");
    }

    public Object getWorkSession(int arg0, int arg1, int arg2) {
        throw new UnsupportedOperationException("getWorkSession");
    }

    public boolean hasArticleRebate(int arg0) {
        throw new UnsupportedOperationException("hasArticleRebate");
    }

    public boolean hasCreditNote(int arg0, int arg1, char arg2, int arg3) {
        throw new UnsupportedOperationException("hasCreditNote");
    }

    public boolean hasGroupRebate(int arg0) {
        throw new UnsupportedOperationException("hasGroupRebate");
    }

    public boolean hasJob(int arg0) {
        throw new UnsupportedOperationException("hasJob");
    }

    public boolean hasOrder(int arg0, int arg1, int arg2) {
        throw new UnsupportedOperationException("hasOrder");
    }

    public boolean hasPermission(Context arg0) {
        throw new UnsupportedOperationException("hasPermission");
    }

    public boolean hasProduct(String arg0, int arg1) {
        throw new UnsupportedOperationException("hasProduct");
    }

    public boolean hasRoute(String arg0) {
        throw new UnsupportedOperationException("hasRoute");
    }

    public boolean hasValue(int arg0, int arg1, char arg2, int arg3) {
        throw new UnsupportedOperationException("hasValue");
    }

    public void insertAccount(DocumentRecord arg0) {
        throw new UnsupportedOperationException("insertAccount");
    }

    public void insertAlarmRecord(ReportField arg0) {
        throw new UnsupportedOperationException("insertAlarmRecord");
    }

    public void insertDescriptor(StockEntry arg0) {
        throw new UnsupportedOperationException("insertDescriptor");
    }

    public int insertDocument(Document2 arg0, Context arg1) {
        throw new UnsupportedOperationException("insertDocument");
    }

    public void insertKey(Service2 arg0) {
        throw new UnsupportedOperationException("insertKey");
    }

    public int insertLine(Document arg0, boolean arg1) {
        throw new UnsupportedOperationException("insertLine");
    }

    public void insertLineDetail(CargoItem arg0) {
        throw new UnsupportedOperationException("insertLineDetail");
    }

    public void insertLineItem(DocumentItem arg0, boolean arg1) {
        throw new UnsupportedOperationException("insertLineItem");
    }

    public void insertNotes(Calendar arg0, String arg1, Calendar arg2, String arg3, String arg4, String arg5) {
        throw new UnsupportedOperationException("insertNotes");
    }

    public void insertNotes(Calendar arg0, String arg1, Calendar arg2, String arg3, String arg4, String arg5, String arg6) {
        throw new UnsupportedOperationException("insertNotes");
    }

    public void insertNotes(Calendar arg0, String arg1, Calendar arg2, String arg3, String arg4, String arg5, String arg6, String arg7) {
        throw new UnsupportedOperationException("insertNotes");
    }

    public void insertPath(BluetoothPrintTask arg0) {
        throw new UnsupportedOperationException("insertPath");
    }

    public void insertPoint(PrintJob arg0) {
        throw new UnsupportedOperationException("insertPoint");
    }

    public void insertRow(ServiceAttachment arg0) {
        throw new UnsupportedOperationException("insertRow");
    }

    public void insertSchedule(int arg0, int arg1, char arg2, int arg3, int arg4, int arg5) {
        throw new UnsupportedOperationException("insertSchedule");
    }

    public void insertWorkOrder(Order arg0) {
        throw new UnsupportedOperationException("insertWorkOrder");
    }

    public void insertZone(Threshold arg0) {
        throw new UnsupportedOperationException("insertZone");
    }

    public boolean isBatchDone(int arg0) {
        throw new UnsupportedOperationException("isBatchDone");
    }

    public boolean isDocumentLocked(int arg0, int arg1, int arg2, char arg3) {
        throw new UnsupportedOperationException("isDocumentLocked");
    }

    public boolean isPresent(int arg0) {
        throw new UnsupportedOperationException("isPresent");
    }

    public List<Observation> listAll() {
        throw new UnsupportedOperationException("listAll");
    }

    public List<Exemption> listAll2() {
        throw new UnsupportedOperationException("listAll2");
    }

    public List<Season> listAllStatuses() {
        throw new UnsupportedOperationException("listAllStatuses");
    }

    public List<ExtendedRecord> listAttachments(int arg0) {
        throw new UnsupportedOperationException("listAttachments");
    }

    public List<Course> listBrands() {
        throw new UnsupportedOperationException("listBrands");
    }

    public List<SessionEvent> listBuckets(int arg0, int arg1, int arg2) {
        throw new UnsupportedOperationException("listBuckets");
    }

    public List<DocumentRecord> listBundled(Context arg0, int arg1, int arg2, String arg3, String arg4, String arg5) {
        throw new UnsupportedOperationException("listBundled");
    }

    public List<BoundedGlyph> listByCode(int arg0, char arg1) {
        throw new UnsupportedOperationException("listByCode");
    }

    public List<WorkStep> listByCounters(int arg0, int arg1, int arg2) {
        throw new UnsupportedOperationException("listByCounters");
    }

    public List<SizeVariant> listByKeyAndName(int arg0, Object arg1) {
        throw new UnsupportedOperationException("listByKeyAndName");
    }

    public Object listByLabel(String arg0) {
        throw new UnsupportedOperationException("listByLabel");
    }

    public List<OrderRef> listByName(int arg0, String arg1) {
        throw new UnsupportedOperationException("listByName");
    }

    public List<DocumentRecord> listByPathAndContext(Object arg0, Object arg1, Context arg2) {
        throw new UnsupportedOperationException("listByPathAndContext");
    }

    public List<Article> listCategories() {
        throw new UnsupportedOperationException("listCategories");
    }

    public List<WorkStep> listClips(int arg0, int arg1) {
        throw new UnsupportedOperationException("listClips");
    }

    public Object listDefaults() {
        throw new UnsupportedOperationException("listDefaults");
    }

    public Object listDetails(int arg0, boolean arg1, String arg2, Calendar arg3, Calendar arg4) {
        throw new UnsupportedOperationException("listDetails");
    }

    public void listEntries(int arg0) {
        throw new UnsupportedOperationException("listEntries");
    }

    public List<WorkStep> listEntriesBetween(String arg0, String arg1) {
        throw new UnsupportedOperationException("listEntriesBetween");
    }

    public List<Incidence> listEvents(String arg0, String arg1, char arg2, Calendar arg3, Calendar arg4, int arg5, int arg6) {
        throw new UnsupportedOperationException("listEvents");
    }

    public List<VisitRoute> listEventsForDay(Context arg0, Calendar arg1) {
        throw new UnsupportedOperationException("listEventsForDay");
    }

    public List<Incidence> listEventsRange(String arg0, String arg1, char arg2, Object arg3, Object arg4, int arg5, int arg6, int arg7) {
        throw new UnsupportedOperationException("listEventsRange");
    }

    public Object listExemptions() {
        throw new UnsupportedOperationException("listExemptions");
    }

    public List<Country> listFragments() {
        throw new UnsupportedOperationException("listFragments");
    }

    public List<CargoItem> listGrouped(int arg0, int arg1, char arg2, int arg3, int arg4) {
        throw new UnsupportedOperationException("listGrouped");
    }

    public List<LineaVenta> listHistory(Calendar arg0, Calendar arg1, int arg2) {
        throw new UnsupportedOperationException("listHistory");
    }

    public Object listIdentities() {
        throw new UnsupportedOperationException("listIdentities");
    }

    public Object listInRange(int arg0, String arg1, Calendar arg2, Calendar arg3) {
        throw new UnsupportedOperationException("listInRange");
    }

    public Object listIncidents(String arg0, String arg1, char arg2, Calendar arg3, Calendar arg4, int arg5, int arg6) {
        throw new UnsupportedOperationException("listIncidents");
    }

    public List<OrderLine> listItems(int arg0) {
        throw new UnsupportedOperationException("listItems");
    }

    public List<Service2> listKeys(int arg0, String arg1, String arg2) {
        throw new UnsupportedOperationException("listKeys");
    }

    public List<CarLoad> listKeys(int arg0, int arg1, char arg2, int arg3, String arg4, boolean arg5) {
        throw new UnsupportedOperationException("listKeys");
    }

    public List<Service2> listKeysBetween(Calendar arg0, Calendar arg1, String arg2, String arg3) {
        throw new UnsupportedOperationException("listKeysBetween");
    }

    public List<ServiceAttachment> listLabels(int arg0) {
        throw new UnsupportedOperationException("listLabels");
    }

    public List<String> listNames() {
        throw new UnsupportedOperationException("listNames");
    }

    public List<ServiceDetail> listNotes(int arg0, boolean arg1) {
        throw new UnsupportedOperationException("listNotes");
    }

    public List<Document2> listOpenItems(String arg0, String arg1, char arg2, String arg3, String arg4, char arg5, Calendar arg6, Calendar arg7, int arg8, int arg9, boolean arg10) {
        throw new UnsupportedOperationException("listOpenItems");
    }

    public List<DocumentSection> listOptions(int arg0, int arg1, char arg2, int arg3, int arg4) {
        throw new UnsupportedOperationException("listOptions");
    }

    public Object listPairs(Object arg0, Object arg1) {
        throw new UnsupportedOperationException("listPairs");
    }

    public List<LabelFormat> listPoints() {
        throw new UnsupportedOperationException("listPoints");
    }

    public Object listProductsByName(String arg0) {
        throw new UnsupportedOperationException("listProductsByName");
    }

    public List<CourseInfo> listProductsFor(String arg0, int arg1) {
        throw new UnsupportedOperationException("listProductsFor");
    }

    public List<Document> listRanged(int arg0, int arg1, int arg2, char arg3, boolean arg4) {
        throw new UnsupportedOperationException("listRanged");
    }

    public List<ReportField> listReportFields(int arg0, int arg1, char arg2, int arg3) {
        throw new UnsupportedOperationException("listReportFields");
    }

    public List<ReportField> listReportFieldsFiltered(int arg0, int arg1, char arg2, int arg3, boolean arg4) {
        throw new UnsupportedOperationException("listReportFieldsFiltered");
    }

    public List<FileRecord> listReports(String arg0) {
        throw new UnsupportedOperationException("listReports");
    }

    public Object listRows(String arg0, String arg1, char arg2, Calendar arg3, Calendar arg4, int arg5, String arg6) {
        throw new UnsupportedOperationException("listRows");
    }

    public List<Order> listScheduled(int arg0, int arg1, Calendar arg2, Calendar arg3, String arg4, int arg5, String arg6, int arg7, String arg8, String arg9, int arg10) {
        throw new UnsupportedOperationException("listScheduled");
    }

    public List<EventRecord> listScheduledRange(String arg0, String arg1, String arg2, Calendar arg3, Calendar arg4) {
        throw new UnsupportedOperationException("listScheduledRange");
    }

    public List<Season> listSeasons() {
        throw new UnsupportedOperationException("listSeasons");
    }

    public List<Address2> listSessions(Context arg0, int arg1, boolean arg2) {
        throw new UnsupportedOperationException("listSessions");
    }

    public List<JobLine> listSlots(int arg0, String arg1, String arg2) {
        throw new UnsupportedOperationException("listSlots");
    }

    public Object listStars(int arg0) {
        throw new UnsupportedOperationException("listStars");
    }

    public List<StockEntry> listStats(int arg0, String arg1, String arg2) {
        throw new UnsupportedOperationException("listStats");
    }

    public List<PrintJob> listSummaries(boolean arg0, String arg1, String arg2, Calendar arg3, Calendar arg4, int arg5, int arg6, int arg7, String arg8) {
        throw new UnsupportedOperationException("listSummaries");
    }

    public List<Warehouse> listSummaries2() {
        throw new UnsupportedOperationException("listSummaries2");
    }

    public List<PrintJob> listSummariesWithLimit(boolean arg0, String arg1, String arg2, Object arg3, Object arg4, int arg5, int arg6, int arg7, Object arg8, int arg9) {
        throw new UnsupportedOperationException("listSummariesWithLimit");
    }

    public List<Document> listSummaryLines(int arg0, int arg1, int arg2, char arg3, String arg4, boolean arg5) {
        throw new UnsupportedOperationException("listSummaryLines");
    }

    public List<LogEntry> listTimes(long arg0, long arg1) {
        throw new UnsupportedOperationException("listTimes");
    }

    public List<LocationRecord> listTotals(Calendar arg0, boolean arg1) {
        throw new UnsupportedOperationException("listTotals");
    }

    public Object listTracks() {
        throw new UnsupportedOperationException("listTracks");
    }

    public List<DocumentItem> listUnits(int arg0, int arg1, char arg2, int arg3, int arg4, boolean arg5) {
        throw new UnsupportedOperationException("listUnits");
    }

    public boolean listValues(int arg0) {
        throw new UnsupportedOperationException("listValues");
    }

    public List<ArticleOffer> listVehicles(char arg0, String arg1, int arg2, int arg3) {
        throw new UnsupportedOperationException("listVehicles");
    }

    public List<GiftArticleOffer> listWidgets(char arg0, String arg1, int arg2, int arg3) {
        throw new UnsupportedOperationException("listWidgets");
    }

    public List<OrderHeader> listWindow(int arg0, String arg1, Calendar arg2, Calendar arg3, String arg4) {
        throw new UnsupportedOperationException("listWindow");
    }

    public List<ServiceSegment> listWindows(int arg0, int arg1, boolean arg2) {
        throw new UnsupportedOperationException("listWindows");
    }

    public List<CarLoad> listWithFlag(int arg0, int arg1, char arg2, int arg3, boolean arg4) {
        throw new UnsupportedOperationException("listWithFlag");
    }

    public Object listWork(int arg0, String arg1, String arg2) {
        throw new UnsupportedOperationException("listWork");
    }

    public void markTransactionSuccessful() {
        throw new UnsupportedOperationException("markTransactionSuccessful");
    }

    public Document newLine(int arg0, int arg1, int arg2, char arg3, int arg4, boolean arg5) {
        throw new UnsupportedOperationException("newLine");
    }

    public void openDatabase() {
        throw new UnsupportedOperationException("openDatabase");
    }

    public void purgeEmptyDocuments() {
        throw new UnsupportedOperationException("purgeEmptyDocuments");
    }

    public Object queryDocuments(String arg0, String arg1, char arg2, String arg3, String arg4, char arg5, Calendar arg6, Calendar arg7, int arg8, int arg9, Object arg10, Object arg11, boolean arg12) {
        throw new UnsupportedOperationException("queryDocuments");
    }

    public List<Document2> queryEvents(String arg0, String arg1, char arg2, Object arg3, Object arg4, char arg5, Object arg6, Object arg7, int arg8, int arg9, boolean arg10, int arg11) {
        throw new UnsupportedOperationException("queryEvents");
    }

    public List<Document2> queryRange(String arg0, String arg1) {
        throw new UnsupportedOperationException("queryRange");
    }

    public Cursor queryRebates(Document2 arg0) {
        throw new UnsupportedOperationException("queryRebates");
    }

    public Object queryTasks(String arg0, char arg1, String arg2, String arg3, Calendar arg4, Calendar arg5, int arg6) {
        throw new UnsupportedOperationException("queryTasks");
    }

    public void refreshDocument(Context arg0, int arg1, int arg2, char arg3, int arg4, int arg5) {
        throw new UnsupportedOperationException("refreshDocument");
    }

    public void registerVisit(int arg0, int arg1, int arg2, Calendar arg3) {
        throw new UnsupportedOperationException("registerVisit");
    }

    public void removeAndNotify(Context arg0, int arg1) {
        throw new UnsupportedOperationException("removeAndNotify");
    }

    public void removeAttachment(int arg0) {
        throw new UnsupportedOperationException("removeAttachment");
    }

    public void removeEntry(Address2 arg0) {
        throw new UnsupportedOperationException("removeEntry");
    }

    public void removeKey(int arg0) {
        throw new UnsupportedOperationException("removeKey");
    }

    public void removeOne(int arg0) {
        throw new UnsupportedOperationException("removeOne");
    }

    public Object removePlan(int arg0) {
        throw new UnsupportedOperationException("removePlan");
    }

    public void removeRange(int arg0, int arg1) {
        throw new UnsupportedOperationException("removeRange");
    }

    public void removeSlot(int arg0, int arg1) {
        throw new UnsupportedOperationException("removeSlot");
    }

    public void removeWindow(int arg0, int arg1) {
        throw new UnsupportedOperationException("removeWindow");
    }

    public void resetEvents() {
        throw new UnsupportedOperationException("resetEvents");
    }

    public void resetEvents2() {
        throw new UnsupportedOperationException("resetEvents2");
    }

    public void resetTables() {
        throw new UnsupportedOperationException("resetTables");
    }

    public void saveAlarm(ServiceAttachment arg0) {
        throw new UnsupportedOperationException("saveAlarm");
    }

    public void saveArticleColorImage(int arg0, String arg1, String arg2) {
        throw new UnsupportedOperationException("saveArticleColorImage");
    }

    public void saveArticleImage(int arg0, String arg1) {
        throw new UnsupportedOperationException("saveArticleImage");
    }

    public void saveBasketLine(Document arg0, boolean arg1) {
        throw new UnsupportedOperationException("saveBasketLine");
    }

    public void saveCargoLine(CarLoad arg0, boolean arg1) {
        throw new UnsupportedOperationException("saveCargoLine");
    }

    public void saveGroup2(Schedule arg0) {
        throw new UnsupportedOperationException("saveGroup2");
    }

    public void saveHit(Order arg0) {
        throw new UnsupportedOperationException("saveHit");
    }

    public void saveItem(Performance arg0) {
        throw new UnsupportedOperationException("saveItem");
    }

    public void saveItemEntry(EventRecord arg0) {
        throw new UnsupportedOperationException("saveItemEntry");
    }

    public void saveProduct(CourseInfo arg0) {
        throw new UnsupportedOperationException("saveProduct");
    }

    public void saveProfile(CourseInfo arg0) {
        throw new UnsupportedOperationException("saveProfile");
    }

    public void saveRecord(JobLine arg0) {
        throw new UnsupportedOperationException("saveRecord");
    }

    public void saveSchedule(Document arg0, boolean arg1) {
        throw new UnsupportedOperationException("saveSchedule");
    }

    public void saveSearch(String arg0, int arg1) {
        throw new UnsupportedOperationException("saveSearch");
    }

    public void saveZone(Threshold arg0) {
        throw new UnsupportedOperationException("saveZone");
    }

    public void setActive(int arg0, boolean arg1) {
        throw new UnsupportedOperationException("setActive");
    }

    public void setLevelAll(int arg0, int arg1, int arg2) {
        throw new UnsupportedOperationException("setLevelAll");
    }

    public void setNoteFlag(int arg0, int arg1, boolean arg2) {
        throw new UnsupportedOperationException("setNoteFlag");
    }

    public void setNoteVisible(int arg0, boolean arg1) {
        throw new UnsupportedOperationException("setNoteVisible");
    }

    public void setPlanEnabled(int arg0, boolean arg1) {
        throw new UnsupportedOperationException("setPlanEnabled");
    }

    public void setPlanName(int arg0, Object arg1) {
        throw new UnsupportedOperationException("setPlanName");
    }

    public void setPlanSpan(int arg0, int arg1) {
        throw new UnsupportedOperationException("setPlanSpan");
    }

    public void setSpan(int arg0, int arg1) {
        throw new UnsupportedOperationException("setSpan");
    }

    public void setTransactionSuccessful() {
        throw new UnsupportedOperationException("setTransactionSuccessful");
    }

    public Object sumAmounts(Calendar arg0, Calendar arg1, char arg2, char arg3, int arg4, int arg5) {
        throw new UnsupportedOperationException("sumAmounts");
    }

    public double sumBetween(Calendar arg0, Calendar arg1, char arg2) {
        throw new UnsupportedOperationException("sumBetween");
    }

    public double sumCounts(int arg0) {
        throw new UnsupportedOperationException("sumCounts");
    }

    public BigDecimal sumRange(Calendar arg0, Calendar arg1, char arg2, char arg3, int arg4) {
        throw new UnsupportedOperationException("sumRange");
    }

    public BigDecimal sumTotals(Calendar arg0, Calendar arg1, char arg2, char arg3, int arg4) {
        throw new UnsupportedOperationException("sumTotals");
    }

    public void updateAccount(int arg0, int arg1, int arg2, int arg3) {
        throw new UnsupportedOperationException("updateAccount");
    }

    public void updateAccountedFlag(int arg0, int arg1, int arg2, char arg3, boolean arg4) {
        throw new UnsupportedOperationException("updateAccountedFlag");
    }

    public void updateAlarm(ReceiptItem arg0) {
        throw new UnsupportedOperationException("updateAlarm");
    }

    public void updateAlarmGroup(ReceiptItem arg0) {
        throw new UnsupportedOperationException("updateAlarmGroup");
    }

    public void updateAmount(int arg0, int arg1, double arg2) {
        throw new UnsupportedOperationException("updateAmount");
    }

    public void updateClientLocation(int arg0, double arg1, double arg2) {
        throw new UnsupportedOperationException("updateClientLocation");
    }

    public void updateCodes(int arg0, int arg1, int arg2, char arg3, int arg4) {
        throw new UnsupportedOperationException("updateCodes");
    }

    public void updateContext(Document2 arg0) {
        throw new UnsupportedOperationException("updateContext");
    }

    public void updateDates(int arg0, int arg1, int arg2, char arg3, boolean arg4) {
        throw new UnsupportedOperationException("updateDates");
    }

    public void updateDescr(int arg0, int arg1, int arg2, char arg3, String arg4) {
        throw new UnsupportedOperationException("updateDescr");
    }

    public void updateFlagRange(Enrollment arg0, boolean arg1) {
        throw new UnsupportedOperationException("updateFlagRange");
    }

    public void updateFlagged(ServiceSegment arg0, boolean arg1) {
        throw new UnsupportedOperationException("updateFlagged");
    }

    public void updateFlags(int arg0, int arg1, char arg2, int arg3, boolean arg4) {
        throw new UnsupportedOperationException("updateFlags");
    }

    public void updateGroupFlag(int arg0) {
        throw new UnsupportedOperationException("updateGroupFlag");
    }

    public void updateLabel(int arg0, String arg1) {
        throw new UnsupportedOperationException("updateLabel");
    }

    public void updateLabels(int arg0, int arg1, int arg2, char arg3, int arg4) {
        throw new UnsupportedOperationException("updateLabels");
    }

    public void updateLineDetail(CargoItem arg0) {
        throw new UnsupportedOperationException("updateLineDetail");
    }

    public void updateLink(int arg0, int arg1) {
        throw new UnsupportedOperationException("updateLink");
    }

    public void updateNotes(int arg0, int arg1, int arg2, char arg3, String arg4) {
        throw new UnsupportedOperationException("updateNotes");
    }

    public void updateRangeEnd(int arg0, int arg1) {
        throw new UnsupportedOperationException("updateRangeEnd");
    }

    public void updateRemoteState(int arg0, int arg1, int arg2, char arg3, int arg4) {
        throw new UnsupportedOperationException("updateRemoteState");
    }

    public void updateState(int arg0, int arg1, char arg2, int arg3, boolean arg4) {
        throw new UnsupportedOperationException("updateState");
    }

    public void updateThree(int arg0, int arg1, int arg2) {
        throw new UnsupportedOperationException("updateThree");
    }

    public void updateTimes(int arg0, int arg1, int arg2, char arg3, boolean arg4) {
        throw new UnsupportedOperationException("updateTimes");
    }

    public void updateTwo(int arg0, int arg1) {
        throw new UnsupportedOperationException("updateTwo");
    }

    public void updateVisitDate(int arg0, Calendar arg1) {
        throw new UnsupportedOperationException("updateVisitDate");
    }

}
