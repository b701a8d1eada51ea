/*
 * Builds the mixed list of recent records (documents, incidences, loads, expenses and work orders)
 * behind a history screen, as HistoryItem rows ready to show. loadRecent picks the record types
 * allowed by AppSettings permissions, queries SQLite either as one UNION ALL sorted by date or as
 * one query per type, and reads each row's table name and key columns. Each row becomes a header
 * row when its table name differs from the last list entry's header, and then a detail row that
 * buildItem fills by loading the full record and its related client, warehouse, currency, cost
 * center or state. Both methods open and read through the same SQLiteDatabase passed in by the
 * caller.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import es.brasalor.mobile.R;

import app.clients.Client;
import app.document.Document;
import app.document.model.ArticuloPrecioInfo;
import app.document.model.Warehouse;
import app.cargo.CargoRecord;
import app.incidence.Incidence;
import app.jobs.Order;
import app.jobs.CostCenter;
import app.jobs.MaintenanceContract;
import app.jobs.Priority;
import app.jobs.OrderState;
import app.model2.ExpenseType;
import app.model2.Expense;
import app.prefs.AppSettings;
import app.printer2.PendingCollection;
import records.HistoryItem;
import app.util.DateUtils;
import app.util.NumberFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Holds no state; every call reads settings and data afresh from the Context and database it is
 * given.
 */
public class RecentItems {

