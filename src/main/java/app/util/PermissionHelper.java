/*
 * Wraps Android runtime permission checks and requests for Bluetooth connect, media reading,
 * camera, accounts, location and background location. The has* methods report whether every
 * permission in a group is granted and never prompt. The request paths either ask the system
 * directly or, when shouldShowRequestPermissionRationale reports an earlier denial, first show a
 * yes/no MessageDialog whose buttons record in AppSettings that the question was asked and then
 * request the permission or show a refusal message. Requests made through ActivityCompat carry
 * fixed request codes, and handlePermissionResult maps those same codes back to the method that
 * issued them, so the codes in both places must stay in step.
 */
package app.util;

import app.dialog.MessageDialog;
import app.dialog.MessageDialogFragment;
import app.prefs.AppSettings;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import es.brasalor.mobile.R;

/**
 * Every member is static and no field is kept, so each call works only from its Context or
 * FragmentActivity argument.
 */
public class PermissionHelper {

    /* Comprueba el permiso de conexion con Bluetooth */
    public static boolean hasBluetoothConnectPermission(Context context) {
        // Only reads the current grant state; the matching request goes through
        // requestBluetoothConnectPermission.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }
    /* Comprueba el permiso de lectura de elementos multimedia */
    public static boolean hasReadMediaPermission(Context context) {
        // On API 33 and above both images and video must be granted for true, so granting only one
        // returns false; below 33 the single storage permission decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ (API 33): Necesita permisos específicos de medios
            return ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED;
        } else {
            // API 32 o inferior
            return ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }
    /* Comprueba el permiso de querer usar la camara */
    public static boolean hasCameraPermission(Context context) {
        // A pure grant check; requestCameraPermission is the request path, reached through
        // handlePermissionResult with code 8104.
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }
    /* Comprueba el permiso de querer usar la ubicacion */
    public static boolean hasLocationPermission(Context context) {
        // True only when both fine and coarse are granted, so a user who allowed approximate
        // location alone gets false.
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
    /* Comprueba el permisode querer usar la ubicacion en segundo plano */
    public static boolean hasBackgroundLocationPermission(Context context) {
        // Checked on any API level, while the matching request in
        // requestBackgroundLocationPermission is only issued on API 29 (Q) and above.
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /* Muestra un cuadro de dialogo para el permiso de ubicacion */
    private static void showLocationPermissionDialog(FragmentActivity fragment, ActivityResultLauncher<String[]> permissionLauncher) {
        // The tag "dialog_permiso_ubicacion" is also used by the refusal message and by the
        // background-location dialog, so all of them share one FragmentManager tag.
        MessageDialog msgDialog = MessageDialog.newInstance(
                fragment.getString(R.string.dialog_permiso_ubicacion_titulo),
                fragment.getString(R.string.dialog_permiso_ubicacion_mensaje),
                fragment.getString(R.string.boton_si), fragment.getString(R.string.boton_no),
                null, null, "dialog_permiso_ubicacion"
        );
        // Both Yes and No mark the location question as asked before acting, so the flag records
        // that the explanation was answered, not that permission was granted.
        msgDialog.setListener(new MessageDialog.ButtonListener() {
            /* El usuario pudo la opcion NO permitida el uso de la ubicacion */
            @Override
            public void onNegative(String componentName, Bundle extras) {
                // The settings singleton gets the application context here, whereas the media and
                // camera paths pass the activity itself.
                AppSettings preferences = AppSettings.getInstance(fragment.getApplicationContext());
                preferences.setAskedLocationPermission(true);
                // In every button handler of this class resetPreferences runs right after the flag
                // is set; keep that order when adding handlers.
                preferences.resetPreferences();
                // No is final for this round: no request is made, the user only sees an
                // informational message with a single accept button.
                MessageDialogFragment.newInstance(fragment.getString(R.string.dialog_permiso_ubicacion_titulo),
                                fragment.getString(R.string.dialog_permiso_ubicacion_rechazado),
                                fragment.getString(R.string.boton_aceptar))
                        .show(fragment.getSupportFragmentManager(),"dialog_permiso_ubicacion");
            }
            /* El susuario pudo la opcion YES permitida el uso de la ubicacion */
            @Override
            public void onPositive(String componentName, Bundle extras) {
                AppSettings preferences = AppSettings.getInstance(fragment.getApplicationContext());
                preferences.setAskedLocationPermission(true);
                preferences.resetPreferences();
                // Same two permissions as the direct branch of requestLocationPermission, so the
                // result looks alike whichever route ran.
                final String[] LOCATION_PERMISSIONS = {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                };
                // With a launcher the result reaches the caller's registered callback; without one
                // it goes to the activity's onRequestPermissionsResult with code 8103, which
                // handlePermissionResult maps back to requestLocationPermissionWithoutCallback.
                if (permissionLauncher!=null) {
                    permissionLauncher.launch(LOCATION_PERMISSIONS);
                } else {
                    ActivityCompat.requestPermissions(fragment, 
                            LOCATION_PERMISSIONS, 8103);
                }
            }
            /* Opcion neutral: no hace nada */
            @Override
            public void onNeutral(String componentName, Bundle extras) {}
        });
        msgDialog.show(fragment.getSupportFragmentManager(),"dialog_permiso_ubicacion");
    }

    /* Vuelve a lanzar la consulta de permiso que corresponde al codigo de peticion */
    public static void handlePermissionResult(int requestCode,FragmentActivity fragment) {
        // Codes not listed match no case and nothing happens. Each case re-enters a request flow,
        // so if the system now wants an explanation the yes/no dialog appears, otherwise the
        // system prompt is raised again with the same code.
        switch (requestCode) {
            // Location is re-requested without a launcher, so its next result also arrives as 8103
            // and lands here again.
            case 8103:
                requestLocationPermissionWithoutCallback(fragment);
                break;
            // The background path has no direct-request branch, so this always shows its dialog on
            // API 29+ and does nothing below.
            case 8105:
                requestBackgroundLocationPermission(fragment);
                break;
            case 8102:
                requestAccountsPermission(fragment);
                break;
            case 8104:
                requestCameraPermission(fragment);
                break;
            case 8101:
                requestReadMediaPermission(fragment);
                break;
        }
    }

    /* Lanza la consulta de permiso para acceder a elementos multimedia, determina si hay que mostrar el cuadro de dialogo GUI del sistema para consulta permiso */
    private static void requestReadMediaPermission(FragmentActivity fragment) {
        // On API 33+ only READ_MEDIA_IMAGES decides whether the dialog appears; READ_MEDIA_VIDEO
        // is requested alongside it but not consulted here.
        if (ActivityCompat.shouldShowRequestPermissionRationale(fragment,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? Manifest.permission.READ_MEDIA_IMAGES
                        : Manifest.permission.READ_EXTERNAL_STORAGE)) {
            MessageDialog msgDialog = MessageDialog.newInstance(
                    fragment.getString(R.string.dialog_permiso_lectura_titulo),
                    fragment.getString(R.string.dialog_permiso_lectura_mensaje),
                    fragment.getString(R.string.boton_si), fragment.getString(R.string.boton_no),
                    null, null, "dialog_permiso_lectura");
            msgDialog.setListener(new MessageDialog.ButtonListener() {
                @Override
                public void onNegative(String componentName, Bundle extras) {
                    AppSettings preferences = AppSettings.getInstance(fragment);
                    // The media path records its answer through setAskedWritePermission, the same
                    // flag whichever button is pressed.
                    preferences.setAskedWritePermission(true);
                    preferences.resetPreferences();
                    MessageDialogFragment.newInstance(fragment.getString(R.string.dialog_permiso_lectura_titulo),
                                    fragment.getString(R.string.dialog_permiso_lectura_rechazado),
                                    fragment.getString(R.string.boton_aceptar))
                            .show(fragment.getSupportFragmentManager(),"dialog_permiso_lectura");
                }
                @Override
                public void onPositive(String componentName, Bundle extras) {
                    AppSettings preferences = AppSettings.getInstance(fragment);
                    preferences.setAskedWritePermission(true);
                    preferences.resetPreferences();
                    // Both API branches send code 8101, so handlePermissionResult routes the
                    // result back to this method.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // ANDROID 13+: Solicitar permisos específicos para imágenes y video
                        ActivityCompat.requestPermissions(
                                fragment,
                                new String[]{
                                        android.Manifest.permission.READ_MEDIA_IMAGES,
                                        android.Manifest.permission.READ_MEDIA_VIDEO
                                },
                                8101
                        );
                    } else {
                        // ANDROID 12 O INFERIOR: Solicitar READ_EXTERNAL_STORAGE
                        ActivityCompat.requestPermissions(
                                fragment,
                                new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                                8101
                        );
                    }
                }
                @Override
                public void onNeutral(String componentName, Bundle extras) {}
            });
            msgDialog.show(fragment.getSupportFragmentManager(),"dialog_permiso_lectura");
        } else {
            // No explanation needed: the request goes out at once with the same API-dependent
            // permission set as the Yes button, and no AppSettings flag is written.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // ANDROID 13+: Solicitar permisos específicos para imágenes y video
                ActivityCompat.requestPermissions(
                        fragment,
                        new String[]{
                                android.Manifest.permission.READ_MEDIA_IMAGES,
                                android.Manifest.permission.READ_MEDIA_VIDEO
                        },
                        8101
                );
            } else {
                // ANDROID 12 O INFERIOR: Solicitar READ_EXTERNAL_STORAGE
                ActivityCompat.requestPermissions(
                        fragment,
                        new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                        8101
                );
            }
        }
    }

    /* Solicita el permiso de conexion con Bluetooth */
    public static void requestBluetoothConnectPermission(ActivityResultLauncher<String> permissionLauncher) {
        // The launcher must be non-null, since launch on null throws NullPointerException, and be
        // registered for a single String permission; the result goes to its callback, never to
        // handlePermissionResult.
        permissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT);
    }

