/*
 * Models a cargo line on top of ArticleLine. The fields number, sequence, type, origin and result
 * are the key it passes to DatabaseFacade for its lookups, and its list of CargoLineSize items
 * travels with it when parcelled. Parcelling writes the ArticleLine part first, then the key
 * fields, notes2 and the items, and CREATOR rebuilds the line through the Parcel constructor,
 * which reads them back in that same order. updateTotals recomputes the inherited amounts from the
 * current inherited values, so it reflects them only when called after they change.
 */
package app.cargo;

import android.os.Parcel;
import android.os.Parcelable;

import app.database.DatabaseFacade;
import app.document.model.ArticleLine;
import app.document.model.SizeVariant;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * ArticleLine whose alias is always "CAR"; both public constructors set it after their own fields.
 */
public class CargoLine extends ArticleLine {
    private int number;
    private int sequence;
    private int origin;
    
    private char type;
    private int result;

    /**
     * Null and empty are kept apart across a parcel: null is written as count -1 and an empty list
     * as 0.
     */
    private List<CargoLineSize> items;
    private String notes2;  
    // Line dates: CARGAS_LINEAS has no column for them, so they live only while the line is edited.
    private String deliveryDate;
    private Calendar serviceDate;

    /**
     * Leaves the ArticleLine part at its no-argument defaults and items null.
     * CargoRecord.saveToDatabase uses it to build a line from key fields alone.
     */
    public CargoLine(int number, int sequence, char type, int origin, int result) {
        this.number = number;
        this.sequence = sequence;
        this.type = type;
        this.origin = origin;
        this.result = result;
        super.setAlias("CAR");
    }

