package database;

import agenda.Appointment;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import app.cargo.PickingItem;
import app.document.Document;
import documents.DocumentChange;
import documents.DocumentLine;
import documents.DocumentNote;
import documents.DocumentTotal;
import files.Photo;
import files.Signature;
import finance.Collection;
import finance.Expense;
import history.Charge;
import history.Payment;
import history.Visit;
import items.Brand;
import app.jobs.Category;
import items.ChangeDetail;
import items.Kit;
import items.Offer;
import items.Price;
import items.Promotion;
import app.clients.Route;
import items.Shipment;
import items.Size;
import items.Tax;
import java.util.Calendar;
import java.util.List;
import model.Address;
import model.Article;
import model.Barcode;
import model.Carrier;
import model.Client;
import model.ClientGroup;
import model.Company;
import model.Contact;
import model.Counter;
import model.Country;
import model.DeliveryAddress;
import model.Department;
import model.Discount;
import model.Employee;
import model.Family;
import model.Language;
import model.Packaging;
import model.PaymentMethod;
import model.PaymentTerm;
import model.Province;
import model.Rate;
import model.Region;
import model.Schedule;
import model.Series;
import model.Shift;
import model.User;
import model.Vehicle;
import app.document.model.Warehouse;
import records.InventoryCount;
import records.Receipt;
import records.Refund;
import records.SyncEntry;
import records.Template;
import stats.SalesSummary;
import tasks.Task;
import tracking.Location;

/**
 * Facade over the DAO classes. Every method hands the one shared connection in database to a DAO,
 * and open() is the only place that field is set, so nothing here works until open() has run at
 * least once.
 */
public class AttachmentStore {

	private static AttachmentStore instance;
	private static DatabaseHelper dbHelper;
	private SQLiteDatabase database;
	private int openCount;

	public void insertReceipt(Receipt receipt) {
		ReceiptDao.insert(database, receipt);
	}

	public void setDocumentState(int store, int number, int year, char type, int state, int user) {
		DocumentDao.setState(database, store, number, year, type, state, user);
	}

	public void insertTax(Tax tax) {
		TaxDao.insert(database, tax);
	}

	public List<DocumentNote> listDocumentNotes(int store, int year, char type, int number, boolean all) {
		return DocumentNoteDao.list(database, store, year, type, number, all);
	}

	public Price getPrice(int article, int rate) {
		return PriceDao.get(database, article, rate);
	}

	public List<String> listConfigKeys() {
		return ConfigDao.listKeys(database);
	}

	public double getDocumentTotal(Calendar from, Calendar to, char type) {
		return DocumentDao.sumTotal(database, from, to, type);
	}

	public void deleteContact(int client, int contact) {
		ContactDao.delete(database, client, contact);
	}

	public void clearBanks() {
		BankDao.clear(database);
	}

	public void clearCountries() {
		CountryDao.clear(database);
	}

	public boolean provinceExists(int id) {
		return ProvinceDao.exists(database, id);
	}

	public boolean addressExists(int client, String code, int number) {
		return AddressDao.exists(database, client, code, number);
	}

	public void insertPrice(Price price) {
		PriceDao.insert(database, price);
	}

	public boolean documentLinesExist(int id) {
		return DocumentLineDao.existsFor(database, id);
	}

	public void insertDocumentNote(DocumentNote note) {
		DocumentNoteDao.insert(database, note);
	}

	public void deleteRoute(int route, int client) {
		RouteDao.delete(database, route, client);
	}

	public List<Visit> searchVisits(boolean pending, String client, String text, Calendar from, Calendar to, int agent,
			int type, int limit, String order) {
		// The offset is fixed at zero, so this returns only the first page; searchVisitsFrom takes
		// an offset for later pages.
		return VisitDao.search(database, pending, client, text, from, to, agent, type, limit, order, 0);
	}

	public Contact getContact(int client, int contact) {
		return ContactDao.get(database, client, contact);
	}

	public Discount getDiscount(int article, float quantity) {
		return DiscountDao.get(database, article, quantity);
	}

	public Task getTask(int agent, int client, int number) {
		return TaskDao.get(database, agent, client, number);
	}

	public void deleteUser(String code) {
		UserDao.delete(database, code);
	}

	public void clearCurrencies() {
		CurrencyDao.clear(database);
	}