    /* Lanza la consulta de permiso para acceder a la camara, determina si hay que mostrar el cuadro de dialogo GUI del sistema para consulta permiso */
    private static void requestCameraPermission(FragmentActivity fragment) {
        // True means the user denied the camera before without choosing not to be asked again;
        // only then is the explanatory dialog shown first.
        if (ActivityCompat.shouldShowRequestPermissionRationale(fragment, Manifest.permission.CAMERA)) {
            MessageDialog msgDialog = MessageDialog.newInstance(
                    fragment.getString(R.string.dialog_permiso_camera_titulo),
                    fragment.getString(R.string.dialog_permiso_camera_mensaje),
                    fragment.getString(R.string.boton_si), fragment.getString(R.string.boton_no),
                    null, null, "dialog_permiso_camera");
            msgDialog.setListener(new MessageDialog.ButtonListener() {
                @Override
                public void onNegative(String componentName, Bundle extras) {
                    AppSettings preferences = AppSettings.getInstance(fragment);
                    // Set on both buttons, so it marks that the camera question was answered,
                    // whatever the answer.
                    preferences.setAskedCameraPermission(true);
                    preferences.resetPreferences();
                    MessageDialogFragment.newInstance(fragment.getString(R.string.dialog_permiso_camera_titulo),
                                    fragment.getString(R.string.dialog_permiso_camera_rechazado),
                                    fragment.getString(R.string.boton_aceptar))
                            .show(fragment.getSupportFragmentManager(),"dialog_permiso_camera");
                }
                @Override
                public void onPositive(String componentName, Bundle extras) {
                    AppSettings preferences = AppSettings.getInstance(fragment);
                    preferences.setAskedCameraPermission(true);
                    preferences.resetPreferences();
                    // Code 8104 ties this request to the camera case in handlePermissionResult.
                    ActivityCompat.requestPermissions(
                            fragment,
                            new String[]{android.Manifest.permission.CAMERA},
                            8104
                    );
                }
                @Override
                public void onNeutral(String componentName, Bundle extras) {}
            });
            msgDialog.show(fragment.getSupportFragmentManager(),"dialog_permiso_camera");
        } else {
            ActivityCompat.requestPermissions(
                    fragment,
                    new String[]{android.Manifest.permission.CAMERA},
                    8104
            );
        }
    }

