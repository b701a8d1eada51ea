package es.brasalor.mobile.service.sync;

import android.content.Context;
import android.os.Bundle;

import json.JsonArray;
import json.JsonObject;

import es.brasalor.mobile.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.database.DatabaseFacade;

import app.http.RequestParam;
import app.http.HttpConnection;

import app.render.SymbolBox;
import app.render.BoundedGlyph;

import app.util.DateUtils;
import app.log.LogReporter;
import app.prefs.AppSettings;
import app.connection.ServerConnector;
import app.jobs.OrderLine;
import app.printer2.PrintJob;
import app.printer2.BluetoothPrintTask;

/**
 *
 * Funciones de Sincronización con el Servidor
 */

public class RestoreFunctions {



    private boolean cancelado = false;
    private static RestoreFunctions instance;
    private static HttpConnection httpClient;

    /**
     * Downloads one report type by reportId and stores its header and details. The returned Bundle
     * holds "resultado": NECESARIA (1), VACIA (10) or FALLO (-1), as set by the last attempt.
     */
    protected Bundle loadReportTypes(char reportType, int reportId,
                                     Context context, DatabaseFacade db) {

        LogReporter.logInfo(
                "FuncionesRestablecer",
                "Cargar tipo informe para " + reportType + " - id: " + reportId);

        // Parametros de retorno de la funcion
        Bundle result = new Bundle();
        final int NECESARIA = 1; // resultado correcto
        final int VACIA = 10; // error al procesar la respuesta
        final int FALLO = -1; // resultado incorrecto por error

        int resultado = FALLO;

        AppSettings appSettings =
                AppSettings.getInstance(context);


        String nombreServicioWeb = context
                .getString(R.string.RUTA_QLINK_SINC_TIPOS_INFORME);
        String urlDestino = ServerConnector.buildOldServiceUrl(context,
                nombreServicioWeb);
        // The parameter list is built once before the loop and sent unchanged on every retry.
        List<RequestParam> parametros = new ArrayList<RequestParam>();

        String metodo = "GET";

        // From server version 37 the common parameters from buildRequestParams are sent by POST.
        // Older servers get a GET with only the company code. ID is appended in both cases.
        if (appSettings.getQlinkVersionCode() >= 37) {
            parametros = ServerConnector
                    .buildRequestParams(context);
            metodo = "POST";
        } else {
            parametros.add(new RequestParam("EMPRESA", appSettings.getErpCompanyCode()));
        }


        parametros.add(new RequestParam("ID", reportId));

        int repeticiones = 0;

        // This allows up to three attempts in total, and pause() runs only before the second and
        // third. This loop does not check isImport(), so clearing it does not stop a retry after a
        // failure.
        do {
            // Esperar antes de repetir el proceso
            // si el intento anterior ha fallado...
            if (repeticiones > 0) {
                pause();
            }
            repeticiones++;

            // Realizar la conexion al servidor.
            JsonObject response =
                    httpClient.sendRequestWithParams(
                            urlDestino,
                            metodo,
                            parametros,
                            10000,
                            30000,
                            context);

            // A null response means no answer was obtained. It sets FALLO and leads to another
            // attempt while attempts remain.
            if (response != null) {
                try {
                    JsonArray resultados = ServerConnector.getResultRows(response);
                    // Only the first result row is used. An empty list still ends the attempt as
                    // NECESARIA without touching stored data.
                    if (resultados.size() > 0) {
                        JsonObject informe = resultados.get(0).getAsJsonObject();

                        // These fields are read without the presence checks used elsewhere, so a
                        // missing key throws here and the catch turns it into VACIA. Only
                        // DESCRIPCION accepts a JSON null.
                        int idInforme = informe.get("ID")
                                .getInt();

                        // charAt(0) on an empty TIPO throws StringIndexOutOfBoundsException, which
                        // fails the whole attempt, not just this report.
                        char tipoInforme = informe.get("TIPO").getString()
                                .charAt(0);

                        String sDescripcionInforme = informe.get("DESCRIPCION")
                                .isJsonNull() ? null : informe.get("DESCRIPCION").getString();
                        int pagWidth = informe.get("PAGINA_ANCHO").getInt();
                        int pagHeight = informe.get("PAGINA_ALTO")
                                .getInt();
                        int marginX = informe.get("PAGINA_MARGEN_X").getInt();
                        int marginY = informe.get("PAGINA_MARGEN_Y")
                                .getInt();
                        int numDetails = informe.get("DETALLES_CANTIDAD").getInt();
                        int numCabeceras = informe.get("CABECERA_CANTIDAD")
                                .getInt();
                        JsonArray detalles = informe.getAsJsonArray("DETALLES");

                        // Si el informe ya existe, se borra antes
                        // de guardarlo de nuevo...
                        SymbolBox oReport =
                                new SymbolBox(
                                        idInforme,
                                        tipoInforme,
                                        sDescripcionInforme,
                                        pagWidth,
                                        pagHeight,
                                        marginX,
                                        marginY,
                                        numDetails,
                                        numCabeceras);

                        // The old copy is deleted only when isClosed(reportId) is true, and the
                        // save below runs only when isClosed(reportId) is false afterwards. If the
                        // delete throws and isClosed stays true, neither the header nor any detail
                        // is written, yet the attempt still ends as NECESARIA. Both checks use the
                        // requested reportId, while the stored SymbolBox carries the idInforme
                        // read from the response.
                        if (db.isClosed(
                                reportId)) {
                            try {
                                db.deleteByGroup(
                                        reportId);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        if (!db
                                .isClosed(
                                        reportId)
                        ) {
                            // Guardar los datos del informe...
                            db
                                    .updateSchedule(
                                            oReport);

                            // isImport() is checked before each detail. When it turns false, the
                            // remaining details are skipped and the attempt still counts as
                            // NECESARIA, so the report is kept with only part of its details.
                            for (int j = 0; j < detalles.size()
                                    && appSettings.isImport(); j++) {
                                JsonObject fila = detalles
                                        .get(
                                                j)
                                        .getAsJsonObject();

                                int idRegistro = fila.get(
                                        "REGISTRO")
                                        .getInt();

                                // An empty GRUPO throws on charAt(0). Like any other error in a
                                // detail, this aborts the attempt after the header may already
                                // have been saved.
                                char grupo = fila
                                        .get(
                                                "GRUPO")
                                        .getString()
                                        .charAt(
                                                0);

                                int orden = fila
                                        .get("ORDEN")
                                        .getInt();

                                String tipo = fila.get(
                                        "DATO_TIPO")
                                        .getString();

                                String nombre = fila
                                        .get("DATO_NOMBRE")
                                        .getString();

                                int posY = fila
                                        .get("POSICION_Y")
                                        .getInt();

                                int posX = fila
                                        .get("POSICION_X")
                                        .getInt();

                                int longitud = fila
                                        .get("LONGITUD")
                                        .getInt();

                                String sFuente = fila
                                        .get("ESTILO_FUENTE")
                                        .getString();

                                int alinear = fila.get(
                                        "ALINEACION")
                                        .getInt();

                                int altura = fila
                                        .get("ALTURA")
                                        .getInt();

                                int padding = fila
                                        .get("PADDING")
                                        .getInt();

                                int tamanoFuente = fila
                                        .get("TAMANYO_FUENTE")
                                        .getInt();

                                int navegable = fila
                                        .get("VALORADO")
                                        .getInt();

                                int departamento = fila.get(
                                        "DEPARTAMENTO")
                                        .getInt();

                                BoundedGlyph dato = new BoundedGlyph(
                                        idInforme,
                                        idRegistro,
                                        grupo,
                                        orden,
                                        tipo,
                                        nombre,
                                        posY,
                                        posX,
                                        longitud,
                                        sFuente,
                                        alinear,
                                        altura,
                                        padding,
                                        tamanoFuente,
                                        navegable,
                                        departamento);

                                // Guardar el detalle...
                                db.updateItem(
                                        dato);

                            }
                        }


                    }

                    // Indica que se ha terminado correctamente de actualizar
                    // el tipo de informe.
                    resultado = NECESARIA;
                } catch (Exception originalException) {
                    originalException.printStackTrace();
                    // VACIA (10) marks a response that arrived but could not be processed, kept
                    // apart from FALLO (-1) for no response at all. The caller gets the value set
                    // by the last attempt.
                    resultado = VACIA;

                    // Registrar la excepción en el último intento...
                    if (repeticiones == 3) {
                        // Only a processing failure on the third attempt is reported. Earlier
                        // failures that a retry recovers from leave only the printed trace, and a
                        // missing response is never reported here.
                        LogReporter.logException(context,
                                originalException,
                                "importarTipoInforme - id: "
                                        + reportId);
                        LogReporter.recordCrashlyticsException(originalException);
                    }
                }

            } else {

                resultado = FALLO;
            }

        } while ((resultado != NECESARIA)
                && (repeticiones < 3));

        // Indicar el resultado de la operación:
        result.putInt("resultado", resultado);
        return result;
    }

    /**
     * Restores the cost centers of one client. currentClient is sent to the server, while
     * idCliente keys the local rows. The method returns 1 on success or for servers below version
     * 47, 0 when the last response could not be processed, and -1 when none came.
     */
    protected int restoreClientOrders(
            int idCliente, int currentClient, Context context,
            DatabaseFacade db) {

        int resultado = 0;
        final int NECESARIA = 1; // resultado correcto
        final int FALLO = -1; // resultado incorrecto por error

        AppSettings appSettings = AppSettings
                .getInstance(context);

        // Servers below version 47 are skipped without a request, and the method reports 1, the
        // same value as NECESARIA.
        if (appSettings.getQlinkVersionCode() < 47) {
            resultado = 1;
        } else {


            LogReporter
                    .logInfo("FuncionesRestablecer",
                            "Restableciendo Cliente " + currentClient
                                    + ". CentrosCoste...");

            String nombreServicioWeb = context
                    .getString(R.string.RUTA_QLINK_RESTABLECER_CENTROS_COSTE_CLIENTE);
            String urlDestino = ServerConnector.buildOldServiceUrl(
                    context,
                    nombreServicioWeb);

            List<RequestParam> parametros = new ArrayList<RequestParam>();

            String metodo = "GET";
            // From version 37 the common parameters are sent by POST. Older servers get a GET with
            // company and user codes. CLIENTE is appended in both cases.
            if (appSettings.getQlinkVersionCode() >= 37) {
                parametros = ServerConnector.buildRequestParams(
                        context);
                metodo = "POST";
            } else {
                parametros.add(new RequestParam("EMPRESA", appSettings.getErpCompanyCode()));
                parametros.add(new RequestParam("USUARIO", appSettings.getUserCode()));
            }
            parametros.add(new RequestParam("CLIENTE", currentClient));


            int repeticiones = 0;

            // Retries stop after three attempts, on NECESARIA, or as soon as isImport() is false.
            // In the last case the method returns whatever the failed attempt set.
            do {
                // Esperar antes de repetir el proceso
                // si el intento anterior ha fallado...
                if (repeticiones > 0) {
                    pause();
                }


                repeticiones++;

                // Realizar la conexion al servidor.
                JsonObject response =
                        httpClient.sendRequestWithParams(
                                urlDestino,
                                metodo,
                                parametros,
                                10000,
                                30000,
                                context);

                boolean bOk = false;


                if (response != null) {
                    bOk = true;

                }

                if (bOk) {
                    try {
                        JsonArray mCentrosCoste
                                = ServerConnector.getResultRows(response);

                        // Borrar primero todos...
                        db.deleteById2(
                                idCliente);

                        // The client's rows are removed by deleteById2 before this loop, so an
                        // empty result list leaves the client with none. An exception outside the
                        // per-row try aborts the attempt after the delete, and the next attempt
                        // deletes and inserts again from the start.
                        for (int i = 0; i < mCentrosCoste.size()
                                && appSettings.isImport(); i++) {

                            JsonObject fila = mCentrosCoste.get(i)
                                    .getAsJsonObject();

                            int autonum = 0;
                            // Each optional field keeps its default, 0 or null, when the key is
                            // missing or holds JSON null.
                            if ((fila.get("AUTONUM") != null) && (!fila.get("AUTONUM").isJsonNull())) {
                                autonum = fila.get("AUTONUM").getInt();
                            }

                            String referencia = null;
                            if (fila.get("REFERENCIA") != null) {
                                referencia = fila.get("REFERENCIA").getString();
                            }

                            String codBarras = null;
                            if ((fila.get("COD_BARRAS") != null) && (!fila.get("COD_BARRAS").isJsonNull())) {
                                codBarras = fila.get("COD_BARRAS").getString();
                            }

                            String descripcion = null;
                            if ((fila.get("DESCRIPCION") != null) && (!fila.get("DESCRIPCION").isJsonNull())) {
                                descripcion = fila.get("DESCRIPCION").getString();
                            }

                            String detalle = null;
                            if ((fila.get("DETALLE") != null) && (!fila.get("DETALLE").isJsonNull())) {
                                detalle = fila.get("DETALLE").getString();
                            }

                            int articulo = 0;
                            if ((fila.get("ARTICULO") != null) && (!fila.get("ARTICULO").isJsonNull())) {
                                articulo = fila.get("ARTICULO").getInt();
                            }

                            String fechaInstalacion = null;
                            if ((fila.get("FECHA_INSTALACION") != null) && (!fila.get("FECHA_INSTALACION").isJsonNull())) {
                                fechaInstalacion = fila.get("FECHA_INSTALACION").getString();
                            }

                            String fechaGarantia = null;
                            if ((fila.get("FECHA_GARANTIA") != null) && (!fila.get("FECHA_GARANTIA").isJsonNull())) {
                                fechaGarantia = fila.get("FECHA_GARANTIA").getString();
                            }

                            String fechaProximaRevision = null;
                            if ((fila.get("FECHA_PROXIMA_REVISION") != null) && (!fila.get("FECHA_PROXIMA_REVISION").isJsonNull())) {
                                fechaProximaRevision = fila.get("FECHA_PROXIMA_REVISION").getString();
                            }

                            String fechaUltimaRevision = null;
                            if ((fila.get("FECHA_ULTIMA_REVISION") != null) && (!fila.get("FECHA_ULTIMA_REVISION").isJsonNull())) {
                                fechaUltimaRevision = fila.get("FECHA_ULTIMA_REVISION").getString();
                            }

                            int intervaloRevisiones = 0;
                            if ((fila.get("INTERVALO_REVISIONES") != null) && (!fila.get("INTERVALO_REVISIONES").isJsonNull())) {
                                intervaloRevisiones = fila.get("INTERVALO_REVISIONES").getInt();
                            }

                            String representanteNombre = null;
                            if ((fila.get("REPRESENTANTE_NOMBRE") != null) && (!fila.get("REPRESENTANTE_NOMBRE").isJsonNull())) {
                                representanteNombre = fila.get("REPRESENTANTE_NOMBRE").getString();
                            }

                            String empleadoNombre = null;
                            if ((fila.get("EMPLEADO_NOMBRE") != null) && (!fila.get("EMPLEADO_NOMBRE").isJsonNull())) {
                                empleadoNombre = fila.get("EMPLEADO_NOMBRE").getString();
                            }

                            String marca = null;
                            if ((fila.get("MARCA") != null) && (!fila.get("MARCA").isJsonNull())) {
                                marca = fila.get("MARCA").getString();
                            }

                            String modelo = null;
                            if ((fila.get("MODELO") != null) && (!fila.get("MODELO").isJsonNull())) {
                                modelo = fila.get("MODELO").getString();
                            }

                            String ubicacion = null;
                            if ((fila.get("UBICACION") != null) && (!fila.get("UBICACION").isJsonNull())) {
                                ubicacion = fila.get("UBICACION").getString();
                            }


                            // centroCoste is not read from the row. It is derived locally from
                            // articulo, which stays 0 when ARTICULO is missing or JSON null.
                            int centroCoste = db.countCategoriesOf(
                                    articulo);


                            // A missing date becomes 0 millis instead of being parsed.
                            long fInstalacion = fechaInstalacion != null ? DateUtils.parseDateTimeMillis(fechaInstalacion, false) : 0;
                            long fGarantia = fechaGarantia != null ? DateUtils.parseDateTimeMillis(fechaGarantia, false) : 0;
                            long fProximaRevision = fechaProximaRevision != null ? DateUtils.parseDateTimeMillis(fechaProximaRevision, false) : 0;
                            long fUltimaRevision = fechaUltimaRevision != null ? DateUtils.parseDateTimeMillis(fechaUltimaRevision, false) : 0;


                            OrderLine oCentro = new OrderLine(autonum, referencia, idCliente, codBarras,
                                    descripcion, detalle, centroCoste, fInstalacion, fGarantia,
                                    fProximaRevision, fUltimaRevision, intervaloRevisiones, representanteNombre, empleadoNombre,
                                    marca, modelo, ubicacion);

                            // A failed save is only printed. That row is skipped, the remaining
                            // rows continue, and the attempt still ends as NECESARIA.
                            try {
                                // isEnabled(autonum) picks the call: saveAlbum when it is false,
                                // insertItem when it is true. Rows without AUTONUM are checked
                                // with 0.
                                if (!db.isEnabled(
                                        autonum)) {

                                    db.saveAlbum(
                                            oCentro);
                                } else {
                                    db.insertItem(
                                            oCentro);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        resultado = NECESARIA;

                    } catch (Exception originalException) {
                        originalException.printStackTrace();
                        // A processing error yields 0, the same as the initial value, while a
                        // missing response yields FALLO (-1), so the caller can tell the two
                        // apart.
                        resultado = 0; // error al procesar la respuesta

                        // Registrar la excepción en el último intento...
                        if (repeticiones == 3) {
                            LogReporter.logException(context,
                                    originalException,
                                    "restablecerCentrosCoste - codEmpresa: "
                                            + appSettings
                                            .getErpCompanyCode() + " - clienteQLink: "
                                            + currentClient);
                            LogReporter.recordCrashlyticsException(
                                    originalException);
                        }

                    }


                } else {

                    resultado = FALLO;
                }

            } while ((resultado != NECESARIA) && (repeticiones < 3) && (appSettings.isImport()));
        }
        return resultado;

    }

    /**
     * Restores the pending collections of one client. currentClient is sent to the server and
     * idCliente keys the local rows. The method returns 1 on success, 0 when the last response
     * could not be processed, and -1 when no response came.
     */
    protected int restoreClientInvoices(
            int idCliente, int currentClient, Context context,
            DatabaseFacade db) {


        int resultado = 0;
        final int NECESARIA = 1; // resultado correcto
        final int FALLO = -1; // resultado incorrecto por error

        AppSettings appSettings = AppSettings
                .getInstance(context);


        LogReporter
                .logInfo("FuncionesRestablecer",
                        "Restableciendo Hist\u00f3rico. Cliente " + currentClient
                                + ". Cobros pendientes...");

        String nombreServicioWeb = context
                .getString(R.string.RUTA_QLINK_RESTABLECER_COBROS_PENDIENTES);
        String urlDestino = ServerConnector.buildOldServiceUrl(
                context,
                nombreServicioWeb);

        List<RequestParam> parametros = new ArrayList<RequestParam>();

        String metodo = "GET";

        // From version 37 the common parameters are sent by POST. Older servers get a GET with
        // company and user codes. CLIENTE is appended in both cases.
        if (appSettings.getQlinkVersionCode() >= 37) {
            parametros = ServerConnector.buildRequestParams(
                    context);
            metodo = "POST";
        } else {
            parametros.add(new RequestParam("EMPRESA", appSettings.getErpCompanyCode()));
            parametros.add(new RequestParam("USUARIO", appSettings.getUserCode()));
        }

        parametros.add(new RequestParam("CLIENTE", currentClient));

        int repeticiones = 0;

        do {
            // Esperar antes de repetir el proceso
            // si el intento anterior ha fallado...
            if (repeticiones > 0) {
                pause();
            }


            repeticiones++;

            // Realizar la conexion al servidor.
            JsonObject response =
                    httpClient.sendRequestWithParams(
                            urlDestino,
                            metodo,
                            parametros,
                            10000,
                            30000,
                            context);

            boolean bOk = false;


            if (response != null) {
                bOk = true;

            }

            if (bOk) {
                try {
                    JsonArray mCobros
                            = ServerConnector.getResultRows(response);


                    db.clearByCode(
                            idCliente);

                    // clearByCode runs before any row is stored, on every attempt, so an empty
                    // result list still clears the client's rows. A retry after a failure part-way
                    // through starts again from an empty set.
                    for (int i = 0; i < mCobros.size()
                            && appSettings.isImport(); i++) {

                        JsonObject fila = mCobros.get(i).getAsJsonObject();

                        int autonum = 0;
                        if ((fila.get("AUTONUM") != null) && (!fila.get("AUTONUM").isJsonNull())) {
                            autonum = fila.get("AUTONUM").getInt();
                        }

                        int ejercicio = 0;
                        if ((fila.get("EJERCICIO") != null) && (!fila.get("EJERCICIO").isJsonNull())) {
                            ejercicio = fila.get("EJERCICIO").getInt();
                        }

                        int idCanal = 0;
                        if ((fila.get("CANAL") != null) && (!fila.get("CANAL").isJsonNull())) {
                            idCanal = fila.get("CANAL").getInt();
                        }

                        // '*' is kept only when TIPO is missing or JSON null. An empty string
                        // still throws on charAt(0) and fails the whole attempt.
                        char tipo = '*';
                        if ((fila.get("TIPO") != null) && (!fila.get("TIPO").isJsonNull())) {
                            tipo = fila.get("TIPO").getString().charAt(0);
                        }

                        int numero = 0;
                        if ((fila.get("NUMERO") != null) && (!fila.get("NUMERO").isJsonNull())) {
                            numero = fila.get("NUMERO").getInt();
                        }

                        int representante = 0;
                        if ((fila.get("REPRESENTANTE") != null) && (!fila.get("REPRESENTANTE").isJsonNull())) {
                            representante = fila.get("REPRESENTANTE").getInt();
                        }

                        int factura = 0;
                        if ((fila.get("FACTURA") != null) && (!fila.get("FACTURA").isJsonNull())) {
                            factura = fila.get("FACTURA").getInt();
                        }

                        int efecto = 0;
                        if ((fila.get("EFECTO") != null) && (!fila.get("EFECTO").isJsonNull())) {
                            efecto = fila.get("EFECTO").getInt();
                        }

                        String referencia = null;
                        if ((fila.get("REFERENCIA") != null) && (!fila.get("REFERENCIA").isJsonNull())) {
                            referencia = fila.get("REFERENCIA").getString();
                        }

                        String fechaEmision = null;
                        if ((fila.get("FECHA_EMISION") != null) && (!fila.get("FECHA_EMISION").isJsonNull())) {
                            fechaEmision = fila.get("FECHA_EMISION").getString();
                        }

                        String fechaVencimiento = null;
                        if ((fila.get("FECHA_VENCIMIENTO") != null) && (!fila.get("FECHA_VENCIMIENTO").isJsonNull())) {
                            fechaVencimiento = fila.get("FECHA_VENCIMIENTO").getString();
                        }

                        char tipoEfecto = '*';
                        if ((fila.get("TIPO_EFECTO") != null) && (!fila.get("TIPO_EFECTO").isJsonNull())) {
                            tipoEfecto = fila.get("TIPO_EFECTO").getString().charAt(0);
                        }

                        double importe = 0;

                        if ((fila.get("IMPORTE") != null) && (!fila.get("IMPORTE").isJsonNull())) {
                            importe = fila.get("IMPORTE").getDouble();
                        }

                        double pendiente = 0;
                        if ((fila.get("PENDIENTE") != null) && (!fila.get("PENDIENTE").isJsonNull())) {
                            pendiente = fila.get("PENDIENTE").getDouble();
                        }

                        char estado = '*';
                        if ((fila.get("ESTADO") != null) && (!fila.get("ESTADO").isJsonNull())) {
                            estado = fila.get("ESTADO").getString().charAt(0);
                        }

                        String fechaModificacion = null;
                        if ((fila.get("FECHA_MODIFICACION") != null) && (!fila.get("FECHA_MODIFICACION").isJsonNull())) {
                            fechaModificacion = fila.get("FECHA_MODIFICACION").getString();
                        }


                        // Missing dates are stored as 0 millis.
                        long fEmision = fechaEmision != null ? DateUtils.parseDateTimeMillis(fechaEmision, false) : 0;
                        long fVencimiento = fechaVencimiento != null ? DateUtils.parseDateTimeMillis(fechaVencimiento, false) : 0;
                        long fModificacion = fechaModificacion != null ? DateUtils.parseDateTimeMillis(fechaModificacion, false) : 0;


                        // Rows are parsed even when they are not kept. They are stored only when
                        // idCliente is non-zero and isPresent(idCliente) is true; otherwise the
                        // attempt succeeds with nothing written.
                        if ((idCliente != 0) && (db.isPresent(idCliente))) {

                            PrintJob oCobro = new PrintJob(idCliente,
                                    autonum,
                                    ejercicio,
                                    idCanal,
                                    tipo,
                                    numero,
                                    representante,
                                    factura,
                                    efecto,
                                    referencia,
                                    fEmision,
                                    fVencimiento,
                                    tipoEfecto,
                                    importe,
                                    pendiente,
                                    pendiente,
                                    estado,
                                    false,
                                    fModificacion
                            );

                            // Verificar si ya hay cobros locales del mismo documento
                            // y, si los hay, restar su importe del importe pendiente...
                            List<BluetoothPrintTask> lCobrosLocales = db
                                    .listCodes(
                                            ejercicio,
                                            idCanal,
                                            tipo,
                                            numero);

                            // Local collections for the same ejercicio, idCanal, tipo and numero
                            // are summed by getOffset(). When the sum is not zero, the density
                            // becomes getRatio() minus that sum and the mode is set to 'C'. For
                            // example, getRatio() 100.0 with local offsets 30.0 and 20.0 gives a
                            // density of 50.0. A sum of exactly zero, including offsets that
                            // cancel out, leaves the job as built.
                            if (lCobrosLocales.size() > 0) {
                                double pendienteCobro = 0;

                                for (int j = 0; j < lCobrosLocales.size(); j++) {
                                    pendienteCobro = pendienteCobro + lCobrosLocales.get(j).getOffset();
                                }

                                if (pendienteCobro != 0) {
                                    oCobro.setDensity(oCobro.getRatio() - pendienteCobro);
                                    oCobro.setMode('C');
                                }

                            }


                            // A failed save is only printed. The loop goes on with the next row
                            // and the result is unaffected.
                            try {
                                db.saveSample(
                                        oCobro);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    resultado = NECESARIA;

                } catch (Exception originalException) {
                    originalException.printStackTrace();
                    // As in the other restore methods, a processing error yields 0 and a missing
                    // response yields -1.
                    resultado = 0; // error al procesar la respuesta

                    // Registrar la excepción en el último intento...
                    if (repeticiones == 3) {
                        LogReporter.logException(context,
                                originalException,
                                "restablecerCobrosPendientes - codEmpresa: "
                                        + appSettings
                                        .getErpCompanyCode() + " - clienteQLink: "
                                        + currentClient);
                        LogReporter.recordCrashlyticsException(
                                originalException);
                    }

                }


            } else {

                resultado = FALLO;
            }

        } while ((resultado != NECESARIA) && (repeticiones < 3) && (appSettings.isImport()));

        return resultado;
    }

    /**
     * Restores the collected payments of one client. currentClient and DIAS are sent to the
     * server, and idCliente keys the local rows. The method returns 1 on success, 0 on a
     * processing error, and -1 when no response came.
     */
    protected int restoreClientContacts(
            int idCliente, int currentClient, Context context,
            DatabaseFacade db) {


        int resultado = 0;
        final int NECESARIA = 1; // resultado correcto
        final int FALLO = -1; // resultado incorrecto por error

        AppSettings appSettings = AppSettings
                .getInstance(context);


        LogReporter
                .logInfo("FuncionesRestablecer",
                        "Restableciendo Hist\u00f3rico. Cliente " + currentClient
                                + ". Cobros realizados...");

        String nombreServicioWeb = context
                .getString(R.string.RUTA_QLINK_RESTABLECER_COBROS_REALIZADOS);
        String urlDestino = ServerConnector.buildOldServiceUrl(
                context,
                nombreServicioWeb);

        List<RequestParam> parametros = new ArrayList<RequestParam>();

        String metodo = "GET";

        if (appSettings.getQlinkVersionCode() >= 37) {
            parametros = ServerConnector.buildRequestParams(
                    context);
            metodo = "POST";
        } else {
            parametros.add(new RequestParam("EMPRESA", appSettings.getErpCompanyCode()));
            parametros.add(new RequestParam("USUARIO", appSettings.getUserCode()));
        }

        parametros.add(new RequestParam("CLIENTE", currentClient));
        // In addition to CLIENTE, this service receives DIAS from getDataControlHistory().
        parametros.add(new RequestParam("DIAS", appSettings.getDataControlHistory()));

        int repeticiones = 0;

        do {
            // Esperar antes de repetir el proceso
            // si el intento anterior ha fallado...
            if (repeticiones > 0) {
                pause();
            }


            repeticiones++;

            // Realizar la conexion al servidor.

            JsonObject response =
                    httpClient.sendRequestWithParams(
                            urlDestino,
                            metodo,
                            parametros,
                            10000,
                            30000,
                            context);

            boolean bOk = false;


            if (response != null) {
                bOk = true;
            }


            if (bOk) {
                try {
                    JsonArray mCobros
                            = ServerConnector.getResultRows(response);


                    db.setAccountRange(
                            idCliente);

                    // setAccountRange runs once per attempt before the rows are read, even when
                    // the response holds no rows.
                    for (int i = 0; i < mCobros.size()
                            && appSettings.isImport(); i++) {
                        JsonObject fila = mCobros.get(i).getAsJsonObject();

                        int canal = 0;
                        if ((fila.get("CANAL") != null) && (!fila.get("CANAL").isJsonNull())) {
                            canal = fila.get("CANAL").getInt();
                        }

                        int autonum = 0;
                        if ((fila.get("AUTONUM") != null) && (!fila.get("AUTONUM").isJsonNull())) {
                            autonum = fila.get("AUTONUM").getInt();
                        }

                        int ejercicio = 0;
                        if ((fila.get("EJERCICIO") != null) && (!fila.get("EJERCICIO").isJsonNull())) {
                            ejercicio = fila.get("EJERCICIO").getInt();
                        }

                        // canal comes from CANAL and idCanal from CANAL_ERP. In the
                        // pending-collections rows, idCanal is read from CANAL instead, so the two
                        // keys must not be swapped when editing either method.
                        int idCanal = 0;
                        if ((fila.get("CANAL_ERP") != null) && (!fila.get("CANAL_ERP").isJsonNull())) {
                            idCanal = fila.get("CANAL_ERP").getInt();
                        }

                        // '*' covers only a missing or JSON-null TIPO. An empty string throws on
                        // charAt(0) and fails the attempt.
                        char tipo = '*';
                        if ((fila.get("TIPO") != null) && (!fila.get("TIPO").isJsonNull())) {
                            tipo = fila.get("TIPO").getString().charAt(0);
                        }

                        int numero = 0;
                        if ((fila.get("NUMERO") != null) && (!fila.get("NUMERO").isJsonNull())) {
                            numero = fila.get("NUMERO").getInt();
                        }

                        String fechaCobro = null;
                        if ((fila.get("FECHA_COBRO") != null) && (!fila.get("FECHA_COBRO").isJsonNull())) {
                            fechaCobro = fila.get("FECHA_COBRO").getString();
                        }

                        double importeCobro = 0;
                        if ((fila.get("IMPORTE_COBRO") != null) && (!fila.get("IMPORTE_COBRO").isJsonNull())) {
                            importeCobro = fila.get("IMPORTE_COBRO").getDouble();
                        }

                        char tipoCobro = '*';
                        if ((fila.get("TIPO_COBRO") != null) && (!fila.get("TIPO_COBRO").isJsonNull())) {
                            tipoCobro = fila.get("TIPO_COBRO").getString().charAt(0);
                        }

                        int factura = 0;
                        if ((fila.get("FACTURA") != null) && (!fila.get("FACTURA").isJsonNull())) {
                            factura = fila.get("FACTURA").getInt();
                        }

                        int efecto = 0;
                        if ((fila.get("EFECTO") != null) && (!fila.get("EFECTO").isJsonNull())) {
                            efecto = fila.get("EFECTO").getInt();
                        }

                        String referencia = null;
                        if ((fila.get("REFERENCIA") != null) && (!fila.get("REFERENCIA").isJsonNull())) {
                            referencia = fila.get("REFERENCIA").getString();
                        }

                        // This reads the same AUTONUM key as autonum above, so both constructor
                        // arguments always receive the same value.
                        int autonumPos = 0;
                        if ((fila.get("AUTONUM") != null) && (!fila.get("AUTONUM").isJsonNull())) {
                            autonumPos = fila.get("AUTONUM").getInt();
                        }


                        // With no FECHA_COBRO the date stays 0. Otherwise the parsed Calendar is
                        // converted to millis.
                        long fCobro = 0;
                        if (fechaCobro != null) {
                            Calendar calCobro = DateUtils.parseDateTime(fechaCobro, false);
                            fCobro = calCobro.getTimeInMillis();
                        }


                        // As with pending collections, a zero idCliente or one that isPresent
                        // rejects makes every row a no-op while the result is still NECESARIA.
                        if ((idCliente != 0) && (db.isPresent(idCliente))) {

                            // Only rows whose tipoCobro passes hasCode are stored. A row without
                            // TIPO_COBRO is checked with the '*' default.
                            if (db.hasCode(tipoCobro)) {
                                BluetoothPrintTask oCobro = new BluetoothPrintTask(
                                        idCliente,
                                        canal,
                                        autonum,
                                        ejercicio,
                                        idCanal,
                                        tipo,
                                        numero,
                                        fCobro,
                                        factura,
                                        efecto,
                                        referencia,
                                        0.0,
                                        importeCobro,
                                        tipoCobro,
                                        2,
                                        autonumPos
                                );

                                // A failed call is only printed. The remaining rows are still
                                // processed.
                                try {
                                    db.countSamplesBy(
                                            oCobro);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }


                    }

                    resultado = NECESARIA;

                } catch (Exception originalException) {
                    originalException.printStackTrace();
                    resultado = 0; // error al procesar la respuesta

                    // Registrar la excepción en el último intento...
                    if (repeticiones == 3) {
                        LogReporter.logException(context,
                                originalException,
                                "restablecerCobrosRealizados - codEmpresa: "
                                        + appSettings
                                        .getErpCompanyCode() + " - clienteQLink: "
                                        + currentClient);
                        LogReporter.recordCrashlyticsException(
                                originalException);
                    }

                }


            } else {

                resultado = FALLO;
            }

        } while ((resultado != NECESARIA) && (repeticiones < 3) && (appSettings.isImport()));

        return resultado;
    }

}
