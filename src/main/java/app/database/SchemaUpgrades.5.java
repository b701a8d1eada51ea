package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.jobs.Order;
import app.jobs.ReceiptItem;
import app.util.FileTools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Schema upgrade steps for the local database.
 */
public class SchemaUpgrades {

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
                    int priority = Character.getNumericValue(zoneChar);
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
                    if (item.getStartMillis() != 0) {
                        orderContentValues.put("FECHA", item.getStartMillis());
                    } else {
                        orderContentValues.putNull("FECHA");
                    }
                    if (item.getServiceId() != 0) {
                        orderContentValues.put("EMPLEADO", item.getServiceId());
                    } else {
                        orderContentValues.putNull("EMPLEADO");
                    }
                    if (item.getTypeId() != 0) {
                        orderContentValues.put("SECCION", item.getTypeId());
                    } else {
                        orderContentValues.putNull("SECCION");
                    }
                    if (item.getReferenceCode() != null) {
                        orderContentValues.put("TRABAJO_REALIZAR", item.getReferenceCode());
                    } else {
                        orderContentValues.putNull("TRABAJO_REALIZAR");
                    }
                    if (item.getLocationName() != null) {
                        orderContentValues.put("DIAGNOSTICO", item.getLocationName());
                    } else {
                        orderContentValues.putNull("DIAGNOSTICO");
                    }
                    orderContentValues.put("REVISION", item.isApproved() ? 1 : 0);
                    orderContentValues.put("GARANTIA", item.isLocked() ? 1 : 0);
                    orderContentValues.put("CLIENTE", item.getLineId());
                    if (item.getSubLineId() != 0) {
                        orderContentValues.put("DOMICILIO", item.getSubLineId());
                    } else {
                        // Unlike the other optional references, a zero DOMICILIO is stored as -1
                        // rather than NULL.
                        orderContentValues.put("DOMICILIO", -1);
                    }
                    if (item.getItemLineId() != 0) {
                        orderContentValues.put("CENTRO_COSTE", item.getItemLineId());
                    } else {
                        orderContentValues.putNull("CENTRO_COSTE");
                    }
                    if (item.getRefId() != 0) {
                        orderContentValues.put("CONTRATO_MANT", item.getRefId());
                    } else {
                        orderContentValues.putNull("CONTRATO_MANT");
                    }
                    // DEPARTAMENTO is NOT NULL and is always written.
                    orderContentValues.put("DEPARTAMENTO", item.getDepartment());
                    if (item.getStateId() != 0) {
                        orderContentValues.put("TARIFA", item.getStateId());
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
                    if (item.getSymbolCode() != '*') {
                        orderContentValues.put("ESTADO_ERP", String.valueOf(item.getSymbolCode()));
                    } else {
                        orderContentValues.putNull("ESTADO_ERP");
                    }
                    if (item.getZoneId() != 0) {
                        orderContentValues.put("PRIORIDAD", item.getZoneId());
                    } else {
                        orderContentValues.putNull("PRIORIDAD");
                    }
                    if (item.getMarker() != '*') {
                        orderContentValues.put("ORIGEN", String.valueOf(item.getMarker()));
                    } else {
                        orderContentValues.putNull("ORIGEN");
                    }
                    orderContentValues.put("CITA_CONFIRMADA", item.getQuantity());
                    if (item.getDueMillis() != 0) {
                        orderContentValues.put("FECHA_CREACION", item.getDueMillis());
                    } else {
                        orderContentValues.putNull("FECHA_CREACION");
                    }
                    orderContentValues.put("ESTADO", item.getStatus());
                    orderContentValues.put("SERVER_AUTONUM", item.getRouteId());
                    if (item.getCustomerName() != null) {
                        orderContentValues.put("CLI_NIF", item.getCustomerName());
                    } else {
                        orderContentValues.putNull("CLI_NIF");
                    }
                    if (item.getContactPhone() != null) {
                        orderContentValues.put("CLI_NOMBRE", item.getContactPhone());
                    } else {
                        orderContentValues.putNull("CLI_NOMBRE");
                    }
                    if (item.getContactEmail() != null) {
                        orderContentValues.put("CLI_MARCA", item.getContactEmail());
                    } else {
                        orderContentValues.putNull("CLI_MARCA");
                    }
                    if (item.getAddress() != null) {
                        orderContentValues.put("CLI_DIRECCION", item.getAddress());
                    } else {
                        orderContentValues.putNull("CLI_DIRECCION");
                    }
                    if (item.getCity() != null) {
                        orderContentValues.put("CLI_ANEXO_DIRECCION", item.getCity());
                    } else {
                        orderContentValues.putNull("CLI_ANEXO_DIRECCION");
                    }
                    if (item.getPostalCode() != null) {
                        orderContentValues.put("CLI_CODIGO_POSTAL", item.getPostalCode());
                    } else {
                        orderContentValues.putNull("CLI_CODIGO_POSTAL");
                    }
                    if (item.getProvince() != null) {
                        orderContentValues.put("CLI_POBLACION", item.getProvince());
                    } else {
                        orderContentValues.putNull("CLI_POBLACION");
                    }
                    if (item.getCountry() != null) {
                        orderContentValues.put("CLI_PROVINCIA", item.getCountry());
                    } else {
                        orderContentValues.putNull("CLI_PROVINCIA");
                    }
                    if (item.getDescription() != null) {
                        orderContentValues.put("CLI_CODIGO_PAIS", item.getDescription());
                    } else {
                        orderContentValues.putNull("CLI_CODIGO_PAIS");
                    }
                    if (item.getNotes() != null) {
                        orderContentValues.put("CLI_PAIS", item.getNotes());
                    } else {
                        orderContentValues.putNull("CLI_PAIS");
                    }
                    if (item.getComment() != null) {
                        orderContentValues.put("CLI_PREFIJO", item.getComment());
                    } else {
                        orderContentValues.putNull("CLI_PREFIJO");
                    }
                    if (item.getComment() != null) {
                        orderContentValues.put("CLI_PREFIJO", item.getComment());
                    } else {
                        orderContentValues.putNull("CLI_PREFIJO");
                    }
                    if (item.getObservations() != null) {
                        orderContentValues.put("CLI_TELEFONO1", item.getObservations());
                    } else {
                        orderContentValues.putNull("CLI_TELEFONO2");
                    }
                    if (item.getInternalNote() != null) {
                        orderContentValues.put("CLI_TELEFONO2", item.getInternalNote());
                    } else {
                        orderContentValues.putNull("CLI_TELEFONO2");
                    }
                    if (item.getReport() != null) {
                        orderContentValues.put("CLI_FAX", item.getReport());
                    } else {
                        orderContentValues.putNull("CLI_FAX");
                    }
                    if (item.getSignature() != null) {
                        orderContentValues.put("CLI_E_MAIL", item.getSignature());
                    } else {
                        orderContentValues.putNull("CLI_E_MAIL");
                    }
                    if (item.getClosingNote() != null) {
                        orderContentValues.put("CLI_CONTACTO", item.getClosingNote());
                    } else {
                        orderContentValues.putNull("CLI_CONTACTO");
                    }
                    if (item.getGrade() != '*') {
                        orderContentValues.put("CLI_PROFESIONAL", String.valueOf(item.getGrade()));
                    } else {
                        orderContentValues.putNull("CLI_PROFESIONAL");
                    }
                    if (item.getKind() != 0) {
                        orderContentValues.put("CLI_TIPO", item.getKind());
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
        List<ReceiptItem> handleSignatures = new ArrayList<>();
        // Cargar servicios de parte
        Cursor cursorSignatures = db.rawQuery("SELECT AUTONUM FROM SERVICIOS_PARTE", null);
        if (cursorSignatures != null && cursorSignatures.getCount() > 0) {
            cursorSignatures.moveToFirst();
            do {
                int workerReceiptId = cursorSignatures.getInt(0);
                handleSignatures.add(new ReceiptItem(workerReceiptId));
            } while (cursorSignatures.moveToNext());
            cursorSignatures.close();
        }
        // All ids are collected and the cursor is closed before any update, so no update runs
        // while SERVICIOS_PARTE is still being read.
        for (int i = 0; i < handleSignatures.size(); i++) {
            ReceiptItem handleSignature = handleSignatures.get(i);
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
}