    /* Lanza la consulta de permiso para acceder a cuentas de usuario, determina si hay que mostrar el cuadro de dialogo GUI del sistema para consulta permiso */
    private static void requestAccountsPermission(FragmentActivity fragment) {
        // Same pattern as the camera path, with GET_ACCOUNTS and code 8102, except that settings
        // use the application context.
        if (ActivityCompat.shouldShowRequestPermissionRationale(fragment,Manifest.permission.GET_ACCOUNTS)) {
            MessageDialog msgDialog = MessageDialog.newInstance(
                    fragment.getString(R.string.dialog_permiso_cuentas_titulo),
                    fragment.getString(R.string.dialog_permiso_cuentas_mensaje),
                    fragment.getString(R.string.boton_si), fragment.getString(R.string.boton_no),
                    null, null, "dialog_permiso_cuentas");
            msgDialog.setListener(new MessageDialog.ButtonListener() {
                @Override
                public void onNegative(String componentName, Bundle extras) {
                    AppSettings preferences = AppSettings.getInstance(fragment.getApplicationContext());
                    preferences.setAskedAccountsPermission(true);
                    preferences.resetPreferences();
                    MessageDialogFragment.newInstance(fragment.getString(R.string.dialog_permiso_cuentas_titulo),
                                    fragment.getString(R.string.dialog_permiso_cuentas_rechazado),
                                    fragment.getString(R.string.boton_aceptar))
                            .show(fragment.getSupportFragmentManager(),"dialog_permiso_cuentas");
                }
                @Override
                public void onPositive(String componentName, Bundle extras) {
                    AppSettings preferences = AppSettings.getInstance(fragment.getApplicationContext());
                    preferences.setAskedAccountsPermission(true);
                    preferences.resetPreferences();
                    ActivityCompat.requestPermissions(
                            fragment,
                            new String[]{android.Manifest.permission.GET_ACCOUNTS},
                            8102
                    );
                }
                @Override
                public void onNeutral(String componentName, Bundle extras) {}
            });
            msgDialog.show(fragment.getSupportFragmentManager(),"dialog_permiso_cuentas");
        } else {
            ActivityCompat.requestPermissions(
                    fragment,
                    new String[]{android.Manifest.permission.GET_ACCOUNTS},
                    8102
            );
        }
    }

