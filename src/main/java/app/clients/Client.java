/*
 * Holds one client as a flat record of generically named fields and exposes the same fields again
 * through many domain getters; getNif, getCif and getTaxId all return category, and getLatitude
 * returns valueC. Records come from the full constructor, from the short one that fills defaults
 * for a new client, or empty from the no-argument one. They are then adjusted with setters,
 * several of which write the same field. Lookup methods turn stored keys into related objects
 * through a DatabaseFacade passed in by the caller, and equality and hashing use only id and
 * flags.
 */
package app.clients;

import app.database.DatabaseFacade;
import app.document.model.ArticuloPrecioInfo;
import app.document.model.TaxRate;
import app.document.model.PaymentMethod;
import app.document.model.PriceList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Lookups take a DatabaseFacade on each call instead of holding one, so getters such as getRoute
 * or getExemption query again every time.
 */
public class Client {


    /**
     * Key for getTrack, also read and written as getMoneda, getMonedaCode and setMoneda.
     */
    private String classCode;
    /**
     * Key for getPriceList, also returned by getTarifa, getTarifaId, getTariff and getRateId
     * without the 0-to-1 rule of getProfileIdOrOne.
     */
    private int profileId;
    /**
     * Passed to getRoute as is; getRuta and getRutaCode return it.
     */
    private String routeKey;
    /**
     * Key for getSchedule and getPaymentMethod; setFormaPago and setScheduleId both write it.
     */
    private int scheduleId;
    /**
     * Read by getExemption, getImpuestoCode, getTaxGroupId and getTipoIva; setExemptionKey,
     * setImpuesto and setIvaCode all write it.
     */
    private String exemptionKey;
    /**
     * notesA to notesC back getBancoNombre, getBancoIban and getBancoSwift, and notesD backs
     * getDriveId and getDriveFolderId.
     */
    private String notesA;
    private String notesB;
    private String notesC;
    private String notesD;
    /**
     * Key for getContacts and one of the two fields of equals and hashCode; getAutonum and
     * getClientId return it too.
     */
    private int id;
    /**
     * Has no setter, so it comes only from the full constructor. getCode, getCodigo,
     * getClientCode, getCustomerCode and getNumericCode all return it.
     */
    private int seq;
    /**
     * Read by isDesfasado and isActive and set only by constructors.
     */
    private boolean active;
    /**
     * Read by isEnabled, getLocked and isBloqueado, and set only by the full constructor.
     */
    private boolean enabled;
    /**
     * Not what getName returns; it is reached only through getBloqueadoTexto.
     */
    private String name;
    private String label;
    private String type;
    private String category;
    private String status;
    /**
     * Backs five getters: getAddressDetail, getAddressExtra, getAnexoDireccion, getAnnex and
     * getStreet2.
     */
    private String fileName;
    private String key;
    private String url;
    private String path;
    private String subtype;
    private String group;
    private String reference;
    private String date;
    private String note;
    private String extra;
    private String source;
    private String hash;
    private String place;
    private int position;
    /**
     * Returned by getLevel, getAddressId, getDomicilio and getDomicilioDefecto.
     */
    private int level;
    private int version;
    /**
     * The second field of equals and hashCode, also returned by getClienteQuerylink.
     */
    private int flags;
    private int priority;
    /**
     * Written by setMode and setValorarDocumentos and read by getMode, getValorarDocumentos and
     * getValorarPrecios.
     */
    private int mode;
    private int stateCode;
    /**
     * Epoch milliseconds, as getCreatedAtCalendar and getDueCalendar pass them to
     * Calendar.setTimeInMillis. getFechaUltVisita returns createdAt, getFechaUltVisita2 returns
     * updatedAt, and getModifiedAt returns dueTime.
     */
    private long createdAt;
    private long updatedAt;
    private long dueTime;
    /**
     * count1 and count2 back getDiasIntervalo and getDiasIntervalo2, count3 and count4 back the
     * getDiaVisita pair, and count5 and count6 back the getOrdenVisita pair.
     */
    private int count1;
    private int count2;
    private int count3;
    private int count4;
    private int count5;
    private int count6;
    /**
     * rateA backs getDescuento1, getDto1 and getDiscountPercent, rateB backs the matching second
     * discount getters, and rateC backs getDtoLinea.
     */
    private float rateA;
    private float rateB;
    private float rateC;
    /**
     * valueA backs getCredito, valueB backs getDisponible and has no setter, and valueC and valueD
     * back the latitude and longitude getters.
     */
    private double valueA;
    private double valueB;
    private double valueC;
    private double valueD;
    /**
     * Returned by getDocType and getTipoDocumento.
     */
    private char marker;

