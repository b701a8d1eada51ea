package es.brasalor.mobile.service.sync;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import e9.g_2;
import e9.m_2;

import es.brasalor.mobile.R;
import app.document.model.Assortment;
import app.document.model.AssortmentLine;
import app.document.model.PriceList;
import app.document.model.Season;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.database.DatabaseFacade;

import app.http.RequestParam;

import app.http.HttpConnection;

import app.connection.ServerConnector;
import app.log.LogReporter;
import app.prefs.AppSettings;
import app.jobs.ItemData;

/**
 * Downloads assortments with their lines, price lists, seasons and maintenance contract types, and
 * stores them. Each stage makes up to three attempts with a 3 s pause between them, records the
 * last stored code in the settings, and reports progress through a notification and a broadcast.
 */
public class ServRestablecerDatos extends IntentService {

    private DatabaseFacade baseDatos;
    private AppSettings sesion;

    /**
     * sendProgressBroadcast divides by this value as the stage total. The notification itself is
     * always posted under id 846.
     */
    private int idNotificacion = 33;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;

    private int errores = 0;
    private HttpConnection httpConnection;
    private boolean restablecerDesdeUltimoError;

    /**
     * Returns 1 on success, 0 when a response came but could not be read or stored, and -1 when
     * the last attempt got no response.
     */
    private int restablecerSurtidosLineas(String cod_surtido) {
        LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Surtido " + cod_surtido + "...");

        int status = 0;
        int intentos = 1;
        List<RequestParam> parametros = new ArrayList<>();
        String url = ServerConnector.buildOldServiceUrl(getApplicationContext(),
                getString(R.string.RUTA_QLINK_RESTABLECER_LINEAS_SURTIDO));
        String requestMethod;
        // Version 37 and later send the shared request parameters by POST. Older servers get only
        // the company code by GET. Every stage follows this rule.
        if (sesion.getQlinkVersionCode() >= 37) {
            parametros = ServerConnector.buildRequestParams(getApplicationContext());
            requestMethod = "POST";
        } else {
            parametros.add(new RequestParam("EMPRESA", sesion.getErpCompanyCode()));
            requestMethod = "GET";
        }
        parametros.add(new RequestParam("SURTIDO", cod_surtido));

        do {
            // Clears lines stored by an earlier attempt so a retry does not mix old and new rows
            // for this assortment.
            baseDatos.deleteBatchByName(cod_surtido);
            // Pauses before every request, the first one too
            if (intentos >= 0) {
                waitBeforeRetry();
            }

            // REST REQUEST
            m_2 resultObj = httpConnection.sendRequestWithParams(url, requestMethod,
                    parametros, 10_000, 30_000, getApplicationContext());
            // Reset on every attempt so a response that cannot be read reports 0, even after an
            // earlier -1.
            status = 0;
            if (resultObj != null) {
                try {
                    g_2 valores = resultObj.G("result").E(0).p().G("VALORES");

                    int tam = valores.size();
                    // Stops early when import is switched off. Lines saved so far stay, and the
                    // attempt still reports 1.
                    for (int i = 0; i < tam && sesion.isImport(); i++) {
                        m_2 linea = valores.E(i).p();
                        int linea_lin = linea.F("LINEA").h();
                        String descripcion = "";
                        if (!(linea.F("DESCRIPCION").y())) {
                            descripcion = linea.F("DESCRIPCION").v();
                        }
                        int cantidad = linea.F("CANTIDAD").h();

                        AssortmentLine line = new AssortmentLine(cod_surtido, linea_lin, descripcion, cantidad);
                        baseDatos.saveSetting(line);
                    }
                    status = 1;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Only a failure on the third attempt is reported, so errors that a retry
                    // recovers from are never logged.
                    if (intentos == 3) {
                        LogReporter.logException(this.getApplicationContext(), e,
                                "restablecerSurtidoLineas - codEmpresa: " + sesion.getErpCompanyCode() + ", codSurtido: " + cod_surtido);
                        LogReporter.recordCrashlyticsException(e);
                    }
                }
            } else {
                status = -1;
            }
            intentos++;
        } while (status != 1 && intentos <= 3 && sesion.isImport());
        return status;
    }

