/*
 * Follows the start flow to the main screen, opens the catalogue and its read-code menu item, and
 * builds the camera screen from the recorded intent. It checks that the screen asked for the
 * CAMERA permission, then hands back a denial by calling onRequestPermissionsResult directly with
 * PERMISSION_DENIED and checks that the screen is finishing.
 */
package es.brasalor.mobile.util.barcode.camera.mlkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import es.brasalor.mobile.R;
import es.brasalor.mobile.StartApp;
import es.brasalor.mobile.features.charges.ui.ActCobroTest;
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;
import stubs.server.StubServer;

/** The catalogue's read-code option opens the camera screen, which asks for the camera and closes when refused. */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    private StubServer server;

    @After
    public void stopServer() throws Exception {
        // Opened screens are closed before the server stops, then install state is reset for the
        // next test.
        ActCobroTest.closeOpened();
        server.stop();
        ActIncidenciasTest.forgetInstall();
    }

    @Test
    public void withoutCameraPermissionTheScreenAsksForItAndClosesWhenRefused() throws Exception {
        server = StubServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.RUTA_SERVIDOR)).getPort());
        Activity main = StartApp.follow("BRA/ana/vidal2026");
        main.findViewById(R.id.btnMainCatalogo).performClick();
        // Each next screen is opened from the intent the previous one recorded, so the path is the
        // one the user takes.
        Activity catalog = ActCobroTest.open(shadowOf(main).getNextStartedActivity());
        shadowOf(catalog).clickMenuItem(R.id.opc_catalogo_leer_codigo);
        CameraActivity activity = (CameraActivity) ActCobroTest.open(shadowOf(catalog).getNextStartedActivity());

        // Answers the last requestPermissions call the screen made; its first permission must be
        // CAMERA.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

        // the user refuses the system's prompt
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }
}
