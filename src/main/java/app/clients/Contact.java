package app.clients;

/**
 * id, groupId and rank are fixed at construction; setters can change the string fields.
 */
public class Contact {

    private String type;
    private String description;
    private String code;
    private final int id;
    private final int groupId;
    private final int rank;
    private String extra1;
    private String extra2;

    public Contact(int id, int groupId, int rank, String code, String description, String type, String extra1, String extra2) {
        this.id = id;
        this.groupId = groupId;
        this.rank = rank;
        this.type = code;
        this.description = description;
        this.code = type;
        this.extra1 = extra1;
        this.extra2 = extra2;
    }

    public int getId() {
        return this.id;
    }

    /**
     * Client.getWarehouses filters entries on this value, so it must be non-null for every
     * entry listed there.
     */
    public String getType() {
        return this.type;
    }

    public String getCode() {
        return this.code;
    }

    public String getDescription() {
        return this.description;
    }

    public int getGroupId() {
        return this.groupId;
    }

    public int getRank() {
        return this.rank;
    }

    public String getExtra1() {
        return this.extra1;
    }

    public String getExtra2() {
        return this.extra2;
    }

    /**
     * Writes type; the parameter name id does not refer to the id field.
     */
    public void setType(String id) {
        this.type = id;
    }

    public void setCode(String description) {
        this.code = description;
    }

    public void setDescription(String registro1) {
        this.description = registro1;
    }

    public void setExtra1(String registro2) {
        this.extra1 = registro2;
    }

    public void setExtra2(String registro3) {
        this.extra2 = registro3;
    }

    public int getAutonum() {
        return id;
    }

    public String getEmail() {
        return code;
    }

    public String getName() {
        return description;
    }

    public int getNumber() {
        return groupId;
    }

    public String getPhone1() {
        return extra1;
    }

    public String getPhone2() {
        return extra2;
    }

    public String getPosition() {
        return type;
    }

    public int getQlinkNumber() {
        return rank;
    }

    public void setEmail(String code) {
        this.code = code;
    }

    public void setName(String description) {
        this.description = description;
    }

    public void setPhone1(String extra1) {
        this.extra1 = extra1;
    }

    public void setPhone2(String extra2) {
        this.extra2 = extra2;
    }
}
