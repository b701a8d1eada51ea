/*
 * Runs the two-way sync and the single-record downloads that restore, import and the sync itself
 * use. synchronize takes the static lock, connects and opens the database. It then runs
 * sendPending, which builds each movement's rows through readRows, query and serverCode, posts
 * them through request and records the server's keys with markSent. After that,
 * fetchServerMovements dispatches each server movement to a sync* method, which reads through
 * request or findRow and stores through DatabaseFacade, RestoreFunctions, importCustomer or
 * syncArticle. The lock lives in the static lockedBy, the single instance owns the one
 * HttpConnection every request uses, and the movement cursor lives in AppSettings.
 */
package es.brasalor.mobile.service.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.clients.Client;
import app.connection.ServerConnector;
import app.database.DatabaseFacade;
import app.document.model.Assortment;
import app.document.model.Color;
import app.document.model.TaxRate;
import app.document.model.Warehouse;
import app.http.HttpConnection;
import app.http.RequestParam;
import app.log.LogReporter;
import app.prefs.AppSettings;
import app.printer2.CollectionType;
import app.sync.SyncRequest;
import app.util.DateUtils;
import app.util.FileTools;
import es.brasalor.mobile.R;

/**
 * Two-way sync with the data server: sends the local outbox (MOVIMIENTOS of type 'L') one movement
 * at a time, then fetches the server's movements after the stored cursor and applies those of the
 * tables it knows. Also the single-record downloads that restore and import call, the article and
 * logo images, and the lock that keeps the periodic sync away while a screen or a restore works.
 */
public class SyncFunctions {

    /**
     * Doubles as the lock tag of a running sync and as the tag of its log lines, which is why
     * unlockSync() refuses to clear a lock held under it.
     */
    private static final String TAG = "FuncionesSincronizacion";
    /**
     * Number of POST attempts request makes, with a 3-second pause before each retry, so a silent
     * server costs two pauses plus three request timeouts.
     */
    private static final int TRIES = 3;

    /**
     * Created lazily in getInstance under the class monitor; the static image and logo downloads
     * reach request through it, so every call shares httpClient.
     */
    private static SyncFunctions instance;
    /**
     * Tag of the current holder, or null when free; it is only read or written inside synchronized
     * static methods, so all lock operations share the class monitor.
     */
    private static String lockedBy;

    private final HttpConnection httpClient = new HttpConnection();

    public static synchronized SyncFunctions getInstance() {
        if (instance == null) {
            instance = new SyncFunctions();
        }
        return instance;
    }

    /**
     * Unlike tryLockSync this overwrites any holder: a screen calling it during a sync replaces
     * the sync's tag, and the sync's later unlockSync(TAG) then finds another tag and leaves the
     * lock set.
     */
    public static synchronized void lockSync(String tag) {
        lockedBy = tag;
    }

    /** Releases a screen's lock; a running sync or restore keeps its own until it calls unlockSync(tag). */
    public static synchronized void unlockSync() {
        // Example: lockedBy "ServRestablecerDatos" or TAG stays as it is; a screen's tag is
        // cleared; null stays null.
        if (!TAG.equals(lockedBy) && !"ServRestablecerDatos".equals(lockedBy)) {
            lockedBy = null;
        }
    }

    public static synchronized void unlockSync(String tag) {
        // Only a caller passing the holder's own tag releases the lock; a null tag throws
        // NullPointerException from equals.
        if (tag.equals(lockedBy)) {
            lockedBy = null;
        }
    }

    /**
     * Test and set happen under one monitor, so of two concurrent callers only one gets true;
     * synchronize turns false into 306.
     */
    private static synchronized boolean tryLockSync(String tag) {
        if (lockedBy != null) {
            return false;
        }
        lockedBy = tag;
        return true;
    }

    /** Screens call this when they come to the front: a lock they left behind is released, not a running sync's or restore's. */
    public static void onActivityResumed() {
        unlockSync();
    }

    public static synchronized boolean isSyncLocked() {
        return lockedBy != null;
    }

    /** Stores the server movement cursor: the day and number of the last movement applied. */
    public static void saveSyncDate(Context context, Calendar date, int number) {
        AppSettings settings = AppSettings.getInstance(context);
        // The day is kept as epoch milliseconds and the number apart; fetchServerMovements sends
        // only the number back to the server.
        settings.setServerMovementDate(date.getTimeInMillis());
        settings.setServerMovementNumber(number);
        settings.resetPreferences();
    }

    /**
     * Downloads the picture of an article (or of one of its colours) into the pictures folder, or
     * the thumbnails folder when thumbsOnly. Returns the file's path, null when the server has no
     * picture, or "##TIMEOUT##" when the server does not answer.
     */
    public static String downloadArticleImage(int articleCode, String color, boolean thumbsOnly, Context context) {
        // buildRequestParams gives a fresh list with the base parameters, so adding the
        // operation's own parameters never affects another request.
        List<RequestParam> params = ServerConnector.buildRequestParams(context);
        params.add(new RequestParam("ARTICULO", articleCode));
        // A null colour goes out as empty text and leaves the file name without a colour suffix.
        params.add(new RequestParam("COLOR", color == null ? "" : color));
        params.add(new RequestParam("MINIATURA", thumbsOnly ? 1 : 0));
        // request returns null only after all three tries fail; that case becomes the marker
        // string so callers can tell a timeout from a missing picture.
        JsonArray rows = getInstance().request(context, R.string.RUTA_QLINK_SINC_IMAGEN_ARTICULO, params);
        if (rows == null) {
            return "##TIMEOUT##";
        }
        // An empty VALORES array and a JSON null IMAGEN both mean the server has no picture.
        if (rows.size() == 0 || rows.get(0).getAsJsonObject().get("IMAGEN").isJsonNull()) {
            return null;
        }
        String dir = thumbsOnly ? FileTools.getMinItemsDir(context) : FileTools.getItemsPicturesDir(context);
        // Example: article 1520 with colour "03" gives "1520_03.png"; a null colour gives
        // "1520.png"; an empty colour gives "1520_.png".
        String name = articleCode + (color == null ? "" : "_" + color) + ".png";
        // The base64 IMAGEN is written by FileTools; the full path comes back only when that write
        // reports success, otherwise null.
        return FileTools.writeBase64File(rows.get(0).getAsJsonObject().get("IMAGEN").getAsString(), dir, name) ? dir + "/" + name : null;
    }

