/*
 * Walks from a fresh install through login, restore and the main menu by sending real touch events
 * at each control's centre, on a 360 x 740 dp Spanish configuration. next taps a control and waits
 * for the intent of the screen it starts, and ActCobroTest.open starts that screen. check walks
 * the view tree and asserts that each shown control of the app's own has a size and fits the
 * window, unless an ancestor scrolls in that direction. After the test, opened screens are closed,
 * the stub server stops and the install is forgotten.
 */
package es.brasalor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.prefs.AppSettings;
import es.brasalor.mobile.features.charges.ui.ActCobroTest;
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;
import stubs.server.StubServer;

/** The way in on a phone of 360 x 740 dp, by touch from a fresh install: every control of each screen has a size, lies on the screen and takes its tap. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "es-rES-w360dp-h740dp")
public class ScreenWalkTest {
    private StubServer server;

    @After
    public void stopServer() throws Exception {
        ActCobroTest.closeOpened();
        server.stop();
        ActIncidenciasTest.forgetInstall();
    }

    @Test
    public void loginRestoreAndTheMainScreensButtonsByTouch() throws Exception {
        // The stub listens on the port of the server URL resource, so the app's requests reach it.
        server = StubServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.RUTA_SERVIDOR)).getPort());
        Activity login = StartApp.follow(null);
        check(login);
        String[] typed = {"BRA", "ana", "vidal2026"};
        int[] fields = {R.id.etCodEmpresa, R.id.etCodUsuario, R.id.etPassUsuario};
        // Each field is tapped first and must take the focus, which shows the tap landed on it,
        // before its text is set.
        for (int i = 0; i < fields.length; i++) {
            tap(login.findViewById(fields[i]));
            assertTrue(login.findViewById(fields[i]).hasFocus());
            ((EditText) login.findViewById(fields[i])).setText(typed[i]);
        }
        Activity restore = ActCobroTest.open(next(login, R.id.btnIniciarSesion));
        // Runs the services the app started and settles, for up to 200 rounds, until the settings
        // report the restore done.
        for (int i = 0; i < 200 && !AppSettings.getInstance(restore).isRestored(); i++) {
            StartApp.runStartedServices();
            ActIncidenciasTest.settle();
        }
        check(restore);
        Intent back = next(restore, R.id.btnRestablecerCancelar);
        // The cancel's intent names the next screen's class; a new intent for that class is
        // started from the restore screen.
        Activity main = ActCobroTest.open(new Intent(restore, Class.forName(back.getComponent().getClassName())));
        check(main);
        int[] buttons = {R.id.btnMainClientes, R.id.btnMainCatalogo, R.id.btnMainDocumentos, R.id.btnMainIncidencias, R.id.btnMainCobros, R.id.btnMainRutas};
        for (int button : buttons) check(ActCobroTest.open(next(main, button)));
    }

    /** Taps the control and gives the screen that it starts (waiting up to 10 s for it). */
    private static Intent next(Activity screen, int control) throws InterruptedException {
        tap(screen.findViewById(control));
        Intent next = null;
        // Waits up to 200 times for 50 ms (10 s in all), idling the main looper each time so the
        // tap's work can start a screen.
        for (int i = 0; i < 200 && (next = shadowOf(screen).getNextStartedActivity()) == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(screen.getResources().getResourceEntryName(control) + " started no screen", next);
        return next;
    }

    /** A finger's tap at the centre of the view, sent to its window as the system sends it. */
    private static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Aims at the centre: for a view at (16, 200) of 328 × 48 px, the tap lands at (180, 224).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // The down and up events go to the root view, so the hierarchy decides which view takes
        // the touch, as it would for a real finger. The up follows 50 ms later at the same point,
        // which makes a click.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every shown control of the app's own (an id of its own, a text, an image or a click) has a size and lies within the window, or within the list or pager that scrolls it. */
    private static void check(Activity screen) {
        // Idles the looper first so work posted to the main thread has run before the views are
        // measured.
        shadowOf(Looper.getMainLooper()).idle();
        View root = screen.getWindow().getDecorView();
        check(screen.getClass().getSimpleName(), root, root, false, false);
    }

    private static void check(String screen, View view, View root, boolean scrollsDown, boolean scrollsAcross) {
        // A hidden view, or any view inside a hidden parent, is skipped together with its whole
        // subtree.
        if (!view.isShown()) return;
        // App resource ids have 0x7f as their top byte, so framework views and views without ids
        // are skipped.
        boolean own = view.getId() != View.NO_ID && view.getId() >>> 24 == 0x7f;
        // A text view counts when it shows text, is editable or is clickable. Any other view
        // counts when it is an image or is clickable.
        boolean content = view instanceof TextView ? ((TextView) view).length() > 0 || view instanceof EditText || view.isClickable()
                : view instanceof ImageView || view.isClickable();
        if (own && content) {
            String name = screen + " " + view.getResources().getResourceEntryName(view.getId());
            int[] at = new int[2];
            view.getLocationInWindow(at);
            assertTrue(name + " is 0 px", view.getWidth() > 0 && view.getHeight() > 0);
            // Once an ancestor scrolls across, a control may lie beyond the window's width, so
            // only its size is checked. The same holds downward for the height.
            assertTrue(name + " is off the screen", scrollsAcross || at[0] >= 0 && at[0] + view.getWidth() <= root.getWidth());
            assertTrue(name + " is off the screen", scrollsDown || at[1] >= 0 && at[1] + view.getHeight() <= root.getHeight());
        }
        if (!(view instanceof ViewGroup)) return;
        // A view that can scroll now, or is a list, recycler or pager, marks its whole subtree as
        // scrolling in that direction.
        boolean down = scrollsDown || view.canScrollVertically(1) || view.canScrollVertically(-1) || view instanceof android.widget.AdapterView
                || view instanceof androidx.recyclerview.widget.RecyclerView;
        boolean across = scrollsAcross || view.canScrollHorizontally(1) || view.canScrollHorizontally(-1) || view instanceof androidx.viewpager.widget.ViewPager
                || view instanceof androidx.viewpager2.widget.ViewPager2;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) check(screen, ((ViewGroup) view).getChildAt(i), root, down, across);
    }
}
