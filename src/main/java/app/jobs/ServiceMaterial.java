/*
 * Presents an inherited ArticleLine as a service material line, so most getters and setters here
 * only forward to a superclass field under another name. Three fields of its own, serviceId,
 * lineNumber and description, identify and describe the line, and a caller may attach a measures
 * list. The DatabaseFacade methods use those ids to load the owning service or the line's
 * measurement details.
 */
package app.jobs;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.List;

import app.database.DatabaseFacade;
import app.document.model.ArticleLine;

/**
 * The parcel holds the superclass data first, then serviceId, lineNumber and description.
 * readFromParcel must read them in that same order after super(in). measures is not parceled, so
 * it is null after unparceling.
 */
public class ServiceMaterial extends ArticleLine {
    /**
     * Key of the owning service; loadService and listMeasures both look records up by it.
     */
    private int serviceId;
    /**
     * Position of the line within its service; listMeasures pairs it with serviceId to select the
     * detail rows.
     */
    private int lineNumber;
    private String description;
    /**
     * Written only by setMeasures. listMeasures returns a fresh query result without storing it
     * here, so getMeasures stays null until a caller stores a list.
     */
    private List<ServiceMaterialItem> measures;

    /**
     * The second argument is stored as the line number. Both public constructors set the alias to
     * "SER".
     */
    public ServiceMaterial(int servicioId, int lineaServicioId) {
        this.serviceId = servicioId;
        this.lineNumber = lineaServicioId;
        super.setAlias("SER");
    }

    /**
     * Runs only after super(in) has read the superclass data. description can come back null,
     * since writeString accepts null.
     */
    private void readFromParcel(Parcel in) {
        serviceId = in.readInt();
        lineNumber = in.readInt();
        description = in.readString();
    }

    @Override
    public void setSubjectName(String nombreAsignatura) { super.setCourseName(nombreAsignatura); }

    /**
     * This calls super.setLevelCode directly, so the level does not go through the override below,
     * which writes the status instead.
     */
    @Override
    public void setLevel(char nivel) { super.setLevelCode(nivel); }

    /**
     * Reads the status through super, the same field the setLevelCode override below writes, so a
     * char passed to setLevelCode comes back from here.
     */
    public char getStatusCode() { return super.getStatus(); }

    @Override
    public void setLevelCode(char levelcode) { super.setStatus(levelcode); }

    public int getServiceId() {
        return serviceId;
    }

    public float getAmount() {
        return getFirstTerm();
    }

    public String getDescription() {
        return description;
    }

    public Calendar getDate2() {
        return super.getDate();
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public List<ServiceMaterialItem> getMeasures() {
        return measures;
    }

    /**
     * Queries the database with serviceId on every call; the result is not kept on this line.
     */
    public Service loadService(DatabaseFacade db) {
        return db.getLimit(serviceId);
    }

    /**
     * Queries again on each call; orderDescending goes straight to the facade to set the row
     * order.
     */
    public List<ServiceMaterialItem> listMeasures(DatabaseFacade db, boolean orderDescending) {
        return db.listServiceMaterialDetails(serviceId, lineNumber, orderDescending);
    }

    /**
     * Duration is stored in the inherited subject id, so setDuration(45) makes getArticleId return
     * 45.
     */
    public void setDuration(int duracion) { super.setSubjectId(duracion); }

    /**
     * The label goes into the inherited comment, which getArticleCode reads back.
     */
    public void setLabel(String rotulo) { super.setComment(rotulo); }

    public void setDescription(String descripcion) {
        this.description = descripcion;
    }

    public void setLineNumber(int lineaservicioId) {
        this.lineNumber = lineaservicioId;
    }

    public void setMeasures(List<ServiceMaterialItem> lineasMedicion) {
        this.measures = lineasMedicion;
    }

    /**
     * setKind and setArticleType both write the grade letter, so either one can mark a line free
     * with '*'.
     */
    public void setKind(char tipo) { super.setGradeLetter(tipo); }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(serviceId);
        dest.writeInt(lineNumber);
        dest.writeString(description);
    }