    /** Downloads the company logo, or its reduced version, to FileTools.getLogoPath. */
    public static void downloadCompanyLogo(Context context, boolean reduced) {
        List<RequestParam> params = ServerConnector.buildRequestParams(context);
        params.add(new RequestParam("REDUCIDO", reduced ? 1 : 0));
        JsonArray rows = getInstance().request(context, R.string.RUTA_QLINK_SINC_LOGO_EMPRESA, params);
        // With no answer, no rows or a null IMAGEN nothing is written.
        if (rows != null && rows.size() > 0 && !rows.get(0).getAsJsonObject().get("IMAGEN").isJsonNull()) {
            String path = FileTools.getLogoPath(context, reduced);
            // The logo path is split at its last slash into folder and file name, so
            // "dir/name.png" becomes "dir" and "name.png".
            int slash = path.lastIndexOf('/');
            FileTools.writeBase64File(rows.get(0).getAsJsonObject().get("IMAGEN").getAsString(), path.substring(0, slash), path.substring(slash + 1));
        }
    }

    /**
     * The body of a sync: connect, send the outbox, fetch the server's movements. Returns 301 when
     * all went through, 302 when some movements failed, 304 when nothing could be done, 306 when
     * the sync is locked, or the connection code of ServerConnector.connect. The result is
     * broadcast to the screens.
     */
    public int synchronize(Context context) {
        int result;
        // Any holder (a screen, a restore or another sync) makes this return 306 without
        // connecting; the broadcasts below are still sent.
        if (!tryLockSync(TAG)) {
            result = 306;
        } else {
            try {
                // Only connect result 1001 leads on to the data work; any other code is returned
                // and broadcast as it is.
                result = new ServerConnector(context, 0).connect();
                if (result == 1001) {
                    DatabaseFacade db = DatabaseFacade.getInstance(context);
                    // The database is opened once for both phases and closed in the finally, so it
                    // is closed even when sending or fetching throws.
                    db.open();
                    try {
                        // The outbox goes first and the fetch runs even when sends fail. Example:
                        // failed 2 and fetched 5 give 302; fetched -1 gives 304 whatever failed
                        // is.
                        int failed = sendPending(context, db);
                        int fetched = fetchServerMovements(context, db);
                        result = fetched < 0 ? 304 : (failed > 0 ? 302 : 301);
                    } finally {
                        db.close();
                    }
                }
            } finally {
                // Releases with its own tag, so a lock a screen took through lockSync in the
                // meantime is not cleared; it also runs when connect or the database throws.
                unlockSync(TAG);
            }
        }
        LogReporter.writeLogEntry(context, TAG, "INFO", "Sincronización terminada: " + result);
        // Both broadcasts go out on every path, including 306 and a failed connection: the first
        // carries the result code, the second tells the lists that the sync ended.
        Intent resultIntent = new Intent("es.brasalor.mobile.service.sincronizacion.resultado");
        resultIntent.putExtra("tratar_datos_resultado", result);
        LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);
        Intent listsIntent = new Intent("es.brasalor.mobile.sincronizacion");
        listsIntent.addCategory(Intent.CATEGORY_DEFAULT);
        listsIntent.putExtra("fin_sincronizar", true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(listsIntent);
        return result;
    }

    /**
     * Sends each local movement with the rows it names (RUTA_QLINK_ENVIAR_MOVIMIENTO) and deletes
     * it once the server has taken it. Returns how many could not be sent.
     */
    private int sendPending(Context context, DatabaseFacade db) {
        int failed = 0;
        // The formatters are local to the call, so no SimpleDateFormat is shared between threads;
        // Locale.US keeps the digits ASCII.
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        SimpleDateFormat time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        // Movements are sent one by one and independently: a failed one stays in MOVIMIENTOS and
        // is sent again by the next sync, while later ones are still tried.
        for (SyncRequest movement : db.listPendingSyncRequests()) {
            List<RequestParam> params = ServerConnector.buildRequestParams(context);
            params.add(new RequestParam("TABLA", movement.getTable()));
            params.add(new RequestParam("ACCION", movement.getAction()));
            params.add(new RequestParam("FECHA", day.format(movement.getDate().getTime())));
            params.add(new RequestParam("NUMERO", movement.getNumber()));
            params.add(new RequestParam("HORA", time.format(movement.getTime().getTime())));
            // References 1 to 8 always go out, a null one as empty text, so the server gets the
            // same parameter set for every table.
            for (int i = 1; i <= 8; i++) {
                params.add(new RequestParam("REFERENCIA" + i, movement.getReference(i) == null ? "" : movement.getReference(i)));
            }
            // DATOS carries the rows as JSON text; a table without an entry in rowsOf sends "[]".
            params.add(new RequestParam("DATOS", readRows(db.getDatabase(), movement).toString()));
            JsonArray stored = request(context, R.string.RUTA_QLINK_ENVIAR_MOVIMIENTO, params);
            if (stored != null) {
                // The local rows get the server's keys first and the queue entry is removed
                // afterwards; the delete matches FECHA as epoch milliseconds, NUMERO and type 'L',
                // so it only touches this outbox entry.
                markSent(db, movement, stored);
                db.getDatabase().delete("MOVIMIENTOS", "FECHA=? AND NUMERO=? AND TIPO=?",
                        new String[] {String.valueOf(movement.getDate().getTimeInMillis()), String.valueOf(movement.getNumber()), "L"});
            } else {
                failed++;
            }
        }
        return failed;
    }

