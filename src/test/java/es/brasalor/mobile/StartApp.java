package es.brasalor.mobile;

import android.app.Activity;
import android.app.IntentService;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.prefs.AppSettings;
import es.brasalor.mobile.home.ui.ActLogin;
import es.brasalor.mobile.home.ui.ActMain;
import es.brasalor.mobile.settings.ui.ActDatosRestablecer;
import stubs.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program (not a test: it asserts nothing). Starts the stand-in server from stubs/ on the
 * loopback port that the app's setting R.string.RUTA_SERVIDOR names, launches the launcher ActMain under
 * Robolectric, follows the screens it opens, prints the visible texts of the last one and writes a PNG of
 * it to target/start/. Services that the screens start run as the system would run them. With
 * -Dstart.login=company/user/password it types that login into the login screen and leaves the restore
 * screen once the first restore is done. Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.RUTA_SERVIDOR)).getPort();
        StubServer server = StubServer.start(port);
        try {
            Activity screen = follow(System.getProperty("start.login"));
            System.out.println("== Screen: " + screen.getClass().getName() + " (" + screen.getTitle() + ")");
            printTexts(screen.getWindow().getDecorView());
            View decor = screen.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File out = new File("target/start/" + screen.getClass().getSimpleName() + ".png");
            out.getParentFile().mkdirs();
            try (OutputStream os = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("== Picture: " + out.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /**
     * From a fresh install, as the user does: launches ActMain and follows the screens it opens; with a login
     * (company/user/password) types it into the login screen and leaves the restore screen once the first restore is
     * done. Returns the last screen (ActLogin without a login, else the main screen). The stand-in server must run.
     */
    public static Activity follow(String login) throws Exception {
        installProviders();
        org.robolectric.android.controller.ActivityController<ActMain> launcher = Robolectric.buildActivity(ActMain.class).setup();
        Activity screen = launcher.get();
        for (int hop = 0; hop < 8; hop++) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next == null && login != null && screen instanceof ActLogin) {
                String[] parts = login.split("/");
                ((EditText) screen.findViewById(R.id.etCodEmpresa)).setText(parts[0]);
                ((EditText) screen.findViewById(R.id.etCodUsuario)).setText(parts[1]);
                ((EditText) screen.findViewById(R.id.etPassUsuario)).setText(parts[2]);
                screen.findViewById(R.id.btnIniciarSesion).performClick();
                for (int i = 0; i < 200 && (next = shadowOf(screen).getNextStartedActivity()) == null; i++) {
                    Thread.sleep(50);
                    shadowOf(Looper.getMainLooper()).idle();
                }
            } else if (next == null && login != null && screen instanceof ActDatosRestablecer
                    && AppSettings.getInstance(screen).isRestored()) {
                screen.findViewById(R.id.btnRestablecerCancelar).performClick();
                next = shadowOf(screen).getNextStartedActivity();
            }
            if (next == null || next.getComponent() == null) break;
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // REORDER_TO_FRONT (the restore screen's way back) brings back the launcher that opened the login, as on a device.
            screen = type == ActMain.class && (next.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0
                    ? launcher.pause().stop().restart().start().resume().get() : Robolectric.buildActivity(type, next).setup().get();
        }
        return screen;
    }

    /**
     * Creates the content providers of the merged manifest, as the system does when the app starts. ML Kit's single
     * instance, which an earlier start in this JVM left set up and which its provider refuses to set up again, goes first.
     */
    private static void installProviders() throws Exception {
        java.lang.reflect.Field mlKit = Class.forName("com.google.mlkit.common.sdkinternal.MlKitContext").getDeclaredField("zzb");
        mlKit.setAccessible(true);
        mlKit.set(null, null);
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers == null ? new ProviderInfo[0] : info.providers) {
            Class<?> type = Class.forName(provider.name);
            Robolectric.buildContentProvider(type.asSubclass(ContentProvider.class)).create(provider);
        }
    }

    /** Runs the services that the screens started, as the system would (an IntentService handles its intent). */
    public static void runStartedServices() throws Exception {
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> type = Class.forName(service.getComponent().getClassName());
            if (!IntentService.class.isAssignableFrom(type)) continue;
            IntentService created = Robolectric.buildIntentService(type.asSubclass(IntentService.class), service).create().get();
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(created, service);
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) System.out.println("  " + text);
            else if (hint != null && hint.length() > 0) System.out.println("  [" + hint + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }

    /** The system's prompt for the permissions that the screen last asked for: the user allows them, and Android tells the screen. False when it asked for none. */
    public static boolean allow(Activity screen) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        if (asked == null) return false;
        shadowOf(screen.getApplication()).grantPermissions(asked.requestedPermissions);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        return true;
    }
}
