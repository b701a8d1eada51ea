/*
 * Mutable work-order record. Numeric ids point at a client, address, employee, category, cost
 * center, contract, notice and priority, which the methods taking a DatabaseFacade resolve on
 * demand. A block of text fields keeps a copy of the client's and address's details, which
 * validateData and loadDetails fill from the database and in which empty strings become null.
 * validate checks that the order has lines and then runs each Service's own validation, reporting
 * through a Bundle whose "ok" flag and error keys the caller reads. Timestamps are epoch
 * milliseconds, where 0 means unset.
 */
package app.jobs;

import android.content.Context;
import android.os.Bundle;

import app.clients.ClientAddress;
import app.clients.Country;
import app.clients.Client;
import app.database.DatabaseFacade;
import app.document.model.PriceList;

import java.util.Calendar;
import java.util.List;

public class Order {

	/**
	 * Defaults to '*' in both the short and the no-argument constructor.
	 */
	private char indicator;
	private int id;
	private int itemId;
	private int employeeId;
	private int categoryId;
	/**
	 * Boolean flags despite their names. They are only stored and exposed through isId_data and
	 * isId_info.
	 */
	private boolean id_data;
	private boolean id_info;
	private int clientId;
	private int addressId;
	private int costCenterId;
	private int contractId;
	private int departmentId;
	private int noticeId;
	private int sequence;
	private int revision;
	private char symbol;
	private int priorityId;
	private char marker;
	private long start;
	private long end;
	private long plannedEndDate;
	private String sku;
	private String creator;
	private int state;
	private int origin;
	private int rangeTo;
	private int rangeFrom;
	private String clientCode;
	private String clientName;
	private String clientTradeName;
	private String address;
	private String addressDetail;
	private String postalCode;
	private String city;
	private String province;
	private String countryCode;
	private String countryName;
	private String phone;
	private String mobilePhone;
	private String email;
	private String contactPerson;
	private String clientContact;
	private String clientNotes;
	private int mode;
    /**
     * Coordinates default to 0.0 in the short constructor and in the no-argument one.
     */
    private double id_lat;
    private double id_lng;
    private String id_uuid;

	/**
	 * Short form for orders without copied client details. It delegates with rangeTo and rangeFrom
	 * 0, every client and address string null, indicator '*', mode 3, both coordinates 0.0 and a
	 * null id_uuid.
	 */
	public Order(int id, int itemId, long start, int employeeId, int categoryId,
			String sku, String creator, boolean id_data, boolean id_info,
			int clientId, int addressId, int costCenterId, int contractId, int departmentId,
			int noticeId, int sequence, long end, char symbol, int priorityId, char marker,
			int revision, long plannedEndDate, int state, int origin) {
		this(id, itemId, start, employeeId, categoryId, sku, creator, id_data, id_info,
				clientId, addressId, costCenterId, contractId, departmentId, noticeId, sequence,
				end, symbol, priorityId, marker, revision, plannedEndDate, state, origin,
				0, 0, null, null, null, null, null,
				null, null, null, null, null, null, null, null, null, null,
				null, '*', 3, 0.0, 0.0, null);
	}

	/**
	 * Full form: the arguments are stored as given, with no checks or defaults.
	 */
	public Order(int id, int itemId, long start, int employeeId, int categoryId,
			String sku, String creator, boolean id_data, boolean id_info,
			int clientId, int addressId, int costCenterId, int contractId, int departmentId,
			int noticeId, int sequence, long end, char symbol, int priorityId, char marker,
			int revision, long plannedEndDate, int state, int origin, int rangeTo,
			int rangeFrom, String clientCode, String clientName, String clientTradeName,
			String address, String addressDetail, String postalCode, String city,
			String province, String countryCode, String countryName, String phone,
			String mobilePhone, String email, String contactPerson, String clientContact,
			String clientNotes, char indicator, int mode, double id_lat, double id_lng,
			String id_uuid) {
		this.id = id;
		this.itemId = itemId;
		this.employeeId = employeeId;
		this.categoryId = categoryId;
		this.id_data = id_data;
		this.id_info = id_info;
		this.clientId = clientId;
		this.addressId = addressId;
		this.costCenterId = costCenterId;
		this.contractId = contractId;
		this.departmentId = departmentId;
		this.noticeId = noticeId;
		this.sequence = sequence;
		this.revision = revision;
		this.symbol = symbol;
		this.priorityId = priorityId;
		this.marker = marker;
		this.start = start;
		this.end = end;
		this.plannedEndDate = plannedEndDate;
		this.sku = sku;
		this.creator = creator;
		this.state = state;
		this.origin = origin;
		this.rangeTo = rangeTo;
		this.rangeFrom = rangeFrom;
		this.clientCode = clientCode;
		this.clientName = clientName;
		this.clientTradeName = clientTradeName;
		this.address = address;
		this.addressDetail = addressDetail;
		this.postalCode = postalCode;
		this.city = city;
		this.province = province;
		this.countryCode = countryCode;
		this.countryName = countryName;
		this.phone = phone;
		this.mobilePhone = mobilePhone;
		this.email = email;
		this.contactPerson = contactPerson;
		this.clientContact = clientContact;
		this.clientNotes = clientNotes;
		this.indicator = indicator;
		this.mode = mode;
		this.id_lat = id_lat;
		this.id_lng = id_lng;
		this.id_uuid = id_uuid;
	}

