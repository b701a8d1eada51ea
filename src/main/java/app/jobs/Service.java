/*
 * Holds one service record and answers questions about it by asking DatabaseFacade, keyed by
 * serviceId, orderId and the other ids it stores: its order, the order's tariff, its material
 * lines and its job lines. Validation and closing both work on the job-line list. validateService
 * checks queued uploads through WorkManager, then the amounts and line counts, then each JobLine's
 * own validate. finishService optionally runs runTaskChecks, finalizes the tasks that are not
 * time-fixed and sets the service state. Some methods open and close the database themselves,
 * while others call it without opening it. Totals and flags are recomputed from the database on
 * every call.
 */
package app.jobs;

import android.content.Context;
import android.os.Bundle;

import es.brasalor.mobile.R;

import app.document.model.PriceList;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import app.database.DatabaseFacade;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import app.log.LogReporter;
import app.prefs.AppSettings;
import app.util.DateUtils;
import app.clients.Client;

/**
 * A plain field model. Its getters expose most fields twice, under two different names.
 */
public class Service {

    private int serviceId;
    private int position;
    private int orderId;
    private int subtypeId;
    private int variantId;
    private int categoryId;
    private int planId;
    private boolean urgent;
    private boolean billable;
    private int serviceTypeId;
    private int sortOrder;
    /**
     * validateService treats a service as incomplete when baseAmount is exactly 0 and it has no
     * material lines.
     */
    private float baseAmount;

    /**
     * Creation instant in epoch milliseconds. The shorter constructors stamp it with the current
     * time, and getStartCalendar treats 0 as absent.
     */
    private long timestamp;
    private boolean completed;
    /**
     * isActiveStatus accepts 2, 3 and 4, and isInProgress accepts only 3. finishService records
     * state 1 through the database and does not change this field.
     */
    private int status;
    private int kind;
    private int gridX;
    private int gridY;
    private String notes;

    /**
     * Every other constructor delegates here. notes may be null, and the two shorter forms pass
     * null.
     */
    public Service(int serviceId, int position, long timestamp, int orderId, int subtypeId, int variantId,
                   int categoryId, int planId, boolean urgent, boolean billable, int serviceTypeId,
                   int sortOrder, float baseAmount, boolean completed, int status, int kind, int gridX, int gridY, String notes) {
        this.serviceId = serviceId;
        this.position = position;
        this.orderId = orderId;
        this.subtypeId = subtypeId;
        this.variantId = variantId;
        this.categoryId = categoryId;
        this.planId = planId;
        this.urgent = urgent;
        this.billable = billable;
        this.serviceTypeId = serviceTypeId;
        this.sortOrder = sortOrder;
        this.baseAmount = baseAmount;
        this.timestamp = timestamp;
        this.completed = completed;
        this.status = status;
        this.kind = kind;
        this.gridX = gridX;
        this.gridY = gridY;
        this.notes = notes;
    }

    // Constructor completo con valores por defecto para gridX, gridY y notes
    public Service(int serviceId, int position, long timestamp, int orderId, int subtypeId, int variantId,
                   int categoryId, int planId, boolean urgent, boolean billable, int serviceTypeId,
                   int sortOrder, float baseAmount, boolean completed, int status, int kind) {
        this(serviceId, position, timestamp, orderId, subtypeId, variantId, categoryId, planId, urgent,
            billable, serviceTypeId, sortOrder, baseAmount, completed, status, kind, 0, 0, null);
    }

    /**
     * Builds a service with no order, stamped with the current time, with flags false and
     * baseAmount, status and kind 0. This constructor takes planId before categoryId, the reverse
     * of the primary constructor's order.
     */
    public Service(int serviceId, int position, int subtypeId, int variantId, int planId, int categoryId, int serviceTypeId, int sortOrder) {
        this(serviceId, position, Calendar.getInstance().getTimeInMillis(), 0, subtypeId, variantId,
            categoryId, planId, false, false, serviceTypeId, sortOrder, 0, false, 0, 0, 0, 0, null);
    }

    /**
     * An empty service in which only the timestamp is set, to now.
     */
    public Service() {
        this(0, 0, Calendar.getInstance().getTimeInMillis(), 0, 0, 0, 0, 0, false, false, 0, 0,
            0, false, 0, 0, 0, 0, null);
    }

