package app.clients;

/**
 * id and code are fixed at construction; every other field can change through a setter.
 */
public class ClientDocument {

    private int quantity;
    private int pieces;
    private String notes;
    private final int id;
    private long timestamp;
    private String description;
    private int discount;
    private final String code;
    private int unit;

    /**
     * unit comes before quantity and pieces, three adjacent ints, so swapped arguments still
     * compile.
     */
    public ClientDocument(int id, int unit, int quantity, int pieces, String code, String description, long timestamp, int discount, String notes) {
        this.id = id;
        this.quantity = quantity;
        this.pieces = pieces;
        this.unit = unit;
        this.discount = discount;
        this.code = code;
        this.description = description;
        this.timestamp = timestamp;
        this.notes = notes;
    }


    public int getQuantity() {
        return quantity;
    }

    public int getPieces() {
        return pieces;
    }

    public String getNotes() {
        return notes;
    }

    public long getTimestamp() {
        return timestamp;
    }


    public String getDescription() {
        return description;
    }

    public int getDiscount() {
        return discount;
    }


    public int getId() {
        return this.id;
    }

    public String getCode() {
        return this.code;
    }

    public int getUnit() {
        return this.unit;
    }


    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setPieces(int pieces) {
        this.pieces = pieces;
    }

    /**
     * Writes notes, not description, despite the parameter name.
     */
    public void setNotes(String description) {
        this.notes = description;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDiscount(int discount) {
        this.discount = discount;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public String getPath() {
        return notes;
    }

    public int getClientAutonum() {
        return quantity;
    }

    public int getClientQlink() {
        return pieces;
    }

    public String getName() {
        return code;
    }

    public int getFormatId() {
        return discount;
    }

    public String getSignatureName() {
        return description;
    }

    public String getSigner() {
        return description;
    }

    public long getSignDate() {
        return timestamp;
    }

    public long getSignatureDate() {
        return timestamp;
    }

    public int getServerId() {
        return unit;
    }

    public void setClientAutonum(int clientAutonum) {
        this.quantity = clientAutonum;
    }

    public void setClientQlink(int clientQlink) {
        this.pieces = clientQlink;
    }

    public void setSignatureName(String signatureName) {
        this.description = signatureName;
    }

    public void setSignDate(long signDate) {
        this.timestamp = signDate;
    }

    public void setFormatId(int formatId) {
        this.discount = formatId;
    }

    public void setPath(String path) {
        this.notes = path;
    }
}
