package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import app.prefs.AppSettings;

// Table-creation and upgrade helpers for cargas, catalogue articles, payment documents
// and representative tables.
public class SchemaUpgrades {

    static void createCargasTables(SQLiteDatabase db) {
        // Drops run from CARGAS_LINEAS_DETALLES up to CARGAS, so each table goes before the table
        // its foreign keys point at. Every call discards all rows in these three tables.
        db.execSQL("DROP TABLE IF EXISTS CARGAS_LINEAS_DETALLES");
        db.execSQL("DROP TABLE IF EXISTS CARGAS_LINEAS");
        db.execSQL("DROP TABLE IF EXISTS CARGAS");

        // One carga per (EJERCICIO, CANAL, TIPO, NUMERO). Warehouse and representative links
        // cascade only on update, so deleting an ALMACENES or REPRESENTANTES row does not remove
        // cargas that use it.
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
                "FOREIGN KEY (REPRESENTANTE) REFERENCES REPRESENTANTES(CODIGO) ON UPDATE CASCADE " +
                ")");

        // The key is the carga key plus LINEA, so line numbers must be unique within one carga.
        // When foreign key enforcement is on, deleting a carga deletes its lines. ARTICULO_AUTONUM
        // and COLOR must match a COLORESART pair unless either is null.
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
                "FOREIGN KEY (ARTICULO_AUTONUM,COLOR) REFERENCES COLORESART(AUTONUM,COLOR) ON UPDATE CASCADE " +
                ")");

        // One detail row per TALLA of a line, for example LINEA 3 with TALLA 38 and 40 gives two
        // rows. Deleting a line cascades here, so deleting a carga removes its lines and then
        // their details.
        db.execSQL("CREATE TABLE IF NOT EXISTS CARGAS_LINEAS_DETALLES (" +
                "EJERCICIO                  SMALLINT NOT NULL, " +
                "CANAL                      SMALLINT NOT NULL, " +
                "TIPO                       VARCHAR(1) NOT NULL, " +
                "NUMERO                     INTEGER NOT NULL, " +
                "LINEA                      SMALLINT NOT NULL, " +
                "TALLA                      SMALLINT NOT NULL, " +
                "DESCRIPCION\t\t\t\tVARCHAR(35)," +
                "CANTIDAD                   FLOAT DEFAULT 0 NOT NULL, " +
                "PRECIO                     FLOAT DEFAULT 0 NOT NULL, " +
                "TOTAL                      DOUBLE DEFAULT 0 NOT NULL, " +
                "CAJAS                      DOUBLE DEFAULT 0, " +
                "UNIDADES_CAJA              DOUBLE DEFAULT 0, " +
                "PRIMARY KEY (EJERCICIO,CANAL,TIPO,NUMERO,LINEA,TALLA), " +
                "FOREIGN KEY (EJERCICIO,CANAL,TIPO,NUMERO,LINEA) REFERENCES CARGAS_LINEAS(EJERCICIO,CANAL,TIPO,NUMERO,LINEA) ON DELETE CASCADE ON UPDATE CASCADE " +
                ")");

        // Añadir almacén principal/central en representantes
        db.execSQL("ALTER TABLE REPRESENTANTES ADD ALMACEN SMALLINT DEFAULT 0");
        // Must run only once per database, because SQLite rejects ADD for a column that already
        // exists. Existing representatives read 0 in both new columns.
        db.execSQL("ALTER TABLE REPRESENTANTES ADD ALMACEN_CENTRAL SMALLINT DEFAULT 0");
    }

    /**
     * IF NOT EXISTS makes a repeat call a no-op, and it also keeps an existing table's layout
     * unchanged.
     */
    static void createArticulosCatalogo(SQLiteDatabase db) {
        String CREATE_TABLE_CATALOGO = "CREATE TABLE IF NOT EXISTS ARTICULOS_CATALOGO (" +
                "AUTONUM                      INTEGER NOT NULL," +
                "CODIGO                       TEXT, " +
                "DESCRIPCION                  TEXT, " +
                "DESCRIPCIONINGLES            TEXT, " +
                "FAMILIA                      TEXT, " +
                "MARCA                        TEXT, " +
                "TEMPORADA                    TEXT, " +
                "URL                          TEXT, " +
                "TEXTO_LLAMADA                TEXT, " +
                "PVP_MIN                      FLOAT, " +
                "PVP_MAX                      FLOAT, " +
                "STOCK_TOTAL                  FLOAT, " +
                "STOCK_DISPONIBLE             FLOAT, " +
                "CODBARRAS                  TEXT, " +
                "CODBARRAS2                 TEXT, " +
                "EN_OFERTA_SIMPLE           INTEGER, " +
                "EN_OFERTA_COMPLEJA         INTEGER, " +
                "PRIMARY KEY (AUTONUM), " +
                "FOREIGN KEY (FAMILIA)      REFERENCES FAMILIAS(CODIGO), " +
                "FOREIGN KEY (MARCA)        REFERENCES MARCAS(CODIGO), " +
                "FOREIGN KEY (TEMPORADA)    REFERENCES TEMPORADAS(CODIGO))";

        db.execSQL(CREATE_TABLE_CATALOGO);
    }

    /**
     * SQLite only accepts ADD of a NOT NULL column when it has a non-null default. The defaults 0
     * and 'X' make this valid and fill every existing row. This can run once only, since a second
     * ADD of the same column fails.
     */
    static void addArticulosCatalogoColumns(SQLiteDatabase db) {
        // Desfasado
        db.execSQL("ALTER TABLE ARTICULOS_CATALOGO ADD DESFASADO SMALLINT DEFAULT 0 NOT NULL");
        // Estado
        db.execSQL("ALTER TABLE ARTICULOS_CATALOGO ADD ESTADO VARCHAR(1) DEFAULT 'X' NOT NULL");
    }

    /**
     * If ARTICULOS_CATALOGO already exists, the CREATE below does nothing and its columns stay as
     * they are. The settings calls run in either case.
     */
    private static void recreateArticulosCatalogo(SQLiteDatabase db, Context context) {

        db.execSQL("DROP TABLE CATALOGO");

        // DESFASADO and ESTADO are declared inline here, with the same defaults that
        // addArticulosCatalogoColumns uses.
        String CREATE_TABLE_CATALOGO = "CREATE TABLE IF NOT EXISTS ARTICULOS_CATALOGO (" +
                "AUTONUM                    INTEGER NOT NULL, " +
                "CODIGO                     TEXT, " +
                "DESCRIPCION                TEXT, " +
                "DESCRIPCIONINGLES          TEXT, " +
                "FAMILIA                    TEXT, " +
                "MARCA                      TEXT, " +
                "TEMPORADA                  TEXT, " +
                "URL                        TEXT, " +
                "TEXTO_LLAMADA              TEXT, " +
                "DESFASADO \t\t\t\t\tSMALLINT DEFAULT 0 NOT NULL, " +
                "ESTADO \t\t\t\t\tVARCHAR(1) DEFAULT 'X' NOT NULL, " +
                "PVP_MIN                    FLOAT, " +
                "PVP_MAX                    FLOAT, " +
                "STOCK_TOTAL                FLOAT, " +
                "STOCK_DISPONIBLE           FLOAT, " +
                "EN_OFERTA_SIMPLE           INTEGER, " +
                "EN_OFERTA_COMPLEJA         INTEGER, " +
                "PRIMARY KEY (AUTONUM)," +
                "FOREIGN KEY (FAMILIA)      REFERENCES FAMILIAS(CODIGO)," +
                "FOREIGN KEY (MARCA)        REFERENCES MARCAS(CODIGO)," +
                "FOREIGN KEY (TEMPORADA)    REFERENCES TEMPORADAS(CODIGO))";

        db.execSQL(CREATE_TABLE_CATALOGO);

        AppSettings appSettings = AppSettings.getInstance(context);
        appSettings.setCatalogRecreate(true);
        appSettings.resetPreferences();
    }

    /**
     * Links a document to a pending charge. The key allows only one row per document and
     * pending-charge pair. Because the COBROS_PENDIENTES reference lists no columns, SQLite
     * matches it against that table's primary key, which must therefore be exactly two columns in
     * CP_CLIENTE, CP_AUTONUM order.
     */
    private static void createDocumentosCobros(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS DOCUMENTOS_COBROS (" +
                "DOC_EJERCICIO              SMALLINT NOT NULL, " +
                "DOC_CANAL                  SMALLINT NOT NULL, " +
                "DOC_TIPO                   VARCHAR(1) NOT NULL, " +
                "DOC_NUMERO                 INTEGER NOT NULL," +
                "CP_CLIENTE                 INTEGER NOT NULL, " +
                "CP_AUTONUM                 INTEGER NOT NULL, " +
                "CR_IMPORTE                 DOUBLE DEFAULT 0 NOT NULL, " +
                "CR_TIPO_COBRO              VARCHAR(1) NOT NULL, " +
                "CR_FECHA                   INTEGER NOT NULL, " +
                "FINALIZADO                 SMALLINT DEFAULT 0 NOT NULL, " +
                "PRIMARY KEY (DOC_EJERCICIO, DOC_CANAL, DOC_TIPO, DOC_NUMERO, CP_CLIENTE, CP_AUTONUM), " +
                "FOREIGN KEY (CP_CLIENTE, CP_AUTONUM) REFERENCES COBROS_PENDIENTES, " +
                "FOREIGN KEY (CR_TIPO_COBRO) REFERENCES COBROS_TIPOS (CODIGO) ON UPDATE CASCADE " +
                ")";
        db.execSQL(sql);
    }

    private static void createRepresentanteTables(SQLiteDatabase db) {
        // Assignment tables for families and brands per representative. The composite keys reject
        // a duplicate assignment. When foreign key enforcement is on, deleting a representative,
        // family or brand removes its assignment rows, and a code change is carried over.
        String sqlFamilias = "CREATE TABLE IF NOT EXISTS FAMILIAS_REPRESENTANTE (" +
                "REPRESENTANTE\t\t\t\tSMALLINT NOT NULL," +
                "FAMILIA\t\t\t\t\tVARCHAR(5) NOT NULL," +
                "FECHA_MODIFICACION\t\t\tINTEGER," +
                "PRIMARY KEY (REPRESENTANTE,FAMILIA)," +
                "FOREIGN KEY (REPRESENTANTE) REFERENCES REPRESENTANTES (CODIGO) ON DELETE CASCADE ON UPDATE CASCADE," +
                "FOREIGN KEY (FAMILIA) REFERENCES FAMILIAS (CODIGO) ON DELETE CASCADE ON UPDATE CASCADE)";
        String sqlMarcas = "CREATE TABLE IF NOT EXISTS MARCAS_REPRESENTANTE (" +
                "REPRESENTANTE\t\t\t\tSMALLINT NOT NULL," +
                "MARCA\t\t\t\t\t\tVARCHAR(5) NOT NULL," +
                "FECHA_MODIFICACION\t\t\tINTEGER," +
                "PRIMARY KEY (REPRESENTANTE,MARCA)," +
                "FOREIGN KEY (REPRESENTANTE) REFERENCES REPRESENTANTES (CODIGO) ON DELETE CASCADE ON UPDATE CASCADE," +
                "FOREIGN KEY (MARCA) REFERENCES MARCAS (CODIGO) ON DELETE CASCADE ON UPDATE CASCADE)";

        db.execSQL(sqlFamilias);
        db.execSQL(sqlMarcas);
    }

}
