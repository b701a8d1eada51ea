package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import app.prefs.AppSettings;

// Database upgrade steps that add columns, create tables and migrate data.
public class SchemaUpgrades {
    /**
     * SQLite accepts ADD without the COLUMN keyword. Existing rows read REPRESENTANTE as 0.
     */
    static void addCobrosRepresentanteColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE COBROS_PENDIENTES ADD REPRESENTANTE SMALLINT DEFAULT 0");
    }

    /**
     * Creates the print format tables. Each level cascades from the one above it: a format, then
     * its elements, then text, image or table details, then table columns.
     */
    private static void createFormatTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS FORMATOS (" +
                "ID                     INTEGER NOT NULL, " +
                "TIPO                   VARCHAR(1), " +
                "DESCRIPCION            VARCHAR(50), " +
                "PAG_ANCHO              SMALLINT, " +
                "PAG_ALTO               SMALLINT, " +
                "PAG_MARGEN_X           SMALLINT, " +
                "PAG_MARGEN_Y           SMALLINT, " +
                "NUMLINEAS_CABECERA     SMALLINT, " +
                "NUMLINEAS_DETALLE      SMALLINT, " +
                "NUMLINEAS_PIE          SMALLINT, " +
                "MODO_IMPRESION         VARCHAR(1), " +
                "MODO_TALLAJE           VARCHAR(1), " +
                "PRIMARY KEY (ID) " +
                ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS FORMATOS_REG (" +
                "ID_FORMATO             INTEGER NOT NULL, " +
                "ID                     ID, " +
                "GRUPO                  VARCHAR(1), " +
                "TIPO                   VARCHAR(4), " +
                "DESCRIPCION            TEXT, " +
                "POS_X                  SMALLINT, " +
                "POS_Y                  SMALLINT, " +
                "ANCHO_MAX              SMALLINT, " +
                "ALTO_MAX               SMALLINT, " +
                "PADDING                SMALLINT, " +
                "FONDO_COLOR            VARCHAR(25), " +
                "BORDE_COLOR            VARCHAR(25), " +
                "BORDE_GROSOR           SMALLINT, " +
                "VALORADO               SMALLINT, " +
                "ID_CONTENEDOR          SMALLINT, " +
                "PRIMARY KEY (ID_FORMATO, ID), " +
                "FOREIGN KEY (ID_FORMATO) REFERENCES " +
                    "FORMATOS(ID) ON UPDATE CASCADE ON DELETE CASCADE " +
                ")");

        // The string default '8' is stored as the integer 8 because of the column's numeric
        // affinity.
        db.execSQL("CREATE TABLE IF NOT EXISTS FORMATOS_REG_TEXTO (" +
                "ID_FORMATO             INTEGER NOT NULL, " +
                "ID_REGISTRO            INTEGER NOT NULL, " +
                "TIPO                   VARCHAR(1), " +
                "VALOR                  TEXT, " +
                "FUENTE_TAMANYO         SMALLINT DEFAULT '8', " +
                "FUENTE_COLOR           VARCHAR(25), " +
                "FUENTE_ESTILO          VARCHAR(3) DEFAULT 'N', " +
                "FUENTE_ALINEACION      VARCHAR(1) DEFAULT 'L', " +
                "PRIMARY KEY (ID_FORMATO, ID_REGISTRO), " +
                "FOREIGN KEY (ID_FORMATO, ID_REGISTRO) REFERENCES " +
                    "FORMATOS_REG(ID_FORMATO, ID) ON UPDATE CASCADE ON DELETE CASCADE " +
                ")");

        // A foreign key with no column list refers to the parent's primary key, here (ID_FORMATO,
        // ID) of FORMATOS_REG. Deleting a FORMATOS_REG row removes its image row, but only while
        // foreign keys are enforced.
        db.execSQL("CREATE TABLE IF NOT EXISTS FORMATOS_REG_IMG (" +
                "ID_FORMATO             INTEGER NOT NULL, " +
                "ID_REGISTRO            INTEGER NOT NULL, " +
                "AJUSTE                 VARCHAR(1) DEFAULT 'A', " +
                "VALOR                  VARCHAR(100) NOT NULL," +
                "PRIMARY KEY (ID_FORMATO, ID_REGISTRO), " +
                "FOREIGN KEY (ID_FORMATO, ID_REGISTRO) REFERENCES " +
                    "FORMATOS_REG ON UPDATE CASCADE ON DELETE CASCADE " +
                ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS FORMATOS_REG_TABLA (" +
                "ID_FORMATO             INTEGER NOT NULL, " +
                "ID_REGISTRO            INTEGER NOT NULL, " +
                "ORDER_BY               TEXT, " +
                "GROUP_BY               TEXT, " +
                "FONDO_FILA_PAR         VARCHAR(25), " +
                "FONDO_FILA_IMPAR       VARCHAR(25), " +
                "VALOR                  VARCHAR(100) NOT NULL, " +
                "PRIMARY KEY (ID_FORMATO, ID_REGISTRO), " +
                "FOREIGN KEY (ID_FORMATO, ID_REGISTRO) REFERENCES " +
                "FORMATOS_REG ON UPDATE CASCADE ON DELETE CASCADE " +
                ")");

        // Each table element can have many columns, told apart by ID. The foreign key with no
        // column list points at the primary key of FORMATOS_REG_TABLA.
        db.execSQL("CREATE TABLE IF NOT EXISTS FORMATOS_REG_TABLA_COLUMNAS (" +
                "ID_FORMATO             INTEGER NOT NULL, " +
                "ID_REGISTRO            INTEGER NOT NULL, " +
                "ID                     INTEGER NOT NULL, " +
                "ORDEN                  SMALLINT, " +
                "TITULO                 TEXT, " +
                "TITULO_TAMANYO         SMALLINT, " +
                "TITULO_ESTILO          VARCHAR(3), " +
                "TITULO_ALINEACION      VARCHAR(1), " +
                "TITULO_COLOR           VARCHAR(25), " +
                "VALOR                  VARCHAR(100), " +
                "VALOR_TAMANYO          SMALLINT, " +
                "VALOR_ESTILO           VARCHAR(1), " +
                "VALOR_ALINEACION       VARCHAR(1)," +
                "VALOR_COLOR            VARCHAR(25), " +
                "ANCHO_MAX              SMALLINT, " +
                "VALORADO               SMALLINT, " +
                "PRIMARY KEY (ID_FORMATO, ID_REGISTRO, ID), " +
                "FOREIGN KEY (ID_FORMATO, ID_REGISTRO) REFERENCES " +
                "FORMATOS_REG_TABLA ON UPDATE CASCADE ON DELETE CASCADE " +
                ")");

        //------------------------------------------------------------------
        // Alteramos la tabla de ficheros drive para dejar la clave primaria
        // (ID, REF_TABLE) y no como estaba: (ID)
        //------------------------------------------------------------------
        db.execSQL("CREATE TABLE IF NOT EXISTS ARCHIVOS_DRIVE_tmp( " +
                "ID                 INTEGER NOT NULL, " +
                "REF_TABLE          VARCHAR(50) NOT NULL, " +
                "REF_1              VARCHAR(25) NOT NULL, " +
                "REF_2              VARCHAR(25), " +
                "REF_3              VARCHAR(25), " +
                "REF_4              VARCHAR(25), " +
                "REF_5              VARCHAR(25), " +
                "REF_6              VARCHAR(25), " +
                "FILE_NAME          TEXT, " +
                "FILE_MIME          TEXT, " +
                "LOCAL_PATH         TEXT, " +
                "DRIVE_ID           TEXT, " +
                "DRIVE_FOLDER_ID    TEXT, " +
                "DRIVE_WEBLINK      TEXT, " +
                "DRIVE_CONTENTLINK  TEXT " +
                ")");
        // SQLite cannot change a table's primary key in place. The rows are therefore parked in an
        // unkeyed copy, the table is dropped and recreated with key (ID, REF_TABLE), and the rows
        // are copied back.
        db.execSQL("INSERT INTO ARCHIVOS_DRIVE_tmp (ID, REF_TABLE, REF_1, REF_2, REF_3, REF_4, REF_5, REF_6, FILE_NAME, FILE_MIME, LOCAL_PATH, DRIVE_ID, DRIVE_FOLDER_ID, DRIVE_WEBLINK, DRIVE_CONTENTLINK) " +
                "SELECT ID, REF_TABLE, REF_1, REF_2, REF_3, REF_4, REF_5, REF_6, FILE_NAME, FILE_MIME, LOCAL_PATH, DRIVE_ID, DRIVE_FOLDER_ID, DRIVE_WEBLINK, DRIVE_CONTENTLINK FROM ARCHIVOS_DRIVE");
        db.execSQL("DROP TABLE ARCHIVOS_DRIVE");
        db.execSQL("CREATE TABLE IF NOT EXISTS ARCHIVOS_DRIVE( " +
                "ID                 INTEGER NOT NULL, " +
                "REF_TABLE          VARCHAR(50) NOT NULL, " +
                "REF_1              VARCHAR(25) NOT NULL, " +
                "REF_2              VARCHAR(25), " +
                "REF_3              VARCHAR(25), " +
                "REF_4              VARCHAR(25), " +
                "REF_5              VARCHAR(25), " +
                "REF_6              VARCHAR(25), " +
                "FILE_NAME          TEXT, " +
                "FILE_MIME          TEXT, " +
                "LOCAL_PATH         TEXT, " +
                "DRIVE_ID           TEXT, " +
                "DRIVE_FOLDER_ID    TEXT, " +
                "DRIVE_WEBLINK      TEXT, " +
                "DRIVE_CONTENTLINK  TEXT, " +
                "SERVER_ID          INTEGER DEFAULT 0, " +
                "PRIMARY KEY (ID, REF_TABLE)" +
                ")");
        // SERVER_ID is left out of the copy, so every migrated row gets its default of 0. The old
        // key was ID alone, so no two copied rows can share (ID, REF_TABLE).
        db.execSQL("INSERT INTO ARCHIVOS_DRIVE (ID, REF_TABLE, REF_1, REF_2, REF_3, REF_4, REF_5, REF_6, FILE_NAME, FILE_MIME, LOCAL_PATH, DRIVE_ID, DRIVE_FOLDER_ID, DRIVE_WEBLINK, DRIVE_CONTENTLINK) " +
                "SELECT ID, REF_TABLE, REF_1, REF_2, REF_3, REF_4, REF_5, REF_6, FILE_NAME, FILE_MIME, LOCAL_PATH, DRIVE_ID, DRIVE_FOLDER_ID, DRIVE_WEBLINK, DRIVE_CONTENTLINK FROM ARCHIVOS_DRIVE_tmp");
        // The temporary table is dropped only after the copy back has succeeded.
        db.execSQL("DROP TABLE ARCHIVOS_DRIVE_tmp");
    }

    /**
     * Existing GPS rows get NULL for LUGAR and DIRECCION.
     */
    private static void addRepresentativeGpsColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE REPRESENTANTES_GPS ADD COLUMN LUGAR TEXT DEFAULT NULL");
        db.execSQL("ALTER TABLE REPRESENTANTES_GPS ADD COLUMN DIRECCION TEXT DEFAULT NULL");
    }

    /**
     * Moves the attachments from SERVICIOS_ADJUNTOS into the shared ARCHIVOS_DRIVE table, keyed by
     * table name plus reference columns.
     */
    private static void migrateDriveFiles(SQLiteDatabase db) {
        // Traladamos los datos de la tabla SERVICIOS_ADJUNTOS
        db.execSQL("CREATE TABLE IF NOT EXISTS ARCHIVOS_DRIVE( " +
                "ID                 INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "REF_TABLE          VARCHAR(50) NOT NULL, " +
                "REF_1              VARCHAR(25) NOT NULL, " +
                "REF_2              VARCHAR(25), " +
                "REF_3              VARCHAR(25), " +
                "REF_4              VARCHAR(25), " +
                "REF_5              VARCHAR(25), " +
                "REF_6              VARCHAR(25), " +
                "FILE_NAME          TEXT, " +
                "FILE_MIME          TEXT, " +
                "LOCAL_PATH         TEXT, " +
                "DRIVE_ID           TEXT, " +
                "DRIVE_FOLDER_ID    TEXT, " +
                "DRIVE_WEBLINK      TEXT, " +
                "DRIVE_CONTENTLINK  TEXT " +
                ")");
        // ID is AUTOINCREMENT and is not copied, so new IDs follow the ORDER BY. For example,
        // service 12 with lines 1 and 2 becomes two rows with REF_TABLE 'SERVICIOS' and REF_1 12,
        // in line order. LINEA itself is not kept.
        db.execSQL("INSERT INTO ARCHIVOS_DRIVE (REF_TABLE, REF_1, FILE_NAME, FILE_MIME, LOCAL_PATH, DRIVE_ID, DRIVE_FOLDER_ID, DRIVE_WEBLINK, DRIVE_CONTENTLINK) " +
                "SELECT 'SERVICIOS', AUTONUM, FILE_NAME, FILE_MIME, LOCAL_PATH, DRIVE_ID, DRIVE_FOLDER_ID, DRIVE_WEBLINK, DRIVE_CONTENTLINK " +
                "FROM SERVICIOS_ADJUNTOS ORDER BY AUTONUM ASC, LINEA ASC");
        // The source table is dropped only after its rows have been copied into ARCHIVOS_DRIVE.
        db.execSQL("DROP TABLE SERVICIOS_ADJUNTOS");

        // Añadimos la columna DRIVE_FOLDER_ID a la tabla LINEAS
        db.execSQL("ALTER TABLE LINEAS ADD COLUMN DRIVE_FOLDER_ID TEXT DEFAULT NULL");
    }

    /**
     * ADD COLUMN fails if the column already exists, so this step can run only once per database.
     * Existing rows read the defaults; for example, FILE_AVAILABLE is 1, so files already stored
     * count as available.
     */
    public static void addDriveFileColumns(SQLiteDatabase db) {
        // Nuevas columnas de la tabla de archivos drive
        db.execSQL("ALTER TABLE ARCHIVOS_DRIVE ADD COLUMN UPLOAD_DATE INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE ARCHIVOS_DRIVE ADD COLUMN FILE_AVAILABLE SMALLINT DEFAULT 1");
        db.execSQL("ALTER TABLE ARCHIVOS_DRIVE ADD COLUMN FILE_SIZE INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE ARCHIVOS_DRIVE ADD COLUMN FILE_TITLE TEXT DEFAULT NULL");

        // Añadimos la columna DRIVE_FOLDER_ID a las tablas CLIENTES y LINEAS_TEMP
        db.execSQL("ALTER TABLE CLIENTES ADD COLUMN DRIVE_FOLDER_ID TEXT");
        db.execSQL("ALTER TABLE LINEAS_TEMP ADD COLUMN DRIVE_FOLDER_ID TEXT");

        // KM inicio y final del periodo, y observaciones
        db.execSQL("ALTER TABLE PERIODOS ADD COLUMN KM_INICIO INTEGER");
        db.execSQL("ALTER TABLE PERIODOS ADD COLUMN KM_FINAL INTEGER");
        db.execSQL("ALTER TABLE PERIODOS ADD COLUMN OBSERVACIONES TEXT");
    }

    /**
     * The composite key lets one article belong to several families, but it can appear only once
     * per family.
     */
    public static void createArticleFamiliesTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS ARTICULOS_FAMILIAS (" +
                "ARTICULO_AUTONUM       INTEGER NOT NULL, " +
                "FAMILIA_CODIGO         VARCHAR(5), " +
                "PRIMARY KEY (ARTICULO_AUTONUM, FAMILIA_CODIGO), " +
                "FOREIGN KEY (ARTICULO_AUTONUM) REFERENCES " +
                    "ARTICULOS(AUTONUM) ON UPDATE CASCADE ON DELETE CASCADE, " +
                "FOREIGN KEY (FAMILIA_CODIGO) REFERENCES " +
                    "FAMILIAS(CODIGO) ON UPDATE CASCADE ON DELETE CASCADE " +
                ")");
    }

    /**
     * The settings are changed only after the metadata schema exists, so a rebuild of the catalog
     * finds the new columns and tables.
     */
    public static void createArticleMetaTables(SQLiteDatabase db, Context ctx) {
        // Metadatos de artículos
        db.execSQL("ALTER TABLE ARTICULOS_CATALOGO ADD COLUMN FAMILIA_DESC TEXT DEFAULT NULL");
        db.execSQL("ALTER TABLE ARTICULOS_CATALOGO ADD COLUMN MARCA_DESC TEXT DEFAULT NULL");
        db.execSQL("ALTER TABLE ARTICULOS_CATALOGO ADD COLUMN TEMPORADA_DESC TEXT DEFAULT NULL");

        db.execSQL("CREATE TABLE IF NOT EXISTS ARTICULOS_META_CLAVES( " +
                "CLAVE              TEXT NOT NULL, " +
                "DESCRIPCION        TEXT, " +
                "PRIMARY KEY (CLAVE)" +
                ")");

        // One value per article and key. Deleting an article or a key removes its values while
        // foreign keys are enforced.
        db.execSQL("CREATE TABLE IF NOT EXISTS ARTICULOS_META_VALORES( " +
                "ARTICULO           INTEGER NOT NULL, " +
                "CLAVE              TEXT, " +
                "VALOR              TEXT, " +
                "PRIMARY KEY (ARTICULO, CLAVE), " +
                "FOREIGN KEY (CLAVE) REFERENCES " +
                    "ARTICULOS_META_CLAVES(CLAVE) ON UPDATE CASCADE ON DELETE CASCADE, " +
                "FOREIGN KEY (ARTICULO) REFERENCES " +
                    "ARTICULOS(AUTONUM) ON UPDATE CASCADE ON DELETE CASCADE " +
                ")");

        // Marcamos el catálogo para que se vuelva a montar
        AppSettings st = AppSettings.getInstance(ctx);
        st.setCatalogRecreate(true);
        st.resetPreferences();

        // Añadimos la columna REFERENCIA
        db.execSQL("ALTER TABLE ARTICULOS ADD COLUMN REFERENCIA TEXT DEFAULT NULL");
        // REFERENCIA is added to both ARTICULOS and ARTICULOS_CATALOGO so that the catalog has the
        // same field as the article table.
        db.execSQL("ALTER TABLE ARTICULOS_CATALOGO ADD COLUMN REFERENCIA TEXT DEFAULT NULL");
    }

    private static void createArticleFavoritesTable(SQLiteDatabase db) {
        // AUTONUM is UNIQUE, so an article can be a favorite only once. Inserting it a second time
        // fails.
        db.execSQL("CREATE TABLE IF NOT EXISTS ARTICULOS_FAVORITOS (" +
                "ID                         INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "AUTONUM                    INTEGER NOT NULL UNIQUE, " +
                "FECHA                      INTEGER NOT NULL " +
                ")");
        // Catalog rows that already exist start as not favorite (0).
        db.execSQL("ALTER TABLE ARTICULOS_CATALOGO ADD COLUMN FAVORITO INTEGER DEFAULT 0");
    }

    /**
     * Existing pending and completed payments get a NULL REFERENCIA.
     */
    private static void addPaymentReferenceColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE COBROS_PENDIENTES ADD COLUMN REFERENCIA TEXT DEFAULT NULL");
        db.execSQL("ALTER TABLE COBROS_REALIZADOS ADD COLUMN REFERENCIA TEXT DEFAULT NULL");

    }

    /**
     * Payments already recorded read SERVER_AUTONUM as 0.
     */
    private static void addServerAutonumColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE COBROS_REALIZADOS ADD COLUMN SERVER_AUTONUM INTEGER DEFAULT 0");
    }

    /**
     * Replaces SERVICIOS_EMPLEADOS with SERVICIOS_TRABAJOS, then adds the employee link tables.
     * The copy has to finish before the drop, or the old rows are lost.
     */
    private static void createServiceWorkTables(SQLiteDatabase db){

        // Desactivamos las claves foráneas durante la migración
        try {
            // Foreign keys are turned off before the transaction opens, because the setting cannot
            // be changed inside one. While they are off, dropping SERVICIOS_EMPLEADOS and copying
            // rows neither cascades nor checks references. If the call fails, the stack trace is
            // printed and the migration goes on with whatever setting was in force.
            db.setForeignKeyConstraintsEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //reemplaza la tabla servicios_empleados por servicios_trabajos
        db.beginTransaction();
        db.execSQL("CREATE TABLE IF NOT EXISTS SERVICIOS_TRABAJOS(" +
                " AUTONUM\t\t\tINTEGER NOT NULL, LINEA\t\t\t\tSMALLINT NOT NULL," +
                "EMPLEADO \t\t\tSMALLINT," +
                "HORA_INICIO      \tINTEGER," +
                "HORA_FIN\t\t  \tINTEGER," +
                "HORAS_REALES\t  \tFLOAT," +
                "ARTICULO_MO        INTEGER," +
                " DESCRIPCION_MO     VARCHAR(100)," +
                " HORAS              FLOAT," +
                " PRECIO             FLOAT," +
                " DTO                FLOAT," +
                " TOTAL              DOUBLE," +
                " TRABAJO_REALIZADO \tTEXT," +
                "FINALIZADO\t\t\tSMALLINT DEFAULT 0 NOT NULL," +
                " PRIMARY KEY (AUTONUM,LINEA)," +
                " FOREIGN KEY (AUTONUM) REFERENCES SERVICIOS (AUTONUM) ON DELETE CASCADE ON UPDATE CASCADE,"+
                "FOREIGN KEY (EMPLEADO) REFERENCES EMPLEADOS (CODIGO) ON DELETE SET NULL ON UPDATE CASCADE"+
                ")"
        );

        // This insert has no column list, so the SELECT order must match the column order of
        // SERVICIOS_TRABAJOS exactly (14 columns, AUTONUM through FINALIZADO). Reordering either
        // side shifts values into the wrong columns.
        db.execSQL("INSERT INTO SERVICIOS_TRABAJOS SELECT AUTONUM, LINEA, EMPLEADO, HORA_INICIO, HORA_FIN, HORAS_REALES, ARTICULO_MO, DESCRIPCION_MO, HORAS, PRECIO, DTO, TOTAL, TRABAJO_REALIZADO, FINALIZADO FROM SERVICIOS_EMPLEADOS");

        //eliminamos la tabla SERVICIOS_EMPLEADOS
        db.execSQL("DROP TABLE SERVICIOS_EMPLEADOS");

        //creamos la tabla SERVICIOS_EMPLEADOS con una nueva configuracion
        db.execSQL("CREATE TABLE IF NOT EXISTS SERVICIOS_EMPLEADOS(" +
                " AUTONUM            INTEGER NOT NULL,"+
                " EMPLEADO           SMALLINT NOT NULL,"+
                " PRIMARY KEY (AUTONUM, EMPLEADO),"+
                " FOREIGN KEY (AUTONUM) REFERENCES SERVICIOS (AUTONUM) ON DELETE CASCADE ON UPDATE CASCADE,"+
                " FOREIGN KEY (EMPLEADO) REFERENCES EMPLEADOS (CODIGO) ON DELETE SET NULL ON UPDATE CASCADE)"
        );

        db.setTransactionSuccessful();
        db.endTransaction();
        try {
            // Foreign keys are turned back on only after the transaction has ended, because the
            // setting cannot be changed while a transaction is open. If this fails, the stack
            // trace is printed and the method carries on.
            db.setForeignKeyConstraintsEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Created after foreign keys are back on. It references the (AUTONUM, LINEA) primary key
        // of SERVICIOS_TRABAJOS.
        db.execSQL("CREATE TABLE IF NOT EXISTS SERVICIOS_TRABAJOS_EMPLEADOS(" +
                " AUTONUM            INTEGER NOT NULL,"+
                " LINEA              SMALLINT NOT NULL,"+
                " EMPLEADO           SMALLINT NOT NULL," +
                " PRIMARY KEY (AUTONUM, LINEA, EMPLEADO),"+
                " FOREIGN KEY (AUTONUM, LINEA) REFERENCES SERVICIOS_TRABAJOS(AUTONUM, LINEA)" +
                " ON DELETE CASCADE ON UPDATE CASCADE,"+
                " FOREIGN KEY (EMPLEADO) REFERENCES EMPLEADOS (CODIGO)" +
                " ON DELETE CASCADE ON UPDATE CASCADE )"
        );

        //empleados del periodo
        db.execSQL("CREATE TABLE IF NOT EXISTS PERIODOS_EMPLEADOS (" +
                "EJERCICIO                  SMALLINT NOT NULL," +
                "CANAL                      SMALLINT NOT NULL," +
                "NUMERO                     INTEGER NOT NULL," +
                "EMPLEADO                   SMALLINT," +
                "PRIMARY KEY (EJERCICIO,CANAL,NUMERO,EMPLEADO)," +
                " FOREIGN KEY (EJERCICIO,CANAL,NUMERO) REFERENCES PERIODOS(EJERCICIO,CANAL,NUMERO) ON UPDATE CASCADE ON DELETE CASCADE," +
                " FOREIGN KEY (EMPLEADO) REFERENCES EMPLEADOS (CODIGO) ON UPDATE CASCADE ON DELETE CASCADE)"
        );
    }
}
