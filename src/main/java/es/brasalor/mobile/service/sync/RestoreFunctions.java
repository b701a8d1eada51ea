/*
 * Pulls single records or whole lists from the server's restore services and writes them into the
 * local database through DatabaseFacade, or into AppSettings. Most methods share one shape. They
 * build the URL with ServerConnector.buildOldServiceUrl and send POST with buildRequestParams when
 * getQlinkVersionCode() is at least 37, or GET with an EMPRESA parameter otherwise, then add their
 * own keys. They try up to three times with a five-second pause and return 1 on success, 0 or 10
 * when the reply could not be processed, and -1 when no reply came. Some methods first call
 * others, or SyncFunctions, to fill in records they refer to. The cancelled flag and
 * AppSettings.isImport() cut row loops short.
 */
package es.brasalor.mobile.service.sync;

import android.content.Context;
import android.os.SystemClock;
import app.clients.Country;
import app.connection.ServerConnector;
import app.database.DatabaseFacade;
import app.document.model.PendingSale;
import app.document.model.PrecioEscalonado;
import app.document.model.SalePrice;
import app.http.HttpConnection;
import app.http.RequestParam;
import app.log.LogReporter;
import app.prefs.AppSettings;
import app.util.DateUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import es.brasalor.mobile.R;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import app.document.model.Season;
import route.RouteVisitDay;
import route.RouteVisitClient;
import app.document.model.SalesRep;
import app.clients.Route;
import app.sync.SyncRequest;
import app.cargo.CargoLineSize;
import app.cargo.CargoRecord;
import app.cargo.CargoLine;
import app.document.model.ArticleBarcodeRecord;
import app.document.model.SizeVariant;
import app.clients.Zone;
import android.os.Bundle;
import app.document.Document;
import app.document.DocumentLine;
import app.document.DocumentItem;
import app.util.FileTools;
import app.util.LocaleUtils;
import java.text.SimpleDateFormat;
import java.util.Date;
import app.render.ReportType;
import app.render.ReportDetail;
import app.jobs.CostCenter;
import app.printer2.PendingCollection;
import app.printer2.CompletedCollection;
import app.clients.ClientAddress;
import app.clients.Contact;
import app.document.model.ArticleColor;
import app.document.model.ArticleColorEntity;
import app.document.model.PaymentMethod;
import app.document.model.StockInfo;
import app.document.model.ArticuloPrecioInfo;
import app.document.model.ServedSale;
import app.document.model.AssortmentLine;
import app.document.model.TaxRate;
import app.document.model.SerialLine;
import app.incidence.Incidence;
import app.jobs.ServiceHistoryEntry;
import app.document.model.ArticleOffer;
import app.document.model.GiftArticleOffer;
import app.jobs.OrderAssignment;




/**
 * Keeps no per-request state apart from the cancelled flag. Callers get the shared object through
 * getInstance, which is also the only place the static HTTP client is created. getInstance must
 * therefore run before any restore method sends a request.
 */
public class RestoreFunctions {

    /**
     * Created by the first getInstance call and returned by every later one. Nothing in this class
     * clears it.
     */
    private static RestoreFunctions instance;
    /**
     * Static, and assigned only together with instance inside getInstance. Every request in the
     * class goes through it. An object built with new before getInstance has ever run would reach
     * a null client on its first request.
     */
    private static HttpConnection httpClient;
    /**
     * Set through setCancelled and read per row inside the row loops of several restore methods.
     * It does not stop the retry loops, and no method resets it. A method cancelled mid-list still
     * reports 1 for whatever rows it wrote before the flag was seen.
     */
    private boolean cancelled = false;

    /**
     * Blocks the calling thread for 5000 ms and is called before every attempt after the first. A
     * method that uses all three attempts therefore sleeps ten seconds on top of the three
     * requests, so these methods must run on a worker thread.
     */
    private void pause() {
        SystemClock.sleep(5000L);
    }

    /**
     * Returns the shared object. The first call logs a line and creates both the object and the
     * HttpConnection that every restore method uses; later calls only return the stored object.
     */
    public static RestoreFunctions getInstance() {

        if (instance == null) {
            LogReporter.logInfo("FuncionesRestablecer", "Nueva instancia");
            instance = new RestoreFunctions();
            httpClient = new HttpConnection();
        }
        return instance;

    }

    //*********************** Llamadas al servicio web para recuperar datos ******************
    protected int restoreCountry(String codPais, Context context, DatabaseFacade database) {

        // Restores one country by code from the first row of the reply (NOMBRE, COMUNITARIO,
        // ZONA). When the zone is non-zero, restoreZone runs first, and the country is inserted
        // only after that zone restore returned 1 and only if existsCountry is false. Returns 1, 0
        // for an unreadable reply, or the zone's own 0 or -1 when the zone restore failed.
        LogReporter.logInfo("FuncionesRestablecer", "Restableciendo País " + codPais +
                "...");
        // resultado holds the outcome of the latest attempt only. intentos counts attempts so the
        // loop ends after the third, and so the failure is logged only on that attempt.
        int resultado = 0;
        int intentos = 0;
        AppSettings settings = AppSettings.getInstance(context);
        List<RequestParam> parameters = new ArrayList<>();
        String url = ServerConnector.buildOldServiceUrl(context, context.getString(R.string.RUTA_QLINK_RESTABLECER_PAIS));
        String requestMethod = "GET";

        // From version 37 the list from buildRequestParams replaces the empty one and the call
        // switches to POST; older servers get GET with just EMPRESA. PAIS is appended afterwards,
        // so it lands in whichever list was chosen.
        if (settings.getQlinkVersionCode() >= 37) {
            parameters = ServerConnector.buildRequestParams(context);
            requestMethod = "POST";
        } else {
            parameters.add(new RequestParam("EMPRESA", settings.getErpCompanyCode()));
        }

        parameters.add(new RequestParam("PAIS", codPais));

        // At most three attempts. For example, a null reply gives -1 and a pause; a reply that
        // throws while parsing gives 0 and a pause; a third reply that parses ends the loop with
        // 1. If the third attempt also fails, its own code, 0 or -1, is returned.
        do {

            if (intentos > 0) {
                //Hacer una pausa de cinco segundos antes del siguiente intento
                pause();
            }

            intentos++;
            // The same URL, method and parameter list are reused on every attempt, with the fixed
            // arguments 10000 and 30000 that every request in this class passes.
            JsonObject jsonObject = httpClient.sendRequestWithParams(url, requestMethod, parameters, 10000, 30000, context);

            if (jsonObject != null) {
                try {
                    JsonArray jsonArray = ServerConnector.extractValues(jsonObject);
                    // Only the first row is read. An empty array makes get(0) throw; the catch
                    // below counts that as a failed attempt with result 0.
                    JsonObject element = jsonArray.get(0).getAsJsonObject();
                    String nombre;

                    // A NOMBRE that is absent or JSON null becomes an empty name instead of
                    // failing the attempt.
                    if ((element.get("NOMBRE") != null) && (!element.get("NOMBRE").isJsonNull())) {
                        nombre = element.get("NOMBRE").getAsString();
                    } else {
                        nombre = "";
                    }

                    boolean comunitario = false;

                    if ((element.get("COMUNITARIO") != null) && (!element.get("COMUNITARIO").isJsonNull())) {
                        // True only when the first character is 'S': "S" gives true and "N" gives
                        // false. An empty string makes charAt(0) throw and fails the attempt.
                        comunitario = element.get("COMUNITARIO").getAsString().charAt(0) == 'S';
                    }

                    int codZona;

                    // A missing or null ZONA becomes 0, which the check below reads as having no
                    // zone to restore.
                    if ((element.get("ZONA") != null) && (!element.get("ZONA").isJsonNull())) {
                        codZona = element.get("ZONA").getAsInt();
                    } else {
                        codZona = 0;
                    }

                    Country pais = new Country(codPais, nombre, comunitario, codZona);
                    resultado = 1;

                    // resultado is set to 1 first and replaced by the zone restore's code only
                    // when a zone exists. restoreZone makes up to three requests itself, so a zone
                    // that keeps failing can cost nine zone requests across the three country
                    // attempts.
                    if (codZona != 0) {
                        resultado = restoreZone(codZona, context, database);
                    }

                    // The country is stored only after its zone succeeded, or when it has no zone.
                    // This call therefore does not insert a country right after its zone restore
                    // failed; the failed code makes the outer loop try the whole country again.
                    if (resultado == 1) {
                        // An existing country is left as it is, and the fresh name, community flag
                        // and zone are dropped.
                        if (!database.existsCountry(codPais)) {
                            database.insertCountry(pais);
                        }
                    }

                } catch (Exception e) {
                    // Any exception in the block, including one raised inside restoreZone or the
                    // database calls, turns the attempt into 0. Earlier failures are only printed;
                    // only the third is logged and reported.
                    resultado = 0;
                    e.printStackTrace();

                    if (intentos == 3) {
                        LogReporter.logException(context, e,
                                "restablecerPaisGSON - codEmpresa: " + settings.getErpCompanyCode() + ", codPais: " + codPais);
                        LogReporter.recordCrashlyticsException(e);
                    }
                }

            } else {
                // A null reply counts as an attempt with -1, and the loop pauses and retries while
                // fewer than three attempts were made.
                resultado = -1;
            }

        } while ((resultado != 1) && (intentos < 3));

        return resultado;

    }

    /**
     * Replaces the pending orders of one client with the server's list. The server is asked with
     * its own client code, while rows are cleared and stored under the device-side code. Returns
     * 1, 0 when the last reply could not be processed, or -1 when the last attempt got no reply.
     */
    public int restoreClientHistory(int codClienteDispositivo, int codClienteQLink, Context context, DatabaseFacade database) {

        LogReporter.logInfo("FuncionesRestablecer", "Restableciendo Histórico. Cliente " + codClienteQLink +  ". Pedidos pendientes...");
        int resultado = 0;
        int intentos = 0;
        AppSettings settings = AppSettings.getInstance(context);
        List<RequestParam> parameters = new ArrayList<>();
        String url = ServerConnector.buildOldServiceUrl(context, context.getString(R.string.RUTA_QLINK_RESTABLECER_PEDIDOS_PENDIENTES));
        String requestMethod = "GET";

        if (settings.getQlinkVersionCode() >= 37) {
            parameters = ServerConnector.buildRequestParams(context);
            requestMethod = "POST";
        } else {
            parameters.add(new RequestParam("EMPRESA", settings.getErpCompanyCode()));
        }

        // CLIENTE carries the server code codClienteQLink. codClienteDispositivo is not added to
        // the parameters; it only keys the local rows.
        parameters.add(new RequestParam("CLIENTE", codClienteQLink));

        do {
            // The pause runs before the second and third attempts only, because intentos is still
            // 0 on the first pass.
            if (intentos > 0) {
                //Hacer una pausa de cinco segundos antes del siguiente intento
                pause();
            }

            intentos++;
            JsonObject jsonObject = httpClient.sendRequestWithParams(url, requestMethod, parameters, 10000, 30000, context);

            if (jsonObject != null) {
                try {
                    JsonArray jsonArray = ServerConnector.extractValues(jsonObject);

                    // The client's pending orders are cleared only after the reply parsed into an
                    // array, and again at the start of each retry. If a row throws part-way, the
                    // rows stored before it stay until the next attempt clears them. If every
                    // attempt fails that way, that partial list is what remains.
                    database.clearPendingOrders(codClienteDispositivo);

                    // Every index is visited even after cancellation: the flag only turns the body
                    // into a no-op, and the attempt still ends as 1 with the rows stored before
                    // it.
                    for (int i = 0; i < jsonArray.size(); i++) {

                        if (!cancelled) {
                            JsonObject item = jsonArray.get(i).getAsJsonObject();
                            // AUTONUM is read without a null test. A missing key, for which get
                            // returns null, or a JSON null throws and fails the attempt. It is
                            // also the key existsPendingSale uses below.
                            int autonumero = (item.get("AUTONUM").getAsInt());
                            // The ternaries below test only isJsonNull(). A JSON null takes the
                            // default, but an absent key makes get return null, and the
                            // isJsonNull() call on it throws.
                            String codigoPedido = !item.get("PEDIDO").isJsonNull() ? (item.get("PEDIDO").getAsString()) : "";
                            int codArticuloDispositivo = !item.get("ARTICULO").isJsonNull() ? (item.get("ARTICULO").getAsInt()) : 0;
                            // A null COLOR becomes three spaces, the blank colour value. An empty
                            // string gets the same value two steps below, so both end as "   ".
                            String codColor = !item.get("COLOR").isJsonNull() ? (item.get("COLOR").getAsString()) : "   ";
                            int codTalla = !item.get("TALLA").isJsonNull() ? (item.get("TALLA").getAsInt()) : 0;
                            // FECHA has no null test, so a null order date fails the attempt,
                            // whereas FECHA_ENTREGA may be null.
                            String fecha = item.get("FECHA").getAsString();
                            String fechaEntrega = (!item.get("FECHA_ENTREGA").isJsonNull() ? item.get("FECHA_ENTREGA").getAsString() : null);
                            float cantidad = !item.get("CANTIDAD").isJsonNull() ? (item.get("CANTIDAD").getAsFloat()) : 0f;
                            float servido = (!item.get("SERVIDO").isJsonNull() ? (item.get("SERVIDO").getAsFloat()) : 0f);
                            float pendiente = (!item.get("PENDIENTE").isJsonNull() ? item.get("PENDIENTE").getAsFloat() : 0f);
                            float precio = (!item.get("PRECIO").isJsonNull() ? item.get("PRECIO").getAsFloat() : 0f);
                            float dto = (!item.get("DTO").isJsonNull() ? item.get("DTO").getAsFloat() : 0f);
                            float importeDto = (!item.get("DTO_IMPORTE").isJsonNull() ? item.get("DTO_IMPORTE").getAsFloat() : 0f);
                            float total = (!item.get("TOTAL").isJsonNull() ? item.get("TOTAL").getAsFloat() : 0f);
                            float dto1 = (!item.get("DTO1").isJsonNull() ? (item.get("DTO1").getAsFloat()) : 0f);
                            float dto2 = (!item.get("DTO2").isJsonNull() ? (item.get("DTO2").getAsFloat()) : 0f);

                            long fechaSistema = Calendar.getInstance().getTimeInMillis();
                            long fechaPedido = DateUtils.parseDateTimeMillis(fecha, false);
                            // With no delivery date the service date is stored as 0, and the
                            // parser is not called with null.
                            long fechaServicio = fechaEntrega != null ? DateUtils.parseDateTimeMillis(fechaEntrega, false) : 0;

                            // The article stored in the pending sale is the value
                            // countCategoriesOf returns for the server's ARTICULO code, not the
                            // code itself. The same value gates the row through existsEvent below.
                            int codArticulo = database.countCategoriesOf(codArticuloDispositivo);
                            codColor = codColor.isEmpty() ? "   " : codColor;

                            // fechaSistema is read per row from Calendar.getInstance(), so rows of
                            // one reply can carry slightly different timestamps.
                            PendingSale pedidoPendiente = new PendingSale(codClienteDispositivo, autonumero, codigoPedido, codArticulo, codColor,
                                    codTalla, fechaPedido, fechaServicio, cantidad, servido, pendiente, precio, dto, importeDto, total,
                                    dto1, dto2, fechaSistema);

                            // A row is dropped silently when existsEvent(codArticulo) is false or
                            // the device client is not present. Otherwise existsPendingSale on
                            // client and AUTONUM picks saveItem for a new row and
                            // updatePendingSale for an existing one.
                            if (database.existsEvent(codArticulo) && database.isPresent(codClienteDispositivo)) {
                                if (!database.existsPendingSale(codClienteDispositivo, autonumero)) {
                                    database.saveItem(pedidoPendiente);
                                } else {
                                    database.updatePendingSale(pedidoPendiente);
                                }
                            }
                        }
                    }

                    // Reached once all rows were visited, dropped ones included, so 1 does not
                    // mean every row was stored.
                    resultado = 1;

                } catch (Exception e) {
                    resultado = 0;
                    e.printStackTrace();

                    // Only the third failure is logged and reported, with the company code and the
                    // server client code; earlier ones are only printed.
                    if (intentos == 3) {
                        LogReporter.logException(context, e,
                                "restablecerPedidosPendientes - codEmpresa: " + settings.getErpCompanyCode() + ", clienteQLink: " + codClienteQLink);
                        LogReporter.recordCrashlyticsException(e);
                    }
                }

            } else {
                resultado = -1;
            }

        } while ((resultado != 1) && intentos < 3);

        return resultado;

    }

    /**
     * Upserts the quantity-break prices of one article. Servers below version 67 have no such
     * service, and the method returns 1 at once without any request. The server is asked with
     * codArticuloQLink, and rows are written under codArticuloDispositivo.
     */
    protected int restoreEscalatedPrices(int codArticuloDispositivo, int codArticuloQLink, Context context, DatabaseFacade database) {

        int returnValue = 0;
        AppSettings settings = AppSettings.getInstance(context);

        if (settings.getQlinkVersionCode() >= 67) {

            LogReporter.logInfo("FuncionesRestablecer", "Restableciendo Artículo " + codArticuloQLink + ". PreciosEscalonados...");
            int retries = 0;
            List<RequestParam> parameters = new ArrayList<>();
            String url = ServerConnector.buildOldServiceUrl(context, context.getString(R.string.RUTA_QLINK_RESTABLECER_PRECIOS_ESCALONADOS));
            String requestMethod = "GET";

            if (settings.getQlinkVersionCode() >= 37) {
                parameters = ServerConnector.buildRequestParams(context);
                requestMethod = "POST";
            } else {
                parameters.add(new RequestParam("EMPRESA", settings.getErpCompanyCode()));
            }

            // ARTICULO is appended after the version-specific parameters and carries the server
            // article code.
            parameters.add(new RequestParam("ARTICULO", codArticuloQLink));

            // Same three-attempt loop as the other restores: a pause before attempts two and
            // three, and a stop at the first 1.
            do {
                if (retries > 0) {
                    pause();
                }

                retries++;
                JsonObject jsonObject = httpClient.sendRequestWithParams(url, requestMethod, parameters, 10000, 30000, context);

                if (jsonObject != null) {
                    try {
                        JsonArray jsonArray = ServerConnector.extractValues(jsonObject);

                        // No rows are deleted first, so a price break that disappeared on the
                        // server stays on the device. Each row is inserted or updated by article
                        // and UNIDADES.
                        for (int i = 0; i < jsonArray.size(); i++) {
                            if (!cancelled) {
                                JsonObject item = jsonArray.get(i).getAsJsonObject();
                                // UNIDADES, DTO and PRECIO have no null tests. A null in any row
                                // throws and fails the attempt; rows written before it stay and
                                // are overwritten by the retry.
                                float unidades = item.get("UNIDADES").getAsFloat();
                                float dto = item.get("DTO").getAsFloat();
                                float precio = item.get("PRECIO").getAsFloat();

                                PrecioEscalonado precioEscalonado =
                                        new PrecioEscalonado(codArticuloDispositivo, unidades, dto, precio);

                                // existsScaledPrice on article and unidades picks saveTask for a
                                // new break and updateScaledPrice for a known one. For example, a
                                // second row with UNIDADES 10 in the same reply updates the row
                                // the first one inserted.
                                if (!database.existsScaledPrice(codArticuloDispositivo, unidades)) {
                                    database.saveTask(precioEscalonado);
                                } else {
                                    database.updateScaledPrice(precioEscalonado);
                                }
                            }
                        }

                        // Set only after every row was visited, skipped ones included.
                        returnValue = 1;

                    } catch (Exception e) {
                        returnValue = 0;
                        e.printStackTrace();

                        if (retries == 3) {
                            LogReporter.logException(context, e,
                                    "Restablecer preciosEscalonados - codEmpresa: " + settings.getErpCompanyCode() + ", articuloQLink: " + codArticuloQLink);
                            LogReporter.recordCrashlyticsException(e);
                        }
                    }

                } else {
                    // A null reply; together with retries < 3 this keeps the loop going after a
                    // pause.
                    returnValue = -1;
                }

            } while (returnValue != 1 && retries < 3);

        } else {
            // Below version 67 nothing is requested and the caller sees success.
            returnValue = 1;
        }

        return returnValue;

    }

    protected int restoreSalePrices(int codArticuloDispositivo, int codArticuloQLink, Context context, DatabaseFacade database) {

        // Upserts the sale prices of one article per colour, size and rate. Rows are written under
        // the device article code, and only for colour and size pairs that existsMatch already
        // knows.
        LogReporter.logInfo("FuncionesRestablecer", "Restableciendo Artículo " + codArticuloQLink
                + ". PreciosVenta...");
        int resultado = 0;
        int intentos = 0;
        AppSettings settings = AppSettings.getInstance(context);
        List<RequestParam> parameters = new ArrayList<>();
        String url = ServerConnector.buildOldServiceUrl(context, context.getString(R.string.RUTA_QLINK_RESTABLECER_PRECIOSVENTA));
        String requestMethod = "GET";

        if (settings.getQlinkVersionCode() >= 37) {
            parameters = ServerConnector.buildRequestParams(context);
            requestMethod = "POST";
        } else {
            parameters.add(new RequestParam("EMPRESA", settings.getErpCompanyCode()));
        }

        // ARTICULO sends the server code codArticuloQLink; the rows are stored under
        // codArticuloDispositivo.
        parameters.add(new RequestParam("ARTICULO", codArticuloQLink));

        do {
            if (intentos > 0) {
                //Hacer una pausa de cinco segundos antes del siguiente intento
                pause();
            }

            intentos++;
            JsonObject jsonObject = httpClient.sendRequestWithParams(url, requestMethod, parameters, 10000, 30000, context);

            if (jsonObject != null) {
                try {
                    JsonArray jsonArray = ServerConnector.extractValues(jsonObject);

                    // The row loop checks cancelled per row but still visits every index, and the
                    // attempt ends as 1.
                    for (int i = 0; i < jsonArray.size(); i++) {
                        if (!cancelled) {
                            JsonObject element = jsonArray.get(i).getAsJsonObject();
                            // COLOR, TALLA, TARIFA and PVP are required: a missing or null value
                            // throws and fails the attempt. PRECIO_MINIMO may be absent.
                            String codColor = element.get("COLOR").getAsString();
                            int codTalla = element.get("TALLA").getAsInt();
                            int codTarifa = element.get("TARIFA").getAsInt();
                            float pvp = element.get("PVP").getAsFloat();
                            float precioMinimo;

                            // An absent or null minimum price is stored as 0.
                            if ((element.get("PRECIO_MINIMO") != null) && (!element.get("PRECIO_MINIMO").isJsonNull())) {
                                precioMinimo = element.get("PRECIO_MINIMO").getAsFloat();
                            } else {
                                precioMinimo = 0f;
                            }

                            long fechaSistema = Calendar.getInstance().getTimeInMillis();

                            SalePrice precioVenta =
                                    new SalePrice(codArticuloDispositivo, codColor, codTalla, codTarifa, pvp, precioMinimo, fechaSistema);

                            // Prices for a colour and size that are not known locally are skipped;
                            // this method does not create the variant.
                            if (database.existsMatch(codArticuloDispositivo, codColor, codTalla)) {
                                // existsSalePrice on article, colour, size and rate picks
                                // insertSalePrice for a new price; otherwise the row is passed to
                                // insertZone.
                                if (!database.existsSalePrice(codArticuloDispositivo, codColor, codTalla, codTarifa)) {
                                    database.insertSalePrice(precioVenta);
                                } else {
                                    database.insertZone(precioVenta);
                                }
                            }
                        }
                    }

                    // 1 even when some rows were skipped by the existsMatch test.
                    resultado = 1;

                } catch (Exception e) {
                    resultado = 0;
                    e.printStackTrace();

                    if (intentos == 3) {
                        LogReporter.logException(context, e,
                                "Restablecer preciosVenta - codEmpresa: " + settings.getErpCompanyCode() + ", articuloQLink: " + codArticuloQLink);
                        LogReporter.recordCrashlyticsException(e);
                    }
                }

            } else {
                resultado = -1;
            }

        } while ((resultado != 1) && intentos < 3);


        return resultado;

    }