    /**
     * Parameter order does not follow field order. Many same-typed parameters sit side by side
     * (rateA to rateC, count1 to count6, valueA to valueD), so a shifted argument still compiles.
     */
    public Client(int id, int seq, boolean active, boolean enabled, String name, String label, String type, String category, String status, String fileName, String key, String url, String path, String subtype, String group, String reference, String date, String note, String extra, String source, String hash, String place, int position, int level, int version, String classCode, int profileId, String routeKey, int scheduleId, String exemptionKey, float rateA, float rateB, float rateC, long createdAt, long updatedAt, int count1, int count2, int count3, int count4, int count5, int count6, double valueA, double valueB, double valueC, double valueD, long dueTime, int flags, int priority, int mode, int stateCode, char marker, String notesA, String notesB, String notesC, String notesD) {
        // Copies each argument into the field of the same name without checks, so nulls and zeros
        // are stored as given.
        this.id = id;
        this.seq = seq;
        this.active = active;
        this.enabled = enabled;
        this.name = name;
        this.label = label;
        this.type = type;
        this.category = category;
        this.status = status;
        this.fileName = fileName;
        this.key = key;
        this.url = url;
        this.path = path;
        this.subtype = subtype;
        this.group = group;
        this.reference = reference;
        this.date = date;
        this.note = note;
        this.extra = extra;
        this.source = source;
        this.hash = hash;
        this.place = place;
        this.position = position;
        this.level = level;
        this.version = version;
        this.classCode = classCode;
        this.profileId = profileId;
        this.routeKey = routeKey;
        this.scheduleId = scheduleId;
        this.exemptionKey = exemptionKey;
        this.rateA = rateA;
        this.rateB = rateB;
        this.rateC = rateC;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.count1 = count1;
        this.count2 = count2;
        this.count3 = count3;
        this.count4 = count4;
        this.count5 = count5;
        this.count6 = count6;
        this.valueA = valueA;
        this.valueB = valueB;
        this.valueC = valueC;
        this.valueD = valueD;
        this.dueTime = dueTime;
        this.flags = flags;
        this.priority = priority;
        this.mode = mode;
        this.stateCode = stateCode;
        this.marker = marker;
        this.notesA = notesA;
        this.notesB = notesB;
        this.notesC = notesC;
        this.notesD = notesD;
    }

    /**
     * Defaults for a new record: id and seq 0 until setId, profileId 1, mode 2, marker '*'. Rates,
     * counts, timestamps, valueA and valueB are zero, and the notes are null. name, path, version
     * and enabled are not set, so they stay null, 0 and false.
     */
    public Client(String label, String type, String category, String status, String fileName, String key, String url, String subtype, String group, String reference, String date, String note, String extra, String source, String hash, String place, int position, int priority, String classCode, String routeKey, String exemptionKey, int scheduleId, double valueC, double valueD) {
        // active is false, so isDesfasado and isActive report false, and level 0 makes
        // getAddressId and getDomicilio return 0.
        this.id = 0;
        this.seq = 0;
        this.active = false;
        this.label = label;
        this.type = type;
        this.category = category;
        this.status = status;
        this.fileName = fileName;
        this.key = key;
        this.url = url;
        this.subtype = subtype;
        this.group = group;
        this.reference = reference;
        this.date = date;
        this.note = note;
        this.extra = extra;
        this.source = source;
        this.hash = hash;
        this.place = place;
        this.position = position;
        this.level = 0;
        this.classCode = classCode;
        // Stored as 1, so getPriceList queries profile 1 rather than 0.
        this.profileId = 1;
        this.routeKey = routeKey;
        this.scheduleId = scheduleId;
        this.exemptionKey = exemptionKey;
        this.rateA = 0.0F;
        this.rateB = 0.0F;
        this.rateC = 0.0F;
        this.createdAt = 0L;
        this.updatedAt = 0L;
        this.count1 = 0;
        this.count2 = 0;
        this.count3 = 0;
        this.count4 = 0;
        this.count5 = 0;
        this.count6 = 0;
        this.valueA = 0.0;
        this.valueB = 0.0;
        this.valueC = valueC;
        this.valueD = valueD;
        this.dueTime = 0L;
        this.flags = 0;
        this.priority = priority;
        // getValorarDocumentos and getValorarPrecios return 2 until setMode or
        // setValorarDocumentos is called.
        this.mode = 2;
        this.stateCode = 0;
        this.marker = '*';
        this.notesA = null;
        this.notesB = null;
        this.notesC = null;
        this.notesD = null;
    }

