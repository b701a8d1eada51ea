/*
 * Reads and writes rows of the TALLASART table, each keyed by AUTONUM, COLOR and TALLA, and
 * converts between those rows and SizeVariant objects. Every method takes an already open
 * SQLiteDatabase from the caller, so opening, closing and transactions are the caller's concern.
 * Insert and update store a null color as three blanks, while the lookups return null, false or an
 * empty list for a null color without querying. Callers reading back rows written without a color
 * must therefore pass the three-blank string. Writes stamp FECHA_MODIFICACION with the current
 * time in milliseconds, and listInStock joins EXISTENCIAS to keep only sizes with positive stock
 * in one warehouse.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.document.model.SizeVariant;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

class SizeDao {

    /**
     * Deletes only the row matching all three key parts. A null color deletes nothing and is not
     * mapped to three blanks, and a key with no matching row is silently ignored.
     */
    static void deleteVariant(SQLiteDatabase db, int autonum, String color, int talla) {
        if (color != null) {
            db.delete("TALLASART", "AUTONUM=? AND COLOR=? AND TALLA=?", new String[]{String.valueOf(autonum), color, String.valueOf(talla)});
        }
    }

    /**
     * A null where clause makes SQLite delete every row in the table.
     */
    static void deleteAll(SQLiteDatabase db) {
        db.delete("TALLASART", null, null);
    }

    /**
     * COUNT(*) always yields exactly one row, so reading column 0 right after moveToFirst needs no
     * empty check. Any count of one or more gives true.
     */
    static boolean existsVariant(SQLiteDatabase db, int autonum, String color, int size) {
        boolean result = false;
        if (color != null) {
            Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM TALLASART WHERE AUTONUM=? AND COLOR=? AND TALLA=?", new String[]{String.valueOf(autonum), color, String.valueOf(size)});
            cursor.moveToFirst();
            if (cursor.getInt(0) > 0) {
                result = true;
            }
            cursor.close();
        }

        return result;
    }

    /**
     * insertOrThrow raises SQLException when the insert fails instead of returning -1, so a failed
     * write surfaces to the caller.
     */
    static void insertVariant(SQLiteDatabase db, SizeVariant size) {
        ContentValues values = new ContentValues();
        values.put("AUTONUM", size.getAutonum());
        // a missing color is stored as three blanks
        if (size.getColor() != null) {
            values.put("COLOR", size.getColor());
        } else {
            values.put("COLOR", "   ");
        }
        values.put("TALLA", size.getSize());
        values.put("DESCRIPCION", size.getDescription());
        values.put("DETALLE", size.getDetail());
        values.put("PESO", size.getWeight());
        values.put("LARGO", size.getLength());
        values.put("ANCHO", size.getWidth());
        values.put("ALTO", size.getHeight());
        values.put("VOLUMEN", size.getVolume());
        values.put("UNIDADES_CAJA", size.getUnitsPerBox());
        values.put("CODIGOBARRAS", size.getBarcode());
        // The timestamp is epoch milliseconds taken at write time; any modification date held by
        // the variant is not used.
        values.put("FECHA_MODIFICACION", Calendar.getInstance().getTimeInMillis());
        db.insertOrThrow("TALLASART", null, values);
    }

    /**
     * Updates only the non-key columns, matching the row by the variant's own key. A null color
     * becomes three blanks here just as in insertVariant, so rows inserted without a color can
     * still be found. If no row matches, nothing changes and no error is raised.
     */
    static void updateVariant(SQLiteDatabase db, SizeVariant size) {
        ContentValues values = new ContentValues();
        String color = size.getColor() != null ? size.getColor() : "   ";
        values.put("DESCRIPCION", size.getDescription());
        values.put("DETALLE", size.getDetail());
        values.put("PESO", size.getWeight());
        values.put("LARGO", size.getLength());
        values.put("ANCHO", size.getWidth());
        values.put("ALTO", size.getHeight());
        values.put("VOLUMEN", size.getVolume());
        values.put("UNIDADES_CAJA", size.getUnitsPerBox());
        values.put("CODIGOBARRAS", size.getBarcode());
        values.put("FECHA_MODIFICACION", Calendar.getInstance().getTimeInMillis());
        db.update("TALLASART", values, "AUTONUM=? AND COLOR=? AND TALLA=?", new String[]{String.valueOf(size.getAutonum()), color, String.valueOf(size.getSize())});
    }

    /**
     * Returns null when color is null or no row matches. If several rows match, only the first is
     * used.
     */
    static SizeVariant findVariant(SQLiteDatabase db, int autonum, String color, int size) {
        SizeVariant variant = null;
        if (color != null) {
            Cursor cursor = db.rawQuery("SELECT DESCRIPCION, DETALLE, PESO, LARGO, ANCHO, ALTO, VOLUMEN, UNIDADES_CAJA, FECHA_MODIFICACION, CODIGOBARRAS FROM TALLASART WHERE AUTONUM=? AND COLOR=? AND TALLA=?", new String[]{String.valueOf(autonum), color, String.valueOf(size)});
            if (cursor != null) {
                cursor.moveToFirst();
                // With an empty result, moveToFirst has no row to land on, so this count check
                // keeps the getters from reading and leaves the variant null.
                if (cursor.getCount() != 0) {
                    // Values are read by position in the SELECT list and passed to the constructor
                    // in that order, so any change to the column list must be mirrored in these
                    // indexes.
                    String descripcion = cursor.getString(0);
                    String detalle = cursor.getString(1);
                    float peso = cursor.getFloat(2);
                    float largo = cursor.getFloat(3);
                    float alto = cursor.getFloat(4);
                    float anchura = cursor.getFloat(5);
                    float alturaTeorica = cursor.getFloat(6);
                    float volumen = cursor.getFloat(7);
                    long fechaMod = cursor.getLong(8);
                    String codigoBarras = cursor.getString(9);

                    variant = new SizeVariant(autonum, color, size, descripcion, detalle, peso, largo, alto, anchura, alturaTeorica, volumen, fechaMod, codigoBarras);
                }
                cursor.close();
            }
        }
        return variant;
    }

    /**
     * Looks up a variant by barcode and uses only the first row if several share it. The barcode
     * argument is put into the result instead of being read back from the row.
     */
    static SizeVariant findByBarcode(SQLiteDatabase db, String codigoBarras) {
        SizeVariant variant = null;
        if (codigoBarras != null) {
            Cursor cursor = db.rawQuery("SELECT AUTONUM, COLOR, TALLA, DESCRIPCION, DETALLE, PESO, LARGO, ANCHO, ALTO, VOLUMEN, UNIDADES_CAJA, FECHA_MODIFICACION  FROM TALLASART WHERE CODIGOBARRAS=?", new String[]{codigoBarras});
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() != 0) {
                    int autonum = cursor.getInt(0);
                    // NULL columns are replaced explicitly: COLOR becomes three blanks, matching
                    // the insert convention; TALLA becomes 0; and the two text columns stay null.
                    String color = cursor.isNull(1) ? "   " : cursor.getString(1);
                    int size = !cursor.isNull(2) ? cursor.getInt(2) : 0;
                    String descripcion = cursor.isNull(3) ? null : cursor.getString(3);
                    String detalle = !cursor.isNull(4) ? cursor.getString(4) : null;
                    float peso = cursor.getFloat(5);
                    float largo = cursor.getFloat(6);
                    float alto = cursor.getFloat(7);
                    float anchura = cursor.getFloat(8);
                    float alturaTeorica = cursor.getFloat(9);
                    float volumen = cursor.getFloat(10);
                    long fechaMod = cursor.getLong(11);

                    variant = new SizeVariant(autonum, color, size, descripcion, detalle, peso, largo, alto, anchura, alturaTeorica, volumen, fechaMod, codigoBarras);
                }
                cursor.close();
            }
        }
        return variant;
    }

    /**
     * Lists every color and size of one article in whatever order SQLite returns them, since there
     * is no ORDER BY. It returns an empty list, never null, when the article has no rows.
     */
    static List<SizeVariant> listByArticle(SQLiteDatabase db, int autonum) {
        List<SizeVariant> variantList = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT COLOR, TALLA, DESCRIPCION, DETALLE, PESO, LARGO, ANCHO, ALTO, VOLUMEN, UNIDADES_CAJA, FECHA_MODIFICACION, CODIGOBARRAS FROM TALLASART WHERE AUTONUM=? ", new String[]{String.valueOf(autonum)});
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() != 0) {
                // The do/while runs only after the count check has confirmed a first row, so that
                // row is read before moveToNext advances. The loop ends when moveToNext returns
                // false after the last row.
                do {
                    // COLOR is read as stored, so a color written as null comes back as three
                    // blanks.
                    String color = cursor.getString(0);
                    int size = cursor.getInt(1);

                    String descripcion = cursor.getString(2);
                    String detalle = cursor.getString(3);
                    float peso = cursor.getFloat(4);
                    float largo = cursor.getFloat(5);
                    float alto = cursor.getFloat(6);
                    float anchura = cursor.getFloat(7);
                    float alturaTeorica = cursor.getFloat(8);
                    float volumen = cursor.getFloat(9);
                    long fechaMod = cursor.getLong(10);
                    String codigoBarras = cursor.getString(11);

                    SizeVariant variant = new SizeVariant(autonum, color, size, descripcion, detalle, peso, largo, alto, anchura, alturaTeorica, volumen, fechaMod, codigoBarras);
                    variantList.add(variant);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return variantList;
    }

    /**
     * Lists the sizes of one article in one color. The color argument is copied into every variant
     * rather than read from the row, and a null color returns an empty list.
     */
    static List<SizeVariant> listByColor(SQLiteDatabase db, int autonum, String color) {
        List<SizeVariant> variantList = new ArrayList<>();
        if (color != null) {
            Cursor cursor = db.rawQuery("SELECT TALLA, DESCRIPCION, DETALLE, PESO, LARGO, ANCHO, ALTO, VOLUMEN, UNIDADES_CAJA, FECHA_MODIFICACION, CODIGOBARRAS FROM TALLASART WHERE AUTONUM=? AND COLOR=?", new String[]{String.valueOf(autonum), color});
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() != 0) {
                    do {
                        int size = cursor.getInt(0);

                        String descripcion = cursor.getString(1);
                        String detalle = cursor.getString(2);
                        float peso = cursor.getFloat(3);
                        float largo = cursor.getFloat(4);
                        float alto = cursor.getFloat(5);
                        float anchura = cursor.getFloat(6);
                        float alturaTeorica = cursor.getFloat(7);
                        float volumen = cursor.getFloat(8);
                        long fechaMod = cursor.getLong(9);
                        String codigoBarras = cursor.getString(10);

                        SizeVariant variant = new SizeVariant(autonum, color, size, descripcion, detalle, peso, largo, alto, anchura, alturaTeorica, volumen, fechaMod, codigoBarras);
                        variantList.add(variant);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
        return variantList;
    }

    /**
     * The inner join drops any size that has no EXISTENCIAS row for the given warehouse, and
     * STOCK>0 also excludes sizes at zero or negative stock. For example, with stock 3 for size 38
     * and 0 for size 40 in that warehouse, only size 38 is returned.
     */
    static List<SizeVariant> listInStock(SQLiteDatabase db, int autonum, String color, int almacen) {
        List<SizeVariant> variantList = new ArrayList<>();
        if (color != null) {
            // The join matches on all three key columns, so stock is tied to the exact color and
            // size and not just the article.
            Cursor cursor = db.rawQuery("SELECT T.TALLA, T.DESCRIPCION, T.DETALLE, T.PESO, T.LARGO, T.ANCHO, T.ALTO, T.VOLUMEN, T.UNIDADES_CAJA, T.FECHA_MODIFICACION, T.CODIGOBARRAS, E.STOCK FROM TALLASART T JOIN EXISTENCIAS E ON E.AUTONUM=T.AUTONUM AND E.COLOR=T.COLOR AND E.TALLA=T.TALLA WHERE T.AUTONUM=? AND T.COLOR=? AND E.ALMACEN=? AND E.STOCK>0", new String[]{String.valueOf(autonum), color, String.valueOf(almacen)});
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() != 0) {
                    do {
                        // The column positions here are the same as in listByColor because both
                        // SELECT lists begin with the same eleven TALLASART columns.
                        int size = cursor.getInt(0);

                        String descripcion = cursor.getString(1);
                        String detalle = cursor.getString(2);
                        float peso = cursor.getFloat(3);
                        float largo = cursor.getFloat(4);
                        float alto = cursor.getFloat(5);
                        float anchura = cursor.getFloat(6);
                        float alturaTeorica = cursor.getFloat(7);
                        float volumen = cursor.getFloat(8);
                        long fechaMod = cursor.getLong(9);
                        String codigoBarras = cursor.getString(10);

                        SizeVariant variant = new SizeVariant(autonum, color, size, descripcion, detalle, peso, largo, alto, anchura, alturaTeorica, volumen, fechaMod, codigoBarras);
                        variantList.add(variant);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
        return variantList;
    }
}