	// para versiones Qlink >= 3.7 los parametros se pasan en el cuerpo de la peticion
	public int restoreCompanyData(Context context, DatabaseFacade dbh) {
		// Reads the company's app preferences from the first row of the reply into AppSettings,
		// and the article field mappings into the database. Each setting has its own rule for an
		// absent or null key: some keep the stored value, others are overwritten with a default.
		// Returns 1, 0 when the reply is empty or unreadable, or -1 when the last attempt got no
		// reply.
		LogReporter.logInfo("FuncionesRestablecer", "Restableciendo Preferencias APP...");

		AppSettings settings = AppSettings.getInstance(context);
		String urlString = ServerConnector.buildOldServiceUrl(context, context.getString(R.string.RUTA_QLINK_RESTABLECER_PREFERENCIAS_APP));

		// el do while reintenta la consulta hasta un maximo de 3 veces
		int restoreSuccess = 0, tries = 1;
		List<RequestParam> parameters = new ArrayList<>();
		String method;
		// POST with buildRequestParams from version 37, GET with EMPRESA otherwise. No further
		// parameters are added for this service.
		if (settings.getQlinkVersionCode() >= 37) {
			parameters = ServerConnector.buildRequestParams(context);
			method = "POST";
		}
		else { // versiones menores a 3.7 pasan parametros por url
			parameters.add(new RequestParam("EMPRESA", settings.getErpCompanyCode()));
			method = "GET";
		}
		// tries runs from 1 to 3 and is increased at the end of each pass. A successful pass
		// leaves through the break further down rather than through the loop test.
		do {
			// The pause runs before attempts two and three only.
			if (tries > 1)
				pause();

			// 30 * 1000 is the same 30000 value the other methods pass.
			JsonObject jsonResponse = httpClient.sendRequestWithParams(urlString, method, parameters, 10000, 30 * 1000, context);

			try {
				// No reply gives -1, and the loop tries again while tries is at most 3.
				if (jsonResponse == null) {
					restoreSuccess = -1;
				}
				else {
					// obtiene el resultado en formato JSONArray
					JsonArray resultJsonArray = ServerConnector.extractValues(jsonResponse);

					// A null or empty array is handled like a failed read: result 0, a log line
					// only on the third try, and another attempt.
					if (resultJsonArray != null && resultJsonArray.size() > 0) {
						JsonObject jsonObject = resultJsonArray.get(0).getAsJsonObject();

						// Only the first character counts. 'D', 'E', 'R' and 'S' map to their
						// stock modes, and any other character maps to "nada". For example,
						// "Existencias" starts with 'E' and stores "existencias". An absent, null
						// or empty value leaves the stored mode unchanged.
						String scl_show_stock_app = jsonObject.get("MOSTRAR_STOCK") != null && !jsonObject.get("MOSTRAR_STOCK").isJsonNull() ? jsonObject.get("MOSTRAR_STOCK").getAsString() : null;
						if (scl_show_stock_app != null && !scl_show_stock_app.isEmpty()) {
							switch (scl_show_stock_app.charAt(0)) {
								case 'D':
									settings.setStockDisplay("disponible");
									break;
								case 'E':
									settings.setStockDisplay("existencias");
									break;
								case 'R':
									settings.setStockDisplay("disponible_sincompras");
									break;
								case 'S':
									settings.setStockDisplay("stock");
									break;
								default:
									settings.setStockDisplay("nada");
									break;
							}
						}

						// True for a first character 'S' or '1' and false for anything else. An
						// absent, null or empty value keeps the stored flag.
						String marca_en_docum = jsonObject.get("MARCA_EN_DOCUM") != null && !jsonObject.get("MARCA_EN_DOCUM").isJsonNull() ? jsonObject.get("MARCA_EN_DOCUM").getAsString() : null;
						if (marca_en_docum != null && !marca_en_docum.isEmpty()) {
							char value = marca_en_docum.charAt(0);
							settings.setFilterBrand((value == 'S' || value == '1'));
						}

						// 'A' stores "actual", 'S' stores "solicitar" and any other first
						// character stores "no_solicitar". An absent, null or empty value keeps
						// the stored setting.
						String temporada_en_docum = jsonObject.get("TEMPORADA_EN_DOCUM") != null && !jsonObject.get("TEMPORADA_EN_DOCUM").isJsonNull() ? jsonObject.get("TEMPORADA_EN_DOCUM").getAsString() : null;
						if (temporada_en_docum != null && !temporada_en_docum.isEmpty()) {
							char value = temporada_en_docum.charAt(0);
							switch (value) {
								case 'A':
									settings.setFilterSeason("actual");
									break;
								case 'S':
									settings.setFilterSeason("solicitar");
									break;
								default:
									settings.setFilterSeason("no_solicitar");
									break;
							}
						}

						// obtiene la temporada actual
						String temporada_actual = jsonObject.get("TEMPORADA_ACTUAL") != null && !jsonObject.get("TEMPORADA_ACTUAL").isJsonNull() ? jsonObject.get("TEMPORADA_ACTUAL").getAsString() : "";
						// An empty or missing current season falls back to the name of the first
						// entry of listAllStatuses. If that list is empty too, the empty string is
						// what gets stored.
						if (temporada_actual.equals("")) { //Si no hay ninguna temporada definida, obtiene la primera temporada de la tabla temporadas.
							List<Season> allStatuses = dbh.listAllStatuses();
							if (allStatuses.size() > 0)
								temporada_actual = allStatuses.get(0).getName();
						}

						// Written on every successful read, so an earlier default season is
						// replaced even by an empty value.
						settings.setDefaultSeason(temporada_actual);

						// si viene el almacen al que pertenece la mobile se lo seteamos
						int almacenMobile = jsonObject.get("MOBILE_ALMACEN") != null && !jsonObject.get("MOBILE_ALMACEN").isJsonNull() ? jsonObject.get("MOBILE_ALMACEN").getAsInt() : 0;
						// A warehouse of 0, or a missing value, leaves the stored default
						// warehouse unchanged.
						if (almacenMobile != 0) {
							settings.setDefaultWarehouse(almacenMobile);
						}

						// si viene un correo electronico origen de la mobile lo guardamos
						String email_origen = jsonObject.get("E_MAIL_ENVIOS") != null && !jsonObject.get("E_MAIL_ENVIOS").isJsonNull() ? jsonObject.get("E_MAIL_ENVIOS").getAsString() : "";
						// Always written, so a missing sender address clears the stored one to an
						// empty string.
						settings.setMailOrigin(email_origen);

						String email_copia = jsonObject.get("E_MAIL_COPIAS") != null && !jsonObject.get("E_MAIL_COPIAS").isJsonNull() ? jsonObject.get("E_MAIL_COPIAS").getAsString() : "";
						// Unlike the sender, the copy address is written only when it has
						// non-blank text. A blank or missing value keeps the previous copy
						// address.
						if (!email_copia.trim().isEmpty()) {
							settings.setMailCopy(email_copia);
						}

						/* obtenemos las preferencias de correo smtp */
						String smtp_servidor = jsonObject.get("SMTP_SERV") != null && !jsonObject.get("SMTP_SERV").isJsonNull() ? jsonObject.get("SMTP_SERV").getAsString() : "";
						// The SMTP server, user and password are always overwritten, with an empty
						// string when missing.
						settings.setMailServer(smtp_servidor);

						// si no viene o es nulo se deja activada la autenticacion
						boolean smtp_auth = true;
						// Authentication stays on unless SMTP_AUTH is present, non-null and
						// different from 1. Absent gives true, 1 gives true, and 0 or 2 gives
						// false.
						if (jsonObject.get("SMTP_AUTH") != null && !jsonObject.get("SMTP_AUTH").isJsonNull() && jsonObject.get("SMTP_AUTH").getAsInt() != 1)
							smtp_auth = false;
						settings.setMailAuth(smtp_auth);

						// A missing or null port becomes 587.
						int smtp_puerto = jsonObject.get("SMTP_PORT") != null && !jsonObject.get("SMTP_PORT").isJsonNull() ? jsonObject.get("SMTP_PORT").getAsInt() : 587;
						settings.setMailPort(smtp_puerto);

						// Like the server, the account name is replaced by an empty string when
						// the key is missing.
						String smtp_cuenta = jsonObject.get("SMTP_USER") != null && !jsonObject.get("SMTP_USER").isJsonNull() ? jsonObject.get("SMTP_USER").getAsString() : "";
						settings.setMailUser(smtp_cuenta);

						String smtp_password = jsonObject.get("SMTP_PASS") != null && !jsonObject.get("SMTP_PASS").isJsonNull() ? jsonObject.get("SMTP_PASS").getAsString() : "";
						settings.setMailPassword(smtp_password);

						// si no viene o es nulo se pone a false
						boolean SETIMPORTEIVARTICULO = false;
						// Any value above 0 turns the flag on. A JSON null counts as 0, and an
						// absent key keeps the false default, so the flag is written in every
						// case.
						if (jsonObject.get("HAY_IVA_ARTICULO") != null) {
							int ivaArticulo = jsonObject.get("HAY_IVA_ARTICULO").isJsonNull() ? 0 : jsonObject.get("HAY_IVA_ARTICULO").getAsInt();
							SETIMPORTEIVARTICULO = (ivaArticulo > 0);
						}
						settings.setVatPerArticle(SETIMPORTEIVARTICULO);

						// si viene fuerza la fecha de entrega obtenida por el Qlink y la actualizamos, en caso contrario la pone a false
						boolean fuerzaFentrega = false;
						// True only for an explicit 1. Absent, null or any other number stores
						// false.
						if (jsonObject.get("MOBILE_FORZAR_FENTREGA") != null)
							fuerzaFentrega = !jsonObject.get("MOBILE_FORZAR_FENTREGA").isJsonNull() && jsonObject.get("MOBILE_FORZAR_FENTREGA").getAsInt() == 1;
						settings.setDocDeliveryDate(fuerzaFentrega);

						// si viene forzar la direccion de entrega de la mobile se lo seteamos
						boolean forzarDomicilio = false;
						// Same rule as the forced delivery date: only an explicit 1 turns it on,
						// and the flag is written on every successful read.
						if (jsonObject.get("MOBILE_FORZAR_DOMICILIO") != null) {
							forzarDomicilio = !jsonObject.get("MOBILE_FORZAR_DOMICILIO").isJsonNull() && jsonObject.get("MOBILE_FORZAR_DOMICILIO").getAsInt() == 1;
						}
						settings.setDocForceAddress(forzarDomicilio);


						// 1 stores "tarifa". Any other value, including an absent or null key read
						// as 0, stores "historico".
						int tarifa_o_precioHistorico = jsonObject.get("MOBILE_HISTORICO_PRECIO_TARIFA") != null ? !jsonObject.get("MOBILE_HISTORICO_PRECIO_TARIFA").isJsonNull() ? jsonObject.get("MOBILE_HISTORICO_PRECIO_TARIFA").getAsInt() : 0 : 0;
						String val = tarifa_o_precioHistorico == 1 ? "tarifa" : "historico";
						settings.setRatePriceOption(val);

						// si viene forzar el tipo de documento del cliente se lo seteamos
						boolean forzarTipoDocCliente = false;
						if (jsonObject.get("MOBILE_FORZAR_TIPODOC_CLI") != null) {
							forzarTipoDocCliente = !jsonObject.get("MOBILE_FORZAR_TIPODOC_CLI").isJsonNull() && jsonObject.get("MOBILE_FORZAR_TIPODOC_CLI").getAsInt() == 1;
						}
						settings.setForceClientDocType(forzarTipoDocCliente);

						// si nos viene en Qlink la formaPago de retorno para los pagares, la guardamos en las preferencias
						int formaPago_R_para_pagares = jsonObject.get("MOBILE_FPAGO_R") != null ? !jsonObject.get("MOBILE_FPAGO_R").isJsonNull() ? jsonObject.get("MOBILE_FPAGO_R").getAsInt() : 0 : 0;
						settings.setPaymentMethodExempt(formaPago_R_para_pagares);

						// si nos viene en Qlink la tarifa maxima, la leemos y lo guardamos en las preferencias
						int tarifa_maxima = jsonObject.get("MOBILE_TARIFA_MAX") != null ? !jsonObject.get("MOBILE_TARIFA_MAX").isJsonNull() ? jsonObject.get("MOBILE_TARIFA_MAX").getAsInt() : 3 : 3;
						settings.setMaxRate(tarifa_maxima != 0 ? tarifa_maxima : 3);

						// el Qlink puede bloquear el servicio técnico hasta una fecha y hora determinada
						// si esta activado se actualiza lo que nos mande
						boolean NO_bloqueada = false;

						// A lock time is set only when MOBILE_BLOQ_SERVICIO is 1, the date text is
						// non-empty and DateUtils.parseDateTime gives a non-zero time. Every other
						// path sets NO_bloqueada, and the lock is then cleared.
						int servicioBloqueado = jsonObject.get("MOBILE_BLOQ_SERVICIO") != null ? !jsonObject.get("MOBILE_BLOQ_SERVICIO").isJsonNull() ? jsonObject.get("MOBILE_BLOQ_SERVICIO").getAsInt() : 0 : 0;
						// 0 here also covers an absent or null flag, so the lock is cleared on
						// servers that never send it.
						if (servicioBloqueado == 1) {

							// obtenemos en formato cadena el campo de la fecha y hora de bloqueo del servicio tecnico
							String MOBILE_BLOQ_SERVICIO_FECHA = jsonObject.get("MOBILE_BLOQ_SERVICIO_FECHA") != null
								? !jsonObject.get("MOBILE_BLOQ_SERVICIO_FECHA").isJsonNull()
								? jsonObject.get("MOBILE_BLOQ_SERVICIO_FECHA").getAsString() : null : null;

							// An active flag with a missing, null or empty date is treated as not
							// locked.
							if (MOBILE_BLOQ_SERVICIO_FECHA != null && !MOBILE_BLOQ_SERVICIO_FECHA.isEmpty()) {
								// recogemos la fecha y hora de bloqueo
								long bloqueado = DateUtils.parseDateTime(MOBILE_BLOQ_SERVICIO_FECHA, true).getTimeInMillis();
								// A parsed time of 0 is not stored as a lock; it falls through to
								// the clearing step.
								if (bloqueado != 0) {
									settings.setDeliveryDateLock(bloqueado);
								}
								else
									NO_bloqueada = true;
							}
							else
								NO_bloqueada = true;    // el parámetro está activado pero me viene nula la fecha y hora, por lo que la pongo como no bloqueada
						}
						else
							NO_bloqueada = true;    // el parámetro no está activado, por lo que la pongo como no bloqueada

						// Stores 0 whenever no lock time was stored above, so a lock from an
						// earlier sync does not survive a reply that carries none.
						if (NO_bloqueada)
							settings.setDeliveryDateLock(0);

						// si viene la forma de introduccion de pedidos la seteo
						boolean modoPrepedido = false;
						if (jsonObject.get("MOBILE_MODO_PREPEDIDO") != null) {
							modoPrepedido = !jsonObject.get("MOBILE_MODO_PREPEDIDO").isJsonNull() && jsonObject.get("MOBILE_MODO_PREPEDIDO").getAsInt() == 1;
						}
						settings.setPreorderMode(modoPrepedido);

						// si no viene pongo los dias de historico a 90 por defecto
						int dias_historico = jsonObject.get("DIAS_HISTORICO") != null ? !jsonObject.get("DIAS_HISTORICO").isJsonNull() ? jsonObject.get("DIAS_HISTORICO").getAsInt() : 90 : 90;
						settings.setDataControlHistory(dias_historico);

						int dias_ventas = jsonObject.get("MOBILE_DIAS_VENTAS") != null ? !jsonObject.get("MOBILE_DIAS_VENTAS").isJsonNull() ? jsonObject.get("MOBILE_DIAS_VENTAS").getAsInt() : 0 : 0;
						// A positive day count is stored and the sales-control toggle is turned
						// off. A value of 0, or an absent or null key, turns the toggle on and
						// keeps the stored day count. For example, 30 stores 30 and false, while
						// null stores only true.
						if (dias_ventas > 0) {
							settings.setDataControlSales(dias_ventas);
							settings.setDataControlSalesEnabled(false);   // se desactiva si vienen dias de ventas validos
						}
						else {
							settings.setDataControlSalesEnabled(true);    // si no hay dias ventas valido, se activa la opcion automaticamente
						}

						/* comprobamos si vienen activadas las ofertas complejas */
						boolean complexOffersEnabled = jsonObject.get("ACTIVAR_OFERTAS_COMPLEJAS") != null &&
							!jsonObject.get("ACTIVAR_OFERTAS_COMPLEJAS").isJsonNull() &&
							jsonObject.get("ACTIVAR_OFERTAS_COMPLEJAS").getAsInt() == 1;
						settings.setComplexOffers(complexOffersEnabled);

						// True only for an explicit 1; absent and null store false.
						boolean priorityByArticleCode = jsonObject.get("CODARTCLIPREVALECE") != null && !jsonObject.get("CODARTCLIPREVALECE").isJsonNull() && jsonObject.get("CODARTCLIPREVALECE").getAsInt() == 1;
						settings.setDocPriorityByArticleCode(priorityByArticleCode);


						// si viene un aviso legal para los Pedidos de Trabajo lo capturamos y actualizamos, sino viene lo ponemos a null
						String legalNoticeOT = jsonObject.get("MOBILE_AVISO_LEGAL_OT") != null ? !jsonObject.get("MOBILE_AVISO_LEGAL_OT").isJsonNull() ? jsonObject.get("MOBILE_AVISO_LEGAL_OT").getAsString() : null : null;
						settings.setOrdersLegalNotice(legalNoticeOT);


						// si viene el cliente generico para los cliente de contado lo guardamos
						int clienteGenerico = jsonObject.get("CLIENTE_GENERICO") != null ? !jsonObject.get("CLIENTE_GENERICO").isJsonNull() ? jsonObject.get("CLIENTE_GENERICO").getAsInt() : 0 : 0;
						// What is stored is the result of countByKey for the server's generic
						// client code, not the code itself. A missing value sends 0 to countByKey.
						settings.setGenericClient(dbh.countByKey(clienteGenerico));

						// si viene la prioridad por defecto para los Pedidos de Trabajo la capturamos y actualizamos
						int MOBILE_WOR_PRIORIDAD = jsonObject.get("MOBILE_WOR_PRIORIDAD") != null ? !jsonObject.get("MOBILE_WOR_PRIORIDAD").isJsonNull() ? jsonObject.get("MOBILE_WOR_PRIORIDAD").getAsInt() : 0 : 0;
						settings.setDefaultOrderPriority(MOBILE_WOR_PRIORIDAD);

						// si viene el estado por defecto de los Pedidos de Trabajo lo capturamos y actualizamos
						char MOBILE_WOR_ESTADO = jsonObject.get("MOBILE_WOR_ESTADO") != null ? !jsonObject.get("MOBILE_WOR_ESTADO").isJsonNull() && !jsonObject.get("MOBILE_WOR_ESTADO").getAsString().isEmpty() ? jsonObject.get("MOBILE_WOR_ESTADO").getAsString().charAt(0) : '*' : '*';
						settings.setDefaultErpOrderStatus(MOBILE_WOR_ESTADO);

						boolean workDpt2ShowCompanyInfo = jsonObject.get("MOBILE_WOR_DPT2_INFOEMPRESA") != null && !jsonObject.get("MOBILE_WOR_DPT2_INFOEMPRESA").isJsonNull() && jsonObject.get("MOBILE_WOR_DPT2_INFOEMPRESA").getAsInt() == 1;
						settings.setOrderDpt2ShowCompanyInfo(workDpt2ShowCompanyInfo);

						// si viene el codigo del articulo fijo para las lineas de trabajo lo guardamos y debe existir en la tabla de articulos
						int articuloFijoHorasTrabajo = jsonObject.get("MOBILE_ARTICULO_FIJO") != null ? !jsonObject.get("MOBILE_ARTICULO_FIJO").isJsonNull() ? jsonObject.get("MOBILE_ARTICULO_FIJO").getAsInt() : 0 : 0;
						// comprobamos que exista en la tabla de articulos
						dbh.open();
						// The database is opened and closed around this single lookup. The stored
						// fixed article is whatever findArticleAutonum returns for
						// MOBILE_ARTICULO_FIJO, not the raw value.
						int existeArticuloEnH_Art = dbh.findArticleAutonum(articuloFijoHorasTrabajo);
						dbh.close();

						settings.setArticleFixed(existeArticuloEnH_Art);

						// si viene el tipo de terminal utilizado en la app para cobros con Datafono lo guardamos, si no viene se pone '*'
						char MOBILE_TIPO_COBRO_DATAFONO = jsonObject.get("MOBILE_TIPO_COBRO_DATAFONO") != null ? !jsonObject.get("MOBILE_TIPO_COBRO_DATAFONO").isJsonNull() && !jsonObject.get("MOBILE_TIPO_COBRO_DATAFONO").getAsString().isEmpty() ? jsonObject.get("MOBILE_TIPO_COBRO_DATAFONO").getAsString().charAt(0) : '*' : '*';
						// Same first-character rule as the default order status: '*' when the key
						// is absent, null or empty.
						settings.setPaymentTerminalType(MOBILE_TIPO_COBRO_DATAFONO);

						// capturamos los parametros de lotes para saber si la empresa trabaja con lotes automaticos
						// si los tiene los guardamos
						if (jsonObject.get("AUTO_LOTE") != null && jsonObject.get("LOTE_CODIGO_DIAS") != null && jsonObject.get("LOTE_CADUCIDAD_DIAS") != null) {
							boolean lote_automatico = (jsonObject.get("AUTO_LOTE").isJsonNull() ? 0 : jsonObject.get("AUTO_LOTE").getAsInt()) == 1;
							int dias_codigo_lote = jsonObject.get("LOTE_CODIGO_DIAS").isJsonNull() ? 0 : jsonObject.get("LOTE_CODIGO_DIAS").getAsInt();
							int dias_caducidad = jsonObject.get("LOTE_CADUCIDAD_DIAS").isJsonNull() ? 0 : jsonObject.get("LOTE_CADUCIDAD_DIAS").getAsInt();

							// seteamos los datos capturados de los lotes
							settings.setCompanyAutoLot(lote_automatico);
							settings.setLotCodeDays(dias_codigo_lote);
							settings.setLotExpiryDays(dias_caducidad);
						}

						// capturamos el formato que se usará para la impresión de las líneas en las partes
						int formato_linea_luce_o_no_lucePrecio_luceImporte = jsonObject.get("MOBILE_FORMATO_DETLIN") != null ? !jsonObject.get("MOBILE_FORMATO_DETLIN").isJsonNull() ? jsonObject.get("MOBILE_FORMATO_DETLIN").getAsInt() : 0 : 0;
						// 1 gives "vertical", 2 gives "no", 3 gives "cliente", and 0 or any other
						// number gives "horizontal".
						String val2 = formato_linea_luce_o_no_lucePrecio_luceImporte == 1 ? "vertical" : (formato_linea_luce_o_no_lucePrecio_luceImporte == 2 ? "no" : (formato_linea_luce_o_no_lucePrecio_luceImporte == 3 ? "cliente" : "horizontal"));
						settings.setDocGroupLineDetails(val2);

						// capturamos la opcion del Qlink que nos dice si hay que incluir los precios de las líneas en la impresión de la parte
						int parte_valora_todos_no_precioImporte = jsonObject.get("MOBILE_VALORAR_PRECIOS") != null ? !jsonObject.get("MOBILE_VALORAR_PRECIOS").isJsonNull() ? jsonObject.get("MOBILE_VALORAR_PRECIOS").getAsInt() : 0 : 0;
						// 1 gives "precios", 2 gives "si", 3 gives "cliente", and anything else,
						// including a missing key, gives "no".
						String val3 = parte_valora_todos_no_precioImporte == 1 ? "precios" : (parte_valora_todos_no_precioImporte == 2 ? "si" : (parte_valora_todos_no_precioImporte == 3 ? "cliente" : "no"));
						settings.setDeliveryNotesValued(val3);

						// capturamos la opcion del Qlink que nos dice si las partes de trabajo iran valorados con los precios o no
						int parte_trabajo_valorado = jsonObject.get("MOBILE_VALORAR_PARTES") != null ? !jsonObject.get("MOBILE_VALORAR_PARTES").isJsonNull() ? jsonObject.get("MOBILE_VALORAR_PARTES").getAsInt() : 0 : 0;
						// Only 1 gives "si"; any other value, absent included, gives "no".
						String val4 = parte_trabajo_valorado == 1 ? "si" : "no";
						settings.setPartsValued(val4);

						// indica si se sincroniza el historico de ventas; si no viene o es nulo se sincroniza siempre
						boolean SYNC_SI_historico = jsonObject.get("MOBILE_HISTORICO") == null || jsonObject.get("MOBILE_HISTORICO").isJsonNull() || jsonObject.get("MOBILE_HISTORICO").getAsInt() == 1;
						settings.setSyncHistorySales(SYNC_SI_historico);

						// indica si se sincronizan los pedidos pendientes; si no viene o es nulo se sincronizan siempre
						boolean SYNC_SI_pedidospendientes = jsonObject.get("MOBILE_PEDIDOSPEND") == null || jsonObject.get("MOBILE_PEDIDOSPEND").isJsonNull() || jsonObject.get("MOBILE_PEDIDOSPEND").getAsInt() == 1;
						settings.setSyncHistoryPendingOrders(SYNC_SI_pedidospendientes);

						// indica si se sincronizan los cobros pendientes; si no viene o es nulo se sincronizan siempre
						boolean SYNC_SI_cobrospendientes = jsonObject.get("MOBILE_COBROSPEND") == null || jsonObject.get("MOBILE_COBROSPEND").isJsonNull() || jsonObject.get("MOBILE_COBROSPEND").getAsInt() == 1;
						settings.setSyncHistoryPendingPayments(SYNC_SI_cobrospendientes);

						// indica si se sincroniza el histórico de servicios; si no viene o es nulo se sincroniza siempre
						boolean SYNC_SI_SERVICIOS = jsonObject.get("MOBILE_HISTORICO_SERV") == null || jsonObject.get("MOBILE_HISTORICO_SERV").isJsonNull() || jsonObject.get("MOBILE_HISTORICO_SERV").getAsInt() == 1;
						settings.setSyncHistoryServices(SYNC_SI_SERVICIOS);

						// indica si se sincronizan los top ventas; si no viene o es nulo se sincronizan siempre
						boolean SYNC_SI_topventas = jsonObject.get("MOBILE_TOPVENTAS") == null || jsonObject.get("MOBILE_TOPVENTAS").isJsonNull() || jsonObject.get("MOBILE_TOPVENTAS").getAsInt() == 1;
						settings.setSyncHistoryTopSales(SYNC_SI_topventas);

						// The three article field labels are stored as null when missing, which
						// clears any earlier value.
						String MOBILE_CAMPO_T1 = jsonObject.get("MOBILE_CAMPO_T1") != null ? !jsonObject.get("MOBILE_CAMPO_T1").isJsonNull() ? jsonObject.get("MOBILE_CAMPO_T1").getAsString() : null : null;
						settings.setArticleFieldT1(MOBILE_CAMPO_T1);

						String MOBILE_CAMPO_F1 = jsonObject.get("MOBILE_CAMPO_F1") != null ? !jsonObject.get("MOBILE_CAMPO_F1").isJsonNull() ? jsonObject.get("MOBILE_CAMPO_F1").getAsString() : null : null;
						settings.setArticleFieldF1(MOBILE_CAMPO_F1);

						String MOBILE_CAMPO_F2 = jsonObject.get("MOBILE_CAMPO_F2") != null ? !jsonObject.get("MOBILE_CAMPO_F2").isJsonNull() ? jsonObject.get("MOBILE_CAMPO_F2").getAsString() : null : null;
						settings.setArticleFieldF2(MOBILE_CAMPO_F2);


						// capturamos los mapeos de campos que nos vengan
						// comprobamos cada campo y si tiene valor lo mapeamos, si viene vacio lo borramos
						String[] grupos = new String[]{"CAMPO_T", "CAMPO_F", "CAMPO_DP", "CAMPO_T50_", "CAMPO_T255_", "CAMPO_B"};

						// Builds 32 names: each of the six prefixes with suffixes 1 to 5, then two
						// fixed names. For example, "CAMPO_T50_" with 3 gives "CAMPO_T50_3", which
						// is looked up in the reply as "MOBILE_CAMPO_T50_3" and stored under
						// "CAMPO_T50_3".
						List<String> nombreCampos = new ArrayList<>();
						for (String campo : grupos)
							for (int i = 1; i <= 5; i++)
								nombreCampos.add(campo + i);

						nombreCampos.add("DESCRIPCIONARANCELARIA");
						nombreCampos.add("PTDAARANCELARIA");

						// Each field has three outcomes. An absent or null key leaves the stored
						// mapping alone, an empty string deletes it through
						// deleteArticleMetaByKey, and any other text saves it. The database is
						// opened and closed once for each field that has a value.
						for (String nombreCampo : nombreCampos) {
							String nombreCampoAux = "MOBILE_" + nombreCampo;
							String valorCampo = (jsonObject.get(nombreCampoAux) != null && !jsonObject.get(nombreCampoAux).isJsonNull()) ? jsonObject.get(nombreCampoAux).getAsString() : null;

							if (valorCampo != null) {
								dbh.open();
								if (!valorCampo.isEmpty())
									dbh.saveArticleMeta(nombreCampo, valorCampo);
								else
									dbh.deleteArticleMetaByKey(nombreCampo);
								dbh.close();
							}
						}

						// objeto para almacen por linea
						boolean almacenPorLinea = jsonObject.get("ALMACENPORLINEA") != null && !jsonObject.get("ALMACENPORLINEA").isJsonNull() && jsonObject.get("ALMACENPORLINEA").getAsInt() == 1;
						settings.setCompanyWarehousePerLine(almacenPorLinea);

						// Runs only after every setter above. If an exception interrupts the
						// block, the settings already written stay, and this call is skipped for
						// that attempt.
						settings.resetPreferences();

						// The break leaves the do-while at once, so tries is not increased after a
						// successful pass.
						restoreSuccess = 1;
						break;
					}
					else {
						// The empty-reply log line is written only on the last attempt; earlier
						// empty replies just retry.
						if (tries == 3) LogReporter.writeLogEntry(context, "FuncionesRestablecer", "ERROR", "restablecerPreferencias: El array de valores es nulo o esta vacio");
						restoreSuccess = 0;
					}
				}
			}
			catch (Exception e) {
				// Settings written earlier in this attempt are not rolled back; the next attempt
				// writes them again from its own reply.
				e.printStackTrace();
				if (tries == 3) {
					LogReporter.logException(context, e, "restablecerPreferenciasAppGSON - codEmpresa: " + settings.getErpCompanyCode());
					LogReporter.recordCrashlyticsException(e);
				}
				restoreSuccess = 0;
			}
			// Increased after each failed pass, so the loop test allows at most three passes.
			tries++;
		} while (restoreSuccess != 1 && tries <= 3);  // si hay algún error intenta restaurarlo hasta un máximo de 3 veces

		return restoreSuccess;
	}




    /**
     * Restablece las preferencias de la empresa desde el servidor (Qlink).
     *
     * @param mode          GF o BF delegan en SyncFunctions; cualquier otro valor restablece las preferencias.
     * @param mContext      Contexto de la app.
     * @return              1=OK, 0=Error, -1=Sin respuesta.
     */
    public int restoreByCode(String mode, Context mContext) {
        // Fetches the company profile and writes it to AppSettings. resultado starts at -1 and
        // each attempt replaces it. The modes "GF" and "BF" skip the request entirely.
        String url;
        int intentos = 1;
        int resultado = -1;

        AppSettings sp = AppSettings.getInstance(mContext);

        // mode must not be null, since equals is called on it. "BF" passes true and "GF" passes
        // false to downloadCompanyLogo, and the method returns 1 whatever the download did.
        if (mode.equals("GF") || mode.equals("BF")) {
            SyncFunctions.downloadCompanyLogo(mContext, mode.equals("BF"));
            return 1;
        }

        // params starts empty and is replaced by buildRequestParams from version 37.
        List<RequestParam> params = new ArrayList<>();
        url = ServerConnector.buildOldServiceUrl(mContext, mContext.getString(R.string.RUTA_QLINK_RESTABLECER_PREFERENCIAS_EMPRESA));

        String method;
        if ((sp.getQlinkVersionCode() >= 37)) {
            params = ServerConnector.buildRequestParams(mContext);
            method = "POST";
        } else {
            params.add(new RequestParam("EMPRESA", sp.getErpCompanyCode()));
            method = "GET";
        }

        do {
            if (intentos > 1) pause();

            JsonObject jsonObject = httpClient.sendRequestWithParams(url, method, params, 10 * 1000, 30 * 1000, mContext);

            if (jsonObject != null) {
                try {
                    JsonArray jsonArray = ServerConnector.extractValues(jsonObject);
                    // Only the first row is read. An empty array throws, and the attempt counts as
                    // 0.
                    JsonObject jsonPrefEmpresa = jsonArray.get(0).getAsJsonObject();

                    // Every company field below is written on each success, with null when its key
                    // is absent or null, so values cleared on the server are cleared here too.
                    sp.setCompanyName(jsonPrefEmpresa.get("NOMBRE") != null && !jsonPrefEmpresa.get("NOMBRE").isJsonNull() ? jsonPrefEmpresa.get("NOMBRE").getAsString() : null);
                    sp.setCompanyBrand(jsonPrefEmpresa.get("SUBTITULO") != null && !jsonPrefEmpresa.get("SUBTITULO").isJsonNull() ? jsonPrefEmpresa.get("SUBTITULO").getAsString() : null);
                    sp.setCompanyCountry(jsonPrefEmpresa.get("PAIS") != null && !jsonPrefEmpresa.get("PAIS").isJsonNull() ? jsonPrefEmpresa.get("PAIS").getAsString() : null);
                    sp.setCompanyCountryCode(jsonPrefEmpresa.get("CODIGO_PAIS") != null && !jsonPrefEmpresa.get("CODIGO_PAIS").isJsonNull() ? jsonPrefEmpresa.get("CODIGO_PAIS").getAsString() : null);
                    sp.setCompanyTaxId(jsonPrefEmpresa.get("NIF") != null && !jsonPrefEmpresa.get("NIF").isJsonNull() ? jsonPrefEmpresa.get("NIF").getAsString() : null);
                    sp.setCompanyAddress(jsonPrefEmpresa.get("DIRECCION") != null && !jsonPrefEmpresa.get("DIRECCION").isJsonNull() ? jsonPrefEmpresa.get("DIRECCION").getAsString() : null);
                    sp.setCompanyPostalCode(jsonPrefEmpresa.get("CODIGO_POSTAL") != null && !jsonPrefEmpresa.get("CODIGO_POSTAL").isJsonNull() ? jsonPrefEmpresa.get("CODIGO_POSTAL").getAsString() : null);
                    sp.setCompanyTown(jsonPrefEmpresa.get("POBLACION") != null && !jsonPrefEmpresa.get("POBLACION").isJsonNull() ? jsonPrefEmpresa.get("POBLACION").getAsString() : null);
                    sp.setCompanyProvince(jsonPrefEmpresa.get("PROVINCIA") != null && !jsonPrefEmpresa.get("PROVINCIA").isJsonNull() ? jsonPrefEmpresa.get("PROVINCIA").getAsString() : null);
                    sp.setCompanyPrefix(jsonPrefEmpresa.get("PREFIJO") != null && !jsonPrefEmpresa.get("PREFIJO").isJsonNull() ? jsonPrefEmpresa.get("PREFIJO").getAsString() : null);
                    sp.setCompanyPhone1(jsonPrefEmpresa.get("TELEFONO1") != null && !jsonPrefEmpresa.get("TELEFONO1").isJsonNull() ? jsonPrefEmpresa.get("TELEFONO1").getAsString() : null);
                    sp.setCompanyPhone2(jsonPrefEmpresa.get("TELEFONO2") != null && !jsonPrefEmpresa.get("TELEFONO2").isJsonNull() ? jsonPrefEmpresa.get("TELEFONO2").getAsString() : null);
                    sp.setCompanyFax(jsonPrefEmpresa.get("FAX") != null && !jsonPrefEmpresa.get("FAX").isJsonNull() ? jsonPrefEmpresa.get("FAX").getAsString() : null);
                    sp.setCompanyEmail(jsonPrefEmpresa.get("E_MAIL") != null && !jsonPrefEmpresa.get("E_MAIL").isJsonNull() ? jsonPrefEmpresa.get("E_MAIL").getAsString() : null);
                    sp.setCompanyWeb(jsonPrefEmpresa.get("WEB") != null && !jsonPrefEmpresa.get("WEB").isJsonNull() ? jsonPrefEmpresa.get("WEB").getAsString() : null);
                    // Coordinates default to 0 rather than null.
                    sp.setCompanyLatitude(jsonPrefEmpresa.get("LATITUD") != null && !jsonPrefEmpresa.get("LATITUD").isJsonNull() ? jsonPrefEmpresa.get("LATITUD").getAsDouble() : 0);
                    sp.setCompanyLongitude(jsonPrefEmpresa.get("LONGITUD") != null && !jsonPrefEmpresa.get("LONGITUD").isJsonNull() ? jsonPrefEmpresa.get("LONGITUD").getAsDouble() : 0);
                    sp.setCompanyDecree(jsonPrefEmpresa.get("DECRETO") != null && !jsonPrefEmpresa.get("DECRETO").isJsonNull() ? jsonPrefEmpresa.get("DECRETO").getAsString() : null);
                    sp.setCompanyRegistry(jsonPrefEmpresa.get("REGISTRO") != null && !jsonPrefEmpresa.get("REGISTRO").isJsonNull() ? jsonPrefEmpresa.get("REGISTRO").getAsString() : null);
                    sp.setCompanyObservations(jsonPrefEmpresa.get("OBSERVACIONES") != null && !jsonPrefEmpresa.get("OBSERVACIONES").isJsonNull() ? jsonPrefEmpresa.get("OBSERVACIONES").getAsString() : null);
                    sp.setCompanySum(jsonPrefEmpresa.get("SUMA") != null && !jsonPrefEmpresa.get("SUMA").isJsonNull() ? jsonPrefEmpresa.get("SUMA").getAsString() : null);
                    sp.setCompanyLegalNotice(jsonPrefEmpresa.get("AVISO_LEGAL") != null && !jsonPrefEmpresa.get("AVISO_LEGAL").isJsonNull() ? jsonPrefEmpresa.get("AVISO_LEGAL").getAsString() : null);
                    sp.setCompanyPrivacy(jsonPrefEmpresa.get("POLITICA_PRIVACIDAD") != null && !jsonPrefEmpresa.get("POLITICA_PRIVACIDAD").isJsonNull() ? jsonPrefEmpresa.get("POLITICA_PRIVACIDAD").getAsString() : null);
                    sp.setCompanyClientPrivacy(jsonPrefEmpresa.get("POLITICA_PRIVACIDAD_CLIENTES") != null && !jsonPrefEmpresa.get("POLITICA_PRIVACIDAD_CLIENTES").isJsonNull() ? jsonPrefEmpresa.get("POLITICA_PRIVACIDAD_CLIENTES").getAsString() : null);
                    sp.setCompanySizeDesc(jsonPrefEmpresa.get("DESC_TALLA") != null && !jsonPrefEmpresa.get("DESC_TALLA").isJsonNull() ? jsonPrefEmpresa.get("DESC_TALLA").getAsString() : null);
                    sp.setCompanyColorDesc(jsonPrefEmpresa.get("DESC_COLOR") != null && !jsonPrefEmpresa.get("DESC_COLOR").isJsonNull() ? jsonPrefEmpresa.get("DESC_COLOR").getAsString() : null);
                    sp.setCompanyFamilyDesc(jsonPrefEmpresa.get("DESC_FAMILIA") != null && !jsonPrefEmpresa.get("DESC_FAMILIA").isJsonNull() ? jsonPrefEmpresa.get("DESC_FAMILIA").getAsString() : null);
                    sp.setCompanyBrandDesc(jsonPrefEmpresa.get("DESC_MARCA") != null && !jsonPrefEmpresa.get("DESC_MARCA").isJsonNull() ? jsonPrefEmpresa.get("DESC_MARCA").getAsString() : null);

                    // An absent, null or empty label is replaced by the app's own string
                    // label_centro_de_coste.
                    String sCostCenterDesc = null;
                    if (jsonPrefEmpresa.get("DESC_CENTRO_COSTE") != null && !jsonPrefEmpresa.get("DESC_CENTRO_COSTE").isJsonNull() && !jsonPrefEmpresa.get("DESC_CENTRO_COSTE").getAsString().isEmpty()) {
                        sCostCenterDesc = jsonPrefEmpresa.get("DESC_CENTRO_COSTE").getAsString();
                    } else
                        sCostCenterDesc = mContext.getString(R.string.label_centro_de_coste);

                    sp.setCostCenterDesc(sCostCenterDesc);
                    // Price and quantity decimals default to 2 when absent or null.
                    sp.setCompanyPriceDecimals(jsonPrefEmpresa.get("DECIMALES_PRECIOS") != null && !jsonPrefEmpresa.get("DECIMALES_PRECIOS").isJsonNull() ? jsonPrefEmpresa.get("DECIMALES_PRECIOS").getAsInt() : 2);
                    sp.setCompanyQuantityDecimals(jsonPrefEmpresa.get("DECIMALES_CANTIDADES") != null && !jsonPrefEmpresa.get("DECIMALES_CANTIDADES").isJsonNull() ? jsonPrefEmpresa.get("DECIMALES_CANTIDADES").getAsInt() : 2);
                    // These lot settings are written on every success, each with its own default.
                    // restoreCompanyData writes them only when all three keys are present. Auto
                    // lots are enabled only for AUTO_LOTE equal to 1.
                    sp.setCompanyAutoLot((jsonPrefEmpresa.get("AUTO_LOTE") != null && !jsonPrefEmpresa.get("AUTO_LOTE").isJsonNull() ? jsonPrefEmpresa.get("AUTO_LOTE").getAsInt() : 0) == 1);
                    sp.setLotCodeDays(jsonPrefEmpresa.get("LOTE_CODIGO_DIAS") != null && !jsonPrefEmpresa.get("LOTE_CODIGO_DIAS").isJsonNull() ? jsonPrefEmpresa.get("LOTE_CODIGO_DIAS").getAsInt() : 0);
                    sp.setLotExpiryDays(jsonPrefEmpresa.get("LOTE_CADUCIDAD_DIAS") != null && !jsonPrefEmpresa.get("LOTE_CADUCIDAD_DIAS").isJsonNull() ? jsonPrefEmpresa.get("LOTE_CADUCIDAD_DIAS").getAsInt() : 0);
                    // True only for an explicit 1.
                    sp.setLineWeightAsQuantity(jsonPrefEmpresa.get("CB_UTILIZAR_PESO_CANTIDAD") != null && !jsonPrefEmpresa.get("CB_UTILIZAR_PESO_CANTIDAD").isJsonNull() && jsonPrefEmpresa.get("CB_UTILIZAR_PESO_CANTIDAD").getAsInt() == 1);

                    // Called once, after all setters of a successful attempt.
                    sp.resetPreferences();

                    resultado = 1;

                } catch (Exception e) {
                    resultado = 0;
                    e.printStackTrace();
                    if (intentos == 3) {
                        LogReporter.logException(mContext, e, "restablecerPreferenciasEmpresaGSON - codEmpresa: " + sp.getErpCompanyCode());
                        LogReporter.recordCrashlyticsException(e);
                    }
                }

            } else
                resultado = -1;

            intentos++;

        } while (resultado != 1 && intentos <= 3);

        return resultado;
    }

