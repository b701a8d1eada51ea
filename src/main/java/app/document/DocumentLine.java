/*
 * A document line that adds its document's key (year, series, type, number) and its own line count
 * to ArticleLine, and maps many accessors onto base methods under other names. computeTotals works
 * out the line's unit discount and total from the base price fields. The key fields feed the
 * DatabaseFacade queries for the line's items, attachments and owning document. Parcels hold the
 * base fields first, then the key fields and title.
 */
package app.document;

import android.os.Parcel;
import android.os.Parcelable;

import app.database.DatabaseFacade;
import app.document.model.Article;
import app.document.model.ArticuloPrecioInfo;
import app.document.model.ArticleLine;
import app.document.model.SizeVariant;

import app.util.NumberFormatter;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;

/**
 * Adds category and period keys to ArticleLine, and forwards many accessors to differently named
 * base methods.
 */
public class DocumentLine
        extends ArticleLine {

    /**
     * Android rebuilds lines through the protected Parcel constructor, which reads the base fields
     * through super and then the key fields.
     */
    public static final Parcelable.Creator<DocumentLine> CREATOR = new Parcelable.Creator<DocumentLine>() {
                @Override
                public DocumentLine createFromParcel(Parcel parcel) {
                    return new DocumentLine(parcel);
                }

                @Override
                public DocumentLine[] newArray(int size) {
                    return new DocumentLine[size];
                }
            };
    private int code;
    private int count;
    private int decimals;
    private String title;
    private char sourceKind;
    /**
     * items, note and newLine are not written to a Parcel, so a parcelled copy comes back with
     * them null or false.
     */
    private List<DocumentItem> items;
    private String note;
    private int quantity;
    private boolean newLine;

    /**
     * The key comes as year, channel (precision, kept in decimals), type, number (cantPer, kept in
     * quantity) and line (numeroper, kept in count), as DocumentLineDao reads and writes it. The
     * alias is always "DOC".
     */
    public DocumentLine(int ncodcate, int precision, char letraTipoNota, int cantPer, int numeroper) {
        this.code = ncodcate;
        this.decimals = precision;
        this.sourceKind = letraTipoNota;
        this.quantity = cantPer;
        this.count = numeroper;
        setAlias("DOC");

    }

    protected DocumentLine(Parcel parcel) {
        super(parcel);
        readFromParcel(parcel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must read in the order writeToParcel writes: code, quantity, the kind as a one-character
     * string, count, decimals, title.
     */
    private void readFromParcel(Parcel in) {
        this.code = in.readInt();
        this.quantity = in.readInt();
        this.sourceKind = in.readString().charAt(0);
        this.count = in.readInt();
        this.decimals = in.readInt();
        this.title = in.readString();
    }

    @Override
    public void setSubjectName(String className) {
        super.setCourseName(className);
    }

    @Override
    public void setDate(Calendar description) {
        super.setTimestamp(description);
    }

    /**
     * setLevel and setLevelCode are shifted by one: setLevel writes the base level code, and
     * setLevelCode writes the base status. Document's offer code sets level code and status with
     * one call each.
     */
    @Override
    public void setLevel(char level) {
        super.setLevelCode(level);
    }

    @Override
    public char getCategoryLetter() {
        return super.getBaseCategoryLetter();
    }

    /**
     * A setLevelCode call on a DocumentLine updates the status, not the level code.
     */
    @Override
    public void setLevelCode(char code) {
        super.setStatus(code);
    }

    /**
     * The net unit price is average less its written percentage. The total is that price times the
     * third term, or times the second term when the size scales have a positive score and the
     * article type does not ignore the scale. It is rounded to the owning document's payment
     * decimals, else defaultDecimals. Example: average 10, written 20 percent and third term 3
     * give practical 2 and weight 24. The store is opened and closed here.
     */
    public void computeTotals(DatabaseFacade attachmentStore, int defaultDecimals) {
        BigDecimal nota = NumberFormatter.floatToBigDecimal(this.getAverage());
        BigDecimal porcdesc = NumberFormatter.floatToBigDecimal(this.getWritten());
        BigDecimal importeByScreenArea = BigDecimal.ZERO;
        BigDecimal descuentos = BigDecimal.ZERO;
        attachmentStore.open();
        // Scales are looked up by subject key and section code, or by three spaces when the
        // section code is null.
        List<SizeVariant> escalas = attachmentStore.listByKeyAndName(getSubjectKey(), getSectionCode() != null ? getSectionCode() : "   ");
        boolean isEscalaSiNo = false;
        if (escalas != null && escalas.size() > 0) {
            for (int i = 0; i < escalas.size(); i++) {
                if (escalas.get(i).getScore() > 0) {
                    isEscalaSiNo = true;
                    break;
                }
            }
        }
        if (porcdesc.compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal divide = porcdesc.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode);
            BigDecimal multiply = nota.multiply(divide);


            descuentos = multiply;

            nota = nota.subtract(multiply);
        }
        Article tipocobro = loadType(attachmentStore);
        // A missing article type or no positive score uses the third term, and so does an article
        // that ignores the scale.
        if (tipocobro == null || !isEscalaSiNo) {
            importeByScreenArea= importeByScreenArea.add(NumberFormatter.floatToBigDecimal(getThirdTerm()).multiply(nota));
        }else if(tipocobro != null && isEscalaSiNo && !tipocobro.ignoresScale()) {
            importeByScreenArea = importeByScreenArea.add(nota.multiply(NumberFormatter.floatToBigDecimal(getSecondTerm())));
        }else if(tipocobro != null && isEscalaSiNo && tipocobro.ignoresScale()) {
            importeByScreenArea = importeByScreenArea.add(NumberFormatter.floatToBigDecimal(getThirdTerm()).multiply(nota));
        }
        Document formatoListador = resolveFormat(attachmentStore);
        ArticuloPrecioInfo articuloInfo = null;
        if (formatoListador != null) {
            articuloInfo = formatoListador.getPaymentMethod(attachmentStore);
        }
        // resolveFormat loads the owning Document, whose payment method gives the decimals;
        // without one, defaultDecimals applies.
        importeByScreenArea = importeByScreenArea.setScale(articuloInfo != null ? articuloInfo.getDecimals() : defaultDecimals, NumberFormatter.roundingMode);

        setPractical(descuentos.floatValue());
        setWeight(importeByScreenArea.doubleValue());
        attachmentStore.close();
    }

    public List<DocumentSection> findItems(DatabaseFacade attachmentStore) {
        // Year, number, type, channel and line, the order the attachments table is asked in.
        return attachmentStore.listOptions(this.code, this.quantity, this.sourceKind, this.decimals, this.count);
    }

    public int getDecimals() {
        return this.decimals;
    }

    public String getTitle2() {
        return this.title;
    }

    public Document resolveFormat(DatabaseFacade attachmentStore) {
        // Year, number, channel and type.
        return attachmentStore.getFor(getCode(), getQuantity(), getDecimals(), getKind());
    }

    public String getNote2() {
        return this.note;
    }

    public int getCode() {
        return this.code;
    }

    public Calendar getDate3() {
        return super.getDate();
    }

    public int getCount() {
        return this.count;
    }

    @Override
    public int getSubjectKey() {
        return super.getSubjectId();
    }

    public List<DocumentItem> getItems() {
        return this.items;
    }

    public List<DocumentItem> loadItems(DatabaseFacade attachmentStore, boolean brotherCode) {
        return attachmentStore.listDocumentLineDetails(getCode(), getDecimals(), getKind(), getQuantity(), getCount(), brotherCode);
    }

    public int getQuantity() {
        return this.quantity;
    }

    /**
     * Returns the base comment, which setLabel writes. The note field is read by getNote2 and
     * written by setNote or the long constructor.
     */
    @Override
    public String getNote() {
        return super.getComment();
    }

    @Override
    public char getLetter() {
        return super.getGradeLetter();
    }

    /**
     * Calls the base getCategoryLetter directly and so bypasses the override above, which returns
     * getBaseCategoryLetter; the two results can differ.
     */
    public char getCategory() {
        return super.getCategoryLetter();
    }

    public char getKind() {
        return this.sourceKind;
    }

    public boolean isNew() {
        return this.newLine;
    }

    public void setNewLine(boolean newLine) {
        this.newLine = newLine;
    }

    /** A line with no article: its article type is the unset marker '*'. */
    public boolean isFreeLine() {
        return getGradeLetter() == '*';
    }

    /**
     * Reads the base course name that setSubjectName writes. The title field belongs to getTitle2
     * and setTitle2.
     */
    @Override
    public String getTitle() {
        return super.getCourseName();
    }

    public boolean hasItems(DatabaseFacade attachmentStore) {
        return attachmentStore.listValues(getSubjectKey()).size() > 0;
    }

    /**
     * Writes the base subject id, which getSubjectKey returns.
     */
    public void setPrecision(int subjectId) {
        super.setSubjectId(subjectId);
    }

    public void setLabel(String comment) {
        super.setComment(comment);
    }

    public void setTitle2(String title) {
        this.title = title;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setCount(int value) {
        this.count = value;
    }

    public void setItems(List<DocumentItem> items) {
        this.items = items;
    }

    /**
     * quantity is the document number in the line's key; createCopy uses this to move a line to
     * the copy.
     */
    public void setQuantity(int value) {
        this.quantity = value;
    }

    public void setActive(boolean passed) {
        super.setPassed(passed);
    }

    @Override
    public void writeToParcel(Parcel parcel, int dest) {

        super.writeToParcel(parcel, dest);

        parcel.writeInt(this.code);
        parcel.writeInt(this.quantity);
        parcel.writeString("" + this.sourceKind);
        parcel.writeInt(this.count);
        parcel.writeInt(this.decimals);
        parcel.writeString(this.title);
    }

    /**
     * Writes the base grade letter, which getLetter and isFreeLine read. getKind still returns the
     * sourceKind key.
     */
    public void setKind(char gradeLetter) {
        super.setGradeLetter(gradeLetter);
    }

    /**
     * Same key mapping as the short constructor. The other values go to ArticleLine in its own
     * parameter order, and vobservacioneslock is kept as note.
     */
    public DocumentLine(int ncodcate, int precision, char letraTipoNota, int cantPer, int numeroper, char vleternota, int nnotafin, String vobservaciones, String vclasnombre, String vclassclave, int vlocked, String ddatelocked, float nnota1, float nnota2, String ddateliked, int nlikenow, String vkeycate, String vnamenota1, String vnamenota2, float nco, float nprom, float napertura, int nstatemonth, float nlimite, float nval1, float nval2, double nimport, long vcurso, char escalaTipo, char vanulado, char nIdTipoNota, String tipoflujo, boolean isImprimir, String vobservacioneslock) {
        super(vclassclave, nnotafin, vleternota, vclasnombre, vnamenota2, vcurso, vobservaciones, vkeycate, nlikenow, nco, nprom, napertura, nlimite, escalaTipo, nval1, nval2, nimport, vnamenota1, vanulado, nIdTipoNota, tipoflujo, isImprimir, vlocked, ddatelocked, nnota1, nnota2, ddateliked, nstatemonth);
        this.code = ncodcate;
        this.decimals = precision;
        this.sourceKind = letraTipoNota;
        this.quantity = cantPer;
        this.count = numeroper;
        this.note = vobservacioneslock;
        setAlias("DOC");

    }
}
