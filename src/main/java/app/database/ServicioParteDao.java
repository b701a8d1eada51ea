package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.jobs.ServiceReport;

import java.util.Calendar;

/**
 * DAO de la tabla SERVICIOS_PARTE.
 *
 * <p>Todos los métodos son {@code static} y operan sobre una
 * {@link SQLiteDatabase} recibida como parámetro. Los movimientos asociados
 * a un parte se guardan en MOVIMIENTOS con {@code TABLA = "WOR_SERVICIO_PARTE"}
 * y {@code REFERENCIA1 = AUTONUM}.
 */
public class ServicioParteDao {

    /**
     * Elimina el parte y sus movimientos asociados.
     *
     * @param db      instancia activa de la base de datos
     * @param autonum identificador del parte a eliminar
     */
    static void deleteWithMovements(SQLiteDatabase db, int autonum) {
        // Movements are matched by TABLA "WOR_SERVICIO_PARTE" and by REFERENCIA1 holding the
        // AUTONUM as a decimal string. For example, AUTONUM 42 matches REFERENCIA1 "42", the same
        // form logMovement writes.
        db.delete("SERVICIOS_PARTE", "AUTONUM=?", new String[]{String.valueOf(autonum)});
        db.delete("MOVIMIENTOS", "TABLA=? AND REFERENCIA1=?", new String[]{"WOR_SERVICIO_PARTE", String.valueOf(autonum)});
    }

    /**
     * Elimina todos los partes de trabajo.
     *
     * @param db instancia activa de la base de datos
     */
    static void deleteAll(SQLiteDatabase db) {
        // Only SERVICIOS_PARTE is emptied. Rows in MOVIMIENTOS with TABLA "WOR_SERVICIO_PARTE" are
        // left as they are.
        db.delete("SERVICIOS_PARTE", null, null);
    }

    /**
     * Registra un movimiento para el parte indicado.
     *
     * <p>El tipo de movimiento se deriva del parte guardado: {@code "N"} si no
     * existe o no es imprimible, {@code "R"} si es especial y {@code "G"} en
     * otro caso.
     *
     * @param db      instancia activa de la base de datos
     * @param autonum identificador del parte cuyo movimiento se va a registrar
     */
    static void logMovement(SQLiteDatabase db, int autonum) {
        // Obtener estado actual del parte para determinar el tipo de movimiento
        ServiceReport current = findByAutonum(db, autonum);
        // The type comes from the row as stored at this moment, so any ESTADO change must be
        // written before this runs. A missing row or a non-printable kind gives "N", and the
        // special check is only reached for printable kinds.
        String tipo;
        if (current != null && current.isPrintableKind()) {
            tipo = current.isSpecialKind() ? "R" : "G";
        } else {
            tipo = "N";
        }

        // Both date arguments are the current time, taken by separate Calendar.getInstance()
        // calls.
        Calendar today = Calendar.getInstance();
        // The reference is the decimal string of autonum, the form that deleteWithMovements and
        // setEstadoAndClearMovements delete by.
        MovementDao.insert(
                db,
                today,
                0,
                'L',
                "WOR_SERVICIO_PARTE",
                Calendar.getInstance(),
                tipo,
                String.valueOf(autonum)
        );
    }

    /**
     * Verificación de existencia del parte por su AUTONUM.
     *
     * @param db      instancia activa de la base de datos
     * @param autonum identificador del parte a comprobar
     * @return {@code true} si existe un parte con ese AUTONUM; {@code false} en otro caso
     */
    static boolean exists(SQLiteDatabase db, int autonum) {
        // COUNT(*) always yields exactly one row, so moveToFirst() needs no check; a count of 0
        // means the part is absent.
        Cursor c = db.rawQuery(
                "SELECT COUNT(*) FROM SERVICIOS_PARTE WHERE AUTONUM=?",
                new String[]{String.valueOf(autonum)}
        );
        c.moveToFirst();
        boolean exists = c.getInt(0) > 0;
        c.close();
        return exists;
    }

