package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.jobs.CostCenter;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps CostCenter objects to rows of CENTROS_COSTE. Each getter is written to a fixed column
 * (getTitle to COD_BARRAS, getStatus to INTERVALO_REVISIONES, getExtra to UBICACION and so on).
 * insert, update and both finds must keep the same pairing and order.
 */
public class CostCenterDao {

    /**
     * Borra un centro de coste de la base de datos.
     *
     * @param db      base de datos
     * @param autonum identificador del centro de coste
     */
    static void deleteByAutonum(SQLiteDatabase db, int autonum) {

        db.delete("CENTROS_COSTE", "AUTONUM=?", new String[]{String.valueOf(autonum)});
    }

    /**
     * Borra todos los centros de coste de la base de datos.
     *
     * @param db base de datos
     */
    static void deleteAll(SQLiteDatabase db) {

        db.delete("CENTROS_COSTE", null, null);
    }

    /**
     * Borra todos los centros de coste de un cliente de la base de datos.
     *
     * @param autonum identificador del cliente
     */
    static void deleteByClient(SQLiteDatabase db, int autonum) {

        // Removes every row whose CLIENTE equals the given id. Rows stored with a NULL CLIENTE
        // never match and are kept.
        db.delete("CENTROS_COSTE", "CLIENTE=?", new String[]{String.valueOf(autonum)});
    }

    /**
     * Indica si existe un centro de coste con un identificador enviado en la base de datos
     *
     * @param db      base de datos
     * @param autonum identificador del centro de coste
     * @return true si existe
     */
    static boolean exists(SQLiteDatabase db, int autonum) {

        boolean exists = false;
        // COUNT(*) always yields exactly one row, so moveToFirst and reading column 0 need no
        // empty check.
        final String sqlCount = "SELECT COUNT(*) FROM CENTROS_COSTE WHERE AUTONUM=?";
        Cursor cursor = db.rawQuery(sqlCount, new String[]{String.valueOf(autonum)});
        cursor.moveToFirst();
        if (cursor.getInt(0) > 0) {
            exists = true;
        }
        cursor.close();
        return exists;
    }

    /**
     * Inserta un centro de coste en la base de datos
     *
     * @param db   base de datos
     * @param item centro de coste
     */
    static void insert(SQLiteDatabase db, CostCenter item) {

        // Numeric fields use 0 and text fields use null to mean "no value". Both are written as
        // SQL NULL instead of being stored as they are. For example, a getStartMillis() of 0
        // leaves FECHA_INSTALACION NULL.
        ContentValues values = new ContentValues();
        // AUTONUM and REFERENCIA are always written, even when zero or null.
        values.put("AUTONUM", item.getId());
        values.put("REFERENCIA", item.getCode());

        if (item.getParentId() != 0) {
            values.put("CLIENTE", item.getParentId());
        } else {
            values.putNull("CLIENTE");
        }

        if (item.getTitle() != null) {
            values.put("COD_BARRAS", item.getTitle());
        } else {
            values.putNull("COD_BARRAS");
        }
        if (item.getDescription() != null) {
            values.put("DESCRIPCION", item.getDescription());
        } else {
            values.putNull("DESCRIPCION");
        }
        if (item.getDetail() != null) {
            values.put("DETALLE", item.getDetail());
        } else {
            values.putNull("DETALLE");
        }
        if (item.getIndex() != 0) {
            values.put("ARTICULO", item.getIndex());
        } else {
            values.putNull("ARTICULO");
        }

        if (item.getStartMillis() != 0) {
            values.put("FECHA_INSTALACION", item.getStartMillis());
        } else {
            values.putNull("FECHA_INSTALACION");
        }
        if (item.getEndMillis() != 0) {
            values.put("FECHA_GARANTIA", item.getEndMillis());
        } else {
            values.putNull("FECHA_GARANTIA");
        }
        if (item.getPlannedEndDate() != 0) {
            values.put("FECHA_PROXIMA_REVISION", item.getPlannedEndDate());
        } else {
            values.putNull("FECHA_PROXIMA_REVISION");
        }
        if (item.getClosingDate() != 0) {
            values.put("FECHA_ULTIMA_REVISION", item.getClosingDate());
        } else {
            values.putNull("FECHA_ULTIMA_REVISION");
        }

        if (item.getType() != 0) {
            values.put("INTERVALO_REVISIONES", item.getType());
        } else {
            values.putNull("INTERVALO_REVISIONES");
        }

        if (item.getId_data() != null) {
            values.put("REPRESENTANTE_NOMBRE", item.getId_data());
        } else {
            values.putNull("REPRESENTANTE_NOMBRE");
        }

        if (item.getReference() != null) {
            values.put("EMPLEADO_NOMBRE", item.getReference());
        } else {
            values.putNull("EMPLEADO_NOMBRE");
        }

        if (item.getComment() != null) {
            values.put("MARCA", item.getComment());
        } else {
            values.putNull("MARCA");
        }

        if (item.getObservations() != null) {
            values.put("MODELO", item.getObservations());
        } else {
            values.putNull("MODELO");
        }

        if (item.getResult() != null) {
            values.put("UBICACION", item.getResult());
        } else {
            values.putNull("UBICACION");
        }

        // insertOrThrow raises SQLException instead of returning -1, so a constraint failure such
        // as a repeated key reaches the caller.
        db.insertOrThrow("CENTROS_COSTE", null, values);
    }