    private int restablecerSurtidos() {
        LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Surtidos...");

        int status = 0;
        int intentos = 1;
        List<RequestParam> parametros = new ArrayList<>();
        String url = ServerConnector.buildOldServiceUrl(getApplicationContext(),
                getString(R.string.RUTA_QLINK_RESTABLECER_SURTIDOS));
        String requestMethod;
        if (sesion.getQlinkVersionCode() >= 37) {
            parametros = ServerConnector.buildRequestParams(getApplicationContext());
            requestMethod = "POST";
        } else {
            parametros.add(new RequestParam("EMPRESA", sesion.getErpCompanyCode()));
            requestMethod = "GET";
        }

        do {
            updateNotificationProgress(0, 0, getString(R.string.dialog_restablecer_datos_surtidos_mensaje), true);
            sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), idNotificacion, 7,
                    getString(R.string.label_restablecer_surtidos), 0, 0);
            if (intentos > 1) {
                waitBeforeRetry();
            }

            // REST REQUEST
            m_2 resultObj = httpConnection.sendRequestWithParams(url, requestMethod,
                    parametros, 10_000, 30_000, getApplicationContext());
            if (resultObj != null) {
                try {
                    g_2 valores = resultObj.G("result").E(0).p().G("VALORES");

                    int tam = valores.size();
                    // Runs only when resuming after an error and the stage stored as failing is
                    // this one. The name must match exactly what was saved through saveLastCode.
                    if (restablecerDesdeUltimoError && sesion.getFunctionError().equals("Surtidos")) {
                        baseDatos.resetHistory();
                    }
                    // Set before the loop so an empty list counts as success. Each assortment
                    // below overwrites it with its own result.
                    status = 1;
                    for (int i = 0; i < tam && sesion.isImport(); i++) {
                        updateNotificationProgress(valores.size(), i, getString(R.string.dialog_restablecer_datos_surtidos_mensaje), false);
                        sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), idNotificacion, 7,
                                getString(R.string.label_restablecer_surtidos), valores.size(), i + 1);
                        m_2 surtido = valores.E(i).p();
                        String codSurt = surtido.F("CODIGO").v();
                        String descripcion = "";
                        if (!(surtido.F("DESCRIPCION").y())) {
                            descripcion = surtido.F("DESCRIPCION").v();
                        }
                        int serie = 0;
                        if (!(surtido.F("SERIE").y())) {
                            serie = surtido.F("SERIE").h();
                        }

                        Assortment assortment = new Assortment(codSurt, descripcion, serie);

                        try {
                            baseDatos.beginTransaction();
                            baseDatos.insertDetail(assortment);
                            // This runs inside the assortment's transaction. It pauses before
                            // every request, so each assortment costs at least 3 s, and 20
                            // assortments add at least 60 s.
                            status = restablecerSurtidosLineas(assortment.getCode());
                            // Breaking here skips markTransactionSuccessful, so the transaction
                            // ends without being marked successful. It also skips
                            // setFunctionErrorQuery below, so the recorded code stays at the
                            // previous assortment.
                            if (status != 1) {
                                // Leaves the loop so the whole download is retried
                                break;
                            }
                            baseDatos.markTransactionSuccessful();
                        } catch (Exception e) {
                            e.printStackTrace();
                            status = 0;
                        } finally {
                            baseDatos.endTransaction();
                        }

                        // Records the code of each assortment once its transaction has ended, so
                        // the stored code is the last one processed.
                        sesion.setFunctionErrorQuery(codSurt);
                        sesion.resetPreferences();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (intentos == 3) {
                        LogReporter.logException(this.getApplicationContext(), e,
                                "restablecerSurtidos - codEmpresa: " + sesion.getErpCompanyCode());
                        LogReporter.recordCrashlyticsException(e);
                    }
                    status = 0;
                }
            } else {
                status = -1;
            }
            intentos++;
        } while (status != 1 && intentos <= 3 && sesion.isImport());
        return status;
    }

    private int restablecerTarifas() {
        LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Tarifas...");

        int status = 0;
        int intentos = 1;
        List<RequestParam> parametros = new ArrayList<>();
        String url = ServerConnector.buildOldServiceUrl(
                getApplicationContext(), getString(R.string.RUTA_QLINK_RESTABLECER_TARIFAS));
        String requestMethod;
        if (sesion.getQlinkVersionCode() >= 37) {
            parametros = ServerConnector.buildRequestParams(getApplicationContext());
            requestMethod = "POST";
        } else {
            parametros.add(new RequestParam("EMPRESA", sesion.getErpCompanyCode()));
            requestMethod = "GET";
        }

        do {
            updateNotificationProgress(0, 0, getString(R.string.dialog_restablecer_datos_tarifas_mensaje), true);
            sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), idNotificacion, 12,
                    getString(R.string.label_restablecer_tarifas), 0, 0);
            if (intentos > 1) {
                waitBeforeRetry();
            }

            // REST REQUEST
            m_2 resultObj = httpConnection.sendRequestWithParams(
                    url, requestMethod, parametros, 10_000, 30_000, getApplicationContext());
            if (resultObj != null) {
                try {
                    g_2 valores = resultObj.G("result").E(0).p().G("VALORES");

                    int tam = valores.size();
                    if (restablecerDesdeUltimoError && sesion.getFunctionError().equals("Tarifas")) {
                        baseDatos.clearMap();
                    }
                    for (int i = 0; i < tam && sesion.isImport(); i++) {
                        updateNotificationProgress(valores.size(), i + 1, getString(R.string.dialog_restablecer_datos_tarifas_mensaje), false);
                        sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), idNotificacion, 12,
                                getString(R.string.label_restablecer_tarifas), valores.size(), i + 1);
                        m_2 tarifa = valores.E(i).p();
                        int codTar = tarifa.F("NUMERO").h();
                        String descripcion = null;
                        if ((tarifa.F("DESCRIPCION") != null) && (!(tarifa.F("DESCRIPCION").y()))) {
                            descripcion = tarifa.F("DESCRIPCION").v();
                        }
                        char tipo = 'N';
                        if ((tarifa.F("TIPO") != null) && (!(tarifa.F("TIPO").y()))) {
                            // Only the first character of TIPO is used, and an empty value throws
                            // and fails the whole attempt. A missing or null TIPO keeps 'N'.
                            tipo = tarifa.F("TIPO").v().charAt(0);
                        }
                        boolean aplicaPrecEscalon = false;
                        if ((tarifa.F("APLICAR_PRECIOS_ESCALON") != null) && (!(tarifa.F("APLICAR_PRECIOS_ESCALON").y()))) {
                            // Each flag is true only for the exact value 1. Any other number, null
                            // or a missing field gives false.
                            aplicaPrecEscalon = (tarifa.F("APLICAR_PRECIOS_ESCALON").h() == 1);
                        }
                        boolean aplicaDescuento = false;
                        if ((tarifa.F("APLICADTO") != null) && (!(tarifa.F("APLICADTO").y()))) {
                            aplicaDescuento = (tarifa.F("APLICADTO").h() == 1);
                        }
                        boolean aplicaOfertas = false;
                        if ((tarifa.F("APLICAR_OFERTAS") != null) && (!(tarifa.F("APLICAR_OFERTAS").y()))) {
                            aplicaOfertas = (tarifa.F("APLICAR_OFERTAS").h() == 1);
                        }
                        boolean traspaso = false;
                        if ((tarifa.F("TRASPASO") != null) && (!(tarifa.F("TRASPASO").y()))) {
                            traspaso = (tarifa.F("TRASPASO").h() == 1);
                        }

                        PriceList tempPriceList = new PriceList(codTar, descripcion, tipo, aplicaPrecEscalon, aplicaDescuento, aplicaOfertas, traspaso);
                        baseDatos.insertHeaderItem(tempPriceList);

                        sesion.setFunctionErrorQuery(String.valueOf(codTar));
                        sesion.resetPreferences();
                    }
                    status = 1;
                } catch (Exception e) {
                    e.printStackTrace();
                    if (intentos == 3) {
                        LogReporter.logException(this.getApplicationContext(), e,
                                "restablecerTarifas - codEmpresa: " + sesion.getErpCompanyCode());
                        LogReporter.recordCrashlyticsException(e);
                    }
                    status = 0;
                }
            } else {
                status = -1;
            }
            intentos++;
        } while (status != 1 && intentos <= 3 && sesion.isImport());
        return status;
    }

    private int restablecerTemporadas() {
        LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Temporadas...");

        int status = 0;
        int intentos = 1;
        List<RequestParam> parametros = new ArrayList<>();
        String url = ServerConnector.buildOldServiceUrl(
                getApplicationContext(), getString(R.string.RUTA_QLINK_RESTABLECER_TEMPORADAS));
        String requestMethod;
        if (sesion.getQlinkVersionCode() >= 37) {
            parametros = ServerConnector.buildRequestParams(getApplicationContext());
            requestMethod = "POST";
        } else {
            parametros.add(new RequestParam("EMPRESA", sesion.getErpCompanyCode()));
            requestMethod = "GET";
        }

        do {
            updateNotificationProgress(0, 0, getString(R.string.dialog_restablecer_datos_temporadas_mensaje), true);
            sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), idNotificacion, 5,
                    getString(R.string.label_restablecer_temporadas), 0, 0);
            if (intentos > 1) {
                waitBeforeRetry();
            }

            // REST REQUEST
            m_2 resultObj = httpConnection.sendRequestWithParams(
                    url, requestMethod, parametros, 10_000, 30_000, getApplicationContext());
            if (resultObj != null) {
                try {
                    g_2 valores = resultObj.G("result").E(0).p().G("VALORES");

                    int tam = valores.size();
                    if (restablecerDesdeUltimoError && sesion.getFunctionError().equals("Temporadas")) {
                        baseDatos.setLevelAll();
                    }
                    for (int i = 0; i < tam && sesion.isImport(); i++) {
                        updateNotificationProgress(valores.size(), i + 1, getString(R.string.dialog_restablecer_datos_temporadas_mensaje), false);
                        sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), idNotificacion, 5,
                                getString(R.string.label_restablecer_temporadas), valores.size(), i + 1);
                        m_2 temporada = valores.E(i).p();
                        String cod = temporada.F("CODIGO").v();
                        String descripcion = "";
                        if (!(temporada.F("DESCRIPCION").y())) {
                            descripcion = temporada.F("DESCRIPCION").v();
                        }
                        float descuento = 0f;
                        if (!(temporada.F("DESCUENTO").y())) {
                            descuento = temporada.F("DESCUENTO").g();
                        }
                        // Each season is stamped with the device clock at download time, not with
                        // a value from the server.
                        long fecha = Calendar.getInstance().getTimeInMillis();

                        Season tempSeason = new Season(cod, descripcion, descuento, fecha);

                        baseDatos.insertIdentityItem(tempSeason);

                        sesion.setFunctionErrorQuery(cod);
                        sesion.resetPreferences();
                    }
                    status = 1;
                } catch (Exception e) {
                    e.printStackTrace();
                    if (intentos == 3) {
                        LogReporter.logException(this.getApplicationContext(), e,
                                "restablecerTemporadas - codEmpresa: " + sesion.getErpCompanyCode());
                        LogReporter.recordCrashlyticsException(e);
                    }
                    status = 0;
                }
            } else {
                status = -1;
            }
            intentos++;
        } while (status != 1 && intentos <= 3 && sesion.isImport());
        return status;
    }

    private int restablecerTiposContratoMant() {
        // Below version 47 no request is made, and the stage is reported as successful.
        if (sesion.getQlinkVersionCode() < 47) {
            return 1;
        }
        LogReporter.logInfo("ServRestablecerDatos", "Restableciendo Tipos contrato mantenimiento...");

        int status = 0;
        int intentos = 1;
        List<RequestParam> parametros = new ArrayList<>();
        String url = ServerConnector.buildOldServiceUrl(getApplicationContext(),
                getString(R.string.RUTA_QLINK_RESTABLECER_TIPO_CONTRATO_MANT));
        String requestMethod;
        if (sesion.getQlinkVersionCode() >= 37) {
            parametros = ServerConnector.buildRequestParams(getApplicationContext());
            requestMethod = "POST";
        } else {
            parametros.add(new RequestParam("EMPRESA", sesion.getErpCompanyCode()));
            requestMethod = "GET";
        }

        do {
            updateNotificationProgress(0, 0, getString(R.string.dialog_restablecer_datos_tipos_contrato_mant), true);
            sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), idNotificacion, 30,
                    getString(R.string.label_restablecer_tipos_contrato_mant), 0, 0);
            if (intentos > 1) {
                waitBeforeRetry();
            }

            // REST REQUEST
            m_2 resultObj = httpConnection.sendRequestWithParams(url, requestMethod,
                    parametros, 10_000, 30_000, getApplicationContext());
            if (resultObj != null) {
                try {
                    g_2 valores = resultObj.G("result").E(0).p().G("VALORES");

                    int tam = valores.size();
                    if (restablecerDesdeUltimoError && sesion.getFunctionError().equals("Tipos Contrato Mant")) {
                        baseDatos.clearSelection();
                    }
                    for (int i = 0; i < tam && sesion.isImport(); i++) {
                        updateNotificationProgress(valores.size(), i + 1,
                                getString(R.string.dialog_restablecer_datos_tipos_contrato_mant), false);
                        sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), idNotificacion, 30,
                                getString(R.string.label_restablecer_tipos_contrato_mant), valores.size(), i + 1);
                        m_2 tipoContrato = valores.E(i).p();
                        String cod = tipoContrato.F("CODIGO").v();
                        String nombre = null;
                        if ((tipoContrato.F("NOMBRE") != null) && (!(tipoContrato.F("NOMBRE").y()))) {
                            nombre = tipoContrato.F("NOMBRE").v();
                        }
                        int duracion = 0;
                        if ((tipoContrato.F("DURACION") != null) && (!(tipoContrato.F("DURACION").y()))) {
                            duracion = tipoContrato.F("DURACION").h();
                        }
                        int alarma = 0;
                        if ((tipoContrato.F("SECCION") != null) && (!(tipoContrato.F("SECCION").y()))) {
                            alarma = tipoContrato.F("SECCION").h();
                        }
                        String observaciones = null;
                        if ((tipoContrato.F("OBSERVACIONES") != null) && (!(tipoContrato.F("OBSERVACIONES").y()))) {
                            observaciones = tipoContrato.F("OBSERVACIONES").v();
                        }
                        float dtoHoras = 0;
                        if ((tipoContrato.F("DTO_HORAS") != null) && (!(tipoContrato.F("DTO_HORAS").y()))) {
                            dtoHoras = tipoContrato.F("DTO_HORAS").g();
                        }

                        // A nonzero SECCION value is kept only when an alarm with that value is
                        // already stored; otherwise the contract type is skipped. Its code is
                        // still recorded below either way.
                        if (alarma == 0 || baseDatos.existsAlarm(alarma)) {
                            ItemData tipoContratoObj = new ItemData(cod, nombre, duracion, alarma, observaciones, dtoHoras);

                            baseDatos.updateRoute(tipoContratoObj);
                        }

                        sesion.setFunctionErrorQuery(String.valueOf(cod));
                        sesion.resetPreferences();
                    }
                    status = 1;
                } catch (Exception e) {
                    e.printStackTrace();
                    if (intentos == 3) {
                        LogReporter.logException(this.getApplicationContext(), e,
                                "restablecerTipoContratoMant - codigo: " + sesion.getErpCompanyCode());
                        LogReporter.recordCrashlyticsException(e);
                    }
                    status = 0;
                }
            } else {
                status = -1;
            }
            intentos++;
        } while (status != 1 && intentos <= 3 && sesion.isImport());
        return status;
    }

    /**
     * A null code clears both the failing stage and the last stored code. Any other value replaces
     * only the stage name.
     */
    private void saveLastCode(String cod) {
        sesion.setFunctionError(cod);
        if (cod == null) {
            sesion.setFunctionErrorQuery(null);
        }

        sesion.resetPreferences();
    }

    public static void startRestore(Context context, boolean cargar_desde_error) {
        Intent intent = new Intent(context, ServRestablecerDatos.class);
        intent.setAction("es.brasalor.mobile.service.action.restablecer");
        intent.putExtra("restablecer_datos_cargar_desde_error", cargar_desde_error);
        context.startService(intent);
    }

    private void updateNotificationProgress(int max, int step, String message, boolean indeterminate) {
        if (max > 0) {
            int progress = step * 100 / max;
            // errores holds the last percentage shown, shared by every stage. The notification is
            // rebuilt only when the whole-number percentage changes. For example, with max 250,
            // steps 0 to 2 show 0% and step 3 shows 1%.
            if (progress != errores) {
                builder.setProgress(100, progress, indeterminate);
                errores = progress;
                builder.setContentText(message + " - " + progress + "%");
                notificationManager.notify(846, builder.build());
            }
        } else {
            // Without a total, only the message is shown, and it is posted on every call.
            builder.setContentText(message);
            notificationManager.notify(846, builder.build());
        }
    }

    private void sendProgressBroadcast(String globalLabel, int etapas, int etapaActual, String procesoLabel,
                                       int procesoMax, int procesoStep) {
        Bundle bundle = new Bundle();
        Intent intent = new Intent();
        intent.setAction("es.brasalor.mobile.service.restablecer.estado");
        bundle.putString("progreso_global_label", globalLabel);
        int progresoEtapa = 0;
        if (procesoMax > 0) {
            progresoEtapa = procesoStep * 100 / procesoMax;
        }
        bundle.putInt("progreso_global_porcentaje",
                ((etapaActual - 1) * 100 + progresoEtapa) * 100 / (idNotificacion * 100));
        bundle.putString("progreso_proceso_label", procesoLabel);
        bundle.putInt("progreso_proceso_porcentaje", progresoEtapa);

        intent.putExtra("tratar_datos_progreso", bundle);
        h1.a_2.b(this).d(intent);
    }

    private void waitBeforeRetry() {
        // Blocks the calling thread for 3 s. SystemClock.sleep does not end early when the thread
        // is interrupted.
        SystemClock.sleep(3_000);
    }
}
