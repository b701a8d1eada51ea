package app.database;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import app.prefs.AppSettings;

/**
 * Rebuilds six tables so that a period is stored as two columns, PERIODO_EJERCICIO and
 * PERIODO_NUMERO, and so that each table gets its final foreign keys. SQLite's ALTER TABLE cannot
 * add foreign key constraints to an existing table, so every table goes through the same six
 * steps: create X_bak, copy X into it, drop X, create X again, copy X_bak back, drop X_bak.
 * Nothing here opens a transaction. If a statement fails after a DROP TABLE, the rows exist only
 * in the _bak table unless a surrounding transaction rolls back. Preconditions: all six source
 * tables still have a PERIODO column, and no X_bak table exists. Calling this a second time fails
 * at the first copy, because PERIODO is gone by then.
 */
public class SchemaUpgrades {

    /**
     * Rebuilds DOCUMENTOS, COBROS_REALIZADOS, GASTOS, CARGAS, INCIDENCIAS and SERVICIOS through a
     * _bak copy, moving the old PERIODO column into PERIODO_NUMERO and adding PERIODO_EJERCICIO.
     */
    private static void rebuildTables(SQLiteDatabase db, Context ctx) {
        // ── DOCUMENTOS ───────────────────────────────────────────────────
        db.execSQL("CREATE TABLE DOCUMENTOS_bak("+
                    "EJERCICIO					SMALLINT NOT NULL,"+
                    "CANAL						SMALLINT NOT NULL,"+
                    "TIPO						VARCHAR(1) NOT NULL," +
                    "NUMERO						INTEGER NOT NULL,"+
                    "REPRESENTANTE				SMALLINT," +
                    "FECHA						INTEGER,"+
                    "FECHAENTREGA				INTEGER,"+
                    "CLIENTE					INTEGER NOT NULL,"+
                    "MONEDA						VARCHAR(15),"+
                    "VALOR						FLOAT,"+
                    "TARIFA						SMALLINT,"+
                    "ALMACEN					SMALLINT,"+
                    "DOMICILIO 					SMALLINT,"+
                    "TIPOIVA 					VARCHAR(15),"+
                    "PORCIVA 					FLOAT DEFAULT 0 NOT NULL,"+
                    "PORCRE 					FLOAT DEFAULT 0 NOT NULL,"+
                    "FPAGO						SMALLINT,"+
                    "DTO1						FLOAT DEFAULT 0 NOT NULL,"+
                    "DTO2						FLOAT DEFAULT 0 NOT NULL,"+
                    "BRUTO						DOUBLE DEFAULT 0 NOT NULL,"+
                    "TOTALDTO1					DOUBLE DEFAULT 0 NOT NULL,"+
                    "TOTALDTO2					DOUBLE DEFAULT 0 NOT NULL,"+
                    "BASEIMP 					DOUBLE DEFAULT 0 NOT NULL,"+
                    "TOTALIVA 					DOUBLE DEFAULT 0 NOT NULL,"+
                    "TOTALRE 					DOUBLE DEFAULT 0 NOT NULL,"+
                    "TOTAL						DOUBLE DEFAULT 0 NOT NULL,"+
                    "IMPORTE_COBRADO			DOUBLE DEFAULT 0,"+
                    "COBRO_TIPO                 VARCHAR(1) DEFAULT NULL, "+
                    "BULTOS						SMALLINT DEFAULT 0 NOT NULL,"+
                    "DEPARTAMENTO				SMALLINT DEFAULT 1 NOT NULL,"+
                    "VOLUMEN 					FLOAT DEFAULT 0 NOT NULL,"+
                    "PESO						FLOAT DEFAULT 0 NOT NULL,"+
                    "FINALIZADO					SMALLINT DEFAULT 0 NOT NULL,"+
                    "DESCARGADO					SMALLINT DEFAULT 0 NOT NULL,"+
                    "ENTREGADO                  SMALLINT DEFAULT 0 NOT NULL,"+
                    "OBSERVACIONES				VARCHAR(255),"+
                    "ESTADO						SMALLINT,"+
                    "VALIDADO 					SMALLINT DEFAULT 0 NOT NULL,"+
                    "USUARIO_BAJA				SMALLINT,"+
                    "FECHA_BAJA					INTEGER,"+
                    "ORIGEN						VARCHAR(1),"+
                    "EJERCICIO_SERVER			SMALLINT,"+
                    "NUMERO_SERVER				INTEGER,"+
                    "CANTIDAD					DOUBLE DEFAULT 0 NOT NULL," +
                    "PORC_RETENCION				FLOAT DEFAULT 0 NOT NULL," +
                    "IMP_RETENCION				DOUBLE DEFAULT 0 NOT NULL," +
                    "PORTES						FLOAT DEFAULT 0," +
                    "FECHA_COBRADO				INTEGER," +
                    "FECHA_CREACION 			INTEGER,"+
                    "MARCA 						VARCHAR(5),"+
                    "TEMPORADA 					VARCHAR(5),"+
                    "FIRMANTE                   TEXT," +
                    "OPERACION_TIPO             VARCHAR(2) DEFAULT NULL, " +
                    "OPERACION_REF              VARCHAR(100) DEFAULT NULL, " +
                    "ERP_EJERCICIO              SMALLINT," +
                    "ERP_NUMERO                 INTEGER," +
                    "ERP_DEPARTAMENTO           SMALLINT," +
                    "ERP_DOCUMENTO              VARCHAR(30)," +
                    "LOCAL_LINEAS_INSERTADAS_DESCARGADO     SMALLINT DEFAULT 0," +
                    "LOCAL_EMAIL_ENVIADO        SMALLINT DEFAULT 0," +
                    "LOCAL_IMPRESO              SMALLINT DEFAULT 0," +
                    "PERIODO_EJERCICIO          INTEGER DEFAULT NULL," +
                    "PERIODO_NUMERO             SMALLINT DEFAULT NULL," +
                    "PRIMARY KEY (EJERCICIO,CANAL,TIPO,NUMERO)," +
                    "FOREIGN KEY (CLIENTE) REFERENCES CLIENTES (AUTONUM),"+
                    "FOREIGN KEY (TIPOIVA) REFERENCES IVAS (CODIGO),"+
                    "FOREIGN KEY (ALMACEN) REFERENCES ALMACENES(CODIGO), "+
                    "FOREIGN KEY (COBRO_TIPO) REFERENCES TIPOS_COBRO(CODIGO)"+")");

        // The old PERIODO value goes into PERIODO_NUMERO; PERIODO_EJERCICIO starts empty
        db.execSQL("INSERT INTO DOCUMENTOS_bak " + "SELECT EJERCICIO, CANAL, TIPO, NUMERO, REPRESENTANTE, " +
                   "FECHA, FECHAENTREGA, CLIENTE, MONEDA, VALOR, TARIFA, " +
                   "ALMACEN, DOMICILIO, TIPOIVA, PORCIVA, PORCRE, FPAGO, " +
                   "DTO1, DTO2, BRUTO, TOTALDTO1, TOTALDTO2, " +
                   "BASEIMP, TOTALIVA, TOTALRE, TOTAL, IMPORTE_COBRADO, COBRO_TIPO, BULTOS, DEPARTAMENTO, VOLUMEN, PESO, " +
                   "FINALIZADO, DESCARGADO, ENTREGADO, OBSERVACIONES, ESTADO, VALIDADO, " +
                   "USUARIO_BAJA, FECHA_BAJA, ORIGEN, EJERCICIO_SERVER, NUMERO_SERVER, CANTIDAD, " +
                   "PORC_RETENCION, IMP_RETENCION, PORTES, FECHA_COBRADO, FECHA_CREACION, MARCA, TEMPORADA, " +
                   "FIRMANTE, OPERACION_TIPO, OPERACION_REF, ERP_EJERCICIO, ERP_NUMERO, " +
                   "ERP_DEPARTAMENTO, ERP_DOCUMENTO, LOCAL_LINEAS_INSERTADAS_DESCARGADO, " +
                   "LOCAL_EMAIL_ENVIADO, LOCAL_IMPRESO, NULL, PERIODO " +
                   "FROM DOCUMENTOS");

        // The original has to be gone before a table with the same name can be created. From here
        // until the copy back, the rows exist only in DOCUMENTOS_bak.
        db.execSQL("DROP TABLE DOCUMENTOS");

        // -- Recreate DOCUMENTOS
        db.execSQL("CREATE TABLE DOCUMENTOS("+
                    "EJERCICIO					SMALLINT NOT NULL,"+
                    "CANAL						SMALLINT NOT NULL,"+
                    "TIPO						VARCHAR(1) NOT NULL," +
                    "NUMERO						INTEGER NOT NULL,"+
                    "REPRESENTANTE				SMALLINT," +
                    "FECHA						INTEGER,"+
                    "FECHAENTREGA				INTEGER,"+
                    "CLIENTE					INTEGER NOT NULL,"+
                    "MONEDA						VARCHAR(15),"+
                    "VALOR						FLOAT,"+
                    "TARIFA						SMALLINT,"+
                    "ALMACEN					SMALLINT,"+
                    "DOMICILIO 					SMALLINT,"+
                    "TIPOIVA 					VARCHAR(15),"+
                    "PORCIVA 					FLOAT DEFAULT 0 NOT NULL,"+
                    "PORCRE 					FLOAT DEFAULT 0 NOT NULL,"+
                    "FPAGO						SMALLINT,"+
                    "DTO1						FLOAT DEFAULT 0 NOT NULL,"+
                    "DTO2						FLOAT DEFAULT 0 NOT NULL,"+
                    "BRUTO						DOUBLE DEFAULT 0 NOT NULL,"+
                    "TOTALDTO1					DOUBLE DEFAULT 0 NOT NULL,"+
                    "TOTALDTO2					DOUBLE DEFAULT 0 NOT NULL,"+
                    "BASEIMP 					DOUBLE DEFAULT 0 NOT NULL,"+
                    "TOTALIVA 					DOUBLE DEFAULT 0 NOT NULL,"+
                    "TOTALRE 					DOUBLE DEFAULT 0 NOT NULL,"+
                    "TOTAL						DOUBLE DEFAULT 0 NOT NULL,"+
                    "IMPORTE_COBRADO			DOUBLE DEFAULT 0,"+
                    "COBRO_TIPO                 VARCHAR(1) DEFAULT NULL, "+
                    "BULTOS						SMALLINT DEFAULT 0 NOT NULL,"+
                    "DEPARTAMENTO				SMALLINT DEFAULT 1 NOT NULL,"+
                    "VOLUMEN 					FLOAT DEFAULT 0 NOT NULL,"+
                    "PESO						FLOAT DEFAULT 0 NOT NULL,"+
                    "FINALIZADO					SMALLINT DEFAULT 0 NOT NULL,"+
                    "DESCARGADO					SMALLINT DEFAULT 0 NOT NULL,"+
                    "ENTREGADO                  SMALLINT DEFAULT 0 NOT NULL,"+
                    "OBSERVACIONES				VARCHAR(255),"+
                    "ESTADO						SMALLINT,"+
                    "VALIDADO 					SMALLINT DEFAULT 0 NOT NULL,"+
                    "USUARIO_BAJA				SMALLINT,"+
                    "FECHA_BAJA					INTEGER,"+
                    "ORIGEN						VARCHAR(1),"+
                    "EJERCICIO_SERVER			SMALLINT,"+
                    "NUMERO_SERVER				INTEGER,"+
                    "CANTIDAD					DOUBLE DEFAULT 0 NOT NULL," +
                    "PORC_RETENCION				FLOAT DEFAULT 0 NOT NULL," +
                    "IMP_RETENCION				DOUBLE DEFAULT 0 NOT NULL," +
                    "PORTES						FLOAT DEFAULT 0," +
                    "FECHA_COBRADO				INTEGER," +
                    "FECHA_CREACION 			INTEGER,"+
                    "MARCA 						VARCHAR(5),"+
                    "TEMPORADA 					VARCHAR(5),"+
                    "FIRMANTE                   TEXT," +
                    "OPERACION_TIPO             VARCHAR(2) DEFAULT NULL, " +
                    "OPERACION_REF              VARCHAR(100) DEFAULT NULL, " +
                    "ERP_EJERCICIO              SMALLINT," +
                    "ERP_NUMERO                 INTEGER," +
                    "ERP_DEPARTAMENTO           SMALLINT," +
                    "ERP_DOCUMENTO              VARCHAR(30)," +
                    "LOCAL_LINEAS_INSERTADAS_DESCARGADO     SMALLINT DEFAULT 0," +
                    "LOCAL_EMAIL_ENVIADO        SMALLINT DEFAULT 0," +
                    "LOCAL_IMPRESO              SMALLINT DEFAULT 0," +
                    "PERIODO_EJERCICIO          SMALLINT DEFAULT NULL, " +
                    "PERIODO_NUMERO             INTEGER DEFAULT NULL," +
                    "PRIMARY KEY (EJERCICIO,CANAL,TIPO,NUMERO)," +
                    "FOREIGN KEY (CLIENTE) REFERENCES CLIENTES (AUTONUM),"+
                    "FOREIGN KEY (TIPOIVA) REFERENCES IVAS (CODIGO),"+
                    "FOREIGN KEY (ALMACEN) REFERENCES ALMACENES(CODIGO), "+
                    "FOREIGN KEY (COBRO_TIPO) REFERENCES TIPOS_COBRO(CODIGO)"+")");

        // DOCUMENTOS_bak has no foreign keys, so the first copy never fails on references. This
        // copy goes into a table that has them. With foreign key enforcement on, a row whose
        // CLIENTE has no match in CLIENTES aborts the statement. The same applies to a non-null
        // TIPOIVA, ALMACEN or COBRO_TIPO with no match. NULLs in those columns are not checked.
        db.execSQL("INSERT INTO DOCUMENTOS " + "SELECT EJERCICIO, CANAL, TIPO, NUMERO, REPRESENTANTE, " +
                   "FECHA, FECHAENTREGA, CLIENTE, MONEDA, VALOR, TARIFA, " +
                   "ALMACEN, DOMICILIO, TIPOIVA, PORCIVA, PORCRE, FPAGO, " +
                   "DTO1, DTO2, BRUTO, TOTALDTO1, TOTALDTO2, " +
                   "BASEIMP, TOTALIVA, TOTALRE, TOTAL, IMPORTE_COBRADO, COBRO_TIPO, BULTOS, DEPARTAMENTO, VOLUMEN, PESO, " +
                   "FINALIZADO, DESCARGADO, ENTREGADO, OBSERVACIONES, ESTADO, VALIDADO, " +
                   "USUARIO_BAJA, FECHA_BAJA, ORIGEN, EJERCICIO_SERVER, NUMERO_SERVER, CANTIDAD, " +
                   "PORC_RETENCION, IMP_RETENCION, PORTES, FECHA_COBRADO, FECHA_CREACION, MARCA, TEMPORADA, " +
                   "FIRMANTE, OPERACION_TIPO, OPERACION_REF, ERP_EJERCICIO, ERP_NUMERO, " +
                   "ERP_DEPARTAMENTO, ERP_DOCUMENTO, LOCAL_LINEAS_INSERTADAS_DESCARGADO, " +
                   "LOCAL_EMAIL_ENVIADO, LOCAL_IMPRESO, " +
                   "PERIODO_EJERCICIO, PERIODO_NUMERO FROM DOCUMENTOS_bak");

        // Dropping the backup lets a later rebuild create DOCUMENTOS_bak again. CREATE TABLE
        // without IF NOT EXISTS fails if a stale copy remains.
        db.execSQL("DROP TABLE DOCUMENTOS_bak");
        // ── COBROS_REALIZADOS ────────────────────────────────────────────
        db.execSQL("CREATE TABLE COBROS_REALIZADOS_bak ("+
                    "CLIENTE					INTEGER NOT NULL,"+
                    "CANAL						SMALLINT NOT NULL,"+
                    "AUTONUM					INTEGER NOT NULL,"+
                    "EJERCICIO					SMALLINT NOT NULL,"+
                    "CANAL_ERP					SMALLINT NOT NULL,"+
                    "TIPO						VARCHAR(1) NOT NULL," +
                    "NUMERO						INTEGER NOT NULL,"+
                    "FECHA_COBRO				INTEGER,"+
                    "FACTURA					INTEGER DEFAULT NULL,"+
                    "EFECTO						INTEGER DEFAULT NULL,"+
                    "IMPORTE_PENDIENTE          DOUBLE DEFAULT NULL, "+
                    "IMPORTE_COBRO				DOUBLE DEFAULT 0 NOT NULL,"+
                    "TIPO_COBRO					VARCHAR(1) NOT NULL,"+
                    "FINALIZADO					SMALLINT DEFAULT 0 NOT NULL,"+
                    "DESCARGADO					SMALLINT DEFAULT 0 NOT NULL,"+
                    "PERIODO_EJERCICIO          SMALLINT DEFAULT NULL," +
                    "PERIODO_NUMERO             INTEGER DEFAULT NULL," + "PRIMARY KEY (CLIENTE,CANAL,AUTONUM)"+")");

        // INSERT ... SELECT without a column list fills columns by position. The literal NULL
        // lands in PERIODO_EJERCICIO and the old PERIODO lands in PERIODO_NUMERO. A row with
        // PERIODO 4 becomes PERIODO_EJERCICIO NULL, PERIODO_NUMERO 4.
        db.execSQL("INSERT INTO COBROS_REALIZADOS_bak " + "SELECT CLIENTE, CANAL, AUTONUM, EJERCICIO, CANAL_ERP, " +
                   "TIPO, NUMERO, FECHA_COBRO, FACTURA, EFECTO, " +
                   "IMPORTE_PENDIENTE, IMPORTE_COBRO, TIPO_COBRO, " +
                   "FINALIZADO, DESCARGADO, NULL, PERIODO " +
                   "FROM COBROS_REALIZADOS");

        // Dropped before the recreate below. Because of this drop, IF NOT EXISTS on the next
        // CREATE never skips it, and the new table always gets the foreign keys.
        db.execSQL("DROP TABLE COBROS_REALIZADOS");
        // -- Recreate COBROS_REALIZADOS
        db.execSQL("CREATE TABLE IF NOT EXISTS COBROS_REALIZADOS ("+
                    "CLIENTE					INTEGER NOT NULL,"+
                    "CANAL						SMALLINT NOT NULL,"+
                    "AUTONUM					INTEGER NOT NULL,"+
                    "EJERCICIO					SMALLINT NOT NULL,"+
                    "CANAL_ERP					SMALLINT NOT NULL,"+
                    "TIPO						VARCHAR(1) NOT NULL," +
                    "NUMERO						INTEGER NOT NULL,"+
                    "FECHA_COBRO				INTEGER,"+
                    "FACTURA					INTEGER DEFAULT NULL,"+
                    "EFECTO						INTEGER DEFAULT NULL,"+
                    "IMPORTE_PENDIENTE          DOUBLE DEFAULT NULL, "+
                    "IMPORTE_COBRO				DOUBLE DEFAULT 0 NOT NULL,"+
                    "TIPO_COBRO					VARCHAR(1) NOT NULL,"+
                    "FINALIZADO					SMALLINT DEFAULT 0 NOT NULL,"+
                    "DESCARGADO					SMALLINT DEFAULT 0 NOT NULL,"+
                    "PERIODO_EJERCICIO          SMALLINT DEFAULT NULL," +
                    "PERIODO_NUMERO             INTEGER DEFAULT NULL," + "PRIMARY KEY (CLIENTE,CANAL,AUTONUM),"+
                    "FOREIGN KEY (CLIENTE) REFERENCES CLIENTES (AUTONUM) ON DELETE CASCADE, "+
                    "FOREIGN KEY (TIPO_COBRO) REFERENCES TIPOS_COBRO(CODIGO) ON UPDATE CASCADE " +")");

        // TIPO_COBRO is NOT NULL, so every row is checked against TIPOS_COBRO when foreign keys
        // are enforced. CLIENTE is checked against CLIENTES. Either missing parent aborts the
        // whole copy.
        db.execSQL("INSERT INTO COBROS_REALIZADOS " + "SELECT CLIENTE, CANAL, AUTONUM, EJERCICIO, CANAL_ERP, " +
                   "TIPO, NUMERO, FECHA_COBRO, FACTURA, EFECTO, " +
                   "IMPORTE_PENDIENTE, IMPORTE_COBRO, TIPO_COBRO, " +
                   "FINALIZADO, DESCARGADO, " + "PERIODO_EJERCICIO, PERIODO_NUMERO " +
                   "FROM COBROS_REALIZADOS_bak");

        // Removing the backup keeps a later rebuild from failing on CREATE TABLE
        // COBROS_REALIZADOS_bak.
        db.execSQL("DROP TABLE COBROS_REALIZADOS_bak");
        // ── GASTOS ───────────────────────────────────────────────────────
        db.execSQL("CREATE TABLE GASTOS_bak("+
                    "EJERCICIO                  SMALLINT NOT NULL,"+
                    "CANAL                      SMALLINT NOT NULL,"+
                    "AUTONUM                    SMALLINT NOT NULL,"+
                    "FECHA                      INTEGER NOT NULL,"+
                    "REPRESENTANTE              SMALLINT,"+
                    "EMPLEADO                   SMALLINT,"+
                    "TIPO                       VARCHAR(10),"+
                    "DESCRIPCION                VARCHAR(100),"+
                    "IMPORTE                    DOUBLE,"+
                    "ESTADO                     SMALLINT,"+
                    "PERIODO_EJERCICIO          SMALLINT DEFAULT NULL," +
                    "PERIODO_NUMERO             INTEGER DEFAULT NULL," + "PRIMARY KEY (EJERCICIO, CANAL, AUTONUM) "+
                    ")");

        // Same positional mapping as the other copies: NULL goes to PERIODO_EJERCICIO and PERIODO
        // goes to PERIODO_NUMERO. The ten leading columns must stay in the order of the GASTOS_bak
        // declaration.
        db.execSQL("INSERT INTO GASTOS_bak " + "SELECT EJERCICIO, CANAL, AUTONUM, FECHA, REPRESENTANTE, EMPLEADO, " +
                   "TIPO, DESCRIPCION, IMPORTE, ESTADO, NULL, PERIODO " +
                   "FROM GASTOS");

        // The rows now live only in GASTOS_bak until the copy back below succeeds.
        db.execSQL("DROP TABLE GASTOS");

        // -- Recreate GASTOS
        db.execSQL("CREATE TABLE GASTOS("+
                    "EJERCICIO                  SMALLINT NOT NULL,"+
                    "CANAL                      SMALLINT NOT NULL,"+
                    "AUTONUM                    SMALLINT NOT NULL,"+
                    "FECHA                      INTEGER NOT NULL,"+
                    "REPRESENTANTE              SMALLINT,"+
                    "EMPLEADO                   SMALLINT,"+
                    "TIPO                       VARCHAR(10),"+
                    "DESCRIPCION                VARCHAR(100),"+
                    "IMPORTE                    DOUBLE,"+
                    "ESTADO                     SMALLINT,"+
                    "PERIODO_EJERCICIO          SMALLINT DEFAULT NULL," +
                    "PERIODO_NUMERO             INTEGER DEFAULT NULL," +   "PRIMARY KEY (EJERCICIO, CANAL, AUTONUM),"+
                    "FOREIGN KEY (TIPO) REFERENCES GASTOS_TIPOS(CODIGO) ON DELETE SET NULL ON UPDATE CASCADE"+")");

        // Copies into the table that now references GASTOS_TIPOS. With enforcement on, a non-null
        // TIPO with no matching CODIGO aborts the statement. ON DELETE SET NULL only matters for
        // later deletes.
        db.execSQL("INSERT INTO GASTOS " +
                   "SELECT EJERCICIO, CANAL, AUTONUM, FECHA, REPRESENTANTE, EMPLEADO, " +
                   "TIPO, DESCRIPCION, IMPORTE, ESTADO, " + "PERIODO_EJERCICIO, PERIODO_NUMERO " +
                   "FROM GASTOS_bak");

        // Removing the backup keeps a later rebuild from failing on CREATE TABLE GASTOS_bak.
        db.execSQL("DROP TABLE GASTOS_bak");
        // ── CARGAS ───────────────────────────────────────────────────────
        db.execSQL("CREATE TABLE CARGAS_bak (" +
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
                   "SERVER_EJERCICIO			SMALLINT," + "SERVER_NUMERO				INTEGER," +
                   "PERIODO_EJERCICIO          SMALLINT DEFAULT NULL," +
                   "PERIODO_NUMERO             INTEGER DEFAULT NULL, " +
                   "PRIMARY KEY (EJERCICIO,CANAL,TIPO,NUMERO) " +
                   ")");

        // The SELECT must yield exactly the 23 columns of CARGAS_bak, in declaration order. A
        // count mismatch is an error. Two swapped columns are stored silently in each other's
        // place.
        db.execSQL("INSERT INTO CARGAS_bak " + "SELECT EJERCICIO, CANAL, TIPO, NUMERO, ORIGEN, " +
                   "REPRESENTANTE, FECHA, FECHA_CREACION, TARIFA, " +
                   "ALMACEN_ORIGEN, ALMACEN_DESTINO, CANTIDAD, " +
                   "BULTOS, VOLUMEN, PESO, OBSERVACIONES, " + "ESTADO, ESTADO_FINALIZADO, ESTADO_DESCARGADO, " +
                   "SERVER_EJERCICIO, SERVER_NUMERO, NULL, PERIODO " +
                   "FROM CARGAS");

        // The rows now live only in CARGAS_bak until the copy back below succeeds.
        db.execSQL("DROP TABLE CARGAS");

        // -- Recreate CARGAS
        db.execSQL("CREATE TABLE CARGAS (" +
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
                   "SERVER_EJERCICIO			SMALLINT," + "SERVER_NUMERO				INTEGER," +
                   "PERIODO_EJERCICIO          SMALLINT DEFAULT NULL," +
                   "PERIODO_NUMERO             INTEGER DEFAULT NULL, " +
                   "PRIMARY KEY (EJERCICIO,CANAL,TIPO,NUMERO), " +
                   "FOREIGN KEY (ALMACEN_ORIGEN) REFERENCES ALMACENES(CODIGO) ON UPDATE CASCADE, " +
                   "FOREIGN KEY (ALMACEN_DESTINO) REFERENCES ALMACENES(CODIGO) ON UPDATE CASCADE, " +
                   "FOREIGN KEY (REPRESENTANTE) REFERENCES REPRESENTANTES(CODIGO) ON UPDATE CASCADE " +
                   ")");

        // The new CARGAS checks ALMACEN_ORIGEN, ALMACEN_DESTINO and REPRESENTANTE against their
        // parent tables when foreign keys are enforced. Any non-null value without a match aborts
        // the copy back.
        db.execSQL("INSERT INTO CARGAS " + "SELECT EJERCICIO, CANAL, TIPO, NUMERO, ORIGEN, " +
                   "REPRESENTANTE, FECHA, FECHA_CREACION, TARIFA, " +
                   "ALMACEN_ORIGEN, ALMACEN_DESTINO, CANTIDAD, " +
                   "BULTOS, VOLUMEN, PESO, OBSERVACIONES, " + "ESTADO, ESTADO_FINALIZADO, ESTADO_DESCARGADO, " +
                   "SERVER_EJERCICIO, SERVER_NUMERO, PERIODO_EJERCICIO, PERIODO_NUMERO " +
                   "FROM CARGAS_bak");

        // Removing the backup keeps a later rebuild from failing on CREATE TABLE CARGAS_bak.
        db.execSQL("DROP TABLE CARGAS_bak");
        // ── INCIDENCIAS ──────────────────────────────────────────────────
        db.execSQL("CREATE TABLE INCIDENCIAS_bak("+
                    "CLIENTE					INTEGER NOT NULL,"+
                    "CANAL						SMALLINT NOT NULL,"+
                    "AUTONUM					INTEGER NOT NULL,"+
                    "REPRESENTANTE              SMALLINT,"+
                    "FECHA						INTEGER,"+
                    "TIPO						VARCHAR(1),"+
                    "DOMICILIO 					SMALLINT,"+
                    "DETALLE					TEXT,"+
                    "ESTADO 					SMALLINT DEFAULT 0 NOT NULL,"+
                    "PERIODO_EJERCICIO          SMALLINT DEFAULT NULL," +
                    "PERIODO_NUMERO             INTEGER DEFAULT NULL," + "PRIMARY KEY (CLIENTE,CANAL,AUTONUM) "+")");

        // Positional copy: NULL fills PERIODO_EJERCICIO and the old PERIODO fills PERIODO_NUMERO.
        // The nine leading columns must follow the INCIDENCIAS_bak declaration order.
        db.execSQL("INSERT INTO INCIDENCIAS_bak " + "SELECT CLIENTE, CANAL, AUTONUM, REPRESENTANTE, " +
                   "FECHA, TIPO, DOMICILIO, DETALLE, " +
                   "ESTADO, NULL, PERIODO " +
                   "FROM INCIDENCIAS");

        // Dropped before the recreate. Because of this drop, IF NOT EXISTS on the next CREATE
        // never skips it, and the new INCIDENCIAS always gets its foreign keys.
        db.execSQL("DROP TABLE INCIDENCIAS");
        // -- Recreate INCIDENCIAS
        db.execSQL("CREATE TABLE IF NOT EXISTS INCIDENCIAS("+
                    "CLIENTE					INTEGER NOT NULL,"+
                    "CANAL						SMALLINT NOT NULL,"+
                    "AUTONUM					INTEGER NOT NULL,"+
                    "REPRESENTANTE              SMALLINT,"+
                    "FECHA						INTEGER,"+
                    "TIPO						VARCHAR(1),"+
                    "DOMICILIO 					SMALLINT,"+
                    "DETALLE					TEXT,"+
                    "ESTADO 					SMALLINT DEFAULT 0 NOT NULL,"+
                    "PERIODO_EJERCICIO          SMALLINT DEFAULT NULL," +
                    "PERIODO_NUMERO             INTEGER DEFAULT NULL," + "PRIMARY KEY (CLIENTE,CANAL,AUTONUM), "+
                    "FOREIGN KEY (CLIENTE) REFERENCES CLIENTES (AUTONUM) ON DELETE CASCADE," +
                    "FOREIGN KEY (TIPO) REFERENCES TIPOS_INCIDENCIA (CODIGO)" +")");

        // With enforcement on, CLIENTE must exist in CLIENTES, and a non-null TIPO must exist in
        // TIPOS_INCIDENCIA. Otherwise the statement aborts and the rows stay only in
        // INCIDENCIAS_bak.
        db.execSQL("INSERT INTO INCIDENCIAS " + "SELECT CLIENTE, CANAL, AUTONUM, REPRESENTANTE, " +
                   "FECHA, TIPO, DOMICILIO, DETALLE, " +
                   "ESTADO, " + "PERIODO_EJERCICIO, PERIODO_NUMERO " +
                   "FROM INCIDENCIAS_bak");

        // Removing the backup keeps a later rebuild from failing on CREATE TABLE INCIDENCIAS_bak.
        db.execSQL("DROP TABLE INCIDENCIAS_bak");

        // ── SERVICIOS ────────────────────────────────────────────────────
        // 1. Copy statement; CANAL is filled with the device's current channel
        String copySQL = "INSERT INTO SERVICIOS_bak " + "SELECT AUTONUM, " + AppSettings.getInstance(ctx).getDeviceChannel() + ", " +
                         "FECHA_CREACION, ID_ORDEN, " + "CLIENTE, DOMICILIO, CENTRO_COSTE, " + "CONTRATO_MANT, REVISION, GARANTIA, " +
                         "EMPLEADO, SECCION, HORAS_REALES, " + "FINALIZADO, ESTADO, SERVER_AUTONUM, NULL, PERIODO " +
                         "FROM SERVICIOS ";

        // 2. Create SERVICIOS_bak table
        db.execSQL("CREATE TABLE SERVICIOS_bak( " + "AUTONUM             INTEGER NOT NULL, " +
                   "CANAL               SMALLINT DEFAULT 0 NOT NULL, " + "FECHA_CREACION	  	 INTEGER, " +
                   "ID_ORDEN			 INTEGER, " + "CLIENTE             INTEGER NOT NULL, " + "DOMICILIO           SMALLINT, " +
                   "CENTRO_COSTE	 	 INTEGER, " + "CONTRATO_MANT		 INTEGER, " + "REVISION			 SMALLINT DEFAULT 0 NOT NULL, " +
                   "GARANTIA			 SMALLINT DEFAULT 0 NOT NULL, " + "EMPLEADO        	 SMALLINT, " +
                   "SECCION 			 SMALLINT, " + "HORAS_REALES	  	 FLOAT, " + "FINALIZADO          SMALLINT DEFAULT 0 NOT NULL, " +
                   "ESTADO              SMALLINT DEFAULT 0 NOT NULL, " + "SERVER_AUTONUM      INTEGER, " +
                   "PERIODO_EJERCICIO   SMALLINT DEFAULT NULL, " + "PERIODO_NUMERO      INTEGER DEFAULT NULL, " +
                   "PRIMARY KEY (AUTONUM) " + ")");

        // 3. Copy data from SERVICIOS to SERVICIOS_bak
        db.execSQL(copySQL);

        // 4. Drop the original SERVICIOS table
        db.execSQL("DROP TABLE SERVICIOS");

        // 5. Create the new SERVICIOS table with its foreign keys
        db.execSQL("CREATE TABLE SERVICIOS( " + "AUTONUM             INTEGER NOT NULL, " +
                   "CANAL               SMALLINT DEFAULT 0 NOT NULL, " + "FECHA_CREACION	  	 INTEGER, " +
                   "ID_ORDEN			 INTEGER, " + "CLIENTE             INTEGER NOT NULL, " + "DOMICILIO           SMALLINT, " +
                   "CENTRO_COSTE	 	 INTEGER, " + "CONTRATO_MANT		 INTEGER, " + "REVISION			 SMALLINT DEFAULT 0 NOT NULL, " +
                   "GARANTIA			 SMALLINT DEFAULT 0 NOT NULL, " + "EMPLEADO        	 SMALLINT, " +
                   "SECCION 			 SMALLINT, " + "HORAS_REALES	  	 FLOAT, " + "FINALIZADO          SMALLINT DEFAULT 0 NOT NULL, " +
                   "ESTADO              SMALLINT DEFAULT 0 NOT NULL, " + "SERVER_AUTONUM      INTEGER, " +
                   "PERIODO_EJERCICIO   SMALLINT DEFAULT NULL, " + "PERIODO_NUMERO      INTEGER DEFAULT NULL, " +
                   "PRIMARY KEY (AUTONUM), " +
                   "FOREIGN KEY (CLIENTE) REFERENCES CLIENTES (AUTONUM) ON UPDATE CASCADE, " +
                   "FOREIGN KEY (ID_ORDEN) REFERENCES ORDENES_TRABAJO (AUTONUM) ON DELETE SET NULL ON UPDATE CASCADE, " +
                   "FOREIGN KEY (CENTRO_COSTE) REFERENCES CENTROS_COSTE (AUTONUM) ON DELETE SET NULL ON UPDATE CASCADE, " +
                   "FOREIGN KEY (CONTRATO_MANT) REFERENCES CONTRATOS_MANT (NUMERO) ON DELETE SET NULL ON UPDATE CASCADE, " +
                   "FOREIGN KEY (EMPLEADO) REFERENCES EMPLEADOS (CODIGO) ON DELETE SET NULL ON UPDATE CASCADE, " +
                   "FOREIGN KEY (SECCION) REFERENCES SECCIONES (CODIGO) ON DELETE SET NULL ON UPDATE CASCADE " + ")");

        // 6. Copy data from SERVICIOS_bak back to the new SERVICIOS
        String copyBackSQL =
            "INSERT INTO SERVICIOS " + "SELECT AUTONUM, CANAL, FECHA_CREACION, ID_ORDEN, " + "CLIENTE, DOMICILIO, CENTRO_COSTE, " +
            "CONTRATO_MANT, REVISION, GARANTIA, " + "EMPLEADO, SECCION, HORAS_REALES, " + "FINALIZADO, ESTADO, SERVER_AUTONUM, " +
            "PERIODO_EJERCICIO, PERIODO_NUMERO " +
            "FROM SERVICIOS_bak ";

        // CANAL comes from SERVICIOS_bak. Every row therefore carries the single channel value
        // that was read once, when copySQL was built. The primary key is AUTONUM alone, so giving
        // all rows the same CANAL cannot make keys collide. The rows now meet five foreign keys.
        // When enforcement is on, a non-null CLIENTE, ID_ORDEN, CENTRO_COSTE, CONTRATO_MANT,
        // EMPLEADO or SECCION with no matching parent row aborts the statement. ON DELETE SET NULL
        // only acts on later deletes of parent rows, not on this insert.
        db.execSQL(copyBackSQL);

        // 7. Drop the SERVICIOS_bak table
        db.execSQL("DROP TABLE SERVICIOS_bak");
    }
}