    /**
     * Restablece datos de un representante específico desde el servidor (Qlink).
     *
     * @param rep         Código del representante.
     * @param mContext    Contexto de la app.
     * @param mDatabase   Database.
     * @return            1=OK, 0=Error, -1=Sin respuesta.
     */
    protected int restoreSalesRep(int rep, Context mContext, DatabaseFacade mDatabase) {
        // Restores one sales rep by code and inserts it only when existsSalesRep is false. The
        // retry loop also requires isImport(), so with import switched off a failed first attempt
        // is returned without a retry.
        String url;
        int intentos = 1;
        int resultado = -1;

        LogReporter.logInfo("FuncionesRestablecer", "Restableciendo Representante " + rep + "...");

        AppSettings sp = AppSettings.getInstance(mContext);

        List<RequestParam> params = new ArrayList<>();
        url = ServerConnector.buildOldServiceUrl(mContext, mContext.getString(R.string.RUTA_QLINK_RESTABLECER_REPRESENTANTE));

        String method;
        if (sp.getQlinkVersionCode() >= 37) {
            params = ServerConnector.buildRequestParams(mContext);
            method = "POST";
        } else {
            params.add(new RequestParam("EMPRESA", sp.getErpCompanyCode()));
            method = "GET";
        }

        // REPRESENTANTE is appended after the version-specific parameters.
        params.add(new RequestParam("REPRESENTANTE", rep));

        do {
            if (intentos > 1) pause();

            JsonObject jsonObject = httpClient.sendRequestWithParams(url, method, params, 10 * 1000, 30 * 1000, mContext);

            if (jsonObject != null) {
                try {
                    JsonArray jsonArray = ServerConnector.extractValues(jsonObject);
                    int longitudDatos = jsonArray.size();

                    // An empty reply stores nothing and still ends as 1.
                    if (longitudDatos > 0) {
                        JsonObject jsonRepresentante = jsonArray.get(0).getAsJsonObject();

                        // The stored code is the requested rep, not a value read from the reply.
                        int codigo = rep;
                        String descripcion = jsonRepresentante.get("NOMBRE") != null && !jsonRepresentante.get("NOMBRE").isJsonNull() ? jsonRepresentante.get("NOMBRE").getAsString() : "";
                        int canal= jsonRepresentante.get("CANAL") != null && !jsonRepresentante.get("CANAL").isJsonNull() ? jsonRepresentante.get("CANAL").getAsInt(): 0;
                        int tarifa= jsonRepresentante.get("TARIFA") != null && !jsonRepresentante.get("TARIFA").isJsonNull() ? jsonRepresentante.get("TARIFA").getAsInt(): 0;
                        double totalComision = jsonRepresentante.get("TOTALCOMISION") != null && !jsonRepresentante.get("TOTALCOMISION").isJsonNull() ? jsonRepresentante.get("TOTALCOMISION").getAsDouble() : 0;
                        double totalVentas = jsonRepresentante.get("TOTALVENTAS") != null && !jsonRepresentante.get("TOTALVENTAS").isJsonNull() ? jsonRepresentante.get("TOTALVENTAS").getAsDouble() : 0;
                        double salary = jsonRepresentante.get("SUELDO_BASE") != null && !jsonRepresentante.get("SUELDO_BASE").isJsonNull() ? jsonRepresentante.get("SUELDO_BASE").getAsDouble() : 0;
                        double objectiveM1 = jsonRepresentante.get("OBJETIVO_M1") != null && !jsonRepresentante.get("OBJETIVO_M1").isJsonNull() ? jsonRepresentante.get("OBJETIVO_M1").getAsDouble() : 0;
                        double objectiveM2 = jsonRepresentante.get("OBJETIVO_M2") != null && !jsonRepresentante.get("OBJETIVO_M2").isJsonNull() ? jsonRepresentante.get("OBJETIVO_M2").getAsDouble() : 0;
                        double objectiveM3 = jsonRepresentante.get("OBJETIVO_M3") != null && !jsonRepresentante.get("OBJETIVO_M3").isJsonNull() ? jsonRepresentante.get("OBJETIVO_M3").getAsDouble() : 0;
                        double objectiveM4 = jsonRepresentante.get("OBJETIVO_M4") != null && !jsonRepresentante.get("OBJETIVO_M4").isJsonNull() ? jsonRepresentante.get("OBJETIVO_M4").getAsDouble() : 0;
                        double objectiveM5 = jsonRepresentante.get("OBJETIVO_M5") != null && !jsonRepresentante.get("OBJETIVO_M5").isJsonNull() ? jsonRepresentante.get("OBJETIVO_M5").getAsDouble() : 0;
                        double objectiveM6 = jsonRepresentante.get("OBJETIVO_M6") != null && !jsonRepresentante.get("OBJETIVO_M6").isJsonNull() ? jsonRepresentante.get("OBJETIVO_M6").getAsDouble() : 0;
                        double objectiveM7 = jsonRepresentante.get("OBJETIVO_M7") != null && !jsonRepresentante.get("OBJETIVO_M7").isJsonNull() ? jsonRepresentante.get("OBJETIVO_M7").getAsDouble() : 0;
                        double objectiveM8 = jsonRepresentante.get("OBJETIVO_M8") != null && !jsonRepresentante.get("OBJETIVO_M8").isJsonNull() ? jsonRepresentante.get("OBJETIVO_M8").getAsDouble() : 0;
                        double objectiveM9 = jsonRepresentante.get("OBJETIVO_M9") != null && !jsonRepresentante.get("OBJETIVO_M9").isJsonNull() ? jsonRepresentante.get("OBJETIVO_M9").getAsDouble() : 0;
                        double objectiveM10 = jsonRepresentante.get("OBJETIVO_M10") != null && !jsonRepresentante.get("OBJETIVO_M10").isJsonNull() ? jsonRepresentante.get("OBJETIVO_M10").getAsDouble() : 0;
                        double objectiveM11 = jsonRepresentante.get("OBJETIVO_M11") != null && !jsonRepresentante.get("OBJETIVO_M11").isJsonNull() ? jsonRepresentante.get("OBJETIVO_M11").getAsDouble() : 0;
                        double objectiveM12 = jsonRepresentante.get("OBJETIVO_M12") != null && !jsonRepresentante.get("OBJETIVO_M12").isJsonNull() ? jsonRepresentante.get("OBJETIVO_M12").getAsDouble() : 0;
                        double minimumSales = jsonRepresentante.get("VENTAS_MINIMAS") != null && !jsonRepresentante.get("VENTAS_MINIMAS").isJsonNull() ? jsonRepresentante.get("VENTAS_MINIMAS").getAsDouble() : 0;
                        int store = jsonRepresentante.get("ALMACEN") != null && !jsonRepresentante.get("ALMACEN").isJsonNull() ? jsonRepresentante.get("ALMACEN").getAsInt() : 0;
                        int principalStore= jsonRepresentante.get("ALMACEN_CENTRAL") != null && !jsonRepresentante.get("ALMACEN_CENTRAL").isJsonNull() ? jsonRepresentante.get("ALMACEN_CENTRAL").getAsInt() : 0;

                        // A rate of 0, including a missing or null TARIFA, is stored as 1. The
                        // twelve monthly targets and the other amounts default to 0.
                        SalesRep representante = new SalesRep(codigo, descripcion, canal,
                                tarifa == 0 ? 1 : tarifa, totalComision, totalVentas, salary, objectiveM1, objectiveM2, objectiveM3, objectiveM4,
                                objectiveM5, objectiveM6, objectiveM7, objectiveM8, objectiveM9, objectiveM10, objectiveM11, objectiveM12, minimumSales,
                                store, principalStore, Calendar.getInstance().getTimeInMillis());

                        // An existing rep is not updated, so its stored figures and targets stay
                        // as they were.
                        if (!mDatabase.existsSalesRep(rep))
                            mDatabase.saveSalesRep(representante);
                    }

                    resultado = 1;

                } catch (Exception e) {
                    resultado = 0;
                    e.printStackTrace();
                    if (intentos == 3) {
                        LogReporter.logException(mContext, e, "restablecerRepresentante - codEmpresa: " + sp.getErpCompanyCode() + ", codRepresentante: " + rep);
                        LogReporter.recordCrashlyticsException(e);
                    }
                }

            } else
                resultado = -1;

            intentos++;

        } while (resultado != 1 && intentos <= 3 && sp.isImport());

        return resultado;

    }

    /**
     * Restablece datos de una ruta específica desde el servidor (Qlink).
     *
     * @param ruta         Ruta a restaurar.
     * @param mContext     Contexto de la app.
     * @param mDatabase    Database.
     * @return             1=OK, 0=Error, -1=Sin respuesta.
     */
    protected int restoreRoute(String ruta, Context mContext, DatabaseFacade mDatabase) {
        // Restores one route's description and sales rep and inserts the route when it is missing.
        // As in restoreSalesRep, retries stop as soon as isImport() is false.
        String url;
        int intentos = 1;
        int resultado = -1;

        LogReporter.logInfo("FuncionesRestablecer", "Restableciendo Ruta " + ruta + "...");

        AppSettings sp = AppSettings.getInstance(mContext);

        List<RequestParam> params = new ArrayList<>();
        url = ServerConnector.buildOldServiceUrl(mContext, mContext.getString(R.string.RUTA_QLINK_RESTABLECER_RUTAS));

        String method;
        if (sp.getQlinkVersionCode() >= 37) {
            params = ServerConnector.buildRequestParams(mContext);
            method = "POST";
        } else {
            int empresa = sp.getErpCompanyCode();
            params.add(new RequestParam("EMPRESA",empresa));
            method = "GET";
        }

        // RUTA is a string code sent as given.
        params.add(new RequestParam("RUTA", ruta));

        do {
            if (intentos > 1) pause();

            JsonObject jsonObject = httpClient.sendRequestWithParams(url, method, params, 10 * 1000, 30 * 1000, mContext);

            if (jsonObject != null) {
                try {
                    JsonArray jsonArray = ServerConnector.extractValues(jsonObject);
                    // Only the first row is read. An empty reply throws and counts as 0.
                    JsonObject jsonRuta = jsonArray.get(0).getAsJsonObject();

                    String codigo = ruta;
                    String descripcion = jsonRuta.get("DESCRIPCION") != null && !jsonRuta.get("DESCRIPCION").isJsonNull() ? jsonRuta.get("DESCRIPCION").getAsString() : "";
                    int representante = jsonRuta.get("REPRESENTANTE") != null && !jsonRuta.get("REPRESENTANTE").isJsonNull() ? jsonRuta.get("REPRESENTANTE").getAsInt() : 0;
                    // The route keeps the requested code. REPRESENTANTE defaults to 0 and
                    // DESCRIPCION to an empty string.
                    Route route = new Route(codigo, descripcion, representante, Calendar.getInstance().getTimeInMillis());

                    // The route is inserted only when existsRoute is false for this code. An
                    // existing row keeps its old description and rep.
                    if (!mDatabase.existsRoute(ruta))
                        mDatabase.insertRoute(route);

                    resultado = 1;

                } catch (Exception e) {
                    resultado = 0;
                    e.printStackTrace();
                    if (intentos == 3) {
                        LogReporter.logException(mContext, e, "restablecerRutas - codEmpresa: " + sp.getErpCompanyCode() + ", codRuta: " + ruta);
                        LogReporter.recordCrashlyticsException(e);
                    }
                }

            } else
                resultado = -1;

            intentos++;

        } while (resultado != 1 && intentos <= 3 && sp.isImport());

        return resultado;

    }

    /**
     * Restablece los detalles de días de visita para una ruta/cliente/domicilio específicos desde el servidor (Qlink).
     *
     * @param ruta          Ruta.
     * @param cliente       Código cliente.
     * @param domicilio     Domicilio.
     * @param mContext      Contexto de la app.
     * @param mDatabase     Database.
     * @return            1=OK, 0=Error, -1=Sin respuesta.
     */
    protected int restoreRouteVisitDays(String ruta, int cliente, int domicilio, Context mContext, DatabaseFacade mDatabase) {
        // Restores the visit day of one client address on a route. The server is asked with its
        // own client and address codes. The row is stored under the local client code and the
        // local address code found for them.
        String url;
        int resultado = -1;
        int intentos = 1;
        int longitudDatos;

        LogReporter.logInfo("FuncionesRestablecer", "Restableciendo Ruta Visita Dias [" + ruta + ", " + cliente + ", " + domicilio + "] ...");

        AppSettings sp = AppSettings.getInstance(mContext);

        // Código interno del cliente
        int codigoCliente = mDatabase.countByKey(cliente);
        // The request is made when countByKey gives 0 or the local client is present. A non-zero
        // local code whose client is not present returns 1 without any request.
        if (codigoCliente == 0 || mDatabase.isPresent(codigoCliente)) {
            // Local address code for the client and the server address number. It becomes the
            // third key of the visit day row.
            int sessionNumber = mDatabase.findAddressCodeByQlink(codigoCliente, domicilio);

            List<RequestParam> params = new ArrayList<>();
            url = ServerConnector.buildOldServiceUrl(mContext, mContext.getString(R.string.RUTA_QLINK_RESTABLECER_RUTAS_VISITA_DIAS));

            String method;
            if (sp.getQlinkVersionCode() >= 37) {
                params = ServerConnector.buildRequestParams(mContext);
                method = "POST";
            } else {
                // Older servers also receive USUARIO among the GET parameters.
                params.add(new RequestParam("EMPRESA", sp.getErpCompanyCode()));
                params.add(new RequestParam("USUARIO", sp.getUserCode()));
                method = "GET";
            }

            // The three route keys are appended after the version-specific parameters; cliente and
            // domicilio are the server codes.
            params.add(new RequestParam("CODRUTA", ruta));
            params.add(new RequestParam("CLIENTE", cliente));
            params.add(new RequestParam("DOMICILIO", domicilio));

            do {
                if (intentos > 1) pause();

                JsonObject jsonObject = httpClient.sendRequestWithParams(url, method, params, 10 * 1000, 30 * 1000, mContext);

                if (jsonObject != null) {
                    try {
                        JsonArray jsonArray = ServerConnector.extractValues(jsonObject);
                        JsonObject jsonDia;
                        longitudDatos = jsonArray.size();

                        // Only the first row is used, even when several come back. An empty reply
                        // stores nothing and still ends as 1.
                        if (longitudDatos > 0) {
                            jsonDia = jsonArray.get(0).getAsJsonObject();

                            String sessionKey = ruta;
                            int recordNumber = codigoCliente;
                            int sessionNum = sessionNumber;
                            // A missing or null DIA_VISITA is stored as day 0.
                            int dia = jsonDia.get("DIA_VISITA") != null && !jsonDia.get("DIA_VISITA").isJsonNull() ? jsonDia.get("DIA_VISITA").getAsInt() : 0;

                            RouteVisitDay rutaVisitaCliente = new RouteVisitDay(sessionKey, recordNumber, sessionNum, dia);

                            // dia is one of the four lookup values. A reply with a different day
                            // for the same route, client and address therefore does not match the
                            // stored row, and it goes to insertRouteVisitDay.
                            if (!mDatabase.existsRouteVisitDay(sessionKey, recordNumber, sessionNum, dia))
                                mDatabase.insertRouteVisitDay(rutaVisitaCliente);
                            else
                                mDatabase.updateRouteVisitDay(rutaVisitaCliente);
                        }

                        // 1 also covers an empty reply.
                        resultado = 1;

                    } catch (Exception e) {
                        resultado = 0;
                        e.printStackTrace();
                        if (intentos == 3) {
                            LogReporter.logException(mContext, e, "restablecerRutasVisitaClientes - codEmpresa: " + sp.getErpCompanyCode() + ", codRuta: " + ruta);
                            LogReporter.recordCrashlyticsException(e);
                        }
                    }

                } else
                    resultado = -1;

                intentos++;

            } while (resultado != 1 && intentos <= 3 && sp.isImport());

        } else
            resultado = 1;

        return resultado;

    }

    /**
     * Restablece las visitas de clientes para una ruta específica desde el servidor (Qlink).
     *
     * @param ruta          Ruta.
     * @param mContext      Contexto de la app.
     * @param mDatabase     Database.
     * @return            1=OK, 0=Error, -1=Sin respuesta.
     */
    protected int restoreRouteClientVisits(String ruta, Context mContext, DatabaseFacade mDatabase) {
        // Restores every client visit of one route. For each row it makes sure the client exists
        // locally, syncing it when needed. It then upserts the route-client row and restores that
        // client's visit day through restoreRouteVisitDays.
        String url;
        int resultado = -1;
        int intentos = 1;

        LogReporter.logInfo("FuncionesRestablecer", "Restableciendo Ruta Visita Clientes " + ruta + "...");

        AppSettings sp = AppSettings.getInstance(mContext);

        List<RequestParam> params = new ArrayList<>();
        url = ServerConnector.buildOldServiceUrl(mContext, mContext.getString(R.string.RUTA_QLINK_RESTABLECER_RUTAS_VISITA_CLIENTES));

        String method;
        if (sp.getQlinkVersionCode() >= 37) {
            params = ServerConnector.buildRequestParams(mContext);
            method = "POST";
        } else {
            params.add(new RequestParam("EMPRESA", sp.getErpCompanyCode()));
            params.add(new RequestParam("USUARIO", sp.getUserCode()));
            method = "GET";
        }

        params.add(new RequestParam("CODRUTA", ruta));

        do {
            if (intentos > 1) pause();

            JsonObject jsonObject = httpClient.sendRequestWithParams(url, method, params, 10 * 1000, 30 * 1000, mContext);

            if (jsonObject != null) {
                try {

                    JsonArray jsonArray = ServerConnector.extractValues(jsonObject);
                    // Rows are walked while isImport() holds. Switching import off ends the walk,
                    // and the attempt still returns 1.
                    int longitudDatos = jsonArray.size();

                    int aux = 0;

                    // Por cada cliente a visitar
                    while ((aux < longitudDatos) && sp.isImport()) {
                        JsonObject jsonCliente = jsonArray.get(aux).getAsJsonObject();

                        int cliente = jsonCliente.get("CLIENTE") != null && !jsonCliente.get("CLIENTE").isJsonNull() ? jsonCliente.get("CLIENTE").getAsInt() : 0;
                        int domicilio = jsonCliente.get("DOMICILIO") != null && !jsonCliente.get("DOMICILIO").isJsonNull() ? jsonCliente.get("DOMICILIO").getAsInt() : 0;
                        int diaVisita = jsonCliente.get("DIA_VISITA") != null && !jsonCliente.get("DIA_VISITA").isJsonNull() ? jsonCliente.get("DIA_VISITA").getAsInt(): 0;
                        int ordenVisita = jsonCliente.get("ORDEN_VISITA") != null && !jsonCliente.get("ORDEN_VISITA").isJsonNull() ? jsonCliente.get("ORDEN_VISITA").getAsInt(): 0;
                        // DIAS_INTERVALO defaults to -1 while the other numbers default to 0, so a
                        // missing interval can be told apart from an interval of 0.
                        int diasIntervalo = jsonCliente.get("DIAS_INTERVALO") != null && !jsonCliente.get("DIAS_INTERVALO").isJsonNull() ? jsonCliente.get("DIAS_INTERVALO").getAsInt() : -1;
                        String ultimaVisitaStr = jsonCliente.get("FECHA_ULT_VISITA") != null && !jsonCliente.get("FECHA_ULT_VISITA").isJsonNull() ? jsonCliente.get("FECHA_ULT_VISITA").getAsString() : null;
                        String noVisitarHastaStr = jsonCliente.get("NO_VISITAR_HASTA") != null && !jsonCliente.get("NO_VISITAR_HASTA").isJsonNull() ? jsonCliente.get("NO_VISITAR_HASTA").getAsString() : null;
                        int diasIntervaloOtros = jsonCliente.get("DIAS_INTERVALO_OTROS") != null && !jsonCliente.get("DIAS_INTERVALO_OTROS").isJsonNull() ? jsonCliente.get("DIAS_INTERVALO_OTROS").getAsInt(): 0;

                        // Both dates go to parseDateTimeMillis even when they are null.
                        long ultimaVisita = DateUtils.parseDateTimeMillis(ultimaVisitaStr, false);
                        long noVisitarHasta = DateUtils.parseDateTimeMillis(noVisitarHastaStr, false);

                        // Código interno del cliente
                        int codigoCliente = mDatabase.countByKey(cliente);

                        // A client that is unknown or not present is fetched with a CLIENTES
                        // request, action "G", through a new SyncFunctions object.
                        if (codigoCliente == 0 || !mDatabase.isPresent(codigoCliente)) {
                            // restablecer el cliente
                            SyncRequest request = new SyncRequest(
                                    null,
                                    0,
                                    "CLIENTES",
                                    null,
                                    String.valueOf(cliente),
                                    null,
                                    null,
                                    null,
                                    "G");

                            // The last argument is false here, while importDocument passes true
                            // for its client sync; the flag is handed on as is.
                            new SyncFunctions().syncClient(
                                    request,
                                    mContext,
                                    mDatabase,
                                    false);

                            // Looked up again because the sync may just have created the client.
                            codigoCliente = mDatabase.countByKey(cliente);
                        }

                        // A client that is still not present after the sync is skipped, along with
                        // its visit and visit day.
                        if ((mDatabase.isPresent(codigoCliente))) {
                            RouteVisitClient visitaRuta = new RouteVisitClient(ruta, codigoCliente, domicilio, diaVisita, ordenVisita, diasIntervalo, ultimaVisita, noVisitarHasta, diasIntervaloOtros);

                            // Upsert keyed by route, local client and the server address number,
                            // which is stored as it came.
                            if (!mDatabase.existsRouteClient(ruta, codigoCliente, domicilio))
                                mDatabase.insertRouteClient(visitaRuta);
                            else
                                mDatabase.updateRouteClient(visitaRuta);

                            // The visit day call uses the server client and address codes, makes
                            // its own requests with up to three attempts, and its result is
                            // ignored. A route with N present clients therefore costs at least N +
                            // 1 requests.
                            restoreRouteVisitDays(ruta, cliente, domicilio, mContext, mDatabase);
                        }

                        aux++;
                    }

                    // 1 even when clients were skipped or their visit day failed.
                    resultado = 1;

                } catch (Exception e) {
                    resultado = 0;
                    e.printStackTrace();
                    if (intentos == 3) {
                        LogReporter.logException(mContext, e, "restablecerRutasVisitaClientes - codEmpresa: " + sp.getErpCompanyCode() + ", codRuta: " + ruta);
                        LogReporter.recordCrashlyticsException(e);
                    }
                }

            } else
                resultado = -1;

            intentos++;

        } while (resultado != 1 && intentos <= 3 && sp.isImport());

        return resultado;

    }


	/**
	 * Método para sincronizar la tabla tallasArtCodBarras desde el servicio.
	 *
	 * @param recordId Identificador único del artículo de la tabla indicada.
	 * @param artBarAutonum Código del artículo enviado al servicio.
	 * @param color Código del color.
	 * @param talla Talla del artículo.
	 * @param context Contexto de la aplicación.
	 * @param db Base de datos con la que se va a trabajar.
	 * @return Código de resultado de la operación: <b>1</b> si ha finalizado correctamente, <b>0</b> si se ha producido algún error y <b>-1</b> si el Web Service no ha contestado.
	 */
	public int restoreSizeBarcodes(final int recordId, final int artBarAutonum,
	 final String color, final int talla, final Context context, final DatabaseFacade db) {
		//Código de resultado de la operación
		int resultado = 0;

		// Fetches the barcodes of one colour and size of an article and upserts them. It makes a
		// single attempt with no pause or retry, and every failure is logged. resultado starts at
		// 0, so an exception returns 0.
		LogReporter.logInfo("FuncionesRestablecer", "Restableciendo Art\u00edculo " + artBarAutonum + ". TallasArtCodBarras. Color: " + color + ". Talla: " + talla + "...");

		//Configuración guardada
		AppSettings appSettings = AppSettings.getInstance(context);

		//Parámetros a enviar al servidor
		List<RequestParam> params = new ArrayList<>();
		//Variables usadas para realizar el request
		String requestMethod;
		String address = ServerConnector.buildOldServiceUrl(context, context.getString(R.string.RUTA_QLINK_RESTABLECER_TALLASARTCODBARRAS));

		if(appSettings.getQlinkVersionCode() >= 37) {
			//Versions 37 and later use POST
			requestMethod = "POST";
			params = ServerConnector.buildRequestParams(context);
		}
		else { //Previous versions used GET method
			requestMethod = "GET";
			params.add(new RequestParam("EMPRESA", appSettings.getErpCompanyCode()));
		}
		// ARTICULO carries artBarAutonum, while rows are checked and stored under recordId.
		// restoreArticleSizes passes codArticuloQLink for the first and autonumArtQLink for the
		// second.
		params.add(new RequestParam("ARTICULO", artBarAutonum));
		params.add(new RequestParam("COLOR", color));
		params.add(new RequestParam("TALLA", talla));

		//Paso parámetros, y obtendo salida del Servidor
		JsonObject httpData = httpClient.sendRequestWithParams(address, requestMethod, params, 10000, 30000, context);

		//Si no ha habido respuesta del Web Service
		if (httpData == null)
			resultado = -1;
		else { //Ha habido respuesta del Web Service
			// The loop stops at the first index after cancelled becomes true, and the call still
			// returns 1.
			try { //Intento recorrer la respuesta, y lo que contiene el objeto
				//Objeto JSON principal
				JsonArray objetoJSON = ServerConnector.extractValues(httpData); //Convierto la respuesta en un array con los datos

				//Recorro cada registro del JSON
				for (int index = 0; index < objetoJSON.size() && !cancelled; ++index) {
					//Registro actual
					JsonObject registroJSON = objetoJSON.get(index).getAsJsonObject();

					// CODIGOBARRAS may be absent or null and then stays null. CAJAS and UNIDADES
					// accept a JSON null as 0, but an absent key throws and ends the call with 0.
					String codigoBarras = registroJSON.get("CODIGOBARRAS") == null || registroJSON.get("CODIGOBARRAS").isJsonNull() ? null : registroJSON.get("CODIGOBARRAS").getAsString();
					float cajas = registroJSON.get("CAJAS").isJsonNull() ? 0 : registroJSON.get("CAJAS").getAsFloat();
					float unidades = registroJSON.get("UNIDADES").isJsonNull() ? 0 : registroJSON.get("UNIDADES").getAsFloat();

					//Nuevo objeto que representa el código de barras del artículo
					ArticleBarcodeRecord record = new ArticleBarcodeRecord(recordId, color, talla, codigoBarras, cajas, unidades);

					//Solo hay que hacer algo si el artículo existe, el color existe y la talla existe
					if(db.existsMatch(recordId, color, talla)) {
						//Si no existe el código de barras
						if(!db.existsBarcode(recordId, color, talla, codigoBarras))
							//Inserto el código de barras
							db.insertBarcode(record);
						else //Si sí existe
							//Actualizo el código de barras
							db.updateBarcode(record);
					}
				}

				//Resultado correcto
				resultado = 1;
			} catch (Exception e) { //Ocurre una excepción al obtener el objeto JSON
				e.printStackTrace();

				// Logged on every failure, since with a single attempt there is no later try to
				// wait for.
				LogReporter.logException(context, e, "Restablecer tallasArtCodBarras - codEmpresa: " + appSettings.getErpCompanyCode() +
				 ", autonumArt: " + recordId + ", codColor: " + color + ", talla: " + talla);

				LogReporter.recordCrashlyticsException(e);
			}
		}
		//Respuesta devuelta por el Servidor
		return resultado;
	}

