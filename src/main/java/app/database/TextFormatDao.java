package app.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.render.TextFormat;

/**
 * Reads the text style of one record within a format from FORMATOS_REG_TEXTO.
 */
public class TextFormatDao {

    /**
     * Busca el formato de texto de un registro de un formato en la base de datos.
     *
     * @param db       base de datos
     * @param formatId identificador del formato
     * @param regId    identificador del registro a formatear
     * @return formato
     */
    static TextFormat find(SQLiteDatabase db, int formatId, int regId) {

        TextFormat item = null;

        Cursor cursor = db.query("FORMATOS_REG_TEXTO",
                new String[]{
                        "TIPO",
                        "VALOR",
                        "FUENTE_TAMANYO",
                        "FUENTE_COLOR",
                        "FUENTE_ESTILO",
                        "FUENTE_ALINEACION"
                },
                "ID_FORMATO=? AND ID_REGISTRO=?",
                new String[]{String.valueOf(formatId), String.valueOf(regId)},
                null, null, null);

        // Returns null when no row exists for the (formatId, regId) pair. If several rows match,
        // only the first is used.
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() != 0) {

                // Only the first character of TIPO and FUENTE_ALINEACION is kept, and NULL becomes
                // '*'. An empty string would throw StringIndexOutOfBoundsException.
                char tipo = cursor.isNull(0) ? '*' : cursor.getString(0).charAt(0);
                String valor = cursor.isNull(1) ? null : cursor.getString(1);
                // A NULL size reads as 0, and a NULL color or style reads as null.
                int tamanyo = cursor.isNull(2) ? 0 : cursor.getInt(2);
                String color = cursor.isNull(3) ? null : cursor.getString(3);
                String estilo = cursor.isNull(4) ? null : cursor.getString(4);
                char alineacion = cursor.isNull(5) ? '*' : cursor.getString(5).charAt(0);

                item = new TextFormat(formatId, regId, tipo, valor, tamanyo, color, estilo, alineacion);
            }
            cursor.close();
        }
        return item;
    }
}
