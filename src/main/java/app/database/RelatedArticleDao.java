/*
 * Clears every row of ARTICULOS_RELACIONADOS.
 */
package app.database;

import android.database.sqlite.SQLiteDatabase;

class RelatedArticleDao {

    static void deleteAll(SQLiteDatabase database) {
        database.delete("ARTICULOS_RELACIONADOS", null, null);
    }


}