    /**
     * Passes orderId, not serviceId, to getCount.
     */
    public int countByOrderId(DatabaseFacade db) { return db.getCount(orderId); }

    public ServiceMaterial getLineByIndex(DatabaseFacade db, int index, boolean includeHidden) {
        return db.findMaterialLine(serviceId, index, includeHidden);
    }

    public ServiceMaterial createLine(DatabaseFacade db, int attempts, int rank, boolean setNumbers) {
        return createLineWithType(db, attempts, rank, setNumbers, 0);
    }

    /**
     * The type fills the line-number slot of the new ServiceMaterial until insertMaterialLine replaces
     * it. Returns null when counting throws; the database is still closed because the exception is
     * caught.
     */
    public ServiceMaterial createLineWithType(DatabaseFacade db, int attempts, int rank, boolean setNumbers, int type) {
        ServiceMaterial nota = new ServiceMaterial(serviceId, type);
        nota.setAttempts(attempts);
        nota.setRank(rank);
        // The connection is opened here and closed on both the success path and the failure path,
        // because the exception is caught before close.
        db.open();
        try {
            int lineNumber = db.insertMaterialLine(nota, setNumbers);
            nota.setLineNumber(lineNumber);
        } catch (Exception e) {
            e.printStackTrace();
            // A failed insert yields null instead of a line without a valid number.
            nota = null;
        }
        db.close();
        return nota;
    }

    public Order loadOrder(DatabaseFacade db) { return db.findLatest(orderId); }

    /**
     * The order for the report's client data; a service without an order gets one filled from its
     * own client and address, as an order takes them from its client.
     */
    public Order loadReportOrder(Context context, DatabaseFacade db) {
        // loadOrder can return null. A detached order is built only when orderId is also 0, so a
        // non-zero orderId whose order is missing still returns null.
        Order orden = loadOrder(db);
        if (orden == null && orderId == 0) {
            orden = new Order();
            // The client id comes from subtypeId and the address id from variantId.
            orden.setClientId(subtypeId);
            orden.setAddressId(variantId);
            orden.validateData(db);
            orden.loadDetails(context, db);
        }
        return orden;
    }

    public ServiceReport loadParent(DatabaseFacade db) {
        // An id of 0 means the service is not stored yet, so no lookup is made.
        return serviceId != 0 ? db.findPlan(serviceId) : null;
    }

    public int getGridX() { return gridX; }

    public int getGridY() { return gridY; }

    public int getSortOrder() { return sortOrder; }

    public List<ServiceMaterial> listLines(DatabaseFacade db, boolean orderDescending) {
        return db.listServiceMaterials(serviceId, orderDescending);
    }

    /**
     * The String parameter named serviceId is an extra filter passed alongside this.serviceId.
     * Every caller in this class passes null for both filters.
     */
    public List<JobLine> listTasks(DatabaseFacade db, String serviceId, String workOrderNumber) {
        return db.listWorkLines(this.serviceId, serviceId, workOrderNumber);
    }

    public Order loadOrderInfo(DatabaseFacade db) {
        return loadOrder(db);
    }

    public double sumTaskBaseAmounts(DatabaseFacade db) {
        double total = 0;
        for (JobLine subtask : listTasks(db, null, null)) {
            // Tasks with a quantity of 0.1 or less are skipped. For example, quantities 0.05 and 2
            // with totals 3 and 40 sum to 40.
            if (subtask.getQuantity() > 0.1F)
                total += subtask.getTotal();
        }
        return total;
    }

    public double sumTaskTotals(DatabaseFacade db) {
        double total = 0;
        for (JobLine subtask : listTasks(db, null, null)) {
            // Uses the same 0.1 threshold. A task with a 100% discount counts at quantity ×
            // unitPrice instead of its total, so 2 × 15 adds 30.
            if (subtask.getQuantity() > 0.1F)
                if (subtask.getDiscountPercent() == 100)
                    total += (subtask.getQuantity() * subtask.getUnitPrice());
                else
                    total += subtask.getTotal();
        }
        return total;
    }

