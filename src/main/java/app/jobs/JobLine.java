package app.jobs;

import android.content.Context;
import android.os.Bundle;

import es.brasalor.mobile.R;

import app.document.model.Article;
import app.document.model.ArticuloPrecioInfo;
import app.document.model.SalePrice;
import app.clients.Client;
import app.database.DatabaseFacade;
import app.prefs.AppSettings;
import app.util.DateUtils;
import app.util.NumberFormatter;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;

/**
 * One work line of an order, keyed by orderNumber (fixed) and lineNumber. A millis value of 0
 * means the time is unset, and getStartTime and getEndTime then return null.
 */
public class JobLine {
    private final int orderNumber; // clave padre
    private int lineNumber; // clave propia
    private int taskId;
    private boolean timeFixed;
    private long startMillis;
    private long endMillis;
    private int refId;
    private String note;
    private float quantity;
    private float unitPrice;
    private float discountPercent;
    private double total;
    private String description;

    // Constructor principal - Precarga con datos
    public JobLine(int orderNumber, int lineNumber,
                   int taskId, long startMillis, long endMillis,
                   int refId, String note,
                   float quantity, float unitPrice, float discountPercent,
                   double total,
                   String description,
                   boolean timeFixed) {
        this.orderNumber = orderNumber;
        this.lineNumber = lineNumber;
        this.taskId = taskId;
        this.timeFixed = timeFixed;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.refId = refId;
        this.note = note;
        this.quantity = quantity;
        this.unitPrice = unitPrice;
        this.discountPercent = discountPercent;
        this.total = total;
        this.description = description;
    }

    // Constructor simplificado - Requiere solo el número de orden
    public JobLine(int orderNumber) {
        // Everything except the order number starts as zero, null or false, so both times are
        // unset and no refId is known yet.
        this(orderNumber, 0,
                0, 0, 0,
                0, null,
                0, 0, 0,
                0,
                null,
                false);
    }