    /* Solitita permiso para el uso de la ubicacion, no soporta callback */
    private static void requestLocationPermissionWithoutCallback(FragmentActivity fragment) {
        // Passing null forces the ActivityCompat branch with code 8103, the route
        // handlePermissionResult relies on to come back here.
        requestLocationPermission(fragment,null);
    }

    /* Solitita permiso para el uso de la ubicacion, con un launcher opcional */
    public static void requestLocationPermission(FragmentActivity fragment,ActivityResultLauncher<String[]> permissionLauncher) {
        // Either permission needing an explanation is enough to show the dialog: fine denied once
        // and coarse never asked gives true || false, so the dialog appears.
        if (ActivityCompat.shouldShowRequestPermissionRationale(fragment, Manifest.permission.ACCESS_FINE_LOCATION) ||
                ActivityCompat.shouldShowRequestPermissionRationale(fragment, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            showLocationPermissionDialog(fragment,permissionLauncher);
        } else {

            final String[] LOCATION_PERMISSIONS = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            };
            // Without an explanation the request is issued at once and no AppSettings flag is
            // written, unlike the dialog route.
            if (permissionLauncher!=null) {
                permissionLauncher.launch(LOCATION_PERMISSIONS);
            } else {
                ActivityCompat.requestPermissions(fragment,
                        LOCATION_PERMISSIONS, 8103);
            }

        }
    }

    /* Solitita permiso para el uso de la ubicacion en segundo plano, requiere Android 10 o superior */
    private static void requestBackgroundLocationPermission(FragmentActivity fragment) {
        // Below API 29 nothing is shown or requested and no flag is written; on 29+ the
        // explanatory dialog is always shown first, whatever the rationale state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MessageDialog msgDialog = MessageDialog.newInstance(
                    fragment.getString(R.string.dialog_permiso_ubicacion_2plano_titulo),
                    fragment.getString(R.string.dialog_permiso_ubicacion_2plano_mensaje),
                    fragment.getString(R.string.boton_si), fragment.getString(R.string.boton_no),
                    null, null, "dialog_permiso_ubicacion");
            msgDialog.setListener(new MessageDialog.ButtonListener() {
                @Override
                public void onNegative(String componentName, Bundle extras) {
                    AppSettings preferences = AppSettings.getInstance(fragment.getApplicationContext());
                    // The background question has its own flag, set on both buttons like the other
                    // paths.
                    preferences.setAskedLocation2dPermission(true);
                    preferences.resetPreferences();
                    MessageDialogFragment.newInstance(fragment.getString(R.string.dialog_permiso_ubicacion_2plano_titulo),
                                    fragment.getString(R.string.dialog_permiso_ubicacion_2plano_rechazado),
                                    fragment.getString(R.string.boton_aceptar))
                        .show(fragment.getSupportFragmentManager(),"dialog_permiso_ubicacion");
                }
                @Override
                public void onPositive(String componentName, Bundle extras) {
                    AppSettings preferences = AppSettings.getInstance(fragment.getApplicationContext());
                    preferences.setAskedLocation2dPermission(true);
                    preferences.resetPreferences();
                    // Only ACCESS_BACKGROUND_LOCATION is requested and there is no launcher path,
                    // so its result always comes back as code 8105.
                    ActivityCompat.requestPermissions(fragment,
                            new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                    8105);
                }
                @Override
                public void onNeutral(String componentName, Bundle extras) {}
            });
            msgDialog.show(fragment.getSupportFragmentManager(),"dialog_permiso_ubicacion");

        }
    }

}
