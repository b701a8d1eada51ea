/*
 * Opens the employee selection dialog over the activity's shared empleados list when the order
 * header is tapped. The confirmed selection goes to an EmpleadosSelectionListener, which reads
 * this object's activity, label and employee fields.
 */
package es.brasalor.mobile.features.work.ui;

import android.view.View;
import android.widget.TextView;

import app.jobs.Employee;

class EmpleadosClickListener implements View.OnClickListener {

    final ActOrdenDetalles activity;
    final TextView tvEmpleado;
    /**
     * The order's own employee, whose name always heads the label.
     */
    final Employee empleado;

    EmpleadosClickListener(ActOrdenDetalles activity, TextView tvEmpleado, Employee empleado) {

        this.activity = activity;
        this.tvEmpleado = tvEmpleado;
        this.empleado = empleado;
    }

    @Override
    public void onClick(View v) {

        EmployeeSelectionDialog dialog = EmployeeSelectionDialog.newInstance(
            activity.empleados
        );

        dialog.setSelectionListener(new EmpleadosSelectionListener(this));

        dialog.show(activity.getSupportFragmentManager(), "dialog_empleados_seleccionar");
    }
}
