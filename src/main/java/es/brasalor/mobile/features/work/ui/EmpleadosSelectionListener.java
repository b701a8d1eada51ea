/*
 * Applies a confirmed employee selection to the activity. Each entry of empleados is flagged by
 * whether its id is in the confirmed list, and the header label is rewritten from the number
 * confirmed.
 */
package es.brasalor.mobile.features.work.ui;

import es.brasalor.mobile.R;

import app.jobs.SelectableEmployee;
import app.jobs.Employee;

import java.util.List;

class EmpleadosSelectionListener implements EmployeeSelectionDialog.OnSelectionConfirmedListener {

    final EmpleadosClickListener clickListener;

    EmpleadosSelectionListener(EmpleadosClickListener clickListener) {

        this.clickListener = clickListener;
    }

    @Override
    public void onSelectionConfirmed(List<Employee> selectedEmployees) {

        // Matching is by id against the whole confirmed list; an employee absent from it is set to
        // false, and saveOrden later writes rows only for those left true.
        for (SelectableEmployee e : clickListener.activity.empleados) {

            // Verificar si está en la lista de seleccionados
            boolean isSelected = false;

            for (Employee s : selectedEmployees) {

                if (e.getId() == s.getId()) {
                    isSelected = true;
                    break;
                }
            }

            e.setSelected(isSelected);
        }

        // Same label rule as bindViews: with three confirmed it shows the order employee's name
        // plus 2, and with one or none just the name.
        if (selectedEmployees.size() > 1) {

            clickListener.tvEmpleado.setText(String.format(
                clickListener.activity.getString(R.string.format_empleado_orden_nueva),
                clickListener.empleado.getName(),
                selectedEmployees.size() - 1
            ));
        } else {
            clickListener.tvEmpleado.setText(clickListener.empleado.getName());
        }
    }
}