    /**
     * Returns headers and detail rows in display order. orden "fecha_asc" or "fecha_desc" runs a
     * single query that mixes all types by date, and any other value runs one query per type in a
     * fixed order. limit 0 means no paging, and offset is used only when limit is non-zero. An
     * empty list comes back when no type is permitted or no rows match.
     */
    static List<HistoryItem> loadRecent(SQLiteDatabase sqlStatement, int offset, int limit,
                                       String orden, Context context) {

        // Read once here to decide which tables to query and which worker ids to filter work
        // orders by.
        AppSettings appSettings = AppSettings.getInstance(context);

        List<String> sqls = new ArrayList<>();

        List<HistoryItem> items = new ArrayList<>();

        // Date ordering sorts across all tables at once, so every permitted SELECT must give the
        // same seven columns (label, PK1-PK4, FECHA, AUTONUM) for UNION ALL to accept it.
        if (orden.equals("fecha_asc") || orden.equals("fecha_desc")) {
            String sql = "";

            Calendar dateNow = Calendar.getInstance();
            Calendar fechaCal = Calendar.getInstance();
            fechaCal.clear();
            fechaCal.set(dateNow.get(Calendar.YEAR), dateNow.get(Calendar.MONTH), dateNow.get(Calendar.DAY_OF_MONTH));

            // Each permitted type appends its own SELECT. The literal first column carries the
            // table name that buildItem later switches on.
            if (appSettings.isPermAccessDocuments()) {
                sql += "SELECT 'DOCUMENTOS', CAST(EJERCICIO AS TEXT) AS PK1, CAST(CANAL AS TEXT) AS PK2, TIPO AS PK3, CAST(NUMERO AS TEXT) AS PK4, FECHA, NUMERO AS AUTONUM ";
                sql += "FROM DOCUMENTOS ";
                // Keeps rows whose ESTADO is not 2, plus rows with ORIGEN 'E' that have ENTREGADO
                // 0.
                sql += "WHERE ESTADO <> 2 OR (ORIGEN = 'E' AND ENTREGADO = 0) ";

            }
            if (appSettings.isPermAccessIncidents()) {
                // UNION ALL is added only when an earlier block has already written a SELECT, so
                // the first block never starts with it.
                if (!sql.isEmpty()) sql += "UNION ALL ";
                sql += "SELECT 'INCIDENCIAS', CAST(CLIENTE AS TEXT) AS PK1, CAST(CANAL AS TEXT) PK2, CAST(AUTONUM AS TEXT) AS PK3, NULL AS PK4, FECHA, AUTONUM ";
                sql += "FROM INCIDENCIAS ";
                sql += "WHERE ESTADO <> 1 ";
            }
            if (appSettings.isPermAccessCargas()) {
                if (!sql.isEmpty()) sql += "UNION ALL ";
                sql += "SELECT 'CARGAS', CAST(EJERCICIO AS TEXT) AS PK1, CAST(CANAL AS TEXT) AS PK2, TIPO AS PK3, CAST(NUMERO AS TEXT) AS PK4, FECHA, NUMERO AS AUTONUM ";
                sql += "FROM CARGAS ";
                sql += "WHERE ESTADO <> 2 ";

            }
            if (appSettings.isPermAccessExpenses()) {
                if (!sql.isEmpty()) sql += "UNION ALL ";
                sql += "SELECT 'GASTOS', CAST(EJERCICIO AS TEXT) AS PK1, CAST(CANAL AS TEXT) AS PK2, CAST(AUTONUM AS TEXT) AS PK3, NULL AS PK4, FECHA, AUTONUM ";
                sql += "FROM GASTOS ";
                sql += "WHERE ESTADO <> 1 ";

            }
            // Work orders have a single numeric key, so only PK1 is filled. FECHA_SERVICIO is
            // aliased to FECHA so that the shared ORDER BY sorts on it together with the other
            // tables' dates.
            if (appSettings.isPermAccessOrders()) {
                if (!sql.isEmpty()) sql += "UNION ALL ";
                sql += "SELECT 'ORDENES_TRABAJO', CAST(O.AUTONUM AS TEXT) AS PK1, NULL AS PK2, NULL AS PK3, NULL AS PK4, O.FECHA_SERVICIO AS FECHA, O.AUTONUM AS AUTONUM ";
                sql += "FROM ORDENES_TRABAJO O ";
                // The worker ids from settings are joined into the SQL text as is; the subquery
                // matches orders linked to them in ORDENES_EMPLEADOS.
                sql += " WHERE O.ESTADO <> 2 AND O.AUTONUM IN (SELECT AUTONUM FROM ORDENES_EMPLEADOS WHERE EMPLEADO=" + appSettings.getWorker1() + " OR EMPLEADO=" + appSettings.getWorker2() + " AND AUTONUM = O.AUTONUM) ";

            }
            // No permitted type means there is no SELECT to run, so the empty list is returned
            // before ORDER BY would be added to an empty string.
            if (sql.isEmpty()) {
                return items;
            }

            // AUTONUM breaks ties between rows of the same date, in the same direction as FECHA,
            // so that paging keeps a stable order.
            if (orden.equals("fecha_asc")) {
                sql += "ORDER BY FECHA ASC, AUTONUM ASC";
            } else {
                sql += "ORDER BY FECHA DESC, AUTONUM DESC";
            }

            // Example: limit 20 and offset 40 append " LIMIT 20 OFFSET 40". Offset 40 with limit 0
            // adds nothing and returns every row.
            if (limit != 0) {
                sql += " LIMIT " + limit;

                if (offset != 0) {
                    sql += " OFFSET " + offset;
                }
            }

            Cursor cursor = sqlStatement.rawQuery(sql, null);

            // A null or empty cursor ends the call with the empty list. A non-null cursor is
            // closed first.
            if (cursor == null || cursor.getCount() == 0) {
                if (cursor != null) cursor.close();
                return items;
            }

            HistoryItem lineaData;
            String tableName;
            String pk1;
            String pk2;
            String pk3;
            String pk4;
            long fecha;

            // Safe to move without checking the result, because the count was checked above to be
            // greater than zero.
            cursor.moveToFirst();

            do {
                tableName = cursor.getString(0);
                // Key columns may be NULL (PK4 is NULL for incidences and expenses), so they are
                // kept as null and not turned into strings.
                pk1 = cursor.isNull(1) ? null : cursor.getString(1);
                pk2 = cursor.isNull(2) ? null : cursor.getString(2);
                pk3 = cursor.isNull(3) ? null : cursor.getString(3);
                pk4 = cursor.isNull(4) ? null : cursor.getString(4);
                // Column 5 is FECHA read as a long. NULL becomes 0.
                fecha = cursor.isNull(5) ? 0 : cursor.getLong(5);

                // A header row (first argument 0, only the table name set) is added at the start
                // and whenever the table name differs from getHeader() of the last entry. Under
                // date order the types interleave, so the same header can appear more than once,
                // for example DOCUMENTOS, INCIDENCIAS, DOCUMENTOS.
                if (items.size() > 0) {
                    if (!items.get(items.size() - 1).getHeader().equals(tableName)) {
                        lineaData = new HistoryItem(0, tableName, null, null, null, null, 0);
                        items.add(lineaData);
                    }
                } else {
                    lineaData = new HistoryItem(0, tableName, null, null, null, null, 0);
                    items.add(lineaData);
                }

                // Every result row triggers further lookups in buildItem, so one page costs one
                // query plus several per row.
                lineaData = buildItem(sqlStatement, tableName, pk1, pk2, pk3, pk4, fecha, context);
                items.add(lineaData);

            } while (cursor.moveToNext());

            // The cursor is closed only after the loop. An exception from buildItem (such as a
            // failed parse of a key) would leave it open.
            cursor.close();

        } else {
            // Per-type ordering: every permitted type gets its own query, and results are appended
            // type by type in the order the blocks below add them.
            Calendar dateNow = Calendar.getInstance();
            Calendar fechaCal = Calendar.getInstance();
            fechaCal.clear();
            fechaCal.set(dateNow.get(Calendar.YEAR), dateNow.get(Calendar.MONTH), dateNow.get(Calendar.DAY_OF_MONTH));

            if (appSettings.isPermAccessDocuments()) {
                // Each template holds two %s placeholders, for the FECHA and AUTONUM directions,
                // which the loop fills before running it. These SELECTs run alone, so their column
                // lists do not have to match.
                sqls.add("SELECT 'DOCUMENTOS', CAST(EJERCICIO AS TEXT) AS PK1, CAST(CANAL AS TEXT) AS PK2, TIPO AS PK3, CAST(NUMERO AS TEXT) AS PK4, FECHA, NUMERO AS AUTONUM " +
                        "FROM DOCUMENTOS " +
                        "WHERE ESTADO <> 2 OR (ORIGEN = 'E' AND ENTREGADO = 0) " +
                        "ORDER BY FECHA %s, AUTONUM %s");
            }

            if (appSettings.isPermAccessIncidents()) {
                sqls.add("SELECT 'INCIDENCIAS', CAST(CLIENTE AS TEXT) AS PK1, CAST(CANAL AS TEXT) PK2, CAST(AUTONUM AS TEXT) AS PK3, NULL AS PK4, FECHA " +
                        "FROM INCIDENCIAS " +
                        "WHERE ESTADO <> 1 " +
                        "ORDER BY FECHA %s, AUTONUM %s");
            }

            if (appSettings.isPermAccessCargas()) {
                sqls.add("SELECT 'CARGAS', CAST(EJERCICIO AS TEXT) AS PK1, CAST(CANAL AS TEXT) AS PK2, TIPO AS PK3, CAST(NUMERO AS TEXT) AS PK4, FECHA, NUMERO AS AUTONUM " +
                        "FROM CARGAS " +
                        "WHERE ESTADO <> 2 " +
                        "ORDER BY FECHA %s, AUTONUM %s");
            }

            if (appSettings.isPermAccessExpenses()) {
                sqls.add("SELECT 'GASTOS', CAST(EJERCICIO AS TEXT) AS PK1, CAST(CANAL AS TEXT) AS PK2, CAST(AUTONUM AS TEXT) AS PK3, NULL AS PK4, FECHA " +
                        "FROM GASTOS " +
                        "WHERE ESTADO <> 1 " +
                        "ORDER BY FECHA %s, AUTONUM %s");
            }

            // Unlike the date-ordered query, orders are matched here on the EMPLEADO column of
            // ORDENES_TRABAJO itself, against either worker id.
            if (appSettings.isPermAccessOrders()) {
                String sql = ("SELECT 'ORDENES_TRABAJO', CAST(AUTONUM AS TEXT) AS PK1, NULL AS PK2, NULL AS PK3, NULL AS PK4, FECHA_SERVICIO AS FECHA " +
                        "FROM ORDENES_TRABAJO " +
                        "WHERE ESTADO <> 2 AND (EMPLEADO=" + appSettings.getWorker1() + " OR EMPLEADO=" + appSettings.getWorker2() + ")  " +
                        "ORDER BY FECHA %s, AUTONUM %s");

                sqls.add(sql);
            }


            HistoryItem lineaData;
            String tableName;
            String pk1;
            String pk2;
            String pk3;
            String pk4;
            long fecha;
            String sql;
            Cursor cursor;

            // An empty sqls list skips the loop and returns the empty list.
            for (int i = 0; i < sqls.size(); i++) {

                sql = sqls.get(i);

                // "tipo_asc" gives ASC for both placeholders. Every other value, including unknown
                // ones, gives DESC.
                if (orden.equals("tipo_asc"))//order by tipo but now by date
                    sql = String.format(sql, "ASC", "ASC");
                else
                    sql = String.format(sql, "DESC", "DESC");

                // Paging is applied to each type's query on its own. With limit 20 and three
                // permitted types, up to 60 detail rows plus headers can come back, and offset
                // skips rows inside each table rather than across the whole list.
                if (limit != 0) {
                    sql += " LIMIT " + limit;

                    if (offset != 0) {
                        sql += " OFFSET " + offset;
                    }
                }

                cursor = sqlStatement.rawQuery(sql, null);

                // A type with no rows is skipped and the next query runs. Its cursor is closed
                // first if it exists.
                if (cursor == null || cursor.getCount() == 0) {
                    if (cursor != null) cursor.close();
                    continue;
                }

                cursor.moveToFirst();

                do {
                    tableName = cursor.getString(0);
                    pk1 = cursor.isNull(1) ? null : cursor.getString(1);
                    pk2 = cursor.isNull(2) ? null : cursor.getString(2);
                    pk3 = cursor.isNull(3) ? null : cursor.getString(3);
                    pk4 = cursor.isNull(4) ? null : cursor.getString(4);
                    fecha = cursor.isNull(5) ? 0 : cursor.getLong(5);

                    // Rows of one query share a table name, so here a header is added only once
                    // per type that returned rows.
                    if (items.size() > 0) {
                        if (!items.get(items.size() - 1).getHeader().equals(tableName)) {
                            lineaData = new HistoryItem(0, tableName, null, null, null, null, 0);
                            items.add(lineaData);
                        }
                    } else {
                        lineaData = new HistoryItem(0, tableName, null, null, null, null, 0);
                        items.add(lineaData);
                    }

                    lineaData = buildItem(sqlStatement, tableName, pk1, pk2, pk3, pk4, fecha, context);
                    items.add(lineaData);

                } while (cursor.moveToNext());

                cursor.close();
            }
        }

        // Both branches return the same list, headers included, for the caller to use as it
        // stands.
        return items;
    }

