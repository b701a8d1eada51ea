package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.TopSellingArticle;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO responsible for managing top-selling statistics per article and color.
 * <p>
 * Gestiona las operaciones de BBDD de la tabla ARTICULOS_TOPVENTAS.
 * </p>
 */
class TopSellingDao {

    /**
     * Removes a top-selling record of the given article and color.
     * <p>
     * Elimina un registro top ventas del articulo-color especificado.
     * </p>
     *
     * @param db        [en] Writable database // [es] Base de datos escribible
     * @param design_id [en] Selected article // [es] Articulo seleccionado
     * @param color_id  [en] Selected color, blank when null // [es] Color seleccionado, en blanco si es null
     */
    static void deleteItem(SQLiteDatabase db, int design_id, String color_id) {
        // Three spaces stand for a missing color. Every method in this class maps null the same
        // way, so a row inserted without a color is still matched by delete, exists and update.
        if (color_id == null) {
            color_id = "   ";
        }
        db.delete("ARTICULOS_TOPVENTAS",
                "ARTICULO=? AND COLOR=?",
                new String[]{String.valueOf(design_id),
                        color_id});
    }

    /**
     * Deletes all top-selling registers
     * <p>
     * Elimina toda la tabla ARTICULOS_TOPVENTAS
     * </p>
     *
     * @param db Writable database
     */
    static void deleteAll(SQLiteDatabase db) {
        db.delete("ARTICULOS_TOPVENTAS", null, null);
    }

