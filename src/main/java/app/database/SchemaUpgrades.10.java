package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import app.prefs.AppSettings;

/**
 * Schema steps for on-device database upgrades. Each method changes the tables of an existing
 * database in place and must keep the rows already stored there.
 */
public class SchemaUpgrades {
    /**
     * The first five ALTERs are not guarded, so if any column already exists the exception leaves
     * this method and the upgrade stops. Only the TARIFAS column is allowed to fail quietly.
     */
    static void addCallAndBankColumns(SQLiteDatabase db) {
        // SQLite rejects adding a NOT NULL column without a non-null default; DEFAULT 0 fills the
        // existing rows.
        db.execSQL("ALTER TABLE ARTICULOS ADD TIENE_LLAMADA SMALLINT DEFAULT 0 NOT NULL");
        db.execSQL("ALTER TABLE ARTICULOS ADD TEXTO_LLAMADA VARCHAR(50)");

        db.execSQL("ALTER TABLE CLIENTES ADD BANCO_NOMBRE VARCHAR(50)");
        db.execSQL("ALTER TABLE CLIENTES ADD BANCO_IBAN VARCHAR(34)");
        db.execSQL("ALTER TABLE CLIENTES ADD BANCO_SWIFT VARCHAR(11)");

        // If TRASPASO already exists, the failure is printed and ignored, so this step can run
        // again.
        try { db.execSQL("ALTER TABLE TARIFAS ADD TRASPASO SMALLINT DEFAULT 1"); } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Neither ALTER is guarded, so running this twice throws a duplicate column error and the
     * upgrade stops.
     */
    public static void addStockControlColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE ARTICULOS ADD COLUMN STOCK_CONTROL SMALLINT DEFAULT 1");
        db.execSQL("ALTER TABLE CATALOGO ADD COLUMN STOCK_CONTROL SMALLINT DEFAULT 1");
    }

    /**
     * Each ALTER has its own try so that an existing NO_VISITAR_HASTA does not stop
     * DIAS_INTERVALO_OTROS from being added.
     */
    static void addRouteVisitColumns(SQLiteDatabase db) {
        try {db.execSQL("ALTER TABLE RUTAS_VISITA_CLIENTES ADD NO_VISITAR_HASTA INTEGER DEFAULT NULL");} catch (Exception e) {e.printStackTrace();}
        try {db.execSQL("ALTER TABLE RUTAS_VISITA_CLIENTES ADD DIAS_INTERVALO_OTROS INTEGER DEFAULT NULL");} catch (Exception e) {e.printStackTrace();}
    }

