/*
 * Holds one line of a series: its code, line number and description, set only by the constructor
 * and read through getters, with no setters to change them.
 */
package app.document.model;

/**
 * A line of a document series (SERIES_LINEAS row).
 */
public class SerialLine {

    private int code;
    private int lineNumber;
    private String description;

    public SerialLine(int code, int lineNumber, String description) {
        this.code = code;
        this.lineNumber = lineNumber;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public String getDescription() {
        return description;
    }
}
