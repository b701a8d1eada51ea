package app.database;
import android.database.sqlite.SQLiteDatabase;

// This part applies schema changes to the local database: new columns, rebuilt tables and copied data.
public class SchemaUpgrades {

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
}