    public Client() {
        // Every other field keeps its Java default. With profileId 0, getProfileIdOrOne reports 1
        // while getPriceList queries profile 0. getExemption returns TaxRate.exempt() and getTrack
        // returns null, both without a query.
        this.id = 0;
    }

    public String getName() {
        // Returns label, not the name field; getNombre and getClientName return the same value.
        return label;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setProfileId(int profileId) {
        this.profileId = profileId;
    }

    public void setScheduleId(int scheduleId) {
        this.scheduleId = scheduleId;
    }

    /**
     * Writes mode despite the parameter name; the same field backs getValorarDocumentos and
     * getValorarPrecios.
     */
    public void setMode(int warehouseMode) {
        this.mode = warehouseMode;
    }

    public void setStateCode(int transferMode) {
        this.stateCode = transferMode;
    }

    /**
     * key is the country code used by getCountry, getCodigoPais and getCountryCode.
     */
    public void setKey(String legalCode) {
        this.key = legalCode;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    /**
     * Writes the code into key and the name into reference. getCountry later looks up by key only.
     * A null country throws NullPointerException.
     */
    public void setCountry(Country country) {
        this.setKey(country.getCode());
        this.setReference(country.getName());
    }

    public void setRateA(float rate1) {
        this.rateA = rate1;
    }

    public void setRateB(float rate2) {
        this.rateB = rate2;
    }

    public void setRateC(float rate3) {
        this.rateC = rate3;
    }

    public void setClassCode(String classCode) {
        this.classCode = classCode;
    }

    public void setRouteKey(String routeKey) {
        this.routeKey = routeKey;
    }

    /**
     * setImpuesto and setIvaCode write this same field, so whichever runs last wins.
     */
    public void setExemptionKey(String vat) {
        this.exemptionKey = vat;
    }

    public void setNotesD(String notesD) {
        this.notesD = notesD;
    }

    /**
     * The float is widened to double, so float rounding remains: 0.1F is stored as about
     * 0.10000000149.
     */
    public void setValueA(float quotaRate) {
        this.valueA = quotaRate;
    }

    public void setValueC(double commission) {
        this.valueC = commission;
    }

    public void setValueD(double discount) {
        this.valueD = discount;
    }

    public String getLabel() {
        return this.label;
    }

    public String getType() {
        return this.type;
    }

    public String getCategory() {
        return this.category;
    }

    public String getStatus() {
        return this.status;
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getKey() {
        return this.key;
    }

    public String getUrl() {
        return this.url;
    }

    public String getPath() {
        return this.path;
    }

    public String getSubtype() {
        return this.subtype;
    }

    public String getGroup() {
        return this.group;
    }

    public String getReference() {
        return this.reference;
    }

    public String getDate() {
        return this.date;
    }

    public String getNote() {
        return this.note;
    }

    public String getExtra() {
        return this.extra;
    }

    public String getSource() {
        return this.source;
    }

    public String getHash() {
        return this.hash;
    }

    public String getPlace() {
        return this.place;
    }

    public String getClassCode() {
        return this.classCode;
    }

    public String getRouteKey() {
        return this.routeKey;
    }

    public String getExemptionKey() {
        return this.exemptionKey;
    }

    public String getNotesA() {
        return notesA;
    }

    public String getNotesB() {
        return notesB;
    }

    public String getNotesC() {
        return notesC;
    }

    public String getNotesD() {
        return notesD;
    }

    public int getId() {
        return id;
    }

    public int getSeq() {
        return this.seq;
    }

    public int getPosition() {
        return this.position;
    }

    public int getLevel() {
        return this.level;
    }

    public int getVersion() {
        return this.version;
    }

    /**
     * 0 is read as unset and reported as 1, while negative values pass through. getPriceList
     * passes the stored profileId unchanged.
     */
    public int getProfileIdOrOne() {
        return this.profileId != 0 ? this.profileId : 1;
    }

    public int getScheduleId() {
        return this.scheduleId;
    }

    public int getCount1() {
        return this.count1;
    }

    public int getCount2() {
        return this.count2;
    }

    public int getCount3() {
        return this.count3;
    }

    public int getCount4() {
        return this.count4;
    }

    public int getCount5() {
        return this.count5;
    }

    public int getCount6() {
        return this.count6;
    }

    public int getFlags() {
        return this.flags;
    }

    public int getPriority() {
        return this.priority;
    }

    public int getMode() {
        return this.mode;
    }

    public int getStateCode() {
        return this.stateCode;
    }

    public boolean isActive() {
        return this.active;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public char getMarker() {
        return this.marker;
    }

    public float getRateA() {
        return this.rateA;
    }

    public float getRateB() {
        return this.rateB;
    }

    public float getRateC() {
        return this.rateC;
    }

    public double getValueA() {
        return this.valueA;
    }

    public double getValueB() {
        return this.valueB;
    }

    public double getValueC() {
        return this.valueC;
    }

    public double getValueD() {
        return this.valueD;
    }

    public long getCreatedAt() {
        return this.createdAt;
    }

    /**
     * A createdAt of 0 means no creation time and yields null, so callers must handle null. The
     * Calendar uses the default time zone and locale.
     */
    public Calendar getCreatedAtCalendar() {
        Calendar calendar = null;
        if (this.createdAt != 0) {
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(this.createdAt);
        }
        return calendar;
    }

    public long getUpdatedAt() {
        return this.updatedAt;
    }

    public long getDueTime() {
        return this.dueTime;
    }

    /**
     * Same rule as getCreatedAtCalendar: a dueTime of 0 yields null.
     */
    public Calendar getDueCalendar() {
        Calendar calendar = null;
        if (this.dueTime != 0) {
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(this.dueTime);
        }
        return calendar;
    }


    /**
     * Makes the same query as getPaymentMethod.
     */
    public PaymentMethod getSchedule(DatabaseFacade database) {
        return database.findSchedule(scheduleId);
    }

    public TaxRate getExemption(DatabaseFacade database) {
        // A null key or the exact, case-sensitive "EXENTO" returns TaxRate.exempt() without
        // querying. "exento" or an empty string goes to findByName.
        return this.exemptionKey == null || this.exemptionKey.equals("EXENTO") ? TaxRate.exempt() : database.findByName(this.exemptionKey);
    }

    public ArticuloPrecioInfo getTrack(DatabaseFacade database) {
        // Only a null classCode skips the query and returns null; an empty string is still looked
        // up.
        return this.classCode != null ? database.findTrack(this.classCode) : null;
    }

    public Country getCountry(DatabaseFacade database) {
        // Looks up by key, the field that setCountry fills with the country code.
        return database.findSetting(this.getKey());
    }

    public Route getRoute(DatabaseFacade database) {
        // Passes routeKey through even when it is null; unlike getExemption and getTrack, there is
        // no short-circuit.
        return database.getByKey(this.routeKey);
    }

    public PriceList getPriceList(DatabaseFacade database) {
        // Uses the raw profileId. After the no-argument constructor this queries profile 0.
        return database.findProfile(profileId);
    }

    public List<Contact> getContacts(DatabaseFacade database) {
        // Keyed by id, so a record from the short constructor queries id 0 until setId is called.
        return database.listContacts(this.id,null,null);
    }

    /**
     * Keeps entries typed "ALMACEN" in any case, with or without the accent on the E;
     * equalsIgnoreCase makes "almacén" match "ALMACÉN". Order is preserved. An entry with a null
     * type throws NullPointerException.
     */
    public List<Contact> getWarehouseContacts(DatabaseFacade database) {
        List<Contact> warehouseContacts = new ArrayList<>();
        List<Contact> contactList = this.getContacts(database);
        // getContacts queries once, before the loop. An empty result gives an empty list.
        for (int i = 0; i < contactList.size(); i++) {
            if (contactList.get(i).getType().equalsIgnoreCase("ALMACEN") || contactList.get(i).getType().equalsIgnoreCase("ALMACÉN")) {
                warehouseContacts.add(contactList.get(i));
            }
        }
        return warehouseContacts;
    }

    @Override
    public boolean equals(Object object) {
        // After the identity check, only id and flags are compared, so records that differ in
        // every other field, label included, are equal. A null or a non-Client gives
        // false.
        if (object instanceof Client) {
            Client c = (Client) object;
            if (c == this) {
                return true;
            }
            return this.getId() == c.getId() && this.getFlags() == c.getFlags();
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal records hash alike; for example, id 5 and
        // flags 2 give 31*5+2 = 157. Large ids overflow and wrap, which still gives a valid hash.
        return 31 * this.getId() + this.getFlags();
    }

    @Override
    public String toString() {
        // label may be null, as after the no-argument constructor, and then this returns null.
        return label;
    }

    /**
     * status holds the street line, also returned by getDireccion and getStreet.
     */
    public String getAddress() {
        return status;
    }

    public String getAddressDetail() {
        return fileName;
    }

    public String getAddressExtra() {
        return fileName;
    }

    public int getAddressId() {
        return level;
    }

    public String getAnexoDireccion() {
        return fileName;
    }

    public String getAnnex() {
        return fileName;
    }

    public int getAutonum() {
        return id;
    }

    public String getBancoIban() {
        return notesB;
    }

    public String getBancoNombre() {
        return notesA;
    }

    public String getBancoSwift() {
        return notesC;
    }

    /**
     * Returns the name field, which the short constructor leaves null.
     */
    public String getBloqueadoTexto() {
        return name;
    }

    public String getBrand() {
        return type;
    }

    /**
     * category is the tax number, also returned by getNif and getTaxId.
     */
    public String getCif() {
        return category;
    }

    public String getCity() {
        return subtype;
    }

    public int getClientCode() {
        return seq;
    }

    public int getClientId() {
        return id;
    }

    public String getClientName() {
        return label;
    }

    public int getClienteQuerylink() {
        return flags;
    }

    public int getCode() {
        return seq;
    }

    public int getCodigo() {
        return seq;
    }

    public String getCodigoPais() {
        return key;
    }

    public String getCodigoPostal() {
        return url;
    }

    public String getCodigoProvincia() {
        return path;
    }

    /**
     * hash backs all four contact-name getters: getContact, getContactName, getContactPerson and
     * getContacto.
     */
    public String getContact() {
        return hash;
    }

    public String getContactName() {
        return hash;
    }

    public String getContactPerson() {
        return hash;
    }

    public String getContacto() {
        return hash;
    }

    public String getCountryCode() {
        return key;
    }

    public String getCountryName() {
        return reference;
    }

    /**
     * Reads valueA, which setCredito and setValueA both write.
     */
    public double getCredito() {
        return valueA;
    }

    public int getCustomerCode() {
        return seq;
    }

    public float getDescuento1() {
        return rateA;
    }

    public float getDescuento2() {
        return rateB;
    }

    public int getDiaVisita() {
        return count3;
    }

    public int getDiaVisita2() {
        return count4;
    }

    public int getDiasIntervalo() {
        return count1;
    }

    public int getDiasIntervalo2() {
        return count2;
    }

    public String getDireccion() {
        return status;
    }

    public float getDiscount2Percent() {
        return rateB;
    }

    public float getDiscountPercent() {
        return rateA;
    }

    /**
     * valueB is set only by the full constructor and is 0 after the short one.
     */
    public double getDisponible() {
        return valueB;
    }

    public char getDocType() {
        return marker;
    }

    public int getDomicilio() {
        return level;
    }

    public int getDomicilioDefecto() {
        return level;
    }

    public int getDomicilioQlink() {
        return version;
    }

    public String getDriveFolderId() {
        return notesD;
    }

    public String getDriveId() {
        return notesD;
    }

    public float getDto1() {
        return rateA;
    }

    public float getDto2() {
        return rateB;
    }

    public float getDtoLinea() {
        return rateC;
    }

    public String getEmail() {
        return place;
    }

    public String getFax() {
        return source;
    }

    /**
     * The same millisecond value that getCreatedAtCalendar turns into a Calendar.
     */
    public long getFechaUltVisita() {
        return createdAt;
    }

    public long getFechaUltVisita2() {
        return updatedAt;
    }

    public int getFormaPago() {
        return scheduleId;
    }

    public int getFormaPagoId() {
        return scheduleId;
    }

    public int getFormatoDocDetlin() {
        return stateCode;
    }

    public String getImpuestoCode() {
        return exemptionKey;
    }

    public double getLatitud() {
        return valueC;
    }

    public double getLatitude() {
        return valueC;
    }

    /**
     * Returns enabled, the same flag as isEnabled and isBloqueado.
     */
    public boolean getLocked() {
        return enabled;
    }

    public double getLongitud() {
        return valueD;
    }

    public double getLongitude() {
        return valueD;
    }

    public String getMarca() {
        return type;
    }

    public String getMobile() {
        return extra;
    }

    public String getMobilePhone() {
        return extra;
    }

    /**
     * Returns dueTime, not updatedAt.
     */
    public long getModifiedAt() {
        return dueTime;
    }

    public String getMoneda() {
        return classCode;
    }

    public String getMonedaCode() {
        return classCode;
    }

    public String getNif() {
        return category;
    }

    public String getNombre() {
        return label;
    }

    public int getNumericCode() {
        return seq;
    }

    public int getOrdenVisita() {
        return count5;
    }

    public int getOrdenVisita2() {
        return count6;
    }

    public String getPais() {
        return reference;
    }

    public int getPaymentTermId() {
        return scheduleId;
    }

    public String getPhone() {
        return note;
    }

    public String getPhone1() {
        return note;
    }

    public String getPhone2() {
        return extra;
    }

    /**
     * date holds the phone prefix, also returned by getPrefijo.
     */
    public String getPhonePrefix() {
        return date;
    }

    public String getPoblacion() {
        return subtype;
    }

    public String getPopulation() {
        return subtype;
    }

    public String getPostalCode() {
        return url;
    }

    public String getPrefijo() {
        return date;
    }

    public String getProvince() {
        return group;
    }

    public String getProvinceCode() {
        return path;
    }

    public String getProvinceName() {
        return group;
    }

    public String getProvincia() {
        return group;
    }

    public int getRateId() {
        return profileId;
    }

    /**
     * position backs getRepresentante and priority backs getRepresentante2.
     */
    public int getRepresentante() {
        return position;
    }

    public int getRepresentante2() {
        return priority;
    }

    public String getRuta() {
        return routeKey;
    }

    public String getRutaCode() {
        return routeKey;
    }

    public String getStreet() {
        return status;
    }

    public String getStreet2() {
        return fileName;
    }

    public String getSwift() {
        return notesC;
    }

    public int getTarifa() {
        return profileId;
    }

    public int getTarifaId() {
        return profileId;
    }

    public int getTariff() {
        return profileId;
    }

    public String getTaxGroupId() {
        return exemptionKey;
    }

    public String getTaxId() {
        return category;
    }

    public String getTelefono1() {
        return note;
    }

    public String getTelefono2() {
        return extra;
    }

    public char getTipoDocumento() {
        return marker;
    }

    public String getTipoIva() {
        return exemptionKey;
    }

    public String getTown() {
        return subtype;
    }

    public String getTradeName() {
        return type;
    }

    public int getValorarDocumentos() {
        return mode;
    }

    public int getValorarPrecios() {
        return mode;
    }

    public boolean isBloqueado() {
        return enabled;
    }

    /**
     * Returns active, which the short constructor sets to false.
     */
    public boolean isDesfasado() {
        return active;
    }

    /**
     * Writes the same field as setValueA, but takes a double, so no float rounding is added.
     */
    public void setCredito(double valueA) {
        this.valueA = valueA;
    }

    public void setDriveId(String notesD) {
        this.notesD = notesD;
    }

    public void setDto1(float rateA) {
        this.rateA = rateA;
    }

    public void setDto2(float rateB) {
        this.rateB = rateB;
    }

    public void setDtoLinea(float rateC) {
        this.rateC = rateC;
    }

    public void setFormaPago(int scheduleId) {
        this.scheduleId = scheduleId;
    }

    public void setImpuesto(String exemptionKey) {
        this.exemptionKey = exemptionKey;
    }

    public void setIvaCode(String exemptionKey) {
        this.exemptionKey = exemptionKey;
    }

    /**
     * setLatitude and setValueC write the same field, as do setLongitude and setValueD.
     */
    public void setLatitude(double valueC) {
        this.valueC = valueC;
    }

    public void setLongitude(double valueD) {
        this.valueD = valueD;
    }

    public void setMoneda(String classCode) {
        this.classCode = classCode;
    }

    public void setRuta(String routeKey) {
        this.routeKey = routeKey;
    }

    public void setTarifa(int profileId) {
        this.profileId = profileId;
    }

    public void setValorarDocumentos(int mode) {
        this.mode = mode;
    }

    /**
     * Same lookup as getSchedule, through the same scheduleId.
     */
    public PaymentMethod getPaymentMethod(DatabaseFacade db) {
        return db.findSchedule(scheduleId);
    }
}