    /**
     * Actualiza un centro de coste en la base de datos.
     *
     * @param db   base de datos
     * @param item línea con los valores del centro de coste
     */
    static void update(SQLiteDatabase db, CostCenter item) {

        // Builds the same column set as insert, so every column is overwritten. A field left at 0
        // or null clears the stored value.
        ContentValues values = new ContentValues();
        // AUTONUM is rewritten with the same value used in the WHERE clause, so the key never
        // changes.
        values.put("AUTONUM", item.getId());
        values.put("REFERENCIA", item.getCode());

        if (item.getParentId() != 0) {
            values.put("CLIENTE", item.getParentId());
        } else {
            values.putNull("CLIENTE");
        }

        if (item.getTitle() != null) {
            values.put("COD_BARRAS", item.getTitle());
        } else {
            values.putNull("COD_BARRAS");
        }
        if (item.getDescription() != null) {
            values.put("DESCRIPCION", item.getDescription());
        } else {
            values.putNull("DESCRIPCION");
        }
        if (item.getDetail() != null) {
            values.put("DETALLE", item.getDetail());
        } else {
            values.putNull("DETALLE");
        }
        if (item.getIndex() != 0) {
            values.put("ARTICULO", item.getIndex());
        } else {
            values.putNull("ARTICULO");
        }

        if (item.getStartMillis() != 0) {
            values.put("FECHA_INSTALACION", item.getStartMillis());
        } else {
            values.putNull("FECHA_INSTALACION");
        }
        if (item.getEndMillis() != 0) {
            values.put("FECHA_GARANTIA", item.getEndMillis());
        } else {
            values.putNull("FECHA_GARANTIA");
        }
        if (item.getPlannedEndDate() != 0) {
            values.put("FECHA_PROXIMA_REVISION", item.getPlannedEndDate());
        } else {
            values.putNull("FECHA_PROXIMA_REVISION");
        }
        if (item.getClosingDate() != 0) {
            values.put("FECHA_ULTIMA_REVISION", item.getClosingDate());
        } else {
            values.putNull("FECHA_ULTIMA_REVISION");
        }

        if (item.getType() != 0) {
            values.put("INTERVALO_REVISIONES", item.getType());
        } else {
            values.putNull("INTERVALO_REVISIONES");
        }

        if (item.getId_data() != null) {
            values.put("REPRESENTANTE_NOMBRE", item.getId_data());
        } else {
            values.putNull("REPRESENTANTE_NOMBRE");
        }

        if (item.getReference() != null) {
            values.put("EMPLEADO_NOMBRE", item.getReference());
        } else {
            values.putNull("EMPLEADO_NOMBRE");
        }

        if (item.getComment() != null) {
            values.put("MARCA", item.getComment());
        } else {
            values.putNull("MARCA");
        }

        if (item.getObservations() != null) {
            values.put("MODELO", item.getObservations());
        } else {
            values.putNull("MODELO");
        }

        if (item.getResult() != null) {
            values.put("UBICACION", item.getResult());
        } else {
            values.putNull("UBICACION");
        }

        // When no row has this AUTONUM, nothing is updated and no error is raised.
        db.update("CENTROS_COSTE", values, "AUTONUM=?", new String[]{String.valueOf(item.getId())});
    }


