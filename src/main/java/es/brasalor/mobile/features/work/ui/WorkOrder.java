package es.brasalor.mobile.features.work.ui;

import android.content.Context;

import app.database.DatabaseFacade;
import app.jobs.Order;

import es.brasalor.mobile.R;

import java.util.Calendar;

/**
 * Representa el modelo de datos que se podrá usar dentro del adaptador
 */
public class WorkOrder {
    /**
     * Row model whose fields are all final and set once in the constructor.
     */
    private final int orderId;
    private final int itemId;
    private final String workToPerform;
    private final int costCenterId;
    private final String costCenter;
    private final int maintenanceContractId;
    private final String description;
    private final long serviceDate;
    private final char priority;
    private final String priorityText;
    private final int situationCode;
    private final String situationText;
    private final int syncStatus;
    private final String clientName;
    private final String brand;
    private final String address;
    private final String clientDocument;
    private final String population;
    private final String province;
    private final int completedCount;
    private final int totalCount;

    public WorkOrder(int orderId, int itemId, String workToPerform, int costCenterId, String costCenter,
            int maintenanceContractId, String description, long serviceDate, char priority,
            String priorityText, int situationCode, String situationText, int syncStatus,
            String clientName, String brand, String address, String clientDocument, String population,
            String province, int completedCount, int totalCount) {
        this.orderId = orderId;
        this.itemId = itemId;
        this.workToPerform = workToPerform;
        this.costCenterId = costCenterId;
        this.costCenter = costCenter;
        this.maintenanceContractId = maintenanceContractId;
        this.description = description;
        this.serviceDate = serviceDate;
        this.priority = priority;
        this.priorityText = priorityText;
        this.situationCode = situationCode;
        this.situationText = situationText;
        this.syncStatus = syncStatus;
        this.clientName = clientName;
        this.brand = brand;
        this.address = address;
        this.clientDocument = clientDocument;
        this.population = population;
        this.province = province;
        this.completedCount = completedCount;
        this.totalCount = totalCount;
    }

    public int getOrderId() {
        return orderId;
    }

    public int getCostCenterId() {
        return costCenterId;
    }

    public String getCostCenter() {
        return costCenter;
    }

    public String getClientDocument() {
        return clientDocument;
    }

    public String getAddress() {
        return address;
    }

    public String getBrand() {
        return brand;
    }

    public String getClientName() {
        return clientName;
    }

    public String getPopulation() {
        return population;
    }

    public String getProvince() {
        return province;
    }

    public int getMaintenanceContractId() {
        return maintenanceContractId;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    public char getPriority() {
        return priority;
    }

    public String getPriorityText() {
        return priorityText;
    }

    /**
     * A stored 0 means no date and gives null; any other value is read as epoch milliseconds
     * in the default time zone.
     */
    public Calendar getServiceDate() {
        Calendar result = null;
        if (serviceDate != 0) {
            result = Calendar.getInstance();
            result.setTimeInMillis(serviceDate);
        }

        return result;
    }

    public String getDisplayId(Context context) {
        String result;

        // The item id is used when positive; otherwise the order id is shown. The item id goes
        // in as a string, the order id as an int.
        if (getItemId() > 0) {
            result = context.getString(R.string.format_item_id, String.valueOf(getItemId()));
        } else {
            result = context.getString(R.string.format_order_id, getOrderId());
        }

        return result;
    }

    /**
     * Looks up by orderId, not itemId.
     */
    public Order getServiceFromDatabase(DatabaseFacade database) {
        return database.findLatest(orderId);
    }

    public int getSituationCode() {
        return situationCode;
    }

    public String getSituationText() {
        return situationText;
    }

    public int getItemId() {
        return itemId;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getCompletedCount() {
        return completedCount;
    }

    public String getWorkToPerform() {
        return workToPerform;
    }
}
