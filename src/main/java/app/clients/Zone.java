/*
 * Immutable pairing of an integer code with a label, both set once by the constructor.
 */
package app.clients;

public class Zone {

    private final int code;
    private final String label;

    public Zone(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return this.code;
    }

    public String getLabel() {
        return this.label;
    }
}
