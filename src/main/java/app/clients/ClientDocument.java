/*
 * Holds one client document record. Most mutable fields are reached through two accessor pairs,
 * one named after the field and one under an unrelated name such as getQuantity for clientAutonum.
 * Both pairs read and write the same storage, so a value set through either is seen by both.
 */
package app.clients;

/**
 * id and name are fixed at construction; every other field can change through a setter.
 */
public class ClientDocument {

    private int clientAutonum;
    private int clientQlink;
    private String path;
    private final int id;
    private long signDate;
    private String signatureName;
    private int formatId;
    private final String name;
    private int serverId;

    /**
     * serverId comes before clientAutonum and clientQlink, three adjacent ints, so swapped arguments still
     * compile.
     */
    public ClientDocument(int id, int serverId, int clientAutonum, int clientQlink, String name, String signatureName, long signDate, int formatId, String path) {
        this.id = id;
        this.clientAutonum = clientAutonum;
        this.clientQlink = clientQlink;
        this.serverId = serverId;
        this.formatId = formatId;
        this.name = name;
        this.signatureName = signatureName;
        this.signDate = signDate;
        this.path = path;
    }


    /**
     * Returns clientAutonum; setQuantity and setClientAutonum both write it.
     */
    public int getQuantity() {
        return clientAutonum;
    }

    /**
     * Returns clientQlink; setPieces and setClientQlink both write it.
     */
    public int getPieces() {
        return clientQlink;
    }

    public String getNotes() {
        return path;
    }

    /**
     * Returns signDate, the same value as getSignDate and getSignatureDate.
     */
    public long getTimestamp() {
        return signDate;
    }


    /**
     * Returns signatureName, the same value as getSignatureName and getSigner.
     */
    public String getDescription() {
        return signatureName;
    }

    /**
     * Returns formatId; setDiscount and setFormatId both write it.
     */
    public int getDiscount() {
        return formatId;
    }


    public int getId() {
        return this.id;
    }

    /**
     * Returns name, which has no setter, so it stays as constructed.
     */
    public String getCode() {
        return this.name;
    }

    /**
     * Returns serverId; setUnit is the only setter that writes it.
     */
    public int getUnit() {
        return this.serverId;
    }


    public void setQuantity(int clientAutonum) {
        this.clientAutonum = clientAutonum;
    }

    public void setPieces(int clientQlink) {
        this.clientQlink = clientQlink;
    }

    /**
     * Writes path.
     */
    public void setNotes(String path) {
        this.path = path;
    }

    public void setTimestamp(long signDate) {
        this.signDate = signDate;
    }

    public void setDescription(String signatureName) {
        this.signatureName = signatureName;
    }

    public void setDiscount(int formatId) {
        this.formatId = formatId;
    }

    public void setUnit(int serverId) {
        this.serverId = serverId;
    }

    public String getPath() {
        return path;
    }

    public int getClientAutonum() {
        return clientAutonum;
    }

    public int getClientQlink() {
        return clientQlink;
    }

    public String getName() {
        return name;
    }

    public int getFormatId() {
        return formatId;
    }

    public String getSignatureName() {
        return signatureName;
    }

    public String getSigner() {
        return signatureName;
    }

    public long getSignDate() {
        return signDate;
    }

    public long getSignatureDate() {
        return signDate;
    }

    public int getServerId() {
        return serverId;
    }

    public void setClientAutonum(int clientAutonum) {
        this.clientAutonum = clientAutonum;
    }

    public void setClientQlink(int clientQlink) {
        this.clientQlink = clientQlink;
    }

    public void setSignatureName(String signatureName) {
        this.signatureName = signatureName;
    }

    public void setSignDate(long signDate) {
        this.signDate = signDate;
    }

    public void setFormatId(int formatId) {
        this.formatId = formatId;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
