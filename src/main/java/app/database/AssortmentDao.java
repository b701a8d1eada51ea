package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.document.model.Assortment;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO responsible for managing article assortments in the database.
 * <p>
 * Gestiona las operaciones de base de datos para la tabla SURTIDOS.
 * </p>
 */
class AssortmentDao {

    /**
     * Deletes an assortment by its unique code. Does nothing for a null code.
     * <p>
     * Elimina un registro de la tabla SURTIDOS con el "key" especificado.
     * </p>
     *
     * @param db   [en] Writable database // [es] Base de datos escribible.
     * @param code [en] Assortment unique code // [es] Código único del surtido
     */
    static void deleteByCode(SQLiteDatabase db, String code) {
        // A null code is ignored rather than passed as a bind argument, so nothing is deleted.
        if (code != null) {
            db.delete("SURTIDOS", "CODIGO=?", new String[]{code});
        }
    }

    /**
     * Deletes all assortments records.
     * <p>
     * Elimina todos los registros de la tabla SURTIDOS.
     * </p>
     *
     * @param db [en] Writable database // [es] Base de datos escribible.
     */
    static void deleteAll(SQLiteDatabase db) {
        db.delete("SURTIDOS", null, null);
    }

    /**
     * Checks whether an assortment exists.
     * <p>
     * Comprueba la existencia de un registro de la tabla SURTIDOS con el "key" especificado.
     * </p>
     *
     * @param db   [en] Writable database // [es] Base de datos escribible.
     * @param code [en] Assortment unique code // [es] Código único del surtido
     * @return [es] true si existe el registro // [en] true if assortment exists
     */
    static boolean exists(SQLiteDatabase db, String code) {
        boolean exists = false;
        // A null code reports false without running a query.
        if (code != null) {
            String query = "SELECT COUNT(*) FROM SURTIDOS WHERE CODIGO=?";
            Cursor cursor = db.rawQuery(query, new String[]{code});
            cursor.moveToFirst();
            // COUNT(*) always returns one row, so the value is read without an empty check.
            exists = cursor.getInt(0) > 0;
            cursor.close();
        }
        return exists;
    }

    /**
     * Inserts a new assortment record.
     * <p>
     * Inserta un registro en la tabla SURTIDOS con los datos recibidos en el objeto Assortment.
     * </p>
     *
     * @param db      [en] Writable database // [es] Base de datos escribible.
     * @param curtido [en] Assortment object containing data to insert // [es] Objeto Assortment con los datos a almacenar.
     */
    static void insert(SQLiteDatabase db, Assortment curtido) {
        ContentValues values = new ContentValues();
        values.put("CODIGO", curtido.getCode());
        values.put("DESCRIPCION", curtido.getDescription());
        values.put("SERIE", curtido.getSeries());

        db.insertOrThrow("SURTIDOS", null, values);
    }

    /**
     * Updates an existing assortment record.
     * <p>
     * Actualiza el registro de la tabla SURTIDOS con el "key" especificado
     * con los datos recibidos en el objeto Assortment.
     * </p>
     *
     * @param db      [en] Writable database // [es] Base de datos escribible.
     * @param curtido [en] Assortment object containing updated data // [es] Objeto Assortment con los datos actualizados.
     */
    static void update(SQLiteDatabase db, Assortment curtido) {
        // CODIGO is left out of the values because it only selects the row. An assortment's code
        // cannot change through this method.
        ContentValues values = new ContentValues();
        values.put("DESCRIPCION", curtido.getDescription());
        values.put("SERIE", curtido.getSeries());

        db.update(
                "SURTIDOS",
                values,
                "CODIGO=?",
                new String[]{curtido.getCode()}
        );
    }

    /**
     * Retrieves an assortment by its unique code.
     * <p>
     * Obtiene un registro de la tabla SURTIDOS con el "key" especificado.
     * </p>
     *
     * @param db   [en] Writable database // [es] Base de datos escribible.
     * @param code [en] Assortment unique code // [es] Código único del surtido.
     * @return [en] Assortment object or null if not found // [es] Objeto Assortment encontrado o null.
     */
    static Assortment findByCode(SQLiteDatabase db, String code) {
        Assortment curtido = null;
        // A null code, or a code with no matching row, returns null.
        if (code != null) {
            String query = "SELECT " +
                    "DESCRIPCION, " +
                    "SERIE" +
                    " FROM SURTIDOS" +
                    " WHERE CODIGO=?";

            Cursor cursor = db.rawQuery(query, new String[]{code});
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() != 0) {
                    String description = cursor.getString(0);
                    int serie = cursor.getInt(1);
                    curtido = new Assortment(code, description, serie);
                }
                cursor.close();
            }
        }
        return curtido;
    }

    /**
     * Retrieves all assortments for a given series.
     * <p>
     * Obtiene todos los surtidos de la tabla SURTIDOS para una serie específica.
     * </p>
     *
     * @param db    [en] Writable database // [es] Base de datos escribible.
     * @param serie [en] Series identifier // [es] Identificador de la serie.
     * @return List<Assortment> [es] Lista de surtidos encontrados // [en] List of found assortments.
     */
    static List<Assortment> getBySeries(SQLiteDatabase db, int serie) {
        List<Assortment> list = new ArrayList<>();
        // SERIE is not selected because every matching row has the requested series, and that
        // value is reused for each result.
        String query = "SELECT CODIGO, DESCRIPCION FROM SURTIDOS WHERE SERIE=?";

        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(serie)});
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                String code = cursor.getString(0);
                String description = cursor.getString(1);
                list.add(new Assortment(code, description, serie));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }
}
