package app.incidence;

import android.content.Context;
import android.graphics.drawable.Drawable;

import es.brasalor.mobile.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import androidx.core.content.ContextCompat;

import app.clients.ClientAddress;
import app.clients.Client;
import app.database.DatabaseFacade;

/**
 * Clase que representa la información de una incidencia.
 */
public class Incidence {

    /**
     * Canal.
     */
    private final int channel;
    /**
     * Id del cliente, o 0 si no hay cliente.
     */
    private int clientId;
    /**
     * Id del domicilio del cliente asociado a la incidencia
     */
    private int addressId;
    /**
     * Secuencia de la incidencia.
     */
    private int sequence;
    /**
     * Identificador del tipo de incidencia.
     */
    private char type;
    /**
     * Representante.
     */
    private int representative;
    /**
     * Ejercicio del periodo, cuando es un tipo aplicable.
     */
    private int periodYear;
    /**
     * Número del periodo, cuando es un tipo aplicable.
     */
    private int periodNumber;
    /**
     * Fecha de la incidencia (en ms), o 0 si no tiene fecha.
     */
    private long dateMillis;
    /**
     * Estado de la incidencia.
     */
    private int state;
    /**
     * Descripción de la incidencia.
     */
    private String note;

    /**
     * Construye una incidencia nueva asociada a un cliente y un tipo.
     *
     * @param channel Canal.
     * @param type    Identificador del tipo de incidencia.
     */
    public Incidence(int channel, char type) {
        // A new incidence has no client, sequence 0, representative 0, address 0, no note and state 0,
        // and is dated at the moment of construction.
        this(0, channel, 0, 0, Calendar.getInstance().getTimeInMillis(), type, 0, null, 0);
    }

    /**
     * Construye una incidencia.
     *
     * @param clientId  Id del cliente, o 0 si no hay cliente.
     * @param channel   Canal.
     * @param sequence  Secuencia.
     * @param representative  Representante.
     * @param millis    Fecha en milisegundos.
     * @param type      Identificador del tipo de incidencia.
     * @param addressId Id del domicilio.
     * @param note      Descripción.
     * @param state     Estado de la incidencia.
     */
    public Incidence(int clientId, int channel, int sequence, int representative, long millis, char type, int addressId, String note, int state) {
        // Requested and returned units start at 0.
        this(clientId, channel, sequence, representative, millis, type, addressId, note, state, 0, 0);
    }

    /**
     * Construye una incidencia con el ejercicio y el número del periodo.
     *
     * @param clientId       Id del cliente, o 0 si no hay cliente.
     * @param channel        Canal.
     * @param sequence       Secuencia.
     * @param representative       Representante.
     * @param millis         Fecha en milisegundos.
     * @param type           Identificador del tipo de incidencia.
     * @param addressId      Id del domicilio.
     * @param note           Descripción.
     * @param state          Estado de la incidencia.
     * @param periodYear Ejercicio del periodo.
     * @param periodNumber  Número del periodo.
     */
    public Incidence(int clientId, int channel, int sequence, int representative, long millis, char type, int addressId, String note, int state, int periodYear, int periodNumber) {
        this.clientId = clientId;
        this.channel = channel;
        this.sequence = sequence;
        this.representative = representative;
        this.dateMillis = millis;
        this.type = type;
        this.addressId = addressId;
        this.note = note;
        this.state = state;
        this.periodYear = periodYear;
        this.periodNumber = periodNumber;
    }

    /**
     * The list order is the order in which the six types are offered. A new type code needs an
     * entry here and a case in labelForType, getTypeLabel and getIcon, or it shows with no label
     * and no icon.
     */
    public static List<IncidenceType> allTypes(Context context) {
        List<IncidenceType> types = new ArrayList<>();

        types.add(new IncidenceType('I', context.getString(R.string.valor_incidencia_tipo_reclamacion)));
        types.add(new IncidenceType('C', context.getString(R.string.valor_incidencia_tipo_informe)));
        types.add(new IncidenceType('V', context.getString(R.string.valor_incidencia_tipo_sincompra)));
        types.add(new IncidenceType('N', context.getString(R.string.valor_incidencia_tipo_novisita)));
        types.add(new IncidenceType('A', context.getString(R.string.valor_incidencia_tipo_administracion)));
        types.add(new IncidenceType('O', context.getString(R.string.valor_incidencia_tipo_otros)));

        return types;
    }

    /**
     * Codes are case-sensitive: anything other than the six upper-case letters, including 'i',
     * returns null.
     */
    public static String labelForType(Context context, char type) {
        return switch (type) {
            default -> null;
            case 'A' -> context.getString(R.string.valor_incidencia_tipo_administracion);
            case 'I' -> context.getString(R.string.valor_incidencia_tipo_reclamacion);
            case 'C' -> context.getString(R.string.valor_incidencia_tipo_informe);
            case 'V' -> context.getString(R.string.valor_incidencia_tipo_sincompra);
            case 'N' -> context.getString(R.string.valor_incidencia_tipo_novisita);
            case 'O' -> context.getString(R.string.valor_incidencia_tipo_otros);
        };
    }

    /**
     * This is the only method that sets state 2; save() sets the state back to 0.
     */
    public void markSent() {
        state = 2;
    }

    /**
     * Establece la fecha de la incidencia.
     *
     * @param calendar Fecha, o null para dejarla sin fecha.
     */
    public void setDate(Calendar calendar) {
        // 0 is the no-date marker, so getDate() returns null afterwards.
        if (calendar != null) this.dateMillis = calendar.getTimeInMillis();
        else dateMillis = 0;
    }