	/**
	 * Método para sincronizar las tablas tallasArt desde el servicio.
	 *
	 * @param autonumArtQLink Identificador único del artículo de la tabla indicada.
	 * @param codArticuloQLink Código del artículo.
	 * @param context Contexto de la aplicación.
	 * @param db Base de datos con la que se va a trabajar.
	 * @return Código de resultado de la operación: <b>1</b> si ha finalizado correctamente, <b>0</b> si se ha producido algún error y <b>-1</b> si el Web Service no ha contestado.
	 */
	protected int restoreArticleSizes(final int autonumArtQLink, final int codArticuloQLink, final Context context, final DatabaseFacade db) {
		//Código de resultado de la operación
		int resultado = 0;

		// Restores every size of one article. For each size whose article and colour are known
		// locally, it also restores that size's barcodes through restoreSizeBarcodes. Returns 1, 0
		// when the last attempt could not be processed, or -1 when it got no reply.
		LogReporter.logInfo("FuncionesRestablecer", "Restableciendo Art\u00edculo " + codArticuloQLink + ". TallasArt...");

		//Configuración guardada
		AppSettings appSettings = AppSettings.getInstance(context);

		//Parámetros a enviar al servidor
		List<RequestParam> params = new ArrayList<>();
		//Variables usadas para realizar el request
		String requestMethod;
		String address = ServerConnector.buildOldServiceUrl(context, context.getString(R.string.RUTA_QLINK_RESTABLECER_TALLASART));

		if(appSettings.getQlinkVersionCode() >= 37) {
			//Versions 37 and later use POST
			requestMethod = "POST";
			params = ServerConnector.buildRequestParams(context);
		}
		else { //Previous versions used GET method
			requestMethod = "GET";
			params.add(new RequestParam("EMPRESA", appSettings.getErpCompanyCode()));
		}
		// ARTICULO carries the server code; autonumArtQLink is used only for the local rows.
		params.add(new RequestParam("ARTICULO", codArticuloQLink));

		/* Generación del código que hace las peticiones al WS de QLinkMobile para pedir información */
		for (int intento = 1; intento <= 3 && resultado != 1; intento++) {
			//Aviso de reintento de petición al Web Service
			if(intento > 1)
				pause();

			//Paso parámetros, y obtendo salida del Servidor
			JsonObject httpData = httpClient.sendRequestWithParams(address, requestMethod, params, 10000, 30000, context);

			//Si no ha habido respuesta del Web Service
			if (httpData == null)
				resultado = -1;
			else { //Ha habido respuesta del Web Service
				try { //Intento recorrer la respuesta, y lo que contiene el objeto
					//Objeto JSON principal
					final JsonArray objetoJSON = ServerConnector.extractValues(httpData); //Convierto la respuesta en un array con los datos

					//Recorro cada registro del JSON
					for (int i = 0; i < objetoJSON.size() && !cancelled; i++) {
						//Registro actual
						final JsonObject registroJSON = objetoJSON.get(i).getAsJsonObject();

						// COLOR may be null and is passed on as null. TALLA has no null test, so a
						// missing size fails the attempt.
						final String codColor = registroJSON.get("COLOR").isJsonNull() ? null : registroJSON.get("COLOR").getAsString();
						final int talla = registroJSON.get("TALLA").getAsInt();
						final String descTalla = registroJSON.get("DESCRIPCION").isJsonNull() ? "" : registroJSON.get("DESCRIPCION").getAsString();
						final String detalleTalla = registroJSON.get("DETALLE").isJsonNull() ? "" : registroJSON.get("DETALLE").getAsString();
						final float peso = registroJSON.get("PESO").isJsonNull() ? 0 : registroJSON.get("PESO").getAsFloat();
						final float largo = registroJSON.get("LARGO").isJsonNull() ? 0 : registroJSON.get("LARGO").getAsFloat();
						final float ancho = registroJSON.get("ANCHO").isJsonNull() ? 0 : registroJSON.get("ANCHO").getAsFloat();
						final float alto = registroJSON.get("ALTO").isJsonNull() ? 0 : registroJSON.get("ALTO").getAsFloat();
						final float volumen = registroJSON.get("VOLUMEN").isJsonNull() ? 0 : registroJSON.get("VOLUMEN").getAsFloat();
						final float unidadesCaja = registroJSON.get("UNIDADES_CAJA").isJsonNull() ? 0 : registroJSON.get("UNIDADES_CAJA").getAsFloat();
						// A size without a barcode stores an empty string. An absent CODIGOBARRAS
						// key throws, since only isJsonNull() is tested.
						String codBarras = "";

						//Si trae código de barras el artículo
						if(!registroJSON.get("CODIGOBARRAS").isJsonNull())
							codBarras = registroJSON.get("CODIGOBARRAS").getAsString();

						//Momento en que se actualiza la tabla
						final long lastStatus = Calendar.getInstance().getTimeInMillis();

						// Built for every row but used only when existsRecord finds the article
						// and colour. restoreSizeBarcodes then runs once per stored size, with its
						// own single request, and its result is ignored.
						SizeVariant record = new SizeVariant(autonumArtQLink, codColor, talla, descTalla, detalleTalla, peso, largo, ancho, alto, volumen, unidadesCaja, lastStatus, codBarras);

						//Solo hay que hacer algo si el artículo existe y el color art existe
						if(db.existsRecord(autonumArtQLink, codColor)) {
							//Si no existe la talla
							if(!db.existsMatch(autonumArtQLink, codColor, talla))
								//Inserto tallasArt
								db.insertSizeVariant(record);
							else //Si sí existe
								//Actualizo tallasArt
								db.saveItem(record);

							//Descarga la información de tallasArtCodBarras
							restoreSizeBarcodes(autonumArtQLink, codArticuloQLink, codColor, talla, context, db);
						}
					}

					//Resultado correcto
					resultado = 1;
				} catch (Exception e) { //Ocurre una excepción al obtener el objeto JSON
					e.printStackTrace();

					if (intento == 3) {
						LogReporter.logException(context, e, "Restablecer tallasArt - codEmpresa: " + appSettings.getErpCompanyCode() + ", articuloQLink: " + codArticuloQLink);

						LogReporter.recordCrashlyticsException(e);
					}

					// Set to 0 so the loop test retries. Sizes stored before the exception stay
					// and are updated on the next attempt.
					resultado = 0;
				}
			}
		}
		//Respuesta devuelta por el Servidor
		return resultado;
	}

	/**
	 * Método para sincronizar las tablas zonas desde el servicio.
	 *
	 * @param codZona Código de la zona a restablecer.
	 * @param context Contexto de la aplicación.
	 * @param db Base de datos con la que se va a trabajar.
	 * @return Código de resultado de la operación: <b>1</b> si ha finalizado correctamente, <b>0</b> si se ha producido algún error y <b>-1</b> si el Web Service no ha contestado.
	 */
	protected int restoreZone(final int codZona, final Context context, final DatabaseFacade db) {
		//Código de resultado de la operación
		int resultado = 0;

		// Restores one zone by code. Its description is written through insertVisit with no
		// existence check, so a zone already stored is written again on every call. restoreCountry
		// calls this before it inserts the country.
		LogReporter.logInfo("FuncionesRestablecer", "Restableciendo Zona " + codZona + "...");

		//Configuración guardada
		AppSettings appSettings = AppSettings.getInstance(context);

		//Parámetros a enviar al servidor
		List<RequestParam> params = new ArrayList<>();
		//Variables usadas para realizar el request
		String requestMethod;
		String address = ServerConnector.buildOldServiceUrl(context, context.getString(R.string.RUTA_QLINK_RESTABLECER_ZONA));

		if(appSettings.getQlinkVersionCode() >= 37) {
			//Versions 37 and later use POST
			requestMethod = "POST";
			params = ServerConnector.buildRequestParams(context);
		}
		else { //Previous versions used GET method
			requestMethod = "GET";
			params.add(new RequestParam("EMPRESA", appSettings.getErpCompanyCode()));
		}
		params.add(new RequestParam("ZONA", codZona));

		/* Generación del código que hace las peticiones al WS de QLinkMobile para pedir información */
		for (int intento = 1; intento <= 3 && resultado != 1; intento++) {
			//Aviso de reintento de petición al Web Service
			if(intento > 1)
				pause();

			//Paso parámetros, y obtendo salida del Servidor
			JsonObject httpData = httpClient.sendRequestWithParams(address, requestMethod, params, 10000, 30000, context);
			// Reset at the start of every attempt. The catch below does not touch resultado, so
			// without this reset an exception would keep the -1 of an earlier null reply instead
			// of ending as 0.
			resultado = 0;

			//Si no ha habido respuesta del Web Service
			if (httpData == null)
				resultado = -1;
			else {
				try { //Intento recorrer la respuesta, y lo que contiene el objeto
					//Objeto JSON principal
					final JsonArray objetoJSON = ServerConnector.extractValues(httpData); //Convierto la respuesta en un array con los datos

					//Único registro de la zona
					final JsonObject registroJSON = objetoJSON.get(0).getAsJsonObject();

					// A null DESCRIPCION becomes an empty string. An empty reply or an absent key
					// throws and counts as 0.
					String descripcion = registroJSON.get("DESCRIPCION").isJsonNull() ? "" : registroJSON.get("DESCRIPCION").getAsString();
					db.insertVisit(new Zone(codZona, descripcion));

					//Resultado correcto
					resultado = 1;
				} catch (Exception e) {
					e.printStackTrace();

					if(intento == 3) {
						LogReporter.logException(context, e, "restablecerZonaGSON - codEmpresa: " + appSettings.getErpCompanyCode() + ", codZona: " + codZona);
						LogReporter.recordCrashlyticsException(e);
					}
				}
			}
		}
		//Respuesta devuelta por el Servidor
		return resultado;
	}

	/**
	 * Stores the flag the row loops test. No method resets it, so after a cancellation it stays
	 * true until setCancelled(false) is called, and every loop that tests it on the shared
	 * instance skips its rows.
	 */
	public void setCancelled(final boolean isCancelled) {
		this.cancelled = isCancelled;
	}

