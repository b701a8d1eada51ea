package es.brasalor.mobile.service.sync;

import android.app.IntentService;
import android.app.NotificationManager;

import e9.g_2;
import e9.m_2;

import es.brasalor.mobile.R;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.database.DatabaseFacade;

import app.http.HttpConnection;
import app.http.RequestParam;

import app.jobs.SymbolCode;
import app.jobs.WorkStep;
import app.document.model.FamilyRepresentative;
import app.document.model.Group;
import app.document.model.Observation;
import app.connection.ServerConnector;
import app.log.LogReporter;
import app.prefs.AppSettings;

/**
 * Restores employees, states, families, representative families and payment methods from the QLink
 * server into the local database. Each section method blocks on the network for up to three
 * attempts, so it must run on the service's worker thread.
 */
public class ServRestablecerDatos extends IntentService {

    private String codigoEmpresa;
    private DatabaseFacade db;
    private int retries;
    private AppSettings session;
    private HttpConnection httpConnection;
    private boolean clearBeforeSync;

    /**
     * Every section passes this same id with its progress broadcasts.
     */
    private int notificationId = 33;
    private NotificationManager notificationManager;
    private int err = 0;

    // Devuelve 1 si se restableció correctamente, 0 si falló el procesado y -1 si no hubo respuesta.
    private int restablecerEmpleados() {

        // Servers below version 47 have no employee restore, so the step is skipped and counted as
        // a success.
        if (session.getQlinkVersionCode() < 47)
        	return 1;

        LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Empleados...");
        String result;
        m_2 obj;
        List<RequestParam> nameValuePairs = new ArrayList<>();

        // Generamos la llamada al servicio de QLink
        String rutaService = ServerConnector.buildOldServiceUrl(getApplicationContext(), getString(R.string.RUTA_QLINK_RESTABLECER_EMPLEADOS));
        String metodo_llamada;
        // From version 37 the server takes the common request params by POST. Older servers take
        // only the company code by GET.
        if (session.getQlinkVersionCode() >= 37) {
            nameValuePairs = ServerConnector.buildRequestParams(getApplicationContext());
            metodo_llamada = "POST";
        } else {
            nameValuePairs.add(new RequestParam("EMPRESA", session.getErpCompanyCode()));
            metodo_llamada = "GET";
        }

        // Attempt counter, from 1 to 3. Only the third attempt's exception reaches remote logging.
        int in = 1;
        // Repeats until an attempt returns 1, three attempts have run, or import is switched off.
        // With three failures the last attempt's code is returned, so a reply that fails to parse
        // on attempt 3 gives 0 even if attempt 2 got no reply.
        do {
            updateNotificationProgress(0, 0, getString(R.string.dialog_restablecer_datos_empleados), true);
            sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 32, getString(R.string.label_restablecer_empleados), 0, 0);

            // Durante el segundo intento en adelante esperamos antes de llamar al web service.
            if (in > 1) {
                waitBeforeRetry();
            }

            // A null reply means no response and gives -1. Any exception while reading a reply
            // gives 0.
            obj = httpConnection.sendRequestWithParams(rutaService,metodo_llamada, nameValuePairs,
                    10000, 30000,getApplicationContext());

            // Procesamos la respuesta JSON.
            if (obj != null) {
                try {
                    g_2 arrInforme = obj.G("result");
                    m_2 entr = arrInforme.E(0).p();
                    // Local data is cleared only once a reply has been read down to VALORES. A
                    // missing or malformed reply leaves it untouched, and every retry that gets
                    // this far clears it again.
                    g_2 valoresArray = entr.G("VALORES");

                    /* clearBeforeSync decide si borrar lo local antes
                       de restaurar desde el servidor. */
                    if (clearBeforeSync && session.getFunctionError().equals("Empleados"))
                        db.clearEntries();

                    // If import is switched off mid-list, the loop ends early and the attempt
                    // still counts as 1. A retry starts again from the first row.
                    for (int i = 0; i < valoresArray.size() && session.isImport(); i++) {
                        // The first call shows an indeterminate bar (0 of 0). Here it counts rows
                        // from 1, so for 50 rows the last update is 50 of 50.
                        updateNotificationProgress
                                (valoresArray.size(),i+1,getString(R.string.dialog_restablecer_datos_empleados),false);
                        sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 32, getString(R.string.label_restablecer_empleados), valoresArray.size(), i + 1);

                        m_2 empleado = valoresArray.E(i).p();

                        // CODIGO has no fallback. If it is missing, the exception fails the whole
                        // attempt.
                        int workLabor = empleado.F("CODIGO").h();
                        // For the optional fields, a null lookup or a true y() gives null for text
                        // and 0 for numbers.
                        String name = empleado.F("NOMBRE") == null ||
                                empleado.F("NOMBRE").y() ? null : empleado.F("NOMBRE").v();

                        String shortDescription = empleado.F("ALIAS") == null ||
                                empleado.F("ALIAS").y() ? null : empleado.F("ALIAS").v();

                        float netWageHour = empleado.F("PRECIO_HORA") == null ||
                                empleado.F("PRECIO_HORA").y() ? 0 : empleado.F("PRECIO_HORA").g();

                        int section = empleado.F("SECCION") == null ||
                                empleado.F("SECCION").y() ? 0 : empleado.F("SECCION").h();

                        String pin = empleado.F("CODIGOPIN") == null ||
                                empleado.F("CODIGOPIN").y() ? null : empleado.F("CODIGOPIN").v();

                        int idArticuloMO = empleado.F("ARTICULO_MO") == null ||
                                empleado.F("ARTICULO_MO").y() ? 0 : empleado.F("ARTICULO_MO").h();
                        // With no ARTICULO_MO, 0 is passed here.
                        int idSubfamilia = db.countCategoriesOf(idArticuloMO);

                        // Employees without a section are always stored. Those with a section are
                        // stored only if db.existsAlarm finds it, and are otherwise dropped
                        // silently.
                        boolean compruebaAlarma = section == 0 || db.existsAlarm(section);

                        if (compruebaAlarma) {
                            WorkStep newStep = new WorkStep(workLabor, name, shortDescription, netWageHour, section, pin, idSubfamilia);
                            db.insertCategoryItem(newStep);
                        }

                        // Saves the code of each row as it is handled, so the last one reached is
                        // on record if the restore stops.
                        session.setFunctionErrorQuery(String.valueOf(workLabor));
                        session.resetPreferences();
                    }
                    result = Integer.toString(1);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = Integer.toString(0);
                    if (in == 3) {
                        LogReporter.logException(getApplicationContext(), e, "restablecerEmpleados - codigo: " + session.getErpCompanyCode());
                        LogReporter.recordCrashlyticsException(e);
                    }
                }
            } else {
                result = Integer.toString(-1);
            }
            in++;
        } while (!result.equals(String.valueOf(1)) && in <= 3 && session.isImport());

        // Always 1, 0 or -1, because only those strings are assigned to result.
        return Integer.parseInt(result);
    }


    // Devuelve 1 si se restableció correctamente, 0 si falló el procesado y -1 si no hubo respuesta.
    private int restablecerEstados() {

        if (session.getQlinkVersionCode() < 47)
        	return 1;

        LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Estados...");
        String result;
        m_2 obj;
        List<RequestParam> nameValuePairs = new ArrayList<>();

        // Generamos la llamada al servicio de QLink
        String rutaService = ServerConnector.buildOldServiceUrl(getApplicationContext(), getString(R.string.RUTA_QLINK_RESTABLECER_ESTADOS));
        String metodo_llamada;
        if (session.getQlinkVersionCode() >= 37) {
            nameValuePairs = ServerConnector.buildRequestParams(getApplicationContext());
            metodo_llamada = "POST";
        } else {
            nameValuePairs.add(new RequestParam("EMPRESA", session.getErpCompanyCode()));
            metodo_llamada = "GET";
        }

        int in = 1;
        // Same attempt and retry flow as restablecerEmpleados, with its own version gate, clear
        // rule and progress number.
        do {
            updateNotificationProgress
                    (0,0,getString(R.string.dialog_restablecer_datos_estados),true);
            sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 27, getString(R.string.label_restablecer_estados), 0, 0);

            // Durante el segundo intento en adelante esperamos antes de llamar al web service.
            if (in > 1) {
                waitBeforeRetry();
            }

            obj = httpConnection.sendRequestWithParams(rutaService,metodo_llamada, nameValuePairs,
                    10000, 30000,getApplicationContext());

            // Procesamos la respuesta JSON.
            if (obj != null) {
                try {
                    g_2 arrInforme = obj.G("result");
                    m_2 entr = arrInforme.E(0).p();
                    g_2 valoresArray = entr.G("VALORES");

                    /* clearBeforeSync decide si borrar lo local antes
                       de restaurar desde el servidor. */
                    if (clearBeforeSync && session.getFunctionError().equals("Estados"))
                        db.clearCodes();

                    for (int i = 0; i < valoresArray.size() && session.isImport(); i++) {
                        updateNotificationProgress
                                (valoresArray.size(),i+1,getString(R.string.dialog_restablecer_datos_estados),false);
                        sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 27, getString(R.string.label_restablecer_estados), valoresArray.size(), i + 1);

                        m_2 estado = valoresArray.E(i).p();

                        // Only the first character of CODIGO is kept, so "AB" is stored as 'A'. An
                        // empty or missing CODIGO throws and fails the attempt.
                        char estadocode = estado.F("CODIGO").v().charAt(0);
                        String descripcion = estado.F("DESCRIPCION") == null ||
                                estado.F("DESCRIPCION").y() ? null : estado.F("DESCRIPCION").v();

                        SymbolCode stateCode = new SymbolCode(estadocode, descripcion);

                        db.insertEvent(stateCode);

                        session.setFunctionErrorQuery(String.valueOf(estadocode));
                        session.resetPreferences();
                    }
                    result = Integer.toString(1);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = Integer.toString(0);
                    if (in == 3) {
                        LogReporter.logException(getApplicationContext(), e, "restablecerEstados - codigo: " + session.getErpCompanyCode());
                        LogReporter.recordCrashlyticsException(e);
                    }
                }
            } else {
                result = Integer.toString(-1);
            }
            in++;
        } while (!result.equals(String.valueOf(1)) && in <= 3 && session.isImport());

        return Integer.parseInt(result);
    }


    // Devuelve 1 si se restableció correctamente, 0 si falló el procesado y -1 si no hubo respuesta.
    private int restablecerFamilias() {
        LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Familias...");

        String result;
        m_2 obj;
        List<RequestParam> nameValuePairs = new ArrayList<>();

        // Generamos la llamada al servicio de QLink
        String rutaService = ServerConnector.buildOldServiceUrl(getApplicationContext(), getString(R.string.RUTA_QLINK_RESTABLECER_FAMILIAS));
        String metodo_llamada;
        if (session.getQlinkVersionCode() >= 37) {
            nameValuePairs = ServerConnector.buildRequestParams(getApplicationContext());
            metodo_llamada = "POST";
        } else {
            nameValuePairs.add(new RequestParam("EMPRESA", session.getErpCompanyCode()));
            metodo_llamada = "GET";
        }

        int in = 1;
        do {
            updateNotificationProgress(0, 0, getString(R.string.dialog_restablecer_datos_familias_mensaje), true);
            sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 3, getString(R.string.label_restablecer_familias), 0, 0);

            // Durante el segundo intento en adelante esperamos antes de llamar al web service.
            if (in > 1) {
                waitBeforeRetry();
            }

            obj = httpConnection.sendRequestWithParams(rutaService,metodo_llamada, nameValuePairs,
                    10000, 30000,getApplicationContext());

            // Procesamos la respuesta JSON.
            if (obj != null) {
                try {
                    g_2 arrInforme = obj.G("result");
                    m_2 entr = arrInforme.E(0).p();
                    g_2 valoresArray = entr.G("VALORES");

                    /* clearBeforeSync decide si borrar lo local antes
                       de restaurar desde el servidor. */
                    if (clearBeforeSync && session.getFunctionError().equals("Familias"))
                        db.clearAll();

                    for (int i = 0; i < valoresArray.size() && session.isImport(); i++) {
                        updateNotificationProgress
                                (valoresArray.size(),i+1,getString(R.string.dialog_restablecer_datos_familias_mensaje),false);
                        sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 3, getString(R.string.label_restablecer_familias), valoresArray.size(), i + 1);

                        m_2 familia = valoresArray.E(i).p();

                        String codFamilia = familia.F("CODIGO").v();
                        // Missing DESCRIPCION becomes "", not null. Missing PADRE becomes null.
                        // These fields are read without a null-lookup check, unlike those in the
                        // employee and state sections.
                        String descripFamilia = familia.F("DESCRIPCION").y()? "" : familia.F("DESCRIPCION").v();
                        float descuento = familia.F("DESCUENTO").y()? 0 : familia.F("DESCUENTO").g();
                        String codFamiliaPadre = familia.F("PADRE").y()? null : familia.F("PADRE").v();

                        int orden = familia.F("ORDEN").y() ? 0 : familia.F("ORDEN").h();
                        int nivel = familia.F("NIVEL").y() ? 0 : familia.F("NIVEL").h();

                        // The timestamp is taken per row, so rows in one restore can differ by a
                        // few milliseconds.
                        Calendar calendar = Calendar.getInstance();
                        Group newItem = new Group(codFamilia, descripFamilia, descuento, codFamiliaPadre, orden, nivel, calendar.getTimeInMillis());

                        db.insertHeader(newItem);

                        session.setFunctionErrorQuery(codFamilia);
                        session.resetPreferences();
                    }
                    result = Integer.toString(1);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = Integer.toString(0);
                    if (in == 3) {
                        LogReporter.logException(getApplicationContext(), e, "restablecerFamilias - codEmpresa: " + session.getErpCompanyCode());
                        LogReporter.recordCrashlyticsException(e);
                    }
                }
            } else {
                result = Integer.toString(-1);
            }
            in++;
        } while (!result.equals(String.valueOf(1)) && in <= 3 && session.isImport());

        return Integer.parseInt(result);
    }

    // Devuelve 1 si se restableció correctamente (o no hay representante), 0 si falló el procesado y -1 si no hubo respuesta.
    private int restablecerFamiliasRepresentante() {
        LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Familias Representante...");

        // With no representative there is nothing to ask for. The step returns 1 without a request
        // and without a progress update.
        if (session.getRepresentative1() == 0)
            return 1;

        String result;
        m_2 obj;
        List<RequestParam> nameValuePairs = new ArrayList<>();

        // Generamos la llamada al servicio de QLink
        String rutaService = ServerConnector.buildOldServiceUrl(getApplicationContext(), getString(R.string.RUTA_QLINK_RESTABLECER_FAMILIAS_REPRESENTANTE));
        String metodo_llamada;
        if (session.getQlinkVersionCode() >= 37) {
            nameValuePairs = ServerConnector.buildRequestParams(getApplicationContext());
            metodo_llamada = "POST";
        } else {
            nameValuePairs.add(new RequestParam("EMPRESA", session.getErpCompanyCode()));
            metodo_llamada = "GET";
        }

        // REPRESENTANTE is appended after the base params in both the POST and GET forms.
        nameValuePairs.add(new RequestParam("REPRESENTANTE",session.getRepresentative1()));
        int in = 1;
        // No progress notification or broadcast is sent in this section.
        do {
            // Durante el segundo intento en adelante esperamos antes de llamar al web service.
            if (in > 1) {
                waitBeforeRetry();
            }

            obj = httpConnection.sendRequestWithParams(rutaService,metodo_llamada, nameValuePairs,
                    10000, 30000,getApplicationContext());

            // Procesamos la respuesta JSON.
            if (obj != null) {
                try {
                    g_2 arrInforme = obj.G("result");
                    m_2 entr = arrInforme.E(0).p();
                    g_2 valoresArray = entr.G("VALORES");

                    for (int i = 0; i < valoresArray.size() && session.isImport(); i++) {
                        m_2 familia = valoresArray.E(i).p();

                        String codFamilia = familia.F("FAMILIA").v();

                        Calendar calendar = Calendar.getInstance();
                        // Only families that db.hasMarker finds locally are linked to the
                        // representative. Any other returned code is skipped.
                        if (db.hasMarker(codFamilia)) {
                            FamilyRepresentative newItem = new FamilyRepresentative(session.getRepresentative1(),codFamilia, calendar.getTimeInMillis());
                            db.insertIdentity(newItem);
                        }
                    }
                    result = Integer.toString(1);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (in == 3) {
                        LogReporter.logException(getApplicationContext(), e, "restablecerFamiliasRepresentante - codEmpresa: " + session.getErpCompanyCode());
                        LogReporter.recordCrashlyticsException(e);
                    }
                    result = Integer.toString(0);
                }
            } else {
                result = Integer.toString(-1);
            }
            in++;
        } while (!result.equals(String.valueOf(1)) && in <= 3 && session.isImport());

        return Integer.parseInt(result);
    }

    // Devuelve 1 si se restableció correctamente, 0 si falló el procesado y -1 si no hubo respuesta.
    private int restablecerFormasPago() {
        LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Formas de Pago...");

        String result;
        m_2 obj;
        List<RequestParam> nameValuePairs = new ArrayList<>();

        // Generamos la llamada al servicio de QLink
        String rutaService = ServerConnector.buildOldServiceUrl(getApplicationContext(), getString(R.string.RUTA_QLINK_RESTABLECER_FORMASPAGO));
        String metodo_llamada;
        if (session.getQlinkVersionCode() >= 37) {
            nameValuePairs = ServerConnector.buildRequestParams(getApplicationContext());
            metodo_llamada = "POST";
        } else {
            nameValuePairs.add(new RequestParam("EMPRESA", session.getErpCompanyCode()));
            metodo_llamada = "GET";
        }

        int in = 1;
        do {
            updateNotificationProgress
                    (0,0,getString(R.string.dialog_restablecer_datos_formaspago_mensaje),true);
            sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 10, getString(R.string.label_restablecer_fpago), 0, 0);

            // Durante el segundo intento en adelante esperamos antes de llamar al web service.
            if (in > 1) {
                waitBeforeRetry();
            }

            obj = httpConnection.sendRequestWithParams(rutaService,metodo_llamada, nameValuePairs,
                    10000, 30000,getApplicationContext());

            // Procesamos la respuesta JSON.
            if (obj != null) {
                try {
                    g_2 arrInforme = obj.G("result");
                    m_2 entr = arrInforme.E(0).p();
                    g_2 valoresArray = entr.G("VALORES");

                    for (int i = 0; i < valoresArray.size() && session.isImport(); i++) {
                        updateNotificationProgress
                                (valoresArray.size(),i+1,getString(R.string.dialog_restablecer_datos_formaspago_mensaje),false);
                        sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), notificationId, 10, getString(R.string.label_restablecer_fpago), valoresArray.size(), i + 1);

                        m_2 pago = valoresArray.E(i).p();

                        // A missing CODIGO becomes 0, and such rows are skipped further down.
                        int codigo = pago.F("CODIGO").y()? 0 : pago.F("CODIGO").h();
                        String descripcion = pago.F("DESCRIPCION").y()? "" : pago.F("DESCRIPCION").v();
                        int maxEfPen = pago.F("MAX_EFECTOS_PENDIENTES") == null ||
                                pago.F("MAX_EFECTOS_PENDIENTES").y() ? 0 :
                                pago.F("MAX_EFECTOS_PENDIENTES").h();
                        // True only when TRASPASO starts with 'N' or 'n', so "No" gives true and
                        // "S" gives false. A missing or flagged field gives false, and an empty
                        // string throws.
                        boolean traspasar = pago.F("TRASPASO") == null ||
                                pago.F("TRASPASO").y() ? false :
                                (pago.F("TRASPASO").v().charAt(0) == 'N' ||
                                        pago.F("TRASPASO").v().charAt(0) == 'n');

                        Calendar calendar = Calendar.getInstance();
                        // Las formas de pago sin código no se guardan.
                        if (codigo != 0) {
                            Observation newItem = new Observation(codigo,descripcion, maxEfPen, traspasar, calendar.getTimeInMillis());
                            // An insert failure for one payment method is logged and the loop goes
                            // on. It never fails the attempt or reaches crash reporting.
                            try {
                                // Existing codes are left as they are, so a retry that restarts
                                // the list adds no duplicates here.
                                if (!db.hasJob(codigo))
                                    db.insertJob(newItem);
                            } catch (Exception e) {
                                LogReporter.logException(getApplicationContext(), e, "restablecerFormasPago - codEmpresa: " + session.getErpCompanyCode() + ", codigo: " + codigo);
                            }
                        }
                    }
                    result = Integer.toString(1);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = Integer.toString(0);
                    if (in == 3) {
                        LogReporter.logException(getApplicationContext(), e, "restablecerFormasPago - codEmpresa: " + session.getErpCompanyCode());
                        LogReporter.recordCrashlyticsException(e);
                    }
                }
            } else {
                result = Integer.toString(-1);
            }
            in++;
        } while (!result.equals(String.valueOf(1)) && in <= 3 && session.isImport());

        return Integer.parseInt(result);
    }
}