	/**
	 * Only indicator is set. Every other field keeps its Java default, so mode is 0 here rather
	 * than the 3 the short constructor uses, and all ids and dates are 0.
	 */
	public Order() {
		this.indicator = '*';
	}

	public int getMode() {
		return mode;
	}

	public void setClientNotes(String clientNotes) {
		this.clientNotes = clientNotes;
	}

	public int getClientId() {
		return clientId;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * Resolves clientId through db.findAccount on every call; nothing is cached on the order.
	 */
	public Client getClient(DatabaseFacade db) {
		return db.findAccount(this.clientId);
	}

	public void setClientContact(String clientContact) {
		this.clientContact = clientContact;
	}

	/**
	 * Counts through db.getAddressQlink for this client and address pair.
	 */
	public int countVariants(DatabaseFacade db) {
		return db.getAddressQlink(this.clientId, this.addressId);
	}

	public void setContactPerson(String contactPerson) {
		this.contactPerson = contactPerson;
	}

	public int getContractId() {
		return contractId;
	}

	public void setClientTradeName(String clientTradeName) {
		this.clientTradeName = clientTradeName;
	}

    public MaintenanceContract getContract(DatabaseFacade db)
    {
        return db.getLink(this.contractId);
    }

	public void setClientCode(String clientCode) {
		this.clientCode = clientCode;
	}

	public int getDepartmentId() {
		return departmentId;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public String getCreator() {
		return creator;
	}

	/**
	 * The country must not be null, since its getters are called directly. Its code and name are
	 * copied into two string fields.
	 */
	public void setCountry(Country country) {
		setCountryCode(country.getCode());
		setCountryName(country.getName());
	}

	public int getAddressId() {
		return addressId;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

    /**
     * Returns id_uuid under a different name.
     */
    public String getTag()
    {
        return id_uuid;
    }

	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}

	public int getEmployeeId() {
		return employeeId;
	}

	public void setCity(String city) {
		this.city = city;
	}

    /**
     * Resolves employeeId with db.findEntry, the same call ServiceHistoryEntry.getEmployee makes
     * with its own employee id field.
     */
    public Employee getEmployee(DatabaseFacade db)
    {
        return db.findEntry(this.employeeId);
    }

	public void setPhone(String phone) {
		this.phone = phone;
	}

	/**
	 * Employees are looked up by this order's id, not by employeeId.
	 */
	public List<Employee> findEmployees(DatabaseFacade db) {
		return db.getOrderEmployees(this.id);
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public int getState() {
		return state;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	public char getSymbol() {
		return symbol;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * Looks the char symbol up with db.findState; getSymbol returns the raw char.
	 */
	public OrderState getSymbolCode(DatabaseFacade db) {
		return db.findState(this.symbol);
	}

	public void setClientId(int clientId) {
		this.clientId = clientId;
	}

	/**
	 * Builds a new Calendar in the default time zone on each call, and start = 0 yields null.
	 * getDueDate and getEndDate follow the same rule for plannedEndDate and end.
	 */
	public Calendar getStartDate() {
		if (start != 0) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(start);
			return cal;
		}
		return null;
	}

	public void setContractId(int contractId) {
		this.contractId = contractId;
	}

	public Calendar getDueDate() {
		if (plannedEndDate != 0) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(plannedEndDate);
			return cal;
		}
		return null;
	}

	public void setDepartmentId(int departmentId) {
		this.departmentId = departmentId;
	}

	public long getPlannedEndDate() {
		return plannedEndDate;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public long getStart() {
		return start;
	}

	public void setAddressId(int addressId) {
		this.addressId = addressId;
	}

	public Calendar getEndDate() {
		if (end != 0) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(end);
			return cal;
		}
		return null;
	}

	public void setId_uuid(String id_uuid) {
		this.id_uuid = id_uuid;
	}

	public long getEndMillis() {
		return end;
	}

	public void setEmployeeId(int employeeId) {
		this.employeeId = employeeId;
	}

	/**
	 * A positive itemId wins. For example, itemId = 15 formats the item-id resource with "15".
	 * With itemId 0 or negative and id = 42, the order-id resource is formatted with the Integer
	 * 42.
	 */
	public String getDisplayId(Context context) {
		if (getItemId() > 0) {
			return context.getString(es.brasalor.mobile.R.string.format_item_id,
					String.valueOf(getItemId()));
		}
		return context.getString(es.brasalor.mobile.R.string.format_order_id,
				Integer.valueOf(getId()));
	}

	public void setState(int state) {
		this.state = state;
	}

	/**
	 * Makes one database lookup for the client. When that returns null only the display id is
	 * shown; otherwise the result is displayId + " - " + the client's name.
	 */
	public String getDisplayName(Context context, DatabaseFacade db) {
		String displayId = getDisplayId(context);
		Client client = getClient(db);
		return client != null ? displayId + " - " + client.getName() : displayId;
	}

	public void setSymbol(char symbol) {
		this.symbol = symbol;
	}

	public double getId_lat() {
		return id_lat;
	}

	public void setPlannedEndDate(long plannedEndDate) {
		this.plannedEndDate = plannedEndDate;
	}

	public double getId_lng() {
		return id_lng;
	}

	public void setStart(long start) {
		this.start = start;
	}

	/**
	 * Stops at the first service whose Bundle has "ok" false and returns that Bundle unchanged, so
	 * its error keys reach the caller. Bundle.getBoolean yields false when the key is missing,
	 * which also counts as a failure. With no services, or when all pass, a new Bundle with ok =
	 * true is returned.
	 */
	public Bundle validateItems(DatabaseFacade db, Context context) {
		List<Service> services = findItems(db, null, null);
		for (Service service : services) {
			Bundle bundle = service.validateService(context, db);
			if (!bundle.getBoolean("ok")) {
				return bundle;
			}
		}
		Bundle bundle = new Bundle();
		bundle.putBoolean("ok", true);
		return bundle;
	}

	public char getMarker() {
        return this.marker;
	}

	public void setEnd(long end) {
		this.end = end;
	}

	/**
	 * Copies five client fields into the order, mapping null or empty values to null: getNif to
	 * clientCode, getNombre to clientName, getTradeName to clientTradeName, getEmail to
	 * clientContact and getContacto to clientNotes. When no client is found, the fields keep their
	 * previous values.
	 */
	public void validateData(DatabaseFacade db) {
		Client client = db.findAccount(this.clientId);
		if (client != null) {
			setClientCode(client.getNif()!=null && !client.getNif().isEmpty() ? client.getNif() : null);
			setClientName(client.getNombre()!=null && !client.getNombre().isEmpty() ? client.getNombre() : null);
			setClientTradeName(client.getTradeName()!=null && !client.getTradeName().isEmpty() ? client.getTradeName() : null);
			setClientContact(client.getEmail()!=null && !client.getEmail().isEmpty() ? client.getEmail() : null);
			setClientNotes(client.getContacto()!=null && !client.getContacto().isEmpty() ? client.getContacto() : null);
		}
	}

	public int getRangeFrom() {
		return rangeFrom;
	}

	public void setId_info(boolean id_info) {
		this.id_info = id_info;
	}

	/**
	 * Picks one source for the address and contact fields. It uses the ClientAddress from
	 * findSession for this client and address if present, else the client record; if neither
	 * exists, nothing changes. Every value passes through the same null-or-empty-to-null rule.
	 */
	public void loadDetails(Context context, DatabaseFacade db) {
		Client client = db.findAccount(this.clientId);
		// The client is fetched first but is used only when this lookup returns null.
		ClientAddress session2 = db.findSession(context, this.clientId, this.addressId);
		if (session2 != null) {
			setAddress(session2.getAddress()!=null && !session2.getAddress().isEmpty() ? session2.getAddress() : null);
			setAddressDetail(session2.getAddressDetail()!=null && !session2.getAddressDetail().isEmpty() ? session2.getAddressDetail() : null);
			setCity(session2.getCity()!=null && !session2.getCity().isEmpty() ? session2.getCity() : null);
			setProvince(session2.getProvince()!=null && !session2.getProvince().isEmpty() ? session2.getProvince() : null);
			setPostalCode(session2.getPostalCode()!=null && !session2.getPostalCode().isEmpty() ? session2.getPostalCode() : null);
			setCountryName(session2.getCountryName()!=null && !session2.getCountryName().isEmpty() ? session2.getCountryName() : null);
			setCountryCode(session2.getCountryCode()!=null && !session2.getCountryCode().isEmpty() ? session2.getCountryCode() : null);
			// From the address record, phone comes from getPhonePrefix, mobilePhone from getPhone,
			// email from getPhone2 and contactPerson from getFax.
			setPhone(session2.getPhonePrefix()!=null && !session2.getPhonePrefix().isEmpty() ? session2.getPhonePrefix() : null);
			setMobilePhone(session2.getPhone()!=null && !session2.getPhone().isEmpty() ? session2.getPhone() : null);
			setEmail(session2.getPhone2()!=null && !session2.getPhone2().isEmpty() ? session2.getPhone2() : null);
			setContactPerson(session2.getFax()!=null && !session2.getFax().isEmpty() ? session2.getFax() : null);
		} else if (client != null) {
			setAddress(client.getAddress()!=null && !client.getAddress().isEmpty() ? client.getAddress() : null);
			setAddressDetail(client.getAddressDetail()!=null && !client.getAddressDetail().isEmpty() ? client.getAddressDetail() : null);
			setCity(client.getCity()!=null && !client.getCity().isEmpty() ? client.getCity() : null);
			setProvince(client.getProvince()!=null && !client.getProvince().isEmpty() ? client.getProvince() : null);
			setPostalCode(client.getPostalCode()!=null && !client.getPostalCode().isEmpty() ? client.getPostalCode() : null);
			setCountryCode(client.getCountryCode()!=null && !client.getCountryCode().isEmpty() ? client.getCountryCode() : null);
			setCountryName(client.getCountryName()!=null && !client.getCountryName().isEmpty() ? client.getCountryName() : null);
			// From the client record, phone comes from getPrefijo, mobilePhone from getTelefono1,
			// email from getTelefono2 and contactPerson from getFax.
			setPhone(client.getPrefijo()!=null && !client.getPrefijo().isEmpty() ? client.getPrefijo() : null);
			setMobilePhone(client.getTelefono1()!=null && !client.getTelefono1().isEmpty() ? client.getTelefono1() : null);
			setEmail(client.getTelefono2()!=null && !client.getTelefono2().isEmpty() ? client.getTelefono2() : null);
			setContactPerson(client.getFax()!=null && !client.getFax().isEmpty() ? client.getFax() : null);
		}
	}

	public int getRangeTo() {
		return rangeTo;
	}

	public void setId_lat(double id_lat) {
		this.id_lat = id_lat;
	}

	/**
	 * Calls finishService with false on every service of this order whose status is not 2.
	 */
	public void refreshItems(DatabaseFacade db, Context context) {
		List<Service> services = findItems(db, null, null);
		for (Service service : services) {
			// services already in status 2 are left as they are
			if (service.getStatus() != 2) {
				service.finishService(context, db, false);
			}
		}
	}

	public int getPriorityId() {
		return priorityId;
	}

	public void setId_lng(double id_lng) {
		this.id_lng = id_lng;
	}

	public int getSequence() {
		return sequence;
	}

	/**
	 * Resolves priorityId through the database.
	 */
	public Priority getPriority(DatabaseFacade db) {
		return db.findStatus(this.priorityId);
	}

	public void setMarker(char marker) {
		this.marker = marker;
	}

	public int getId() {
		return id;
	}

	public int getItemId() {
		return itemId;
	}

	/**
	 * Takes rangeFrom then rangeTo, the reverse of their order in the long constructor.
	 */
	public void setRange(int rangeFrom, int rangeTo) {
		this.rangeFrom = rangeFrom;
		this.rangeTo = rangeTo;
	}

	public int getCostCenterId() {
		return costCenterId;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setPriorityId(int priorityId) {
		this.priorityId = priorityId;
	}

	public CostCenter getCostCenter(DatabaseFacade db) {
		return db.findCostCenter(this.costCenterId);
	}

	/**
	 * categoryId resolves to a Section through db.getLabel, the same lookup Employee.getType uses
	 * for its type_id.
	 */
	public Section getCategory(DatabaseFacade db) {
		return db.getLabel(this.categoryId);
	}

	public void setId_data(boolean id_data) {
		this.id_data = id_data;
	}

	public int getRevision() {
		return revision;
	}

	public int getOrigin() {
		return origin;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public String getAddressDetail() {
		return addressDetail;
	}

	/**
	 * Same query as findItems with both sort arguments null; hasPendingItems iterates this list.
	 */
	public List<Service> listItems(DatabaseFacade db) {
		return findItems(db, null, null);
	}

	public void setNoticeId(int noticeId) {
		this.noticeId = noticeId;
	}

	public String getCountryCode() {
		return countryCode;
	}

	/**
	 * Services are fetched by this order's id through db.listKeys. sort1 and sort2 are passed
	 * straight through and may be null.
	 */
	public List<Service> findItems(final DatabaseFacade db,
			final String sort1, final String sort2) {
		return db.listKeys(id, sort1, sort2);
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public String getPostalCode() {
		return postalCode;
	}

	/**
	 * Counted through db.countServicesByOrder, a separate query from the one validateItems iterates.
	 */
	public int countLines(final DatabaseFacade db) {
		return db.countServicesByOrder(id);
	}

	public String getClientNotes() {
		return clientNotes;
	}

	public int getNoticeId() {
		return noticeId;
	}

	public String getAddress() {
		return address;
	}

	/**
	 * A noticeId of 0 means no notice: the method returns null without touching the database.
	 */
	public PriceList getNotice(final DatabaseFacade db) {
		if (noticeId != 0) {
			return db.findTariff(noticeId);
		}
		return null;
	}

	public String getClientContact() {
		return clientContact;
	}

	public String getSku() {
		return sku;
	}

	public String getContactPerson() {
		return contactPerson;
	}

	/**
	 * State checks compare the raw int: isStateTwo is state == 2 and isStateZero is state == 0, so
	 * any other value makes both false.
	 */
	public boolean isStateTwo() {
		return state == 2;
	}

	public String getClientTradeName() {
		return clientTradeName;
	}

	public boolean isId_info() {
		return id_info;
	}

	public String getClientCode() {
		return clientCode;
	}

	public boolean isStateZero() {
		return state == 0;
	}

	public String getClientName() {
		return clientName;
	}

	/**
	 * An order with no lines fails at once with ok = false, error_type "orden", and a title and
	 * message taken from string resources. Otherwise the result is whatever validateItems returns.
	 */
	public Bundle validate(DatabaseFacade db, Context context) {
		if (countLines(db) > 0) {
			return validateItems(db, context);
		}
		Bundle bundle = new Bundle();
		bundle.putBoolean("ok", false);
		bundle.putString("error_type", "orden");
		bundle.putString("error_title",
				context.getString(es.brasalor.mobile.R.string.dialog_error_orden_trabajo_sin_servicios_titulo));
		bundle.putString("error_message",
				context.getString(es.brasalor.mobile.R.string.dialog_error_orden_trabajo_sin_servicios_mensaje));
		return bundle;
	}

	public String getCountryName() {
		return countryName;
	}

	public boolean isId_data() {
		return id_data;
	}

	public String getCity() {
		return city;
	}

	/**
	 * Returns true at the first service that either has pending tasks or is not completed;
	 * hasPendingTasks is asked first and is given the database. An order with no services has
	 * nothing pending and returns false.
	 */
	public boolean hasPendingItems(DatabaseFacade db) {
		List<Service> services = this.listItems(db);

		for (Service service : services) {
			if (service.hasPendingTasks(db)) {
				return true;
			}
			if (!service.isCompleted()) {
				return true;
			}
		}
		return false;
	}

	public String getPhone() {
		return phone;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public char getIndicator() {
		return indicator;
	}

	/**
	 * Changing id changes which services findItems and countLines return and which employees
	 * findEmployees returns, since all three query by id.
	 */
	public void setId(int id) {
		this.id = id;
	}

	public String getProvince() {
		return province;
	}

	public void setCostCenterId(int costCenterId) {
		this.costCenterId = costCenterId;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public void setAddressDetail(String addressDetail) {
		this.addressDetail = addressDetail;
	}

	public String getEmail() {
		return email;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}
}
