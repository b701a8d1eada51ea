package app.database;
import android.database.sqlite.SQLiteDatabase;

public class SchemaUpgrades {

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

}