    /**
     * Inserción de un nuevo parte de trabajo en SERVICIOS_PARTE.
     *
     * <p>Si no hay fecha de creación se usa la fecha actual. Los campos
     * opcionales se guardan como NULL cuando el getter devuelve null/0.
     *
     * @param db   instancia activa de la base de datos
     * @param item parte a insertar
     */
    static void insert(SQLiteDatabase db, ServiceReport item) {
        ContentValues cv = new ContentValues();
        // AUTONUM is taken from the item, not generated here. That value becomes the key used by
        // exists(), update(), the setters and the movement references.
        cv.put("AUTONUM", item.getPartIndex());
        // A start time of 0 means unset and is replaced by now. A row read back with NULL
        // FECHA_CREACION (read as 0L) therefore gets a fresh timestamp when saved again.
        if (item.getStartMillis() != 0L)
            cv.put("FECHA_CREACION", item.getStartMillis());
        else
            cv.put("FECHA_CREACION", Calendar.getInstance().getTimeInMillis());
        cv.put("DEPARTAMENTO", item.getType());
        if (item.getName() != null) cv.put("MONEDA", item.getName());
        else cv.putNull("MONEDA");
        // Zero is the "no value" marker: a rate or quantity of 0 is stored as NULL, and the reader
        // turns NULL back into 0. A real 0 and an absent value look the same after a round trip.
        if (item.getRate() != 0) cv.put("VALOR", item.getRate());
        else cv.putNull("VALOR");
        if (item.getQuantity() != 0) cv.put("TARIFA", item.getQuantity());
        else cv.putNull("TARIFA");
        if (item.getTaxCode() != null) {
            // "EXENTO" is stored as NULL, and NULL reads back as null, so a tax code of "EXENTO"
            // returns as null.
            if (item.getTaxCode().equals("EXENTO")) cv.putNull("TIPOIVA");
            else cv.put("TIPOIVA", item.getTaxCode());
        } else cv.putNull("TIPOIVA");
        // These percentage and amount columns are always written, 0 included, unlike VALOR, TARIFA
        // and FPAGO. The reader relies on this by reading them without isNull checks.
        cv.put("PORCIVA", item.getIvaPercent());
        cv.put("PORCRE", item.getRePercent());
        // A source id of 0 is stored as a NULL FPAGO, which the reader maps back to 0.
        if (item.getSourceId() != 0) cv.put("FPAGO", item.getSourceId());
        else cv.putNull("FPAGO");
        cv.put("DTO1", item.getDiscountPercent());
        cv.put("DTO2", item.getSurchargePercent());
        if (item.getUnitCode() != null) cv.put("TRABAJO_REALIZADO", item.getUnitCode());
        else cv.putNull("TRABAJO_REALIZADO");
        if (item.getUnit() != null) cv.put("REFERENCIA", item.getUnit());
        else cv.putNull("REFERENCIA");
        cv.put("IMPORTE_TRABAJO", item.getProductsTotal());
        cv.put("IMPORTE_MATERIALES", item.getServicesTotal());
        cv.put("BRUTO", item.getGrossTotal());
        cv.put("TOTALDTO1", item.getDiscountAmount());
        cv.put("TOTALDTO2", item.getSurchargeAmount());
        cv.put("BASEIMP", item.getNetTotal());
        cv.put("TOTALIVA", item.getIvaAmount());
        cv.put("TOTALRE", item.getReAmount());
        cv.put("TOTAL", item.getFinalTotal());
        if (item.getNote() != null) cv.put("OBSERVACIONES", item.getNote());
        else cv.putNull("OBSERVACIONES");
        // IMPORTE_COBRADO is written even when 0; the reader also accepts NULL here and reads it
        // as 0.0.
        cv.put("IMPORTE_COBRADO", item.getFixedAmount());
        // An end time of 0 means not yet collected: FECHA_COBRADO stays NULL and reads back as 0L.
        if (item.getEndMillis() != 0L) cv.put("FECHA_COBRADO", item.getEndMillis());
        else cv.putNull("FECHA_COBRADO");
        // '*' means "no collection type" and is stored as NULL; a NULL COBRO_TIPO reads back as
        // '*'. Any other char is stored as a one-character string, and the reader takes its first
        // character.
        if (item.getTypeCode() != '*') cv.put("COBRO_TIPO", item.getTypeCode() + "");
        else cv.putNull("COBRO_TIPO");
        if (item.getDescription() != null) cv.put("FIRMANTE", item.getDescription());
        else cv.putNull("FIRMANTE");
        if (item.getRemarks() != null) cv.put("FIRMA_PATH", item.getRemarks());
        else cv.putNull("FIRMA_PATH");
        // Flags are stored as 1 or 0, and the reader treats only 1 as true. isTaxed() fills the
        // same column as setEmailSent, and isInvoiced() the same as setPrinted.
        cv.put("LOCAL_EMAIL_ENVIADO", item.isTaxed() ? 1 : 0);
        cv.put("LOCAL_IMPRESO", item.isInvoiced() ? 1 : 0);
        cv.put("ESTADO", item.getKind());
        // insertOrThrow raises SQLException when the insert fails, instead of returning -1.
        db.insertOrThrow("SERVICIOS_PARTE", null, cv);
    }

