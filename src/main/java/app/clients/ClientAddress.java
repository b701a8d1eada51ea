/*
 * Holds one customer address as a mutable record, filled either by the full constructor or, with
 * only the customer id, by the short one. Many getters are aliases that read the same field under
 * other names, and some setter pairs write the same field, so a change made through one name shows
 * through all its aliases. getCountry resolves the stored country code through a DatabaseFacade on
 * every call. getModifiedCalendar turns the stored millis into a Calendar.
 */
package app.clients;

import app.database.DatabaseFacade;

import java.util.Calendar;

/**
 * An address belonging to customerId. customerId and qlinkCode are fixed once built; only some of
 * the other fields have setters.
 */
public class ClientAddress {

    /**
     * Returned by both getCustomerId and getClientId.
     */
    private final int customerId;
    private final int qlinkCode;
    /**
     * The only id with setters: setAddressCode and setId both write it, and getAddressCode,
     * getAddressId, getCode and getId all read it.
     */
    private int addressCode;
    /**
     * Has no setter; isPrimary and isObsolete both return it.
     */
    private boolean primary;
    private String description;
    private String address;
    /**
     * Has no setter and is read through getAnnex, getAddressDetail, getAddressExtra, getAnexo and
     * getStreet2.
     */
    private String annex;
    private String postalCode;
    private String town;
    private String provinceCode;
    private String province;
    /**
     * getCountry looks up by this code alone, and setCountryCode on its own leaves countryName as
     * it was, so the two can end up describing different countries.
     */
    private String countryCode;
    /**
     * Written by setCountryName, setCountryDisplayName and setCountry; read by getCountryName and
     * getPais.
     */
    private String countryName;
    private String contactPrefix;
    private String phone1;
    private String phone2;
    private String fax;
    private String contactName;
    private double latitude;
    private double longitude;
    /**
     * Raw epoch milliseconds, returned unchanged by getModifiedMillis and getModifiedAt; only
     * getModifiedCalendar treats 0 as unset.
     */
    private long modifiedMillis;

    /**
     * addressCode and qlinkCode are adjacent ints, as latitude and longitude are adjacent doubles,
     * so swapped arguments still compile.
     */
    public ClientAddress(int customerId, int addressCode, int qlinkCode, boolean primary, String description, String address, String annex, String postalCode,
                    String town, String provinceCode, String province, String countryCode, String countryName, String contactPrefix,
                    String phone1, String phone2, String fax, String contactName, double latitude, double longitude, long modifiedMillis) {
        this.customerId = customerId;
        this.addressCode = addressCode;
        this.qlinkCode = qlinkCode;
        this.primary = primary;
        this.description = description;
        this.address = address;
        this.annex = annex;
        this.postalCode = postalCode;
        this.town = town;
        this.provinceCode = provinceCode;
        this.province = province;
        this.countryCode = countryCode;
        this.countryName = countryName;
        this.contactPrefix = contactPrefix;
        this.phone1 = phone1;
        this.phone2 = phone2;
        this.fax = fax;
        this.contactName = contactName;
        this.latitude = latitude;
        this.longitude = longitude;
        this.modifiedMillis = modifiedMillis;
    }

    /**
     * Only customerId is set. addressCode and qlinkCode are 0, strings null, coordinates 0.0 and
     * primary false. modifiedMillis is 0, so getModifiedCalendar returns null.
     */
    public ClientAddress(int customerId) {
        this.customerId = customerId;
        this.addressCode = 0;
        // qlinkCode is final, so every constructor must assign it or the class does not compile;
        // addressCode already defaults to 0.
        this.qlinkCode = 0;
    }

    @Override
    public String toString() {
        // Keys are Spanish labels that differ from the field names, and their order differs from
        // the constructor's; for example codPais comes before codPostal.
        return "Domicilio{" +
                "autonumCliente=" + customerId +
                ", codDomicilio=" + addressCode +
                ", codDomicilioQLink=" + qlinkCode +
                ", descripcion='" + description + '\'' +
                ", direccion='" + address + '\'' +
                ", anexoDir='" + annex + '\'' +
                ", codPais='" + countryCode + '\'' +
                ", codPostal='" + postalCode + '\'' +
                ", codProvincia='" + provinceCode + '\'' +
                ", poblacion='" + town + '\'' +
                ", provincia='" + province + '\'' +
                ", nomPais='" + countryName + '\'' +
                ", contPrefijo='" + contactPrefix + '\'' +
                ", contTelf1='" + phone1 + '\'' +
                ", contTelf2='" + phone2 + '\'' +
                ", contFax='" + fax + '\'' +
                ", contNombre='" + contactName + '\'' +
                ", latitud=" + latitude +
                ", longitud=" + longitude +
                ", fechaModificacionMillis=" + modifiedMillis +
                '}';
    }

