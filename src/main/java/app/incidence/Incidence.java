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
     * Id del cliente.
     */
    private final int storeId;
    /**
     * Id del albarán asociado, o 0 si no hay albarán.
     */
    private int ticketId;
    /**
     * Id del producto asociado a la incidencia
     */
    private int productId;
    /**
     * Secuencia de la incidencia.
     */
    private int sequence;
    /**
     * Identificador del tipo de incidencia.
     */
    private char type;
    /**
     * Cantidad.
     */
    private int quantity;
    /**
     * Cantidad de producto pedida, cuando es un tipo aplicable.
     */
    private int unitsRequested;
    /**
     * Cantidad de producto devuelta, cuando es un tipo aplicable.
     */
    private int unitsReturned;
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
     * @param storeId Id del cliente.
     * @param type    Identificador del tipo de incidencia.
     */
    public Incidence(int storeId, char type) {
        // A new incidence has no ticket, sequence 0, quantity 0, product 0, no note and state 0,
        // and is dated at the moment of construction.
        this(0, storeId, 0, 0, Calendar.getInstance().getTimeInMillis(), type, 0, null, 0);
    }

    /**
     * Construye una incidencia.
     *
     * @param ticketId  Id del albarán, o 0 si no hay albarán.
     * @param storeId   Id del cliente.
     * @param sequence  Secuencia.
     * @param quantity  Cantidad.
     * @param millis    Fecha en milisegundos.
     * @param type      Identificador del tipo de incidencia.
     * @param productId Id del producto.
     * @param note      Descripción.
     * @param state     Estado de la incidencia.
     */
    public Incidence(int ticketId, int storeId, int sequence, int quantity, long millis, char type, int productId, String note, int state) {
        // Requested and returned units start at 0.
        this(ticketId, storeId, sequence, quantity, millis, type, productId, note, state, 0, 0);
    }

    /**
     * Construye una incidencia con la cantidad de producto pedida y devuelta.
     *
     * @param ticketId       Id del albarán, o 0 si no hay albarán.
     * @param storeId        Id del cliente.
     * @param sequence       Secuencia.
     * @param quantity       Cantidad.
     * @param millis         Fecha en milisegundos.
     * @param type           Identificador del tipo de incidencia.
     * @param productId      Id del producto.
     * @param note           Descripción.
     * @param state          Estado de la incidencia.
     * @param unitsRequested Unidades pedidas.
     * @param unitsReturned  Unidades devueltas.
     */
    public Incidence(int ticketId, int storeId, int sequence, int quantity, long millis, char type, int productId, String note, int state, int unitsRequested, int unitsReturned) {
        this.ticketId = ticketId;
        this.storeId = storeId;
        this.sequence = sequence;
        this.quantity = quantity;
        this.dateMillis = millis;
        this.type = type;
        this.productId = productId;
        this.note = note;
        this.state = state;
        this.unitsRequested = unitsRequested;
        this.unitsReturned = unitsReturned;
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
     * Establece las unidades pedidas y devueltas.
     *
     * @param unitsRequested Unidades pedidas.
     * @param unitsReturned  Unidades devueltas.
     */
    public void setUnits(int unitsRequested, int unitsReturned) {
        this.unitsRequested = unitsRequested;
        this.unitsReturned = unitsReturned;
    }

    /**
     * Establece la cantidad de la incidencia.
     *
     * @param quantity Cantidad.
     */
    public void setQuantity(int quantity) {
        this.quantity = quantity;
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
        db.updateAccount(ticketId, storeId, sequence, 0);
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
     * Devuelve el Id del albarán.
     *
     * @return the albarán
     */
    public int getTicketId() {
        return ticketId;
    }

    /**
     * Devuelve el Id del cliente.
     *
     * @return the cliente
     */
    public int getStoreId() {
        return storeId;
    }

    /**
     * Devuelve el objeto albarán asociado.
     *
     * @param db Base de datos local.
     * @return Albarán.
     */
    public Client findTicket(DatabaseFacade db) {
        // Ticket id 0 means there is no ticket, so no lookup is made.
        if (ticketId != 0) return db.findAccount(ticketId);
        return null;
    }

    /**
     * Counts by the current ticket and product ids, either of which may still be 0.
     */
    public int countForProduct(DatabaseFacade db) {
        return db.getAddressQlink(ticketId, productId);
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

    public int getProductId() {
        return productId;
    }

    public ClientAddress loadProduct(DatabaseFacade db, Context context) {
        return db.findSession(context, ticketId, productId);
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
        // The parts are joined with no separator. For example, type 'c', ticket 12, store 345 and
        // sequence 6 give "C123456". With no ticket, store 45 and sequence 1 give "C0451".
        return String.valueOf(getType()).toUpperCase() + getTicketId() + getStoreId() + sequence;
    }

    public int getUnitsRequested() {
        return unitsRequested;
    }

    public int getUnitsReturned() {
        return unitsReturned;
    }

    /**
     * Devuelve la cantidad de la incidencia.
     *
     * @return Cantidad.
     */
    public int getQuantity() {
        return quantity;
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
     * Fija el albarán asociado.
     *
     * @param id Id del albarán, o 0 si no hay albarán.
     */
    public void setTicketId(int id) {
        // Setting 0 detaches the ticket, after which findTicket returns null.
        ticketId = id;
    }

    /**
     * Establece la descripción de la incidencia.
     *
     * @param str Descripción.
     */
    public void setNote(String str) {
        note = str;
    }

    public void setProductId(int productId) {
        this.productId = productId;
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
