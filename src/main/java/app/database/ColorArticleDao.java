package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.document.model.ArticleColor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Acceso a la tabla COLORESART.
 *
 * Cada fila representa un color concreto de un artículo, identificado por
 * la clave compuesta (autonum del artículo + color). Expone lectura individual,
 * listado con filtros, alta, modificación, borrado y comprobaciones de uso
 * en líneas de documento.
 */
class ColorArticleDao {

    /** Marca un color como desfasado sin borrarlo. */
    static void markOutdated(SQLiteDatabase db, int articleCode, String color) {
        // A null color does nothing and never reaches the database. A pair that matches no row
        // updates zero rows without error. The row is kept, so document lines that use this color
        // still find it.
        if (color == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("DESFASADO", 1);
        db.update("COLORESART", values,
                "AUTONUM=? AND COLOR=?",
                new String[]{String.valueOf(articleCode), color});
    }

    /** Borra un color concreto de un artículo. */
    static void deleteColor(SQLiteDatabase db, int articleCode, String color) {
        // A null color deletes nothing. Lines in DOCUMENTOS_LINEAS are not checked here;
        // isUsedInLines does that check.
        if (color == null) {
            return;
        }
        db.delete("COLORESART",
                "AUTONUM=? AND COLOR=?",
                new String[]{String.valueOf(articleCode), color});
    }

    /** Borra todos los colores. */
    static void deleteAll(SQLiteDatabase db) {
        // A null where clause removes every row in the table.
        db.delete("COLORESART", null, null);
    }

    /** Indica si la pareja artículo+color ya existe. */
    static boolean colorExists(SQLiteDatabase db, int articleCode, String color) {
        if (color == null) {
            return false;
        }
        // COUNT(*) always returns exactly one row, even when nothing matches, so moveToFirst and
        // getInt(0) always have a value to read.
        String query = "SELECT COUNT(*) FROM COLORESART WHERE AUTONUM=? AND COLOR=?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(articleCode), color});
        cursor.moveToFirst();
        boolean exists = cursor.getInt(0) > 0;
        cursor.close();
        return exists;
    }

    /** Inserta un color nuevo. */
    static void insert(SQLiteDatabase db, ArticleColor articleColor) {
        ContentValues values = new ContentValues();
        values.put("AUTONUM", articleColor.getAutonum());
        values.put("COLOR", articleColor.getColor());
        values.put("DESCRIPCION", articleColor.getDescription());
        values.put("DESFASADO", articleColor.isOutdated() ? 1 : 0);
        // A modified time of 0 means "not set" and is stored as NULL.
        if (articleColor.getModified() != 0) {
            values.put("FECHA_MODIFICACION", articleColor.getModified());
        } else {
            values.putNull("FECHA_MODIFICACION");
        }
        if (articleColor.getUrl() != null) {
            values.put("URL", articleColor.getUrl());
        } else {
            values.putNull("URL");
        }
        // Throws on any insert failure, such as a constraint violation on the key, instead of
        // returning -1.
        db.insertOrThrow("COLORESART", null, values);
    }

    /** Indica si un color está usado en alguna línea de documento. */
    static boolean isUsedInLines(SQLiteDatabase db, int articleCode, String color) {
        if (color == null) {
            return false;
        }
        // Counts lines by article and color only. It does not look at COLORESART, so it also sees
        // colors that have already been deleted there.
        String query = "SELECT COUNT(*) FROM DOCUMENTOS_LINEAS WHERE ARTICULO_AUTONUM=? AND COLOR=?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(articleCode), color});
        cursor.moveToFirst();
        boolean inUse = cursor.getInt(0) > 0;
        cursor.close();
        return inUse;
    }

    /** Actualiza los datos de un color existente. */
    static void update(SQLiteDatabase db, ArticleColor articleColor) {
        ContentValues values = new ContentValues();
        values.put("DESCRIPCION", articleColor.getDescription());
        values.put("DESFASADO", articleColor.isOutdated() ? 1 : 0);
        // The stored modification time is always the current time. The value from getModified is
        // ignored here.
        values.put("FECHA_MODIFICACION", Calendar.getInstance().getTimeInMillis());
        if (articleColor.getUrl() != null) {
            values.put("URL", articleColor.getUrl());
        } else {
            values.putNull("URL");
        }
        // AUTONUM and COLOR are only used to find the row and are never rewritten. A pair with no
        // row updates nothing.
        db.update("COLORESART", values,
                "AUTONUM=? AND COLOR=?",
                new String[]{String.valueOf(articleColor.getAutonum()), articleColor.getColor()});
    }

    /** Actualiza o borra la url de un color concreto. */
    static void updateUrl(SQLiteDatabase db, int articleCode, String color, String url) {
        if (color == null) {
            return;
        }
        ContentValues values = new ContentValues();
        if (url != null) {
            values.put("URL", url);
        } else {
            values.putNull("URL");
        }
        db.update("COLORESART", values,
                "AUTONUM=? AND COLOR=?",
                new String[]{String.valueOf(articleCode), color});
    }

    /** Obtiene un color concreto, o null si no lo encuentra. */
    static ArticleColor findColor(SQLiteDatabase db, int articleCode, String color) {
        if (color == null) {
            return null;
        }
        ArticleColor articleColor = null;
        String query = "SELECT DESCRIPCION, DESFASADO, FECHA_MODIFICACION, URL FROM COLORESART WHERE AUTONUM=? AND COLOR=?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(articleCode), color});
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() != 0) {
                String description = cursor.getString(0);
                // Only a stored 1 counts as outdated. Any other value reads as current.
                boolean outdated = cursor.getInt(1) == 1;
                long modified = cursor.getLong(2);
                String url = cursor.getString(3);
                articleColor = new ArticleColor(articleCode, color, description, outdated, modified, url);
            }
            cursor.close();
        }
        return articleColor;
    }

    /**
     * Devuelve los colores de un artículo.
     *
     * Si {@code filterByStock} es true, se devuelve únicamente los colores con stock
     * total mayor a 0 en el almacén {@code representativeNumber}. Si {@code onlyCurrent}
     * es false, se excluyen los colores desfasados.
     */
    static List<ArticleColor> listColors(SQLiteDatabase db, int articleCode, boolean filterByStock, int representativeNumber, boolean onlyCurrent) {
        List<ArticleColor> colors = new ArrayList<>();
        List<String> args = new ArrayList<>();
        String query;
        // Arguments must be added in the same order as the placeholders: article first, then
        // warehouse.
        if (filterByStock) {
            args.add(String.valueOf(articleCode));
            args.add(String.valueOf(representativeNumber));
            // The inner join drops colors that have no EXISTENCIAS row in that warehouse. SUM adds
            // up every stock row for that color and warehouse. For example, rows of 3 and -3 total
            // 0, so HAVING drops the color.
            query = "SELECT C.COLOR, C.DESCRIPCION, C.DESFASADO, C.FECHA_MODIFICACION, C.URL, SUM(E.STOCK) AS STOCK_TOTAL FROM COLORESART C JOIN EXISTENCIAS E ON E.AUTONUM=C.AUTONUM AND E.COLOR=C.COLOR WHERE C.AUTONUM=? AND E.ALMACEN=?";
            // As the method comment says, false excludes outdated colors and true keeps them.
            if (!onlyCurrent) {
                query = query + " AND C.DESFASADO=0 ";
            }
            query = query + "GROUP BY C.COLOR HAVING STOCK_TOTAL>0";
        } else {
            query = "SELECT COLOR, DESCRIPCION, DESFASADO, FECHA_MODIFICACION, URL FROM COLORESART WHERE AUTONUM=?";
            args.add(String.valueOf(articleCode));
            if (!onlyCurrent) {
                query = query + " AND DESFASADO=0 ";
            }
        }
        String[] argsArray = args.toArray(new String[args.size()]);
        Cursor cursor = db.rawQuery(query, argsArray);
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() != 0) {
                do {
                    String color = cursor.getString(0);
                    String description = cursor.getString(1);
                    boolean outdated = cursor.getInt(2) == 1;
                    long modified = cursor.getLong(3);
                    String url = cursor.getString(4);
                    colors.add(new ArticleColor(articleCode, color, description, outdated, modified, url));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return colors;
    }
}