    // Applies the schema change that belongs to the given database version.
    static void upgradeToVersion(SQLiteDatabase db, Context context, int version) {
        // Each call applies exactly one step. Going from version 24 to 27 takes three calls, for
        // 25, 26 and 27 in that order, because later steps rely on columns and tables added by
        // earlier ones.
        switch (version) {
            case 21:
                upgradeCentrosAndPeriodos(db);
                break;
            case 22:
                addDesfasadoToFormasPago(db);
                break;
            case 23:
                addAppVersionToRegistros(db);
                break;
            case 24:
                addCallAndBankColumns(db);
                break;
            case 25:
                addRouteVisitColumns(db);
                break;
            case 26:
                addDocumentPrintedColumn(db);
                break;
            case 27:
                addIncidenceColumns(db);
                break;
            case 28:
                rebuildRepresentativeGpsTable(context, db);
                break;
            case 29:
                createCargasAndExpenseTables(db);
                break;
            case 30:
                createCargasTables(db);
                break;
            case 31:
                createArticulosCatalogo(db);
                break;
            case 32:
                addArticulosCatalogoColumns(db);
                break;
            case 33:
                recreateArticulosCatalogo(db, context);
                break;
            case 34:
                createDocumentosCobros(db);
                break;
            case 35:
                createRepresentanteTables(db);
                break;
            case 36:
                createTables(db);
                break;
            case 37:
                addServerAutonumToServicios(db);
                break;
            case 38:
                addPrecioMinimoToPreciosVenta(db);
                break;
            case 39:
                addTarifaToCodArtCli(db);
                break;
            case 40:
                rebuildDocumentosCobros(db);
                break;
            case 41:
                addPendienteOriginalToCobrosPendientes(db);
                break;
            case 42:
                upgradeToVersion42(db);
                break;
            case 43:
                upgradeToVersion43(db);
                break;
            case 44:
                upgradeToVersion44(db);
                break;
            case 45:
                upgradeToVersion45(db);
                break;
            case 46:
                upgradeToVersion46(db);
                break;
            case 47:
                upgradeToVersion47(db);
                break;
            case 48:
                upgradeToVersion48(db);
                break;
            case 49:
                upgradeToVersion49(db);
                break;
            case 50:
                upgradeToVersion50(db);
                break;
            case 51:
                upgradeToVersion51(db, context);
                break;
            case 52:
                upgradeToVersion52(db);
                break;
            case 53:
                upgradeToVersion53(db);
                break;
            case 54:
                upgradeToVersion54(db);
                break;
            case 55:
                upgradeToVersion55(db);
                break;
            case 56:
                upgradeToVersion56(db);
                break;
            case 57:
                upgradeToVersion57(db);
                break;
            case 58:
                upgradeToVersion58(db);
                break;
            case 59:
                upgradeToVersion59(db, context);
                break;
            case 60:
                upgradeToVersion60(db);
                break;
            case 61:
                upgradeToVersion61(db);
                break;
            case 62:
                upgradeToVersion62(db, context);
                break;
            case 63:
                upgradeToVersion63(db);
                break;
            case 64:
                upgradeToVersion64(db);
                break;
            case 65:
                upgradeToVersion65(db);
                break;
            case 66:
                upgradeToVersion66(db);
                break;
            case 67:
                upgradeToVersion67(db);
                break;
            case 68:
                upgradeToVersion68(db);
                break;
            case 69:
                upgradeToVersion69(db);
                break;
            case 70:
                upgradeToVersion70(db, context);
                break;
            case 71:
                upgradeToVersion71(db);
                break;
            case 72:
                upgradeToVersion72(db);
                break;
            case 73:
                upgradeToVersion73(db);
                break;
            case 74:
                upgradeToVersion74(db);
                break;
            case 75:
                upgradeToVersion75(db);
                break;
            case 76:
                addStockControlColumns(db);
                break;
            // Versions below 21 or above 76 change nothing.
            default:
                break;
        }
    }

    static void addDocumentPrintedColumn(SQLiteDatabase db) {
        try { db.execSQL("ALTER TABLE DOCUMENTOS ADD LOCAL_IMPRESO SMALLINT DEFAULT 0 NOT NULL");} catch (Exception e) {e.printStackTrace();}
    }

    static void addIncidenceColumns(SQLiteDatabase db) {
        // Both ALTERs share one try: if REPRESENTANTE already exists, FECHA_MODIFICACION is
        // skipped as well.
        try {
            db.execSQL("ALTER TABLE INCIDENCIAS ADD REPRESENTANTE SMALLINT");
            db.execSQL("ALTER TABLE INCIDENCIAS ADD FECHA_MODIFICACION INTEGER");
        } catch (Exception e) {e.printStackTrace();}
    }