    /**
     * No range check is made, so any double is stored as given.
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    /**
     * Writes the same field as setCountryName; setCountry uses this one.
     */
    public void setCountryDisplayName(String name) {
        this.countryName = name;
    }

    public void setCountryCode(String code) {
        this.countryCode = code;
    }

    /**
     * Sets code and name together. getCountry looks up by countryCode only, so changing the name
     * alone does not change the lookup. A null country throws NullPointerException.
     */
    public void setCountry(Country country) {
        this.setCountryCode(country.getCode());
        this.setCountryDisplayName(country.getName());
    }

    /**
     * getTown, getCity, getPoblacion and getPopulation all read the value written here.
     */
    public void setTown(String name) {
        this.town = name;
    }

    /**
     * Changes only the name; provinceCode has no setter and keeps its constructor value.
     */
    public void setProvince(String name) {
        this.province = name;
    }

    /**
     * Same write as setStreet; getAddress, getDireccion and getStreet all read it.
     */
    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * getPostalCode, getCodPostal and getZipCode all read the value written here.
     */
    public void setPostalCode(String zip) {
        this.postalCode = zip;
    }

    /**
     * Same write as setId; afterwards getAddressCode, getAddressId, getCode and getId all return
     * id.
     */
    public void setAddressCode(int id) {
        this.addressCode = id;
    }


    public int getCustomerId() {
        return customerId;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public int getAddressCode() {
        return addressCode;
    }


    public int getQlinkCode() {
        return qlinkCode;
    }

    public String getFax() {
        return fax;
    }

    public String getContactName() {
        return contactName;
    }

    public String getContactPrefix() {
        return contactPrefix;
    }

    public String getPhone1() {
        return phone1;
    }

    public String getPhone2() {
        return phone2;
    }

    public String getDescription() {
        return description;
    }

    public String getAddress() {
        return address;
    }

    public String getAnnex() {
        return annex;
    }

    /**
     * A modifiedMillis of 0 means unset and yields null; otherwise the Calendar uses the default
     * time zone.
     */
    public Calendar getModifiedCalendar() {
        Calendar calendar = null;
        // For example, modifiedMillis 1000 gives a Calendar one second after the epoch, while 0
        // gives null even though it is itself a valid instant.
        if (this.modifiedMillis != 0) {
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(this.modifiedMillis);
        }
        return calendar;
    }

    public long getModifiedMillis() {
        return modifiedMillis;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Runs a new lookup on every call with nothing cached, so a code changed by setCountryCode
     * takes effect on the next call; a null database throws NullPointerException.
     */
    public Country getCountry(DatabaseFacade database) {
        return database.findSetting(countryCode);
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getTown() {
        return town;
    }

    public String getProvinceCode() {
        return provinceCode;
    }

    public String getProvince() {
        return province;
    }

    public boolean isPrimary() {
        return primary;
    }

    /**
     * Same value as getCustomerId.
     */
    public int getClientId() {
        return customerId;
    }

    public String getAddressDetail() {
        return annex;
    }

    public String getAddressExtra() {
        return annex;
    }

    public String getAnexo() {
        return annex;
    }

    public String getStreet2() {
        return annex;
    }

    public int getAddressId() {
        return addressCode;
    }

    public int getCode() {
        return addressCode;
    }

    public int getId() {
        return addressCode;
    }

    public void setId(int addressCode) {
        this.addressCode = addressCode;
    }

    public String getCity() {
        return town;
    }

    public String getPoblacion() {
        return town;
    }

    public String getPopulation() {
        return town;
    }

    public String getCodPostal() {
        return postalCode;
    }

    public String getZipCode() {
        return postalCode;
    }

    /**
     * getContact and getContactPerson both return contactName, which has no setter.
     */
    public String getContact() {
        return contactName;
    }

    public String getContactPerson() {
        return contactName;
    }

    public String getDireccion() {
        return address;
    }

    public String getStreet() {
        return address;
    }

    public void setStreet(String address) {
        this.address = address;
    }

    /**
     * getName and getNombre return description, which has no setter.
     */
    public String getName() {
        return description;
    }

    public String getNombre() {
        return description;
    }

    /**
     * Same value as getCountryName.
     */
    public String getPais() {
        return countryName;
    }

    /**
     * getPhone returns phone1 and getMobilePhone returns phone2, the same values as getPhone1 and
     * getPhone2.
     */
    public String getPhone() {
        return phone1;
    }

    public String getMobilePhone() {
        return phone2;
    }

    public String getPhonePrefix() {
        return contactPrefix;
    }

    public long getModifiedAt() {
        return modifiedMillis;
    }

    public String getProvinceName() {
        return province;
    }

    public String getProvincia() {
        return province;
    }

    /**
     * Returns the same flag as isPrimary, so the two are always equal.
     */
    public boolean isObsolete() {
        return primary;
    }
}
