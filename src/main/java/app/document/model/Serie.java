/*
 * Holds a series' code and description plus a from, to and interval triple, all fixed at
 * construction and only read afterwards.
 */
package app.document.model;

/**
 * A document series (SERIES row).
 */
public class Serie {

    private int code;
    private String description;
    private float from;
    private float to;
    private float interval;

    /**
     * from, to and interval are consecutive float parameters, so swapping two of them still
     * compiles.
     */
    public Serie(int code, String description, float from, float to, float interval) {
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

    public float getFrom() {
        return from;
    }

    public float getTo() {
        return to;
    }

    public float getInterval() {
        return interval;
    }
}
