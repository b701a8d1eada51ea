/*
 * Handles the buttons of the queued-attachments dialog. OK does nothing. Modify opens ActServicio
 * for the service id stored in the validation Bundle. The third button cancels the WorkManager
 * jobs tagged with this order and service, then dismisses the dialog.
 */
package es.brasalor.mobile.features.work.ui;

import android.content.Intent;
import android.os.Bundle;

import app.dialog.MessageDialog;

import androidx.work.WorkManager;

/**
 * Listener for the service attachments dialog actions.
 */
class ServicioAdjuntosListener implements MessageDialog.ButtonListener {

    final OrdenServicioListener parent;
    final MessageDialog dialog;
    final Bundle args;

    ServicioAdjuntosListener(OrdenServicioListener parent, MessageDialog dialog, Bundle args) {
        this.parent = parent; this.dialog = dialog; this.args = args;
    }

    @Override
    public void onPositive(String id, Bundle args_) {
    }

    @Override
    public void onNegative(String id, Bundle args_) {
        Intent servicio = new Intent(parent.activity, ActServicio.class);
        servicio.putExtra("servicio_accion", "servicio_modificar");
        servicio.putExtra("servicio_autonum", args.getInt("servicio_autonum"));
        parent.activity.startActivity(servicio);
    }

    @Override
    public void onNeutral(String id, Bundle args_) {
        // The tag joins the order id and the "servicio_autonum" from the callback Bundle args_.
        // For example, order 12 and service 3 give "Subida_orden_12_servicio_3".
        WorkManager.getInstance(parent.activity.getApplicationContext()).cancelAllWorkByTag("Subida_orden_" + parent.activity.orden.getId() +
                "_servicio_" + args_.getInt("servicio_autonum"));

        dialog.dismiss();
    }
}
