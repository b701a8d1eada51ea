/*
 * Stores the detail lines of service materials in SERVICIOS_MATERIALES_DETALLE and converts them
 * to ServiceMaterialItem objects. Rows are grouped by the AUTONUM and LINEA pair: delete removes
 * the rows of one pair, findAll reads them back, and deleteAll clears the whole table. On insert,
 * the item's getSegmentId and getLevel fill AUTONUM and LINEA. findAll passes the pair from its
 * own arguments back into the constructor.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.jobs.ServiceMaterialItem;

import java.util.ArrayList;
import java.util.List;

class ServiceMaterialDao {

    /**
     * Removes every detail row of one AUTONUM and LINEA pair. There can be several such rows,
     * since TALLA is not part of the filter.
     */
    static void delete(SQLiteDatabase db, int autoIncrement, int segment) {
        String whereClause = "AUTONUM=? AND LINEA=?";
        String[] whereArgs = new String[] {
                String.valueOf(autoIncrement),
                String.valueOf(segment)
        };
        db.delete("SERVICIOS_MATERIALES_DETALLE", whereClause, whereArgs);
    }

    static void deleteAll(SQLiteDatabase db, boolean checkDetailExists) {
        // Removes all rows in the table, whatever their AUTONUM and LINEA.
        db.delete("SERVICIOS_MATERIALES_DETALLE", null, null);
    }

    static void insert(SQLiteDatabase db, ServiceMaterialItem detail, boolean checkDetailExists) {
        ContentValues values = new ContentValues();
        values.put("AUTONUM", detail.getSegmentId());
        values.put("LINEA", detail.getLevel());
        values.put("TALLA", detail.getLimit());
        // A null description is written explicitly as SQL NULL.
        if (detail.getDescription() != null) {
            values.put("DESCRIPCION", detail.getDescription());
        } else {
            values.putNull("DESCRIPCION");
        }
        values.put("CANTIDAD", detail.getQuantity());
        values.put("PRECIO", detail.getPrice());
        values.put("TOTAL", detail.getTotal());
        values.put("CAJAS", detail.getBoxes());
        values.put("UNIDADES_CAJA", detail.getUnitsPerBox());
        // insertOrThrow raises an SQLException when the row cannot be added.
        db.insertOrThrow("SERVICIOS_MATERIALES_DETALLE", null, values);
    }

    /**
     * Returns every detail line of one pair as a ServiceMaterialItem, or an empty list when there
     * is none. TALLA, description, quantity, price, total, boxes and units per box come from the
     * row; the pair comes from the arguments.
     */
    static List<ServiceMaterialItem> findAll(SQLiteDatabase db, int autoIncrement, int segment, boolean countUsings) {
        List<ServiceMaterialItem> list = new ArrayList<>();
        StringBuilder queryStringBuilder = new StringBuilder();
        queryStringBuilder.append("SELECT " +
                             "TALLA, " +
                             "DESCRIPCION, " +
                             "CANTIDAD, " +
                             "PRECIO, " +
                             "TOTAL, " +
                             "CAJAS, " +
                             "UNIDADES_CAJA " +
                             "FROM SERVICIOS_MATERIALES_DETALLE WHERE AUTONUM=? AND LINEA=? ");
        String queryString = queryStringBuilder.toString();
        String[] queryArgs = new String[] {
                String.valueOf(autoIncrement),
                String.valueOf(segment)
        };
        Cursor c = db.rawQuery(queryString, queryArgs);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            do {
                int limit = c.getInt(0);
                String description = c.getString(1);
                // Quantity and price are read as float and total as double, matching the
                // constructor's argument order.
                float quantity = c.getFloat(2);
                float price = c.getFloat(3);
                double total = c.getDouble(4);
                // A NULL CAJAS or UNIDADES_CAJA becomes 0. For example, a line stored without box
                // data comes back with boxes and unitsPerBox both 0.0.
                double boxes = ((c.isNull(5)) ? 0D : c.getDouble(5));
                double unitsPerBox = ((c.isNull(6)) ? 0D : c.getDouble(6));
                ServiceMaterialItem detail = new ServiceMaterialItem(
                        autoIncrement, segment, limit, description,
                        quantity, price, total,
                        boxes, unitsPerBox
                );
                list.add(detail);
            } while (c.moveToNext());
        }
        if (c != null) {
            c.close();
        }
        return list;
    }

}
