package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import clients.Address;
import clients.Client;
import clients.ClientNote;
import clients.Contact;
import clients.Visit;
import documents.Document;
import documents.DocumentLine;
import entities.Article;
import app.document.model.ArticleOffer;
import entities.ClientArticleCode;
import entities.Currency;
import entities.Customer;
import app.document.model.GiftArticleOffer;
import entities.Lot;
import entities.Offer;
import entities.PendingSale;
import entities.PriceList;
import entities.Quota;
import entities.RepresentativeBrand;
import app.clients.Route;
import entities.SalePrice;
import app.document.model.SalesRep;
import entities.ScaledPrice;
import app.document.model.SizeVariant;
import app.jobs.Status;
import app.document.model.StockInfo;
import entities.StockLot;
import entities.VatRate;
import es.brasalor.mobile.features.docs.ui.DocumentAdapter;
import es.brasalor.mobile.features.work.ui.ServiceJobAdapter;
import expenses.Expense;
import expenses.ExpensePeriod;
import app.incidence.Incidence;
import app.incidence.IncidenceType;
import java.util.Calendar;
import java.util.List;
import loads.Load;
import loads.LoadItem;
import loads.LoadLine;
import media.MediaFile;
import media.MediaFolder;
import media.MediaItem;
import notifications.Notification;
import payments.CompletedCollection;
import payments.PendingCharge;
import routes.RouteNote;
import routes.RouteVisitDay;
import routes.VisitRoute;
import sync.SyncRequest;
import records.TicketData;
import work.Employee;
import work.Service;
import app.jobs.ServiceAttachment;
import work.ServiceMaterial;
import work.ServicePhoto;
import work.ServiceReport;
import app.jobs.ServiceSegment;
import work.WorkCategory;
import work.WorkLine;
import work.WorkNote;
import work.WorkOrder;
import work.WorkTask;
import work.WorkType;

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
    private static DatabaseFacade instance;
    /**
     * Static like instance, so one helper is shared process-wide rather than held per facade.
     */
    private static DatabaseHelper dbHelper;
    /**
     * Every method reads this handle. It must be open before any call, because no method here
     * opens it or checks it for null.
     */
    private SQLiteDatabase database;

    public Lot findLot(String code, int id) {
        return LotDao.find(database, code, id);
    }

    public List<Employee> listAssignedEmployees(int serviceId) {
        return AssignedEmployeeDao.listForService(database, serviceId);
    }

    /**
     * The key order here is id, otherId, number, type, as in updateDocumentValue. The file,
     * reference, counter and load methods take type before number instead. Arguments are forwarded
     * unchanged, so swapping them passes silently.
     */
    public void updateDocumentFlag(int id, int otherId, int number, char type, boolean flag) {
        DocumentDao.updateFlag(database, id, otherId, number, type, flag);
    }

    /**
     * The facade itself is passed along with the handle, so the file table can call other facade
     * methods while it deletes.
     */
    public void deleteLineFiles(Context context, int id, int otherId, char type, int number, int line) {
        DriveFileTable.deleteLineFiles(database, context, id, otherId, type, number, line, this);
    }

    public void deleteWorkTask(int id) {
        WorkTaskDao.delete(database, id);
    }

    public void clearBanks() {
        BankDao.clear(database);
    }

    public void clearWorkTasks() {
        WorkTaskDao.clear(database);
    }

    public boolean employeeExists(int id) {
        return EmployeeDao.exists(database, id);
    }

    public long insertAttachment(ServiceAttachment attachment) {
        return DriveFileTable.insert(database, attachment);
    }

    public void saveWorkCategory(WorkCategory category) {
        WorkCategoryDao.save(database, category);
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

    public void savePriceList(PriceList priceList) {
        PriceListDao.save(database, priceList);
    }

    public Customer findCustomer(int id) {
        return CustomerDao.find(database, id);
    }

    public List<Document> searchDocuments(String text, String filter, char type, String series, String code, char status,
            Calendar start, Calendar end, int first, int count, boolean flag, int mode) {
        return DocumentDao.search(database, text, filter, type, series, code, status, start, end, first, count, flag, mode);
    }

    public List<Lot> listLots(String code) {
        return LotDao.listByCode(database, code);
    }

    public ServiceMaterial findServiceMaterial(int serviceId, int id, boolean flag) {
        return ServiceMaterialDao.find(database, serviceId, id, flag);
    }

    public void updateDocumentValue(int id, int otherId, int number, char type, int value) {
        DocumentDao.updateValue(database, id, otherId, number, type, value);
    }

    /**
     * The facade is handed over as well, as in deleteLineFiles. The key order here is id, otherId,
     * type, number.
     */
    public void deleteDocumentFiles(Context context, int id, int otherId, char type, int number) {
        DriveFileTable.deleteDocumentFiles(database, context, id, otherId, type, number, this);
    }

    public void deleteSalesRep(int id) {
        SalesRepDao.delete(database, id);
    }

    public void clearProvinces() {
        ProvinceDao.clear(database);
    }

    /**
     * Package-private, unlike the other clear methods, so only code in app.database can call it.
     * recreateSchema reaches it from inside this class.
     */
    void clearCountries() {
        CountryDao.clear(database);
    }

    public boolean workTypeExists(char code) {
        return WorkTypeDao.exists(database, code);
    }

    public void insertArticle(Article article) {
        ArticleDao.insert(database, article);
    }

    public void insertContact(Contact contact) {
        ContactDao.insert(database, contact);
    }

    public boolean familyExists(int id) {
        return FamilyDao.exists(database, id);
    }

    public void saveIncidence(Incidence incidence) {
        IncidenceDao.save(database, incidence);
    }

    public List<Status> listStatuses(int id) {
        return StatusDao.list(database, id);
    }

    /**
     * The mode argument is fixed at 0 here, unlike searchDocuments, where the caller picks it.
     * Sort field and order are passed through as given.
     */
    public List<DocumentAdapter.DocumentItem> searchDocumentItems(String text, String filter, char type, String series,
            String code, char status, Calendar start, Calendar end, int first, int count, String sortField,
            String sortOrder, boolean flag) {
        return DocumentDao.searchItems(database, text, filter, type, series, code, status, start, end, first, count,
                sortField, sortOrder, flag, 0);
    }

    public List<Lot> listLotsFor(String code, int id) {
        return LotDao.listByCodeAndId(database, code, id);
    }

    public List<ServiceMaterial> listServiceMaterials(int serviceId, boolean flag) {
        return ServiceMaterialDao.list(database, serviceId, flag);
    }

    /**
     * This key has no type, only id, otherId and number, matching deleteIncidence and
     * incidenceExists.
     */
    public void updateIncidenceState(int id, int otherId, int number, int state) {
        IncidenceDao.updateState(database, id, otherId, number, state);
    }

    public void deleteServiceFiles(Context context, int serviceId) {
        DriveFileTable.deleteServiceFiles(database, context, serviceId);
    }

    public void deleteVisit(String code) {
        VisitDao.delete(database, code);
    }

    public void clearWarehouses() {
        WarehouseDao.clear(database);
    }

    public void clearNotifications() {
        NotificationDao.clear(database);
    }

    public boolean stockExists(int id, String code, int otherId, int number) {
        return StockDao.exists(database, id, code, otherId, number);
    }

    public int insertCustomer(Customer customer) {
        return CustomerDao.insert(database, customer);
    }

    public void insertPendingSale(PendingSale sale) {
        PendingSaleDao.insert(database, sale);
    }

    public void updatePendingChargeAmount(int id, int otherId, double amount) {
        PendingChargeDao.updateAmount(database, id, otherId, amount);
    }

    public void saveIncidenceType(IncidenceType type) {
        IncidenceTypeDao.save(database, type);
    }

    public List<Customer> searchCustomers(String text, String code, String name, String city, String phone) {
        return CustomerDao.search(database, text, code, name, city, phone);
    }

    public List<Document> searchClientDocuments(String client, char type, String series, String code, Calendar start,
            Calendar end, int count) {
        return DocumentDao.searchByClient(database, client, type, series, code, start, end, count);
    }

    public Route findRoute(String code) {
        return RouteDao.find(database, code);
    }

    public List<ServiceMaterial> searchServiceMaterials(int serviceId, String text, boolean flag) {
        return ServiceMaterialDao.search(database, serviceId, text, flag);
    }

    public void updateWorkOrderStatus(int id, int status) {
        WorkOrderDao.updateStatus(database, id, status);
    }

    public void deleteWorkOrderFiles(Context context, int workOrderId) {
        DriveFileTable.deleteWorkOrderFiles(database, context, workOrderId);
    }

    public void deleteRouteNote(String code) {
        RouteNoteDao.delete(database, code);
    }

    public void deleteWarehouse(int id) {
        WarehouseDao.delete(database, id);
    }

    public void clearSalesReps() {
        SalesRepDao.clear(database);
    }

    public boolean stockLotExists(String code, int id, int otherId) {
        return StockLotDao.exists(database, code, id, otherId);
    }

    public void updateStatus(int id, String name) {
        StatusDao.update(database, id, name);
    }

    public int insertExpensePeriod(ExpensePeriod period) {
        return ExpensePeriodDao.insert(database, period);
    }

    public void setPendingChargePaid(int id, int otherId, boolean paid) {
        PendingChargeDao.setPaid(database, id, otherId, paid);
    }

    public void saveVatRate(VatRate rate) {
        VatRateDao.save(database, rate);
    }

    public List<MediaItem> searchMediaItems(Context context, int id, int otherId, String text, String filter,
            String code, boolean flag, boolean otherFlag, Document document, int first, int count, String type,
            String sortField, String sortOrder, int mode) {
        return MediaItemDao.search(database, context, id, otherId, text, filter, code, flag, otherFlag, document, first,
                count, type, sortField, sortOrder, mode);
    }

    public List<Document> listDocumentsBetween(String from, String to) {
        return DocumentDao.listBetween(database, from, to);
    }

    public List<Route> listRoutes() {
        return RouteDao.listAll(database);
    }

    public ServiceReport findServiceReport(int id) {
        return ServiceReportDao.find(database, id);
    }

    public void updateWorkOrderLocation(int id, double latitude, double longitude, boolean flag) {
        WorkOrderDao.updateLocation(database, id, latitude, longitude, flag);
    }

    public void deleteArticle(int id) {
        ArticleDao.delete(database, id);
    }

    public void deleteRouteVisitDay(String code, int id, int otherId) {
        RouteVisitDayDao.delete(database, code, id, otherId);
    }

    public void clearZones() {
        ZoneDao.clear(database);
    }

    public void clearVisits() {
        VisitDao.clear(database);
    }

    public boolean serialNumberExists(String number) {
        return SerialNumberDao.exists(database, number);
    }

    public void renameMediaFile(String oldName, String newName) {
        MediaFileDao.rename(database, oldName, newName);
    }

    public void saveEmployeePeriod(int employeeId, int id, int start, int end) {
        EmployeePeriodDao.save(database, employeeId, id, start, end);
    }

    public void updateCompletedCollection(int id, int otherId, int value) {
        CompletedCollectionDao.update(database, id, otherId, value);
    }

    public void saveDocumentLine(DocumentLine line, boolean flag) {
        DocumentLineDao.save(database, line, flag);
    }

    public List<Customer> searchCustomersByCode(String text, String code, String name, String city, String phone) {
        return CustomerDao.searchByCode(database, text, code, name, city, phone);
    }

    public Address findAddress(Context context, int clientId, int id) {
        return AddressDao.find(database, context, clientId, id);
    }

    public List<RepresentativeBrand> listRepresentativeBrands(int representativeId, boolean flag) {
        return RepresentativeBrandDao.list(database, representativeId, flag);
    }

    public WorkLine findWorkLine(int workOrderId, int id) {
        return WorkLineDao.find(database, workOrderId, id);
    }

    public void setServiceReportSigned(int id, boolean signed) {
        ServiceReportDao.setSigned(database, id, signed);
    }

    public void deleteCustomer(int id) {
        CustomerDao.delete(database, id);
    }

    public void deleteServicePhoto(int id) {
        ServicePhotoDao.delete(database, id);
    }

    public void deleteDocumentReference(int id, int otherId, char type, int number, int line) {
        DocumentReferenceDao.delete(database, id, otherId, type, number, line);
    }

    public void clearRouteVisitDays() {
        RouteVisitDayDao.clear(database);
    }

    public boolean representativeFamilyExists(int representativeId, String family) {
        return RepresentativeFamilyDao.exists(database, representativeId, family);
    }

    public void updateMediaFile(int id, String name, String path) {
        MediaFileDao.update(database, id, name, path);
    }

    public int insertExpense(Expense expense) {
        return ExpenseDao.insert(database, expense);
    }

    public void updateDocumentCounter(int id, int otherId, char type, int number, int value, int otherValue) {
        DocumentCounterDao.update(database, id, otherId, type, number, value, otherValue);
    }

    public void saveLot(Lot lot) {
        LotDao.save(database, lot);
    }

    public List<Customer> searchCustomersByName(String text, String code, String name, String city, String phone) {
        return CustomerDao.searchByName(database, text, code, name, city, phone);
    }

    public int countAddresses(int clientId, int id) {
        return AddressDao.count(database, clientId, id);
    }

    public List<Route> searchRoutes(String text) {
        return RouteDao.search(database, text);
    }

    public List<Employee> listServiceEmployees(int serviceId, int id) {
        return ServiceEmployeeDao.list(database, serviceId, id);
    }

    public void setServiceReportSent(int id, boolean sent) {
        ServiceReportDao.setSent(database, id, sent);
    }

    public void deleteStatus(int id, String name) {
        StatusDao.delete(database, id, name);
    }

    public void deleteServiceSignature(int id) {
        ServiceSignatureDao.delete(database, id);
    }

    public void clearDocumentReferences(boolean flag) {
        DocumentReferenceDao.clear(database, flag);
    }

    public void clearVisitRoutes() {
        VisitRouteDao.clear(database);
    }

    public boolean paymentTermExists(int id) {
        return PaymentTermDao.exists(database, id);
    }

    public void insertMediaFolder(MediaFolder folder) {
        MediaFolderDao.insert(database, folder);
    }

    public void saveScaledPrice(ScaledPrice price) {
        ScaledPriceDao.save(database, price);
    }

    public void deleteDocumentCounter(int id, int otherId) {
        DocumentCounterDao.delete(database, id, otherId);
    }

    public void saveRoute(Route route) {
        RouteDao.save(database, route);
    }

    public List<MediaFile> listMediaFiles(int id) {
        return MediaFileDao.list(database, id);
    }

    public int countPendingAddresses(int clientId, int id) {
        return AddressDao.countPending(database, clientId, id);
    }

    public Currency findCurrency(String code) {
        return CurrencyDao.find(database, code);
    }

    public List<WorkLine> listWorkLines(int workOrderId, String text, String filter) {
        return WorkLineDao.list(database, workOrderId, text, filter);
    }

    public void updateExpensePeriodRange(int id, int otherId, int start, int end) {
        ExpensePeriodDao.updateRange(database, id, otherId, start, end);
    }

    public void deleteMediaFile(String name) {
        MediaFileDao.delete(database, name);
    }

    /**
     * File cleanup runs before the service row is deleted. If deleteServiceFiles throws, the
     * service row stays in place. Calling ServiceDao.delete on its own would skip the file
     * cleanup.
     */
    public void deleteService(Context context, int serviceId) {
        deleteServiceFiles(context, serviceId);
        ServiceDao.delete(database, serviceId);
    }

    /**
     * Documents and their totals are always cleared together here. Clearing only through
     * DocumentDao would leave the totals behind.
     */
    public void clearDocuments() {
        DocumentDao.clear(database);
        clearDocumentTotals();
    }

    public void clearServicePhotos() {
        ServicePhotoDao.clear(database);
    }

    public boolean scheduleExists(int id, int otherId, int day) {
        return ScheduleDao.exists(database, id, otherId, day);
    }

    public int insertLoad(Load load) {
        return LoadDao.insert(database, load);
    }

    public void saveSalePrice(SalePrice price) {
        SalePriceDao.save(database, price);
    }

    public void deleteSchedule(int id, int otherId, int day) {
        ScheduleDao.delete(database, id, otherId, day);
    }

    public void saveRepresentativeBrand(RepresentativeBrand brand) {
        RepresentativeBrandDao.save(database, brand);
    }

    public List<MediaFolder> listMediaFolders(String name) {
        return MediaFolderDao.list(database, name);
    }

    public List<Address> listAddresses(Context context, int clientId, boolean flag) {
        return AddressDao.list(database, context, clientId, flag);
    }

    public List<Currency> listCurrencies() {
        return CurrencyDao.listAll(database);
    }

    public List<ServiceJobAdapter.JobItem> listWorkLineItems(int workOrderId, String text, String filter) {
        return WorkLineDao.listItems(database, workOrderId, text, filter);
    }

    public void updateServiceStatus(int id, int status) {
        ServiceDao.updateStatus(database, id, status);
    }

    public void deleteMediaFolder(int id, String name) {
        MediaFolderDao.delete(database, id, name);
    }

    public void deleteServiceMaterial(int serviceId, int id, boolean flag) {
        ServiceMaterialDao.delete(database, serviceId, id, flag);
    }

    public void deleteDocumentsByType(char type) {
        DocumentDao.deleteByType(database, type);
    }

    public void clearServiceSignatures() {
        ServiceSignatureDao.clear(database);
    }

    public boolean userExists(String name) {
        return UserDao.exists(database, name);
    }

    public int insertLoadItem(LoadItem item, boolean flag) {
        return LoadItemDao.insert(database, item, flag);
    }

    public void saveWorkTask(WorkTask task) {
        WorkTaskDao.save(database, task);
    }

    public void deleteIncidence(int id, int otherId, int number) {
        IncidenceDao.delete(database, id, otherId, number);
    }

    public void saveCurrency(Currency currency) {
        CurrencyDao.save(database, currency);
    }

    public int countCustomerRecords(int id) {
        return CustomerDao.countFor(database, id);
    }

    public List<TicketData> listTickets(int id, int otherId, String text, Context context) {
        return TicketDao.list(database, id, otherId, text, context);
    }

    /**
     * Always lists sync requests of type 'L' only. No parameter selects another type.
     */
    public List<SyncRequest> listPendingSyncRequests() {
        return SyncRequestDao.listByType(database, 'L');
    }

    public int countWorkLines(int workOrderId) {
        return WorkLineDao.count(database, workOrderId);
    }

    public void renameService(int id, String name) {
        ServiceDao.rename(database, id, name);
    }

    public int findLoadId(int id, int otherId, char type, int number) {
        return LoadDao.findId(database, id, otherId, type, number);
    }

    /**
     * recreateSchema does not call this method. It uses purgeServiceMaterials instead.
     */
    public void clearServiceMaterials() {
        ServiceMaterialDao.clear(database);
    }

    public void resetDocumentCounter(int id, int otherId, char type, int number) {
        DocumentCounterDao.reset(database, id, otherId, type, number);
    }

    /**
     * Removes the assignments of one service only. clearAssignedEmployees removes every
     * assignment.
     */
    public void deleteAssignedEmployees(int serviceId) {
        AssignedEmployeeDao.deleteForService(database, serviceId);
    }

    public boolean rateExists(int id, int otherId) {
        return RateDao.exists(database, id, otherId);
    }

    public void insertLoadLine(LoadLine line) {
        LoadLineDao.insert(database, line);
    }

    public void saveNotification(Notification notification) {
        NotificationDao.save(database, notification);
    }

    public void updateArticle(Article article) {
        ArticleDao.update(database, article);
    }

    public void saveOffer(Offer offer) {
        OfferDao.save(database, offer);
    }

    /**
     * A client id of 0 returns 0 without touching the database. Any other id, including a negative
     * one, is counted by ClientDao.
     */
    public int countClientRecords(int clientId) {
        if (clientId != 0) {
            return ClientDao.countFor(database, clientId);
        }
        return 0;
    }

    public Employee findEmployee(int id) {
        return EmployeeDao.find(database, id);
    }

    public Offer findOffer(char type, String code, int id, int otherId) {
        return OfferDao.find(database, type, code, id, otherId);
    }

    public List<ServiceSegment> listServiceSegments(int serviceId, int id, boolean flag) {
        return ServiceSegmentDao.list(database, serviceId, id, flag);
    }

    public void updateServicePriority(int id, int priority) {
        ServiceDao.updatePriority(database, id, priority);
    }

    public void addLoadItem(int id, int otherId, char type, int number, int quantity, boolean flag) {
        LoadItemDao.add(database, id, otherId, type, number, quantity, flag);
    }

    public void deleteServiceReport(int id) {
        ServiceReportDao.delete(database, id);
    }

    public void clearAddresses() {
        AddressDao.clear(database);
    }

    public void deleteServiceSegment(int serviceId, int id) {
        ServiceSegmentDao.delete(database, serviceId, id);
    }

    public boolean priceListExists(int id, int otherId) {
        return PriceListDao.exists(database, id, otherId);
    }

    public void saveWorkNote(WorkNote note) {
        WorkNoteDao.save(database, note);
    }

    public void saveSalesRep(SalesRep salesRep) {
        SalesRepDao.save(database, salesRep);
    }

    public void updateCustomer(Customer customer) {
        CustomerDao.update(database, customer);
    }

    /**
     * Always passes true for the DAO's boolean. Use storeWorkOrder to choose that value.
     */
    public void saveWorkOrder(WorkOrder order) {
        WorkOrderDao.save(database, order, true);
    }

    public int countWorkOrders(int id) {
        return WorkOrderDao.count(database, id);
    }

    public List<Employee> searchEmployees(String text, String filter) {
        return EmployeeDao.search(database, text, filter);
    }

    public GiftArticleOffer findGiftArticleOffer(char type, String code, int id, int otherId, int number) {
        return GiftArticleOfferDao.find(database, type, code, id, otherId, number);
    }

    public List<Service> searchServices(int id, String text, String filter) {
        return ServiceDao.search(database, id, text, filter);
    }

    public void markServiceSent(int id) {
        ServiceDao.markSent(database, id);
    }

    public void deleteWorkNote(int id) {
        WorkNoteDao.delete(database, id);
    }

    public void deleteWorkLine(int workOrderId, int id) {
        WorkLineDao.delete(database, workOrderId, id);
    }

    public void deleteAddress(int id) {
        AddressDao.delete(database, id);
    }

    public void clearServiceSegments(boolean flag) {
        ServiceSegmentDao.clear(database, flag);
    }

    public boolean incidenceExists(int id, int otherId, int number) {
        return IncidenceDao.exists(database, id, otherId, number);
    }

    public int insertClient(Client client) {
        return ClientDao.insert(database, client);
    }

    public void saveVisit(Visit visit) {
        VisitDao.save(database, visit);
    }

    public void updateMediaFolder(MediaFolder folder) {
        MediaFolderDao.update(database, folder);
    }

    /**
     * This is the same save as saveWorkOrder, but the caller supplies the boolean.
     * saveWorkOrder(order) is equivalent to storeWorkOrder(order, true).
     */
    public void storeWorkOrder(WorkOrder order, boolean flag) {
        WorkOrderDao.save(database, order, flag);
    }

    public List<Customer> listCustomers() {
        return CustomerDao.listAll(database);
    }

    public WorkType findWorkType(char code) {
        return WorkTypeDao.find(database, code);
    }

    public List<GiftArticleOffer> listGiftArticleOffers(char type, String code, int id, int otherId) {
        return GiftArticleOfferDao.list(database, type, code, id, otherId);
    }

    /**
     * The two trailing arguments of ServiceDao.searchByDate are always passed as null from here.
     */
    public List<Service> searchServicesByDate(Calendar start, Calendar end, String text, String filter) {
        return ServiceDao.searchByDate(database, start, end, text, filter, null, null);
    }

    public void setServiceMaterialFlag(int id, boolean flag) {
        ServiceMaterialDao.setFlag(database, id, flag);
    }

    public void deleteClient(int id) {
        ClientDao.delete(database, id);
    }

    public void deleteServiceDetails(int serviceId) {
        ServiceDao.deleteDetails(database, serviceId);
    }

    public void clearEmployees() {
        EmployeeDao.clear(database);
    }

    public void purgeServiceMaterials() {
        ServiceMaterialDao.purge(database);
    }

    public boolean incidenceTypeExists(char code) {
        return IncidenceTypeDao.exists(database, code);
    }

    public void saveClientNote(ClientNote note) {
        ClientNoteDao.save(this.database, note);
    }

    public void saveRouteNote(RouteNote note) {
        RouteNoteDao.save(database, note);
    }

    public void updateLoad(Load load) {
        LoadDao.update(database, load);
    }

    public void deleteWorkOrder(int id) {
        WorkOrderDao.delete(database, id);
    }

    public int countMediaItems(int id, String text, String filter, String code, boolean flag, boolean otherFlag) {
        return MediaItemDao.count(database, id, text, filter, code, flag, otherFlag);
    }

    public int countOpenWorkOrders(int id) {
        return WorkOrderDao.countOpen(database, id);
    }

    public Offer findOfferForQuantity(String code, Calendar date, int id, int otherId, float quantity) {
        return OfferDao.findForQuantity(database, code, date, id, otherId, quantity);
    }

    public SizeVariant findSizeVariant(String code) {
        return SizeVariantDao.find(database, code);
    }

    public void updateServiceReportStatus(int id, int status) {
        ServiceReportDao.updateStatus(database, id, status);
    }

    public void deletePendingCharge(int id, int otherId) {
        PendingChargeDao.delete(database, id, otherId);
    }

    public void deleteSizeVariant(String code) {
        SizeVariantDao.delete(database, code);
    }

    public void clearWorkTypes() {
        WorkTypeDao.clear(database);
    }

    /**
     * Service history is cleared first, then the services. Both always go together through this
     * one call.
     */
    public void clearServices() {
        clearServiceHistory();
        ServiceDao.clear(database);
    }

    public boolean vatRateExists(String code) {
        return VatRateDao.exists(database, code);
    }

    public void savePendingCharge(PendingCharge charge) {
        PendingChargeDao.save(database, charge);
    }

    public void saveRouteVisitDay(RouteVisitDay day) {
        RouteVisitDayDao.save(database, day);
    }

    public void updateLoadTotals(int id, int otherId, char type, int number, int value, int otherValue) {
        LoadDao.updateTotals(database, id, otherId, type, number, value, otherValue);
    }

    public void updateContact(Contact contact) {
        ContactDao.update(database, contact);
    }

    public int countPendingCharges(boolean flag, Calendar start, Calendar end, int id, int otherId, int type) {
        return PendingChargeDao.count(database, flag, start, end, id, otherId, type);
    }

    public int countServices(int id) {
        return ServiceDao.count(database, id);
    }

    public List<Offer> listOffers(String code, Calendar date, int id, int otherId) {
        return OfferDao.list(database, code, date, id, otherId);
    }

    public List<SizeVariant> listSizeVariants(int id) {
        return SizeVariantDao.list(database, id);
    }

    public void updateServiceReportText(int id, String text) {
        ServiceReportDao.updateText(database, id, text);
    }

    public void deleteCompletedCollection(int id, int otherId, int value) {
        CompletedCollectionDao.delete(database, id, otherId, value);
    }

    public void deleteQuota(int id, String code, int otherId) {
        QuotaDao.delete(database, id, code, otherId);
    }

    public void clearStock() {
        StockDao.clear(database);
    }

    public void clearAssignedEmployees() {
        AssignedEmployeeDao.clear(database);
    }

    public boolean lotExists(String code, int id) {
        return LotDao.exists(database, code, id);
    }

    public int insertCompletedCollection(CompletedCollection collection) {
        return CompletedCollectionDao.insert(database, collection);
    }

    public void saveVisitRoute(VisitRoute route) {
        VisitRouteDao.save(database, route);
    }

    public void updateLoadItem(LoadItem item, boolean flag) {
        LoadItemDao.update(database, item, flag);
    }

    public void updatePendingSale(PendingSale sale) {
        PendingSaleDao.update(database, sale);
    }

    public int countIncidences(Calendar start, Calendar end, int id, int otherId, String text, String filter) {
        return IncidenceDao.count(database, start, end, id, otherId, text, filter);
    }

    public StockInfo findStock(int id, String code, int otherId, int number) {
        return StockDao.find(database, id, code, otherId, number);
    }

    /**
     * Returns the raw Cursor from the DAO. The caller owns it and must close it when done, or the
     * query's resources stay held.
     */
    public Cursor queryArticleOffers(Document document) {
        return ArticleOfferDao.queryForDocument(database, document);
    }

    public Quota findQuota(int id, String code, int otherId) {
        return QuotaDao.find(database, id, code, otherId);
    }

    public void updateServiceReportName(int id, String name) {
        ServiceReportDao.updateName(database, id, name);
    }

    public void updateClientArticleCode(int clientId, int articleId, String code, int value) {
        ClientArticleCodeDao.update(database, clientId, articleId, code, value);
    }

    public void deleteBarcode(int id, String code, int otherId, String value) {
        BarcodeDao.delete(database, id, code, otherId, value);
    }

    public void clearStockLots() {
        StockLotDao.clear(database);
    }

    public void clearServiceReports() {
        ServiceReportDao.clear(database);
    }

    public boolean routeExists(String code) {
        return RouteDao.exists(database, code);
    }

    public void saveClientArticleCode(ClientArticleCode code) {
        ClientArticleCodeDao.save(database, code);
    }

    public void saveServicePhoto(ServicePhoto photo) {
        ServicePhotoDao.save(database, photo);
    }

    public void updateLoadLine(LoadLine line) {
        LoadLineDao.update(database, line);
    }

    public void updateExpensePeriod(ExpensePeriod period) {
        ExpensePeriodDao.update(database, period);
    }

    public int countOpenServices(int id) {
        return ServiceDao.countOpen(database, id);
    }

    public StockLot findStockLot(String code, int id, int otherId) {
        return StockLotDao.find(database, code, id, otherId);
    }

    public List<ArticleOffer> listArticleOffers(char type, String code, int id, int otherId) {
        return ArticleOfferDao.list(database, type, code, id, otherId);
    }

    public Quota findQuotaByCode(String code) {
        return QuotaDao.findByCode(database, code);
    }

    public void updateServiceReportType(int id, int type) {
        ServiceReportDao.updateType(database, id, type);
    }

    /**
     * Keeps the Context it was built with. Name, cursor factory and version go to SQLiteOpenHelper
     * unchanged, and SQLiteOpenHelper rejects a version below 1.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        final Context context;

        DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
            this.context = context;
        }
    }
}
