/*
 * Checks the Drive sign-in screen, with Google sign-in handled by GoogleSignInStandIn. One test
 * follows the sign-in button to the sign-in intent and answers it with an account. The other test
 * cancels. Each test starts signed out, so the last signed-in account stays null until a result is
 * received.
 */
package es.brasalor.mobile.features.work.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import es.brasalor.mobile.R;
import stubs.drive.GoogleSignInStandIn;

@RunWith(RobolectricTestRunner.class)
public class ActDriveLoginTest {

    @org.junit.Before
    public void signedOut() {
        // Signing out before each test keeps an account from carrying over between tests.
        GoogleSignInStandIn.signOut(org.robolectric.RuntimeEnvironment.getApplication());
    }

    /** Signing in to Drive: the sign-in screen opens, its answer signs the account in and the screen closes with OK. */
    @Test
    public void signInReturnsOkWithTheAccountSignedIn() {
        ActivityController<ActDriveLogin> controller = Robolectric.buildActivity(ActDriveLogin.class).setup();
        ActDriveLogin activity = controller.get();
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));

        ((android.view.ViewGroup) activity.findViewById(R.id.btnDriveLogin)).getChildAt(0).performClick();
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;

        // The result's data is built by GoogleSignInStandIn for the given address. The looper is
        // idled so the screen handles the result before the checks.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, GoogleSignInStandIn.signIn(activity, "tecnico@example.com"));
        ShadowLooper.idleMainLooper();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("tecnico@example.com", GoogleSignIn.getLastSignedInAccount(activity).getEmail());
    }

    @Test
    public void cancelClosesWithoutSigningIn() {
        ActDriveLogin activity = Robolectric.buildActivity(ActDriveLogin.class).setup().get();
        // Cancel closes with RESULT_CANCELED and leaves no account signed in.
        activity.findViewById(R.id.btnDriveCancelar).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
    }
}