    public String joinTaskNotes(DatabaseFacade db) {
        List<JobLine> subtasks = listTasks(db, null, null);
        StringBuilder taskNotes = new StringBuilder();
        for (JobLine subtask : subtasks) {
            // Null or blank descriptions are skipped. Each kept description ends with a newline,
            // so tasks "a", " " and "b" give "a\nb\n".
            if (subtask.getDescription() != null && !subtask.getDescription().trim().isEmpty()) {
                taskNotes.append(subtask.getDescription()).append("\n");
            }
        }
        if (!taskNotes.toString().isEmpty()) {
            return taskNotes.toString();
        } else return "";
    }

    public boolean insertTemporaryLines(Context context) {
        LogReporter.logInfo("Servicio", "insertarLineasTemporales");
        DatabaseFacade db = DatabaseFacade.getInstance(context);
        AppSettings.getInstance(context);
        db.open();
        // Reads every material line of the service, ordered descending. If there is any, one
        // update clears the temporary flag on the service's lines. The method returns true in
        // every case.
        List<ServiceMaterial> temporaryLines = db.listServiceMaterials(this.getServiceId(), true);
        if (temporaryLines.size() > 0) {
            db.updateServiceMaterialsTemporary(serviceId, false);
        }
        db.close();
        return true;
    }

    /**
     * isDeletable, isEditable and isClosable all answer true when no order is found. isDeletable
     * (customer discounts), isClosable (stepped prices) and hasOffers ask the order's tariff.
     */
    public boolean isDeletable(DatabaseFacade db) {
        PriceList f = loadTariff(db);
        return f != null ? f.isApplyDiscount() : true;
    }

    public boolean isEditable(DatabaseFacade db) {
        Order f = loadOrderInfo(db);
        // Editable unless the order reports isStateTwo.
        return f != null ? !f.isStateTwo() : true;
    }

    public boolean isClosable(DatabaseFacade db) {
        PriceList clientInfo = loadTariff(db);
        return clientInfo != null ? clientInfo.isApplyScalePrices() : true;
    }

    /**
     * The tariff comes from the order's getNotice. It is null when there is no order, which makes
     * isDeletable, isClosable and hasOffers answer true.
     */
    private PriceList loadTariff(DatabaseFacade db) {
        Order order = loadOrderInfo(db);
        return order != null ? order.getNotice(db) : null;
    }

    public boolean isActiveStatus() { return status == 2 || status == 3 || status == 4; }

    public boolean isInProgress() { return status == 3; }

    public boolean isCompleted() { return completed; }

    public boolean isBillable() { return billable; }

