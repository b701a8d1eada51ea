/*
 * Holds one cargo header identified by year, number, type and sequence, together with its
 * warehouses, times, totals and status flags. findRecord, findRecords and computeTotal send
 * exactly those four key fields to DatabaseFacade, so calling setSequence changes which rows later
 * lookups reach. Times are kept as epoch milliseconds, with 0 meaning unset, and are turned into
 * Calendar objects on demand. saveToDatabase opens LocalDatabase itself, inserts a CargoLine built
 * from the key, and closes the store again.
 */
package app.cargo;

import android.content.Context;

import app.database.LocalDatabase;
import app.database.DatabaseFacade;
import app.document.model.Warehouse;
import app.util.LocaleUtils;

import es.brasalor.mobile.R;

import java.util.Calendar;
import java.util.List;

public class CargoRecord {
    private int year;
    private int number;
    private char type;
    private int sequence;
    private char subtype;
    private String description;
    
    private int count;
    private int quantity;
    private double weight;   
    private float load;
    
    /**
     * Epoch milliseconds, where 0 stands for no time; getStartDate and getEndDate return null for
     * it.
     */
    private long startTimeMillis;
    private long endTimeMillis;    
    
    private int origin;
    private int destination;
    private int lane;
    private int platform;
    
    private float tareWeight;
    private boolean validated;
    private boolean active;
    private int state;
    
    /**
     * Exposed through getSequenceCount rather than a getter of its own name.
     */
    private int position;
    /**
     * Set only through the full constructor or setHours; the shorter constructors leave both hours
     * at 0.
     */
    private int startHour;
    private int endHour;
    

    /**
     * Same as the full constructor with startHour and endHour both 0.
     */
    public CargoRecord(int year, int number, char type, int sequence, char subtype, 
                       int count, long startTime, long endTime, int state, 
                       int origin, int destination, 
                       double weight, int quantity, float load, float tareWeight, 
                       String description, int lane, boolean active, boolean validated, 
                       int platform, int position) {
        this(year, number, type, sequence, subtype, count, startTime, endTime, state, 
                origin, destination, weight, quantity, load, tareWeight, description, 
                lane, active, validated, platform, position, 0, 0);
    }
    
    public CargoRecord(int year, int number, char type, int sequence, char subtype, 
                       int count, long startTime, long endTime, int state, 
                       int origin, int destination, 
                       double weight, int quantity, float load, float tareWeight, 
                       String description, int lane, boolean active, boolean validated, 
                       int platform, int position, int startHour, int endHour) {
        this.year = year;
        this.number = number;
        this.type = type;
        this.sequence = sequence;
        this.subtype = subtype;
        this.count = count;
        this.startTimeMillis = startTime;
        this.endTimeMillis = endTime;
        this.state = state;
        this.origin = origin;
        this.destination = destination;
        this.weight = weight;
        this.quantity = quantity;
        this.load = load;
        this.tareWeight = tareWeight;
        this.description = description;
        this.lane = lane;
        this.active = active;
        this.validated = validated;
        this.platform = platform;
        this.position = position;
        this.startHour = startHour;
        this.endHour = endHour;
    }
    
    /**
     * Builds a bare record from the key alone, with subtype 'M', every number and time 0,
     * description null and both flags false, so getStartDate and getEndDate return null.
     */
    public CargoRecord(int year, int number, char type, int sequence) {
        this(year, number, type, sequence, 'M', 
                0, 0, 0, 0, 
                0, 0, 0, 0, 0, 0, 
                null, 0, false, false, 
                0, 0, 0, 0);    
    }
    
    public int getStartHour() {
        return startHour;
    }

    public int getEndHour() {
        return endHour;
    }

    /**
     * Passes the four key fields and the caller's flags straight to findLoadLine; no other field
     * is sent.
     */
    public CargoLine findRecord(DatabaseFacade attachments, int flags) {
        return attachments.findLoadLine(year, number, type, sequence, flags);
    }
    
    public List<CargoLine> findRecords(DatabaseFacade attachments, boolean scoreOnly) {
        return attachments.listTemporaryLoadLines(year, number, type, sequence, scoreOnly);
    }
    
    public float getTareWeight() {
        return tareWeight;
    }

    public int getPlatform() {
        return platform;
    }

    /**
     * Calendar.getInstance uses the default time zone and locale, so the returned calendar's
     * fields depend on device settings while the instant does not.
     */
    public Calendar getEndDate() {
        Calendar calendar = endTimeMillis != 0 ? Calendar.getInstance() : null;
        if(calendar != null) {
            calendar.setTimeInMillis(endTimeMillis);
        }
        return calendar;
    }