	/**
	 * Importa una carga con sus líneas y tallas desde el servicio, con hasta 3 intentos.
	 *
	 * @return <b>1</b> si ha finalizado correctamente, <b>10</b> si se ha producido algún error y <b>-1</b> si el Web Service no ha contestado.
	 */
	protected int importLoad(final int year, final int channel, final char type, final int number, final Context context, final DatabaseFacade db) {
		//Resultado por defecto
		int resultado = 0;

		//Configuración guardada
		final AppSettings appSettings = AppSettings.getInstance(context);

		//Parámetros a enviar al servidor
		List<RequestParam> params = new ArrayList<>();
		//Variables usadas para realizar el request
		String requestMethod;
		// Imports one load, with its lines and per-size rows, identified by year, channel, type
		// and number. Any stored copy is deleted first. The header is then inserted, and each line
		// is stored after any colour or assortment it refers to has been synced. Returns 1, 10
		// when the last attempt could not be processed, or -1 when it got no reply.
		String address = ServerConnector.buildOldServiceUrl(context, context.getString(R.string.RUTA_QLINK_SINC_CARGA));

		if(appSettings.getQlinkVersionCode() >= 37) {
			//Versions 37 and later use POST
			requestMethod = "POST";
			params = ServerConnector.buildRequestParams(context);
		}
		else { //Previous versions used GET method
			requestMethod = "GET";
			int codEmpresa = appSettings.getErpCompanyCode();
			params.add(new RequestParam("EMPRESA", codEmpresa));
		}
		// The four values EJERCICIO, CANAL, TIPO and NUMERO identify the load. The same four are
		// used for the local existsLoad/deleteLoad and for every line and size row.
		params.add(new RequestParam("EJERCICIO", year));
		params.add(new RequestParam("CANAL", channel));
		// TIPO is sent as a char.
		params.add(new RequestParam("TIPO", type));
		params.add(new RequestParam("NUMERO", number));

		//Variables usadas para realizar el request
		JsonArray objetoJSON;

		/* Generación del código que hace las peticiones al WS de QLinkMobile para pedir información */
		for (int intento = 1; intento <= 3 && resultado != 1; intento++) {
			//Aviso de reintento de petición al Web Service
			if(intento > 1)
				pause();

			//Paso parámetros, y obtendo salida del Servidor
			final JsonObject httpData = httpClient.sendRequestWithParams(address, requestMethod, params, 10000, 30000, context);

			//Si no ha habido respuesta del Web Service
			if (httpData == null)
				resultado = -1;
			else { //Ha habido respuesta del Web Service
				// An empty array skips all work and still returns 1, leaving any stored copy of
				// the load untouched.
				try {
					//Objeto JSON principal
					objetoJSON = ServerConnector.extractValues(httpData); //Convierto la respuesta en un array con los datos

					//Si existe al menos un registro
					if(objetoJSON.size() > 0) {
						//Recupero el objeto del JSON
						//Registro actual
						final JsonObject infoJSON = objetoJSON.get(0).getAsJsonObject();

						//Creo medias variables para añadir
						final char origen = infoJSON.get("ORIGEN") == null || infoJSON.get("ORIGEN").isJsonNull() ? '*' : infoJSON.get("ORIGEN").getAsString().charAt(0);
						// REPRESENTANTE, FECHA, TARIFA and the other header fields test only
						// isJsonNull(), so an absent key throws. ORIGEN is the only one that also
						// handles absence.
						final int rep = infoJSON.get("REPRESENTANTE").isJsonNull() ? 0 : infoJSON.get("REPRESENTANTE").getAsInt();
						final String fecha = infoJSON.get("FECHA").isJsonNull() ? null : infoJSON.get("FECHA").getAsString();
						// Only an absent FECHA_CREACION maps to null. An explicit JSON null makes
						// getAsString throw and fails the attempt.
						final String fechaCreacion = infoJSON.get("FECHA_CREACION") == null ? null : infoJSON.get("FECHA_CREACION").getAsString();
						final int tarifa = infoJSON.get("TARIFA").isJsonNull() ? 0 : infoJSON.get("TARIFA").getAsInt();
						final int almacenOrigen = infoJSON.get("ALMACEN_ORIGEN").isJsonNull() ? 0 : infoJSON.get("ALMACEN_ORIGEN").getAsInt();
						final int almacenDestino = infoJSON.get("ALMACEN_DESTINO").isJsonNull() ? 0 : infoJSON.get("ALMACEN_DESTINO").getAsInt();
						final double cantidad = infoJSON.get("CANTIDAD").isJsonNull() ? 0 : infoJSON.get("CANTIDAD").getAsDouble();
						final int bultos = infoJSON.get("BULTOS").isJsonNull() ? 0 : infoJSON.get("BULTOS").getAsInt();
						final float volumen = infoJSON.get("VOLUMEN").isJsonNull() ? 0 : infoJSON.get("VOLUMEN").getAsFloat();
						final float peso = infoJSON.get("PESO").isJsonNull() ? 0 : infoJSON.get("PESO").getAsFloat();
						final String observaciones = infoJSON.get("OBSERVACIONES").isJsonNull() ? null : infoJSON.get("OBSERVACIONES").getAsString();
						final int ejercicioLocal = infoJSON.get("EJERCICIO_LOCAL").isJsonNull() ? 0 : infoJSON.get("EJERCICIO_LOCAL").getAsInt();
						final int numeroLocal = infoJSON.get("NUMERO_LOCAL").isJsonNull() ? 0 : infoJSON.get("NUMERO_LOCAL").getAsInt();
						// DETALLES is read as an array and is walked only when the load gets
						// inserted below.
						final JsonArray detalles = infoJSON.getAsJsonArray("DETALLES");

						//Fechas recibidas
						final Calendar auxFecha = DateUtils.parseDateTime(fecha, true);
						final Calendar auxFechaCreacion = DateUtils.parseDateTime(fechaCreacion, true);

						// Used below to sync colours and assortments that a line refers to but the
						// device lacks.
						final SyncFunctions funcionesSinc = SyncFunctions.getInstance();

						final long dateMillis = auxFecha.getTimeInMillis();
						final long dateCreateMillis = auxFechaCreacion.getTimeInMillis();

						// The header takes its four key values from the arguments, not from the
						// reply. The remaining constants are passed as they are.
						CargoRecord cargoRecord = new CargoRecord(year, channel, type, number, origen, rep, dateMillis, dateCreateMillis,
						 tarifa, almacenOrigen, almacenDestino, cantidad, bultos, volumen, peso, observaciones, 2,
						 true, true, ejercicioLocal, numeroLocal);

						//Si esa carga ya está almacenada en BD, se intenta eliminar
						if(db.existsLoad(year, channel, type, number)) {
							// A failed delete is swallowed. The second existsLoad then finds the
							// load still present and skips the insert, so the old copy stays and
							// the method still returns 1. Deleting first is also what lets a retry
							// after a partial import start from an empty load.
							try {
								db.deleteLoad(year, channel, type, number);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						//Si no hay carga sincronizada
						if(!db.existsLoad(year, channel, type, number)) {
							//Inserto la carga creada
							db.insertLoad(cargoRecord);

							//Contenedor de cargaArt
							CargoLine registroCargaArt;
							//Contenedor de cargaArtTallas
							CargoLineSize registroCargaArtTallas;

							// Per-line values are declared once and reassigned for every line. The
							// if/else chains below give each one a default for an absent or null
							// key, so nothing carries over from the previous line.
							String colorComp, codArt, surtido, lote, fechaCaducidad, descripcion, obsLinea;
							char auxTipoArt, origenPrecio, origenOferta;
							int auxCodArt;
							char tipoOferta;
							String codOferta;
							int bultos2, categoriaVenta, linea;
							long auxFechaCad;
							float multiplicador, unidadesCaja, cant, precio, dto, impDto;
							double importeTotal;
							boolean isGift;
							JsonArray detallesLinea;

							//Recorro cada registro del JSON
							for (int i = 0; i < detalles.size() && appSettings.isImport(); ++i) {
								//Registro actual
								final JsonObject registroJSONLinea = detalles.get(i).getAsJsonObject();
								// LINEA has no null test and keys every size row of the line. A
								// missing line number fails the attempt after the header and
								// earlier lines were already inserted.
								linea = registroJSONLinea.get("LINEA").getAsInt();

								//Comprobación del tipo del artículo
								if ((registroJSONLinea.get("TIPOART") != null) && !registroJSONLinea.get("TIPOART").isJsonNull() && (registroJSONLinea.get("TIPOART").getAsString() != null) && !registroJSONLinea.get("TIPOART").getAsString().isEmpty())
									auxTipoArt = registroJSONLinea.get("TIPOART").getAsString().charAt(0);
								else //Si es nulo el campo TIPO ART, se deja asignado el artículo en blanco
									auxTipoArt = '*';

								//Comprobación del código del artículo
								if ((registroJSONLinea.get("ARTICULO") != null) && !registroJSONLinea.get("ARTICULO").isJsonNull())
									auxCodArt = registroJSONLinea.get("ARTICULO").getAsInt();
								else //Si es nulo el código del artículo, se deja vacío
									auxCodArt = 0;

								//Comprobación del código QLinkST del artículo
								if ((registroJSONLinea.get("COD_ARTICULO") != null) && !registroJSONLinea.get("COD_ARTICULO").isJsonNull())
									codArt = registroJSONLinea.get("COD_ARTICULO").getAsString();
								else //Si es nulo el código QLinkST del artículo, se deja vacío
									codArt = null;

								//Comprobación del lote
								if ((registroJSONLinea.get("LOTE") != null) && !registroJSONLinea.get("LOTE").isJsonNull())
									lote = registroJSONLinea.get("LOTE").getAsString();
								else //Si es nulo el lote, se deja vacío
									lote = null;

								//Comprobación de la fecha de caducidad
								if ((registroJSONLinea.get("FECHA_CADUCIDAD") != null) && !registroJSONLinea.get("FECHA_CADUCIDAD").isJsonNull())
									fechaCaducidad = registroJSONLinea.get("FECHA_CADUCIDAD").getAsString();
								else //Si es nula la fecha de caducidad, se deja vacía
									fechaCaducidad = null;

								//Comprobación del código del color
								if ((registroJSONLinea.get("COLOR") != null) && !registroJSONLinea.get("COLOR").isJsonNull())
									colorComp = registroJSONLinea.get("COLOR").getAsString();
								else //Si es nulo el código del color, se deja vacío
									colorComp = null;

								//Comprobación del código del surtido
								if ((registroJSONLinea.get("SURTIDO") != null) && !registroJSONLinea.get("SURTIDO").isJsonNull())
									surtido = registroJSONLinea.get("SURTIDO").getAsString();
								else //Si es nulo el código del surtido, se deja vacío
									surtido = null;

								//Comprobación de la descripción del artículo
								if ((registroJSONLinea.get("DESCRIPCION") != null) && !registroJSONLinea.get("DESCRIPCION").isJsonNull())
									descripcion = registroJSONLinea.get("DESCRIPCION").getAsString();
								else //Si es nula la descripción del artículo, se deja vacío
									descripcion = null;

								//Comprobación de los bultos solicitados
								if ((registroJSONLinea.get("BULTOS") != null) && !registroJSONLinea.get("BULTOS").isJsonNull())
									bultos2 = registroJSONLinea.get("BULTOS").getAsInt();
								else //Si son nulos los bultos solicitados, se deja vacío
									bultos2 = 0;

								//Comprobación del multiplicador
								if ((registroJSONLinea.get("MULTIPLICADOR") != null) && !registroJSONLinea.get("MULTIPLICADOR").isJsonNull())
									multiplicador = registroJSONLinea.get("MULTIPLICADOR").getAsFloat();
								else //Si es nulo el multiplicador, se deja vacío
									multiplicador = 0;

								//Comprobación de las unidades por caja
								if ((registroJSONLinea.get("UNIDADES_CAJA") != null) && !registroJSONLinea.get("UNIDADES_CAJA").isJsonNull())
									unidadesCaja = registroJSONLinea.get("UNIDADES_CAJA").getAsFloat();
								else //Si son nulas las unidades por caja, se deja vacío
									unidadesCaja = 0;

								//Comprobación de la cantidad
								if ((registroJSONLinea.get("CANTIDAD") != null) && !registroJSONLinea.get("CANTIDAD").isJsonNull())
									cant = registroJSONLinea.get("CANTIDAD").getAsFloat();
								else //Si es nula la cantidad, se deja vacío
									cant = 0;

								//Comprobación del precio
								if ((registroJSONLinea.get("PRECIO") != null) && !registroJSONLinea.get("PRECIO").isJsonNull())
									precio = registroJSONLinea.get("PRECIO").getAsFloat();
								else //Si es nulo el precio, se deja vacío
									precio = 0;

								//Comprobación del dto
								if ((registroJSONLinea.get("DTO") != null) && !registroJSONLinea.get("DTO").isJsonNull())
									dto = registroJSONLinea.get("DTO").getAsFloat();
								else //Si es nulo el dto, se deja vacío
									dto = 0;

								//Comprobación del importe del dto
								if ((registroJSONLinea.get("DTO_IMPORTE") != null) && !registroJSONLinea.get("DTO_IMPORTE").isJsonNull())
									impDto = registroJSONLinea.get("DTO_IMPORTE").getAsFloat();
								else //Si es nulo el importe del dto, se dejan vacíos
									impDto = 0;

								//Comprobación del origen del precio
								if ((registroJSONLinea.get("ORIGEN_PRECIO") != null) && !registroJSONLinea.get("ORIGEN_PRECIO").isJsonNull() && !registroJSONLinea.get("ORIGEN_PRECIO").getAsString().isEmpty())
									origenPrecio = registroJSONLinea.get("ORIGEN_PRECIO").getAsString().charAt(0);
								else //Si es nulo el origen del precio, se deja vacío
									origenPrecio = '*';

								//Comprobación del origen de la oferta
								if ((registroJSONLinea.get("ORIGEN_OFERTA") != null) && !registroJSONLinea.get("ORIGEN_OFERTA").isJsonNull() && !registroJSONLinea.get("ORIGEN_OFERTA").getAsString().isEmpty())
									origenOferta = registroJSONLinea.get("ORIGEN_OFERTA").getAsString().charAt(0);
								else //Si es nulo el origen de la oferta, se deja vacío
									origenOferta = '*';

								//Comprobación del tipo de oferta
								if ((registroJSONLinea.get("TIPO_OFERTA") != null) && !registroJSONLinea.get("TIPO_OFERTA").isJsonNull() && !registroJSONLinea.get("TIPO_OFERTA").getAsString().isEmpty())
									tipoOferta = registroJSONLinea.get("TIPO_OFERTA").getAsString().charAt(0);
								else //Si es nulo el tipo de oferta, se deja vacío
									tipoOferta = '*';

								//Comprobación del código de la oferta aplicada
								if ((registroJSONLinea.get("OFERTA_CODIGO") != null) && !registroJSONLinea.get("OFERTA_CODIGO").isJsonNull() && !registroJSONLinea.get("OFERTA_CODIGO").getAsString().isEmpty())
									codOferta = registroJSONLinea.get("OFERTA_CODIGO").getAsString();
								else //Si es nulo el código de la oferta aplicada, se deja vacío
									codOferta = null;

								//Comprobación de si la oferta aplicada es regalo
								if ((registroJSONLinea.get("OFERTA_ES_REGALO") != null) && !registroJSONLinea.get("OFERTA_ES_REGALO").isJsonNull() && registroJSONLinea.get("OFERTA_ES_REGALO").getAsInt() == 1)
									isGift = true;
								else //Si es nula, no se regala al cliente
									isGift = false;

								//Comprobación del total de la línea
								if ((registroJSONLinea.get("TOTAL") != null) && !registroJSONLinea.get("TOTAL").isJsonNull())
									importeTotal = registroJSONLinea.get("TOTAL").getAsDouble();
								else //Si es nula el total, se deja vacío
									importeTotal = 0;

								//Comprobación de las observaciones
								if ((registroJSONLinea.get("OBSERVACION") != null) && !registroJSONLinea.get("OBSERVACION").isJsonNull())
									obsLinea = registroJSONLinea.get("OBSERVACION").getAsString();
								else //Si es nula la observación, se deja vacía
									obsLinea = "";

								//Detalle de la línea
								detallesLinea = registroJSONLinea.getAsJsonArray("DETALLES_LINEA");

								// The category comes from countCategoriesOf on the article code. A
								// missing ARTICULO is 0, so category 0 is looked up.
								categoriaVenta = db.countCategoriesOf(auxCodArt);

								//Fecha de caducidad importada
								auxFechaCad = DateUtils.parseDateTimeMillis(fechaCaducidad, true);

								//Un color vacío se trata como nulo
								if (colorComp != null && colorComp.isEmpty())
									colorComp = null;

								//Lectura del código de artículo QLinkST
								final String artQLink = (codArt != null && codArt.isEmpty() ? null : codArt);

								//Un surtido vacío se trata como nulo
								if (surtido != null && surtido.isEmpty())
									surtido = null;

								//Lectura salvada del lote
								final String loteFinal = (lote != null && lote.isEmpty() ? null : lote);

								//Si no existe el color del artículo, se sincroniza
								if (colorComp != null && !db.existsRecord(categoriaVenta, colorComp)) {
									// A colour the device lacks for this category is synced with a
									// COLORESART request, action "G", for the article and colour.
									// The check is then repeated.
									funcionesSinc.syncColorArt(new SyncRequest(null, 0, "COLORESART", null, Integer.toString(auxCodArt), colorComp, null, null, "G"), context, db);

									//Si no se ha sincronizado correctamente, se descartan el color y la categoría
									if (!db.existsRecord(categoriaVenta, colorComp)) {
										// If the colour is still missing, the line keeps neither
										// colour nor category, so it is stored with null and 0.
										colorComp = null;
										categoriaVenta = 0;
									}
								}

								//Si no existe el surtido, se sincroniza
								if (surtido != null && !db.existsKey(surtido)) {
									// An unknown assortment is synced with a SURTIDOS request and
									// set to null if it is still unknown.
									funcionesSinc.syncSurtido(new SyncRequest(null, 0, "SURTIDOS", null, surtido, null, null, null, "G"), context, db);

									//Si no se ha sincronizado correctamente, se descarta el surtido
									if (!db.existsKey(surtido))
										surtido = null;
								}

								//Nuevo contenedor de línea, para cada una de las líneas del JSON. Se obtienen todos los valores que se han ido recogiendo durante el parseo del JSON.
								registroCargaArt = new CargoLine(year, channel, type, number, linea, descripcion, categoriaVenta, auxTipoArt, artQLink, loteFinal, auxFechaCad, colorComp, surtido, bultos2, multiplicador, unidadesCaja, cant, precio, origenPrecio, dto, impDto, importeTotal, obsLinea, origenOferta, tipoOferta, codOferta, isGift);
								// Lines are inserted without an existence check, relying on the
								// load having been emptied before the header insert.
								db.insertLoadLine(registroCargaArt, false);

								//Recorro cada registro de cargaArtTallas
								for (int j = 0; j < detallesLinea.size() && appSettings.isImport(); ++j) {
									//Registro actual
									final JsonObject registroJSONTalla = detallesLinea.get(j).getAsJsonObject();

									//Tamaño o talla del artículo
									final int talla = registroJSONTalla.get("TALLA") == null || registroJSONTalla.get("TALLA").isJsonNull() ? 0 : registroJSONTalla.get("TALLA").getAsInt();
									// Every size field tolerates both an absent key and a JSON
									// null, unlike the header and line fields.
									final String descTalla = registroJSONTalla.get("DESCRIPCION") == null || registroJSONTalla.get("DESCRIPCION").isJsonNull() ? null : registroJSONTalla.get("DESCRIPCION").getAsString();
									//Cantidad del artículo
									final float cantidadArt = registroJSONTalla.get("CANTIDAD") == null || registroJSONTalla.get("CANTIDAD").isJsonNull() ? 0 : registroJSONTalla.get("CANTIDAD").getAsFloat();
									//Precio del artículo
									final float precioArt = registroJSONTalla.get("PRECIO") == null || registroJSONTalla.get("PRECIO").isJsonNull() ? 0 : registroJSONTalla.get("PRECIO").getAsFloat();
									//Total del artículo
									final float totalArt = registroJSONTalla.get("TOTAL") == null || registroJSONTalla.get("TOTAL").isJsonNull() ? 0 : registroJSONTalla.get("TOTAL").getAsFloat();
									//Cajas del artículo
									final float cajasArt = registroJSONTalla.get("CAJAS") == null || registroJSONTalla.get("CAJAS").isJsonNull() ? 0 : registroJSONTalla.get("CAJAS").getAsFloat();
									//Unidades de caja del artículo
									final float unidadesCajaArt = registroJSONTalla.get("UNIDADES_CAJA") == null || registroJSONTalla.get("UNIDADES_CAJA").isJsonNull() ? 0 : registroJSONTalla.get("UNIDADES_CAJA").getAsFloat();

									//Nuevo contenedor de talla, para cada una de las líneas del JSON. Se obtienen todos los valores que se han ido recogiendo durante el parseo del JSON.
									registroCargaArtTallas = new CargoLineSize(year, channel, type, number, linea, talla, descTalla, cantidadArt, precioArt, totalArt, cajasArt, unidadesCajaArt);
									// Each size row repeats the load key and the line number,
									// which ties it to the line inserted just before. When
									// isImport() turns false, both loops stop and the attempt
									// still returns 1 with the load only partly stored.
									db.insertCargoItem(registroCargaArtTallas);
								}
							}
						}
					}

					//Resultado correcto
					resultado = 1;
				} catch (Exception e) { //Ocurre una excepción al obtener el objeto JSON
					e.printStackTrace();

					if (intento == 3) {
						LogReporter.logException(context, e, "importarCarga - ejercicio: " + year + ", canal: " + channel + ", tipo: " + type + ", numero: " + number + ", accion: G");
						LogReporter.recordCrashlyticsException(e);
					}
					// 10 marks a reply that could not be processed. The loop tries again while
					// fewer than three attempts were made.
					resultado = 10;
				}
			}
		}
		//Respuesta devuelta por el Servidor
		return resultado;
	}



    /**
     * Imports one document with its lines, per-size rows and signature. Any client, warehouse, VAT
     * type, collection type, colour or assortment the document needs is synced first through
     * SyncFunctions. The Bundle returned holds "resultado" (1, 10 or -1) and "docNuevo", which is
     * false when a stored copy was found or the client could not be made present.
     */
    protected Bundle importDocument(int year, int type, char subtype, int number, Context context, DatabaseFacade db)
    {
        LogReporter.logInfo("FuncionesRestablecer", "Cargar documento - Ejercicio: " + year + ", Tipo: " + subtype + ", Número: " + number);
        // Starts at 1, so a reply with no rows ends as 1 with docNuevo still true.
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

        // CANAL carries type and TIPO the one-letter subtype. With year and number they are also
        // the key that existsDocument and deleteDocumentFile use.
        params.add(new RequestParam("EJERCICIO", year));
        params.add(new RequestParam("CANAL", type));
        params.add(new RequestParam("TIPO", subtype));
        params.add(new RequestParam("NUMERO", number));

        do {
            // tries is increased before the pause check, so the pause runs before attempts two and
            // three.
            tries++;
            if (tries > 1) {
                pause();
            }
            JsonObject response = httpClient
                    .sendRequestWithParams(servicePath, method, params, 10000, 30000, context);
            if (response != null) {
                try {
                    JsonArray items = ServerConnector.extractValues(response);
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
                        JsonObject doc_json = items.get(0).getAsJsonObject();
                        // Header fields test only isJsonNull(). An absent key makes get return
                        // null and fails the attempt.
                        codigoRepresentante = doc_json.get("REPRESENTANTE").isJsonNull() ? 0
                                : doc_json.get("REPRESENTANTE").getAsInt();
                        fecha = doc_json.get("FECHA").isJsonNull() ? null : doc_json.get("FECHA")
                                .getAsString();
                        fechaentrega = doc_json.get("FECHAENTREGA").isJsonNull() ? null : doc_json.get("FECHAENTREGA")
                                .getAsString();
                        codClienteWS = doc_json.get("CLIENTE").isJsonNull() ? 0 : doc_json.get("CLIENTE")
                                .getAsInt();
                        moneda = doc_json.get("MONEDA").isJsonNull() ? null : doc_json.get("MONEDA")
                                .getAsString();
                        float cambio = doc_json.get("VALOR").isJsonNull() ? 0 : doc_json.get("VALOR")
                                .getAsFloat();
                        int tarifa = doc_json.get("TARIFA").isJsonNull() ? 0 : doc_json.get("TARIFA")
                                .getAsInt();
                        almacen = doc_json.get("ALMACEN").isJsonNull() ? 0 : doc_json.get("ALMACEN")
                                .getAsInt();
                        domicilio = doc_json.get("DOMICILIO").isJsonNull() ? 0 : doc_json.get("DOMICILIO")
                                .getAsInt();
                        tipoIva = doc_json.get("TIPOIVA").isJsonNull() ? null : doc_json.get("TIPOIVA")
                                .getAsString();
                        float porcIva = doc_json.get("PORCIVA").isJsonNull() ? 0 : doc_json.get("PORCIVA")
                                .getAsFloat();
                        float porcRE = doc_json.get("PORCRE").isJsonNull() ? 0 : doc_json.get("PORCRE")
                                .getAsFloat();
                        int formaPago = doc_json.get("FPAGO").isJsonNull() ? 0 : doc_json.get("FPAGO")
                                .getAsInt();
                        float porcDto1 = doc_json.get("").isJsonNull() ? 0 : doc_json.get("")
                                .getAsFloat();
                        float porcDto2 = doc_json.get("").isJsonNull() ? 0 : doc_json.get("")
                                .getAsFloat();
                        double bruto = doc_json.get("BRUTO").isJsonNull() ? 0 : doc_json.get("BRUTO")
                                .getAsDouble();
                        double importeDto1 = doc_json.get("TOTALDTO1").isJsonNull() ? 0
                                : doc_json.get("TOTALDTO1").getAsDouble();
                        double importeDto2 = doc_json.get("TOTALDTO2").isJsonNull() ? 0
                                : doc_json.get("TOTALDTO2").getAsDouble();
                        double baseImp = doc_json.get("BASEIMP").isJsonNull() ? 0 : doc_json.get("BASEIMP")
                                .getAsDouble();
                        double totalIva = doc_json.get("TOTALIVA").isJsonNull() ? 0
                                : doc_json.get("TOTALIVA").getAsDouble();
                        // TOTALRE has no null test, so a null value fails the attempt.
                        double totalRE = doc_json.get("TOTALRE").getAsDouble();
                        double total = doc_json.get("TOTAL").isJsonNull() ? 0 : doc_json.get("TOTAL")
                                .getAsDouble();
                        double importeCobrado = doc_json.get("IMPORTE_COBRADO").isJsonNull() ? 0
                                : doc_json.get("IMPORTE_COBRADO").getAsDouble();
                        // TIPO_COBRO may be absent or null. The one-letter collection subtype is
                        // its first character, or '*' when there is none.
                        tipoCobro = doc_json.get("TIPO_COBRO") == null ? null
                                : doc_json.get("TIPO_COBRO").isJsonNull() ? null : doc_json
                                .get("TIPO_COBRO").getAsString();
                        char subtipoCobro = (tipoCobro != null && !tipoCobro.isEmpty() && tipoCobro.length() > 0) ? tipoCobro.charAt(0)
                                : '*';
                        int bultos = doc_json.get("BULTOS").isJsonNull() ? 0 : doc_json.get("BULTOS")
                                .getAsInt();
                        int departamento = doc_json.get("DEPARTAMENTO").isJsonNull() ? 0
                                : doc_json.get("DEPARTAMENTO").getAsInt();
                        float volumen = doc_json.get("VOLUMEN").isJsonNull() ? 0 : doc_json.get("VOLUMEN")
                                .getAsFloat();
                        float peso = doc_json.get("PESO").isJsonNull() ? 0 : doc_json.get("PESO")
                                .getAsFloat();
                        // ENTREGADO is true only for 1; absent or null gives false.
                        boolean entregado = (doc_json.get("ENTREGADO")==null || doc_json.get("ENTREGADO").isJsonNull())?false:(doc_json.get("ENTREGADO").getAsInt() == 1);
                        observaciones = doc_json.get("OBSERVACIONES").isJsonNull() ? null
                                : doc_json.get("OBSERVACIONES").getAsString();
                        validado = doc_json.get("VALIDADO").isJsonNull() ? null : doc_json.get("VALIDADO")
                                .getAsString();
                        boolean docValidado = false;
                        // The document counts as validated only when the first character is 'S'.
                        // An empty string makes charAt(0) throw.
                        if (validado != null && validado.charAt(0) == 'S') {
                            docValidado = true;
                        }
                        // A null ORIGEN becomes "M". Only its first character is stored, so an
                        // empty string throws when charAt(0) is taken.
                        origen = doc_json.get("ORIGEN").isJsonNull() ? "M" : doc_json.get("ORIGEN")
                                .getAsString();
                        double cantidadDoc = doc_json.get("CANTIDAD").isJsonNull() ? 0 : doc_json.get(
                                "CANTIDAD").getAsDouble();
                        porc_retencion = doc_json.get("PORC_RETENCION").isJsonNull() ? 0
                                : doc_json.get("PORC_RETENCION").getAsFloat();
                        imp_retencion = doc_json.get("IMP_RETENCION").isJsonNull() ? 0
                                : doc_json.get("IMP_RETENCION").getAsDouble();
                        float portes = doc_json.get("PORTES").isJsonNull() ? 0 : doc_json.get("PORTES")
                                .getAsFloat();
                        String fecha_cobrado = doc_json.get("FECHA_COBRADO").isJsonNull() ? null : doc_json
                                .get("FECHA_COBRADO").getAsString();
                        // These four fields test only for absence. A JSON null in any of them
                        // makes getAsString throw and fails the attempt.
                        String fecha_creacion = doc_json.get("FECHA_CREACION") == null ? null : doc_json
                                .get("FECHA_CREACION").getAsString();
                        marca = doc_json.get("MARCA") == null ? null : doc_json
                                .get("MARCA").getAsString();
                        temporada = doc_json.get("TEMPORADA") == null ? null : doc_json
                                .get("TEMPORADA").getAsString();
                        firmante = doc_json.get("FIRMANTE") == null ? null : doc_json
                                .get("FIRMANTE").getAsString();
                        operacionTipo = doc_json.get("OPERACION_TIPO") != null && !doc_json.get("OPERACION_TIPO").isJsonNull() ? doc_json
                                .get("OPERACION_TIPO").getAsString() : null;
                        operacionRef = doc_json.get("OPERACION_REF") != null && !doc_json.get("OPERACION_REF").isJsonNull() ? doc_json
                                .get("OPERACION_REF").getAsString() : null;

                        // The ERP references also test only for absence, defaulting to 0 or null;
                        // a JSON null makes the getter throw.
                        erpEjercicio = doc_json.get("ERP_EJERCICIO") == null ? 0 : doc_json
                                .get("ERP_EJERCICIO").getAsInt();
                        erpNumero = doc_json.get("ERP_NUMERO") == null ? 0 : doc_json.get(
                                "ERP_NUMERO").getAsInt();
                        erpDepartamento = doc_json.get("ERP_DEPARTAMENTO") == null ? 0 : doc_json
                                .get("ERP_DEPARTAMENTO").getAsInt();
                        erpDocumento = doc_json.get("ERP_DOCUMENTO") == null ? null : doc_json
                                .get("ERP_DOCUMENTO").getAsString();

                        // The signature text that is later handed to writeBase64File, or null when
                        // FIRMA is absent.
                        String firmahex = doc_json.get("FIRMA") == null ? null : doc_json.get("FIRMA").getAsString();

                        JsonArray details = doc_json.getAsJsonArray("DETALLES");

                        // Las cadenas vacías se tratan como datos sin rellenar
                        if (tipoIva != null && tipoIva.isEmpty()) tipoIva = null;
                        if (marca != null && marca.isEmpty()) marca = null;
                        if (temporada != null && temporada.isEmpty()) temporada = null;

                        Document document;
                        // Local code for the server client; 0 when countByKey finds none.
                        int codClienteLocal = db.countByKey(codClienteWS);
                        int idBl;
                        SyncFunctions sync = SyncFunctions.getInstance();

                        boolean existe = true;
                        // A client that is unknown or not present is synced with a CLIENTES
                        // request and the true flag, then looked up again.
                        if (codClienteLocal == 0 || !db.isPresent(codClienteLocal)) {
                            sync.syncClient(
                                    new SyncRequest(null, 0, "CLIENTES", null, Integer.toString(codClienteWS), null, null, null, ""),
                                    context, db, true);
                            codClienteLocal = db.countByKey(codClienteWS);
                            existe = db.isPresent(codClienteLocal);
                        }

                        // If the client is still not present, the document is dropped. The method
                        // returns at once with resultado 1 and docNuevo false, without writing
                        // anything.
                        if(!existe) {
                            data.putInt("resultado", 1);
                            data.putBoolean("docNuevo", false);
                            return data;
                        } else {
                            // Warehouse 0 means none. Other codes are synced when existsBatch is
                            // false, and the sync result is not checked.
                            if(almacen!=0) {
                                if (!db.existsBatch(almacen)) {
                                    sync.syncWarehouse(new SyncRequest(null, 0, "ALMACENES", null, String.valueOf(almacen), null, null, null, ""),
                                            context, db);
                                }
                            }
                            // VAT and collection types are synced the same way when the database
                            // does not have them, also without checking the outcome.
                            if (tipoIva != null) { //Si hay tipo de IVA, compruebo que exista.
                                if (!db.existsIva(tipoIva)) {
                                    sync.syncVat(new SyncRequest(null, 0, "IVAS", null, tipoIva, null, null, null, ""),
                                            context, db);
                                }
                            }
                            if (subtipoCobro != '*') {
                                if (!db.existsCollectionType(subtipoCobro)) {
                                    sync.syncCobroType(new SyncRequest(null, 0, "TIPOS_COBRO", null, String.valueOf(subtipoCobro), null, null, null, ""),
                                            context, db);
                                }
                            }
                            // Local address row for the server address number; the document stores
                            // this value rather than the raw DOMICILIO.
                            idBl = db.findAddressCodeByQlink(codClienteLocal, domicilio);
                            // The stored document takes the device channel from settings, while
                            // existsDocument and deleteDocumentFile below are called with the type
                            // argument.
                            int channel = settings.getDeviceChannel();

                            // Imported documents are marked as published on the server and get no
                            // CRM number.
                            boolean publicadoServidor = true;
                            String numeroCRM = null;

                            // All date texts go through parseDateTimeMillis with true, including
                            // null ones.
                            document = new Document(year, channel, subtype, number, codigoRepresentante, DateUtils.parseDateTimeMillis(fecha, true), DateUtils
                                    .parseDateTimeMillis(fechaentrega, true), codClienteLocal, moneda, cambio, tarifa, almacen, idBl, tipoIva,
                                    porcIva, porcRE, formaPago, porcDto1, porcDto2, bruto, importeDto1, importeDto2, baseImp, totalIva, totalRE,
                                    total, importeCobrado, subtipoCobro, bultos, departamento, volumen, peso, publicadoServidor, true, entregado, observaciones,
                                    2, docValidado, origen.charAt(0), 0, 0, cantidadDoc, porc_retencion, imp_retencion, portes, DateUtils.parseDateTimeMillis(
                                    fecha_cobrado, true), DateUtils.parseDateTimeMillis(fecha_creacion, true), marca, temporada, firmante, numeroCRM,
                                    operacionTipo, operacionRef, erpEjercicio, erpNumero, erpDepartamento, erpDocumento, false, false, false);

                            // docNuevo becomes false as soon as a stored copy is found, whether or
                            // not the delete succeeds.
                            if (db.existsDocument(year, type, subtype, number)) {
                                try {
                                    db.deleteDocumentFile(context, year, type, subtype, number);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                newDoc=false;
                            }
                            // The break leaves the retry loop with result 1, so the Bundle reports
                            // success with docNuevo false.
                            if (db.existsDocument(year, type, subtype, number)) {
                                // El documento existente no se ha podido sustituir: se conserva tal cual
                                result = 1;
                                break;
                            }
                            // The header is created before any line, and the lines and size rows
                            // below refer to it by the same year, subtype and number.
                            db.createDocument(document, context);

                            // Lines stop when isImport() turns false, and the attempt still ends
                            // as 1 with the document only partly stored.
                            for (int i = 0; i < details.size() && settings.isImport(); i++) {
                                DocumentLine item;
                                JsonObject detail = details.get(i).getAsJsonObject();
                                int naturaleza;
                                boolean correcto;

                                // LINEA keys the line and all its size rows; it has no null test.
                                naturaleza = detail.get("LINEA").getAsInt();
                                char tipoart = '*';
                                if (!detail.get("TIPOART").isJsonNull()) {
                                    if (!detail.get("TIPOART").isJsonNull() && !detail.get("TIPOART").getAsString().isEmpty()) {
                                        tipoart = detail.get("TIPOART").getAsString().charAt(0);
                                    }
                                }

                                codArticWS = detail.get("ARTICULO").isJsonNull() ? 0 : detail.get(
                                        "ARTICULO").getAsInt();
                                colorActual = detail.get("COLOR").isJsonNull() ? null : detail.get("COLOR")
                                        .getAsString();
                                codArticulo = detail.get("COD_ARTICULO").isJsonNull() ? null : detail.get(
                                        "COD_ARTICULO").getAsString();
                                descripcion = detail.get("DESCRIPCION").isJsonNull() ? "" : detail.get(
                                        "DESCRIPCION").getAsString();
                                // A null line warehouse becomes 1, while a null header warehouse
                                // was 0. This overwrites the header variable almacen, which is not
                                // read again after the header was built.
                                almacen = detail.get("ALMACEN").isJsonNull() ? 1 : detail.get("ALMACEN")
                                        .getAsInt();
                                String codCliente = detail.get("CODCLIENTE").isJsonNull() ? null : detail.get(
                                        "CODCLIENTE").getAsString();
                                float iva = detail.get("PORCIVA").isJsonNull() ? 0 : detail.get("PORCIVA")
                                        .getAsFloat();
                                float re = detail.get("PORCRE").isJsonNull() ? 0 : detail.get("PORCRE")
                                        .getAsFloat();
                                numSerie = detail.get("NUMSERIE").isJsonNull() ? null : detail.get(
                                        "NUMSERIE").getAsString();
                                bultos = detail.get("BULTOS").isJsonNull() ? 0 : detail.get("BULTOS")
                                        .getAsInt();
                                surtido = detail.get("SURTIDO").isJsonNull() ? null : detail.get("SURTIDO")
                                        .getAsString();
                                observaciones = detail.get("OBSERVACION").isJsonNull() ? "" : detail.get(
                                        "OBSERVACION").getAsString();
                                lote = detail.get("LOTE").isJsonNull() ? null : detail.get("LOTE").getAsString();
                                float multiplicador = detail.get("MULTIPLICADOR").isJsonNull() ? 0 : detail
                                        .get("MULTIPLICADOR").getAsFloat();
                                float uf = detail.get("UNIDADES_CAJA").isJsonNull() ? 0 : detail
                                        .get("UNIDADES_CAJA").getAsFloat();
                                cantidad = detail.get("CANTIDAD").isJsonNull() ? 0 : detail.get("CANTIDAD")
                                        .getAsFloat();
                                // TARIFA is the one line field that tolerates an absent key; a
                                // missing one gives 0.
                                tarifa = detail.get("TARIFA") == null ? 0 : (detail.get("TARIFA").isJsonNull() ? 0
                                        : detail.get("TARIFA").getAsInt());
                                float precio = detail.get("PRECIO").isJsonNull() ? 0 : detail.get("PRECIO")
                                        .getAsFloat();
                                float descuento = detail.get("").isJsonNull() ? 0 : detail.get(
                                        "").getAsFloat();
                                float dto_importe = detail.get("DTO_IMPORTE").isJsonNull() ? 0 : detail.get(
                                        "DTO_IMPORTE").getAsFloat();
                                double total2 = detail.get("TOTAL").isJsonNull() ? 0 : detail.get("TOTAL")
                                        .getAsDouble();
                                fechaCadActual = detail.get("FECHA_CADUCIDAD").isJsonNull() ? null : detail.get("FECHA_CADUCIDAD")
                                        .getAsString();
                                // The four offer texts treat absent, null and empty alike as null,
                                // and the line stores '*' for a null origin or type.
                                origenPrecio = (detail.get("ORIGEN_PRECIO") == null || detail.get("ORIGEN_PRECIO").isJsonNull() || detail.get("ORIGEN_PRECIO").getAsString().isEmpty())?null:detail.get("ORIGEN_PRECIO").getAsString();
                                origenOferta = (detail.get("ORIGEN_OFERTA") == null || detail.get("ORIGEN_OFERTA").isJsonNull() || detail.get("ORIGEN_OFERTA").getAsString().isEmpty())?null:detail.get("ORIGEN_OFERTA").getAsString();
                                tipoOferta = (detail.get("TIPO_OFERTA") == null || detail.get("TIPO_OFERTA").isJsonNull() || detail.get("TIPO_OFERTA").getAsString().isEmpty())?null : detail.get("TIPO_OFERTA").getAsString();
                                ofertaCodigo = (detail.get("OFERTA_CODIGO") == null || detail.get("OFERTA_CODIGO").isJsonNull() || detail.get("OFERTA_CODIGO").getAsString().isEmpty())?null : detail.get("OFERTA_CODIGO").getAsString();
                                ofertaEsRegalo = (detail.get("OFERTA_ES_REGALO") != null && !detail.get("OFERTA_ES_REGALO").isJsonNull()) && (detail.get("OFERTA_ES_REGALO").getAsInt() == 1);
                                JsonArray lineDetails = detail.getAsJsonArray("DETALLES_LINEA");

                                // Category from countCategoriesOf on the line article; it is also
                                // the category used for the colour check below.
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

                                // A colour unknown for this category is synced with a COLORESART
                                // request through syncArticleFamily. If it is still unknown, the
                                // line drops both colour and category.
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
                                // An unknown assortment is synced with a SURTIDOS request and set
                                // to null if it is still unknown.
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
                                // Lines and size rows are stored under the device channel, like
                                // the header.
                                int type1 = settings.getDeviceChannel();
                                item = new DocumentLine(year, type1, subtype, number, naturaleza, tipoart, categoria, colorActual, codArticulo, descripcion, almacen, codCliente,
                                        iva, re, numSerie, bultos, surtido, observaciones, lote, multiplicador, uf, cantidad, tarifa, precio, descuento, dto_importe,
                                        total2, expiryValue, origenPrecio != null ? origenPrecio.charAt(0) : '*', origenOferta != null ? origenOferta.charAt(0) : '*', tipoOferta != null ? tipoOferta.charAt(0) : '*', ofertaCodigo, ofertaEsRegalo, null);

                                // The line is stored before its size rows; the false flag is
                                // passed as is.
                                db.saveBatch(item, false);

                                // Size rows stop together with the line loop when isImport() turns
                                // false.
                                for (int j = 0; j < lineDetails.size() && settings.isImport(); j++) {
                                    DocumentItem itemAux;
                                    JsonObject tallaJO = lineDetails.get(j).getAsJsonObject(); //Detalle de la línea por talla
                                    // Size fields test only isJsonNull(). An absent key throws and
                                    // fails the attempt after the header and earlier lines were
                                    // written.
                                    int talla = tallaJO.get("TALLA").isJsonNull() ? 0 : tallaJO.get("TALLA").getAsInt();
                                    String descTalla = tallaJO.get("DESCRIPCION").isJsonNull() ? null : tallaJO.get("DESCRIPCION").getAsString();
                                    cantidad = tallaJO.get("CANTIDAD").isJsonNull() ? 0 : tallaJO.get("CANTIDAD").getAsFloat();
                                    precio = tallaJO.get("PRECIO").isJsonNull() ? 0 : tallaJO.get("PRECIO").getAsFloat();
                                    float totalTalla = tallaJO.get("TOTAL").isJsonNull() ? 0 : tallaJO.get("TOTAL").getAsFloat();
                                    cajas = tallaJO.get("CAJAS").isJsonNull() ? 0 : tallaJO.get("CAJAS").getAsFloat();
                                    uf = tallaJO.get("UNIDADES_CAJA").isJsonNull() ? 0 : tallaJO.get("UNIDADES_CAJA")
                                            .getAsFloat();

                                    type1 = settings.getDeviceChannel();
                                    itemAux = new DocumentItem(year, type1, subtype, number, naturaleza, talla, descTalla,
                                            cantidad, precio, totalTalla, cajas, uf);
                                    // Each size row repeats the document key and the line number
                                    // of its parent line.
                                    db.insertOrUpdate(itemAux, false);
                                }
                            }

                            //firma
                            if (firmahex != null && !firmahex.isEmpty()) {

                                // The signature folder gets a no-media marker before the file is
                                // written into it.
                                FileTools.createNoMediaFile(FileTools.getDocumentSignaturesDir(context));
                                String imgDir = FileTools.getDocumentSignaturesDir(context);

                                String fechaf = new SimpleDateFormat("", LocaleUtils.getDefaultLocale()).format(
                                        new Date());

                                // The file name starts with the document's formatted code, made
                                // safe for file names by toSafeFileName, followed by an
                                // underscore, the formatted date and the .jpg suffix.
                                String nombreFirmaLimpio = document.getFormattedCode();

                                nombreFirmaLimpio = FileTools.toSafeFileName(nombreFirmaLimpio);

                                String targetPath = imgDir;
                                String targetName = nombreFirmaLimpio + "_" + fechaf + ".jpg";

                                FileTools.writeBase64File(firmahex, targetPath, targetName);

                                // The database is opened and closed around storing the file name.
                                // Only the name is stored, not the folder.
                                db.open();
                                db.setDocumentSignaturePath(year, number, type, subtype, targetName);
                                db.close();
                            }
                        }
                    }
                    // Reached both after a full import and after an empty reply.
                    result = 1;
                } catch (Exception e) {
                    e.printStackTrace();
                    // 10 marks a reply that could not be processed. The loop retries while fewer
                    // than three tries were made.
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
        // After the loop, the Bundle gets the last attempt's result. The path for a client that is
        // not present returned earlier with its own values.
        data.putInt("resultado", result);
        data.putBoolean("docNuevo",newDoc);
        return data;
    }





    /**
     * Downloads one report layout, header plus detail rows, and stores it after removing any
     * stored copy. The outcome goes back in a Bundle under "resultado": 1 on success, 10 when the
     * last reply could not be processed, and -1 when it got no reply.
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

        // Starts as FALLO and is replaced on each attempt.
        int resultado = FALLO;

        AppSettings appSettings =
                AppSettings.getInstance(context);


        String nombreServicioWeb = context
                .getString(R.string.RUTA_QLINK_SINC_TIPOS_INFORME);
        String urlDestino = ServerConnector.buildOldServiceUrl(context,
                nombreServicioWeb);
        List<RequestParam> parametros = new ArrayList<RequestParam>();

        String metodo = "GET";

        if (appSettings.getQlinkVersionCode() >= 37) {
            parametros = ServerConnector
                    .buildRequestParams(context);
            metodo = "POST";
        } else {
            parametros.add(new RequestParam("EMPRESA", appSettings.getErpCompanyCode()));
        }


        // ID is the only key added to the base parameters; reportType appears only in the log
        // line.
        parametros.add(new RequestParam("ID", reportId));

        // Counts attempts. It is increased after the pause check, so the pause runs before
        // attempts two and three.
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

            if (response != null) {
                try {
                    JsonArray resultados = ServerConnector.extractValues(response);
                    // An empty reply writes nothing and still ends as NECESARIA.
                    if (resultados.size() > 0) {
                        JsonObject informe = resultados.get(0).getAsJsonObject();

                        // Header fields have no null tests except DESCRIPCION. A null in any other
                        // field throws and fails the attempt, and an empty TIPO makes charAt(0)
                        // throw.
                        int idInforme = informe.get("ID")
                                .getAsInt();

                        char tipoInforme = informe.get("TIPO").getAsString()
                                .charAt(0);

                        String sDescripcionInforme = informe.get("DESCRIPCION")
                                .isJsonNull() ? null : informe.get("DESCRIPCION").getAsString();
                        int pagWidth = informe.get("PAGINA_ANCHO").getAsInt();
                        int pagHeight = informe.get("PAGINA_ALTO")
                                .getAsInt();
                        int marginX = informe.get("PAGINA_MARGEN_X").getAsInt();
                        int marginY = informe.get("PAGINA_MARGEN_Y")
                                .getAsInt();
                        int numDetails = informe.get("DETALLES_CANTIDAD").getAsInt();
                        int numCabeceras = informe.get("CABECERA_CANTIDAD")
                                .getAsInt();
                        JsonArray detalles = informe.getAsJsonArray("DETALLES");

                        // Si el informe ya existe, se borra antes
                        // de guardarlo de nuevo...
                        ReportType oReport =
                                new ReportType(
                                        idInforme,
                                        tipoInforme,
                                        sDescripcionInforme,
                                        pagWidth,
                                        pagHeight,
                                        marginX,
                                        marginY,
                                        numDetails,
                                        numCabeceras);

                        // The old copy is deleted only when existsReportType(reportId) is true, and the
                        // save below runs only when existsReportType(reportId) is false afterwards. If the
                        // delete throws and existsReportType stays true, neither the header nor any detail
                        // is written, yet the attempt still ends as NECESARIA. Both checks use the
                        // requested reportId, while the stored ReportType carries the idInforme
                        // read from the response.
                        if (db.existsReportType(
                                reportId)) {
                            try {
                                db.deleteReportType(
                                        reportId);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        if (!db
                                .existsReportType(
                                        reportId)
                        ) {
                            // Guardar los datos del informe...
                            db
                                    .insertReportType(
                                            oReport);

                            // Detail rows stop when isImport() turns false. The attempt still ends
                            // as NECESARIA with only part of the layout stored.
                            for (int j = 0; j < detalles.size()
                                    && appSettings.isImport(); j++) {
                                JsonObject fila = detalles
                                        .get(
                                                j)
                                        .getAsJsonObject();

                                // No detail field is null-checked. A null in any of them throws
                                // after the header and earlier rows were inserted, and the retry
                                // runs the existence check and delete again before writing.
                                int idRegistro = fila.get(
                                        "REGISTRO")
                                        .getAsInt();

                                char grupo = fila
                                        .get(
                                                "GRUPO")
                                        .getAsString()
                                        .charAt(
                                                0);

                                int orden = fila
                                        .get("ORDEN")
                                        .getAsInt();

                                String tipo = fila.get(
                                        "DATO_TIPO")
                                        .getAsString();

                                String nombre = fila
                                        .get("DATO_NOMBRE")
                                        .getAsString();

                                int posY = fila
                                        .get("POSICION_Y")
                                        .getAsInt();

                                int posX = fila
                                        .get("POSICION_X")
                                        .getAsInt();

                                int longitud = fila
                                        .get("LONGITUD")
                                        .getAsInt();

                                String sFuente = fila
                                        .get("ESTILO_FUENTE")
                                        .getAsString();

                                int alinear = fila.get(
                                        "ALINEACION")
                                        .getAsInt();

                                int altura = fila
                                        .get("ALTURA")
                                        .getAsInt();

                                int padding = fila
                                        .get("PADDING")
                                        .getAsInt();

                                int tamanoFuente = fila
                                        .get("TAMANYO_FUENTE")
                                        .getAsInt();

                                int navegable = fila
                                        .get("VALORADO")
                                        .getAsInt();

                                int departamento = fila.get(
                                        "DEPARTAMENTO")
                                        .getAsInt();

                                // Each detail is stored under idInforme from the reply, the same
                                // id as the stored header.
                                ReportDetail dato = new ReportDetail(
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
                                db.insertReportDetail(
                                        dato);

                            }
                        }


                    }

                    // Indica que se ha terminado correctamente de actualizar
                    // el tipo de informe.
                    resultado = NECESARIA;
                } catch (Exception originalException) {
                    originalException.printStackTrace();
                    // VACIA is the processing-error code. The loop tries again while fewer than
                    // three attempts were made.
                    resultado = VACIA;

                    // Registrar la excepción en el último intento...
                    if (repeticiones == 3) {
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
        // The Bundle carries only "resultado"; the stored layout itself is not returned.
        return result;
    }

    /**
     * Replaces the cost centres of one client with the server's list. Servers below version 47
     * return 1 at once. The server is asked with currentClient, while rows are deleted and stored
     * under idCliente.
     */
    protected int restoreClientOrders(
            int idCliente, int currentClient, Context context,
            DatabaseFacade db) {

        int resultado = 0;
        final int NECESARIA = 1; // resultado correcto
        final int FALLO = -1; // resultado incorrecto por error

        AppSettings appSettings = AppSettings
                .getInstance(context);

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

            // Older servers keep GET and receive EMPRESA and USUARIO.
            String metodo = "GET";
            if (appSettings.getQlinkVersionCode() >= 37) {
                parametros = ServerConnector.buildRequestParams(
                        context);
                metodo = "POST";
            } else {
                parametros.add(new RequestParam("EMPRESA", appSettings.getErpCompanyCode()));
                parametros.add(new RequestParam("USUARIO", appSettings.getUserCode()));
            }
            // CLIENTE carries the server client code.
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

                // bOk only mirrors response != null.
                boolean bOk = false;


                if (response != null) {
                    bOk = true;

                }

                if (bOk) {
                    try {
                        JsonArray mCentrosCoste
                                = ServerConnector.extractValues(response);

                        // Borrar primero todos...
                        db.deleteClientCostCenters(
                                idCliente);

                        // The client's rows are removed by deleteClientCostCenters before this loop, so an
                        // empty result list leaves the client with none. An exception outside the
                        // per-row try aborts the attempt after the delete, and the next attempt
                        // deletes and inserts again from the start.
                        for (int i = 0; i < mCentrosCoste.size()
                                && appSettings.isImport(); i++) {

                            // Each field takes a default when absent or null: numbers become 0,
                            // and texts and date texts become null.
                            JsonObject fila = mCentrosCoste.get(i)
                                    .getAsJsonObject();

                            int autonum = 0;
                            if ((fila.get("AUTONUM") != null) && (!fila.get("AUTONUM").isJsonNull())) {
                                autonum = fila.get("AUTONUM").getAsInt();
                            }

                            String referencia = null;
                            if ((fila.get("REFERENCIA") != null) && (!fila.get("REFERENCIA").isJsonNull())) {
                                referencia = fila.get("REFERENCIA").getAsString();
                            }

                            String codBarras = null;
                            if ((fila.get("COD_BARRAS") != null) && (!fila.get("COD_BARRAS").isJsonNull())) {
                                codBarras = fila.get("COD_BARRAS").getAsString();
                            }

                            String descripcion = null;
                            if ((fila.get("DESCRIPCION") != null) && (!fila.get("DESCRIPCION").isJsonNull())) {
                                descripcion = fila.get("DESCRIPCION").getAsString();
                            }

                            String detalle = null;
                            if ((fila.get("DETALLE") != null) && (!fila.get("DETALLE").isJsonNull())) {
                                detalle = fila.get("DETALLE").getAsString();
                            }

                            int articulo = 0;
                            if ((fila.get("ARTICULO") != null) && (!fila.get("ARTICULO").isJsonNull())) {
                                articulo = fila.get("ARTICULO").getAsInt();
                            }

                            String fechaInstalacion = null;
                            if ((fila.get("FECHA_INSTALACION") != null) && (!fila.get("FECHA_INSTALACION").isJsonNull())) {
                                fechaInstalacion = fila.get("FECHA_INSTALACION").getAsString();
                            }

                            String fechaGarantia = null;
                            if ((fila.get("FECHA_GARANTIA") != null) && (!fila.get("FECHA_GARANTIA").isJsonNull())) {
                                fechaGarantia = fila.get("FECHA_GARANTIA").getAsString();
                            }

                            String fechaProximaRevision = null;
                            if ((fila.get("FECHA_PROXIMA_REVISION") != null) && (!fila.get("FECHA_PROXIMA_REVISION").isJsonNull())) {
                                fechaProximaRevision = fila.get("FECHA_PROXIMA_REVISION").getAsString();
                            }

                            String fechaUltimaRevision = null;
                            if ((fila.get("FECHA_ULTIMA_REVISION") != null) && (!fila.get("FECHA_ULTIMA_REVISION").isJsonNull())) {
                                fechaUltimaRevision = fila.get("FECHA_ULTIMA_REVISION").getAsString();
                            }

                            int intervaloRevisiones = 0;
                            if ((fila.get("INTERVALO_REVISIONES") != null) && (!fila.get("INTERVALO_REVISIONES").isJsonNull())) {
                                intervaloRevisiones = fila.get("INTERVALO_REVISIONES").getAsInt();
                            }

                            String representanteNombre = null;
                            if ((fila.get("REPRESENTANTE_NOMBRE") != null) && (!fila.get("REPRESENTANTE_NOMBRE").isJsonNull())) {
                                representanteNombre = fila.get("REPRESENTANTE_NOMBRE").getAsString();
                            }

                            String empleadoNombre = null;
                            if ((fila.get("EMPLEADO_NOMBRE") != null) && (!fila.get("EMPLEADO_NOMBRE").isJsonNull())) {
                                empleadoNombre = fila.get("EMPLEADO_NOMBRE").getAsString();
                            }

                            String marca = null;
                            if ((fila.get("MARCA") != null) && (!fila.get("MARCA").isJsonNull())) {
                                marca = fila.get("MARCA").getAsString();
                            }

                            String modelo = null;
                            if ((fila.get("MODELO") != null) && (!fila.get("MODELO").isJsonNull())) {
                                modelo = fila.get("MODELO").getAsString();
                            }

                            String ubicacion = null;
                            if ((fila.get("UBICACION") != null) && (!fila.get("UBICACION").isJsonNull())) {
                                ubicacion = fila.get("UBICACION").getAsString();
                            }


                            // countCategoriesOf on the ARTICULO code gives the value stored in the
                            // cost centre; a missing ARTICULO looks up 0.
                            int centroCoste = db.countCategoriesOf(
                                    articulo);


                            // Null dates are stored as 0 without calling the parser.
                            long fInstalacion = fechaInstalacion != null ? DateUtils.parseDateTimeMillis(fechaInstalacion, false) : 0;
                            long fGarantia = fechaGarantia != null ? DateUtils.parseDateTimeMillis(fechaGarantia, false) : 0;
                            long fProximaRevision = fechaProximaRevision != null ? DateUtils.parseDateTimeMillis(fechaProximaRevision, false) : 0;
                            long fUltimaRevision = fechaUltimaRevision != null ? DateUtils.parseDateTimeMillis(fechaUltimaRevision, false) : 0;


                            CostCenter oCentro = new CostCenter(autonum, referencia, idCliente, codBarras,
                                    descripcion, detalle, centroCoste, fInstalacion, fGarantia,
                                    fProximaRevision, fUltimaRevision, intervaloRevisiones, representanteNombre, empleadoNombre,
                                    marca, modelo, ubicacion);

                            try {
                                // isEnabled(autonum) picks the call: insertCostCenter when it is false,
                                // updateCostCenter when it is true. Rows without AUTONUM are checked
                                // with 0.
                                if (!db.isEnabled(
                                        autonum)) {

                                    db.insertCostCenter(
                                            oCentro);
                                } else {
                                    db.updateCostCenter(
                                            oCentro);
                                }
                            } catch (Exception e) {
                                // A failed insert or update skips only that row, and the attempt
                                // can still end as NECESARIA.
                                e.printStackTrace();
                            }
                        }

                        resultado = NECESARIA;

                    } catch (Exception originalException) {
                        originalException.printStackTrace();
                        // 0 here, where loadReportTypes uses 10 for the same case.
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
        // The retry loop also stops once isImport() is false, so the last attempt's code, possibly
        // 0 or -1, is what gets returned.
        return resultado;

    }

    /**
     * Replaces the pending collections of one client with the server's list. Each row's pending
     * amount is then lowered by the collections already made on the device for the same document.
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

        if (appSettings.getQlinkVersionCode() >= 37) {
            parametros = ServerConnector.buildRequestParams(
                    context);
            metodo = "POST";
        } else {
            parametros.add(new RequestParam("EMPRESA", appSettings.getErpCompanyCode()));
            parametros.add(new RequestParam("USUARIO", appSettings.getUserCode()));
        }

        // CLIENTE carries the server client code; idCliente keys the local rows.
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
                            = ServerConnector.extractValues(response);


                    // The client's pending collections are cleared by clearByCode once the reply
                    // parsed, also when it holds no rows.
                    db.clearByCode(
                            idCliente);

                    // Rows stop once isImport() is false. The retry loop tests it too, so
                    // switching import off also ends the retries.
                    for (int i = 0; i < mCobros.size()
                            && appSettings.isImport(); i++) {

                        JsonObject fila = mCobros.get(i).getAsJsonObject();

                        int autonum = 0;
                        if ((fila.get("AUTONUM") != null) && (!fila.get("AUTONUM").isJsonNull())) {
                            autonum = fila.get("AUTONUM").getAsInt();
                        }

                        int ejercicio = 0;
                        if ((fila.get("EJERCICIO") != null) && (!fila.get("EJERCICIO").isJsonNull())) {
                            ejercicio = fila.get("EJERCICIO").getAsInt();
                        }

                        int idCanal = 0;
                        if ((fila.get("CANAL") != null) && (!fila.get("CANAL").isJsonNull())) {
                            idCanal = fila.get("CANAL").getAsInt();
                        }

                        char tipo = '*';
                        if ((fila.get("TIPO") != null) && (!fila.get("TIPO").isJsonNull())) {
                            // TIPO, TIPO_EFECTO and ESTADO keep only their first character and
                            // default to '*'. An empty string makes charAt(0) throw and fails the
                            // attempt.
                            tipo = fila.get("TIPO").getAsString().charAt(0);
                        }

                        int numero = 0;
                        if ((fila.get("NUMERO") != null) && (!fila.get("NUMERO").isJsonNull())) {
                            numero = fila.get("NUMERO").getAsInt();
                        }

                        int representante = 0;
                        if ((fila.get("REPRESENTANTE") != null) && (!fila.get("REPRESENTANTE").isJsonNull())) {
                            representante = fila.get("REPRESENTANTE").getAsInt();
                        }

                        int factura = 0;
                        if ((fila.get("FACTURA") != null) && (!fila.get("FACTURA").isJsonNull())) {
                            factura = fila.get("FACTURA").getAsInt();
                        }

                        int efecto = 0;
                        if ((fila.get("EFECTO") != null) && (!fila.get("EFECTO").isJsonNull())) {
                            efecto = fila.get("EFECTO").getAsInt();
                        }

                        String referencia = null;
                        if ((fila.get("REFERENCIA") != null) && (!fila.get("REFERENCIA").isJsonNull())) {
                            referencia = fila.get("REFERENCIA").getAsString();
                        }

                        String fechaEmision = null;
                        if ((fila.get("FECHA_EMISION") != null) && (!fila.get("FECHA_EMISION").isJsonNull())) {
                            fechaEmision = fila.get("FECHA_EMISION").getAsString();
                        }

                        String fechaVencimiento = null;
                        if ((fila.get("FECHA_VENCIMIENTO") != null) && (!fila.get("FECHA_VENCIMIENTO").isJsonNull())) {
                            fechaVencimiento = fila.get("FECHA_VENCIMIENTO").getAsString();
                        }

                        char tipoEfecto = '*';
                        if ((fila.get("TIPO_EFECTO") != null) && (!fila.get("TIPO_EFECTO").isJsonNull())) {
                            tipoEfecto = fila.get("TIPO_EFECTO").getAsString().charAt(0);
                        }

                        double importe = 0;

                        if ((fila.get("IMPORTE") != null) && (!fila.get("IMPORTE").isJsonNull())) {
                            importe = fila.get("IMPORTE").getAsDouble();
                        }

                        double pendiente = 0;
                        if ((fila.get("PENDIENTE") != null) && (!fila.get("PENDIENTE").isJsonNull())) {
                            pendiente = fila.get("PENDIENTE").getAsDouble();
                        }

                        char estado = '*';
                        if ((fila.get("ESTADO") != null) && (!fila.get("ESTADO").isJsonNull())) {
                            estado = fila.get("ESTADO").getAsString().charAt(0);
                        }

                        String fechaModificacion = null;
                        if ((fila.get("FECHA_MODIFICACION") != null) && (!fila.get("FECHA_MODIFICACION").isJsonNull())) {
                            fechaModificacion = fila.get("FECHA_MODIFICACION").getAsString();
                        }


                        // Null dates are stored as 0 without calling the parser.
                        long fEmision = fechaEmision != null ? DateUtils.parseDateTimeMillis(fechaEmision, false) : 0;
                        long fVencimiento = fechaVencimiento != null ? DateUtils.parseDateTimeMillis(fechaVencimiento, false) : 0;
                        long fModificacion = fechaModificacion != null ? DateUtils.parseDateTimeMillis(fechaModificacion, false) : 0;


                        // Checked for every row although it does not depend on the row. With
                        // idCliente 0, or a client that is not present, rows are read and nothing
                        // is stored after clearByCode already ran, yet the attempt ends as
                        // NECESARIA.
                        if ((idCliente != 0) && (db.isPresent(idCliente))) {

                            // PENDIENTE is passed twice to the constructor, as given.
                            PendingCollection oCobro = new PendingCollection(idCliente,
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
                            List<CompletedCollection> lCobrosLocales = db
                                    .listDocumentCollections(
                                            ejercicio,
                                            idCanal,
                                            tipo,
                                            numero);

                            // Sums getOffset over the local collections with the same year,
                            // channel, type and number. For example, offsets of 20 and 30 give 50,
                            // so setDensity receives getRatio() minus 50 and the mode becomes 'C'.
                            // A sum of 0 leaves the row unchanged.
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


                            // A failed insert skips only this row.
                            try {
                                db.insertPendingCharge(
                                        oCobro);
                            } catch (Exception e) {
                                e.printStackTrace();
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
     * Replaces the completed collections of one client with the server's list for the last
     * getDataControlHistory days. Rows are stored only for a present client and only for
     * collection types that existsCollectionType knows.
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

        // CLIENTE carries the server client code; idCliente keys the local rows.
        parametros.add(new RequestParam("CLIENTE", currentClient));
        // DIAS is the history window from settings, which restoreCompanyData fills from
        // DIAS_HISTORICO with a default of 90.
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
                            = ServerConnector.extractValues(response);


                    db.deleteClientCompletedCollections(
                            idCliente);

                    // deleteClientCompletedCollections runs once per attempt before the rows are read, even when
                    // the response holds no rows.
                    for (int i = 0; i < mCobros.size()
                            && appSettings.isImport(); i++) {
                        JsonObject fila = mCobros.get(i).getAsJsonObject();

                        // CANAL and CANAL_ERP are separate values: the first goes into canal and
                        // the second into idCanal.
                        int canal = 0;
                        if ((fila.get("CANAL") != null) && (!fila.get("CANAL").isJsonNull())) {
                            canal = fila.get("CANAL").getAsInt();
                        }

                        int autonum = 0;
                        if ((fila.get("AUTONUM") != null) && (!fila.get("AUTONUM").isJsonNull())) {
                            autonum = fila.get("AUTONUM").getAsInt();
                        }

                        int ejercicio = 0;
                        if ((fila.get("EJERCICIO") != null) && (!fila.get("EJERCICIO").isJsonNull())) {
                            ejercicio = fila.get("EJERCICIO").getAsInt();
                        }

                        int idCanal = 0;
                        if ((fila.get("CANAL_ERP") != null) && (!fila.get("CANAL_ERP").isJsonNull())) {
                            idCanal = fila.get("CANAL_ERP").getAsInt();
                        }

                        char tipo = '*';
                        if ((fila.get("TIPO") != null) && (!fila.get("TIPO").isJsonNull())) {
                            tipo = fila.get("TIPO").getAsString().charAt(0);
                        }

                        int numero = 0;
                        if ((fila.get("NUMERO") != null) && (!fila.get("NUMERO").isJsonNull())) {
                            numero = fila.get("NUMERO").getAsInt();
                        }

                        String fechaCobro = null;
                        if ((fila.get("FECHA_COBRO") != null) && (!fila.get("FECHA_COBRO").isJsonNull())) {
                            fechaCobro = fila.get("FECHA_COBRO").getAsString();
                        }

                        double importeCobro = 0;
                        if ((fila.get("IMPORTE_COBRO") != null) && (!fila.get("IMPORTE_COBRO").isJsonNull())) {
                            importeCobro = fila.get("IMPORTE_COBRO").getAsDouble();
                        }

                        char tipoCobro = '*';
                        if ((fila.get("TIPO_COBRO") != null) && (!fila.get("TIPO_COBRO").isJsonNull())) {
                            tipoCobro = fila.get("TIPO_COBRO").getAsString().charAt(0);
                        }

                        int factura = 0;
                        if ((fila.get("FACTURA") != null) && (!fila.get("FACTURA").isJsonNull())) {
                            factura = fila.get("FACTURA").getAsInt();
                        }

                        int efecto = 0;
                        if ((fila.get("EFECTO") != null) && (!fila.get("EFECTO").isJsonNull())) {
                            efecto = fila.get("EFECTO").getAsInt();
                        }

                        String referencia = null;
                        if ((fila.get("REFERENCIA") != null) && (!fila.get("REFERENCIA").isJsonNull())) {
                            referencia = fila.get("REFERENCIA").getAsString();
                        }

                        // autonumPos reads the same AUTONUM key as autonum, so both constructor
                        // arguments carry the same value.
                        int autonumPos = 0;
                        if ((fila.get("AUTONUM") != null) && (!fila.get("AUTONUM").isJsonNull())) {
                            autonumPos = fila.get("AUTONUM").getAsInt();
                        }


                        // A missing date is stored as 0. Otherwise the time comes from
                        // parseDateTime with false.
                        long fCobro = 0;
                        if (fechaCobro != null) {
                            Calendar calCobro = DateUtils.parseDateTime(fechaCobro, false);
                            fCobro = calCobro.getTimeInMillis();
                        }


                        if ((idCliente != 0) && (db.isPresent(idCliente))) {

                            // Only rows whose tipoCobro passes existsCollectionType are stored. A row without
                            // TIPO_COBRO is checked with the '*' default.
                            if (db.existsCollectionType(tipoCobro)) {
                                CompletedCollection oCobro = new CompletedCollection(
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

                                try {
                                    // The collection is handed to countSamplesBy. A failure there
                                    // is printed, and only this row is lost.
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






	/**
	 * Upserts client-specific article codes and prices for one article. Rows are stored only for
	 * clients that countByKey knows and for colour and size pairs that existsMatch knows.
	 */
	protected int restoreCodArtCli(int codArticuloQLink, int codClienteQLink, Context context, DatabaseFacade em) {
		// Starts at -1, and each attempt overwrites it with 1, 0 or -1.
		int result = -1;
		int tries = 1;

		LogReporter.logInfo("FuncionesRestablecer", "Restableciendo Artículo " + codClienteQLink + ". CodArtCli...");

		AppSettings s = AppSettings.getInstance(context);

		String requestMethod;
		List<RequestParam> restArgs = new ArrayList<RequestParam>();
		String url = ServerConnector.buildOldServiceUrl(context, context.getString(R.string.RUTA_QLINK_RESTABLECER_CODARTCLI));

		if (s.getQlinkVersionCode() >= 37) {
			requestMethod = "POST";
			restArgs = ServerConnector.buildRequestParams(context);
		} else {
			requestMethod = "GET";
			int codigoempresa = s.getErpCompanyCode();
			restArgs.add(new RequestParam("EMPRESA", codigoempresa));
		}

		// ARTICULO is sent from codClienteQLink, while the rows below are stored under
		// codArticuloQLink. The log line and the error text also show codClienteQLink.
		restArgs.add(new RequestParam("ARTICULO", codClienteQLink));

		do {
			if (tries > 1) {
				pause();
			}

			JsonObject resultObject = httpClient.sendRequestWithParams(url, requestMethod, restArgs, 10000, 30000, context);

			if (resultObject != null) {
				try {
					JsonArray resultados = ServerConnector.extractValues(resultObject);

					int numResultados = resultados.size();

					int codArtCliQLink;
					String codColor;
					int codTalla;
					int codClienteQLink1;
					String codCliente;
					float pvp;
					float dto;
					int tarifa;
					long fechaModif;

					ArticleColorEntity colorArticulo;

					int codigo;

					// The loop stops at the first index after cancellation, and the attempt still
					// returns 1.
					for (int i = 0; i < numResultados && !cancelled; i++) {
						JsonObject objAux = resultados.get(i).getAsJsonObject();

						codArtCliQLink = codArticuloQLink;
						// COLOR, TALLA, CLIENTE, PVP and DTO have no null tests. CODCLIENTE turns
						// a JSON null into an empty string, and TARIFA turns absence or null into
						// 0.
						codColor = objAux.get("COLOR").getAsString();
						codTalla = objAux.get("TALLA").getAsInt();
						codClienteQLink1 = objAux.get("CLIENTE").getAsInt();

						if (objAux.get("CODCLIENTE").isJsonNull()) {
							codCliente = "";
						} else {
							codCliente = objAux.get("CODCLIENTE").getAsString();
						}

						pvp = objAux.get("PVP").getAsFloat();
						dto = objAux.get("DTO").getAsFloat();

						if (objAux.get("TARIFA") == null || objAux.get("TARIFA").isJsonNull()) {
							tarifa = 0;
						} else {
							tarifa = objAux.get("TARIFA").getAsInt();
						}

						Calendar cal = Calendar.getInstance();
						fechaModif = cal.getTimeInMillis();

						// Local code of the row's client; 0 means unknown, and the row is skipped.
						codigo = em.countByKey(codClienteQLink1);

						if (codigo != 0) {
							colorArticulo = new ArticleColorEntity(codArtCliQLink, codColor, codTalla,
                                    codigo, codCliente, pvp,
                                    dto, tarifa, fechaModif);

							/*
							 * Compruebo si el color existe
							 */
							if (em.existsMatch(codArtCliQLink, codColor, codTalla)) {
								/*
								 * Compruebo si el CodArtCli ya existe
								 */
								if (!em.existsClientArticleCode(codArtCliQLink, codTalla, codColor, codigo)) {
									// existsClientArticleCode on article, size, colour and local
									// client decides between this insert and the update below.
									em.insertClientArticleCode(colorArticulo);
								} else {
									em.updateClientArticleCode(colorArticulo);
								}
							}
						}

					}
					result = 1;
				} catch (Exception ex) {
					ex.printStackTrace();

					if (tries == 3) {
						LogReporter.logException(context, ex, "Restablecer codArtCli - codEmpresa: " + s.getErpCompanyCode() + ", articuloQLink: "
                                + codClienteQLink);
						LogReporter. recordCrashlyticsException(ex);
					}

					result = 0;
				}
			} else {
				result = -1;
			}

			tries++;
		} while (result != 1 && tries <= 3);

		return result;
	}

	/**
	 * Restores the colours of one article. For each row it may download the colour image and syncs
	 * the base colour when it is unknown. It inserts the article colour when that colour is
	 * current and not yet stored.
	 */
	protected int restoreClientAddresses(int codArticuloQLink, int codClienteQLink, Context context, DatabaseFacade em) {
		int result = -1;
		int tries = 1;

		LogReporter.logInfo("FuncionesRestablecer", "Restableciendo Artículo " + codClienteQLink + ". ColoresArt...");

		AppSettings s = AppSettings.getInstance(context);

		String requestMethod;
		List<RequestParam> restArgs = new ArrayList<RequestParam>();
		String url = ServerConnector.buildOldServiceUrl(context, context.getString(R.string.RUTA_QLINK_RESTABLECER_COLORESART));

		if (s.getQlinkVersionCode() >= 37) {
			requestMethod = "POST";
			restArgs = ServerConnector.buildRequestParams(context);
		} else {
			requestMethod = "GET";
			restArgs.add(new RequestParam("EMPRESA", s.getErpCompanyCode()));
		}

		// As in restoreCodArtCli, ARTICULO carries codClienteQLink while rows are stored under
		// codArticuloQLink.
		restArgs.add(new RequestParam("ARTICULO", codClienteQLink));

		do {
			if (tries > 1) {
				pause();
			}

			JsonObject resultObject = httpClient.sendRequestWithParams(url, requestMethod, restArgs, 10000, 30000, context);

			if (resultObject != null) {
				try {
					JsonArray resultados = ServerConnector.extractValues(resultObject);

					int numResultados = resultados.size();

					String codColor;
					String descripcion;
					boolean desfasado;
					long fechaActualizacion;
					JsonObject objAux;

					ArticleColor colorArticulo;

					// Stops once isImport() is false; the retry loop tests it too.
					for (int i = 0; i < numResultados && s.isImport(); i++) {
						objAux = resultados.get(i).getAsJsonObject();

						if (objAux.get("COLOR").isJsonNull()) {
							codColor = null;
						} else {
							codColor = objAux.get("COLOR").getAsString();
						}

						if (objAux.get("DESCRIPCION").isJsonNull()) {
							descripcion = "";
						} else {
							descripcion = objAux.get("DESCRIPCION").getAsString();
						}

						// DESFASADO has no null test. A first character 'T', 't', 'S' or 's' marks
						// the colour as out of date, and anything else marks it current.
						String sDesfasado = objAux.get("DESFASADO").getAsString();
						char cDesfasado = sDesfasado.charAt(0);

						if (cDesfasado == 'T' || cDesfasado == 't' || cDesfasado == 'S' || cDesfasado == 's') {
							desfasado = true;
						} else {
							desfasado = false;
						}

						Calendar cal = Calendar.getInstance();
						fechaActualizacion = cal.getTimeInMillis();

						String imageUrl = null;

						// The image is fetched only when image sync is on and the colour is not
						// null, empty or three spaces. "##TIMEOUT##" from downloadArticleImage is
						// turned into null, so no path is stored for it.
						if (s.isSyncImages() && codColor != null && !codColor.isEmpty() && !codColor.equals("   ")) {
							imageUrl = SyncFunctions.downloadArticleImage(codClienteQLink, codColor, true, context);

							if (imageUrl != null && imageUrl.equals("##TIMEOUT##")) {
								imageUrl = null;
							}
						}

						// A colour missing from the colour table is synced first with a COLORES
						// request, action "N", and the outcome is not checked.
						if (!em.existsColor(codColor)) {
							LogReporter.logInfo("FuncionesRestablecer", "RestablecerColoresArtGSON - ¡No existe el color!");

							SyncRequest request = new SyncRequest(null, 0, "COLORES",
									null, codColor, null, null, null,
                                    "N");
							SyncFunctions.getInstance().syncColor(request, context, em);
						}

						// The image path is null when images are off, the colour is blank, or the
						// download timed out.
						colorArticulo = new ArticleColor(codArticuloQLink, codColor, descripcion,
                                desfasado, fechaActualizacion, imageUrl);

						// Only current colours not yet stored are inserted. An existing article
						// colour is not updated here, and one that is out of date is not removed.
						if (!desfasado && !em.existsRecord(codArticuloQLink, codColor)) {
							em.insertArticleColor(colorArticulo);
						}

					}
					result = 1;
				} catch (Exception ex) {
					ex.printStackTrace();

					if (tries == 3) {
						LogReporter.logException(context, ex, "Restablecer coloresArt - codEmpresa: " + s.getErpCompanyCode() + ", articuloQLink: "
                                + codClienteQLink);
						LogReporter. recordCrashlyticsException(ex);
					}

					result = 0;
				}
			} else {
				result = -1;
			}

			tries++;
		} while (result != 1 && tries <= 3 && s.isImport());

		return result;
	}

	/**
	 * Restores the contacts of one client. Existing contacts go through insertContact and new ones
	 * through updateContact.
	 */
	protected int restoreContactosCliente(int codigoClienteQLink, int numeroContactoQLink, Context context, DatabaseFacade em) {
		// When existsContact finds no row for the client and number, the contact goes to
		// insertContact; otherwise it goes to updateContact. Returns 1, 0 or -1 like the other
		// restores.
		int result = -1;
		int tries = 1;

		LogReporter.logInfo("FuncionesRestablecer", "Restableciendo Cliente " + numeroContactoQLink + ". Contactos...");

		AppSettings s = AppSettings.getInstance(context);

		String requestMethod;
		List<RequestParam> restArgs = new ArrayList<RequestParam>();
		String url = ServerConnector.buildOldServiceUrl(context, context.getString(R.string.RUTA_QLINK_RESTABLECER_CONTACTOS_CLIENTE));

		if (s.getQlinkVersionCode() >= 37) {
			requestMethod = "POST";
			restArgs = ServerConnector.buildRequestParams(context);
		} else {
			requestMethod = "GET";
			restArgs.add(new RequestParam("EMPRESA", s.getErpCompanyCode()));
		}

		// CLIENTE carries numeroContactoQLink, while the contacts are stored under
		// codigoClienteQLink.
		restArgs.add(new RequestParam("CLIENTE", numeroContactoQLink));

		do {
			if (tries > 1) {
				pause();
			}

			JsonObject resultObject = httpClient.sendRequestWithParams(url, requestMethod, restArgs, 10000,
					30000, context);

			if (resultObject != null) {
				try {
					JsonArray resultados = ServerConnector.extractValues(resultObject);

					int numResultados = resultados.size();

					int codigo;

					int numero;
					String cargo;
					String nombre;
					String email;
					String telefono1;
					String telefono2;

					Contact contactos;

					for (int i = 0; i < numResultados && !cancelled; i++) {
						JsonObject objAux = resultados.get(i).getAsJsonObject();

						codigo = codigoClienteQLink;

						// Each field tests only isJsonNull(). A null number becomes 0 and null
						// texts stay null, while an absent key throws.
						if (objAux.get("NUMERO").isJsonNull()) {
							numero = 0;
						} else {
							numero = objAux.get("NUMERO").getAsInt();
						}

						if (objAux.get("CARGO").isJsonNull()) {
							cargo = null;
						} else {
							cargo = objAux.get("CARGO").getAsString();
						}

						if (objAux.get("NOMBRE").isJsonNull()) {
							nombre = null;
						} else {
							nombre = objAux.get("NOMBRE").getAsString();
						}

						if (objAux.get("E_MAIL").isJsonNull()) {
							email = null;
						} else {
							email = objAux.get("E_MAIL").getAsString();
						}

						if (objAux.get("TELEFONO1").isJsonNull()) {
							telefono1 = null;
						} else {
							telefono1 = objAux.get("TELEFONO1").getAsString();
						}

						if (objAux.get("TELEFONO2").isJsonNull()) {
							telefono2 = null;
						} else {
							telefono2 = objAux.get("TELEFONO2").getAsString();
						}

						// The contact number is passed twice, as both the second and the third
						// constructor argument.
						contactos = new Contact(codigo, numero, numero, cargo, nombre,
								email, telefono1, telefono2);

						if (!em.existsContact(codigo, numero)) {
							em.insertContact(contactos);
						} else {
							em.updateContact(contactos);
						}

					}
					result = 1;
				} catch (Exception ex) {
					ex.printStackTrace();
					// Logged on every failed attempt, not only the third.
					LogReporter.logException(context, ex, "Restablecer contacto - codEmpresa: " + s.getErpCompanyCode() + ", clienteQLink: "
							+ numeroContactoQLink);
					LogReporter. recordCrashlyticsException(ex);
					result = 0;
				}
			} else {
				result = -1;
			}

			tries++;
		} while (result != 1 && tries <= 3);

		return result;
	}

	/**
	 * Fetches the next document numbers for this device and stores them in settings. The reply's
	 * RESULTADO decides the outcome: 1 ends the loop, and any other value is retried and, after
	 * the third attempt, returned as it is.
	 */
	public int restoreContadoresDocumentos(Context context) {
		int result = -1;

		int tries = 1;

		LogReporter.logInfo("FuncionesRestablecer", "Restableciendo Contador Documentos servidor...");

		AppSettings s = AppSettings.getInstance(context);

		String requestMethod;
		List<RequestParam> restArgs = new ArrayList<RequestParam>();
		String url = ServerConnector.buildOldServiceUrl(context, context.getString(R.string.RUTA_QLINK_RESTABLECER_CONTADORES_DOCUMENTO));

		if (s.getQlinkVersionCode() >= 37) {
			requestMethod = "POST";
			restArgs = ServerConnector.buildRequestParams(context);
		} else {
			requestMethod = "GET";
			restArgs.add(new RequestParam("EMPRESA", s.getErpCompanyCode()));
		}

		// The fiscal year and channel come from settings, not from arguments.
		restArgs.add(new RequestParam("EJERCICIO", s.getDefaultFiscalYear()));
		restArgs.add(new RequestParam("CANAL", s.getDeviceChannel()));

		// EMPLEADO is the first non-zero worker. For example, if worker 1 is 0 and worker 2 is 7,
		// 7 is sent; with both 0, 0 is sent.
		if (s.getWorker1() != 0) {
			restArgs.add(new RequestParam("EMPLEADO", s.getWorker1()));
		} else {
			if (s.getWorker2() != 0) {
				restArgs.add(new RequestParam("EMPLEADO", s.getWorker2()));
			} else {
				restArgs.add(new RequestParam("EMPLEADO", 0));
			}
		}

		do {
			if (tries > 1) {
				pause();
			}

			JsonObject resultObject = httpClient.sendRequestWithParams(url, requestMethod, restArgs, 10000, 30000, context);

			if (resultObject != null) {
				try {
					// The rows are read from the "result" member directly, not through
					// extractValues.
					JsonArray resultados = resultObject.get("result").getAsJsonArray();
					JsonObject resultado = resultados.get(0).getAsJsonObject();

					int resultado0k = resultado.get("RESULTADO").getAsInt();

					// ERROR has no null test. A null error text throws and the attempt becomes 0,
					// even when RESULTADO was 1.
					String error = resultado.get("ERROR").getAsString();

					// PEDIDOS to FACTURAS are required; SERVICIOS defaults to 0.
					if (resultado0k == 1) {
						int codigoPedido = resultado.get("PEDIDOS").getAsInt();
						int codigoPresupuesto = resultado.get("PRESUPUESTOS").getAsInt();
						int codigoAlbaran = resultado.get("ALBARANES").getAsInt();
						int codigoNota = resultado.get("NOTAS").getAsInt();
						int codigoFactura = resultado.get("FACTURAS").getAsInt();
						int codigoServicio = 0;

						if (resultado.get("SERVICIOS") != null && !resultado.get("SERVICIOS").isJsonNull()) {
							codigoServicio = resultado.get("SERVICIOS").getAsInt();
						}

						int canal;
						// A missing CANAL reads as -1, which below means the counters apply to any
						// channel.
						if (resultado.get("CANAL") != null && !resultado.get("CANAL").isJsonNull()) {
							canal = resultado.get("CANAL").getAsInt();
						} else {
							canal = -1;
						}

						// Counters for another channel are not applied, yet result still takes
						// RESULTADO 1 and the method reports success.
						if ((canal == -1) || canal == s.getDeviceChannel()) {
							s.setOrderNumber(codigoPedido);
							s.setQuoteNumber(codigoPresupuesto);
							s.setDeliveryNoteNumber(codigoAlbaran);
							s.setNoteNumber(codigoNota);
							s.setInvoiceNumber(codigoFactura);
							s.setServiceNumber(codigoServicio);
							s.resetPreferences();

							LogReporter.writeLogEntry(context, "FuncionesRestablecer", "INFO", "Contadores documentos [Canal "
                                    + canal + "]" + " | Ped: " + codigoPedido + " | Pre: "
                                    + codigoPresupuesto + " | Alb: " + codigoAlbaran + " | Not: "
                                    + codigoNota + " | Fac: " + codigoFactura + " | Ser: "
                                    + codigoServicio);

						}
					} else {
						// The server's ERROR text is logged. result then becomes RESULTADO, for
						// example 0, and the loop retries.
						LogReporter.writeLogEntry(context, "FuncionesRestablecer", "ERROR", "Restablecer contadores documentos ["
								+ s.getDefaultFiscalYear() + "|" + s.getDeviceChannel()
                                + "] | Server: " + error);
					}

					// Un RESULTADO distinto de 1 provoca un nuevo intento
					result = resultado0k;
				} catch (Exception ex) {
					ex.printStackTrace();

					if (tries == 3) {
						LogReporter.logException(context, ex, "restablecerContadoresDocumentoGSON" + " ["
								+ s.getErpCompanyCode() + "|"
								+ s.getDefaultFiscalYear() + "|"
								+ s.getDeviceChannel() + "|"
								+ s.getWorker1() + "|"
								+ s.getWorker2() + "]");
						LogReporter.recordCrashlyticsException(ex);
					}

					result = 0;
				}
			} else {
				result = -1;
			}

			tries++;
		} while (result != 1 && tries <= 3);

		return result;
	}

	/**
	 * Upserts the addresses of one client. An address whose country is unknown restores that
	 * country first, and through it the country's zone.
	 */
	protected int restoreDomicilios(int ClienteQLink, int DomicilioQLink, Context context, DatabaseFacade em) {
		int result = -1;
		int tries = 1;

		LogReporter.logInfo("FuncionesRestablecer", "Restableciendo Cliente " + DomicilioQLink + ". Domicilios...");

		AppSettings s = AppSettings.getInstance(context);

		String requestMethod;
		List<RequestParam> restArgs = new ArrayList<RequestParam>();
		String url = ServerConnector.buildOldServiceUrl(context, context.getString(R.string.RUTA_QLINK_RESTABLECER_DOMICILIOS));

		if (s.getQlinkVersionCode() >= 37) {
			requestMethod = "POST";
			restArgs = ServerConnector.buildRequestParams(context);
		} else {
			requestMethod = "GET";
			int codigoempresa = s.getErpCompanyCode();
			restArgs.add(new RequestParam("EMPRESA", codigoempresa));
		}

		// CLIENTE carries DomicilioQLink, while the addresses are stored and looked up under
		// ClienteQLink.
		restArgs.add(new RequestParam("CLIENTE", DomicilioQLink));

		do {
			if (tries > 1) {
				pause();
			}

			JsonObject resultObject = httpClient.sendRequestWithParams(url, requestMethod, restArgs, 10000, 30000, context);

			if (resultObject != null) {
				try {
					JsonArray resultados = ServerConnector.extractValues(resultObject);

					int numResultados = resultados.size();

					boolean desfasado = false;
					int numero;
					String descripcion;
					String direccion;
					String anexoDireccion;
					String codPais;
					String codPostal;
					String codProvincia;
					String poblacion;
					String provincia;
					String nombrePais;
					String prefijo;
					String telefono1;
					String telefono2;
					String fax;
					String contacto;
					double latitud;
					double longitud;
					long fechaActualizacion;

					ClientAddress domicilio;

					for (int i = 0; i < numResultados && !cancelled; i++) {
						JsonObject objAux = resultados.get(i).getAsJsonObject();

						// An address is out of date only for 1; absent, null or any other value
						// gives false.
						if (objAux.get("DESFASADO") != null && !objAux.get("DESFASADO").isJsonNull()) {
							if (objAux.get("DESFASADO").getAsInt() == 1) {
								desfasado = true;
							} else {
								desfasado = false;
							}
						} else {
							desfasado = false;
						}

						// The remaining fields test only isJsonNull(). A JSON null gives null or
						// 0, and an absent key throws.
						if (objAux.get("DOMICILIO").isJsonNull()) {
							numero = 0;
						} else {
							numero = objAux.get("DOMICILIO").getAsInt();
						}

						if (objAux.get("DESCRIPCION").isJsonNull()) {
							descripcion = null;
						} else {
							descripcion = objAux.get("DESCRIPCION").getAsString();
						}

						if (objAux.get("DIRECCION").isJsonNull()) {
							direccion = null;
						} else {
							direccion = objAux.get("DIRECCION").getAsString();
						}

						if (objAux.get("ANEXO_DIRECCION").isJsonNull()) {
							anexoDireccion = null;
						} else {
							anexoDireccion = objAux.get("ANEXO_DIRECCION").getAsString();
						}

						if (objAux.get("CODIGO_PAIS").isJsonNull()) {
							codPais = null;
						} else {
							codPais = objAux.get("CODIGO_PAIS").getAsString();
						}

						if (objAux.get("CODIGO_POSTAL").isJsonNull()) {
							codPostal = null;
						} else {
							codPostal = objAux.get("CODIGO_POSTAL").getAsString();
						}

						if (objAux.get("CODIGO_PROVINCIA").isJsonNull()) {
							codProvincia = null;
						} else {
							codProvincia = objAux.get("CODIGO_PROVINCIA").getAsString();
						}

						if (objAux.get("POBLACION").isJsonNull()) {
							poblacion = null;
						} else {
							poblacion = objAux.get("POBLACION").getAsString();
						}

						if (objAux.get("PROVINCIA").isJsonNull()) {
							provincia = null;
						} else {
							provincia = objAux.get("PROVINCIA").getAsString();
						}

						if (objAux.get("PAIS").isJsonNull()) {
							nombrePais = null;
						} else {
							nombrePais = objAux.get("PAIS").getAsString();
						}

						if (objAux.get("PREFIJO").isJsonNull()) {
							prefijo = null;
						} else {
							prefijo = objAux.get("PREFIJO").getAsString();
						}

						if (objAux.get("TELEFONO1").isJsonNull()) {
							telefono1 = null;
						} else {
							telefono1 = objAux.get("TELEFONO1").getAsString();
						}

						if (objAux.get("TELEFONO2").isJsonNull()) {
							telefono2 = null;
						} else {
							telefono2 = objAux.get("TELEFONO2").getAsString();
						}

						if (objAux.get("FAX").isJsonNull()) {
							fax = null;
						} else {
							fax = objAux.get("FAX").getAsString();
						}

						if (objAux.get("CONTACTO").isJsonNull()) {
							contacto = null;
						} else {
							contacto = objAux.get("CONTACTO").getAsString();
						}

						if (objAux.get("LATITUD").isJsonNull()) {
							latitud = 0;
						} else {
							latitud = objAux.get("LATITUD").getAsDouble();
						}

						if (objAux.get("LONGITUD").isJsonNull()) {
							longitud = 0;
						} else {
							longitud = objAux.get("LONGITUD").getAsDouble();
						}

						Calendar cal = Calendar.getInstance();
						fechaActualizacion = cal.getTimeInMillis();

						// restoreCountry makes its own requests, up to three attempts each
						// including its zone. Its result is ignored, and the address is stored
						// either way.
						if (codPais != null) {
							if (!em.existsCountry(codPais)) {
								restoreCountry(codPais, context, em);
							}
						}

						// The second constructor argument is 0 here; a row id is set below only
						// for an existing address.
						domicilio = new ClientAddress(ClienteQLink, 0, numero, desfasado, descripcion,
								direccion, anexoDireccion, codPostal, poblacion, codProvincia, provincia,
								codPais, nombrePais, prefijo, telefono1, telefono2, fax, contacto,
								latitud, longitud, fechaActualizacion);

						/*
						 * Compruebo si el domicilio ya existe
						 */
						int rowId = em.findAddressCodeByQlink(ClienteQLink, numero);

						// A non-zero row id confirmed by existsDomicilio for this client is copied onto
						// the entity before removeEntry. Any other case goes to insertDomicilio.
						if (rowId != 0 && em.existsDomicilio(ClienteQLink, rowId)) {
							domicilio.setId(rowId);
							em.removeEntry(domicilio);
						} else {
							em.insertDomicilio(domicilio);
						}

					}
					result = 1;
				} catch (Exception ex) {
					ex.printStackTrace();

					if (tries == 3) {
						LogReporter.logException(context, ex, "Restablecer domicilios - codEmpresa: " + s.getErpCompanyCode() + ", clienteQLink: "
                                + DomicilioQLink);
						LogReporter.recordCrashlyticsException(ex);
					}

					result = 0;
				}
			} else {
				result = -1;
			}

			tries++;
		} while (result != 1 && tries <= 3);

		return result;
	}

	/**
	 * Upserts stock per colour, size and warehouse for one article.
	 */
	protected int restoreExistenciasArticulo(int codArticuloQLink, int almacenQLink, Context context, DatabaseFacade em) {
		int result = -1;
		int tries = 1;

		LogReporter.logInfo("FuncionesRestablecer", "Restableciendo Artículo " + almacenQLink + ". Existencias...");

		AppSettings s = AppSettings.getInstance(context);

		String requestMethod;
		List<RequestParam> restArgs = new ArrayList<RequestParam>();
		String url = ServerConnector.buildOldServiceUrl(context, context.getString(R.string.RUTA_QLINK_RESTABLECER_EXISTENCIAS_ARTICULO));

		if (s.getQlinkVersionCode() >= 37) {
			requestMethod = "POST";
			restArgs = ServerConnector.buildRequestParams(context);
		} else {
			requestMethod = "GET";
			int codigoempresa = s.getErpCompanyCode();
			restArgs.add(new RequestParam("EMPRESA", codigoempresa));
		}

		// ARTICULO carries almacenQLink, while the stock rows are stored under codArticuloQLink.
		// The log and error text also show almacenQLink.
		restArgs.add(new RequestParam("ARTICULO", almacenQLink));

		do {
			if (tries > 1) {
				pause();
			}

			JsonObject resultObject = httpClient.sendRequestWithParams(url, requestMethod, restArgs, 10000, 30000, context);

			if (resultObject != null) {
				try {
					JsonArray resultados = ServerConnector.extractValues(resultObject);

					int numResultados = resultados.size();

					String color;
					int talla;
					int codigoAlmacen;
					float stock;
					float pedidos;
					float reservados;
					String ubicacion;
					long fechaActualizacion;
					JsonObject objAux;
					StockInfo fila;

					for (int i = 0; i < numResultados && !cancelled; i++) {
						objAux = resultados.get(i).getAsJsonObject();

						// COLOR, TALLA, ALMACEN, STOCK, PEDIDOS and RESERVADOS have no null tests;
						// UBICACION may be null.
						color = objAux.get("COLOR").getAsString();
						talla = objAux.get("TALLA").getAsInt();
						codigoAlmacen = objAux.get("ALMACEN").getAsInt();
						stock = objAux.get("STOCK").getAsFloat();
						pedidos = objAux.get("PEDIDOS").getAsFloat();
						reservados = objAux.get("RESERVADOS").getAsFloat();

						if (objAux.get("UBICACION").isJsonNull()) {
							ubicacion = null;
						} else {
							ubicacion = objAux.get("UBICACION").getAsString();
						}

						Calendar cal = Calendar.getInstance();
						fechaActualizacion = cal.getTimeInMillis();

						fila = new StockInfo(codArticuloQLink, color, talla, codigoAlmacen, stock, pedidos, reservados, ubicacion, fechaActualizacion);

						// Stock is written only for a colour and size already known locally.
						// hasStock then chooses between insertStock and updateStock.
						if (em.existsMatch(codArticuloQLink, color, talla)) {
							if (!em.hasStock(codArticuloQLink, color, talla, codigoAlmacen)) {
								em.insertStock(fila);
							} else {
								em.updateStock(fila);
							}
						}

					}
					// 1 once all rows were visited, including those skipped by existsMatch.
					result = 1;
				} catch (Exception ex) {
					ex.printStackTrace();

					if (tries == 3) {
						LogReporter.logException(context, ex, "Restablecer existencia - codEmpresa: " + s.getErpCompanyCode() + ", articuloQLink: "
                                + almacenQLink);
						LogReporter. recordCrashlyticsException(ex);
					}

					result = 0;
				}
			} else {
				result = -1;
			}

			tries++;
		} while (result != 1 && tries <= 3);

		return result;
	}

	/**
	 * Restores one payment method and inserts it only when existsPaymentMethod is false, so an
	 * existing one keeps its stored values. Retries stop once isImport() is false.
	 */
	protected int restoreFormasPago(int idFormasPagoQLink, Context context, DatabaseFacade em) {
		int result = -1;
		int tries = 1;

		LogReporter.logInfo("FuncionesRestablecer", "Restableciendo Forma Pago " + idFormasPagoQLink + "...");

		AppSettings s = AppSettings.getInstance(context);

		String requestMethod;
		List<RequestParam> restArgs = new ArrayList<RequestParam>();
		String url = ServerConnector.buildOldServiceUrl(context, context.getString(R.string.RUTA_QLINK_RESTABLECER_FORMAPAGO));

		if (s.getQlinkVersionCode() >= 37) {
			requestMethod = "POST";
			restArgs = ServerConnector.buildRequestParams(context);
		} else {
			requestMethod = "GET";
			int codigoempresa = s.getErpCompanyCode();
			restArgs.add(new RequestParam("EMPRESA", codigoempresa));
		}

		restArgs.add(new RequestParam("FPAGO", idFormasPagoQLink));

		do {
			if (tries > 1) {
				pause();
			}

			JsonObject resultObject = httpClient.sendRequestWithParams(url, requestMethod, restArgs, 10000,
					30000, context);

			if (resultObject != null) {
				try {
					JsonArray resultados = ServerConnector.extractValues(resultObject);

					String descripcion;
					int efectosPendientes;
					boolean traspaso = false;
					long fechaActualizacion;

					JsonObject objAux;

					PaymentMethod formaPago;

					// Only the first row is read. An empty reply throws and counts as 0.
					objAux = resultados.get(0).getAsJsonObject();

					if (objAux.get("DESCRIPCION").isJsonNull()) {
						descripcion = "";
					} else {
						descripcion = objAux.get("DESCRIPCION").getAsString();
					}

					// An absent or null limit of pending effects becomes 0.
					if ((objAux.get("MAX_EFECTOS_PENDIENTES") == null) || objAux.get("MAX_EFECTOS_PENDIENTES").isJsonNull()) {
						efectosPendientes = 0;
					} else {
						efectosPendientes = objAux.get("MAX_EFECTOS_PENDIENTES").getAsInt();
					}

					if ((objAux.get("TRASPASO") == null) || objAux.get("TRASPASO").isJsonNull()) {
						traspaso = false;
					} else {
						// Only a first character 'N' or 'n' sets traspaso to true. 'S' or any
						// other character gives false, and an empty string throws.
						String sTraspaso = objAux.get("TRASPASO").getAsString();
						char cTraspaso = sTraspaso.charAt(0);
						if ((cTraspaso == 'N') || (cTraspaso == 'n')) {
							traspaso = true;
						} else {
							traspaso = false;
						}
					}

					Calendar cal = Calendar.getInstance();
					fechaActualizacion = cal.getTimeInMillis();

					formaPago = new PaymentMethod(idFormasPagoQLink, descripcion, efectosPendientes,
							traspaso, fechaActualizacion);

					if (!em.existsPaymentMethod(idFormasPagoQLink)) {
						em.insertPaymentMethod(formaPago);
					}

					result = 1;
				} catch (Exception ex) {
					ex.printStackTrace();

					if (tries == 3) {
						LogReporter.logException(context, ex, "restablecerFormasPago - codEmpresa: " + s.getErpCompanyCode() + ", codFormaPago: "
								+ idFormasPagoQLink);
						LogReporter.recordCrashlyticsException(ex);
					}

					result = 0;
				}
			} else {
				result = -1;
			}

			tries++;
		} while (result != 1 && tries <= 3 && s.isImport());

		return result;
	}






    /**
     * Fetches the report ids this device's channel should use for each document kind and stores
     * them in settings. Servers below version 47 return 1 without a request.
     */
    public int restoreReportFormats(Context ctx) {
        boolean resultadoOperacion;
        List<RequestParam> parametros = null;
        AppSettings appSettings = AppSettings.getInstance(ctx);
        String method = "GET";
        int resultado;
        int clientePredeterminado;

        if (appSettings.getQlinkVersionCode() < 47) {
            return 1;
        }

        LogReporter.logInfo("FuncionesRestablecer","Restableciendo formatos informes de servidor...");

        String urlServicio = ServerConnector.buildOldServiceUrl(ctx, ctx.getString(R.string.RUTA_QLINK_RESTABLECER_LISTA_INFORMES));
        if (appSettings.getQlinkVersionCode() >= 37) {
            parametros = ServerConnector.buildRequestParams(ctx);

            method = "POST";
        } else {
            parametros = new ArrayList<>();

            parametros.add(new RequestParam("EMPRESA", appSettings.getErpCompanyCode()));
        }

        // CANAL is the device channel from settings.
        parametros.add(new RequestParam("CANAL", appSettings.getDeviceChannel()));

        /* Si no llegamos con el Timeout hacemos el reintento */
        int numeroIntento = 1;

        do {
            if (numeroIntento > 1) {
                pause();
            }

            JsonObject jsonResult = httpClient.sendRequestWithParams(urlServicio, method, parametros, 10000, 30000, ctx);
            if (jsonResult != null) {
                try {
                    // Reads the first row of the "result" member directly. A missing member or an
                    // empty array throws and counts as 0.
                    JsonObject jsonRecord = jsonResult.get("result").getAsJsonArray().get(0).getAsJsonObject();

                    // RESULTADO and ERROR are required; a null in either throws.
                    resultado = jsonRecord.get("RESULTADO").getAsInt();
                    String mensajeError = jsonRecord.get("ERROR").getAsString();

                    if (resultado == 1) {
                        // The six report ids are required integers; a missing one fails the
                        // attempt.
                        int formatoPresupuesto = jsonRecord.get("P").getAsInt();
                        int formatoParte = jsonRecord.get("S").getAsInt();
                        int formatoAlbaran = jsonRecord.get("A").getAsInt();
                        int formatoNota = jsonRecord.get("X").getAsInt();
                        int formatoFactura = jsonRecord.get("F").getAsInt();
                        int formatoPedido = jsonRecord.get("W").getAsInt();

                        // A missing CANAL reads as -1, which is accepted for any channel.
                        if ((jsonRecord.get("CANAL") == null) || (jsonRecord.get("CANAL").isJsonNull())) {
                            clientePredeterminado = -1;
                        } else {
                            clientePredeterminado = jsonRecord.get("CANAL").getAsInt();
                        }

                        // Guardamos las preferencias
                        // Solo guardamos en caso de servidor general o de que el canal obtenido
                        // coincida con el canal de las preferencias.
                        if (clientePredeterminado == -1 || clientePredeterminado == appSettings.getDeviceChannel()) {
                            appSettings.setReportIdQuote(formatoPresupuesto);
                            appSettings.setReportIdParts(formatoParte);
                            appSettings.setReportIdDeliveryNote(formatoAlbaran);
                            appSettings.setReportIdNote(formatoNota);
                            appSettings.setReportIdInvoice(formatoFactura);
                            appSettings.setReportIdOrder(formatoPedido);

                            appSettings.resetPreferences();
                        }

                        // Success even when the channel did not match and nothing was stored.
                        resultadoOperacion = true;
                    } else {
                        // A RESULTADO other than 1 is logged with the server's error and retried.
                        // After the third attempt that value is returned.
                        resultadoOperacion = false;

                        LogReporter.writeLogEntry(ctx, "FuncionesRestablecer", "ERROR", mensajeError);
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();

                    resultadoOperacion = false;
                    resultado = 0;

                    if (numeroIntento == 3) {
                        LogReporter.logException(ctx,exception, "restablecerIdFormatosGSON - codEmpresa: " + appSettings.getErpCompanyCode() + ", canal: " + appSettings.getDeviceChannel());
                        LogReporter.recordCrashlyticsException(exception);
                    }
                }
            } else {
                resultadoOperacion = false;
                resultado = -1;
            }

            numeroIntento++;
        } while (!resultadoOperacion && (numeroIntento <= 3));

        return resultado;
    }


    /**
     * Replaces the service history of one client. codEmpresa is used as the local client in
     * clearServices, isPresent and the stored rows, while channel is sent to the server as
     * CLIENTE. Servers below version 55 return 1 without a request.
     */
    protected int restoreServiceHistory(int codEmpresa, int channel, Context ctx, DatabaseFacade db) {
        boolean resultadoOperacion;
        List<RequestParam> parametros = null;
        AppSettings appSettings = AppSettings.getInstance(ctx);
        String method = "GET";
        int resultado;

        if (appSettings.getQlinkVersionCode() < 55) {
            return 1;
        }

        LogReporter.logInfo("FuncionesRestablecer","Restableciendo Histórico. Cliente " + channel + ". Servicios...");

        String urlServicio = ServerConnector.buildOldServiceUrl(ctx, ctx.getString(R.string.RUTA_QLINK_RESTABLECER_HISTORICO_SERVICIOS));
        if (appSettings.getQlinkVersionCode() >= 37) {
            parametros = ServerConnector.buildRequestParams(ctx);

            method = "POST";
        } else {
            parametros = new ArrayList<>();

            parametros.add(new RequestParam("EMPRESA", appSettings.getErpCompanyCode()));
        }

        parametros.add(new RequestParam("CLIENTE", channel));

        /* Si no llegamos con el Timeout hacemos el reintento */
        int numeroIntento = 1;

        do {
            if (numeroIntento > 1) {
                pause();
            }

            JsonObject jsonResult = httpClient.sendRequestWithParams(urlServicio, method, parametros, 10000, 30000, ctx);
            if (jsonResult != null) {
                try {
                    JsonArray results = ServerConnector.extractValues(jsonResult);

                    // The client's history is cleared once the reply parsed, before any row is
                    // stored, and again on each retry.
                    db.clearServices(codEmpresa);

                    for (int i=0; ((i<results.size()) && !cancelled); i++) {
                        JsonObject jsonRecord = results.get(i).getAsJsonObject();

                        // AUTONUM, ORDEN_REF and LIN_SERVICIO have no null tests. A missing value
                        // fails the attempt after the history was cleared.
                        int autonum = jsonRecord.get("AUTONUM").getAsInt();
                        String fechaServicio;
                        if ((jsonRecord.get("FECHA_SERVICIO") == null) || (jsonRecord.get("FECHA_SERVICIO").isJsonNull())) {
                            fechaServicio = null;
                        } else {
                            fechaServicio = jsonRecord.get("FECHA_SERVICIO").getAsString();
                        }

                        final int ordenRef = jsonRecord.get("ORDEN_REF").getAsInt();
                        final int linServicio = jsonRecord.get("LIN_SERVICIO").getAsInt();
                        final String servicioRef;
                        if ((jsonRecord.get("SERVICIO_REF") == null) || (jsonRecord.get("SERVICIO_REF").isJsonNull())) {
                            servicioRef = null;
                        } else {
                            servicioRef = jsonRecord.get("SERVICIO_REF").getAsString();
                        }

                        // Numeric fields become 0 when isJsonNull() holds. Text fields become null when get
                        // gives null or isJsonNull() holds.
                        final int empleadoCodigo = jsonRecord.get("EMPLEADO_CODIGO").isJsonNull() ? 0 : jsonRecord.get("EMPLEADO_CODIGO").getAsInt();
                        final String empleadoNombre;
                        if ((jsonRecord.get("EMPLEADO_NOMBRE") == null) || (jsonRecord.get("EMPLEADO_NOMBRE").isJsonNull())) {
                            empleadoNombre = null;
                        } else {
                            empleadoNombre = jsonRecord.get("EMPLEADO_NOMBRE").getAsString();
                        }

                        final String centroCosteRef;
                        if ((jsonRecord.get("CENTRO_COSTE_REF") == null) || (jsonRecord.get("CENTRO_COSTE_REF").isJsonNull())) {
                            centroCosteRef = null;
                        } else {
                            centroCosteRef = jsonRecord.get("CENTRO_COSTE_REF").getAsString();
                        }

                        final String trabajoRealizar;
                        if ((jsonRecord.get("TRABAJO_REALIZAR") == null) || (jsonRecord.get("TRABAJO_REALIZAR").isJsonNull())) {
                            trabajoRealizar = null;
                        } else {
                            trabajoRealizar = jsonRecord.get("TRABAJO_REALIZAR").getAsString();
                        }
                        final String diagnostico;
                        if ((jsonRecord.get("DIAGNOSTICO") == null) || (jsonRecord.get("DIAGNOSTICO").isJsonNull())) {
                            diagnostico = null;
                        } else {
                            diagnostico = jsonRecord.get("DIAGNOSTICO").getAsString();
                        }

                        final String trabajoRealizado;
                        if ((jsonRecord.get("TRABAJO_REALIZADO") == null) || (jsonRecord.get("TRABAJO_REALIZADO").isJsonNull())) {
                            trabajoRealizado = null;
                        } else {
                            trabajoRealizado = jsonRecord.get("TRABAJO_REALIZADO").getAsString();
                        }

                        final int revision = jsonRecord.get("REVISION").isJsonNull() ? 0 : jsonRecord.get("REVISION").getAsInt();
                        final int garantia = jsonRecord.get("GARANTIA").isJsonNull() ? 0 : jsonRecord.get("GARANTIA").getAsInt();

                        String detalles;

                        Calendar dateNow = Calendar.getInstance();
                        // The creation time comes from FECHA_SERVICIO, even when it is null.
                        long creationDateTimestamp = DateUtils.parseDateTimeMillis(fechaServicio, false);

                        if ((jsonRecord.get("DETALLES") == null) || (jsonRecord.get("DETALLES").isJsonNull())) {
                            detalles = null;
                        } else {
                            detalles = jsonRecord.get("DETALLES").getAsString();
                        }

                        ServiceHistoryEntry historicoServicio = new ServiceHistoryEntry(
                                codEmpresa,
                                autonum,
                                creationDateTimestamp,
                                ordenRef,
                                linServicio,
                                servicioRef,
                                empleadoCodigo,
                                empleadoNombre,
                                centroCosteRef,
                                trabajoRealizar,
                                diagnostico,
                                trabajoRealizado,
                                revision,
                                garantia,
                                dateNow.getTimeInMillis(),

                                detalles);

                        // Insertamos o actualizamos en nuestra BD
                        if (db.isPresent(codEmpresa)) {
                            // Rows are stored only while the client is present.
                            // existsServiceHistory on client and AUTONUM picks insert or update.
                            if (!db.existsServiceHistory(codEmpresa, autonum)) {
                                db.insertServiceHistory(historicoServicio);
                            } else {
                                db.updateServiceHistory(historicoServicio);
                            }
                        }
                    }

                    resultadoOperacion = true;
                    resultado = 1;
                } catch (Exception exception) {
                    exception.printStackTrace();

                    resultadoOperacion = false;
                    resultado = 0;

                    if (numeroIntento == 3) {
                        LogReporter.logException(ctx,exception, "restablecerHistoricoServicio - codEmpresa: " + appSettings.getErpCompanyCode() + ", clienteQLink: " + channel);
                        LogReporter.recordCrashlyticsException(exception);
                    }
                }
            } else {
                resultadoOperacion = false;
                resultado = -1;
            }

            numeroIntento++;
        } while (!resultadoOperacion && (numeroIntento <= 3));

        return resultado;
    }


    protected int restoreSalesHistory(int codEmpresa, int channel, Context ctx, DatabaseFacade db) {
        // Replaces the sales history of one client for the last getDataControlHistory days. As in
        // restoreServiceHistory, codEmpresa is the local client and channel is the server client
        // sent as CLIENTE.
        LogReporter.logInfo("FuncionesRestablecer","Restableciendo Histórico. Cliente " + channel + ". Ventas...");

        boolean resultadoOperacion;
        List<RequestParam> parametros = null;
        AppSettings appSettings = AppSettings.getInstance(ctx);
        String method = "GET";
        int resultado;

        String urlServicio = ServerConnector.buildOldServiceUrl(ctx, ctx.getString(R.string.RUTA_QLINK_RESTABLECER_HISTORICO_VENTAS));
        if (appSettings.getQlinkVersionCode() >= 37) {
            parametros = ServerConnector.buildRequestParams(ctx);

            method = "POST";
        } else {
            parametros = new ArrayList<>();

            parametros.add(new RequestParam("EMPRESA", appSettings.getErpCompanyCode()));
        }

        parametros.add(new RequestParam("CLIENTE", channel));

        // Parámetros
        int dias = appSettings.getDataControlHistory();

        parametros.add(new RequestParam("DIAS", dias));

        /* Si no llegamos con el Timeout hacemos el reintento */
        int numeroIntento = 1;

        do {
            if (numeroIntento > 1) {
                pause();
            }

            JsonObject jsonResult = httpClient.sendRequestWithParams(urlServicio, method, parametros, 10000, 30000, ctx);
            if (jsonResult != null) {
                try {
                    JsonArray results = ServerConnector.extractValues(jsonResult);

                    // Same order as the service history: deleteClientSales runs only once the result array
                    // has parsed, and again on each retry, before any row of this pass is written.
                    db.deleteClientSales(codEmpresa);

                    for (int i=0; ((i<results.size()) && !cancelled); i++) {
                        JsonObject jsonRecord = results.get(i).getAsJsonObject();

                        // AUTONUM and FECHA are required. A null in either fails the attempt after
                        // the history was cleared.
                        int codigo = jsonRecord.get("AUTONUM").getAsInt();
                        String fecha = jsonRecord.get("FECHA").getAsString();

                        int codArticulo;
                        if (jsonRecord.get("ARTICULO").isJsonNull()) {
                            codArticulo = 0;
                        } else {
                            codArticulo = jsonRecord.get("ARTICULO").getAsInt();
                        }

                        String color;
                        if (jsonRecord.get("COLOR").isJsonNull()) {
                            // A null COLOR becomes three spaces, and an empty one gets the same
                            // value when the sale is built.
                            color = "   ";
                        } else {
                            color = jsonRecord.get("COLOR").getAsString();
                        }

                        int talla;
                        if (jsonRecord.get("TALLA").isJsonNull()) {
                            talla = 0;
                        } else {
                            talla = jsonRecord.get("TALLA").getAsInt();
                        }

                        String documento;
                        if (jsonRecord.get("DOCUMENTO").isJsonNull()) {
                            documento = "";
                        } else {
                            documento = jsonRecord.get("DOCUMENTO").getAsString();
                        }

                        float cantidad;
                        if (jsonRecord.get("CANTIDAD").isJsonNull()) {
                            cantidad = 0.0f;
                        } else {
                            cantidad = jsonRecord.get("CANTIDAD").getAsFloat();
                        }

                        float precio;
                        if (jsonRecord.get("PRECIO").isJsonNull()) {
                            precio = 0.0f;
                        } else {
                            precio = jsonRecord.get("PRECIO").getAsFloat();
                        }

                        float dto;
                        if (jsonRecord.get("DTO").isJsonNull()) {
                            dto = 0.0f;
                        } else {
                            dto = jsonRecord.get("DTO").getAsFloat();
                        }

                        float dtoImporte;
                        if (jsonRecord.get("DTO_IMPORTE").isJsonNull()) {
                            dtoImporte = 0.0f;
                        } else {
                            dtoImporte = jsonRecord.get("DTO_IMPORTE").getAsFloat();
                        }

                        float total;
                        if (jsonRecord.get("TOTAL").isJsonNull()) {
                            total = 0.0f;
                        } else {
                            total = jsonRecord.get("TOTAL").getAsFloat();
                        }

                        float dto1;
                        if (jsonRecord.get("DTO1").isJsonNull()) {
                            dto1 = 0.0f;
                        } else {
                            dto1 = jsonRecord.get("DTO1").getAsFloat();
                        }

                        float dto2;
                        if (jsonRecord.get("DTO2").isJsonNull()) {
                            dto2 = 0.0f;
                        } else {
                            dto2 = jsonRecord.get("DTO2").getAsFloat();
                        }

                        String detalles;
                        if ((jsonRecord.get("OBSERVACION") == null) || (jsonRecord.get("OBSERVACION").isJsonNull())) {
                            detalles = "";
                        } else {
                            detalles = jsonRecord.get("OBSERVACION").getAsString();
                        }

                        Calendar dateNow = Calendar.getInstance();
                        long creationDateTimestamp = DateUtils.parseDateTimeMillis(fecha, false);

                        // The stored category is countCategoriesOf for the article. Rows whose
                        // category fails existsEvent are skipped.
                        int categoria = db.countCategoriesOf(codArticulo);
                        ServedSale ventaHistorico = new ServedSale(
                                codEmpresa,
                                codigo,
                                creationDateTimestamp,
                                categoria,
                                color.isEmpty() ? "   " : color,
                                talla,
                                documento,
                                cantidad,
                                precio,
                                dto,
                                dtoImporte,
                                total,
                                dto1,
                                dto2,
                                dateNow.getTimeInMillis(),
                                detalles);

                        // Solo se insertan (o actualizan) los registros con familia y de clientes que existan en nuestra BD.
                        if (db.existsEvent(categoria)) {
                            if (db.isPresent(codEmpresa)) {
                                // Insertamos o actualizamos en nuestra BD
                                if (!db.existsSale(codEmpresa, codigo)) {
                                    db.saveDetail(ventaHistorico);
                                } else {
                                    db.updateSale(ventaHistorico);
                                }
                            }
                        }
                    }

                    resultadoOperacion = true;
                    resultado = 1;
                } catch (Exception exception) {
                    exception.printStackTrace();

                    resultadoOperacion = false;
                    resultado = 0;

                    if (numeroIntento == 3) {
                        LogReporter.logException(ctx,exception, "restablecerHistoricoVentas - codEmpresa: " + appSettings.getErpCompanyCode() + ", clienteQLink: " + channel);
                        LogReporter.recordCrashlyticsException(exception);
                    }
                }
            } else {
                resultadoOperacion = false;
                resultado = -1;
            }

            numeroIntento++;
        } while (!resultadoOperacion && (numeroIntento <= 3));

        return resultado;
    }


    /**
     * Restores one VAT type by code and inserts it only when it is missing. An empty reply stores
     * nothing and still ends as 1, and retries stop once isImport() is false.
     */
    protected int restoreVat(String codIVA, Context ctx, DatabaseFacade db) {
        boolean resultadoOperacion;
        List<RequestParam> parametros = null;
        AppSettings appSettings = AppSettings.getInstance(ctx);
        String method = "GET";
        int resultado;

        LogReporter.logInfo("FuncionesRestablecer","Restableciendo IVA " + codIVA + "...");

        String urlServicio = ServerConnector.buildOldServiceUrl(ctx, ctx.getString(R.string.RUTA_QLINK_RESTABLECER_IVA));
        if (appSettings.getQlinkVersionCode() >= 37) {
            parametros = ServerConnector.buildRequestParams(ctx);

            method = "POST";
        } else {
            parametros = new ArrayList<>();

            parametros.add(new RequestParam("EMPRESA", appSettings.getErpCompanyCode()));
        }

        parametros.add(new RequestParam("IVA", codIVA));

        // Si no llegamos con el Timeout hacemos el reintento
        int numeroIntento = 1;

        do {
            if (numeroIntento > 1) {
                pause();
            }

            JsonObject jsonResult = httpClient.sendRequestWithParams(urlServicio, method, parametros, 10000, 30000, ctx);
            if (jsonResult != null) {
                try {
                    JsonArray results = ServerConnector.extractValues(jsonResult);

                    if (results.size() > 0) {
                        JsonObject jsonRecord = results.get(0).getAsJsonObject();

                        // IVA and RE are read without an isJsonNull() test, so a null there fails the
                        // attempt.
                        float tipo = jsonRecord.get("IVA").getAsFloat();
                        float recargo = jsonRecord.get("RE").getAsFloat();

                        Calendar dateNow = Calendar.getInstance();

                        TaxRate ivaFichero = new TaxRate(
                                codIVA,
                                tipo,
                                recargo,
                                dateNow.getTimeInMillis());

                        // Insertamos si no existe en nuestra BD
                        if (!db.existsIva(codIVA)) {
                            // An existing VAT type keeps its stored rates.
                            db.insertIva(ivaFichero);
                        }
                    }

                    resultadoOperacion = true;
                    resultado = 1;
                } catch (Exception exception) {
                    exception.printStackTrace();

                    resultadoOperacion = false;
                    resultado = 0;

                    // Mostramos el mensaje en el último intento
                    if (numeroIntento == 3) {
                        LogReporter.logException(ctx,exception, "restablecerIVAGSON - codEmpresa: " + appSettings.getErpCompanyCode() + ", codIVA: " + codIVA);
                        LogReporter.recordCrashlyticsException(exception);
                    }
                }
            } else {
                resultadoOperacion = false;
                resultado = -1;
            }

            numeroIntento++;
        } while (!resultadoOperacion && (numeroIntento <= 3) && appSettings.isImport());

        return resultado;
    }


    protected int restoreClientIncidents(int codEmpresa, int channel, Context ctx, DatabaseFacade db) {
        // Upserts the incidents of one client. codEmpresa is the local client key in the address
        // lookup and the stored rows, and channel is sent to the server as CLIENTE.
        LogReporter.logInfo("FuncionesRestablecer","Restableciendo Cliente " + channel + ". Incidencias...");

        boolean resultadoOperacion;
        List<RequestParam> parametros = null;
        AppSettings appSettings = AppSettings.getInstance(ctx);
        String method = "GET";
        int resultado;

        String urlServicio = ServerConnector.buildOldServiceUrl(ctx, ctx.getString(R.string.RUTA_QLINK_RESTABLECER_INCIDENCIAS_CLIENTE));
        if (appSettings.getQlinkVersionCode() >= 37) {
            parametros = ServerConnector.buildRequestParams(ctx);

            method = "POST";
        } else {
            parametros = new ArrayList<>();

            parametros.add(new RequestParam("EMPRESA", appSettings.getErpCompanyCode()));
        }

        parametros.add(new RequestParam("CLIENTE", channel));

        /* Si no llegamos con el Timeout hacemos el reintento */
        int numeroIntento = 1;

        do {
            if (numeroIntento > 1) {
                pause();
            }

            JsonObject jsonResult = httpClient.sendRequestWithParams(urlServicio, method, parametros, 10000, 30000, ctx);
            if (jsonResult != null) {
                try {
                    JsonArray results = ServerConnector.extractValues(jsonResult);

                    // Incidents are not cleared first, so ones removed on the server stay on the
                    // device.
                    for (int i=0; ((i<results.size()) && !cancelled); i++) {
                        JsonObject jsonRecord = results.get(i).getAsJsonObject();

                        // CANAL, AUTONUM, REPRESENTANTE, FECHA and DETALLE test only isJsonNull(),
                        // so an absent key fails the attempt.
                        int canal = jsonRecord.get("CANAL").isJsonNull() ? 0 : jsonRecord.get("CANAL").getAsInt();
                        int codigo = jsonRecord.get("AUTONUM").isJsonNull() ? 0 : jsonRecord.get("AUTONUM").getAsInt();
                        int representante = jsonRecord.get("REPRESENTANTE").isJsonNull() ? 0 : jsonRecord.get("REPRESENTANTE").getAsInt();
                        String fecha = jsonRecord.get("FECHA").isJsonNull() ? null : jsonRecord.get("FECHA").getAsString();
                        // Only the first character of TIPO is kept ("AB" gives 'A'). An empty
                        // string makes charAt(0) throw, which fails the whole attempt. When isJsonNull()
                        // holds the type becomes '*', and such records are skipped below.
                        char tipo = jsonRecord.get("TIPO").isJsonNull() ? '*' : jsonRecord.get("TIPO").getAsString().charAt(0);

                        int domicilio = 0;
                        // DOMICILIO defaults to 0 when it is absent or null. The value passed on
                        // comes from findAddressCodeByQlink, not the raw DOMICILIO.
                        if ((jsonRecord.get("DOMICILIO") != null) && (!jsonRecord.get("DOMICILIO").isJsonNull())) {
                            domicilio = jsonRecord.get("DOMICILIO").getAsInt();
                        }

                        String destinatario;
                        if (jsonRecord.get("DETALLE").isJsonNull()) {
                            destinatario = null;
                        } else {
                            destinatario = jsonRecord.get("DETALLE").getAsString();
                        }

                        long fechaTimestamp = DateUtils.parseDateTimeMillis(fecha, true);

                        // Local address code for the client and the server address number.
                        int codigoSesion = db.findAddressCodeByQlink(codEmpresa, domicilio);
                        Incidence incidencia = new Incidence(
                                codEmpresa,
                                canal,
                                codigo,
                                representante,
                                fechaTimestamp,
                                tipo,
                                codigoSesion,
                                destinatario,
                                1);
                        if (tipo != '*') {
                            // Insertamos o actualizamos en nuestra BD
                            if (!db.hasAccount(codEmpresa, canal, codigo)) {
                                // When hasAccount finds no incidence with this client, channel and
                                // number, the row goes to countItems; otherwise to saveIncidence.
                                db.countItems(incidencia);
                            } else {
                                db.saveIncidence(incidencia);
                            }
                        }
                    }

                    // Salimos del bucle
                    resultadoOperacion = true;
                    resultado = 1;
                } catch (Exception exception) {
                    exception.printStackTrace();

                    resultadoOperacion = false;
                    resultado = 0;

                    // Logged on every failed attempt, not only the third.
                    LogReporter.logException(ctx,exception, "Restablecer incidencias - codEmpresa: " + appSettings.getErpCompanyCode() + ", clienteQLink: " + channel);
                    LogReporter.recordCrashlyticsException(exception);
                }
            } else {
                resultadoOperacion = false;
                resultado = -1;
            }

            numeroIntento++;
        } while (!resultadoOperacion && (numeroIntento <= 3));

        return resultado;
    }

    /**
     * Stores the lines of one series. No rows are deleted first, and each row goes to
     * saveSeriesLine, so lines dropped on the server stay on the device.
     */
    protected int restoreSerialLines(int codSerie, Context ctx, DatabaseFacade db) {
        boolean resultadoOperacion;
        List<RequestParam> parametros = null;
        AppSettings appSettings = AppSettings.getInstance(ctx);
        String method = "GET";
        int resultado = 0;

        LogReporter.logInfo("FuncionesRestablecer","Restableciendo LineasSerie " + codSerie + "...");

        String urlServicio = ServerConnector.buildOldServiceUrl(ctx, ctx.getString(R.string.RUTA_QLINK_RESTABLECER_LINEAS_SERIE));
        if (appSettings.getQlinkVersionCode() >= 37) {
            parametros = ServerConnector.buildRequestParams(ctx);

            method = "POST";
        } else {
            parametros = new ArrayList<>();

            parametros.add(new RequestParam("EMPRESA", appSettings.getErpCompanyCode()));
        }

        parametros.add(new RequestParam("SERIE", codSerie));

        // Si no llegamos con el Timeout hacemos el reintento
        int numeroIntento = 1;

        do {
            if (numeroIntento > 1) {
                pause();
            }

            JsonObject jsonResult = httpClient.sendRequestWithParams(urlServicio, method, parametros, 10000, 30000, ctx);
            if (jsonResult != null) {
                try {
                    JsonArray results = ServerConnector.extractValues(jsonResult);

                    for (int i=0; ((i<results.size()) && !cancelled); i++) {
                        JsonObject jsonRecord = results.get(i).getAsJsonObject();

                        // LINEA has no null test; DESCRIPCION becomes an empty string when null.
                        int linea = jsonRecord.get("LINEA").getAsInt();

                        String descripcion;
                        if (jsonRecord.get("DESCRIPCION").isJsonNull()) {
                            descripcion = "";
                        } else {
                            descripcion = jsonRecord.get("DESCRIPCION").getAsString();
                        }

                        SerialLine serieLinea = new SerialLine(codSerie, linea, descripcion);

                        db.saveSeriesLine(serieLinea);
                    }

                    // Salimos del bucle
                    resultadoOperacion = true;
                    resultado = 1;
                } catch (Exception exception) {
                    exception.printStackTrace();

                    resultadoOperacion = false;
                    resultado = 0;

                    // Mostramos el mensaje en el último intento
                    if (numeroIntento == 3) {
                        LogReporter.logException(ctx,exception, "restablecerLineasSerie - codEmpresa: " + appSettings.getErpCompanyCode() + ", codSerie: " + codSerie);
                        LogReporter.recordCrashlyticsException(exception);
                    }
                }
            } else {
                resultadoOperacion = false;
                resultado = -1;
            }

            numeroIntento++;
        } while (!resultadoOperacion && (numeroIntento <= 3));

        return resultado;
    }

    /**
     * Replaces the lines of one assortment with the server's list. Returns 1, 0 or -1 like the
     * other restores.
     */
    protected int restoreAssortmentLines(String codSurtido, Context ctx, DatabaseFacade db) {
        boolean resultadoOperacion;
        List<RequestParam> parametros = null;
        AppSettings appSettings = AppSettings.getInstance(ctx);
        String method = "GET";
        int resultado;

        LogReporter.logInfo("FuncionesRestablecer","Restableciendo LineasSurtido " + codSurtido + "...");

        String urlServicio = ServerConnector.buildOldServiceUrl(ctx, ctx.getString(R.string.RUTA_QLINK_RESTABLECER_LINEAS_SURTIDO));
        if (appSettings.getQlinkVersionCode() >= 37) {
            parametros = ServerConnector.buildRequestParams(ctx);

            method = "POST";
        } else {
            parametros = new ArrayList<>();

            parametros.add(new RequestParam("EMPRESA", appSettings.getErpCompanyCode()));
        }

        // SURTIDO is a string code sent as given.
        parametros.add(new RequestParam("SURTIDO", codSurtido));

        // Si no llegamos con el Timeout hacemos el reintento
        int numeroIntento = 1;

        do {
            // The assortment is deleted once a response has been parsed, before its lines are
            // stored. A retry therefore rebuilds it from empty, while an attempt without a
            // response leaves the stored lines for codSurtido as they are.
            LogReporter.logInfo("FuncionesRestablecer","Restableciendo lineas surtidos...");

            if (numeroIntento > 1) {
                pause();
            }

            JsonObject jsonResult = httpClient.sendRequestWithParams(urlServicio, method, parametros, 10000, 30000, ctx);
            if (jsonResult != null) {
                try {
                    JsonArray results = ServerConnector.extractValues(jsonResult);

                    // Borramos el surtido
                    db.deleteAssortmentLinesByCode(codSurtido);

                    for (int i=0; ((i<results.size()) && !cancelled); i++) {
                        JsonObject jsonRecord = results.get(i).getAsJsonObject();

                        // LINEA has no null test either.
                        int linea = jsonRecord.get("LINEA").getAsInt();

                        String descripcion;
                        if (jsonRecord.get("DESCRIPCION").isJsonNull()) {
                            descripcion = "";
                        } else {
                            descripcion = jsonRecord.get("DESCRIPCION").getAsString();
                        }

                        // CANTIDAD is read without an isJsonNull() test, so a null quantity fails the
                        // attempt, and the assortment stays deleted until a later attempt
                        // succeeds.
                        int cantidad = jsonRecord.get("CANTIDAD").getAsInt();

                        AssortmentLine surtidoLinea = new AssortmentLine(codSurtido, linea, descripcion, cantidad);

                        db.insertAssortmentLine(surtidoLinea);
                    }

                    resultadoOperacion = true;
                    resultado = 1;
                } catch (Exception exception) {
                    exception.printStackTrace();

                    resultadoOperacion = false;
                    resultado = 0;

                    // Mostramos el mensaje en el último intento
                    if (numeroIntento == 3) {
                        LogReporter.logException(ctx,exception, "restablecerLineasSurtidos - codEmpresa: " + appSettings.getErpCompanyCode() + ", codSurtido: " + codSurtido);
                        LogReporter.recordCrashlyticsException(exception);
                    }
                }
            } else {
                resultadoOperacion = false;
                resultado = -1;
            }

            numeroIntento++;
        } while (!resultadoOperacion && (numeroIntento <= 3));

        return resultado;
    }

    /**
     * Restores one currency and inserts it through saveTask only when existsCurrency is false.
     * Retries stop once isImport() is false.
     */
    protected int restoreCurrency(String codMoneda, Context ctx, DatabaseFacade db) {
        boolean resultadoOperacion;
        List<RequestParam> parametros = null;
        AppSettings appSettings = AppSettings.getInstance(ctx);
        String method = "GET";
        int resultado;

        LogReporter.logInfo("FuncionesRestablecer","Restableciendo Moneda " + codMoneda + "...");

        String servicio = ctx.getString(R.string.RUTA_QLINK_RESTABLECER_MONEDA);
        String urlServicio = ServerConnector.buildOldServiceUrl(ctx, servicio);
        if (appSettings.getQlinkVersionCode() >= 37) {
            parametros = ServerConnector.buildRequestParams(ctx);

            method = "POST";
        } else {
            parametros = new ArrayList<>();

            parametros.add(new RequestParam("EMPRESA", appSettings.getErpCompanyCode()));
        }

        parametros.add(new RequestParam("MONEDA", codMoneda));

        /* Si no llegamos con el Timeout hacemos el reintento */
        int numeroIntento = 1;

        do {
            if (numeroIntento > 1) {
                pause();
            }

            JsonObject jsonResult = httpClient.sendRequestWithParams(urlServicio, method, parametros, 10000, 30000, ctx);
            if (jsonResult != null) {
                try {
                    // Only the first row is read; an empty reply throws and counts as 0. Each
                    // field below takes a default when null, but an absent key throws.
                    JsonObject jsonRecord = ServerConnector.extractValues(jsonResult).get(0).getAsJsonObject();

                    String descripcion;
                    if (jsonRecord.get("DESCRIPCION").isJsonNull()) {
                        descripcion = "";
                    } else {
                        descripcion = jsonRecord.get("DESCRIPCION").getAsString();
                    }

                    String abreviatura;
                    if (jsonRecord.get("ABREVIATURA").isJsonNull()) {
                        abreviatura = "";
                    } else {
                        abreviatura = jsonRecord.get("ABREVIATURA").getAsString();
                    }

                    double valor;
                    if (jsonRecord.get("VALOR").isJsonNull()) {
                        valor = 0.0;
                    } else {
                        valor = jsonRecord.get("VALOR").getAsDouble();
                    }

                    int decimales;
                    if (jsonRecord.get("DECIMALES").isJsonNull()) {
                        decimales = 0;
                    } else {
                        decimales = jsonRecord.get("DECIMALES").getAsInt();
                    }

                    Calendar dateNow = Calendar.getInstance();

                    ArticuloPrecioInfo monedaFichero = new ArticuloPrecioInfo(
                            codMoneda,
                            descripcion,
                            abreviatura,
                            valor,
                            decimales,
                            dateNow.getTimeInMillis());

                    if (!db.existsCurrency(codMoneda)) {
                        db.saveTask(monedaFichero);
                    }

                    resultadoOperacion = true;
                    resultado = 1;
                } catch (Exception exception) {
                    exception.printStackTrace();

                    resultadoOperacion = false;
                    resultado = 0;

                    // Mostramos el mensaje en el último intento
                    if (numeroIntento == 3) {
                        LogReporter.logException(ctx,exception, "restablecerMonedas - codEmpresa: " + appSettings.getErpCompanyCode() + ", codMoneda: " + codMoneda);
                        LogReporter.recordCrashlyticsException(exception);
                    }
                }
            } else {
                resultadoOperacion = false;
                resultado = -1;
            }

            numeroIntento++;
        } while (!resultadoOperacion && (numeroIntento <= 3) && appSettings.isImport());

        return resultado;
    }

	
	
	
	/**
	 * Replaces the articles of one offer for a client with a single request and no retry. The
	 * result starts at 10 and becomes 1 only on success, so a missing reply and a processing error
	 * both return 10. Exceptions are printed but not logged.
	 */
	protected int restoreOfferArticles(char offerType, String offerCode, int date, int customerCode, Context context, DatabaseFacade database){
		int result = 10;
		AppSettings settings = AppSettings.getInstance(context);
		List<RequestParam> params;
		String serviceUrl;
		String method;
		JsonObject response;
		JsonArray jsonArray;
		int offerAutonum;
		
		// Local code for the client, used as the offer's fourth key both in the delete and in
		// every stored row.
		offerAutonum = database.countByKey(customerCode);
		
		params = new ArrayList<RequestParam>();
		serviceUrl = ServerConnector.buildOldServiceUrl(context, context.getString(R.string.RUTA_QLINK_RESTABLECER_OFERTAS_ARTICULOS));
		if (settings.getQlinkVersionCode() >= 37) {
			// Las nuevas versiones del servicio usan POST
			params = ServerConnector.buildRequestParams(context);
			method = "POST";
		} else {
			params.add(new RequestParam("EMPRESA", settings.getErpCompanyCode()));
			method = "GET";
		}
		
		params.add(new RequestParam("TIPO", offerType));
		params.add(new RequestParam("CODIGO", offerCode));
		// The date argument is sent under TARIFA.
		params.add(new RequestParam("TARIFA", date));
		params.add(new RequestParam("CLIENTE", customerCode));
		response = httpClient.sendRequestWithParams(serviceUrl, method, params, 10000, 30000, context);
		if (response != null){
			try{
				// Json ha recuperado correctamente
				jsonArray = ServerConnector.extractValues(response);
				// Borra las ofertas
				database.deleteArticleOffers(offerType, offerCode, date, offerAutonum);
				// The delete has already run, so an empty reply leaves the offer with no articles.
				if (jsonArray.size() > 0){
					// Carga los artículos
					for (int i=0; i < jsonArray.size() && settings.isImport(); i++){
						// Each field defaults to 0 when absent or null.
						int lineIndex = 0;
						int articleCode = 0;
						float price = 0f;
						float discount = 0f;
						float quantity = 0f;
						int categoryCode = 0;
						JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
						
						if (jsonObject.get("INDICE") != null && !jsonObject.get("INDICE").isJsonNull()){
							lineIndex = jsonObject.get("INDICE").getAsInt();
						}
						
						if (jsonObject.get("ARTICULO") != null && !jsonObject.get("ARTICULO").isJsonNull()){
							articleCode = jsonObject.get("ARTICULO").getAsInt();
						}
						
						if (jsonObject.get("PRECIO") != null && !jsonObject.get("PRECIO").isJsonNull()){
							price = jsonObject.get("PRECIO").getAsFloat();
						}
						
						if (jsonObject.get("DTO") != null && !jsonObject.get("DTO").isJsonNull()){
							discount = jsonObject.get("DTO").getAsFloat();
						}
						
						if (jsonObject.get("CANTIDAD") != null && !jsonObject.get("CANTIDAD").isJsonNull()){
							quantity = jsonObject.get("CANTIDAD").getAsFloat();
						}
						
						
						// Buscar la categoría para el artículo
						categoryCode = database.countCategoriesOf(articleCode);
						// Articles without a category, where countCategoriesOf gives 0, are
						// skipped.
						if (categoryCode != 0){
							// Inserta el artículo
							database.insertArticleOffer(new ArticleOffer(offerType, offerCode, date, offerAutonum, lineIndex, categoryCode, price, discount, quantity));
						}
					}
				}
				
				// Todo correcto
				result = 1;
			}catch (Exception e){
				e.printStackTrace();
			}
			
		}
		
		return result;
	}
	
	
	/**
	 * Replaces the gift articles of one offer for a client. It makes a single request and returns
	 * 1 or 10 in the same way as restoreOfferArticles.
	 */
	protected int restoreGiftOfferArticles(char offerType, String offerCode, int date, int customerCode, Context context, DatabaseFacade database){
		int result = 10;
		AppSettings settings = AppSettings.getInstance(context);
		List<RequestParam> params;
		String serviceUrl;
		String method;
		JsonObject response;
		JsonArray jsonArray;
		int offerAutonum;
		
		offerAutonum = database.countByKey(customerCode);
		
		params = new ArrayList<RequestParam>();
		serviceUrl = ServerConnector.buildOldServiceUrl(context, context.getString(R.string.RUTA_QLINK_RESTABLECER_OFERTAS_ARTICULOS_REGALO));
		if (settings.getQlinkVersionCode() >= 37) {
			// Las nuevas versiones del servicio usan POST
			params = ServerConnector.buildRequestParams(context);
			method = "POST";
		} else {
			params.add(new RequestParam("EMPRESA", settings.getErpCompanyCode()));
			method = "GET";
		}
		
		params.add(new RequestParam("TIPO", offerType));
		params.add(new RequestParam("CODIGO", offerCode));
		params.add(new RequestParam("TARIFA", date));
		params.add(new RequestParam("CLIENTE", customerCode));
		response = httpClient.sendRequestWithParams(serviceUrl, method, params, 10000, 30000, context);
		if (response != null){
			try{
				// Json ha recuperado correctamente
				jsonArray = ServerConnector.extractValues(response);
				// Borra las ofertas
				database.deleteGiftArticleOffers(offerType, offerCode, date, offerAutonum);
				
				// Unlike restoreOfferArticles, rows are inserted even when the category is 0. Rows
				// stop once isImport() is false.
				for (int i=0; i < jsonArray.size() && settings.isImport(); i++){
					
					int lineIndex = 0;
					int articleCode = 0;
					int categoryCode = 0;
					JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
					
					if (jsonObject.get("INDICE") != null && !jsonObject.get("INDICE").isJsonNull()){
						lineIndex = jsonObject.get("INDICE").getAsInt();
					}
					
					if (jsonObject.get("ARTICULO") != null && !jsonObject.get("ARTICULO").isJsonNull()){
						articleCode = jsonObject.get("ARTICULO").getAsInt();
					}
					
					// Buscar la categoría tarifa para el artículo
					categoryCode = database.countCategoriesOf(articleCode);
					
					// Inserta el artículo
					database.insertGiftArticleOffer(new GiftArticleOffer(offerType, offerCode, date, offerAutonum, lineIndex, categoryCode));
				}
				
				// Todo correcto
				result = 1;
			}catch (Exception e){
				e.printStackTrace();
			}
			
		}
		
		return result;
	}
	
	
	
	
	
	/**
	 * Restablece las líneas de empleados hora-hora para una orden de trabajo de QLED
	 * @param autonum	Código autonumérico en QLED de la orden de trabajo
	 * @return 1 si todo es correcto, 10 si ha fallado el proceso de la respuesta, -1 si no hay respuesta
	 */
	public int restoreWorkOrderEmployee(int autonum, Context context, DatabaseFacade database){
		// Replaces the employee time lines of one work order. Nothing is requested when
		// getLocalWorkOrderId gives 0, and the result is then 1.
		int result = 10;
		AppSettings settings = AppSettings.getInstance(context);
		List<RequestParam> params;
		String serviceUrl;
		JsonObject response;
		JsonObject jsonObject;
		JsonArray timeRegister;
		long datetime;
		boolean load = true;
		int record;
		int localAutonum;
		
		// Autonumérico local de la orden de trabajo; sin él no hay nada que restablecer
		localAutonum = database.getLocalWorkOrderId(autonum);
		if (localAutonum != 0){
			params = new ArrayList<RequestParam>();
			serviceUrl = ServerConnector.buildOldServiceUrl(context, context.getString(R.string.RUTA_QLINK_RESTABLECER_ORDEN_EMPLEADOS));
			// Newer servers get buildRequestParams and older ones EMPRESA, but the request below
			// is sent with POST in both cases.
			if (settings.getQlinkVersionCode() >= 37) {
				params = ServerConnector.buildRequestParams(context);
			} else {
				params.add(new RequestParam("EMPRESA", settings.getErpCompanyCode()));
			}
			params.add(new RequestParam("AUTONUM", autonum));
	
			// Hasta tres intentos, con pausa entre ellos
			record = 0;
			// record counts attempts. load stays true until a successful pass, so a null reply or
			// a processing error leads to another attempt while fewer than three were made.
			do{
				record++;
				if (record > 1){
					pause();
				}
				
			    response = httpClient.sendRequestWithParams(serviceUrl, "POST", params, 10000, 30000, context);
			    if (response != null){
					try{
						// Json ha recuperado correctamente
						timeRegister = ServerConnector.extractValues(response);
						
						// The order's employee lines are deleted once the reply parsed, before the
						// new ones are inserted.
						database.deleteWorkOrderEmployees(localAutonum);
						
						if (timeRegister.size() > 0){
							// Load schedule
							for (int i=0; i < timeRegister.size(); i++){
								// Each field defaults when absent or null: line and employee
								// become 0, and the time stays 0 when FECHA is missing.
								String dateVal = null;
								int line = 0;
								int employee = 0;
								datetime = 0;
								
								jsonObject = timeRegister.get(i).getAsJsonObject();
								
								if (jsonObject.get("LINEA") != null &&  !jsonObject.get("LINEA").isJsonNull()){
									line = jsonObject.get("LINEA").getAsInt();
								}
								
								if (jsonObject.get("FECHA") != null &&  !jsonObject.get("FECHA").isJsonNull()){
									dateVal = jsonObject.get("FECHA").getAsString();
								}
																
								if (jsonObject.get("EMPLEADO") != null &&  !jsonObject.get("EMPLEADO").isJsonNull()){
									employee = jsonObject.get("EMPLEADO").getAsInt();
								}
								
								// The time goes through parseDateTimeMillis with true only when
								// FECHA is present.
								if (dateVal != null){
									datetime = DateUtils.parseDateTimeMillis(dateVal, true);
								}
								
								// Rows are inserted without an existence check, relying on the
								// delete above.
								database.insertOrderEmployee(new OrderAssignment(localAutonum, line, datetime, employee));
							}
						}
						// Todo correcto
						result = 1;
						load = false;
					}catch (Exception e){
						e.printStackTrace();
						// Rows inserted before the exception remain until the next attempt deletes
						// them again.
						result = 10;
						// Solo se informa del fallo en el último intento
						if (record == 3){
							LogReporter.logException(context, e,  "restablecerOrdenTrabajoEmpleado - autonum: " + localAutonum);
							LogReporter.recordCrashlyticsException(e);
						}
					}
					
				}
			    else{
			    	// -1 leaves load true, so the loop retries.
			    	result = -1;
			    }
			} while (load && record < 3);
		}
		else{
			result = 1;
		}
		
		return result;
	}
}
