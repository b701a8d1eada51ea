/*
 * Holds one row of the work order list as plain values that never change once built. The
 * constructor takes every field in declaration order, and each getter only returns its field, with
 * no setter anywhere. The order itself appears by autonum and order number, the cost center and
 * maintenance by both an autonum and a text reference, and the customer by flattened name, code
 * and address fields.
 */
package es.brasalor.mobile.features.work.ui;

/**
 * A row of the work order list, as WorkOrderDao.queryListItems reads it.
 */
public class WorkOrder {

    /**
     * Two ints side by side: autonum and order are separate values, and neither is derived from
     * the other here.
     */
    private int autonum;
    private int order;
    private String name;
    private int costCenterAutonum;
    private String costCenterReference;
    private int maintenanceAutonum;
    private String maintenanceReference;
    /**
     * Kept as the raw long it was given, with no conversion or time zone applied in this class.
     */
    private long serviceDate;
    /**
     * A single-character ERP code, with its readable text carried beside it in erpStatusDesc.
     */
    private char erpStatusCode;
    private String erpStatusDesc;
    private int priorityAutonum;
    private String priorityDesc;
    /**
     * An int status of its own, separate from the ERP status code above.
     */
    private int status;
    private String customerName;
    private String customerCode;
    private String customerAddress;
    private String customerCP;
    private String customerCity;
    private String customerProvince;
    /**
     * Two counts stored as given; nothing here checks that the finished count stays within the
     * total.
     */
    private int customerServiceNum;
    private int customerServiceFinishedNum;

    /**
     * Many neighbouring parameters share a type (int, String), so callers must keep this exact
     * order, because two swapped ints or Strings still compile and silently fill the wrong fields.
     */
    public WorkOrder(int autonum, int order, String name, int costCenterAutonum, String costCenterReference, int maintenanceAutonum, String maintenanceReference, long serviceDate, char erpStatusCode, String erpStatusDesc, int priorityAutonum, String priorityDesc, int status, String customerName, String customerCode, String customerAddress, String customerCP, String customerCity, String customerProvince, int customerServiceNum, int customerServiceFinishedNum) {
        this.autonum = autonum;
        this.order = order;
        this.name = name;
        this.costCenterAutonum = costCenterAutonum;
        this.costCenterReference = costCenterReference;
        this.maintenanceAutonum = maintenanceAutonum;
        this.maintenanceReference = maintenanceReference;
        this.serviceDate = serviceDate;
        this.erpStatusCode = erpStatusCode;
        this.erpStatusDesc = erpStatusDesc;
        this.priorityAutonum = priorityAutonum;
        this.priorityDesc = priorityDesc;
        this.status = status;
        this.customerName = customerName;
        this.customerCode = customerCode;
        this.customerAddress = customerAddress;
        this.customerCP = customerCP;
        this.customerCity = customerCity;
        this.customerProvince = customerProvince;
        this.customerServiceNum = customerServiceNum;
        this.customerServiceFinishedNum = customerServiceFinishedNum;
    }

    public int getAutonum() {
        return autonum;
    }

    public int getOrder() {
        return order;
    }

    public String getName() {
        return name;
    }

    public int getCostCenterAutonum() {
        return costCenterAutonum;
    }

    public String getCostCenterReference() {
        return costCenterReference;
    }

    public int getMaintenanceAutonum() {
        return maintenanceAutonum;
    }

    public String getMaintenanceReference() {
        return maintenanceReference;
    }

    public long getServiceDate() {
        return serviceDate;
    }

    public char getErpStatusCode() {
        return erpStatusCode;
    }

    public String getErpStatusDesc() {
        return erpStatusDesc;
    }

    public int getPriorityAutonum() {
        return priorityAutonum;
    }

    public String getPriorityDesc() {
        return priorityDesc;
    }

    public int getStatus() {
        return status;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getCustomerCode() {
        return customerCode;
    }

    public String getCustomerAddress() {
        return customerAddress;
    }

    public String getCustomerCP() {
        return customerCP;
    }

    public String getCustomerCity() {
        return customerCity;
    }

    public String getCustomerProvince() {
        return customerProvince;
    }

    public int getCustomerServiceNum() {
        return customerServiceNum;
    }

    public int getCustomerServiceFinishedNum() {
        return customerServiceFinishedNum;
    }
}