    public Calendar getStartDate() {
        Calendar calendar = startTimeMillis != 0 ? Calendar.getInstance() : null;
        if(calendar != null) {
            calendar.setTimeInMillis(startTimeMillis);
        }
        return calendar;
    }

    public void setStartTimeMillis(long startTimeMillis) {
        this.startTimeMillis = startTimeMillis;
    }

    public void setEndTimeMillis(long endTimeMillis) {
        this.endTimeMillis = endTimeMillis;
    }

    public long getEndTimeMillis() {
        return endTimeMillis;
    }

    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    public double getWeight() {
        return weight;
    }
    
    public int getQuantity() {
        return quantity;
    }
    
    public int getLane() {
        return lane;
    }
    
    /**
     * Asks the store on each call; the count field is neither read nor updated here.
     */
    public int computeTotal(DatabaseFacade attachments) {
        return attachments.countLoadLines(year, number, type, sequence);
    }
    
    /**
     * Example: type 'T', year 1234, number 7 and sequence 42 give "T" + "34" + "07" + "00042" =
     * "T340700042". A number above 99 takes more digits, because %02d sets only a minimum width.
     */
    public String getCode() {
        String code;
        try {
            // char + String concatenates here because the right-hand operand is a String.
            code = 
                getType() + Integer.toString(getYear()).substring(2, 4)
                    + String.format(LocaleUtils.getLocale(), "%02d", 
                        getNumber()) + String.format(LocaleUtils.getLocale(), "%05d", 
                    getSequence());
        }catch (Exception e) {
            // A year with fewer than four digits makes substring throw, which lands here and
            // yields an empty code.
            e.printStackTrace();
            code = "";
        }
        
        return code;
    }
    
    public int getDestination() {
        return destination;
    }

    /**
     * Resolves the stored destination id on every call; the Warehouse is not cached.
     */
    public Warehouse resolveDestination(DatabaseFacade attachments) {
        return attachments.getInfo(destination);
    }
    
    public int getOrigin() {
        return origin;
    }

    public Warehouse resolveOrigin(DatabaseFacade attachments) {
        return attachments.getInfo(origin);
    }

    public char getType() {
        return type;
    }
    
    public int getYear() {
        return year;
    }
    
    public float getLoad() {
        return load;
    }

    public void setDestination(int destination) {
        this.destination = destination;
    }

    public void setOrigin(int origin) {
        this.origin = origin;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
    
    public int getNumber() {
        return number;
    }

    public int getState() {
        return state;
    }

    public boolean isValidated() {
        return validated;
    }

    public boolean isActive() {
        return active;
    }

    public void setLane(int lane) {
        this.lane = lane;
    }

    public String getDescription() {
        return description;
    }

    public void setHours(int startHour, int endHour) {
        this.startHour = startHour;
        this.endHour = endHour;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int getSequence() {
        return sequence;
    }
    
    /**
     * Returns the position field; nothing is counted from sequence.
     */
    public int getSequenceCount() {
        return position;
    }

    public char getSubtype() {
        return subtype;
    }

    /**
     * 'C', 'D' and 'T' each map to their own string resource. Any other type returns null, so
     * callers that show the label must allow for null.
     */
    public String getLoadTypeLabel(Context context) {
        String res = null;
        switch (getType()) {
            case 'C': {
                res = context.getString(R.string.valor_carga_carga);
                break;
            }
            case 'D': {
                res = context.getString(R.string.valor_carga_descarga);
                break;
            }
            case 'T': {
                res = context.getString(R.string.valor_carga_traspaso);
                break;
            }
        }
        return res;
    }
    
    /**
     * Builds a CargoLine with result 0 from the key fields, then stores the insertLoadLine value as
     * its result. Any Exception yields null. The store is closed in both cases.
     */
    public CargoLine saveToDatabase(Context context, boolean timeFilter) {
        LocalDatabase attachments = LocalDatabase.getInstance(context);
        CargoLine record = new CargoLine(year, number, type, sequence, 0);

        // The store is opened only after the line is built, so an exception from the constructor
        // happens before open is reached.
        attachments.open();
        try {
            record.setResult(attachments.insertLoadLine(record, timeFilter));
        }catch (Exception e) {
            e.printStackTrace();
            record = null;
        }
        
        attachments.close();
        return record;
    }
}
