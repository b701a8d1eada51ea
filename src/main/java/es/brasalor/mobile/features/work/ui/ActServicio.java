/*
 * Shows one work service on a single screen: its job lines, its material lines and its attached
 * files, with actions to add, edit, delete, finish, send or build a report for it. onCreate either
 * reloads the service from the database or creates one from a work order. refreshViews then wires
 * three lists, and each list is fed by a ViewModel that reloads from DatabaseFacade on a
 * background thread and posts to LiveData. Child screens return through launchers that refresh a
 * list or close the screen. Attachments are matched against a Google Drive folder, and uploads,
 * downloads and deletions run as WorkManager jobs tagged with the order and service ids, whose
 * progress three shared observers display.
 */
package es.brasalor.mobile.features.work.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import app.clients.Client;

import app.dialog.EditTextDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.dialog.MenuBottomSheet;
import app.dialog.MessageDialog;
import app.dialog.MessageDialogFragment;
import app.dialog.OptionListDialog;

import app.drive.DriveFile;
import app.drive.DriveRepository;

import app.workorder.info.EmpleadosDialogFragment;

import app.document.model.Article;
import app.document.model.Lot;

import es.brasalor.mobile.R;
import es.brasalor.mobile.features.catalog.ui.ActCatalogo;
import es.brasalor.mobile.service.sync.SyncFunctions;
import es.brasalor.mobile.util.drive.WorkerAdjuntos;

import app.listener.FragmentInteractionListener;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import app.jobs.SelectableEmployee;
import app.jobs.JobLine;
import app.jobs.Order;
import app.jobs.CostCenter;
import app.jobs.MaintenanceContract;
import app.jobs.ServiceReport;
import app.jobs.Service;
import app.jobs.ServiceAssignment;
import app.jobs.ServiceAttachment;
import app.jobs.ServiceMaterial;
import app.jobs.Employee;

import app.log.LogReporter;

import app.menu.MenuOption;

import app.http.NetworkUtils;

import app.prefs.AppSettings;

import app.barcode.BarcodeScanner;

import app.timesheet.Period;

import app.database.DatabaseFacade;

import app.util.DateUtils;
import app.util.FileTools;
import app.util.LocaleUtils;
import app.util.PermissionHelper;
import app.util.ScreenTools;

/**
 * Acts as listener for its own buttons, for option-list dialogs (both the file-source menu and the
 * per-attachment menu), and for clicks and long clicks on job rows. The dialog tags passed when
 * showing dialogs are the keys onOptionSelected switches on, so a renamed tag must be changed in
 * both places.
 */