    // Métodos setter
    public void setRefId(int refId) {
        this.refId = refId;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setDiscountPercent(float discountPercent) {
        this.discountPercent = discountPercent;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public void setEndMillis(long endMillis) {
        this.endMillis = endMillis;
    }

    public void setStartMillis(long startMillis) {
        this.startMillis = startMillis;
    }

    public void setQuantity(float quantity) {
        this.quantity = quantity;
    }

    public void setStartTime(int hour, int minute) {
        // Needs a start time already set, because getStartTime returns null while startMillis is
        // 0. The date, seconds and milliseconds of the current start are kept.
        Calendar calendar = getStartTime(); // Obtener el tiempo de inicio actual
        calendar.set(Calendar.HOUR_OF_DAY, hour); // Establecer la hora
        calendar.set(Calendar.MINUTE, minute); // Establecer los minutos
        setStartMillis(calendar.getTimeInMillis()); // Actualizar startMillis
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public void setUnitPrice(float unitPrice) {
        this.unitPrice = unitPrice;
    }

    public void setTimeFixed(boolean timeFixed) {
        this.timeFixed = timeFixed; // Establecer el flag timeFixed
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Fills refId, then note. The task's catalog id wins. Otherwise the category comes from the
     * order's resource or, with no resource, from the task's type id. refId stays as it was when
     * nothing is found, and note changes only when an article exists for the refId.
     */
    public void resolveRefs(DatabaseFacade db) {
        // Información de la tarea
        Employee task = findTask(db);
        if (task != null) {
            // Buscar código de artículo
            if (task.getCatalogId() != 0) {
                setRefId(task.getCatalogId()); // Si taskid viene informado el código de línea se obtiene del taskid
            } else {
                // Se busca el tipo de trabajo de la tarea
                Order resource = findResource(db);
                Section workType;
                if (resource != null) { // Se busca el tipo de trabajo del recurso
                    workType = resource.getCategory(db);
                } else { // Caso especial tareas sin recursos, se coge el tipo de trabajo de la tarea
                    workType = db.getLabel(task.getTypeId());
                }
                // Se busca el artículo cruzado con el tipo de trabajo
                if (workType != null) {
                    setRefId(workType.getReference_id());
                }
            }
            if (getRefId()!=0) {
                Article article = db.findCategory(getRefId());
                if (article != null) {
                    setNote (article.getDescription());
                }
            }
        }
    }

    /**
     * A service plan takes precedence, and its profile's price becomes the discount, zero
     * included. Without a plan, the document subtype's discount applies only when it is non-zero.
     * In every other case the current discount is kept.
     */
    public void resolveDiscount(DatabaseFacade db) {
        Service servLine = findOrder(db);
        if (servLine != null) { // Se busca el descuento en el Plan de Servicio o el Presupuesto
            MaintenanceContract planHdr = servLine.loadPlan(db);
            if (planHdr != null) {
                ContractType price = db.findContractType(planHdr.getId_data());
                if (price != null) {
                    setDiscountPercent(price.getPrice());
                }
            } else { // Buscar el descuento en el tipo de documento
                Client subtipo = servLine.loadSubtype(db);
                if (subtipo != null && subtipo.getDto1() != 0) {
                    setDiscountPercent(subtipo.getDto1());
                }
            }
        }
    }

    /**
     * Reads getRefId(), so resolveRefs should run first. A non-zero task weight comes first. Next
     * is a rate found through the resource's state id or, when that is 0, through the rate id of
     * the resource's site. With no resource, the rate id of the order's subtype is used. When
     * nothing matches, unitPrice keeps its value.
     */
    public void resolveUnitPrice(DatabaseFacade db) {
        // La tarifa la resolvemos solo si no se ha informado el precio en el tipo de trabajo de la tarea
        Employee task = findTask(db);
        // Si no se ha informado el precio en el tipo de trabajo de la tarea
        if (task != null) {
            // Se utiliza si previamente se ha informado el precio de línea en la tarea
            if (task.getWeight() != 0.00f) {
                setUnitPrice(task.getWeight());
            } else {
                Order resource = findResource(db);
                // Si se ha informado el recurso la tarifa se obtiene del cliente
                if (resource != null) {
                    SalePrice pricesAux = null;
                    if (resource.getNoticeId() != 0) {
                        pricesAux = db.getRecord(getRefId(),"   ",0,resource.getNoticeId());
                    } else  { // Se busca por la dirección del cliente del recurso
                        Client addressClient = resource.getClient(db);
                        if (addressClient != null) {
                            pricesAux = db.getRecord(getRefId(),"   ",0,addressClient.getRateId());
                        }
                    }
                    if (pricesAux != null) {
                        setUnitPrice(pricesAux.getPrice());
                    }
                } else { // Si no se ha informado el recurso la tarifa se obtiene del presupuesto
                    Service planline = findOrder(db);
                    if (planline != null) {
                        Client subtipo = planline.loadSubtype(db);
                        if (subtipo != null) {
                            SalePrice pricesAux = db.getRecord(getRefId(),"   ",0,subtipo.getRateId());
                            if (pricesAux != null) {
                                setUnitPrice(pricesAux.getPrice());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads unitPrice, quantity and discountPercent, so it belongs after the resolve methods.
     * Example with 2 decimals: 12.50 × 3 = 37.50, and 10% off subtracts 3.75, giving 33.75 before
     * the final rounding.
     */
    public void computeTotal(Context context, DatabaseFacade db) {
        ArticuloPrecioInfo dataDecimals = null;
        AppSettings datos = AppSettings.getInstance(context);
        BigDecimal total = BigDecimal.ZERO;
        BigDecimal price = NumberFormatter.floatToScaledBigDecimal(getUnitPrice(),datos.getCompanyPriceDecimals()); // Lo pongo con los mimsos decimales del importe
        BigDecimal discount = NumberFormatter.floatToBigDecimal(getDiscountPercent());
        BigDecimal quantity = NumberFormatter.floatToBigDecimal(getQuantity());
        // Cálculo del Total aplicando el decuento
        total = price.multiply(quantity);
        // compareTo(...) >= 1 means strictly positive, so a zero or negative discount leaves the
        // product as it is.
        if (discount.compareTo(BigDecimal.ZERO)>=1) {
            // The percentage is divided by 100 to 10 decimals, so fractional discounts such as
            // 12.5 keep their precision until the final rounding.
            BigDecimal new_total = total.multiply(discount.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode));
            // A positive discount on a zero or negative product gives zero rather than a
            // discounted negative amount.
            if (total.compareTo(BigDecimal.ZERO)>=1) {
                total = total.subtract(new_total);
            } else {
                total = BigDecimal.ZERO;
            }
        }
        // Decimales del tipo de documento del servicio, si se ha informado
        Service servLinea = findOrder(db);
        if (servLinea != null) {
            Client docType = servLinea.loadSubtype(db);
            if (docType != null) {
                dataDecimals = docType.getTrack(db);
            }
        }
        // The document type's decimals win over the company setting. Either way the value is
        // rounded with the same rounding mode as the discount division.
        int decimals = (dataDecimals != null) ? dataDecimals.getDecimals() : datos.getCompanyPriceDecimals();
        total = total.setScale(decimals, NumberFormatter.roundingMode);
        this.total = total.doubleValue();
    }

    // Getters y métodos de búsqueda
    public Article findTaskRef(DatabaseFacade db) {
        return db.findCategory(refId);
    } // Buscamos el artículo cruzado con el tipo de trabajo de la linea

    public int getRefId() {
        return refId;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public String getNote() {
        return note;
    }

    public float getDiscountPercent() {
        return discountPercent;
    }

    public int getTaskId() {
        return taskId;
    }

    public Employee findTask(DatabaseFacade db) {
        return db.findEntry(taskId);
    }

    public List<Employee> findLines(DatabaseFacade db) {
        return db.listWorkLineEmployees(orderNumber, lineNumber);
    }

    public Calendar getEndTime() {
        if (this.endMillis != 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(this.endMillis);
            return calendar;
        }
        return null;
    }

    public long getEndMillis() {
        return endMillis;
    }

    public Calendar getStartTime() {
        if (this.startMillis != 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(this.startMillis);
            return calendar;
        }
        return null;
    }

    public long getStartMillis() {
        return startMillis;
    }

    public float getQuantity() {
        return quantity;
    }

    public float getDuration() {
        return DateUtils.hoursBetween(getStartTime(), getEndTime());
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public Order findResource(DatabaseFacade db) {
        Service servLine = findOrder(db);
        return servLine != null ? servLine.loadOrder(db) : null;
    }

    public float getUnitPrice() {
        return unitPrice;
    }

    public Service findOrder(DatabaseFacade db) {
        return db.getLimit(orderNumber);
    }

    public double getTotal() {
        return total;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns "ok" true. At the first failing check it returns false with an error title, a
     * message and the order and line numbers. When the time is not fixed, a missing start fails;
     * otherwise it also overwrites endMillis.
     */
    public Bundle validate(Context context) {
        Bundle result = new Bundle();
        result.putBoolean("ok", true);

        // Validar la descripción
        if (getDescription() == null || getDescription().trim().isEmpty()) {
            result.putBoolean("ok", false);
            result.putString("error_title", context.getString(R.string.error_trabajo_realizado_sin_especificar_titulo)); // Título del mensaje
            result.putString("error_message", context.getString(R.string.error_trabajo_realizado_sin_especificar)); // Mensaje del mensaje
            result.putInt("servicio_trabajo_autonum", this.getOrderNumber());
            result.putInt("servicio_trabajo_linea", this.getLineNumber());
            return result;
        }

        // Validar la hora de inicio y fin
        if (!isTimeFixed() && getStartTime() != null) {
            Calendar currentTime = Calendar.getInstance();
            Calendar dateTimeEnd = (Calendar) getStartTime().clone(); // Clonar la hora de inicio
            dateTimeEnd.set(Calendar.HOUR_OF_DAY, currentTime.get(Calendar.HOUR_OF_DAY));
            dateTimeEnd.set(Calendar.MINUTE, currentTime.get(Calendar.MINUTE));
            dateTimeEnd.set(Calendar.MILLISECOND, 0);
            dateTimeEnd.set(Calendar.SECOND, 0);

            // Actualizar la hora de fin
            setEndMillis(dateTimeEnd.getTimeInMillis());
        }
        // Equal start and end pass. An end before the start fails, for example a start at 18:00
        // validated at 09:00 the same day.
        if ((!isTimeFixed() && getStartTime() == null) || !DateUtils.isBeforeOrEqual(getStartTime(), getEndTime())) {
            result.putBoolean("ok", false);
            result.putString("error_title", context.getString(R.string.error_hora_inicio_incorrecta_titulo)); // Título del mensaje
            result.putString("error_message", context.getString(R.string.error_hora_inicio_incorrecta)); // Mensaje del error
            result.putInt("servicio_trabajo_autonum", this.getOrderNumber());
            result.putInt("servicio_trabajo_linea", this.getLineNumber());
            return result;
        }

        return result;
    }

    public boolean isTimeFixed() {
        return timeFixed;
    }
}
