/*
 * Holds one SQLiteDatabase handle for the app's local store and passes it, as the first argument,
 * to static table helpers, so most public methods here are one-line forwards and many different
 * names reach the same helper call. getInstance builds the shared static SQLiteOpenHelper once.
 * open and close keep a use count so nested users share one handle, and every forward needs an
 * open in effect. Callers drive transactions in the order beginTransaction, then
 * setTransactionSuccessful or markTransactionSuccessful, then endTransaction. recreateSchema
 * empties the tables it lists with foreign key checks off and switches them back on the same way.
 * Several overloads reach different tables under one name, so the argument types decide what a
 * call touches.
 */
package app.database;

import android.content.Context;
import app.timesheet.PeriodMovementRow;
import es.brasalor.mobile.features.work.ui.ServiceJobAdapter;
import es.brasalor.mobile.features.work.ui.WorkOrderAdapter;
import app.clients.ClientDocument;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import app.cargo.CargoLine;
import app.cargo.CargoLineSize;
import app.cargo.CargoRecord;
import app.clients.ClientAddress;
import app.clients.Country;
import app.clients.Client;
import app.clients.ClientAttachment;
import app.clients.Route;
import app.clients.Contact;
import app.document.Document;
import app.document.DocumentLine;
import app.document.DocumentItem;
import app.document.DocumentSection;
import app.document.ReportField;
import app.document.model.Article;
import app.document.model.ArticleBarcodeRecord;
import app.document.model.ArticleColor;
import app.document.model.ArticleColorEntity;
import app.document.model.ArticleOffer;
import app.document.model.ArticuloPrecioInfo;
import app.document.model.ServedSale;
import app.document.model.Assortment;
import app.document.model.AssortmentLine;
import app.document.model.AttachmentBase;
import app.document.model.BrandRef;
import app.document.model.Color;
import app.document.model.Brand;
import app.document.model.Lot;
import app.document.model.ArticleLine;
import app.document.model.StockLot;
import app.document.model.Offer;
import app.document.model.TaxRate;
import app.document.model.FamilyRepresentative;
import app.document.model.GiftArticleOffer;
import app.document.model.Family;
import app.document.model.PaymentMethod;
import app.document.model.PendingSale;
import app.document.model.PrecioEscalonado;
import app.document.model.PriceList;
import app.document.model.SalesRep;
import app.document.model.Season;
import app.document.model.SerialLine;
import app.document.model.Serie;
import app.document.model.SizeVariant;
import app.document.model.StockInfo;
import app.document.model.SalePrice;
import app.document.model.Warehouse;
import app.incidence.Incidence;
import app.incidence.IncidenceType;
import app.jobs.Section;
import app.jobs.ContractType;
import app.jobs.JobLine;
import app.jobs.Order;
import app.jobs.ServiceHistoryEntry;
import app.jobs.CostCenter;
import app.jobs.MaintenanceContract;
import app.jobs.ServiceReport;
import app.jobs.OrderAssignment;
import app.jobs.Service;
import app.jobs.ServiceAssignment;
import app.jobs.ServiceAttachment;
import app.jobs.ServiceMaterial;
import app.jobs.ServiceMaterialItem;
import app.jobs.Priority;
import app.jobs.OrderState;
import app.jobs.Employee;
import app.location.LocationRecord;
import app.log.LogEntry;
import app.model.ArticleAttribute;
import app.model.TopSellingArticle;
import app.model2.Expense;
import app.printer2.CompletedCollection;
import app.printer2.CollectionType;
import app.printer2.PendingCollection;
import app.render.ReportDetail;
import app.render.FormatImage;
import app.render.Formato;
import app.render.TextFormat;
import app.render.ReportType;
import app.render.FormatRecord;
import app.sync.SyncRequest;
import app.timesheet.PeriodMovement;
import app.timesheet.Period;
import es.brasalor.mobile.features.docs.ui.DocumentAdapter;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;
import records.HistoryItem;
import route.RouteVisit;
import route.RouteVisitDay;
import route.RouteVisitClient;
import sales.LineaVenta;

public class DatabaseFacade {
    /**
     * Process-wide object that getInstance hands out; it is created at most once because
     * getInstance is synchronized and checks this field for null before building anything.
     */
    private static LocalDatabase instance;
    /**
     * Static, so every object of this class opens through the same helper; it is assigned only
     * inside getInstance, so calling open before any getInstance call throws a
     * NullPointerException at getWritableDatabase.
     */
    private static SQLiteOpenHelper dbHelper;
    /**
     * Handle from the helper's first open; every forwarding method passes it on, so those calls
     * must run between an open and its matching final close. After that close the field still
     * holds the closed handle, not null.
     */
    private SQLiteDatabase database;
    /**
     * Number of open calls not yet matched by close, changed only inside the synchronized open and
     * close. Example: open, open, close leaves 1 and the handle stays open; one more close brings
     * it to 0 and closes it.
     */
    private int openCount;

    /**
     * The one facade of the process; its helper opens the database file named in LocalDatabase.
     */
    public static synchronized LocalDatabase getInstance(Context context) {
        // The application context is kept instead of the caller's so the helper does not hold a
        // short-lived Activity; the helper is built before the instance, and both only on the
        // first call.
        if (instance == null) {
            dbHelper = new LocalDatabase.DatabaseHelper(context.getApplicationContext(),
                    LocalDatabase.DATABASE_NAME, null, LocalDatabase.DATABASE_VERSION);
            instance = new LocalDatabase();
        }
        return instance;
    }

