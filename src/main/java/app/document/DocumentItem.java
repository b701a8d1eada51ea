/*
 * An item of a document line, with six numeric keys and a unit letter on top of Scale. begin
 * carries the owning document's number: createCopy sets it to the copy's number and, for a credit,
 * negates four Scale values, while the other keys stay as constructed.
 */
package app.document;

import app.document.model.Scale;

public class DocumentItem extends Scale {

    private final int sequence;
    private final int category;
    private final char unit;
    private int begin;
    private int finish;
    private final int weight;

    /**
     * ex becomes sequence, con category, cta unit, min begin, max finish and floor weight; the
     * remaining arguments go to Scale.
     */
    public DocumentItem(int ex, int con, char cta, int min, int max, int floor, String title, float nmui, float nmui2, double nimport, double nimport2, double nfoto) {
        super(title, nmui, nmui2, nimport, nimport2, nfoto);
        this.sequence = ex;
        this.category = con;
        this.unit = cta;
        this.begin = min;
        this.finish = max;
        this.weight = floor;
    }

    /**
     * Empty item: every key is 0 and the unit is '*'.
     */
    public DocumentItem() {
        this.sequence = 0;
        this.category = 0;
        this.unit = '*';
        this.begin = 0;
        this.finish = 0;
        this.weight = 0;
    }

    public int getCategory() {
        return this.category;
    }

    public int getSequence() {
        return this.sequence;
    }

    public void setFinish(int max) {
        this.finish = max;
    }

    public int getFinish() {
        return this.finish;
    }

    public void setBegin(int min) {
        this.begin = min;
    }

    public int getBegin() {
        return this.begin;
    }

    public int getWeight() {
        return this.weight;
    }

    public char getUnit() {
        return this.unit;
    }
}
