/*
 * Static helpers for the app's single account session: logging in against the server, logging out,
 * and launching ActLogin. login posts credentials and, when the server returns success 1, stores
 * the codes, password, token and user name in AppSettings; the authenticator's getAuthToken reads
 * its result bundle. logout first wipes AppSettings, the database schema and the caches, and can
 * also remove the AccountManager account. It then calls verifySession to close the token on the
 * server and sends a local logout broadcast only when that succeeded. buildLoginIntent,
 * startLoginForResult and startLogin all work from the first account of the app's type.
 */
package auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.squareup.picasso.Picasso;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;

import app.database.DatabaseFacade;
import app.http.HttpConnection;
import app.http.NetworkUtils;
import app.log.LogReporter;
import app.prefs.AppSettings;
import app.sync.SyncManager;
import app.util.FileTools;

import es.brasalor.mobile.R;
import es.brasalor.mobile.home.ui.ActLogin;
import es.brasalor.mobile.service.auth.CerrarSesionWorker;
import es.brasalor.mobile.service.sync.SyncFunctions;

import java.util.Calendar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class AuthFunctions {

    /**
     * Drops the cached 'Full access' token, then the stored password, then the account itself.
     * removeAccount is issued with no callback, so true means the calls were made, not that
     * removal has finished.
     */
    private static boolean removeAccount(Context context) {
        AccountManager accountManager = AccountManager.get(context);

        try {
            // Takes the first account of this type. The [0] index is inside the try, so with no such
            // account this returns false.
            Account account = accountManager.getAccountsByType(context.getString(R.string.ACCOUNT_TYPE))[0];
            String alreadyToken = accountManager.peekAuthToken(account, "Full access");
            if (alreadyToken != null) {
                accountManager.invalidateAuthToken(account.type, alreadyToken);
            }
            accountManager.clearPassword(account);
            // The overload taking an Activity exists from API 22; older versions use the
            // three-argument form. Both are called here with null for every argument besides the
            // account.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                accountManager.removeAccount(account, null, null, null);
            } else {
                accountManager.removeAccount(account, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Resets every session setting to a fixed default, persists them with resetPreferences,
     * rebuilds the database schema and empties the file and image caches. The user token is not
     * among the values set here, so logout can still read it afterwards for verifySession.
     */
    private static void clearSessionData(Context context) {
        AppSettings appSettings = AppSettings.getInstance(context);
        appSettings.setImport(false);
        SyncManager.disableSync(context);
        appSettings.setCompanyCode("");
        appSettings.setUserCode("");
        appSettings.setUserPassword("");
        appSettings.setUserName("");
        appSettings.setCompanyName("");
        appSettings.setCompanyBrand("");
        appSettings.setCompanyCountry("");
        appSettings.setCompanyTaxId("");
        appSettings.setCompanyAddress("");
        appSettings.setCompanyPostalCode("");
        appSettings.setCompanyTown("");
        appSettings.setCompanyProvince("");
        appSettings.setCompanyPrefix("");
        appSettings.setCompanyPhone1("");
        appSettings.setCompanyPhone2("");
        appSettings.setCompanyFax("");
        appSettings.setCompanyEmail("");
        appSettings.setCompanyWeb("");
        appSettings.setCompanyDecree("");
        appSettings.setCompanyRegistry("");
        appSettings.setCompanyObservations("");
        appSettings.setCompanySum("");
        appSettings.setCompanyLegalNotice("");
        appSettings.setCompanyLatitude(0.0d);
        appSettings.setCompanyLongitude(0.0d);
        appSettings.setCompanyAutoLot(false);
        appSettings.setLotCodeDays(0);
        appSettings.setLotExpiryDays(0);
        appSettings.setKeyboardType("alfanumerico");
        appSettings.setStockDisplay("stock");
        appSettings.setDefaultFiscalYear(Calendar.getInstance().get(Calendar.YEAR));
        appSettings.setDefaultWarehouse(1);
        appSettings.setDefaultSeason("");
        appSettings.setDataControlSales(30);
        appSettings.setDataControlHistory(0);
        appSettings.setFilterRemember(false);
        appSettings.setFilterBrand(false);
        appSettings.setFilterSeason("no_solicitar");
        appSettings.setPrinterMac("");
        appSettings.setPrinterLines(0);
        appSettings.setMailOrigin("");
        appSettings.setMailCopy("");
        appSettings.setMailDest("");
        appSettings.setMailServer("");
        appSettings.setMailPort(587);
        appSettings.setMailAuth(true);
        appSettings.setMailUser("");
        appSettings.setMailPassword("");
        appSettings.setVatPerArticle(false);
        appSettings.setDocDeliveryDate(true);
        appSettings.setDocForceAddress(false);
        appSettings.setRatePriceOption(context.getString(R.string.opcion_documento_historico_obtener_precio_default));
        appSettings.setPaymentMethodExempt(0);
        // This later call overrides the earlier setDataControlHistory(0), leaving 90 as the stored
        // value.
        appSettings.setDataControlHistory(90);
        appSettings.setSyncProgram("");
        appSettings.setMaxRate(3);
        appSettings.setDocGroupLineDetails("horizontal");
        appSettings.setDeliveryNotesValued("no");
        appSettings.setClientsOrder("nombre");
        appSettings.setCatalogLayout("grid");
        appSettings.setCatalogOrder("nombre");
        appSettings.setCatalogFamily(null);
        appSettings.setCatalogBrand(null);
        appSettings.setCatalogSeason(null);
        appSettings.setCatalogStockOnly(false);
        appSettings.setDocumentsOrder("fecha_descendente");
        appSettings.setScroll(0);
        appSettings.setCatalogScroll(0);
        appSettings.setDocumentsScroll(0);
        appSettings.setRoutesScroll(0);
        appSettings.setPdfFormat("A4");
        appSettings.setScannerType(null);
        appSettings.setCatalogRecreate(true);
        appSettings.setCatalogRateFlag(0);
        appSettings.setCatalogWarehouseFlag(0);
        appSettings.setServerIp("");
        appSettings.setServerIpSecondary("");
        appSettings.setServerPort(0);
        appSettings.setServiceUser("");
        appSettings.setServicePassword("");
        appSettings.setErpCompanyCode(0);
        appSettings.setDeviceChannel(0);
        appSettings.setRepresentative1(0);
        appSettings.setRepresentative2(0);
        appSettings.setWorker1(0);
        appSettings.setWorker2(0);
        appSettings.setRepAllClients(false);
        appSettings.setPermCreatePreSale(false);
        appSettings.setPermCreateSalesOrder(false);
        appSettings.setPermCreateDeliveryNote(false);
        appSettings.setPermCreateInvoice(false);
        appSettings.setPermCreateNotification(false);
        appSettings.setPermCreateCargas(false);
        appSettings.setPermCreatePayment(false);
        appSettings.setPermCreateClient(false);
        appSettings.setPermCreateExpenses(false);
        appSettings.setPermCreateIncident(false);
        appSettings.setPermCreateOrders(false);
        appSettings.setPermOrderMultipleEmployee(false);
        appSettings.setPermBlockPaymentMethod(false);
        appSettings.setPermModPrice(false);
        appSettings.setPermModDiscount(false);
        appSettings.setPermModDescription(false);
        appSettings.setPermModDoc(false);
        appSettings.setPermModErpLines(false);
        appSettings.setPermModDocCond(true);
        appSettings.setPermAssignRepClient(false);
        appSettings.setPermSyncNewDoc(false);
        appSettings.setPermAccessClients(true);
        appSettings.setPermAccessCatalog(true);
        appSettings.setPermAccessDocuments(true);
        appSettings.setPermAccessStatistics(true);
        appSettings.setPermAccessIncidents(true);
        appSettings.setPermAccessPayments(true);
        appSettings.setPermAccessRoutes(true);
        appSettings.setPermAccessOrders(true);
        appSettings.setPermAccessTimeClock(false);
        appSettings.setRoutesMode(false);
        appSettings.setPartsValued("si");
        appSettings.setRestored(false);
        appSettings.setFunctionError(null);
        appSettings.setFunctionErrorQuery(null);
        appSettings.setLastSyncMillis(0L);
        appSettings.setDefaultOrderPriority(42);
        appSettings.setDefaultErpOrderStatus('*');
        appSettings.setJobFormatType("general");
        appSettings.setJobFormatId(0);
        appSettings.setAskedLocationPermission(false);
        appSettings.setAskedGpsFunction(false);

        // Called after the whole batch of setters, as login and verifySession also do after their
        // own settings changes.
        appSettings.resetPreferences();

        // A failure opening or recreating the schema is only logged, so cache clearing still runs;
        // db.close is not reached in that case.
        try {
            DatabaseFacade db = DatabaseFacade.getInstance(context);
            db.open();
            db.recreateSchema();
            db.close();
        } catch (Exception e) {
            LogReporter.logInfo("FuncionesAutenticacion", "Problema al limpiar el contenido de las tablas");
        }

        FileTools.clearAppCaches(context);

        // Eliminar imagenes del articulo
        Picasso.get().invalidate(FileTools.getMinItemsDir(context.getApplicationContext()));
        Picasso.get().invalidate(FileTools.getItemsPicturesDir(context));
    }

    /**
     * Returns false only when a stored token exists and verifySession reports neither 1 nor 10,
     * meaning offline or no server response (code 0). Local data is already wiped, and the account
     * optionally removed, before that check. A false result therefore only withholds the local
     * logout broadcast.
     */
    public static boolean logout(Context context, boolean removeAccount) {
        boolean result = true;

        clearSessionData(context);

        if (removeAccount) {
            // The boolean from removeAccount is ignored, so a missing account does not change
            // logout's result.
            removeAccount(context);
        }

        AppSettings appSettings = AppSettings.getInstance(context);
        String token = appSettings.getUserToken();
        if (token != null && !appSettings.getUserToken().isEmpty()) {
            int success = verifySession(context);
            if (success != 1 && success != 10) {
                result = false;
            }
        }

        if (result) {
            Intent localIntent = new Intent();
            localIntent.setAction("es.brasalor.mobile.util.auth.logout");
            LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
        }

        return result;
    }

    /**
     * Posts the current token to the logout endpoint and returns a code. It is 1 when the server
     * answered success 1, 10 for any other success value or an unreadable reply, and 0 when
     * offline or when sendRequest returned null. When offline, closeSessionOnConnect is set and a
     * CerrarSesionWorker job is queued to run once a network connection exists.
     */
    public static int verifySession(Context context) {
        int success = 0;

        HttpConnection conexion = new HttpConnection();

        AppSettings appSettings = AppSettings.getInstance(context);

        // The sync lock is held across the request and released just before the method returns.
        SyncFunctions.lockSync("FuncionesAutenticacion");

        ContentValues wsParams = new ContentValues();
        wsParams.put("token", appSettings.getUserToken());
        wsParams.put("cod_programa", context.getString(R.string.CODIGO_PROGRAMA));

        final String url = context.getString(R.string.RUTA_SERVIDOR) + context.getString(R.string.RUTA_SERVER_UNLOGIN);

        if (NetworkUtils.isConnected(context)) {
            JsonObject jResultado = conexion.sendRequest(url, "POST", wsParams, 10000, 30000, context);
            if (jResultado != null) {
                try {
                    success = jResultado.get("success").getAsInt();
                    // Both server answers clear the stored token and the pending-close flag. For
                    // example, success 0 becomes 10 with the token cleared, while a parse
                    // exception also gives 10 but leaves the token and flag unchanged.
                    if (success == 1) {
                        appSettings.setCloseSessionOnConnect(false);
                        appSettings.setUserToken("");
                    } else {
                        success = 10;
                        appSettings.setCloseSessionOnConnect(false);
                        appSettings.setUserToken("");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    success = 10;
                }
            }
        } else {
            appSettings.setCloseSessionOnConnect(true);
            final Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();
            final OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CerrarSesionWorker.class)
                    .setConstraints(constraints)
                    .build();
            WorkManager.getInstance(context).enqueue(request);
        }

        appSettings.resetPreferences();

        SyncFunctions.unlockSync();

        return success;
    }

    /**
     * Builds the re-login intent for the first account of the app's type, pre-filled with its name
     * and its USER_CODI and USER_EMPR user data. Returns null when no such account exists, so
     * callers must check for null.
     */
    public static Intent buildLoginIntent(AppCompatActivity activity) {
        AccountManager accountManager = AccountManager.get(activity);
        Account[] accounts = accountManager.getAccountsByType(activity.getString(R.string.ACCOUNT_TYPE));
        if (accounts.length > 0) {
            Account account = accounts[0];
            Intent loginIntent = new Intent(activity, ActLogin.class);
            loginIntent.putExtra("accountAuthenticatorResponse", "");
            loginIntent.putExtra("authType", "Full access");
            loginIntent.putExtra("accountType", account.type);
            loginIntent.putExtra("accountNomUsuario", account.name);
            loginIntent.putExtra("accountCodUsuario", accountManager.getUserData(account, "USER_CODI"));
            loginIntent.putExtra("accountCodEmpresa", accountManager.getUserData(account, "USER_EMPR"));
            loginIntent.putExtra("IS_ADDING_ACCOUNT", false);
            return loginIntent;
        }

        return null;
    }

    /**
     * Reads the cached 'Full access' token of the first account without any network call. Returns
     * null when no account exists or no token is cached.
     */
    public static String getAuthToken(Context context) {
        AccountManager accountManager = AccountManager.get(context);

        if(accountManager.getAccountsByType(context.getString(R.string.ACCOUNT_TYPE)).length > 0) {
            return accountManager.peekAuthToken(accountManager.getAccountsByType(context.getString(R.string.ACCOUNT_TYPE))[0], "Full access");
        }

        return null;
    }

    /**
     * Reports the outcome in a bundle with 'conexion', 'cuenta_token', 'cuenta_numinstalacion' and
     * 'user_nombre'. 'conexion' is true whenever the reply had a readable success field, even if
     * it was not 1; in that case the token and name stay null and the installation number is the
     * one passed in. For example, a reply with success 1 and num_instalacion 7 gives conexion
     * true, the server's token and 7, and saves the credentials in AppSettings.
     */
    public static Bundle login(Context context, String getEmp, String getUser, String getPass, int getNumi, String getAuthToken) {

        Bundle result = new Bundle();

        AppSettings appSettings = AppSettings.getInstance(context);

        HttpConnection conexion = new HttpConnection();

        String authToken = null;
        String userName = null;
        int accountInstallNumber = getNumi;
        boolean hasConnection = false;

        ContentValues wsParams = new ContentValues();
        wsParams.put("cod_empresa", getEmp);
        wsParams.put("cod_programa", context.getString(R.string.CODIGO_PROGRAMA));
        wsParams.put("cod_usuario", getUser);
        wsParams.put("clave_usuario", getPass);

        // token_old is sent only when a previous token is given, and num_instalacion only when
        // getNumi is nonzero, so 0 means no installation number yet.
        if (getAuthToken != null) {
            wsParams.put("token_old", getAuthToken);
        }

        if (getNumi != 0) {
            wsParams.put("num_instalacion", getNumi);
        }

        final String url = context.getString(R.string.RUTA_SERVIDOR) + context.getString(R.string.RUTA_SERVER_LOGIN);

        final JsonObject jResultado = conexion.sendRequest(url, "POST", wsParams, 0, 0, context);
        if (jResultado != null) {
            try {
                final int success = jResultado.get("success").getAsInt();
                hasConnection = true;

                if (success == 1) {
                    // A JSON null token or nombre is kept as Java null instead of failing in
                    // getAsString.
                    authToken = jResultado.get("token").isJsonNull() ? null : jResultado.get("token").getAsString();
                    accountInstallNumber = jResultado.get("num_instalacion").getAsInt();
                    userName = jResultado.get("nombre").isJsonNull() ? null : jResultado.get("nombre").getAsString();

                    appSettings.setCompanyCode(getEmp);
                    appSettings.setUserCode(getUser);
                    appSettings.setUserPassword(getPass);
                    appSettings.setUserToken(authToken);
                    appSettings.setUserName(userName);
                    appSettings.resetPreferences();
                }
            } catch (Exception e) {
                // Any parsing error, such as a missing field, reports conexion false.
                e.printStackTrace();
                hasConnection = false;
            }
        }

        result.putBoolean("conexion", hasConnection);
        result.putString("cuenta_token", authToken);
        result.putInt("cuenta_numinstalacion", accountInstallNumber);
        result.putString("user_nombre", userName);

        return result;
    }

    /**
     * Does nothing when buildLoginIntent finds no account. With a launcher the result comes back
     * through it; without one, ActLogin is started plainly. The slide transition is applied right
     * after the start in both cases.
     */
    public static void startLoginForResult(AppCompatActivity activity, ActivityResultLauncher<Intent> launcher, boolean isObsoleteUser) {
        Intent loginIntent = buildLoginIntent(activity);
        if (loginIntent != null) {
            if (isObsoleteUser) {
                loginIntent.putExtra("IS_USUARIO_OBSOLETO", true);
            }

            if (launcher != null) {
                launcher.launch(loginIntent);
            } else {
                activity.startActivity(loginIntent);
            }

            activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        }
    }

    /**
     * Starts ActLogin without waiting for a result.
     */
    public static void startLogin(AppCompatActivity activity, boolean isObsoleteUser) {
        startLoginForResult(activity, null, isObsoleteUser);
    }
}
