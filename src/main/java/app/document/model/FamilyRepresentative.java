/*
 * Holds one family-to-representative assignment, set once by the constructor. It has the same
 * shape as BrandRef, with a String family code in place of the brand.
 */
package app.document.model;

/**
 * A family assigned to a representative (FAMILIAS_REPRESENTANTE row).
 */
public class FamilyRepresentative {

    private int representative;
    private String family;
    private long modification;

    public FamilyRepresentative(int representative, String family, long modification) {
        this.representative = representative;
        this.family = family;
        this.modification = modification;
    }

    public int getRepresentative() {
        return representative;
    }

    public String getFamily() {
        return family;
    }

    public long getModification() {
        return modification;
    }

    /**
     * The getters below alias those above: getFamilyCode returns family, getRepresentativeId
     * returns representative and getModificationMillis returns the raw modification value.
     */
    public String getFamilyCode() {
        return family;
    }

    public int getRepresentativeId() {
        return representative;
    }

    public long getModificationMillis() {
        return modification;
    }
}
