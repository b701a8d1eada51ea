package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.document.model.Family;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO de la tabla FAMILIAS.
 *
 * <p>Todos los métodos son {@code static} y operan sobre una
 * {@link SQLiteDatabase} recibida como parámetro.
 *
 * <p>Los listados con filtro incluyen una familia si tiene algún artículo
 * no desfasado y con estado distinto de 'W', o si aparece en
 * ARTICULOS_FAMILIAS.
 */
class FamiliaDao {

    /**
     * Elimina el registro de FAMILIAS cuyo {@code CODIGO} coincide.
     *
     * @param db   instancia activa de la base de datos
     * @param code código alfanumérico de la familia a eliminar
     */
    static void deleteByCodigo(SQLiteDatabase db, String code) {
        // A null code returns before reaching the query and deletes nothing.
        if (code != null) db.delete("FAMILIAS", "CODIGO=?", new String[]{code});
    }

    /**
     * Elimina todos los registros de la tabla FAMILIAS.
     *
     * @param db instancia activa de la base de datos
     */
    static void deleteAll(SQLiteDatabase db) {
        db.delete("FAMILIAS", null, null);
    }

    /**
     * Comprobación de existencia de una familia por su {@code CODIGO}.
     *
     * @param db   instancia activa de la base de datos
     * @param code código alfanumérico a buscar
     * @return {@code true} si existe al menos una fila con ese {@code CODIGO};
     * {@code false} en otro caso o si {@code code} es {@code null}
     */
    static boolean exists(SQLiteDatabase db, String code) {
        // A null code returns false without running any query.
        if(code == null) return false;
        Cursor c = db.rawQuery(
                "SELECT COUNT(*) FROM FAMILIAS WHERE CODIGO=?",
                new String[]{code});
        c.moveToFirst();
        boolean exists = c.getInt(0) > 0;
        c.close();
        return exists;
    }

    /**
     * Inserción de una nueva familia en la tabla FAMILIAS.
     *
     * @param db  instancia activa de la base de datos
     * @param fam familia a insertar
     */
    static void insert(SQLiteDatabase db, Family fam) {
        ContentValues cv = new ContentValues();
        // The columns as the readers build the Family: getCode() fills CODIGO, the key that
        // update() and findByCodigo match on.
        cv.put("CODIGO", fam.getCode());
        cv.put("DESCRIPCION", fam.getName());
        cv.put("DESCUENTO", fam.getWeight());
        // A null getAlias() is stored as a NULL PADRE, which the readers return as null.
        if (fam.getAlias() != null) cv.put("PADRE", fam.getAlias());
        else cv.putNull("PADRE");
        cv.put("ORDEN", fam.getOrder());
        cv.put("NIVEL", fam.getPosition());
        // getDate() is dereferenced, so the family must carry a date. It is stored in milliseconds
        // and read back with getLong.
        cv.put("FECHA_MODIFICACION", fam.getDate().getTimeInMillis());
        db.insertOrThrow("FAMILIAS", null, cv);
    }

    /**
     * Actualización del resto de campos de una familia existente.
     *
     * <p>Actualiza exclusivamente la fila cuyo {@code CODIGO} coincide.
     *
     * @param db  instancia activa de la base de datos
     * @param fam familia con los datos actualizados a persistir
     */
    static void update(SQLiteDatabase db, Family fam) {
        // CODIGO is not written, so a family cannot be renamed here. The row is found by
        // getCode(), and an unknown code updates nothing.
        ContentValues cv = new ContentValues();
        cv.put("DESCRIPCION", fam.getName());
        cv.put("DESCUENTO", fam.getWeight());
        if (fam.getAlias() != null) cv.put("PADRE", fam.getAlias());
        else cv.putNull("PADRE");
        cv.put("ORDEN", fam.getOrder());
        cv.put("NIVEL", fam.getPosition());
        cv.put("FECHA_MODIFICACION", fam.getDate().getTimeInMillis());
        db.update("FAMILIAS", cv, "CODIGO=?", new String[]{fam.getCode()});
    }

    /**
     * Consulta individual de una familia por su {@code CODIGO}.
     *
     * @param db   instancia activa de la base de datos
     * @param code código alfanumérico a consultar
     * @return objeto {@link Family}; {@code null} si el código es {@code null}
     * o no existe
     */
    static Family findByCodigo(SQLiteDatabase db, String code) {
        if(code == null) return null;
        Family fam = null;
        // CODIGO is not selected because the argument already holds it; only the first row is
        // used.
        String sql = "SELECT DESCRIPCION, DESCUENTO, PADRE, ORDEN, NIVEL, FECHA_MODIFICACION FROM FAMILIAS WHERE CODIGO=?";
        Cursor cursor = db.rawQuery( sql, new String[]{code});
        if( cursor != null ) {
            cursor.moveToFirst();
            if (cursor.getCount() != 0)
                fam = new Family(code,
                        cursor.getString(0),
                        cursor.getFloat(1),
                        cursor.isNull(2) ? null : cursor.getString(2),
                        cursor.getInt(3),
                        cursor.getInt(4),
                        cursor.getLong(5));
            cursor.close();
        }
        return fam;

    }