	public void clearPaymentMethods() {
		PaymentMethodDao.clear(database);
	}

	public boolean familyExists(int id) {
		return FamilyDao.exists(database, id);
	}

	public boolean barcodeExists(int article, String size, int color, String code) {
		return BarcodeDao.exists(database, article, size, color, code);
	}

	public void insertContact(Contact contact) {
		ContactDao.insert(database, contact);
	}

	public boolean bankExists(int id) {
		return BankDao.exists(database, id);
	}

	public void insertDocument(Document document) {
		DocumentDao.insert(database, document);
	}

	public void insertSeries(Series series) {
		SeriesDao.insert(database, series);
	}

	public List<Visit> searchVisitsFrom(boolean pending, String client, String text, Calendar from, Calendar to,
			int agent, int type, int limit, String order, int offset) {
		return VisitDao.search(database, pending, client, text, from, to, agent, type, limit, order, offset);
	}

	public List<Contact> listContacts(int client, boolean all, String text, Calendar from, Calendar to) {
		return ContactDao.list(database, client, all, text, from, to);
	}

	public Rate getSizeColorRate(int article, String size, int color, int rate) {
		return RateDao.findBySizeAndColor(database, article, size, color, rate);
	}

	public List<Task> listTasks(Calendar day, boolean pending) {
		return TaskDao.list(database, day, pending);
	}

	public void deleteCollection(int agent, int client, int number) {
		CollectionDao.delete(database, agent, client, number);
	}

	/**
	 * Package-private, unlike most clear methods, so only code in the database package can empty
	 * stock.
	 */
	void clearStock() {
		StockDao.clear(database);
	}

	public void clearRegions() {
		RegionDao.clear(database);
	}

	public boolean currencyExists(String code) {
		return CurrencyDao.exists(database, code);
	}

	public boolean warehouseExists(int id) {
		return WarehouseDao.exists(database, id);
	}

	public int insertCollection(Collection collection) {
		return CollectionDao.insert(database, collection);
	}

	public boolean clientHasDocuments(int client) {
		return DocumentDao.existsForClient(database, client);
	}

	public void insertInventoryCount(InventoryCount count) {
		InventoryDao.insert(database, count);
	}

	public void insertAddress(Address address) {
		AddressDao.insert(database, address);
	}

	public List<Charge> listCharges(int store, int year, char type, int number) {
		return ChargeDao.listForDocument(database, store, year, type, number);
	}

	public User getUser(String code) {
		return UserDao.get(database, code);
	}

