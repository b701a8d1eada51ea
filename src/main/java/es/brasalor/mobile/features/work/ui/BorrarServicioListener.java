package es.brasalor.mobile.features.work.ui;

import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import es.brasalor.mobile.R;

import app.dialog.MessageDialog;
import app.drive.DriveRepository;
import app.util.FileTools;

import java.io.File;

/**
 * Handles the delete-service confirmation dialog.
 */
class BorrarServicioListener implements MessageDialog.ButtonListener {

    /**
     * Reference to the parent listener.
     */
    final OrdenServicioListener parent;

    /**
     * Constructor receiving the parent listener.
     * 
     * @param parent parent listener
     */
    BorrarServicioListener(OrdenServicioListener parent) {
        this.parent = parent;
    }

    @Override
    public void onPositive(String id, Bundle args_) {
        // The database stays open through every step below until the close at the end. No step in
        // between may close it.
        parent.activity.database.open();

        // Delete Drive file if service has notes
        if (parent.service.getNotes() != null) {
            // The Drive notes file is deleted only if an account is already signed in. Otherwise
            // the file is left on Drive and no sign-in is offered.
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(parent.activity.getApplicationContext());
            if (account != null) {
                DriveRepository driveService = new DriveRepository(
                        DriveRepository.createDriveService(parent.activity.getApplicationContext(),
                                account,
                                parent.activity.getString(R.string.app_name)));
                driveService.deleteFile(parent.service.getNotes());
            }
        }

        // Remove associated plan and PDF if batch is complete
        if (parent.activity.database.existsServicePart(parent.service.getServiceId())) {
            // This assumes a done batch always has a plan. The report key must be read before
            // removePlan below.
            String phase = parent.activity.database
                    .findPlan(parent.service.getServiceId()).getPartKey();
            String filename = FileTools.toSafeFileName(phase) + ".pdf";
            // Plain concatenation, so the worker directory path must already end with a separator.
            String filepath = FileTools.getWorkerDir(parent.activity) + filename;

            File file = new File(filepath);
            if (file.exists()) {
                file.delete();
            }

            parent.activity.database.removePlan(parent.service.getServiceId());
        }

        // Remove service and notify listeners
        parent.activity.database.deleteServiceFiles(parent.activity, parent.service.getServiceId());
        parent.activity.refreshServicios();

        Toast.makeText(parent.activity,
                parent.activity.getString(R.string.info_servicio_borrado),
                Toast.LENGTH_SHORT).show();

        // Update order status if no more services
        if (parent.activity.database.listKeys(
                parent.activity.orden.getId(), null, "ASC").size() == 0) {
            parent.activity.database.setWorkOrderState(parent.activity.orden.getId(), 0);
            parent.activity.orden.setState(0);

            parent.activity.updateToolbar();
            if (!parent.activity.fabNewService.isShown()) {
                parent.activity.fabNewService.show();
            }
            parent.activity.showFab();
        }

        parent.activity.database.close();
    }

    @Override
    public void onNegative(String id, Bundle args_) {
    }

    @Override
    public void onNeutral(String id, Bundle args_) {
    }
}
