/*
 * Shows one client's attachments in a list and hands Drive uploads, downloads and deletions to
 * background WorkManager jobs run by WorkerAdjuntos. onCreate loads the client from the local
 * database, using an id from saved state or from the arguments. Once the view exists, the client's
 * Drive folder is listed and reconciled with the stored attachment rows and local file URIs, and a
 * Handler then asks the activity-scoped AttachmentsViewModel to re-query the database on a
 * background thread, whose LiveData redraws the list. Item taps open an OptionListDialog whose
 * choice returns through onOptionSelected, while long presses start a multi-select mode reported
 * to the host activity through FragmentInteractionListener. Every enqueued job is watched through
 * its WorkInfo LiveData by one of three observers that drive a shared progress panel and reload
 * the list on each update.
 */
package adapter;

import app.dialog.EditTextDialog;
import app.dialog.MessageDialog;
import app.dialog.OptionListDialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.snackbar.Snackbar;

import es.brasalor.mobile.R;
import es.brasalor.mobile.features.work.ui.ActDriveLogin;
import es.brasalor.mobile.util.drive.WorkerAdjuntos;

import com.google.common.primitives.Ints;
import app.drive.DriveFile;
import app.drive.DriveRepository;
import com.google.api.services.drive.Drive;
import app.database.DatabaseFacade;
import app.files.InfoArchivo;
import app.http.NetworkUtils;
import app.listener.FragmentInteractionListener;
import app.log.LogReporter;
import app.prefs.AppSettings;
import app.storage.FileSaver;
import app.util.FileTools;
import app.util.LocaleUtils;
import app.util.NotificationChannels;
import app.util.PermissionHelper;
import app.clients.Client;
import app.clients.ClientAttachment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.WorkRequest;

/**
 * Acts as the listener of both OptionListDialog menus it shows, tagged dialog_menu_adjunto and
 * dialog_menu_archivo, so selections from either one arrive in onOptionSelected and are told apart
 * by tag.
 */
