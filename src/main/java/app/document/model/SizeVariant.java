/*
 * Carries one size row, fixed by the constructor with no setters, and exposes each field through
 * its own getter plus alias getters that return the same fields under other names.
 */
package app.document.model;

/**
 * A size of an article and colour (TALLASART row), as SizeDao reads it.
 */
public class SizeVariant {

    /**
     * getArticleId returns this field; getId does not.
     */
    private int autonum;
    private String color;
    /**
     * getSize, getId and getSizeId return this field, and getSizeCode turns it into decimal text,
     * so 38 becomes "38".
     */
    private int size;
    private String description;
    private String detail;
    private float weight;
    private float length;
    private float width;
    private float height;
    private float volume;
    /**
     * getScore and getUnidadesCaja also return this field.
     */
    private float unitsPerBox;
    private long modified;
    private String barcode;

    /**
     * Six float parameters run from weight to unitsPerBox, so swapping two of them still compiles.
     */
    public SizeVariant(int autonum, String color, int size, String description, String detail, float weight, float length, float width, float height, float volume, float unitsPerBox, long modified, String barcode) {
        this.autonum = autonum;
        this.color = color;
        this.size = size;
        this.description = description;
        this.detail = detail;
        this.weight = weight;
        this.length = length;
        this.width = width;
        this.height = height;
        this.volume = volume;
        this.unitsPerBox = unitsPerBox;
        this.modified = modified;
        this.barcode = barcode;
    }

    public int getAutonum() {
        return autonum;
    }

    public String getColor() {
        return color;
    }

    public int getSize() {
        return size;
    }

    public String getDescription() {
        return description;
    }

    public String getDetail() {
        return detail;
    }

    public float getWeight() {
        return weight;
    }

    public float getLength() {
        return length;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getVolume() {
        return volume;
    }

    public float getUnitsPerBox() {
        return unitsPerBox;
    }

    public long getModified() {
        return modified;
    }

    public String getBarcode() {
        return barcode;
    }

    public int getArticleId() {
        return autonum;
    }

    /**
     * Returns the size, not autonum, so different articles with the same size share this id.
     */
    public int getId() {
        return size;
    }

    public int getSizeId() {
        return size;
    }

    public String getSizeCode() {
        return String.valueOf(size);
    }

    public String getColorCode() {
        return color;
    }

    /**
     * getName, getSizeName and getSizeLabel all return description.
     */
    public String getName() {
        return description;
    }

    public String getSizeName() {
        return description;
    }

    public String getSizeLabel() {
        return description;
    }

    /**
     * Alias of getWidth.
     */
    public float getAncho() {
        return width;
    }

    public float getScore() {
        return unitsPerBox;
    }

    public float getUnidadesCaja() {
        return unitsPerBox;
    }
}