    /**
     * Returns true at the first entry whose score is above zero. It returns false for an empty
     * list or when every score is zero or negative, and a null list throws NullPointerException.
     * Example: scores 0, -1.5, 2 give true at the third entry.
     */
    public static boolean hasPositiveValue(List<SizeVariant> entries) {
        boolean found = false;
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getScore() > 0.0F) {
                found = true;
                break;
            }
        }
        return found;
    }
    
    /**
     * Queries by the four key fields plus the inherited summary value and passes scoreOnly
     * through; result is not part of this lookup.
     */
    public List<CargoLine> findLoads(DatabaseFacade attachments, boolean scoreOnly) {
        return attachments.listKeys(number, sequence, type, origin, getSummary(), scoreOnly);
    }

    public String getNotes2() {
        return notes2;
    }

    public int getNumber() {
        return number;
    }

    /**
     * Unlike findLoads and toRecord, this lookup adds result to the four key fields.
     */
    public List<CargoLineSize> findItems(DatabaseFacade attachments) {
        return attachments.listLoadLines(number, sequence, type, origin, result);
    }
    
    /**
     * Looks up the owning record by number, sequence, type and origin only.
     */
    public CargoRecord toRecord(DatabaseFacade attachments) {
        return attachments.findWithFlags(number, sequence, type, origin);
    }

    public List<CargoLineSize> getItems() {
        return items;
    }

    public void setItems(List<CargoLineSize> items) {
        this.items = items;
    }

    public char getType() {
        return type;
    }

    public int getOrigin() {
        return origin;
    }

    public int getResult() {
        return result;
    }

    public int getSequence() {
        return sequence;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public void setNotes2(String notes2) {
        this.notes2 = notes2;
    }

    public String getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(String deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public void setServiceDate(Calendar serviceDate) {
        this.serviceDate = serviceDate;
    }

    /**
     * As Document.computeTotals without scales: the discount percentage gives the discount per
     * unit, and the total is the quantity times the discounted price.
     */
    public void updateTotals() {
        // Example: average 20 and written 10 give a discount of 2 per unit, and with a third term
        // of 5 the weight becomes 5 * 18 = 90. The cast makes the product a double before it is
        // stored.
        float discount = getAverage() * getWritten() / 100;
        setPractical(discount);
        setWeight((double) getThirdTerm() * (getAverage() - discount));
    }
    
    /**
     * Must read fields in exactly the order writeToParcel writes them, after super(in) has
     * consumed the ArticleLine part, so any change on one side needs the same change on the other.
     */
    private void readFromParcel(Parcel in) {
        number = in.readInt();
        sequence = in.readInt();
        // The type char travels as a one-character string, and charAt(0) restores it.
        type = in.readString().charAt(0);
        origin = in.readInt();
        result = in.readInt();
        notes2 = in.readString();
        int count = in.readInt();
        // A count of -1 restores null and a count of 0 gives an empty list.
        items = count < 0 ? null : new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Java evaluates these arguments left to right, so the twelve reads follow the write
            // order: year, channel, type, number, line, level, label, min, max, threshold, mean
            // and deviation.
            items.add(new CargoLineSize(in.readInt(), in.readInt(), in.readString().charAt(0), in.readInt(), in.readInt(),
                    in.readInt(), in.readString(), in.readFloat(), in.readFloat(), in.readDouble(), in.readDouble(), in.readDouble()));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writing the superclass part first matches the Parcel constructor, which calls super(in)
        // before readFromParcel.
        super.writeToParcel(dest, flags);
        dest.writeInt(number);
        dest.writeInt(sequence);
        dest.writeString("" + type);
        dest.writeInt(origin);
        dest.writeInt(result);
        dest.writeString(notes2);
        // The size details go last, -1 standing for none, so a restored line keeps unsaved sizes.
        dest.writeInt(items == null ? -1 : items.size());
        if (items != null) {
            for (CargoLineSize item : items) {
                dest.writeInt(item.getYear());
                dest.writeInt(item.getChannel());
                dest.writeString("" + item.getType());
                dest.writeInt(item.getNumber());
                dest.writeInt(item.getLine());
                dest.writeInt(item.getLevel());
                dest.writeString(item.getLabel());
                dest.writeFloat(item.getMinValue());
                dest.writeFloat(item.getMaxValue());
                dest.writeDouble(item.getThreshold());
                dest.writeDouble(item.getMean());
                dest.writeDouble(item.getDeviation());
            }
        }
    }

    /**
     * Android rebuilds parcelled CargoLine objects through this static field. Both methods
     * delegate, one to the Parcel constructor and one to a plain array allocation.
     */
    public static final Parcelable.Creator<CargoLine> CREATOR =
            new Parcelable.Creator<CargoLine>() {
                public CargoLine createFromParcel(Parcel in) {
                    return new CargoLine(in);
                }

                public CargoLine[] newArray(int size) {
                    return new CargoLine[size];
                }
            };

    protected CargoLine(Parcel in){
        super(in);
        readFromParcel(in);        
    }

    /**
     * Passes every ArticleLine argument through unchanged and in order, then sets the cargo key
     * fields; items stay null.
     */
    public CargoLine(int number, int sequence, char type, int origin, int result,
                   String subject, int summary1, char summary2, String circumstance1, 
                   String circumstance2, long time, String score, 
                   String signature, int type2, float summary3, float point1, 
                   float score1, float score2, char loc1, float point2, 
                   float loc2, double approved, String notes, char loc3, 
                   char location3, String summary4, boolean locationFlag) {
        super(subject, summary1, summary2, circumstance1, 
                circumstance2, time, score, signature, type2, 
                summary3, point1, score1, score2, loc1, point2, 
                loc2, approved, notes, loc3, location3, 
                summary4, locationFlag);
        
        this.number = number;
        this.sequence = sequence;
        this.type = type;
        this.origin = origin;
        this.result = result;
        super.setAlias("CAR");
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special-content flags are reported.
        return 0;
    }

    /**
     * Returns the sequence field, so getChannel and getSequence always agree.
     */
    public int getChannel() {
        return sequence;
    }
}