public class ClientAttachmentsFragment extends Fragment implements OptionListDialog.OptionListener {
    /**
     * Set in onAttach from the host context and cleared in onDetach; sendTabEvent skips the host
     * call while it is null.
     */
    private FragmentInteractionListener listener;
    private AppSettings session;
    /**
     * Shared database facade; every use in this class is bracketed by open and close calls.
     */
    private DatabaseFacade repository;
    /**
     * The three work observers are built in bindWorkStatusViews, which setupViews runs before it
     * re-observes running jobs, so they exist before any job is attached to them.
     */
    private Observer<WorkInfo> uploadObserver;
    private Observer<WorkInfo> downloadObserver;
    private Observer<WorkInfo> deleteObserver;
    private AttachmentAdapter adapter;
    /**
     * The three launchers are registered from onViewCreated through registerActivityLaunchers, and
     * each routes its result to its own callback.
     */
    private ActivityResultLauncher<Intent> loginLauncher;
    private ActivityResultLauncher<Intent> openDocumentLauncher;
    private ActivityResultLauncher<Intent> cameraLauncher;
    /**
     * Content URI string of the photo the camera app is told to write; it is saved in
     * onSaveInstanceState so it outlives recreation of this fragment while the camera is open, and
     * onCameraResult uploads from it.
     */
    private String tempPath;
    /**
     * Obtained from the activity's ViewModelProvider, so the list LiveData and its client id
     * outlive this fragment's view.
     */
    private AttachmentsViewModel viewModel;
    /**
     * Loaded in onCreate from the database and read by most methods afterwards, including the
     * Drive folder id and client code.
     */
    private Client client;
    /**
     * Created in createHandler before the Drive listing starts; syncDriveFiles sends it message 1
     * once reconciliation ends.
     */
    private Handler handler;
    /**
     * While true, item taps toggle selection instead of opening the item menu; set by the first
     * long press or enableMultiSelect and cleared only by disableMultiSelect.
     */
    private boolean multiSelectMode = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_cliente_tab_andjuntos, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = AppSettings.getInstance(getContext());
        repository = DatabaseFacade.getInstance(getContext());
        repository.open();
        // Saved state takes precedence over the arguments so the same client is reloaded after
        // recreation; a missing saved id falls back to 0 and is passed to findAccount as is.
        if (savedInstanceState != null) {
            client = repository.findAccount(savedInstanceState.getInt("cliente_autonum", 0));
            tempPath = savedInstanceState.getString("save_temp_path", null);
        } else {
            if (getArguments() != null) {
                client = repository.findAccount(getArguments().getInt("cliente_autonum"));
                tempPath = null;
            }
        }
        repository.close();
        // The folder is created only for a client with a non-zero code and a Drive folder id,
        // named from the code; code 42 gives CLI-42.
        if (client.getClientCode() != 0 && client.getDriveFolderId() != null) {
            FileSaver.createFolder(client.getDriveFolderId(), "CLI-" + client.getClientCode(), getContext());
        }
        // Notification channels exist only from API 26 (O), so the call is skipped on older
        // releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannels.createDriveChannel(getActivity());
        }
    }

    /**
     * Lists the Drive folder only when online, the client has a folder id and a Google account is
     * signed in; otherwise nothing is posted and the list keeps the rows the ViewModel loads.
     * Stored attachments are read synchronously before the asynchronous listing, so the callback
     * compares against that snapshot.
     */
    private void refreshDriveFiles(Handler handler) {
        if (NetworkUtils.isConnected(requireContext())) {
            if (client.getDriveFolderId() != null) {
                String folderId = client.getDriveFolderId();
                List<ClientAttachment> adjuntos = repository.listAttachments(client.getAutonum());
                GoogleSignInAccount cuenta = GoogleSignIn.getLastSignedInAccount(requireActivity());
                if (cuenta != null) {
                    Drive service = DriveRepository.createDriveService(requireContext(), cuenta, requireContext().getString(R.string.app_name));
                    // Binding the success listener to the activity drops it when the activity
                    // stops, and the isAdded check skips syncing when this fragment was detached
                    // before the listing came back.
                    new DriveRepository(service).listFiles(folderId).addOnSuccessListener(requireActivity(), lista -> { if (isAdded()) syncDriveFiles(adjuntos, handler, lista); });
                }
            }
        }
    }

    /**
     * Reconciles in three passes on the main thread: each stored attachment is marked available
     * (1) or not (0) by whether its Drive id is in the listing, each Drive file without a matching
     * row is inserted, and local paths that no longer resolve are cleared. With stored Drive ids
     * {a, b} and a listing {b, c}: a gets 0, b gets 1 and c is inserted.
     */
    private void syncDriveFiles(List<ClientAttachment> adjuntos, Handler handler, List<DriveFile> lista) {
        repository.open();
        if (adjuntos.size() > 0) {
            for (ClientAttachment adjunto : adjuntos) {
                boolean existe = false;
                for (DriveFile archivoDrive : lista) {
                    if (archivoDrive.getId().equals(adjunto.getDriveId())) {
                        existe = true;
                        break;
                    }
                }
                if (existe) {
                    adjunto.setDisponible(1);
                } else {
                    adjunto.setDisponible(0);
                }
                repository.updateFlag(adjunto.getId(), existe);
            }
        }
        for (DriveFile fileDrive : lista) {
            boolean existeEnBD = false;
            if (adjuntos.size() > 0) {
                for (ClientAttachment adjunto : adjuntos) {
                    if (fileDrive.getId().equals(adjunto.getDriveId())) {
                        existeEnBD = true;
                        break;
                    }
                }
            }
            if (!existeEnBD) {
                // The new row is built from the Drive file's name, description, id, links and size
                // and tied to this client's autonum.
                ClientAttachment archivo = new ClientAttachment(0, fileDrive.getName(), fileDrive.getDescription(), null, fileDrive.getId(), fileDrive.getWebViewLink(), fileDrive.getIconLink(),
                        fileDrive.getIconLink(), 0L, 1, client.getAutonum(), fileDrive.getSize());
                repository.insertClientFile(archivo);
                // Added to the in-memory snapshot so the local-path pass below visits the new row
                // as well.
                adjuntos.add(archivo);
            }
        }

        //Ahora recorremos las URIs de la lista para borrarlas si no son válidas
        for (ClientAttachment adjunto : adjuntos) {
            // An attachment counts as valid only when its stored path parses as a URI that
            // InfoArchivo resolves to an existing file; a null path, a null InfoArchivo or any
            // exception leaves it invalid.
            boolean valido = false;
            if(adjunto.getLocalPath() != null) {
                try {
                    Uri uri = Uri.parse(adjunto.getLocalPath());
                    InfoArchivo infoArchivo = InfoArchivo.fromUri(requireContext(), uri);
                    if(infoArchivo != null) {
                        valido = infoArchivo.exists();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if(!valido) {
                adjunto.setLocalPath(null);
                // The cleared path is persisted through saveAlarm, the same call the title editor
                // uses to store a changed row.
                repository.saveAlarm(adjunto);
            }
        }
        repository.close();
        // Sent only after all three passes have written their changes, so the reload the handler
        // triggers reads the reconciled rows.
        handler.sendEmptyMessage(1);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // Views and observers come first so the list and work observers exist, then launchers,
        // then the handler, which must exist before refreshDriveFiles can post to it.
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
        registerActivityLaunchers();
        createHandler();
        // The database stays open around refreshDriveFiles because it reads the attachment rows
        // synchronously; the Drive callback later opens its own session in syncDriveFiles.
        repository.open();
        refreshDriveFiles(handler);
        repository.close();
    }

    /**
     * Configura las vistas, los listeners y los observadores.
     * También vuelve a observar los trabajos de Drive que estén en curso.
     */
    private void setupViews(View view) {
        RecyclerView RVAdjuntos = view.findViewById(R.id.rvClienteTabAdjuntos);
        TextView tvSinAdjuntos = view.findViewById(R.id.tvSinAdjuntos);

        // A grid with a span count of 1 lays the items out as a single column.
        RVAdjuntos.setLayoutManager(new GridLayoutManager(getContext(), 1));
        adapter = new AttachmentAdapter(new ArrayList<>());
        // Both listeners receive the adapter position, which showItemMenu and startMultiSelect
        // resolve through adapter.getItem.
        adapter.setOnItemClickListener((itemView, position) -> showItemMenu(itemView, position));
        adapter.setOnItemLongClickListener((itemView, position) -> startMultiSelect(itemView, position));
        RVAdjuntos.setAdapter(adapter);

        // Inicializar ViewModel
        viewModel = new ViewModelProvider(requireActivity()).get(ClientAttachmentsFragment.AttachmentsViewModel.class);

        // Observar el LiveData para actualizar el RecyclerView con sólo la lista de adjuntos de éste cliente
        viewModel.getAttachments(getContext(), client.getAutonum()).observe(getViewLifecycleOwner(), items -> showList(RVAdjuntos, tvSinAdjuntos, items));

        //Comprobamos el listener para los posibles OptionListDialog
        OptionListDialog dialog;
        //Fragmento del menú del ítem
        dialog = (OptionListDialog) requireActivity().getSupportFragmentManager().findFragmentByTag("dialog_menu_adjunto");
        // A dialog still shown after this fragment is recreated is found by tag and given this
        // instance as its listener, so its selection still reaches onOptionSelected.
        if (dialog != null) {
            dialog.setListener(this);
        }
        //Fragmento del menú de agregar archivo
        dialog = (OptionListDialog) requireActivity().getSupportFragmentManager().findFragmentByTag("dialog_menu_archivo");
        if (dialog != null) {
            dialog.setListener(this);
        }
        // Observadores de worker de Drive
        bindWorkStatusViews(view);

        // Only RUNNING jobs with these three tags are re-attached here; jobs that are still
        // enqueued are not picked up by this query.
        String tags[] = {"Subida", "Descarga", "Borrado"};
        Future<List<WorkInfo>> workInfoFuture = WorkManager.getInstance(requireContext()).getWorkInfos(WorkQuery.Builder.fromTags(Arrays.asList(tags))
                .addStates(Collections.singletonList(WorkInfo.State.RUNNING)).build());
        try {
            // get waits for the WorkManager query to finish before any observer is attached.
            List<WorkInfo> workInfoList = workInfoFuture.get();
            if (!workInfoList.isEmpty()) {
                for (WorkInfo workInfo : workInfoList) {
                    // Each job is routed by tag to the matching observer, and a job carrying
                    // several of these tags would get several observers.
                    for (String tag : workInfo.getTags()) {
                        switch (tag) {
                            case "Subida":
                                WorkManager.getInstance(requireContext()).getWorkInfoByIdLiveData(workInfo.getId()).observe(getViewLifecycleOwner(), uploadObserver);
                                break;
                            case "Descarga":
                                WorkManager.getInstance(requireContext()).getWorkInfoByIdLiveData(workInfo.getId()).observe(getViewLifecycleOwner(), downloadObserver);
                                break;
                            case "Borrado":
                                WorkManager.getInstance(requireContext()).getWorkInfoByIdLiveData(workInfo.getId()).observe(getViewLifecycleOwner(), deleteObserver);
                                break;
                        }
                    }
                }
            }
        } catch (ExecutionException | InterruptedException e) {
            // A failed or interrupted query is only printed, and running jobs then stay unobserved
            // until another one is enqueued.
            e.printStackTrace();
        }
    }

    /**
     * Enlaza las vistas de progreso de Drive con los observadores de los workers.
     */
    private void bindWorkStatusViews(View view) {
        // All three observers drive the same panel, progress bar, text and button, so whichever
        // job reports last decides what they show and what the cancel button does.
        LinearLayout llDrive = view.findViewById(R.id.lytDrive);
        Button btnCancelarAdjuntos = view.findViewById(R.id.btnCancelarAdjuntos);
        TextView tvInfoWorkerAdjuntos = view.findViewById(R.id.tvInfoWorkerAdjuntos);
        ProgressBar pbSubidaArchivos = view.findViewById(R.id.pbSubidaDrive);
        uploadObserver = info -> updateUploadProgress(llDrive, pbSubidaArchivos, tvInfoWorkerAdjuntos, btnCancelarAdjuntos, info);
        downloadObserver = info -> updateDownloadProgress(tvInfoWorkerAdjuntos, pbSubidaArchivos, btnCancelarAdjuntos, llDrive, info);
        deleteObserver = info -> updateDeleteProgress(tvInfoWorkerAdjuntos, pbSubidaArchivos, btnCancelarAdjuntos, llDrive, info);
    }

    /**
     * Método para mostrar la vista si la lista de archivos no está vacía o "Sin archivos" si es lo contrario.
     *
     * @param RVAdjuntos   RecyclerView de los adjuntos.
     * @param tvSinAdjuntos TextView si no hay adjuntos.
     * @param items      Lista de elementos de la BBDD.
     */
    private void showList(RecyclerView RVAdjuntos, TextView tvSinAdjuntos, List<ClientAttachment> items) {
        // The whole dataset is invalidated on each emission; an empty list hides the RecyclerView
        // and shows the empty-list text instead.
        adapter.updateItems(items);
        adapter.notifyDataSetChanged();
        if (items.size() > 0) {
            RVAdjuntos.setVisibility(View.VISIBLE);
            tvSinAdjuntos.setVisibility(View.GONE);
        } else {
            RVAdjuntos.setVisibility(View.GONE);
            tvSinAdjuntos.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Crea el handler para realizar la sincronización con Drive.
     */
    private void createHandler() {
        // Built with the no-Looper constructor on the main thread, so messages run there; only
        // message 1 reloads the list, any other value is just logged, and returning true marks the
        // message handled.
        handler = new Handler(message -> {
            if (message.what == 1) {
                viewModel.loadAttachments(getContext());
            } else {
                Log.d("tab_adjuntos", "Ha habido un error con los adjuntos");
            }
            return true;
        });
    }

    /**
     * Registra los resultados de actividades lanzadas para login, seleccionar archivos y tomar fotos.
     */
    private void registerActivityLaunchers() {
        //Registramos la respuesta del lanzador para el login.
        //Registramos la respuesta del lanzador para el selector de documentos
        //Registrar el lanzador de cámara
        loginLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onSignInResult
        );

        // Every launcher uses the generic StartActivityForResult contract, so each callback
        // inspects the raw result code and Intent itself.
        openDocumentLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onDocumentPicked
        );

        cameraLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onCameraResult
        );
    }

    /**
     * Muestra el inicio de sesión con exito con un mensaje toast
     * @param account Cuenta de Google autenticada
     */
    private void showSignInSuccess(GoogleSignInAccount account) {
        try {
            // The toast text is the sign-in string formatted with the account email; any exception
            // while building it is only printed.
            Toast.makeText(getContext(), String.format(getString(R.string.toast_drive_sesion_iniciada), account.getEmail()), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Método para enviar al log que el inicio de sesión ha fallado.
     * @param e Excepción de fallo.
     */
    private static void logSignInError(Exception e) {
        Log.e("tab_adjuntos", "Unable to sign in.", e);
    }

    private void onSignInResult(ActivityResult result) {
        // The result data is passed on even when the login activity was cancelled; a failed
        // sign-in task is only logged and starts nothing else.
        GoogleSignIn.getSignedInAccountFromIntent(result.getData()).addOnSuccessListener(this::showSignInSuccess).addOnFailureListener(e -> {
            logSignInError(e);
        });
    }

    /**
     * Comprueba el resultado de la actividad de subir archivos del almacenamiento interno y lanza la subida de archivos a Drive.
     *
     * @param result resultado de la actividad para seleccionar archivos.
     */
    private void onDocumentPicked(ActivityResult result) {
        // Multiple picks arrive as ClipData and a single pick as the Intent's data URI; for each
        // one a persistable read/write grant is taken, which keeps access to that URI across
        // device restarts, before its string form is sent to uploadFiles.
        if (result.getResultCode() == Activity.RESULT_OK) {
            if (result.getData() == null) {
                return;
            }
            if (result.getData().getClipData() != null) {
                List<String> fileURIs = new ArrayList<>();
                for (int i = 0; i < result.getData().getClipData().getItemCount(); i++) {
                    Uri fileURI = result.getData().getClipData().getItemAt(i).getUri();
                    requireContext().getContentResolver().takePersistableUriPermission(fileURI, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    fileURIs.add(fileURI.toString());
                }
                // Nothing is uploaded without a client or when the ClipData held no items.
                if (fileURIs.size() > 0) {
                    if (client != null) {
                        uploadFiles(fileURIs, client.getDriveFolderId());
                    }
                }
            } else {
                Uri fileURI = result.getData().getData();
                if (fileURI != null && client != null) {
                    requireContext().getContentResolver().takePersistableUriPermission(fileURI, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    uploadFiles(Collections.singletonList(fileURI.toString()), client.getDriveFolderId());
                }
            }
        }
    }

    /**
     * Comprueba el resultado de la actividad de subir archivos de la cámara y lanza la subida de archivos a Drive.
     *
     * @param result resultado de la actividad para seleccionar archivos.
     */
    private void onCameraResult(ActivityResult result) {
        // tempPath is set in onOptionSelected just before the camera starts; on RESULT_OK that
        // content URI string is uploaded as a one-element list.
        if (result.getResultCode() == Activity.RESULT_OK) {
            if(tempPath != null) {
                File imgFile = new File(tempPath);
                if (imgFile != null) {
                    uploadFiles(Collections.singletonList(tempPath), client.getDriveFolderId());
                }
            }
        }
    }

    /**
     * Actualiza la vista con el progreso del proceso de subida de archivos a Drive
     * Método llamado por uploadObserver
     *
     * @param info Información del worker que está procesando la subida de archivos.
     */
    private void updateUploadProgress(LinearLayout llDrive, ProgressBar pbSubidaArchivos, TextView tvInfoWorkerAdjuntos, Button btnCancelarAdjuntos, WorkInfo info) {
        // Reads the worker's progress keys item and total; with total 0 the generic action text
        // stays, while item 2 and total 5 show drive_subidos_de formatted with 2 and 5. Any
        // non-running state hides the panel, but only SUCCEEDED and FAILED show a snackbar. The
        // list is reloaded on every callback, progress updates included.
        WorkInfo.State state = info.getState();

        if (state == WorkInfo.State.RUNNING) {
            llDrive.setVisibility(View.VISIBLE);
            pbSubidaArchivos.setIndeterminate(true);
            tvInfoWorkerAdjuntos.setText(getString(R.string.drive_action));
            Data progreso = info.getProgress();
            int item = progreso.getInt("item", 0);
            int total = progreso.getInt("total", 0);
            if (total > 0) {
                tvInfoWorkerAdjuntos.setText(getString(R.string.drive_subidos_de, item, total));
            }
            // The shared cancel button is reassigned on each running update so it cancels the kind
            // of job currently reporting.
            btnCancelarAdjuntos.setOnClickListener(this::cancelUpload);
            btnCancelarAdjuntos.setText(R.string.boton_cancelar);
        } else {
            //Si el trabajo ha terminado con éxito, avisamos al usuario.
            if (state == WorkInfo.State.SUCCEEDED) {
                Snackbar.make(requireView(), getString(R.string.drive_archivos_subidos), Snackbar.LENGTH_LONG).show();
            }
            //si el trabajo ha fallado
            if (state == WorkInfo.State.FAILED) {
                Snackbar.make(requireView(), getString(R.string.drive_error), Snackbar.LENGTH_LONG).show();
            }
            llDrive.setVisibility(View.GONE);
        }
        viewModel.loadAttachments(getContext());
    }

    /**
     * Cancela todas las instancias de subida de archivos.
     */
    private void cancelUpload(View view) {
        // Cancelling by tag stops every upload job, not only the one being observed.
        WorkManager.getInstance(requireContext()).cancelAllWorkByTag("Subida");
    }

    /**
     * Cancela todas las instancias de descarga de archivos.
     */
    private void cancelDownload(LinearLayout llDrive, View view) {
        // Stops every download job and hides the panel at once instead of waiting for the
        // observer's final state.
        WorkManager.getInstance(requireContext()).cancelAllWorkByTag("Descarga");
        llDrive.setVisibility(View.GONE);
    }

    /**
     * Actualiza la vista con el resultado de la descarga del archivo de Drive.
     *
     * @param info Información del worker que está descargando el archivo.
     */
    private void updateDownloadProgress(TextView tvInfoWorkerAdjuntos, ProgressBar pbSubidaArchivos, Button btnCancelarAdjuntos, LinearLayout llDrive, WorkInfo info) {
        // Download progress carries no counters, so the bar stays indeterminate with a fixed text;
        // a non-running state hides the panel and only FAILED or SUCCEEDED show a snackbar.
        WorkInfo.State state = info.getState();

        if (state == WorkInfo.State.RUNNING) {
            tvInfoWorkerAdjuntos.setText(getString(R.string.drive_descarga_curso));
            pbSubidaArchivos.setIndeterminate(true);
            btnCancelarAdjuntos.setOnClickListener(v -> this.cancelDownload(llDrive, v));
            llDrive.setVisibility(View.VISIBLE);
        } else {
            //si el trabajo ha fallado
            if (state == WorkInfo.State.FAILED) {
                Snackbar.make(requireView(), getString(R.string.drive_error), Snackbar.LENGTH_LONG).show();
            }
            if (state == WorkInfo.State.SUCCEEDED) {
                Snackbar.make(requireView(), getString(R.string.drive_archivo_descargado), Snackbar.LENGTH_LONG).show();
            }
            llDrive.setVisibility(View.GONE);
        }
        viewModel.loadAttachments(getContext());
    }

    /**
     * Stops every delete job and hides the panel right away.
     */
    private void cancelDelete(LinearLayout llDrive, View view) {
        WorkManager.getInstance(requireContext()).cancelAllWorkByTag("Borrado");
        llDrive.setVisibility(View.GONE);
    }

    /**
     * The progress key nombre names the file being deleted, with the literal archivo as fallback;
     * only SUCCEEDED shows a snackbar, and any other final state just hides the panel.
     */
    private void updateDeleteProgress(TextView tvInfoWorkerAdjuntos, ProgressBar pbSubidaArchivos, Button btnCancelarAdjuntos, LinearLayout llDrive, WorkInfo info) {
        WorkInfo.State state = info.getState();

        if (state == WorkInfo.State.RUNNING) {
            String nombre = info.getProgress().getString("nombre");
            if (nombre != null) {
                tvInfoWorkerAdjuntos.setText(getString(R.string.drive_action_eliminar, nombre));
            } else {
                tvInfoWorkerAdjuntos.setText(getString(R.string.drive_action_eliminar, "archivo"));
            }
            pbSubidaArchivos.setIndeterminate(true);
            btnCancelarAdjuntos.setOnClickListener(v -> this.cancelDelete(llDrive, v));
            llDrive.setVisibility(View.VISIBLE);
        } else {
            if (state == WorkInfo.State.SUCCEEDED) {
                Snackbar.make(requireView(), getString(R.string.drive_archivo_eliminado), Snackbar.LENGTH_LONG).show();
            }
            llDrive.setVisibility(View.GONE);
        }
        viewModel.loadAttachments(getContext());
    }


    /**
     * Abre el adjunto para mostrarlo al usuario, o lo descarga de Drive si no está en el dispositivo.
     *
     * @param adjunto                    Adjunto de Drive
     */
    private void openAttachment(ClientAttachment adjunto) {
        // With a local path, the file is opened through ACTION_VIEW using the stored MIME type;
        // when InfoArchivo returns null nothing happens. Without a local path, a download job is
        // enqueued instead, after a sign-in check.
        if (adjunto.getLocalPath() != null) {
            Uri fileUri = Uri.parse(adjunto.getLocalPath());
            InfoArchivo infoArchivo = InfoArchivo.fromUri(requireActivity(), fileUri);
            if (infoArchivo != null) {
                if (infoArchivo.exists()) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // The read grant lets the viewing app open a content URI owned by this
                            // app; it is added only from API 24 (N).
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        intent.setDataAndType(fileUri, adjunto.getFileMime());
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getContext(), getString(R.string.toast_no_app_file), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getContext(), getString(R.string.toast_file_notopen), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getContext(), getString(R.string.toast_file_notfound), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // Without a signed-in account only the login activity is started, so the user must tap
            // the item again afterwards; being offline only shows a warning, since the job waits
            // for a network connection through its constraint.
            if (GoogleSignIn.getLastSignedInAccount(requireActivity()) == null) {
                Intent intentDriveLogin = new Intent(getContext(), ActDriveLogin.class);
                loginLauncher.launch(intentDriveLogin);
            } else {
                if (!NetworkUtils.isConnected(requireActivity())) {
                    Snackbar.make(requireView(), getString(R.string.drive_sin_internet), Snackbar.LENGTH_LONG).show();
                }
                int adjuntoID = adjunto.getId();
                // Folder path and file name are joined directly, so any separator has to come from
                // getAttachmentsDir.
                String drivePath = FileTools.getAttachmentsDir(requireActivity(), client.getClientCode()) + adjunto.getFileName();

                Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
                // The worker reads the action name from accion along with the client autonum,
                // attachment id and destination path.
                Data inputData = new Data.Builder()
                        .putString("accion", "descargar_archivo")
                        .putInt("autonumCli", client.getAutonum())
                        .putInt("adjuntoID", adjuntoID)
                        .putString("drivePath", drivePath)
                        .build();

                // Asks for expedited execution and falls back to regular work when the expedited
                // quota is used up, instead of failing.
                WorkRequest workRequest = new OneTimeWorkRequest.Builder(WorkerAdjuntos.class).setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST).
                        setConstraints(constraints).setInputData(inputData).addTag("Descarga").build();

                WorkManager.getInstance(requireContext()).enqueue(workRequest);

                // The observation is tied to the view lifecycle and ends when the view is
                // destroyed; setupViews re-attaches to still-running jobs when a new view is
                // created.
                WorkManager.getInstance(requireContext()).getWorkInfoByIdLiveData(workRequest.getId())
                        .observe(getViewLifecycleOwner(), downloadObserver);
            }
        }
    }

    /**
     * Borra los adjuntos escogidos por el usuario.
     *
     * @param adjunto Lista de adjuntos de Drive
     */
    private void deleteAttachments(List<ClientAttachment> adjunto) {
        // A null list returns at once and null entries are skipped, so attachments with ids 3 and
        // 7 plus a null entry give the id array {3, 7}; sign-in and network are handled as in
        // openAttachment.
        if (adjunto == null) return;
        if (GoogleSignIn.getLastSignedInAccount(requireActivity()) == null) {
            Intent intentDriveLogin = new Intent(getContext(), ActDriveLogin.class);
            loginLauncher.launch(intentDriveLogin);
        } else {
            if (!NetworkUtils.isConnected(requireActivity())) {
                Snackbar.make(requireView(), getString(R.string.drive_sin_internet), Snackbar.LENGTH_LONG).show();
            }
            List<Integer> adjuntosID = new ArrayList<>();
            for (ClientAttachment attachment : adjunto) {
                if (attachment != null) {
                    adjuntosID.add(attachment.getId());
                }
            }
            // Data stores int arrays but not lists, so the boxed ids are unboxed here.
            int[] ids = Ints.toArray(adjuntosID);
            Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
            Data inputData = new Data.Builder()
                    .putString("accion", "eliminar_archivo")
                    .putInt("autonumCli", client.getAutonum())
                    .putIntArray("adjuntosID", ids)
                    .build();
            WorkRequest workRequest = new OneTimeWorkRequest.Builder(WorkerAdjuntos.class).setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST).
                    setConstraints(constraints).setInputData(inputData).addTag("Borrado").build();

            WorkManager.getInstance(requireContext()).enqueue(workRequest);

            WorkManager.getInstance(requireContext()).getWorkInfoByIdLiveData(workRequest.getId())
                    .observe(getViewLifecycleOwner(), deleteObserver);
        }
    }

    /**
     * Método para llevar a la tarea en segundo plano la subida de los archivos.
     *
     * @param archivos      Lista de archivos a subir.
     * @param driveFolderID ID de la carpeta de Drive del cliente.
     */
    private void uploadFiles(List<String> archivos, String driveFolderID) {
        // Same flow as the other Drive actions: login when no account is signed in, otherwise a
        // warning when offline followed by an upload job that waits for a connection.
        if (GoogleSignIn.getLastSignedInAccount(requireActivity()) == null) {
            Intent intentDriveLogin = new Intent(getContext(), ActDriveLogin.class);
            loginLauncher.launch(intentDriveLogin);
        } else {
            if (!NetworkUtils.isConnected(requireActivity())) {
                Snackbar.make(requireView(), getString(R.string.drive_sin_internet), Snackbar.LENGTH_LONG).show();
            }
            // With company "A", user "B" and code 42, this gives "QueryMobile/A/B/Clientes/CLI-42".
            // driveFolderID goes into the work data unchecked and may be null.
            String drivePath = "QueryMobile/" + session.getCompanyCode() + "/" +
                    session.getUserCode() + "/Clientes/" +
                    "CLI-" + client.getClientCode();
            // The URI strings go into the work data as a string array under the URIS key.
            String[] uriArray = archivos.toArray(new String[0]);
            Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
            Data inputData = new Data.Builder()
                    .putString("accion", "subir_archivos")
                    .putInt("autonumCli", client.getAutonum())
                    .putString("drivePath", drivePath)
                    .putString("folderID", driveFolderID)
                    .putStringArray("URIS", uriArray)
                    .build();
            WorkRequest workRequest = new OneTimeWorkRequest.Builder(WorkerAdjuntos.class).setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST).
                    setConstraints(constraints).setInputData(inputData).addTag("Subida").build();

            WorkManager.getInstance(requireContext()).enqueue(workRequest);
            WorkManager.getInstance(requireContext()).getWorkInfoByIdLiveData(workRequest.getId())
                    .observe(getViewLifecycleOwner(), uploadObserver);
        }
    }

    /**
     * Logs every event even when no host listener is attached, then tags the bundle so the host
     * can tell which tab sent it.
     */
    private void sendTabEvent(Bundle bundle) {
        LogReporter.logInfo("tab_adjuntos", "fragmentInteraction");
        if (listener != null) {
            bundle.putString("TAB", "tab_adjuntos");
            listener.onFragmentInteraction(bundle);
        }
    }

    /* **********************************************************************
                                   SELECTOR MODO
       ********************************************************************** */
    private void showItemMenu(View view, int position) {
        // Builds parallel tag and label lists: abrir when a local copy exists, otherwise descargar
        // when status is 1; subir when status is 0 and a local copy exists; editar and borrar
        // always. An item with a local path and status 0 gets abrir, subir, editar, borrar, while
        // one with neither gets only editar and borrar.
        if (!multiSelectMode) {
            ClientAttachment item = adapter.getItem(position);
            if (item != null) {
                List<String> tags = new ArrayList<>();
                List<String> values = new ArrayList<>();
                String tagDialogoItem = "dialog_menu_adjunto";

                if (item.getLocalPath() != null) {
                    tags.add("abrir");
                    values.add(getString(R.string.dialog_drive_seleccionar_fichero_opcion_abrir));
                } else {
                    if (item.getStatus() == 1 && item.getLocalPath() == null) {
                        tags.add("descargar");
                        values.add(getString(R.string.drive_descargar_adjunto));
                    }
                }

                if (item.getStatus() == 0 && item.getLocalPath() != null) {
                    tags.add("subir");
                    values.add(getString(R.string.dialog_drive_re_upload));
                }

                tags.add("editar");
                if (item.getTitle() != null) {
                    values.add(getString(R.string.drive_modificar_titulo));
                } else {
                    values.add(getString(R.string.drive_anyade_titulo));
                }

                tags.add("borrar");
                values.add(getString(R.string.dialog_drive_seleccionar_fichero_opcion_eliminar));

                // The item id is handed to the dialog; onOptionSelected later reads an item id
                // from its extra argument and the chosen option tag from valuesKey.
                String valuesKey = String.valueOf(item.getId());

                // The dialog title falls back to the file name when the attachment has no title.
                String dialogTitle = item.getTitle() != null ? item.getTitle() : item.getFileName();
                OptionListDialog dialog = OptionListDialog.newInstanceFromLists(dialogTitle, tagDialogoItem, tags, values, valuesKey);
                dialog.setCancelableOnTouchOutside(true);
                dialog.setListener(this);
                dialog.show(requireActivity().getSupportFragmentManager(), tagDialogoItem);
            }
        } else {
            // In multi-select mode a tap only toggles the tapped item.
            selectItem(position);
        }
    }

    /**
     * The first long press switches the mode on and tells the host with activar true; every long
     * press, the first included, toggles the pressed item.
     */
    private void startMultiSelect(View view, int position) {
        ClientAttachment item = adapter.getItem(position);
        if (item != null) {
            if (!multiSelectMode) {
                multiSelectMode = true;
                Bundle bundle = new Bundle();
                bundle.putString("CLI_ACCION", "adjunto_seleccion_multiple");
                bundle.putBoolean("activar", true);
                sendTabEvent(bundle);
            }
            selectItem(position);
        }
    }

    /**
     * After each toggle the host receives the selected count, so it can update its action mode.
     */
    private void selectItem(final int position) {
        adapter.toggleSelection(position);
        int cantidad = adapter.getSelectedCount();
        Bundle bundle = new Bundle();
        bundle.putString("CLI_ACCION", "actualizar_action_mode");
        bundle.putInt("cantidad", cantidad);
        sendTabEvent(bundle);
    }

    /**
     * Only sets the flag; no event is sent and nothing is selected.
     */
    public void enableMultiSelect() {
        multiSelectMode = true;
    }

    public void disableMultiSelect() {
        // The adapter selection is cleared before the flag so taps return to the menu with no
        // stale selection.
        adapter.clearSelection();
        multiSelectMode = false;
    }

    public void deleteSelected() {
        // Positions that were toggled off may remain with a false value, so only true entries are
        // resolved, by adapter position, to items.
        SparseBooleanArray selectedItems = adapter.getSelectedPositions();
        List<ClientAttachment> items = new ArrayList<>();
        //Buscamos que items de seleccionados están en el adaptador. True o false
        for (int i = 0; i < selectedItems.size(); i++) {
            if (selectedItems.valueAt(i)) {
                ClientAttachment item = adapter.getItem(selectedItems.keyAt(i));
                if (item != null) {
                    items.add(item);
                }
            }
        }
        // A delete job starts only when at least one item was resolved; the host is told to leave
        // multi-select mode in either case, while the flag and selection are left to
        // disableMultiSelect.
        if (!items.isEmpty()) {
            deleteAttachments(items);
        }

        Bundle bundle = new Bundle();
        bundle.putString("CLI_ACCION", "adjunto_seleccion_multiple");
        bundle.putBoolean("activar", false);
        sendTabEvent(bundle);
    }

    /* **********************************************************************
                                   INTERFAZ DE COMUNICACIÓN
       ********************************************************************** */
    @Override
    public void onAttach(@NonNull Context context) {
        // The host must implement FragmentInteractionListener; any other host fails here with a
        // RuntimeException during attach.
        super.onAttach(context);
        if (context instanceof FragmentInteractionListener) {
            listener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Offers two sources whose option indexes 0 (storage) and 1 (camera) are what onOptionSelected
     * switches on for dialog_menu_archivo.
     */
    public void showAttachmentSourceDialog() {
        if (GoogleSignIn.getLastSignedInAccount(requireActivity()) == null) {
            Intent intentDriveLogin = new Intent(getContext(), ActDriveLogin.class);
            loginLauncher.launch(intentDriveLogin);
        } else {
            if (!NetworkUtils.isConnected(requireActivity())) {
                Snackbar.make(requireView(), getString(R.string.drive_sin_internet), Snackbar.LENGTH_LONG).show();
            }
            OptionListDialog dialog;
            String[] fileMenu = new String[]{
                    getString(R.string.dialog_drive_seleccionar_fichero_opcion_almacenamiento),
                    getString(R.string.dialog_drive_seleccionar_fichero_opcion_camara)};
            dialog = OptionListDialog.newInstance(getString(R.string.dialog_drive_seleccionar_fichero_titulo), "dialog_menu_archivo", fileMenu, null);
            dialog.setListener(this);
            dialog.show(requireActivity().getSupportFragmentManager(), "dialog_menu_archivo");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // 0 is saved when no client is loaded, which onCreate then passes to findAccount.
        outState.putInt("cliente_autonum", client != null ? client.getAutonum() : 0);
        outState.putString("save_temp_path", tempPath);
    }

    @Override
    public void onOptionSelected(String tag, int ID, String valuesKey, String value, String extra) {
        // For the source menu, ID is the chosen option index; for the item menu, the option tag
        // arrives in valuesKey and the item id in extra.
        if (tag.equals("dialog_menu_archivo")) {
            switch (ID) {
                case 0:
                    if (PermissionHelper.hasReadMediaPermission(getContext())) {
                        // Opens the document picker for any MIME type with multiple selection
                        // allowed, the result going to onDocumentPicked; without read-media
                        // permission the request goes to PermissionHelper and no picker opens.
                        Intent intentSelectFile = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intentSelectFile.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        intentSelectFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intentSelectFile.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        intentSelectFile.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        intentSelectFile.setType("*/*");
                        openDocumentLauncher.launch(intentSelectFile);
                    } else {
                        PermissionHelper.handlePermissionResult(8101, getActivity());
                    }
                    break;
                case 1:
                    if (PermissionHelper.hasCameraPermission(getContext())) {
                        // Runs only when some app handles image capture; the photo is named JPEG_
                        // plus the date, an underscore, the time, a trailing underscore and .jpg,
                        // and placed in the client's attachments folder.
                        Intent intentSelectFile = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intentSelectFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intentSelectFile.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        intentSelectFile.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        if (intentSelectFile.resolveActivity(requireActivity().getPackageManager()) != null) {
                            // Create the File where the photo should go
                            File imgFile = null;
                            //Nombre de la foto dentro de la carpeta del cliente
                            String imageFileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", LocaleUtils.getLocale()).format(new Date()) + "_";
                            File dir = new File(FileTools.getAttachmentsDir(requireActivity(), client.getClientCode()));
                            imgFile = new File(dir, imageFileName + ".jpg");
                            // FileProvider turns the file into a content URI the camera app can
                            // write to; the authority must match the provider declared for the
                            // app.
                            Uri photoURI = FileProvider.getUriForFile(requireActivity(), "es.brasalor.mobile.pathprovider", imgFile);
                            intentSelectFile.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                            // Stored before launching so onCameraResult, and saved state if the
                            // fragment is recreated, can find the photo.
                            tempPath = photoURI.toString();
                            cameraLauncher.launch(intentSelectFile);
                        }
                    } else {
                        PermissionHelper.handlePermissionResult(8104, getActivity());
                    }
                    break;
            }
        } else {
            // The item is re-read from the database by the id in extra rather than taken from the
            // adapter; Integer.parseInt throws on a non-numeric extra.
            if (tag.equals("dialog_menu_adjunto") && extra != null) {
                repository.open();
                ClientAttachment item = repository.getAttachment(Integer.parseInt(extra));
                repository.close();

                if (item != null) {
                    switch (valuesKey) {
                        case "abrir":
                        case "descargar":
                            openAttachment(item);
                            break;
                        case "subir":
                            // Enqueues an upload of the stored local URI to the item's Drive
                            // folder id, then a separate delete job for the same attachment id;
                            // the two are independent WorkManager jobs.
                            uploadFiles(Collections.singletonList(item.getLocalPath()), item.getDriveFolderId());
                            deleteAttachments(Collections.singletonList(item));
                            break;
                        case "editar":
                            // The text dialog is prefilled with the current title, or an empty
                            // string when there is none.
                            EditTextDialog modificarAlbaran = EditTextDialog.newInstance(getString(R.string.drive_titulo_adjunto), null, item.getTitle() != null ? item.getTitle() : "",
                                    getString(R.string.drive_titulo_adjunto), "normal", getString(R.string.boton_aceptar), getString(R.string.boton_cancelar),
                                    null, null, "dialog_titulo_adjunto");
                            modificarAlbaran.setListener(new EditTextDialog.TextInputListener() {
                                @Override
                                public void onTextEntered(String tag, String result, Bundle bundle) {
                                    // The new title is saved to the local row through saveAlarm
                                    // and the list reloaded; nothing in this handler sends it to
                                    // Drive.
                                    item.setFileTitle(result);
                                    repository.open();
                                    repository.saveAlarm(item);
                                    repository.close();
                                    viewModel.loadAttachments(getContext());
                                }

                                @Override
                                public void onTextNeutral(String tag, Bundle bundle) {
                                }

                                @Override
                                public void onTextCancelled(String tag, Bundle bundle) {
                                }

                            });
                            modificarAlbaran.show(requireActivity().getSupportFragmentManager(), "dialog_titulo_adjunto");
                            break;
                        case "borrar":
                            MessageDialog eliminarArchivo = MessageDialog.newInstance(getString(R.string.dialog_drive_eliminar_adjunto_titulo),
                                    String.format(getString(R.string.dialog_drive_eliminar_adjunto_mensaje), item.getFileName()),
                                    getString(R.string.boton_si), getString(R.string.boton_no), null, null, "dialog_adjunto_eliminar");

                            eliminarArchivo.setListener(new MessageDialog.ButtonListener() {
                                @Override
                                public void onPositive(String tag, Bundle bundle) {
                                    // Sign-in is checked again on confirm, and deleteAttachments
                                    // repeats the same check before enqueuing the job.
                                    if (GoogleSignIn.getLastSignedInAccount(requireActivity()) == null) {
                                        Intent intentDriveLogin = new Intent(getContext(), ActDriveLogin.class);
                                        loginLauncher.launch(intentDriveLogin);
                                    } else {
                                        deleteAttachments(Collections.singletonList(item));
                                    }
                                }

                                @Override
                                public void onNeutral(String tag, Bundle bundle) {
                                }

                                @Override
                                public void onNegative(String tag, Bundle bundle) {
                                }
                            });
                            eliminarArchivo.show(requireActivity().getSupportFragmentManager(), "dialog_adjunto_eliminar");
                            break;
                    }
                }
            }
        }
    }

    /* ***************************************************************************
                            ModelView
       ***************************************************************************/
    public static class AttachmentsViewModel extends ViewModel {

        /**
         * Created lazily by the first getAttachments call; later calls return the same LiveData
         * and ignore their client id, so the activity-scoped ViewModel keeps the id of the first
         * caller.
         */
        private MutableLiveData<List<ClientAttachment>> attachments;

        private int clientId;

        private void loadAttachments(Context context) {
            // Each call starts a new thread; overlapping reloads can finish in any order and the
            // last postValue wins.
            new Thread(() -> queryAttachments(context)).start();
        }

        private LiveData<List<ClientAttachment>> getAttachments(Context context, int clientId) {
            // Only the first call sets the client id and starts the initial load.
            if (attachments == null) {
                attachments = new MutableLiveData<>();
                setClientId(clientId);
                loadAttachments(context);
            }
            return attachments;
        }

        /**
         * Runs on a worker thread, so the result is delivered with postValue, which hands it to
         * observers on the main thread.
         */
        private void queryAttachments(Context context) {
            DatabaseFacade repo = DatabaseFacade.getInstance(context);
            repo.open();
            List<ClientAttachment> data = repo.listAttachments(clientId);
            repo.close();
            attachments.postValue(data);
        }

        private void setClientId(int clientId) {
            this.clientId = clientId;
        }
    }
}
