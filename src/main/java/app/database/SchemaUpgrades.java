package app.database;
import android.database.sqlite.SQLiteDatabase;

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
}
