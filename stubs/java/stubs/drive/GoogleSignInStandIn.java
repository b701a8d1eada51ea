/*
 * Stand-in for Google Sign-In (the sign-in screen of Google Play services that GoogleSignInClient's
 * sign-in intent opens). Play services can't be had here: signIn(context, email) keeps the account
 * as the signed-in one, where GoogleSignIn.getLastSignedInAccount finds it, and returns the result
 * intent that the sign-in screen gives back to the activity that opened it (ActDriveLogin).
 */
package stubs.drive;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInStandIn {
    private GoogleSignInStandIn() {
    }

    public static Intent signIn(Context context, String email) {
        GoogleSignInAccount account = GoogleSignInAccount.fromAccountAndScopes(new Account(email, "com.google"),
                new Scope("https://www.googleapis.com/auth/drive.file"));
        // The sign-in library's own record of the signed-in account (what its sign-in screen
        // writes): it keeps the account in its storage and in the copy GoogleSignIn reads.
        com.google.android.gms.auth.api.signin.internal.zbn.zba(context).zbc(GoogleSignInOptions.DEFAULT_SIGN_IN, account);
        return new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }

    /** Forgets the signed-in account. */
    public static void signOut(Context context) {
        com.google.android.gms.auth.api.signin.internal.zbn.zba(context).zbb();
    }
}
