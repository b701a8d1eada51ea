package app.database;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import app.document.Document;
import app.jobs.Order;
import app.jobs.ServiceReport;
import app.prefs.AppSettings;
import app.util.FileTools;
import java.io.File;
import java.util.ArrayList;
import java.util.List;


// Private static schema upgrade steps that alter or create database tables.
public class SchemaUpgrades {

    /**
     * Unlike the PERIODOS_MOVIMIENTOS columns, these ALTERs are not guarded, so running this step
     * twice throws on the duplicate column.
     */
    private static void upgradeCentrosAndPeriodos(SQLiteDatabase db)
    {
        db.execSQL("ALTER TABLE CENTROS_COSTE ADD COLUMN REPRESENTANTE_NOMBRE VARCHAR(50)");
        db.execSQL("ALTER TABLE CENTROS_COSTE ADD COLUMN EMPLEADO_NOMBRE VARCHAR(100)");

        // A failure here, such as a column that already exists, is only logged so the PERIODOS
        // rebuild still runs. If LATITUD fails, LONGITUD is not attempted.
        try {
            db.execSQL("ALTER TABLE PERIODOS_MOVIMIENTOS ADD COLUMN LATITUD DOUBLE DEFAULT 0 NOT NULL");
            db.execSQL("ALTER TABLE PERIODOS_MOVIMIENTOS ADD COLUMN LONGITUD DOUBLE DEFAULT 0 NOT NULL");
        }
        catch(Exception e)  {
            e.printStackTrace();
        }

        // Without IF EXISTS this throws when PERIODOS is absent. Every existing row is lost, and
        // the table below starts empty.
        db.execSQL("DROP TABLE PERIODOS");
        // Crear periodos
        db.execSQL("CREATE TABLE IF NOT EXISTS PERIODOS ("
                + "EJERCICIO                  SMALLINT NOT NULL,"
                + "CANAL                      SMALLINT NOT NULL,"
                + "NUMERO                     INTEGER NOT NULL,"
                + "CODIGO                     INTEGER,"
                + "REPRESENTANTE              SMALLINT,"
                + "EMPLEADO                   SMALLINT,"
                + "FECHA                      INTEGER,"
                + "FECHA_INICIO               INTEGER,"
                + "FECHA_FIN                  INTEGER,"
                + "ESTADO                     INTEGER,"
                + "SERVER_EJERCICIO           INTEGER,"
                + "SERVER_NUMERO              INTEGER,"
                + "PRIMARY KEY (EJERCICIO,CANAL,NUMERO))");
    }

    private static void addDesfasadoToFormasPago(SQLiteDatabase db)
    {
        // SQLite only accepts an added NOT NULL column with a non-null default, so existing rows
        // get 0.
        db.execSQL("ALTER TABLE FORMASPAGO ADD COLUMN DESFASADO SMALLINT DEFAULT 0 NOT NULL");
    }

    private static void addAppVersionToRegistros(SQLiteDatabase db)
    {
        db.execSQL("ALTER TABLE REGISTROS ADD COLUMN APP_VERSION_CODE INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE REGISTROS ADD COLUMN APP_VERSION_NAME TEXT DEFAULT NULL");
    }

    private static void createHistoricoServicios(SQLiteDatabase db)
    {
        // The cascades apply only while SQLite foreign-key enforcement is on for the connection.
        db.execSQL("CREATE TABLE IF NOT EXISTS HISTORICO_SERVICIOS ("
                + "CLIENTE                    INTEGER NOT NULL,"
                + "AUTONUM\t\t\t\t    INTEGER NOT NULL,"
                + "FECHA_SERVICIO\t\t\t\tINTEGER,"
                + "ORDEN_REF  \t\t\t\tINTEGER NOT NULL,"
                + "LIN_SERVICIO\t\t\t\tSMALLINT NOT NULL,"
                + "SERVICIO_REF\t\t\t\tVARCHAR(25),"
                + "EMPLEADO_CODIGO\t\t\tINTEGER,"
                + "EMPLEADO_NOMBRE            VARCHAR(50),"
                + "CENTRO_COSTE_REF           VARCHAR(50),"
                + "TRABAJO_REALIZAR           TEXT,"
                + "DIAGNOSTICO                TEXT,"
                + "TRABAJO_REALIZADO          TEXT,"
                + "REVISION                   SMALLINT DEFAULT 0 NOT NULL,"
                + "GARANTIA                   SMALLINT DEFAULT 0 NOT NULL,"
                + "FECHA_MODIFICACION         INTEGER,"
                + "PRIMARY KEY (CLIENTE,AUTONUM),"
                + "FOREIGN KEY (CLIENTE) REFERENCES CLIENTES(AUTONUM) ON UPDATE CASCADE ON DELETE CASCADE)");
    }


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

    /** Añade la columna DETALLES a HISTORICO_SERVICIOS y las columnas
     * MARCA, MODELO y UBICACION a CENTROS_COSTE. */
    private static void addServiceAndCostCenterColumns(SQLiteDatabase db) {
        // SQLite rejects ADD COLUMN for a column that already exists. If any of these four
        // statements fails, the later ones are not reached.
        db.execSQL("ALTER TABLE HISTORICO_SERVICIOS ADD COLUMN DETALLES TEXT");
        db.execSQL("ALTER TABLE CENTROS_COSTE ADD COLUMN MARCA TEXT");
        db.execSQL("ALTER TABLE CENTROS_COSTE ADD COLUMN MODELO TEXT");
        db.execSQL("ALTER TABLE CENTROS_COSTE ADD COLUMN UBICACION TEXT");
    }

    /**
     * Creates the attachments table for services, with one row per attached file.
     */
    private static void createServiceAttachmentsTable(SQLiteDatabase db) {
        // IF NOT EXISTS lets this statement run again without error. Attachment lines are numbered
        // per service by LINEA, and they follow their service on update or delete while foreign
        // keys are enforced.
        db.execSQL("CREATE TABLE IF NOT EXISTS SERVICIOS_ADJUNTOS("
                + " AUTONUM            INTEGER NOT NULL,"
                + " LINEA              SMALLINT NOT NULL,"
                + " FILE_NAME          TEXT,"
                + " FILE_MIME          TEXT,"
                + " LOCAL_PATH         TEXT,"
                + " DRIVE_ID           TEXT,"      // GoogleDrive fileId
                + " DRIVE_WEBLINK      TEXT,"
                + " DRIVE_CONTENTLINK  TEXT"
                + ", PRIMARY KEY (AUTONUM,LINEA)"
                + ", FOREIGN KEY (AUTONUM) REFERENCES SERVICIOS (AUTONUM)"
                + " ON DELETE CASCADE ON UPDATE CASCADE"
                + " )");
    }

    /**
     * Adds the Drive folder column to the attachments table.
     */
    private static void addAttachmentDriveFolderColumn(SQLiteDatabase db) {
        // Needs SERVICIOS_ADJUNTOS to exist already. ADD COLUMN fails if DRIVE_FOLDER_ID is
        // already present, so this must run only once.
        db.execSQL("ALTER TABLE SERVICIOS_ADJUNTOS ADD COLUMN DRIVE_FOLDER_ID TEXT");
    }

    /** Reconstruye la tabla MOVIMIENTOS añadiendo la columna TIPO a la clave
     * primaria, pasando los datos por una tabla intermedia:
     * 1) Copia los movimientos a la tabla intermedia.
     * 2) Borra la tabla original.
     * 3) Reconstruye la tabla.
     * 4) Vuelve a copiar los movimientos y borra la tabla intermedia. */
    private static void rebuildMovementsTable(SQLiteDatabase database) {
        // 1.1) Creo una tabla intermedia igual a MOVIMIENTOS.
        database.execSQL("CREATE TABLE MOVIMIENTOS_bak (FECHA                    INTEGER NOT NULL," +
                " NUMERO                   INTEGER NOT NULL, TABLA                    VARCHAR(50) NOT NULL," +
                " HORA                     INTEGER NOT NULL, REFERENCIA1              VARCHAR(25) NOT NULL," +
                " REFERENCIA2              VARCHAR(25), REFERENCIA3              VARCHAR(25), " +
                "REFERENCIA4              VARCHAR(25)," +
                " REFERENCIA5              VARCHAR(25), REFERENCIA6              VARCHAR(25), " +
                "REFERENCIA7              VARCHAR(25)," +
                " REFERENCIA8              VARCHAR(25), ACCION                   VARCHAR(5), PRIMARY KEY (FECHA,NUMERO))");
        // 1.2) Paso todas las líneas de MOVIMIENTOS a la tabla intermedia.
        database.execSQL("INSERT INTO MOVIMIENTOS_bak SELECT FECHA, NUMERO, TABLA, HORA, " +
                "REFERENCIA1, REFERENCIA2, REFERENCIA3, REFERENCIA4," +
                " REFERENCIA5, REFERENCIA6, REFERENCIA7, REFERENCIA8, ACCION FROM MOVIMIENTOS");
        // 2) Borro la tabla original.
        database.execSQL("DROP TABLE MOVIMIENTOS");
        // 3) Reconstruyo la tabla MOVIMIENTOS con la nueva estructura.
        database.execSQL("CREATE TABLE MOVIMIENTOS (FECHA                    INTEGER NOT NULL," +
                " NUMERO                   INTEGER NOT NULL, TIPO                     VARCHAR(1) NOT " +
                "NULL, TABLA                    VARCHAR(50) NOT NULL," +
                " HORA                     INTEGER NOT NULL, REFERENCIA1              VARCHAR(25) NOT" +
                " NULL, REFERENCIA2              VARCHAR(25), REFERENCIA3              VARCHAR(25), " +
                "REFERENCIA4              VARCHAR(25),"
                + " REFERENCIA5              VARCHAR(25), REFERENCIA6              VARCHAR(25), " +
                "REFERENCIA7              VARCHAR(25),"
                + " REFERENCIA8              VARCHAR(25), ACCION                   VARCHAR(5), " +
                "PRIMARY KEY (FECHA,NUMERO,TIPO))");
        // 4.1) Vuelvo a añadir los movimientos. El campo Tipo siempre se fija en "L".
        database.execSQL("INSERT INTO MOVIMIENTOS SELECT FECHA, NUMERO, 'L', TABLA, HORA, " +
                "REFERENCIA1, REFERENCIA2, REFERENCIA3, REFERENCIA4, REFERENCIA5, " +
                "REFERENCIA6, REFERENCIA7, REFERENCIA8, ACCION FROM MOVIMIENTOS_bak");
        // 4.2) Borro la tabla intermedia.
        database.execSQL("DROP TABLE MOVIMIENTOS_bak");
    }

    /** Añade la columna con la carpeta de Drive de cada servicio. */
    private static void addServiceDriveFolderColumn(SQLiteDatabase db) {
        // Needs SERVICIOS to exist, and like every ADD COLUMN here it cannot be repeated.
        db.execSQL("ALTER TABLE SERVICIOS ADD COLUMN DRIVE_FOLDER_ID TEXT");
    }

    /** Cambios de base datos para los informes y los datos de cliente de las ordenes de trabajo. */
    private static void createReportTablesAndClientColumns(SQLiteDatabase db) {
        // Tipos de Informes.
        db.execSQL("CREATE TABLE IF NOT EXISTS TIPOS_INFORMES ("
                + "ID                        SMALLINT NOT NULL, "

                + "TIPO                      VARCHAR(1) NOT NULL, "
                + "DESCRIPCION               VARCHAR(50), "
                + "PAGINA_ANCHO              SMALLINT DEFAULT 0 NOT NULL, "
                + "PAGINA_ALTO               SMALLINT DEFAULT 0 NOT NULL, "
                + "PAGINA_MARGEN             SMALLINT DEFAULT 0 NOT NULL, "
                + "DETALLES_CANTIDAD         SMALLINT DEFAULT 0 NOT NULL, "

                + "PRIMARY KEY (ID)"
                + ")");

        // Both cascades apply only when SQLite foreign key enforcement is enabled on the
        // connection. Each detail row is keyed by its report ID plus REGISTRO.
        db.execSQL("CREATE TABLE IF NOT EXISTS TIPOS_INFORMES_DETALLES ("
                + "ID                        SMALLINT NOT NULL, "

                + "REGISTRO                  SMALLINT NOT NULL, "
                + "GRUPO                     VARCHAR(1) NOT NULL, "
                + "ORDEN                     SMALLINT DEFAULT 1 NOT NULL, "
                + "DATO_TIPO                 VARCHAR(4) NOT NULL, "
                + "DATO_NOMBRE               VARCHAR(100) NOT NULL, "
                + "POSICION_Y                SMALLINT DEFAULT 0 NOT NULL, "
                + "POSICION_X                SMALLINT DEFAULT 0 NOT NULL, "
                + "LONGITUD                  SMALLINT DEFAULT 0 NOT NULL, "
                + "ESTILO_FUENTE             VARCHAR(3) NOT NULL, "
                + "ALINEACION                SMALLINT DEFAULT 0 NOT NULL, "

                + "PRIMARY KEY (ID,REGISTRO),"
                + "FOREIGN KEY (ID) REFERENCES TIPOS_INFORMES(ID)"
                + " ON UPDATE CASCADE ON DELETE CASCADE"
                + ")");

        // Columnas con los datos del cliente en la orden de trabajo.
        db.execSQL("ALTER TABLE ORDENES_TRABAJO ADD COLUMN CLI_NIF VARCHAR(20)");
        // Existing orders get NULL in every new CLI_ column. The backfill relies on this, since it
        // selects rows by CLI_NOMBRE IS NULL and CLI_DIRECCION IS NULL, so these columns must
        // exist before it runs.
        db.execSQL("ALTER TABLE ORDENES_TRABAJO ADD COLUMN CLI_NOMBRE VARCHAR(50)");
        db.execSQL("ALTER TABLE ORDENES_TRABAJO ADD COLUMN CLI_MARCA VARCHAR(35)");
        db.execSQL("ALTER TABLE ORDENES_TRABAJO ADD COLUMN CLI_DIRECCION VARCHAR(45)");
        db.execSQL("ALTER TABLE ORDENES_TRABAJO ADD COLUMN CLI_ANEXO_DIRECCION VARCHAR(45)");
        db.execSQL("ALTER TABLE ORDENES_TRABAJO ADD COLUMN CLI_CODIGO_POSTAL VARCHAR(12)");
        db.execSQL("ALTER TABLE ORDENES_TRABAJO ADD COLUMN CLI_POBLACION VARCHAR(35)");
        db.execSQL("ALTER TABLE ORDENES_TRABAJO ADD COLUMN CLI_PROVINCIA VARCHAR(25)");
        db.execSQL("ALTER TABLE ORDENES_TRABAJO ADD COLUMN CLI_CODIGO_PAIS VARCHAR(2)");
        db.execSQL("ALTER TABLE ORDENES_TRABAJO ADD COLUMN CLI_PAIS VARCHAR(25)");
        db.execSQL("ALTER TABLE ORDENES_TRABAJO ADD COLUMN CLI_PREFIJO VARCHAR(6)");
        db.execSQL("ALTER TABLE ORDENES_TRABAJO ADD COLUMN CLI_TELEFONO1 VARCHAR(20)");
        db.execSQL("ALTER TABLE ORDENES_TRABAJO ADD COLUMN CLI_TELEFONO2 VARCHAR(20)");
        db.execSQL("ALTER TABLE ORDENES_TRABAJO ADD COLUMN CLI_FAX VARCHAR(20)");
        db.execSQL("ALTER TABLE ORDENES_TRABAJO ADD COLUMN CLI_E_MAIL VARCHAR(60)");
        db.execSQL("ALTER TABLE ORDENES_TRABAJO ADD COLUMN CLI_CONTACTO VARCHAR(35)");
        db.execSQL("ALTER TABLE ORDENES_TRABAJO ADD COLUMN CLI_PROFESIONAL VARCHAR(1)");
    }

    /** Rellena los datos del cliente de las ordenes de trabajo a partir
     * de CLIENTES y DOMICILIOS. */
    private static void backfillWorkOrderClientData(SQLiteDatabase db) {
        // Datos generales del cliente, para las líneas que aún no los tienen.
        db.execSQL("UPDATE ORDENES_TRABAJO SET "
                + "CLI_NIF = (SELECT NIF FROM CLIENTES WHERE CLIENTES.AUTONUM = ORDENES_TRABAJO.CLIENTE),"
                + "CLI_NOMBRE = (SELECT NOMBRE FROM CLIENTES WHERE CLIENTES.AUTONUM = ORDENES_TRABAJO.CLIENTE),"
                + "CLI_MARCA = (SELECT MARCA FROM CLIENTES WHERE CLIENTES.AUTONUM = ORDENES_TRABAJO.CLIENTE),"
                + "CLI_E_MAIL = (SELECT E_MAIL FROM CLIENTES WHERE CLIENTES.AUTONUM = ORDENES_TRABAJO.CLIENTE)"
                + " WHERE ORDENES_TRABAJO.CLI_NOMBRE IS NULL");
        // Each subselect yields NULL when no DOMICILIOS row matches, so an unmatched row keeps
        // CLI_DIRECCION NULL. Filtering on CLI_DIRECCION IS NULL leaves rows that already hold
        // address data untouched.
        db.execSQL("UPDATE ORDENES_TRABAJO SET "
                + "CLI_DIRECCION = (SELECT DIRECCION FROM DOMICILIOS WHERE DOMICILIOS.AUTONUM = ORDENES_TRABAJO.DOMICILIO),"
                + "CLI_ANEXO_DIRECCION = (SELECT ANEXO_DIRECCION FROM DOMICILIOS WHERE DOMICILIOS.AUTONUM = ORDENES_TRABAJO.DOMICILIO),"
                + "CLI_CODIGO_POSTAL = (SELECT CODIGO_POSTAL FROM DOMICILIOS WHERE DOMICILIOS.AUTONUM = ORDENES_TRABAJO.DOMICILIO),"
                + "CLI_POBLACION = (SELECT POBLACION FROM DOMICILIOS WHERE DOMICILIOS.AUTONUM = ORDENES_TRABAJO.DOMICILIO),"
                + "CLI_PROVINCIA = (SELECT PROVINCIA FROM DOMICILIOS WHERE DOMICILIOS.AUTONUM = ORDENES_TRABAJO.DOMICILIO),"
                + "CLI_CODIGO_PAIS = (SELECT CODIGO_PAIS FROM DOMICILIOS WHERE DOMICILIOS.AUTONUM = ORDENES_TRABAJO.DOMICILIO),"
                + "CLI_PAIS = (SELECT PAIS FROM DOMICILIOS WHERE DOMICILIOS.AUTONUM = ORDENES_TRABAJO.DOMICILIO),"
                + "CLI_PREFIJO = (SELECT PREFIJO FROM DOMICILIOS WHERE DOMICILIOS.AUTONUM = ORDENES_TRABAJO.DOMICILIO),"
                + "CLI_TELEFONO1 = (SELECT TELEFONO1 FROM DOMICILIOS WHERE DOMICILIOS.AUTONUM = ORDENES_TRABAJO.DOMICILIO),"
                + "CLI_TELEFONO2 = (SELECT TELEFONO2 FROM DOMICILIOS WHERE DOMICILIOS.AUTONUM = ORDENES_TRABAJO.DOMICILIO),"
                + "CLI_FAX = (SELECT FAX FROM DOMICILIOS WHERE DOMICILIOS.AUTONUM = ORDENES_TRABAJO.DOMICILIO),"
                + "CLI_CONTACTO = (SELECT CONTACTO FROM DOMICILIOS WHERE DOMICILIOS.AUTONUM = ORDENES_TRABAJO.DOMICILIO)"
                + " WHERE ORDENES_TRABAJO.CLI_DIRECCION IS NULL AND ORDENES_TRABAJO.DOMICILIO <> -1");
        // Runs after the previous statement and covers only rows whose DOMICILIO is -1, which take
        // the address from the client record instead. Rows with another DOMICILIO that matched no
        // DOMICILIOS row keep a NULL CLI_DIRECCION here.
        db.execSQL("UPDATE ORDENES_TRABAJO SET "
                // Si CLI_DIRECCION es NULL no se han añadido datos de cliente. Si el
                // domicilio es -1, se recuperan el registro de cliente, si no, el de domicilio
                // correspondiente.
                + "CLI_DIRECCION = (SELECT DIRECCION FROM CLIENTES WHERE CLIENTES.AUTONUM = ORDENES_TRABAJO.CLIENTE),"
                + "CLI_ANEXO_DIRECCION = (SELECT ANEXO_DIRECCION FROM CLIENTES WHERE CLIENTES.AUTONUM = ORDENES_TRABAJO.CLIENTE),"
                + "CLI_CODIGO_POSTAL = (SELECT CODIGO_POSTAL FROM CLIENTES WHERE CLIENTES.AUTONUM = ORDENES_TRABAJO.CLIENTE),"
                + "CLI_POBLACION = (SELECT POBLACION FROM CLIENTES WHERE CLIENTES.AUTONUM = ORDENES_TRABAJO.CLIENTE),"
                + "CLI_PROVINCIA = (SELECT PROVINCIA FROM CLIENTES WHERE CLIENTES.AUTONUM = ORDENES_TRABAJO.CLIENTE),"
                + "CLI_CODIGO_PAIS = (SELECT CODIGO_PAIS FROM CLIENTES WHERE CLIENTES.AUTONUM = ORDENES_TRABAJO.CLIENTE),"
                + "CLI_PAIS = (SELECT PAIS FROM CLIENTES WHERE CLIENTES.AUTONUM = ORDENES_TRABAJO.CLIENTE),"
                + "CLI_PREFIJO = (SELECT PREFIJO FROM CLIENTES WHERE CLIENTES.AUTONUM = ORDENES_TRABAJO.CLIENTE),"
                + "CLI_TELEFONO1 = (SELECT TELEFONO1 FROM CLIENTES WHERE CLIENTES.AUTONUM = ORDENES_TRABAJO.CLIENTE),"
                + "CLI_TELEFONO2 = (SELECT TELEFONO2 FROM CLIENTES WHERE CLIENTES.AUTONUM = ORDENES_TRABAJO.CLIENTE),"
                + "CLI_FAX = (SELECT FAX FROM CLIENTES WHERE CLIENTES.AUTONUM = ORDENES_TRABAJO.CLIENTE),"
                + "CLI_CONTACTO = (SELECT CONTACTO FROM CLIENTES WHERE CLIENTES.AUTONUM = ORDENES_TRABAJO.CLIENTE)"
                + " WHERE ORDENES_TRABAJO.CLI_DIRECCION IS NULL AND ORDENES_TRABAJO.DOMICILIO = -1");

    }

