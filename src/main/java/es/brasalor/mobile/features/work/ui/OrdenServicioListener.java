/*
 * Acts on the option picked for one service of an order shown by ActOrden. Option 0 either tries
 * to mark the service finished or, when its status is 1, asks to revert it. Option 1 asks to
 * delete the service. The confirm dialogs get listener objects that reach the activity's database,
 * order and refresh methods through this object's fields. Every database access is wrapped in its
 * own open and close.
 */
package es.brasalor.mobile.features.work.ui;

import android.content.Intent;
import android.os.Bundle;

import app.dialog.MessageDialog;
import app.dialog.MessageDialogFragment;
import app.dialog.OptionListDialog;
import app.jobs.Service;

import es.brasalor.mobile.R;

/**
 * Handles the option chosen for a service of the order.
 */
class OrdenServicioListener implements OptionListDialog.OptionListener {

    /**
     * These fields are package-private and final so the dialog listeners created here can reach
     * them through their parent reference.
     */
    final ActOrden activity;
    final Service service;
    final Bundle args;

    OrdenServicioListener(ActOrden activity, Service service, Bundle args) {
        this.activity = activity;
        this.service = service;
        this.args = args;
    }

    /**
     * Only which values 0 and 1 are handled; any other option does nothing.
     */
    @Override
    public void onOptionSelected(final String id, int which, String text1, String text2, String text3) {
        switch (which) {
            case 0:
                //Para poder marcar un servicio como terminado es necesario primero terminar todos sus trabajos
                if (service.getStatus() != 1){
                    // Finishing requires at least one task. With zero tasks, the "no data" dialog
                    // below is shown instead.
                    activity.database.open();
                    int numTrabajos = service.countTasks(activity.database);
                    activity.database.close();

                    if (numTrabajos > 0) {
                        activity.database.open();
                        // validateItems reports through a Bundle. "ok" is the verdict; on failure,
                        // "error_type" selects the branch below, and it may carry a title, a
                        // message and the ids of the failing item.
                        Bundle ordenInfo = activity.orden.validateItems(activity.database, activity);
                        activity.database.close();

                        // On success, pending tasks are finalized before the service is marked
                        // finished, inside one open and close.
                        if (ordenInfo.getBoolean("ok")) {
                            activity.database.open();
                            if (service.hasPendingTasks(activity.database)) {
                                service.finalizeTasks(activity, activity.database);
                            }
                            activity.database.markServiceFinished(service.getServiceId());
                            activity.database.close();

                            activity.refreshServicios();
                        } else {
                            Intent datos;
                            MessageDialog mensaje;

                            // The default "" matches no case, so an unknown or missing error type
                            // shows nothing.
                            switch (ordenInfo.getString(
                                    "error_type",
                                    "")) {
                                // Elements of a order are incorrectly filled
                                case "orden":
                                    mensaje = MessageDialog.newInstance(
                                            ordenInfo.getString("error_title", ""),
                                            ordenInfo.getString("error_message", ""),
                                            activity.getString(android.R.string.ok),
                                            null, null, null, "dialog_sin_servicios");
                                    mensaje.show(activity.getSupportFragmentManager(),
                                            "dialog_sin_servicios");
                                    break;
                                // Opens ActServicio in modify mode on the service that failed
                                // validation, passing the error message to display.
                                case "servicio":
                                    datos = new Intent(activity, ActServicio.class);
                                    datos.putExtra("servicio_accion", "servicio_modificar");
                                    datos.putExtra("servicio_autonum", ordenInfo.getInt("servicio_autonum"));
                                    datos.putExtra("servicio_error", ordenInfo.getString("error_message"));
                                    activity.startActivity(datos);
                                    activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                                    break;
                                // Opens the failing task line of a service, identified by the
                                // service id and line number from validation.
                                case "servicio_trabajo":
                                    datos = new Intent(activity, ActServicioTrabajo.class);
                                    datos.putExtra("accion", "modificar");
                                    datos.putExtra("servicio_autonum", ordenInfo.getInt("servicio_trabajo_autonum"));
                                    datos.putExtra("linea_servicio", ordenInfo.getInt("servicio_trabajo_linea"));
                                    datos.putExtra("servicio_tarea_error", ordenInfo.getString("error_message"));
                                    activity.startActivity(datos);
                                    activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                                    break;
                                case "servicio_adjuntos":
                                    // The title and message come from this listener's args Bundle,
                                    // falling back to the queued-upload strings. ordenInfo goes to
                                    // ServicioAdjuntosListener, which reads the service id from it
                                    // for the modify button.
                                    mensaje = MessageDialog.newInstance(
                                            args.getString("error_title",
                                                    activity.getString(R.string.drive_servicio_enqued_title)),
                                            args.getString("error_message",
                                                    activity.getString(R.string.drive_servicio_enqued)),
                                            activity.getString(android.R.string.ok),
                                            activity.getString(R.string.servicio_boton_modificar),
                                            activity.getString(R.string.drive_cancel_que), null, "dialog_servicio");
                                    mensaje.setListener(new ServicioAdjuntosListener(this, mensaje, ordenInfo));
                                    mensaje.show(activity.getSupportFragmentManager(),
                                            "dialog_servicio_adjuntos");
                                    break;
                            }
                        }
                    } else {
                        // Shown when the service has no tasks.
                        MessageDialogFragment mensaje = MessageDialogFragment.newInstance(
                                activity.getString(R.string.dialog_servicio_sin_datos_titulo),
                                activity.getString(R.string.dialog_servicio_sin_datos_mensaje),
                                activity.getString(android.R.string.ok));
                        mensaje.show(activity.getSupportFragmentManager(),
                                "dialog_sin_empleados");
                    }
                }else{
                    //Si el servicio ya esta cerrado se pregunta si quiere cancelar finalizar
                    String serviceName = String.format(activity.getString(R.string.format_service_id), service.getServiceId());
                    // For a service with status 1, a yes or no dialog offers to undo the finish
                    // through NoFinalizarDialogListener.
                    MessageDialog mensaje = MessageDialog.newInstance(
                        activity.getString(R.string.label_servicio) + " " + serviceName,
                        activity.getString(R.string.dialog_cancelar_finalizado_servicio),
                        activity.getString(R.string.boton_si),
                        activity.getString(R.string.boton_no),
                        null, null, "dialog_no_finalizar");
                    mensaje.setListener(new NoFinalizarDialogListener(this));
                    mensaje.show(activity.getSupportFragmentManager(), "dialog_no_finalizar");
                }
                break;
            case 1:
                String serviceName = String.format(activity.getString(R.string.format_service_id), service.getServiceId());
                // Deletion only happens if the user confirms in this dialog, through
                // BorrarServicioListener.
                MessageDialog mensaje = MessageDialog.newInstance(
                        String.format(activity.getString(R.string.dialog_servicio_eliminar_titulo), serviceName),
                        activity.getString(R.string.dialog_servicio_eliminar_mensaje),
                        activity.getString(R.string.boton_eliminar),
                        activity.getString(R.string.boton_cancelar),
                        null, null, "dialogo_borrar_servicio");
                mensaje.setListener(new BorrarServicioListener(this));
                mensaje.show(activity.getSupportFragmentManager(), "dialogo_borrar_servicio");
                break;
        }
    }
}