	public Rate getRate(int article, int rate) {
		return RateDao.find(database, article, rate);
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

	public void deleteExpenses(char type) {
		ExpenseDao.delete(database, type);
	}

	public void clearClientNotes() {
		ClientNoteDao.clear(database);
	}

	public void clearActivities() {
		ActivityDao.clear(database);
	}

	public boolean clientNoteExists(int client, String code) {
		return ClientNoteDao.exists(database, client, code);
	}

	public boolean carrierExists(String code) {
		return CarrierDao.exists(database, code);
	}

	public void insertExpense(Expense expense) {
		ExpenseDao.insert(database, expense);
	}

	public boolean clientExists(int id, String code) {
		return ClientDao.exists(database, id, code);
	}

	public void updateInventory(int warehouse, int article, int quantity) {
		InventoryDao.update(database, warehouse, article, quantity);
	}

	public void insertBarcode(Barcode barcode) {
		BarcodeDao.insert(database, barcode);
	}

	public List<Charge> searchCharges(String client, String text, char type, Calendar from, Calendar to, int agent,
			String order) {
		return ChargeDao.search(database, client, text, type, from, to, agent, order);
	}

	public List<User> listUsers() {
		return UserDao.list(database);
	}

	public Rate getSizeRate(int article, String size, int color) {
		return RateDao.findBySize(database, article, size, color);
	}

	public void logClientChange(int client, String action, int user) {
		// The user id is the last parameter here but the first argument to logChange. The client
		// id is stored as text under the table key "CLIENTES".
		SyncLogDao.logChange(database, user, action, "CLIENTES", String.valueOf(client));
	}

	public void insertDocumentLine(Context context, int store, int number, int year, char type, int line,
			boolean skipRefresh) {
		// skipRefresh goes to the DAO as well as deciding whether refreshDocument runs. Passing
		// true leaves refreshDocument to the caller.
		DocumentLineDao.insert(database, store, number, year, type, line, skipRefresh);
		if (!skipRefresh) {
			refreshDocument(context, store, year, type, number, line);
		}
	}

	public void clearLocks() {
		LockDao.clear(database);
	}

	public void clearLoggedActivities() {
		// 'L' is the same marker that logActivity and logActivityDetails write, so only entries
		// made through those two are removed.
		ActivityDao.clearByType(database, 'L');
	}

	public boolean isDocumentLocked(int store, int year, char type, int number) {
		return LockDao.exists(database, store, year, type, number);
	}

	public boolean paymentExists(char type) {
		return PaymentDao.exists(database, type);
	}

	public void insertUser(User user) {
		UserDao.insert(database, user);
	}

	public Bundle getDocumentInfo(int store, int year, char type) {
		return DocumentDao.getInfo(database, store, year, type);
	}

	public void setInventoryValues(int warehouse, int article, double quantity, double cost) {
		InventoryDao.setValues(database, warehouse, article, quantity, cost);
	}

	public void insertWarehouse(Warehouse warehouse) {
		WarehouseDao.insert(database, warehouse);
	}

	public DeliveryAddress getDeliveryAddress(int client, String code, int number, int type) {
		return DeliveryAddressDao.get(database, client, code, number, type);
	}

	public int countShipmentItems(int shipment) {
		return ShipmentDao.countItems(database, shipment);
	}

	public Rate getDefaultRate(int article, int rate) {
		return RateDao.findDefault(database, article, rate);
	}

	public void logDocumentChange(int user, String action, int store, int year, char type, int number, int line) {
		// Each key part becomes its own text value. For store 2, year 9, type 'F', number 41, line
		// 3, the values are "2", "9", "F", "41", "3".
		SyncLogDao.logChange(database, user, action, "DOCUMENTOS", String.valueOf(store), String.valueOf(year),
				String.valueOf(type), String.valueOf(number), String.valueOf(line));
	}

	public void clearDocumentLines() {
		DocumentLineDao.clear(database);
	}

	public void setDocumentPicked(int store, int year, char type, int number, boolean picked) {
		PickingDao.markPicked(database, store, year, type, number, picked);
	}

	public void deleteZone(int id) {
		ZoneDao.delete(database, id);
	}

	public boolean incidentExists(int id) {
		return IncidentDao.exists(database, id);
	}

	public boolean promotionExists(String code) {
		return PromotionDao.exists(database, code);
	}

	public int saveDocumentLine(DocumentLine line, boolean update) {
		return DocumentLineDao.save(database, line, update);
	}

	public boolean documentLineExists(int store, int number, int year, char type) {
		return DocumentLineDao.exists(database, store, number, year, type);
	}

	public void insertCategory(Category category) {
		CategoryDao.insert(database, category);
	}

	public void insertCarrier(Carrier carrier) {
		CarrierDao.insert(database, carrier);
	}

	public Article getArticle(String code) {
		return ArticleDao.get(database, code);
	}

	public Collection getCollection(int agent, int client, int number) {
		return CollectionDao.get(database, agent, client, number);
	}

	public Rate getDefaultSizeRate(int article, String size, int color) {
		return RateDao.findDefaultBySize(database, article, size, color);
	}

	public void updateShipmentStatus(int shipment, int status) {
		ShipmentDao.setStatus(database, shipment, status);
	}

	public void deleteClientGroups(String client, int group) {
		ClientGroupDao.delete(database, client, group);
	}

	public void clearPicking(boolean onlyDone) {
		PickingDao.clear(database, onlyDone);
	}

	public void clearShipments() {
		// Items are cleared before their shipments. With foreign keys enabled in open(), removing
		// shipments first could be refused while items still refer to them.
		clearShipmentItems();
		ShipmentDao.clear(database);
	}

	public boolean configExists(int id) {
		return ConfigDao.exists(database, id);
	}

	public boolean agentExists(int id) {
		return AgentDao.exists(database, id);
	}

	public void insertPaymentTerm(PaymentTerm term) {
		PaymentTermDao.insert(database, term);
	}

	public boolean inventoryExists(int warehouse, int article) {
		return InventoryDao.exists(database, warehouse, article);
	}

	public void insertBrand(Brand brand) {
		BrandDao.insert(database, brand);
	}

	public void insertPayment(Payment payment) {
		PaymentDao.insert(database, payment);
	}

	public Client getClient(int id, String code) {
		return ClientDao.get(database, id, code);
	}

	public List<Collection> searchCollections(String client, String text, char type, Calendar from, Calendar to,
			int agent, int limit) {
		// The offset is fixed at zero; searchCollectionsFrom takes an offset for later pages.
		return CollectionDao.search(database, client, text, type, from, to, agent, limit, 0);
	}

	public List<Discount> listDiscounts(int article) {
		return DiscountDao.list(database, article);
	}

	public void setItemPicked(int store, int year, char type, int number, int line, boolean picked) {
		PickingDao.setLinePicked(database, store, year, type, number, line, picked);
	}

	public synchronized void beginTransaction() {
		// Only open(), close() and this method are synchronized; the other methods read database
		// without locking. Nothing here ends the transaction, so the caller must finish it on this
		// same connection.
		database.beginTransaction();
	}

	public void deleteCountry(String code) {
		CountryDao.delete(database, code);
	}

	public void clearSectors() {
		SectorDao.clear(database);
	}

	public void clearZones() {
		ZoneDao.clear(database);
	}

	public boolean visitExists(int agent, int client) {
		return VisitDao.exists(database, agent, client);
	}

	public boolean receiptExists(int id) {
		return ReceiptDao.exists(database, id);
	}

	public void insertSchedule(Schedule schedule) {
		ScheduleDao.insert(database, schedule);
	}

	public boolean vehicleExists(int id) {
		return VehicleDao.exists(database, id);
	}

	public void insertPackaging(Packaging packaging) {
		PackagingDao.insert(database, packaging);
	}

	public void insertPromotion(Promotion promotion) {
		PromotionDao.insert(database, promotion);
	}

	public List<Client> listClients(int agent, boolean all, int route, boolean blocked) {
		return ClientDao.list(database, agent, all, route, blocked);
	}

	public List<Collection> searchCollectionsFrom(String client, String text, char type, Calendar from, Calendar to,
			int agent, int limit, int offset) {
		return CollectionDao.search(database, client, text, type, from, to, agent, limit, offset);
	}

	public Offer getOffer(int id) {
		return OfferDao.get(database, id);
	}

	public void updateDocumentLine(int store, int number, int year, char type, int line, String text, boolean sent) {
		DocumentLineDao.update(database, store, number, year, type, line, text, sent);
	}

	public Bundle getDocumentData(int store, int number, int year, char type) {
		return DocumentDao.getData(database, store, number, year, type);
	}

	public void deletePaymentMethod(int company, String code) {
		PaymentMethodDao.delete(database, company, code);
	}

	public void clearIncidents() {
		IncidentDao.clear(database);
	}

	public void clearPackageTypes() {
		PackageTypeDao.clear(database);
	}

	/**
	 * Takes number before code, while getDeliveryAddress takes code before number for the same
	 * key.
	 */
	public boolean deliveryAddressExists(int client, int number, String code, int type) {
		return DeliveryAddressDao.exists(database, client, number, code, type);
	}

	public boolean permissionExists(String code) {
		return PermissionDao.contains(database, code);
	}

	public void insertClientGroup(ClientGroup group) {
		ClientGroupDao.insert(database, group);
	}

	public boolean isDeviceRegistered(Context context) {
		return DeviceDao.isRegistered(database, context);
	}

	public void insertLanguage(Language language) {
		LanguageDao.insert(database, language);
	}

	public void updateReceipt(Receipt receipt) {
		ReceiptDao.update(database, receipt);
	}

	public Refund getRefund(int client, int number) {
		return RefundDao.get(database, client, number);
	}

	public List<Collection> listCollections(Calendar from, Calendar to, int agent, int client, String text,
			String order) {
		return CollectionDao.listBetween(database, from, to, agent, client, text, order);
	}

	public List<Offer> listOffers(String article, String family) {
		return OfferDao.list(database, article, family);
	}

	public void markDocumentLines(int store, int year, char type, int number, boolean checked) {
		// Parameters arrive as store, year, type, number, but the DAO takes store, number, year,
		// type. This reordering has to follow any change to either signature.
		DocumentLineDao.markAll(database, store, number, year, type, checked);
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

	public void deleteRegion(String code) {
		RegionDao.delete(database, code);
	}

	public void deleteIncident(int id) {
		IncidentDao.delete(database, id);
	}

	public void clearAssignments() {
		AssignmentDao.clear(database);
	}

	public boolean articleExists(String code) {
		return ArticleDao.exists(database, code);
	}

	public boolean isPermissionEnabled(String code) {
		return PermissionDao.isEnabled(database, code);
	}

	public void insertCountry(Country country) {
		CountryDao.insert(database, country);
	}

	public void deleteLock(int id) {
		LockDao.delete(database, id);
	}

	public void insertShift(Shift shift) {
		ShiftDao.insert(database, shift);
	}

	public SyncEntry getSyncEntry(int id) {
		return SyncLogDao.getEntry(database, id);
	}

	public List<Refund> listRefunds(int client, String from, String to) {
		return RefundDao.list(database, client, from, to);
	}

	public List<SalesSummary> listSalesSummaries(Calendar from, Calendar to, int agent) {
		return DocumentDao.summarize(database, from, to, agent);
	}

	public List<Location> listLocations(long from, long to) {
		return LocationDao.list(database, from, to);
	}

	public void setDocumentPrinted(int store, int number, int year, char type, boolean printed) {
		DocumentDao.markPrinted(database, store, number, year, type, printed);
	}

	public void deletePermission(int id) {
		PermissionDao.delete(database, id);
	}

	public void logActivity(Calendar date, int type) {
		// Rows get the marker 'L', which clearLoggedActivities matches on; changing one means
		// changing all three places.
		ActivityDao.insert(database, date, type, 'L');
	}

	public void clearConfig() {
		ConfigDao.clear(database);
	}

	public void deleteAssignment(int id) {
		AssignmentDao.delete(database, id);
	}

	public boolean clientHasPending(int id, String code) {
		return ClientDao.hasPending(database, id, code);
	}

	public int getDocumentState(int store, int number, int year, char type) {
		return DocumentDao.getState(database, store, number, year, type);
	}

	public void insertPaymentMethod(PaymentMethod method) {
		PaymentMethodDao.insert(database, method);
	}

	public void deleteClientCharges(int client) {
		ChargeDao.deleteForClient(database, client);
	}

	public void insertDepartment(Department department) {
		DepartmentDao.insert(database, department);
	}

	public DocumentChange getDocumentChange(int store, int year, char type, int number, int line, int user) {
		return SyncLogDao.getDocumentChange(database, store, year, type, number, line, user);
	}

	public Kit getKit(int id) {
		return KitDao.get(database, id);
	}

	public DocumentLine getDocumentLine(int store, int number, int year, char type, int line, boolean pending) {
		return DocumentLineDao.get(database, store, number, year, type, line, pending);
	}

	public Employee getEmployee(int id) {
		return EmployeeDao.get(database, id);
	}

	public void setDocumentSent(int store, int number, int year, char type, boolean sent) {
		DocumentDao.markSent(database, store, number, year, type, sent);
	}

	public void deleteConfig(int id) {
		ConfigDao.delete(database, id);
	}

	public void setCounter(char type, String series, int year, int value) {
		CounterDao.set(database, type, series, year, value);
	}

	public void clearVisits() {
		VisitDao.clear(database);
	}

	public void clearDevices() {
		DeviceDao.clear(database);
	}

	public boolean refundExists(int client, int number) {
		return RefundDao.exists(database, client, number);
	}

	public void insertRegion(Region region) {
		RegionDao.insert(database, region);
	}

	public void deleteClientDocuments(int client) {
		DocumentDao.deleteForClient(database, client);
	}

	public void insertVehicle(Vehicle vehicle) {
		VehicleDao.insert(database, vehicle);
	}

	public ChangeDetail getChangeDetail(int id) {
		return SyncLogDao.getDetail(database, id);
	}

	public List<Kit> listKits(int article, String text) {
		return KitDao.list(database, article, text);
	}

	public List<PickingItem> listPickingItems(int store, int year, char type, int number, String text,
			boolean pendingOnly) {
		return PickingDao.list(database, store, year, type, number, text, pendingOnly);
	}

	public Template getTemplate(String code) {
		return TemplateDao.get(database, code);
	}

	public void setDocumentAgent(int store, int number, int year, char type, int agent) {
		DocumentDao.setAgent(database, store, number, year, type, agent);
	}

	public void deleteClient(int id, String code) {
		ClientDao.delete(database, id, code);
	}

	public void deleteShipment(Context context, int shipment) {
		// Same order as clearShipments: the shipment's items go before the shipment row.
		deleteShipmentItems(context, shipment);
		ShipmentDao.delete(database, shipment);
	}

	public void deleteVisit(int id) {
		VisitDao.delete(database, id);
	}

	public void clearReadings() {
		ReadingDao.clear(database);
	}

	public boolean kitExists(int id) {
		return KitDao.exists(database, id);
	}

	public SQLiteDatabase getDatabase() {
		// Hands out the shared connection. It is null before the first open(), and closing it
		// directly would end it for every caller still counted in openCount, so release it through
		// close() instead.
		return database;
	}

	public void logActivityDetails(Calendar start, String title, Calendar end, String detail, String... extras) {
		// The type is fixed at 0 here, unlike logActivity, which takes it from its caller. The 'L'
		// marker keeps these rows within reach of clearLoggedActivities.
		ActivityDao.insertDetailed(database, start, 0, 'L', title, end, detail, extras);
	}

	public void deleteTask(int id) {
		TaskDao.delete(database, id);
	}

	public void updatePermission(int id, String value) {
		PermissionDao.update(database, id, value);
	}

	public List<SyncEntry> listSyncEntries(int user) {
		return SyncLogDao.listEntries(database, user);
	}

	public Cursor query(CharSequence sql) {
		// The returned Cursor is bound to the shared connection. The caller must close it, and
		// read it before the last close() shuts the connection.
		return QueryDao.run(database, sql);
	}

	public List<DocumentLine> listDocumentLines(int store, int number, int year, char type, boolean pending) {
		return DocumentLineDao.list(database, store, number, year, type, pending);
	}

	public List<Template> listTemplates() {
		return TemplateDao.list(database);
	}

	public void setDocumentWarehouse(int store, int number, int year, char type, int warehouse) {
		DocumentDao.setWarehouse(database, store, number, year, type, warehouse);
	}

	public void setInventoryChecked(int warehouse, int article, boolean checked) {
		InventoryDao.setChecked(database, warehouse, article, checked);
	}

	public void deletePackageType(String code) {
		PackageTypeDao.delete(database, code);
	}

	public void clearCharges() {
		ChargeDao.clear(database);
	}

	public void insertReading(int meter, int year, int value) {
		ReadingDao.insert(database, meter, year, value);
	}

	/**
	 * Key order here is store, year, type, number. getDocument and most line methods take store,
	 * number, year, type instead, so check the order at each call.
	 */
	public boolean documentExists(int store, int year, char type, int number) {
		return DocumentDao.exists(database, store, year, type, number);
	}

	public boolean documentChangeExists(int store, int year, char type, int number, int line) {
		return SyncLogDao.hasDocumentChange(database, store, year, type, number, line);
	}

	public void insertCounter(Counter counter) {
		CounterDao.insert(database, counter);
	}

	public void deletePhotos(int owner) {
		PhotoDao.delete(database, owner);
	}

	public void updateClient(int id, String code, String value) {
		ClientDao.update(database, id, code, value);
	}

	public List<DocumentChange> listDocumentChanges(int store, int year, char type, int number, int user) {
		return SyncLogDao.listDocumentChanges(database, store, year, type, number, user);
	}

	public List<DocumentTotal> listDocumentTotals(int store, int year, char type, int number, int line,
			boolean grouped) {
		return DocumentTotalDao.list(database, store, year, type, number, line, grouped);
	}

	public List<DocumentLine> searchDocumentLines(int store, int number, int year, char type, char status, String text,
			int limit, int offset) {
		return DocumentLineDao.search(database, store, number, year, type, status, text, limit, offset);
	}

	public List<Appointment> listAppointments(Context context, Calendar day) {
		return AppointmentDao.list(database, context, day);
	}

	public void setDocumentNote(int store, int number, int year, char type, String note) {
		DocumentDao.setNote(database, store, number, year, type, note);
	}

	public void deleteVehicle(int id) {
		VehicleDao.delete(database, id);
	}

	public void insertAssignment(int employee, int route) {
		AssignmentDao.insert(database, employee, route);
	}

	public void deleteAgentCharges(int agent) {
		ChargeDao.deleteForAgent(database, agent);
	}

	public void clearSurveys() {
		SurveyDao.clear(database);
	}

	public boolean isDocumentClosed(int store, int year, char type, int number) {
		return DocumentDao.isClosed(database, store, year, type, number);
	}

	public boolean clientInGroup(int client, int group) {
		return ClientGroupDao.contains(database, client, group);
	}

	public void insertProvince(Province province) {
		ProvinceDao.insert(database, province);
	}

	public void deleteContacts(int client) {
		ContactDao.deleteAll(database, client);
	}

	public void insertPhoto(Photo photo) {
		PhotoDao.insert(database, photo);
	}

	public List<ChangeDetail> listChangeDetails(int entry) {
		return SyncLogDao.listDetails(database, entry);
	}

	public Document getDocument(int store, int number, int year, char type) {
		return DocumentDao.get(database, store, number, year, type);
	}

	public List<DocumentLine> findDocumentLines(int store, int number, int year, char type, String text,
			boolean pending) {
		return DocumentLineDao.find(database, store, number, year, type, text, pending);
	}

	public Size getSize(int id) {
		return SizeDao.get(database, id);
	}

	public void setDocumentReference(int store, int number, int year, char type, String reference) {
		DocumentDao.setReference(database, store, number, year, type, reference);
	}

	public void deleteSyncEntries(int user) {
		SyncLogDao.deleteEntries(database, user);
	}

	public void deleteDiscount(int article, float quantity) {
		DiscountDao.delete(database, article, quantity);
	}

	public void clearDeliveryAddresses() {
		DeliveryAddressDao.clear(database);
	}

	/**
	 * Package-private, so only code in the database package can clear all discounts.
	 */
	void clearDiscounts() {
		DiscountDao.clear(database);
	}

	public boolean documentNoteExists(int store, int year, char type, int number, int line, int kind) {
		return DocumentNoteDao.exists(database, store, year, type, number, line, kind);
	}

	public long insertSyncEntry(SyncEntry entry) {
		return SyncLogDao.insertEntry(database, entry);
	}

	public void insertFamily(Family family) {
		FamilyDao.insert(database, family);
	}

	public void processShipment(Context context, int shipment) {
		// The DAO gets this store along with the connection, so any store methods it calls use the
		// same connection and open count.
		ShipmentDao.process(database, shipment, this, context);
	}

	public void insertSignature(Signature signature) {
		SignatureDao.insert(database, signature);
	}

	public Company getCompany(int id) {
		return CompanyDao.get(database, id);
	}

	public DocumentNote getDocumentNote(int store, int year, char type, int number, int line, int kind) {
		return DocumentNoteDao.get(database, store, year, type, number, line, kind);
	}

	public List<Schedule> listSchedules(String client) {
		return ScheduleDao.list(database, client);
	}

	public Route getRoute(int id) {
		return RouteDao.get(database, id);
	}

	public void setDocumentSigned(int store, int number, int year, char type, boolean signed) {
		DocumentDao.markSigned(database, store, number, year, type, signed);
	}

	public void deleteChangeDetails(int user) {
		SyncLogDao.deleteDetails(database, user);
	}

	public void deleteRate(int article, String size, int color, int rate) {
		RateDao.delete(database, article, size, color, rate);
	}

	/**
	 * Package-private, so only code in the database package can clear notices.
	 */
	void clearNotices() {
		NoticeDao.clear(database);
	}

	public void clearRates() {
		RateDao.clear(database);
	}

	public boolean isInventoryChecked(int warehouse, int article) {
		return InventoryDao.isChecked(database, warehouse, article);
	}

	public long insertDocumentChange(DocumentChange change) {
		return SyncLogDao.insertDocumentChange(database, change);
	}

	public int insertShipment(Shipment shipment) {
		return ShipmentDao.insert(database, shipment);
	}

	public void deleteLocation(int id) {
		LocationDao.delete(database, id);
	}

	public void updatePrice(Price price) {
		PriceDao.update(database, price);
	}

	public List<Company> listCompanies() {
		return CompanyDao.list(database);
	}

	public List<Document> searchDocuments(String client, String text, char type, String series, String order,
			char status, Calendar from, Calendar to, int agent, int limit, boolean pending) {
		// The trailing argument fixes the offset at zero, so only the first page of up to limit
		// documents is returned.
		return DocumentDao.search(database, client, text, type, series, order, status, from, to, agent, limit,
				pending, 0);
	}
}
