/*
 * Reads and writes rows of the ARTICULOS table through a caller-supplied SQLiteDatabase, and
 * converts between rows and Article objects. The class holds no state, so each static method works
 * only on the connection it is given. The insert and update build ContentValues with the same
 * column set, and insertArticle takes a new key from nextAutonum when the Article carries AUTONUM
 * 0. The three list queries share one filter recipe: optional family, brand and season equality,
 * then the representative family and brand tables, then exclusion of rows with DESFASADO=1 or
 * ESTADO 'W'. Every reader maps columns by fixed position, so a SELECT list and its cursor indices
 * must change together.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.document.model.Article;

import java.util.ArrayList;
import java.util.List;

class ArticleDao {

    /**
     * Sets DESFASADO to 1 for the row with this AUTONUM. The three search methods and
     * findOutOfSync all require DESFASADO=0, so the article then drops out of their results. If no
     * row has this key, nothing changes and no error is raised.
     */
    static void flagOutOfSync(SQLiteDatabase conn, int autonum) {
        ContentValues values = new ContentValues();
        values.put("DESFASADO", 1);

        String where = "AUTONUM=?";
        String[] whereArgs = {String.valueOf(autonum)};

        conn.update("ARTICULOS", values, where, whereArgs);
    }

    /**
     * Removes the row keyed by AUTONUM. An unknown key deletes nothing and is not reported,
     * because the count returned by delete is discarded.
     */
    static void deleteById(SQLiteDatabase conn, int autonum) {
        String where = "AUTONUM=?";
        String[] whereArgs = {String.valueOf(autonum)};

        conn.delete("ARTICULOS", where, whereArgs);
    }

    /**
     * A null where clause deletes every row of ARTICULOS. Only this table is touched; TALLASART
     * and the other tables queried elsewhere keep their rows.
     */
    static void deleteAll(SQLiteDatabase conn) {
        conn.delete("ARTICULOS", null, null);
    }

    /**
     * COUNT(*) always yields exactly one row, even when no article matches, so moveToFirst and
     * getInt(0) need no count check. Any count above zero means the key exists.
     */
    static boolean existsById(SQLiteDatabase conn, int autonum) {
        String[] args = {String.valueOf(autonum)};
        Cursor cur = conn.rawQuery("SELECT COUNT(*) FROM ARTICULOS WHERE AUTONUM=?", args);

        cur.moveToFirst();
        int count = cur.getInt(0);
        cur.close();

        return count > 0;
    }

    /**
     * A null family returns false at once, without running a query. Otherwise the count of rows
     * with exactly this family decides the result: for example, 3 matching rows give true and 0
     * give false. Rows whose FAMILIA is NULL never count.
     */
    static boolean isFamilyUsed(SQLiteDatabase conn, String familia) {
        boolean used = false;
        if (familia != null) {
            String[] args = {familia};

            Cursor cur = conn.rawQuery("SELECT COUNT(*) FROM ARTICULOS WHERE FAMILIA=?", args);
            cur.moveToFirst();
            int count = cur.getInt(0);
            if (count > 0) {
                used = true;
            }
            cur.close();
        }
        return used;
    }

    /**
     * Follows the same steps as isFamilyUsed, applied to the MARCA column. A null brand returns
     * false without a query; otherwise any row with exactly this brand gives true.
     */
    static boolean isBrandUsed(SQLiteDatabase conn, String marca) {
        boolean used = false;
        if (marca != null) {
            String[] args = {marca};

            Cursor cur = conn.rawQuery("SELECT COUNT(*) FROM ARTICULOS WHERE MARCA=?", args);
            cur.moveToFirst();
            int count = cur.getInt(0);
            if (count > 0) {
                used = true;
            }
            cur.close();
        }
        return used;
    }

    /**
     * Inserts one article and returns the AUTONUM it was stored under, which is the caller's only
     * way to learn a key drawn by nextAutonum. insertOrThrow raises an SQLException instead of
     * returning -1 when the insert fails, for instance when a table constraint is violated.
     */
    static int insertArticle(SQLiteDatabase conn, Article articulo) {

        ContentValues values = new ContentValues();

        int autonum = 0;
        // An AUTONUM of 0 means no key has been given. For example, with MAX(AUTONUM) = 41 the
        // article is stored as 42, while an Article carrying 17 is stored as 17, as given.
        if (articulo.getAutonum() != 0) {
            autonum = articulo.getAutonum();
        } else {
            autonum = nextAutonum(conn);
        }
        values.put("AUTONUM", autonum);
        values.put("CODIGO", articulo.getCodigo());
        values.put("DESCRIPCION", articulo.getDescripcion());
        values.put("DESCRIPCIONINGLES", articulo.getDescripcionIngles());
        // Family, brand and season are written as SQL NULL when absent. The readers turn NULL back
        // into null, and isFamilyUsed and isBrandUsed never count such rows.
        if (articulo.getFamilia() == null) {
            values.putNull("FAMILIA");
        } else {
            values.put("FAMILIA", articulo.getFamilia());
        }
        if (articulo.getMarca() == null) {
            values.putNull("MARCA");
        } else {
            values.put("MARCA", articulo.getMarca());
        }
        if (articulo.getTemporada() == null) {
            values.putNull("TEMPORADA");
        } else {
            values.put("TEMPORADA", articulo.getTemporada());
        }
        // A SERIE of 0 is stored as NULL, and every reader maps NULL back to 0, so 0 round-trips
        // as the absence of a series. A nonzero series is stored as given.
        if (articulo.getSerie() == 0) {
            values.putNull("SERIE");
        } else {
            values.put("SERIE", articulo.getSerie());
        }
        values.put("PROVEEDOR", articulo.getProveedor());
        values.put("NOM_PROVEEDOR", articulo.getNomProveedor());
        values.put("IVA", articulo.getIva());
        values.put("TIPOAGRUPACION", articulo.getTipoAgrupacion());
        // Booleans are stored as 1 or 0, and the readers treat only the value 1 as true.
        values.put("TALLADO", articulo.isTallado() ? 1 : 0);
        values.put("COLORES", articulo.isColores() ? 1 : 0);
        values.put("DESFASADO", articulo.isDesfasado() ? 1 : 0);
        values.put("MENSAJE_AVISO", articulo.getMensajeAviso());
        values.put("DTO_MAXIMO", articulo.getDtoMaximo());
        // PVPTALL and ESTADO are chars stored as one-character strings, and the readers take
        // charAt(0). These columns are therefore expected to hold at least one character; an empty
        // string makes charAt throw when the row is read.
        values.put("PVPTALL", articulo.getPvpTall() + "");
        values.put("OBSERVACIONES", articulo.getObservaciones());
        // A stored ESTADO of 'W' hides the article from the three search methods and from
        // findOutOfSync.
        values.put("ESTADO", articulo.getEstado() + "");

        if (articulo.getUrl() == null) {
            values.putNull("URL");
        } else {
            values.put("URL", articulo.getUrl());
        }
        values.put("BITMAP", articulo.getBitmap());
        values.put("ETIQUETA", articulo.getEtiqueta());

        if (articulo.getReferencia() != null) {
            values.put("REFERENCIA", articulo.getReferencia());
        } else {
            values.putNull("REFERENCIA");
        }
        values.put("CAMPO_T1", articulo.getCampoT1());
        values.put("CAMPO_F1", articulo.getCampoF1());
        values.put("CAMPO_F2", articulo.getCampoF2());
        values.put("FECHA_MODIFICACION", articulo.getFechaModificacion());
        values.put("ARTICULO_QUERYLINK", articulo.getArticuloQuerylink());
        // This method always writes TIENE_LLAMADA and STOCK_CONTROL as 0 or 1. The readers' NULL
        // defaults (false for TIENE_LLAMADA, true for STOCK_CONTROL) apply only to rows where
        // these columns are NULL, which this method never produces.
        values.put("TIENE_LLAMADA", articulo.isTieneLlamada() ? 1 : 0);
        if (articulo.getTextoLlamada() == null) {
            values.putNull("TEXTO_LLAMADA");
        } else {
            values.put("TEXTO_LLAMADA", articulo.getTextoLlamada());
        }
        values.put("STOCK_CONTROL", articulo.isStockControl() ? 1 : 0);

        conn.insertOrThrow("ARTICULOS", null, values);

        return autonum;
    }

    /**
     * Overwrites every column except AUTONUM on the row whose key is the Article's AUTONUM, using
     * the same null rules as insertArticle. Its column list has to stay identical to
     * insertArticle's, or inserted and updated articles will be stored differently. If no row has
     * that key, nothing is written and no error is raised.
     */
    static void updateArticle(SQLiteDatabase conn, Article articulo) {

        ContentValues values = new ContentValues();

        values.put("CODIGO", articulo.getCodigo());
        values.put("DESCRIPCION", articulo.getDescripcion());
        values.put("DESCRIPCIONINGLES", articulo.getDescripcionIngles());
        if (articulo.getFamilia() == null) {
            values.putNull("FAMILIA");
        } else {
            values.put("FAMILIA", articulo.getFamilia());
        }
        if (articulo.getMarca() == null) {
            values.putNull("MARCA");
        } else {
            values.put("MARCA", articulo.getMarca());
        }
        if (articulo.getTemporada() == null) {
            values.putNull("TEMPORADA");
        } else {
            values.put("TEMPORADA", articulo.getTemporada());
        }
        if (articulo.getSerie() == 0) {
            values.putNull("SERIE");
        } else {
            values.put("SERIE", articulo.getSerie());
        }
        values.put("PROVEEDOR", articulo.getProveedor());
        values.put("NOM_PROVEEDOR", articulo.getNomProveedor());
        values.put("IVA", articulo.getIva());
        values.put("TIPOAGRUPACION", articulo.getTipoAgrupacion());
        values.put("TALLADO", articulo.isTallado() ? 1 : 0);
        values.put("COLORES", articulo.isColores() ? 1 : 0);
        values.put("DESFASADO", articulo.isDesfasado() ? 1 : 0);
        values.put("MENSAJE_AVISO", articulo.getMensajeAviso());
        values.put("DTO_MAXIMO", articulo.getDtoMaximo());
        values.put("PVPTALL", articulo.getPvpTall() + "");
        values.put("OBSERVACIONES", articulo.getObservaciones());
        values.put("ESTADO", articulo.getEstado() + "");

        if (articulo.getUrl() == null) {
            values.putNull("URL");
        } else {
            values.put("URL", articulo.getUrl());
        }
        values.put("BITMAP", articulo.getBitmap());
        values.put("ETIQUETA", articulo.getEtiqueta());

        if (articulo.getReferencia() != null) {
            values.put("REFERENCIA", articulo.getReferencia());
        } else {
            values.putNull("REFERENCIA");
        }
        values.put("CAMPO_T1", articulo.getCampoT1());
        values.put("CAMPO_F1", articulo.getCampoF1());
        values.put("CAMPO_F2", articulo.getCampoF2());
        values.put("FECHA_MODIFICACION", articulo.getFechaModificacion());
        values.put("ARTICULO_QUERYLINK", articulo.getArticuloQuerylink());
        values.put("TIENE_LLAMADA", articulo.isTieneLlamada() ? 1 : 0);
        if (articulo.getTextoLlamada() == null) {
            values.putNull("TEXTO_LLAMADA");
        } else {
            values.put("TEXTO_LLAMADA", articulo.getTextoLlamada());
        }
        values.put("STOCK_CONTROL", articulo.isStockControl() ? 1 : 0);

        String where = "AUTONUM=?";
        // The key comes from the Article itself. An Article still holding AUTONUM 0 therefore
        // matches only a row whose AUTONUM is 0; it does not get a fresh key here.
        String[] whereArgs = {String.valueOf(articulo.getAutonum())};

        conn.update("ARTICULOS", values, where, whereArgs);
    }

    /**
     * Changes only the URL column. A null url clears it to SQL NULL, which findById and the
     * searches read back as null.
     */
    static void updateUrl(SQLiteDatabase conn, int autonum, String url) {
        ContentValues values = new ContentValues();
        if (url == null) {
            values.putNull("URL");
        } else {
            values.put("URL", url);
        }

        String where = "AUTONUM=?";
        String[] whereArgs = {String.valueOf(autonum)};

        conn.update("ARTICULOS", values, where, whereArgs);
    }

    /**
     * Returns the fully populated Article for this key, or null when no row matches.
     */
    static Article findById(SQLiteDatabase conn, int autonum) {

        String sql = "SELECT AUTONUM, CODIGO, DESCRIPCION, DESCRIPCIONINGLES, FAMILIA, MARCA, TEMPORADA, SERIE, PROVEEDOR, NOM_PROVEEDOR, IVA, TIPOAGRUPACION, TALLADO, COLORES, DESFASADO, MENSAJE_AVISO, DTO_MAXIMO, PVPTALL, OBSERVACIONES, ESTADO, URL, BITMAP, ETIQUETA, REFERENCIA, CAMPO_T1, CAMPO_F1, CAMPO_F2, FECHA_MODIFICACION, ARTICULO_QUERYLINK, TIENE_LLAMADA, TEXTO_LLAMADA, STOCK_CONTROL FROM ARTICULOS WHERE AUTONUM=?";
        String[] args = {String.valueOf(autonum)};
        Cursor cur = conn.rawQuery(sql, args);

        Article articulo = null;

        if (cur != null) {
            cur.moveToFirst();
            // On an empty result, moveToFirst leaves no row to read, so this count check guards
            // every column read below.
            if (cur.getCount() != 0) {
                // The indices follow the SELECT list above. Index 0 is AUTONUM, which is not read
                // because the autonum argument already holds the same value. The descriptions are
                // returned untrimmed here, whereas the list queries trim them.
                String codigo = cur.getString(1);
                String descripcion = cur.getString(2);
                String descricpcioneningles = cur.getString(3);
                // Nullable text columns are tested with isNull first, so SQL NULL becomes Java
                // null. SERIE uses 0 for NULL, mirroring the way insertArticle stores it.
                String familia = cur.isNull(4) ? null : cur.getString(4);
                String marca = cur.isNull(5) ? null : cur.getString(5);
                String temporada = cur.isNull(6) ? null : cur.getString(6);
                int serie = cur.isNull(7) ? 0 : cur.getInt(7);
                int proveedor = cur.getInt(8);
                String nom_proveedor = cur.getString(9);
                String iva = cur.getString(10);
                String tipoagrupacion = cur.getString(11);
                boolean tallado = cur.getInt(12) == 1;
                boolean colores = cur.getInt(13) == 1;
                boolean desfasado = cur.getInt(14) == 1;
                String mensaje_aviso = cur.getString(15);
                float dto_maximo = cur.getFloat(16);
                // Only the first character of PVPTALL and of ESTADO is kept, so a longer stored
                // string is cut to that character.
                char pvptall = cur.getString(17).charAt(0);
                String observaciones = cur.getString(18);
                char estado = cur.getString(19).charAt(0);
                String url = cur.isNull(20) ? null : cur.getString(20);
                String bitmap = cur.getString(21);
                String etiqueta = cur.getString(22);
                String referencia = cur.isNull(23) ? null : cur.getString(23);
                String campo_t1 = cur.getString(24);
                float campo_f1 = cur.getFloat(25);
                float campo_f2 = cur.getFloat(26);
                long fecha_modificacion = cur.getLong(27);
                int articulo_querylink = cur.getInt(28);
                // A NULL TIENE_LLAMADA reads as false and a NULL STOCK_CONTROL reads as true.
                // Otherwise only the value 1 counts as true.
                boolean tiene_llamada = cur.isNull(29) ? false : (cur.getInt(29) == 1);
                String texto_llamada = cur.isNull(30) ? null : cur.getString(30);
                boolean stock_control = cur.isNull(31) ? true : (cur.getInt(31) == 1);
                articulo = new Article(autonum, codigo, descripcion, descricpcioneningles, familia, marca, temporada, serie, proveedor, nom_proveedor, iva, tipoagrupacion, tallado, colores, desfasado, mensaje_aviso, dto_maximo, pvptall, observaciones, estado, url, bitmap, etiqueta, referencia, campo_t1, campo_f1, campo_f2, fecha_modificacion, articulo_querylink, tiene_llamada, texto_llamada, stock_control);
            }

            cur.close();
        }

        return articulo;
    }

    /**
     * Busca artículos activos por familia, marca, temporada y texto (código, descripción o código de barras)
     */
    static List<Article> search(SQLiteDatabase conn, String familia, String marca, String temporada, String filtrotexto, String orden) {

        // Placeholder values are appended in the same order as their '?' marks are written into
        // the SQL, because rawQuery binds arguments by position.
        List<String> listaArgs = new ArrayList<String>();

        // Each branch fills sql with the same 32 leading columns, AUTONUM through STOCK_CONTROL,
        // in the same order. The cursor mapping below therefore works either way; the barcode
        // aliases, when present, sit at indices 32 and 33 and are never read.
        String sql = "";
        // The barcode aliases are selected only when a text filter is given. The WHERE clause
        // refers to CODBARRAS and CODBARRAS2 only inside that same condition.
        if (filtrotexto != null) {
            // Columnas de códigos de barras que usa el filtro de texto
            sql = "SELECT ART.AUTONUM, ART.CODIGO, ART.DESCRIPCION, ART.DESCRIPCIONINGLES, ART.FAMILIA, ART.MARCA, ART.TEMPORADA, ART.SERIE, ART.PROVEEDOR, ART.NOM_PROVEEDOR, ART.IVA, ART.TIPOAGRUPACION, ART.TALLADO, ART.COLORES, ART.DESFASADO, ART.MENSAJE_AVISO, ART.DTO_MAXIMO, ART.PVPTALL, ART.OBSERVACIONES, ART.ESTADO, ART.URL, ART.BITMAP, ART.ETIQUETA, ART.REFERENCIA, ART.CAMPO_T1, ART.CAMPO_F1,ART. CAMPO_F2, ART.FECHA_MODIFICACION, ART.ARTICULO_QUERYLINK, ART.TIENE_LLAMADA, ART.TEXTO_LLAMADA, ART.STOCK_CONTROL, ";
            // Each subquery is correlated on AUTONUM, so it yields a single value per article
            // instead of multiplying rows the way a join would.
            sql = sql + "( SELECT CODIGOBARRAS FROM TALLASART TA WHERE TA.AUTONUM=ART.AUTONUM ) AS CODBARRAS, ";
            sql = sql + "( SELECT CODIGOBARRAS FROM TALLASART_CODBARRAS TAC WHERE TAC.AUTONUM=ART.AUTONUM ) AS CODBARRAS2 ";
        } else {
            sql = "SELECT ART.AUTONUM, ART.CODIGO, ART.DESCRIPCION, ART.DESCRIPCIONINGLES, ART.FAMILIA, ART.MARCA, ART.TEMPORADA, ART.SERIE, ART.PROVEEDOR, ART.NOM_PROVEEDOR, ART.IVA, ART.TIPOAGRUPACION, ART.TALLADO, ART.COLORES, ART.DESFASADO, ART.MENSAJE_AVISO, ART.DTO_MAXIMO, ART.PVPTALL, ART.OBSERVACIONES, ART.ESTADO, ART.URL, ART.BITMAP, ART.ETIQUETA, ART.REFERENCIA, ART.CAMPO_T1, ART.CAMPO_F1,ART. CAMPO_F2, ART.FECHA_MODIFICACION, ART.ARTICULO_QUERYLINK, ART.TIENE_LLAMADA, ART.TEXTO_LLAMADA, ART.STOCK_CONTROL ";
        }
        sql = sql + " FROM ARTICULOS ART ";

        String where = "";
        // Builds the optional equality filters: the first one opens with WHERE and later ones are
        // joined with AND. For example, familia 'F1', marca null and temporada 'T1' give 'WHERE
        // ART.FAMILIA=? AND ART.TEMPORADA=? ' with the arguments [F1, T1].
        if (familia != null || marca != null || temporada != null) {
            where = where + "WHERE ";

            if (familia != null) {
                where = where + "ART.FAMILIA=? ";
                listaArgs.add(familia);
            }

            if (marca != null) {
                if (familia != null)
                    where = where + "AND ";
                where = where + "ART.MARCA=? ";
                listaArgs.add(marca);
            }

            if (temporada != null) {
                if (familia != null || marca != null)
                    where = where + "AND ";
                where = where + "ART.TEMPORADA=? ";
                listaArgs.add(temporada);
            }
        }

        // The representative filters open with WHERE only when no equality filter was added. A
        // family passes if FAMILIAS_REPRESENTANTE lists it, or if that table is empty, since 0 IN
        // (SELECT COUNT(*)) is then true. The brand test on MARCAS_REPRESENTANTE works the same
        // way. An article with a NULL FAMILIA passes only when the family table is empty.
        if (where.isEmpty()) {
            where = where + "WHERE ((ART.FAMILIA IN (SELECT FAMILIA FROM FAMILIAS_REPRESENTANTE)) OR (0 IN (SELECT COUNT(*) FROM FAMILIAS_REPRESENTANTE))) ";
        } else {
            where = where + "AND ((ART.FAMILIA IN (SELECT FAMILIA FROM FAMILIAS_REPRESENTANTE)) OR (0 IN (SELECT COUNT(*) FROM FAMILIAS_REPRESENTANTE))) ";
        }
        where = where + "AND ((ART.MARCA IN (SELECT MARCA FROM MARCAS_REPRESENTANTE)) OR (0 IN (SELECT COUNT(*) FROM MARCAS_REPRESENTANTE))) ";

        // The text filter ORs three tests: CODIGO contains the whole text; DESCRIPCION contains
        // every space-separated word; or either barcode alias contains the whole text. For 'red
        // shirt' the arguments added are '%red shirt%', '%red%', '%shirt%', '%red shirt%' and
        // '%red shirt%'. SQLite's LIKE ignores case only for ASCII letters.
        if (filtrotexto != null) {
            where = where + "AND (ART.CODIGO LIKE ? ";

            listaArgs.add("%" + filtrotexto + "%");

            // split drops trailing empty strings, so text made only of spaces gives no words and
            // the description test is skipped. An empty text gives one empty word whose pattern
            // '%%' matches any non-null description. Doubled spaces likewise add a '%%' word.
            String[] vector = filtrotexto.split(" ");

            if (vector.length > 0) {
                where = where + " OR (";
                for (int i = 0; i < vector.length; i++) {
                    if (i != 0) {
                        where = where + " AND ";
                    }
                    where = where + "ART.DESCRIPCION LIKE ?";
                    listaArgs.add("%" + vector[i] + "%");
                }
                where = where + ") ";
            }

            where = where + " OR CODBARRAS LIKE ? OR CODBARRAS2 LIKE ?) ";
            listaArgs.add("%" + filtrotexto + "%");
            listaArgs.add("%" + filtrotexto + "%");
        }
        where = where + "AND ART.DESFASADO=0 AND ART.ESTADO<>'W' ";
        // The WHERE text is appended only once all of its conditions are built, so the argument
        // list is complete and in placeholder order before rawQuery runs.
        sql = sql + where;

        // A null orden adds no ORDER BY, leaving the row order to SQLite. 'codigo' sorts by code,
        // the two price values sort by PVPMIN descending or ascending, and any other value sorts
        // by description with Android's UNICODE collation.
        if (orden != null) {
            switch (orden) {
                case "codigo":
                    sql = sql + "ORDER BY ART.CODIGO ";
                    break;
                case "precio_mayor_menor":
                    sql = sql + "ORDER BY ART.PVPMIN DESC ";
                    break;
                case "precio_menor_mayor":
                    sql = sql + "ORDER BY ART.PVPMIN ASC ";
                    break;
                default:
                    sql = sql + "ORDER BY ART.DESCRIPCION COLLATE UNICODE ";
                    break;
            }
        }

        String[] args = listaArgs.toArray(new String[listaArgs.size()]);

        List<Article> lista = new ArrayList<Article>();

        Cursor cur = conn.rawQuery(sql, args);

        // getCount is checked before moveToFirst because the do-while reads a row before
        // advancing. An empty result returns an empty list, not null.
        if (cur != null) {
            if (cur.getCount() != 0) {

                cur.moveToFirst();
                do {
                    int autonum = cur.getInt(0);
                    String codigo = cur.getString(1);
                    // The descriptions are trimmed, so a NULL DESCRIPTION or DESCRIPCIONINGLES
                    // would make trim throw a NullPointerException.
                    String descripcion = cur.getString(2).trim();
                    String descripcioneningles = cur.getString(3).trim();
                    String familia2 = cur.isNull(4) ? null : cur.getString(4);
                    String marca2 = cur.isNull(5) ? null : cur.getString(5);
                    String temporada2 = cur.isNull(6) ? null : cur.getString(6);
                    int serie = cur.isNull(7) ? 0 : cur.getInt(7);
                    int proveedor = cur.getInt(8);
                    String nom_proveedor = cur.getString(9);
                    String iva = cur.getString(10);
                    String tipoagrupacion = cur.getString(11);
                    boolean tallado = (cur.getInt(12) == 1) ? true : false;
                    boolean colores = (cur.getInt(13) == 1) ? true : false;
                    boolean desfasado = (cur.getInt(14) == 1) ? true : false;
                    String mensaje_aviso = cur.getString(15);
                    float dto_maximo = cur.getFloat(16);
                    char pvptall = cur.getString(17).charAt(0);
                    String observaciones = cur.getString(18);
                    char estado = cur.getString(19).charAt(0);
                    String url = cur.isNull(20) ? null : cur.getString(20);
                    String bitmap = cur.getString(21);
                    String etiqueta = cur.getString(22);
                    String referencia = cur.isNull(23) ? null : cur.getString(23);
                    String campo_t1 = cur.getString(24);
                    float campo_f1 = cur.getFloat(25);
                    float campo_f2 = cur.getFloat(26);
                    long fecha_modificacion = cur.getLong(27);
                    int articulo_querylink = cur.getInt(28);
                    boolean tiene_llamada = cur.isNull(29) ? false : ((cur.getInt(29) == 1) ? true : false);
                    String texto_llamada = cur.isNull(30) ? null : cur.getString(30);
                    boolean stock_control = cur.isNull(31) ? true : ((cur.getInt(31) == 1) ? true : false);

                    Article a = new Article(autonum, codigo, descripcion, descripcioneningles, familia2, marca2, temporada2, serie, proveedor, nom_proveedor, iva, tipoagrupacion, tallado, colores, desfasado, mensaje_aviso, dto_maximo, pvptall, observaciones, estado, url, bitmap, etiqueta, referencia, campo_t1, campo_f1, campo_f2, fecha_modificacion, articulo_querylink, tiene_llamada, texto_llamada, stock_control);
                    lista.add(a);
                } while (cur.moveToNext());
            }

            cur.close();
        }

        return lista;
    }

    /**
     * Lists active articles that pass the representative tables, with the same optional family,
     * brand and season filters and the same sort choices as search. It matches a barcode exactly
     * against TALLASART or TALLASART_CODBARRAS.
     */
    static List<Article> searchByBarcode(SQLiteDatabase conn, String familia, String marca, String temporada, String filtrocodigobarras, String orden) {

        List<String> listaArgs = new ArrayList<String>();

        String where = "";
        // Uses the same condition builder as search. The placeholder order is family, brand and
        // season, then the barcode twice.
        if (familia != null || marca != null || temporada != null) {
            where = where + "WHERE ";

            if (familia != null) {
                where = where + "ART.FAMILIA=? ";
                listaArgs.add(familia);
            }

            if (marca != null) {
                if (familia != null)
                    where = where + "AND ";
                where = where + "ART.MARCA=? ";
                listaArgs.add(marca);
            }

            if (temporada != null) {
                if (familia != null || marca != null)
                    where = where + "AND ";
                where = where + "ART.TEMPORADA=? ";
                listaArgs.add(temporada);
            }
        }

        if (where.isEmpty()) {
            where = where + "WHERE ((ART.FAMILIA IN (SELECT FAMILIA FROM FAMILIAS_REPRESENTANTE)) OR (0 IN (SELECT COUNT(*) FROM FAMILIAS_REPRESENTANTE))) ";
        } else {
            where = where + "AND ((ART.FAMILIA IN (SELECT FAMILIA FROM FAMILIAS_REPRESENTANTE)) OR (0 IN (SELECT COUNT(*) FROM FAMILIAS_REPRESENTANTE))) ";
        }
        where = where + "AND ((ART.MARCA IN (SELECT MARCA FROM MARCAS_REPRESENTANTE)) OR (0 IN (SELECT COUNT(*) FROM MARCAS_REPRESENTANTE))) ";

        // The barcode must equal the CODIGOBARRAS of either joined table exactly, with no
        // wildcards. A null barcode adds no condition, but the inner join still limits the results
        // to articles that have at least one TALLASART row.
        if (filtrocodigobarras != null) {
            where = where + "AND (TA.CODIGOBARRAS=? OR TC.CODIGOBARRAS=?) ";
            listaArgs.add(filtrocodigobarras);
            listaArgs.add(filtrocodigobarras);
        }
        where = where + "AND ART.DESFASADO=0 AND ART.ESTADO<>'W' ";

        // JOIN TALLASART keeps only articles with at least one row there, while LEFT JOIN
        // TALLASART_CODBARRAS also keeps articles with no extra barcodes. For example, an article
        // with 3 TALLASART rows and 2 extra barcodes yields 6 joined rows, which the GROUP BY
        // collapses to one per AUTONUM.
        String sql = "SELECT ART.AUTONUM, ART.CODIGO, ART.DESCRIPCION, ART.DESCRIPCIONINGLES, ART.FAMILIA, ART.MARCA, ART.TEMPORADA, ART.SERIE, ART.PROVEEDOR, ART.NOM_PROVEEDOR, ART.IVA, ART.TIPOAGRUPACION, ART.TALLADO, ART.COLORES, ART.DESFASADO, ART.MENSAJE_AVISO, ART.DTO_MAXIMO, ART.PVPTALL, ART.OBSERVACIONES, ART.ESTADO, ART.URL, ART.BITMAP, ART.ETIQUETA, ART.REFERENCIA, ART.CAMPO_T1, ART.CAMPO_F1, ART.CAMPO_F2, ART.FECHA_MODIFICACION, ART.ARTICULO_QUERYLINK, ART.TIENE_LLAMADA, ART.TEXTO_LLAMADA, ART.STOCK_CONTROL FROM ARTICULOS ART JOIN TALLASART TA ON ART.AUTONUM=TA.AUTONUM LEFT JOIN TALLASART_CODBARRAS TC ON ART.AUTONUM=TC.AUTONUM " + where;
        // GROUP BY debe ir antes de ORDER BY
        sql = sql + "GROUP BY ART.AUTONUM ";
        if (orden != null) {
            switch (orden) {
                case "codigo":
                    sql = sql + "ORDER BY ART.CODIGO  ";
                    break;
                case "precio_mayor_menor":
                    sql = sql + "ORDER BY ART.PVPMIN DESC ";
                    break;
                case "precio_menor_mayor":
                    sql = sql + "ORDER BY ART.PVPMIN ASC ";
                    break;
                default:
                    sql = sql + "ORDER BY ART.DESCRIPCION COLLATE UNICODE ";
                    break;
            }
        }

        String[] args = listaArgs.toArray(new String[listaArgs.size()]);

        List<Article> lista = new ArrayList<Article>();

        Cursor cur = conn.rawQuery(sql, args);

        if (cur != null) {
            // Here moveToFirst runs before the count check. On an empty result it simply returns
            // false, and the count check then skips the loop.
            cur.moveToFirst();
            if (cur.getCount() != 0) {
                do {
                    int autonum = cur.getInt(0);
                    String codigo = cur.getString(1);
                    String descripcion = cur.getString(2).trim();
                    String descripcioneningles = cur.getString(3).trim();
                    String familia2 = cur.isNull(4) ? null : cur.getString(4);
                    String marca2 = cur.isNull(5) ? null : cur.getString(5);
                    String temporada2 = cur.isNull(6) ? null : cur.getString(6);
                    int serie = cur.isNull(7) ? 0 : cur.getInt(7);
                    int proveedor = cur.getInt(8);
                    String nom_proveedor = cur.getString(9);
                    String iva = cur.getString(10);
                    String tipoagrupacion = cur.getString(11);
                    boolean tallado = (cur.getInt(12) == 1) ? true : false;
                    boolean colores = (cur.getInt(13) == 1) ? true : false;
                    boolean desfasado = (cur.getInt(14) == 1) ? true : false;
                    String mensaje_aviso = cur.getString(15);
                    float dto_maximo = cur.getFloat(16);
                    char pvptall = cur.getString(17).charAt(0);
                    String observaciones = cur.getString(18);
                    char estado = cur.getString(19).charAt(0);
                    String url = cur.isNull(20) ? null : cur.getString(20);
                    String bitmap = cur.getString(21);
                    String etiqueta = cur.getString(22);
                    String referencia = cur.isNull(23) ? null : cur.getString(23);
                    String campo_t1 = cur.getString(24);
                    float campo_f1 = cur.getFloat(25);
                    float campo_f2 = cur.getFloat(26);
                    long fecha_modificacion = cur.getLong(27);
                    int articulo_querylink = cur.getInt(28);
                    boolean tiene_llamada = cur.isNull(29) ? false : ((cur.getInt(29) == 1) ? true : false);
                    String texto_llamada = cur.isNull(30) ? null : cur.getString(30);
                    boolean stock_control = cur.isNull(31) ? true : ((cur.getInt(31) == 1) ? true : false);

                    Article a = new Article(autonum, codigo, descripcion, descripcioneningles, familia2, marca2, temporada2, serie, proveedor, nom_proveedor, iva, tipoagrupacion, tallado, colores, desfasado, mensaje_aviso, dto_maximo, pvptall, observaciones, estado, url, bitmap, etiqueta, referencia, campo_t1, campo_f1, campo_f2, fecha_modificacion, articulo_querylink, tiene_llamada, texto_llamada, stock_control);
                    lista.add(a);
                } while (cur.moveToNext());
            }

            cur.close();
        }

        return lista;
    }

    /**
     * Lists active, visible articles whose code equals filtrocodigo. It uses the same family,
     * brand, season and representative filters as search, and the same sort choices.
     */
    static List<Article> findByCode(SQLiteDatabase conn, String familia, String marca, String temporada, String filtrocodigo, String orden) {

        List<String> listaArgs = new ArrayList<String>();

        String where = "";
        if (familia != null || marca != null || temporada != null) {
            where = where + "WHERE ";

            if (familia != null) {
                where = where + "ART.FAMILIA=? ";
                listaArgs.add(familia);
            }

            if (marca != null) {
                if (familia != null)
                    where = where + "AND ";
                where = where + "ART.MARCA=? ";
                listaArgs.add(marca);
            }

            if (temporada != null) {
                if (familia != null || marca != null)
                    where = where + "AND ";
                where = where + "ART.TEMPORADA=? ";
                listaArgs.add(temporada);
            }
        }

        if (where.isEmpty()) {
            where = where + "WHERE ((ART.FAMILIA IN (SELECT FAMILIA FROM FAMILIAS_REPRESENTANTE)) OR (0 IN (SELECT COUNT(*) FROM FAMILIAS_REPRESENTANTE))) ";
        } else {
            where = where + "AND ((ART.FAMILIA IN (SELECT FAMILIA FROM FAMILIAS_REPRESENTANTE)) OR (0 IN (SELECT COUNT(*) FROM FAMILIAS_REPRESENTANTE))) ";
        }
        where = where + "AND ((ART.MARCA IN (SELECT MARCA FROM MARCAS_REPRESENTANTE)) OR (0 IN (SELECT COUNT(*) FROM MARCAS_REPRESENTANTE))) ";

        // Only the stored code is upper-cased, so filtrocodigo must already be upper case to
        // match: a stored 'ab12' matches 'AB12' but never 'ab12'. A null code lists every article
        // that passes the other filters.
        if (filtrocodigo != null) {
            where = where + "AND (UPPER(ART.CODIGO) = ?) ";
            listaArgs.add(filtrocodigo);
        }
        where = where + "AND ART.DESFASADO=0 AND ART.ESTADO<>'W' ";

        // This query reads ARTICULOS alone, so no GROUP BY is needed, and articles with no
        // TALLASART row can match.
        String sql = "SELECT ART.AUTONUM, ART.CODIGO, ART.DESCRIPCION, ART.DESCRIPCIONINGLES, ART.FAMILIA, ART.MARCA, ART.TEMPORADA, ART.SERIE, ART.PROVEEDOR, ART.NOM_PROVEEDOR, ART.IVA, ART.TIPOAGRUPACION, ART.TALLADO, ART.COLORES, ART.DESFASADO, ART.MENSAJE_AVISO, ART.DTO_MAXIMO, ART.PVPTALL, ART.OBSERVACIONES, ART.ESTADO,ART. URL,ART. BITMAP, ART.ETIQUETA, ART.REFERENCIA, ART.CAMPO_T1, ART.CAMPO_F1, ART.CAMPO_F2, ART.FECHA_MODIFICACION, ART.ARTICULO_QUERYLINK, ART.TIENE_LLAMADA, ART.TEXTO_LLAMADA, ART.STOCK_CONTROL FROM ARTICULOS ART " + where;
        if (orden != null) {
            switch (orden) {
                case "codigo":
                    sql = sql + "ORDER BY ART.CODIGO  ";
                    break;
                case "precio_mayor_menor":
                    sql = sql + "ORDER BY ART.PVPMIN DESC ";
                    break;
                case "precio_menor_mayor":
                    sql = sql + "ORDER BY ART.PVPMIN ASC ";
                    break;
                default:
                    sql = sql + "ORDER BY ART.DESCRIPCION COLLATE UNICODE ";
                    break;
            }
        }

        String[] args = listaArgs.toArray(new String[listaArgs.size()]);

        List<Article> lista = new ArrayList<Article>();

        Cursor cur = conn.rawQuery(sql, args);

        if (cur != null) {
            cur.moveToFirst();
            if (cur.getCount() != 0) {
                do {
                    int autonum = cur.getInt(0);
                    String codigo = cur.getString(1);
                    String descripcion = cur.getString(2).trim();
                    String descripcioneningles = cur.getString(3).trim();
                    String familia2 = cur.isNull(4) ? null : cur.getString(4);
                    String marca2 = cur.isNull(5) ? null : cur.getString(5);
                    String temporada2 = cur.isNull(6) ? null : cur.getString(6);
                    int serie = cur.isNull(7) ? 0 : cur.getInt(7);
                    int proveedor = cur.getInt(8);
                    String nom_proveedor = cur.getString(9);
                    String iva = cur.getString(10);
                    String tipoagrupacion = cur.getString(11);
                    boolean tallado = (cur.getInt(12) == 1) ? true : false;
                    boolean colores = (cur.getInt(13) == 1) ? true : false;
                    boolean desfasado = (cur.getInt(14) == 1) ? true : false;
                    String mensaje_aviso = cur.getString(15);
                    float dto_maximo = cur.getFloat(16);
                    char pvptall = cur.getString(17).charAt(0);
                    String observaciones = cur.getString(18);
                    char estado = cur.getString(19).charAt(0);
                    String url = cur.isNull(20) ? null : cur.getString(20);
                    String bitmap = cur.getString(21);
                    String etiqueta = cur.getString(22);
                    String referencia = cur.isNull(23) ? null : cur.getString(23);
                    String campo_t1 = cur.getString(24);
                    float campo_f1 = cur.getFloat(25);
                    float campo_f2 = cur.getFloat(26);
                    long fecha_modificacion = cur.getLong(27);
                    int articulo_querylink = cur.getInt(28);
                    boolean tiene_llamada = cur.isNull(29) ? false : ((cur.getInt(29) == 1) ? true : false);
                    String texto_llamada = cur.isNull(30) ? null : cur.getString(30);
                    boolean stock_control = cur.isNull(31) ? true : ((cur.getInt(31) == 1) ? true : false);

                    Article a = new Article(autonum, codigo, descripcion, descripcioneningles, familia2, marca2, temporada2, serie, proveedor, nom_proveedor, iva, tipoagrupacion, tallado, colores, desfasado, mensaje_aviso, dto_maximo, pvptall, observaciones, estado, url, bitmap, etiqueta, referencia, campo_t1, campo_f1, campo_f2, fecha_modificacion, articulo_querylink, tiene_llamada, texto_llamada, stock_control);
                    lista.add(a);
                } while (cur.moveToNext());
            }

            cur.close();
        }

        return lista;
    }

    /**
     * Devuelve el AUTONUM del artículo con ese ARTICULO_QUERYLINK, o 0 si no existe
     */
    static int findAutonumByQuerylink(SQLiteDatabase conn, int querylink) {
        // Only the first returned row is read. With no ORDER BY, SQLite decides which row comes
        // first when several share the querylink.
        String[] args = {String.valueOf(querylink)};
        Cursor cur = conn.rawQuery("SELECT AUTONUM FROM ARTICULOS WHERE ARTICULO_QUERYLINK=?", args);

        int autonum = 0;

        if (cur != null) {
            cur.moveToFirst();
            if (cur.getCount() != 0) {
                autonum = cur.getInt(0);
            }

            cur.close();
        }

        return autonum;
    }

    /**
     * Returns one more than the largest AUTONUM in ARTICULOS; for example, 41 gives 42. For an
     * empty table MAX yields NULL, which Android's cursor returns from getInt as 0, so the first
     * key is 1. Nothing is reserved: a second call made before insertArticle's insert completes
     * returns the same number.
     */
    static int nextAutonum(SQLiteDatabase conn) {
        // obtiene el último valor
        Cursor cur = conn.rawQuery("SELECT MAX(AUTONUM) FROM ARTICULOS", null);
        cur.moveToFirst();
        int ultimo = cur.getInt(0);
        cur.close();

        // por defecto, el siguiente es 1
        int siguiente = ultimo + 1;

        return siguiente;
    }

    /**
     * Retorna AUTONUM y ARTICULO_QUERYLINK de los artículos no desfasados y con estado distinto de 'W'
     */
    static List<Article> findOutOfSync(SQLiteDatabase conn) {

        // Selects every active article, meaning DESFASADO 0 and ESTADO other than 'W'. It applies
        // no representative, family, brand or text filters.
        String[] args = {String.valueOf(0), "W"};

        List<Article> lista = new ArrayList<Article>();

        String sql = "SELECT AUTONUM, ARTICULO_QUERYLINK FROM ARTICULOS WHERE DESFASADO=? AND ESTADO<>?";

        Cursor cur = conn.rawQuery(sql, args);

        // A null cursor or an empty result returns an empty list, and the cursor is closed on both
        // branches.
        if (cur == null || cur.getCount() == 0) {
            // No hay datos.
            if (cur != null)
                cur.close();
        } else {
            cur.moveToFirst();

            do {
                int autonum = cur.getInt(0);
                int querylink = cur.getInt(1);
                // Only AUTONUM and ARTICULO_QUERYLINK are read, so each Article in the list is
                // built from these two values alone through the two-argument constructor.
                Article art = new Article(autonum, querylink);
                lista.add(art);
            } while (cur.moveToNext());

            cur.close();
        }

        return lista;
    }

}