    /**
     * Runs three stages and stops at the first failure: queued or running uploads for this order
     * and service, then missing amounts or lines, then each task. The bundle always has
     * servicio_autonum and ok, and on failure error_type, error_title and error_message, except
     * when a task fails, where that task's own bundle is returned instead.
     */
    public Bundle validateService(Context context, DatabaseFacade db) {
        Bundle result = new Bundle();
        result.putInt("servicio_autonum", this.getServiceId());
        result.putBoolean("ok", true);
        boolean validFlag = true;

        //validar existencia de adjuntos en cola
        Service servicio = this;
        List<String> tagsOrden = new ArrayList<>();
        // Only work carrying exactly this tag is found. For example, order 12 and service 7 give
        // Subida_orden_12_servicio_7.
        tagsOrden.add("Subida_orden_" + servicio.getOrderId() + "_servicio_" + servicio.getServiceId());
        WorkQuery enColaQuery = WorkQuery.Builder
                .fromTags(tagsOrden)
                .addStates(Arrays.asList(WorkInfo.State.RUNNING, WorkInfo.State.ENQUEUED))
                .build();
        Future<List<WorkInfo>> enColaFuture = WorkManager.getInstance(context).getWorkInfos(enColaQuery);
        try {
            // Future.get blocks the calling thread until WorkManager answers the query.
            if (enColaFuture.get().isEmpty()) {
                result.putBoolean("ok", true);
            } else {
                validFlag = false;
                result.putBoolean("ok", false);
                result.putString("error_type", "servicio_adjuntos");
                result.putString("error_title", context.getString(R.string.drive_servicio_enqued_title));
                result.putString("error_message", context.getString(R.string.drive_servicio_enqued));
            }
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            result.putBoolean("ok", true);
        }
        if (validFlag) {
            // Fails when there is no base amount and no material lines. Otherwise it fails when
            // task quantities sum to 0 and there are no material lines. sumTaskQuantity opens and
            // closes the database itself.
            if (baseAmount == 0 && listLines(db, false).size() == 0) {
                //servicio incompleto
                validFlag = false;
                result.putBoolean("ok", false);
                result.putString("error_type", "servicio");
                result.putString("error_title", context.getString(R.string.dialog_servicio_incompleto_titulo));
                result.putString("error_message", context.getString(R.string.dialog_servicio_incompleto_mensaje));
            } else if (sumTaskQuantity(db) == 0 && listLines(db, false).size() == 0) {
                validFlag = false;
                result.putBoolean("ok", false);
                result.putString("error_type", "servicio");
                result.putString("error_title", context.getString(R.string.dialog_servicio_incompleto_titulo));
                result.putString("error_message", context.getString(R.string.dialog_servicio_incompleto_mensaje));
            }
        }
        // Reached only when the upload and amount checks both passed.
        if (validFlag) {
            //validar cada subtask del servicio
            List<JobLine> subtasks = listTasks(db, null, null);
            boolean hasInfo = false;
            if (subtasks.size() > 0) {
                hasInfo = true;
                for (JobLine jobLine : subtasks) {
                    // The first failing task's bundle is returned with error_type set to
                    // servicio_trabajo. It keeps the task's title and message but carries no
                    // servicio_autonum.
                    Bundle valida = jobLine.validate(context);
                    if (!valida.getBoolean("ok", false)) {
                        valida.putBoolean("ok", false);
                        valida.putString("error_type", "servicio_trabajo");
                        valida.putString("error_title", valida.getString("error_title"));
                        valida.putString("error_message", valida.getString("error_message"));
                        return valida;
                    }
                }
            }
            // Having no tasks at all is its own error, even when the service has a base amount or
            // material lines.
            if (hasInfo) {
                result.putBoolean("ok", true);
            } else {
                result.putBoolean("ok", false);
                result.putString("error_type", "servicio");
                result.putString("error_title", context.getString(R.string.dialog_servicio_sin_datos_titulo));
                result.putString("error_message", context.getString(R.string.dialog_servicio_sin_datos_mensaje));
            }
        }
        return result;
    }

    public boolean isUrgent() { return urgent; }

