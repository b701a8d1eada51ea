package app.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Schema steps applied to an existing database. Each step runs raw SQL through execSQL, which
 * throws on the first failing statement.
 */
public class SchemaUpgrades {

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
}
