/*
 * Builds the list of incident-type options for a menu dialog, depending on whether the settings
 * grant permission to create incidents.
 */
package app.incident;

import android.content.Context;

import es.brasalor.mobile.R;

import java.util.ArrayList;
import java.util.List;

import adapter.MenuDialogOption;
import app.prefs.AppSettings;

public class IncidentTypes {

    /**
     * Returns a new list on every call. When the permission is missing, the list is empty, not
     * null.
     */
    public static List<MenuDialogOption> buildIncidentTypes(AppSettings appSettings, Context context) {

        ArrayList<MenuDialogOption> incidentTypes = new ArrayList<>();

        // All six options are added together, or none are.
        if (appSettings.isPermCreateIncident()) {
            // Each option pairs an icon, a label resolved through the context, a one-character
            // code as a string and the same color. The order of insertion is the order of the
            // list.
            incidentTypes.add(new MenuDialogOption(R.drawable.img_inc_administracion, context.getString(R.string.valor_incidencia_tipo_administracion), String.valueOf('A'), R.color.colorPrimaryDark));
            incidentTypes.add(new MenuDialogOption(R.drawable.img_inc_informeventa, context.getString(R.string.valor_incidencia_tipo_informe), String.valueOf('C'), R.color.colorPrimaryDark));
            incidentTypes.add(new MenuDialogOption(R.drawable.img_inc_nocompra, context.getString(R.string.valor_incidencia_tipo_sincompra), String.valueOf('V'), R.color.colorPrimaryDark));
            incidentTypes.add(new MenuDialogOption(R.drawable.img_inc_novisita, context.getString(R.string.valor_incidencia_tipo_novisita), String.valueOf('N'), R.color.colorPrimaryDark));
            incidentTypes.add(new MenuDialogOption(R.drawable.img_inc_reclamacion, context.getString(R.string.valor_incidencia_tipo_reclamacion), String.valueOf('I'), R.color.colorPrimaryDark));
            incidentTypes.add(new MenuDialogOption(R.drawable.img_inc_otra, context.getString(R.string.valor_incidencia_tipo_otros), String.valueOf('O'), R.color.colorPrimaryDark));
        }

        return incidentTypes;
    }

}