    // true only when there are tasks and every one of them is time-fixed
    public boolean anyTaskDone(DatabaseFacade db) {
        List<JobLine> subtasks = listTasks(db, null, null);
        if (subtasks.size() > 0) {
            for (JobLine jobLine : subtasks) {
                if (!jobLine.isTimeFixed()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * With validate false the task checks are skipped. Tasks are finalized only when one is not
     * yet time-fixed. setServiceState(serviceId, 1) runs on every successful call.
     */
    public Bundle finishService(Context context, DatabaseFacade db, boolean validate) {
        Bundle result = new Bundle();
        boolean ok = true;
        if (validate) {
            // With validation on, result is the runTaskChecks bundle, so on failure its
            // error_message is copied to the error key.
            result = runTaskChecks(context, db);
            ok = result.getBoolean("ok");
        }
        if (ok) {
            if (hasPendingTasks(db)) {
                finalizeTasks(context, db);
            }
            db.setServiceState(serviceId, 1);
            result.putBoolean("ok", true);
        } else {
            result.putBoolean("ok", false);
            result.putString("error", result.getString("error_message"));
        }
        return result;
    }

    /**
     * Opens and closes the database around the read. Returns true at the first task that is not
     * time-fixed.
     */
    public boolean hasPendingTasks(DatabaseFacade db) {
        boolean pending = false;
        db.open();
        List<JobLine> tasks = listTasks(db, null, null);
        db.close();
        for (JobLine jobLine : tasks) {
            if (!jobLine.isTimeFixed()) {
                pending = true;
                break;
            }
        }
        return pending;
    }

    /**
     * Each task that is not time-fixed is closed at today's clock time and priced, then saved.
     * After that, every task, fixed or not, has its refs and unit price resolved again and is
     * saved once more. Finally the service is marked completed and written back.
     */
    public void finalizeTasks(Context context, DatabaseFacade db) {
        List<JobLine> tasks = listTasks(db, null, null);
        for (JobLine jobLine : tasks) {
            Calendar fecha_inicio;
            fecha_inicio = (Calendar) jobLine.getStartTime().clone();
            Calendar fecha_final = Calendar.getInstance();
            // Keeps the start's date but takes the current hour and minute, with seconds zeroed. A
            // task started at 9:15 on the 3rd and finished now at 11:45 gets an end of 11:45 on
            // the 3rd. A task from an earlier day therefore ends on that earlier day.
            fecha_inicio.set(Calendar.HOUR_OF_DAY, fecha_final.get(Calendar.HOUR_OF_DAY));
            fecha_inicio.set(Calendar.MINUTE, fecha_final.get(Calendar.MINUTE));
            fecha_inicio.set(Calendar.MILLISECOND, 0);
            fecha_inicio.set(Calendar.SECOND, 0);
            float horas = 0;
            if (!jobLine.isTimeFixed()) {
                AppSettings appSettings = AppSettings.getInstance(context);
                if (appSettings.isJobComputeTime()) {
                    horas = DateUtils.hoursBetween(jobLine.getStartTime(), fecha_inicio);
                    // Any value below 0.1 hours, including a negative one, becomes 0.
                    if (horas < 0.1f) { horas = BigDecimal.ZERO.floatValue(); }
                    jobLine.setQuantity(horas);
                } else
                    jobLine.setQuantity(0f);
                jobLine.setEndMillis(fecha_inicio.getTimeInMillis());
                jobLine.setTimeFixed(true);
                jobLine.resolveRefs(db);
                jobLine.resolveDiscount(db);
                jobLine.computeTotal(context, db);
                jobLine.resolveUnitPrice(db);
                db.saveRecord(jobLine);
            }
            jobLine.resolveRefs(db);
            jobLine.resolveUnitPrice(db);
            db.saveRecord(jobLine);
        }
        setCompleted(true);
        // updateService receives the service looked up by id through getLimit, not this instance.
        db.updateService(db.getLimit(this.getServiceId()));
    }

    /**
     * Returns the bundle of the first task whose validate is not ok. An empty task list passes.
     */
    public Bundle runTaskChecks(Context context, DatabaseFacade db) {
        // Validación de conjunto de tasks
        Bundle validacion = new Bundle();

        List<JobLine> subtasks = listTasks(db, null, null);
        for (JobLine subtask : subtasks) {
            Bundle valida = subtask.validate(context);
            if (!valida.getBoolean("ok", false)) {
                valida.putString("error_message", valida.getString("error_message"));
                valida.putBoolean("ok", false);
                return valida;
            }
        }
        validacion.putBoolean("ok", true);
        return validacion;
    }

    public List<ServiceAttachment> listAttachments(DatabaseFacade db) {
        return db.listServiceFiles(serviceId);
    }

    public void setServiceId(int servicioid) { serviceId = servicioid; }

    public int getServiceId() { return serviceId; }

    public void setPosition(int posicion) { position = posicion; }

    public int getKind() { return kind; }

    public void setCategoryId(int categoriaid) { this.categoryId = categoriaid; }

    public int getPosition() { return position; }

    public void setSubtypeId(int tipolistaprecioid) { subtypeId = tipolistaprecioid; }

    public int getCategoryId() { return categoryId; }

    public int countTasks(DatabaseFacade db) {
        return db.countWorkLines(this.serviceId);
    }

    public void setPlanId(int programaid) {
        this.planId = programaid;
    }

    public int getPlanId() {
        return planId;
    }

    public void setVariantId(int variantid) {
        this.variantId = variantid;
    }

    public int getVariantId() {
        return variantId;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getNotes() {
        return notes;
    }

    public CostCenter loadCategory(DatabaseFacade db) {
        return db.findItem(categoryId);
    }

    public Client loadSubtype(DatabaseFacade db) { return db.findAccount(subtypeId); }

    public boolean hasOffers(DatabaseFacade db) {
        PriceList priceList = loadTariff(db);
        return priceList != null ? priceList.isApplyOffers() : true;
    }

    public void setServiceTypeId(int tiposervicioid) { serviceTypeId = tiposervicioid; }

    public int getServiceTypeId() { return serviceTypeId; }

    public int countByTypeAndVariant(DatabaseFacade db) {
        return db.getAddressQlink(subtypeId, variantId);
    }

    public void setStatus(int estado) { status = estado; }

    public int getStatus() { return status; }

    public void setCompleted(boolean completado) {
        completed = completado;
    }

    public MaintenanceContract loadPlan(DatabaseFacade db){
        return db.getLink(planId);
    }

    public void setBillable(boolean facturable) { billable = facturable; }

    public void setBaseAmount(float cantidadbase) { baseAmount = cantidadbase; }

    public void setGrid(int gridx, int gridy) { gridX = gridx; gridY = gridy; }

    public void setUrgent(boolean urgente) {
        urgent = urgente;
    }

    public Employee loadServiceType(DatabaseFacade db) {
        return db.findEntry(serviceTypeId);
    }

    public void setSortOrder(int sortorder) {
        this.sortOrder = sortorder;
    }

    public List<Employee> listServiceTypes(DatabaseFacade db) { return db.listServiceEmployees(serviceId); }

    /**
     * True when any task has a non-zero refId. The database is opened and closed around the read.
     */
    public boolean hasFlaggedTask(DatabaseFacade db) {
        boolean attachments = false;
        db.open();
        List<JobLine> tasks = listTasks(db, null, null);
        db.close();
        for (JobLine jobLine : tasks) {
            if (jobLine.getRefId() != 0) {
                attachments = true;
                break;
            }
        }
        return attachments;
    }

    /**
     * Null when timestamp is 0. Otherwise returns a Calendar in the default time zone at that
     * instant.
     */
    public Calendar getStartCalendar() {
        if (timestamp != 0) {
            Calendar startTime = Calendar.getInstance();
            startTime.setTimeInMillis(timestamp);
            return startTime;
        }
        return null;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * A plain sum over all tasks, including those at or below 0.1 that the amount sums skip. The
     * database is opened and closed around the read.
     */
    public float sumTaskQuantity(DatabaseFacade db) {
        float totalHoras = 0f;
        db.open();
        List<JobLine> tasks = listTasks(db, null, null);
        db.close();
        for (JobLine jobLine : tasks) {
            totalHoras += jobLine.getQuantity();
        }
        return totalHoras;
    }

    public float getBaseAmount() { return baseAmount; }

    /**
     * When the order has a positive item id, the title starts with that id, and otherwise with the
     * order id. Both forms are followed by " - " and the service id. Without an order, only the
     * service id is formatted into the title template.
     */
    public String describeService(DatabaseFacade db, Context context) {
        db.open();
        String tituloServicio = "";
        Order orden = loadOrder(db);
        db.close();
        if (orden != null) {
            if (orden.getItemId() > 0) {
                tituloServicio = context.getString(R.string.format_item_id, String.valueOf(orden.getItemId()));
                return tituloServicio + " - " + String.format(context.getString(R.string.format_service_id), this.getServiceId());
            } else {
                tituloServicio = context.getString(R.string.format_order_id, orden.getId());
                return tituloServicio + " - " + String.format(context.getString(R.string.format_service_id), this.getServiceId());
            }
        } else {
            tituloServicio = String.format(context.getString(R.string.format_titulo_servicio), String.format(context.getString(R.string.format_service_id), this.getServiceId()));
            return tituloServicio;
        }
    }

    public int getSubtypeId() {
        return subtypeId;
    }

    public int getOrderId() {
        return orderId;
    }

    /**
     * Every getter from here on returns a field already exposed above, under another name. For
     * example, getAutonum returns serviceId, getCanal returns position and getDriveFolderId
     * returns notes.
     */
    public int getAutonum() {
        return serviceId;
    }

    public int getCanal() {
        return position;
    }

    public int getCentroCoste() {
        return categoryId;
    }

    public int getCliente() {
        return subtypeId;
    }

    public int getContratoMant() {
        return planId;
    }

    public int getDomicilio() {
        return variantId;
    }

    public String getDriveFolderId() {
        return notes;
    }

    public int getEmpleado() {
        return serviceTypeId;
    }

    public int getEstado() {
        return status;
    }

    public long getFechaCreacion() {
        return timestamp;
    }

    public float getHorasReales() {
        return baseAmount;
    }

    public int getIdOrden() {
        return orderId;
    }

    public int getPeriodoEjercicio() {
        return gridX;
    }

    public int getPeriodoNumero() {
        return gridY;
    }

    public int getSeccion() {
        return sortOrder;
    }

    public int getServerAutonum() {
        return kind;
    }

    public boolean isFinalizado() {
        return completed;
    }

    public boolean isGarantia() {
        return billable;
    }

    public boolean isRevision() {
        return urgent;
    }
}