    /**
     * Establece el ejercicio y el número del periodo.
     *
     * @param periodYear Ejercicio del periodo.
     * @param periodNumber  Número del periodo.
     */
    public void setPeriod(int periodYear, int periodNumber) {
        this.periodYear = periodYear;
        this.periodNumber = periodNumber;
    }

    /**
     * Establece el representante de la incidencia.
     *
     * @param representative Representante.
     */
    public void setRepresentative(int representative) {
        this.representative = representative;
    }

    /**
     * Guarda los cambios en la base de datos.
     *
     * @param db Base de datos local.
     */
    public void save(DatabaseFacade db) {
        // The database is opened and closed around this single update, with 0 as the last
        // argument. The local state becomes 0 only after that call returns.
        db.open();
        db.updateAccount(clientId, channel, sequence, 0);
        db.close();
        setState(0);
    }

    /**
     * Devuelve la secuencia de la incidencia.
     *
     * @return Secuencia.
     */
    public int getSequence() {
        return sequence;
    }

    /**
     * Devuelve el Id del cliente.
     *
     * @return the cliente
     */
    public int getClientId() {
        return clientId;
    }

    /**
     * Devuelve el canal.
     *
     * @return the canal
     */
    public int getChannel() {
        return channel;
    }

    /**
     * Devuelve el objeto cliente asociado.
     *
     * @param db Base de datos local.
     * @return Albarán.
     */
    public Client findClient(DatabaseFacade db) {
        // Client id 0 means there is no client, so no lookup is made.
        if (clientId != 0) return db.findAccount(clientId);
        return null;
    }

    /**
     * Counts by the current client and address ids, either of which may still be 0.
     */
    public int countForProduct(DatabaseFacade db) {
        return db.getAddressQlink(clientId, addressId);
    }

    /**
     * Uses the same mapping as labelForType, applied to this incidence's own type.
     */
    public String getTypeLabel(Context context) {
        return switch (getType()) {
            default -> null;
            case 'A' -> context.getString(R.string.valor_incidencia_tipo_administracion);
            case 'I' -> context.getString(R.string.valor_incidencia_tipo_reclamacion);
            case 'C' -> context.getString(R.string.valor_incidencia_tipo_informe);
            case 'V' -> context.getString(R.string.valor_incidencia_tipo_sincompra);
            case 'N' -> context.getString(R.string.valor_incidencia_tipo_novisita);
            case 'O' -> context.getString(R.string.valor_incidencia_tipo_otros);
        };
    }

    /**
     * Devuelve la descripción de la incidencia.
     *
     * @return Descripción.
     */
    public String getNote() {
        return note;
    }

    public int getAddressId() {
        return addressId;
    }

    public ClientAddress loadAddress(DatabaseFacade db, Context context) {
        return db.findSession(context, clientId, addressId);
    }

    /**
     * Devuelve el icono del tipo representado por la incidencia.
     *
     * @return the icon
     */
    public Drawable getIcon(Context context) {
        // Returns null for any code outside the six cases, so callers must handle a missing icon.
        return switch (getType()) {
            default -> null;
            case 'A' -> ContextCompat.getDrawable(context, R.drawable.img_inc_administracion);
            case 'I' -> ContextCompat.getDrawable(context, R.drawable.img_inc_reclamacion);
            case 'C' -> ContextCompat.getDrawable(context, R.drawable.img_inc_informeventa);
            case 'V' -> ContextCompat.getDrawable(context, R.drawable.img_inc_nocompra);
            case 'N' -> ContextCompat.getDrawable(context, R.drawable.img_inc_novisita);
            case 'O' -> ContextCompat.getDrawable(context, R.drawable.img_inc_otra);
        };
    }

    /**
     * Devuelve el estado de la incidencia.
     *
     * @return Estado.
     */
    public int getState() {
        return state;
    }

    /**
     * Returns a new Calendar on each call, or null when dateMillis is 0. Changing the returned
     * Calendar does not change the incidence.
     */
    public Calendar getDate() {
        Calendar calendar = null;
        if (dateMillis != 0) {
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(dateMillis);
        }
        return calendar;
    }

    /**
     * Obtiene la fecha de la incidencia.
     *
     * @return Fecha (en ms).
     */
    public long getDateMillis() {
        return dateMillis;
    }

    /**
     * Devuelve el código de la incidencia.
     *
     * @return Código.
     */
    public String getCode() {
        // The parts are joined with no separator. For example, type 'c', client 12, channel 345 and
        // sequence 6 give "C123456". With no client, channel 45 and sequence 1 give "C0451".
        return String.valueOf(getType()).toUpperCase() + getClientId() + getChannel() + sequence;
    }

    public int getPeriodYear() {
        return periodYear;
    }

    public int getPeriodNumber() {
        return periodNumber;
    }

    /**
     * Devuelve el representante de la incidencia.
     *
     * @return Representante.
     */
    public int getRepresentative() {
        return representative;
    }

    public char getType() {
        return type;
    }

    /**
     * Establece la secuencia que se desea asignar a la incidencia.
     *
     * @param sequence Número de secuencia.
     */
    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    /**
     * Fija el cliente asociado.
     *
     * @param id Id del cliente, o 0 si no hay cliente.
     */
    public void setClientId(int id) {
        // Setting 0 detaches the client, after which findClient returns null.
        clientId = id;
    }

    /**
     * Establece la descripción de la incidencia.
     *
     * @param str Descripción.
     */
    public void setNote(String str) {
        note = str;
    }

    public void setAddressId(int addressId) {
        this.addressId = addressId;
    }

    /**
     * Establece el estado de la incidencia.
     *
     * @param state Estado.
     */
    public void setState(int state) {
        this.state = state;
    }
}
