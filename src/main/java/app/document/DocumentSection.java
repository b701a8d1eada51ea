/*
 * An attachment row of a document, adding decimals, position, length, separator and precision to
 * AttachmentBase. Both constructors set the origin to "DOCUMENTOS". The short one leaves text3 to
 * text8 null and the numbers and times 0.
 */
package app.document;

import app.document.model.AttachmentBase;

public class DocumentSection
        extends AttachmentBase {
    int decimals;
    int length;
    int position;
    char separator;
    int precision;

    /**
     * Parameters come as decimals, position, length, separator, precision, while the fields are
     * declared in another order; assignment is by name. getBaseNumber returns the base id.
     */
    public DocumentSection(int id, int decimals, int position, int length, char separator, int precision, String text1, String text2, String text3, String text4, String text5, String text6, String text7, int number1, long time1, int number2, long time2, String text8) {
        super(id, text1, text2, text3, text4, text5, text6, text7, number1, time1, number2, time2, text8);
        this.position = position;
        this.length = length;
        this.decimals = decimals;
        this.separator = separator;
        this.precision = precision;
        setOrigin("DOCUMENTOS");
    }

    public DocumentSection(int id, int decimals, int position, int length, char separator, int precision, String text1, String text2) {
        this(id, decimals, position, length, separator, precision, text1, text2, null, null, null, null, null, 0, 0, 0, 0, null);
    }

    public int getLength() {
        return this.length;
    }

    public int getDecimals() {
        return this.decimals;
    }

    public int getPrecision() {
        return this.precision;
    }

    public int getPosition() {
        return this.position;
    }

    public char getSeparator() {
        return this.separator;
    }

    public int getBaseNumber() {
        return super.getId();
    }

}
