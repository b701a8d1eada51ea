/*
 * Exposes the account authenticator to the system: each bind creates a new AccountAuthenticator
 * and returns its binder.
 */
package es.brasalor.mobile.service.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import auth.AccountAuthenticator;

public class AuthenticatorService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        AccountAuthenticator authenticator = new AccountAuthenticator(this);
        return authenticator.getIBinder();
    }
}
