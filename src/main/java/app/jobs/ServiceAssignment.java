/*
 * Holds two ints, an autonum and an employee id, set once by the constructor and only read
 * afterwards because no setters exist.
 */
package app.jobs;

/**
 * An employee assigned to a service (SERVICIOS_EMPLEADOS row).
 */
public class ServiceAssignment {

    private int autonum;
    private int employeeId;

    public ServiceAssignment(int autonum, int employeeId) {
        this.autonum = autonum;
        this.employeeId = employeeId;
    }

    public int getAutonum() {
        return autonum;
    }

    public int getEmployeeId() {
        return employeeId;
    }
}
