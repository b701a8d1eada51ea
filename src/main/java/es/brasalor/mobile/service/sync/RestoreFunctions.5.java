package es.brasalor.mobile.service.sync;

import android.content.Context;
import android.os.Bundle;

import app.connection.ServerConnector;
import app.database.DatabaseFacade;
import app.document.Document2;
import app.document.DocumentItem;
import document.DocumentItemSize;
import app.http.HttpConnection;
import app.http.RequestParam;
import app.log.LogReporter;
import app.prefs.AppSettings;
import request.SyncRequest;
import app.util.DateUtils;
import app.util.FileTools;
import app.util.LocaleUtils;

import e9.g_2;
import e9.m_2;

import es.brasalor.mobile.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RestoreFunctions {

    private static RestoreFunctions instance;
    private boolean cancelled = false;
    private static HttpConnection httpClient;

    protected Bundle importDocument(int year, int type, char subtype, int number, Context context, DatabaseFacade db)
    {
        LogReporter.logInfo("FuncionesRestablecer", "Cargar documento - Ejercicio: " + year + ", Tipo: " + subtype + ", Número: " + number);
        int result = 1;
        int tries = 0;
        Bundle data = new Bundle();
        AppSettings settings = AppSettings.getInstance(context);
        int erpCompanyCode=0;
        String method;
        int dbVersion;
        boolean newDoc=true;
        List<RequestParam> params = new ArrayList<RequestParam>();

        String servicePath = ServerConnector.buildOldServiceUrl(context, context.getString(R.string.RUTA_QLINK_SINC_DOCUMENTO));

        dbVersion = settings.getQlinkVersionCode();
        if (dbVersion >= 37) {
            method = "POST";
            params = ServerConnector.buildRequestParams(context);
        } else {
            method = "GET";
            erpCompanyCode = settings.getErpCompanyCode();
            params.add(new RequestParam("EMPRESA", erpCompanyCode));
        }

        params.add(new RequestParam("EJERCICIO", year));
        params.add(new RequestParam("CANAL", type));
        params.add(new RequestParam("TIPO", subtype));
        params.add(new RequestParam("NUMERO", number));

        do {
            tries++;
            if (tries > 1) {
                pause();
            }
            m_2 response = httpClient
                    .sendRequestWithParams(servicePath, method, params, 10000, 30000, context);
            if (response != null) {
                try {
                    g_2 items = ServerConnector.getResultArray(response);
                    int codigoRepresentante, codClienteWS, almacen, domicilio;
                    String fecha, fechaentrega, moneda, tipoIva, tipoCobro, observaciones, validado, marca, temporada, firmante,
                            origen, operacionTipo, operacionRef;
                    String fechaCadActual, codArticulo, colorActual, descripcion, numSerie, lote;
                    String surtido, origenPrecio, origenOferta, tipoOferta, ofertaCodigo;
                    boolean ofertaEsRegalo;
                    int codArticWS;
                    float cantidad, porc_retencion;
                    double imp_retencion;

                    int erpEjercicio, erpNumero, erpDepartamento;
                    String erpDocumento;

                    float cajas;

                    if (items.size() > 0) {
                        m_2 doc_json = items.E(0).p();
                        codigoRepresentante = doc_json.F("REPRESENTANTE").y() ? 0
                                : doc_json.F("REPRESENTANTE").h();
                        fecha = doc_json.F("FECHA").y() ? null : doc_json.F("FECHA")
                                .v();
                        fechaentrega = doc_json.F("FECHAENTREGA").y() ? null : doc_json.F("FECHAENTREGA")
                                .v();
                        codClienteWS = doc_json.F("CLIENTE").y() ? 0 : doc_json.F("CLIENTE")
                                .h();
                        moneda = doc_json.F("MONEDA").y() ? null : doc_json.F("MONEDA")
                                .v();
                        float cambio = doc_json.F("VALOR").y() ? 0 : doc_json.F("VALOR")
                                .g();
                        int tarifa = doc_json.F("TARIFA").y() ? 0 : doc_json.F("TARIFA")
                                .h();
                        almacen = doc_json.F("ALMACEN").y() ? 0 : doc_json.F("ALMACEN")
                                .h();
                        domicilio = doc_json.F("DOMICILIO").y() ? 0 : doc_json.F("DOMICILIO")
                                .h();
                        tipoIva = doc_json.F("TIPOIVA").y() ? null : doc_json.F("TIPOIVA")
                                .v();
                        float porcIva = doc_json.F("PORCIVA").y() ? 0 : doc_json.F("PORCIVA")
                                .g();
                        float porcRE = doc_json.F("PORCRE").y() ? 0 : doc_json.F("PORCRE")
                                .g();
                        int formaPago = doc_json.F("FPAGO").y() ? 0 : doc_json.F("FPAGO")
                                .h();
                        float porcDto1 = doc_json.F("").y() ? 0 : doc_json.F("")
                                .g();
                        float porcDto2 = doc_json.F("").y() ? 0 : doc_json.F("")
                                .g();
                        double bruto = doc_json.F("BRUTO").y() ? 0 : doc_json.F("BRUTO")
                                .e();
                        double importeDto1 = doc_json.F("TOTALDTO1").y() ? 0
                                : doc_json.F("TOTALDTO1").e();
                        double importeDto2 = doc_json.F("TOTALDTO2").y() ? 0
                                : doc_json.F("TOTALDTO2").e();
                        double baseImp = doc_json.F("BASEIMP").y() ? 0 : doc_json.F("BASEIMP")
                                .e();
                        double totalIva = doc_json.F("TOTALIVA").y() ? 0
                                : doc_json.F("TOTALIVA").e();
                        double totalRE = doc_json.F("TOTALRE").e();
                        double total = doc_json.F("TOTAL").y() ? 0 : doc_json.F("TOTAL")
                                .e();
                        double importeCobrado = doc_json.F("IMPORTE_COBRADO").y() ? 0
                                : doc_json.F("IMPORTE_COBRADO").e();
                        tipoCobro = doc_json.F("TIPO_COBRO") == null ? null
                                : doc_json.F("TIPO_COBRO").y() ? null : doc_json
                                .F("TIPO_COBRO").v();
                        char subtipoCobro = (tipoCobro != null && !tipoCobro.isEmpty() && tipoCobro.length() > 0) ? tipoCobro.charAt(0)
                                : '*';
                        int bultos = doc_json.F("BULTOS").y() ? 0 : doc_json.F("BULTOS")
                                .h();
                        int departamento = doc_json.F("DEPARTAMENTO").y() ? 0
                                : doc_json.F("DEPARTAMENTO").h();
                        float volumen = doc_json.F("VOLUMEN").y() ? 0 : doc_json.F("VOLUMEN")
                                .g();
                        float peso = doc_json.F("PESO").y() ? 0 : doc_json.F("PESO")
                                .g();
                        boolean entregado = (doc_json.F("ENTREGADO")==null || doc_json.F("ENTREGADO").y())?false:(doc_json.F("ENTREGADO").h() == 1);
                        observaciones = doc_json.F("OBSERVACIONES").y() ? null
                                : doc_json.F("OBSERVACIONES").v();
                        validado = doc_json.F("VALIDADO").y() ? null : doc_json.F("VALIDADO")
                                .v();
                        boolean docValidado = false;
                        if (validado != null && validado.charAt(0) == 'S') {
                            docValidado = true;
                        }
                        origen = doc_json.F("ORIGEN").y() ? "M" : doc_json.F("ORIGEN")
                                .v();
                        double cantidadDoc = doc_json.F("CANTIDAD").y() ? 0 : doc_json.F(
                                "CANTIDAD").e();
                        porc_retencion = doc_json.F("PORC_RETENCION").y() ? 0
                                : doc_json.F("PORC_RETENCION").g();
                        imp_retencion = doc_json.F("IMP_RETENCION").y() ? 0
                                : doc_json.F("IMP_RETENCION").e();
                        float portes = doc_json.F("PORTES").y() ? 0 : doc_json.F("PORTES")
                                .g();
                        String fecha_cobrado = doc_json.F("FECHA_COBRADO").y() ? null : doc_json
                                .F("FECHA_COBRADO").v();
                        String fecha_creacion = doc_json.F("FECHA_CREACION") == null ? null : doc_json
                                .F("FECHA_CREACION").v();
                        marca = doc_json.F("MARCA") == null ? null : doc_json
                                .F("MARCA").v();
                        temporada = doc_json.F("TEMPORADA") == null ? null : doc_json
                                .F("TEMPORADA").v();
                        firmante = doc_json.F("FIRMANTE") == null ? null : doc_json
                                .F("FIRMANTE").v();
                        operacionTipo = doc_json.F("OPERACION_TIPO") != null && !doc_json.F("OPERACION_TIPO").y() ? doc_json
                                .F("OPERACION_TIPO").v() : null;
                        operacionRef = doc_json.F("OPERACION_REF") != null && !doc_json.F("OPERACION_REF").y() ? doc_json
                                .F("OPERACION_REF").v() : null;

                        erpEjercicio = doc_json.F("ERP_EJERCICIO") == null ? 0 : doc_json
                                .F("ERP_EJERCICIO").h();
                        erpNumero = doc_json.F("ERP_NUMERO") == null ? 0 : doc_json.F(
                                "ERP_NUMERO").h();
                        erpDepartamento = doc_json.F("ERP_DEPARTAMENTO") == null ? 0 : doc_json
                                .F("ERP_DEPARTAMENTO").h();
                        erpDocumento = doc_json.F("ERP_DOCUMENTO") == null ? null : doc_json
                                .F("ERP_DOCUMENTO").v();

                        String firmahex = doc_json.F("FIRMA") == null ? null : doc_json.F("FIRMA").v();

                        g_2 details = doc_json.G("DETALLES");

                        // Las cadenas vacías se tratan como datos sin rellenar
                        if (tipoIva != null && tipoIva.isEmpty()) tipoIva = null;
                        if (marca != null && marca.isEmpty()) marca = null;
                        if (temporada != null && temporada.isEmpty()) temporada = null;

                        Document2 document;
                        int codClienteLocal = db.countByKey(codClienteWS);
                        int idBl;
                        SyncFunctions sync = SyncFunctions.getInstance();

                        boolean existe = true;
                        if (codClienteLocal == 0 || !db.isPresent(codClienteLocal)) {
                            sync.syncClient(
                                    new SyncRequest(null, 0, "CLIENTES", null, Integer.toString(codClienteWS), null, null, null, ""),
                                    context, db, true);
                            codClienteLocal = db.countByKey(codClienteWS);
                            existe = db.isPresent(codClienteLocal);
                        }

                        if(!existe) {
                            data.putInt("resultado", 1);
                            data.putBoolean("docNuevo", false);
                            return data;
                        } else {
                            if(almacen!=0) {
                                if (!db.existsBatch(almacen)) {
                                    sync.syncWarehouse(new SyncRequest(null, 0, "ALMACENES", null, String.valueOf(almacen), null, null, null, ""),
                                            context, db);
                                }
                            }
                            if (tipoIva != null) { //Si hay tipo de IVA, compruebo que exista.
                                if (!db.hasLabel(tipoIva)) {
                                    sync.syncVat(new SyncRequest(null, 0, "IVAS", null, tipoIva, null, null, null, ""),
                                            context, db);
                                }
                            }
                            if (subtipoCobro != '*') {
                                if (!db.hasCode(subtipoCobro)) {
                                    sync.syncCobroType(new SyncRequest(null, 0, "TIPOS_COBRO", null, String.valueOf(subtipoCobro), null, null, null, ""),
                                            context, db);
                                }
                            }
                            idBl = db.countSessions(codClienteLocal, domicilio);
                            int channel = settings.getDeviceChannel();

                            boolean publicadoServidor = true;
                            String numeroCRM = null;

                            document = new Document2(year, channel, subtype, number, codigoRepresentante, DateUtils.parseDateTimeMillis(fecha, true), DateUtils
                                    .parseDateTimeMillis(fechaentrega, true), codClienteLocal, moneda, cambio, tarifa, almacen, idBl, tipoIva,
                                    porcIva, porcRE, formaPago, porcDto1, porcDto2, bruto, importeDto1, importeDto2, baseImp, totalIva, totalRE,
                                    total, importeCobrado, subtipoCobro, bultos, departamento, volumen, peso, publicadoServidor, true, entregado, observaciones,
                                    2, docValidado, origen.charAt(0), 0, 0, cantidadDoc, porc_retencion, imp_retencion, portes, DateUtils.parseDateTimeMillis(
                                    fecha_cobrado, true), DateUtils.parseDateTimeMillis(fecha_creacion, true), marca, temporada, firmante, numeroCRM,
                                    operacionTipo, operacionRef, erpEjercicio, erpNumero, erpDepartamento, erpDocumento, false, false, false);

                            if (db.checkAll(year, type, subtype, number)) {
                                try {
                                    db.computeAndCount(context, year, type, subtype, number);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                newDoc=false;
                            }
                            if (db.checkAll(year, type, subtype, number)) {
                                // El documento existente no se ha podido sustituir: se conserva tal cual
                                result = 1;
                                break;
                            }
                            db.computeForContext(document, context);

                            for (int i = 0; i < details.size() && settings.isImport(); i++) {
                                DocumentItem item;
                                m_2 detail = details.E(i).p();
                                int naturaleza;
                                boolean correcto;

                                naturaleza = detail.F("LINEA").h();
                                char tipoart = '*';
                                if (!detail.F("TIPOART").y()) {
                                    if (!detail.F("TIPOART").y() && !detail.F("TIPOART").v().isEmpty()) {
                                        tipoart = detail.F("TIPOART").v().charAt(0);
                                    }
                                }

                                codArticWS = detail.F("ARTICULO").y() ? 0 : detail.F(
                                        "ARTICULO").h();
                                colorActual = detail.F("COLOR").y() ? null : detail.F("COLOR")
                                        .v();
                                codArticulo = detail.F("COD_ARTICULO").y() ? null : detail.F(
                                        "COD_ARTICULO").v();
                                descripcion = detail.F("DESCRIPCION").y() ? "" : detail.F(
                                        "DESCRIPCION").v();
                                almacen = detail.F("ALMACEN").y() ? 1 : detail.F("ALMACEN")
                                        .h();
                                String codCliente = detail.F("CODCLIENTE").y() ? null : detail.F(
                                        "CODCLIENTE").v();
                                float iva = detail.F("PORCIVA").y() ? 0 : detail.F("PORCIVA")
                                        .g();
                                float re = detail.F("PORCRE").y() ? 0 : detail.F("PORCRE")
                                        .g();
                                numSerie = detail.F("NUMSERIE").y() ? null : detail.F(
                                        "NUMSERIE").v();
                                bultos = detail.F("BULTOS").y() ? 0 : detail.F("BULTOS")
                                        .h();
                                surtido = detail.F("SURTIDO").y() ? null : detail.F("SURTIDO")
                                        .v();
                                observaciones = detail.F("OBSERVACION").y() ? "" : detail.F(
                                        "OBSERVACION").v();
                                lote = detail.F("LOTE").y() ? null : detail.F("LOTE").v();
                                float multiplicador = detail.F("MULTIPLICADOR").y() ? 0 : detail
                                        .F("MULTIPLICADOR").g();
                                float uf = detail.F("UNIDADES_CAJA").y() ? 0 : detail
                                        .F("UNIDADES_CAJA").g();
                                cantidad = detail.F("CANTIDAD").y() ? 0 : detail.F("CANTIDAD")
                                        .g();
                                tarifa = detail.F("TARIFA") == null ? 0 : (detail.F("TARIFA").y() ? 0
                                        : detail.F("TARIFA").h());
                                float precio = detail.F("PRECIO").y() ? 0 : detail.F("PRECIO")
                                        .g();
                                float descuento = detail.F("").y() ? 0 : detail.F(
                                        "").g();
                                float dto_importe = detail.F("DTO_IMPORTE").y() ? 0 : detail.F(
                                        "DTO_IMPORTE").g();
                                double total2 = detail.F("TOTAL").y() ? 0 : detail.F("TOTAL")
                                        .e();
                                fechaCadActual = detail.F("FECHA_CADUCIDAD").y() ? null : detail.F("FECHA_CADUCIDAD")
                                        .v();
                                origenPrecio = (detail.F("ORIGEN_PRECIO") == null || detail.F("ORIGEN_PRECIO").y() || detail.F("ORIGEN_PRECIO").v().isEmpty())?null:detail.F("ORIGEN_PRECIO").v();
                                origenOferta = (detail.F("ORIGEN_OFERTA") == null || detail.F("ORIGEN_OFERTA").y() || detail.F("ORIGEN_OFERTA").v().isEmpty())?null:detail.F("ORIGEN_OFERTA").v();
                                tipoOferta = (detail.F("TIPO_OFERTA") == null || detail.F("TIPO_OFERTA").y() || detail.F("TIPO_OFERTA").v().isEmpty())?null : detail.F("TIPO_OFERTA").v();
                                ofertaCodigo = (detail.F("OFERTA_CODIGO") == null || detail.F("OFERTA_CODIGO").y() || detail.F("OFERTA_CODIGO").v().isEmpty())?null : detail.F("OFERTA_CODIGO").v();
                                ofertaEsRegalo = (detail.F("OFERTA_ES_REGALO") != null && !detail.F("OFERTA_ES_REGALO").y()) && (detail.F("OFERTA_ES_REGALO").h() == 1);
                                g_2 lineDetails = detail.G("DETALLES_LINEA");

                                int categoria = db.countCategoriesOf(codArticWS);

                                long expiryValue = DateUtils.parseDateTimeMillis(fechaCadActual, true);

                                // Los registros de la línea que falten se sincronizan; si no se pueden crear, se descartan
                                if ((colorActual != null && colorActual.isEmpty()))
                                    colorActual = null;

                                if ((codArticulo != null && codArticulo.isEmpty()))
                                    codArticulo = null;

                                if ((codCliente != null && codCliente.isEmpty()))
                                    codCliente = null;

                                if ((numSerie != null && numSerie.isEmpty()))
                                    numSerie = null;

                                if ((surtido != null && surtido.isEmpty()))
                                    surtido = null;

                                if ((lote != null && lote.isEmpty()))
                                    lote = null;

                                if (colorActual != null) { //Comprobar si existe el color actual. Si no existe se crea
                                    correcto = db.existsRecord(categoria, colorActual);
                                    if (!correcto) { //No existe el color
                                        sync.syncArticleFamily(new SyncRequest(null, 0, "COLORESART", null, Integer.toString(
                                                codArticWS), colorActual, null, null, ""), context, db);
                                        correcto = db.existsRecord(categoria, colorActual); //Compruebo si existe despues de haberlo creado
                                        if (!correcto) { //El color no existe ni se ha podido crear, no se
                                            // guarda el mismo en la base de datos
                                            colorActual = null;
                                            categoria = 0;
                                        }

                                    }
                                }
                                if (surtido != null) { //Comprobar si existe el surtido actual. Si no existe se crea
                                    correcto = db.existsKey(surtido);
                                    if (!correcto) { //No existe el surtido
                                        sync.syncSurtido(new SyncRequest(null, 0, "SURTIDOS", null, surtido, null, null, null, ""), context, db);
                                        correcto = db.existsKey(surtido); //Compruebo si existe despues de haberlo creado
                                        if (!correcto) { //El surtido no existe ni se ha podido crear, no se
                                            // guarda el mismo en la base de datos
                                            surtido = null;
                                        }
                                    }
                                }
                                int type1 = settings.getDeviceChannel();
                                item = new DocumentItem(year, type1, subtype, number, naturaleza, tipoart, categoria, colorActual, codArticulo, descripcion, almacen, codCliente,
                                        iva, re, numSerie, bultos, surtido, observaciones, lote, multiplicador, uf, cantidad, tarifa, precio, descuento, dto_importe,
                                        total2, expiryValue, origenPrecio != null ? origenPrecio.charAt(0) : '*', origenOferta != null ? origenOferta.charAt(0) : '*', tipoOferta != null ? tipoOferta.charAt(0) : '*', ofertaCodigo, ofertaEsRegalo, null);

                                db.saveBatch(item, false);

                                for (int j = 0; j < lineDetails.size() && settings.isImport(); j++) {
                                    DocumentItemSize itemAux;
                                    m_2 tallaJO = lineDetails.E(j).p(); //Detalle de la línea por talla
                                    int talla = tallaJO.F("TALLA").y() ? 0 : tallaJO.F("TALLA").h();
                                    String descTalla = tallaJO.F("DESCRIPCION").y() ? null : tallaJO.F("DESCRIPCION").v();
                                    cantidad = tallaJO.F("CANTIDAD").y() ? 0 : tallaJO.F("CANTIDAD").g();
                                    precio = tallaJO.F("PRECIO").y() ? 0 : tallaJO.F("PRECIO").g();
                                    float totalTalla = tallaJO.F("TOTAL").y() ? 0 : tallaJO.F("TOTAL").g();
                                    cajas = tallaJO.F("CAJAS").y() ? 0 : tallaJO.F("CAJAS").g();
                                    uf = tallaJO.F("UNIDADES_CAJA").y() ? 0 : tallaJO.F("UNIDADES_CAJA")
                                            .g();

                                    type1 = settings.getDeviceChannel();
                                    itemAux = new DocumentItemSize(year, type1, subtype, number, naturaleza, talla, descTalla,
                                            cantidad, precio, totalTalla, cajas, uf);
                                    db.insertOrUpdate(itemAux, false);
                                }
                            }

                            //firma
                            if (firmahex != null && !firmahex.isEmpty()) {

                                FileTools.createNoMediaFile(FileTools.getDocumentSignaturesDir(context));
                                String imgDir = FileTools.getDocumentSignaturesDir(context);

                                String fechaf = new SimpleDateFormat("", LocaleUtils.getDefaultLocale()).format(
                                        new Date());

                                String nombreFirmaLimpio = document.getFormattedCode();

                                nombreFirmaLimpio = FileTools.toSafeFileName(nombreFirmaLimpio);

                                String targetPath = imgDir;
                                String targetName = nombreFirmaLimpio + "_" + fechaf + ".jpg";

                                FileTools.writeBase64File(firmahex, targetPath, targetName);

                                db.open();
                                db.updateNotes(year, number, type, subtype, targetName);
                                db.close();
                            }
                        }
                    }
                    result = 1;
                } catch (Exception e) {
                    e.printStackTrace();
                    result = 10;
                    if (tries == 3) {
                        LogReporter.logException(context, e, "importarDocumento - ejercicio: " + year +
                                ", canal: " + type + ", tipo: " + subtype + ", numero: " + number + ", " +
                                "accion: " + "G");
                        LogReporter.recordCrashlyticsException(e);
                    }
                }
            } else {
                result = -1;
            }
        } while (result != 1 && tries < 3);
        data.putInt("resultado", result);
        data.putBoolean("docNuevo",newDoc);
        return data;
    }

}
