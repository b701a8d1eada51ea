package es.brasalor.mobile.features.docs.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import auth.AuthFunctions;
import es.brasalor.mobile.R;
import es.brasalor.mobile.service.sync.ServRestablecerDatos;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The sales documents, from the main screen's documents tile, on data restored from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ActDocumentosTest {
    private static final Context CONTEXT = RuntimeEnvironment.getApplication();
    private StubServer server;

    /** Logs in and runs the first restore, as ActLogin and ActDatosRestablecer do. */
    @Before
    public void restore() throws Exception {
        server = StubServer.start(Uri.parse(CONTEXT.getString(R.string.RUTA_SERVIDOR)).getPort());
        Bundle login = AuthFunctions.login(CONTEXT, "BRA", "ana", "vidal2026", 0, null);
        Account account = new Account("Ana Vidal", CONTEXT.getString(R.string.ACCOUNT_TYPE));
        Bundle data = new Bundle();
        data.putString("USER_NUMI", Integer.toString(login.getInt("cuenta_numinstalacion")));
        AccountManager.get(CONTEXT).addAccountExplicitly(account, "vidal2026", data);
        AccountManager.get(CONTEXT).setAuthToken(account, "Full access", login.getString("cuenta_token"));
        Intent intent = new Intent(CONTEXT, ServRestablecerDatos.class).setAction("es.brasalor.mobile.service.action.restablecer");
        Method handle = ServRestablecerDatos.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(Robolectric.buildIntentService(ServRestablecerDatos.class, intent).create().get(), intent);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void listShowsTheRestoredDocuments() throws InterruptedException {
        ActDocumentos list = Robolectric.buildActivity(ActDocumentos.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.lstUltimosDocumentos);
        for (int i = 0; i < 50 && rows.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, rows.getAdapter().getItemCount());
    }
}
