package es.brasalor.mobile.features.work.ui;

import android.os.Bundle;

import app.dialog.MessageDialog;

/**
 * Handles the "cancel finished service" dialog action.
 *
 * On confirmation, resets the service's range end, removes its plan
 * and refreshes the service list.
 */
class NoFinalizarDialogListener implements MessageDialog.ButtonListener {

    /**
     * Reference to the parent service listener.
     */
    final OrdenServicioListener parent;

    /**
     * Constructor that receives the parent listener.
     */
    NoFinalizarDialogListener(OrdenServicioListener parent) {
        this.parent = parent;
    }

    @Override
    public void onPositive(String id, Bundle args_) {
        // The range end reset and plan removal share one open session. The list is refreshed after
        // close so it reads the reopened state.
        parent.activity.database.open();
        parent.activity.database.setServiceState(parent.service.getServiceId(), 0);
        parent.activity.database.removePlan(parent.service.getServiceId());
        parent.activity.database.close();

        parent.activity.refreshServicios();
    }

    @Override
    public void onNegative(String id, Bundle args_) {
    }

    @Override
    public void onNeutral(String id, Bundle args_) {
    }
}
