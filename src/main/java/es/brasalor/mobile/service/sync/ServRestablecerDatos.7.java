package es.brasalor.mobile.service.sync;

import android.app.IntentService;
import android.content.Context;

import app.connection.ServerConnector;
import app.database.DatabaseFacade;
import app.document.model.Exemption;
import app.http.HttpConnection;
import app.http.RequestParam;
import app.log.LogReporter;
import app.prefs.AppSettings;
import app.util.DateUtils;

import e9.g_2;
import e9.j_2;
import e9.m_2;

import es.brasalor.mobile.R;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.clients.DocumentRecord;

/**
 * Servicio que restablece los datos.
 */
public class ServRestablecerDatos extends IntentService {
    
    private HttpConnection httpClient;
    private AppSettings session;
    private DatabaseFacade database;
    private RestoreFunctions customerSync;
    /**
     * Identifies this service's progress and goes with every progress broadcast.
     */
    private int notificationId = 33;
    private String codigoEmpresa;
    private boolean clearBeforeSync;

    /**
     * Downloads clients page by page, using the AUTONUM of the last client read as the INICIAL
     * cursor of the next request. It stops on an empty page, when the import flag turns off, or
     * when a page fails all its attempts. Returns 1 on success, 0 after an exception or a failed
     * restore step, and -1 when the last attempt got no response.
     */
    private int restoreCustomers() {
        LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Clientes...");
        String method = "";
        int returnValue = 0;
        int trys = 0;
        int inicial = 0;
        int registro = 0;
        int contador = 0;
        int totalRegs = 0;
        Context context = this.getApplicationContext();
        if (clearBeforeSync && session.getFunctionError().equals("Clientes")) {
            try {
                inicial = Integer.parseInt(session.getFunctionErrorQuery());
            } catch (Exception e) {
                e.printStackTrace();
                inicial = 0;
            }
        }
        boolean control = true;
        do {
            m_2 jobj;
            g_2 valores;
            // Rebuilt on every page, so INICIAL starts from the cursor left by the previous page.
            List<RequestParam> params = new ArrayList<RequestParam>();
            
            String url = ServerConnector.buildOldServiceUrl(this.getApplicationContext(), this.getString(R.string.RUTA_QLINK_RESTABLECER_CLIENTES));
            // Server versions 37 and later take the common parameters by POST. Older ones take
            // only the company code, by GET.
            if (session.getQlinkVersionCode() >= 37) {
                params = ServerConnector.buildRequestParams(this.getApplicationContext());
                method = "POST"; 
            } else {
                params.add(new RequestParam("EMPRESA", session.getErpCompanyCode()));
                method = "GET";
            }
            params.add(new RequestParam("REPRESENTANTE1", session.getRepresentative1()));
            params.add(new RequestParam("REPRESENTANTE2", session.getRepresentative2()));
            params.add(new RequestParam("VERTODOS", (session.isRepAllClients()) ? 1 : 0));
            RequestParam param = new RequestParam("INICIAL", inicial);
            params.add(param);
            
            // Each page gets up to three attempts.
            trys = 1;
            do {
                updateNotificationProgress(0, 0, this.getString(R.string.dialog_restablecer_datos_clientes_mensaje), true);
                if (trys > 1) {
                    // No wait before the first attempt, only between retries.
                    waitBeforeRetry();
                }
                jobj = this.httpClient.sendRequestWithParams(url, method, params, 
                        10000, 30000, this.getApplicationContext());
                if(jobj != null){
                    try {
                        valores = jobj.G("result").E(0).p().G("VALORES");
                        // An empty page ends the outer loop and counts as success.
                        if(valores.size() == 0){
                            control = false;
                        }
                        if(valores.size() == 0){
                            returnValue = 1;
                        }
                        String codigoProvincia = "";
                        String codigoPais = null;
                        String bloqueoTexto = null;
                        String nombre = "";
                        String marca = "";
                        String nif = "";
                        String direccion = "";
                        String anexoDireccion = "";
                        String codigoPostal = "";
                        String poblacion = "";
                        String provincia = "";
                        String pais = null;
                        String prefijo = "";
                        String telefono1 = "";
                        String telefono2 = "";
                        String fax = "";
                        String contacto = "";
                        String eMail = "";
                        String moneda = null;
                        String ruta = null;
                        String tipoIva = null;
                        String fechaUltVisita = null;
                        String fechaUltVisita2 = null;
                        String cliNombreBanco = null;
                        String cliCuentaBanco = null;
                        String cliSwiftBanco = null;
                        String driveFolderId = null;
                        boolean bloqueado = false;
                        char desfasado = ' ';
                        int codigo = 0;
                        int formaPago = 1;
                        int tarifa = 0;
                        int representante = 0;
                        int representante2 = 0;
                        int domicilio = 0;
                        int diasIntervalo = 0;
                        int diasIntervalo2 = 0;
                        int diaVisita = 0;
                        int diaVisita2 = 0;
                        int ordenVisita = 0;
                        int ordenVisita2 = 0;
                        int valorarPrecios = 0;
                        int tipoFormatoDocDetLin = 0;
                        char tipoDocCli = '*';
                        float descuento = 0;
                        float descuento2 = 0;
                        float dtoLinea = 0;
                        double credito = 0;
                        double disponible = 0;
                        double latitud = 0;
                        double longitud = 0;
                        j_2 numberElement = null;
                        // Also checks the import flag on each client, so clearing it stops the
                        // work mid-page.
                        for (int i = 0; i < valores.size() && this.session.isImport(); i++) {
                            m_2 objeto = valores.E(i).p();
                            // Parseo de variables
                            codigo = objeto.F("CODIGO").y()?0:objeto.F("CODIGO").h();
                            // DESFASADO must be present and non-empty. Otherwise the charAt
                            // throws, the outer catch sets 0 and the page is retried.
                            desfasado = objeto.F("DESFASADO").v().charAt(0);
                            // The fields read through numberElement are also guarded against F
                            // returning null. The others are called directly.
                            numberElement = objeto.F("BLOQUEADO");
                            bloqueado = numberElement == null || objeto.F("BLOQUEADO").y() ? false : 
                                objeto.F("BLOQUEADO").h() == 1;
                            numberElement = objeto.F("BLOQUEADO_TEXTO");
                            bloqueoTexto = numberElement == null || objeto.F("BLOQUEADO_TEXTO").y() ? null : 
                                objeto.F("BLOQUEADO_TEXTO").v();
                            nombre = objeto.F("NOMBRE").y() ? "" : objeto.F("NOMBRE").v();
                            marca = objeto.F("MARCA").y() ? "" : objeto.F("MARCA").v();
                            nif = objeto.F("NIF").y() ? "" : objeto.F("NIF").v();
                            direccion = objeto.F("DIRECCION").y() ? "" : objeto.F("DIRECCION").v();
                            anexoDireccion = objeto.F("ANEXO_DIRECCION").y() ? "" : objeto.F("ANEXO_DIRECCION").v();
                            codigoPais = objeto.F("CODIGO_PAIS").y() ? null : objeto.F("CODIGO_PAIS").v();
                            codigoPostal = objeto.F("CODIGO_POSTAL").y() ? "" : objeto.F("CODIGO_POSTAL").v();
                            codigoProvincia = objeto.F("CODIGO_PROVINCIA").y() ? "" : objeto.F("CODIGO_PROVINCIA").v();
                            poblacion = objeto.F("POBLACION").y() ? "" : objeto.F("POBLACION").v();
                            provincia = objeto.F("PROVINCIA").y() ? "" : objeto.F("PROVINCIA").v();
                            pais = objeto.F("PAIS").y() ? null : objeto.F("PAIS").v();
                            prefijo = objeto.F("PREFIJO").y() ? "" : objeto.F("PREFIJO").v();
                            telefono1 = objeto.F("TELEFONO1").y() ? "" : objeto.F("TELEFONO1").v();
                            telefono2 = objeto.F("TELEFONO2").y() ? "" : objeto.F("TELEFONO2").v();
                            fax = objeto.F("FAX").y() ? "" : objeto.F("FAX").v();
                            contacto = objeto.F("CONTACTO").y() ? "" : objeto.F("CONTACTO").v();
                            eMail = objeto.F("E_MAIL").y() ? "" : objeto.F("E_MAIL").v();
                            domicilio = objeto.F("DOMICILIO").y() ? 0 : objeto.F("DOMICILIO").h();
                            moneda = objeto.F("MONEDA").y() ? null : objeto.F("MONEDA").v();
                            tarifa = objeto.F("TARIFA").y() ? 0 : objeto.F("TARIFA").h();
                            ruta = objeto.F("RUTA").y() ? null : objeto.F("RUTA").v();
                            formaPago = objeto.F("FORMAPAGO").y() ? 1 : objeto.F("FORMAPAGO").h();
                            tipoIva = objeto.F("TIPOIVA").y() ? null : objeto.F("TIPOIVA").v();
                            descuento = objeto.F("DESCUENTO1").y() ? 0 : objeto.F("DESCUENTO1").g();
                            descuento2 = objeto.F("DESCUENTO2").y() ? 0 : objeto.F("DESCUENTO2").g();
                            dtoLinea = objeto.F("DTO_LINEA").y() ? 0 : objeto.F("DTO_LINEA").g();
                            numberElement = objeto.F("FECHA_ULT_VISITA");
                            fechaUltVisita = numberElement == null || objeto.F("FECHA_ULT_VISITA").y() ? null : 
                                objeto.F("FECHA_ULT_VISITA").v();
                            numberElement = objeto.F("FECHA_ULT_VISITA_2");
                            fechaUltVisita2 = numberElement == null || objeto.F("FECHA_ULT_VISITA_2").y() ?
                                    null : objeto.F("FECHA_ULT_VISITA_2").v();
                            numberElement = objeto.F("DIAS_INTERVALO");
                            diasIntervalo = numberElement == null || objeto.F("DIAS_INTERVALO").y() ? 
                                    0 : objeto.F("DIAS_INTERVALO").h();
                            numberElement = objeto.F("DIAS_INTERVALO_2");
                            diasIntervalo2 = numberElement == null || objeto.F("DIAS_INTERVALO_2").y() ?
                                    0 : objeto.F("DIAS_INTERVALO_2").h();
                            numberElement = objeto.F("DIA_VISITA");
                            diaVisita = numberElement == null || objeto.F("DIA_VISITA").y() ? 0 : 
                                objeto.F("DIA_VISITA").h();
                            numberElement = objeto.F("DIA_VISITA_2");
                            diaVisita2 = numberElement == null || objeto.F("DIA_VISITA_2").y() ? 0 :
                                    objeto.F("DIA_VISITA_2").h();
                            numberElement = objeto.F("ORDEN_VISITA");
                            ordenVisita = numberElement == null || objeto.F("ORDEN_VISITA").y() ? 0 : 
                                objeto.F("ORDEN_VISITA").h();
                            numberElement = objeto.F("ORDEN_VISITA_2");
                            ordenVisita2 = numberElement == null || objeto.F("ORDEN_VISITA_2").y() ? 0 :
                                    objeto.F("ORDEN_VISITA_2").h();
                            credito = objeto.F("CREDITO").y() ? 0 : objeto.F("CREDITO").e();
                            disponible = objeto.F("DISPONIBLE").y() ? 0 : objeto.F("DISPONIBLE").e();
                            latitud = objeto.F("LATITUD").y() ? 0 : objeto.F("LATITUD").e();
                            longitud = objeto.F("LONGITUD").y() ? 0 : objeto.F("LONGITUD").e();
                            // El AUTONUM del último cliente leído es el INICIAL de la siguiente petición
                            inicial = objeto.F("AUTONUM").y()?0:objeto.F("AUTONUM").h();
                            representante = objeto.F("REPRESENTANTE").y() ? 0 : objeto.F("REPRESENTANTE").h();
                            representante2 = objeto.F("REPRESENTANTE2").y() ? 0 : objeto.F("REPRESENTANTE2").h();
                            // Defaults to 2 when the field is absent. Unlike the neighbouring
                            // fields, it has no y() check.
                            valorarPrecios = objeto.F("VALORAR_PRECIOS") == null ? 2 : 
                                objeto.F("VALORAR_PRECIOS").h();
                            tipoFormatoDocDetLin = objeto.F("FORMATO_DOC_DETLIN") == null ? 0 :
                                    objeto.F("FORMATO_DOC_DETLIN").h();
                            tipoDocCli = objeto.F("TIPO_DOCUMENTO") == null || objeto.F("TIPO_DOCUMENTO").y()
                                ? '*' : objeto.F("TIPO_DOCUMENTO").v().charAt(0);
                            cliNombreBanco = objeto.F("BANCO_NOMBRE").y() ? null : 
                                objeto.F("BANCO_NOMBRE").v();
                            cliCuentaBanco = objeto.F("BANCO_IBAN").y() ? null : 
                                objeto.F("BANCO_IBAN").v();
                            cliSwiftBanco = objeto.F("BANCO_SWIFT").y() ? null : 
                                objeto.F("BANCO_SWIFT").v();
                            numberElement = objeto.F("DRIVE_FOLDER_ID");
                            driveFolderId = numberElement == null || objeto.F("DRIVE_FOLDER_ID").y() ? null : 
                                    objeto.F("DRIVE_FOLDER_ID").v();
                            
                            // With no VAT type, the first entry from listAll2 is used. An empty
                            // list throws, and the page fails and is retried.
                            if (tipoIva == null) {
                                List<Exemption> exentos = this.database.listAll2();
                                tipoIva = exentos.get(0).getCode();
                            }
                            
                            // contador counts only committed clients. TOTALREGISTROS is therefore
                            // read from each client until the first commit, and it has no guard
                            // against absence.
                            if (contador == 0) {
                                totalRegs = objeto.F("TOTALREGISTROS").h();
                            }

                            // Clients marked T, t, S or s are skipped without touching the
                            // database. They count as success but not as progress, although their
                            // AUTONUM still moves the local cursor.
                            boolean isDesfasado = desfasado == 'T' || desfasado == 't' ||
                                    desfasado == 'S' || desfasado == 's';
                            Calendar documentDate = DateUtils.parseDateTime(fechaUltVisita, false);
                            Calendar documentDate2 = DateUtils.parseDateTime(fechaUltVisita2, false);
                            Calendar now = Calendar.getInstance();
                            // A missing or unparsable date is stored as 0 milliseconds.
                            long dateValue = documentDate != null ? documentDate.getTimeInMillis() : 0;
                            long dateValue2 = documentDate2 != null ? documentDate2.getTimeInMillis() : 0;
                            long nowMillisec = now.getTimeInMillis();
                            if (!isDesfasado) {
                                LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Cliente " + inicial + ".");
                                
                                try {
                                    // Each client is written in its own transaction. Its
                                    // dependencies are restored first, in order: rep, route,
                                    // currency, payment form, VAT, country. Each one runs only if
                                    // the previous step returned 1 and the item is not already
                                    // stored locally.
                                    this.database.beginTransaction();
                                    
                                    // Sincronización del representante del cliente
                                    if(representante == 0 || this.database.existsInQueue(representante))
                                        returnValue = 1;
                                    else
                                        returnValue = this.customerSync.restoreSalesRep(representante, context, database);
                                    
                                    // Sincronización de la ruta del cliente
                                    if(returnValue == 1 && ruta != null &&
                                            !this.database.existsSession(ruta))
                                        returnValue = this.customerSync.restoreRoute(ruta, context, database);

                                    // Sincronización de la moneda del cliente
                                    if(returnValue == 1 && moneda != null &&
                                            !this.database.existsByName(moneda))
                                        returnValue = this.customerSync.restoreCurrency(moneda, context, database);
                                    
                                    // Sincronización de la forma de pago del cliente
                                    if(returnValue == 1 && formaPago != 0 &&
                                            !this.database.hasJob(formaPago))
                                        returnValue = this.customerSync.restoreFormasPago(formaPago, context, database);
                                    
                                    // Sincronización del tipo de IVA
                                    if(returnValue == 1 && tipoIva != null &&
                                            !this.database.hasLabel(tipoIva))
                                        returnValue = this.customerSync.restoreVat(tipoIva, context, database);

                                    // Sincronización del país
                                    if (session.getQlinkVersionCode() < 72 && returnValue == 1 
                                            && codigoPais != null && !this.database.existsLabel(codigoPais)) {
                                        // The country is restored separately only for server
                                        // versions below 72.
                                        returnValue = this.customerSync.restoreCountry(codigoPais, context, database);
                                    }

                                    if (returnValue == 1) {
                                        // Updates the local row for this AUTONUM if it exists,
                                        // otherwise inserts one. registro is the local id passed
                                        // to the child restores below.
                                        if (this.database.isPresent(inicial)) {
                                            registro = this.database.getAccountId(inicial);
                                            DocumentRecord documentHeaderClone = new DocumentRecord(registro, codigo,
                                                    false, bloqueado, bloqueoTexto, nombre, marca, nif, direccion,
                                                    anexoDireccion, codigoPais, codigoPostal, codigoProvincia, poblacion,
                                                    provincia, pais, prefijo, telefono1, telefono2, fax, contacto, eMail,
                                                    representante, 0, domicilio, moneda, tarifa, ruta, formaPago,
                                                    tipoIva, descuento, descuento2, dtoLinea, dateValue, dateValue2,
                                                    diasIntervalo, diasIntervalo2, diaVisita, diaVisita2, ordenVisita,
                                                    ordenVisita2, credito, disponible, latitud, longitud, nowMillisec,
                                                    inicial, representante2, valorarPrecios, tipoFormatoDocDetLin,
                                                    tipoDocCli, cliNombreBanco, cliCuentaBanco, cliSwiftBanco,
                                                    driveFolderId);
                                            this.database.updateAccount(documentHeaderClone);
                                        } else {
                                            DocumentRecord documentHeaderClone = new DocumentRecord(0, codigo,
                                                    false, bloqueado, bloqueoTexto, nombre, marca, nif, direccion,
                                                    anexoDireccion, codigoPais, codigoPostal, codigoProvincia, poblacion,
                                                    provincia, pais, prefijo, telefono1, telefono2, fax, contacto, eMail,
                                                    representante, 0, domicilio, moneda, tarifa, ruta, formaPago,
                                                    tipoIva, descuento, descuento2, dtoLinea, dateValue, dateValue2,
                                                    diasIntervalo, diasIntervalo2, diaVisita, diaVisita2, ordenVisita,
                                                    ordenVisita2, credito, disponible, latitud, longitud, nowMillisec,
                                                    inicial, representante2, valorarPrecios, tipoFormatoDocDetLin,
                                                    tipoDocCli, cliNombreBanco, cliCuentaBanco, cliSwiftBanco,
                                                    driveFolderId);
                                            registro = this.database.insertAccount(documentHeaderClone);
                                        }
                                    }
                                    // Agota los reintentos de la petición
                                    trys = 3;
                                    
                                    // Sincronización de los domicilios del cliente
                                    if (returnValue == 1) {
                                        returnValue = this.customerSync.restoreDomicilios(registro, inicial, context, 
                                                database);
                                    }
                                    
                                    // Domicilio del cliente y sincronización de sus contactos
                                    if (returnValue == 1) {
                                    	// Runs only when the client has a nonzero DOMICILIO.
                                    	// countSessions and insertPair use the local id returned
                                    	// by the insert or update.
                                    	if (domicilio != 0) {
                                    	    int numero2 = this.database.countSessions(registro, domicilio);
                                    		this.database.insertPair(registro, numero2);
                                    	}
                                        returnValue = this.customerSync.restoreContactosCliente(registro, inicial, 
                                                context, database);
                                    }

                                    // Sincronización de las incidencias del cliente
                                    if (returnValue == 1) {
                                        returnValue = this.customerSync.restoreClientIncidents(registro, inicial,
                                                context, this.database);
                                    }

                                    if(returnValue == 1){
                                        this.database.markTransactionSuccessful();
                                        contador++;
                                        this.updateNotificationProgress(totalRegs, contador, 
                                                this.getString(R.string.dialog_restablecer_datos_clientes_mensaje), false);
                                        // Sent only after a commit, so skipped and rolled-back
                                        // clients never advance the progress count.
                                        this.sendProgressBroadcast(this.getString(R.string.dialog_restablecer_datos_titulo), this.notificationId, 
                                                14, this.getString(R.string.label_restablecer_clientes),
                                                totalRegs, contador);
                                        // Moves INICIAL in place, so a retry of the same page
                                        // resumes after the last committed client instead of
                                        // re-sending the original cursor.
                                        param.setValue(inicial);
                                        this.session.setFunctionErrorQuery(Integer.toString(inicial));
                                        this.session.resetPreferences();
                                    } else
                                        break;
                                } catch(Exception e){
                                    e.printStackTrace();
                                    returnValue = 0;
                                } finally {
                                    this.database.endTransaction();
                                }
                            } else {
                                returnValue = 1;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (trys == 3) {
                            LogReporter.logException(this.getApplicationContext(), e, 
                                    "restablecerClientes - codEmpresa: " + session.getErpCompanyCode());
                            LogReporter.recordCrashlyticsException(e);
                        }
                        returnValue = 0;
                    }
                } else
                    returnValue = -1;
                trys++;
            } while(returnValue != 1 && trys <= 3 && this.session.isImport());
            // A page that used up its attempts ends the whole restore, and its failure code is
            // returned.
            if (returnValue != 1 && trys > 3) {
                control = false;
            }
        } while(control && this.session.isImport());
        // Returns the last page's result. That is 1 after an empty final page, or after skipped
        // clients on a page stopped by the import flag.
        return returnValue;
    }

}