    static void rebuildRepresentativeGpsTable(Context context, SQLiteDatabase db) {
        // Settings are read before any table is dropped; both values are bound as strings, and
        // SQLite's integer affinity on SMALLINT stores numeric text such as "3" as the integer 3.
        AppSettings settings = AppSettings.getInstance(context);

        String table_pk = "REPRESENTANTE              SMALLINT NOT NULL, ";
        String table_pk_fields = table_pk +
                "EJERCICIO                  SMALLINT NOT NULL, " +
                "AUTONUM                    INTEGER NOT NULL, " +
                "FECHA                      INTEGER, " +
                "LATITUD                    DOUBLE DEFAULT 0 NOT NULL, " +
                "LONGITUD                   DOUBLE DEFAULT 0 NOT NULL, " +
                "ORIGEN                     VARCHAR(30) DEFAULT NULL, " +
                "ORIGEN_REF                 VARCHAR(100) DEFAULT NULL, ";
        String table_primary_key = "PRIMARY KEY(REPRESENTANTE,EJERCICIO,AUTONUM)";

        // The old table is copied aside first because SQLite cannot change a primary key in place;
        // the copy, drop and recreate keep every row while the key changes from REPRESENTANTE to
        // CANAL.
        db.execSQL("CREATE TABLE IF NOT EXISTS REPRESENTANTES_GPS_bak(" + table_pk_fields + table_primary_key + " )");
        db.execSQL("INSERT INTO REPRESENTANTES_GPS_bak" +
                " SELECT REPRESENTANTE, EJERCICIO, AUTONUM, FECHA, LATITUD, LONGITUD, ORIGEN, ORIGEN_REF FROM REPRESENTANTES_GPS");
        db.execSQL("DROP TABLE REPRESENTANTES_GPS");

        // From here on table_pk and table_pk_fields describe the new layout; the backup layout
        // above is no longer used.
        table_pk = "CANAL                      SMALLINT NOT NULL, ";
        table_pk_fields = table_pk +
                "EJERCICIO                  SMALLINT NOT NULL, " +
                "AUTONUM                    INTEGER NOT NULL, " +
                "REPRESENTANTE              SMALLINT, " +
                "EMPLEADO                   SMALLINT, " +
                "FECHA                      INTEGER, " +
                "LATITUD                    DOUBLE DEFAULT 0 NOT NULL, " +
                "LONGITUD                   DOUBLE DEFAULT 0 NOT NULL, " +
                "ORIGEN                     VARCHAR(30) DEFAULT NULL, " +
                "ORIGEN_REF                 VARCHAR(100) DEFAULT NULL, ";
        table_primary_key = "PRIMARY KEY(CANAL,EJERCICIO,AUTONUM)";

        db.execSQL("CREATE TABLE IF NOT EXISTS REPRESENTANTES_GPS (" + table_pk_fields + table_primary_key + " )");
        // The copy is positional and has no column list, so the SELECT must list values in the new
        // table's column order: CANAL, EJERCICIO, AUTONUM, REPRESENTANTE, EMPLEADO, then the rest.
        db.execSQL("INSERT INTO REPRESENTANTES_GPS" +
                " SELECT ?, EJERCICIO, AUTONUM, REPRESENTANTE, ?, FECHA, LATITUD, LONGITUD, ORIGEN, ORIGEN_REF FROM REPRESENTANTES_GPS_bak",
                new Object[]{String.valueOf(settings.getDeviceChannel()), String.valueOf(settings.getWorker1())} );
        db.execSQL("DROP TABLE REPRESENTANTES_GPS_bak");
    }