    /**
     * Builds one detail row from the table name and the raw key strings. The first constructor
     * argument is 1, against 0 for headers. Fields stay at what the constructor set when the
     * record is not found, except that some cases set an icon and color before the null check.
     * Keys are parsed with Integer.parseInt, so a non-numeric value throws NumberFormatException
     * out of this method.
     */
    private static HistoryItem buildItem(SQLiteDatabase sqlStatement, String table, String pk1, String pk2, String pk3, String pk4, long fecha, Context context) {
        HistoryItem item = new HistoryItem(1, table, pk1, pk2, pk3, pk4, fecha );

        AppSettings appSettings = AppSettings.getInstance(context);

        // The case labels match the literal first column of the SELECTs in loadRecent. A table
        // name with no case returns the item with only its constructor values.
        switch (table) {
            case "DOCUMENTOS": {
                // Key order follows the DOCUMENTOS SELECT: PK1 year, PK2 channel, PK3 type (its
                // first character), PK4 number.
                int ejercicio = Integer.parseInt(pk1);
                int canal = Integer.parseInt(pk2);
                char tipo= pk3.charAt(0);
                int numero = Integer.parseInt(pk4);

                Document documento = DocumentDao.findDocument(sqlStatement, ejercicio, numero, canal, tipo);

                if (documento != null) {


                    item.setLine1( documento.getTypeLabel(context) );
                    // A non-empty custom number is shown in place of the formatted code.
                    item.setLine3( documento.getCustomNumber() != null && !documento.getCustomNumber().isEmpty() ? documento.getCustomNumber() : documento.getFormattedCode() );

                    if(documento.getType() == 'A')
                        if (documento.isExported())
                            item.setLine2( context.getString(R.string.info_documento_albaran_entregado ) );
                        else
                            item.setLine2( context.getString(R.string.info_documento_albaran_sin_entregar) );
                    else {
                        // A credit note ("AB") shows the code of the document it rectifies. That
                        // document is looked up with the same year, series and type as the credit
                        // note. If it is not found, or the stored rectified number is null or not
                        // numeric, that number is shown as is.
                        if (documento.getRectifyType() != null && documento.getRectifyType().equals("AB")) {
                            Document rectified = null;
                            try {
                                int rectifiedNumber = Integer.parseInt(documento.getRectifiedNumber());
                                rectified = DocumentDao.findDocument(sqlStatement, documento.getYear(), rectifiedNumber, documento.getSeries(), documento.getType());
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }

                            if (rectified != null) {
                                String codeRectified = rectified.getFormattedCode();
                                item.setLine2( String.format( context.getString( R.string.format_documento_abono ), codeRectified ) );
                            } else {
                                item.setLine2( String.format( context.getString( R.string.format_documento_abono ), documento.getRectifiedNumber() ) );
                            }
                        }
                    }

                    Client cliente = CustomerQueries.findById( sqlStatement, documento.getHeaderId());

                    if( cliente != null ) {
                        item.setLine4( (cliente.getName() != null && !cliente.getName().isEmpty() ? cliente.getName() : context.getString( R.string.info_sin_nombre )) + "\n" + (cliente.getAddress() != null && !cliente.getAddress().isEmpty() ? cliente.getAddress() : String.format(context.getString( R.string.info_sin_format ), appSettings.getCompanyBrandDesc() ) ) );
                    }

                    // A time is shown only when hour or minute is non-zero. For example, 09:30
                    // prints with time, while exactly 00:00 prints as a date only, since seconds
                    // are not checked.
                    boolean fechaConHora = documento.getDate().get( Calendar.HOUR_OF_DAY ) > 0 || documento.getDate().get( Calendar.MINUTE ) > 0;

                    String fechaFormateada = DateUtils.formatShortDate( context, documento.getDate(), fechaConHora );

                    if( fechaFormateada != null ) {
                        item.setLine5( fechaFormateada );
                    }

                    if( appSettings.hasRepresentatives() || !appSettings.hasWorkers() ) {

                        ArticuloPrecioInfo moneda = MonedaQueries.findMoneda( sqlStatement, documento.getPaymentCode() );

                        // Uses the currency's decimal count, or 2 when no currency is found for
                        // the payment code. For example, 12.5 with 2 decimals is formatted as
                        // 12.50 before going into the amount template.
                        int decimales = moneda != null ? moneda.getDecimals() : 2;

                        item.setLine9( String.format(context.getString( R.string.format_importe_euros ), NumberFormatter.formatDoubleDecimal(documento.getTotalAmount(), decimales, false) ) );
                    }else{
                        item.setLine9( "" );
                    }

                    // Type picks the icon passed to setPageCount. A type not listed keeps whatever
                    // the constructor set.
                    switch (documento.getType()){
                        case 'S':
                            item.setPageCount(R.drawable.img_doc_presupuesto);
                            break;

                        case 'P':
                            item.setPageCount(R.drawable.img_doc_pedido);
                            break;

                        case 'A':
                            item.setPageCount(R.drawable.img_doc_albaran);
                            break;

                        case 'F':
                            item.setPageCount(R.drawable.img_doc_factura);
                            break;

                        case 'X':
                            item.setPageCount(R.drawable.img_doc_nota);
                            break;
                    }

                    // Status picks the selector drawable and color. Unlisted values leave both
                    // unset.
                    switch (documento.getStatus()) {
                        case 0:
                            item.setHeightDots(R.drawable.selector_list_elemento_no_enviado);
                            item.setItemCount(R.color.colorAccent);
                            break;

                        case 2:
                            item.setHeightDots(R.drawable.selector_list_elemento_enviado);
                            item.setItemCount(R.color.documento_enviado);
                            break;

                        case 1:
                            item.setHeightDots(R.drawable.selector_list_elemento_finalizado);
                            item.setItemCount(R.color.documento_finalizado);
                            break;

                        case 3:
                            item.setHeightDots(R.drawable.selector_list_elemento_enviado_modificado);
                            item.setItemCount(R.color.documento_enviado_modificado_toolbar);
                            break;

                        case 4:
                            item.setHeightDots(R.drawable.selector_list_elemento_enviado_finalizado);
                            item.setItemCount(R.color.documento_enviado_finalizado_toolbar);
                            break;

                    }

                    // Runs after the status switch, so a credit note always ends with the default
                    // text color, whatever its status.
                    if( documento.getRectifyType() != null && documento.getRectifyType().equals( "AB" ) ) {
                        item.setItemCount( R.color.default_text_color);
                    }

                    // Type 'A' documents also get a delivered or not-delivered icon through
                    // setWidthDots.
                    if(documento.getType() == 'A'){
                        if(documento.isExported())
                            item.setWidthDots( R.drawable.ic_info_albaran_entregado );
                        else
                            item.setWidthDots( R.drawable.ic_info_albaran_sinentregar );
                    }

                    // Records with origin 'E' get an extra marker drawable through setCopies.
                    if( documento.getOrigin() == 'E' ) {
                        item.setCopies(R.drawable.img_documento_erp );
                    }
                }
                break;
            }

            case "INCIDENCIAS": {
                // Key parts are read back through the item's getters and parsed as integers, in
                // the order year, channel, number, as passed to findIncidencia.
                int ejercicio = Integer.parseInt(item.getBarcode());
                int canal = Integer.parseInt(item.getDescription());
                int numero = Integer.parseInt(item.getUnit());

                Incidence incidencia = IncidenciaDao.findIncidencia(sqlStatement, ejercicio, canal, numero);

                if( incidencia != null ) {
                    // Each field below is set only when the incidence is found; a missing
                    // incidence leaves the row with its keys alone.
                    item.setLine1( incidencia.getTypeLabel( context ) );
                    item.setLine3( incidencia.getCode() );

                    Client cliente = CustomerQueries.findById( sqlStatement, incidencia.getClientId() );

                    if( cliente != null ) {
                        item.setLine4( (cliente.getName() != null && !cliente.getName().isEmpty() ? cliente.getName() : context.getString(R.string.info_sin_nombre)) + "\n"
                                + (cliente.getAddress() != null && !cliente.getAddress().isEmpty() ? cliente.getAddress() : String.format(context.getString( R.string.info_sin_format ), appSettings.getCompanyBrandDesc() ) ) );
                    }

                    item.setLine5( incidencia.getNote() );

                    boolean fechaConHora = incidencia.getDate().get( Calendar.HOUR_OF_DAY ) > 0 || incidencia.getDate().get( Calendar.MINUTE ) > 0;

                    String fechaFormateada = DateUtils.formatShortDate( context, incidencia.getDate(), fechaConHora );

                    if( fechaFormateada != null ) {
                        item.setLine6( fechaFormateada );
                    }

                    // Type picks the icon. Unlisted types keep the constructor value.
                    switch (incidencia.getType() ){
                        case 'I'://Reclamación
                            item.setPageCount(R.drawable.img_inc_reclamacion);
                            break;

                        case 'A':
                            item.setPageCount(R.drawable.img_inc_administracion);
                            break;

                        case 'N':
                            item.setPageCount(R.drawable.img_inc_novisita);
                            break;

                        case 'V':
                            item.setPageCount(R.drawable.img_inc_nocompra);
                            break;

                        case 'C':
                            item.setPageCount(R.drawable.img_inc_informeventa);
                            break;

                        case 'O':
                            item.setPageCount(R.drawable.img_inc_otra);
                            break;
                    }
                    // State 0 pending, 1 sent, 2 finalized, following the inline labels. Each
                    // state sets both the selector and the color.
                    switch (incidencia.getState()){
                        case 0://Pendiente
                            item.setHeightDots(R.drawable.selector_list_elemento_no_enviado);
                            item.setItemCount(R.color.blue_1);
                            break;

                        case 1://Enviada
                            item.setHeightDots(R.drawable.selector_list_elemento_enviado);
                            item.setItemCount(R.color.documento_enviado);
                            break;

                        case 2://Finalizada
                            item.setHeightDots(R.drawable.selector_list_elemento_finalizado);
                            item.setItemCount(R.color.documento_finalizado);
                            break;
                    }
                }
                break;
            }
            case "CARGAS": {
                // Four key parts, including a type character taken from the first character of the
                // third value; an empty third value would throw StringIndexOutOfBoundsException.
                int ejercicio = Integer.parseInt(item.getBarcode());
                int canal = Integer.parseInt(item.getDescription());
                char tipo = item.getUnit().charAt(0);
                int numero = Integer.parseInt(item.getFooter());

                // The load found here is used without a null check in the lines that follow.
                CargoRecord carga = CargaDao.getCarga( sqlStatement, ejercicio, canal, tipo, numero);

                // Load type 'C', 'D' or 'T' picks the icon. Other values keep the constructor
                // value.
                switch (carga.getType()) {
                    case 'C':
                        item.setPageCount(R.drawable.img_carga_carga);
                        break;

                    case 'D':
                        item.setPageCount(R.drawable.img_carga_descarga);
                        break;

                    case 'T':
                        item.setPageCount(R.drawable.img_carga_traspaso);
                        break;
                }

                item.setLine1( carga.getLoadTypeLabel( context ) );
                item.setLine3( carga.getCode() );

                Warehouse almacenOri = WarehouseDao.findByCode( sqlStatement, carga.getOrigin() );
                Warehouse almacenDes = WarehouseDao.findByCode( sqlStatement, carga.getDestination() );

                // Shown as "origin > destination". A warehouse code that is not found is shown as
                // the no-warehouse text on its own side only.
                item.setLine4( (almacenOri != null ? almacenOri.getName() : context.getString( R.string.info_sin_almacen )) + " > "
                        + (almacenDes != null ? almacenDes.getName() : context.getString( R.string.info_sin_almacen )) );

                // Two more queries per load row: the total quantity across detail lines, and the
                // number of lines.
                int cantidadProductos = CargaDao.sumCantidadDetalles( sqlStatement, ejercicio, canal, tipo, numero);
                int lineas = CargaDao.countLineas( sqlStatement, ejercicio, canal, tipo, numero);

                // For example, 12 units over 3 lines gives "12 <units label> | 3 <lines label>".
                item.setLine5( cantidadProductos + " " + context.getString( R.string.label_unidades ) + " | " + lineas + " " + context.getString( R.string.label_lineas ) );

                // The load's start date is used, with the same time rule as documents.
                boolean fechaConHora = carga.getStartDate().get( Calendar.HOUR_OF_DAY ) > 0 || carga.getStartDate().get( Calendar.MINUTE ) > 0;

                String fechaFormateada = DateUtils.formatShortDate( context, carga.getStartDate(), fechaConHora );

                if( fechaFormateada != null ) {
                    item.setLine6( fechaFormateada );
                }

                // The value from getLane picks the selector and color. Unlisted values leave both
                // unset.
                switch (carga.getLane()) {
                    case 0:
                        item.setHeightDots(R.drawable.selector_list_elemento_no_enviado);
                        item.setItemCount(R.color.blue_2);
                        break;
                    case 2:
                        item.setHeightDots(R.drawable.selector_list_elemento_enviado);
                        item.setItemCount(R.color.documento_enviado);
                        break;
                    case 1:
                        item.setHeightDots(R.drawable.selector_list_elemento_finalizado);
                        item.setItemCount(R.color.documento_finalizado);
                        break;
                }
                break;
            }
            case "GASTOS": {
                // Expense key parts are year, channel and number, read back from the item and
                // parsed as integers.
                int ejercicio = Integer.parseInt(item.getBarcode());
                int canal = Integer.parseInt(item.getDescription());
                int numero = Integer.parseInt(item.getUnit());

                Expense gasto = ExpenseDao.getExpense( sqlStatement, ejercicio, canal, numero);

                // Icon and color are set before the null check, so a missing expense still shows
                // them.
                item.setPageCount(R.drawable.ic_tab_gastos );
                item.setItemCount( R.color.blue_3);

                if( gasto != null  ) {
                    ExpenseType tipoGasto = ExpenseTypeTable.findByCode( sqlStatement, gasto.getKey() );

                    if( tipoGasto != null )
                        item.setLine1( tipoGasto.getDescription() );

                    item.setLine3( gasto.buildKey());

                    item.setLine4( gasto.getNote() );

                    // The amount always uses 2 decimals here, and its third argument is true,
                    // unlike documents, which pass false.
                    item.setLine9( String.format( context.getString(R.string.format_importe_euros), NumberFormatter.formatDoubleDecimal( gasto.getAmount(), 2,  true ) ) );

                    boolean fechaConHora = gasto.getDate().get( Calendar.HOUR_OF_DAY ) > 0 || gasto.getDate().get( Calendar.MINUTE ) > 0;

                    String fechaFormateada = DateUtils.formatShortDate( context, gasto.getDate(), fechaConHora );

                    if( fechaFormateada != null ) {
                        item.setLine5( fechaFormateada );
                    }

                    // Only the selector follows the state. The color stays the fixed one set
                    // above.
                    switch (gasto.getState()){
                        case 0://Pendiente
                            item.setHeightDots(R.drawable.selector_list_elemento_no_enviado);
                            break;

                        case 1://Enviada
                            item.setHeightDots(R.drawable.selector_list_elemento_enviado);
                            break;

                        case 2://Finalizada
                            item.setHeightDots(R.drawable.selector_list_elemento_finalizado);
                            break;
                    }

                }
                break;
            }
            case "ORDENES_TRABAJO": {
                // Work orders are identified by a single integer taken from the item, from PK1 in
                // both queries.
                int autonum = Integer.parseInt(item.getBarcode());

                Order ordenTrabajo = WorkOrderDao.loadWorkOrder(sqlStatement, autonum);

                // Icon and color are set before the lookup, so they remain even when the order is
                // not found.
                item.setPageCount( R.drawable.ic_tab_ordenes );
                item.setItemCount( R.color.blue_5);

                if (ordenTrabajo != null ) {
                    item.setLine1( ordenTrabajo.getClientName() != null && !ordenTrabajo.getClientName().isEmpty() ? ordenTrabajo.getClientName() : context.getString( R.string.info_sin_nombre ) );
                    item.setLine2( ordenTrabajo.getClientTradeName() != null && !ordenTrabajo.getClientTradeName().isEmpty() ? ordenTrabajo.getClientTradeName() : String.format(context.getString( R.string.info_sin_format ), appSettings.getCompanyBrandDesc() ) );
                    // Shows the item id when it is positive, otherwise the order id, each through
                    // its own format string.
                    item.setLine3( ordenTrabajo.getItemId() > 0 ? context.getString(R.string.format_item_id, String.valueOf(ordenTrabajo.getItemId())) : context.getString(R.string.format_order_id, ordenTrabajo.getId()) );

                    // A SKU made only of whitespace counts as missing and shows the not-specified
                    // text.
                    if (ordenTrabajo.getSku() != null && !ordenTrabajo.getSku().trim().isEmpty()) {
                        item.setLine4(ordenTrabajo.getSku());
                    } else {
                        item.setLine4(context.getString(R.string.info_sin_especificar));
                    }

                    CostCenter costCenterLine = CostCenterDao.find(sqlStatement, ordenTrabajo.getCostCenterId());

                    String siglasCC = "";

                    if (costCenterLine != null && costCenterLine.getCode() != null && !costCenterLine.getCode().isEmpty() )
                        siglasCC = costCenterLine.getCode();

                    MaintenanceContract contratoMantenimiento = ContractQueries.getByNumber(sqlStatement, ordenTrabajo.getContractId());

                    if( contratoMantenimiento != null && contratoMantenimiento.getId() != 0 )
                    {
                        // The separator is added only when a cost center was found and its code is
                        // not blank.
                        if( costCenterLine != null && !siglasCC.trim().isEmpty() )
                            siglasCC += " - ";

                        siglasCC += String.format( context.getString(R.string.orden_trabajo_format_contrato_mant), contratoMantenimiento.getId() );
                    }

                    if( !siglasCC.trim().isEmpty() )
                        item.setLine5( siglasCC );
                    else
                        item.setLine5( String.format( context.getString(R.string.info_sin_format_2 ), appSettings.getCostCenterDesc(), context.getString( R.string.label_contrato ) ) );

                    Priority prioridad = PriorityDao.find(sqlStatement, ordenTrabajo.getPriorityId());

                    item.setLine9( prioridad != null ? prioridad.getName() : "" );

                    Calendar date = ordenTrabajo.getEndDate();
                    if (date == null) {
                        item.setLine6( context.getString(R.string.info_sin_especificar ) );
                    } else {
                        boolean fechaConHora = date.get( Calendar.HOUR_OF_DAY ) > 0 || date.get( Calendar.MINUTE ) > 0;

                        String fechaFormateada = DateUtils.formatShortDate( context, date, fechaConHora );

                        item.setLine6( fechaFormateada );
                    }
                    OrderState estado = StateDao.findByCode(sqlStatement, ordenTrabajo.getSymbol());

                    String estadoDescripcion = "";

                    if (estado != null)
                        estadoDescripcion = estado.getId_name().toUpperCase();

                    if (!estadoDescripcion.isEmpty()) {
                        item.setLine10(estadoDescripcion);
                    } else {
                        if (ServiceTable.countByOrderId(sqlStatement, ordenTrabajo.getId()) > 0) {
                            if (!ServiceTable.isAllFinalized(sqlStatement, ordenTrabajo.getId())) {
                                item.setLine10( context.getString( R.string.valor_estado_encurso ) );
                            } else {
                                item.setLine10( context.getString( R.string.valor_estado_terminado ) );
                            }
                        } else {
                            item.setLine10( context.getString( R.string.valor_estado_abierto ) );
                        }
                    }

                    switch (ordenTrabajo.getState()){
                        case 0:
                            if( ServiceTable.countByOrderId( sqlStatement, ordenTrabajo.getId() ) > 0 ) {
                                if( !ServiceTable.isAllFinalized( sqlStatement, ordenTrabajo.getId() ) ) {
                                    item.setHeightDots(R.drawable.selector_list_elemento_enviado_modificado);
                                } else {
                                    item.setHeightDots(R.drawable.selector_list_elemento_servicios_finalizados);
                                }
                            } else {
                                item.setHeightDots(R.drawable.selector_list_elemento_no_enviado);
                            }
                            break;

                        case 2:
                            item.setHeightDots(R.drawable.selector_list_elemento_enviado);
                            break;

                        case 1:
                            item.setHeightDots(R.drawable.selector_list_elemento_finalizado);
                            break;

                    }
                }
                break;
            }
            case "COBROS_PENDIENTES": {
                // Two key parts, year and channel, are read back from the item and parsed.
                int ejercicio = Integer.parseInt(item.getBarcode());
                int canal = Integer.parseInt(item.getDescription());

                PendingCollection cobro = PendingChargeDao.find(sqlStatement, ejercicio, canal );

                // Icon and color are set before the null check, so they stay even when no record
                // is found.
                item.setPageCount( R.drawable.ic_tab_cobros );

                item.setItemCount( R.color.blue_4);

                if( cobro != null  ) {

                    Client cliente = CustomerQueries.findById( sqlStatement, cobro.getType() );

                    if( cliente != null ) {
                        item.setLine1( cliente.getName() != null && !cliente.getName().isEmpty() ? cliente.getName() : context.getString(R.string.info_sin_nombre) );
                        item.setLine3( String.format( context.getString(R.string.format_cliente_codigo ), cliente.getCode() ) );
                        item.setLine4( (cliente.getAddress() != null && !cliente.getAddress().isEmpty() ? cliente.getAddress() : String.format(context.getString( R.string.info_sin_format ), appSettings.getCompanyBrandDesc() ) ) );
                        item.setLine8( cliente.getEmail() != null && !cliente.getEmail().isEmpty() ? cliente.getEmail() : "" );
                    }

                    // The amount comes from getDensity and is formatted with 2 decimals.
                    item.setLine9( String.format( context.getString(R.string.format_importe_euros), NumberFormatter.formatDoubleDecimal(cobro.getDensity(), 2, true ) ) );

                    if( cobro.getPageCount() != 0 ) {
                        item.setLine5( String.format( context.getString( R.string.format_cobro_factura ), cobro.getPageCount() ) );
                    } else {
                        item.setLine5( context.getString( R.string.info_no_valor ) );
                    }

                    // The end date is used for the date, with the same hour/minute rule as the
                    // other cases.
                    boolean fechaConHora = cobro.getEndDate().get( Calendar.HOUR_OF_DAY ) > 0 || cobro.getEndDate().get( Calendar.MINUTE ) > 0;

                    String fechaFormateada = DateUtils.formatShortDate( context, cobro.getEndDate(), fechaConHora );

                    if( fechaFormateada != null ) {
                        item.setLine3( fechaFormateada );
                    }

                    // Mode 'C' selects the sent-modified selector. Any other mode selects the
                    // not-sent one.
                    if( cobro.getMode() == 'C') {
                        item.setHeightDots(R.drawable.selector_list_elemento_enviado_modificado);
                    } else {
                        item.setHeightDots(R.drawable.selector_list_elemento_no_enviado);
                    }

                }
                break;
            }
        }

        // The item is returned even when no record was found, with only the fields set before the
        // lookups.
        return item;
    }
}
