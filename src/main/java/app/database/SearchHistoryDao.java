/*
 * Keeps a capped history of search texts in CATALOGO_BUSQUEDAS, each optionally linked to a
 * recommended client AUTONUM. save adds a text only when it is not already stored, then drops the
 * oldest entry by _id once the table holds more than 1000 rows. search returns up to five of the
 * most recent entries containing the typed text.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

class SearchHistoryDao {

    static void deleteAll(SQLiteDatabase db) {
        db.delete("CATALOGO_BUSQUEDAS", null, null);
    }

    /**
     * Matches the exact text only. CharSequence is turned into a String for binding, and a null
     * argument becomes the text "null".
     */
    static boolean exists(SQLiteDatabase db, CharSequence text) {
        final String query = "SELECT _id, TEXTO FROM CATALOGO_BUSQUEDAS WHERE TEXTO=? ";
        final Cursor c = db.rawQuery(query, new String[]{String.valueOf(text)});
        if (c != null && c.getCount() > 0) {
            c.close();
            return true;
        }
        if (c != null) {
            c.close();
        }
        return false;
    }

    static void save(SQLiteDatabase db, String text, int clienteRecomendado) {
        if (!exists(db, text)) {
            final ContentValues values = new ContentValues();
            values.put("TEXTO", text);

            // 0 means no recommended client, so AUTONUM is left out and takes the column's
            // default.
            if (clienteRecomendado != 0) {
                values.put("AUTONUM", clienteRecomendado);
            }
            db.insertOrThrow("CATALOGO_BUSQUEDAS", null, values);

            // Con más de 1000 sugerencias se elimina la más antigua
            final String countQuery = "SELECT COUNT(*) FROM CATALOGO_BUSQUEDAS ";
            final Cursor c = db.rawQuery(countQuery, null);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                int totalSug = c.getInt(0);
                c.close();

                // Each save adds at most one row, so deleting the single lowest _id keeps the
                // table at 1000. For example, 1001 rows become 1000.
                if (totalSug > 1000) {
                    final String selectQuery = "SELECT _id, TEXTO FROM CATALOGO_BUSQUEDAS ORDER BY _id ASC ";
                    final Cursor c2 = db.rawQuery(selectQuery, null);
                    if (c2 != null && c2.getCount() > 1000) {
                        c2.moveToFirst();
                        db.delete("CATALOGO_BUSQUEDAS", "_id=?", new String[]{String.valueOf(c2.getInt(0))});
                        c2.close();
                    }
                }
            }
        }
    }

    /**
     * The caller owns the returned cursor and must close it. The text is wrapped in %, so it
     * matches anywhere in TEXTO, and any % or _ inside it also acts as a LIKE wildcard.
     */
    static Cursor search(SQLiteDatabase db, CharSequence text) {
        final String query = "SELECT _id, TEXTO, AUTONUM FROM CATALOGO_BUSQUEDAS WHERE TEXTO LIKE ? ORDER BY _id DESC LIMIT 5";
        return db.rawQuery(query, new String[]{"%" + text + "%"});
    }
}
