package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.document.model.PaymentMethod;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * DAO responsible for managing payment method records.
 * <p>
 * Gestiona las operaciones de BBDD de la tabla FORMASPAGO.
 * </p>
 */
class PaymentMethodDao {

    /**
     * Marks a payment method as outdated.
     * <p>
     * Establece como desfasado el registro de la tabla FORMASPAGO con el "key" especificado.
     * </p>
     *
     * @param db [en] Writable database // [es] Base de datos escribible
     * @param id [en] Payment method id // [es] Identificador de la forma de pago
     */
    static void markOutOfSync(SQLiteDatabase db, int id) {
        ContentValues values = new ContentValues();
        // The row is kept, but once flagged it no longer appears in getActive, which keeps only
        // rows with DESFASADO=0.
        values.put("DESFASADO", 1);
        db.update("FORMASPAGO", values, "CODIGO=?", new String[]{String.valueOf(id)});
    }

    /**
     * Deletes a payment method by id.
     * <p>
     * Elimina un registro de la tabla FORMASPAGO con el "key" especificado.
     * </p>
     *
     * @param db [en] Writable database // [es] Base de datos escribible
     * @param id [en] Payment method id // [es] Identificador de la forma de pago
     */
    static void deleteById(SQLiteDatabase db, int id) {
        db.delete("FORMASPAGO", "CODIGO=?", new String[]{String.valueOf(id)});
    }

    /**
     * Deletes all payment method records.
     * <p>
     * Elimina todos los registros de la tabla FORMASPAGO.
     * </p>
     *
     * @param db [en] Writable database // [es] Base de datos escribible
     */
    static void deleteAll(SQLiteDatabase db) {
        db.delete("FORMASPAGO", null, null);
    }

    /**
     * Checks whether a payment method exists.
     * <p>
     * Comprueba la existencia del registro de la tabla FORMASPAGO con el "key" especificado.
     * </p>
     *
     * @param db [en] Writable database // [es] Base de datos escribible
     * @param id [en] Payment method id // [es] Identificador de la forma de pago
     * @return [es] true si existe el registro // [en] True if the record exists
     */
    static boolean exists(SQLiteDatabase db, int id) {
        String query = "SELECT COUNT(*) FROM FORMASPAGO WHERE CODIGO=?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(id)});
        // COUNT(*) always returns one row, so reading the first value needs no empty check.
        cursor.moveToFirst();
        boolean exists = cursor.getInt(0) > 0;
        cursor.close();
        return exists;
    }

    /**
     * Inserts a payment method record.
     * <p>
     * Inserta un registro en la tabla FORMASPAGO con los datos recibidos en el objeto PaymentMethod.
     * </p>
     *
     * @param db      [en] Writable database // [es] Base de datos escribible
     * @param payment [en] Payment method data // [es] Objeto PaymentMethod con los datos del registro
     */
    static void insert(SQLiteDatabase db, PaymentMethod payment) {
        ContentValues values = new ContentValues();
        values.put("CODIGO", payment.getCode());
        values.put("DESCRIPCION", payment.getLabel());
        values.put("MAX_EFECTOS_PENDIENTES", payment.getMaxPendingEffects());
        values.put("DESFASADO", payment.isOutdated() ? 1 : 0);
        // The timestamp is stored as the object carries it, whereas update replaces it with the
        // current time.
        values.put("FECHA_MODIFICACION", payment.getTimestamp());
        db.insertOrThrow("FORMASPAGO", null, values);
    }

    /**
     * Checks whether a payment method is in use.
     * <p>
     * Comprueba si la forma de pago está siendo utilizada por algún cliente, documento o servicio de parte.
     * </p>
     *
     * @param db      [en] Writable database // [es] Base de datos escribible
     * @param payment [en] Payment method id // [es] Identificador de la forma de pago
     * @return [es] true si está en uso // [en] True if the payment method is in use
     */
    static boolean isInUse(SQLiteDatabase db, int payment) {
        List<String> tables = new ArrayList<>();
        // Each query checks a different table and column name against the same payment code.
        tables.add("SELECT COUNT(*) FROM CLIENTES WHERE FORMAPAGO=?");
        tables.add("SELECT COUNT(*) FROM DOCUMENTOS WHERE FORMA_PAGO=?");
        tables.add("SELECT COUNT(*) FROM SERVICIOS_PARTE WHERE FPAGO=?");
        String[] params = new String[]{String.valueOf(payment)};

        boolean flag = false;
        int iterator = 0;
        // The loop stops at the first table that references the code. Later queries run only while
        // no use has been found, so listing the cheapest or most likely table first saves queries.
        while (iterator < tables.size() && !flag) {
            Cursor cursor = db.rawQuery(tables.get(iterator), params);
            cursor.moveToFirst();
            if (cursor.getInt(0) > 0) {
                flag = true;
            }
            cursor.close();
            iterator++;
        }
        return flag;
    }

