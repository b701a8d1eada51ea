/*
 * Holds one brand-to-representative assignment as three values set in the constructor.
 */
package app.document.model;

/**
 * A brand assigned to a representative (MARCAS_REPRESENTANTE row).
 */
public class BrandRef {

    private int representative;
    private String brand;
    private long modifiedDate;

    /**
     * The representative is an int id and the brand a String code. modifiedDate stays a raw long
     * with no date conversion.
     */
    public BrandRef(int representative, String brand, long modifiedDate) {
        this.representative = representative;
        this.brand = brand;
        this.modifiedDate = modifiedDate;
    }

    public int getRepresentative() {
        return representative;
    }

    public String getBrand() {
        return brand;
    }

    public long getModifiedDate() {
        return modifiedDate;
    }

    /**
     * getRepresentativeCode and getBrandCode are aliases of getRepresentative and getBrand.
     */
    public int getRepresentativeCode() {
        return representative;
    }

    public String getBrandCode() {
        return brand;
    }
}