    /**
     * Busca un centro de coste en la base de datos a partir de su identificador.
     *
     * @param db      base de datos
     * @param autonum identificador del centro de coste
     * @return centro de coste
     */
    static CostCenter find(SQLiteDatabase db, int autonum) {

        // The column order here fixes the cursor indexes read below (0 is AUTONUM, 16 is
        // UBICACION). Adding or moving a column means renumbering every get call.
        final String sql = "SELECT " +
            "AUTONUM," +
            "REFERENCIA," +
            "CLIENTE," +
            "COD_BARRAS," +
            "DESCRIPCION," +
            "DETALLE," +
            "ARTICULO," +
            "FECHA_INSTALACION," +
            "FECHA_GARANTIA," +
            "FECHA_PROXIMA_REVISION," +
            "FECHA_ULTIMA_REVISION," +
            "INTERVALO_REVISIONES," +
            "REPRESENTANTE_NOMBRE," +
            "EMPLEADO_NOMBRE," +
            "MARCA," +
            "MODELO," +
            "UBICACION   " +
            "FROM CENTROS_COSTE" +
            " WHERE AUTONUM=?";

        CostCenter line = null;

        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(autonum)});
        // Returns null when no row has this AUTONUM. If several rows match, only the first is
        // read.
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() != 0) {

                int autonumLinea = cursor.getInt(0);
                String code = cursor.getString(1);
                int servicio = cursor.getInt(2);
                String title = cursor.getString(3);
                String description = cursor.getString(4);
                String detalle = cursor.getString(5);
                int position = cursor.getInt(6);
                long start = cursor.getLong(7);
                long end = cursor.getLong(8);
                long nextReview = cursor.getLong(9);
                long lastReview = cursor.getLong(10);
                int interval = cursor.getInt(11);
                String representative = cursor.getString(12);
                String employee = cursor.getString(13);
                String marca = cursor.getString(14);
                String modelo = cursor.getString(15);
                String ubicacion = cursor.getString(16);

                line = new CostCenter(autonumLinea, code, servicio, title, description, detalle,
                        position, start, end, nextReview, lastReview, interval, representative, employee,
                        marca, modelo, ubicacion);
            }
            cursor.close();
        }
        return line;
    }

    /**
     * Recupera los centros de coste de un cliente y los que tienen cliente 0.
     *
     * @param db      base de datos
     * @param client identificador del cliente
     * @return lista de centros de coste
     */
    static List<CostCenter> findAllByClient(SQLiteDatabase db, int client) {

        // Returns an empty list, never null, when nothing matches.
        List<CostCenter> items = new ArrayList<>();

        // Uses the same column list and indexes as find. Keep both readers in step with their
        // SELECT.
        final String sql = "SELECT " +
            "AUTONUM," +
            "REFERENCIA," +
            "CLIENTE," +
            "COD_BARRAS," +
            "DESCRIPCION," +
            "DETALLE," +
            "ARTICULO," +
            "FECHA_INSTALACION," +
            "FECHA_GARANTIA," +
            "FECHA_PROXIMA_REVISION," +
            "FECHA_ULTIMA_REVISION," +
            "INTERVALO_REVISIONES," +
            "REPRESENTANTE_NOMBRE," +
            "EMPLEADO_NOMBRE," +
            "MARCA," +
            "MODELO," +
            "UBICACION   " +
            "FROM CENTROS_COSTE" +
            " WHERE CLIENTE=? OR CLIENTE=0 OR CLIENTE IS NULL";

        // Only the client id is bound. The CLIENTE=0 and IS NULL branches are literal, so rows
        // whose CLIENTE is 0 or NULL (as insert stores a parent id of 0) are returned for every client.
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(client)});
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() != 0) {
                do {
                    int autonumCliente = cursor.getInt(0);
                    String code = cursor.getString(1);
                    int servicio = cursor.getInt(2);
                    String title = cursor.getString(3);
                    String description = cursor.getString(4);
                    String detalle = cursor.getString(5);
                    int position = cursor.getInt(6);
                    long start = cursor.getLong(7);
                    long end = cursor.getLong(8);
                    long nextReview = cursor.getLong(9);
                    long lastReview = cursor.getLong(10);
                    int interval = cursor.getInt(11);
                    String representative = cursor.getString(12);
                    String employee = cursor.getString(13);
                    String marca = cursor.getString(14);
                    String modelo = cursor.getString(15);
                    String ubicacion = cursor.getString(16);

                    CostCenter item = new CostCenter(autonumCliente, code, servicio, title, description, detalle,
                            position, start, end, nextReview, lastReview, interval, representative, employee,
                            marca, modelo, ubicacion);

                    items.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return items;
    }
}
