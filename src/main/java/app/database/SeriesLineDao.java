package app.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import app.document.model.SerialLine;

/**
 * Acceso a la tabla SERIES_LINEAS.
 *
 * Cada fila es una línea (número y descripción) de la serie indicada por su código.
 */
class SeriesLineDao {

    /** Borra todas las líneas de series. */
    static void deleteAll(SQLiteDatabase db) {
        db.delete("SERIES_LINEAS", null, null);
    }

    /** Borra las líneas de una serie por su código. */
    static void deleteByCode(SQLiteDatabase db, int autonum) {
        // Takes the series code as an int. It is matched against CODIGO.
        db.delete("SERIES_LINEAS", "CODIGO=?", new String[]{String.valueOf(autonum)});
    }

    /** Inserta una nueva línea de serie. */
    static void insert(SQLiteDatabase db, SerialLine serialLine) {
        ContentValues values = new ContentValues();
        values.put("CODIGO", serialLine.getCode());
        values.put("LINEA", serialLine.getLineNumber());
        values.put("DESCRIPCION", serialLine.getDescription());
        // Throws instead of returning -1 if the insert fails.
        db.insertOrThrow("SERIES_LINEAS", null, values);
    }
}
