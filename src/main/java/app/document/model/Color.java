/*
 * Holds one colour row as values fixed by the constructor. Nothing here converts ts to a date.
 */
package app.document.model;

/**
 * A colour (COLORES row), as ColorDao reads it.
 */
public class Color {

    private String code;
    private String description;
    private String englishDescription;
    private float capacity;
    private long ts;

    /**
     * Two String descriptions come in a row, so swapping description and englishDescription still
     * compiles.
     */
    public Color(String code, String description, String englishDescription, float capacity, long ts) {
        this.code = code;
        this.description = description;
        this.englishDescription = englishDescription;
        this.capacity = capacity;
        this.ts = ts;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getEnglishDescription() {
        return englishDescription;
    }

    public float getCapacity() {
        return capacity;
    }

    public long getTs() {
        return ts;
    }

    /**
     * Aliases: getDescriptionEnglish returns englishDescription, getTimestamp returns ts and
     * getName returns description.
     */
    public String getDescriptionEnglish() {
        return englishDescription;
    }

    public long getTimestamp() {
        return ts;
    }

    public String getName() {
        return description;
    }
}