public class ActServicio extends AppCompatActivity
        implements FragmentInteractionListener,
        View.OnClickListener,
        OptionListDialog.OptionListener,
        ServiceJobAdapter.OnJobClickListener,
        ServiceJobAdapter.OnJobLongClickListener {

    /**
     * Shared database facade. Queries here are usually bracketed by open() and close() around each
     * group of calls, and callbacks reopen it rather than relying on an earlier open, because they
     * run later, after the surrounding method has already closed it.
     */
    private DatabaseFacade db;
    /**
     * Application settings singleton, read for scanner type, sort order of jobs, routes mode,
     * period, worker codes, catalog permission and automatic behaviours such as adding a job line
     * or closing the order.
     */
    private AppSettings settings;

    /**
     * servicioAccion holds the "servicio_accion" extra ("servicio_modificar" or "servicio_nuevo");
     * when it stays null onCreate shows a generic error and finishes. tempPhotoPath holds the
     * content URI string given to the camera as its output, kept between launchCamera and the
     * cameraLauncher callback and saved in onSaveInstanceState so it survives recreation while the
     * camera app is in front.
     */
    private String servicioAccion, tempPhotoPath;

    /**
     * The service being shown. It is reloaded from the database in onCreate and in the
     * lineaLauncher callback, and its status is refreshed from the database in every onResume.
     */
    private Service servicio;
    /**
     * Work order the service belongs to; null for a service opened without an order id, which is
     * why the tariff lookup, header flags and attachment import all test it first.
     */
    private Order orden;
    /**
     * Job list adapter; getJobCount() is what generateParte, showOptionsMenu and onBackPressed use
     * to decide whether the service has any job lines, so those checks see only what the last
     * LiveData delivery put in it.
     */
    private ServiceJobAdapter trabajosAdapter;
    private TextView trabajosOrderLabel;
    /**
     * Material list adapter; its getCount() feeds the empty-service check in onBackPressed and the
     * missing-hours-or-materials warning in generateParte.
     */
    private MaterialAdapter materialesAdapter;
    private TextView trabajosEmptyView, materialesEmptyView;
    private View trabajosSeparator, materialesSeparator;

    /**
     * Attachment grid and its adapter; the adapter's list also carries a virtual "add" tile
     * appended by updateAdjuntosView.
     */
    private RecyclerView adjuntosList;
    private AttachmentAdapter adjuntosAdapter;
    /**
     * Progress bars shown by showTrabajosProgress and showMaterialesProgress and hidden again by
     * the list observers once new data is posted.
     */
    private ProgressBar trabajosProgress, materialesProgress;
    /**
     * Computed in refreshViews from routes mode, the running period and the worker codes, and
     * saved across recreation. When false the new-job and material controls are hidden; the job
     * launcher callback also checks it before showing the new-job layout again.
     */
    private boolean permiteModificar;

    // Lector de códigos de barras
    private BarcodeScanner lectorBarcode;
    /**
     * Created in onCreate only when the scanner type setting is "lector"; onResume passes it to
     * startScanning and onPause to stopScanning, so scans are handled only while the screen is in
     * the foreground.
     */
    private BarcodeScanReceiver barcodeReceiver;

    /**
     * Job and material ViewModels are created inside initTrabajosList and initMaterialesList, so
     * showTrabajosProgress and showMaterialesProgress must not run before refreshViews.
     */
    private ServicioTrabajosViewModel trabajosViewModel;
    private ServicioMaterialesViewModel materialesViewModel;
    /**
     * Obtained at the start of onCreate, before any code path that refreshes attachments, because
     * clearServicioState, the observers and the handler all call refresh on it.
     */
    private ServicioAdjuntosViewModel servicioAdjuntosModel;

    /**
     * Registered together in registerActivityLaunchers during onCreate. Each launch(...) call in
     * this class depends on registration having happened first; each callback decides what to
     * reload when the child screen returns.
     */
    private ActivityResultLauncher<Intent> trabajoLauncher, materialLauncher, lineaLauncher, parteLauncher, cameraLauncher,
            driveLoginLauncher, filePickerLauncher;

    /**
     * Main-thread handler built by initUiHandler; message 1 reloads the attachment list, and
     * syncAdjuntosResult sends that message after it has rewritten attachment rows.
     */
    private Handler uiHandler;
    /**
     * WorkInfo observers for upload, download and delete jobs, built in initAdjuntoObservers. They
     * share one progress strip and one cancel button, so whichever observer last saw a RUNNING
     * state owns the cancel action.
     */
    private Observer<WorkInfo> uploadObserver;
    private Observer<WorkInfo> downloadObserver;
    private Observer<WorkInfo> deleteObserver;


    /**
     * Asks whether to reopen a finished service. The title is formatted with the name from
     * loadSubtype, or an empty string when there is none; the database is opened only for that
     * lookup and closed before the dialog appears, since the answer comes back later.
     */
    private void showUnfinishDialog() {
        db.open();

        String message = String.format(getString(R.string.dialog_desfinalizar_titulo),
                servicio.loadSubtype(db) != null ? servicio.loadSubtype(db).getName() : "");

        db.close();
        MessageDialog messageDialog = MessageDialog.newInstance(message,
                getString(R.string.dialog_cancelar_finalizado_servicio),
                getString(R.string.boton_si),
                getString(R.string.boton_no), null, null,
                "dialog_no_finalizar");

        messageDialog.setListener(new MessageDialog.ButtonListener() {
            @Override
            public void onNeutral(String title, Bundle arguments) {
            }

            // Confirming discards the generated PDF and resets the service and report state
            // through discardPendingPdf; the work order is reset to state 0 only when it is
            // currently in state 1, so orders in other states keep theirs.
            @Override
            public void onPositive(String title, Bundle arguments) {
                // Eliminamos el PDF si ya había sido generado
                discardPendingPdf();

                // Guardamos la orden como sin enviar
                if (orden != null && orden.getState() == 1) {
                    db.open();
                    db.setWorkOrderState(orden.getId(), 0);
                    db.close();
                }
            }

            @Override
            public void onNegative(String title, Bundle arguments) {
            }
        });
        messageDialog.show(getSupportFragmentManager(), "dialog_no_finalizar");
    }

    /**
     * Asks before deleting the whole service. The title embeds the service id formatted with
     * format_service_id.
     */
    private void showDeleteServicioDialog() {
        String titulo = String.format(getString(R.string.dialog_eliminar_servicio_titulo),
                String.format(getString(R.string.format_service_id), servicio.getServiceId()));
        MessageDialog messageDialog = MessageDialog.newInstance(titulo,
                getString(R.string.dialog_eliminar_servicio_mensaje),
                getString(R.string.boton_si),
                getString(R.string.boton_no), null, null,
                "dialog_eliminar_servicio");
        messageDialog.setListener(new MessageDialog.ButtonListener() {
            @Override
            public void onNeutral(String title, Bundle arguments) {
            }

            // Deletion order: remove the Drive folder named by getNotes (used as the Drive folder
            // id throughout this class), then the local service files, then the report PDF and
            // plan, then close and finish with RESULT_OK.
            @Override
            public void onPositive(String title, Bundle arguments) {
                db.open();

                // Borramos los adjuntos del Drive
                if (servicio.getNotes() != null) {
                    GoogleSignInAccount cuenta = GoogleSignIn.getLastSignedInAccount(getApplicationContext());
                    if (cuenta != null) {
                        com.google.api.services.drive.Drive driveService = DriveRepository.createDriveService(getApplicationContext(), cuenta, getString(R.string.app_name));
                        DriveRepository driveRepository = new DriveRepository(driveService);
                        // Borramos el directorio del Drive
                        driveRepository.deleteFile(servicio.getNotes());
                    }
                }
                // Eliminamos el servicio
                db.deleteServiceFiles(ActServicio.this, servicio.getServiceId());

                // Si existe un parte asociado, eliminamos también el PDF
                if (db.existsServicePart(servicio.getServiceId())) {
                    String pdfName = FileTools.toSafeFileName(servicio.loadParent(db).getPartKey()) + ".pdf";
                    String path = FileTools.getWorkerDir(ActServicio.this) + pdfName;
                    File pdf = new File(path);
                    if (pdf.exists()) {
                        pdf.delete();
                    }
                    db.removePlan(servicio.getServiceId());
                }

                db.close();

                Toast.makeText(ActServicio.this, getString(R.string.toast_info_servicio_eliminado), Toast.LENGTH_SHORT).show();
                finishWithResult(RESULT_OK);
            }

            @Override
            public void onNegative(String title, Bundle arguments) {
            }
        });
        messageDialog.show(getSupportFragmentManager(), "dialog_eliminar_servicio");
    }

    /**
     * Validates the service before sending. validateService returns a Bundle whose "ok" flag
     * decides the path; on failure "error_type" picks one of three reactions, and an unknown or
     * missing type falls through the switch with no dialog at all.
     */
    private void sendServicio() {
        db.open();
        Bundle params = servicio.validateService(this, db);
        // Se comprueba si el servicio tiene todos los datos necesarios
        if (!params.getBoolean("ok")) {
            String tipoError = params.getString("error_type", "");
            switch (tipoError) {
                case "servicio":
                    // "servicio" errors show the title and message from the Bundle, with string
                    // resources as fallbacks when a key is absent.
                    MessageDialog errorDialog = MessageDialog.newInstance(
                            params.getString("error_title", getString(R.string.dialog_servicio_sin_datos_titulo)),
                            params.getString("error_message", getString(R.string.dialog_servicio_enviar_titulo)),
                            getString(android.R.string.ok), null, null, null,
                            "dialog_servicio");
                    errorDialog.show(getSupportFragmentManager(), "dialog_servicio");
                    break;
                // "servicio_trabajo" errors open the offending job line with its error message. It
                // is started with startActivity, so unlike generateParte no trabajoLauncher
                // callback refreshes the job list on return.
                case "servicio_trabajo":
                    Intent editar = new Intent(this, ActServicioTrabajo.class);
                    editar.putExtra("accion", "modificar");
                    editar.putExtra("servicio_autonum", params.getInt("servicio_trabajo_autonum"));
                    editar.putExtra("linea_servicio", params.getInt("servicio_trabajo_linea"));
                    editar.putExtra("servicio_tarea_error", params.getString("error_message"));
                    startActivity(editar);
                    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                    break;
                // "servicio_adjuntos" errors report attachments still being uploaded; the neutral
                // button cancels them.
                case "servicio_adjuntos":
                    MessageDialog messageDialog = MessageDialog.newInstance(
                            params.getString("error_title", getString(R.string.drive_servicio_enqued_title)),
                            params.getString("error_message", getString(R.string.drive_servicio_enqued)),
                            getString(android.R.string.ok),
                            null,
                            getString(R.string.drive_cancel_que), null,
                            "dialog_servicio");
                    messageDialog.setListener(new MessageDialog.ButtonListener() {
                        @Override
                        public void onNeutral(String title, Bundle arguments) {
                            // This tag must equal the one built in uploadAdjuntos, in the upload
                            // observer and in initAdjuntosList, otherwise cancelAllWorkByTag
                            // matches nothing.
                            String workName = "Subida_orden_" + servicio.getOrderId() + "_servicio_" + servicio.getServiceId();
                            WorkManager.getInstance(getApplicationContext()).cancelAllWorkByTag(workName);
                            messageDialog.dismiss();
                        }

                        @Override
                        public void onNegative(String title, Bundle arguments) {
                        }

                        @Override
                        public void onPositive(String title, Bundle arguments) {
                        }
                    });
                    messageDialog.show(getSupportFragmentManager(), "dialog_servicio_adjuntos");
                    break;
            }
        } else {
            MessageDialog messageDialog = MessageDialog.newInstance(
                    getString(R.string.dialog_servicio_enviar_titulo),
                    getString(R.string.dialog_servicio_enviar_mensaje),
                    getString(R.string.boton_enviar),
                    getString(R.string.boton_cancelar), null, null,
                    "dialog_servicio_guardar");
            messageDialog.setListener(new MessageDialog.ButtonListener() {
                @Override
                public void onNeutral(String title, Bundle arguments) {
                }

                // On confirmation finishService is called with true and the database is reopened
                // because the outer method closed it long before the user answers. Success
                // refreshes the jobs and leaves with RESULT_OK; failure shows the "error" string
                // from the returned Bundle and keeps the screen open.
                @Override
                public void onPositive(String title, Bundle arguments) {
                    db.open();
                    // Cerramos el servicio
                    Bundle params = servicio.finishService(ActServicio.this, db, true);
                    db.close();
                    if (params.getBoolean("ok")) {
                        showTrabajosProgress();
                        finishWithResult(RESULT_OK);
                    } else {
                        MessageDialogFragment.newInstance(getString(R.string.dialog_error_servicio_titulo),
                                params.getString("error"),
                                getString(R.string.boton_aceptar))
                                .show(ActServicio.this.getSupportFragmentManager(), "ActServicio");
                    }
                }

                @Override
                public void onNegative(String title, Bundle arguments) {
                }
            });
            messageDialog.show(getSupportFragmentManager(), "dialog_servicio_guardar");
        }
        db.close();
    }

    /**
     * Opens or creates the service report. When the service is editable and its status is not 2,
     * it needs at least one job line, runs runTaskChecks, closes any jobs still running, sums
     * totals and may warn before openParte. Otherwise it goes straight to the report summary
     * screen.
     */
    private void generateParte() {
        if (isEditable() && (servicio.getStatus() != 2)) {
            if (trabajosAdapter.getJobCount() != 0) {

                db.open();
                Bundle params = servicio.runTaskChecks(this, db);
                db.close();

                // Comprobamos si hay líneas sin finalizar
                if (params.getBoolean("ok")) {
                    // Si el servicio tiene trabajos siendo realizados, se cierran los trabajos
                    db.open();
                    boolean pendientes = servicio.hasPendingTasks(db);
                    db.close();
                    // Running jobs are closed before the totals are read, so the sums below
                    // include the times those lines just received.
                    if (pendientes) {
                        db.open();
                        // Finalizamos los trabajos del servicio
                        servicio.finalizeTasks(this, db);
                        db.close();

                        showTrabajosProgress();
                    }

                    db.open();
                    double totalParte = servicio.sumTaskTotals(db);
                    double baseImponible = servicio.sumTaskBaseAmounts(db);
                    float tiempo = servicio.sumTaskQuantity(db);
                    db.close();

                    // Warnings are tested in order and the first match wins. Example: 0 hours and
                    // no materials gives the hours-or-materials warning; 2 hours with total 0
                    // gives the no-price warning; total above 0 but base 0 and no materials gives
                    // the generic alert; 0 hours with 3 materials and a total of 50 gives the
                    // hours-to-bill warning. Any warning only asks, and "yes" still opens the
                    // report.
                    MessageDialog messageDialog = null;
                    if (tiempo <= 0 && (materialesAdapter.getCount() <= 0)) {
                        messageDialog = MessageDialog.newInstance(
                                getString(R.string.label_generar_parte),
                                getString(R.string.dialog_parte_error_horas_o_materiales),
                                getString(R.string.boton_si),
                                getString(R.string.boton_no), null, null,
                                "dialog_pregunta_error");
                    } else if (totalParte == BigDecimal.ZERO.doubleValue()) {
                        messageDialog = MessageDialog.newInstance(
                                getString(R.string.label_generar_parte),
                                getString(R.string.dialog_parte_error_sin_precio),
                                getString(R.string.boton_si),
                                getString(R.string.boton_no), null, null,
                                "dialog_pregunta_generar_parte");
                    } else if (baseImponible == BigDecimal.ZERO.doubleValue() && materialesAdapter.getCount() == 0 && (servicio.getStatus() != 2)){
                        messageDialog = MessageDialog.newInstance(
                                getString(R.string.label_generar_parte),
                                getString(R.string.dialog_generar_parte_mensaje_alerta),
                                getString(R.string.boton_si),
                                getString(R.string.boton_no), null, null,
                                "dialog_pregunta_generar_parte");
                    } else if (tiempo == 0) {
                        messageDialog = MessageDialog.newInstance(
                                getString(R.string.label_generar_parte),
                                getString(R.string.dialog_parte_error_horas_facturar),
                                getString(R.string.boton_si),
                                getString(R.string.boton_no), null, null,
                                "dialog_pregunta_error");
                    }

                    // Si hay error mostramos el diálogo correspondiente
                    if (messageDialog != null) {
                        messageDialog.setListener(new MessageDialog.ButtonListener() {
                            @Override
                            public void onNeutral(String title, Bundle arguments) {
                            }

                            @Override
                            public void onPositive(String title, Bundle arguments) {
                                openParte();
                            }

                            @Override
                            public void onNegative(String title, Bundle arguments) {
                            }
                        });
                        messageDialog.show(getSupportFragmentManager(), "dialog_pregunta_error");
                    } else
                        this.openParte();


                } else {

                    Intent editar = new Intent(this, ActServicioTrabajo.class);
                    editar.putExtra("accion", "modificar");
                    editar.putExtra("servicio_autonum", params.getInt("servicio_trabajo_autonum"));
                    editar.putExtra("linea_servicio", params.getInt("servicio_trabajo_linea"));
                    editar.putExtra("servicio_tarea_error", params.getString("error_message"));
                    trabajoLauncher.launch(editar);
                    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                }
            } else
                MessageDialogFragment.newInstance(getString(R.string.dialog_error_servicio_titulo), getString(R.string.orden_trabajo_servicio_sin_empleado), getString(R.string.boton_aceptar))
                        .show(getSupportFragmentManager(), "dialog_fragment_error");
        } else {
            Intent tarea = new Intent(this, ActServicioParteResumen.class);
            tarea.putExtra("key_servicio_autonum", servicio.getServiceId());
            startActivity(tarea);
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        }
    }

    /**
     * Lets the user choose the service team. While status is not 2 a selectable list is built from
     * queryEmpleados; otherwise a read-only team dialog is shown with the sent-document header
     * colour.
     */
    private void showEmpleadosDialog() {
        // Obtenemos la lista de empleados
        if (servicio.getStatus() != 2) {
            db.open();
            List<SelectableEmployee> empleados = queryEmpleados(db.getDatabase());
            db.close();

            EmployeeSelectionDialog dialog = EmployeeSelectionDialog.newInstance(empleados);
            dialog.setSelectionListener(new EmployeeSelectionDialog.OnSelectionConfirmedListener() {
                @Override
                public void onSelectionConfirmed(List<Employee> selectedEmployees) {
                    // The confirmed selection replaces the service's assignments in one open/close
                    // pass: all links are removed and one is added per chosen employee, so an
                    // empty selection leaves the service with no assigned employees.
                    db.open();

                    // deleteServiceEmployees runs once for the service before addServiceEmployee runs for
                    // each selected employee; keep that order.
                    db.deleteServiceEmployees(servicio.getServiceId());
                    for (Employee empleado : selectedEmployees) {
                        db.addServiceEmployee(servicio.getServiceId(), empleado.getId());
                    }

                    db.close();
                }
            });
            dialog.show(getSupportFragmentManager(), "dialog_empleados_seleccionar");
        } else {
            EmpleadosDialogFragment dialog = EmpleadosDialogFragment.newInstanceForServicio(servicio.getServiceId());
            dialog.setColorCabecera(R.color.documento_enviado_toolbar);
            dialog.show(getSupportFragmentManager(), "dialog_servicio_empleados");
        }
    }

    /**
     * Edits the service's client data in ActServicioLibre through lineaLauncher, whose callback
     * reloads the header. When a closed report exists the user must first agree to discard it, and
     * only then is the edit screen launched.
     */
    private void modifyServicioCliente() {
        if (isEditable()) {
            Intent i = new Intent(this, ActServicioLibre.class);
            i.putExtra("servicio_accion", "servicio_modificar");
            i.putExtra("autonum_servicio", servicio.getServiceId());

            lineaLauncher.launch(i);

            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        } else {
            MessageDialog messageDialog = MessageDialog.newInstance(
                    getString(R.string.dialog_error_existe_parte_titulo),
                    getString(R.string.dialog_error_existe_parte_mensaje),
                    getString(R.string.boton_si),
                    getString(R.string.boton_no), null, null,
                    "dialog_modificar_servicio_item");
            messageDialog.setListener(new MessageDialog.ButtonListener() {
                @Override
                public void onNeutral(String title, Bundle bundle) {
                }

                @Override
                public void onPositive(String title, Bundle bundle) {
                    discardPendingPdf();

                    Intent modificar = new Intent(ActServicio.this, ActServicioLibre.class);
                    modificar.putExtra("servicio_accion", "servicio_modificar");
                    modificar.putExtra("autonum_servicio", servicio.getServiceId());
                    lineaLauncher.launch(modificar);

                    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

                }

                @Override
                public void onNegative(String title, Bundle bundle) {
                }
            });
            messageDialog.show(getSupportFragmentManager(), "dialog_modificar_servicio_item");
        }

    }

    /**
     * Opens the client data read-only with startActivity; no result is expected, so nothing is
     * reloaded on return.
     */
    private void viewServicioInfo() {
        Intent i = new Intent(this, ActServicioLibre.class);
        i.putExtra("servicio_accion", "servicio_ver");
        i.putExtra("autonum_servicio", servicio.getServiceId());
        startActivity(i);

        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    /**
     * Shows the spinner and triggers a background reload; the LiveData observer in
     * initMaterialesList hides the spinner when the new list arrives.
     */
    private void showMaterialesProgress() {
        materialesProgress.setVisibility(View.VISIBLE);
        materialesViewModel.refresh(this);
    }

    /**
     * Same pattern for jobs: the observer set up in initTrabajosList hides the spinner once
     * loadFromDb posts the reloaded list.
     */
    private void showTrabajosProgress() {
        trabajosProgress.setVisibility(View.VISIBLE);
        trabajosViewModel.refresh(this);
    }


    /**
     * Common exit: calls SyncFunctions.unlockSync, sets the given result with an empty Intent,
     * finishes and plays the reverse slide.
     */
    private void finishWithResult(int result) {
        SyncFunctions.unlockSync();
        setResult(result, new Intent());
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * A service stays editable unless its report exists, has kind 1 and has a description.
     * Example: kind 1 with a null description is still editable; kind 0 is always editable here.
     */
    private boolean isEditable() {
        db.open();
        // El servicio es editable si no tiene parte cerrado
        ServiceReport parte = servicio.loadParent(db);
        db.close();
        return (parte == null) || (parte.getKind() != 1) || (parte.getDescription() == null);
    }

    /**
     * Turns a scanned barcode into a material line. It extracts an article code and optional lot,
     * looks the code up, then opens either the material editor for a single match or the catalog
     * search for zero or several matches.
     */
    private void handleScannedCode(String code) {
        // Resultado de código de barras

        List<Article> articulos = new ArrayList<>();
        db.open();

        // Es un GS1?
        String lote = null;
        // GS1 codes are parsed; the "agrupacion" value replaces the scanned code for the lookup
        // (the original code is kept when absent), and "lote" becomes the lot. This path adds no
        // articles itself, so the catalog lookups below always run for it.
        if (BarcodeScanner.isGs1Code(code)) {
            BaseBundle datosGS1 = BarcodeScanner.parseGs1(code);
            code = datosGS1.getString("agrupacion", code);
            lote = datosGS1.getString("lote", null);
        } else {
            // ¿Contiene LOT-?
            if (code.contains("LOT-")) {
                // Internal lot labels: every "LOT-" is stripped, e.g. "LOT-A12" becomes "A12", and
                // the lots of the default warehouse with that code supply the articles. The lot is
                // kept only when at least one lot row was found.
                String loteCodigo = code.replace("LOT-", "");
                // Lote interno. Búsqueda de artículo.
                List<Lot> lotes = db.listProductsFor(loteCodigo, settings.getDefaultWarehouse());
                if (lotes.size() > 0)
                    lote = loteCodigo;
                for (int i = 0; i < lotes.size(); i++) {
                    articulos.add(lotes.get(i).loadArticle(db));
                }
            }
        }

        // Fallbacks use the upper-cased code, first through findCategoriesBy and then
        // findCategories, and only while no article has been found yet.
        if (articulos.size() == 0)
            articulos = db.findCategoriesBy(null, null, null, code.toUpperCase(), null);
        if (articulos.size() == 0)
            articulos = db.findCategories(null, null, null, code.toUpperCase(), null);
        db.close();


        // Tariff defaults to 1. With an order it is the order's getNoticeId; without one it is the
        // client's rate when the service has a nonzero subtype id, and stays 1 otherwise. onClick
        // repeats this rule for the catalog button.
        int tarifa = 1;
        if (orden != null)
            tarifa = orden.getNoticeId();
        else {
            if (servicio.getSubtypeId() != 0) {
                db.open();
                tarifa = servicio.loadSubtype(db).getRateId();
                db.close();
            }
        }

        if (articulos.size() == 1) {
            // Código de barras asociado a un artículo

            Intent cat = new Intent(this, ActServicioTrabajoMaterial.class);
            cat.putExtra("servicio_accion", "linea_nueva");
            cat.putExtra("articulo_autonum", articulos.get(0).getId());
            cat.putExtra("solo_stock", false);
            cat.putExtra("servicio_autonum", servicio.getServiceId());
            cat.putExtra("servicio_linea", 0);
            cat.putExtra("tarifa", tarifa);
            cat.putExtra("servicio_lote", lote);
            cat.putExtra("articulo_codbarras", code);
            materialLauncher.launch(cat);
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

        } else {
            // Búsqueda por código de barras en el catálogo
            Intent catalogo = new Intent(this, ActCatalogo.class);
            catalogo.putExtra("accion", "accion_insertar_linea_serv");
            catalogo.putExtra("servicio_autonum", servicio.getServiceId());
            catalogo.putExtra("servicio_linea", 0);
            catalogo.putExtra("catalogo_tarifa", tarifa);
            catalogo.putExtra("accion_buscar", code);

            materialLauncher.launch(catalogo);
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        }
    }

    /**
     * Starts the camera with an output file in this service's attachment directory, exposed
     * through FileProvider; the authority string must match the provider declared for the app or
     * getUriForFile throws.
     */
    private void launchCamera() {
        // Sacar foto con la cámara y enviarla a Drive
        Intent intentCamara = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intentCamara.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intentCamara.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intentCamara.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            // The file name is "JPEG_" + a yyyyMMdd_HHmmss timestamp + "_.jpg", so two shots in
            // the same second get the same name.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", LocaleUtils.getLocale()).format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";
            String dir = FileTools.getWorkerAttachmentsDir(getApplicationContext(), servicio.getOrderId(), servicio.getServiceId());
            File pictureDir = new File(dir);
            File image = new File(pictureDir, imageFileName + ".jpg");
            Uri photoURI = FileProvider.getUriForFile(getApplicationContext(),
                    "es.brasalor.mobile.pathprovider",
                    image);
            intentCamara.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            // The content URI string, not a file path, is kept; cameraLauncher passes this same
            // string to uploadAdjuntos as the URI to upload.
            tempPhotoPath = photoURI.toString();
            cameraLauncher.launch(intentCamara);
        } catch (ActivityNotFoundException e) {
            // display error state to the user
            e.printStackTrace();
            Toast.makeText(ActServicio.this,
                    getString(R.string.info_error_camara),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the document picker for any MIME type with multiple selection enabled;
     * filePickerLauncher receives one URI in getData or several in ClipData.
     */
    private void launchFilePicker() {
        // Enviar un fichero de almacenamiento
        Intent intentImagenes = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intentImagenes.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intentImagenes.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intentImagenes.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intentImagenes.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intentImagenes.setType("*/*");
        filePickerLauncher.launch(intentImagenes);
    }

    /**
     * Throws away a generated report: deletes its PDF, resets the report state and its movements,
     * removes the plan keyed by the service id, then resets the service itself through
     * clearServicioState. Nothing happens to the report when none exists, but the service state is
     * reset in every case.
     */
    private void discardPendingPdf() {
        // Eliminar el parte asociado
        db.open();
        if (db.existsServicePart(servicio.getServiceId())) {
            String pdfName = FileTools.toSafeFileName(servicio.loadParent(db).getPartKey()) + ".pdf";
            String path = FileTools.getWorkerDir(this) + pdfName;
            java.io.File pdf = new java.io.File(path);
            if (pdf.exists()) {
                pdf.delete();
            }
            db.setServicePartStateAndClearMovements(servicio.getServiceId(), 0);
            db.removePlan(servicio.getServiceId());
        }
        db.close();

        clearServicioState();
    }

    /**
     * Writes state 0 to the database and mirrors it in memory, also clearing the completed flag,
     * so updateAdjuntosView shows the add tile again on the next attachment refresh and the
     * toolbar returns to the unsent colours.
     */
    private void clearServicioState() {
        db.open();
        db.setServiceState(servicio.getServiceId(), 0);
        db.close();

        servicio.setStatus(0);
        servicio.setCompleted(false);
        if (servicioAdjuntosModel != null)
            servicioAdjuntosModel.refresh(this);
        applyStatusColors();
    }

    /**
     * Reconciles attachment rows with the service's Drive folder. It needs a connection, a service
     * and a folder id; the local list is read now, the folder listing runs asynchronously, and
     * only its success result is handled, by syncAdjuntosResult with the given handler.
     */
    private void syncAdjuntosWithDrive(Handler handler) {
        if (NetworkUtils.isConnected(this) && servicio != null && servicio.getNotes() != null) {
            db.open();
            // Lista de los adjuntos de la BBDD
            List<ServiceAttachment> adjuntos = db.listServiceFiles(servicio.getServiceId());
            db.close();

            GoogleSignInAccount cuenta = GoogleSignIn.getLastSignedInAccount(this);
            if (cuenta != null) {
                com.google.api.services.drive.Drive driveServicio = DriveRepository.createDriveService(this, cuenta, getString(R.string.app_name));
                DriveRepository driveRepository = new DriveRepository(driveServicio);

                // The listener is bound to this activity, so it is not called once the activity is
                // destroyed.
                driveRepository.listFiles(servicio.getNotes()).addOnSuccessListener(this, archivos ->
                        syncAdjuntosResult(adjuntos, handler, archivos));


            }
        }
    }

    /**
     * Applies the colour set for the current status: 1 uses the finished colours, 2 the sent
     * colours, any other value (or a null service) the unsent ones. Each view is null-checked
     * before use. It also reinstalls the toolbar as the action bar and resets the title, which is
     * why onResume and clearServicioState call it too.
     */
    private void applyStatusColors() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        View lytTrabajos = findViewById(R.id.lytServTrabajosTitulo);
        TextView trabajosTitulo = findViewById(R.id.tvServMaterialesTitulo);
        TextView tvAdjuntosTitulo = findViewById(R.id.tvServAdjuntosTitulo);
        View lytInfo = findViewById(R.id.lytServicioInfo);
        int statusBar;
        int toolbarRes;
        int bodyBg;

        switch (servicio != null ? servicio.getStatus() : 0) {
            case 1:
                statusBar = R.color.documento_finalizado_statusbar;
                toolbarRes = R.color.documento_finalizado_toolbar;
                bodyBg = R.color.documento_finalizado_background;
                break;
            case 2:
                statusBar = R.color.documento_enviado_statusbar;
                toolbarRes = R.color.documento_enviado_toolbar;
                bodyBg = R.color.documento_enviado_background;
                break;
            default:
                statusBar = R.color.documento_sinenviar_statusbar;
                toolbarRes = R.color.documento_sinenviar_toolbar;
                bodyBg = R.color.documento_sinenviar_background;
                break;
        }

        if (toolbar != null)
            toolbar.setBackgroundColor(ContextCompat.getColor(this, toolbarRes));
        if (lytTrabajos != null)
            lytTrabajos.setBackgroundColor(ContextCompat.getColor(this, bodyBg));
        if (trabajosTitulo != null)
            trabajosTitulo.setBackgroundColor(ContextCompat.getColor(this, bodyBg));
        if (tvAdjuntosTitulo != null)
            tvAdjuntosTitulo.setBackgroundColor(ContextCompat.getColor(this, bodyBg));
        if (lytInfo != null)
            lytInfo.setBackgroundColor(ContextCompat.getColor(this, toolbarRes));

        // System bar backgrounds must be drawn by the window for setStatusBarColor and
        // setNavigationBarColor to take effect; both bars get the same status colour.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, statusBar));
        window.setNavigationBarColor(ContextCompat.getColor(this, statusBar));

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(servicio != null
                    ? servicio.describeService(db, this)
                    : getString(R.string.label_servicio));
        }
    }


    /**
     * Opens an attachment that has a local URI, or downloads it when it has none. Opening checks
     * through DocumentFile that the URI still exists; downloading needs a Google account and runs
     * as a WorkManager job whose progress downloadObserver displays.
     */
    private void openAdjunto(ServiceAttachment adjunto) {
        if (adjunto.getLocalPath() != null) {
            // Abrir el adjunto
            Uri uri = Uri.parse(adjunto.getLocalPath());

            androidx.documentfile.provider.DocumentFile info = androidx.documentfile.provider.DocumentFile.fromSingleUri(this, uri);

            if (info != null) {
                if (info.exists()) {

                    // Intent para abrir un fichero
                    Intent openIntent = new Intent();
                    openIntent.setAction(Intent.ACTION_VIEW);
                    try {
                        // The read grant lets the viewer app open a content URI it has no
                        // permission for; it is added only from API level N upward.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // Acceso de lectura
                        }

                        openIntent.setDataAndType(uri, adjunto.getFileMime());
                        startActivity(openIntent);
                    }       // Si no hay aplicación
                    catch (ActivityNotFoundException e) {
                        Toast
                                .makeText(this, getString(R.string.toast_no_app_file), Toast.LENGTH_SHORT)
                                .show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast
                                .makeText(this, getString(R.string.toast_file_notopen), Toast.LENGTH_SHORT)
                                .show();
                    }
                } else
                    Toast.makeText(this, getString(R.string.toast_file_notfound), Toast.LENGTH_SHORT).show();
            }

        } else {
            // Descargar el adjunto
            if (GoogleSignIn.getLastSignedInAccount(this) == null) {
                Intent login = new Intent(this, ActDriveLogin.class);
                driveLoginLauncher.launch(login);
            } else {
                // Offline only warns: the request below is still queued with a CONNECTED
                // constraint, so it waits until a network is available.
                if (!NetworkUtils.isConnected(this))
                    Toast.makeText(this, getString(R.string.drive_sin_internet), Toast.LENGTH_SHORT).show();

                // Tag format "Descarga_orden_<order>_servicio_<service>"; for order 15 and service
                // 203 it is "Descarga_orden_15_servicio_203", and order 0 is used for services
                // without an order. initAdjuntosList and the cancel button rebuild the same
                // string.
                String workName = "Descarga_orden_" + servicio.getOrderId() + "_servicio_" + servicio.getServiceId();

                int adjuntoID = adjunto.getId();
                // Target path is the attachment directory string with the file name appended
                // directly; the worker receives it with the action name, the service id and the
                // attachment id from getId().
                String filePath = FileTools.getWorkerAttachmentsDir(this, servicio.getOrderId(), servicio.getServiceId()) + adjunto.getFileName();
                Constraints constraints = new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED).build();
                Data entrada = new Data.Builder()
                        .putString("accion", "descargar_archivo_servicio")
                        .putInt("servicioAutonum", servicio.getServiceId())
                        .putInt("adjuntoID", adjuntoID)
                        .putString("filePath", filePath).build();

                // Requested as expedited; when the expedited quota is used up it runs as ordinary
                // work instead of failing.
                OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(WorkerAdjuntos.class)
                        .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                        .setConstraints(constraints)
                        .setInputData(entrada)
                        .addTag(workName).build();
                WorkManager.getInstance(this).enqueue(workRequest);

                // Observing by request id ties the progress strip to this one request and stops
                // automatically when the activity is destroyed.
                WorkManager.getInstance(getApplicationContext())
                        .getWorkInfoByIdLiveData(workRequest.getId())
                        .observe(this, downloadObserver);
            }
        }
    }

    /**
     * Queues deletion of one attachment from Drive. A null attachment is ignored, a missing
     * account opens the login screen, and an offline device only gets a warning before the job is
     * queued with a CONNECTED constraint.
     */
    private void deleteAdjuntoFromDrive(ServiceAttachment root) {
        if (root == null) return;
        if (GoogleSignIn.getLastSignedInAccount(this.getApplicationContext()) == null) {
            Intent login = new Intent(this, ActDriveLogin.class);
            driveLoginLauncher.launch(login);
        } else {
            if (!NetworkUtils.isConnected(this))
                Toast.makeText(this, getString(R.string.drive_sin_internet), Toast.LENGTH_SHORT).show();

            String workName = "Borrado_orden_" + servicio.getOrderId() + "_servicio_" + servicio.getServiceId();


            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED).build();
            // The worker receives the attachment's getAutonum() value as "adjuntoID", while the
            // download path sends getId() under the same key.
            Data entrada = new Data.Builder()
                    .putString("accion", "eliminar_archivo_servicio")
                    .putInt("servicioAutonum", servicio.getServiceId())
                    .putInt("adjuntoID", root.getAutonum()).build();

            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(WorkerAdjuntos.class)
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .setConstraints(constraints)
                    .setInputData(entrada)
                    .addTag(workName).build();
            WorkManager.getInstance(this).enqueue(workRequest);

            WorkManager.getInstance(getApplicationContext()).getWorkInfoByIdLiveData(workRequest.getId()).observe(this, deleteObserver);

        }
    }

    /**
     * Shows the storage-or-camera choice for a new attachment, or the login screen when no Google
     * account is signed in.
     */
    private void showAdjuntoMenu(View view) {
        if (GoogleSignIn.getLastSignedInAccount(this.getApplicationContext()) == null) {
            Intent login = new Intent(this, ActDriveLogin.class);
            driveLoginLauncher.launch(login);
        } else {
            // Parpadeo del botón de Añadir Drive
            Animation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(500);
            animation.setStartOffset(20);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setRepeatCount(Animation.INFINITE);

            view.findViewById(R.id.imgAdjuntoMinuatura).startAnimation(animation);

            // Mostrar lista de opciones
            OptionListDialog dialog = OptionListDialog.newInstance(getString(R.string.dialog_drive_seleccionar_fichero_titulo),
                    "dialog_menu_archivo",
                    new String[]{getString(R.string.dialog_drive_seleccionar_fichero_opcion_almacenamiento), getString(R.string.dialog_drive_seleccionar_fichero_opcion_camara)},
                    null);
            dialog.setListener(this);
            view.findViewById(R.id.imgAdjuntoMinuatura).clearAnimation();
            // A failure to show the dialog, for example after the fragment manager has saved
            // state, is printed and ignored.
            try {
                dialog.show(getSupportFragmentManager(), "dialog_menu_archivo");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Queues an upload of local URIs into the service's Drive folder. Login and offline handling
     * match the download path, and folderId may be null when the service has no folder yet; the
     * drive path is sent alongside it.
     */
    private void uploadAdjuntos(List<String> uriList, String folderId) {
        // Insertar adjuntos con la cámara o los archivos
        if (GoogleSignIn.getLastSignedInAccount(getApplicationContext()) == null) {
            Intent login = new Intent(this, ActDriveLogin.class);
            driveLoginLauncher.launch(login);
        } else {
            if (!NetworkUtils.isConnected(this))
                Toast.makeText(this, getString(R.string.drive_sin_internet), Toast.LENGTH_SHORT).show();

            // Subida de archivos desde la cámara o el almacenamiento local
            String workName = "Subida_orden_" + servicio.getOrderId() + "_servicio_" + servicio.getServiceId();
            String root = "QueryMobile/" + settings.getCompanyCode() + "/" + settings.getUserCode() + "/Ordenes/";
            // With order 15 and service 203 the path ends in "Ordenes/OR15/SRV203"; with order 0
            // it is just "Ordenes/SRV203", under the company and user segments built above.
            String drivePath = (servicio.getOrderId() != 0) ? root + "OR" + servicio.getOrderId() + "/SRV" + servicio.getServiceId() : root + "SRV" + servicio.getServiceId();

            // WorkManager Data accepts string arrays, so the list is converted before it is put
            // under "URIS".
            String[] uris = uriList.toArray(new String[0]);
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED).build();
            Data entrada = new Data.Builder()
                    .putString("accion", "subir_archivos_servicio")
                    .putInt("servicioAutonum", servicio.getServiceId())
                    .putString("drivePath", drivePath)
                    .putString("folderID", folderId)
                    .putStringArray("URIS", uris).build();

            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(WorkerAdjuntos.class)
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .setConstraints(constraints)
                    .setInputData(entrada)
                    .addTag(workName).build();
            WorkManager.getInstance(this).enqueue(workRequest);

            WorkManager.getInstance(getApplicationContext())
                    .getWorkInfoByIdLiveData(workRequest.getId())
                    .observe(this, uploadObserver);
        }
    }

    /**
     * Fills the header: client row, contract line, and the warranty and revision rows. The
     * contract line joins the cost centre code and the formatted contract id.
     */
    private void updateHeader() {
        if (servicio != null) {

            db.open();
            MaintenanceContract contrato = servicio.loadPlan(db);
            CostCenter proyecto = servicio.loadCategory(db);
            db.close();
            String contratoDesc = "";
            if (proyecto != null && proyecto.getCode() != null && !proyecto.getCode().isEmpty())
                contratoDesc = proyecto.getCode();

            // " - " is inserted only when both parts exist. Example: code "P-7" and contract 42
            // give "P-7 - " plus the formatted 42; contract id 0 adds nothing; neither part gives
            // the no-contract label.
            if (contrato != null) {
                if (proyecto != null && !contratoDesc.trim().isEmpty() && contrato.getId() != 0)
                    contratoDesc += " - ";
                contratoDesc += (contrato.getId() != 0) ?
                        String.format(getString(R.string.orden_trabajo_format_contrato_mant), contrato.getId()) : "";
            }

            db.open();
            Client cliente = servicio.loadSubtype(db);
            db.close();
            if (cliente != null) {
                TextView tvCliente = findViewById(R.id.tvServicioCliente);
                tvCliente.setText(cliente.getName());
                findViewById(R.id.lytServicioCliente).setVisibility(View.VISIBLE);
            } else
                findViewById(R.id.lytServicioCliente).setVisibility(View.GONE);

            TextView tvContrato = findViewById(R.id.tvServicioContrato);
            if (!contratoDesc.trim().isEmpty())
                tvContrato.setText(contratoDesc);
            else
                tvContrato.setText(getString(R.string.label_sin_contrato));


            // Both rows follow flags on the work order, so a service without an order hides both.
            if (orden != null && orden.isId_info())
                findViewById(R.id.lytServicioGarantia).setVisibility(View.VISIBLE);
            else
                findViewById(R.id.lytServicioGarantia).setVisibility(View.GONE);

            if (orden != null && orden.isId_data())
                findViewById(R.id.lytServicioRevision).setVisibility(View.VISIBLE);
            else
                findViewById(R.id.lytServicioRevision).setVisibility(View.GONE);

        }
    }

    /**
     * Opens the report. A sent service whose report has a description shows the read-only summary;
     * in every other case any previous report plan is removed and the report editor opens, so an
     * unfinished report is rebuilt from scratch.
     */
    private void openParte() {
        // Si no existe un parte asociado se crea, si ya está cerrado se muestra su resumen.
        db.open();
        ServiceReport parteAutonum = servicio.loadParent(db);
        db.close();

        Intent tarea;
        if (servicio.getStatus() == 2 && (parteAutonum != null && parteAutonum.getDescription() != null)) {
            tarea = new Intent(this, ActServicioParteResumen.class);
            tarea.putExtra("key_servicio_autonum", servicio.getServiceId());
        } else {
            // Eliminamos el parte anterior si existe
            if (parteAutonum != null) {
                db.open();
                // The removal is keyed by the report's getPartIndex here, whereas
                // discardPendingPdf and the delete paths pass the service id to removePlan.
                db.removePlan(parteAutonum.getPartIndex());
                db.close();
            }

            tarea = new Intent(this, ActServicioParte.class);
            tarea.putExtra("key_servicio_autonum", servicio.getServiceId());
        }

        // parteLauncher decides on return whether to close this screen.
        parteLauncher.launch(tarea);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    /**
     * Rebuilds the whole screen. The header and the three lists are wired first, so the adapters
     * and view models exist before anything counts jobs or refreshes, and only then is the edit
     * permission worked out and applied.
     */
    private void refreshViews() {
        // Mostrar datos de cliente y operación
        updateHeader();

        // Servicios
        initTrabajosList();

        // Materiales
        initMaterialesList();

        // Adjuntos
        initAdjuntosList();

        // Routes mode allows edits only inside a running period matching the stored year, channel
        // and number. Otherwise a nonzero worker 1 or worker 2 allows edits, and failing that any
        // status other than 2 does. Example: routes mode with period number 0 always leaves
        // editing off.
        permiteModificar = false;
        if (settings.isRoutesMode()) {
            if (settings.getPeriodNumber() != 0) {
                db.open();
                Period periodo = db.findLimited(settings.getPeriodFiscalYear(), settings.getPeriodChannel(), settings.getPeriodNumber());
                db.close();
                if (periodo != null) {
                    if (periodo.isRunning())
                        permiteModificar = true;
                }
            }
        } else {
            if (settings.getWorker1() != 0 || settings.getWorker2() != 0)
                permiteModificar = true;
            else {
                if (servicio != null && servicio.getStatus() != 2)
                    permiteModificar = true;
            }
        }

        if (!permiteModificar) {
            findViewById(R.id.lytServTrabajosNuevo).setVisibility(View.GONE);
            findViewById(R.id.tvServTrabajosOrden).setVisibility(View.GONE);
            findViewById(R.id.lytServMaterialesMenu).setVisibility(View.GONE);
            if (findViewById(R.id.lytServMaterialesMenuSeparador) != null)
                findViewById(R.id.lytServMaterialesMenuSeparador).setVisibility(View.GONE);
        }

        // Nuevo servicio desde una orden de trabajo
        if (settings.isAutoAddJob() && servicio.getOrderId() != 0) {
            db.open();
            if (servicio.listTasks(db, null, null).size() >= 1)
                findViewById(R.id.lytServTrabajosNuevo).setVisibility(View.GONE);
            db.close();
            findViewById(R.id.tvServTrabajosOrden).setVisibility(View.GONE);
        }

        if (servicio == null)
            setTitle(R.string.titulo_nuevo_servicio);
    }

    /**
     * Builds the handler on the thread running onCreate, so messages are handled there. Message 1
     * reloads attachments; other codes are ignored, and returning false leaves any handleMessage
     * override free to run.
     */
    private void initUiHandler() {
        uiHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        servicioAdjuntosModel.refresh(ActServicio.this);
                        break;
                }
                return false;
            }
        });
    }

    private void registerActivityLaunchers() {
        // Intent para ver una tarea o crearla
        trabajoLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    // Any return from a job screen, whatever the result code, reloads the jobs.
                    // With automatic job lines the new-job layout is hidden when lines exist, or
                    // shown again when the list is empty and editing is allowed.
                    @Override
                    public void onActivityResult(ActivityResult resultado) {
                        // Se refresca la lista de trabajos
                        if (settings.isAutoAddJob()) {
                            db.open();
                            if (servicio.listTasks(db, null, null).size() >= 1)
                                findViewById(R.id.lytServTrabajosNuevo).setVisibility(View.GONE);
                            else {
                                if (permiteModificar)
                                    findViewById(R.id.lytServTrabajosNuevo).setVisibility(View.VISIBLE);
                            }
                            db.close();
                        }
                        showTrabajosProgress();
                    }
                });
        // Intent para ver una línea o crear un grupo de líneas
        materialLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    // Material screens may leave temporary rows; when the flagged query finds any
                    // they are turned into real lines with insertTemporaryLines, and then the
                    // temporary rows are cleared so the next screen starts empty. Reloading the
                    // materials comes last so the list includes the new lines.
                    @Override
                    public void onActivityResult(ActivityResult resultado) {
                        // Verificar si se tienen que crear los elementos temporales
                        db.open();
                        int servicio_autonum = servicio.getServiceId();
                        if (db.listServiceMaterials(servicio_autonum, true).size() > 0) {
                            servicio.insertTemporaryLines(ActServicio.this);
                        }
                        db.deleteTemporaryMaterials();
                        db.close();
                        // Se refresca la lista de materiales
                        showMaterialesProgress();
                    }
                });
        // Editar servicio cliente
        lineaLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            // Only RESULT_OK for a service without an order reloads the service, then refreshes
            // the header and title from the new copy; services tied to an order are left as they
            // were.
            @Override
            public void onActivityResult(ActivityResult o) {
                if (o.getResultCode() == RESULT_OK) {
                    if (servicio != null && servicio.getOrderId() == 0) {
                        db.open();
                        servicio = db.getLimit(servicio.getServiceId());
                        db.close();

                        updateHeader();

                        ActionBar actionBar = getSupportActionBar();
                        if (actionBar != null) {
                            actionBar.setDisplayHomeAsUpEnabled(true);
                            actionBar.setTitle(servicio.describeService(db, ActServicio.this));
                        }
                    }


                }
            }
        });
        // Resultado del parte del servicio
        parteLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            // Reads the report after the report screen returns. A report of kind 1 closes this
            // screen: with automatic order closing the order id goes back in "autonum_detalles"
            // with RESULT_OK; otherwise finishWithResult(RESULT_OK) runs. Any other outcome keeps
            // the screen open.
            @Override
            public void onActivityResult(ActivityResult o) {
                db.open();
                ServiceReport creado = servicio.loadParent(db);
                db.close();
                // Si el parte se ha cerrado y está configurado el cierre automático, se devuelve la orden
                if (settings.isCloseOrderAutomatic() && creado != null && creado.getKind() == 1) {
                    Intent resultado = new Intent();
                    resultado.putExtra("autonum_detalles", servicio != null ? servicio.getOrderId() : 0);
                    setResult(RESULT_OK, resultado);
                    finish();
                    overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                } else {
                    // El parte se ha creado y cerrado
                    if (creado != null && creado.getKind() == 1)
                        finishWithResult(RESULT_OK);
                }
            }
        });
        // Inicio de sesión en Google Drive
        driveLoginLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            // Reads the sign-in result from the returned Intent, toasts the account's e-mail on
            // success and logs failures. The action that required login is not resumed; the user
            // repeats it.
            @Override
            public void onActivityResult(ActivityResult o) {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(o.getData());
                task
                        .addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
                            @Override
                            public void onSuccess(GoogleSignInAccount account) {
                                try {
                                    Toast.makeText(ActServicio.this, String.format(getString(R.string.toast_drive_sesion_iniciada), account.getEmail()), Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                Log.e("ActServicio", "Unable to sign in.", e);
                            }
                        });
            }
        });
        // Selección de ficheros del almacenamiento
        filePickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            // Several files arrive in ClipData and a single file in getData. For each URI a
            // persistable read and write grant is taken so the stored string still opens later,
            // then the URIs go to uploadAdjuntos with the service's Drive folder id.
            @Override
            public void onActivityResult(ActivityResult o) {
                if (o.getData() != null) {
                    if (o.getData().getClipData() != null) {
                        List<String> uriString = new ArrayList<>();
                        for (int i = 0; i < o.getData().getClipData().getItemCount(); i++) {

                            Uri uri = o.getData().getClipData().getItemAt(i).getUri();
                            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            uriString.add(uri.toString());
                        }
                        if (uriString.size() > 0 && servicio != null)
                            uploadAdjuntos(uriString, servicio.getNotes());
                    } else {
                        Uri uri = o.getData().getData();
                        if (uri != null) {
                            if (servicio != null) {
                                getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                uploadAdjuntos(Collections.singletonList(uri.toString()), servicio.getNotes());
                            }
                        }
                    }
                }
            }
        });

        // Captura de la cámara
        cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            // Uploads the captured photo only when the camera returned RESULT_OK and both the
            // saved URI and the service are present; cancelling the camera queues nothing.
            @Override
            public void onActivityResult(ActivityResult o) {
                if (o.getResultCode() == RESULT_OK) {
                    File file = tempPhotoPath != null ? new File(tempPhotoPath) : null;
                    if (file != null && servicio != null) {
                        uploadAdjuntos(Collections.singletonList(tempPhotoPath), servicio.getNotes());
                    }
                }
            }
        });
    }

    /**
     * Builds the three WorkInfo observers over one shared progress strip. Each shows the strip
     * while its job is RUNNING and hides it on any other state, including ENQUEUED. On FAILED it
     * shows the worker's "ERROR" text, or a toast when that is empty, and on every change it
     * reloads the attachment list.
     */
    private void initAdjuntoObservers() {
        // Layout de la acción de Drive en curso
        ConstraintLayout lytCancel = findViewById(R.id.lytServAccionAdjuntos);
        ImageButton cancelBtn = findViewById(R.id.btnServCancelarAccionAdjuntos);
        TextView textoAccion = findViewById(R.id.tvServAccionAdjuntos);
        ProgressBar progressBar = findViewById(R.id.pbServAccionAdjuntos);

        // Observer para la subida de archivos al Drive
        uploadObserver = new Observer<WorkInfo>() {
            @Override
            public void onChanged(WorkInfo workInfo) {
                // Atender al cambio de estado de la tarea de Drive
                WorkInfo.State state = workInfo.getState();
                if (state == WorkInfo.State.RUNNING) {
                    // Mostramos el botón de cancelar trabajo
                    lytCancel.setVisibility(View.VISIBLE);
                    progressBar.setIndeterminate(true);
                    textoAccion.setText(getString(R.string.drive_action));

                    Data progresoWorker = workInfo.getProgress();
                    // The upload worker reports progress under "item" and "total"; with 2 and 5
                    // the text reads as 2 of 5, and while total is 0 the generic Drive text stays.
                    int subidas = progresoWorker.getInt("item", 0);
                    int total = progresoWorker.getInt("total", 0);
                    if (total > 0)
                        textoAccion.setText(getString(R.string.drive_subidos_de, subidas, total));

                    // The cancel button is rebound on every RUNNING update to cancel all upload
                    // work for this order and service tag.
                    cancelBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String workName = "Subida_orden_" + servicio.getOrderId() + "_servicio_" + servicio.getServiceId();
                            WorkManager.getInstance(ActServicio.this.getApplicationContext()).cancelAllWorkByTag(workName);
                        }
                    });
                } else {
                    // Mostramos error
                    if (state == WorkInfo.State.FAILED) {
                        String error = workInfo.getOutputData().getString("ERROR");
                        if (error != null && !error.isEmpty()) {
                            MaterialAlertDialogBuilder alerta = new MaterialAlertDialogBuilder(ActServicio.this);
                            alerta.setTitle(getString(R.string.drive_error)).setMessage(error);
                            alerta.create().show();
                        } else
                            Toast.makeText(getApplicationContext(), getString(R.string.drive_error), Toast.LENGTH_LONG).show();
                    }
                    lytCancel.setVisibility(View.GONE);
                }
                servicioAdjuntosModel.refresh(ActServicio.this);
            }
        };

        // Observer para la descarga de archivos del Drive
        downloadObserver = new Observer<WorkInfo>() {
            @Override
            public void onChanged(WorkInfo workInfo) {
                // Atender al cambio de estado de la tarea de Drive
                WorkInfo.State state = workInfo.getState();
                // Download progress has no counts, so the bar stays indeterminate and the text
                // fixed; cancelling also hides the strip at once instead of waiting for the
                // CANCELLED state.
                if (state == WorkInfo.State.RUNNING) {
                    // Mostramos el botón de cancelar trabajo
                    textoAccion.setText(getString(R.string.drive_descarga_curso));
                    progressBar.setIndeterminate(true);
                    cancelBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String workName = "Descarga_orden_" + servicio.getOrderId() + "_servicio_" + servicio.getServiceId();
                            WorkManager.getInstance(ActServicio.this.getApplicationContext()).cancelAllWorkByTag(workName);
                            lytCancel.setVisibility(View.GONE);
                        }
                    });
                    lytCancel.setVisibility(View.VISIBLE);
                } else {
                    // Mostramos error
                    if (state == WorkInfo.State.FAILED) {
                        String error = workInfo.getOutputData().getString("ERROR");
                        if (error != null && !error.isEmpty()) {
                            MaterialAlertDialogBuilder alerta = new MaterialAlertDialogBuilder(ActServicio.this);
                            alerta.setTitle(getString(R.string.drive_error)).setMessage(error);
                            alerta.create().show();
                        } else
                            Toast.makeText(getApplicationContext(), getString(R.string.drive_error), Toast.LENGTH_LONG).show();
                    }
                    lytCancel.setVisibility(View.GONE);
                }
                servicioAdjuntosModel.refresh(ActServicio.this);
            }
        };

        // Observer para el borrado de archivos del Drive
        deleteObserver = new Observer<WorkInfo>() {
            @Override
            public void onChanged(WorkInfo workInfo) {
                // Atender al cambio de estado de la tarea de Drive
                WorkInfo.State state = workInfo.getState();
                if (state == WorkInfo.State.RUNNING) {
                    // Mostramos el botón de cancelar trabajo
                    String nombre = workInfo.getProgress().getString("nombre");
                    if (nombre != null)
                        textoAccion.setText(getString(R.string.drive_action_eliminar, nombre));
                    else
                        textoAccion.setText(getString(R.string.drive_action_eliminar, "archivo"));
                    progressBar.setIndeterminate(true);
                    cancelBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String workName = "Borrado_orden_" + servicio.getOrderId() + "_servicio_" + servicio.getServiceId();
                            WorkManager.getInstance(ActServicio.this.getApplicationContext()).cancelAllWorkByTag(workName);
                            lytCancel.setVisibility(View.GONE);
                        }
                    });
                    lytCancel.setVisibility(View.VISIBLE);
                } else {
                    // Mostramos error
                    if (state == WorkInfo.State.FAILED) {
                        String error = workInfo.getOutputData().getString("ERROR");
                        if (error != null && !error.isEmpty()) {
                            MaterialAlertDialogBuilder alerta = new MaterialAlertDialogBuilder(ActServicio.this);
                            alerta.setTitle(getString(R.string.drive_error)).setMessage(error);
                            alerta.create().show();
                        } else
                            Toast.makeText(getApplicationContext(), getString(R.string.drive_error), Toast.LENGTH_LONG).show();
                    }
                    lytCancel.setVisibility(View.GONE);
                }
                servicioAdjuntosModel.refresh(ActServicio.this);
            }
        };

    }

    /**
     * Wires the attachment grid. A tap on a real attachment builds its option menu; a tap on the
     * virtual tile opens the new-attachment menu. It also sets the grid width and reattaches
     * observers to transfer jobs already queued for this service.
     */
    private void initAdjuntosList() {
        // Enlace con los controles
        final ProgressBar pbAdjuntos = findViewById(R.id.pbServicioAdjuntos);
        final TextView tvSinAdjuntos = findViewById(R.id.tvServAdjuntosSin);
        adjuntosList = findViewById(R.id.lstServAdjuntos);

        adjuntosAdapter = new AttachmentAdapter(new ArrayList<>());
        adjuntosAdapter.setClickListener(new AttachmentAdapter.OnAttachmentClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                ServiceAttachment adjunto = adjuntosAdapter.getItem(position);
                if (adjunto != null) {
                    // The virtual add tile built in updateAdjuntosView is recognised by its mime
                    // value "insertar"; anything else, including a null mime, is treated as a real
                    // file.
                    if (adjunto.getFileMime() == null || !adjunto.getFileMime().equals("insertar")) {

                        // Generar menu de opciones
                        List<String> keys = new ArrayList<>();
                        List<String> opciones = new ArrayList<>();

                        // Menu keys depend on state: a local copy gives "abrir", a Drive-only file
                        // gives "descargar", a local file missing from Drive also gives "subir",
                        // and "editar" and "borrar" always follow. Example: local path with
                        // availability 0 yields abrir, subir, editar, borrar.
                        if (adjunto.getLocalPath() != null) {
                            keys.add("abrir");
                            opciones.add(getString(R.string.dialog_drive_seleccionar_fichero_opcion_abrir));
                        } else if (adjunto.getFileAvailable() == 1 && adjunto.getLocalPath() == null) {
                            keys.add("descargar");
                            opciones.add(getString(R.string.drive_descargar_adjunto));
                        }

                        if (adjunto.getFileAvailable() == 0 && adjunto.getLocalPath() != null) {
                            keys.add("subir");
                            opciones.add(getString(R.string.dialog_drive_re_upload));
                        }

                        keys.add("editar");
                        if (adjunto.getTitle() != null)
                            opciones.add(getString(R.string.drive_modificar_titulo));
                        else
                            opciones.add(getString(R.string.drive_anyade_titulo));

                        keys.add("borrar");
                        opciones.add(getString(R.string.dialog_drive_seleccionar_fichero_opcion_eliminar));

                        // The attachment id travels as the dialog's custom value, and
                        // onOptionSelected parses it back to reload the row, so the dialog itself
                        // never holds the attachment.
                        String tag = String.valueOf(adjunto.getId());
                        OptionListDialog dialog = OptionListDialog.newInstanceFromLists(adjunto.getTitle() != null ? adjunto.getTitle() : adjunto.getFileName(), "dialog_menu_adjunto", keys, opciones, tag);
                        dialog.setCancelableOnTouchOutside(true);
                        dialog.setListener(ActServicio.this);
                        dialog.show(getSupportFragmentManager(), "dialog_menu_adjunto");
                    } else {
                        // Insertar un adjunto del almacenamiento o de la cámara
                        showAdjuntoMenu(view);
                    }
                }
            }
        });
        adjuntosList.setAdapter(adjuntosAdapter);

        // The observer receives every reload posted by ServicioAdjuntosViewModel; the first call
        // also sets the service id the ViewModel will query from then on.
        servicioAdjuntosModel.getAdjuntos(ActServicio.this, servicio.getServiceId()).observe(ActServicio.this, adjuntos ->
                updateAdjuntosView(tvSinAdjuntos, pbAdjuntos, adjuntos));

        // Four columns by default; when the screen size class is 22 it is 8 columns when the
        // orientation code is 12 and 6 otherwise.
        int spanCount = 4;
        if (ScreenTools.getScreenSizeClass(this) == 22)
            spanCount = ScreenTools.getCurrentOrientationCode(this) == 12 ? 8 : 6;

        adjuntosList.setLayoutManager(new GridLayoutManager(this, spanCount, RecyclerView.VERTICAL, false));

        // Inicializar los observers de los trabajos
        initAdjuntoObservers();

        // Comprobar si el documento tiene subidas o descargas en proceso
        String workSubidaTag = "Subida_orden_" + servicio.getOrderId() + "_servicio_" + servicio.getServiceId();
        String workDescargaTag = "Descarga_orden_" + servicio.getOrderId() + "_servicio_" + servicio.getServiceId();
        String workBorradoTag = "Borrado_orden_" + servicio.getOrderId() + "_servicio_" + servicio.getServiceId();
        // Finds upload, download and delete jobs for this service that are still RUNNING, ENQUEUED
        // or BLOCKED and attaches the matching observer by tag, so progress reappears after the
        // screen is recreated. get() waits for the query result before the loop runs.
        Future<List<WorkInfo>> borrados = WorkManager.getInstance(getApplicationContext())
                .getWorkInfos(
                        WorkQuery.Builder.fromTags(Arrays.asList(workSubidaTag, workDescargaTag, workBorradoTag))
                                .addStates(Arrays.asList(WorkInfo.State.RUNNING, WorkInfo.State.ENQUEUED, WorkInfo.State.BLOCKED)).build());
        try {
            List<WorkInfo> workInfos = borrados.get();
            if (!workInfos.isEmpty()) {
                for (WorkInfo wInfo : workInfos) {
                    for (String tag : wInfo.getTags()) {
                        if (tag.contains("Borrado"))
                            WorkManager.getInstance(getApplicationContext()).getWorkInfoByIdLiveData(wInfo.getId()).observe(ActServicio.this, deleteObserver);
                        else if (tag.contains("Subida"))
                            WorkManager.getInstance(getApplicationContext()).getWorkInfoByIdLiveData(wInfo.getId()).observe(ActServicio.this, uploadObserver);
                        else if (tag.contains("Descarga"))
                            WorkManager.getInstance(getApplicationContext()).getWorkInfoByIdLiveData(wInfo.getId()).observe(ActServicio.this, downloadObserver);
                    }
                }
            }
        } catch (ExecutionException | InterruptedException e) {
            // If the query fails or is interrupted the error is printed and no observer is
            // reattached; the list itself stays usable.
            e.printStackTrace();
        }

    }

    /**
     * Wires the material list: tapping opens the line editor, a long press deletes a line, and the
     * ViewModel feeds the adapter. When a closed report exists, each action first asks to discard
     * it.
     */
    private void initMaterialesList() {
        // Enlace con los controles
        materialesEmptyView = findViewById(R.id.tvServMaterialesNoSeleccion);
        materialesSeparator = findViewById(R.id.vwServMaterialesSeparador);
        RecyclerView materialListView = findViewById(R.id.lstServMateriales);
        materialesProgress = findViewById(R.id.pbServMateriales);
        materialesProgress.setVisibility(View.VISIBLE);

        // Inicialización del adaptador
        materialesAdapter = new MaterialAdapter(ActServicio.this, new ArrayList<>());
        materialesAdapter.setOnItemClickListener(new MaterialAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Editable services open the line directly in the material editor with its
                // article; a line missing at that position is ignored.
                if (isEditable()) {
                    ServiceMaterial linea = materialesAdapter.getItem(position);
                    if (linea != null) {
                        Intent tarea = new Intent(ActServicio.this, ActServicioTrabajoMaterial.class);
                        tarea.putExtra("servicio_accion", "linea_modificar");
                        tarea.putExtra("servicio_autonum", linea.getServiceId());
                        tarea.putExtra("servicio_linea", linea.getLineNumber());
                        tarea.putExtra("articulo_autonum", linea.getArticleId());
                        tarea.putExtra("solo_stock", false);
                        materialLauncher.launch(tarea);
                        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                    }
                } else {
                    MessageDialog messageDialog = MessageDialog.newInstance(
                            getString(R.string.dialog_error_existe_parte_titulo),
                            getString(R.string.dialog_error_existe_parte_mensaje),
                            getString(R.string.boton_si),
                            getString(R.string.boton_no), null, null,
                            "dialog_modificar_servicio");
                    messageDialog.setListener(new MessageDialog.ButtonListener() {
                        @Override
                        public void onNeutral(String title, Bundle bundle) {
                        }

                        @Override
                        public void onPositive(String title, Bundle bundle) {
                            // The PDF is discarded first and the line is looked up again only
                            // after confirmation, by the same position captured in the click.
                            discardPendingPdf();

                            ServiceMaterial linea = materialesAdapter.getItem(position);
                            if (linea != null) {
                                Intent tarea = new Intent(ActServicio.this, ActServicioTrabajoMaterial.class);
                                tarea.putExtra("servicio_accion", "linea_modificar");
                                tarea.putExtra("servicio_autonum", linea.getServiceId());
                                tarea.putExtra("servicio_linea", linea.getLineNumber());
                                tarea.putExtra("articulo_autonum", linea.getArticleId());
                                tarea.putExtra("solo_stock", false);
                                materialLauncher.launch(tarea);
                                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                            }

                        }

                        @Override
                        public void onNegative(String title, Bundle bundle) {
                        }
                    });
                    messageDialog.show(getSupportFragmentManager(), "dialog_modificar_servicio");
                }
            }
        });

        // Long-press deletion is wired only while status is not 2; sent services never get this
        // listener.
        if (servicio != null && servicio.getStatus() != 2) {
            materialesAdapter.setOnItemLongClickListener(new MaterialAdapter.OnItemLongClickListener() {
                @Override
                public void onItemLongClick(View view, int position) {
                    ServiceMaterial linea = materialesAdapter.getItem(position);
                    if (isEditable()) {
                        if (linea != null) {
                            MessageDialog messageDialog = MessageDialog.newInstance(
                                    getString(R.string.dialog_servicio_material_eliminar_titulo),
                                    getString(R.string.dialog_servicio_material_eliminar_mensaje),
                                    getString(android.R.string.yes),
                                    getString(android.R.string.no), null, null,
                                    "dialogo_borrar_servicio_empleado");
                            messageDialog.setListener(new MessageDialog.ButtonListener() {
                                @Override
                                public void onNeutral(String title, Bundle bundle) {
                                }

                                @Override
                                public void onPositive(String title, Bundle bundle) {
                                    // Borramos la linea asociada
                                    db.open();
                                    // deleteMaterialLine with false is what removes the material line
                                    // here.
                                    db.deleteMaterialLine(linea.getServiceId(), linea.getLineNumber(), false);
                                    db.close();

                                    // Refrescar la lista de artículos
                                    showMaterialesProgress();
                                    Toast.makeText(ActServicio.this, getString(R.string.servicio_material_borrado), Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onNegative(String title, Bundle bundle) {
                                }
                            });

                            messageDialog.show(getSupportFragmentManager(), "dialogo_borrar_servicio_empleado");
                        }
                    } else {

                        MessageDialog messageDialog = MessageDialog.newInstance(
                                getString(R.string.dialog_error_existe_parte_titulo),
                                getString(R.string.dialog_error_existe_parte_mensaje),
                                getString(R.string.boton_si),
                                getString(R.string.boton_no), null, null,
                                "dialog_modificar_servicio");
                        messageDialog.setListener(new MessageDialog.ButtonListener() {
                            @Override
                            public void onNeutral(String title, Bundle bundle) {
                            }

                            @Override
                            public void onPositive(String title, Bundle bundle) {
                                // After the user agrees to drop the report, a second dialog still
                                // asks to confirm the deletion of the line itself.
                                discardPendingPdf();

                                MessageDialog messageDialog = MessageDialog.newInstance(
                                        getString(R.string.dialog_servicio_material_eliminar_titulo),
                                        getString(R.string.dialog_servicio_material_eliminar_mensaje),
                                        getString(android.R.string.yes),
                                        getString(android.R.string.no), null, null,
                                        "dialogo_borrar_servicio_empleado");
                                messageDialog.setListener(new MessageDialog.ButtonListener() {
                                    @Override
                                    public void onNeutral(String title, Bundle bundle) {
                                    }

                                    @Override
                                    public void onPositive(String title, Bundle bundle) {
                                        // Borramos la linea asociada
                                        db.open();
                                        db.deleteMaterialLine(linea.getServiceId(), linea.getLineNumber(), false);
                                        db.close();

                                        // Refrescar la lista de artículos
                                        showMaterialesProgress();
                                        Toast.makeText(ActServicio.this, getString(R.string.servicio_material_borrado), Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onNegative(String title, Bundle bundle) {
                                    }
                                });
                                messageDialog.show(getSupportFragmentManager(), "dialogo_borrar_servicio_empleado");

                            }

                            @Override
                            public void onNegative(String title, Bundle bundle) {
                            }
                        });
                        messageDialog.show(getSupportFragmentManager(), "dialog_modificar_servicio");
                    }
                }
            });
        }

        materialListView.setAdapter(materialesAdapter);

        // Configuración del ViewModel.
        materialesViewModel = new ViewModelProvider(ActServicio.this).get(ServicioMaterialesViewModel.class);
        materialesViewModel.getMateriales(ActServicio.this, servicio.getServiceId()).observe(ActServicio.this, new Observer<List<ServiceMaterial>>() {
            @Override
            public void onChanged(List<ServiceMaterial> items) {
                materialesAdapter.setItems(items);
                materialesAdapter.notifyDataSetChanged();

                // The empty message and separator appear only when the posted list is empty; the
                // spinner is hidden after every delivery.
                if (items.size() > 0) {
                    materialesEmptyView.setVisibility(View.GONE);
                    materialesSeparator.setVisibility(View.GONE);
                } else {
                    materialesEmptyView.setVisibility(View.VISIBLE);
                    materialesSeparator.setVisibility(View.VISIBLE);
                }

                materialesProgress.setVisibility(View.GONE);
            }
        });

        //Sets the layout manager to the listView.
        materialListView.setLayoutManager(new LinearLayoutManager(ActServicio.this, RecyclerView.VERTICAL, false));

        // Agrego el divider entre items del recyclerview
        DividerItemDecoration itemDecor = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        Drawable horizontalDivider = ContextCompat.getDrawable(this, R.drawable.list_divider_vertical);
        if (horizontalDivider != null)
            itemDecor.setDrawable(horizontalDivider);
        materialListView.addItemDecoration(itemDecor);

        // Config buttons
        Button newBtn = findViewById(R.id.btnServMaterialesNuevo);
        // The catalog button works only with catalog permission and is disabled otherwise; the
        // free-concept button is always wired.
        if (settings.isPermAccessCatalog())
            newBtn.setOnClickListener(this);
        else
            newBtn.setEnabled(false);
        findViewById(R.id.btnServMaterialesConcepto).setOnClickListener(this);
    }

    /**
     * Wires the job list and its sort label. The label shows the stored order and direction and
     * cycles through four states on tap; each tap saves the choice and reloads, because the job
     * ViewModel reads the order and direction from settings on every load.
     */
    private void initTrabajosList() {
        trabajosOrderLabel = findViewById(R.id.tvServTrabajosOrden);
        trabajosEmptyView = findViewById(R.id.tvServTrabajosNoSeleccion);
        trabajosSeparator = findViewById(R.id.vwServTrabajosSeparador);
        RecyclerView jobListView = findViewById(R.id.lstServTrabajos);

        // An order value other than "finalizado" or "fecha" is shown as the date order, but taps
        // do nothing because the click switch has no default branch.
        switch (settings.getServiceEmployeeOrder()) {
            case "finalizado":
                trabajosOrderLabel.setText(getString(R.string.label_estado));
                if (settings.getServiceEmployeeSort().equals("ASC"))
                    trabajosOrderLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_arrow_drop_up, 0);
                else
                    trabajosOrderLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_arrow_drop_down, 0);
                break;
            case "fecha":
            default:
                trabajosOrderLabel.setText(getString(R.string.label_fecha));
                if (settings.getServiceEmployeeSort().equals("ASC"))
                    trabajosOrderLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_arrow_drop_up, 0);
                else
                    trabajosOrderLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_arrow_drop_down, 0);
                break;
        }
        trabajosOrderLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cycle is fecha ASC, fecha DESC, finalizado ASC, finalizado DESC and back to
                // fecha ASC; only a DESC tap switches to the other field.
                switch (settings.getServiceEmployeeOrder()) {
                    case "finalizado":
                        if (settings.getServiceEmployeeSort().equals("ASC")) {
                            settings.setServiceEmployeeSort("DESC");
                            trabajosOrderLabel.setText(getString(R.string.label_estado));
                            trabajosOrderLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_arrow_drop_down, 0);
                        } else {
                            settings.setServiceEmployeeOrder("fecha");
                            settings.setServiceEmployeeSort("ASC");
                            trabajosOrderLabel.setText(getString(R.string.label_fecha));
                            trabajosOrderLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_arrow_drop_up, 0);
                        }
                        settings.resetPreferences();
                        showTrabajosProgress();
                        break;
                    case "fecha":
                        if (settings.getServiceEmployeeSort().equals("ASC")) {
                            settings.setServiceEmployeeSort("DESC");
                            trabajosOrderLabel.setText(getString(R.string.label_fecha));
                            trabajosOrderLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_arrow_drop_down, 0);
                        } else {
                            settings.setServiceEmployeeOrder("finalizado");
                            settings.setServiceEmployeeSort("ASC");
                            trabajosOrderLabel.setText(getString(R.string.label_estado));
                            trabajosOrderLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_arrow_drop_up, 0);
                        }
                        settings.resetPreferences();
                        showTrabajosProgress();
                        break;
                }
            }
        });

        // Inicialización de la interfaz
        trabajosProgress = findViewById(R.id.pbServTrabajos);

        // Inicialización del adaptador
        trabajosAdapter = new ServiceJobAdapter(this, new ArrayList<>());
        trabajosAdapter.setOnJobClickListener(this);

        // Long-press options are offered only when the service is not sent and either automatic
        // job lines are off or the service has no order, since the nested if applies both
        // conditions.
        if (servicio != null && servicio.getStatus() != 2)
            if (!settings.isAutoAddJob() || servicio.getOrderId() == 0)
                trabajosAdapter.setOnJobLongClickListener(this);

        jobListView.setAdapter(trabajosAdapter);

        // Configuración del ViewModel.
        trabajosViewModel = new ViewModelProvider(ActServicio.this).get(ServicioTrabajosViewModel.class);
        // Same LiveData pattern as the materials: the first call fixes the service id, later
        // refresh calls post new lists here, and the observer hides the spinner.
        trabajosViewModel.getTrabajos(ActServicio.this, servicio.getServiceId()).observe(ActServicio.this, new Observer<List<ServiceJobAdapter.ServiceJob>>() {
            @Override
            public void onChanged(List<ServiceJobAdapter.ServiceJob> items) {
                trabajosAdapter.setJobs(items);
                trabajosAdapter.notifyDataSetChanged();

                if (items.size() > 0) {
                    trabajosEmptyView.setVisibility(View.GONE);
                    trabajosSeparator.setVisibility(View.GONE);
                } else {
                    trabajosEmptyView.setVisibility(View.VISIBLE);
                    trabajosSeparator.setVisibility(View.VISIBLE);
                }

                trabajosProgress.setVisibility(View.GONE);
            }
        });

        //Sets the layout manager to the listView.
        jobListView.setLayoutManager(new LinearLayoutManager(ActServicio.this, RecyclerView.VERTICAL, false));

        // Agrego el divider entre items del recyclerview
        DividerItemDecoration itemDecor = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        Drawable horizontalDivider = ContextCompat.getDrawable(this, R.drawable.list_divider_vertical);
        if (horizontalDivider != null)
            itemDecor.setDrawable(horizontalDivider);
        jobListView.addItemDecoration(itemDecor);

        // Crear nuevo trabajo
        Button nuevoBtn = findViewById(R.id.btnServTrabajosNuevo);
        // The new-job button always routes to onClick, which checks editability on each tap.
        nuevoBtn.setOnClickListener(this);

    }

    /**
     * Builds the first job line of a new service when automatic job lines are enabled. The line is
     * tied to the service, starts now with seconds and milliseconds zeroed, and is assigned to the
     * service type id. When that id resolves to an employee, references, discount, unit price and
     * total are worked out.
     */
    private void createNuevaLineaTrabajo() {

        Calendar inicio = Calendar.getInstance();

        // Nueva línea de servicio
        JobLine nuevoServicio = new JobLine(servicio.getServiceId());

        inicio.set(Calendar.SECOND, 0);
        inicio.set(Calendar.MILLISECOND, 0);

        nuevoServicio.setStartMillis(inicio.getTimeInMillis());
        nuevoServicio.setTaskId(servicio.getServiceTypeId());

        // Obtención del empleado por defecto
        db.open();
        Employee empleado = db.findEntry(servicio.getServiceTypeId());
        if (empleado != null) {
            nuevoServicio.resolveRefs(db);
            nuevoServicio.resolveDiscount(db);
            nuevoServicio.resolveUnitPrice(db);
            nuevoServicio.computeTotal(this, db);
        }

        // Obtención del código de la operación
        if (orden != null)
            nuevoServicio.setDescription(orden.getSku());

        // Insertamos la línea en la BBDD
        int noOrden = db.countItems(nuevoServicio);
        // countItems(nuevoServicio) supplies the line number used for the employee links. The
        // default employee is linked first, then each employee from listServiceTypes except a
        // repeat of that one. Example: default 7 and list [7, 9] link 7 then 9.
        if (empleado != null)
            db.insertWorkLineEmployee(servicio.getServiceId(), noOrden, empleado.getId());

        // Obtención de todos los empleados asociados a la operación
        List<Employee> empleadosOperacion = servicio.listServiceTypes(db);
        for (Employee agenda : empleadosOperacion)
            if (empleado == null || agenda.getId() != empleado.getId())
                db.insertWorkLineEmployee(servicio.getServiceId(), noOrden, agenda.getId());
        db.close();

    }

    /**
     * Reconciles rows with a Drive listing in three passes: it marks each row present or absent on
     * Drive by Drive id, imports Drive files that have no row, then clears local paths that no
     * longer resolve to an existing file. Finally it sends message 1 so the grid reloads.
     */
    private void syncAdjuntosResult(List<ServiceAttachment> adjuntos, Handler handler, List<DriveFile> archivos) {
        db.open();

        if (adjuntos.size() > 0) {
            for (ServiceAttachment adj : adjuntos) {
                boolean encontrado = false;

                // Hay que comprobar si el fichero de la base de datos existe en drive
                for (DriveFile archivo : archivos) {
                    if (archivo.getId().equals(adj.getDriveId())) {
                        encontrado = true;
                        break;
                    }
                }
                // Marcamos si sigue existiendo en Drive
                if (encontrado)
                    adj.setFileAvailable(1);
                else
                    adj.setFileAvailable(0);
                // The availability flag is written for every existing row on each sync, whether or
                // not it changed.
                db.updateFlag(adj.getId(), encontrado);
            }
        }
        // Insertamos los archivos de Drive que todavía no están en la BBDD
        for (DriveFile archivo : archivos) {
            boolean encontrado = false;
            if (adjuntos.size() > 0) {
                for (ServiceAttachment adj : adjuntos) {
                    if (archivo.getId().equals(adj.getDriveId())) {
                        encontrado = true;
                        break;
                    }
                }
            }
            // Drive files are imported only when both a service and a work order are present, so
            // services without an order never gain rows from Drive here. Imported rows are also
            // appended to the in-memory list so the local-file pass sees them.
            if (!encontrado && servicio != null && orden != null) {
                // New rows get id 0, no local path, availability 1, and the owner value or 0 when
                // the file has no owner.
                ServiceAttachment adjuntoObj = new ServiceAttachment(0, servicio.getServiceId(), orden.getId(),
                        archivo.getName(), archivo.getDescription(), null,
                        archivo.getId(), archivo.getWebViewLink(), archivo.getMimeType(),
                        archivo.getIconLink(), 0, archivo.getOwner() != null ? archivo.getOwner().getValue() : 0L, 1, archivo.getSize(), null);
                db.insertServiceFile(adjuntoObj);
                adjuntos.add(adjuntoObj);
            }
        }

        // A row whose URI cannot be opened or no longer exists loses its local path and is saved,
        // so its menu offers a download instead of open.
        for (ServiceAttachment adj : adjuntos) {
            boolean existeArchivo = false;
            // Verificamos si existe localmente el archivo

            if (adj.getLocalPath() != null) {
                try {
                    androidx.documentfile.provider.DocumentFile info = androidx.documentfile.provider.DocumentFile.fromSingleUri(ActServicio.this, Uri.parse(adj.getLocalPath()));
                    if (info != null) {
                        existeArchivo = info.exists();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Si no existe localmente marcamos el adjunto como pendiente
            if (!existeArchivo) {
                adj.setLocalPath(null);
                db.saveAlarm(adj);
            }
        }

        db.close();
        handler.sendEmptyMessage(1);
    }

    /**
     * Pushes a loaded attachment list into the grid. While the service is not completed a virtual
     * add tile is appended unless the list already contains it. Because the tile counts as an
     * item, the empty message is hidden whenever the service is not completed, even with no real
     * attachments.
     */
    private void updateAdjuntosView(TextView tvSinAdjuntos, ProgressBar pbAdjuntos, List<ServiceAttachment> adjuntos) {
        if (!servicio.isCompleted()) {
            ServiceAttachment boton = new ServiceAttachment(-1, -1, -1, null, "insertar", null);

            // Añadir el adjunto virtual al final
            if (!adjuntos.contains(boton))
                adjuntos.add(boton);
        }

        adjuntosAdapter.setItems(adjuntos);
        adjuntosAdapter.notifyDataSetChanged();

        if (adjuntos.size() > 0)
            tvSinAdjuntos.setVisibility(View.GONE);
        else
            tvSinAdjuntos.setVisibility(View.VISIBLE);

        pbAdjuntos.setVisibility(View.GONE);
    }

    /**
     * Builds the bottom-sheet menu from the service state. Send needs status other than 2 and at
     * least one job; modify client needs status other than 2 and no order. Team needs a Qlink
     * version code of at least 78. Unfinish needs status 1, view info needs status 2, and delete
     * needs status other than 2.
     */
    private void showOptionsMenu() {
        // Mostramos popup menu de opciones
        List<MenuOption> items = new ArrayList<>();
        db.open();
        if (servicio.getStatus() != 2 && (trabajosAdapter.getJobCount() > 0)) {
            items.add(new MenuOption(R.id.menu_servicio_enviar, getString(R.string.boton_enviar),
                    R.drawable.ic_menu_send));
        }


        if (servicio.getStatus() != 2 && (servicio.getOrderId() == 0)) {
            items.add(new MenuOption(R.id.menu_servicio_modificar_cliente, getString(R.string.boton_modificar),
                    R.drawable.ic_info_cliente));
        }

        if (settings.getQlinkVersionCode() >= 78) {
            String titulo = (servicio.getStatus() != 2) ?
                    getString(R.string.menu_opc_equipo_gestionar) :
                    getString(R.string.menu_opc_equipo_ver);
            items.add(new MenuOption(R.id.menu_servicio_equipo, titulo,
                    R.drawable.ic_menu_empleado));
        }

        // Generate-report appears only for editable services whose report is absent or of kind 0
        // and whose status is not 2; a non-editable service or another report kind shows
        // view-report instead. Both use the same menu id and lead to generateParte.
        ServiceReport parte = servicio.loadParent(db);

        if (isEditable() && (parte == null || parte.getKind() == 0)) {
            if (servicio.getStatus() != 2) {
                String parteTitulo = getString(R.string.label_generar_parte);
                items.add(new MenuOption(R.id.menu_servicio_generar_parte, parteTitulo,
                        R.drawable.ic_menu_contrato));
            }
        } else {
            String parteTitulo = getString(R.string.label_ver_parte);
            items.add(new MenuOption(R.id.menu_servicio_generar_parte, parteTitulo,
                    R.drawable.ic_menu_contrato));
        }

        if (servicio.getStatus() == 2)
            items.add(new MenuOption(R.id.menu_servicio_ver_info, getString(R.string.menu_opc_ver),
                    R.drawable.ic_menu_review));

        if (servicio.getStatus() == 1)
            items.add(new MenuOption(R.id.menu_servicio_no_finalizar, getString(R.string.menu_opc_no_finalizar),
                    R.drawable.ic_menu_undo));

        if (servicio.getStatus() != 2)
            items.add(new MenuOption(R.id.menu_servicio_eliminar, getString(R.string.boton_eliminar),
                    R.drawable.ic_menu_delete));


        db.close();

        MenuBottomSheet menuDetalles;
        // The size class 22 check picks between the two layout codes passed to MenuBottomSheet.
        if (ScreenTools.getScreenSizeClass(this) == 22)
            menuDetalles = MenuBottomSheet.newInstance(items, 562);
        else
            menuDetalles = MenuBottomSheet.newInstance(items, 561);
        menuDetalles.setListener(new MenuBottomSheet.MenuItemListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Options are told apart by the clicked view's id, which MenuBottomSheet takes
                // from the MenuOption ids above.
                int option = view.getId();
                // Verificar servicio antes de enviar
                if (option == R.id.menu_servicio_enviar) {
                    sendServicio();
                } else if (option == R.id.menu_servicio_modificar_cliente) {
                    // Modificar cliente del servicio
                    modifyServicioCliente();
                } else if (option == R.id.menu_servicio_eliminar) {
                    showDeleteServicioDialog();
                } else if (option == R.id.menu_servicio_no_finalizar) {
                    showUnfinishDialog();
                } else if (option == R.id.menu_servicio_ver_info)
                    // Ver servicio cliente
                    viewServicioInfo();
                else if (option == R.id.menu_servicio_generar_parte)
                    // Abrir el parte del servicio si existe, si no crear uno
                    generateParte();
                else if (option == R.id.menu_servicio_equipo) {
                    // Mostrar el diálogo para seleccionar los empleados
                    showEmpleadosDialog();
                }
            }
        });
        menuDetalles.show(getSupportFragmentManager(), "menu_bottom_dialog");
    }

    /**
     * Lists every employee by name with a SELECCIONADO count of links to this service in
     * SERVICIOS_EMPLEADOS; a count above 0 marks the employee as selected. The service id is bound
     * as a query argument.
     */
    private List<SelectableEmployee> queryEmpleados(SQLiteDatabase database) {
        List<SelectableEmployee> empleados = new ArrayList<>();

        // Ejecutamos el SQL
        Cursor c = database.rawQuery("SELECT E.CODIGO, E.NOMBRE, E.ALIAS, E.PRECIO_HORA, E.SECCION, E.CODIGOPIN, E.ARTICULO_MO," +
                        " (SELECT COUNT(*) FROM SERVICIOS_EMPLEADOS SE WHERE SE.AUTONUM=? AND SE.EMPLEADO=E.CODIGO) AS SELECCIONADO " +
                        "FROM EMPLEADOS E " +
                        "ORDER BY E.NOMBRE ASC",
                new String[]{String.valueOf(servicio.getServiceId())}
        );

        // Volcamos el cursor
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();

            do {
                int cod = c.getInt(0);
                // Null columns become null text or 0, so employees with missing data still appear.
                String nombre = c.isNull(1) ? null : c.getString(1);
                String alias = c.isNull(2) ? null : c.getString(2);
                float precio = c.isNull(3) ? 0.0f : c.getFloat(3);
                int seccion = c.isNull(4) ? 0 : c.getInt(4);
                String codigoPin = c.isNull(5) ? null : c.getString(5);
                int articuloMO = c.isNull(6) ? 0 : c.getInt(6);
                boolean seleccionado = !c.isNull(7) && (c.getInt(7) > 0);

                // Creamos un objeto SelectableEmployee
                SelectableEmployee empleado = new SelectableEmployee(
                        cod, nombre, alias, precio, seccion, codigoPin, articuloMO, seleccionado);

                // El empleado del servicio queda marcado y no se puede deseleccionar
                if (servicio != null && servicio.getServiceTypeId() == cod) {
                    empleado.setSelected(true);
                    empleado.setEnabled(false);
                }

                Order kluster = servicio.loadOrder(db);
                if (kluster != null && kluster.getEmployeeId() == cod) {
                    empleado.setSelected(true);
                    empleado.setEnabled(false);
                }

                empleados.add(empleado);

            } while (c.moveToNext());
        }

        // The cursor is closed on every path, including when it holds no rows.
        if (c != null) {
            c.close();
        }
        return empleados;
    }

    /**
     * Opens the tapped job line for editing. The service id comes from the line's getOrderNumber
     * and the employee from getTaskId. When a closed report exists the user must first agree to
     * discard it, and the line is then fetched again by position.
     */
    @Override
    public void onJobClick(View view, int position) {
        if (isEditable()) {
            // Se obtiene la tarea de servicios
            JobLine tarea = trabajosAdapter.getJob(position);
            // Se comprueba si ha sido obtenida
            if (tarea != null) {
                // Se crea un Intent
                Intent lineaTrabajo = new Intent(ActServicio.this, ActServicioTrabajo.class);
                lineaTrabajo.putExtra("accion", "modificar");
                lineaTrabajo.putExtra("servicio_autonum", tarea.getOrderNumber());
                lineaTrabajo.putExtra("linea_servicio", tarea.getLineNumber());
                lineaTrabajo.putExtra("empleado_codigo", tarea.getTaskId());
                // Se inicia el Intent
                trabajoLauncher.launch(lineaTrabajo);
                // Se muestra una animación de transición
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }
        } else {
            MessageDialog messageDialog = MessageDialog.newInstance(
                    getString(R.string.dialog_error_existe_parte_titulo),
                    getString(R.string.dialog_error_existe_parte_mensaje),
                    getString(R.string.boton_si),
                    getString(R.string.boton_no), null, null,
                    "dialog_modificar_servicio_item");
            messageDialog.setListener(new MessageDialog.ButtonListener() {
                @Override
                public void onNeutral(String title, Bundle bundle) {
                }

                @Override
                public void onPositive(String title, Bundle bundle) {
                    discardPendingPdf();
                    // Se obtiene la tarea de servicios
                    JobLine tarea = trabajosAdapter.getJob(position);
                    // Se comprueba si ha sido obtenida
                    if (tarea != null) {
                        // Se crea un Intent
                        Intent lineaTrabajo = new Intent(ActServicio.this, ActServicioTrabajo.class);
                        lineaTrabajo.putExtra("accion", "modificar");
                        lineaTrabajo.putExtra("servicio_autonum", tarea.getOrderNumber());
                        lineaTrabajo.putExtra("linea_servicio", tarea.getLineNumber());
                        lineaTrabajo.putExtra("empleado_codigo", tarea.getTaskId());
                        // Se inicia el Intent
                        trabajoLauncher.launch(lineaTrabajo);
                        // Se muestra una animación de transición
                        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                    }
                }

                @Override
                public void onNegative(String title, Bundle bundle) {
                }
            });
            messageDialog.show(getSupportFragmentManager(), "dialog_modificar_servicio_item");
        }
    }

    /**
     * Handles both option dialogs, told apart by their tag. The file menu starts the picker or the
     * camera, or asks for the missing permission. The attachment menu reloads the row by the id
     * carried in custom and runs the chosen key.
     */
    @Override
    public void onOptionSelected(String tag, int option, String key, String value, String custom) {
        // Dialog para seleccionar fichero del almacenamiento o abrir la cámara
        if (tag.equals("dialog_menu_archivo")) {
            // Subir archivo
            switch (option) {
                case 0:
                    // Seleccionar adjunto de un almacenamiento local
                    if (PermissionHelper.hasReadMediaPermission(this)) {
                        launchFilePicker();
                    } else
                        PermissionHelper.handlePermissionResult(8101, this);
                    break;
                case 1:
                    // Sacar una foto y añadirla
                    if (PermissionHelper.hasCameraPermission(getApplicationContext())) {
                        launchCamera();
                    } else {
                        PermissionHelper.handlePermissionResult(8104, this);
                    }
                    break;
            }
        } else if (tag.equals("dialog_menu_adjunto")) {
            // Opciones del drive: eliminar, abrir, descargar, subir
            if (custom != null) {
                ServiceAttachment adjunto;
                db.open();
                // The row is read fresh from the database, so the action uses current paths and
                // flags instead of the values when the menu was built. A missing row silently ends
                // the action.
                adjunto = db.getEntryById(Integer.parseInt(custom));
                db.close();

                if (adjunto != null) {

                    switch (key) {
                        case "abrir":
                        case "descargar":
                            openAdjunto(adjunto);
                            break;
                        case "borrar":
                            MessageDialog messageDialog = MessageDialog.newInstance(getString(R.string.dialog_drive_eliminar_adjunto_titulo),
                                    String.format(getString(R.string.dialog_drive_eliminar_adjunto_mensaje), adjunto.getFileName()),
                                    getString(R.string.boton_si),
                                    getString(R.string.boton_no), null, null, "dialog_adjunto_eliminar");
                            messageDialog.setListener(new MessageDialog.ButtonListener() {
                                @Override
                                public void onNeutral(String title, Bundle arguments) {

                                }

                                @Override
                                public void onPositive(String title, Bundle arguments) {
                                    // Sign-in is checked again when the user confirms, since it
                                    // may have changed while the dialog was open.
                                    if (GoogleSignIn.getLastSignedInAccount(ActServicio.this) == null) {
                                        Intent login = new Intent(ActServicio.this, ActDriveLogin.class);
                                        driveLoginLauncher.launch(login);
                                    } else {
                                        deleteAdjuntoFromDrive(adjunto);
                                    }
                                }

                                @Override
                                public void onNegative(String title, Bundle arguments) {

                                }
                            });
                            messageDialog.show(getSupportFragmentManager(), "dialog_adjunto_eliminar");
                            break;
                        case "editar":
                            // Modificar el título del adjunto
                            EditTextDialog editTextDialog = EditTextDialog.newInstance(getString(R.string.drive_titulo_adjunto), null, adjunto.getTitle() != null ? adjunto.getTitle() : "", getString(R.string.drive_titulo_adjunto), "normal", getString(R.string.boton_aceptar), getString(R.string.boton_cancelar), null, null, "dialog_titulo_adjunto");
                            editTextDialog.setListener(new EditTextDialog.TextInputListener() {
                                @Override
                                public void onTextEntered(String tag, String input, Bundle arguments) {
                                    // The new title is saved through saveAlarm, but the grid is
                                    // not reloaded here, so it shows the change after the next
                                    // attachment refresh.
                                    adjunto.setFileTitle(input);
                                    db.open();
                                    db.saveAlarm(adjunto);
                                    db.close();
                                }

                                @Override
                                public void onTextCancelled(String tag, Bundle arguments) {

                                }

                                @Override
                                public void onTextNeutral(String tag, Bundle arguments) {

                                }
                            });
                            editTextDialog.show(getSupportFragmentManager(), "dialog_titulo_adjunto");
                            break;
                        // Re-upload queues an upload of the local copy into the row's Drive folder
                        // and a deletion for the same row. They are two separate requests with
                        // different tags and no chaining, so WorkManager may run them in either
                        // order.
                        case "subir":
                            // Subir a Drive el adjunto
                            uploadAdjuntos(Collections.singletonList(adjunto.getLocalPath()), adjunto.getDriveFolderId());
                            // Eliminar el anterior de Drive
                            deleteAdjuntoFromDrive(adjunto);
                            break;
                    }
                }
            }
        }
    }


    /**
     * Shows delete or finish options for a job line; fixed-time lines use the finished option set.
     * Option 0 deletes the line and its times; option 1 finishes it when it has a description and
     * valid times.
     */
    @Override
    public void onJobLongClick(View view, int position) {
        JobLine jobLine = trabajosAdapter.getJob(position);
        // Opciones para un servicio
        if (jobLine != null) {
            db.open();
            Employee empleado = jobLine.findTask(db);
            db.close();

            OptionListDialog optionDialog;
            if (jobLine.isTimeFixed())
                optionDialog = OptionListDialog.newInstance(empleado.getName(), "menu_servicio_empleado",
                        getResources().getStringArray(R.array.opciones_servicio_empleado_finalizado_popup), null);
            else
                optionDialog = OptionListDialog.newInstance(empleado.getName(), "menu_servicio_empleado",
                        getResources().getStringArray(R.array.opciones_servicio_empleado_popup), null);

            optionDialog.setListener(new OptionListDialog.OptionListener() {
                @Override
                public void onOptionSelected(String tag, int option, String key, String value, String custom) {
                    switch (option) {
                        case 0:
                            // Borrar
                            MessageDialog messageDialog = MessageDialog.newInstance(
                                    getString(R.string.dialog_servicio_trabajo_eliminar_titulo),
                                    getString(R.string.dialog_servicio_trabajo_eliminar_mensaje),
                                    getString(android.R.string.yes),
                                    getString(android.R.string.no), null, null,
                                    "dialogo_borrar_servicio_empleado");
                            messageDialog.setListener(new MessageDialog.ButtonListener() {
                                @Override
                                public void onNeutral(String title, Bundle bundle) {
                                }

                                @Override
                                public void onPositive(String title, Bundle bundle) {
                                    // Borramos la linea y los tiempos
                                    db.open();
                                    db.removeSlot(jobLine.getOrderNumber(), jobLine.getLineNumber());
                                    db.close();

                                    // Refrescar la lista de servicios
                                    showTrabajosProgress();
                                    Toast.makeText(ActServicio.this, getString(R.string.toast_info_servicio_tarea_borrada), Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onNegative(String title, Bundle bundle) {
                                }
                            });
                            messageDialog.show(getSupportFragmentManager(), "dialogo_borrar_servicio_empleado");
                            break;
                        case 1:
                            // Verificamos las horas y la descripción del trabajo realizado para que se pueda finalizar una línea de servicio
                            if (jobLine.getDescription() == null || jobLine.getDescription().trim().isEmpty()) {
                                // Abrimos la pantalla de modificación con el error de que falta la descripción de los trabajos realizados
                                Intent editar = new Intent(ActServicio.this, ActServicioTrabajo.class);
                                editar.putExtra("accion", "modificar");
                                editar.putExtra("servicio_autonum", jobLine.getOrderNumber());
                                editar.putExtra("linea_servicio", jobLine.getLineNumber());
                                editar.putExtra("servicio_tarea_error", getString(R.string.error_trabajo_realizado_sin_especificar));
                                trabajoLauncher.launch(editar);
                                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                            } else {
                                Calendar actual = Calendar.getInstance();
                                // The end time is the line's start date at the current hour and
                                // minute, used only when no end exists. Example: start at 08:30
                                // and now 17:45 gives 17:45 on the start day; now 07:10 gives
                                // 07:10, which is before the start and opens the editor with the
                                // wrong-start-time error.
                                Calendar inicioEdit = (Calendar) jobLine.getStartTime().clone();
                                inicioEdit.set(Calendar.HOUR_OF_DAY, actual.get(Calendar.HOUR_OF_DAY));
                                inicioEdit.set(Calendar.MINUTE, actual.get(Calendar.MINUTE));
                                inicioEdit.set(Calendar.SECOND, 0);
                                inicioEdit.set(Calendar.MILLISECOND, 0);
                                // Si no existe se completa la fecha de fin
                                if (jobLine.getEndMillis() == 0)
                                    jobLine.setEndMillis(inicioEdit.getTimeInMillis());

                                if (DateUtils.isBeforeOrEqual(jobLine.getStartTime(), jobLine.getEndTime())) {
                                    // Actualizamos los cálculos de los totales y guardamos los cambios
                                    db.open();
                                    // The line is marked fixed before totals are worked out and
                                    // saved, then the list reloads.
                                    jobLine.setTimeFixed(true);
                                    jobLine.resolveRefs(db);
                                    jobLine.resolveDiscount(db);
                                    jobLine.resolveUnitPrice(db);
                                    jobLine.computeTotal(ActServicio.this, db);
                                    // Guardamos el cálculo del tiempo total
                                    db.saveRecord(jobLine);
                                    db.close();

                                    // Refrescamos la lista de servicios
                                    showTrabajosProgress();
                                } else {
                                    // Abrimos la pantalla de modificación con el mensaje de hora de inicio incorrecta
                                    Intent modificar = new Intent(ActServicio.this, ActServicioTrabajo.class);
                                    modificar.putExtra("accion", "modificar");
                                    modificar.putExtra("servicio_autonum", jobLine.getOrderNumber());
                                    modificar.putExtra("linea_servicio", jobLine.getLineNumber());
                                    modificar.putExtra("servicio_tarea_error", getString(R.string.error_hora_inicio_incorrecta));
                                    trabajoLauncher.launch(modificar);
                                    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                                }
                            }
                            break;
                    }
                }
            });

            // Verificamos si el parte ha sido generado antes de mostrar los dialogos
            if (isEditable())
                optionDialog.show(getSupportFragmentManager(), "menu_servicio_empleado");
            else {
                // When a closed report exists, the options appear only after the user agrees to
                // discard it; the dialog built above is reused unchanged.
                MessageDialog messageDialog = MessageDialog.newInstance(
                        getString(R.string.dialog_error_existe_parte_titulo),
                        getString(R.string.dialog_error_existe_parte_mensaje),
                        getString(R.string.boton_si),
                        getString(R.string.boton_no), null, null,
                        "dialog_modificar_servicio_item");
                messageDialog.setListener(new MessageDialog.ButtonListener() {
                    @Override
                    public void onNeutral(String title, Bundle bundle) {
                    }

                    @Override
                    public void onPositive(String title, Bundle bundle) {
                        discardPendingPdf();

                        optionDialog.show(getSupportFragmentManager(), "menu_servicio_empleado");
                    }

                    @Override
                    public void onNegative(String title, Bundle bundle) {
                    }
                });
                messageDialog.show(getSupportFragmentManager(), "dialog_modificar_servicio_item");
            }
        }
    }

    /**
     * Required by FragmentInteractionListener; this screen ignores fragment messages.
     */
    @Override
    public void onFragmentInteraction(Bundle bundle) {

    }

    /**
     * Leaves the screen with RESULT_CANCELED on every path. An empty service, judged by what the
     * adapters currently hold, asks whether to keep or delete it; otherwise the completed flag and
     * base amount are recalculated and saved first.
     */
    @Override
    public void onBackPressed() {

        // Verificar si el servicio está vacío
        int numTareas = trabajosAdapter.getJobCount();
        int numMateriales = materialesAdapter.getCount();
        if (numTareas == 0 && numMateriales == 0) {
            MessageDialog messageDialog = MessageDialog.newInstance(
                    getString(R.string.dialog_servicio_vacio_eliminar_titulo),
                    getString(R.string.dialog_servicio_vacio_eliminar_mensaje),
                    getString(R.string.boton_conservar),
                    getString(R.string.menu_opc_eliminar), null, null,
                    "dialog_servicio_vacio");
            messageDialog.setListener(new MessageDialog.ButtonListener() {
                @Override
                public void onNeutral(String title, Bundle arguments) {
                }

                // Keeping an empty service resets it to state 0, resets its report state when a
                // report exists, and mirrors the status in memory.
                @Override
                public void onPositive(String title, Bundle arguments) {
                    db.open();
                    db.setServiceState(servicio.getServiceId(), 0);
                    if (db.existsServicePart(servicio.getServiceId()))
                        db.setServicePartStateAndClearMovements(servicio.getServiceId(), 0);
                    db.close();
                    servicio.setStatus(0);

                    finishWithResult(RESULT_CANCELED);
                }

                // Deleting removes the service files, the report PDF and the plan, using the same
                // file-naming rule as showDeleteServicioDialog, but does not touch Drive.
                @Override
                public void onNegative(String title, Bundle arguments) {
                    // Eliminar y cerrar la pantalla de servicio
                    db.open();
                    db.deleteServiceFiles(ActServicio.this, servicio.getServiceId());
                    if (db.existsServicePart(servicio.getServiceId())) {
                        String pdfName = FileTools.toSafeFileName(servicio.loadParent(db).getPartKey()) + ".pdf";
                        String path = FileTools.getWorkerDir(ActServicio.this) + pdfName;
                        java.io.File pdf = new java.io.File(path);
                        if (pdf.exists()) {
                            pdf.delete();
                        }
                        db.removePlan(servicio.getServiceId());
                    }
                    db.close();

                    finishWithResult(RESULT_CANCELED);
                }
            });

            messageDialog.show(getSupportFragmentManager(), "dialog_servicio_vacio");
        } else {
            // A service whose lines are all unfinished loses its completed flag; one finished line
            // leaves the flag as it was.
            db.open();
            // Si no hay ningún trabajo finalizado el servicio no queda completado
            if (!servicio.anyTaskDone(db))
                servicio.setCompleted(false);

            // Recalculamos las horas totales del servicio
            List<JobLine> servicios = servicio.listTasks(db, null, null);
            // A service with no finished line is marked not completed above. Its base amount
            // becomes the sum of line quantities, e.g. lines of 1.5 and 2.25 give 3.75, and it is
            // saved with updateService before leaving.
            float totalHoras = 0L;
            for (JobLine tarea : servicios)
                totalHoras += tarea.getQuantity();
            servicio.setBaseAmount(totalHoras);
            db.updateService(servicio);
            db.close();

            // Salir del servicio
            finishWithResult(RESULT_CANCELED);
        }
    }

    /**
     * Dispatches the three list buttons. New job and catalog material check editability and may
     * ask to discard the report first; the free-concept material opens directly.
     */
    @Override
    public void onClick(View v) {
        int option = v.getId();
        if (option == R.id.btnServTrabajosNuevo) {
            if (isEditable()) {
                // Nueva línea de trabajo del servicio
                Intent lineaTrabajo = new Intent(ActServicio.this, ActServicioTrabajo.class);
                // A new job carries the order id and service id, or 0 for each when absent.
                lineaTrabajo.putExtra("accion", "nuevo");
                lineaTrabajo.putExtra("orden_autonum", orden != null ? orden.getId() : 0);
                lineaTrabajo.putExtra("servicio_autonum", servicio != null ? servicio.getServiceId() : 0);
                trabajoLauncher.launch(lineaTrabajo);
                // Animación
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            } else {
                MessageDialog messageDialog = MessageDialog.newInstance(
                        getString(R.string.dialog_error_existe_parte_titulo),
                        getString(R.string.dialog_error_existe_parte_mensaje),
                        getString(R.string.boton_si),
                        getString(R.string.boton_no), null, null,
                        "dialog_modificar_servicio");
                messageDialog.setListener(new MessageDialog.ButtonListener() {
                    @Override
                    public void onNeutral(String title, Bundle bundle) {
                    }

                    @Override
                    public void onPositive(String title, Bundle bundle) {
                        // After the report is discarded performClick re-enters this method, so the
                        // editability check runs again before the screen opens.
                        discardPendingPdf();

                        findViewById(R.id.btnServTrabajosNuevo).performClick();
                    }

                    @Override
                    public void onNegative(String title, Bundle bundle) {
                    }
                });
                messageDialog.show(getSupportFragmentManager(), "dialog_modificar_servicio");
            }
        } else if (option == R.id.btnServMaterialesConcepto) {
            // Nueva línea de material por concepto
            Intent material = new Intent(ActServicio.this, ActServicioTrabajoMaterial.class);
            material.putExtra("servicio_accion", "linea_nueva");
            material.putExtra("servicio_autonum", servicio != null ? servicio.getServiceId() : 0);
            materialLauncher.launch(material);
            // Animación
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        } else if (option == R.id.btnServMaterialesNuevo) {
            if (isEditable()) {
                // Same tariff rule as handleScannedCode: 1 by default, the order's value when an
                // order exists, otherwise the client's rate when there is a nonzero subtype id.
                int tarifa = 1;
                if (orden != null)
                    tarifa = orden.getNoticeId();
                else {
                    if (servicio.getSubtypeId() != 0) {
                        db.open();
                        tarifa = servicio.loadSubtype(db).getRateId();
                        db.close();
                    }
                }
                // Seleccionar artículos del catálogo
                Intent catalogo = new Intent(ActServicio.this, ActCatalogo.class);
                catalogo.putExtra("accion", "accion_insertar_linea_serv");
                catalogo.putExtra("servicio_autonum", servicio != null ? servicio.getServiceId() : 0);
                catalogo.putExtra("catalogo_tarifa", tarifa);
                materialLauncher.launch(catalogo);
                // Animación
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            } else {
                MessageDialog messageDialog = MessageDialog.newInstance(
                        getString(R.string.dialog_error_existe_parte_titulo),
                        getString(R.string.dialog_error_existe_parte_mensaje),
                        getString(R.string.boton_si),
                        getString(R.string.boton_no), null, null,
                        "dialog_modificar_servicio");
                messageDialog.setListener(new MessageDialog.ButtonListener() {
                    @Override
                    public void onNeutral(String title, Bundle bundle) {
                    }

                    @Override
                    public void onPositive(String title, Bundle bundle) {
                        discardPendingPdf();

                        findViewById(R.id.btnServMaterialesNuevo).performClick();
                    }

                    @Override
                    public void onNegative(String title, Bundle bundle) {
                    }
                });
                messageDialog.show(getSupportFragmentManager(), "dialog_modificar_servicio");
            }
        }
    }

    /**
     * Loads or creates the service, then builds the screen in a fixed order: scanner, handler,
     * Drive sync, views, launchers, colours. Without an action the screen finishes with a toast;
     * the end of the method reattaches listeners to dialogs that survived recreation.
     */
    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        db = DatabaseFacade.getInstance(getApplicationContext());
        settings = AppSettings.getInstance(getApplicationContext());
        servicioAdjuntosModel = new ViewModelProvider(this).get(ServicioAdjuntosViewModel.class);

        LocaleUtils.applyLocale(this, settings);

        // Portrait is locked only when the screen size class is 21.
        if (ScreenTools.getScreenSizeClass(this) == 21)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        setContentView(R.layout.activity_servicio_detalle);

        // Verificar si la actividad ha sido reseteada
        if (savedInstanceState != null) {
            // After recreation the service comes from its saved id and the order is reloaded from
            // the service rather than from the saved order id.
            servicioAccion = savedInstanceState.getString("save_servicio_accion");
            // Obtención del servicio de la BBDD en base al código de servicio
            int servicio_autonum = savedInstanceState.getInt("save_servicio_autonum", 0);
            tempPhotoPath = savedInstanceState.getString("save_temp_path", null);
            permiteModificar = savedInstanceState.getBoolean("save_permite_modificar", false);

            db.open();
            servicio = db.getLimit(servicio_autonum);
            orden = servicio.loadOrder(db);
            db.close();
        } else {
            // Se limpia la tabla de notas
            db.open();
            // A fresh start clears temporary materials so leftovers from an interrupted material
            // screen cannot be committed into this service.
            db.deleteTemporaryMaterials();
            db.close();

            // Se obtiene el intent pasado por parámetro
            Intent data = getIntent();
            if (data != null) {
                servicioAccion = data.getStringExtra("servicio_accion");
                int orden_trabajo_autonum = data.getIntExtra("autonum_orden_trabajo", 0);
                // An order id of 0 means there is no order, so the new-service branch below falls
                // back to loading an existing service.
                if (orden_trabajo_autonum != 0) {
                    // Obtención de la orden de trabajo de la BBDD
                    db.open();
                    orden = db.findLatest(orden_trabajo_autonum);
                    db.close();
                }
                // Se comprueba si ha sido obtenido del Intent
                if (servicioAccion != null) {
                    switch (servicioAccion) {
                        // El servicio ya ha sido creado
                        case "servicio_modificar":
                            // Without an id the service stays null; a nonempty "servicio_error"
                            // extra is shown in a dialog titled with the service description when
                            // there is one.
                            int servicio_autonum = data.getIntExtra("servicio_autonum", 0);
                            // Obtención del servicio
                            if (servicio_autonum != 0) {
                                db.open();
                                servicio = db.getLimit(servicio_autonum);
                                db.close();
                            }
                            // Diálogo de error
                            if (data.getStringExtra("servicio_error") != null)
                                if (!data.getStringExtra("servicio_error").isEmpty())
                                    MessageDialogFragment.newInstance(servicio != null ?
                                                            servicio.describeService(db, this) :
                                                            getString(R.string.dialog_error_servicio_titulo),
                                                    data.getStringExtra("servicio_error"), getString(R.string.boton_aceptar))
                                            .show(getSupportFragmentManager(), "dialog_mensaje_error");
                            break;

                        // Nuevo servicio
                        case "servicio_nuevo":
                            db.open();
                            // A new service is created only when an order with a nonzero id
                            // exists; otherwise "servicio_nuevo" loads the service id from the
                            // extras.
                            if (orden != null && orden.getId() != 0)
                            {
                                // Creación de un nuevo servicio a partir de la orden de trabajo
                                Calendar instance = Calendar.getInstance();
                                // A new service built from the order. Its id comes from
                                // insertService and is reused for the team links below.
                                servicio = new Service(0, settings.getDeviceChannel(), instance.getTimeInMillis(), orden.getId(), orden.getClientId(), orden.getAddressId(), orden.getCostCenterId(), orden.getContractId(), orden.isId_data(), orden.isId_info(), settings.getWorker1(), orden.getCategoryId(), 0.0F, false, 0, 0);
                                // In routes mode the new service is also stamped with the stored
                                // period year and number.
                                if (settings.isRoutesMode())
                                    servicio.setGrid(settings.getPeriodFiscalYear(), settings.getPeriodNumber());

                                int contadorLinea = db.insertService(this, servicio);
                                servicio.setServiceId(contadorLinea);

                                // The team comes from the running period's records in routes mode
                                // with a nonzero period number; otherwise it is copied from the
                                // order's employees. Each member becomes one ServiceAssignment row
                                // for the new id.
                                Period workSession = null;
                                if (settings.isRoutesMode() && settings.getPeriodNumber() != 0) {
                                    // Buscar el periodo asociado
                                    workSession = db.findLimited(settings.getPeriodFiscalYear(), settings.getPeriodChannel(), settings.getPeriodNumber());
                                }

                                if (workSession != null) {
                                    List<Employee> equipo = workSession.findRecords(db);
                                    for (Employee empleado : equipo) {
                                        ServiceAssignment contrato = new ServiceAssignment(contadorLinea, empleado.getId());
                                        db.insertServiceEmployee(contrato);
                                    }
                                } else {
                                    // Asignación de los empleados de la orden al servicio
                                    List<Employee> listaTrabajos = orden.findEmployees(db);
                                    for (Employee empleado : listaTrabajos) {
                                        ServiceAssignment contrato = new ServiceAssignment(contadorLinea, empleado.getId());
                                        db.insertServiceEmployee(contrato);
                                    }
                                }
                            } else {
                                int servicioAutonum = data.getIntExtra("servicio_autonum", 0);
                                servicio = db.getLimit(servicioAutonum);
                            }
                            db.close();

                            // Insertar una nueva línea de servicios si se ha configurado
                            if (settings.isAutoAddJob())
                                createNuevaLineaTrabajo();
                            break;
                    }
                }
            }
        }

        // Comprobación de la acción del servicio
        if (servicioAccion != null) {

            // Iniciamos el lector si está habilitado.
            if (settings.getScannerType().equals("lector")) {
                // The barcode reader and its receiver exist only with the "lector" scanner type;
                // onResume and onPause check both before using them.
                lectorBarcode = BarcodeScanner.getInstance();
                barcodeReceiver = new BarcodeScanReceiver();
            }

            // Manejador para poder refrescar desde otro hilo
            initUiHandler();

            // Sincroniza los adjuntos con Drive
            syncAdjuntosWithDrive(uiHandler);

            // Muestra el detalle del servicio
            refreshViews();

            // Launchers are registered inside onCreate, before the activity is started, as
            // AndroidX requires; every launch happens later from user actions or callbacks.
            registerActivityLaunchers();

            // Actualizamos los colores del servicio
            applyStatusColors();
        } else {
            // Without an action no service was loaded, so the screen closes instead of building
            // views that need one.
            Toast.makeText(getApplicationContext(), getString(R.string.info_error_generico), Toast.LENGTH_SHORT).show();
            finish();
        }


        // Se comprueba si el diálogo ya había sido creado y se le adjunta el listener
        OptionListDialog drivaArchivoDialog = (OptionListDialog) getSupportFragmentManager().findFragmentByTag("dialog_menu_archivo");
        // Option dialogs recreated by the fragment manager under these tags get this activity set
        // as listener again, so a choice made after rotation still reaches onOptionSelected.
        if (drivaArchivoDialog != null) {
            drivaArchivoDialog.setListener(this);
        }

        OptionListDialog drivaAdjuntoDialog = (OptionListDialog) getSupportFragmentManager().findFragmentByTag("dialog_menu_adjunto");
        if (drivaAdjuntoDialog != null) {
            drivaAdjuntoDialog.setListener(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_servicio, menu);
        // Returning true shows the inflated menu; its opc_servicio_menu item opens the bottom
        // sheet.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Obtención del identificador del elemento pulsado
        int option = item.getItemId();
        // The toolbar's up arrow goes through onBackPressed, so the empty-service check and the
        // totals recalculation also run when leaving by the toolbar.
        if (option == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (option == R.id.opc_servicio_menu) {
            showOptionsMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Acciones al salir de la actividad
        if (lectorBarcode != null) {
            // Scanning stops with the same reader mode and receiver that onResume started it with.
            if (settings.getScannerType().equals("lector"))
                lectorBarcode.stopScanning(settings.getCatalogBarcodeReaderMode(), this, barcodeReceiver);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] sPermissions, @NonNull int[] iResults) {
        // Respuestas a la solicitud de permisos de la aplicación
        super.onRequestPermissionsResult(requestCode, sPermissions, iResults);

        // Only the first result is checked; when it is granted the code chooses the action, and a
        // denial does nothing.
        if ((iResults.length > 0) && (iResults[0] == PackageManager.PERMISSION_GRANTED)) {
            switch (requestCode) {
                case 8104:
                    launchCamera();
                    break;

                case 8101:
                    launchFilePicker();
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        LogReporter.logInfo("ActServicio", "onResume");

        // Escuchar el lector del código de barras.
        if (lectorBarcode != null) {
            if (settings.getScannerType().equals("lector"))
                lectorBarcode.startScanning(settings.getCatalogBarcodeReaderMode(), this, barcodeReceiver);
        }

        db.open();
        // The status is read from the database on every resume, then the editing controls are
        // hidden for status 2 and the colours are reapplied.
        int status = db.getServiceState(servicio.getServiceId());
        servicio.setStatus(status);
        db.close();

        // Si el servicio fue enviado no puede ser editado
        if (servicio.getStatus() == 2) {
            findViewById(R.id.lytServTrabajosNuevo).setVisibility(View.GONE);
            findViewById(R.id.tvServTrabajosOrden).setVisibility(View.GONE);
            findViewById(R.id.lytServMaterialesMenu).setVisibility(View.GONE);
            if (findViewById(R.id.lytServMaterialesMenuSeparador) != null)
                findViewById(R.id.lytServMaterialesMenuSeparador).setVisibility(View.GONE);
        }

        // Reflejamos el color de fondo si se necesita
        applyStatusColors();


    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Variables a guardar para recuperar el estado de la actividad.
        outState.putString("save_servicio_accion", servicioAccion);
        outState.putInt("save_servicio_autonum", servicio != null ? servicio.getServiceId() : 0);
        outState.putInt("save_orden_autonum", orden != null ? orden.getId() : 0);
        outState.putString("save_temp_path", tempPhotoPath);
        outState.putBoolean("save_permite_modificar", permiteModificar);
    }

    /**
     * Holds the service's material lines. The LiveData is created on the first getMateriales call,
     * which also fixes the service id, so later calls with another id return the same data. Each
     * refresh starts a new thread that reads the database and posts the list to the main thread.
     */
    public static class ServicioMaterialesViewModel extends androidx.lifecycle.ViewModel {

        private MutableLiveData<List<ServiceMaterial>> liveData;
        private int servicioId;

        private LiveData<List<ServiceMaterial>> getMateriales(Context context, int servicioId) {
            if (liveData == null) {
                liveData = new MutableLiveData<>();
                init(context, servicioId);
            }
            return liveData;
        }

        private void loadFromDb(Context context) {
            DatabaseFacade db = DatabaseFacade.getInstance(context);

            db.open();
            // Obtención de todos los materiales del servicio
            List<ServiceMaterial> servicios = db.listServiceMaterials(servicioId, false);
            db.close();
            liveData.postValue(servicios);
        }

        private void init(Context context, int servicioId) {
            // Se establece el autonum del servicio
            setServicioId(servicioId);

            refresh(context);
        }

        private void setServicioId(int servicioId) {
            this.servicioId = servicioId;
        }

        public void refresh(Context context) {
            new Thread(() -> loadFromDb(context)).start();
        }

    }

    /**
     * Holds the service's job lines. The first getTrabajos call fixes the service id, and each
     * refresh reloads on a new thread with the sort order and direction read from settings at that
     * moment.
     */
    public static class ServicioTrabajosViewModel extends androidx.lifecycle.ViewModel {

        private MutableLiveData<List<ServiceJobAdapter.ServiceJob>> liveData;
        private int servicioId;

        private LiveData<List<ServiceJobAdapter.ServiceJob>> getTrabajos(Context context, int servicioId) {
            if (liveData == null) {
                liveData = new MutableLiveData<>();

                // Obtención de todos los trabajos de la BBDD
                init(context, servicioId);
            }
            return liveData;
        }

        private void loadFromDb(Context context) {
            DatabaseFacade db = DatabaseFacade.getInstance(context);
            AppSettings settings = AppSettings.getInstance(context);

            db.open();
            // Obtención de todos los trabajos con el ordenamiento elegido
            List<ServiceJobAdapter.ServiceJob> servicios = db.listWorkLinesWithEmployees(servicioId, settings.getServiceEmployeeOrder(), settings.getServiceEmployeeSort());
            db.close();
            liveData.postValue(servicios);
        }

        private void init(Context context, int servicioId) {
            // Se establece el autonum del servicio
            setServicioId(servicioId);

            refresh(context);
        }

        private void setServicioId(int servicioId) {
            this.servicioId = servicioId;
        }

        public void refresh(Context context) {
            new Thread(() -> loadFromDb(context)).start();
        }

    }

    /**
     * Holds the service's attachments, with the same lazy creation and id fixing as the other two
     * ViewModels. refresh is private, but the enclosing activity may call it because nested class
     * members are accessible within the top-level class.
     */
    public static class ServicioAdjuntosViewModel extends androidx.lifecycle.ViewModel {

        private MutableLiveData<List<ServiceAttachment>> liveData;
        private int servicioId;

        private void refresh(Context context) {
            new Thread(() -> loadFromDb(context)).start();
        }

        private LiveData<List<ServiceAttachment>> getAdjuntos(Context context, int servicioId) {
            if (liveData == null) {
                liveData = new MutableLiveData<>();
                // Se establece el autonum del servicio
                setServicioId(servicioId);
                refresh(context);
            }
            return liveData;
        }

        private void loadFromDb(Context context) {
            DatabaseFacade db = DatabaseFacade.getInstance(context);
            db.open();
            // Obtención de todos los adjuntos del servicio
            liveData.postValue(db.listServiceFiles(servicioId));
            db.close();
        }

        private void setServicioId(int servicioId) {
            this.servicioId = servicioId;
        }

    }

    /**
     * Receives barcode broadcasts in two formats. The first action is accepted only when its
     * result extra equals 4096 and reads the code from its data extra; the second reads the "DATA"
     * extra and skips nulls. Both pass the code to handleScannedCode.
     */
    private class BarcodeScanReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Código recibido desde un lector de códigos de barras
            if (intent != null) {
                String action = intent.getAction();
                if (null != action)
                    switch (action) {
                        case "com.query.querypicker.barcode.scanned":
                            if(intent.getIntExtra("com.query.querypicker.barcode.scanned_result", 0) == 4096) {
                                String code = intent.getStringExtra("com.query.querypicker.barcode.scanned_data");
                                handleScannedCode(code);
                            }
                            break;

                        case "com.android.serial.BARCODEPORT_RECEIVEDDATA_ACTION":
                            String code = intent.getStringExtra("DATA");
                            if (null != code)
                                handleScannedCode(code);
                            break;
                    }
            }
        }
    }
}
