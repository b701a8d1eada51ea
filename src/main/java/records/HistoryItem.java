/*
 * Holds one ticket record: seven values fixed by the constructor, plus eleven text lines and five
 * integer counts that callers fill one by one later. The getters return fields exactly as stored,
 * with no defaults, checks or conversions. The object stays mutable through its setters and has no
 * synchronization, so a reader sees whichever setters have run.
 */
package records;

/**
 * Ticket data. The header fields are fixed at construction; the lines and counts are filled in
 * later through setters.
 */
public class HistoryItem
{
    /**
     * Stored as given, with no range check on the record type.
     */
    private final int recordType;
    private final String header;
    private final String barcode;
    private final String description;
    private final String unit;
    private final String footer;
    private final long timestamp;

    /**
     * Every line is null until set, so readers must handle null for lines that were never filled.
     */
    private String line1;
    private String line2;
    private String line3;
    private String line4;
    private String line5;
    private String line6;
    private String line7;
    private String line8;
    private String line9;
    private String line10;
    private String line11;

    /**
     * The counts and dot sizes stay 0 until set, so 0 may mean either unset or a real zero.
     */
    private int copies;
    private int itemCount;
    private int pageCount;
    private int heightDots;
    private int widthDots;


    /**
     * No argument is checked, so null strings are kept and later returned unchanged by their
     * getters.
     */
    public HistoryItem(int recordType, String header, String barcode, String description, String unit, String footer, long timestamp) {
        this.recordType = recordType;
        this.header = header;
        this.barcode = barcode;
        this.description = description;
        this.unit = unit;
        this.footer = footer;
        this.timestamp = timestamp;
    }



    /**
     * Any int is accepted, including zero and negative values.
     */
    public void setCopies(int copies) {
        this.copies = copies;
    }

    /**
     * Line setters can run in any order and more than once; the last value wins. Passing null
     * returns a line to the unset state.
     */
    public void setLine8(String line8) {
        this.line8 = line8;
    }

    public void setLine9(String line9) {
        this.line9 = line9;
    }

    public void setLine10(String line10) {
        this.line10 = line10;
    }

    public void setLine11(String line11) {
        this.line11 = line11;
    }

    public void setLine3(String line3) {
        this.line3 = line3;
    }

    public void setLine4(String line4) {
        this.line4 = line4;
    }

    public void setLine5(String line5) {
        this.line5 = line5;
    }

    public void setLine6(String line6) {
        this.line6 = line6;
    }

    public void setLine7(String line7) {
        this.line7 = line7;
    }

    public void setLine2(String line2) {
        this.line2 = line2;
    }

    public void setLine1(String line1) {
        this.line1 = line1;
    }

    /**
     * Returns 0 until setHeightDots runs, and getWidthDots works the same way.
     */
    public int getHeightDots() {
        return heightDots;
    }

    public int getWidthDots() {
        return widthDots;
    }

    public int getItemCount() {
        return itemCount;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getCopies() {
        return copies;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getDescription() {
        return description;
    }

    public String getUnit() {
        return unit;
    }

    public String getFooter() {
        return footer;
    }

    public String getHeader() {
        return header;
    }

    public String getLine8() {
        return line8;
    }

    public String getLine9() {
        return line9;
    }

    public String getLine10() {
        return line10;
    }

    public String getLine11() {
        return line11;
    }

    public String getLine3() {
        return line3;
    }

    public String getLine4() {
        return line4;
    }

    public String getLine5() {
        return line5;
    }

    public String getLine6() {
        return line6;
    }

    public String getLine7() {
        return line7;
    }

    public String getLine2() {
        return line2;
    }

    public String getLine1() {
        return line1;
    }


    /**
     * Fixed at construction and never changed afterwards.
     */
    public int getRecordType() {
        return recordType;
    }


    /**
     * The dot sizes are stored without checking that they are positive.
     */
    public void setHeightDots(int heightDots) {
        this.heightDots = heightDots;
    }

    public void setWidthDots(int widthDots) {
        this.widthDots = widthDots;
    }

    /**
     * itemCount and pageCount are set independently, and no relation between them is enforced.
     */
    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }
}
