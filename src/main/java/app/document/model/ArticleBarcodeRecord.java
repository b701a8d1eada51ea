/*
 * Holds one barcode row as plain values set by the constructor, with no setters. Besides its own
 * getters, it exposes aliases: getColor returns the code field, getSize and getSizeId return
 * courseId, and getBoxFactor and getUnitFactor return boxes and units.
 */
package app.document.model;

/**
 * A barcode of an article, colour and size (TALLASART_CODBARRAS row), as BarcodeDao reads it.
 */
public class ArticleBarcodeRecord {

    private int articleId;
    private String code;
    private int courseId;
    private String barcode;
    /**
     * Stored as floats exactly as given; the class does no conversion between boxes and units.
     */
    private float boxes;
    private float units;

    public ArticleBarcodeRecord(int articleId, String code, int courseId, String barcode, float boxes, float units) {
        this.articleId = articleId;
        this.code = code;
        this.courseId = courseId;
        this.barcode = barcode;
        this.boxes = boxes;
        this.units = units;
    }

    public int getArticleId() {
        return articleId;
    }

    public String getCode() {
        return code;
    }

    public int getCourseId() {
        return courseId;
    }

    public String getBarcode() {
        return barcode;
    }

    public float getBoxes() {
        return boxes;
    }

    public float getUnits() {
        return units;
    }

    public String getColor() {
        return code;
    }

    public int getSize() {
        return courseId;
    }

    public int getSizeId() {
        return courseId;
    }

    public float getBoxFactor() {
        return boxes;
    }

    public float getUnitFactor() {
        return units;
    }
}
