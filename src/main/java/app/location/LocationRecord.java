/*
 * Holds one location reading for a tracker: position, speed, accuracy, battery level, status,
 * source provider, device name, and an optional address and note. Three constructors fill
 * progressively more fields, and fields not passed keep Java defaults (0, 0.0, null). The
 * timestamp is stored as epoch milliseconds and is only turned into a Calendar when read, with
 * zero meaning no time.
 */
package app.location;

import java.util.Calendar;

public class LocationRecord {
    private int trackerId;
    private int speed;
    private int accuracy;
    private int batteryLevel;
    private int status;
    private double latitude;
    private double longitude;
    private String note;
    private String deviceName;
    private String provider;
    private String address;
    private long timestamp;


    /**
     * Leaves timestamp at 0, so getTimestamp returns null until setTimestamp is called;
     * coordinates stay 0.0 and the strings stay null.
     */
    public LocationRecord(int trackerId, int accuracy, int speed, int batteryLevel, int status) {
        this.trackerId = trackerId;
        this.speed = speed;
        this.accuracy = accuracy;
        this.batteryLevel = batteryLevel;
        this.status = status;
    }

    /**
     * Argument order puts accuracy before speed, unlike the field order; both are int, so swapping
     * them at a call site still compiles.
     */
    public LocationRecord(int trackerId, int accuracy, int speed, int batteryLevel, int status, long timestamp, double latitude, double longitude, String provider, String deviceName) {
        this.trackerId = trackerId;
        this.speed = speed;
        this.accuracy = accuracy;
        this.batteryLevel = batteryLevel;
        this.status = status;
        this.timestamp = timestamp;
        this.latitude = latitude;
        this.longitude = longitude;
        this.provider = provider;
        this.deviceName = deviceName;
    }

    /**
     * Delegates the ten shared fields to the constructor above, then sets the two optional
     * strings.
     */
    public LocationRecord(int trackerId, int accuracy, int speed, int batteryLevel, int status, long timestamp, double latitude, double longitude, String provider, String deviceName, String address, String note) {
        this(trackerId, accuracy, speed, batteryLevel, status, timestamp, latitude, longitude, provider, deviceName);
        this.address = address;
        this.note = note;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    public int getTrackerId() {
        return trackerId;
    }

    public int getStatus() {
        return status;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getAccuracy() {
        return accuracy;
    }


    /**
     * Builds a new Calendar in the default time zone on each call, so callers can change it
     * without touching the record; a stored value of 0 counts as unset, e.g. after setTimestamp(0)
     * this returns null.
     */
    public Calendar getTimestamp() {
        Calendar cal = null;
        if (timestamp != 0) {
            cal = Calendar.getInstance();
            cal.setTimeInMillis(timestamp);
        }
        return cal;
    }

    /**
     * Expects epoch milliseconds, the unit Calendar.setTimeInMillis uses in getTimestamp.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }


    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
