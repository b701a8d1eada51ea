package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.ArticleAttribute;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO para las tablas de metadatos de artículos
 * ({@code ARTICULOS_META_CLAVES} y {@code ARTICULOS_META_VALORES}).
 *
 * <p>{@code ARTICULOS_META_CLAVES} guarda cada clave con su descripción;
 * {@code ARTICULOS_META_VALORES} guarda el valor de una clave para un
 * artículo.
 *
 * <p>Los métodos son {@code static} package-private.
 */
public class ArticuloMetaDao {

    /**
     * Borra todas las claves de metadatos.
     *
     * @param db instancia activa de la base de datos
     */
    static void deleteAll(SQLiteDatabase db) {
        // Only the keys are removed. Rows in ARTICULOS_META_VALORES remain, but the inner join in
        // findByArticulo stops returning them.
        db.delete("ARTICULOS_META_CLAVES", null, null);
    }

    /**
     * Borra la clave indicada de {@code ARTICULOS_META_CLAVES}.
     *
     * @param db    instancia activa de la base de datos
     * @param clave nombre de la clave de metadatos
     */
    static void deleteByClave(SQLiteDatabase db, String clave) {
        // Values stored under this key stay in ARTICULOS_META_VALORES, but the join in
        // findByArticulo hides them once the key row is gone.
        db.delete("ARTICULOS_META_CLAVES", "CLAVE = ?", new String[]{clave});
    }

    /**
     * Indica si ya existe una entrada para la clave indicada en
     * {@code ARTICULOS_META_CLAVES}.
     *
     * @param db    instancia activa de la base de datos
     * @param clave nombre de la clave
     * @return {@code true} si ya existía una entrada con esta clave;
     * {@code false} si la clave es nueva
     */
    static boolean exists(SQLiteDatabase db, String clave) {
        Cursor c = db.rawQuery(
                "SELECT COUNT(*) FROM ARTICULOS_META_CLAVES WHERE CLAVE=?",
                new String[]{clave}
        );
        c.moveToFirst();
        boolean exists = c.getInt(0) > 0;
        c.close();
        return exists;
    }

    /**
     * Guarda o actualiza una clave y su descripción en {@code ARTICULOS_META_CLAVES}.
     *
     * @param db          instancia activa de la base de datos
     * @param clave       nombre de la clave
     * @param descripcion descripción de la clave
     */
    static void save(SQLiteDatabase db, String clave, String descripcion) {
        ContentValues cv = new ContentValues();
        cv.put("CLAVE", clave);
        cv.put("DESCRIPCION", descripcion);

        // This is a manual upsert keyed on CLAVE. On update, DESCRIPCION is overwritten, with NULL
        // if descripcion is null.
        if (exists(db, clave))
            db.update("ARTICULOS_META_CLAVES", cv, "CLAVE=?", new String[]{clave});
        else
            db.insertOrThrow("ARTICULOS_META_CLAVES", null, cv);
    }

    /**
     * Guarda o sobreescribe el valor de una clave para un artículo en
     * {@code ARTICULOS_META_VALORES}.
     *
     * <p>Primero garantiza que la clave existe en {@code ARTICULOS_META_CLAVES}
     * (llamando a {@link #save} si no existe). Luego usa
     * {@code INSERT OR REPLACE} en {@code ARTICULOS_META_VALORES}.
     *
     * @param db       instancia activa de la base de datos
     * @param articulo identificador numérico del artículo
     * @param clave    nombre de la clave
     * @param valor    valor de la clave; puede ser {@code null}
     */
    static void saveValor(SQLiteDatabase db, int articulo, String clave, String valor) {
        // This creates the key with a NULL description so the join in findByArticulo can return
        // the value. The description of an existing key is left untouched.
        if (!exists(db, clave)) {
            save(db, clave, null);
        }

        ContentValues cv = new ContentValues();
        cv.put("ARTICULO", articulo);
        cv.put("CLAVE", clave);
        if (valor == null) cv.putNull("VALOR");
        else cv.put("VALOR", valor);
        // replace() runs INSERT OR REPLACE, so a row clashing on a unique key is replaced instead
        // of making the call fail.
        db.replace("ARTICULOS_META_VALORES", null, cv);
    }

    /**
     * Consulta todos los valores de metadatos del artículo indicado.
     *
     * @param db       instancia activa de la base de datos
     * @param articulo identificador numérico del artículo
     * @return lista de {@link ArticleAttribute} con clave, valor y descripción;
     *  lista vacía si el artículo no tiene metadatos registrados
     */
    static List<ArticleAttribute> findByArticulo(SQLiteDatabase db, int articulo) {
        String sql =
                "SELECT V.CLAVE, V.VALOR, C.DESCRIPCION " +
                        "FROM ARTICULOS_META_CLAVES C JOIN ARTICULOS_META_VALORES V ON C.CLAVE = V.CLAVE " +
                        "WHERE V.ARTICULO=?";
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(articulo)});
        List<ArticleAttribute> dfis = new ArrayList<>();
        if (c != null) {
            // An empty result leaves the list empty rather than null; CLAVE is read without a null
            // check because it is the join column.
            if (c.getCount() != 0 && c.moveToFirst())
                do
                    dfis.add(new ArticleAttribute(articulo, c.getString(0), c.isNull(1) ? null : c.getString(1), c.isNull(2) ? null : c.getString(2)));
                while (c.moveToNext());
            c.close();
        }
        return dfis;
    }
}