    static void createCargasAndExpenseTables(SQLiteDatabase db) {
        // This is created without IF NOT EXISTS, so an INCIDENCIAS_bak left over from an earlier
        // run makes this step throw before INCIDENCIAS is touched.
        db.execSQL("CREATE TABLE INCIDENCIAS_bak(" +
                "CLIENTE\t\t\t\t\tINTEGER NOT NULL," +
                "CANAL\t\t\t\t\t\tSMALLINT NOT NULL," +
                "AUTONUM\t\t\t\t\tINTEGER NOT NULL," +
                "REPRESENTANTE              SMALLINT," +
                "FECHA\t\t\t\t\t\tINTEGER," +
                "TIPO\t\t\t\t\t\tVARCHAR(1)," +
                "DOMICILIO \t\t\t\t\tSMALLINT," +
                "DETALLE\t\t\t\t\tTEXT," +
                "DESCARGADO\t\t\t\t\tVARCHAR(1) DEFAULT 'N' NOT NULL," +
                "FECHA_MODIFICACION         INTEGER," +
                "PRIMARY KEY (CLIENTE,CANAL,AUTONUM))");
        db.execSQL("INSERT INTO INCIDENCIAS_bak SELECT CLIENTE, CANAL, AUTONUM, REPRESENTANTE, FECHA, TIPO, DOMICILIO, DETALLE, DESCARGADO, FECHA_MODIFICACION FROM INCIDENCIAS");

        db.execSQL("DROP TABLE INCIDENCIAS");

        // INCIDENCIAS was dropped just above, so IF NOT EXISTS never skips this CREATE here. The
        // new foreign keys apply only to rows written after the copy, and only while SQLite
        // foreign key enforcement is on.
        db.execSQL("CREATE TABLE IF NOT EXISTS INCIDENCIAS (" +
                "CLIENTE\t\t\t\t\tINTEGER NOT NULL," +
                "CANAL\t\t\t\t\t\tSMALLINT NOT NULL," +
                "AUTONUM\t\t\t\t\tINTEGER NOT NULL," +
                "REPRESENTANTE              SMALLINT," +
                "FECHA\t\t\t\t\t\tINTEGER," +
                "TIPO\t\t\t\t\t\tVARCHAR(1)," +
                "DOMICILIO \t\t\t\t\tSMALLINT," +
                "DETALLE\t\t\t\t\tTEXT," +
                "ESTADO \t\t\t\t\tSMALLINT DEFAULT 0 NOT NULL," +
                "FECHA_MODIFICACION         INTEGER," +
                "PRIMARY KEY (CLIENTE,CANAL,AUTONUM)," +
                "FOREIGN KEY (CLIENTE) REFERENCES CLIENTES (AUTONUM) ON DELETE CASCADE," +
                "FOREIGN KEY (TIPO) REFERENCES TIPOS_INCIDENCIA (CODIGO))");
        // This copy is positional too. The tenth selected column, DESCARGADO, lands in the new
        // ESTADO column, which takes its place in the column order.
        db.execSQL("INSERT INTO INCIDENCIAS SELECT CLIENTE, CANAL, AUTONUM, REPRESENTANTE, FECHA, TIPO, DOMICILIO, DETALLE, DESCARGADO, FECHA_MODIFICACION FROM INCIDENCIAS_bak");

        db.execSQL("DROP TABLE INCIDENCIAS_bak");

        db.execSQL("CREATE TABLE IF NOT EXISTS GASTOS_TIPOS(" +
                "CODIGO                     VARCHAR(10)," +
                "DESCRIPCION                VARCHAR(100)," +
                "PRIMARY KEY (CODIGO))");

        // Deleting a GASTOS_TIPOS code sets TIPO to null here, and renaming a code carries the new
        // code into GASTOS.
        db.execSQL("CREATE TABLE IF NOT EXISTS GASTOS(" +
                "EJERCICIO                  SMALLINT NOT NULL," +
                "CANAL                      SMALLINT NOT NULL," +
                "AUTONUM                    SMALLINT NOT NULL," +
                "FECHA                      INTEGER NOT NULL," +
                "REPRESENTANTE              SMALLINT," +
                "EMPLEADO                   SMALLINT," +
                "TIPO                       VARCHAR(10)," +
                "DESCRIPCION                VARCHAR(100)," +
                "IMPORTE                    DOUBLE," +
                "ESTADO                     SMALLINT," +
                "PRIMARY KEY (EJERCICIO, CANAL, AUTONUM),"  +
                "FOREIGN KEY (TIPO) REFERENCES GASTOS_TIPOS(CODIGO) ON DELETE SET NULL ON UPDATE CASCADE)");

        db.execSQL("CREATE TABLE IF NOT EXISTS CARGAS (" +
                "EJERCICIO                  SMALLINT NOT NULL, " +
                "CANAL                      SMALLINT NOT NULL, " +
                "TIPO                       VARCHAR(1) NOT NULL, " +
                "NUMERO                     INTEGER NOT NULL, " +
                "ORIGEN                     VARCHAR(1), " +
                "REPRESENTANTE              SMALLINT, " +
                "FECHA                      INTEGER, " +
                "FECHA_CREACION             INTEGER, " +
                "TARIFA                     SMALLINT, " +
                "ALMACEN_ORIGEN             SMALLINT, " +
                "ALMACEN_DESTINO            SMALLINT, " +
                "CANTIDAD                   DOUBLE DEFAULT 0 NOT NULL, " +
                "BULTOS                     SMALLINT DEFAULT 0 NOT NULL, " +
                "VOLUMEN                    FLOAT DEFAULT 0 NOT NULL, " +
                "PESO                       FLOAT DEFAULT 0 NOT NULL, " +
                "OBSERVACIONES              TEXT, " +
                "ESTADO                     SMALLINT, " +
                "ESTADO_FINALIZADO          SMALLINT DEFAULT 0 NOT NULL, " +
                "ESTADO_DESCARGADO          SMALLINT DEFAULT 0 NOT NULL, " +
                "SERVER_EJERCICIO\t\t\tSMALLINT," +
                "SERVER_NUMERO\t\t\t\tINTEGER," +
                "PRIMARY KEY (EJERCICIO,CANAL,TIPO,NUMERO), " +
                "FOREIGN KEY (ALMACEN_ORIGEN) REFERENCES ALMACENES(CODIGO) ON UPDATE CASCADE, " +
                "FOREIGN KEY (ALMACEN_DESTINO) REFERENCES ALMACENES(CODIGO) ON UPDATE CASCADE, " +
                "FOREIGN KEY (REPRESENTANTE) REFERENCES REPRESENTANTES(CODIGO) ON UPDATE CASCADE" +
                " )");

        // Lines point to their CARGAS header by the full four-column key. Deleting a header
        // removes its lines, and through the next table their details, whenever foreign key
        // enforcement is on.
        db.execSQL("CREATE TABLE IF NOT EXISTS CARGAS_LINEAS (" +
                "EJERCICIO                  SMALLINT NOT NULL, " +
                "CANAL                      SMALLINT NOT NULL, " +
                "TIPO                       VARCHAR(1) NOT NULL, " +
                "NUMERO                     INTEGER NOT NULL, " +
                "LINEA                      SMALLINT NOT NULL, " +
                "DESCRIPCION                VARCHAR(100), " +
                "ARTICULO_AUTONUM           INTEGER, " +
                "ARTICULO_TIPO              VARCHAR(1), " +
                "ARTICULO_CODIGO            VARCHAR(13), " +
                "LOTE_CODIGO                VARCHAR(15), " +
                "LOTE_FECHA_CADUCIDAD       INTEGER, " +
                "COLOR                      VARCHAR(13), " +
                "SURTIDO                    VARCHAR(10), " +
                "BULTOS                     SMALLINT DEFAULT 0 NOT NULL, " +
                "MULTIPLICADOR              FLOAT, " +
                "UNIDADES_CAJA              FLOAT DEFAULT 0, " +
                "CANTIDAD                   FLOAT DEFAULT 0 NOT NULL, " +
                "PRECIO                     FLOAT DEFAULT 0 NOT NULL, " +
                "PRECIO_ORIGEN              VARCHAR(1), " +
                "DTO                        FLOAT DEFAULT 0 NOT NULL, " +
                "DTO_IMPORTE                FLOAT DEFAULT 0, " +
                "TOTAL                      DOUBLE DEFAULT 0 NOT NULL, " +
                "OBSERVACION                TEXT, " +
                "OFERTA_ORIGEN              VARCHAR(1), " +
                "OFERTA_TIPO                VARCHAR(1), " +
                "OFERTA_CODIGO              VARCHAR(13), " +
                "OFERTA_ES_REGALO           SMALLINT, " +
                "PRIMARY KEY (EJERCICIO,CANAL,TIPO,NUMERO,LINEA), " +
                "FOREIGN KEY (EJERCICIO,CANAL,TIPO,NUMERO) REFERENCES CARGAS(EJERCICIO,CANAL,TIPO,NUMERO) ON DELETE CASCADE ON UPDATE CASCADE, " +
                "FOREIGN KEY (ARTICULO_AUTONUM,COLOR) REFERENCES COLORESART(ARTICULO_AUTONUM,COLOR) ON UPDATE CASCADE" +
                " )");

        // TALLA extends the line key, so one line can hold one detail row per size.
        db.execSQL("CREATE TABLE IF NOT EXISTS CARGAS_LINEAS_DETALLES (" +
                "EJERCICIO                  SMALLINT NOT NULL, " +
                "CANAL                      SMALLINT NOT NULL, " +
                "TIPO                       VARCHAR(1) NOT NULL, " +
                "NUMERO                     INTEGER NOT NULL, " +
                "LINEA                      SMALLINT NOT NULL, " +
                "TALLA                      SMALLINT NOT NULL, " +
                "CANTIDAD                   FLOAT DEFAULT 0 NOT NULL, " +
                "PRECIO                     FLOAT DEFAULT 0 NOT NULL, " +
                "TOTAL                      DOUBLE DEFAULT 0 NOT NULL, " +
                "CAJAS                      DOUBLE DEFAULT 0, " +
                "UNIDADES_CAJA              DOUBLE DEFAULT 0, " +
                "PRIMARY KEY (EJERCICIO,CANAL,TIPO,NUMERO,LINEA,TALLA), " +
                "FOREIGN KEY (EJERCICIO,CANAL,TIPO,NUMERO,LINEA) REFERENCES CARGAS_LINEAS(EJERCICIO,CANAL,TIPO,NUMERO,LINEA) ON DELETE CASCADE ON UPDATE CASCADE" +
                " )");
    }
}