    @Override
    public int describeContents() {
        // 0 tells Android the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Android rebuilds lines from a Parcel through this creator, which calls the protected Parcel
     * constructor.
     */
    public static final Parcelable.Creator<ServiceMaterial> CREATOR = new Parcelable.Creator<ServiceMaterial>() {
        @Override
        public ServiceMaterial createFromParcel(Parcel in) {
            return new ServiceMaterial(in);
        }

        @Override
        public ServiceMaterial[] newArray(int size) {
            return new ServiceMaterial[size];
        }
    };

    /**
     * serviceId and lineNumber are assigned only after super returns. description starts as the
     * same string passed to super as its first argument, and setDescription later changes only
     * this field.
     */
    public ServiceMaterial(int servicioId, int lineaServicioId, String nombreAsignatura, int duracion, char nivel, String idDocente, String comentarios, String rotulo, long fecha, String horaInicio, int alumnosFaltan, String horaFinal, String tipoDocumento, int codigo, float ponderacion, float notaDecimal, float notaPorcentaje, int folio, float notaIndice, char letra, float grupoCurso, float grupoEtapa, float porcentaje, float decimal, double minutos, char estado, char tipo, String nombreEtapa, boolean concertada, String sello) {
        super(nombreAsignatura, duracion, nivel, idDocente, rotulo, fecha, horaInicio, horaFinal, codigo, ponderacion, notaDecimal, notaPorcentaje, notaIndice, letra, grupoCurso, grupoEtapa, minutos, sello, estado, tipo, nombreEtapa, concertada, alumnosFaltan, comentarios, porcentaje, decimal, tipoDocumento, folio);
        this.serviceId = servicioId ;
        this.lineNumber = lineaServicioId;
        this.description = nombreAsignatura;
        super.setAlias("SER");
    }

    /**
     * super(in) must run first so that the read position sits at serviceId when readFromParcel
     * starts.
     */
    protected ServiceMaterial(Parcel in) {
        super(in);
        readFromParcel(in);
    }

    public String getArticleCode() {
        return getComment();
    }

    public int getArticleId() {
        return getSubjectId();
    }

    public char getArticleType() {
        return getGradeLetter();
    }

    public String getAssortment() {
        return getTypeKey();
    }

    public String getColor() {
        return getSectionCode();
    }

    public String getCustomerArticleCode() {
        return getNotes();
    }

    public float getDiscountAmount() {
        return getPractical();
    }

    public float getDiscountPercent() {
        return getWritten();
    }

    public float getIvaPercent() {
        return getPenalty();
    }

    public String getLotCode() {
        return getCourseName();
    }

    public String getObservation() {
        return getRemarks();
    }

    public String getOfferCode() {
        return getSummary();
    }

    public char getOfferOrigin() {
        return getStatus();
    }

    public char getOfferType() {
        return getLevel();
    }

    public int getPackages() {
        return getGroupIndex();
    }

    public float getPrice() {
        // Price lives in the inherited average, which setPrice writes.
        return getAverage();
    }

    public char getPriceOrigin() {
        return getModality();
    }

    public float getQuantity() {
        // Quantity lives in the inherited third term, which setQuantity writes.
        return getThirdTerm();
    }

    public int getRate() {
        return getRank();
    }

    public String getSerial() {
        return getFooter();
    }

    public float getSurchargePercent() {
        return getBonus();
    }

    /**
     * Total and the inherited weight are one value. ServiceReport sums getWeight per service line
     * for its services total and its tax groups.
     */
    public double getTotal() {
        return getWeight();
    }

    public int getWarehouse() {
        return getAttempts();
    }

    /** A line with no article: its article type is the unset marker '*'. */
    public boolean isFreeLine() {
        return getArticleType() == '*';
    }

    /**
     * Passing false does nothing, so an article type already set to '*' stays and the line remains
     * free.
     */
    public void setNoArticle(boolean noArticle) {
        if (noArticle) setArticleType('*');
    }

    public void setArticleType(char value) {
        setGradeLetter(value);
    }

    public void setDiscountAmount(float value) {
        setPractical(value);
    }

    public void setObservation(String value) {
        setRemarks(value);
    }

    public void setOfferCode(String value) {
        setSummary(value);
    }

    public void setPrice(float value) {
        setAverage(value);
    }

    public void setQuantity(float value) {
        setThirdTerm(value);
    }

    public void setTotal(double value) {
        setWeight(value);
    }
}