    // Opens the database on the first call; later calls only count the users.
    public synchronized void open() {
        // The count rises before the check, so only the call that takes it from 0 to 1 opens the
        // handle; the rest just share it.
        openCount++;

        if (openCount == 1) {
            // If getWritableDatabase throws here, the count has already been raised to 1, so later
            // opens do not retry until a close brings the count back to 0.
            database = dbHelper.getWritableDatabase();

            try {
                // Foreign key enforcement in SQLite is set per connection and is off by default,
                // so it is switched on each time the handle is opened; a failure is only printed
                // and the handle stays open without enforcement.
                database.setForeignKeyConstraintsEnabled(true);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    // Closes the database once the last user has released it.
    public synchronized void close() {
        // Each close must follow a matching open: the handle is closed only when the count lands
        // exactly on 0, so an extra close drives it negative and the next open then never sees 1
        // and does not reopen.
        openCount--;

        if (openCount == 0) {
            database.close();
        }
    }

    /**
     * Synchronized like open and close, while endTransaction and setTransactionSuccessful are not;
     * SQLiteDatabase binds a transaction to the thread that began it, so the same thread must mark
     * and end it.
     */
    public synchronized void beginTransaction() {
        database.beginTransaction();
    }

    /**
     * Empties each listed table through the clear methods below; no table is dropped or created.
     * Checks are switched off first so a table can be emptied while rows elsewhere still point at
     * it, and switchedOff records which mechanism worked so the same one restores them. An
     * exception from any delete leaves the method before the final step, so enforcement stays off
     * on this connection.
     */
    public void recreateSchema() {
        boolean switchedOff = true;
        try {
            database.setForeignKeyConstraintsEnabled(false);
        } catch (Exception e) {
            switchedOff = false;
            e.printStackTrace();
            // Fall back to the PRAGMA when the API call fails
            String sql = String.format("PRAGMA foreign_keys = %s", "OFF");
            database.execSQL(sql);
            // Inside a transaction the pragma above has no effect, so the checks are deferred
            // to the commit instead, by which time the tables are empty.
            database.execSQL("PRAGMA defer_foreign_keys = ON");
        }
        // The clears run in this fixed order, and within each clearTables call the tables go left
        // to right; methods whose body holds only a comment are still called here and do nothing.
        clearAgents();
        clearAgencies();
        clearAlerts();
        clearAppointments();
        clearArticleFamilies();
        clearArticleGroups();
        clearArticleImages();
        clearArticleNotes();
        clearArticleSizes();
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
        // clearDocumentReferences runs before clearDocuments, so the line detail and line tables
        // are empty before the document and its collection rows are deleted.
        clearDocumentReferences(false);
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
        // Service materials and service parts are cleared before clearServices removes the
        // history, employee and service tables.
        purgeServiceMaterials();
        clearServiceSegments(false);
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
        if (switchedOff) {
            database.setForeignKeyConstraintsEnabled(true);
        } else {
            database.execSQL("PRAGMA foreign_keys = ON");
        }
    }

    /**
     * Deletes every row of the named tables, in the order given.
     */
    private void clearTables(String... tables) {
        for (String table : tables) {
            // A null where clause deletes every row and the row count returned is discarded; a
            // name with no matching table makes delete throw and skips the names after it.
            database.delete(table, null, null);
        }
    }

    public void clearAgents() {
        // The method name and the table differ: the one table emptied is REPRESENTANTES_GPS.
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
        // SURTIDOS_LINEAS is emptied before SURTIDOS because clearTables works through its names
        // in order.
        clearTables("SURTIDOS_LINEAS", "SURTIDOS");
    }

    public void clearArticleImages() {
        // The schema has no table for this; nothing is stored to clear.
    }

    public void clearArticleNotes() {
        // Values table first, keys table second, in the order given to clearTables.
        clearTables("ARTICULOS_META_VALORES", "ARTICULOS_META_CLAVES");
    }

    public void clearArticleSizes() {
        clearTables("TALLASART");
    }

    public void clearArticles(boolean keepPending) {
        // Five tables in one call: favourites, related, top sellers and catalogue rows go before
        // ARTICULOS itself.
        clearTables("ARTICULOS_FAVORITOS", "ARTICULOS_RELACIONADOS", "ARTICULOS_TOPVENTAS", "CATALOGO", "ARTICULOS");
    }

    public void clearArticleUnits() {
        // The method name and the table differ: this empties COLORESART.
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
        // Representative brand links go before the brand table.
        clearTables("MARCAS_REPRESENTANTE", "MARCAS");
    }

    public void clearCashMovements() {
        clearTables("GASTOS");
    }

    public void clearBanks() {
        // The schema has no table for this; nothing is stored to clear.
    }

    public void clearProvinces() {
        // Postal codes are emptied before the provinces table.
        clearTables("CODIGOS_POSTALES", "PROVINCIAS");
    }

    public void clearWarehouses() {
        clearTables("ALMACENES");
    }

    public void clearDocumentReferences(boolean keepPending) {
        // Line detail rows go before line rows in the order passed to clearTables.
        clearTables("DOCUMENTOS_LINEAS_DETALLES", "DOCUMENTOS_LINEAS");
    }

    public void clearDocuments() {
        // Collection rows of documents are emptied before DOCUMENTOS.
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
        // The one table emptied is CLIENTES, whatever the method name suggests.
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
        // The one table emptied is COBROS_TIPOS, the table behind the collection type helpers.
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
        // Six format tables, from the column rows of table records down to FORMATOS itself, in the
        // order listed.
        clearTables("FORMATOS_REG_TABLA_COLUMNAS", "FORMATOS_REG_TABLA", "FORMATOS_REG_TEXTO", "FORMATOS_REG_IMG", "FORMATOS_REG", "FORMATOS");
    }

    public void clearHolidays() {
        // Movements and employees of periods go before PERIODOS.
        clearTables("PERIODOS_MOVIMIENTOS", "PERIODOS_EMPLEADOS", "PERIODOS");
    }

    public void clearInvoices() {
        // The one table emptied is CLIENTES_DOCUMENTOS.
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
        // The one table emptied is MOVIMIENTOS.
        clearTables("MOVIMIENTOS");
    }

    public void clearOrders() {
        // Order employee rows go before the work orders table.
        clearTables("ORDENES_EMPLEADOS", "ORDENES_TRABAJO");
    }

    public void clearPaymentMethods() {
        clearTables("FORMASPAGO");
    }

    public void clearPriceLists() {
        clearTables("TARIFAS");
    }

    public void clearPromotions() {
        // Gift article offers, then article offers, then OFERTAS.
        clearTables("OFERTAS_ARTICULOS_REGALO", "OFERTAS_ARTICULOS", "OFERTAS");
    }

    public void clearRates() {
        // Two tables: sale prices and client article codes.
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
        // The one table emptied is RUTAS.
        clearTables("RUTAS");
    }

    public void clearSections() {
        // The schema has no table for this; nothing is stored to clear.
    }

    public void clearWorkTasks() {
        // Work task employees go before the work tasks table.
        clearTables("SERVICIOS_TRABAJOS_EMPLEADOS", "SERVICIOS_TRABAJOS");
    }

    public void clearServicePhotos() {
        // The one table emptied is ARCHIVOS_DRIVE, the table name of the Drive file rows.
        clearTables("ARCHIVOS_DRIVE");
    }

    public void purgeServiceMaterials() {
        // Material detail rows go before material rows.
        clearTables("SERVICIOS_MATERIALES_DETALLE", "SERVICIOS_MATERIALES");
    }

    public void clearServiceSegments(boolean keepPending) {
        clearTables("SERVICIOS_PARTE");
    }

    public void clearServices() {
        // History and employee rows of services go before SERVICIOS.
        clearTables("SERVICIOS_HISTORIAL", "SERVICIOS_EMPLEADOS", "SERVICIOS");
    }

    public void clearServices(int arg0) {
        // Unlike clearServices(), this overload deletes one client's service history through
        // ServiceHistoryDao.deleteByClient, the same call deleteClientServiceHistory and
        // deleteServiceHistoryByClient make.
        ServiceHistoryDao.deleteByClient(database, arg0);
    }

    public void clearAssignedEmployees() {
        // The schema has no table for this; nothing is stored to clear.
    }

    public void clearSettings() {
        // The one table emptied is ESTADOS.
        clearTables("ESTADOS");
    }

    public void clearServiceReports() {
        // Detail rows of report types go before TIPOS_INFORMES.
        clearTables("TIPOS_INFORMES_DETALLES", "TIPOS_INFORMES");
    }

    public void clearShipments() {
        // Load line detail rows, then load lines, then CARGAS.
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
        // The one table emptied is PRIORIDADES.
        clearTables("PRIORIDADES");
    }

    public void clearTaxes() {
        clearTables("IVAS");
    }

    public void clearTemplates() {
        // The one table emptied is TEMPORADAS.
        clearTables("TEMPORADAS");
    }

    public void clearTransports() {
        // The schema has no table for this; nothing is stored to clear.
    }

    public void abrir() {
        // Alias of open, so it raises the same use count and needs a matching cerrar, close or
        // closeDatabase.
        open();
    }

    public void cerrar() {
        // Alias of close; it lowers the same use count that abrir, open and openDatabase raise.
        close();
    }

    public boolean existsPaymentCollection(int arg0, int arg1, char arg2, int arg3, int arg4, int arg5) {
        // Uses the six-part key that deletePaymentCollection names as document year, channel,
        // type, number, then client and charge; findPaymentCollection and markCollected take the
        // same order.
        return PaymentCollectionDao.exists(database, arg0, arg1, arg2, arg3, arg4, arg5);
    }

    public void clearDocumentTotals() {
        throw new UnsupportedOperationException("clearDocumentTotals");
    }

    public void clearHistory() {
        // Same call as clearTable2; empties what saveSearch writes and getSuggestions reads.
        SearchHistoryDao.deleteAll(database);
    }

    public void deleteTemporaryMaterials() {
        ServiceMaterialDb.deleteTemporary(database);
    }

    public void clearPendingOrders(int arg0) {
        // Removes a client's pending sales through PendingSaleDao, keyed by the client value
        // alone.
        PendingSaleDao.deletePendingSalesByClient(database, arg0);
    }

    public void insertLogEntry(LogEntry arg0) {
        // Log rows written here are read back by listLogEntries between two long bounds.
        RegistroDao.insert(database, arg0);
    }

    public void clearServiceHistory() {
        ServiceHistoryDao.deleteAll(database);
    }

    public void clearShipmentItems() {
        throw new UnsupportedOperationException("clearShipmentItems");
    }

    public void clearTable2() {
        // Identical call to clearHistory.
        SearchHistoryDao.deleteAll(database);
    }

    public void closeDatabase() {
        // Alias of close, sharing the same use count.
        close();
    }

    public int countIncidences(Calendar arg0, Calendar arg1, int arg2, int arg3, String arg4, String arg5) {
        // Takes the same parameter shape (two dates, two ints, two strings) as
        // listNotNormalIncidences, but returns the count from IncidenciaDao.countIncidencias.
        return IncidenciaDao.countIncidencias(database, arg0, arg1, arg2, arg3, arg4, arg5);
    }

    public int countPendingCharges(boolean allClients, Calendar dateFrom, Calendar dateTo, int clientId, int representative, int channel) {
        return PendingChargeDao.countPending(database, allClients, dateFrom, dateTo, clientId, representative, channel);
    }

    public int countArticles(int arg0, String arg1, String arg2, String arg3, boolean arg4, boolean arg5) {
        // Counts catalogue articles through CatalogQueries, the same helper queryCatalogArticles
        // uses for the rows themselves.
        return CatalogQueries.countArticles(database, arg0, arg1, arg2, arg3, arg4, arg5);
    }

    public int countByKey(int arg0) {
        // The name says count, but the value returned is CustomerQueries.findByQueryLink for the
        // given number, the same lookup as getLocalClientId, getAccountId and searchEmpresa.
        return CustomerQueries.findByQueryLink(database, arg0);
    }

    public int countCategoriesOf(int arg0) {
        // Returns ArticleDao.findAutonumByQuerylink for the given number, the same call as
        // findArticleAutonum and getArticleId.
        return ArticleDao.findAutonumByQuerylink(database, arg0);
    }

    public int insertLoad(CargoRecord arg0) {
        // Returns the int from CargaDao.insertCarga; updateLoad and deleteCargo work on the stored
        // load afterwards.
        return CargaDao.insertCarga(database, arg0);
    }

    public int deleteCargo(int arg0, int arg1, char arg2, int arg3) {
        // Returns the int from CargaDao.deleteCarga; deleteLoad makes the same call and discards
        // it.
        return CargaDao.deleteCarga(database, arg0, arg1, arg2, arg3);
    }

    public int insertExpense(Expense arg0) {
        return ExpenseDao.insertExpense(database, arg0);
    }

    public int insertService(Context arg0, Service arg1) {
        // The Context is handed on to ServiceTable.insertService along with the service.
        return ServiceTable.insertService(database, arg0, arg1);
    }

    public int countItems(JobLine arg0) {
        // Despite the name, this inserts the job line through WorkLineDao.insert and returns that
        // call's int; nothing is counted.
        return WorkLineDao.insert(database, arg0);
    }

    public int countItems(Incidence arg0) {
        // Despite the name, this inserts the incidence, the same call as insertIncidence, and
        // returns its int.
        return IncidenciaDao.insert(database, arg0);
    }

    public int countLines(int year, int number, int series, char type) {
        // Reads the line count from the totals Bundle that getDocumentTotals also returns, under
        // the key num_lineas; Bundle.getInt yields 0 when the key is absent, so a missing count
        // reads as zero lines.
        return DocumentDao.getDocumentTotals(database, year, number, series, type).getInt("num_lineas");
    }

    public int insertMaterialLine(ServiceMaterial arg0, boolean arg1) {
        // The boolean goes straight to ServiceMaterialDb.insertLine; findMaterialLine and
        // deleteMaterialLine take a boolean in the same last place.
        return ServiceMaterialDb.insertLine(database, arg0, arg1);
    }

    public int countServicesByOrder(int arg0) {
        // Same call as getCount.
        return ServiceTable.countByOrderId(database, arg0);
    }

    public int findAddressQlink(int clientId, int addressCode) {
        // Maps a client and local address code to the server value that updateAddressQlinkCode
        // stores; getAddressQlink is the same call and findAddressCodeByQlink goes the other way.
        return DomicilioQueries.findQlinkByCodigo(database, clientId, addressCode);
    }

    public int getServiceState(int arg0) {
        return ServiceTable.getState(database, arg0);
    }

    public int createWorkOrder(Order arg0) {
        // Returns the int from WorkOrderDao.insert; insertWorkOrder makes the same call and drops
        // it.
        return WorkOrderDao.insert(database, arg0);
    }

    public int countSamplesBy(CompletedCollection arg0) {
        // Despite the name, this inserts the completed collection and returns the int from
        // insertCompletedCollection; insertCompletedCollection below makes the same call and drops
        // that value.
        return CompletedCollectionDao.insertCompletedCollection(database, arg0);
    }

    public int getAddressQlink(int clientId, int addressCode) {
        return DomicilioQueries.findQlinkByCodigo(database, clientId, addressCode);
    }

    public int countWorkLines(int serviceId) {
        // Counts through WorkLineDao.countByAutonum with the service id as the key.
        return WorkLineDao.countByAutonum(database, serviceId);
    }

    public int insertRepresentativePosition(LocationRecord arg0) {
        // Rows written here are read back by listRepresentativePositions for a given date.
        return RepresentativeGpsDao.insert(database, arg0);
    }

    public int insertLoadLine(CargoLine arg0, boolean arg1) {
        // The boolean goes to CargaLineaDao.insertLinea; saveCargoLine, deleteLine and
        // updateLineStatus also pass a boolean for cargo lines.
        return CargaLineaDao.insertLinea(database, arg0, arg1);
    }

    public void deleteAll() {
        // The name says all, but the one call made is DocumentLineDao.deleteTemporaryLines.
        DocumentLineDao.deleteTemporaryLines(database);
    }

    public void deleteClientAddresses(int arg0) {
        // Deletes every stored address of the client passed in; removeEntry and insertAddress
        // write them.
        DomicilioQueries.deleteDomiciliosByCliente(database, arg0);
    }

    public void deleteClientContacts(int arg0) {
        // Deletes a client's contacts through ContactDao.deleteByAutonum; deleteContact removes
        // one contact by a two-part key.
        ContactDao.deleteByAutonum(database, arg0);
    }

    public void deleteClientServiceHistory(int arg0) {
        // Same call as deleteServiceHistoryByClient and clearServices(int).
        ServiceHistoryDao.deleteByClient(database, arg0);
    }

    public void deleteClientIncidents(int arg0) {
        IncidenciaDao.deleteByCliente(database, arg0);
    }

    public void deleteClientPendingCharges(int arg0) {
        // Same call as clearByCode.
        PendingChargeDao.deleteByCliente(database, arg0);
    }

    public void insertPaymentCollection(ReportField arg0) {
        // Same call as insertAlarmRecord.
        PaymentCollectionDao.insert(database, arg0);
    }

    public void deleteServiceHistoryByClient(int arg0) {
        ServiceHistoryDao.deleteByClient(database, arg0);
    }

    public void updatePendingSale(PendingSale arg0) {
        // Rewrites a stored pending sale; saveItem(PendingSale) is the inserting counterpart.
        PendingSaleDao.updatePendingSale(database, arg0);
    }

    public void deleteJobLine(int orderNumber, int lineNumber) {
        // Same call as removeSlot; the employees of the line are removed separately, through
        // deleteWorkLineEmployees with the same two values.
        WorkLineDao.deleteByKey(database, orderNumber, lineNumber);
    }

    public void deleteExpense(int arg0, int arg1, int arg2) {
        // The three-part key matches getExpense, existsExpense and markExpenseSent.
        ExpenseDao.deleteExpense(database, arg0, arg1, arg2);
    }

    public void deleteShipmentItems(Context arg0, int arg1) {
        // Despite the name, this deletes a work order's Drive files through
        // DriveFileTable.deleteOrderFiles; refreshView makes the same call.
        DriveFileTable.deleteOrderFiles(database, arg0, arg1);
    }

    public void deleteWorkOrderEmployees() {
        // Without an argument every order employee row goes, the same call as
        // deleteAllOrderEmployees; the int overload limits it to one order.
        EmployeeOrderDao.deleteAll(database);
    }

    public void deleteWorkOrderEmployees(int orderId) {
        EmployeeOrderDao.deleteByOrder(database, orderId);
    }

    public void deleteWorkOrderLines() {
        WorkLineDao.deleteAll(database);
    }

    public void deleteAllWorkLineEmployees() {
        WorkEmployeeDao.deleteAll(database);
    }

    public void deleteWorkOrders() {
        WorkOrderDao.deleteAll(database);
    }

    public void endTransaction() {
        // Commits when setTransactionSuccessful or markTransactionSuccessful ran since
        // beginTransaction, otherwise rolls back; it must run on the thread that began the
        // transaction.
        database.endTransaction();
    }

    public boolean existsById3(int arg0) {
        // Same call as existsEmployee.
        return EmployeeDao.existsByCode(database, arg0);
    }

    public boolean existsClient(int arg0) {
        return CustomerQueries.exists(database, arg0);
    }

    public boolean existsSalePrice(int arg0, String arg1, int arg2, int arg3) {
        return SalePriceDao.priceExists(database, arg0, arg1, arg2, arg3);
    }

    public boolean existsCostCenter(int arg0) {
        return CostCenterDao.exists(database, arg0);
    }

    public boolean existsEmployee(int arg0) {
        return EmployeeDao.existsByCode(database, arg0);
    }

    public boolean existsErpState(char arg0) {
        // Same call as existsByCode(char).
        return StateDao.existsByCode(database, arg0);
    }

    public boolean existsEvent(int arg0) {
        // Checks an article id through ArticleDao.existsById, the same call as existsArticle.
        return ArticleDao.existsById(database, arg0);
    }

    public boolean existsOffer(char arg0, String arg1, int arg2, int arg3) {
        // The four-part offer key (char, string, two ints) is shared by getOffer,
        // listArticleOffers, listGiftArticleOffers and the two offer deletes.
        return OfferDao.hasOffer(database, arg0, arg1, arg2, arg3);
    }

    public boolean existsCountry(String arg0) {
        return PaisDao.existsPais(database, arg0);
    }

    public boolean existsLine(int arg0) {
        // Checks a sales representative code, the same call as existsRepresentative, existsInQueue
        // and existsSalesRep.
        return SalesRepDao.exists(database, arg0);
    }

    public boolean existsMaintenanceContract(int arg0) {
        return ContractQueries.existsByNumber(database, arg0);
    }

    public boolean existsMatch(int arg0, String arg1, int arg2) {
        // Same key as findLabel: article, colour string and size index in that order.
        return SizeDao.existsVariant(database, arg0, arg1, arg2);
    }

    public boolean existsPendingSale(int arg0, int arg1) {
        return PendingSaleDao.existsPendingSale(database, arg0, arg1);
    }

    public boolean existsPriority(int arg0) {
        return PriorityDao.exists(database, arg0);
    }

    public boolean existsRepresentative(int arg0) {
        return SalesRepDao.exists(database, arg0);
    }

    public boolean existsSection(int arg0) {
        return SectionDao.exists(database, arg0);
    }

    public boolean existsWarehouse(int arg0) {
        return WarehouseDao.exists(database, arg0);
    }

    public boolean existsScaledPrice(int arg0, float arg1) {
        // The float is part of the key, as in getPrecioEscalonado, so the quantity passed must
        // match the stored value.
        return ScaledPriceTable.exists(database, arg0, arg1);
    }

    public Client findAccount(int arg0) {
        // Same call as getClient and findStoredDocument.
        return CustomerQueries.findById(database, arg0);
    }

    public List<Article> findArticles(String arg0, String arg1, String arg2, String arg3, String arg4) {
        // Same call as findCategories.
        return ArticleDao.search(database, arg0, arg1, arg2, arg3, arg4);
    }

    public List<Article> findArticlesByBarcode(String arg0, String arg1, String arg2, String arg3, String arg4) {
        // Same call as findCategoriesBy.
        return ArticleDao.searchByBarcode(database, arg0, arg1, arg2, arg3, arg4);
    }

    public List<Article> findArticlesByCode(String arg0, String arg1, String arg2, String arg3, String arg4) {
        return ArticleDao.findByCode(database, arg0, arg1, arg2, arg3, arg4);
    }

    public Brand findBrand(String arg0) {
        // Same call as findBrandByCode and getBrand.
        return BrandDao.findByCode(database, arg0);
    }

    public ArticleBarcodeRecord findByKey(String arg0) {
        return BarcodeDao.findBarcode(database, arg0);
    }

    public Color findByKey2(String arg0) {
        // Same call as getSectionCode.
        return ColorDao.findByCode(database, arg0);
    }

    public TaxRate findByName(String arg0) {
        // Same call as findExemption.
        return IvaDao.findByCode(database, arg0);
    }

    public Brand findBrandByCode(String arg0) {
        return BrandDao.findByCode(database, arg0);
    }

    public List<Article> findCategories(String arg0, String arg1, String arg2, String arg3, String arg4) {
        return ArticleDao.search(database, arg0, arg1, arg2, arg3, arg4);
    }

    public List<Article> findCategoriesBy(String arg0, String arg1, String arg2, String arg3, String arg4) {
        return ArticleDao.searchByBarcode(database, arg0, arg1, arg2, arg3, arg4);
    }

    public ClientDocument findCategory(int arg0, int arg1) {
        // The two-int overload reads a client document; the one-int overload below reads an
        // article.
        return ClientDocumentDao.find(database, arg0, arg1);
    }

    public Article findCategory(int arg0) {
        return ArticleDao.findById(database, arg0);
    }

    public CompletedCollection findCompletedCollection(int arg0, int arg1, int arg2) {
        // Same call as findPathAt; the key is client, autonum and channel, in the order
        // markChargeSent names them.
        return CompletedCollectionDao.findCompletedCollection(database, arg0, arg1, arg2);
    }

    public CollectionType findCode(char arg0) {
        // Same call as findCollectionType.
        return CollectionTypeDao.find(database, arg0);
    }

    public Expense getExpense(int arg0, int arg1, int arg2) {
        return ExpenseDao.getExpense(database, arg0, arg1, arg2);
    }

    public Country findCountryByName(String arg0) {
        return PaisDao.getPaisByNombre(database, arg0);
    }

    public Assortment findAssortment(String arg0) {
        return AssortmentDao.findByCode(database, arg0);
    }

    public Document findDocument(int arg0, int arg1, int arg2, char arg3) {
        // Same call as getFor; getDocument takes the type as an int and casts it.
        return DocumentDao.findDocument(database, arg0, arg1, arg2, arg3);
    }

    public List<Employee> getOrderEmployees(int arg0) {
        // getOrderEmployeesSorted returns the same employees with two strings for sort field and
        // order.
        return EmployeeOrderDao.getEmployeesByOrder(database, arg0);
    }

    public List<Employee> getOrderEmployeesSorted(int arg0, String arg1, String arg2) {
        return EmployeeOrderDao.getEmployeesSorted(database, arg0, arg1, arg2);
    }

    public Employee findEntry(int arg0) {
        return EmployeeDao.findByCode(database, arg0);
    }

    public TaxRate findExemption(String arg0) {
        return IvaDao.findByCode(database, arg0);
    }

    public StockInfo findGroup(int arg0, String arg1, int arg2, int arg3) {
        // Same key as hasStock.
        return StockDao.getStock(database, arg0, arg1, arg2, arg3);
    }

    public CargoLine findLoadLine(int arg0, int arg1, char arg2, int arg3, int arg4) {
        // Same call as getLine.
        return CargaLineaDao.findLinea(database, arg0, arg1, arg2, arg3, arg4);
    }

    public CostCenter findItem(int arg0) {
        // Same call as findCostCenter; the two-int overload below reads service history instead.
        return CostCenterDao.find(database, arg0);
    }

    public ServiceHistoryEntry findItem(int arg0, int arg1) {
        return ServiceHistoryDao.find(database, arg0, arg1);
    }

    public JobLine findJobLine(int arg0, int arg1) {
        return WorkLineDao.findByKey(database, arg0, arg1);
    }

    public Formato getFormato(int arg0) {
        return FormatoDao.getFormato(database, arg0);
    }

    public SizeVariant findLabel(int arg0, String arg1, int arg2) {
        return SizeDao.findVariant(database, arg0, arg1, arg2);
    }

    public SizeVariant findLabelNamed(String arg0) {
        return SizeDao.findByBarcode(database, arg0);
    }

    public Order findLatest(int arg0) {
        // Same call as getWorkOrder.
        return WorkOrderDao.loadWorkOrder(database, arg0);
    }

    public Period findLimited(int arg0, int arg1, int arg2) {
        // Same call as findPeriod.
        return PeriodDb.findPeriod(database, arg0, arg1, arg2);
    }

    public Lot findLote(String arg0, int arg1) {
        // Same call as findProduct.
        return LotDao.getByCodeAndArticle(database, arg0, arg1);
    }

    public int insertContact(Contact arg0) {
        // Returns the int from ContactDao.insert; updateContact rewrites a contact already stored.
        return ContactDao.insert(database, arg0);
    }

    public ServiceMaterial findMaterialLine(int arg0, int arg1, boolean arg2) {
        return ServiceMaterialDb.getLine(database, arg0, arg1, arg2);
    }

    public PriceList findTariff(int arg0) {
        // Same call as findProfile and getPriceList.
        return TariffDb.findTariff(database, arg0);
    }

    public CostCenter findCostCenter(int arg0) {
        return CostCenterDao.find(database, arg0);
    }

    public PendingCollection findPendingChargeByKey(int arg0, int arg1, int arg2, char arg3, int arg4) {
        // The five-part key reaches PendingChargeDao.findByKey; findPendingCharge reads by a
        // two-int key through a different helper call.
        return PendingChargeDao.findByKey(database, arg0, arg1, arg2, arg3, arg4);
    }

    public CompletedCollection findPathAt(int arg0, int arg1, int arg2) {
        return CompletedCollectionDao.findCompletedCollection(database, arg0, arg1, arg2);
    }

    public ArticuloPrecioInfo findCurrency(String arg0) {
        // Returns a currency record typed ArticuloPrecioInfo; findTrack is the same call.
        return MonedaQueries.findMoneda(database, arg0);
    }

    public PaymentMethod findPaymentMethodById(int arg0) {
        // Same call as findSchedule.
        return PaymentMethodDao.findById(database, arg0);
    }

    public ServiceReport findPlan(int arg0) {
        // Reads a service part by its autonum; existsServicePart checks the same key.
        return ServicioParteDao.findByAutonum(database, arg0);
    }

    public PendingCollection findPendingCharge(int arg0, int arg1) {
        return PendingChargeDao.find(database, arg0, arg1);
    }

    public Lot findProduct(String arg0, int arg1) {
        return LotDao.getByCodeAndArticle(database, arg0, arg1);
    }

    public PriceList findProfile(int arg0) {
        return TariffDb.findTariff(database, arg0);
    }

    public app.model2.ExpenseType findExpenseType(String arg0) {
        return ExpenseTypeTable.findByCode(database, arg0);
    }

    public ReportType findRecord(int arg0) {
        // Reads a report type; findRecord, existsReportType and deleteReportType all use the int
        // key.
        return ReportTypeDao.getReportType(database, arg0);
    }

    public PeriodMovement getLastPeriodMovement(int arg0, int arg1, int arg2) {
        // The three values are passed in the order the helper takes them, matching
        // listPeriodMovements' fiscal year, channel and period.
        return PeriodMovementDao.getLastMovement(database, arg0, arg1, arg2);
    }

    public ReportField findPaymentCollection(int arg0, int arg1, char arg2, int arg3, int arg4, int arg5) {
        // Same six-part key as existsPaymentCollection.
        return PaymentCollectionDao.findOne(database, arg0, arg1, arg2, arg3, arg4, arg5);
    }

    public PaymentMethod findSchedule(int arg0) {
        return PaymentMethodDao.findById(database, arg0);
    }

    public Season findSeason(String arg0) {
        return SeasonDao.find(database, arg0);
    }

    public Service findSection(int arg0) {
        // Same call as getLimit and getService.
        return ServiceTable.findService(database, arg0);
    }

    public ClientAddress findSession(Context arg0, int arg1, int arg2) {
        // Loads one address of a client; the Context goes with it to the helper.
        return DomicilioQueries.loadDomicilio(database, arg0, arg1, arg2);
    }

    public Country findSetting(String arg0) {
        // Same call as getCountry; findCountryByName looks countries up by name through another
        // helper.
        return PaisDao.getPais(database, arg0);
    }

    public SizeVariant findSizeByBarcode(String arg0) {
        // Same call as findLabelNamed.
        return SizeDao.findByBarcode(database, arg0);
    }

    public int countLoadLines(int year, int channel, char type, int number) {
        // The key order here is year, channel, type, number, which differs from the int, int,
        // char, int order of the load methods only in names.
        return CargaDao.countLineas(database, year, channel, type, number);
    }

    public Priority findStatus(int arg0) {
        // Same call as getItem.
        return PriorityDao.find(database, arg0);
    }

    public Priority findStatus(String arg0) {
        throw new UnsupportedOperationException("findStatus");
    }

    public Client findStoredDocument(int arg0) {
        return CustomerQueries.findById(database, arg0);
    }

    public OrderState findState(char arg0) {
        // Looks a state up by its one-character code; existsErpState checks the same key.
        return StateDao.findByCode(database, arg0);
    }

    public FormatImage findFormatImage(int arg0, int arg1) {
        return FormatImageDao.findFormatImage(database, arg0, arg1);
    }

    public TextFormat findTextFormat(int arg0, int arg1) {
        return TextFormatDao.find(database, arg0, arg1);
    }

    public CollectionType findCollectionType(char arg0) {
        return CollectionTypeDao.find(database, arg0);
    }

    public ArticuloPrecioInfo findTrack(String arg0) {
        return MonedaQueries.findMoneda(database, arg0);
    }

    public Offer getOffer(char arg0, String arg1, int arg2, int arg3) {
        // Same four-part key as existsOffer.
        return OfferDao.getOffer(database, arg0, arg1, arg2, arg3);
    }

    public CargoRecord findWithFlags(int arg0, int arg1, char arg2, int arg3) {
        // Same call as getLoad.
        return CargaDao.getCarga(database, arg0, arg1, arg2, arg3);
    }

    public Period findPeriod(int arg0, int arg1, int arg2) {
        return PeriodDb.findPeriod(database, arg0, arg1, arg2);
    }

    public void deleteServiceEmployees(int arg0) {
        // Removes the employees of one service; addServiceEmployee and insertServiceEmployee write
        // them.
        ServiceEmployeeDao.deleteByAutonum(database, arg0);
    }

    public List<DocumentSection> getAdjuntosLinea(int arg0, int arg1, char arg2, int arg3, int arg4) {
        // Same call as listOptions; getSummaryBy adds a sixth value to select one entry.
        return DriveFileTable.getDocuments(database, arg0, arg1, arg2, arg3, arg4);
    }

    public Article getArticle(int arg0) {
        return ArticleDao.findById(database, arg0);
    }

    public List<ArticleColor> getArticleColors(int arg0, boolean arg1, int arg2, boolean arg3) {
        // Same call as listArticleColors, listMatches and getColors.
        return ColorArticleDao.listColors(database, arg0, arg1, arg2, arg3);
    }

    public ServedSale getSale(int arg0, int arg1) {
        return SalesDao.getSale(database, arg0, arg1);
    }

    public Assortment getAssortment(String arg0) {
        return AssortmentDao.findByCode(database, arg0);
    }

    public ClientAttachment getAttachment(int arg0) {
        // Same call as getClientAttachment, which returns the result typed as AttachmentBase.
        return DriveFileTable.getClientFile(database, arg0);
    }

    public Brand getBrand(String arg0) {
        return BrandDao.findByCode(database, arg0);
    }

    public List<Brand> getBrands() {
        // Same call as listBrands.
        return BrandDao.findAllWithArticles(database);
    }

    public List<Brand> getBrandsByFamily(String arg0) {
        return BrandDao.findByFamily(database, arg0);
    }

    public Bundle getBundle(int arg0, int arg1, char arg2) {
        // Same call as getLastDocumentInfo.
        return DocumentDao.getEmptyDocumentInfo(database, arg0, arg1, arg2);
    }

    public Route getByKey(String arg0) {
        // Looks a route up by its string code; existsRoute checks the same key.
        return RouteDao.findRoute(database, arg0);
    }

    public List<CargoRecord> getCargas(String arg0, String arg1, char arg2, Calendar arg3, Calendar arg4) {
        // The two strings come before the type and the date range, the order CargaDao.listCargas
        // takes.
        return CargaDao.listCargas(database, arg0, arg1, arg2, arg3, arg4);
    }

    public Client getClient(int arg0) {
        return CustomerQueries.findById(database, arg0);
    }

    public AttachmentBase getClientAttachment(int arg0) {
        return DriveFileTable.getClientFile(database, arg0);
    }

    public int getCount(int orderId) {
        return ServiceTable.countByOrderId(database, orderId);
    }

    public Country getCountry(String arg0) {
        return PaisDao.getPais(database, arg0);
    }

    public SQLiteDatabase getDatabase() {
        // Exposes the handle itself, so work done on it skips these forwards but still depends on
        // the open count; a reference kept past the final close points at a closed handle.
        return database;
    }

    public SalesRep getDetailById(int arg0) {
        return SalesRepDao.findByCode(database, arg0);
    }

    public Document getDocument(int arg0, int arg1, int arg2, int arg3) {
        // The cast keeps the low 16 bits of the int, so 80 arrives as 'P' and 65 as 'A'; otherwise
        // it is the same call as findDocument.
        return DocumentDao.findDocument(database, arg0, arg1, arg2, (char) arg3);
    }

    public List<Document> getDocuments(String arg0, String arg1, char arg2, String arg3, String arg4, char arg5, Calendar arg6, Calendar arg7, int arg8, int arg9, boolean arg10) {
        // Same call as listDocuments; a fixed 0 goes in the last place, where findDocuments passes
        // its limit.
        return DocumentDao.queryDocuments(database, arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10, 0);
    }

    public ServiceAttachment getEntryById(int arg0) {
        return DriveFileTable.getServiceFile(database, arg0);
    }

    public List<TaxRate> getExemptions() {
        // Same call as listAll2 and listExemptions.
        return IvaDao.findAll(database);
    }

    public List<Family> getFamilies(boolean arg0) {
        return FamiliaDao.findAll(database, arg0);
    }

    public Family getFamily(String arg0) {
        return FamiliaDao.findByCodigo(database, arg0);
    }

    public Document getFor(int arg0, int arg1, int arg2, char arg3) {
        return DocumentDao.findDocument(database, arg0, arg1, arg2, arg3);
    }

    public List<HistoryItem> getHistory(int arg0, int arg1, String arg2, Context arg3) {
        // Recent items come from RecentItems.loadRecent, not from the search history that
        // saveSearch writes.
        return RecentItems.loadRecent(database, arg0, arg1, arg2, arg3);
    }

    public long insertClientFile(ClientAttachment arg0) {
        // Returns the long from DriveFileTable.insertClientFile; insertServiceFile and
        // insertDocumentFile are the counterparts for services and documents.
        return DriveFileTable.insertClientFile(database, arg0);
    }

    public Warehouse getInfo(int arg0) {
        // Same call as getWarehouse.
        return WarehouseDao.findByCode(database, arg0);
    }

    public Priority getItem(int arg0) {
        // Same call as findStatus(int).
        return PriorityDao.find(database, arg0);
    }

    public Section getLabel(int arg0) {
        // Reads a section by code; existsSection and existsAlarm check the same key.
        return SectionDao.findByCode(database, arg0);
    }

    public Bundle getLastDocumentInfo(int arg0, int arg1, char arg2) {
        // Same call as getBundle.
        return DocumentDao.getEmptyDocumentInfo(database, arg0, arg1, arg2);
    }

    public Service getLimit(int arg0) {
        return ServiceTable.findService(database, arg0);
    }

    public CargoLine getLine(int arg0, int arg1, char arg2, int arg3, int arg4) {
        return CargaLineaDao.findLinea(database, arg0, arg1, arg2, arg3, arg4);
    }

    public MaintenanceContract getLink(int arg0) {
        // Reads a maintenance contract by number, the key existsMaintenanceContract and
        // hasChildren check.
        return ContractQueries.getByNumber(database, arg0);
    }

    public CargoRecord getLoad(int arg0, int arg1, char arg2, int arg3) {
        return CargaDao.getCarga(database, arg0, arg1, arg2, arg3);
    }

    public int getLocalClientId(int arg0) {
        // Same call as countByKey, getAccountId and searchEmpresa.
        return CustomerQueries.findByQueryLink(database, arg0);
    }

    public List<Lot> getLotLines(String arg0) {
        // Same call as listProductsByName.
        return LotDao.getByCode(database, arg0);
    }

    public ArticleColor getMatch(int arg0, String arg1) {
        return ColorArticleDao.findColor(database, arg0, arg1);
    }

    public List<PeriodMovementRow> getMovementsByPeriod(Calendar arg0, Calendar arg1, String arg2) {
        // The two dates bound the movements and the string goes through unchanged to the helper.
        return PeriodMovementDao.getMovementRows(database, arg0, arg1, arg2);
    }

    public List<PaymentMethod> getObservations() {
        // Same call as listAll.
        return PaymentMethodDao.getActive(database);
    }

    public PendingSale findPendingSale(int arg0, int arg1) {
        return PendingSaleDao.findPendingSale(database, arg0, arg1);
    }

    public PriceList getPriceList(int arg0) {
        return TariffDb.findTariff(database, arg0);
    }

    public List<PriceList> getPriceLists(String arg0) {
        // Same call as listByLabel.
        return TariffDb.listTariffs(database, arg0);
    }

    public DocumentLine getRecordWith(int arg0, int arg1, int arg2, char arg3, int arg4, boolean arg5) {
        // Same call as newLine.
        return DocumentLineDao.findLine(database, arg0, arg1, arg2, arg3, arg4, arg5);
    }

    public List<Family> getRelatedFamilies(String arg0, boolean arg1) {
        return FamiliaDao.findByMarca(database, arg0, arg1);
    }

    public List<Family> getFamilyGroups(int arg0) {
        // Lists families of one article through ArticleFamilyDao, unlike getFamilies, which reads
        // all families.
        return ArticleFamilyDao.findFamiliesByArticle(database, arg0);
    }

    public List<ArticleAttribute> getArticleMeta(int arg0) {
        return ArticuloMetaDao.findByArticulo(database, arg0);
    }

    public boolean hasFamilyRepresentatives(int arg0) {
        // hasFamilyRepresentatives and getFamilyRepresentatives take the same representative
        // value.
        return RepresentativeFamilyDao.existsForRepresentative(database, arg0);
    }

    public List<FamilyRepresentative> getFamilyRepresentatives(int arg0, boolean arg1) {
        return RepresentativeFamilyDao.findByRepresentative(database, arg0, arg1);
    }

    public boolean hasBrandRepresentatives(int arg0) {
        // hasBrandRepresentatives and getBrandRepresentatives take the same representative value.
        return RepresentativeBrandDao.hasBrands(database, arg0);
    }

    public List<BrandRef> getBrandRepresentatives(int arg0, boolean arg1) {
        return RepresentativeBrandDao.findAll(database, arg0, arg1);
    }

    public List<Route> getRoutes() {
        // Same call as listDefaults.
        return RouteDao.listAll(database);
    }

    public SalesRep getSalesRep(int arg0) {
        // Same call as getDetailById.
        return SalesRepDao.findByCode(database, arg0);
    }

    public Season getSeason(String arg0) {
        return SeasonDao.find(database, arg0);
    }

    public List<Season> getSeasons() {
        // Same call as listAllStatuses and listSeasons.
        return SeasonDao.findAll(database);
    }

    public Service getService(int arg0) {
        return ServiceTable.findService(database, arg0);
    }

    public List<SizeVariant> getSizeVariants(int arg0) {
        return SizeDao.listByArticle(database, arg0);
    }

    public Contact findContact(int arg0, int arg1) {
        // Same two-part key as existsContact and deleteContact.
        return ContactDao.findContact(database, arg0, arg1);
    }

    public Cursor getSuggestions(CharSequence arg0) {
        // Returns a live Cursor, which the caller must close when done.
        return SearchHistoryDao.search(database, arg0);
    }

    public DocumentSection getSummaryBy(int arg0, int arg1, char arg2, int arg3, int arg4, int arg5) {
        // The sixth value picks one entry out of the set that getAdjuntosLinea lists by the first
        // five.
        return DriveFileTable.getDocument(database, arg0, arg1, arg2, arg3, arg4, arg5);
    }

    public List<ArticuloPrecioInfo> listCurrencies() {
        // Same call as listTracks.
        return MonedaQueries.listMonedas(database);
    }

    public Warehouse getWarehouse(int arg0) {
        return WarehouseDao.findByCode(database, arg0);
    }

    public List<Warehouse> getWarehouses() {
        // Same call as listSummaries2.
        return WarehouseDao.findAll(database);
    }

    public Order getWorkOrder(int arg0) {
        // Same call as findLatest.
        return WorkOrderDao.loadWorkOrder(database, arg0);
    }

    public Object getWorkSession(int arg0, int arg1, int arg2) {
        throw new UnsupportedOperationException("getWorkSession");
    }

    public boolean hasArticleRebate(int arg0) {
        // Checks article offers; hasGroupRebate asks the same question of gift article offers.
        return ArticleOfferDao.existsForArticle(database, arg0);
    }

    public boolean hasCreditNote(int arg0, int arg1, char arg2, int arg3) {
        // Takes the type third; isDocumentLocked reorders its own arguments to reach this same
        // helper.
        return DocumentDao.hasCreditNote(database, arg0, arg1, arg2, arg3);
    }

    public boolean hasGroupRebate(int arg0) {
        return GiftArticleOfferDao.existsForArticle(database, arg0);
    }

    public boolean existsPaymentMethod(int arg0) {
        return PaymentMethodDao.exists(database, arg0);
    }

    public boolean existsExpense(int arg0, int arg1, int arg2) {
        // Same three-part key as getExpense and deleteExpense.
        return ExpenseDao.existsExpense(database, arg0, arg1, arg2);
    }

    public boolean hasOpenPeriod(Context arg0) {
        // The Context is handed to PeriodDb.hasOpenPeriod along with the handle.
        return PeriodDb.hasOpenPeriod(database, arg0);
    }

    public boolean existsLot(String arg0, int arg1) {
        // Same key order as findLote: lot code first, then article.
        return LotDao.existsByCodeAndArticle(database, arg0, arg1);
    }

    public boolean existsBrand(String arg0) {
        return BrandDao.exists(database, arg0);
    }

    public boolean hasValue(int arg0, int arg1, char arg2, int arg3) {
        // Same call as existsDocument; its key puts the type third, unlike findDocument, which
        // puts it last.
        return DocumentDao.existsDocument(database, arg0, arg1, arg2, arg3);
    }

    public int insertAccount(Client arg0) {
        // Same call as insertClient.
        return CustomerQueries.insertCustomer(database, arg0);
    }

    public void insertAlarmRecord(ReportField arg0) {
        // Same call as insertPaymentCollection.
        PaymentCollectionDao.insert(database, arg0);
    }

    public void updateContact(Contact arg0) {
        ContactDao.update(database, arg0);
    }

    public void updateClientTerms(int arg0, int arg1, float arg2, float arg3, float arg4, double arg5, int arg6, String arg7, String arg8, String arg9, int arg10, int arg11) {
        // The twelve values go through in the same order to CustomerQueries.updateTerms.
        CustomerQueries.updateTerms(database, arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10, arg11);
    }

    public int insertDocument(Document arg0, Context arg1) {
        // Returns the int from DocumentDao.insertDocument; createDocument makes the same call and
        // drops it.
        return DocumentDao.insertDocument(database, arg0, arg1);
    }

    public void updateService(Service arg0) {
        ServiceTable.updateService(database, arg0);
    }

    public int insertLine(DocumentLine arg0, boolean arg1) {
        // Same call as saveBatch(DocumentLine), which drops the int.
        return DocumentLineDao.insertLine(database, arg0, arg1);
    }

    public void insertLineDetail(CargoLineSize arg0) {
        // Same call as insertCargoItem.
        LoadLineDao.insertLoadLine(database, arg0);
    }

    public void insertLineItem(DocumentItem arg0, boolean arg1) {
        // Same call as insertOrUpdate and saveBatch(DocumentItem).
        DocumentLineDetailDao.insert(database, arg0, arg1);
    }

    // The marks a sent outbox movement leaves on its rows: the server's own keys, and the sent state.
    public void markDocumentSent(int year, int number, int series, char type, int serverYear, int serverNumber) {
        // Six values: the local document key, then the server's year and number.
        DocumentDao.markDownloaded(database, year, number, series, type, serverYear, serverNumber);
    }

    public void markLoadSent(int year, int number, char type, int sequence, int serverYear, int serverNumber) {
        // The load key here is year, number, type, sequence, then the server's year and number.
        CargaDao.markDownloaded(database, year, number, type, sequence, serverYear, serverNumber);
    }

    public void markChargeSent(int clientId, int autonum, int channel, int serverAutonum) {
        // The server autonum is written first, then the row is marked downloaded; both steps use
        // the same client, autonum and channel, and no transaction is opened here.
        CompletedCollectionDao.updateServerAutonum(database, clientId, autonum, channel, serverAutonum);
        CompletedCollectionDao.markDownloaded(database, clientId, autonum, channel);
    }

    public void markExpenseSent(int year, int channel, int autonum) {
        // Takes no server value, unlike the other mark methods; it only marks the expense through
        // ExpenseDao.markExpenseConfirmed.
        ExpenseDao.markExpenseConfirmed(database, year, channel, autonum);
    }

    public void updateClientQueryLink(int clientId, int serverCode) {
        // Stores the server code for a local client, the value the findByQueryLink lookups use.
        CustomerQueries.updateQueryLink(database, clientId, serverCode);
    }

    public void updateAddressQlinkCode(int clientId, int addressCode, int serverCode) {
        // Stores the server code for a client's address; findAddressQlink and
        // findAddressCodeByQlink read it.
        DomicilioQueries.updateQlinkCode(database, clientId, addressCode, serverCode);
    }

    public void insertNotes(Calendar arg0, String arg1, Calendar arg2, String arg3, String arg4, String arg5) {
        // Writes a movement with a fixed 0 and type 'L', the type listPendingSyncRequests reads
        // back; the overloads differ only in how many strings follow.
        MovementDao.insert(database, arg0, 0, 'L', arg1, arg2, arg3, arg4, arg5);
    }

    public void insertNotes(Calendar arg0, String arg1, Calendar arg2, String arg3, String arg4, String arg5, String arg6) {
        MovementDao.insert(database, arg0, 0, 'L', arg1, arg2, arg3, arg4, arg5, arg6);
    }

    public void insertNotes(Calendar arg0, String arg1, Calendar arg2, String arg3, String arg4, String arg5, String arg6, String arg7) {
        MovementDao.insert(database, arg0, 0, 'L', arg1, arg2, arg3, arg4, arg5, arg6, arg7);
    }

    public void insertCompletedCollection(CompletedCollection arg0) {
        // Same call as countSamplesBy, without its int.
        CompletedCollectionDao.insertCompletedCollection(database, arg0);
    }

    public void updatePendingCharge(PendingCollection arg0) {
        PendingChargeDao.update(database, arg0);
    }

    public long insertServiceFile(ServiceAttachment arg0) {
        // Same insert as saveAlarm(ServiceAttachment), but returns the long.
        return DriveFileTable.insertServiceFile(database, arg0);
    }

    public void deletePaymentCollection(int docYear, int docChannel, char docType, int docNumber, int clientId, int chargeId) {
        // Key names: document year, channel, type and number, then client and charge.
        PaymentCollectionDao.delete(database, docYear, docChannel, docType, docNumber, clientId, chargeId);
    }

    public void insertWorkOrder(Order arg0) {
        // Same call as createWorkOrder, without its int.
        WorkOrderDao.insert(database, arg0);
    }

    public void insertZone(SalePrice arg0) {
        // Despite the name, this rewrites a sale price through SalePriceDao.updatePrice;
        // insertSalePrice is the inserting counterpart.
        SalePriceDao.updatePrice(database, arg0);
    }

    public boolean existsServicePart(int arg0) {
        return ServicioParteDao.exists(database, arg0);
    }

    /**
     * Takes the key in findDocument's order and passes it to hasCreditNote as (first, third, type,
     * second): a call with (1, 7, 2, 'P') reaches the helper as (1, 2, 'P', 7).
     */
    public boolean isDocumentLocked(int arg0, int arg1, int arg2, char arg3) {
        // A document that a credit note rectifies is locked
        return DocumentDao.hasCreditNote(database, arg0, arg2, arg3, arg1);
    }

    public boolean isPresent(int arg0) {
        // Same call as existsClient and isCompanyPresent.
        return CustomerQueries.exists(database, arg0);
    }

    public List<PaymentMethod> listAll() {
        return PaymentMethodDao.getActive(database);
    }

    public List<TaxRate> listAll2() {
        // Same call as getExemptions and listExemptions.
        return IvaDao.findAll(database);
    }

    public List<Season> listAllStatuses() {
        return SeasonDao.findAll(database);
    }

    public List<ClientAttachment> listAttachments(int arg0) {
        // Lists every Drive file of one client; getAttachment reads one by id.
        return DriveFileTable.getClientFiles(database, arg0);
    }

    public List<Brand> listBrands() {
        return BrandDao.findAllWithArticles(database);
    }

    public List<PeriodMovement> listPeriodMovements(int fiscalYear, int channel, int period) {
        // Fixes the order string to ASC, so movements come back in ascending order.
        return PeriodMovementDao.getMovements(database, fiscalYear, channel, period, "ASC");
    }

    public List<Client> searchCustomers(Context arg0, int arg1, int arg2, String arg3, String arg4, String arg5) {
        return CustomerQueries.searchCustomers(database, arg0, arg1, arg2, arg3, arg4, arg5);
    }

    public List<ReportDetail> listByCode(int arg0, char arg1) {
        // Reads report details by id and group character through ReportDetailTable.
        return ReportDetailTable.findByIdAndGroup(database, arg0, arg1);
    }

    public List<Employee> listPeriodEmployees(int arg0, int arg1, int arg2) {
        return EmployeePeriodDao.findEmployees(database, arg0, arg1, arg2);
    }

    public List<SizeVariant> listByKeyAndName(int arg0, String arg1) {
        return SizeDao.listByColor(database, arg0, arg1);
    }

    public List<PriceList> listByLabel(String arg0) {
        return TariffDb.listTariffs(database, arg0);
    }

    public List<MaintenanceContract> listClientContracts(int arg0, String arg1) {
        return ContractQueries.getByClient(database, arg0, arg1);
    }

    public List<Client> listClientsSorted(String arg0, String arg1, Context arg2) {
        // The Context goes on to CustomerQueries.listSorted after the two sort strings.
        return CustomerQueries.listSorted(database, arg0, arg1, arg2);
    }

    public List<ClientDocument> listCategories(int arg0) {
        // The int overload lists a client's documents; the overload without arguments below lists
        // articles instead.
        return ClientDocumentDao.findAllByClient(database, arg0);
    }

    public List<Article> listCategories() {
        // Despite the name, this returns the articles ArticleDao.findOutOfSync selects.
        return ArticleDao.findOutOfSync(database);
    }

    public List<Employee> listWorkLineEmployees(int arg0, int arg1) {
        // Lists the employees of one job line, the rows insertWorkLineEmployee adds.
        return WorkEmployeeDao.findByLine(database, arg0, arg1);
    }

    public List<Route> listDefaults() {
        return RouteDao.listAll(database);
    }

    public List<ServedSale> getSales(int arg0, boolean arg1, String arg2, Calendar arg3, Calendar arg4) {
        return SalesDao.getSales(database, arg0, arg1, arg2, arg3, arg4);
    }

    public List<Employee> listServiceEmployees(int arg0) {
        return ServiceEmployeeDao.findEmployeesByService(database, arg0);
    }

    public List<Employee> listEmployeesSorted(String arg0, String arg1) {
        return EmployeeDao.findAllSorted(database, arg0, arg1);
    }

    public List<Incidence> listEvents(String arg0, String arg1, char arg2, Calendar arg3, Calendar arg4, int arg5, int arg6) {
        // Same call as listIncidents, with 0 in the last place where listEventsRange passes its
        // limit.
        return IncidenciaDao.listIncidencias(database, arg0, arg1, arg2, arg3, arg4, arg5, arg6, 0);
    }

    public List<RouteVisitClient> listVisitsForDay(Context arg0, Calendar arg1) {
        // Same call as obtenerRutasVisitaDia.
        return RouteVisitDao.getVisitsForDay(database, arg0, arg1);
    }

    public List<Incidence> listEventsRange(String sortField, String sortOrder, char type, Calendar dateFrom, Calendar dateTo, int clientId, int channel, int limit) {
        // The parameter names give the shared meaning of listEvents and listIncidents: sort field,
        // order, type, date range, client, channel.
        return IncidenciaDao.listIncidencias(database, sortField, sortOrder, type, dateFrom, dateTo, clientId, channel, limit);
    }

    public List<TaxRate> listExemptions() {
        return IvaDao.findAll(database);
    }

    public List<Country> listCountries() {
        return PaisDao.listPaises(database);
    }

    public List<CargoLineSize> listLoadLines(int arg0, int arg1, char arg2, int arg3, int arg4) {
        return LoadLineDao.listLoadLines(database, arg0, arg1, arg2, arg3, arg4);
    }

    public List<LineaVenta> listHistory(Calendar arg0, Calendar arg1, int arg2) {
        // Reads sales lines in a date range through DocumentDao.querySalesLines.
        return DocumentDao.querySalesLines(database, arg0, arg1, arg2);
    }

    public List<ReportType> getReportTypes() {
        return ReportTypeDao.getReportTypes(database);
    }

    public List<PendingSale> searchPendingSales(int arg0, String arg1, Calendar arg2, Calendar arg3) {
        return PendingSaleDao.searchPendingSales(database, arg0, arg1, arg2, arg3);
    }

    public List<Incidence> listIncidents(String arg0, String arg1, char arg2, Calendar arg3, Calendar arg4, int arg5, int arg6) {
        return IncidenciaDao.listIncidencias(database, arg0, arg1, arg2, arg3, arg4, arg5, arg6, 0);
    }

    public List<CostCenter> listItems(int arg0) {
        // Lists one client's cost centres.
        return CostCenterDao.findAllByClient(database, arg0);
    }

    public List<Service> listKeys(int arg0, String arg1, String arg2) {
        // The three-argument overload lists services of an order; the six-argument one lists cargo
        // lines by offer.
        return ServiceTable.listByOrderId(database, arg0, arg1, arg2);
    }

    public List<CargoLine> listKeys(int arg0, int arg1, char arg2, int arg3, String arg4, boolean arg5) {
        return CargaLineaDao.listByOferta(database, arg0, arg1, arg2, arg3, arg4, arg5);
    }

    public List<Service> queryServices(Calendar dateFrom, Calendar dateTo, String state, String partFilter) {
        // The two trailing helper arguments are always passed as null from here.
        return ServiceTable.queryServices(database, dateFrom, dateTo, state, partFilter, null, null);
    }

    public List<ServiceAttachment> listServiceFiles(int arg0) {
        return DriveFileTable.getServiceFiles(database, arg0);
    }

    public List<String> listTowns() {
        return CustomerQueries.listTowns(database);
    }

    public List<ServiceMaterial> listServiceMaterials(int arg0, boolean arg1) {
        return ServiceMaterialDb.listByAutonum(database, arg0, arg1);
    }

    public List<ServiceMaterial> listGiftsByOffer(int arg0, String arg1, boolean arg2) {
        return ServiceMaterialDb.listGiftsByOffer(database, arg0, arg1, arg2);
    }

    public List<Document> listDocuments(String arg0, String arg1, char arg2, String arg3, String arg4, char arg5, Calendar arg6, Calendar arg7, int arg8, int arg9, boolean arg10) {
        // Same call as getDocuments.
        return DocumentDao.queryDocuments(database, arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10, 0);
    }

    public List<DocumentSection> listOptions(int arg0, int arg1, char arg2, int arg3, int arg4) {
        return DriveFileTable.getDocuments(database, arg0, arg1, arg2, arg3, arg4);
    }

    public List<Priority> listPriorities(String arg0, String arg1) {
        return PriorityDao.listOrdered(database, arg0, arg1);
    }

    public List<CollectionType> listPoints() {
        // Despite the name, this lists collection types.
        return CollectionTypeDao.listAll(database);
    }

    public List<Lot> listProductsByName(String arg0) {
        return LotDao.getByCode(database, arg0);
    }

    public List<Lot> listProductsFor(String arg0, int arg1) {
        // Same call as listLotArticles.
        return LotDao.getByCodeAndWarehouse(database, arg0, arg1);
    }

    public List<DocumentLine> findDocumentLines(int arg0, int arg1, int arg2, char arg3, boolean arg4) {
        // The boolean goes to DocumentLineDao.findLines in last place, as with the other line
        // reads.
        return DocumentLineDao.findLines(database, arg0, arg1, arg2, arg3, arg4);
    }

    public List<ReportField> listReportFields(int arg0, int arg1, char arg2, int arg3) {
        // Passes false for the helper's last flag; listReportFieldsFiltered lets the caller choose
        // it.
        return PaymentCollectionDao.findAll(database, arg0, arg1, arg2, arg3, false);
    }

    public List<ReportField> listReportFieldsFiltered(int arg0, int arg1, char arg2, int arg3, boolean arg4) {
        return PaymentCollectionDao.findAll(database, arg0, arg1, arg2, arg3, arg4);
    }

    public List<TopSellingArticle> listTopSelling(String arg0) {
        return TopSellingDao.getAllSorted(database, arg0);
    }

    public List<CompletedCollection> searchCompletedCollections(String arg0, String arg1, char arg2, Calendar arg3, Calendar arg4, int arg5, String arg6) {
        return CompletedCollectionDao.searchCompletedCollections(database, arg0, arg1, arg2, arg3, arg4, arg5, arg6);
    }

    public List<WorkOrderAdapter.WorkOrder> listWorkOrders(int arg0, int arg1, Calendar arg2, Calendar arg3, String arg4, int arg5, String arg6, int arg7, String arg8, String arg9, int arg10) {
        return WorkOrderDao.queryListItems(database, arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10);
    }

    public List<Expense> getExpenses(String arg0, String arg1, String arg2, Calendar arg3, Calendar arg4) {
        return ExpenseDao.getExpenses(database, arg0, arg1, arg2, arg3, arg4);
    }

    public List<Season> listSeasons() {
        return SeasonDao.findAll(database);
    }

    public List<ClientAddress> listDomicilios(Context arg0, int arg1, boolean arg2) {
        return DomicilioQueries.listDomicilios(database, arg0, arg1, arg2);
    }

    public List<JobLine> listWorkLines(int arg0, String arg1, String arg2) {
        return WorkLineDao.findByAutonumOrdered(database, arg0, arg1, arg2);
    }

    public List<FormatRecord> listFormatos(int arg0) {
        // Always passes the character '*' as the second filter value.
        return FormatoRegDao.listFormatos(database, arg0, '*');
    }

    public List<Contact> listContacts(int arg0, String arg1, String arg2) {
        return ContactDao.listContacts(database, arg0, arg1, arg2);
    }

    public List<PendingCollection> listPendingCharges(boolean arg0, String arg1, String arg2, Calendar arg3, Calendar arg4, int arg5, int arg6, int arg7, String arg8) {
        // Passes 0 in the last place; listSummariesWithLimit passes the caller's value there
        // instead.
        return PendingChargeDao.listPending(database, arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, 0);
    }

    public List<Warehouse> listSummaries2() {
        // Despite the name, this lists warehouses, the same call as getWarehouses.
        return WarehouseDao.findAll(database);
    }

    public List<PendingCollection> listSummariesWithLimit(boolean arg0, String arg1, String arg2, Calendar arg3, Calendar arg4, int arg5, int arg6, int arg7, String arg8, int arg9) {
        // Same helper call as listPendingCharges, with the last value supplied by the caller.
        return PendingChargeDao.listPending(database, arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9);
    }

    public List<DocumentLine> listGiftLines(int arg0, int arg1, int arg2, char arg3, String arg4, boolean arg5) {
        return DocumentLineDao.findGiftLines(database, arg0, arg1, arg2, arg3, arg4, arg5);
    }

    public List<LogEntry> listLogEntries(long arg0, long arg1) {
        // The two longs bound the log entries written by insertLogEntry.
        return RegistroDao.findBetween(database, arg0, arg1);
    }

    public List<LocationRecord> listRepresentativePositions(Calendar arg0, boolean arg1) {
        return RepresentativeGpsDao.findByDate(database, arg0, arg1);
    }

    public List<ArticuloPrecioInfo> listTracks() {
        return MonedaQueries.listMonedas(database);
    }

    public List<DocumentItem> listDocumentLineDetails(int arg0, int arg1, char arg2, int arg3, int arg4, boolean arg5) {
        // Reads detail rows of one line; the boolean goes to the helper in last place.
        return DocumentLineDetailDao.findLines(database, arg0, arg1, arg2, arg3, arg4, arg5);
    }

    public List<PrecioEscalonado> listValues(int arg0) {
        return ScaledPriceTable.findByAutonum(database, arg0);
    }

    public List<ArticleOffer> listArticleOffers(char arg0, String arg1, int arg2, int arg3) {
        return ArticleOfferDao.findAllByKey(database, arg0, arg1, arg2, arg3);
    }

    public List<GiftArticleOffer> listGiftArticleOffers(char arg0, String arg1, int arg2, int arg3) {
        return GiftArticleOfferDao.findByKey(database, arg0, arg1, arg2, arg3);
    }

    public List<ServiceHistoryEntry> listClientServiceHistory(int arg0, String arg1, Calendar arg2, Calendar arg3, String arg4) {
        // The five values go unchanged to ServiceHistoryDao.listByClient.
        return ServiceHistoryDao.listByClient(database, arg0, arg1, arg2, arg3, arg4);
    }

    public List<ServiceMaterialItem> listServiceMaterialDetails(int arg0, int arg1, boolean arg2) {
        return ServiceMaterialDao.findAll(database, arg0, arg1, arg2);
    }

    public List<CargoLine> listTemporaryLoadLines(int arg0, int arg1, char arg2, int arg3, boolean arg4) {
        // Reads cargo lines through CargaLineaDao.listTemporales, with the boolean in last place.
        return CargaLineaDao.listTemporales(database, arg0, arg1, arg2, arg3, arg4);
    }

    public List<ServiceJobAdapter.ServiceJob> listWorkLinesWithEmployees(int arg0, String arg1, String arg2) {
        return WorkLineDao.findByAutonumWithEmployees(database, arg0, arg1, arg2);
    }

    public void markTransactionSuccessful() {
        // Same call as setTransactionSuccessful; calling either twice in one transaction throws
        // IllegalStateException.
        database.setTransactionSuccessful();
    }

    public DocumentLine newLine(int arg0, int arg1, int arg2, char arg3, int arg4, boolean arg5) {
        // Same call as getRecordWith; it reads a stored line rather than creating one.
        return DocumentLineDao.findLine(database, arg0, arg1, arg2, arg3, arg4, arg5);
    }

    public void openDatabase() {
        // Alias of open, sharing the same use count.
        open();
    }

    public void purgeEmptyDocuments() {
        DocumentDao.deleteEmptyDocuments(database);
    }

    public List<DocumentAdapter.Document> queryDocuments(String arg0, String arg1, char arg2, String arg3, String arg4, char arg5, Calendar arg6, Calendar arg7, int arg8, int arg9, String arg10, String arg11, boolean arg12) {
        // Returns summary rows typed for DocumentAdapter, with two extra strings and a fixed 0 in
        // last place.
        return DocumentDao.queryDocumentSummaries(database, arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10, arg11, arg12, 0);
    }

    public List<Document> findDocuments(String sortKey, String sortOrder, char type, String state, String delivery, char origin, Calendar dateFrom, Calendar dateTo, int clientId, int stateId, boolean groupByClient, int limit) {
        return DocumentDao.queryDocuments(database, sortKey, sortOrder, type, state, delivery, origin, dateFrom, dateTo, clientId, stateId, groupByClient, limit);
    }

    public List<Document> queryUnprocessedDocuments(String arg0, String arg1) {
        return DocumentDao.queryUnprocessedDocuments(database, arg0, arg1);
    }

    public Cursor queryApplicableGiftOffers(Document arg0) {
        // Returns a live Cursor, which the caller must close.
        return GiftArticleOfferDao.queryApplicableOffers(database, arg0);
    }

    public List<Document> queryCollectionDocuments(String arg0, char arg1, String arg2, String arg3, Calendar arg4, Calendar arg5, int arg6) {
        // Reads documents for collections through DocumentDao.queryCollectionDocuments.
        return DocumentDao.queryCollectionDocuments(database, arg0, arg1, arg2, arg3, arg4, arg5, arg6);
    }

    public void refreshDocument(Context arg0, int arg1, int arg2, char arg3, int arg4, int arg5) {
        throw new UnsupportedOperationException("refreshDocument");
    }

    public void registerVisit(int arg0, int arg1, int arg2, Calendar arg3) {
        // Same call as updateRouteClientLastVisit.
        RouteClientDao.updateLastVisit(database, arg0, arg1, arg2, arg3);
    }

    public void deleteServiceFiles(Context arg0, int arg1) {
        // The service's Drive file rows are deleted first, then the service row, both with the
        // same id; no transaction is opened here.
        DriveFileTable.deleteServiceFiles(database, arg0, arg1);
        ServiceTable.deleteService(database, arg1);
    }

    public void removeAttachment(int arg0) {
        // Same call as removeOne and dropEntry.
        DriveFileTable.deleteById(database, arg0);
    }

    /**
     * Despite the name, this saves an address: the check uses the address's client id and its
     * getId value, so a second call with the same address takes the update branch instead of
     * inserting again.
     */
    public void removeEntry(ClientAddress arg0) {
        // An address already stored under its client and code is rewritten, a new one inserted
        if (DomicilioQueries.existsDomicilio(database, arg0.getClientId(), arg0.getId())) {
            DomicilioQueries.updateDomicilio(database, arg0);
        } else {
            DomicilioQueries.insertDomicilio(database, arg0);
        }
    }

    public void markServiceFinished(int serviceId) {
        // Marks one service finished; setServiceState sets any state value.
        ServiceTable.markFinished(database, serviceId);
    }

    public void removeOne(int arg0) {
        // Same call as removeAttachment and dropEntry.
        DriveFileTable.deleteById(database, arg0);
    }

    public void removePlan(int arg0) {
        // Deletes a service part through ServicioParteDao.deleteWithMovements.
        ServicioParteDao.deleteWithMovements(database, arg0);
    }

    public void addServiceEmployee(int arg0, int arg1) {
        // Adds one employee to one service; deleteServiceEmployees removes them all.
        ServiceEmployeeDao.insert(database, arg0, arg1);
    }

    public void removeSlot(int arg0, int arg1) {
        // Same call as deleteJobLine.
        WorkLineDao.deleteByKey(database, arg0, arg1);
    }

    public void removeWindow(int serviceId, int lineNumber) {
        // Despite the name, this deletes a service material detail row keyed by service and line.
        ServiceMaterialDao.delete(database, serviceId, lineNumber);
    }

    public void deleteLots() {
        LotDao.deleteAll(database);
    }

    public void deleteStockLots() {
        StockLotDao.deleteAll(database);
    }

    public void deleteBrands() {
        BrandDao.deleteAll(database);
    }

    public void saveAlarm(ServiceAttachment arg0) {
        // The overload is chosen by the argument's compile-time type: a ServiceAttachment
        // reference inserts a new row, any other AttachmentBase reference updates an existing one.
        DriveFileTable.insertServiceFile(database, arg0);
    }

    public void saveAlarm(AttachmentBase arg0) {
        DriveFileTable.updateFile(database, arg0);
    }

    public void saveArticleColorImage(int arg0, String arg1, String arg2) {
        // Stores an image location for an article colour keyed by article and colour.
        ColorArticleDao.updateUrl(database, arg0, arg1, arg2);
    }

    public void saveArticleImage(int arg0, String arg1) {
        ArticleDao.updateUrl(database, arg0, arg1);
    }

    /**
     * Same call as saveSchedule; the flag goes through unchanged.
     */
    public void saveBasketLine(DocumentLine arg0, boolean arg1) {
        // the history screen fills the line Document.createNewLine has just inserted
        DocumentLineDao.updateLine(database, arg0, arg1);
    }

    public void saveCargoLine(CargoLine arg0, boolean arg1) {
        // Rewrites a cargo line; insertLoadLine is the inserting counterpart.
        CargaLineaDao.updateLinea(database, arg0, arg1);
    }

    public void deleteLine(int arg0, int arg1, char arg2, int arg3, int arg4, boolean arg5) {
        // This overload deletes a cargo line; the overload taking a Context deletes a document
        // line and its details instead.
        CargaLineaDao.deleteLinea(database, arg0, arg1, arg2, arg3, arg4, arg5);
    }

    public void updateLineStatus(int arg0, int arg1, char arg2, int arg3, int arg4, boolean arg5) {
        // Sets the temporary flag of one cargo line through CargaLineaDao.setTemporal.
        CargaLineaDao.setTemporal(database, arg0, arg1, arg2, arg3, arg4, arg5);
    }

    public void deleteLineDetails(int arg0, int arg1, char arg2, int arg3, int arg4) {
        // Deletes the size detail rows of one cargo line.
        LoadLineDao.deleteLoadLines(database, arg0, arg1, arg2, arg3, arg4);
    }

    public void updateLoad(CargoRecord arg0) {
        CargaDao.updateCarga(database, arg0);
    }

    public void insertOrderEmployee(OrderAssignment arg0) {
        EmployeeOrderDao.insert(database, arg0);
    }

    public void updateWorkOrder(Order arg0) {
        // Always passes false as the helper's flag.
        WorkOrderDao.update(database, arg0, false);
    }

    public boolean existsWorkOrder(int arg0) {
        return WorkOrderDao.exists(database, arg0);
    }

    public int getWorkOrderState(int arg0) {
        return WorkOrderDao.getState(database, arg0);
    }

    public void addWorkOrderMovement(int arg0) {
        // Adds a movement for a work order through WorkOrderDao.addMovement.
        WorkOrderDao.addMovement(database, arg0);
    }

    public void setWorkOrderLocation(int arg0, double arg1, double arg2, boolean arg3) {
        // Stores coordinates for a work order; the boolean goes through unchanged.
        WorkOrderDao.setLocation(database, arg0, arg1, arg2, arg3);
    }

    public void saveItem(PendingSale arg0) {
        // The PendingSale overload inserts; the SizeVariant overload updates.
        PendingSaleDao.insertPendingSale(database, arg0);
    }

    public void saveItem(SizeVariant arg0) {
        SizeDao.updateVariant(database, arg0);
    }

    public void updateExpense(Expense arg0) {
        ExpenseDao.updateExpense(database, arg0);
    }

    public void updateLot(Lot arg0) {
        LotDao.update(database, arg0);
    }

    public void insertLot(Lot arg0) {
        LotDao.insert(database, arg0);
    }

    public void saveRecord(int arg0, int arg1, int arg2, char arg3, boolean arg4) {
        // The five-value overload marks inserted lines of a document downloaded; the JobLine
        // overload updates one job line.
        DocumentDao.setInsertedLinesDownloaded(database, arg0, arg1, arg2, arg3, arg4);
    }

    public void saveRecord(JobLine arg0) {
        WorkLineDao.update(database, arg0);
    }

    public void saveSchedule(DocumentLine arg0, boolean arg1) {
        // arg1 is the stored row's TEMPORAL flag: a line the line screen has just created
        // (Document.createNewLine inserts it as temporary) is rewritten in place like a saved one
        DocumentLineDao.updateLine(database, arg0, arg1);
    }

    public void saveSearch(String arg0, int arg1) {
        // Rows written here feed getSuggestions and are removed by clearHistory and clearTable2.
        SearchHistoryDao.save(database, arg0, arg1);
    }

    public void insertSalePrice(SalePrice arg0) {
        SalePriceDao.insertPrice(database, arg0);
    }

    public void setServicePartEmailSent(int partId, boolean emailSent) {
        ServicioParteDao.setEmailSent(database, partId, emailSent);
    }

    public void setLevelAll(int clientId, int number, int channel) {
        // Despite the name, this deletes one completed collection keyed by client, number and
        // channel; the overload with no arguments deletes every season.
        CompletedCollectionDao.deleteCompletedCollection(database, clientId, number, channel);
    }

    public void deleteMaterialLine(int arg0, int arg1, boolean arg2) {
        // Same three values as findMaterialLine.
        ServiceMaterialDb.deleteLine(database, arg0, arg1, arg2);
    }

    public void updateServiceMaterialsTemporary(int serviceId, boolean temporary) {
        ServiceMaterialDb.updateTemporary(database, serviceId, temporary);
    }

    public void setServicePartPrinted(int partId, boolean printed) {
        // Sets the printed flag of a service part; setServicePartEmailSent sets the email flag the
        // same way.
        ServicioParteDao.setPrinted(database, partId, printed);
    }

    public void setServicePartSigner(int arg0, String arg1) {
        ServicioParteDao.setFirmante(database, arg0, arg1);
    }

    public void setServicePartSignaturePath(int arg0, String arg1) {
        ServicioParteDao.setFirmaPath(database, arg0, arg1);
    }

    public void setServicePartState(int arg0, int arg1) {
        // Sets the state and writes a movement; setServicePartStateAndClearMovements sets the
        // state and clears movements instead.
        ServicioParteDao.setEstadoAndWriteMovement(database, arg0, arg1);
    }

    public void setServicePartStateAndClearMovements(int arg0, int arg1) {
        ServicioParteDao.setEstadoAndClearMovements(database, arg0, arg1);
    }

    public void clearCollectionFinalized(int clientId, int chargeId) {
        // Two-part key, unlike markCollected, which takes the full six-part key.
        PaymentCollectionDao.clearFinalized(database, clientId, chargeId);
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public BigDecimal sumAmounts(Calendar arg0, Calendar arg1, char arg2, char arg3, int arg4, int arg5) {
        // Returns a BigDecimal, while sumBetween and sumCounts return double.
        return CompletedCollectionDao.sumCollected(database, arg0, arg1, arg2, arg3, arg4, arg5);
    }

    public double sumBetween(Calendar arg0, Calendar arg1, char arg2) {
        return DocumentDao.sumPendingAmount(database, arg0, arg1, arg2);
    }

    public double sumCounts(int arg0) {
        // Sums pending amounts for the representative value passed.
        return PendingChargeDao.sumPendienteByRepresentante(database, arg0);
    }

    public BigDecimal sumRange(Calendar arg0, Calendar arg1, char arg2, char arg3, int arg4) {
        // sumRange and sumTotals take the same five values but call different DocumentDao sums.
        return DocumentDao.sumCollectionsInRange(database, arg0, arg1, arg2, arg3, arg4);
    }

    public BigDecimal sumTotals(Calendar arg0, Calendar arg1, char arg2, char arg3, int arg4) {
        return DocumentDao.sumCollectionsBefore(database, arg0, arg1, arg2, arg3, arg4);
    }

    public void updateAccount(int arg0, int arg1, int arg2, int arg3) {
        // This overload changes an incidence's state and clears its movements; the Client overload
        // updates a customer row.
        IncidenciaDao.setEstadoAndClearMovimientos(database, arg0, arg1, arg2, arg3);
    }

    public void setDocumentPrinted(int arg0, int arg1, int arg2, char arg3, boolean arg4) {
        DocumentDao.setPrinted(database, arg0, arg1, arg2, arg3, arg4);
    }

    public void insertServicePart(ServiceReport arg0) {
        ServicioParteDao.insert(database, arg0);
    }

    public void updateServicePart(ServiceReport arg0) {
        ServicioParteDao.update(database, arg0);
    }

    public void applyLineOffer(int arg0, int arg1, int arg2, char arg3, int arg4, String arg5, char arg6) {
        // Seven values go unchanged to DocumentLineDao.applyOffer.
        DocumentLineDao.applyOffer(database, arg0, arg1, arg2, arg3, arg4, arg5, arg6);
    }

    public void markCollected(int arg0, int arg1, char arg2, int arg3, int arg4, int arg5) {
        // Same six-part key as existsPaymentCollection; clearCollectionFinalized reverses the mark
        // by client and charge.
        PaymentCollectionDao.markFinalized(database, arg0, arg1, arg2, arg3, arg4, arg5);
    }

    public void updatePendingAmount(int arg0, int arg1, double arg2) {
        // Sets state and pending amount of one pending charge.
        PendingChargeDao.updateEstadoAndPendiente(database, arg0, arg1, arg2);
    }

    public void updateClientAddress(int arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7, String arg8, double arg9, double arg10) {
        // The address fields and the two coordinates go in one call to
        // CustomerQueries.updateAddress.
        CustomerQueries.updateAddress(database, arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10);
    }

    public void updateClientLocation(int arg0, double arg1, double arg2) {
        // Same call as setClientLocation.
        CustomerQueries.updateLocation(database, arg0, arg1, arg2);
    }

    public void setDocumentState(int arg0, int arg1, int arg2, char arg3, int arg4) {
        DocumentDao.setState(database, arg0, arg1, arg2, arg3, arg4);
    }

    public void updateContext(Document arg0) {
        // Despite the name, this rewrites a stored document.
        DocumentDao.updateDocument(database, arg0);
    }

    public void setDocumentDelivered(int arg0, int arg1, int arg2, char arg3, boolean arg4) {
        DocumentDao.setDelivered(database, arg0, arg1, arg2, arg3, arg4);
    }

    public void setDocumentSignatureName(int arg0, int arg1, int arg2, char arg3, String arg4) {
        DocumentDao.setSignatureName(database, arg0, arg1, arg2, arg3, arg4);
    }

    public void updateMaterialLine(ArticleLine line, boolean temporary) {
        // The cast throws ClassCastException when the ArticleLine passed is not a ServiceMaterial.
        ServiceMaterialDb.updateLine(database, (ServiceMaterial) line, temporary);
    }

    public void insertServiceMaterialDetail(ServiceMaterialItem arg0, boolean arg1) {
        ServiceMaterialDao.insert(database, arg0, arg1);
    }

    public void updateDocumentLinesTemporal(int arg0, int arg1, char arg2, int arg3, boolean arg4) {
        // The helper takes the values in a different order: a call with (1, 2, 'P', 3, true)
        // reaches it as (1, 3, 2, 'P', true).
        DocumentLineDao.updateTemporal(database, arg0, arg3, arg1, arg2, arg4);
    }

    public void logServicePartMovement(int partId) {
        // Writes a movement for a service part without changing its state.
        ServicioParteDao.logMovement(database, partId);
    }

    public void setClientDriveFolderId(int arg0, String arg1) {
        CustomerQueries.updateDriveFolderId(database, arg0, arg1);
    }

    public void finalizeDocument(int arg0, int arg1, int arg2, char arg3, int arg4) {
        // finalizeDocument and reopenDocument take the same five values.
        DocumentDao.finalizeDocument(database, arg0, arg1, arg2, arg3, arg4);
    }

    public void updateLineDetail(CargoLineSize arg0) {
        LoadLineDao.updateLoadLine(database, arg0);
    }

    public void setWorkOrderState(int arg0, int arg1) {
        // Sets a work order's state; getWorkOrderState reads it back.
        WorkOrderDao.setState(database, arg0, arg1);
    }

    public void setDocumentSignaturePath(int arg0, int arg1, int arg2, char arg3, String arg4) {
        DocumentDao.setSignaturePath(database, arg0, arg1, arg2, arg3, arg4);
    }

    public void setServiceState(int arg0, int arg1) {
        ServiceTable.setState(database, arg0, arg1);
    }

    public void reopenDocument(int arg0, int arg1, int arg2, char arg3, int arg4) {
        DocumentDao.reopenDocument(database, arg0, arg1, arg2, arg3, arg4);
    }

    public void deleteLoadLinesByNumber(int year, int channel, char type, int number, boolean temporary) {
        // Deletes the cargo lines of one load, choosing by the temporary flag passed.
        CargaLineaDao.deleteLineasNumero(database, year, channel, type, number, temporary);
    }

    public void insertWorkLineEmployee(int arg0, int arg1, int arg2) {
        // Adds an employee to a job line; deleteWorkLineEmployees removes them by order and line
        // number.
        WorkEmployeeDao.insert(database, arg0, arg1, arg2);
    }

    public void setDocumentEmailSent(int arg0, int arg1, int arg2, char arg3, boolean arg4) {
        DocumentDao.setEmailSent(database, arg0, arg1, arg2, arg3, arg4);
    }

    public void deleteWorkLineEmployees(int orderNumber, int lineNumber) {
        WorkEmployeeDao.deleteByKey(database, orderNumber, lineNumber);
    }

    public void updateVisitDate(int arg0, Calendar arg1) {
        // Same call as updateClientLastVisit.
        CustomerQueries.updateLastVisit(database, arg0, arg1);
    }

    public boolean existsDocument(int arg0, int arg1, char arg2, int arg3) {
        // Same call as hasValue.
        return DocumentDao.existsDocument(database, arg0, arg1, arg2, arg3);
    }

    public int findArticleAutonum(int arg0) {
        // Same call as countCategoriesOf and getArticleId.
        return ArticleDao.findAutonumByQuerylink(database, arg0);
    }

    public boolean existsContact(int arg0, int arg1) {
        return ContactDao.exists(database, arg0, arg1);
    }

    public boolean existsClientArticleCode(int arg0, int arg1, String arg2, int arg3) {
        // Same four-part key as getRow.
        return ClientArticleCodeDao.existsClientArticleCode(database, arg0, arg1, arg2, arg3);
    }

    public boolean existsLoad(int arg0, int arg1, char arg2, int arg3) {
        // Same four-part key as getLoad and deleteLoad.
        return CargaDao.existsCarga(database, arg0, arg1, arg2, arg3);
    }

    public void deleteFamilies() {
        FamiliaDao.deleteAll(database);
    }

    public void clearAttachmentLocation(int arg0) {
        throw new UnsupportedOperationException("clearAttachmentLocation");
    }

    public void clearByCode(int arg0) {
        // Despite the name, this deletes a client's pending charges, the same call as
        // deleteClientPendingCharges.
        PendingChargeDao.deleteByCliente(database, arg0);
    }

    public void deleteColors() {
        ColorDao.deleteAll(database);
    }

    public void deleteStates() {
        StateDao.deleteAll(database);
    }

    public void deleteEmployees() {
        EmployeeDao.deleteAll(database);
    }

    public void deleteExpenseTypes() {
        ExpenseTypeTable.deleteAll(database);
    }

    public void deleteTariffs() {
        TariffDb.deleteAll(database);
    }

    public void deleteWarehouses() {
        WarehouseDao.deleteAll(database);
    }

    public void clearSelection() {
        // Despite the name, this deletes every contract type.
        ContractTypeDao.deleteAll(database);
    }

    public void deleteDocumentFile(Context arg0, int arg1, int arg2, char arg3, int arg4) {
        // The facade itself goes to DriveFileTable.deleteDocument, which can call back into it;
        // the document row is deleted after its files, and no transaction is opened here.
        DriveFileTable.deleteDocument(database, arg0, arg1, arg2, arg3, arg4, this);
        DocumentDao.deleteDocument(database, arg1, arg2, arg3, arg4);
    }

    public void createDocument(Document arg0, Context arg1) {
        // Same call as insertDocument, without its int.
        DocumentDao.insertDocument(database, arg0, arg1);
    }

    public int getLocalWorkOrderId(int arg0) {
        return WorkOrderDao.getLocalAutonum(database, arg0);
    }

    public void insertDomicilio(ClientAddress arg0) {
        DomicilioQueries.insertDomicilio(database, arg0);
    }

    public int findAddressCodeByQlink(int arg0, int arg1) {
        // Reverse of findAddressQlink: from client and server code to the local address code.
        return DomicilioQueries.findCodigoByQlink(database, arg0, arg1);
    }

    public int countServicesCreatedAfter(long arg0, int arg1) {
        // Counts services created after the long value given, filtered by the int.
        return ServiceTable.countCreatedAfter(database, arg0, arg1);
    }

    public void deletePriorities() {
        PriorityDao.deleteAll(database);
    }

    public void deleteAllData() {
        // Same work as recreateSchema, called directly.
        recreateSchema();
    }

    public void deleteAssortmentLinesByCode(String arg0) {
        AssortmentLineDao.deleteByCode(database, arg0);
    }

    public void deleteGiftArticleOffers(char arg0, String arg1, int arg2, int arg3) {
        GiftArticleOfferDao.deleteByKey(database, arg0, arg1, arg2, arg3);
    }

    public void deleteReportType(int arg0) {
        ReportTypeDao.deleteReportType(database, arg0);
    }

    public void deleteClientCostCenters(int arg0) {
        CostCenterDao.deleteByClient(database, arg0);
    }

    public void deleteByKey(int arg0) {
        // Despite the name, this deletes one customer row by id.
        CustomerQueries.deleteById(database, arg0);
    }

    public void deleteDocumentsByType(char arg0) {
        DocumentDao.deleteByType(database, arg0);
    }

    public void deleteArticleOffers(char arg0, String arg1, int arg2, int arg3) {
        ArticleOfferDao.deleteByKey(database, arg0, arg1, arg2, arg3);
    }

    public void deleteLoad(int arg0, int arg1, char arg2, int arg3) {
        // Same call as deleteCargo, discarding its int.
        CargaDao.deleteCarga(database, arg0, arg1, arg2, arg3);
    }

    public void deleteArticleMetaByKey(String arg0) {
        ArticuloMetaDao.deleteByClave(database, arg0);
    }

    public void deleteWorkOrder(int arg0) {
        WorkOrderDao.deleteWorkOrder(database, arg0);
    }

    public void deleteRepresentatives() {
        SalesRepDao.deleteAll(database);
    }

    public void deleteSections() {
        SectionDao.deleteAll(database);
    }

    public void deleteSeries() {
        SerieDao.deleteAll(database);
    }

    public void deleteVisitRoutes() {
        RouteVisitDao.deleteAll(database);
    }

    public boolean exists(int arg0) {
        // Same call as existsCostCenter and isEnabled.
        return CostCenterDao.exists(database, arg0);
    }

    public boolean existsAlarm(int arg0) {
        // Despite the name, this checks a section code, the same call as existsSection.
        return SectionDao.exists(database, arg0);
    }

    public boolean existsArticle(int arg0) {
        return ArticleDao.existsById(database, arg0);
    }

    public boolean existsBatch(int arg0) {
        // Despite the name, this checks a warehouse code, the same call as existsWarehouse.
        return WarehouseDao.exists(database, arg0);
    }

    public boolean existsByCode(char arg0) {
        // Same call as existsErpState.
        return StateDao.existsByCode(database, arg0);
    }

    public boolean existsCurrency(String arg0) {
        return MonedaQueries.existsMoneda(database, arg0);
    }

    public boolean existsColor(String arg0) {
        return ColorDao.exists(database, arg0);
    }

    public boolean existsInQueue(int arg0) {
        // Despite the name, this checks a sales representative, the same call as existsSalesRep.
        return SalesRepDao.exists(database, arg0);
    }

    public boolean existsRouteVisitDay(String arg0, int arg1, int arg2, int arg3) {
        return RouteVisitDayDao.exists(database, arg0, arg1, arg2, arg3);
    }

    public boolean existsKey(String arg0) {
        return AssortmentDao.exists(database, arg0);
    }

    public boolean existsRouteClient(String arg0, int arg1, int arg2) {
        return RouteClientDao.hasClient(database, arg0, arg1, arg2);
    }

    public boolean existsRecord(int arg0, String arg1) {
        return ColorArticleDao.colorExists(database, arg0, arg1);
    }

    public boolean existsSalesRep(int arg0) {
        return SalesRepDao.exists(database, arg0);
    }

    public boolean existsRoute(String arg0) {
        return RouteDao.exists(database, arg0);
    }

    public boolean existsVersion(int arg0) {
        // Despite the name, this checks a priority, the same call as existsPriority.
        return PriorityDao.exists(database, arg0);
    }

    public StockInfo getStockTotal(int arg0, int arg1) {
        // Reads a stock total by two ints; findOneByArticuloIDAndColor narrows it by colour.
        return StockDao.getStockTotal(database, arg0, arg1);
    }

    public Employee findEmployee(int arg0) {
        return EmployeeDao.findByCode(database, arg0);
    }

    public StockLot findStockLot(String arg0, int arg1, int arg2) {
        return StockLotDao.find(database, arg0, arg1, arg2);
    }

    public Offer getArticleOffer(String arg0, Calendar arg1, int arg2, int arg3, float arg4) {
        return OfferDao.getArticleOffer(database, arg0, arg1, arg2, arg3, arg4);
    }

    public int getAccountId(int arg0) {
        // Same call as countByKey, getLocalClientId and searchEmpresa.
        return CustomerQueries.findByQueryLink(database, arg0);
    }

    public int getArticleId(int arg0) {
        return ArticleDao.findAutonumByQuerylink(database, arg0);
    }

    public List<Assortment> getAssortments(String arg0) {
        throw new UnsupportedOperationException("getAssortments");
    }

    public SalePrice getFirst(int arg0, int arg1) {
        // getFirst reads the lowest price and getValue the highest for the same two values.
        return SalePriceDao.findMinPrice(database, arg0, arg1);
    }

    public SalePrice getRecord(int arg0, String arg1, int arg2, int arg3) {
        return SalePriceDao.findPrice(database, arg0, arg1, arg2, arg3);
    }

    public ArticleColorEntity getRow(int arg0, String arg1, int arg2, int arg3) {
        // Reads a client article code with the same key as existsClientArticleCode.
        return ClientArticleCodeDao.getClientArticleCode(database, arg0, arg1, arg2, arg3);
    }

    public SalePrice getValue(int arg0, int arg1) {
        return SalePriceDao.findMaxPrice(database, arg0, arg1);
    }

    public boolean hasAccount(int arg0, int arg1, int arg2) {
        // Despite the name, this checks an incidence, the same call as incidenceExists.
        return IncidenciaDao.exists(database, arg0, arg1, arg2);
    }

    public boolean hasChildren(int arg0) {
        // Despite the name, this checks a maintenance contract by number.
        return ContractQueries.existsByNumber(database, arg0);
    }

    public boolean existsCollectionType(char arg0) {
        return CollectionTypeDao.exists(database, arg0);
    }

    public boolean isFavorite(int arg0) {
        return FavoriteDao.isFavorite(database, arg0);
    }

    public boolean toggleFavorite(int arg0) {
        // Returns the boolean from FavoriteDao.toggleFavorite; isFavorite reads the same mark.
        return FavoriteDao.toggleFavorite(database, arg0);
    }

    public boolean isSelected(int arg0, int arg1) {
        // Despite the name, this asks LotDao.hasLots for the two values.
        return LotDao.hasLots(database, arg0, arg1);
    }

    /**
     * Clears the detail rows of a stored line (year, channel, number, type, line), which the save
     * that follows writes again.
     */
    public void deleteDocumentLineDetails(int arg0, int arg1, int arg2, char arg3, int arg4) {
        // The helper takes the type before the number, so the call swaps them: a key (1, 2, 7,
        // 'P', 3) in this method's order reaches it as (1, 2, 'P', 7, 3).
        DocumentLineDetailDao.deleteByKey(database, arg0, arg1, arg3, arg2, arg4);
    }

    public boolean existsIva(String arg0) {
        return IvaDao.exists(database, arg0);
    }

    public boolean existsZone(int arg0) {
        return ZoneDao.zoneExists(database, arg0);
    }

    public boolean existsFamily(String arg0) {
        return FamiliaDao.exists(database, arg0);
    }

    public boolean existsServiceHistory(int arg0, int arg1) {
        return ServiceHistoryDao.exists(database, arg0, arg1);
    }

    public boolean hasStock(int arg0, String arg1, int arg2, int arg3) {
        return StockDao.hasStock(database, arg0, arg1, arg2, arg3);
    }

    public boolean existsSale(int arg0, int arg1) {
        return SalesDao.existsSale(database, arg0, arg1);
    }

    public int insertAddress(ClientAddress arg0) {
        // Returns the int from insertDomicilio; the method of that name makes the same call
        // without it.
        return DomicilioQueries.insertDomicilio(database, arg0);
    }

    public void insertCargoItem(CargoLineSize arg0) {
        // Same call as insertLineDetail.
        LoadLineDao.insertLoadLine(database, arg0);
    }

    public void insertEmployee(Employee arg0) {
        EmployeeDao.insert(database, arg0);
    }

    public int insertClient(Client arg0) {
        return CustomerQueries.insertCustomer(database, arg0);
    }

    public void setClientLocation(int arg0, double arg1, double arg2) {
        // Same call as updateClientLocation.
        CustomerQueries.updateLocation(database, arg0, arg1, arg2);
    }

    public void updateClientLastVisit(int arg0, Calendar arg1) {
        CustomerQueries.updateLastVisit(database, arg0, arg1);
    }

    public void updateRouteClientLastVisit(int arg0, int arg1, int arg2, Calendar arg3) {
        // Same call as registerVisit.
        RouteClientDao.updateLastVisit(database, arg0, arg1, arg2, arg3);
    }

    public void insertAssortment(Assortment arg0) {
        AssortmentDao.insert(database, arg0);
    }

    public void insertState(OrderState arg0) {
        StateDao.insert(database, arg0);
    }

    public void insertArticleColor(ArticleColor arg0) {
        ColorArticleDao.insert(database, arg0);
    }

    public void insertSizeVariant(SizeVariant arg0) {
        SizeDao.insertVariant(database, arg0);
    }

    public void insertStock(StockInfo arg0) {
        StockDao.insertStock(database, arg0);
    }

    public void insertBarcode(ArticleBarcodeRecord arg0) {
        BarcodeDao.insertBarcode(database, arg0);
    }

    public void insertFamily(Family arg0) {
        FamiliaDao.insert(database, arg0);
    }

    public void insertTariff(PriceList arg0) {
        TariffDb.insertTariff(database, arg0);
    }

    public void insertHistory(Calendar arg0, String arg1, Calendar arg2, String arg3, String... arg4) {
        // Like insertNotes, writes a movement with 0 and type 'L', here with any number of
        // trailing strings.
        MovementDao.insert(database, arg0, 0, 'L', arg1, arg2, arg3, arg4);
    }

    public void insertFamilyRepresentative(FamilyRepresentative arg0) {
        RepresentativeFamilyDao.insert(database, arg0);
    }

    public void insertSeason(Season arg0) {
        SeasonDao.insert(database, arg0);
    }

    public void updateCostCenter(CostCenter arg0) {
        CostCenterDao.update(database, arg0);
    }

    public void insertPaymentMethod(PaymentMethod arg0) {
        PaymentMethodDao.insert(database, arg0);
    }

    public void insertContract(MaintenanceContract arg0) {
        ContractQueries.insert(database, arg0);
    }

    public void insertServiceEmployee(ServiceAssignment arg0) {
        ServiceEmployeeDao.insertRecord(database, arg0);
    }

    public void insertOrUpdate(DocumentItem arg0, boolean arg1) {
        // Despite the name, this only calls DocumentLineDetailDao.insert, like insertLineItem.
        DocumentLineDetailDao.insert(database, arg0, arg1);
    }

    public void updateClientDomicilio(int arg0, int arg1) {
        CustomerQueries.updateDomicilio(database, arg0, arg1);
    }

    public int insertPeriod(Period arg0) {
        // Returns the int from PeriodDb.insertPeriod; updatePeriod rewrites a stored one.
        return PeriodDb.insertPeriod(database, arg0);
    }

    public void insertPeriodMovement(PeriodMovement arg0) {
        PeriodMovementDao.insertMovement(database, arg0);
    }

    public void insertCollectionType(CollectionType arg0) {
        CollectionTypeDao.insert(database, arg0);
    }

    public void insertRepresentative(SalesRep arg0) {
        SalesRepDao.insert(database, arg0);
    }

    public void insertSection(Section arg0) {
        SectionDao.insert(database, arg0);
    }

    public void insertSeries(Serie arg0) {
        // insertSeries writes the series header; insertSeriesLine and saveSeriesLine write its
        // lines.
        SerieDao.insert(database, arg0);
    }

    public void insertSeriesLine(SerialLine arg0) {
        // Same call as saveSeriesLine.
        SeriesLineDao.insert(database, arg0);
    }

    public void updateScaledPrice(PrecioEscalonado arg0) {
        ScaledPriceTable.update(database, arg0);
    }

    /**
     * Despite the name, this stores a zone; the check uses the zone code, the key existsZone also
     * tests, so a repeated code takes the update branch.
     */
    public void insertVisit(app.clients.Zone arg0) {
        // Several countries share a zone: a zone already stored is rewritten
        if (ZoneDao.zoneExists(database, arg0.getCode())) {
            ZoneDao.updateZone(database, arg0);
        } else {
            ZoneDao.insertZone(database, arg0);
        }
    }

    public boolean existsReportType(int arg0) {
        return ReportTypeDao.existsReportType(database, arg0);
    }

    public boolean isCompanyPresent(int arg0) {
        // Same call as existsClient and isPresent.
        return CustomerQueries.exists(database, arg0);
    }

    public boolean isEnabled(int arg0) {
        // Same call as existsCostCenter and exists.
        return CostCenterDao.exists(database, arg0);
    }

    public boolean existsDomicilio(int arg0, int arg1) {
        return DomicilioQueries.existsDomicilio(database, arg0, arg1);
    }

    public boolean existsContractType(String arg0) {
        return ContractTypeDao.exists(database, arg0);
    }

    public boolean hasClientDocuments(int arg0) {
        // Reports whether the client has any documents.
        return DocumentDao.hasDocumentsForClient(database, arg0);
    }

    public List<ArticleColor> listArticleColors(int arg0, boolean arg1, int arg2, boolean arg3) {
        return ColorArticleDao.listColors(database, arg0, arg1, arg2, arg3);
    }

    public List<CompletedCollection> listDocumentCollections(int arg0, int arg1, char arg2, int arg3) {
        // Lists the completed collections tied to one document key.
        return CompletedCollectionDao.listByDocument(database, arg0, arg1, arg2, arg3);
    }

    public List<Assortment> listDevices(String arg0) {
        throw new UnsupportedOperationException("listDevices");
    }

    /**
     * Assortments of a size series.
     */
    public List<Assortment> listDevices(int arg0) {
        return AssortmentDao.getBySeries(database, arg0);
    }

    public List<SizeVariant> listFiltered(int arg0, String arg1, int arg2) {
        // Same call as listSizeVariants.
        return SizeDao.listInStock(database, arg0, arg1, arg2);
    }

    public List<ArticleColor> listMatches(int arg0, boolean arg1, int arg2, boolean arg3) {
        // Same call as getArticleColors.
        return ColorArticleDao.listColors(database, arg0, arg1, arg2, arg3);
    }

    public List<Offer> listOffers(String arg0, Calendar arg1, int arg2, int arg3) {
        // Returns the offers for an article and date; getArticleOffer adds a float and returns one
        // offer.
        return OfferDao.getArticleOffers(database, arg0, arg1, arg2, arg3);
    }

    public List<SyncRequest> listPendingSyncRequests() {
        // Reads movements of type 'L', the type insertNotes and insertHistory write.
        return MovementDao.findByType(database, 'L');
    }

    public List<app.model2.ExpenseType> listExpenseTypes() {
        return ExpenseTypeTable.findAll(database);
    }

    public List<SizeVariant> listSizeVariants(int arg0, String arg1, int arg2) {
        return SizeDao.listInStock(database, arg0, arg1, arg2);
    }

    public List<SizeVariant> listSizes(int arg0, String arg1) {
        // Same call as listByKeyAndName.
        return SizeDao.listByColor(database, arg0, arg1);
    }

    public void markLoaded() {
        // The loaded state is AppSettings.setRestored, which the restore sets right after this call;
        // the database keeps no flag of its own.
    }

    public boolean existsBarcode(int arg0, String arg1, int arg2, String arg3) {
        // Checks a barcode by article, colour, size and barcode string.
        return BarcodeDao.existsBarcode(database, arg0, arg1, arg2, arg3);
    }

    public void deleteAllWorkOrders() {
        // Same call as deleteWorkOrders.
        WorkOrderDao.deleteAll(database);
    }

    public void refreshView(Context arg0, int arg1) {
        // Despite the name, this deletes a work order's Drive files, the same call as
        // deleteShipmentItems.
        DriveFileTable.deleteOrderFiles(database, arg0, arg1);
    }

    public void removeById(int arg0) {
        // Same call as deleteWorkOrder.
        WorkOrderDao.deleteWorkOrder(database, arg0);
    }

    /**
     * Despite the name, this saves an incidence type by code: an existing code is rewritten, a new
     * one inserted.
     */
    public void removeItem(IncidenceType arg0) {
        // The schema seeds the six types, so a type already stored is rewritten
        if (TipoIncidenciaDao.exists(database, arg0.getCode())) {
            TipoIncidenciaDao.update(database, arg0);
        } else {
            TipoIncidenciaDao.insert(database, arg0);
        }
    }

    public void updateServiceHistory(ServiceHistoryEntry arg0) {
        ServiceHistoryDao.update(database, arg0);
    }

    public void deleteAllSales() {
        SalesDao.deleteAllSales(database);
    }

    public void deleteCollectionTypes() {
        // Empties the collection types through CollectionTypeDao.
        CollectionTypeDao.deleteAll(database);
    }

    public void deleteCountries() {
        PaisDao.deleteAll(database);
    }

    public void deleteAllOrderEmployees() {
        EmployeeOrderDao.deleteAll(database);
    }

    public void deleteContracts() {
        ContractQueries.deleteAll(database);
    }

    public void deleteAssortmentLines() {
        // Assortment lines are deleted before the assortments themselves.
        AssortmentLineDao.deleteAll(database);
        AssortmentDao.deleteAll(database);
    }

    public void saveIncidence(Incidence arg0) {
        // Rewrites a stored incidence; same call as updateIncidence.
        IncidenciaDao.update(database, arg0);
    }

    public void insertCostCenter(CostCenter arg0) {
        CostCenterDao.insert(database, arg0);
    }

    public void saveBatch(DocumentItem arg0, boolean arg1) {
        // Same call as insertLineItem.
        DocumentLineDetailDao.insert(database, arg0, arg1);
    }

    public void saveBatch(DocumentLine arg0, boolean arg1) {
        // Same call as insertLine, discarding its int.
        DocumentLineDao.insertLine(database, arg0, arg1);
    }

    public void insertWarehouse(Warehouse arg0) {
        WarehouseDao.insert(database, arg0);
    }

    public void saveSeriesLine(SerialLine arg0) {
        // Same call as insertSeriesLine.
        SeriesLineDao.insert(database, arg0);
    }

    public void insertPriority(Priority arg0) {
        PriorityDao.insert(database, arg0);
    }

    public long saveDetail(ClientDocument arg0) {
        // The ClientDocument overload returns the long from ClientDocumentDao.insert; the
        // ServedSale overload inserts a sale and returns nothing.
        return ClientDocumentDao.insert(database, arg0);
    }

    public void saveDetail(ServedSale arg0) {
        SalesDao.insertSale(database, arg0);
    }

    public void insertCountry(Country arg0) {
        PaisDao.insertPais(database, arg0);
    }

    public void updateStock(StockInfo arg0) {
        StockDao.updateStock(database, arg0);
    }

    public void saveSalesRep(SalesRep arg0) {
        // Same call as insertRepresentative.
        SalesRepDao.insert(database, arg0);
    }

    public void updateSale(ServedSale arg0) {
        SalesDao.updateSale(database, arg0);
    }

    public void saveArticleMeta(String arg0, String arg1) {
        ArticuloMetaDao.save(database, arg0, arg1);
    }

    public void updateBarcode(ArticleBarcodeRecord arg0) {
        BarcodeDao.updateBarcode(database, arg0);
    }

    public void saveReport(BrandRef arg0) {
        // Three overloads chosen by argument type: a BrandRef is linked to a representative, a
        // Brand is inserted, a TopSellingArticle is inserted into the top sellers.
        RepresentativeBrandDao.insert(database, arg0);
    }

    public void saveReport(Brand arg0) {
        BrandDao.insert(database, arg0);
    }

    public void saveReport(TopSellingArticle arg0) {
        TopSellingDao.insert(database, arg0);
    }

    public void insertStockLot(StockLot arg0) {
        StockLotDao.insert(database, arg0);
    }

    public void insertOffer(Offer arg0) {
        OfferDao.insertOffer(database, arg0);
    }

    public void updateOffer(Offer arg0) {
        OfferDao.updateOffer(database, arg0);
    }

    public void insertPendingCharge(PendingCollection arg0) {
        PendingChargeDao.insert(database, arg0);
    }

    public void insertAssortmentLine(AssortmentLine arg0) {
        AssortmentLineDao.insert(database, arg0);
    }

    public void insertRoute(Route arg0) {
        RouteDao.insert(database, arg0);
    }

    public void saveTask(PrecioEscalonado arg0) {
        // The PrecioEscalonado overload inserts a scaled price; the ArticuloPrecioInfo overload
        // inserts a currency.
        ScaledPriceTable.insert(database, arg0);
    }

    public void saveTask(ArticuloPrecioInfo arg0) {
        MonedaQueries.insertMoneda(database, arg0);
    }

    public void insertArticleOffer(ArticleOffer arg0) {
        ArticleOfferDao.insert(database, arg0);
    }

    public void insertGiftArticleOffer(GiftArticleOffer arg0) {
        GiftArticleOfferDao.insert(database, arg0);
    }

    public int searchEmpresa(int arg0) {
        // Same call as countByKey, getLocalClientId and getAccountId.
        return CustomerQueries.findByQueryLink(database, arg0);
    }

    public boolean searchPrintTypeByCode(char arg0) {
        // Same call as existsCollectionType.
        return CollectionTypeDao.exists(database, arg0);
    }

    public void deleteClientCompletedCollections(int arg0) {
        CompletedCollectionDao.deleteByClient(database, arg0);
    }

    public void deleteClientSales(int arg0) {
        SalesDao.deleteSalesByClient(database, arg0);
    }

    public void updateAmounts(int arg0, int arg1, double arg2, double arg3) {
        // Despite the name, this stores coordinates for one client address.
        DomicilioQueries.updateLocation(database, arg0, arg1, arg2, arg3);
    }

    public void deleteDocumentLine(Context arg0, int arg1, int arg2, int arg3, char arg4, int arg5, boolean arg6) {
        // The line row goes first, then its details; the detail helper takes year, series, type,
        // number, line, so (1, 7, 2, 'P', 3) reaches it as (1, 2, 'P', 7, 3).
        DocumentLineDao.deleteLine(database, arg1, arg2, arg3, arg4, arg5, arg6);
        DocumentLineDetailDao.deleteByKey(database, arg1, arg3, arg4, arg2, arg5);
    }

    public void updateAttachmentAvailable(int arg0, boolean arg1) {
        // Same call as updateFlag.
        DriveFileTable.setFileAvailable(database, arg0, arg1);
    }

    public void updateClient(int clientId, String name, String brand, String taxId, String address, String addressExtra, String town, String provinceCode, String province, String postalCode, String countryCode, String country, double latitude, double longitude, String contact, String phonePrefix, String phone1, String phone2, String fax, String email) {
        // All twenty values go in one call to CustomerQueries.updateDetails, in this order.
        CustomerQueries.updateDetails(database, clientId, name, brand, taxId, address, addressExtra, town, provinceCode, province, postalCode, countryCode, country, latitude, longitude, contact, phonePrefix, phone1, phone2, fax, email);
    }

    public void insertExpenseType(app.model2.ExpenseType arg0) {
        ExpenseTypeTable.insert(database, arg0);
    }

    public void updateFlag(int arg0, boolean arg1) {
        // Same call as updateAttachmentAvailable.
        DriveFileTable.setFileAvailable(database, arg0, arg1);
    }

    public void insertIva(TaxRate arg0) {
        IvaDao.insert(database, arg0);
    }

    public void insertReportDetail(ReportDetail arg0) {
        ReportDetailTable.insert(database, arg0);
    }

    public void deleteContact(int arg0, int arg1) {
        ContactDao.deleteContact(database, arg0, arg1);
    }

    public void updatePeriod(Period arg0) {
        PeriodDb.updatePeriod(database, arg0);
    }

    public void insertServiceHistory(ServiceHistoryEntry arg0) {
        ServiceHistoryDao.insert(database, arg0);
    }

    /**
     * Despite the name, this saves a contract type by code: an existing code is rewritten, a new
     * one inserted.
     */
    public void updateRoute(ContractType arg0) {
        // The restore saves each contract type: a type not stored yet is inserted
        if (ContractTypeDao.exists(database, arg0.getCode())) {
            ContractTypeDao.update(database, arg0);
        } else {
            ContractTypeDao.insert(database, arg0);
        }
    }

    public void insertReportType(ReportType arg0) {
        ReportTypeDao.insertReportType(database, arg0);
    }

    public void updateStatus(DocumentLine arg0) {
        throw new UnsupportedOperationException("updateStatus");
    }

    public ContractType findContractType(String arg0) {
        return ContractTypeDao.find(database, arg0);
    }

    public void setLevelAll() {
        // Deletes every season.
        SeasonDao.deleteAll(database);
    }

    public void updateAccount(Client arg0) {
        // This overload rewrites the full customer; the int overload changes an incidence.
        CustomerQueries.updateCustomer(database, arg0);
    }

    public List<DocumentLine> listOfferLines(int arg0, int arg1, int arg2, char arg3, char arg4, String arg5, int arg6, int arg7) {
        // Eight values go unchanged to DocumentLineDao.findOfferLines.
        return DocumentLineDao.findOfferLines(database, arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
    }

    public void deleteIncidence(int arg0, int arg1, int arg2) {
        IncidenciaDao.deleteIncidencia(database, arg0, arg1, arg2);
    }

    public void deleteLine(Context context, int year, int number, int series, char type, Integer line, boolean temporary) {
        // The Integer line is unboxed on the way to deleteDocumentLine, so a null line throws a
        // NullPointerException.
        deleteDocumentLine(context, year, number, series, type, line, temporary);
    }

    public Article findArticle(int arg0) {
        // Same call as getArticle and findCategory(int).
        return ArticleDao.findById(database, arg0);
    }

    public Incidence findIncidence(int arg0, int arg1, int arg2) {
        return IncidenciaDao.findIncidencia(database, arg0, arg1, arg2);
    }

    public StockInfo findOneByArticuloIDAndColor(int arg0, String arg1, int arg2) {
        // Reads a stock total narrowed by colour, for the same article as getStockTotal.
        return StockDao.getStockTotalByColor(database, arg0, arg1, arg2);
    }

    public ArticleOffer findArticleOffer(char arg0, String arg1, int arg2, int arg3, int arg4) {
        return ArticleOfferDao.findByKey(database, arg0, arg1, arg2, arg3, arg4);
    }

    public List<AssortmentLine> getAssortmentLines(String arg0) {
        return AssortmentLineDao.listByCode(database, arg0);
    }

    public Bundle getDocumentTotals(int arg0, int arg1, int arg2, char arg3) {
        // The Bundle returned here is the one countLines reads num_lineas from.
        return DocumentDao.getDocumentTotals(database, arg0, arg1, arg2, arg3);
    }

    public List<ArticleColor> getColors(int arg0, boolean arg1, int arg2, boolean arg3) {
        return ColorArticleDao.listColors(database, arg0, arg1, arg2, arg3);
    }

    public String getCombinacion(String arg0) {
        throw new UnsupportedOperationException("getCombinacion");
    }

    public PrecioEscalonado getPrecioEscalonado(int arg0, float arg1) {
        // Reads a scaled price with the same key as existsScaledPrice.
        return ScaledPriceTable.findByKey(database, arg0, arg1);
    }

    public SalePrice findMinPriceByColor(int arg0, String arg1, int arg2) {
        return SalePriceDao.findMinPriceByColor(database, arg0, arg1, arg2);
    }

    public Color getSectionCode(String arg0) {
        return ColorDao.findByCode(database, arg0);
    }

    public Object getStock(int arg0, String arg1, int arg2) {
        throw new UnsupportedOperationException("getStock");
    }

    public SalePrice getSummary(int arg0, String arg1, int arg2) {
        // Reads the highest price for a colour; findMinPriceByColor reads the lowest.
        return SalePriceDao.findMaxPriceByColor(database, arg0, arg1, arg2);
    }

    public boolean hasAttachments(int arg0, int arg1, char arg2, int arg3, int arg4) {
        // Same call as hasPendingOperation.
        return DriveFileTable.hasDocument(database, arg0, arg1, arg2, arg3, arg4);
    }

    public boolean hasPendingOperation(int arg0, int arg1, char arg2, int arg3, int arg4) {
        // Same call as hasAttachments.
        return DriveFileTable.hasDocument(database, arg0, arg1, arg2, arg3, arg4);
    }

    public boolean incidenceExists(int arg0, int arg1, int arg2) {
        // Same call as hasAccount.
        return IncidenciaDao.exists(database, arg0, arg1, arg2);
    }

    public void insert(Color arg0) {
        ColorDao.insert(database, arg0);
    }

    public void updateRouteClient(RouteVisitClient arg0) {
        RouteClientDao.update(database, arg0);
    }

    public void updateRouteVisitDay(RouteVisitDay arg0) {
        RouteVisitDayDao.update(database, arg0);
    }

    public void updateClientArticleCode(ArticleColorEntity arg0) {
        ClientArticleCodeDao.updateClientArticleCode(database, arg0);
    }

    public int insertIncidence(Incidence arg0) {
        // Same call as countItems(Incidence).
        return IncidenciaDao.insert(database, arg0);
    }

    public void insertVisitRoute(RouteVisit arg0) {
        RouteVisitDao.insert(database, arg0);
    }

    public List<Lot> listLotArticles(String arg0, int arg1) {
        return LotDao.getByCodeAndWarehouse(database, arg0, arg1);
    }

    public Cursor queryOfferLineTotals(int arg0, int arg1, String arg2, char arg3, int arg4, int arg5) {
        // Returns a live Cursor, which the caller must close.
        return ArticleOfferDao.queryOfferLineTotals(database, arg0, arg1, arg2, arg3, arg4, arg5);
    }

    public List<app.model.Article> queryCatalogArticles(Context arg0, int arg1, int arg2, String arg3, String arg4, String arg5, boolean arg6, boolean arg7, Document arg8, int arg9, int arg10, String arg11, String arg12, String arg13, int arg14) {
        // Returns app.model.Article objects, not the app.document.model.Article the other article
        // reads return; the fifteen values go through in order.
        return CatalogQueries.queryArticles(database, arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10, arg11, arg12, arg13, arg14);
    }

    public void insertClientArticleCode(ArticleColorEntity arg0) {
        ClientArticleCodeDao.insertClientArticleCode(database, arg0);
    }

    public void insertRouteVisitDay(RouteVisitDay arg0) {
        RouteVisitDayDao.insert(database, arg0);
    }

    public void insertRouteClient(RouteVisitClient arg0) {
        RouteClientDao.insert(database, arg0);
    }

    public void updateIncidence(Incidence arg0) {
        IncidenciaDao.update(database, arg0);
    }

    public List<RouteVisitClient> obtenerRutasVisitaDia(Context arg0, Calendar arg1) {
        // Same call as listVisitsForDay.
        return RouteVisitDao.getVisitsForDay(database, arg0, arg1);
    }

    public List<Incidence> listNotNormalIncidences(Calendar arg0, Calendar arg1, int arg2, int arg3, String arg4, String arg5) {
        return IncidenciaDao.listNotNormal(database, arg0, arg1, arg2, arg3, arg4, arg5);
    }

    public void setLineDriveFolderId(int arg0, int arg1, int arg2, char arg3, int arg4, String arg5, boolean arg6) {
        // Stores a Drive folder id on one document line; the boolean goes through unchanged.
        DocumentLineDao.updateDriveFolderId(database, arg0, arg1, arg2, arg3, arg4, arg5, arg6);
    }

    public long insertDocumentFile(DocumentSection arg0) {
        // Returns the long from DriveFileTable.insertDocument.
        return DriveFileTable.insertDocument(database, arg0);
    }

    public void setServiceDriveFolderId(int arg0, String arg1) {
        // Stores a Drive folder id on one service.
        ServiceTable.setDriveFolderId(database, arg0, arg1);
    }

    public void dropEntry(int arg0) {
        // Same call as removeAttachment and removeOne.
        DriveFileTable.deleteById(database, arg0);
    }

    public void updateClientDocument(ClientDocument arg0) {
        // Rewrites a client document; saveDetail(ClientDocument) inserts one.
        ClientDocumentDao.update(database, arg0);
    }
}