    /**
     * Devuelve las familias de la tabla FAMILIAS, ordenadas
     * alfabéticamente por {@code DESCRIPCION}.
     *
     * @param db                instancia activa de la base de datos
     * @param onlyWithArticles  {@code true} para incluir solo familias con artículos
     *                          válidos o presentes en ARTICULOS_FAMILIAS;
     *                          {@code false} para recuperar todas
     * @return lista de {@link Family} ordenada por {@code DESCRIPCION}
     */
    static List<Family> findAll(SQLiteDatabase db, boolean onlyWithArticles) {
        String sql =
                "SELECT CODIGO, DESCRIPCION, DESCUENTO, PADRE, ORDEN, NIVEL, FECHA_MODIFICACION FROM FAMILIAS F ";
        // A family is kept if it has at least one ARTICULOS row with DESFASADO=0 and ESTADO other
        // than 'W'. It is also kept if its code appears in ARTICULOS_FAMILIAS, even without such
        // articles.
        if(onlyWithArticles)
            sql += " WHERE (SELECT COUNT(AUTONUM) FROM ARTICULOS A WHERE A.FAMILIA=F.CODIGO AND A.DESFASADO=0 AND A.ESTADO<>'W')>0 " +
                   "OR F.CODIGO IN (SELECT FAMILIA_CODIGO FROM ARTICULOS_FAMILIAS) ";
        sql += " ORDER BY DESCRIPCION";
        List<Family> fams = new ArrayList<>();
        Cursor cursor = db.rawQuery( sql, null );
        if( cursor != null ) {
            cursor.moveToFirst();
            if (cursor.getCount() != 0)
                do
                    fams.add(new Family(cursor.getString(0),
                            cursor.getString(1),
                            cursor.getFloat(2),
                            cursor.isNull(3) ? null : cursor.getString(3),
                            cursor.getInt(4),
                            cursor.getInt(5),
                            cursor.getLong(6)));
                while (cursor.moveToNext());
            cursor.close();
        }
        return fams;
    }

    /**
     * Devuelve las familias que tienen al menos un artículo de la marca
     * indicada, ordenadas alfabéticamente por {@code DESCRIPCION}.
     *
     * <p>Obtiene los códigos distintos de familia y resuelve cada uno con
     * {@link #findByCodigo}.
     *
     * @param db     instancia activa de la base de datos
     * @param marca  marca de los artículos por la que filtrar
     * @param filter si es {@code true}, incluye solo familias con artículos
     *               válidos o presentes en ARTICULOS_FAMILIAS
     * @return lista de {@link Family} ordenada por {@code DESCRIPCION};
     * lista vacía si la marca es {@code null} o no hay familias para ella
     */
    static List<Family> findByMarca(SQLiteDatabase db, String marca, boolean filter) {
        List<Family> famis = new ArrayList<>();
        if(marca == null) return famis;
        // The join drops brand articles whose FAMILIA has no FAMILIAS row. DISTINCT returns each
        // family once, however many of the brand's articles it holds.
        String sql =
                "SELECT DISTINCT FAMILIA FROM ARTICULOS A JOIN FAMILIAS F ON A.FAMILIA = F.CODIGO WHERE A.MARCA=? ";
        // The subquery uses its own alias A2, so the count covers every article of the family, not
        // just those of this brand.
        if(filter)
            sql +=  " AND ((SELECT COUNT(AUTONUM) FROM ARTICULOS A2 WHERE A2.FAMILIA=F.CODIGO AND A2.DESFASADO=0 AND A2.ESTADO<>'W')>0 " +
                    "OR F.CODIGO IN (SELECT FAMILIA_CODIGO FROM ARTICULOS_FAMILIAS)) ";
        sql += "ORDER BY F.DESCRIPCION";
        Cursor c = db.rawQuery(sql, new String[]{marca});
        if (c != null) {
            c.moveToFirst();
            if (c.getCount() != 0)
                do {
                    // Each code runs a separate findByCodigo query, and the list keeps this
                    // cursor's DESCRIPCION order.
                    famis.add(findByCodigo(db, c.getString(0)));
                } while (c.moveToNext());

            c.close();
        }

        return famis;
    }

}