    /**
     * Adds FIRMA_PATH to DOCUMENTOS and fills it only for documents whose signature image exists
     * on disk. Because it starts with ALTER TABLE ADD COLUMN, it fails if the column is already
     * there.
     */
    private static void addSignaturePaths(SQLiteDatabase db, Context context) {
        // Añado una columna para indicar (por ruta) imagen de la firma.
        db.execSQL("ALTER TABLE DOCUMENTOS ADD COLUMN FIRMA_PATH TEXT");

        // Obtengo datos de cada documento.
        List<Document> data = new ArrayList<>();
        Cursor lines = db.rawQuery("SELECT EJERCICIO, CANAL, TIPO, NUMERO, ERP_DOCUMENTO"
                + " FROM DOCUMENTOS", null);
        // On an empty DOCUMENTOS table nothing is collected and only the new column is added.
        if (lines != null && lines.getCount() > 0) {
            lines.moveToFirst();
            do {
                int year = lines.getInt(0);
                int series = lines.getInt(1);
                // Only the first character of TIPO is kept, so the update below matches a row only
                // when its TIPO is exactly one character long.
                char type = lines.getString(2).charAt(0);
                int serial = lines.getInt(3);
                // A NULL ERP_DOCUMENTO stays null instead of being read as text.
                String customNumber = lines.isNull(4) ? null : lines.getString(4);
                Document document2 = new Document(year, series, type, serial);
                document2.setCustomNumber(customNumber);
                data.add(document2);
            } while (lines.moveToNext());
        }
        if (lines != null) lines.close();

        // Busco la firma de cada documento, si existe, y establezco en la tabla su ruta.
        for(int i = 0; i < data.size(); i++) {
            // All keys are read into the list first, and the updates run afterwards.
            Document d2 = data.get(i);
            // The path is derived from the document's formatted code. A document with no file at
            // that path keeps FIRMA_PATH NULL.
            String fileName = "sgn_" + FileTools.toSafeFileName(d2.getFormattedCode()) + ".jpg";
            // The file name is appended directly, so this relies on the directory string ending
            // with a separator.
            String filePath = FileTools.getDocumentSignaturesDir(context) + fileName;
            File f1 = new File(filePath);
            if (f1.exists()) {
                ContentValues cv = new ContentValues();
                cv.put("FIRMA_PATH", f1.getPath());
                // TIPO is compared with a one-character string built from the char read earlier.
                // The numeric keys are bound as text, and SQLite's column affinity still lets them
                // match the INTEGER columns.
                db.update("DOCUMENTOS", cv, "EJERCICIO=? AND CANAL=? AND TIPO=? AND NUMERO=?",
                        new String[]{String.valueOf(d2.getYear()), String.valueOf(d2.getSeries()),
                                "" + d2.getType(), String.valueOf(d2.getNumber())});
            }
        }
    }



