package app.http;

/**
 * One form field of a request: a name and a value that is sent as String.valueOf(value).
 */
public class RequestParam {
    private final String name;
    private String value;

    public RequestParam(String name, Object value) {
        this.name = name;
        this.value = String.valueOf(value);
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = String.valueOf(value);
    }
}
