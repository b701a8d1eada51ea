/*
 * Loads one FORMATOS row by ID into a Formato and returns null when no row matches. NULL numeric
 * columns become 0, and a NULL or empty MODO_TALLAJE becomes '*', so the caller always gets a
 * char.
 */
package app.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.render.Formato;

public class FormatoDao {

    static Formato getFormato(SQLiteDatabase db, int id) {
        Formato formato = null;

        String[] columns = new String[] {"TIPO", "DESCRIPCION", "PAG_ANCHO", "PAG_ALTO", "PAG_MARGEN_X", "PAG_MARGEN_Y",
                "NUMLINEAS_CABECERA", "NUMLINEAS_DETALLE", "NUMLINEAS_PIE", "MODO_IMPRESION", "MODO_TALLAJE"};

        Cursor c = db.query("FORMATOS", columns, "ID=?", new String[]{String.valueOf(id)}, null, null, null);

        if (c != null) {
            // moveToFirst runs before the count check, and on an empty cursor it simply returns
            // false.
            c.moveToFirst();
            if (c.getCount() != 0) { // DEBERIA SER 0 o 1

                // TIPO is read without a NULL check, unlike the other columns.
                char tipo = c.getString(0).charAt(0);
                String descripcion = c.isNull(1) ? null : c.getString(1);
                int pagAncho = c.isNull(2) ? 0 : c.getInt(2);
                int pagAlto = c.isNull(3) ? 0 : c.getInt(3);
                int pagMgnX = c.isNull(4) ? 0 : c.getInt(4);
                int pagMgnY = c.isNull(5) ? 0 : c.getInt(5);
                int numLinsCabecera = c.isNull(6) ? 0 : c.getInt(6);
                int numLinsDetalle = c.isNull(7) ? 0 : c.getInt(7);
                int numLinsPie = c.isNull(8) ? 0 : c.getInt(8);
                int modoImpresion = c.isNull(9) ? 0 : c.getInt(9);
                // The isNull and isEmpty checks come before charAt, so charAt(0) never runs on a
                // missing or empty value.
                char modoTallaje = c.isNull(10) || c.getString(10).isEmpty()? '*' : c.getString(10).charAt(0);

                formato = new Formato(id, tipo, descripcion, pagAncho, pagAlto, pagMgnX, pagMgnY, numLinsCabecera,
                                        numLinsDetalle, numLinsPie, modoImpresion, modoTallaje);
            }
            c.close();
        }

        return formato;
    }
}