    /**
     * Rebuilds PRIORIDADES with an integer key and ORDENES_TRABAJO with retyped columns and
     * foreign keys, carrying existing rows across, with foreign key enforcement switched off for
     * the duration.
     */
    private static void executeUpgrade25(SQLiteDatabase db) {
        // ###############################
        // ### Cambiar prioridades
        // ###############################
        try {
            // Foreign key enforcement is off while tables are dropped and recreated, so DROP TABLE
            // neither runs ON DELETE actions nor fails on rows that still reference the dropped
            // table. Android rejects this call while a transaction is open; the exception is only
            // printed, and the rebuild then runs with enforcement as it was.
            db.setForeignKeyConstraintsEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Cursor cursor;

        // SQLite cannot change a column's type or add foreign keys to an existing table, so each
        // table is copied to a _bak table, dropped, recreated and refilled. IF NOT EXISTS keeps a
        // _bak table left by an interrupted run, and its rows would then clash with this copy on
        // CODIGO.
        db.execSQL("CREATE TABLE IF NOT EXISTS PRIORIDADES_bak("
                + " CODIGO                    VARCHAR(1) NOT NULL,"
                + " DESCRIPCION               VARCHAR(50),"
                + " PRIMARY KEY (CODIGO))");

        // The INSERT has no column list, so the SELECT must name columns in the _bak table's
        // declared order.
        db.execSQL("INSERT INTO PRIORIDADES_bak SELECT CODIGO, DESCRIPCION FROM PRIORIDADES");

        db.execSQL("DROP TABLE PRIORIDADES");

        // PRIORIDADES is rebuilt before ORDENES_TRABAJO because the new PRIORIDAD column is a
        // SMALLINT foreign key to this SMALLINT CODIGO.
        db.execSQL("CREATE TABLE IF NOT EXISTS PRIORIDADES("
                + " CODIGO                    SMALLINT NOT NULL,"
                + " DESCRIPCION               VARCHAR(50),"
                + " PRIMARY KEY (CODIGO))");

        // Codes must be digits: SQLite casts non-numeric text to 0, so two such codes collide on
        // the primary key and this INSERT fails.
        db.execSQL("INSERT INTO PRIORIDADES SELECT CAST(CODIGO AS INT), DESCRIPCION FROM PRIORIDADES_bak");

        db.execSQL("DROP TABLE PRIORIDADES_bak");


        // ###############################
        // ### ORDENES_TRABAJO
        // ###############################
        db.execSQL("CREATE TABLE IF NOT EXISTS ORDENES_TRABAJO_bak("
                + " AUTONUM                    INTEGER NOT NULL,"
                + " REFERENCIA                 INTEGER,"
                + " FECHA                      INTEGER,"
                + " FECHA_CREACION             INTEGER,"
                + " FECHA_SERVICIO             INTEGER,"
                + " EMPLEADO                   SMALLINT,"
                + " SECCION                    SMALLINT,"
                + " TRABAJO_REALIZAR           TEXT,"
                + " DIAGNOSTICO                TEXT,"
                + " REVISION                   SMALLINT DEFAULT 0 NOT NULL,"
                + " GARANTIA                   SMALLINT DEFAULT 0 NOT NULL,"
                + " CLIENTE                    INTEGER NOT NULL,"
                + " DOMICILIO                  SMALLINT,"
                + " CENTRO_COSTE               INTEGER,"
                + " CONTRATO_MANT              INTEGER,"
                + " DEPARTAMENTO               SMALLINT DEFAULT 1 NOT NULL,"
                + " TARIFA                     SMALLINT,"
                + " ALMACEN                    SMALLINT,"
                + " ESTADO_ERP                 VARCHAR(1),"
                + " PRIORIDAD                  VARCHAR(1),"
                + " ORIGEN                     VARCHAR(1),"
                + " CITA_CONFIRMADA            SMALLINT DEFAULT 0 NOT NULL,"
                + " ESTADO                     SMALLINT DEFAULT 0,"
                + " SERVER_AUTONUM             INTEGER NOT NULL,"
                + " CLI_NIF                    VARCHAR(20),"
                + " CLI_NOMBRE                 VARCHAR(50),"
                + " CLI_MARCA                  VARCHAR(35),"
                + " CLI_DIRECCION              VARCHAR(45),"
                + " CLI_ANEXO_DIRECCION        VARCHAR(45),"
                + " CLI_CODIGO_POSTAL          VARCHAR(12),"
                + " CLI_POBLACION              VARCHAR(35),"
                + " CLI_PROVINCIA              VARCHAR(25),"
                + " CLI_CODIGO_PAIS            VARCHAR(2),"
                + " CLI_PAIS                   VARCHAR(25),"
                + " CLI_PREFIJO                VARCHAR(6),"
                + " CLI_TELEFONO1              VARCHAR(20),"
                + " CLI_TELEFONO2              VARCHAR(20),"
                + " CLI_FAX                    VARCHAR(20),"
                + " CLI_E_MAIL                 VARCHAR(60),"
                + " CLI_CONTACTO               VARCHAR(35),"
                + " CLI_PROFESIONAL            VARCHAR(1),"
                + " PRIMARY KEY (AUTONUM) )");

        // As with PRIORIDADES, positions in this SELECT must match the _bak column order. The _bak
        // table declares no foreign keys, so no row is rejected for its references.
        db.execSQL("INSERT INTO ORDENES_TRABAJO_bak SELECT AUTONUM, REFERENCIA, FECHA, FECHA_CREACION, FECHA_SERVICIO, EMPLEADO, SECCION, TRABAJO_REALIZAR,"
                        + " DIAGNOSTICO, REVISION, GARANTIA, CLIENTE, DOMICILIO, CENTRO_COSTE, CONTRATO_MANT, DEPARTAMENTO, TARIFA,"
                        + " ALMACEN, ESTADO_ERP, PRIORIDAD, ORIGEN, CITA_CONFIRMADA, ESTADO, SERVER_AUTONUM, CLI_NIF, CLI_NOMBRE, CLI_MARCA,"
                        + " CLI_DIRECCION, CLI_ANEXO_DIRECCION, CLI_CODIGO_POSTAL, CLI_POBLACION, CLI_PROVINCIA, CLI_CODIGO_PAIS, CLI_PAIS, CLI_PREFIJO,"
                        + " CLI_TELEFONO1, CLI_TELEFONO2, CLI_FAX, CLI_E_MAIL, CLI_CONTACTO, CLI_PROFESIONAL FROM ORDENES_TRABAJO");

        db.execSQL("DROP TABLE ORDENES_TRABAJO");

        // Compared with the backup layout, PRIORIDAD and CLI_PROFESIONAL become SMALLINT and the
        // foreign keys are declared.
        db.execSQL("CREATE TABLE IF NOT EXISTS ORDENES_TRABAJO("
                + " AUTONUM                    INTEGER NOT NULL,"
                + " REFERENCIA                 INTEGER,"
                + " FECHA                      INTEGER,"
                + " FECHA_CREACION             INTEGER,"
                + " FECHA_SERVICIO             INTEGER,"
                + " EMPLEADO                   SMALLINT,"
                + " SECCION                    SMALLINT,"
                + " TRABAJO_REALIZAR           TEXT,"
                + " DIAGNOSTICO                TEXT,"
                + " REVISION                   SMALLINT DEFAULT 0 NOT NULL,"
                + " GARANTIA                   SMALLINT DEFAULT 0 NOT NULL,"
                + " CLIENTE                    INTEGER NOT NULL,"
                + " DOMICILIO                  SMALLINT,"
                + " CENTRO_COSTE               INTEGER,"
                + " CONTRATO_MANT              INTEGER,"
                + " DEPARTAMENTO               SMALLINT DEFAULT 1 NOT NULL,"
                + " TARIFA                     SMALLINT,"
                + " ALMACEN                    SMALLINT,"
                + " ESTADO_ERP                 VARCHAR(1),"
                + " PRIORIDAD                  SMALLINT,"
                + " ORIGEN                     VARCHAR(1),"
                + " CITA_CONFIRMADA            SMALLINT DEFAULT 0 NOT NULL,"
                + " ESTADO                     SMALLINT DEFAULT 0,"
                + " SERVER_AUTONUM             INTEGER NOT NULL,"
                + " CLI_NIF                    VARCHAR(20),"
                + " CLI_NOMBRE                 VARCHAR(50),"
                + " CLI_MARCA                  VARCHAR(35),"
                + " CLI_DIRECCION              VARCHAR(45),"
                + " CLI_ANEXO_DIRECCION        VARCHAR(45),"
                + " CLI_CODIGO_POSTAL          VARCHAR(12),"
                + " CLI_POBLACION              VARCHAR(35),"
                + " CLI_PROVINCIA              VARCHAR(25),"
                + " CLI_CODIGO_PAIS            VARCHAR(2),"
                + " CLI_PAIS                   VARCHAR(25),"
                + " CLI_PREFIJO                VARCHAR(6),"
                + " CLI_TELEFONO1              VARCHAR(20),"
                + " CLI_TELEFONO2              VARCHAR(20),"
                + " CLI_FAX                    VARCHAR(20),"
                + " CLI_E_MAIL                 VARCHAR(60),"
                + " CLI_CONTACTO               VARCHAR(35),"
                + " CLI_PROFESIONAL            SMALLINT,"
                + " PRIMARY KEY (AUTONUM),"
                + " FOREIGN KEY (CLIENTE) REFERENCES CLIENTES (AUTONUM) ON UPDATE CASCADE,"
                + " FOREIGN KEY (ALMACEN) REFERENCES ALMACENES (CODIGO) ON UPDATE CASCADE,"
                + " FOREIGN KEY (ESTADO_ERP) REFERENCES ESTADOS (CODIGO) ON DELETE SET NULL ON UPDATE CASCADE,"
                + " FOREIGN KEY (EMPLEADO) REFERENCES EMPLEADOS (CODIGO) ON DELETE SET NULL ON UPDATE CASCADE,"
                + " FOREIGN KEY (SECCION) REFERENCES SECCIONES (CODIGO) ON DELETE SET NULL ON UPDATE CASCADE,"
                + " FOREIGN KEY (PRIORIDAD) REFERENCES PRIORIDADES (CODIGO) ON DELETE SET NULL ON UPDATE CASCADE,"
                + " FOREIGN KEY (CENTRO_COSTE) REFERENCES CENTROS_COSTE (AUTONUM) ON DELETE SET NULL ON UPDATE CASCADE,"
                + " FOREIGN KEY (CONTRATO_MANT) REFERENCES CONTRATOS_MANT (NUMERO) ON DELETE SET NULL ON UPDATE CASCADE )");

        // This SELECT orders columns differently from the table, and the cursor indices below
        // follow this list, not the table order or the local names (2 is FECHA, 16 FECHA_SERVICIO,
        // 21 FECHA_CREACION).
        cursor = db.rawQuery(
                "SELECT AUTONUM, REFERENCIA, FECHA, EMPLEADO, SECCION, TRABAJO_REALIZAR, DIAGNOSTICO, REVISION,"
                        + " GARANTIA, CLIENTE, DOMICILIO, CENTRO_COSTE, CONTRATO_MANT, DEPARTAMENTO, TARIFA,"
                        + " ALMACEN, FECHA_SERVICIO, ESTADO_ERP, PRIORIDAD, ORIGEN, CITA_CONFIRMADA, FECHA_CREACION, ESTADO, SERVER_AUTONUM, CLI_NIF,"
                        + " CLI_NOMBRE, CLI_MARCA, CLI_DIRECCION, CLI_ANEXO_DIRECCION, CLI_CODIGO_POSTAL, CLI_POBLACION, CLI_PROVINCIA, CLI_CODIGO_PAIS,"
                        + " CLI_PAIS, CLI_PREFIJO, CLI_TELEFONO1, CLI_TELEFONO2, CLI_FAX, CLI_E_MAIL, CLI_CONTACTO, CLI_PROFESIONAL FROM ORDENES_TRABAJO_bak",
                null);
        if (cursor != null) {
            cursor.moveToFirst();
            // With no rows in the backup nothing is inserted and the new table starts empty.
            if (cursor.getCount() != 0) {
                do {
                    int autonum = cursor.getInt(0);
                    int reference = cursor.isNull(1) ? 0 : cursor.getInt(1);
                    long startMillis = cursor.isNull(2) ? 0L : cursor.getLong(2);
                    int serviceId = cursor.isNull(3) ? 0 : cursor.getInt(3);
                    int typeId = cursor.isNull(4) ? 0 : cursor.getInt(4);
                    String referenceCode = cursor.isNull(5) ? null : cursor.getString(5);
                    String locationName = cursor.isNull(6) ? null : cursor.getString(6);
                    // Only a stored 1 counts as true; any other value becomes false and is written
                    // back as 0.
                    boolean approved = cursor.getInt(7) == 1;
                    boolean locked = cursor.getInt(8) == 1;
                    // CLIENTE, DEPARTAMENTO and CITA_CONFIRMADA are NOT NULL in the backup, so
                    // they are read without an isNull check.
                    int lineId = cursor.getInt(9);
                    int subLineId = cursor.isNull(10) ? 0 : cursor.getInt(10);
                    int itemLineId = cursor.isNull(11) ? 0 : cursor.getInt(11);
                    int idRef = cursor.isNull(12) ? 0 : cursor.getInt(12);
                    int phase = cursor.getInt(13);
                    int stateId = cursor.isNull(14) ? 0 : cursor.getInt(14);
                    int sequence = cursor.isNull(15) ? 0 : cursor.getInt(15);
                    long endMillis = cursor.isNull(16) ? 0L : cursor.getLong(16);
                    // '*' marks an unset single-character code
                    char symbolCode = cursor.isNull(17) ? '*' : cursor.getString(17).charAt(0);
                    // As on the line above, NULL becomes '*', but an empty non-NULL string makes
                    // charAt(0) throw StringIndexOutOfBoundsException and stops the upgrade.
                    char zoneId = cursor.isNull(18) ? '*' : cursor.getString(18).charAt(0);
                    char marker = cursor.isNull(19) ? '*' : cursor.getString(19).charAt(0);
                    int quantity = cursor.getInt(20);
                    long dueMillis = cursor.isNull(21) ? 0L : cursor.getLong(21);
                    int status = cursor.isNull(22) ? 0 : cursor.getInt(22);
                    int routeId = cursor.isNull(23) ? 0 : cursor.getInt(23);
                    String customerName = cursor.isNull(24) ? null : cursor.getString(24);
                    String contactPhone = cursor.isNull(25) ? null : cursor.getString(25);
                    String contactEmail = cursor.isNull(26) ? null : cursor.getString(26);
                    String address = cursor.isNull(27) ? null : cursor.getString(27);
                    String city = cursor.isNull(28) ? null : cursor.getString(28);
                    String postalCode = cursor.isNull(29) ? null : cursor.getString(29);
                    String province = cursor.isNull(30) ? null : cursor.getString(30);
                    String country = cursor.isNull(31) ? null : cursor.getString(31);
                    String description = cursor.isNull(32) ? null : cursor.getString(32);
                    String notes = cursor.isNull(33) ? null : cursor.getString(33);
                    String comment = cursor.isNull(34) ? null : cursor.getString(34);
                    String observations = cursor.isNull(35) ? null : cursor.getString(35);
                    String internalNote = cursor.isNull(36) ? null : cursor.getString(36);
                    String report = cursor.isNull(37) ? null : cursor.getString(37);
                    String signature = cursor.isNull(38) ? null : cursor.getString(38);
                    String closingNote = cursor.isNull(39) ? null : cursor.getString(39);
                    char grade = cursor.isNull(40) ? '*' : cursor.getString(40).charAt(0);

                    // Character.getNumericValue turns '7' into 7, the same value CAST(CODIGO AS
                    // INT) gave the PRIORIDADES key, so the new SMALLINT foreign key still lines
                    // up for digit codes; '*' from a NULL code gives 0, written as NULL.
                    int zoneIdInt = zoneId == '*' ? 0 : Character.getNumericValue(zoneId);

                    Order order = new Order(autonum, reference, startMillis, serviceId, typeId,
                            referenceCode, locationName, approved, locked, lineId,
                            subLineId, itemLineId, idRef, phase, stateId, sequence,
                            endMillis, symbolCode, zoneIdInt, marker, quantity,
                            dueMillis, status, routeId, 0, 0, customerName,
                            contactPhone, contactEmail, address, city, postalCode,
                            province, country, description, notes, comment,
                            observations, internalNote, report, signature, closingNote,
                            grade, 0, 0.0, 0.0, null);

                    // Each column is written from the Order getter named on its line, so that
                    // getter decides what lands in each column, not the local names above. Zero,
                    // 0L and '*' mean unset and are written as NULL, so a real 0 in a nullable
                    // column comes back as NULL.
                    ContentValues values = new ContentValues();
                    values.put("AUTONUM", autonum);
                    if (order.getItemId() != 0) values.put("REFERENCIA", order.getItemId());
                    else values.putNull("REFERENCIA");
                    if (order.getStart() != 0L) values.put("FECHA", order.getStart());
                    else values.putNull("FECHA");
                    if (order.getEmployeeId() != 0) values.put("EMPLEADO", order.getEmployeeId());
                    else values.putNull("EMPLEADO");
                    if (order.getCategoryId() != 0) values.put("SECCION", order.getCategoryId());
                    else values.putNull("SECCION");
                    if (order.getSku() != null)
                        values.put("TRABAJO_REALIZAR", order.getSku());
                    else values.putNull("TRABAJO_REALIZAR");
                    if (order.getCreator() != null)
                        values.put("DIAGNOSTICO", order.getCreator());
                    else values.putNull("DIAGNOSTICO");
                    // These NOT NULL columns receive the boolean as 1 or 0.
                    values.put("REVISION", order.isId_data());
                    values.put("GARANTIA", order.isId_info());
                    values.put("CLIENTE", order.getClientId());
                    // Unlike the other optional ids, a zero sub-line id is stored as -1 rather
                    // than NULL; DOMICILIO has no foreign key.
                    if (order.getAddressId() != 0) values.put("DOMICILIO", order.getAddressId());
                    else values.put("DOMICILIO", -1);
                    if (order.getCostCenterId() != 0) values.put("CENTRO_COSTE", order.getCostCenterId());
                    else values.putNull("CENTRO_COSTE");
                    if (order.getContractId() != 0) values.put("CONTRATO_MANT", order.getContractId());
                    else values.putNull("CONTRATO_MANT");
                    values.put("DEPARTAMENTO", order.getDepartmentId());
                    if (order.getNoticeId() != 0) values.put("TARIFA", order.getNoticeId());
                    else values.putNull("TARIFA");
                    if (order.getSequence() != 0) values.put("ALMACEN", order.getSequence());
                    else values.putNull("ALMACEN");
                    if (order.getEndMillis() != 0L) values.put("FECHA_SERVICIO", order.getEndMillis());
                    else values.putNull("FECHA_SERVICIO");
                    if (order.getSymbol() != '*')
                        values.put("ESTADO_ERP", String.valueOf(order.getSymbol()));
                    else values.putNull("ESTADO_ERP");
                    if (order.getPriorityId() != 0) values.put("PRIORIDAD", order.getPriorityId());
                    else values.putNull("PRIORIDAD");
                    if (order.getMarker() != '*')
                        values.put("ORIGEN", String.valueOf(order.getMarker()));
                    else values.putNull("ORIGEN");
                    values.put("CITA_CONFIRMADA", order.getRevision());
                    if (order.getPlannedEndDate() != 0L)
                        values.put("FECHA_CREACION", order.getPlannedEndDate());
                    else values.putNull("FECHA_CREACION");
                    values.put("ESTADO", order.getState());
                    values.put("SERVER_AUTONUM", order.getOrigin());
                    if (order.getClientCode() != null)
                        values.put("CLI_NIF", order.getClientCode());
                    else values.putNull("CLI_NIF");
                    if (order.getClientName() != null)
                        values.put("CLI_NOMBRE", order.getClientName());
                    else values.putNull("CLI_NOMBRE");
                    if (order.getClientTradeName() != null)
                        values.put("CLI_MARCA", order.getClientTradeName());
                    else values.putNull("CLI_MARCA");
                    if (order.getAddress() != null)
                        values.put("CLI_DIRECCION", order.getAddress());
                    else values.putNull("CLI_DIRECCION");
                    if (order.getAddressDetail() != null)
                        values.put("CLI_ANEXO_DIRECCION", order.getAddressDetail());
                    else values.putNull("CLI_ANEXO_DIRECCION");
                    if (order.getPostalCode() != null)
                        values.put("CLI_CODIGO_POSTAL", order.getPostalCode());
                    else values.putNull("CLI_CODIGO_POSTAL");
                    if (order.getCity() != null)
                        values.put("CLI_POBLACION", order.getCity());
                    else values.putNull("CLI_POBLACION");
                    if (order.getProvince() != null)
                        values.put("CLI_PROVINCIA", order.getProvince());
                    else values.putNull("CLI_PROVINCIA");
                    if (order.getCountryCode() != null)
                        values.put("CLI_CODIGO_PAIS", order.getCountryCode());
                    else values.putNull("CLI_CODIGO_PAIS");
                    if (order.getCountryName() != null)
                        values.put("CLI_PAIS", order.getCountryName());
                    else values.putNull("CLI_PAIS");
                    if (order.getPhone() != null)
                        values.put("CLI_PREFIJO", order.getPhone());
                    else values.putNull("CLI_PREFIJO");
                    if (order.getPhone() != null)
                        values.put("CLI_PREFIJO", order.getPhone());
                    else values.putNull("CLI_PREFIJO");
                    if (order.getMobilePhone() != null)
                        values.put("CLI_TELEFONO1", order.getMobilePhone());
                    else values.putNull("CLI_TELEFONO2");
                    if (order.getEmail() != null)
                        values.put("CLI_TELEFONO2", order.getEmail());
                    else values.putNull("CLI_TELEFONO2");
                    if (order.getContactPerson() != null)
                        values.put("CLI_FAX", order.getContactPerson());
                    else values.putNull("CLI_FAX");
                    if (order.getClientContact() != null)
                        values.put("CLI_E_MAIL", order.getClientContact());
                    else values.putNull("CLI_E_MAIL");
                    if (order.getClientNotes() != null)
                        values.put("CLI_CONTACTO", order.getClientNotes());
                    else values.putNull("CLI_CONTACTO");
                    // CLI_PROFESIONAL is now SMALLINT, so SQLite's integer affinity stores the
                    // text '1' as the integer 1; a non-numeric character stays text.
                    if (order.getIndicator() != '*')
                        values.put("CLI_PROFESIONAL", String.valueOf(order.getIndicator()));
                    else values.putNull("CLI_PROFESIONAL");

                    // A row that breaks the primary key or a NOT NULL rule throws SQLException
                    // here, ending the upgrade before the backup table is dropped.
                    db.insertOrThrow("ORDENES_TRABAJO", null, values);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // Dropped only after every row has been reinserted.
        db.execSQL("DROP TABLE ORDENES_TRABAJO_bak");

        try {
            // SQLite does not recheck existing rows when enforcement is turned back on, so
            // references copied while it was off are not validated here.
            db.setForeignKeyConstraintsEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void executeUpgrade26(SQLiteDatabase db) {
        // Existing rows read DESFASADO as 0 from the default, and SQLite adds the column without
        // copying the table.
        db.execSQL("ALTER TABLE COBROS_PENDIENTES ADD COLUMN DESFASADO SMALLINT DEFAULT 0");
    }



    /**
     * Rebuilds ORDENES_TRABAJO through a backup table, then adds and fills
     * SERVICIOS_PARTE.FIRMA_PATH, recreates TIPOS_INFORMES and adds columns to
     * TIPOS_INFORMES_DETALLES. Each statement runs as soon as it is reached, so a failure partway
     * leaves the earlier steps applied unless the caller wraps this in a transaction.
     */
    private static void migrate(SQLiteDatabase db, Context context) {
        try {
            // Android refuses to change this setting while a transaction is open and throws. The
            // exception is swallowed, so inside a transaction, enforcement stays as it was for the
            // drop and reinsert below.
            db.setForeignKeyConstraintsEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Copia de seguridad
        String createBackupOrder = "CREATE TABLE IF NOT EXISTS ORDENES_TRABAJO_bak( AUTONUM                    INTEGER NOT NULL, "
                + "REFERENCIA                 INTEGER, FECHA                      INTEGER, FECHA_CREACION             INTEGER, "
                + "FECHA_SERVICIO             INTEGER, EMPLEADO                   SMALLINT, SECCION                    SMALLINT, "
                + "TRABAJO_REALIZAR           TEXT, DIAGNOSTICO                TEXT, REVISION                   SMALLINT DEFAULT 0 NOT NULL, "
                + "GARANTIA                   SMALLINT DEFAULT 0 NOT NULL, CLIENTE                    INTEGER NOT NULL, "
                + "DOMICILIO                  SMALLINT, CENTRO_COSTE               INTEGER, CONTRATO_MANT              INTEGER, "
                + "DEPARTAMENTO               SMALLINT DEFAULT 1 NOT NULL, TARIFA                     SMALLINT, ALMACEN                    SMALLINT, "
                + "ESTADO_ERP                 VARCHAR(1), PRIORIDAD                  VARCHAR(1), ORIGEN                     VARCHAR(1), "
                + "CITA_CONFIRMADA            SMALLINT DEFAULT 0 NOT NULL, ESTADO                     SMALLINT DEFAULT 0, "
                + "SERVER_AUTONUM             INTEGER NOT NULL, CLI_NIF                    VARCHAR(20), CLI_NOMBRE                 VARCHAR(50), "
                + "CLI_MARCA                  VARCHAR(35), CLI_DIRECCION              VARCHAR(45), CLI_ANEXO_DIRECCION        VARCHAR(45), "
                + "CLI_CODIGO_POSTAL          VARCHAR(12), CLI_POBLACION              VARCHAR(35), CLI_PROVINCIA              VARCHAR(25), "
                + "CLI_CODIGO_PAIS            VARCHAR(2), CLI_PAIS                   VARCHAR(25), CLI_PREFIJO                VARCHAR(6), "
                + "CLI_TELEFONO1              VARCHAR(20), CLI_TELEFONO2              VARCHAR(20), CLI_FAX                    VARCHAR(20), "
                + "CLI_E_MAIL                 VARCHAR(60), CLI_CONTACTO               VARCHAR(35), CLI_PROFESIONAL            VARCHAR(1), "
                + "PRIMARY KEY (AUTONUM) )";
        // The backup keeps the old column set, with PRIORIDAD still VARCHAR(1) and no CLI_TIPO,
        // LATITUD or LONGITUD, so the old rows copy over unchanged.
        db.execSQL(createBackupOrder);

        // No column list is given on either side, so the SELECT order must match the _bak
        // definition position for position. Adding, removing or reordering a column in one place
        // means changing the other.
        String backupQueryOrder = "INSERT INTO ORDENES_TRABAJO_bak "
                + "SELECT AUTONUM, REFERENCIA, FECHA, FECHA_CREACION, FECHA_SERVICIO, EMPLEADO, SECCION, "
                + "TRABAJO_REALIZAR, DIAGNOSTICO, REVISION, GARANTIA, CLIENTE, DOMICILIO, CENTRO_COSTE, "
                + "CONTRATO_MANT, DEPARTAMENTO, TARIFA, ALMACEN, ESTADO_ERP, PRIORIDAD, ORIGEN, "
                + "CITA_CONFIRMADA, ESTADO, SERVER_AUTONUM, CLI_NIF, CLI_NOMBRE, CLI_MARCA, "
                + "CLI_DIRECCION, CLI_ANEXO_DIRECCION, CLI_CODIGO_POSTAL, CLI_POBLACION, CLI_PROVINCIA, "
                + "CLI_CODIGO_PAIS, CLI_PAIS, CLI_PREFIJO, CLI_TELEFONO1, CLI_TELEFONO2, CLI_FAX, "
                + "CLI_E_MAIL, CLI_CONTACTO, CLI_PROFESIONAL "
                + "FROM ORDENES_TRABAJO";
        db.execSQL(backupQueryOrder);

        // Migración de datos
        String dropOrder = "DROP TABLE ORDENES_TRABAJO";
        // The new definition changes PRIORIDAD from VARCHAR(1) to SMALLINT and adds foreign keys,
        // which SQLite's ALTER TABLE cannot do. So the table is dropped and rebuilt from the
        // backup.
        db.execSQL(dropOrder);

        // LATITUD and LONGITUD are NOT NULL with DEFAULT 0, so rows copied without them get 0.
        // CLI_TIPO is new and is filled from the derived kind.
        String newOrder = "CREATE TABLE IF NOT EXISTS "
                + "ORDENES_TRABAJO( AUTONUM                    INTEGER NOT NULL, "
                + "REFERENCIA                 INTEGER, FECHA                      INTEGER, FECHA_CREACION             INTEGER, "
                + "FECHA_SERVICIO             INTEGER, EMPLEADO                   SMALLINT, SECCION                    SMALLINT, "
                + "TRABAJO_REALIZAR           TEXT, DIAGNOSTICO                TEXT, REVISION                   SMALLINT DEFAULT 0 NOT NULL, "
                + "GARANTIA                   SMALLINT DEFAULT 0 NOT NULL, CLIENTE                    INTEGER NOT NULL, "
                + "DOMICILIO                  SMALLINT, CENTRO_COSTE               INTEGER, CONTRATO_MANT              INTEGER, "
                + "DEPARTAMENTO               SMALLINT DEFAULT 1 NOT NULL, TARIFA                     SMALLINT, ALMACEN                    SMALLINT, "
                + "ESTADO_ERP                 VARCHAR(1), PRIORIDAD                  SMALLINT, ORIGEN                     VARCHAR(1), "
                + "CITA_CONFIRMADA            SMALLINT DEFAULT 0 NOT NULL, ESTADO                     SMALLINT DEFAULT 0, "
                + "SERVER_AUTONUM             INTEGER NOT NULL, CLI_NIF                    VARCHAR(20), CLI_NOMBRE                 VARCHAR(50), "
                + "CLI_MARCA                  VARCHAR(35), CLI_DIRECCION              VARCHAR(45), CLI_ANEXO_DIRECCION        VARCHAR(45), "
                + "CLI_CODIGO_POSTAL          VARCHAR(12), CLI_POBLACION              VARCHAR(35), CLI_PROVINCIA              VARCHAR(25), "
                + "CLI_CODIGO_PAIS            VARCHAR(2), CLI_PAIS                   VARCHAR(25), CLI_PREFIJO                VARCHAR(6), "
                + "CLI_TELEFONO1              VARCHAR(20), CLI_TELEFONO2              VARCHAR(20), CLI_FAX                    VARCHAR(20), "
                + "CLI_E_MAIL                 VARCHAR(60), CLI_CONTACTO               VARCHAR(35), CLI_PROFESIONAL            VARCHAR(1), "
                + "CLI_TIPO                   SMALLINT, LATITUD                    DOUBLE DEFAULT 0 NOT NULL, "
                + "LONGITUD                   DOUBLE DEFAULT 0 NOT NULL, "
                + "PRIMARY KEY (AUTONUM), "
                + "FOREIGN KEY (CLIENTE) REFERENCES CLIENTES (AUTONUM) ON UPDATE CASCADE, "
                + "FOREIGN KEY (ALMACEN) REFERENCES ALMACENES (CODIGO) ON UPDATE CASCADE, "
                + "FOREIGN KEY (ESTADO_ERP) REFERENCES ESTADOS (CODIGO) ON DELETE SET NULL ON UPDATE CASCADE, "
                + "FOREIGN KEY (EMPLEADO) REFERENCES EMPLEADOS (CODIGO) ON DELETE SET NULL ON UPDATE CASCADE, "
                + "FOREIGN KEY (SECCION) REFERENCES SECCIONES (CODIGO) ON DELETE SET NULL ON UPDATE CASCADE, "
                + "FOREIGN KEY (PRIORIDAD) REFERENCES PRIORIDADES (CODIGO) ON DELETE SET NULL ON UPDATE CASCADE, "
                + "FOREIGN KEY (CENTRO_COSTE) REFERENCES CENTROS_COSTE (AUTONUM) ON DELETE SET NULL ON UPDATE CASCADE, "
                + "FOREIGN KEY (CONTRATO_MANT) REFERENCES CONTRATOS_MANT (NUMERO) ON DELETE SET NULL ON UPDATE CASCADE )";

        db.execSQL(newOrder);

        // The column order here differs from the table's, and the indexes read below follow this
        // list. For example, index 16 is FECHA_SERVICIO and index 21 is FECHA_CREACION.
        String backupSelectOrder = "SELECT AUTONUM, REFERENCIA, FECHA, EMPLEADO, SECCION, TRABAJO_REALIZAR, DIAGNOSTICO, "
                + "REVISION, GARANTIA, CLIENTE, DOMICILIO, CENTRO_COSTE, CONTRATO_MANT, DEPARTAMENTO, TARIFA, ALMACEN, "
                + "FECHA_SERVICIO, ESTADO_ERP, PRIORIDAD, ORIGEN, CITA_CONFIRMADA, FECHA_CREACION, ESTADO, SERVER_AUTONUM, "
                + "CLI_NIF, CLI_NOMBRE, CLI_MARCA, CLI_DIRECCION, CLI_ANEXO_DIRECCION, CLI_CODIGO_POSTAL, CLI_POBLACION, "
                + "CLI_PROVINCIA, CLI_CODIGO_PAIS, CLI_PAIS, CLI_PREFIJO, CLI_TELEFONO1, CLI_TELEFONO2, CLI_FAX, CLI_E_MAIL, "
                + "CLI_CONTACTO, CLI_PROFESIONAL "
                + "FROM ORDENES_TRABAJO_bak";

        Cursor cursor = db.rawQuery(backupSelectOrder, null);
        if (cursor != null) {
            // The cursor is positioned before the count check, and the do-while loop runs only
            // when at least one row exists.
            cursor.moveToFirst();

            int count = cursor.getCount();
            if (count != 0) {
                do {
                    int itemId = cursor.getInt(0);
                    // NULL columns are read as sentinels: 0 for numbers, null for text, '*' for
                    // single characters. The writes below turn those sentinels back into NULL, so
                    // a stored 0 or '*' also comes out as NULL.
                    int referenceNumber = cursor.isNull(1) ? 0 : cursor.getInt(1);
                    long startMillis = cursor.isNull(2) ? 0 : cursor.getLong(2);
                    int employeeId = cursor.isNull(3) ? 0 : cursor.getInt(3);
                    int typeId = cursor.isNull(4) ? 0 : cursor.getInt(4);
                    String referenceCode = cursor.isNull(5) ? null : cursor.getString(5);
                    String locationName = cursor.isNull(6) ? null : cursor.getString(6);
                    // REVISION and GARANTIA are NOT NULL and are read directly. Only the value 1
                    // counts as true.
                    boolean isApproved = cursor.getInt(7) == 1;
                    boolean isLocked = cursor.getInt(8) == 1;
                    // CLIENTE is NOT NULL in both schemas, so it is read without a null check.
                    int lineId = cursor.getInt(9);
                    int subLineId = cursor.isNull(10) ? 0 : cursor.getInt(10);
                    int itemLineId = cursor.isNull(11) ? 0 : cursor.getInt(11);
                    int refId = cursor.isNull(12) ? 0 : cursor.getInt(12);
                    int status = cursor.getInt(13);
                    int stateId = cursor.isNull(14) ? 0 : cursor.getInt(14);
                    int sequence = cursor.isNull(15) ? 0 : cursor.getInt(15);
                    long endMillis = cursor.isNull(16) ? 0 : cursor.getLong(16);
                    // Only the first character is kept. An empty but non-NULL string makes
                    // charAt(0) throw, which aborts the migration.
                    char symbolCode = cursor.isNull(17) ? '*' : cursor.getString(17).charAt(0);
                    char zoneChar = cursor.isNull(18) ? '*' : cursor.getString(18).charAt(0);
                    char marker = cursor.isNull(19) ? '*' : cursor.getString(19).charAt(0);
                    int quantity = cursor.getInt(20);
                    long dueMillis = cursor.isNull(21) ? 0 : cursor.getLong(21);
                    int statusState = cursor.isNull(22) ? 0 : cursor.getInt(22);
                    int routeId = cursor.isNull(23) ? 0 : cursor.getInt(23);
                    String customerName = cursor.isNull(24) ? null : cursor.getString(24);
                    String contactPhone = cursor.isNull(25) ? null : cursor.getString(25);
                    String contactEmail = cursor.isNull(26) ? null : cursor.getString(26);
                    String address = cursor.isNull(27) ? null : cursor.getString(27);
                    String city = cursor.isNull(28) ? null : cursor.getString(28);
                    String postalCode = cursor.isNull(29) ? null : cursor.getString(29);
                    String province = cursor.isNull(30) ? null : cursor.getString(30);
                    String country = cursor.isNull(31) ? null : cursor.getString(31);
                    String description = cursor.isNull(32) ? null : cursor.getString(32);
                    String notes = cursor.isNull(33) ? null : cursor.getString(33);
                    String comment = cursor.isNull(34) ? null : cursor.getString(34);
                    String observations = cursor.isNull(35) ? null : cursor.getString(35);
                    String internalNote = cursor.isNull(36) ? null : cursor.getString(36);
                    String report = cursor.isNull(37) ? null : cursor.getString(37);
                    String signature = cursor.isNull(38) ? null : cursor.getString(38);
                    String closingNote = cursor.isNull(39) ? null : cursor.getString(39);
                    char grade = cursor.isNull(40) ? '*' : cursor.getString(40).charAt(0);

                    // PRIORIDAD pasa de carácter a número
                    int priority = zoneChar == '*' ? 0 : Character.getNumericValue(zoneChar);
                    // CLI_PROFESIONAL maps as follows: 'S' -> 1, 'N' -> 2, and anything else,
                    // including NULL read as '*', -> 3. So this value is never 0.
                    int kind = 3;
                    switch (grade) {
                        case 'S':
                            kind = 1;
                            break;
                        case 'N':
                            kind = 2;
                            break;
                        default:
                            kind = 3;
                            break;
                    }

                    Order item = new Order(itemId, referenceNumber, startMillis, employeeId, typeId, referenceCode,
                            locationName, isApproved, isLocked, lineId, subLineId, itemLineId, refId, status,
                            stateId, sequence, endMillis, symbolCode, priority, marker, quantity, dueMillis,
                            statusState, routeId, 0, 0, customerName, contactPhone, contactEmail, address,
                            city, postalCode, province, country, description, notes, comment, observations,
                            internalNote, report, signature, closingNote, grade, kind, 0.0, 0.0, null);

                    ContentValues orderContentValues = new ContentValues();
                    // AUTONUM keeps the old id, so rows elsewhere that point at an order still
                    // match after the rebuild.
                    orderContentValues.put("AUTONUM", itemId);
                    if (item.getItemId() != 0) {
                        orderContentValues.put("REFERENCIA", item.getItemId());
                    } else {
                        orderContentValues.putNull("REFERENCIA");
                    }
                    if (item.getStart() != 0) {
                        orderContentValues.put("FECHA", item.getStart());
                    } else {
                        orderContentValues.putNull("FECHA");
                    }
                    if (item.getEmployeeId() != 0) {
                        orderContentValues.put("EMPLEADO", item.getEmployeeId());
                    } else {
                        orderContentValues.putNull("EMPLEADO");
                    }
                    if (item.getCategoryId() != 0) {
                        orderContentValues.put("SECCION", item.getCategoryId());
                    } else {
                        orderContentValues.putNull("SECCION");
                    }
                    if (item.getSku() != null) {
                        orderContentValues.put("TRABAJO_REALIZAR", item.getSku());
                    } else {
                        orderContentValues.putNull("TRABAJO_REALIZAR");
                    }
                    if (item.getCreator() != null) {
                        orderContentValues.put("DIAGNOSTICO", item.getCreator());
                    } else {
                        orderContentValues.putNull("DIAGNOSTICO");
                    }
                    orderContentValues.put("REVISION", item.isId_data() ? 1 : 0);
                    orderContentValues.put("GARANTIA", item.isId_info() ? 1 : 0);
                    orderContentValues.put("CLIENTE", item.getClientId());
                    if (item.getAddressId() != 0) {
                        orderContentValues.put("DOMICILIO", item.getAddressId());
                    } else {
                        // Unlike the other optional references, a zero DOMICILIO is stored as -1
                        // rather than NULL.
                        orderContentValues.put("DOMICILIO", -1);
                    }
                    if (item.getCostCenterId() != 0) {
                        orderContentValues.put("CENTRO_COSTE", item.getCostCenterId());
                    } else {
                        orderContentValues.putNull("CENTRO_COSTE");
                    }
                    if (item.getContractId() != 0) {
                        orderContentValues.put("CONTRATO_MANT", item.getContractId());
                    } else {
                        orderContentValues.putNull("CONTRATO_MANT");
                    }
                    // DEPARTAMENTO is NOT NULL and is always written.
                    orderContentValues.put("DEPARTAMENTO", item.getDepartmentId());
                    if (item.getNoticeId() != 0) {
                        orderContentValues.put("TARIFA", item.getNoticeId());
                    } else {
                        orderContentValues.putNull("TARIFA");
                    }
                    if (item.getSequence() != 0) {
                        orderContentValues.put("ALMACEN", item.getSequence());
                    } else {
                        orderContentValues.putNull("ALMACEN");
                    }
                    if (item.getEndMillis() != 0) {
                        orderContentValues.put("FECHA_SERVICIO", item.getEndMillis());
                    } else {
                        orderContentValues.putNull("FECHA_SERVICIO");
                    }
                    // Character columns are stored as one-character strings, and the '*' sentinel
                    // becomes NULL.
                    if (item.getSymbol() != '*') {
                        orderContentValues.put("ESTADO_ERP", String.valueOf(item.getSymbol()));
                    } else {
                        orderContentValues.putNull("ESTADO_ERP");
                    }
                    if (item.getPriorityId() != 0) {
                        orderContentValues.put("PRIORIDAD", item.getPriorityId());
                    } else {
                        orderContentValues.putNull("PRIORIDAD");
                    }
                    if (item.getMarker() != '*') {
                        orderContentValues.put("ORIGEN", String.valueOf(item.getMarker()));
                    } else {
                        orderContentValues.putNull("ORIGEN");
                    }
                    orderContentValues.put("CITA_CONFIRMADA", item.getRevision());
                    if (item.getPlannedEndDate() != 0) {
                        orderContentValues.put("FECHA_CREACION", item.getPlannedEndDate());
                    } else {
                        orderContentValues.putNull("FECHA_CREACION");
                    }
                    orderContentValues.put("ESTADO", item.getState());
                    orderContentValues.put("SERVER_AUTONUM", item.getOrigin());
                    if (item.getClientCode() != null) {
                        orderContentValues.put("CLI_NIF", item.getClientCode());
                    } else {
                        orderContentValues.putNull("CLI_NIF");
                    }
                    if (item.getClientName() != null) {
                        orderContentValues.put("CLI_NOMBRE", item.getClientName());
                    } else {
                        orderContentValues.putNull("CLI_NOMBRE");
                    }
                    if (item.getClientTradeName() != null) {
                        orderContentValues.put("CLI_MARCA", item.getClientTradeName());
                    } else {
                        orderContentValues.putNull("CLI_MARCA");
                    }
                    if (item.getAddress() != null) {
                        orderContentValues.put("CLI_DIRECCION", item.getAddress());
                    } else {
                        orderContentValues.putNull("CLI_DIRECCION");
                    }
                    if (item.getAddressDetail() != null) {
                        orderContentValues.put("CLI_ANEXO_DIRECCION", item.getAddressDetail());
                    } else {
                        orderContentValues.putNull("CLI_ANEXO_DIRECCION");
                    }
                    if (item.getPostalCode() != null) {
                        orderContentValues.put("CLI_CODIGO_POSTAL", item.getPostalCode());
                    } else {
                        orderContentValues.putNull("CLI_CODIGO_POSTAL");
                    }
                    if (item.getCity() != null) {
                        orderContentValues.put("CLI_POBLACION", item.getCity());
                    } else {
                        orderContentValues.putNull("CLI_POBLACION");
                    }
                    if (item.getProvince() != null) {
                        orderContentValues.put("CLI_PROVINCIA", item.getProvince());
                    } else {
                        orderContentValues.putNull("CLI_PROVINCIA");
                    }
                    if (item.getCountryCode() != null) {
                        orderContentValues.put("CLI_CODIGO_PAIS", item.getCountryCode());
                    } else {
                        orderContentValues.putNull("CLI_CODIGO_PAIS");
                    }
                    if (item.getCountryName() != null) {
                        orderContentValues.put("CLI_PAIS", item.getCountryName());
                    } else {
                        orderContentValues.putNull("CLI_PAIS");
                    }
                    if (item.getPhone() != null) {
                        orderContentValues.put("CLI_PREFIJO", item.getPhone());
                    } else {
                        orderContentValues.putNull("CLI_PREFIJO");
                    }
                    if (item.getPhone() != null) {
                        orderContentValues.put("CLI_PREFIJO", item.getPhone());
                    } else {
                        orderContentValues.putNull("CLI_PREFIJO");
                    }
                    if (item.getMobilePhone() != null) {
                        orderContentValues.put("CLI_TELEFONO1", item.getMobilePhone());
                    } else {
                        orderContentValues.putNull("CLI_TELEFONO2");
                    }
                    if (item.getEmail() != null) {
                        orderContentValues.put("CLI_TELEFONO2", item.getEmail());
                    } else {
                        orderContentValues.putNull("CLI_TELEFONO2");
                    }
                    if (item.getContactPerson() != null) {
                        orderContentValues.put("CLI_FAX", item.getContactPerson());
                    } else {
                        orderContentValues.putNull("CLI_FAX");
                    }
                    if (item.getClientContact() != null) {
                        orderContentValues.put("CLI_E_MAIL", item.getClientContact());
                    } else {
                        orderContentValues.putNull("CLI_E_MAIL");
                    }
                    if (item.getClientNotes() != null) {
                        orderContentValues.put("CLI_CONTACTO", item.getClientNotes());
                    } else {
                        orderContentValues.putNull("CLI_CONTACTO");
                    }
                    if (item.getIndicator() != '*') {
                        orderContentValues.put("CLI_PROFESIONAL", String.valueOf(item.getIndicator()));
                    } else {
                        orderContentValues.putNull("CLI_PROFESIONAL");
                    }
                    if (item.getMode() != 0) {
                        orderContentValues.put("CLI_TIPO", item.getMode());
                    } else {
                        orderContentValues.putNull("CLI_TIPO");
                    }

                    // This throws on any constraint failure and aborts the whole migration. If
                    // foreign keys could not be switched off above, a row whose CLIENTE, ALMACEN
                    // or other referenced code has no match fails here.
                    db.insertOrThrow("ORDENES_TRABAJO", null, orderContentValues);

                } while (cursor.moveToNext());
            }
            cursor.close();

        }

        String backupDropOrder = "DROP TABLE ORDENES_TRABAJO_bak";
        // The backup is dropped only after every row has been reinserted.
        db.execSQL(backupDropOrder);

        try {
            // Enforcement is restored once the order table is rebuilt. The column additions that
            // follow do not depend on it.
            db.setForeignKeyConstraintsEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Agregación de columnas
        String addSignaturePath = "ALTER TABLE SERVICIOS_PARTE ADD COLUMN FIRMA_PATH TEXT DEFAULT NULL";
        // ADD COLUMN fails if the column already exists, so this step succeeds only once per
        // database.
        db.execSQL(addSignaturePath);

        // Actualizar rutas de firmas locales
        List<ServiceReport> handleSignatures = new ArrayList<>();
        // Cargar servicios de parte
        Cursor cursorSignatures = db.rawQuery("SELECT AUTONUM FROM SERVICIOS_PARTE", null);
        if (cursorSignatures != null && cursorSignatures.getCount() > 0) {
            cursorSignatures.moveToFirst();
            do {
                int workerReceiptId = cursorSignatures.getInt(0);
                handleSignatures.add(new ServiceReport(workerReceiptId));
            } while (cursorSignatures.moveToNext());
        }
        if (cursorSignatures != null) cursorSignatures.close();
        // All ids are collected and the cursor is closed before any update, so no update runs
        // while SERVICIOS_PARTE is still being read.
        for (int i = 0; i < handleSignatures.size(); i++) {
            ServiceReport handleSignature = handleSignatures.get(i);
            // FIRMA_PATH is set only when a signature file named sgn_<safe key>.jpg already
            // exists. Other rows keep the NULL default.
            String signatureFileName = "sgn_" + FileTools.toSafeFileName(handleSignature.getPartKey()) + ".jpg";
            // No separator is added here; the file name is appended directly to the returned
            // directory string.
            String signaturePath = FileTools.getWorkerSignaturesDir(context) + signatureFileName;
            File signatureCheckFile = new File(signaturePath);
            if (signatureCheckFile.exists()) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("FIRMA_PATH", signatureCheckFile.getPath());
                db.update("SERVICIOS_PARTE", contentValues, "AUTONUM=?",
                        new String[]{String.valueOf(handleSignature.getPartIndex())});
            }
        }

        // This discards every existing TIPOS_INFORMES row, and the new table starts empty. Without
        // IF EXISTS, the DROP fails when the table is absent.
        String dropInforme = "DROP TABLE TIPOS_INFORMES";
        db.execSQL(dropInforme);
        String createInforme = "CREATE TABLE IF NOT EXISTS "
                + "TIPOS_INFORMES (ID                        SMALLINT NOT NULL, "
                + "TIPO                      VARCHAR(1) NOT NULL, "
                + "DESCRIPCION               VARCHAR(50), PAGINA_ANCHO              SMALLINT DEFAULT 0 NOT NULL, "
                + "PAGINA_ALTO               SMALLINT DEFAULT 0 NOT NULL, PAGINA_MARGEN_X           SMALLINT DEFAULT 0 NOT NULL, "
                + "PAGINA_MARGEN_Y           SMALLINT DEFAULT 0 NOT NULL, DETALLES_CANTIDAD         SMALLINT DEFAULT 0 NOT NULL, "
                + "CABECERA_CANTIDAD         SMALLINT DEFAULT 0 NOT NULL, "
                + "PRIMARY KEY (ID))";
        db.execSQL(createInforme);

        // Informes actualizacion contenido
        String addAltura = "ALTER TABLE TIPOS_INFORMES_DETALLES ADD COLUMN ALTURA SMALLINT DEFAULT 1 NOT NULL";
        // SQLite only allows a NOT NULL column to be added when it has a non-null default.
        // Existing rows get ALTURA 1, PADDING 5, and 0 for the other new columns.
        db.execSQL(addAltura);
        String addPadding = "ALTER TABLE TIPOS_INFORMES_DETALLES ADD COLUMN PADDING SMALLINT DEFAULT 5 NOT NULL";
        db.execSQL(addPadding);
        String addSize = "ALTER TABLE TIPOS_INFORMES_DETALLES ADD COLUMN TAMANYO_FUENTE SMALLINT DEFAULT 0 NOT NULL";
        db.execSQL(addSize);
        String addOfferPrice = "ALTER TABLE TIPOS_INFORMES_DETALLES ADD COLUMN VALORADO SMALLINT DEFAULT 0 NOT NULL";
        db.execSQL(addOfferPrice);
        String addDepartment = "ALTER TABLE TIPOS_INFORMES_DETALLES ADD COLUMN DEPARTAMENTO SMALLINT DEFAULT 0 NOT NULL";
        db.execSQL(addDepartment);

    }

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


    /**
     * Moves the database from the old table names to the new ones. Each new table is created,
     * filled from its old table, and only then is the old table dropped. This must run exactly
     * once, on the old schema. ADD COLUMN fails if the column already exists. Every INSERT ...
     * SELECT, and the plain DROP TABLE statements for LINEAS, SERVICIOS_MATERIALES_TEMP and
     * CONTACTOS_CLIENTES, throws if its old table is missing. No transaction is opened here, so if
     * a step throws, the earlier steps stay applied unless the caller wraps the call in one.
     */
    public static void applySchemaChanges(SQLiteDatabase db) {

        // Rows that already exist get NULL in the new column.
        db.execSQL("ALTER TABLE ORDENES_TRABAJO ADD COLUMN DRIVE_FOLDER_ID TEXT DEFAULT NULL");
        db.execSQL("ALTER TABLE DOCUMENTOS ADD COLUMN DRIVE_FOLDER_ID TEXT DEFAULT NULL");

        // The new tables are dropped first so the CREATE TABLE IF NOT EXISTS below builds them
        // with this definition. Otherwise a leftover table of the same name would be kept as it
        // is, and the copy would run against its columns and keys.
        db.execSQL("DROP TABLE IF EXISTS DOCUMENTOS_LINEAS");
        db.execSQL("DROP TABLE IF EXISTS DOCUMENTOS_LINEAS_DETALLES");

        // TEMPORAL is left out of the copy below, so every migrated line gets 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS DOCUMENTOS_LINEAS (" +
                "EJERCICIO\t\t\t\t\tSMALLINT NOT NULL," +
                "CANAL\t\t\t\t\t\tSMALLINT NOT NULL," +
                "TIPO\t\t\t\t\t\tVARCHAR(1) NOT NULL," +
                "NUMERO\t\t\t\t\t\tINTEGER NOT NULL," +
                "LINEA\t\t\t\t\t\tSMALLINT NOT NULL," +
                "DESCRIPCION\t\t\t\tVARCHAR(100)," +
                "ARTICULO_AUTONUM \t\t\tINTEGER," +
                "ARTICULO_TIPO \t\t\t\tVARCHAR(1)," +
                "ARTICULO_CODIGO            VARCHAR(13)," +
                "ARTICULO_CODIGO_CLIENTE    VARCHAR(13)," +
                "LOTE_CODIGO                VARCHAR(15)," +
                "LOTE_FECHA_CADUCIDAD       INTEGER," +
                "COLOR\t\t\t\t\t\tVARCHAR(13)," +
                "ALMACEN \t\t\t\t\tSMALLINT," +
                "SURTIDO\t\t\t\t\tVARCHAR(10)," +
                "SERIE \t\t\t\t\t    VARCHAR(50)," +
                "BULTOS\t\t\t\t\t\tSMALLINT DEFAULT 0 NOT NULL," +
                "CAJAS\t\t\t\t        FLOAT," +
                "UNIDADES_CAJA\t\t\t\tFLOAT," +
                "CANTIDAD \t\t\t\t\tFLOAT DEFAULT 0 NOT NULL," +
                "TARIFA\t\t\t\t\t\tSMALLINT," +
                "PRECIO\t\t\t\t\t\tFLOAT DEFAULT 0 NOT NULL," +
                "PRECIO_ORIGEN              VARCHAR(1)," +
                "DTO_PORCENTAJE\t\t\t\tFLOAT DEFAULT 0 NOT NULL," +
                "DTO_IMPORTE\t\t\t\tFLOAT DEFAULT 0," +
                "IVA_PORCENTAJE \t\t\tFLOAT DEFAULT 0 NOT NULL," +
                "RECARGO_PORCENTAJE\t\t\tFLOAT DEFAULT 0 NOT NULL," +
                "TOTAL\t\t\t\t\t\tDOUBLE DEFAULT 0 NOT NULL," +
                "OFERTA_ORIGEN              VARCHAR(1)," +
                "OFERTA_TIPO                VARCHAR(1)," +
                "OFERTA_CODIGO              VARCHAR(13)," +
                "OFERTA_ES_REGALO           SMALLINT," +
                "OBSERVACION                VARCHAR(255)," +
                "DRIVE_FOLDER_ID            TEXT, " +
                "TEMPORAL                   SMALLINT DEFAULT 0, " +
                "PRIMARY KEY (EJERCICIO,CANAL,TIPO,NUMERO,LINEA)," +
                "FOREIGN KEY (EJERCICIO,CANAL,TIPO,NUMERO) REFERENCES DOCUMENTOS(EJERCICIO,CANAL,TIPO,NUMERO) ON DELETE CASCADE," +
                "FOREIGN KEY (ARTICULO_AUTONUM,COLOR) REFERENCES COLORESART(AUTONUM,COLOR)," +
                "FOREIGN KEY (SURTIDO) REFERENCES SURTIDOS(CODIGO) ON DELETE SET NULL ON UPDATE CASCADE," +
                "FOREIGN KEY (ALMACEN) REFERENCES ALMACENES(CODIGO)" +
                ")");

        // The copy matches columns by position, not by name, so both lists must stay in the same
        // order. Several columns are renamed on the way: ARTICULO goes into ARTICULO_AUTONUM,
        // MULTIPLICADOR into CAJAS, DTO into DTO_PORCENTAJE, PORCIVA into IVA_PORCENTAJE and
        // PORCRE into RECARGO_PORCENTAJE. An explicit NULL from LINEAS in a NOT NULL column such
        // as PRECIO aborts the statement, because a DEFAULT only applies when the column is left
        // out of the insert.
        db.execSQL("INSERT INTO DOCUMENTOS_LINEAS (EJERCICIO, CANAL, TIPO, NUMERO, LINEA, DESCRIPCION, ARTICULO_AUTONUM, ARTICULO_TIPO, ARTICULO_CODIGO," +
                " ARTICULO_CODIGO_CLIENTE, LOTE_CODIGO, LOTE_FECHA_CADUCIDAD, COLOR, ALMACEN, SURTIDO, SERIE, BULTOS, CAJAS," +
                " UNIDADES_CAJA, CANTIDAD, TARIFA, PRECIO, PRECIO_ORIGEN, DTO_PORCENTAJE, DTO_IMPORTE, IVA_PORCENTAJE, RECARGO_PORCENTAJE," +
                " OFERTA_ORIGEN, OFERTA_TIPO, OFERTA_CODIGO, OFERTA_ES_REGALO, OBSERVACION, TOTAL, DRIVE_FOLDER_ID) SELECT" +
                " EJERCICIO, CANAL, TIPO, NUMERO, LINEA, DESCRIPCION, ARTICULO, TIPOART, COD_ARTICULO, CODCLIENTE, LOTE," +
                " FECHA_CADUCIDAD, COLOR, ALMACEN, SURTIDO, NUMSERIE, BULTOS, MULTIPLICADOR, UNIDADES_CAJA, CANTIDAD," +
                " TARIFA, PRECIO, ORIGEN_PRECIO, DTO, DTO_IMPORTE, PORCIVA, PORCRE, ORIGEN_OFERTA," +
                " TIPO_OFERTA, OFERTA_CODIGO, OFERTA_ES_REGALO, OBSERVACION, TOTAL, DRIVE_FOLDER_ID FROM LINEAS");

        // Details point to their line through the full five-column key, so deleting a line also
        // deletes its details.
        db.execSQL("CREATE TABLE IF NOT EXISTS DOCUMENTOS_LINEAS_DETALLES(" +
                "EJERCICIO\t\t\t\t\tSMALLINT NOT NULL," +
                "CANAL\t\t\t\t\t\tSMALLINT NOT NULL," +
                "TIPO\t\t\t\t\t\tVARCHAR(1) NOT NULL," +
                "NUMERO\t\t\t\t\t\tINTEGER NOT NULL," +
                "LINEA\t\t\t\t\t\tSMALLINT NOT NULL," +
                "TALLA\t\t\t\t\t\tSMALLINT NOT NULL," +
                "DESCRIPCION\t\t\t\tVARCHAR(35)," +
                "CANTIDAD\t\t\t\t\tFLOAT DEFAULT 0 NOT NULL," +
                "PRECIO\t\t\t\t\t\tFLOAT DEFAULT 0 NOT NULL," +
                "TOTAL\t\t\t\t\t\tDOUBLE DEFAULT 0 NOT NULL," +
                "CAJAS                      DOUBLE DEFAULT 0," +
                "UNIDADES_CAJA              DOUBLE DEFAULT 0," +
                "PRIMARY KEY (EJERCICIO,CANAL,TIPO,NUMERO,LINEA,TALLA)," +
                "FOREIGN KEY (EJERCICIO,CANAL,TIPO,NUMERO,LINEA) REFERENCES DOCUMENTOS_LINEAS(EJERCICIO,CANAL,TIPO,NUMERO,LINEA) ON DELETE CASCADE" +
                ")");

        // This runs after the lines copy so that, when foreign keys are enforced, each detail
        // finds its parent line. UNIDADES_CAJA is not copied and takes its default of 0.
        db.execSQL("INSERT INTO DOCUMENTOS_LINEAS_DETALLES (EJERCICIO, CANAL, TIPO, NUMERO, LINEA, TALLA, DESCRIPCION, CANTIDAD, PRECIO, TOTAL, CAJAS)" +
                " SELECT EJERCICIO, CANAL, TIPO, NUMERO, LINEA, TALLA, DESCRIPCION, CANTIDAD, PRECIO, TOTAL, CAJAS" +
                " FROM DETALLE_LINEAS");

        // LINEAS is dropped only after both copies, because the lines copy reads from it.
        db.execSQL("DROP TABLE LINEAS");
        db.execSQL("DROP TABLE IF EXISTS DETALLE_LINEAS");

        /*
         * Añadimos la columna temporal
         */
        db.execSQL("ALTER TABLE SERVICIOS_MATERIALES ADD COLUMN TEMPORAL SMALLINT DEFAULT 0");
        //Borramos las temporales
        db.execSQL("DROP TABLE SERVICIOS_MATERIALES_TEMP");
        db.execSQL("DROP TABLE IF EXISTS SERVICIOS_MATERIALES_DETALLE_TEMP");

        // Existing load lines get TEMPORAL 0, as the service materials did above.
        db.execSQL("ALTER TABLE CARGAS_LINEAS ADD COLUMN TEMPORAL SMALLINT DEFAULT 0");

        db.execSQL("CREATE TABLE IF NOT EXISTS CLIENTES_CONTACTOS (" +
                "AUTONUM                    INTEGER NOT NULL," +
                "NUMERO                     SMALLINT NOT NULL," +
                "NUMERO_QLINK               SMALLINT," +
                "CARGO                      VARCHAR(20)," +
                "NOMBRE                     VARCHAR(50)," +
                "E_MAIL                     VARCHAR(60)," +
                "TELEFONO1                  VARCHAR(20)," +
                "TELEFONO2                  VARCHAR(20)," +
                "PRIMARY KEY (AUTONUM,NUMERO)," +
                "FOREIGN KEY (AUTONUM) REFERENCES CLIENTES(AUTONUM) ON UPDATE CASCADE ON DELETE CASCADE" +
                ")");

        // The column names match one to one, so this is a straight copy. CONTACTOS_CLIENTES is
        // dropped right after it without IF EXISTS.
        db.execSQL("INSERT INTO CLIENTES_CONTACTOS (AUTONUM, NUMERO, NUMERO_QLINK, CARGO, NOMBRE, E_MAIL, TELEFONO1, TELEFONO2) " +
                "SELECT AUTONUM, NUMERO, NUMERO_QLINK, CARGO, NOMBRE, E_MAIL, TELEFONO1, TELEFONO2 " +
                "FROM CONTACTOS_CLIENTES");

        db.execSQL("DROP TABLE CONTACTOS_CLIENTES");

        // ---------------------------------------------------------- //

        db.execSQL("CREATE TABLE IF NOT EXISTS SERIES_LINEAS (" +
                "CODIGO\t\t\t\t\t\tSMALLINT NOT NULL," +
                "LINEA\t\t\t\t\t\tSMALLINT NOT NULL," +
                "DESCRIPCION\t\t\t\tVARCHAR(35)," +
                "PRIMARY KEY (CODIGO,LINEA)," +
                "FOREIGN KEY (CODIGO) REFERENCES SERIES(CODIGO) ON DELETE CASCADE" +
                ")");

        // This follows the same create, copy, drop order under the new name. The drop has to come
        // after the copy, which reads from LIN_SERIES.
        db.execSQL("INSERT INTO SERIES_LINEAS (CODIGO, LINEA, DESCRIPCION) SELECT CODIGO, LINEA, DESCRIPCION FROM LIN_SERIES");
        db.execSQL("DROP TABLE IF EXISTS LIN_SERIES");

        // ---------------------------------------------------------- //

        db.execSQL("CREATE TABLE IF NOT EXISTS SURTIDOS_LINEAS (" +
                "CODIGO\t\t\t\t\t\tVARCHAR(10) NOT NULL," +
                "LINEA\t\t\t\t\t\tSMALLINT NOT NULL," +
                "DESCRIPCION\t\t\t\tVARCHAR(35)," +
                "CANTIDAD \t\t\t\t\tSMALLINT DEFAULT 0 NOT NULL," +
                "PRIMARY KEY (CODIGO,LINEA)," +
                "FOREIGN KEY (CODIGO) REFERENCES SURTIDOS(CODIGO) ON DELETE CASCADE" +
                ")");

        db.execSQL("INSERT INTO SURTIDOS_LINEAS (CODIGO, LINEA, DESCRIPCION, CANTIDAD) SELECT CODIGO, LINEA, DESCRIPCION, CANTIDAD FROM LIN_SURTIDOS");
        db.execSQL("DROP TABLE IF EXISTS LIN_SURTIDOS");

        // ---------------------------------------------------------- //

        db.execSQL("CREATE TABLE IF NOT EXISTS CATALOGO (" +
                "AUTONUM                    INTEGER NOT NULL, " +
                "CODIGO                     TEXT, " +
                "DESCRIPCION                TEXT, " +
                "DESCRIPCIONINGLES          TEXT, " +
                "FAMILIA                    TEXT, " +
                "FAMILIA_DESC               TEXT, " +
                "MARCA                      TEXT, " +
                "MARCA_DESC                 TEXT, " +
                "TEMPORADA                  TEXT, " +
                "TEMPORADA_DESC             TEXT, " +
                "URL                        TEXT, " +
                "TEXTO_LLAMADA              TEXT, " +
                "DESFASADO \t\t\t\t\tSMALLINT DEFAULT 0 NOT NULL, " +
                "ESTADO \t\t\t\t\tVARCHAR(1) DEFAULT 'X' NOT NULL, " +
                "REFERENCIA                 TEXT DEFAULT NULL," +
                "PVP_MIN                    FLOAT, " +
                "PVP_MAX                    FLOAT, " +
                "STOCK_TOTAL                FLOAT, " +
                "STOCK_DISPONIBLE           FLOAT, " +
                "EN_OFERTA_SIMPLE           INTEGER, " +
                "EN_OFERTA_COMPLEJA         INTEGER, " +
                "FAVORITO                   INTEGER, " +
                "PRIMARY KEY (AUTONUM)," +
                "FOREIGN KEY (FAMILIA)      REFERENCES FAMILIAS(CODIGO)," +
                "FOREIGN KEY (MARCA)        REFERENCES MARCAS(CODIGO)," +
                "FOREIGN KEY (TEMPORADA)    REFERENCES TEMPORADAS(CODIGO)" +
                ")");

        // Every column is copied, so migrated rows keep their own ESTADO and DESFASADO. The
        // defaults 'X' and 0 only apply to rows inserted later without those values.
        db.execSQL("INSERT INTO CATALOGO (AUTONUM, CODIGO, DESCRIPCION, DESCRIPCIONINGLES, FAMILIA, FAMILIA_DESC, MARCA, MARCA_DESC, TEMPORADA, TEMPORADA_DESC," +
                " URL, TEXTO_LLAMADA, DESFASADO, ESTADO, REFERENCIA, PVP_MIN, PVP_MAX, STOCK_TOTAL, STOCK_DISPONIBLE, EN_OFERTA_SIMPLE, EN_OFERTA_COMPLEJA, FAVORITO) " +
                "SELECT AUTONUM, CODIGO, DESCRIPCION, DESCRIPCIONINGLES, FAMILIA, FAMILIA_DESC, MARCA, MARCA_DESC, TEMPORADA," +
                " TEMPORADA_DESC, URL, TEXTO_LLAMADA, DESFASADO, ESTADO, REFERENCIA, PVP_MIN, PVP_MAX, STOCK_TOTAL, STOCK_DISPONIBLE," +
                " EN_OFERTA_SIMPLE, EN_OFERTA_COMPLEJA, FAVORITO " +
                "FROM ARTICULOS_CATALOGO");
        db.execSQL("DROP TABLE IF EXISTS ARTICULOS_CATALOGO");

        // ---------------------------------------------------------- //

        db.execSQL("CREATE TABLE IF NOT EXISTS CATALOGO_BUSQUEDAS(" +
                "_id                        INTEGER NOT NULL," +
                "TEXTO                      TEXT," +
                "AUTONUM                    INTEGER, " +
                "PRIMARY KEY (_id)" +
                ")");

        // The _id values are copied explicitly, so existing searches keep their ids.
        db.execSQL("INSERT INTO CATALOGO_BUSQUEDAS (_id, TEXTO, AUTONUM) " +
                "SELECT _id, TEXTO, AUTONUM " +
                "FROM HISTORIAL_CATALOGO");

        db.execSQL("DROP TABLE IF EXISTS HISTORIAL_CATALOGO");

        // ---------------------------------------------------------- //

        db.execSQL("CREATE TABLE IF NOT EXISTS SERVICIOS_HISTORIAL (" +
                "CLIENTE                    INTEGER NOT NULL," +
                "AUTONUM\t\t\t\t    INTEGER NOT NULL," +
                "FECHA_SERVICIO\t\t\t\tINTEGER," +
                "ORDEN_REF  \t\t\t\tINTEGER NOT NULL," +
                "LIN_SERVICIO\t\t\t\tSMALLINT NOT NULL," +
                "SERVICIO_REF\t\t\t\tVARCHAR(25)," +
                "EMPLEADO_CODIGO\t\t\tINTEGER," +
                "EMPLEADO_NOMBRE            VARCHAR(50)," +
                "CENTRO_COSTE_REF           VARCHAR(50)," +
                "TRABAJO_REALIZAR           TEXT," +
                "DIAGNOSTICO                TEXT," +
                "TRABAJO_REALIZADO          TEXT," +
                "REVISION                   SMALLINT DEFAULT 0 NOT NULL," +
                "GARANTIA                   SMALLINT DEFAULT 0 NOT NULL," +
                "FECHA_MODIFICACION         INTEGER," +
                "DETALLES                   TEXT," +
                "PRIMARY KEY (CLIENTE,AUTONUM)," +
                "FOREIGN KEY (CLIENTE) REFERENCES CLIENTES(AUTONUM) ON UPDATE CASCADE ON DELETE CASCADE" +
                ")");

        // TRABAJO_REALIZAR and DIAGNOSTICO have no source column, so they stay NULL for migrated
        // rows.
        db.execSQL("INSERT INTO SERVICIOS_HISTORIAL (CLIENTE, AUTONUM, FECHA_SERVICIO, ORDEN_REF, LIN_SERVICIO, SERVICIO_REF, EMPLEADO_CODIGO, " +
                "EMPLEADO_NOMBRE, CENTRO_COSTE_REF, TRABAJO_REALIZADO, REVISION, GARANTIA, FECHA_MODIFICACION, DETALLES) " +
                "SELECT CLIENTE, AUTONUM, FECHA_SERVICIO, ORDEN_REF, LIN_SERVICIO, SERVICIO_REF, EMPLEADO_CODIGO, " +
                "EMPLEADO_NOMBRE, CENTRO_COSTE_REF, TRABAJO_REALIZADO, REVISION, GARANTIA, FECHA_MODIFICACION, DETALLES " +
                "FROM HISTORICO_SERVICIOS");
        db.execSQL("DROP TABLE IF EXISTS HISTORICO_SERVICIOS");

        // ---------------------------------------------------------- //

        db.execSQL("CREATE TABLE IF NOT EXISTS VENTAS_SERVIDAS (" +
                "CLIENTE \t\t\t\t\tINTEGER NOT NULL," +
                "AUTONUM\t\t\t\t\tINTEGER NOT NULL," +
                "FECHA\t\t\t\t\t\tINTEGER NOT NULL," +
                "ARTICULO \t\t\t\t\tINTEGER NOT NULL," +
                "COLOR\t\t\t\t\t\tVARCHAR(13) DEFAULT '' NOT NULL," +
                "TALLA\t\t\t\t\t\tSMALLINT DEFAULT 0 NOT NULL," +
                "DOCUMENTO\t\t\t\t\tVARCHAR(15) DEFAULT '' NOT NULL," +
                "CANTIDAD \t\t\t\t\tFLOAT DEFAULT 0 NOT NULL," +
                "PRECIO\t\t\t\t\t\tFLOAT DEFAULT 0 NOT NULL," +
                "DTO\t\t\t\t\t\tFLOAT DEFAULT 0 NOT NULL," +
                "DTO_IMPORTE\t\t\t\tFLOAT DEFAULT 0 NOT NULL," +
                "TOTAL\t\t\t\t\t\tFLOAT DEFAULT 0 NOT NULL," +
                "DTO1\t\t\t\t\t\tFLOAT DEFAULT 0 NOT NULL," +
                "DTO2\t\t\t\t\t\tFLOAT DEFAULT 0 NOT NULL," +
                "FECHA_MODIFICACION \t\tINTEGER," +
                "OBSERVACION                TEXT," +
                "PRIMARY KEY (CLIENTE,AUTONUM)," +
                "FOREIGN KEY (CLIENTE) REFERENCES CLIENTES (AUTONUM) ON DELETE CASCADE," +
                "FOREIGN KEY (ARTICULO) REFERENCES ARTICULOS (AUTONUM) ON DELETE CASCADE" +
                ")");

        db.execSQL("INSERT INTO VENTAS_SERVIDAS (CLIENTE, AUTONUM, FECHA, ARTICULO, COLOR, TALLA, DOCUMENTO, CANTIDAD," +
                " PRECIO, DTO, DTO_IMPORTE, TOTAL, DTO1, DTO2, FECHA_MODIFICACION, OBSERVACION) SELECT" +
                " CLIENTE, AUTONUM, FECHA, ARTICULO, COLOR, TALLA, DOCUMENTO," +
                " CANTIDAD, PRECIO, DTO, DTO_IMPORTE, TOTAL, DTO1, DTO2," +
                " FECHA_MODIFICACION, OBSERVACION FROM HISTORICO_VENTAS");
        db.execSQL("DROP TABLE IF EXISTS HISTORICO_VENTAS");

        // ---------------------------------------------------------- //

        db.execSQL("CREATE TABLE IF NOT EXISTS VENTAS_PENDIENTES(" +
                "CLIENTE\t\t\t\t\tINTEGER NOT NULL," +
                "AUTONUM\t\t\t\t\tINTEGER NOT NULL," +
                "PEDIDO\t\t\t\t\t\tVARCHAR(15) DEFAULT '' NOT NULL," +
                "ARTICULO\t\t\t\t\tINTEGER DEFAULT 0 NOT NULL," +
                "COLOR\t\t\t\t\t\tVARCHAR(13) DEFAULT '' NOT NULL," +
                "TALLA\t\t\t\t\t\tSMALLINT DEFAULT 0 NOT NULL," +
                "FECHA\t\t\t\t\t\tINTEGER NOT NULL," +
                "FECHA_ENTREGA\t\t\t\tINTEGER," +
                "CANTIDAD \t\t\t\t\tFLOAT DEFAULT 0 NOT NULL," +
                "SERVIDO \t\t\t\t\tFLOAT DEFAULT 0 NOT NULL," +
                "PENDIENTE\t\t\t\t\tFLOAT DEFAULT 0 NOT NULL," +
                "PRECIO\t\t\t\t\t\tFLOAT DEFAULT 0 NOT NULL," +
                "DTO\t\t\t\t\t\tFLOAT DEFAULT 0 NOT NULL," +
                "DTO_IMPORTE\t\t\t\tFLOAT DEFAULT 0 NOT NULL," +
                "TOTAL\t\t\t\t\t\tFLOAT DEFAULT 0 NOT NULL," +
                "DTO1\t\t\t\t\t\tFLOAT DEFAULT 0 NOT NULL," +
                "DTO2\t\t\t\t\t\tFLOAT DEFAULT 0 NOT NULL," +
                "FECHA_MODIFICACION \t\tINTEGER," +
                "PRIMARY KEY (CLIENTE,AUTONUM)," +
                "FOREIGN KEY (CLIENTE) REFERENCES CLIENTES(AUTONUM) ON DELETE CASCADE," +
                "FOREIGN KEY (ARTICULO) REFERENCES ARTICULOS (AUTONUM) ON DELETE CASCADE" +
                ")");

        // PENDIENTE is copied as stored, not recomputed from CANTIDAD and SERVIDO. For example, a
        // row with CANTIDAD 10, SERVIDO 4 and PENDIENTE 6 arrives with those same three values.
        db.execSQL("INSERT INTO VENTAS_PENDIENTES (CLIENTE, AUTONUM, PEDIDO, ARTICULO, COLOR, TALLA, FECHA, " +
                "FECHA_ENTREGA, CANTIDAD, SERVIDO, PENDIENTE, PRECIO, DTO, DTO_IMPORTE, TOTAL, " +
                "DTO1, DTO2, FECHA_MODIFICACION) SELECT" +
                " CLIENTE, AUTONUM, PEDIDO, ARTICULO, COLOR, " +
                "TALLA, FECHA, FECHA_ENTREGA, CANTIDAD, SERVIDO, PENDIENTE," +
                " PRECIO, DTO, DTO_IMPORTE, TOTAL, DTO1, DTO2, FECHA_MODIFICACION " +
                "FROM PEDIDOS_PENDIENTES");
        // This is the last copy step. The table created after it has no old counterpart and starts
        // empty.
        db.execSQL("DROP TABLE IF EXISTS PEDIDOS_PENDIENTES");

        /*
         * Creamos tabla de documentos del cliente.
         */
        db.execSQL("CREATE TABLE IF NOT EXISTS CLIENTE_DOCUMENTOS (" +
                "ID                         SMALLINT, " +
                "SERVER_ID                  SMALLINT, " +
                "CLIENTE_AUTONUM            SMALLINT, " +
                "CLIENTE_QLINK              SMALLINT, " +
                "NOMBRE                     VARCHAR(144) NOT NULL, " +
                "FIRMA_NOMBRE               VARCHAR(144) NOT NULL, " +
                "FIRMA_FECHA                INTEGER, " +
                "FORMATO_ID                 SMALLINT, " +
                "PRIMARY KEY (ID, CLIENTE_AUTONUM, FORMATO_ID), " +
                "FOREIGN KEY (CLIENTE_AUTONUM) REFERENCES CLIENTE(AUTONUM) ON DELETE CASCADE, " +
                "FOREIGN KEY (FORMATO_ID) REFERENCES FORMATO(ID) ON DELETE CASCADE " +
                ")");

    }


    /**
     * Keyed on (ARTICULO, COLOR). Rows follow their ARTICULOS row on update and delete only when
     * SQLite foreign keys are enabled. IF NOT EXISTS leaves an existing table's columns unchanged.
     * SINCRONIZADO defaults to 1.
     */
    static void createArticulosTopVentasTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS ARTICULOS_TOPVENTAS(" +
            "ARTICULO                   INTEGER NOT NULL, " +
            "COLOR                      VARCHAR(13) NOT NULL, " +
            "CODIGO                     VARCHAR(13), " +
            "DESCRIPCION                VARCHAR(100), " +
            "TEMPORADA                  VARCHAR(5), " +
            "CANTIDAD                   FLOAT DEFAULT 0, " +
            "IMPORTE                    DOUBLE DEFAULT 0, " +
            "SINCRONIZADO               SMALLINT DEFAULT 1, " +
            "FECHA_MODIFICACION         INTEGER, " +
            "PRIMARY KEY (ARTICULO,COLOR), " +
            "FOREIGN KEY (ARTICULO) REFERENCES ARTICULOS(AUTONUM) ON UPDATE CASCADE ON DELETE CASCADE " +
            ")");
    }

    /**
     * Order matters: rows are copied out of DOMICILIOS before it is dropped. DOMICILIO fills both
     * CODIGO and CODIGO_QLINK, and DESFASADO starts at 0. The method runs only once: a second run
     * fails because DOMICILIOS no longer exists and DOMICILIO_QLINK already does.
     */
    public static void migrateClientesDomicilios(SQLiteDatabase db){
        //Creamos la nueva tabla con el nuevo esquema.
        db.execSQL("CREATE TABLE IF NOT EXISTS CLIENTES_DOMICILIOS(" +
            "CLIENTE \t\t\t\t\tINTEGER NOT NULL," +
            "CODIGO \t\t\t\t\tSMALLINT NOT NULL," +
            "CODIGO_QLINK\t    \t\tSMALLINT," +
            "DESFASADO                  SMALLINT," +
            "DESCRIPCION\t\t\t\tVARCHAR(50)," +
            "DIRECCION\t\t\t\t\tVARCHAR(45)," +
            "DIRECCION_ANEXO\t\t\tVARCHAR(45)," +
            "CODIGO_POSTAL\t\t\t\tVARCHAR(12)," +
            "POBLACION\t\t\t\t\tVARCHAR(35)," +
            "PROVINCIA_CODIGO  \t\t\tVARCHAR(3)," +
            "PROVINCIA_NOMBRE \t\t    VARCHAR(25)," +
            "PAIS_CODIGO   \t\t\t\tVARCHAR(2)," +
            "PAIS_NOMBRE \t\t\t    VARCHAR(25)," +
            "PREFIJO \t\t\t\t\tVARCHAR(6)," +
            "TELEFONO1\t\t\t\t\tVARCHAR(20)," +
            "TELEFONO2\t\t\t\t\tVARCHAR(20)," +
            "FAX\t\t\t\t\t\tVARCHAR(20)," +
            "CONTACTO \t\t\t\t\tVARCHAR(35)," +
            "LATITUD\t\t\t\t\tDOUBLE," +
            "LONGITUD\t\t\t\t\tDOUBLE," +
            "FECHA_MODIFICACION \t\tINTEGER," +
            "PRIMARY KEY (CLIENTE, CODIGO)," +
            "FOREIGN KEY (CLIENTE) REFERENCES CLIENTES(AUTONUM) ON DELETE CASCADE," +
            "FOREIGN KEY (PAIS_CODIGO) REFERENCES PAISES(CODIGO) ON DELETE SET NULL ON UPDATE CASCADE)");

        //Copiamos los datos de la tabla domicilios a clientes_domicilios
        db.execSQL("INSERT INTO CLIENTES_DOMICILIOS( " +
            "CLIENTE,CODIGO,CODIGO_QLINK,DESFASADO,DESCRIPCION,DIRECCION,DIRECCION_ANEXO,CODIGO_POSTAL," +
            "POBLACION,PROVINCIA_CODIGO,PROVINCIA_NOMBRE,PAIS_CODIGO,PAIS_NOMBRE,PREFIJO,TELEFONO1,TELEFONO2," +

            "FAX,CONTACTO,LATITUD,LONGITUD,FECHA_MODIFICACION)" +
            " SELECT AUTONUM,DOMICILIO,DOMICILIO,0,DESCRIPCION,DIRECCION,ANEXO_DIRECCION,CODIGO_POSTAL," +
            "POBLACION,CODIGO_PROVINCIA,PROVINCIA,CODIGO_PAIS,PAIS,PREFIJO,TELEFONO1,TELEFONO2," +
            "FAX,CONTACTO,LATITUD,LONGITUD,FECHA_MODIFICACION FROM DOMICILIOS");
        //Eliminamos la tabla de domicilios
        db.execSQL("DROP TABLE IF EXISTS DOMICILIOS");
        //Añadimos a la tabla clientes la columna domicilio_qlink y la igualamos al domicilio actual
        db.execSQL("ALTER TABLE CLIENTES ADD COLUMN DOMICILIO_QLINK SMALLINT DEFAULT NULL");
        // Correlated on the same row, so this copies each client's current DOMICILIO into
        // DOMICILIO_QLINK. It must follow the ADD COLUMN above.
        db.execSQL("UPDATE CLIENTES SET DOMICILIO_QLINK = (SELECT DOMICILIO FROM CLIENTES CL WHERE CLIENTES.AUTONUM=CL.AUTONUM)");

        db.execSQL("DROP TABLE IF EXISTS CLIENTE_DOCUMENTOS");
        //Recreamos la tabla
        db.execSQL("CREATE TABLE IF NOT EXISTS CLIENTES_DOCUMENTOS (" +
            "ID                         SMALLINT, " +
            "SERVER_ID                  SMALLINT, " +
            "CLIENTE_AUTONUM            SMALLINT, " +
            "CLIENTE_QLINK              SMALLINT, " +
            "NOMBRE                     VARCHAR(144), " +
            "FIRMA_NOMBRE               VARCHAR(144), " +
            "FIRMA_FECHA                INTEGER, " +
            "FORMATO_ID                 SMALLINT, " +
            "PATH                       TEXT, " +
            "PRIMARY KEY (ID, CLIENTE_AUTONUM, FORMATO_ID), " +
            "FOREIGN KEY (CLIENTE_AUTONUM) REFERENCES CLIENTES(AUTONUM) ON DELETE CASCADE, " +
            "FOREIGN KEY (FORMATO_ID) REFERENCES FORMATOS(ID) ON DELETE CASCADE )");
    }

    /**
     * Each row is its own statement. If the second insert fails, the first stays unless the caller
     * wraps this in a transaction.
     */
    static void insertTiposIncidencia(SQLiteDatabase db) {
        db.execSQL("INSERT INTO TIPOS_INCIDENCIA (CODIGO,DESCRIPCION) VALUES ('A','Administracion') ");
        db.execSQL("INSERT INTO TIPOS_INCIDENCIA (CODIGO,DESCRIPCION) VALUES ('O','Otros') ");
    }



    /**
     * Moves TIPOS_COBRO and TIPOS_CONTRATO_MANT to their new names, and rebuilds
     * COBROS_REALIZADOS, DOCUMENTOS and CONTRATOS_MANT with renamed columns and foreign keys.
     * Parent tables are created and filled before the children that reference them, so the codes
     * exist by the time enforcement comes back on. Every source table must exist when this runs,
     * because a missing one makes execSQL throw. Any throw skips every later step, including
     * turning foreign keys back on.
     */
    public static void update_15_1_8(SQLiteDatabase database) {
        //region Rebuild Tables
        {
            // Foreign keys stay off while the tables are rebuilt; fall back to the pragma if the call fails
            try {
                database.setForeignKeyConstraintsEnabled(false);
            } catch (Exception e) {
                e.printStackTrace();
                database.execSQL(String.format("PRAGMA foreign_keys = %s", "OFF"));
            }

            /* 1. Create a temp table with the old layout
             * 2. Copy data from old table to temp table
             * 3. Drop the old table
             * 4. Then create new table with the same name and add them the restrictions
             * 5. And copy the data from temp table into the new one
             * 6. Finally, drop temp table */

            /*
             * TIPOS_COBRO
             * - Change the name of the table and add a new column for the destination.*/

            // Create default table
            StringBuilder newTable = new StringBuilder().append("CREATE TABLE IF NOT EXISTS COBROS_TIPOS ( ");
            // SQLite keeps the declared VARCHAR length without enforcing it, so a longer code
            // would still be stored. CODIGO is a NOT NULL primary key: a duplicate or NULL code in
            // TIPOS_COBRO makes the copy below throw.
            newTable.append("CODIGO                     VARCHAR(1) NOT NULL,");
            newTable.append("DESCRIPCION                VARCHAR(100),");
            // DESTINO is left out of the copy, so every migrated type starts as 'X'.
            newTable.append("DESTINO                    VARCHAR(1) DEFAULT 'X' NOT NULL,");
            // Create PK
            newTable.append("PRIMARY KEY (CODIGO))");

            // With IF NOT EXISTS, an existing COBROS_TIPOS keeps its layout and rows, and the copy
            // then fails on any code already present.
            database.execSQL(newTable.toString());

            // Copy all data
            database.execSQL("INSERT INTO COBROS_TIPOS (CODIGO,DESCRIPCION) SELECT CODIGO,DESCRIPCION FROM TIPOS_COBRO");

            // Drop old table
            database.execSQL("DROP TABLE IF EXISTS TIPOS_COBRO");

            /*
             * COBROS_REALIZADOS
             * - Rename TIPO_COBRO to COBRO_TIPO and add the foreign keys. */

            // Create temp table
            newTable = new StringBuilder().append("CREATE TABLE IF NOT EXISTS COBROS_REALIZADOS_bak (");
            // The tabs only align the text; SQLite reads them as whitespace.
            newTable.append("CLIENTE\t\t\t\t\tINTEGER NOT NULL,");
            newTable.append("CANAL\t\t\t\t\t\tSMALLINT NOT NULL,");
            newTable.append("AUTONUM\t\t\t\t\tINTEGER NOT NULL,");
            newTable.append("EJERCICIO\t\t\t\t\tSMALLINT NOT NULL,");
            newTable.append("CANAL_ERP\t\t\t\t\tSMALLINT NOT NULL,");
            newTable.append("TIPO\t\t\t\t\t\tVARCHAR(1) NOT NULL,");
            newTable.append("NUMERO\t\t\t\t\t\tINTEGER NOT NULL,");
            newTable.append("FECHA_COBRO\t\t\t\tINTEGER,");
            newTable.append("FACTURA\t\t\t\t\tINTEGER DEFAULT NULL,");
            newTable.append("EFECTO\t\t\t\t\t\tINTEGER DEFAULT NULL,");
            newTable.append("REFERENCIA                 TEXT DEFAULT NULL,");
            newTable.append("IMPORTE_PENDIENTE          DOUBLE DEFAULT NULL, ");
            newTable.append("IMPORTE_COBRO\t\t\t\tDOUBLE DEFAULT 0 NOT NULL,");
            // The temp table keeps the old column name; the rename happens in the copy into the
            // definitive table.
            newTable.append("TIPO_COBRO\t\t\t\t\tVARCHAR(1) NOT NULL,");
            newTable.append("FINALIZADO\t\t\t\t\tSMALLINT DEFAULT 0 NOT NULL,");
            newTable.append("DESCARGADO\t\t\t\t\tSMALLINT DEFAULT 0 NOT NULL,");
            newTable.append("PERIODO_EJERCICIO          SMALLINT DEFAULT NULL,");
            newTable.append("PERIODO_NUMERO             INTEGER DEFAULT NULL,");
            newTable.append("SERVER_AUTONUM             INTEGER DEFAULT 0, ");
            // Each copy names every column. A column of the old table that is not listed is lost
            // when that table is dropped, and a listed column missing from it makes the copy
            // throw.
            newTable.append("PRIMARY KEY (CLIENTE,CANAL,AUTONUM) )");

            // A COBROS_REALIZADOS_bak left from an interrupted run survives IF NOT EXISTS, and its
            // rows then collide with the copy on the primary key.
            database.execSQL(newTable.toString());

            // Copy data to temp
            database.execSQL("INSERT INTO COBROS_REALIZADOS_bak (CLIENTE,CANAL,AUTONUM,EJERCICIO,CANAL_ERP,TIPO,NUMERO,FECHA_COBRO,FACTURA,EFECTO,REFERENCIA,IMPORTE_PENDIENTE,IMPORTE_COBRO,TIPO_COBRO,FINALIZADO,DESCARGADO,PERIODO_EJERCICIO,PERIODO_NUMERO,SERVER_AUTONUM) SELECT CLIENTE,CANAL,AUTONUM,EJERCICIO,CANAL_ERP,TIPO,NUMERO,FECHA_COBRO,FACTURA,EFECTO,REFERENCIA,IMPORTE_PENDIENTE,IMPORTE_COBRO,TIPO_COBRO,FINALIZADO,DESCARGADO,PERIODO_EJERCICIO,PERIODO_NUMERO,SERVER_AUTONUM FROM COBROS_REALIZADOS");

            // Drop old table
            database.execSQL("DROP TABLE IF EXISTS COBROS_REALIZADOS");

            // Create definitive table
            newTable = new StringBuilder().append("CREATE TABLE IF NOT EXISTS COBROS_REALIZADOS (");
            newTable.append("CLIENTE\t\t\t\t\tINTEGER NOT NULL,");
            newTable.append("CANAL\t\t\t\t\t\tSMALLINT NOT NULL,");
            newTable.append("AUTONUM\t\t\t\t\tINTEGER NOT NULL,");
            newTable.append("EJERCICIO\t\t\t\t\tSMALLINT NOT NULL,");
            newTable.append("CANAL_ERP\t\t\t\t\tSMALLINT NOT NULL,");
            newTable.append("TIPO\t\t\t\t\t\tVARCHAR(1) NOT NULL,");
            newTable.append("NUMERO\t\t\t\t\t\tINTEGER NOT NULL,");
            newTable.append("FECHA_COBRO\t\t\t\tINTEGER,");
            newTable.append("FACTURA\t\t\t\t\tINTEGER DEFAULT NULL,");
            newTable.append("EFECTO\t\t\t\t\t\tINTEGER DEFAULT NULL,");
            newTable.append("REFERENCIA                 TEXT DEFAULT NULL,");
            newTable.append("IMPORTE_PENDIENTE          DOUBLE DEFAULT NULL, ");
            newTable.append("IMPORTE_COBRO\t\t\t\tDOUBLE DEFAULT 0 NOT NULL,");
            // Filled from TIPO_COBRO of the temp table, because the INSERT below pairs columns by
            // their position in the two lists.
            newTable.append("COBRO_TIPO\t\t\t\t\tVARCHAR(1) NOT NULL,");
            newTable.append("FINALIZADO\t\t\t\t\tSMALLINT DEFAULT 0 NOT NULL,");
            newTable.append("DESCARGADO\t\t\t\t\tSMALLINT DEFAULT 0 NOT NULL,");
            newTable.append("PERIODO_EJERCICIO          SMALLINT DEFAULT NULL,");
            newTable.append("PERIODO_NUMERO             INTEGER DEFAULT NULL,");
            newTable.append("SERVER_AUTONUM             INTEGER DEFAULT 0,");
            newTable.append("PRIMARY KEY (CLIENTE,CANAL,AUTONUM),");
            // Once enforcement is on, deleting a client deletes its collection rows.
            newTable.append("FOREIGN KEY (CLIENTE) REFERENCES CLIENTES (AUTONUM) ON DELETE CASCADE, ");
            // Changing a CODIGO in COBROS_TIPOS rewrites the matching COBRO_TIPO values here.
            // Deleting a code still in use is rejected, since no ON DELETE action is set.
            newTable.append("FOREIGN KEY (COBRO_TIPO) REFERENCES COBROS_TIPOS(CODIGO) ON UPDATE CASCADE )");

            database.execSQL(newTable.toString());

            // Copy data from temp to definitive
            database.execSQL("INSERT INTO COBROS_REALIZADOS (CLIENTE,CANAL,AUTONUM,EJERCICIO,CANAL_ERP,TIPO,NUMERO,FECHA_COBRO,FACTURA,EFECTO,REFERENCIA,IMPORTE_PENDIENTE,IMPORTE_COBRO,COBRO_TIPO,FINALIZADO,DESCARGADO,PERIODO_EJERCICIO,PERIODO_NUMERO,SERVER_AUTONUM) SELECT CLIENTE,CANAL,AUTONUM,EJERCICIO,CANAL_ERP,TIPO,NUMERO,FECHA_COBRO,FACTURA,EFECTO,REFERENCIA,IMPORTE_PENDIENTE,IMPORTE_COBRO,TIPO_COBRO,FINALIZADO,DESCARGADO,PERIODO_EJERCICIO,PERIODO_NUMERO,SERVER_AUTONUM FROM COBROS_REALIZADOS_bak");
            // Drop temp
            database.execSQL("DROP TABLE IF EXISTS COBROS_REALIZADOS_bak");

            /*
             * DOCUMENTOS
             * - Rename and reorder the columns and add the foreign keys. */

            // Create temp table
            newTable = new StringBuilder().append("CREATE TABLE IF NOT EXISTS DOCUMENTOS_bak(");
            newTable.append("EJERCICIO\t\t\t\t\tSMALLINT NOT NULL,");
            newTable.append("CANAL\t\t\t\t\t\tSMALLINT NOT NULL,");
            newTable.append("TIPO\t\t\t\t\t\tVARCHAR(1) NOT NULL,");
            newTable.append("NUMERO\t\t\t\t\t\tINTEGER NOT NULL,");
            newTable.append("REPRESENTANTE\t\t\t\tSMALLINT,");
            newTable.append("FECHA\t\t\t\t\t\tINTEGER,");
            newTable.append("FECHAENTREGA\t\t\t\tINTEGER,");
            newTable.append("CLIENTE\t\t\t\t\tINTEGER NOT NULL,");
            newTable.append("MONEDA\t\t\t\t\t\tVARCHAR(15),");
            newTable.append("VALOR\t\t\t\t\t\tFLOAT,");
            newTable.append("TARIFA\t\t\t\t\t\tSMALLINT,");
            newTable.append("ALMACEN\t\t\t\t\tSMALLINT,");
            newTable.append("DOMICILIO \t\t\t\t\tSMALLINT,");
            newTable.append("TIPOIVA \t\t\t\t\tVARCHAR(15),");
            newTable.append("PORCIVA \t\t\t\t\tFLOAT DEFAULT 0 NOT NULL,");
            newTable.append("PORCRE \t\t\t\t\tFLOAT DEFAULT 0 NOT NULL,");
            newTable.append("FPAGO\t\t\t\t\t\tSMALLINT,");
            newTable.append("DTO1\t\t\t\t\t\tFLOAT DEFAULT 0 NOT NULL,");
            newTable.append("DTO2\t\t\t\t\t\tFLOAT DEFAULT 0 NOT NULL,");
            newTable.append("BRUTO\t\t\t\t\t\tDOUBLE DEFAULT 0 NOT NULL,");
            newTable.append("TOTALDTO1\t\t\t\t\tDOUBLE DEFAULT 0 NOT NULL,");
            newTable.append("TOTALDTO2\t\t\t\t\tDOUBLE DEFAULT 0 NOT NULL,");
            newTable.append("BASEIMP \t\t\t\t\tDOUBLE DEFAULT 0 NOT NULL,");
            newTable.append("TOTALIVA \t\t\t\t\tDOUBLE DEFAULT 0 NOT NULL,");
            newTable.append("TOTALRE \t\t\t\t\tDOUBLE DEFAULT 0 NOT NULL,");
            newTable.append("TOTAL\t\t\t\t\t\tDOUBLE DEFAULT 0 NOT NULL,");
            newTable.append("IMPORTE_COBRADO\t\t\tDOUBLE DEFAULT 0,");
            newTable.append("COBRO_TIPO                 VARCHAR(1) DEFAULT NULL, ");
            newTable.append("BULTOS\t\t\t\t\t\tSMALLINT DEFAULT 0 NOT NULL,");
            // Defaults apply only to rows that omit the column. The copies name DEPARTAMENTO and
            // the other NOT NULL columns explicitly. A NULL in the old table is therefore inserted
            // as NULL, and the copy fails instead of taking the default.
            newTable.append("DEPARTAMENTO\t\t\t\tSMALLINT DEFAULT 1 NOT NULL,");
            newTable.append("VOLUMEN \t\t\t\t\tFLOAT DEFAULT 0 NOT NULL,");
            newTable.append("PESO\t\t\t\t\t\tFLOAT DEFAULT 0 NOT NULL,");
            newTable.append("FINALIZADO\t\t\t\t\tSMALLINT DEFAULT 0 NOT NULL,");
            newTable.append("DESCARGADO\t\t\t\t\tSMALLINT DEFAULT 0 NOT NULL,");
            newTable.append("ENTREGADO                  SMALLINT DEFAULT 0 NOT NULL,");
            newTable.append("OBSERVACIONES\t\t\t\tVARCHAR(255),");
            newTable.append("ESTADO\t\t\t\t\t\tSMALLINT,");
            newTable.append("VALIDADO \t\t\t\t\tSMALLINT DEFAULT 0 NOT NULL,");
            newTable.append("USUARIO_BAJA\t\t\t\tSMALLINT,");
            newTable.append("FECHA_BAJA\t\t\t\t\tINTEGER,");
            newTable.append("ORIGEN\t\t\t\t\t\tVARCHAR(1),");
            newTable.append("EJERCICIO_SERVER\t\t\tSMALLINT,");
            newTable.append("NUMERO_SERVER\t\t\t\tINTEGER,");
            newTable.append("CANTIDAD\t\t\t\t\tDOUBLE DEFAULT 0 NOT NULL,");
            newTable.append("PORC_RETENCION\t\t\t\tFLOAT DEFAULT 0 NOT NULL,");
            newTable.append("IMP_RETENCION\t\t\t\tDOUBLE DEFAULT 0 NOT NULL,");
            newTable.append("PORTES\t\t\t\t\t\tFLOAT DEFAULT 0,");
            newTable.append("FECHA_COBRADO\t\t\t\tINTEGER,");
            newTable.append("FECHA_CREACION \t\t\tINTEGER,");
            newTable.append("MARCA \t\t\t\t\t\tVARCHAR(5),");
            newTable.append("TEMPORADA \t\t\t\t\tVARCHAR(5),");
            newTable.append("FIRMANTE                   TEXT,");
            newTable.append("FIRMA_PATH                 TEXT DEFAULT NULL,");
            newTable.append("OPERACION_TIPO             VARCHAR(2) DEFAULT NULL,");
            newTable.append("OPERACION_REF              VARCHAR(100) DEFAULT NULL,");
            newTable.append("ERP_EJERCICIO              SMALLINT,");
            newTable.append("ERP_NUMERO                 INTEGER,");
            newTable.append("ERP_DEPARTAMENTO           SMALLINT,");
            newTable.append("ERP_DOCUMENTO              VARCHAR(30),");
            newTable.append("LOCAL_LINEAS_INSERTADAS_DESCARGADO     SMALLINT DEFAULT 0,");
            newTable.append("LOCAL_EMAIL_ENVIADO        SMALLINT DEFAULT 0,");
            newTable.append("LOCAL_IMPRESO              SMALLINT DEFAULT 0,");
            newTable.append("PERIODO_EJERCICIO          SMALLINT DEFAULT NULL,");
            newTable.append("PERIODO_NUMERO             INTEGER DEFAULT NULL,");
            newTable.append("DRIVE_FOLDER_ID            TEXT, ");
            // Same columns and names as the old DOCUMENTOS, so the first copy is a straight
            // transfer.
            newTable.append("PRIMARY KEY (EJERCICIO,CANAL,TIPO,NUMERO))");

            database.execSQL(newTable.toString());

            // Copy data to temp
            database.execSQL("INSERT INTO DOCUMENTOS_bak (EJERCICIO,CANAL,TIPO,NUMERO,REPRESENTANTE,FECHA,FECHAENTREGA,CLIENTE,MONEDA,VALOR,TARIFA,ALMACEN,DOMICILIO,TIPOIVA,PORCIVA,PORCRE,FPAGO,DTO1,DTO2,BRUTO,TOTALDTO1,TOTALDTO2,BASEIMP,TOTALIVA,TOTALRE,TOTAL,IMPORTE_COBRADO,COBRO_TIPO,BULTOS,DEPARTAMENTO,VOLUMEN,PESO,FINALIZADO,DESCARGADO,ENTREGADO,OBSERVACIONES,ESTADO,VALIDADO,USUARIO_BAJA,FECHA_BAJA,ORIGEN,EJERCICIO_SERVER,NUMERO_SERVER,CANTIDAD,PORC_RETENCION,IMP_RETENCION,PORTES,FECHA_COBRADO,FECHA_CREACION,MARCA,TEMPORADA,FIRMANTE,FIRMA_PATH,OPERACION_TIPO,OPERACION_REF,ERP_EJERCICIO,ERP_NUMERO,ERP_DEPARTAMENTO,ERP_DOCUMENTO,LOCAL_LINEAS_INSERTADAS_DESCARGADO,LOCAL_EMAIL_ENVIADO,LOCAL_IMPRESO,PERIODO_EJERCICIO,PERIODO_NUMERO,DRIVE_FOLDER_ID)" +
                    "SELECT EJERCICIO,CANAL,TIPO,NUMERO,REPRESENTANTE,FECHA,FECHAENTREGA,CLIENTE,MONEDA,VALOR,TARIFA,ALMACEN,DOMICILIO,TIPOIVA,PORCIVA,PORCRE,FPAGO,DTO1,DTO2,BRUTO,TOTALDTO1,TOTALDTO2,BASEIMP,TOTALIVA,TOTALRE,TOTAL,IMPORTE_COBRADO,COBRO_TIPO,BULTOS,DEPARTAMENTO,VOLUMEN,PESO,FINALIZADO,DESCARGADO,ENTREGADO,OBSERVACIONES,ESTADO,VALIDADO,USUARIO_BAJA,FECHA_BAJA,ORIGEN,EJERCICIO_SERVER,NUMERO_SERVER,CANTIDAD,PORC_RETENCION,IMP_RETENCION,PORTES,FECHA_COBRADO,FECHA_CREACION,MARCA,TEMPORADA,FIRMANTE,FIRMA_PATH,OPERACION_TIPO,OPERACION_REF,ERP_EJERCICIO,ERP_NUMERO,ERP_DEPARTAMENTO,ERP_DOCUMENTO,LOCAL_LINEAS_INSERTADAS_DESCARGADO,LOCAL_EMAIL_ENVIADO,LOCAL_IMPRESO,PERIODO_EJERCICIO,PERIODO_NUMERO,DRIVE_FOLDER_ID FROM DOCUMENTOS");

            // Drop old table
            database.execSQL("DROP TABLE IF EXISTS DOCUMENTOS");

            // Create definitive table
            newTable = new StringBuilder().append("CREATE TABLE IF NOT EXISTS DOCUMENTOS(");
            newTable.append("EJERCICIO\t\t\t\t\tSMALLINT NOT NULL,");
            newTable.append("CANAL\t\t\t\t\t\tSMALLINT NOT NULL,");
            newTable.append("TIPO\t\t\t\t\t\tVARCHAR(1) NOT NULL,");
            newTable.append("NUMERO\t\t\t\t\t\tINTEGER NOT NULL,");
            newTable.append("REPRESENTANTE\t\t\t\tSMALLINT,");
            newTable.append("FECHA\t\t\t\t\t\tINTEGER,");
            // Column order here differs from the old table. The copy names its columns, so this
            // order only shapes the table layout, not which value lands where.
            newTable.append("FECHA_CREACION \t\t\tINTEGER,");
            newTable.append("ENTREGA_FECHA\t\t\t\tINTEGER,");
            newTable.append("CLIENTE\t\t\t\t\tINTEGER NOT NULL,");
            newTable.append("DOMICILIO       \t\t\tSMALLINT,");
            newTable.append("MONEDA\t\t\t\t\t\tVARCHAR(15),");
            newTable.append("VALOR\t\t\t\t\t\tFLOAT,");
            newTable.append("TARIFA\t\t\t\t\t\tSMALLINT,");
            newTable.append("ALMACEN\t\t\t\t\tSMALLINT,");
            newTable.append("IVA_TIPO \t\t\t\t\tVARCHAR(15),");
            newTable.append("IVA_PORCENTAJE     \t\tFLOAT DEFAULT 0 NOT NULL,");
            newTable.append("RECARGO_PORCENTAJE \t\tFLOAT DEFAULT 0 NOT NULL,");
            newTable.append("FORMA_PAGO\t\t\t\t\tSMALLINT,");
            newTable.append("DTO1_PORCENTAJE\t\t\tFLOAT DEFAULT 0 NOT NULL,");
            newTable.append("DTO2_PORCENTAJE\t\t\tFLOAT DEFAULT 0 NOT NULL,");
            newTable.append("DTO1_TOTAL\t\t\t\t\tDOUBLE DEFAULT 0 NOT NULL,");
            newTable.append("DTO2_TOTAL\t\t\t\t\tDOUBLE DEFAULT 0 NOT NULL,");
            newTable.append("BRUTO\t\t\t\t\t\tDOUBLE DEFAULT 0 NOT NULL,");
            newTable.append("BASE_IMPONIBLE \t\t\tDOUBLE DEFAULT 0 NOT NULL,");
            newTable.append("IVA_TOTAL \t\t\t\t\tDOUBLE DEFAULT 0 NOT NULL,");
            newTable.append("RECARGO_TOTAL \t\t\t\tDOUBLE DEFAULT 0 NOT NULL,");
            newTable.append("TOTAL\t\t\t\t\t\tDOUBLE DEFAULT 0 NOT NULL,");
            newTable.append("COBRO_IMPORTE  \t\t\tDOUBLE DEFAULT 0,");
            // Nullable: a document without a collection type passes the foreign key, since SQLite
            // does not check NULL child keys.
            newTable.append("COBRO_TIPO                 VARCHAR(1) DEFAULT NULL, ");
            newTable.append("COBRO_FECHA\t\t\t\tINTEGER,");
            newTable.append("BULTOS\t\t\t\t\t\tSMALLINT DEFAULT 0 NOT NULL,");
            newTable.append("DEPARTAMENTO\t\t\t\tSMALLINT DEFAULT 1 NOT NULL,");
            newTable.append("VOLUMEN \t\t\t\t\tFLOAT DEFAULT 0 NOT NULL,");
            newTable.append("PESO\t\t\t\t\t\tFLOAT DEFAULT 0 NOT NULL,");
            newTable.append("OBSERVACIONES\t\t\t\tVARCHAR(255),");
            newTable.append("ORIGEN\t\t\t\t\t\tVARCHAR(1),");
            newTable.append("CANTIDAD\t\t\t\t\tDOUBLE DEFAULT 0 NOT NULL,");
            newTable.append("RETENCION_PORCENTAJE\t\tFLOAT DEFAULT 0 NOT NULL,");
            newTable.append("RETENCION_IMPORTE\t\t\tDOUBLE DEFAULT 0 NOT NULL,");
            newTable.append("PORTES\t\t\t\t\t\tFLOAT DEFAULT 0,");
            newTable.append("MARCA \t\t\t\t\t\tVARCHAR(5),");
            newTable.append("TEMPORADA \t\t\t\t\tVARCHAR(5),");
            newTable.append("FIRMA_NOMBRE               TEXT,");
            newTable.append("FIRMA_PATH                 TEXT DEFAULT NULL,");
            newTable.append("DRIVE_FOLDER_ID            TEXT, ");
            newTable.append("OPERACION_TIPO             VARCHAR(2) DEFAULT NULL,");
            newTable.append("OPERACION_REF              VARCHAR(100) DEFAULT NULL,");
            newTable.append("PERIODO_EJERCICIO          SMALLINT DEFAULT NULL,");
            newTable.append("PERIODO_NUMERO             INTEGER DEFAULT NULL,");
            newTable.append("SERVER_EJERCICIO\t\t\tSMALLINT,");
            newTable.append("SERVER_NUMERO\t\t\t\tINTEGER,");
            newTable.append("ERP_EJERCICIO              SMALLINT,");
            newTable.append("ERP_NUMERO                 INTEGER,");
            newTable.append("ERP_DEPARTAMENTO           SMALLINT,");
            newTable.append("ERP_DOCUMENTO              VARCHAR(30),");
            newTable.append("FINALIZADO\t\t\t\t\tSMALLINT DEFAULT 0 NOT NULL,");
            newTable.append("DESCARGADO\t\t\t\t\tSMALLINT DEFAULT 0 NOT NULL,");
            newTable.append("ENTREGADO                  SMALLINT DEFAULT 0 NOT NULL,");
            newTable.append("ESTADO\t\t\t\t\t\tSMALLINT,");
            newTable.append("VALIDADO \t\t\t\t\tSMALLINT DEFAULT 0 NOT NULL,");
            newTable.append("LINEAS_INSERTADAS_DESCARGADO     SMALLINT DEFAULT 0,");
            newTable.append("EMAIL_ENVIADO        SMALLINT DEFAULT 0,");
            newTable.append("IMPRESO              SMALLINT DEFAULT 0,");
            newTable.append("PRIMARY KEY (EJERCICIO,CANAL,TIPO,NUMERO), ");
            // No ON DELETE action here, unlike COBROS_REALIZADOS and CONTRATOS_MANT. Once
            // enforcement is on, a client that still has documents cannot be deleted.
            newTable.append("FOREIGN KEY (CLIENTE) REFERENCES CLIENTES (AUTONUM),");
            newTable.append("FOREIGN KEY (IVA_TIPO) REFERENCES IVAS (CODIGO),");
            newTable.append("FOREIGN KEY (ALMACEN) REFERENCES ALMACENES(CODIGO),");
            newTable.append("FOREIGN KEY (COBRO_TIPO) REFERENCES COBROS_TIPOS(CODIGO))");

            // The copy below maps old names to new by position. FECHAENTREGA goes to
            // ENTREGA_FECHA, TIPOIVA to IVA_TIPO, PORCIVA to IVA_PORCENTAJE, FPAGO to FORMA_PAGO,
            // TOTALDTO1 to DTO1_TOTAL, IMPORTE_COBRADO to COBRO_IMPORTE, EJERCICIO_SERVER to
            // SERVER_EJERCICIO, FECHA_COBRADO to COBRO_FECHA and FIRMANTE to FIRMA_NOMBRE, and the
            // LOCAL_ flags lose their prefix. USUARIO_BAJA and FECHA_BAJA have no target and are
            // gone once DOCUMENTOS_bak is dropped. Adding or moving a name in one list without the
            // other shifts values into the wrong columns.
            database.execSQL(newTable.toString());

            // Copy data from temp to definitive
            database.execSQL("INSERT INTO DOCUMENTOS (EJERCICIO,CANAL,TIPO,NUMERO,REPRESENTANTE," +
                    "FECHA,ENTREGA_FECHA,CLIENTE,MONEDA,VALOR,TARIFA,ALMACEN,DOMICILIO," +
                    "IVA_TIPO,IVA_PORCENTAJE,RECARGO_PORCENTAJE,FORMA_PAGO,DTO1_PORCENTAJE," +
                    "DTO2_PORCENTAJE,BRUTO,DTO1_TOTAL,DTO2_TOTAL,BASE_IMPONIBLE,IVA_TOTAL," +
                    "RECARGO_TOTAL,TOTAL,COBRO_IMPORTE,COBRO_TIPO,BULTOS,DEPARTAMENTO," +
                    "VOLUMEN,PESO,FINALIZADO,DESCARGADO,ENTREGADO,OBSERVACIONES,ESTADO," +
                    "VALIDADO,ORIGEN,SERVER_EJERCICIO,SERVER_NUMERO,CANTIDAD," +
                    "RETENCION_PORCENTAJE,RETENCION_IMPORTE,PORTES,COBRO_FECHA," +
                    "FECHA_CREACION,MARCA,TEMPORADA,FIRMA_NOMBRE,FIRMA_PATH," +
                    "OPERACION_TIPO,OPERACION_REF,ERP_EJERCICIO,ERP_NUMERO," +
                    "ERP_DEPARTAMENTO,ERP_DOCUMENTO,LINEAS_INSERTADAS_DESCARGADO," +
                    "EMAIL_ENVIADO,IMPRESO,PERIODO_EJERCICIO,PERIODO_NUMERO,DRIVE_FOLDER_ID)" +
                    "SELECT EJERCICIO,CANAL,TIPO,NUMERO,REPRESENTANTE,FECHA," +
                    "FECHAENTREGA,CLIENTE,MONEDA,VALOR,TARIFA,ALMACEN,DOMICILIO,TIPOIVA," +
                    "PORCIVA,PORCRE,FPAGO,DTO1,DTO2,BRUTO,TOTALDTO1,TOTALDTO2,BASEIMP," +
                    "TOTALIVA,TOTALRE,TOTAL,IMPORTE_COBRADO,COBRO_TIPO,BULTOS,DEPARTAMENTO," +
                    "VOLUMEN,PESO,FINALIZADO,DESCARGADO,ENTREGADO,OBSERVACIONES,ESTADO," +
                    "VALIDADO,ORIGEN,EJERCICIO_SERVER,NUMERO_SERVER,CANTIDAD,PORC_RETENCION," +
                    "IMP_RETENCION,PORTES,FECHA_COBRADO,FECHA_CREACION,MARCA,TEMPORADA," +
                    "FIRMANTE,FIRMA_PATH,OPERACION_TIPO,OPERACION_REF,ERP_EJERCICIO,ERP_NUMERO," +
                    "ERP_DEPARTAMENTO,ERP_DOCUMENTO,LOCAL_LINEAS_INSERTADAS_DESCARGADO," +
                    "LOCAL_EMAIL_ENVIADO,LOCAL_IMPRESO,PERIODO_EJERCICIO,PERIODO_NUMERO,DRIVE_FOLDER_ID FROM DOCUMENTOS_bak");
            // Drop temp
            database.execSQL("DROP TABLE IF EXISTS DOCUMENTOS_bak");

            /*
             * CONTRATOS_MANT_TIPOS
             * - Change the name of the table. */

            // Create default table
            newTable = new StringBuilder().append("CREATE TABLE IF NOT EXISTS CONTRATOS_MANT_TIPOS( ");
            newTable.append("CODIGO\t\t\t\tVARCHAR(15) NOT NULL,");
            newTable.append("NOMBRE\t\t\t\tVARCHAR(50),");
            newTable.append("DURACION\t\t\tSMALLINT,");
            newTable.append("SECCION\t\t    SMALLINT,");
            newTable.append("OBSERVACIONES\t\tTEXT,");
            // DTO_HORAS is not copied, so every migrated type starts at 0.
            newTable.append("DTO_HORAS\t\t    FLOAT DEFAULT 0,");
            // Create PK
            newTable.append("PRIMARY KEY (CODIGO),");

            // Create FK to Secciones
            newTable.append("FOREIGN KEY (SECCION) REFERENCES ");
            newTable.append("SECCIONES (CODIGO) ");
            // Deleting a section leaves its contract types without one instead of removing them;
            // this is why SECCION is nullable. Changing a section code carries over to the types.
            newTable.append("ON DELETE SET NULL ");
            newTable.append("ON UPDATE CASCADE)");

            // Like COBROS_TIPOS, this needs TIPOS_CONTRATO_MANT to exist and no copied code to be
            // present already.
            database.execSQL(newTable.toString());

            // Copy all data
            database.execSQL("INSERT INTO CONTRATOS_MANT_TIPOS (CODIGO,NOMBRE,DURACION,SECCION,OBSERVACIONES) SELECT CODIGO,NOMBRE,DURACION,SECCION,OBSERVACIONES FROM TIPOS_CONTRATO_MANT");

            // Drop old table
            database.execSQL("DROP TABLE IF EXISTS TIPOS_CONTRATO_MANT");

            /*
             * CONTRATOS_MANT
             * - Rename TIPO_CONTRATO to TIPO and add the foreign keys. */

            // Create temp table
            newTable = new StringBuilder().append("CREATE TABLE IF NOT EXISTS CONTRATOS_MANT_bak (");
            newTable.append("NUMERO\t\t\t\tINTEGER NOT NULL,");
            newTable.append("FECHA\t\t\t\tINTEGER,");
            newTable.append("VENCIMIENTO\t\tINTEGER,");
            newTable.append("CLIENTE\t\t\tINTEGER NOT NULL,");
            newTable.append("TIPO_CONTRATO\t\tVARCHAR(15),");
            newTable.append("REFERENCIA\t\t\tVARCHAR(50),");
            newTable.append("RENOVAR\t\t\tSMALLINT DEFAULT 0,");
            newTable.append("DURACION\t\t\tSMALLINT,");
            newTable.append("DTO\t\t\t\tFLOAT DEFAULT 0 NOT NULL,");
            newTable.append("PRIMARY KEY (NUMERO))");

            database.execSQL(newTable.toString());

            // Copy data to temp
            database.execSQL("INSERT INTO CONTRATOS_MANT_bak (NUMERO,FECHA,VENCIMIENTO,CLIENTE,TIPO_CONTRATO,REFERENCIA,RENOVAR,DURACION,DTO) SELECT NUMERO,FECHA,VENCIMIENTO,CLIENTE,TIPO_CONTRATO,REFERENCIA,RENOVAR,DURACION,DTO FROM CONTRATOS_MANT");

            // Drop old table
            database.execSQL("DROP TABLE IF EXISTS CONTRATOS_MANT");

            // Create definitive table
            newTable = new StringBuilder().append("CREATE TABLE IF NOT EXISTS CONTRATOS_MANT (");
            newTable.append("NUMERO\t\t\t\tINTEGER NOT NULL,");
            newTable.append("FECHA\t\t\t\tINTEGER,");
            newTable.append("VENCIMIENTO\t\tINTEGER,");
            newTable.append("CLIENTE\t\t\tINTEGER NOT NULL,");
            // Filled from TIPO_CONTRATO by position in the copy. It is nullable, so a contract may
            // have no type, and that passes the foreign key.
            newTable.append("TIPO       \t\tVARCHAR(15),");
            newTable.append("REFERENCIA\t\t\tVARCHAR(50),");
            newTable.append("RENOVAR\t\t\tSMALLINT DEFAULT 0,");
            newTable.append("DURACION\t\t\tSMALLINT,");
            newTable.append("DTO\t\t\t\tFLOAT DEFAULT 0 NOT NULL,");
            newTable.append("PRIMARY KEY (NUMERO),");
            // Deleting a client removes its contracts, and changing a client's AUTONUM carries
            // over to them.
            newTable.append("FOREIGN KEY (CLIENTE) REFERENCES CLIENTES (AUTONUM) ON DELETE CASCADE ON UPDATE CASCADE,");
            newTable.append("FOREIGN KEY (TIPO) REFERENCES CONTRATOS_MANT_TIPOS (CODIGO) ON UPDATE CASCADE)");

            database.execSQL(newTable.toString());

            // Copy data from temp to definitive
            database.execSQL("INSERT INTO CONTRATOS_MANT (NUMERO,FECHA,VENCIMIENTO,CLIENTE,TIPO,REFERENCIA,RENOVAR,DURACION,DTO) SELECT NUMERO,FECHA,VENCIMIENTO,CLIENTE,TIPO_CONTRATO,REFERENCIA,RENOVAR,DURACION,DTO FROM CONTRATOS_MANT_bak");
            // Drop temp
            database.execSQL("DROP TABLE IF EXISTS CONTRATOS_MANT_bak");
        }
        //endregion

        //region Enable foreign keys
        // Enable FKs
        try {
            // Turning enforcement back on does not recheck rows copied while it was off. An
            // orphaned CLIENTE, COBRO_TIPO, TIPO or SECCION value stays in place, and SQLite only
            // checks keys on later writes. This is reached only if every step above succeeded.
            database.setForeignKeyConstraintsEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            database.execSQL(String.format("PRAGMA foreign_keys = %s", "ON"));
        }
        //endregion
    }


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
    static void migrateToVersion(SQLiteDatabase db, Context context, int version) {
        // Each call applies exactly one step. Going from version 24 to 27 takes three calls, for
        // 25, 26 and 27 in that order, because later steps rely on columns and tables added by
        // earlier ones.
        switch (version) {
            case 21:
                addPendienteOriginalToCobrosPendientes(db);
                break;
            case 22:
                addDesfasadoToFormasPago(db);
                break;
            case 23:
                createPeriodosTables(db);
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
                addGeoColumnsAndRegistrosTable(db);
                break;
            case 42:
                createHistoricoServicios(db);
                break;
            case 43:
                addServiceAndCostCenterColumns(db);
                break;
            case 44:
                createServiceAttachmentsTable(db);
                break;
            case 45:
                addAttachmentDriveFolderColumn(db);
                break;
            case 46:
                rebuildMovementsTable(db);
                break;
            case 47:
                addPeriodoColumns(db);
                break;
            case 48:
                createReportTablesAndClientColumns(db);
                break;
            case 49:
                backfillWorkOrderClientData(db);
                break;
            case 50:
                executeUpgrade25(db);
                break;
            case 51:
                rebuildTables(db, context);
                break;
            case 52:
                executeUpgrade26(db);
                break;
            case 53:
                addCobrosRepresentanteColumn(db);
                break;
            case 54:
                migrateDriveFiles(db);
                break;
            case 55:
                createFormatTables(db);
                break;
            case 56:
                addRepresentativeGpsColumns(db);
                break;
            case 57:
                createArticleMetaTables(db, context);
                break;
            case 58:
                createArticleFamiliesTable(db);
                break;
            case 59:
                addSignaturePaths(db, context);
                break;
            case 60:
                createArticleFavoritesTable(db);
                break;
            case 61:
                addPaymentReferenceColumns(db);
                break;
            case 62:
                migrate(db, context);
                break;
            case 63:
                addServerAutonumColumn(db);
                break;
            case 64:
                createServiceWorkTables(db);
                break;
            case 65:
                applySchemaChanges(db);
                break;
            case 66:
                createArticulosTopVentasTable(db);
                break;
            case 67:
                migrateClientesDomicilios(db);
                break;
            case 68:
                insertTiposIncidencia(db);
                break;
            case 69:
                update_15_1_8(db);
                break;
            case 70:
                addAppVersionToRegistros(db);
                break;
            case 71:
                addColumnsToServiciosParte(db);
                break;
            case 72:
                addServiceDriveFolderColumn(db);
                break;
            case 73:
                rebuildPeriodosTables(db);
                break;
            case 74:
                upgradeCentrosAndPeriodos(db);
                break;
            case 75:
                addDriveFileColumns(db);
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

        db.execSQL("DROP TABLE IF EXISTS CATALOGO");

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



    // Creates the tables used by the service and maintenance modules, and adds the
    // extra movement reference columns.
    private static void createTables(SQLiteDatabase database) {
        // Tables are created parents first: SECCIONES before EMPLEADOS, TIPOS_CONTRATO_MANT before
        // CONTRATOS_MANT, and all of an order's lookups before ORDENES_TRABAJO. SQLite does not
        // check a referenced table at CREATE time. A missing parent only shows up when rows are
        // written with foreign key enforcement on. CLIENTES, ARTICULOS, ALMACENES, IVAS, SURTIDOS
        // and COLORESART are referenced here but not created by this method. The tabs and padding
        // inside the SQL are layout only.
        String centrosCoste = "CREATE TABLE IF NOT EXISTS CENTROS_COSTE("
                + " AUTONUM                   INTEGER NOT NULL,"
                + " REFERENCIA                VARCHAR(50) NOT NULL,"
                + " CLIENTE                   INTEGER,"
                + " COD_BARRAS                VARCHAR(25),"
                + " DESCRIPCION               VARCHAR(100),"
                + " DETALLE                   TEXT,"
                + " ARTICULO                  INTEGER,"
                + " FECHA_INSTALACION         INTEGER,"
                + " FECHA_GARANTIA            INTEGER,"
                + " FECHA_PROXIMA_REVISION    INTEGER,"
                + " FECHA_ULTIMA_REVISION     INTEGER,"
                + " INTERVALO_REVISIONES      SMALLINT,"
                + " PRIMARY KEY (AUTONUM),"
                + " FOREIGN KEY (CLIENTE) REFERENCES CLIENTES (AUTONUM) ON DELETE CASCADE ON UPDATE CASCADE,"
                + " FOREIGN KEY (ARTICULO) REFERENCES ARTICULOS (AUTONUM) ON DELETE SET NULL ON UPDATE CASCADE"
                + " )";
        // Deleting a client removes its cost centres. Deleting an article only clears ARTICULO. A
        // single INTEGER primary key like AUTONUM is SQLite's rowid alias.
        database.execSQL(centrosCoste);

        // One-character codes, referenced by ORDENES_TRABAJO.ESTADO_ERP. SQLite does not enforce
        // VARCHAR lengths, so the single-character limit depends on whoever writes the rows.
        database.execSQL("CREATE TABLE IF NOT EXISTS ESTADOS("
                + " CODIGO                    VARCHAR(1) NOT NULL,"
                + " DESCRIPCION               VARCHAR(50),"
                + " PRIMARY KEY (CODIGO))");

        // One-character codes, referenced by ORDENES_TRABAJO.PRIORIDAD.
        database.execSQL("CREATE TABLE IF NOT EXISTS PRIORIDADES("
                + " CODIGO                    VARCHAR(1) NOT NULL,"
                + " DESCRIPCION               VARCHAR(50),"
                + " PRIMARY KEY (CODIGO))");

        String secciones = "CREATE TABLE IF NOT EXISTS SECCIONES("
                + "CODIGO\t\t\t\tSMALLINT NOT NULL,"
                + "DESCRIPCION\t\tVARCHAR(30),"
                + "ARTICULO_MO\t\tINTEGER,"
                + "PRIMARY KEY (CODIGO), FOREIGN KEY (ARTICULO_MO) REFERENCES ARTICULOS (AUTONUM) ON DELETE SET NULL ON UPDATE CASCADE)";
        database.execSQL(secciones);

        String empleados = "CREATE TABLE IF NOT EXISTS EMPLEADOS("
                + "CODIGO\t\t\t\tSMALLINT NOT NULL,"
                + "NOMBRE\t\t\t\tVARCHAR(100),"
                + "ALIAS\t\t\t\tVARCHAR(50),"
                + "PRECIO_HORA\t\tFLOAT,"
                + "SECCION\t\t\tSMALLINT,"
                + "CODIGOPIN \t\t\tVARCHAR(4),"
                + "ARTICULO_MO\t\tINTEGER,"
                + "PRIMARY KEY (CODIGO),"
                + "FOREIGN KEY (SECCION) REFERENCES SECCIONES (CODIGO) ON DELETE SET NULL ON UPDATE CASCADE,"
                + "FOREIGN KEY (ARTICULO_MO) REFERENCES ARTICULOS (AUTONUM) ON DELETE SET NULL ON UPDATE CASCADE)";
        // Deleting a section or an article clears the employee's link and keeps the employee.
        database.execSQL(empleados);

        // TIPOS_CONTRATO_MANT references SECCIONES, so it must come after SECCIONES.
        database.execSQL("CREATE TABLE IF NOT EXISTS TIPOS_CONTRATO_MANT("
                + " CODIGO\t\t\t\tVARCHAR(15) NOT NULL,"
                + "NOMBRE\t\t\t\tVARCHAR(50),"
                + "DURACION\t\t\tSMALLINT,"
                + "SECCION\t\t    SMALLINT,"
                + "OBSERVACIONES\t\tTEXT,"
                + "PRIMARY KEY (CODIGO),"
                + "FOREIGN KEY (SECCION) REFERENCES SECCIONES (CODIGO) ON DELETE SET NULL ON UPDATE CASCADE)");

        String contratos = "CREATE TABLE IF NOT EXISTS CONTRATOS_MANT ("
                + "NUMERO\t\t\t\tINTEGER NOT NULL,"
                + "FECHA\t\t\t\tINTEGER,"
                + "VENCIMIENTO\t\tINTEGER,"
                + "CLIENTE\t\t\tINTEGER NOT NULL,"
                + "TIPO_CONTRATO\t\tVARCHAR(15),"
                + "REFERENCIA\t\t\tVARCHAR(50),"
                + "RENOVAR\t\t\tSMALLINT DEFAULT 0,"
                + "DURACION\t\t\tSMALLINT,"
                + "DTO\t\t\t\tFLOAT DEFAULT 0 NOT NULL,"
                + "PRIMARY KEY (NUMERO),"
                + "FOREIGN KEY (CLIENTE) REFERENCES CLIENTES (AUTONUM) ON DELETE CASCADE ON UPDATE CASCADE,"
                + "FOREIGN KEY (TIPO_CONTRATO) REFERENCES TIPOS_CONTRATO_MANT (CODIGO) ON UPDATE CASCADE)";
        // TIPO_CONTRATO has no ON DELETE action. With enforcement on, deleting a contract type
        // that contracts still use is refused, while deleting a client deletes its contracts.
        database.execSQL(contratos);

        // CLIENTE and ALMACEN have no ON DELETE action. Unlike cost centres and contracts, a
        // client or warehouse that still has orders cannot be deleted. SERVER_AUTONUM and CLIENTE
        // are NOT NULL without defaults, so every insert must supply both. ESTADO is a plain
        // number and is not tied to ESTADOS; only ESTADO_ERP is. DEPARTAMENTO falls back to 1 when
        // omitted.
        String ordenesTrabajo = "CREATE TABLE IF NOT EXISTS ORDENES_TRABAJO("
                + " AUTONUM                    INTEGER NOT NULL,"
                + " REFERENCIA                 INTEGER,"
                + " FECHA                      INTEGER,"
                + " EMPLEADO                   SMALLINT,"
                + " SECCION                    SMALLINT,"
                + " TRABAJO_REALIZAR           TEXT,"
                + " DIAGNOSTICO                TEXT,"
                + " REVISION                   SMALLINT DEFAULT 0 NOT NULL,"
                + " GARANTIA                   SMALLINT DEFAULT 0 NOT NULL,"
                + " CLIENTE                    INTEGER NOT NULL,"
                + " DOMICILIO                  SMALLINT,"
                + " CENTRO_COSTE               INTEGER,"
                + " CONTRATO_MANT              INTEGER,"
                + " DEPARTAMENTO               SMALLINT DEFAULT 1 NOT NULL,"
                + " TARIFA                     SMALLINT,"
                + " ALMACEN                    SMALLINT,"
                + " FECHA_SERVICIO             INTEGER,"
                + " ESTADO_ERP                 VARCHAR(1),"
                + " PRIORIDAD                  VARCHAR(1),"
                + " ORIGEN                     VARCHAR(1),"
                + " CITA_CONFIRMADA            SMALLINT DEFAULT 0 NOT NULL,"
                + " FECHA_CREACION             INTEGER,"
                + " ESTADO                     SMALLINT DEFAULT 0,"
                + " SERVER_AUTONUM             INTEGER NOT NULL,"
                + " PRIMARY KEY (AUTONUM),"
                + " FOREIGN KEY (CLIENTE) REFERENCES CLIENTES (AUTONUM) ON UPDATE CASCADE,"
                + " FOREIGN KEY (ALMACEN) REFERENCES ALMACENES (CODIGO) ON UPDATE CASCADE,"
                + " FOREIGN KEY (ESTADO_ERP) REFERENCES ESTADOS (CODIGO) ON DELETE SET NULL ON UPDATE CASCADE,"
                + " FOREIGN KEY (EMPLEADO) REFERENCES EMPLEADOS (CODIGO) ON DELETE SET NULL ON UPDATE CASCADE,"
                + " FOREIGN KEY (SECCION) REFERENCES SECCIONES (CODIGO) ON DELETE SET NULL ON UPDATE CASCADE,"
                + " FOREIGN KEY (PRIORIDAD) REFERENCES PRIORIDADES (CODIGO) ON DELETE SET NULL ON UPDATE CASCADE,"
                + " FOREIGN KEY (CENTRO_COSTE) REFERENCES CENTROS_COSTE (AUTONUM) ON DELETE SET NULL ON UPDATE CASCADE,"
                + " FOREIGN KEY (CONTRATO_MANT) REFERENCES CONTRATOS_MANT (NUMERO) ON DELETE SET NULL ON UPDATE CASCADE"
                + " )";
        // ORDENES_TRABAJO has to follow ESTADOS, PRIORIDADES, EMPLEADOS, SECCIONES, CENTROS_COSTE
        // and CONTRATOS_MANT, which it references.
        database.execSQL(ordenesTrabajo);

        // AUTONUM here is the parent order's key, not an own counter. Lines are numbered per
        // order, so (order 7, line 1) and (order 8, line 1) can coexist. Deleting an order deletes
        // its employee lines.
        String ordenesEmpleados = "CREATE TABLE IF NOT EXISTS ORDENES_EMPLEADOS("
                + "AUTONUM            INTEGER NOT NULL,"
                + "LINEA\t\t\t\tSMALLINT NOT NULL,"
                + "FECHA \t\t\t\tINTEGER,"
                + "EMPLEADO \t\t\tSMALLINT,"
                + "PRIMARY KEY (AUTONUM,LINEA),"
                + "FOREIGN KEY (AUTONUM) REFERENCES ORDENES_TRABAJO (AUTONUM) ON UPDATE CASCADE ON DELETE CASCADE,"
                + "FOREIGN KEY (EMPLEADO) REFERENCES EMPLEADOS (CODIGO) ON DELETE SET NULL ON UPDATE CASCADE)";
        database.execSQL(ordenesEmpleados);

        // Deleting an order only clears ID_ORDEN; the service itself is kept. As with orders, a
        // client that still has services cannot be deleted.
        String servicios = "CREATE TABLE IF NOT EXISTS SERVICIOS("
                + " AUTONUM             INTEGER NOT NULL,"
                + " FECHA_CREACION\t  \t INTEGER,"
                + " ID_ORDEN\t\t\t INTEGER,"
                + " CLIENTE             INTEGER NOT NULL,"
                + " DOMICILIO           SMALLINT,"
                + " CENTRO_COSTE\t \t INTEGER,"
                + " CONTRATO_MANT\t\t INTEGER,"
                + " REVISION\t\t\t SMALLINT DEFAULT 0 NOT NULL,"
                + " GARANTIA\t\t\t SMALLINT DEFAULT 0 NOT NULL,"
                + " EMPLEADO        \t SMALLINT,"
                + " SECCION \t\t\t SMALLINT,"
                + " HORAS_REALES\t  \t FLOAT,"
                + " FINALIZADO          SMALLINT DEFAULT 0 NOT NULL,"
                + " ESTADO              SMALLINT DEFAULT 0 NOT NULL,"
                + "PRIMARY KEY (AUTONUM),"
                + " FOREIGN KEY (CLIENTE) REFERENCES CLIENTES (AUTONUM) ON UPDATE CASCADE,"
                + " FOREIGN KEY (ID_ORDEN) REFERENCES ORDENES_TRABAJO (AUTONUM) ON DELETE SET NULL ON UPDATE CASCADE,"
                + " FOREIGN KEY (CENTRO_COSTE) REFERENCES CENTROS_COSTE (AUTONUM) ON DELETE SET NULL ON UPDATE CASCADE,"
                + " FOREIGN KEY (CONTRATO_MANT) REFERENCES CONTRATOS_MANT (NUMERO) ON DELETE SET NULL ON UPDATE CASCADE,"
                + " FOREIGN KEY (EMPLEADO) REFERENCES EMPLEADOS (CODIGO) ON DELETE SET NULL ON UPDATE CASCADE,"
                + " FOREIGN KEY (SECCION) REFERENCES SECCIONES (CODIGO) ON DELETE SET NULL ON UPDATE CASCADE"
                + " )";
        database.execSQL(servicios);

        // Rows are keyed by service and line, and they are removed together with their service.
        String serviciosEmpleados = "CREATE TABLE IF NOT EXISTS SERVICIOS_EMPLEADOS( "
                + "AUTONUM\t\t\tINTEGER NOT NULL, "
                + "LINEA\t\t\t\tSMALLINT NOT NULL,"
                + "EMPLEADO \t\t\tSMALLINT,"
                + "HORA_INICIO      \tINTEGER,"
                + "HORA_FIN\t\t  \tINTEGER,"
                + "HORAS_REALES\t  \tFLOAT,"
                + "ARTICULO_MO        INTEGER, "
                + "DESCRIPCION_MO     VARCHAR(100), "
                + "HORAS              FLOAT, "
                + "PRECIO             FLOAT, "
                + "DTO                FLOAT, "
                + "TOTAL              DOUBLE, "
                + "TRABAJO_REALIZADO \tTEXT,"
                + "FINALIZADO\t\t\tSMALLINT DEFAULT 0 NOT NULL, "
                + "PRIMARY KEY (AUTONUM,LINEA), "
                + "FOREIGN KEY (AUTONUM) REFERENCES SERVICIOS (AUTONUM) ON DELETE CASCADE ON UPDATE CASCADE,"
                + "FOREIGN KEY (EMPLEADO) REFERENCES EMPLEADOS (CODIGO) ON DELETE SET NULL ON UPDATE CASCADE)";
        database.execSQL(serviciosEmpleados);

        // AUTONUM is both the primary key and the reference to SERVICIOS, so a service has at most
        // one SERVICIOS_PARTE row. That row is deleted along with the service.
        String serviciosParte = "CREATE TABLE IF NOT EXISTS SERVICIOS_PARTE("
                + "AUTONUM             INTEGER NOT NULL, "
                + "FECHA_CREACION\t  \t INTEGER, "
                + "ALMACEN             SMALLINT, "
                + "DEPARTAMENTO        SMALLINT DEFAULT 1 NOT NULL, "
                + "MONEDA              VARCHAR(15),"
                + "VALOR               FLOAT,"
                + "TARIFA              SMALLINT,"
                + "TIPOIVA             VARCHAR(15),"
                + "PORCIVA             FLOAT DEFAULT 0 NOT NULL,"
                + "PORCRE              FLOAT DEFAULT 0 NOT NULL,"
                + "FPAGO               SMALLINT,"
                + "DTO1                FLOAT DEFAULT 0 NOT NULL,"
                + "DTO2                FLOAT DEFAULT 0 NOT NULL,"
                + "TRABAJO_REALIZADO\t TEXT,"
                + "REFERENCIA\t\t\t VARCHAR(15),"
                + "ARTICULO_MO\t     INTEGER,"
                + "DESCRIPCION_MO\t\t VARCHAR(100),"
                + "HORAS\t  \t \t\t FLOAT DEFAULT 0 NOT NULL,"
                + "PRECIO\t\t\t\t FLOAT DEFAULT 0 NOT NULL,"
                + "DTO\t\t\t\t FLOAT DEFAULT 0 NOT NULL,"
                + "IMPORTE_TRABAJO\t DOUBLE DEFAULT 0 NOT NULL,"
                + "IMPORTE_MATERIALES\t DOUBLE DEFAULT 0 NOT NULL,"
                + "BRUTO               DOUBLE DEFAULT 0 NOT NULL,"
                + "TOTALDTO1           DOUBLE DEFAULT 0 NOT NULL,"
                + "TOTALDTO2           DOUBLE DEFAULT 0 NOT NULL,"
                + "BASEIMP             DOUBLE DEFAULT 0 NOT NULL,"
                + "TOTALIVA            DOUBLE DEFAULT 0 NOT NULL,"
                + "TOTALRE             DOUBLE DEFAULT 0 NOT NULL,"
                + "TOTAL               DOUBLE DEFAULT 0 NOT NULL,"
                + "OBSERVACIONES       VARCHAR(255),"
                + "IMPORTE_COBRADO     DOUBLE DEFAULT 0,"
                + "FECHA_COBRADO       INTEGER,"
                + "PRIMARY KEY (AUTONUM),"
                + "FOREIGN KEY (AUTONUM) REFERENCES SERVICIOS (AUTONUM) ON DELETE CASCADE ON UPDATE CASCADE,"
                + "FOREIGN KEY (TIPOIVA) REFERENCES IVAS (CODIGO) ON DELETE SET NULL ON UPDATE CASCADE,"
                + "FOREIGN KEY (ARTICULO_MO) REFERENCES ARTICULOS (AUTONUM) ON DELETE SET NULL ON UPDATE CASCADE,"
                + "FOREIGN KEY (ALMACEN) REFERENCES ALMACENES (CODIGO) ON UPDATE CASCADE"
                + " )";
        database.execSQL(serviciosParte);

        // There is no ON UPDATE on the SERVICIOS link, so renumbering a service that has materials
        // is refused. The composite COLORESART key is only checked when both ARTICULO_AUTONUM and
        // COLOR are non-null. A row with either one null passes unchecked.
        String serviciosMateriales = String.join("",
                "CREATE TABLE IF NOT EXISTS SERVICIOS_MATERIALES (",
                "AUTONUM                    INTEGER NOT NULL,",
                "LINEA\t\t\t\t\t\tSMALLINT NOT NULL,",
                "DESCRIPCION\t\t\t\tVARCHAR(100),",
                "ARTICULO_AUTONUM \t\t\tINTEGER,",
                "ARTICULO_TIPO \t\t\t\tVARCHAR(1),",
                "ARTICULO_CODIGO\t\t\tVARCHAR(13),",
                "ARTICULO_CODIGO_CLIENTE\tVARCHAR(13),",
                "LOTE_CODIGO\t\t\t\tVARCHAR(15),",
                "LOTE_FECHA_CADUCIDAD       INTEGER,",
                "COLOR\t\t\t\t\t\tVARCHAR(13),",
                "ALMACEN \t\t\t\t\tSMALLINT,",
                "SURTIDO\t\t\t\t\tVARCHAR(10),",
                "SERIE       \t\t\t    VARCHAR(50),",
                "BULTOS\t\t\t\t\t\tSMALLINT DEFAULT 0 NOT NULL,",
                "CAJAS          \t\t\tFLOAT,",
                "UNIDADES_CAJA\t\t\t\tFLOAT,",
                "CANTIDAD \t\t\t\t\tFLOAT DEFAULT 0 NOT NULL,",
                "TARIFA\t\t\t\t\t\tSMALLINT,",
                "PRECIO\t\t\t\t\t\tFLOAT DEFAULT 0 NOT NULL,",
                "PRECIO_ORIGEN              VARCHAR(1),",
                "DTO_PORCENTAJE\t\t\t\tFLOAT DEFAULT 0 NOT NULL,",
                "DTO_IMPORTE\t\t\t\tFLOAT DEFAULT 0,",
                "IVA_PORCENTAJE \t\t\tFLOAT DEFAULT 0 NOT NULL,",
                "RECARGO_PORCENTAJE\t\t\tFLOAT DEFAULT 0 NOT NULL,",
                "TOTAL\t\t\t\t\t\tDOUBLE DEFAULT 0 NOT NULL,",
                "OFERTA_ORIGEN              VARCHAR(1),",
                "OFERTA_TIPO                VARCHAR(1),",
                "OFERTA_CODIGO              VARCHAR(13),",
                "OFERTA_ES_REGALO           SMALLINT,",
                "OBSERVACION\t\t\t\tVARCHAR(255),",
                "PRIMARY KEY (AUTONUM,LINEA),",
                "FOREIGN KEY (AUTONUM) REFERENCES SERVICIOS(AUTONUM) ON DELETE CASCADE,",
                "FOREIGN KEY (ARTICULO_AUTONUM,COLOR) REFERENCES COLORESART(AUTONUM,COLOR),",
                "FOREIGN KEY (SURTIDO) REFERENCES SURTIDOS(CODIGO) ON DELETE SET NULL ON UPDATE CASCADE,",
                "FOREIGN KEY (ALMACEN) REFERENCES ALMACENES(CODIGO)",
                ")"
        );
        database.execSQL(serviciosMateriales);

        // The key adds TALLA to the material line's key. Deleting a service cascades to its
        // materials and from there to these size rows.
        String serviciosMaterialesDetalle = "CREATE TABLE IF NOT EXISTS SERVICIOS_MATERIALES_DETALLE ("
                + "AUTONUM                    INTEGER NOT NULL,"
                + "LINEA\t\t\t\t\t\tSMALLINT NOT NULL,"
                + "TALLA\t\t\t\t\t\tSMALLINT NOT NULL,"
                + "DESCRIPCION\t\t\t\tVARCHAR(35),"
                + "CANTIDAD\t\t\t\t\tFLOAT DEFAULT 0 NOT NULL,"
                + "PRECIO\t\t\t\t\t\tFLOAT DEFAULT 0 NOT NULL,"
                + "TOTAL\t\t\t\t\t\tDOUBLE DEFAULT 0 NOT NULL,"
                + "CAJAS                      DOUBLE DEFAULT 0,"
                + "UNIDADES_CAJA              DOUBLE DEFAULT 0,"
                + "PRIMARY KEY (AUTONUM,LINEA,TALLA),"
                + "FOREIGN KEY (AUTONUM,LINEA) REFERENCES SERVICIOS_MATERIALES(AUTONUM,LINEA) ON DELETE CASCADE"
                + ")";
        database.execSQL(serviciosMaterialesDetalle);

        // Same columns and constraints as SERVICIOS_MATERIALES, and this table also references
        // SERVICIOS rather than a separate temporary service table.
        String serviciosMaterialesTemp = String.join("",
                "CREATE TABLE IF NOT EXISTS SERVICIOS_MATERIALES_TEMP (",
                "AUTONUM                    INTEGER NOT NULL,",
                "LINEA\t\t\t\t\t\tSMALLINT NOT NULL,",
                "DESCRIPCION\t\t\t\tVARCHAR(100),",
                "ARTICULO_AUTONUM \t\t\tINTEGER,",
                "ARTICULO_TIPO \t\t\t\tVARCHAR(1),",
                "ARTICULO_CODIGO\t\t\tVARCHAR(13),",
                "ARTICULO_CODIGO_CLIENTE\tVARCHAR(13),",
                "LOTE_CODIGO\t\t\t\tVARCHAR(15),",
                "LOTE_FECHA_CADUCIDAD       INTEGER,",
                "COLOR\t\t\t\t\t\tVARCHAR(13),",
                "ALMACEN \t\t\t\t\tSMALLINT,",
                "SURTIDO\t\t\t\t\tVARCHAR(10),",
                "SERIE       \t\t\t    VARCHAR(50),",
                "BULTOS\t\t\t\t\t\tSMALLINT DEFAULT 0 NOT NULL,",
                "CAJAS          \t\t\tFLOAT,",
                "UNIDADES_CAJA\t\t\t\tFLOAT,",
                "CANTIDAD \t\t\t\t\tFLOAT DEFAULT 0 NOT NULL,",
                "TARIFA\t\t\t\t\t\tSMALLINT,",
                "PRECIO\t\t\t\t\t\tFLOAT DEFAULT 0 NOT NULL,",
                "PRECIO_ORIGEN              VARCHAR(1),",
                "DTO_PORCENTAJE\t\t\t\tFLOAT DEFAULT 0 NOT NULL,",
                "DTO_IMPORTE\t\t\t\tFLOAT DEFAULT 0,",
                "IVA_PORCENTAJE \t\t\tFLOAT DEFAULT 0 NOT NULL,",
                "RECARGO_PORCENTAJE\t\t\tFLOAT DEFAULT 0 NOT NULL,",
                "TOTAL\t\t\t\t\t\tDOUBLE DEFAULT 0 NOT NULL,",
                "OFERTA_ORIGEN              VARCHAR(1),",
                "OFERTA_TIPO                VARCHAR(1),",
                "OFERTA_CODIGO              VARCHAR(13),",
                "OFERTA_ES_REGALO           SMALLINT,",
                "OBSERVACION\t\t\t\tVARCHAR(255),",
                "PRIMARY KEY (AUTONUM,LINEA),",
                "FOREIGN KEY (AUTONUM) REFERENCES SERVICIOS(AUTONUM) ON DELETE CASCADE,",
                "FOREIGN KEY (ARTICULO_AUTONUM,COLOR) REFERENCES COLORESART(AUTONUM,COLOR),",
                "FOREIGN KEY (SURTIDO) REFERENCES SURTIDOS(CODIGO) ON DELETE SET NULL ON UPDATE CASCADE,",
                "FOREIGN KEY (ALMACEN) REFERENCES ALMACENES(CODIGO)",
                ")"
        );
        database.execSQL(serviciosMaterialesTemp);

        // Points at SERVICIOS_MATERIALES_TEMP, not the main materials table. It must therefore be
        // created after that table, and temporary size rows follow temporary lines on delete.
        String serviciosMaterialesDetalleTemp = "CREATE TABLE IF NOT EXISTS SERVICIOS_MATERIALES_DETALLE_TEMP ("
                + "AUTONUM                    INTEGER NOT NULL,"
                + "LINEA\t\t\t\t\t\tSMALLINT NOT NULL,"
                + "TALLA\t\t\t\t\t\tSMALLINT NOT NULL,"
                + "DESCRIPCION\t\t\t\tVARCHAR(35),"
                + "CANTIDAD\t\t\t\t\tFLOAT DEFAULT 0 NOT NULL,"
                + "PRECIO\t\t\t\t\t\tFLOAT DEFAULT 0 NOT NULL,"
                + "TOTAL\t\t\t\t\t\tDOUBLE DEFAULT 0 NOT NULL,"
                + "CAJAS                      DOUBLE DEFAULT 0,"
                + "UNIDADES_CAJA              DOUBLE DEFAULT 0,"
                + "PRIMARY KEY (AUTONUM,LINEA,TALLA),"
                + "FOREIGN KEY (AUTONUM,LINEA) REFERENCES SERVICIOS_MATERIALES_TEMP (AUTONUM,LINEA) ON DELETE CASCADE"
                + ")";
        database.execSQL(serviciosMaterialesDetalleTemp);

        // These ALTERs have no IF NOT EXISTS form. SQLite rejects adding a column that is already
        // there, and it rejects the ALTER if MOVIMIENTOS does not exist. So this part may only run
        // once, on a MOVIMIENTOS that still lacks REFERENCIA5 to REFERENCIA8. Because the tables
        // above are created first, a repeated call fails here after those CREATEs have already
        // been skipped.
        database.execSQL("ALTER TABLE MOVIMIENTOS ADD COLUMN REFERENCIA5 VARCHAR(25)");
        database.execSQL("ALTER TABLE MOVIMIENTOS ADD COLUMN REFERENCIA6 VARCHAR(25)");
        database.execSQL("ALTER TABLE MOVIMIENTOS ADD COLUMN REFERENCIA7 VARCHAR(25)");
        database.execSQL("ALTER TABLE MOVIMIENTOS ADD COLUMN REFERENCIA8 VARCHAR(25)");
    }


	/**
	 * The exception is printed and swallowed, so a column that already exists does not stop the
	 * upgrade.
	 */
	private static void addServerAutonumToServicios(SQLiteDatabase db) {
		String sql = "ALTER TABLE SERVICIOS ADD COLUMN SERVER_AUTONUM INTEGER";
		try {
			db.execSQL(sql);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike addServerAutonumToServicios, this throws if the column already exists.
	 */
	private static void addPrecioMinimoToPreciosVenta(SQLiteDatabase db) {
		String sql = "ALTER TABLE PRECIOSVENTA ADD COLUMN PRECIO_MINIMO FLOAT DEFAULT 0";
		db.execSQL(sql);
	}

	private static void addTarifaToCodArtCli(SQLiteDatabase db) {
		String sql = "ALTER TABLE COD_ART_CLI ADD COLUMN TARIFA SMALLINT DEFAULT NULL";
		db.execSQL(sql);
	}

	/**
	 * Copies every row into DOCUMENTOS_COBROS_bak, drops and recreates the table, then copies the
	 * rows back. Both copies name their ten columns explicitly, so the column order in each CREATE
	 * must match those lists. A source row with a null in a NOT NULL column, or a duplicate
	 * six-column key, makes its INSERT throw.
	 */
	private static void rebuildDocumentosCobros(SQLiteDatabase db) {
	    // Crear una tabla temporal con los datos actuales
	    db.execSQL(
	        "CREATE TABLE DOCUMENTOS_COBROS_bak (" +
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
	        "PRIMARY KEY (DOC_EJERCICIO, DOC_CANAL, DOC_TIPO, DOC_NUMERO, CP_CLIENTE, CP_AUTONUM) )");
	    
	    // Copiar los datos de la tabla actual a la temporal
	    db.execSQL("INSERT INTO DOCUMENTOS_COBROS_bak SELECT DOC_EJERCICIO, DOC_CANAL, DOC_TIPO, DOC_NUMERO, CP_CLIENTE, CP_AUTONUM, CR_IMPORTE, CR_TIPO_COBRO, CR_FECHA, FINALIZADO FROM DOCUMENTOS_COBROS");

	    // Borrar la tabla actual
	    db.execSQL("DROP TABLE DOCUMENTOS_COBROS");

	    // Crear la tabla con la nueva estructura y restaurar los datos
	    db.execSQL(
	        "CREATE TABLE IF NOT EXISTS DOCUMENTOS_COBROS (" +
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
	        "PRIMARY KEY (DOC_EJERCICIO, DOC_CANAL, DOC_TIPO, DOC_NUMERO, CP_CLIENTE, CP_AUTONUM) )");
	    
	    // Copiar los datos de la tabla temporal a la actual
	    db.execSQL("INSERT INTO DOCUMENTOS_COBROS SELECT DOC_EJERCICIO, DOC_CANAL, DOC_TIPO, DOC_NUMERO, CP_CLIENTE, CP_AUTONUM, CR_IMPORTE, CR_TIPO_COBRO, CR_FECHA, FINALIZADO FROM DOCUMENTOS_COBROS_bak");

	    // Borrar la tabla temporal
	    db.execSQL("DROP TABLE DOCUMENTOS_COBROS_bak");
	}
	
	/**
	 * SQLite only accepts a NOT NULL added column with a non-null default, hence DEFAULT 0. The
	 * UPDATE then copies PENDIENTE, so a row with PENDIENTE 120.5 gets PENDIENTE_ORIGINAL 120.5.
	 * If the ALTER throws, the UPDATE is skipped and the error is only printed.
	 */
	private static void addPendienteOriginalToCobrosPendientes(SQLiteDatabase db) {
		String sql1 = "ALTER TABLE COBROS_PENDIENTES ADD COLUMN PENDIENTE_ORIGINAL DOUBLE DEFAULT 0 NOT NULL";
		String sql2 = "UPDATE COBROS_PENDIENTES SET PENDIENTE_ORIGINAL = PENDIENTE";
		try {
			db.execSQL(sql1);
			db.execSQL(sql2);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each ALTER runs on its own. If one throws, the earlier columns stay added, and running this
	 * again fails on the first one.
	 */
	private static void addColumnsToServiciosParte(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE SERVICIOS_PARTE ADD COLUMN COBRO_TIPO VARCHAR(1)");
		db.execSQL("ALTER TABLE SERVICIOS_PARTE ADD COLUMN FIRMANTE TEXT");
		db.execSQL("ALTER TABLE SERVICIOS_PARTE ADD COLUMN LOCAL_EMAIL_ENVIADO SMALLINT DEFAULT 0");
		db.execSQL("ALTER TABLE SERVICIOS_PARTE ADD COLUMN LOCAL_IMPRESO SMALLINT DEFAULT 0");
		// NOT NULL requires the non-null default for SQLite to add the column.
		db.execSQL("ALTER TABLE SERVICIOS_PARTE ADD COLUMN ESTADO SMALLINT DEFAULT 0 NOT NULL");
	}

	/**
	 * IF NOT EXISTS leaves an existing table of the same name unchanged, even if its columns
	 * differ.
	 */
	private static void createPeriodosTables(SQLiteDatabase db) {
		String sql1 = "CREATE TABLE IF NOT EXISTS PERIODOS (" +
				"EJERCICIO                  INTEGER NOT NULL," +
				"NUMERO                     INTEGER NOT NULL," +
				"FECHA_INICIO               INTEGER," +
				"FECHA_FIN                  INTEGER," +
				"COD_PERIODO                INTEGER," +
				"ESTADO                     INTEGER," +
				"PRIMARY KEY (EJERCICIO,NUMERO))";
		String sql2 = "CREATE TABLE IF NOT EXISTS PERIODOS_MOVIMIENTOS (" +
				"EJERCICIO                  INTEGER NOT NULL," +
				"NUMERO                     INTEGER NOT NULL," +
				"LINEA                      INTEGER DEFAULT 0 NOT NULL," +
				"FECHA                      INTEGER," +
				"TIPO                       INTEGER," +
				"DESCRIPCION                VARCHAR(35)," +
				"PRIMARY KEY (EJERCICIO,NUMERO,LINEA))";
		db.execSQL(sql1);
		db.execSQL(sql2);
	}

	/**
	 * Existing PERIODOS and PERIODOS_MOVIMIENTOS rows are discarded, not migrated, and new rows
	 * must now supply CANAL.
	 */
	private static void rebuildPeriodosTables(SQLiteDatabase db) {
		// Borrar las tablas existentes
		db.execSQL("DROP TABLE PERIODOS_MOVIMIENTOS");
		// DROP TABLE without IF EXISTS throws if either table is missing, so createPeriodosTables
		// must already have run.
		db.execSQL("DROP TABLE PERIODOS");

		// Crear con la nueva estructura (incluyendo CANAL)
		String sql1 = "CREATE TABLE IF NOT EXISTS PERIODOS (" +
				"EJERCICIO                  SMALLINT NOT NULL," +
				"CANAL                      SMALLINT NOT NULL," +
				"NUMERO                     INTEGER NOT NULL," +
				"CODIGO                     INTEGER," +
				"REPRESENTANTE              SMALLINT," +
				"EMPLEADO                   SMALLINT," +
				"FECHA_INICIO               INTEGER," +
				"FECHA_FIN                  INTEGER," +
				"ESTADO                     INTEGER," +
				"SERVER_EJERCICIO           INTEGER," +
				"SERVER_NUMERO              INTEGER," +
				"PRIMARY KEY (EJERCICIO,CANAL,NUMERO))";
		// SQLite does not enforce VARCHAR lengths, so 50 here, like 35 before, does not limit the
		// stored text.
		String sql2 = "CREATE TABLE IF NOT EXISTS PERIODOS_MOVIMIENTOS (" +
				"EJERCICIO                  SMALLINT NOT NULL," +
				"CANAL                      SMALLINT NOT NULL," +
				"NUMERO                     INTEGER NOT NULL," +
				"LINEA                      INTEGER DEFAULT 0 NOT NULL," +
				"FECHA                      INTEGER," +
				"TIPO                       INTEGER," +
				"DESCRIPCION                VARCHAR(50)," +
				"PRIMARY KEY (EJERCICIO,CANAL,NUMERO,LINEA))";
		db.execSQL(sql1);
		db.execSQL(sql2);
	}

	private static void addPeriodoColumns(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE DOCUMENTOS ADD COLUMN PERIODO INTEGER DEFAULT NULL");

		db.execSQL("ALTER TABLE COBROS_REALIZADOS ADD COLUMN PERIODO INTEGER DEFAULT NULL");

		db.execSQL("ALTER TABLE GASTOS ADD COLUMN PERIODO INTEGER DEFAULT NULL");

		db.execSQL("ALTER TABLE CARGAS ADD COLUMN PERIODO INTEGER DEFAULT NULL");

		db.execSQL("ALTER TABLE INCIDENCIAS ADD COLUMN PERIODO INTEGER DEFAULT NULL");

		db.execSQL("ALTER TABLE SERVICIOS ADD COLUMN PERIODO INTEGER DEFAULT NULL");

		// PERIODOS must already exist here, so this step has to run after the PERIODOS tables are
		// created. Existing rows get NULL in each new column.
		db.execSQL("ALTER TABLE PERIODOS ADD COLUMN FECHA INTEGER DEFAULT NULL");
	}

	private static void addGeoColumnsAndRegistrosTable(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE PERIODOS ADD COLUMN LATITUD DOUBLE DEFAULT 0 NOT NULL");
		db.execSQL("ALTER TABLE PERIODOS ADD COLUMN LONGITUD DOUBLE DEFAULT 0 NOT NULL");

		db.execSQL("ALTER TABLE COBROS_REALIZADOS ADD COLUMN FACTURA INTEGER DEFAULT NULL");
		db.execSQL("ALTER TABLE COBROS_REALIZADOS ADD COLUMN EFECTO INTEGER DEFAULT NULL");
		db.execSQL("ALTER TABLE COBROS_REALIZADOS ADD COLUMN IMPORTE_PENDIENTE DOUBLE DEFAULT NULL");

		db.execSQL("ALTER TABLE TIPOS_CONTRATO_MANT ADD COLUMN DTO_HORAS DOUBLE DEFAULT 0");

		db.execSQL("CREATE TABLE IF NOT EXISTS REGISTROS (" +
				"ID                         INTEGER NOT NULL, " +
				"FECHA                      INTEGER NOT NULL, " +
				"TAG                        TEXT," +
				"TIPO                       TEXT," +
				"DESCRIPCION                TEXT," +
				"PRIMARY KEY                (ID))");
	}
}