    /**
     * Actualización completa de un parte de trabajo existente en SERVICIOS_PARTE.
     *
     * <p>El campo {@code AUTONUM} no se incluye en los ContentValues; la clave
     * primaria se fija únicamente en la cláusula {@code WHERE}.
     *
     * @param db   instancia activa de la base de datos
     * @param item parte con datos actualizados
     */
    static void update(SQLiteDatabase db, ServiceReport item) {
        // This uses the same mapping as insert(), minus AUTONUM. Every column is rewritten, so
        // fields left at their markers (0, null, '*') become NULL, and a start time of 0 is
        // replaced by the current time.
        ContentValues cv = new ContentValues();
        if (item.getStartMillis() != 0L)
            cv.put("FECHA_CREACION", item.getStartMillis());
        else
            cv.put("FECHA_CREACION", Calendar.getInstance().getTimeInMillis());
        cv.put("DEPARTAMENTO", item.getType());
        if (item.getName() != null) cv.put("MONEDA", item.getName());
        else cv.putNull("MONEDA");
        if (item.getRate() != 0) cv.put("VALOR", item.getRate());
        else cv.putNull("VALOR");
        if (item.getQuantity() != 0) cv.put("TARIFA", item.getQuantity());
        else cv.putNull("TARIFA");
        if (item.getTaxCode() != null) {
            if (item.getTaxCode().equals("EXENTO")) cv.putNull("TIPOIVA");
            else cv.put("TIPOIVA", item.getTaxCode());
        } else cv.putNull("TIPOIVA");
        cv.put("PORCIVA", item.getIvaPercent());
        cv.put("PORCRE", item.getRePercent());
        if (item.getSourceId() != 0) cv.put("FPAGO", item.getSourceId());
        else cv.putNull("FPAGO");
        cv.put("DTO1", item.getDiscountPercent());
        cv.put("DTO2", item.getSurchargePercent());
        if (item.getUnitCode() != null) cv.put("TRABAJO_REALIZADO", item.getUnitCode());
        else cv.putNull("TRABAJO_REALIZADO");
        if (item.getUnit() != null) cv.put("REFERENCIA", item.getUnit());
        else cv.putNull("REFERENCIA");
        cv.put("IMPORTE_TRABAJO", item.getProductsTotal());
        cv.put("IMPORTE_MATERIALES", item.getServicesTotal());
        cv.put("BRUTO", item.getGrossTotal());
        cv.put("TOTALDTO1", item.getDiscountAmount());
        cv.put("TOTALDTO2", item.getSurchargeAmount());
        cv.put("BASEIMP", item.getNetTotal());
        cv.put("TOTALIVA", item.getIvaAmount());
        cv.put("TOTALRE", item.getReAmount());
        cv.put("TOTAL", item.getFinalTotal());
        if (item.getNote() != null) cv.put("OBSERVACIONES", item.getNote());
        else cv.putNull("OBSERVACIONES");
        cv.put("IMPORTE_COBRADO", item.getFixedAmount());
        if (item.getEndMillis() != 0L) cv.put("FECHA_COBRADO", item.getEndMillis());
        else cv.putNull("FECHA_COBRADO");
        if (item.getTypeCode() != '*') cv.put("COBRO_TIPO", item.getTypeCode() + "");
        else cv.putNull("COBRO_TIPO");
        if (item.getDescription() != null) cv.put("FIRMANTE", item.getDescription());
        else cv.putNull("FIRMANTE");
        if (item.getRemarks() != null) cv.put("FIRMA_PATH", item.getRemarks());
        else cv.putNull("FIRMA_PATH");
        cv.put("LOCAL_EMAIL_ENVIADO", item.isTaxed() ? 1 : 0);
        cv.put("LOCAL_IMPRESO", item.isInvoiced() ? 1 : 0);
        cv.put("ESTADO", item.getKind());
        // If no row has this AUTONUM, nothing changes and no error is raised; the affected-row
        // count is not checked.
        db.update("SERVICIOS_PARTE", cv, "AUTONUM=?", new String[]{String.valueOf(item.getPartIndex())});
    }

