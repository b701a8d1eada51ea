package app.database;
import android.database.sqlite.SQLiteDatabase;

// Rebuilds several database tables by creating replacement tables, copying rows across,
// dropping the old tables, and toggling foreign key enforcement around the work.
public class SchemaUpgrades {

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

}
