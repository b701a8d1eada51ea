/*
 * One payment-collection entry of a document: its key, the row and column of its pending charge,
 * an offset, a ratio, a symbol character and a required flag. registerPayments builds a completed
 * collection from it and marks it collected by key, row and column. resolveCell, resolveStyle and
 * resolveSource fetch the pending charge, the collection type and the owning document.
 */
package app.document;

import app.database.DatabaseFacade;
import app.printer2.CollectionType;
import app.printer2.PendingCollection;

public class ReportField {
    private long offset;
    private double ratio;
    private char hexCharacter;
    private int level;
    private int index;
    private int sourceIndex;
    private int stationStudent;
    private int stationTeacher;
    private char kind;
    private boolean required;

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public void setHexCharacter(char hexCharacter) {
        this.hexCharacter = hexCharacter;
    }

    public void setRatio(double ratio) {
        this.ratio = ratio;
    }


    /**
     * ex is stored as index, level (the document's channel) as level and source (its number) as
     * sourceIndex, which getSpan returns: year, channel, type and number, as PaymentCollectionDao
     * maps them.
     */
    public ReportField(int ex, int level, char kind, int source, int stationStudent, int stationTeacher, double ratio, char hexCharacter, long offset, boolean required) {
        this.index = ex;
        this.sourceIndex = source;
        this.kind = kind;
        this.level = level;
        this.stationStudent = stationStudent;
        this.stationTeacher = stationTeacher;
        this.ratio = ratio;
        this.hexCharacter = hexCharacter;
        this.offset = offset;
        this.required = required;
    }

    /**
     * The pending charge is found by row, then column.
     */
    public PendingCollection resolveCell(DatabaseFacade attachmentStore) {
        return attachmentStore.findPendingCharge(this.stationStudent, this.stationTeacher);
    }

    /**
     * getColumn and getRow return stationTeacher and stationStudent; markCollected receives the
     * row before the column.
     */
    public int getColumn() {
        return stationTeacher;
    }

    public int getRow() {
        return stationStudent;
    }

    public long getOffset() {
        return offset;
    }

    public double getRatio() {
        return ratio;
    }

    public char getSymbol() {
        return hexCharacter;
    }

    /**
     * A null store gives null without a lookup; the symbol character is the code searched.
     */
    public CollectionType resolveStyle(DatabaseFacade attachmentStore) {
        if (attachmentStore != null) {
            return attachmentStore.findCode(this.hexCharacter);
        }
        return null;
    }

    public int getLevel() {
        return level;
    }

    public int getIndex() {
        return index;
    }

    public int getSpan() {
        return sourceIndex;
    }

    public char getKind() {
        return kind;
    }

    public Document resolveSource(DatabaseFacade attachmentStore) {
        // getFor takes year, number, channel and type, in that order. A null store throws.
        return attachmentStore.getFor(index, sourceIndex, level, kind);
    }

    public boolean isRequired() {
        return required;
    }
}