    /**
     * Checks whether a specific top selling record exists.
     * <p>
     * Comprueba la existencia de un articulo de la tabla ARTICULOS_TOPVENTAS.
     * </p>
     *
     * @param db        [en] Writable database // [es] Base de datos escribible
     * @param design_id [en] Selected article // [es] Articulo seleccionado
     * @param color_id  [en] Selected color, blank when null // [es] Color seleccionado, en blanco si es null
     * @return true if exists // [es] true si existe
     */
    static boolean exists(SQLiteDatabase db, int design_id, String color_id) {
        if (color_id == null) {
            color_id = "   ";
        }
        String query = "SELECT COUNT(*) FROM ARTICULOS_TOPVENTAS WHERE ARTICULO=? AND COLOR=?";

        // COUNT(*) always yields exactly one row, even when nothing matches, so the single value
        // can be read without checking for an empty cursor.
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(design_id), color_id});
        cursor.moveToFirst();
        boolean exists = cursor.getInt(0) > 0;
        cursor.close();
        return exists;
    }

    /**
     * Inserts a top-selling statistic record.
     * <p>
     * Inserta un registro en la tabla ARTICULOS_TOPVENTAS con los datos del articulo recibido.
     * </p>
     *
     * @param db   [en] Writable database // [es] Base de datos escribible
     * @param item [en] Article data to insert // [es] Datos del articulo a insertar
     */
    static void insert(SQLiteDatabase db, TopSellingArticle item) {
        ContentValues values = new ContentValues();
        values.put("ARTICULO", item.getId());
        // A null name is stored as the same three-space color used as the key by the other
        // methods.
        values.put("COLOR", item.getName() != null ? item.getName() : "   ");
        if (item.getMimeType() != null) {
            values.put("CODIGO", item.getMimeType());
        } else {
            values.putNull("CODIGO");
        }
        if (item.getParentId() != null) {
            values.put("DESCRIPCION", item.getParentId());
        } else {
            values.putNull("DESCRIPCION");
        }
        if (item.getPath() != null) {
            values.put("TEMPORADA", item.getPath());
        } else {
            values.putNull("TEMPORADA");
        }
        values.put("CANTIDAD", item.getScale());
        values.put("IMPORTE", item.getRatio());
        values.put("SINCRONIZADO", item.isEnabled() ? 1 : 0);
        // A zero timestamp means there is no modification date, so it is stored as NULL rather
        // than as 0.
        if (item.getTimestamp() != 0) {
            values.put("FECHA_MODIFICACION", item.getTimestamp());
        } else {
            values.putNull("FECHA_MODIFICACION");
        }
        db.insertOrThrow("ARTICULOS_TOPVENTAS", null, values);
    }

    /**
     * Updates an existing top-selling statistic record.
     * <p>
     * Actualiza el registro del producto de la tabla ARTICULOS_TOPVENTAS con los datos recibidos.
     * </p>
     *
     * @param db   [en] Writable database // [es] Base de datos escribible
     * @param item [en] Article data to update // [es] Datos del articulo a actualizar
     */
    static void update(SQLiteDatabase db, TopSellingArticle item) {
        ContentValues values = new ContentValues();
        values.put("ARTICULO", item.getId());
        values.put("COLOR", item.getName() != null ? item.getName() : "   ");
        if (item.getMimeType() != null) {
            values.put("CODIGO", item.getMimeType());
        } else {
            values.putNull("CODIGO");
        }
        if (item.getParentId() != null) {
            values.put("DESCRIPCION", item.getParentId());
        } else {
            values.putNull("DESCRIPCION");
        }
        if (item.getPath() != null) {
            values.put("TEMPORADA", item.getPath());
        } else {
            values.putNull("TEMPORADA");
        }
        values.put("CANTIDAD", item.getScale());
        values.put("IMPORTE", item.getRatio());
        values.put("SINCRONIZADO", item.isEnabled() ? 1 : 0);
        if (item.getTimestamp() != 0) {
            values.put("FECHA_MODIFICACION", item.getTimestamp());
        } else {
            values.putNull("FECHA_MODIFICACION");
        }
        // The WHERE values repeat the key written into the row, including the three-space color.
        // The key columns are rewritten with their own values, and a record whose name is null is
        // still found.
        db.update(
                "ARTICULOS_TOPVENTAS",
                values,
                "ARTICULO=? AND COLOR=?",
                new String[]{String.valueOf(item.getId()), item.getName() != null ? item.getName() : "   "}
        );
    }

    /**
     * Retrieves all top-selling statistics with optional sorting.
     * <p>
     * Obtiene la lista de articulos de la tabla ARTICULOS_TOPVENTAS con ordenación opcional.
     * </p>
     *
     * @param db        [en] Writable database // [es] Base de datos escribible
     * @param sort_type [en] Optional sorting criteria, by quantity unless "importe" // [es] Criterio de ordenación opcional, por cantidad salvo "importe"
     * @return List of TopSellingArticle // [es] lista de articulos obtenida
     */
    static List<TopSellingArticle> getAllSorted(SQLiteDatabase db, String sort_type) {
        List<TopSellingArticle> list = new ArrayList<>();
        // Because of SELECT *, the cursor indexes below follow the table's declared column order.
        // Adding or reordering columns in the schema shifts every read.
        String query = "SELECT * FROM ARTICULOS_TOPVENTAS ";
        // Null, "cantidad" and any unrecognised value all sort by quantity, highest first. Only
        // "importe" sorts by amount.
        if (sort_type != null) {
            switch (sort_type) {
                case "importe":
                    query += " ORDER BY IMPORTE DESC";
                    break;
                case "cantidad":
                default:
                    query += " ORDER BY CANTIDAD DESC";
                    break;
            }
        } else {
            query += " ORDER BY CANTIDAD DESC";
        }
        Cursor cursor = db.rawQuery(query, null);
        int design_id;
        boolean enabled;
        String combine_id;
        String mime_type;
        String design_name;
        String screen_name;
        float scale;
        double ratio;
        long timestamp;
        if (cursor != null) {
            // An empty table skips the read loop and returns an empty list.
            if ((cursor.getCount() != 0) && cursor.moveToFirst()) {
                do {
                    design_id = cursor.isNull(0) ? 0 : cursor.getInt(0);
                    combine_id = cursor.isNull(1) ? null : cursor.getString(1);
                    mime_type = cursor.isNull(2) ? null : cursor.getString(2);
                    design_name = cursor.isNull(3) ? null : cursor.getString(3);
                    screen_name = cursor.isNull(4) ? null : cursor.getString(4);
                    scale = cursor.isNull(5) ? 0 : cursor.getFloat(5);
                    ratio = cursor.isNull(6) ? 0d : cursor.getDouble(6);
                    // Only a stored 1 counts as enabled. NULL and any other value read as false.
                    enabled = (cursor.isNull(7) ? 0 : cursor.getInt(7)) == 1;
                    timestamp = cursor.isNull(8) ? 0 : cursor.getLong(8);
                    list.add(new TopSellingArticle(design_id, combine_id, mime_type, design_name, screen_name, scale, ratio, enabled, timestamp));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }
}