    /**
     * Marks the rows of a movement the server has taken, with the keys the server gave them (the
     * stored rows it answers, first one): documents and loads its year and number and the sent
     * state, charges its number, expenses the confirmed state, services the sent state, clients and addresses their server
     * codes.
     */
    private static void markSent(DatabaseFacade db, SyncRequest movement, JsonArray stored) {
        // An empty or non-object reply becomes an empty object, so every intOf below falls back to
        // the local key and clients and addresses are left unchanged.
        JsonObject row = stored.size() > 0 && stored.get(0).isJsonObject() ? stored.get(0).getAsJsonObject() : new JsonObject();
        switch (movement.getTable()) {
            // References 1 to 4 are year, channel, type and number, as rowsOf lists them; the type
            // goes over as its first character, and markDocumentSent receives year, number,
            // channel and type in that order.
            case "DOCUMENTOS":
                db.markDocumentSent(key(movement, 1), key(movement, 4), key(movement, 2), movement.getReference(3).charAt(0),
                        intOf(row, "EJERCICIO", key(movement, 1)), intOf(row, "NUMERO", key(movement, 4)));
                break;
            case "CARGAS":
                // markLoadSent receives year, channel, type and number in reference order,
                // followed by the server's year and number, which fall back to the local ones.
                db.markLoadSent(key(movement, 1), key(movement, 2), movement.getReference(3).charAt(0), key(movement, 4),
                        intOf(row, "EJERCICIO", key(movement, 1)), intOf(row, "NUMERO", key(movement, 4)));
                break;
            case "COBROS_REALIZADOS":
                // References are client, channel and number; markChargeSent receives client,
                // number and channel plus the server's AUTONUM, which falls back to the local
                // number.
                db.markChargeSent(key(movement, 1), key(movement, 3), key(movement, 2), intOf(row, "AUTONUM", key(movement, 3)));
                break;
            case "CAJA_GASTOS":
                db.markExpenseSent(key(movement, 1), key(movement, 2), key(movement, 3));
                break;
            case "WOR_SERVICIOS":
                // The service is set to state 2 whatever the reply holds.
                db.setServiceState(key(movement, 1), 2);
                break;
            case "CLIENTES":
                // The client's server number is recorded only when the reply carries AUTONUM;
                // otherwise the client is left as it is.
                if (row.has("AUTONUM")) {
                    db.updateClientQueryLink(key(movement, 1), row.get("AUTONUM").getAsInt());
                }
                break;
            case "DOMICILIOS":
                if (row.has("DOMICILIO")) {
                    db.updateAddressQlinkCode(key(movement, 1), key(movement, 2), row.get("DOMICILIO").getAsInt());
                }
                break;
            // Other tables mark nothing, yet sendPending still deletes their queue entry.
            default:
                break;
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException for a null or non-numeric reference; nothing
     * in this class catches it, so it leaves sendPending and synchronize, whose finally releases
     * the lock.
     */
    private static int key(SyncRequest movement, int index) {
        return Integer.parseInt(movement.getReference(index));
    }

    /**
     * The local table, key columns (in the order of the movement's references) and line table of
     * each queued table. Tables not listed carry their data in the references themselves.
     */
    private static String[] rowsOf(String table) {
        // Layout: [0] local table, [1] line table or null, [2..] key columns matched in order with
        // references 1, 2 and so on. Example: DOCUMENTOS has four keys, taken from references 1 to
        // 4.
        switch (table) {
            case "DOCUMENTOS": return new String[] {"DOCUMENTOS", "DOCUMENTOS_LINEAS", "EJERCICIO", "CANAL", "TIPO", "NUMERO"};
            case "CARGAS": return new String[] {"CARGAS", "CARGAS_LINEAS", "EJERCICIO", "CANAL", "TIPO", "NUMERO"};
            case "INCIDENCIAS": return new String[] {"INCIDENCIAS", null, "CLIENTE", "CANAL", "AUTONUM"};
            case "COBROS_REALIZADOS": return new String[] {"COBROS_REALIZADOS", null, "CLIENTE", "CANAL", "AUTONUM"};
            case "CAJA_GASTOS": return new String[] {"GASTOS", null, "EJERCICIO", "CANAL", "AUTONUM"};
            case "CLIENTES": case "GPS_CLIENTE": return new String[] {"CLIENTES", null, "AUTONUM"};
            case "DOMICILIOS": case "GPS_DOMICILIO": return new String[] {"CLIENTES_DOMICILIOS", null, "CLIENTE", "CODIGO"};
            // A contact's movement names its client by the client's code.
            case "CONTACTOSCLI": return new String[] {"CLIENTES_CONTACTOS", null, "AUTONUM=(SELECT AUTONUM FROM CLIENTES WHERE CODIGO=?)", "NUMERO"};
            case "CLIENTE_DOCUMENTO": return new String[] {"CLIENTES_DOCUMENTOS", null, "ID", "FORMATO_ID"};
            case "ADJUNTO_DRIVE": return new String[] {"ARCHIVOS_DRIVE", null, "ID", "REF_TABLE"};
            case "WOR_ORDENES": case "GPS_ORDEN_TRABAJO": return new String[] {"ORDENES_TRABAJO", null, "AUTONUM"};
            case "WOR_SERVICIOS": return new String[] {"SERVICIOS", null, "AUTONUM"};
            case "WOR_SERVICIO_PARTE": return new String[] {"SERVICIOS_PARTE", "SERVICIOS_TRABAJOS", "AUTONUM"};
            case "PERIODOS": return new String[] {"PERIODOS", "PERIODOS_MOVIMIENTOS", "EJERCICIO", "CANAL", "NUMERO"};
            // Here reference 1 is the channel and reference 2 the year, the reverse of
            // CAJA_GASTOS.
            case "REPRESENTANTES_GPS": return new String[] {"REPRESENTANTES_GPS", null, "CANAL", "EJERCICIO", "AUTONUM"};
            default: return null;
        }
    }

    /** The rows a movement names, in the server's form, lines under DETALLES (a report's materials under MATERIALES). */
    private static JsonArray readRows(SQLiteDatabase database, SyncRequest movement) {
        JsonArray rows = new JsonArray();
        String[] spec = rowsOf(movement.getTable());
        // A table without a spec sends no rows, and DATOS becomes "[]".
        if (spec == null) {
            return rows;
        }
        StringBuilder where = new StringBuilder();
        // One argument per key column, so spec.length minus the two table slots.
        String[] args = new String[spec.length - 2];
        // Example: DOCUMENTOS gives "EJERCICIO=? AND CANAL=? AND TIPO=? AND NUMERO=?" with
        // references 1 to 4; CONTACTOSCLI's first key already holds "?" and gets no "=?", giving
        // the subquery AND "NUMERO=?" with references 1 and 2.
        for (int i = 2; i < spec.length; i++) {
            where.append(i > 2 ? " AND " : "").append(spec[i]).append(spec[i].contains("?") ? "" : "=?");
            args[i - 2] = movement.getReference(i - 1);
        }
        for (JsonObject row : query(database, spec[0], where.toString(), args)) {
            if (spec[1] != null) {
                JsonArray lines = new JsonArray();
                // The line table is filtered with the same WHERE and arguments, so it must have
                // the header's key columns, and every matched header row gets the same set of
                // lines.
                for (JsonObject line : query(database, spec[1], where.toString(), args)) {
                    lines.add(line);
                }
                row.add("DETALLES", lines);
            }
            if ("SERVICIOS_PARTE".equals(spec[0])) {
                JsonArray materials = new JsonArray();
                // This reuses args: SERVICIOS_PARTE has one key, so args is just reference 1;
                // TEMPORAL=0 leaves out materials flagged as temporary.
                for (JsonObject line : query(database, "SERVICIOS_MATERIALES", "AUTONUM=? AND TEMPORAL=0", args)) {
                    materials.add(line);
                }
                row.add("MATERIALES", materials);
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * Rows as JSON in the server's form: dates (FECHA* columns) as yyyyMMddHHmmss text, the
     * server's number as AUTONUM where the row keeps one, and the local client and article numbers
     * replaced by the server's codes.
     */
    private static List<JsonObject> query(SQLiteDatabase database, String table, String where, String[] args) {
        List<JsonObject> rows = new ArrayList<>();
        // format(long) reads the number as epoch milliseconds and prints it in the device's
        // default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        try (Cursor cursor = database.query(table, null, where, args, null, null, null)) {
            while (cursor.moveToNext()) {
                JsonObject row = new JsonObject();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String name = cursor.getColumnName(i);
                    int type = cursor.getType(i);
                    // Gson stores a Java null added this way as JsonNull, so the column is still
                    // present as null.
                    if (type == Cursor.FIELD_TYPE_NULL) {
                        row.add(name, null);
                    } else if (type == Cursor.FIELD_TYPE_INTEGER && name.startsWith("FECHA")) {
                        // Only INTEGER FECHA columns are converted: 0 becomes null and any other
                        // value becomes 14 digits; FECHA columns stored as text go out as stored.
                        row.addProperty(name, cursor.getLong(i) == 0 ? null : format.format(cursor.getLong(i)));
                    } else if (type == Cursor.FIELD_TYPE_INTEGER) {
                        row.addProperty(name, cursor.getLong(i));
                    } else if (type == Cursor.FIELD_TYPE_FLOAT) {
                        row.addProperty(name, cursor.getDouble(i));
                    } else if (type == Cursor.FIELD_TYPE_STRING) {
                        row.addProperty(name, cursor.getString(i));
                    }
                }
                // Keys are copied first because adding AUTONUM while iterating keySet would change
                // the map mid-iteration. Example: AUTONUM 7 with CLIENTE_QUERYLINK 1234 goes out
                // as AUTONUM 1234; a null _QUERYLINK gives AUTONUM null; with several such columns
                // the last in column order wins.
                for (String column : row.keySet().toArray(new String[0])) {
                    // The server knows a row by its own number (AUTONUM), which a row that came
                    // from it keeps; a row made here has none yet, and the server numbers it.
                    if (column.endsWith("_QUERYLINK")) {
                        row.add("AUTONUM", row.get(column));
                    }
                }
                // These run after the _QUERYLINK copy, and a column missing from the row yields
                // null; the CLIENTE set for contacts is translated again by serverCode below.
                if (table.equals("CLIENTES_DOMICILIOS")) {
                    // An address is known to the server by its own code (DOMICILIO).
                    row.add("DOMICILIO", row.get("CODIGO_QLINK"));
                } else if (table.equals("CLIENTES_CONTACTOS")) {
                    // A contact's client is its AUTONUM here, the server's CLIENTE.
                    row.add("CLIENTE", row.get("AUTONUM"));
                } else if (table.equals("ORDENES_TRABAJO")) {
                    // An order keeps the server's number as SERVER_AUTONUM; one made here has none.
                    row.add("AUTONUM", row.get("SERVER_AUTONUM").getAsLong() > 0 ? row.get("SERVER_AUTONUM") : null);
                }
                // The local client and article numbers become the server's codes; with no matching
                // row, or a null server code, the local value is kept.
                serverCode(database, row, "CLIENTE", "CLIENTES", "CLIENTE_QUERYLINK");
                serverCode(database, row, "ARTICULO", "ARTICULOS", "ARTICULO_QUERYLINK");
                rows.add(row);
            }
        }
        return rows;
    }

    private static void serverCode(SQLiteDatabase database, JsonObject row, String key, String table, String column) {
        if (row.has(key) && !row.get(key).isJsonNull()) {
            // Example: CLIENTE 7 where the CLIENTES row with AUTONUM 7 holds CLIENTE_QUERYLINK
            // 1234 becomes 1234.
            try (Cursor cursor = database.query(table, new String[] {column}, "AUTONUM=?", new String[] {row.get(key).getAsString()}, null, null, null)) {
                if (cursor.moveToFirst() && !cursor.isNull(0)) {
                    row.addProperty(key, cursor.getLong(0));
                }
            }
        }
    }

    /**
     * Fetches the server's movements after the stored cursor (RUTA_QLINK_SINC_MOVIMIENTOS) and
     * applies those of the tables it knows, moving the cursor on after each. Returns how many were
     * applied, or -1 when the server did not answer.
     */
    private int fetchServerMovements(Context context, DatabaseFacade db) {
        AppSettings settings = AppSettings.getInstance(context);
        List<RequestParam> params = ServerConnector.buildRequestParams(context);
        // Only the stored number is sent; the stored date does not go to the server.
        params.add(new RequestParam("NUMERO", settings.getServerMovementNumber()));
        JsonArray rows = request(context, R.string.RUTA_QLINK_SINC_MOVIMIENTOS, params);
        if (rows == null) {
            return -1;
        }
        int applied = 0;
        for (JsonElement element : rows) {
            JsonObject row = element.getAsJsonObject();
            // Only references 1 to 4 and the action are read from the server row.
            SyncRequest movement = new SyncRequest(null, 0, row.get("TABLA").getAsString(), null, text(row, "REFERENCIA1"),
                    text(row, "REFERENCIA2"), text(row, "REFERENCIA3"), text(row, "REFERENCIA4"), text(row, "ACCION"));
            int done;
            switch (movement.getTable()) {
                case "CLIENTES": done = syncClient(movement, context, db, true); break;
                case "ALMACENES": done = syncWarehouse(movement, context, db); break;
                case "IVAS": done = syncVat(movement, context, db); break;
                case "TIPOS_COBRO": done = syncCobroType(movement, context, db); break;
                case "COLORESART": done = syncColorArt(movement, context, db); break;
                case "SURTIDOS": done = syncSurtido(movement, context, db); break;
                case "COLORES": done = syncColor(movement, context, db); break;
                // Tables not handled here count as applied, so the cursor moves past them.
                default: done = 1;
            }
            // The first movement that does not return 1 (0, -1 or anything else) stops the loop;
            // the cursor stays on the last applied one, so the next sync fetches the failed one
            // again. A stop partway returns the count so far, not -1.
            if (done != 1) {
                break;
            }
            applied++;
            // A missing or unparseable FECHA stores the current time as the cursor day.
            Calendar date = DateUtils.parseDateTime(text(row, "FECHA"), true);
            // The cursor is saved after every applied movement, so an interruption keeps the
            // progress made.
            saveSyncDate(context, date != null ? date : Calendar.getInstance(), row.get("NUMERO").getAsInt());
        }
        return applied;
    }

    private static String text(JsonObject row, String key) {
        return row.get(key) == null || row.get(key).isJsonNull() ? null : row.get(key).getAsString();
    }

    /** POSTs to one data-server operation, up to three tries; its VALORES, or null with no answer. */
    private JsonArray request(Context context, int operation, List<RequestParam> params) {
        // The URL is built from the operation's string resource through buildOldServiceUrl.
        String url = ServerConnector.buildOldServiceUrl(context, context.getString(operation));
        for (int i = 0; i < TRIES; i++) {
            // The pause falls between tries only, never before the first, and blocks the calling
            // thread.
            if (i > 0) {
                SystemClock.sleep(3000);
            }
            JsonObject reply = httpClient.sendRequestWithParams(url, "POST", params, 10000, 30000, context);
            try {
                // A missing "error" member is what counts as success; an "error" member holding
                // JSON null is a JsonNull, not null, so it counts as an error. A RuntimeException
                // from extractValues is logged and the request is tried again.
                if (reply != null && reply.get("error") == null) {
                    return ServerConnector.extractValues(reply);
                }
            } catch (RuntimeException e) {
                LogReporter.logInfo(TAG, "Respuesta no válida de " + url);
            }
        }
        return null;
    }

    /** Rows of a whole-table download whose key equals the request's first reference. */
    private JsonObject findRow(Context context, int operation, String key, String value) {
        // Downloads the whole table with only the base parameters and scans it; the first row
        // whose key text equals value wins. The comparison is textual, so "01" does not match "1".
        // Gives null on no answer or no match.
        JsonArray rows = request(context, operation, ServerConnector.buildRequestParams(context));
        if (rows != null) {
            for (JsonElement element : rows) {
                if (element.getAsJsonObject().get(key).getAsString().equals(value)) {
                    return element.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /**
     * Stores one article row of RESTABLECER_ARTICULOS (columns of ARTICULOS; the server's AUTONUM
     * is kept as ARTICULO_QUERYLINK) and, with details, its prices, sizes, colours, client codes
     * and stock. Returns 1 when all was stored.
     */
    public int syncArticle(JsonObject row, Context context, DatabaseFacade db, boolean details) {
        try {
            SQLiteDatabase database = db.getDatabase();
            // AUTONUM must be present; without it the JSON access throws and the catch below
            // returns 0.
            int serverCode = row.get("AUTONUM").getAsInt();
            ContentValues values = new ContentValues();
            // Only columns that exist in the local ARTICULOS are copied, so extra server columns
            // are ignored.
            Set<String> columns = columnsOf(database, "ARTICULOS");
            for (String key : row.keySet()) {
                // The server's AUTONUM is skipped because local numbering differs; it is kept as
                // ARTICULO_QUERYLINK below.
                if (columns.contains(key) && !key.equals("AUTONUM")) {
                    JsonElement value = row.get(key);
                    if (value.isJsonNull()) {
                        values.putNull(key);
                    } else if (key.startsWith("FECHA")) {
                        values.put(key, DateUtils.parseDateTimeMillis(value.getAsString(), true));
                    } else {
                        // Other values are stored as text, and SQLite's column affinity decides
                        // the stored type.
                        values.put(key, value.getAsString());
                    }
                }
            }
            // SERIE 0 is no series: stored as NULL, as ArticleDao does.
            if ("0".equals(values.getAsString("SERIE"))) {
                values.putNull("SERIE");
            }
            values.put("ARTICULO_QUERYLINK", serverCode);
            // An existing article is found by its server code; 0 means none, which leads to an
            // insert.
            int local = localArticle(database, serverCode);
            if (local != 0) {
                database.update("ARTICULOS", values, "AUTONUM=?", new String[] {String.valueOf(local)});
            } else {
                // A new local number is the maximum plus one, e.g. 41 gives 42, and an empty table
                // gives 1.
                try (Cursor cursor = database.rawQuery("SELECT IFNULL(MAX(AUTONUM), 0) + 1 FROM ARTICULOS", null)) {
                    cursor.moveToFirst();
                    local = cursor.getInt(0);
                }
                values.put("AUTONUM", local);
                // insertOrThrow raises SQLException, a RuntimeException, on a constraint failure;
                // the catch below turns it into 0.
                database.insertOrThrow("ARTICULOS", null, values);
            }
            if (!details) {
                return 1;
            }
            RestoreFunctions restore = RestoreFunctions.getInstance();
            // Colours first: sizes need their colour, and prices and stock need their size.
            int result = restore.restoreClientAddresses(local, serverCode, context, db);
            // Each step runs only when the previous one returned 1, and the first result other
            // than 1 is returned.
            if (result == 1) result = restore.restoreArticleSizes(local, serverCode, context, db);
            if (result == 1) result = restore.restoreSalePrices(local, serverCode, context, db);
            if (result == 1) result = restore.restoreEscalatedPrices(local, serverCode, context, db);
            if (result == 1) result = restore.restoreCodArtCli(local, serverCode, context, db);
            if (result == 1) result = restore.restoreExistenciasArticulo(local, serverCode, context, db);
            return result;
        } catch (RuntimeException e) {
            e.printStackTrace();
            LogReporter.logException(context, e, "syncArticle");
            return 0;
        }
    }

    private static int localArticle(SQLiteDatabase database, int serverCode) {
        // The lookup goes by server code and takes the first match, or 0 when there is none.
        try (Cursor cursor = database.rawQuery("SELECT AUTONUM FROM ARTICULOS WHERE ARTICULO_QUERYLINK=?", new String[] {String.valueOf(serverCode)})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    private static Set<String> columnsOf(SQLiteDatabase database, String table) {
        Set<String> columns = new HashSet<>();
        try (Cursor cursor = database.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(1));
            }
        }
        return columns;
    }

    /**
     * Stores one client row of RESTABLECER_CLIENTES as the restore does, with the sales rep,
     * route, currency, payment method, VAT type and country it names, and, with details, its
     * addresses, contacts and incidents. Returns 1 when all was stored.
     */
    public int importCustomer(JsonObject row, Context context, DatabaseFacade database, boolean details) {
        RestoreFunctions restore = RestoreFunctions.getInstance();
        AppSettings session = AppSettings.getInstance(context);
        int serverCode = row.get("AUTONUM").getAsInt();
        char desfasado = row.get("DESFASADO").getAsString().charAt(0);
        // A DESFASADO client whose flag starts with T, t, S or s is skipped but reports 1, so the
        // fetch loop counts it as done without storing anything.
        if (desfasado == 'T' || desfasado == 't' || desfasado == 'S' || desfasado == 's') {
            return 1;
        }
        int representante = intOf(row, "REPRESENTANTE", 0);
        String ruta = textOf(row, "RUTA", null);
        String moneda = textOf(row, "MONEDA", null);
        int formaPago = intOf(row, "FORMAPAGO", 1);
        String tipoIva = textOf(row, "TIPOIVA", null);
        String codigoPais = textOf(row, "CODIGO_PAIS", null);
        int domicilio = intOf(row, "DOMICILIO", 0);
        // A missing TIPOIVA takes the code of the first TaxRate listed by listAll2.
        if (tipoIva == null) {
            List<TaxRate> exentos = database.listAll2();
            tipoIva = exentos.get(0).getCode();
        }
        // The records the client names are restored first, so they exist locally before the client
        // row; each check runs only while the result is 1. Sales rep 0, or one for which
        // existsInQueue is true, is skipped.
        int result = representante == 0 || database.existsInQueue(representante) ? 1 : restore.restoreSalesRep(representante, context, database);
        if (result == 1 && ruta != null && !database.existsRoute(ruta)) result = restore.restoreRoute(ruta, context, database);
        if (result == 1 && moneda != null && !database.existsCurrency(moneda)) result = restore.restoreCurrency(moneda, context, database);
        // A missing FORMAPAGO defaults to 1, while an explicit 0 skips the payment method check.
        if (result == 1 && formaPago != 0 && !database.existsPaymentMethod(formaPago)) result = restore.restoreFormasPago(formaPago, context, database);
        if (result == 1 && !database.existsIva(tipoIva)) result = restore.restoreVat(tipoIva, context, database);
        // The country is restored only when getQlinkVersionCode is below 72.
        if (session.getQlinkVersionCode() < 72 && result == 1 && codigoPais != null && !database.existsCountry(codigoPais)) {
            result = restore.restoreCountry(codigoPais, context, database);
        }
        // When a restore above fails nothing about the client is stored, and its result is
        // returned.
        if (result != 1) {
            return result;
        }
        Calendar visit = DateUtils.parseDateTime(textOf(row, "FECHA_ULT_VISITA", null), false);
        Calendar visit2 = DateUtils.parseDateTime(textOf(row, "FECHA_ULT_VISITA_2", null), false);
        // The local record is found by server code; 0 leads to an insert, after which the id is
        // read again so the details below get the new local number.
        int registro = database.getAccountId(serverCode);
        String tipoDoc = textOf(row, "TIPO_DOCUMENTO", null);
        // Defaults for missing values: VALORAR_PRECIOS 2, document type '*', visit dates 0 and
        // FORMAPAGO 1; the last-update stamp is the current time.
        Client record = new Client(registro, intOf(row, "CODIGO", 0), false, intOf(row, "BLOQUEADO", 0) == 1,
                textOf(row, "BLOQUEADO_TEXTO", null), textOf(row, "NOMBRE", ""), textOf(row, "MARCA", ""), textOf(row, "NIF", ""),
                textOf(row, "DIRECCION", ""), textOf(row, "ANEXO_DIRECCION", ""), codigoPais, textOf(row, "CODIGO_POSTAL", ""),
                textOf(row, "CODIGO_PROVINCIA", ""), textOf(row, "POBLACION", ""), textOf(row, "PROVINCIA", ""), textOf(row, "PAIS", null),
                textOf(row, "PREFIJO", ""), textOf(row, "TELEFONO1", ""), textOf(row, "TELEFONO2", ""), textOf(row, "FAX", ""),
                textOf(row, "CONTACTO", ""), textOf(row, "E_MAIL", ""), representante, 0, domicilio, moneda, intOf(row, "TARIFA", 0), ruta,
                formaPago, tipoIva, (float) doubleOf(row, "DESCUENTO1"), (float) doubleOf(row, "DESCUENTO2"), (float) doubleOf(row, "DTO_LINEA"),
                visit != null ? visit.getTimeInMillis() : 0, visit2 != null ? visit2.getTimeInMillis() : 0, intOf(row, "DIAS_INTERVALO", 0),
                intOf(row, "DIAS_INTERVALO_2", 0), intOf(row, "DIA_VISITA", 0), intOf(row, "DIA_VISITA_2", 0), intOf(row, "ORDEN_VISITA", 0),
                intOf(row, "ORDEN_VISITA_2", 0), doubleOf(row, "CREDITO"), doubleOf(row, "DISPONIBLE"), doubleOf(row, "LATITUD"),
                doubleOf(row, "LONGITUD"), Calendar.getInstance().getTimeInMillis(), serverCode, intOf(row, "REPRESENTANTE2", 0),
                intOf(row, "VALORAR_PRECIOS", 2), intOf(row, "FORMATO_DOC_DETLIN", 0), tipoDoc == null ? '*' : tipoDoc.charAt(0),
                textOf(row, "BANCO_NOMBRE", null), textOf(row, "BANCO_IBAN", null), textOf(row, "BANCO_SWIFT", null),
                textOf(row, "DRIVE_FOLDER_ID", null));
        if (registro != 0) {
            database.updateAccount(record);
        } else {
            database.insertAccount(record);
            registro = database.getAccountId(serverCode);
        }
        if (!details) {
            return 1;
        }
        // Addresses come first because the client's DOMICILIO, a server code, is then turned into
        // a local address code by findAddressCodeByQlink, which needs those addresses stored.
        result = restore.restoreDomicilios(registro, serverCode, context, database);
        if (result == 1 && domicilio != 0) {
            database.updateClientDomicilio(registro, database.findAddressCodeByQlink(registro, domicilio));
        }
        if (result == 1) result = restore.restoreContactosCliente(registro, serverCode, context, database);
        if (result == 1) result = restore.restoreClientIncidents(registro, serverCode, context, database);
        return result;
    }

    /**
     * A missing key or JSON null gives the default; getAsString on an object or array throws.
     */
    private static String textOf(JsonObject row, String key, String empty) {
        return row.get(key) == null || row.get(key).isJsonNull() ? empty : row.get(key).getAsString();
    }

    /**
     * A missing key or JSON null gives the default; a non-numeric value throws
     * NumberFormatException.
     */
    private static int intOf(JsonObject row, String key, int empty) {
        return row.get(key) == null || row.get(key).isJsonNull() ? empty : row.get(key).getAsInt();
    }

    private static double doubleOf(JsonObject row, String key) {
        return row.get(key) == null || row.get(key).isJsonNull() ? 0 : row.get(key).getAsDouble();
    }

    /** One client, reference 1 = its server code: the page of RESTABLECER_CLIENTES that starts at it. */
    public int syncClient(SyncRequest request, Context context, DatabaseFacade db, boolean details) {
        AppSettings session = AppSettings.getInstance(context);
        // A non-numeric reference 1 throws NumberFormatException, which is not caught here.
        int code = Integer.parseInt(request.getReference(1));
        List<RequestParam> params = ServerConnector.buildRequestParams(context);
        params.add(new RequestParam("REPRESENTANTE1", session.getRepresentative1()));
        params.add(new RequestParam("REPRESENTANTE2", session.getRepresentative2()));
        params.add(new RequestParam("VERTODOS", session.isRepAllClients() ? 1 : 0));
        // INICIAL is one below the code so the page starts at the client itself. Example: code 500
        // sends 499 and expects the first row to have AUTONUM 500.
        params.add(new RequestParam("INICIAL", code - 1));
        JsonArray rows = request(context, R.string.RUTA_QLINK_RESTABLECER_CLIENTES, params);
        if (rows == null) {
            return -1;
        }
        // An empty page, or a first row with another number (the client is not visible to these
        // reps or no longer exists), reports 1 and stores nothing, so the cursor still moves on.
        if (rows.size() == 0 || rows.get(0).getAsJsonObject().get("AUTONUM").getAsInt() != code) {
            return 1;
        }
        return importCustomer(rows.get(0).getAsJsonObject(), context, db, details);
    }

    public int syncWarehouse(SyncRequest request, Context context, DatabaseFacade db) {
        // No answer or no matching CODIGO returns 0, which stops the fetch loop.
        JsonObject row = findRow(context, R.string.RUTA_QLINK_RESTABLECER_ALMACENES, "CODIGO", request.getReference(1));
        if (row == null) {
            return 0;
        }
        db.insertWarehouse(new Warehouse(row.get("CODIGO").getAsInt(), textOf(row, "DESCRIPCION", ""), doubleOf(row, "VALORINVENTARIO"),
                doubleOf(row, "VALORCARGA"), Calendar.getInstance().getTimeInMillis()));
        return 1;
    }

    public int syncVat(SyncRequest request, Context context, DatabaseFacade db) {
        return RestoreFunctions.getInstance().restoreVat(request.getReference(1), context, db);
    }

    public int syncCobroType(SyncRequest request, Context context, DatabaseFacade db) {
        JsonObject row = findRow(context, R.string.RUTA_QLINK_RESTABLECER_COBROS_TIPOS, "CODIGO", request.getReference(1));
        if (row == null) {
            return 0;
        }
        // The collection type is keyed by the first character of its code.
        char code = row.get("CODIGO").getAsString().charAt(0);
        String destino = textOf(row, "DESTINO", "");
        // A type that already exists is left unchanged; only missing ones are inserted.
        if (!db.searchPrintTypeByCode(code)) {
            // An empty DESTINO is stored as a space.
            db.insertCollectionType(new CollectionType(code, textOf(row, "DESCRIPCION", ""), destino.isEmpty() ? ' ' : destino.charAt(0)));
        }
        return 1;
    }

    /** The colours of one article: reference 1 is the article's server code. */
    public int syncColorArt(SyncRequest request, Context context, DatabaseFacade db) {
        int serverCode = Integer.parseInt(request.getReference(1));
        // An article not held locally gives localArticle 0, which is passed on as the local
        // number.
        return RestoreFunctions.getInstance().restoreClientAddresses(localArticle(db.getDatabase(), serverCode), serverCode, context, db);
    }

    public int syncArticleFamily(SyncRequest request, Context context, DatabaseFacade db) {
        return syncColorArt(request, context, db);
    }

    public int syncSurtido(SyncRequest request, Context context, DatabaseFacade db) {
        JsonObject row = findRow(context, R.string.RUTA_QLINK_RESTABLECER_SURTIDOS, "CODIGO", request.getReference(1));
        if (row == null) {
            return 0;
        }
        // The assortment is inserted before its lines, and the result of the line restore is
        // returned.
        db.insertAssortment(new Assortment(row.get("CODIGO").getAsString(), textOf(row, "DESCRIPCION", ""), intOf(row, "SERIE", 0)));
        return RestoreFunctions.getInstance().restoreAssortmentLines(row.get("CODIGO").getAsString(), context, db);
    }

    public int syncColor(SyncRequest request, Context context, DatabaseFacade db) {
        JsonObject row = findRow(context, R.string.RUTA_QLINK_RESTABLECER_COLORES, "CODIGO", request.getReference(1));
        if (row == null) {
            return 0;
        }
        // The third field is always empty text, and the stamp is the current time.
        db.insert(new Color(row.get("CODIGO").getAsString(), textOf(row, "DESCRIPCION", ""), "", (float) doubleOf(row, "CAPACIDAD"),
                Calendar.getInstance().getTimeInMillis()));
        return 1;
    }
}