    /**
     * Consulta de un parte de trabajo por su AUTONUM.
     *
     * @param db      instancia activa de la base de datos
     * @param autonum identificador del parte
     * @return {@link ServiceReport} leído de la base de datos;
     * {@code null} si no existe ese AUTONUM
     */
    static ServiceReport findByAutonum(SQLiteDatabase db, int autonum) {

        // This column order defines the indexes used in getReportFromCursor. Inserting or
        // moving a column means shifting every index after it.
        String sql =
                "SELECT " +
                        "AUTONUM," +             // 0
                        "FECHA_CREACION, " +     // 1
                        "DEPARTAMENTO, " +       // 2
                        "MONEDA, " +             // 3
                        "VALOR, " +              // 4
                        "TARIFA, " +             // 5
                        "TIPOIVA, " +            // 6
                        "PORCIVA, " +            // 7
                        "PORCRE, " +             // 8
                        "FPAGO, " +              // 9
                        "DTO1, " +               // 10
                        "DTO2, " +               // 11
                        "TRABAJO_REALIZADO, " +  // 12
                        "REFERENCIA, " +         // 13
                        "IMPORTE_TRABAJO, " +    // 14
                        "IMPORTE_MATERIALES, " + // 15
                        "BRUTO, " +              // 16
                        "TOTALDTO1, " +          // 17
                        "TOTALDTO2, " +          // 18
                        "BASEIMP, " +            // 19
                        "TOTALIVA, " +           // 20
                        "TOTALRE, " +            // 21
                        "TOTAL, " +              // 22
                        "OBSERVACIONES, " +      // 23
                        "IMPORTE_COBRADO, " +    // 24
                        "FECHA_COBRADO," +       // 25
                        "COBRO_TIPO, " +         // 26
                        "FIRMANTE, " +           // 27
                        "FIRMA_PATH, " +         // 28
                        "LOCAL_EMAIL_ENVIADO, " + // 29
                        "LOCAL_IMPRESO," +       // 30
                        "ESTADO " +              // 31
                        "FROM SERVICIOS_PARTE " +
                        "WHERE AUTONUM=?";

        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(autonum)});

        if (cursor != null) {
            cursor.moveToFirst();
            // A missing AUTONUM gives a count of 0 and a null result. Only the first row is
            // mapped, and the cursor is closed on both paths.
            if (cursor.getCount() != 0) {
                ServiceReport item = getReportFromCursor(cursor);
                cursor.close();
                return item;
            }
            cursor.close();
        }
        return null;

    }

    /**
     * Mapea la fila actual del cursor a un {@link ServiceReport}.
     *
     * <p>El método NO llama a {@code moveToFirst()}; el llamador debe
     * posicionar el cursor antes de invocarlo. Los índices corresponden a las
     * columnas de la consulta de {@link #findByAutonum}.
     *
     * @param cursor cursor posicionado sobre la fila a mapear
     * @return {@link ServiceReport} con los campos mapeados
     */
    private static ServiceReport getReportFromCursor(Cursor cursor)
    {
        // The argument order must match the ServiceReport constructor. The NULL defaults here (0,
        // 0L, null, '*') are the same markers that insert() and update() turn into NULL.
        return new ServiceReport(
                cursor.getInt(0),                                       // Autonumérico
                cursor.isNull(1)?0L:cursor.getLong(1),                  // Fecha de creación en milisegundos, null=0
                cursor.getInt(2),                                       // Departamento
                cursor.isNull(3)?null:cursor.getString(3),              // Moneda
                cursor.isNull(4)?0F:cursor.getFloat(4),                 // Valor
                cursor.isNull(5)?0:cursor.getInt(5),                    // Tarifa
                cursor.isNull(6)?null:cursor.getString(6),              // Tipo de iva
                cursor.getFloat(7),                                     // Porcentaje de iva
                cursor.getFloat(8),                                     // Porcentaje de recargo de equivalencia
                cursor.isNull(9)?0:cursor.getInt(9),                    // Forma de pago ; null se recupera como 0
                cursor.getFloat(10),                                    // Descuento 1
                cursor.getFloat(11),                                    // Descuento 2
                cursor.isNull(12)?null:cursor.getString(12),            // Trabajo realizado
                cursor.isNull(13)?null:cursor.getString(13),            // Referencia
                cursor.getDouble(14),                                   // Importe trabajo realizado
                cursor.getDouble(15),                                   // Importe materiales
                cursor.getDouble(16),                                   // Total sin descuentos
                cursor.getDouble(17),                                   // Total descuento 1
                cursor.getDouble(18),                                   // Total descuento 2
                cursor.getDouble(19),                                   // Base imponible
                cursor.getDouble(20),                                   // Cuota iva
                cursor.getDouble(21),                                   // Cuota recargo de equivalencia
                cursor.getDouble(22),                                   // Total
                cursor.isNull(23)?null:cursor.getString(23),            // Observaciones
                cursor.isNull(24)?0.0:cursor.getDouble(24),             // Importe cobrado
                cursor.isNull(25)?0L:cursor.getLong(25),                // Fecha de cobro : null=0
                cursor.isNull(26)?'*':cursor.getString(26).charAt(0),   // Tipo de cobro
                cursor.isNull(27)?null:cursor.getString(27),            // Firmante
                cursor.isNull(28)?null:cursor.getString(28),            // Ruta de la firma
                cursor.getInt(29) == 1,                                 // Email enviado (boolean)
                cursor.getInt(30) == 1,                                 // Impreso (boolean)
                cursor.getInt(31));                                     // ESTADO
    }

    /**
     * Actualización del flag {@code LOCAL_EMAIL_ENVIADO} de un parte.
     *
     * @param db      instancia activa de la base de datos
     * @param autonum identificador del parte a actualizar
     * @param sent    {@code true} para marcar como enviado;
     *                {@code false} para desmarcar
     */
    static void setEmailSent(SQLiteDatabase db, int autonum, boolean sent) {
        // Only this column changes; an unknown AUTONUM updates nothing without error.
        ContentValues cv = new ContentValues();
        cv.put("LOCAL_EMAIL_ENVIADO", sent ? 1 : 0);
        db.update("SERVICIOS_PARTE", cv, "AUTONUM=?", new String[]{String.valueOf(autonum)});
    }

    /**
     * Actualización del flag {@code LOCAL_IMPRESO} de un parte.
     *
     * @param db      instancia activa de la base de datos
     * @param autonum identificador del parte a actualizar
     * @param printed {@code true} para marcar como impreso;
     *                {@code false} para desmarcar
     */
    static void setPrinted(SQLiteDatabase db, int autonum, boolean printed) {
        ContentValues cv = new ContentValues();
        cv.put("LOCAL_IMPRESO", printed ? 1 : 0);
        db.update("SERVICIOS_PARTE", cv, "AUTONUM=?", new String[]{String.valueOf(autonum)});
    }

    /**
     * Actualización exclusiva del campo {@code ESTADO} de un parte.
     *
     * <p>No registra ningún movimiento ni toca otros campos.
     *
     * @param db      instancia activa de la base de datos
     * @param autonum identificador del parte a actualizar
     * @param status  nuevo valor de estado
     */
    static void setEstado(SQLiteDatabase db, int autonum, int status) {
        // Unlike setEstadoAndWriteMovement, no movement is logged and existing movements are kept.
        ContentValues cv = new ContentValues();
        cv.put("ESTADO", status);
        db.update("SERVICIOS_PARTE", cv, "AUTONUM=?", new String[]{String.valueOf(autonum)});
    }

    /**
     * Actualización del estado del parte y registro del movimiento.
     *
     * <p>El movimiento se registra después del UPDATE, por lo que su tipo se
     * deriva del nuevo estado (ver {@link #logMovement}).
     *
     * @param db      instancia activa de la base de datos
     * @param autonum identificador del parte a actualizar
     * @param status  nuevo valor de estado
     */
    static void setEstadoAndWriteMovement(SQLiteDatabase db, int autonum, int status) {
        ContentValues cv = new ContentValues();
        cv.put("ESTADO", status);
        db.update("SERVICIOS_PARTE", cv, "AUTONUM=?", new String[]{String.valueOf(autonum)});
        // Running this before the UPDATE would log a type derived from the previous ESTADO.
        logMovement(db, autonum);
    }

    /**
     * Actualización de la ruta de la imagen de firma del parte.
     *
     * @param db      instancia activa de la base de datos
     * @param autonum identificador del parte a actualizar
     * @param path    ruta de la imagen de firma; {@code null} la borra
     */
    static void setFirmaPath(SQLiteDatabase db, int autonum, String path) {
        ContentValues cv = new ContentValues();
        // A null path clears FIRMA_PATH to NULL, which findByAutonum reads back as null.
        if (path == null) cv.putNull("FIRMA_PATH");
        else cv.put("FIRMA_PATH", path);
        db.update("SERVICIOS_PARTE", cv, "AUTONUM=?", new String[]{String.valueOf(autonum)});
    }

    /**
     * Actualización del nombre del firmante del parte.
     *
     * @param db      instancia activa de la base de datos
     * @param autonum identificador del parte a actualizar
     * @param name    nombre del firmante
     */
    static void setFirmante(SQLiteDatabase db, int autonum, String name) {
        ContentValues cv = new ContentValues();
        cv.put("FIRMANTE", name);
        db.update("SERVICIOS_PARTE", cv, "AUTONUM=?", new String[]{String.valueOf(autonum)});
    }

    /**
     * Actualización del estado del parte con eliminación de sus
     * movimientos.
     *
     * @param db      instancia activa de la base de datos
     * @param autonum identificador del parte cuyo estado se actualiza
     * @param status  nuevo valor de estado
     */
    static void setEstadoAndClearMovements(SQLiteDatabase db, int autonum, int status) {
        ContentValues cv = new ContentValues();
        cv.put("ESTADO", status);
        db.update("SERVICIOS_PARTE", cv, "AUTONUM=?", new String[]{String.valueOf(autonum)});
        // Every movement of this part is deleted, using the same TABLA and REFERENCIA1 keys as
        // deleteWithMovements, while the part row itself stays.
        db.delete("MOVIMIENTOS", "TABLA=? AND REFERENCIA1=?", new String[]{"WOR_SERVICIO_PARTE", String.valueOf(autonum)});
    }

}
