package app.document.model;

/**
 * A document series (SERIES row).
 */
public class Serie {

    private int code;
    private String description;
    private int from;
    private int to;
    private int interval;

    public Serie(int code, String description, int from, int to, int interval) {
        this.code = code;
        this.description = description;
        this.from = from;
        this.to = to;
        this.interval = interval;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public int getFrom() {
        return from;
    }

    public int getTo() {
        return to;
    }

    public int getInterval() {
        return interval;
    }
}
