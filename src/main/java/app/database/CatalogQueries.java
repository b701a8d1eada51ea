/*
 * Serves a denormalized CATALOGO table of articles, filling it on demand from the base article,
 * price, stock and offer tables and reading it back as Article objects. queryArticles first
 * compares AppSettings flags (recreate request, cached rate, cached warehouse) with its arguments
 * and, when they differ, calls rebuildCatalog and stores the new flags before running its
 * filtered, sorted and paged select. countArticles applies the same family, brand, season,
 * favorite and representative filters but never triggers a rebuild, so it counts whatever the
 * table currently holds. rebuildCatalog empties the table through clearCatalog and refills it with
 * one REPLACE ... SELECT.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.document.Document;
import app.model.Article;
import app.prefs.AppSettings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Holds no state of its own; catalog freshness is tracked only through the AppSettings flags read
 * and written in queryArticles.
 */
class CatalogQueries {

    /**
     * Returns catalog articles matching every given filter, with null strings and false flags
     * meaning no filter. intOffset only takes effect when intLimite is nonzero, and intCLICOD 0
     * means no customer-specific price.
     */
    static List<Article> queryArticles(SQLiteDatabase db, Context context, int intALMCOD,
            int intTARCOD, String strFamilia, String strMarca, String strTemporada,
            boolean blnMostrarSoloConStock, boolean blnMostrarSoloFavoritos,
            Document objDocumento, int intOffset, int intLimite, String strTexto,
            String strCampoOrden, String strTipoOrden, int intCLICOD) {

        AppSettings objAppSettings = AppSettings.getInstance(context);

        // The catalog is rebuilt when a rebuild was requested or when the rate or warehouse
        // differs from the one it was built for; for example, a catalog built for rate 1 is
        // rebuilt when this is called with rate 2.
        if (objAppSettings.isCatalogRecreate()
                || objAppSettings.getCatalogRateFlag() != intTARCOD
                || objAppSettings.getCatalogWarehouseFlag() != intALMCOD) {
            String strTipoVisualizacionStock = objAppSettings.getStockDisplay();
            rebuildCatalog(db, intALMCOD, intTARCOD, objDocumento, strTipoVisualizacionStock);
            // The flags are stored only after the rebuild succeeds, so the next call compares
            // against the rate and warehouse the table really holds.
            objAppSettings.setCatalogRecreate(false);
            objAppSettings.setCatalogRateFlag(intTARCOD);
            objAppSettings.setCatalogWarehouseFlag(intALMCOD);
            objAppSettings.resetPreferences();
            // Re-enters with the same arguments, relying on the flags just stored to make the
            // second pass skip the rebuild check and run the select.
            return queryArticles(db, context, intALMCOD, intTARCOD, strFamilia, strMarca,
                    strTemporada, blnMostrarSoloConStock, blnMostrarSoloFavoritos, objDocumento,
                    intOffset, intLimite, strTexto, strCampoOrden, strTipoOrden, intCLICOD);
        }

        // Parameters must be appended in the same order as their placeholders appear in the SQL
        // text: customer price first, then filters, then text search, then LIMIT and OFFSET.
        List<String> lstParams = new ArrayList<>();
        String strSQL = "SELECT ART.AUTONUM, ART.CODIGO, ART.DESCRIPCION, ART.DESCRIPCIONINGLES, "
                + "ART.FAMILIA, ART.FAMILIA_DESC, ART.MARCA, ART.MARCA_DESC, ART.TEMPORADA, "
                + "ART.TEMPORADA_DESC, ART.URL, ART.TEXTO_LLAMADA, ART.DESFASADO, ART.ESTADO, "
                + "ART.REFERENCIA, ART.PVP_MIN, ART.PVP_MAX, ART.STOCK_TOTAL, ART.STOCK_DISPONIBLE, "
                + "ART.STOCK_CONTROL, ART.FAVORITO, ART.EN_OFERTA_SIMPLE, ART.EN_OFERTA_COMPLEJA ";
        if (intCLICOD != 0) {
            // Adds the customer price as column 23; its placeholder sits in the select list,
            // before any WHERE placeholder, so its value must be bound first.
            strSQL = "SELECT ART.AUTONUM, ART.CODIGO, ART.DESCRIPCION, ART.DESCRIPCIONINGLES, "
                    + "ART.FAMILIA, ART.FAMILIA_DESC, ART.MARCA, ART.MARCA_DESC, ART.TEMPORADA, "
                    + "ART.TEMPORADA_DESC, ART.URL, ART.TEXTO_LLAMADA, ART.DESFASADO, ART.ESTADO, "
                    + "ART.REFERENCIA, ART.PVP_MIN, ART.PVP_MAX, ART.STOCK_TOTAL, ART.STOCK_DISPONIBLE, "
                    + "ART.STOCK_CONTROL, ART.FAVORITO, ART.EN_OFERTA_SIMPLE, ART.EN_OFERTA_COMPLEJA "
                    + " , ( SELECT PVP FROM COD_ART_CLI CAC WHERE CAC.AUTONUM = ART.AUTONUM AND CAC.CLIENTE = ? ) AS PRECIO_CLIENTE ";
            lstParams.add(String.valueOf(intCLICOD));
        }
        strSQL = strSQL + "FROM CATALOGO ART ";

        String strWhere = "";
        // blnMultipleOperadores records whether a condition has already been written, so AND is
        // placed only between conditions and never right after WHERE.
        if (strFamilia != null || strMarca != null || strTemporada != null || blnMostrarSoloFavoritos) {
            strWhere = strWhere + "WHERE ";
            boolean blnMultipleOperadores = false;
            if (strFamilia != null) {
                // An article matches a family either through its own FAMILIA column or through any
                // extra family listed for it in ARTICULOS_FAMILIAS; the code is therefore bound
                // twice, once per placeholder.
                strWhere = strWhere + "(ART.FAMILIA=? OR ? IN (SELECT FAMILIA_CODIGO FROM ARTICULOS_FAMILIAS WHERE ARTICULO_AUTONUM = ART.AUTONUM)) ";
                lstParams.add(strFamilia);
                lstParams.add(strFamilia);
                blnMultipleOperadores = true;
            }
            if (strMarca != null) {
                if (blnMultipleOperadores) {
                    strWhere = strWhere + "AND ";
                }
                strWhere = strWhere + "ART.MARCA=? ";
                lstParams.add(strMarca);
                blnMultipleOperadores = true;
            }
            if (strTemporada != null) {
                if (blnMultipleOperadores) {
                    strWhere = strWhere + "AND ";
                }
                strWhere = strWhere + "ART.TEMPORADA=? ";
                lstParams.add(strTemporada);
                blnMultipleOperadores = true;
            }
            if (blnMostrarSoloFavoritos) {
                if (blnMultipleOperadores) {
                    strWhere = strWhere + "AND ";
                }
                // No parameter is added here because the value 1 is written into the SQL text.
                strWhere = strWhere + "ART.FAVORITO = 1 ";
            }
        }

        // Filtro por representante
        if (strWhere.isEmpty()) strWhere = strWhere + "WHERE ";
        else strWhere = strWhere + "AND ";
        strSQL = strSQL + strWhere;

        // Each representative table restricts results only when it has rows: when
        // FAMILIAS_REPRESENTANTE is empty, COUNT(*) is 0 and the OR branch lets every family
        // through, while one listed family limits the results to that family.
        strSQL = strSQL + "((ART.FAMILIA IN (SELECT FAMILIA FROM FAMILIAS_REPRESENTANTE)) OR (0 IN (SELECT COUNT(*) FROM FAMILIAS_REPRESENTANTE))) ";
        strSQL = strSQL + "AND ((ART.MARCA IN (SELECT MARCA FROM MARCAS_REPRESENTANTE)) OR (0 IN (SELECT COUNT(*) FROM MARCAS_REPRESENTANTE))) ";

        if (blnMostrarSoloConStock) {
            // Articles whose STOCK_CONTROL is 0 pass even with no stock, so only stock-controlled
            // articles are hidden when they have none.
            strSQL = strSQL + "AND (ART.STOCK_TOTAL > 0 OR ART.STOCK_CONTROL = 0) ";
        }
        // The whole trimmed text is matched against code, reference and barcodes, while the
        // description must contain each space-separated word. For example, "red shirt" matches a
        // description holding both "red" and "shirt" in any order.
        if (strTexto != null) {
            strTexto = strTexto.trim();
            strSQL = strSQL + "AND (ART.CODIGO LIKE ? ";
            lstParams.add("%" + strTexto + "%");
            strSQL = strSQL + "OR ART.REFERENCIA LIKE ? ";
            lstParams.add("%" + strTexto + "%");
            // Splitting on a single space turns double spaces into empty words, which become the
            // pattern "%%" and match any description.
            String[] arrStrPalabras = strTexto.split(" ");
            if (arrStrPalabras.length > 0) {
                StringBuilder strBusquedaDes = new StringBuilder();
                strBusquedaDes.append("OR (");
                for (int i = 0; i < arrStrPalabras.length; i++) {
                    if (i != 0) {
                        strBusquedaDes.append(" AND ");
                    }
                    strBusquedaDes.append("ART.DESCRIPCION LIKE ?");
                    lstParams.add("%" + arrStrPalabras[i] + "%");
                }
                strBusquedaDes.append(") ");
                strSQL = strSQL + strBusquedaDes.toString();
            }
            // The final parenthesis closes the group opened at the code LIKE, so the whole text
            // search stays a single condition joined by AND.
            strSQL = strSQL + "OR EXISTS (SELECT CODIGOBARRAS FROM TALLASART TA WHERE TA.AUTONUM = ART.AUTONUM AND TA.CODIGOBARRAS LIKE ?) "
                    + "OR EXISTS (SELECT CODIGOBARRAS FROM TALLASART_CODBARRAS TAC WHERE TAC.AUTONUM = ART.AUTONUM AND TAC.CODIGOBARRAS LIKE ?) ) ";
            lstParams.add("%" + strTexto + "%");
            lstParams.add("%" + strTexto + "%");
        }
        // Discontinued articles and those with state 'W' are always excluded, whatever filters
        // were passed.
        strSQL = strSQL + "AND DESFASADO=0 AND ESTADO<>'W' ";

        // ORDENACIÓN
        if (strCampoOrden != null && strTipoOrden != null) {
            // Sorting is applied only when both field and direction are given. The direction is
            // placed into the SQL text itself, not bound, so callers pass a sort keyword. An
            // unknown field falls back to the description in the default ascending order and
            // ignores the direction.
            switch (strCampoOrden) {
                case "codigo":
                    strSQL += "ORDER BY ART.CODIGO " + strTipoOrden + " ";
                    break;
                case "nombre":
                    // UNICODE is a collation that Android registers in its SQLite build, so names
                    // sort in a language-aware way rather than by byte value.
                    strSQL += "ORDER BY ART.DESCRIPCION COLLATE UNICODE " + strTipoOrden + " ";
                    break;
                case "precio":
                    strSQL += "ORDER BY ART.PVP_MIN " + strTipoOrden + " ";
                    break;
                default:
                    strSQL += "ORDER BY ART.DESCRIPCION COLLATE UNICODE ";
            }
        }

        // OFFSET is only written after LIMIT because SQLite does not accept it alone; with a limit
        // of 20 and an offset of 40 the third page of results is returned.
        if (intLimite != 0) {
            strSQL = strSQL + "LIMIT ? ";
            lstParams.add(String.valueOf(intLimite));
            if (intOffset != 0) {
                strSQL = strSQL + "OFFSET ? ";
                lstParams.add(String.valueOf(intOffset));
            }
        }
        String[] arrStrParams = new String[lstParams.size()];
        arrStrParams = lstParams.toArray(arrStrParams);
        List<Article> lstArticulos = new ArrayList<>();
        // Each value is bound as a string; SQLite's type affinity lets the numeric columns still
        // compare correctly against them.
        Cursor cursor = db.rawQuery(strSQL, arrStrParams);
        if (cursor != null) {
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                do {
                    int intAutonum = cursor.getInt(0);
                    String strCodigo = cursor.getString(1);
                    // Description, English description and ESTADO are read without null checks, so
                    // these columns are expected to hold values for every catalog row.
                    String strNombre = cursor.getString(2).trim();
                    String strNombreIngles = cursor.getString(3).trim();
                    String strFamiliaArticulo = cursor.isNull(4) ? null : cursor.getString(4);
                    String strFamiliaDesc = cursor.isNull(5) ? null : cursor.getString(5);
                    String strMarcaArticulo = cursor.isNull(6) ? null : cursor.getString(6);
                    String strMarcaDesc = cursor.isNull(7) ? null : cursor.getString(7);
                    String strTemporadaArticulo = cursor.isNull(8) ? null : cursor.getString(8);
                    String strTemporadaDesc = cursor.isNull(9) ? null : cursor.getString(9);
                    String strURLFoto = cursor.isNull(10) ? null : cursor.getString(10);
                    String strTextoLlamada = cursor.isNull(11) ? null : cursor.getString(11);
                    boolean blnDesfasado = cursor.getInt(12) == 1;
                    char ESTADO = cursor.getString(13).charAt(0);
                    String strReferencia = cursor.isNull(14) ? null : cursor.getString(14);
                    float floatPVPMIN = cursor.getFloat(15);
                    float floatPVPMAX = cursor.getFloat(16);
                    float floatSTOCK = cursor.getFloat(17);
                    float floatSTOCKDISPONIBLE = cursor.getFloat(18);
                    // STOCK_CONTROL is passed on as the stock flag of the article, true only when
                    // the column is exactly 1.
                    boolean blnSTOCKNEGATIVO = cursor.getInt(19) == 1;
                    // FAVORITO holds a count of ARTICULOS_FAVORITOS rows set during the rebuild,
                    // so any positive count marks the article as a favorite.
                    boolean blnFavorito = cursor.getInt(20) > 0;
                    int intENOFERTASIMPLE = cursor.getInt(21);
                    int intENOFERTACOMPLEJA = cursor.getInt(22);
                    // A positive customer price replaces both ends of the rate price range; for
                    // example, a range of 10 to 15 with a customer price of 12 becomes 12 to 12. A
                    // missing price reads as 0 from getFloat, so the rate range is kept.
                    if (intCLICOD != 0) {
                        float pvpCli = cursor.getFloat(23);
                        if (pvpCli > 0) {
                            floatPVPMAX = pvpCli;
                            floatPVPMIN = pvpCli;
                        }
                    }
                    Article objArticulo = new Article(intAutonum, strCodigo, strNombre,
                            strNombreIngles, strFamiliaArticulo, strFamiliaDesc, strMarcaArticulo,
                            strMarcaDesc, strTemporadaArticulo, strTemporadaDesc, strURLFoto,
                            strTextoLlamada, floatPVPMIN, floatPVPMAX, floatSTOCK,
                            floatSTOCKDISPONIBLE, blnSTOCKNEGATIVO, blnFavorito,
                            intENOFERTASIMPLE, intENOFERTACOMPLEJA, blnDesfasado, ESTADO, strReferencia);
                    lstArticulos.add(objArticulo);
                } while (cursor.moveToNext());
            }
            // The cursor is closed only after every row has been mapped, since the Article objects
            // are built from values read out of it.
            cursor.close();
        }
        return lstArticulos;
    }

    /**
     * Counts catalog rows with the same family, brand, season, favorite and representative rules
     * as queryArticles, but without text search, and without checking whether the catalog needs a
     * rebuild.
     */
    static int countArticles(SQLiteDatabase db, int intALMCOD, String strFamilia, String strMarca,
            String strTemporada, boolean blnMostrarSoloConStock, boolean blnMostrarSoloFavoritos) {
        List<String> lstParams = new ArrayList<>();
        String strSQL;
        // With the stock filter, one row per matching article is selected and the rows are counted
        // afterwards; otherwise SQLite returns a single COUNT(*) value.
        if (blnMostrarSoloConStock) {
            // The warehouse is bound first because its placeholder is in the select list, ahead of
            // every WHERE placeholder.
            lstParams.add(String.valueOf(intALMCOD));
            strSQL = "SELECT AUTONUM, ( SELECT SUM(STOCK) FROM EXISTENCIAS WHERE AUTONUM=ART.AUTONUM AND ALMACEN=? ) AS STOCK_TOTAL "
                    + "FROM CATALOGO ART ";
        } else {
            strSQL = "SELECT COUNT(*) FROM CATALOGO ART ";
        }
        String strWhere = "";
        if (strFamilia != null || strMarca != null || strTemporada != null || blnMostrarSoloFavoritos) {
            strWhere = strWhere + "WHERE ";
            boolean blnMultipleOperadores = false;
            if (strFamilia != null) {
                strWhere = strWhere + "(ART.FAMILIA=? OR ? IN (SELECT FAMILIA_CODIGO FROM ARTICULOS_FAMILIAS WHERE ARTICULO_AUTONUM = ART.AUTONUM)) ";
                lstParams.add(strFamilia);
                lstParams.add(strFamilia);
                blnMultipleOperadores = true;
            }
            if (strMarca != null) {
                if (blnMultipleOperadores) {
                    strWhere = strWhere + "AND ";
                }
                strWhere = strWhere + "MARCA=? ";
                lstParams.add(strMarca);
                blnMultipleOperadores = true;
            }
            if (strTemporada != null) {
                if (blnMultipleOperadores) {
                    strWhere = strWhere + "AND ";
                }
                strWhere = strWhere + "TEMPORADA=? ";
                lstParams.add(strTemporada);
                blnMultipleOperadores = true;
            }
            if (blnMostrarSoloFavoritos) {
                if (blnMultipleOperadores) {
                    strWhere = strWhere + "AND ";
                }
                strWhere = strWhere + "FAVORITO=1 ";
            }
        }

        // Filtro por representante en conteo
        if (strWhere.isEmpty()) {
            strWhere = strWhere + "WHERE ";
        } else {
            strWhere = strWhere + "AND ";
        }
        strSQL = strSQL + strWhere;
        strSQL = strSQL + "((ART.FAMILIA IN (SELECT FAMILIA FROM FAMILIAS_REPRESENTANTE)) OR (0 IN (SELECT COUNT(*) FROM FAMILIAS_REPRESENTANTE))) ";
        strSQL = strSQL + "AND ((ART.MARCA IN (SELECT MARCA FROM MARCAS_REPRESENTANTE)) OR (0 IN (SELECT COUNT(*) FROM MARCAS_REPRESENTANTE))) ";

        if (blnMostrarSoloConStock) {
            strSQL += "AND (STOCK_TOTAL > 0 OR STOCK_CONTROL = 0) ";
        }
        strSQL = strSQL + "AND DESFASADO=0 AND ESTADO<>'W'";
        String[] arrStrParams = new String[lstParams.size()];
        arrStrParams = lstParams.toArray(arrStrParams);
        int intCount = 0;
        Cursor cursor = db.rawQuery(strSQL, arrStrParams);
        if (cursor != null) {
            // moveToFirst must come before reading column 0; when the stock filter is on, the
            // number of rows returned is itself the result.
            cursor.moveToFirst();
            if (cursor.getCount() != 0) {
                if (blnMostrarSoloConStock) {
                    intCount = cursor.getCount();
                } else {
                    intCount = cursor.getInt(0);
                }
            }
            cursor.close();
        }
        return intCount;
    }

    /**
     * Refills CATALOGO for one warehouse and rate, computing per article the lookup descriptions,
     * favorite count, price range, stock totals and counts of offers that apply on the document
     * date.
     */
    private static void rebuildCatalog(SQLiteDatabase db, int intAlmacen, int intTarifa,
            Document objDocumento, String strTipoMostrarStock) {
        String strSQL = "REPLACE INTO CATALOGO (AUTONUM, CODIGO, DESCRIPCION, DESCRIPCIONINGLES, "
                + "FAMILIA, MARCA, TEMPORADA, URL, TEXTO_LLAMADA, DESFASADO, ESTADO, REFERENCIA, "
                + "STOCK_CONTROL, FAMILIA_DESC, MARCA_DESC, TEMPORADA_DESC, FAVORITO, PVP_MIN, "
                + "PVP_MAX, STOCK_TOTAL, STOCK_DISPONIBLE, EN_OFERTA_SIMPLE, EN_OFERTA_COMPLEJA) "
                + "SELECT AUTONUM, CODIGO, DESCRIPCION, DESCRIPCIONINGLES, FAMILIA, MARCA, TEMPORADA, "
                + "URL, TEXTO_LLAMADA, DESFASADO, ESTADO, REFERENCIA, STOCK_CONTROL, "
                + "( SELECT DESCRIPCION FROM FAMILIAS FA WHERE FA.CODIGO=ART.FAMILIA ) AS FAMILIA_DESC, "
                + "( SELECT DESCRIPCION FROM MARCAS MA WHERE MA.CODIGO=ART.MARCA ) AS MARCA_DESC, "
                + "( SELECT DESCRIPCION FROM TEMPORADAS TE WHERE TE.CODIGO=ART.TEMPORADA ) AS TEMPORADA_DESC, "
                + "( SELECT COUNT(*) FROM ARTICULOS_FAVORITOS FAV WHERE FAV.AUTONUM=ART.AUTONUM ) AS FAVORITO, "
                + "( SELECT MIN(PRC1.PVP) FROM PRECIOSVENTA PRC1 WHERE PRC1.AUTONUM=ART.AUTONUM AND PRC1.TARIFA=? ) AS PVP_MIN, "
                + "( SELECT MAX(PRC2.PVP) FROM PRECIOSVENTA PRC2 WHERE PRC2.AUTONUM=ART.AUTONUM AND PRC2.TARIFA=? ) AS PVP_MAX, "
                + "( SELECT SUM(STOCK) FROM EXISTENCIAS EX1 WHERE EX1.AUTONUM=ART.AUTONUM AND EX1.ALMACEN=? ) AS STOCK_TOTAL, ";
        // The display setting decides available stock: with "disponible_sincompras", stock 10 and
        // 3 reserved gives 7; any other value, including null, also adds pending orders, so 5
        // ordered makes it 12.
        if (strTipoMostrarStock != null && strTipoMostrarStock.equals("disponible_sincompras")) {
            strSQL = strSQL + "( SELECT SUM(STOCK)-SUM(RESERVADOS) FROM EXISTENCIAS EX2 WHERE EX2.AUTONUM=ART.AUTONUM AND EX2.ALMACEN=? ) AS STOCK_DISPONIBLE, ";
        } else {
            strSQL = strSQL + "( SELECT SUM(STOCK)-SUM(RESERVADOS)+SUM(PEDIDOS) FROM EXISTENCIAS EX2 WHERE EX2.AUTONUM=ART.AUTONUM AND EX2.ALMACEN=? ) AS STOCK_DISPONIBLE, ";
        }
        List<String> lstParams = new ArrayList<>();
        // Rate 0 is treated as rate 1 for price and offer lookups; the caller still stores the
        // rate it was given in its settings flag.
        if (intTarifa == 0) intTarifa = 1;
        // These four values fill, in order, the placeholders of PVP_MIN, PVP_MAX, STOCK_TOTAL and
        // STOCK_DISPONIBLE.
        lstParams.add(String.valueOf(intTarifa));
        lstParams.add(String.valueOf(intTarifa));
        lstParams.add(String.valueOf(intAlmacen));
        lstParams.add(String.valueOf(intAlmacen));
        Calendar objFechaInicio;
        Calendar objFechaFin;
        if (objDocumento != null) {
            // The document date is cloned before its fields are changed, then set to 00:00:00.000
            // and 23:59:59.999 of the same day. A limited offer therefore counts only when its
            // start and end span that whole day.
            objFechaInicio = (Calendar) objDocumento.getDate().clone();
            objFechaInicio.set(Calendar.HOUR_OF_DAY, 0);
            objFechaInicio.set(Calendar.MINUTE, 0);
            objFechaInicio.set(Calendar.SECOND, 0);
            objFechaInicio.set(Calendar.MILLISECOND, 0);
            objFechaFin = (Calendar) objDocumento.getDate().clone();
            objFechaFin.set(Calendar.HOUR_OF_DAY, 23);
            objFechaFin.set(Calendar.MINUTE, 59);
            objFechaFin.set(Calendar.SECOND, 59);
            objFechaFin.set(Calendar.MILLISECOND, 999);
            // Simple offers apply by article, family, brand or supplier code, and complex ones
            // through OFERTAS_ARTICULOS rows of type 'C' with a minimum quantity. In both, a rate
            // or customer value of 0 in OFERTAS acts as a wildcard.
            strSQL = strSQL + "( SELECT COUNT(O.CODIGO) FROM OFERTAS O WHERE ( (O.TIPO='A' AND O.CODIGO=ART.AUTONUM) "
                    + "OR (O.TIPO='F' AND O.CODIGO=ART.FAMILIA) OR (O.TIPO='M' AND O.CODIGO=ART.MARCA) "
                    + "OR (O.TIPO='P' AND O.CODIGO=ART.PROVEEDOR) ) AND (O.ILIMITADA=1 OR (O.FECHA_INICIO<=? AND O.FECHA_FIN>=?)) "
                    + "AND (O.TARIFA=? OR O.TARIFA=0) AND (O.CLIENTE=? OR O.CLIENTE=0)) AS EN_OFERTA_SIMPLE, "
                    + "( SELECT COUNT(O.CODIGO)"
                    + "FROM OFERTAS O JOIN OFERTAS_ARTICULOS OA ON O.TIPO=OA.TIPO AND O.CODIGO=OA.CODIGO AND O.TARIFA=OA.TARIFA "
                    + "AND O.CLIENTE=OA.CLIENTE WHERE OA.TIPO='C' AND OA.ARTICULO=ART.AUTONUM AND O.CANTIDAD_MINIMA>0 "
                    + "AND (O.ILIMITADA=1 OR (O.FECHA_INICIO<=? AND O.FECHA_FIN>=?)) AND (O.TARIFA=? OR O.TARIFA=0) "
                    + "AND (O.CLIENTE=? OR O.CLIENTE=0)) AS EN_OFERTA_COMPLEJA ";
            lstParams.add(String.valueOf(objFechaInicio.getTimeInMillis()));
            lstParams.add(String.valueOf(objFechaFin.getTimeInMillis()));
            lstParams.add(String.valueOf(intTarifa));
            // The value of getHeaderId() is what gets bound to O.CLIENTE, so customer-specific
            // offers are matched against it.
            lstParams.add(String.valueOf(objDocumento.getHeaderId()));
            lstParams.add(String.valueOf(objFechaInicio.getTimeInMillis()));
            lstParams.add(String.valueOf(objFechaFin.getTimeInMillis()));
            lstParams.add(String.valueOf(intTarifa));
            lstParams.add(String.valueOf(objDocumento.getHeaderId()));
        } else {
            // Without a document the day bounds come from the current date, and only offers with
            // customer 0 count, so six parameters are bound here instead of eight.
            objFechaInicio = Calendar.getInstance();
            objFechaInicio.set(Calendar.HOUR_OF_DAY, 0);
            objFechaInicio.set(Calendar.MINUTE, 0);
            objFechaInicio.set(Calendar.SECOND, 0);
            objFechaInicio.set(Calendar.MILLISECOND, 0);
            objFechaFin = Calendar.getInstance();
            objFechaFin.set(Calendar.HOUR_OF_DAY, 23);
            objFechaFin.set(Calendar.MINUTE, 59);
            objFechaFin.set(Calendar.SECOND, 59);
            objFechaFin.set(Calendar.MILLISECOND, 999);
            strSQL = strSQL + "( SELECT COUNT(O.CODIGO) FROM OFERTAS O WHERE ( (O.TIPO='A' AND O.CODIGO=ART.AUTONUM) "
                    + "OR (O.TIPO='F' AND O.CODIGO=ART.FAMILIA) OR (O.TIPO='M' AND O.CODIGO=ART.MARCA) "
                    + "OR (O.TIPO='P' AND O.CODIGO=ART.PROVEEDOR) )AND (O.ILIMITADA=1 OR (O.FECHA_INICIO<=? AND O.FECHA_FIN>=?)) "
                    + "AND (O.TARIFA=? OR O.TARIFA=0) AND O.CLIENTE=0) AS EN_OFERTA_SIMPLE, "
                    + "( SELECT COUNT(O.CODIGO) FROM OFERTAS O JOIN OFERTAS_ARTICULOS OA ON O.TIPO=OA.TIPO AND O.CODIGO=OA.CODIGO "
                    + "AND O.TARIFA=OA.TARIFA AND O.CLIENTE=OA.CLIENTE WHERE OA.TIPO='C' AND OA.ARTICULO=ART.AUTONUM AND "
                    + "O.CANTIDAD_MINIMA>0 AND (O.ILIMITADA=1 OR (O.FECHA_INICIO<=? AND O.FECHA_FIN>=?)) AND (O.TARIFA=? OR O.TARIFA=0) "
                    + "AND O.CLIENTE=0) AS EN_OFERTA_COMPLEJA ";
            lstParams.add(String.valueOf(objFechaInicio.getTimeInMillis()));
            lstParams.add(String.valueOf(objFechaFin.getTimeInMillis()));
            lstParams.add(String.valueOf(intTarifa));
            lstParams.add(String.valueOf(objFechaInicio.getTimeInMillis()));
            lstParams.add(String.valueOf(objFechaFin.getTimeInMillis()));
            lstParams.add(String.valueOf(intTarifa));
        }
        strSQL = strSQL + " FROM ARTICULOS ART ";
        // The table is emptied first so that articles no longer present in ARTICULOS do not stay
        // behind; the REPLACE then only inserts fresh rows.
        clearCatalog(db);
        String[] arrStrParams = new String[lstParams.size()];
        arrStrParams = lstParams.toArray(arrStrParams);
        // execSQL binds the parameters in list order, so the branch above must have added its
        // date, rate and customer values in the same order as the offer subqueries use them.
        db.execSQL(strSQL, arrStrParams);
    }

    /**
     * Deletes every row of CATALOGO; queryArticles will still read an empty table until its flags
     * call for a rebuild.
     */
    public static void clearCatalog(SQLiteDatabase db) {
        db.delete("CATALOGO", null, null);
    }
}