    /**
     * Updates a payment method record, stamping it with the current time.
     * <p>
     * Actualiza un registro de la tabla FORMASPAGO con los datos recibidos en el objeto PaymentMethod.
     * </p>
     *
     * @param db      [en] Writable database // [es] Base de datos escribible
     * @param payment [en] Payment method data // [es] Objeto PaymentMethod con los datos a actualizar
     */
    static void update(SQLiteDatabase db, PaymentMethod payment) {
        ContentValues values = new ContentValues();
        // CODIGO is written with the same value used in the WHERE clause, so the key never changes
        // through this method.
        values.put("CODIGO", payment.getCode());
        values.put("DESCRIPCION", payment.getLabel());
        values.put("MAX_EFECTOS_PENDIENTES", payment.getMaxPendingEffects());
        values.put("DESFASADO", payment.isOutdated() ? 1 : 0);
        // The modification time is always the moment of the update; the timestamp held by the
        // object is not used here.
        values.put("FECHA_MODIFICACION", Calendar.getInstance().getTimeInMillis());
        db.update("FORMASPAGO", values, "CODIGO=?", new String[]{String.valueOf(payment.getCode())});
    }

    /**
     * Retrieves a payment method by id.
     * <p>
     * Obtiene un registro de la tabla FORMASPAGO con el "key" especificado.
     * </p>
     *
     * @param db [en] Writable database // [es] Base de datos escribible
     * @param id [en] Payment method id // [es] Identificador de la forma de pago
     * @return [es] Objeto PaymentMethod con el registro encontrado o null si no existe
     *         // [en] PaymentMethod object or null if not found
     */
    static PaymentMethod findById(SQLiteDatabase db, int id) {
        PaymentMethod paymentItem = null;
        String query = "SELECT DESCRIPCION, MAX_EFECTOS_PENDIENTES, DESFASADO, FECHA_MODIFICACION FROM FORMASPAGO WHERE CODIGO=?";

        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(id)});
        if (cursor != null) {
            cursor.moveToFirst();
            // When no row exists for the id, the result stays null.
            if (cursor.getCount() != 0) {
                String name = cursor.getString(0);
                // A NULL limit reads as 0, and the outdated flag is true only for a stored 1.
                int max_pending = cursor.isNull(1) ? 0 : cursor.getInt(1);
                boolean bool_out_of_sync = !cursor.isNull(2) && cursor.getInt(2) == 1;
                long last_checked = cursor.getLong(3);
                paymentItem = new PaymentMethod(id, name, max_pending, bool_out_of_sync, last_checked);
            }
            cursor.close();
        }
        return paymentItem;
    }

    /**
     * Retrieves all active payment methods (not marked as outdated), sorted by description.
     * <p>
     * Obtiene la lista de todas las formas de pago activas (no desfasadas) de la tabla FORMASPAGO.
     * </p>
     *
     * @param db [en] Writable database // [es] Base de datos escribible
     * @return [en] List of active payment methods // [es] Lista de formas de pago activas
     */
    static List<PaymentMethod> getActive(SQLiteDatabase db) {
        List<PaymentMethod> payments = new ArrayList<>();
        // DESFASADO=0 also leaves out rows whose flag is NULL, since a comparison with NULL is
        // never true in SQL. The list is ordered by description, A to Z.
        String query = "SELECT CODIGO, DESCRIPCION, MAX_EFECTOS_PENDIENTES, DESFASADO, FECHA_MODIFICACION FROM FORMASPAGO WHERE DESFASADO=0 ORDER BY DESCRIPCION ASC";

        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                int id = cursor.getInt(0);
                String name = cursor.getString(1);
                int max_pending = cursor.isNull(2) ? 0 : cursor.getInt(2);
                boolean bool_out_of_sync = !cursor.isNull(3) && cursor.getInt(3) == 1;
                long last_checked = cursor.getLong(4);
                PaymentMethod item = new PaymentMethod(id, name, max_pending, bool_out_of_sync, last_checked);
                payments.add(item);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return payments;
    }
}
