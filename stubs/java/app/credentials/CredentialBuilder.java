/*
 * Stand-in for the Google sign-in OAuth 2.0 credential of a Google account (the app asks for it as
 * CredentialBuilder.create(context, scopes) and hands it to the Drive client). Google's token service
 * can't be had here: this credential signs each request with a bearer token made from the chosen
 * account's name, which the Drive stand-in (stubs.drive.DriveServer) accepts.
 */
package app.credentials;

import android.accounts.Account;
import android.content.Context;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CredentialBuilder implements HttpRequestInitializer {
    private final List<String> scopes;
    private Account selectedAccount;

    private CredentialBuilder(Collection<String> scopes) {
        this.scopes = new ArrayList<>(scopes);
    }

    public static CredentialBuilder create(Context context, Collection<String> scopes) {
        return new CredentialBuilder(scopes);
    }

    public CredentialBuilder setSelectedAccount(Account account) {
        this.selectedAccount = account;
        return this;
    }

    @Override
    public void initialize(HttpRequest request) {
        if (selectedAccount != null) {
            request.getHeaders().setAuthorization("Bearer " + selectedAccount.name + " " + String.join(" ", scopes));
        }
    }
}
