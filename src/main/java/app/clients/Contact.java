/*
 * Holds one contact person. Its fields are reachable under two names: a field-named accessor and a
 * generic one, such as getCode for email, getDescription for name, getExtra1 and getExtra2 for the
 * phones, getGroupId and getRank for the two numbers, and getAutonum beside getId. Both names read
 * and write the same field, so an edit through either is seen by both.
 */
package app.clients;

/**
 * id, number and qlinkNumber are fixed at construction; setters can change the string fields.
 */
public class Contact {

    private String position;
    private String name;
    private String email;
    private final int id;
    private final int number;
    private final int qlinkNumber;
    private String phone1;
    private String phone2;

    public Contact(int id, int number, int qlinkNumber, String position, String name, String email, String phone1, String phone2) {
        this.id = id;
        this.number = number;
        this.qlinkNumber = qlinkNumber;
        this.position = position;
        this.name = name;
        this.email = email;
        this.phone1 = phone1;
        this.phone2 = phone2;
    }

    public int getId() {
        return this.id;
    }

    /**
     * Client.getWarehouseContacts filters entries on this value, so it must be non-null for every
     * entry listed there.
     */
    public String getType() {
        return this.position;
    }

    /**
     * Returns email; setCode and setEmail both write it.
     */
    public String getCode() {
        return this.email;
    }

    public String getDescription() {
        return this.name;
    }

    /**
     * Returns number, the same value as getNumber.
     */
    public int getGroupId() {
        return this.number;
    }

    /**
     * Returns qlinkNumber, the same value as getQlinkNumber.
     */
    public int getRank() {
        return this.qlinkNumber;
    }

    /**
     * Returns phone1; setExtra1 and setPhone1 both write it.
     */
    public String getExtra1() {
        return this.phone1;
    }

    public String getExtra2() {
        return this.phone2;
    }

    /**
     * Writes position.
     */
    public void setType(String position) {
        this.position = position;
    }

    public void setCode(String email) {
        this.email = email;
    }

    public void setDescription(String name) {
        this.name = name;
    }

    public void setExtra1(String phone1) {
        this.phone1 = phone1;
    }

    public void setExtra2(String phone2) {
        this.phone2 = phone2;
    }

    public int getAutonum() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public int getNumber() {
        return number;
    }

    public String getPhone1() {
        return phone1;
    }

    public String getPhone2() {
        return phone2;
    }

    /**
     * Returns position; setType is the only setter that writes it.
     */
    public String getPosition() {
        return position;
    }

    public int getQlinkNumber() {
        return qlinkNumber;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone1(String phone1) {
        this.phone1 = phone1;
    }

    public void setPhone2(String phone2) {
        this.phone2 = phone2;
    }
}
