package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import app.jobs.Order;

// Database schema upgrade steps: rebuilding the priority and work-order tables, copying their rows
// into new table definitions, and adding the desfasado column to pending collections.
public class SchemaUpgrades {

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
                    // up for digit codes; '*' from a NULL code gives -1.
                    int zoneIdInt = Character.getNumericValue(zoneId);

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
                    if (order.getStartMillis() != 0L) values.put("FECHA", order.getStartMillis());
                    else values.putNull("FECHA");
                    if (order.getServiceId() != 0) values.put("EMPLEADO", order.getServiceId());
                    else values.putNull("EMPLEADO");
                    if (order.getTypeId() != 0) values.put("SECCION", order.getTypeId());
                    else values.putNull("SECCION");
                    if (order.getReferenceCode() != null)
                        values.put("TRABAJO_REALIZAR", order.getReferenceCode());
                    else values.putNull("TRABAJO_REALIZAR");
                    if (order.getLocationName() != null)
                        values.put("DIAGNOSTICO", order.getLocationName());
                    else values.putNull("DIAGNOSTICO");
                    // These NOT NULL columns receive the boolean as 1 or 0.
                    values.put("REVISION", order.isApproved());
                    values.put("GARANTIA", order.isLocked());
                    values.put("CLIENTE", order.getLineId());
                    // Unlike the other optional ids, a zero sub-line id is stored as -1 rather
                    // than NULL; DOMICILIO has no foreign key.
                    if (order.getSubLineId() != 0) values.put("DOMICILIO", order.getSubLineId());
                    else values.put("DOMICILIO", -1);
                    if (order.getItemLineId() != 0) values.put("CENTRO_COSTE", order.getItemLineId());
                    else values.putNull("CENTRO_COSTE");
                    if (order.getRefId() != 0) values.put("CONTRATO_MANT", order.getRefId());
                    else values.putNull("CONTRATO_MANT");
                    values.put("DEPARTAMENTO", order.getPhase());
                    if (order.getStateId() != 0) values.put("TARIFA", order.getStateId());
                    else values.putNull("TARIFA");
                    if (order.getSequence() != 0) values.put("ALMACEN", order.getSequence());
                    else values.putNull("ALMACEN");
                    if (order.getEndMillis() != 0L) values.put("FECHA_SERVICIO", order.getEndMillis());
                    else values.putNull("FECHA_SERVICIO");
                    if (order.getSymbolCode() != '*')
                        values.put("ESTADO_ERP", String.valueOf(order.getSymbolCode()));
                    else values.putNull("ESTADO_ERP");
                    if (order.getZoneId() != 0) values.put("PRIORIDAD", order.getZoneId());
                    else values.putNull("PRIORIDAD");
                    if (order.getMarker() != '*')
                        values.put("ORIGEN", String.valueOf(order.getMarker()));
                    else values.putNull("ORIGEN");
                    values.put("CITA_CONFIRMADA", order.getQuantity());
                    if (order.getDueMillis() != 0L)
                        values.put("FECHA_CREACION", order.getDueMillis());
                    else values.putNull("FECHA_CREACION");
                    values.put("ESTADO", order.getStatus());
                    values.put("SERVER_AUTONUM", order.getRouteId());
                    if (order.getCustomerName() != null)
                        values.put("CLI_NIF", order.getCustomerName());
                    else values.putNull("CLI_NIF");
                    if (order.getContactPhone() != null)
                        values.put("CLI_NOMBRE", order.getContactPhone());
                    else values.putNull("CLI_NOMBRE");
                    if (order.getContactEmail() != null)
                        values.put("CLI_MARCA", order.getContactEmail());
                    else values.putNull("CLI_MARCA");
                    if (order.getAddress() != null)
                        values.put("CLI_DIRECCION", order.getAddress());
                    else values.putNull("CLI_DIRECCION");
                    if (order.getCity() != null)
                        values.put("CLI_ANEXO_DIRECCION", order.getCity());
                    else values.putNull("CLI_ANEXO_DIRECCION");
                    if (order.getPostalCode() != null)
                        values.put("CLI_CODIGO_POSTAL", order.getPostalCode());
                    else values.putNull("CLI_CODIGO_POSTAL");
                    if (order.getProvince() != null)
                        values.put("CLI_POBLACION", order.getProvince());
                    else values.putNull("CLI_POBLACION");
                    if (order.getCountry() != null)
                        values.put("CLI_PROVINCIA", order.getCountry());
                    else values.putNull("CLI_PROVINCIA");
                    if (order.getDescription() != null)
                        values.put("CLI_CODIGO_PAIS", order.getDescription());
                    else values.putNull("CLI_CODIGO_PAIS");
                    if (order.getNotes() != null)
                        values.put("CLI_PAIS", order.getNotes());
                    else values.putNull("CLI_PAIS");
                    if (order.getComment() != null)
                        values.put("CLI_PREFIJO", order.getComment());
                    else values.putNull("CLI_PREFIJO");
                    if (order.getComment() != null)
                        values.put("CLI_PREFIJO", order.getComment());
                    else values.putNull("CLI_PREFIJO");
                    if (order.getObservations() != null)
                        values.put("CLI_TELEFONO1", order.getObservations());
                    else values.putNull("CLI_TELEFONO2");
                    if (order.getInternalNote() != null)
                        values.put("CLI_TELEFONO2", order.getInternalNote());
                    else values.putNull("CLI_TELEFONO2");
                    if (order.getReport() != null)
                        values.put("CLI_FAX", order.getReport());
                    else values.putNull("CLI_FAX");
                    if (order.getSignature() != null)
                        values.put("CLI_E_MAIL", order.getSignature());
                    else values.putNull("CLI_E_MAIL");
                    if (order.getClosingNote() != null)
                        values.put("CLI_CONTACTO", order.getClosingNote());
                    else values.putNull("CLI_CONTACTO");
                    // CLI_PROFESIONAL is now SMALLINT, so SQLite's integer affinity stores the
                    // text '1' as the integer 1; a non-numeric character stays text.
                    if (order.getGrade() != '*')
                        values.put("CLI_PROFESIONAL", String.valueOf(order.getGrade()));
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

}
