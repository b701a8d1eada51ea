package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.cargo.CargoLine;

import java.util.ArrayList;
import java.util.List;

/**
 * Tabla: <b>CARGAS_LINEAS</b>
 */
class CargaLineaDao
{
    /**
     * Elimina una línea de carga.
     *
     * @param db      BBDD.
     * @param number  Nº del documento.
     * @param type    Tipo de documento.
     * @param channel Canal del documento.
     * @param origin  Nº origen del documento.
     * @param line    Nº de la línea.
     */
    static void deleteLinea(SQLiteDatabase db, int number, int channel, char type, int origin, int line, boolean temporal)
    {
        // The arguments bind in placeholder order: number goes to EJERCICIO, channel to CANAL,
        // type to TIPO, origin to NUMERO. Only the row in the given temporal state is removed.
        // Unlike the other deletes, errors from delete reach the caller.
        db.delete("CARGAS_LINEAS",
                "EJERCICIO=? AND CANAL=? AND TIPO=? AND NUMERO=? AND LINEA=? AND TEMPORAL=?",
                new String[]{String.valueOf(number), String.valueOf(channel), type + "", String.valueOf(origin),
                        String.valueOf(line), String.valueOf(temporal ? 1 : 0)});
    }

    /**
     * Elimina las líneas de carga de un documento.
     *
     * @param db      BBDD.
     * @param number  Nº del documento.
     * @param type    Tipo de documento.
     * @param channel Canal del documento.
     * @param origin  Nº origen del documento.
     */
    static void deleteLineasNumero(SQLiteDatabase db, int number, int channel, char type, int origin, boolean temporal)
    {
        // The order must match the placeholders below: EJERCICIO, CANAL, TIPO, NUMERO, TEMPORAL.
        // The flag is stored as 1 or 0.
        String[] whereValues =
                {String.valueOf(number), String.valueOf(channel), type + "", String.valueOf(origin), String.valueOf(temporal ? 1 : 0)};
        // Failures are printed and swallowed, so the caller cannot tell whether any line was
        // removed.
        try
        {
            db.delete("CARGAS_LINEAS",
                    "EJERCICIO=? AND CANAL=? AND TIPO=? AND NUMERO=? AND TEMPORAL=?", whereValues);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Elimina todas las líneas con el estado temporal indicado.
     *
     * @param db BBDD.
     */
    static void deleteTemporales(SQLiteDatabase db, boolean temporal)
    {
        // This is not limited to one document. Every line in the table with this temporal state is
        // deleted.
        String[] whereValues = {String.valueOf(temporal ? 1 : 0)};
        try
        {
            db.delete("CARGAS_LINEAS", "TEMPORAL = ?", whereValues);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Inserta la línea en el documento.
     *
     * @param db   BBDD.
     * @param line Línea.
     * @return Nº de la línea insertada.
     * @throws android.database.SQLException
     */
    public static int insertLinea(SQLiteDatabase db, CargoLine line, boolean temporal)
    {
        // A result of 0 means the line has no number yet, so one is computed. Any other value is
        // inserted as is. If the table rejects the row, insertOrThrow raises SQLException.
        int nextLine;
        ContentValues valores = new ContentValues();

        // Se lee el último nº de línea para ponerle uno más...
        if (line.getResult() == 0)
            nextLine = computeNextLinea(db, line.getNumber(),
                    line.getSequence(), line.getType(), line.getOrigin());
        else
            nextLine = line.getResult();

        // Datos según cabecera...
        valores.put("EJERCICIO", line.getNumber());
        // Same key mapping as findLinea: getNumber goes to EJERCICIO, getSequence to CANAL and
        // getOrigin to NUMERO.
        valores.put("CANAL", line.getSequence());
        valores.put("TIPO", line.getType() + "");
        valores.put("NUMERO", line.getOrigin());

        // Datos según línea...
        valores.put("LINEA", nextLine);
        // Absent values are stored as SQL NULL: null strings, 0 numbers and '*' chars. The readers
        // map NULL back to the same values, so a round trip keeps them. A real 0 or '*' cannot be
        // told apart from absent.
        if (line.getGradeCode() != null)
            valores.put("DESCRIPCION", line.getGradeCode());
        else
            valores.putNull("DESCRIPCION");
        if (line.getSubjectId() != 0)
            valores.put("ARTICULO_AUTONUM", line.getSubjectId());
        else
            valores.putNull("ARTICULO_AUTONUM");
        if (line.getGradeLetter() != '*')
            valores.put("ARTICULO_TIPO", line.getGradeLetter() + "");
        else
            valores.putNull("ARTICULO_TIPO");
        if (line.getComment() != null)
            valores.put("ARTICULO_CODIGO", line.getComment());
        else
            valores.putNull("ARTICULO_CODIGO");
        if (line.getCourseName() != null)
            valores.put("LOTE_CODIGO", line.getCourseName());
        else
            valores.putNull("LOTE_CODIGO");
        // The expiry is stored as epoch milliseconds. The readers return 0 when it is NULL.
        if (line.getTimestamp() != 0)
            valores.put("LOTE_FECHA_CADUCIDAD", line.getTimestamp());
        else
            valores.putNull("LOTE_FECHA_CADUCIDAD");
        if (line.getSectionCode() != null)
            valores.put("COLOR", line.getSectionCode());
        else
            valores.putNull("COLOR");
        if (line.getTypeKey() != null)
            valores.put("SURTIDO", line.getTypeKey());
        else
            valores.putNull("SURTIDO");
        // Boxes, quantity, price, discounts and total are always written, so 0 is stored as 0 and
        // not as NULL.
        valores.put("BULTOS", line.getGroupIndex());
        if (line.getFirstTerm() != 0)
            valores.put("MULTIPLICADOR", line.getFirstTerm());
        else
            valores.putNull("MULTIPLICADOR");
        if (line.getSecondTerm() != 0)
            valores.put("UNIDADES_CAJA", line.getSecondTerm());
        else
            valores.putNull("UNIDADES_CAJA");
        valores.put("CANTIDAD", line.getThirdTerm());
        valores.put("PRECIO", line.getAverage());
        if (line.getModality() != '*')
            valores.put("PRECIO_ORIGEN", line.getModality() + "");
        else
            valores.putNull("PRECIO_ORIGEN");
        valores.put("DTO", line.getWritten());
        valores.put("DTO_IMPORTE", line.getPractical());
        valores.put("TOTAL", line.getWeight());
        if (line.getRemarks() != null)
            valores.put("OBSERVACION", line.getRemarks());
        else
            valores.putNull("OBSERVACION");
        if (line.getStatus() != '*')
            valores.put("OFERTA_ORIGEN", line.getStatus() + "");
        else
            valores.putNull("OFERTA_ORIGEN");
        if (line.getLevel() != '*')
            valores.put("OFERTA_TIPO", line.getLevel() + "");
        else
            valores.putNull("OFERTA_TIPO");
        if (line.getSummary() != null)
            valores.put("OFERTA_CODIGO", line.getSummary());
        else
            valores.putNull("OFERTA_CODIGO");
        // The gift flag is stored as 1 or 0. The readers treat only 1 as true.
        valores.put("OFERTA_ES_REGALO", line.isArchived() ? 1 : 0);
        // Es línea temporal:
        valores.put("TEMPORAL", temporal ? 1 : 0);

        // Inserta la nueva línea
        db.insertOrThrow("CARGAS_LINEAS", null, valores);

        // The caller needs this number to find or update the same row later, because updateLinea
        // matches on getResult.
        return nextLine;
    }

    /**
     * Actualiza la línea.
     *
     * @param db   BBDD.
     * @param line Línea.
     * @throws android.database.SQLException
     */
    static void updateLinea(SQLiteDatabase db, CargoLine line, boolean temporal)
    {
        // The key columns are not written, so the row keeps its identity. The WHERE below ignores
        // TEMPORAL, so the matching row is updated in either state and moved into the given one.
        ContentValues valores = new ContentValues();

        // Datos según línea...
        if (line.getGradeCode() != null)
            valores.put("DESCRIPCION", line.getGradeCode());
        else
            valores.putNull("DESCRIPCION");
        if (line.getSubjectId() != 0)
            valores.put("ARTICULO_AUTONUM", line.getSubjectId());
        else
            valores.putNull("ARTICULO_AUTONUM");
        if (line.getGradeLetter() != '*')
            valores.put("ARTICULO_TIPO", line.getGradeLetter() + "");
        else
            valores.putNull("ARTICULO_TIPO");
        if (line.getComment() != null)
            valores.put("ARTICULO_CODIGO", line.getComment());
        else
            valores.putNull("ARTICULO_CODIGO");
        if (line.getCourseName() != null)
            valores.put("LOTE_CODIGO", line.getCourseName());
        else
            valores.putNull("LOTE_CODIGO");
        if (line.getTimestamp() != 0)
            valores.put("LOTE_FECHA_CADUCIDAD", line.getTimestamp());
        else
            valores.putNull("LOTE_FECHA_CADUCIDAD");
        if (line.getSectionCode() != null)
            valores.put("COLOR", line.getSectionCode());
        else
            valores.putNull("COLOR");
        if (line.getTypeKey() != null)
            valores.put("SURTIDO", line.getTypeKey());
        else
            valores.putNull("SURTIDO");
        valores.put("BULTOS", line.getGroupIndex());
        if (line.getFirstTerm() != 0)
            valores.put("MULTIPLICADOR", line.getFirstTerm());
        else
            valores.putNull("MULTIPLICADOR");
        if (line.getSecondTerm() != 0)
            valores.put("UNIDADES_CAJA", line.getSecondTerm());
        else
            valores.putNull("UNIDADES_CAJA");
        valores.put("CANTIDAD", line.getThirdTerm());
        valores.put("PRECIO", line.getAverage());
        if (line.getModality() != '*')
            valores.put("PRECIO_ORIGEN", line.getModality() + "");
        else
            valores.putNull("PRECIO_ORIGEN");
        valores.put("DTO", line.getWritten());
        valores.put("DTO_IMPORTE", line.getPractical());
        valores.put("TOTAL", line.getWeight());
        if (line.getRemarks() != null)
            valores.put("OBSERVACION", line.getRemarks());
        else
            valores.putNull("OBSERVACION");
        if (line.getStatus() != '*')
            valores.put("OFERTA_ORIGEN", line.getStatus() + "");
        else
            valores.putNull("OFERTA_ORIGEN");
        if (line.getLevel() != '*')
            valores.put("OFERTA_TIPO", line.getLevel() + "");
        else
            valores.putNull("OFERTA_TIPO");
        if (line.getSummary() != null)
            valores.put("OFERTA_CODIGO", line.getSummary());
        else
            valores.putNull("OFERTA_CODIGO");
        valores.put("OFERTA_ES_REGALO", line.isArchived() ? 1 : 0);
        valores.put("TEMPORAL", temporal ? 1 : 0); // Es línea temporal

        // Actualiza la línea.
        db.update("CARGAS_LINEAS", valores,
                "EJERCICIO=? AND CANAL=? AND TIPO=? AND NUMERO=? AND LINEA=?",
                new String[]{String.valueOf(line.getNumber()),
                        String.valueOf(line.getSequence()),
                        line.getType() + "",
                        String.valueOf(line.getOrigin()),
                        String.valueOf(line.getResult())});
    }

    /**
     * Retorna una línea CargaLinea.
     *
     * @param db      BBDD.
     * @param number  Nº del documento.
     * @param type    Tipo de documento.
     * @param channel Canal del documento.
     * @param origin  Nº origen del documento.
     * @param line    Nº de la línea.
     * @return Línea de carga.
     */
    public static CargoLine findLinea(SQLiteDatabase db, int number, int channel, char type, int origin, int line)
    {
        // Stays null when no row matches. The lookup ignores TEMPORAL.
        CargoLine carLine = null;
        // Consulta.
        Cursor c = db.rawQuery("SELECT DESCRIPCION, ARTICULO_AUTONUM, ARTICULO_TIPO, ARTICULO_CODIGO," +
                        " LOTE_CODIGO, LOTE_FECHA_CADUCIDAD, COLOR, SURTIDO, BULTOS, MULTIPLICADOR," +
                        " UNIDADES_CAJA, CANTIDAD, PRECIO, PRECIO_ORIGEN, DTO, DTO_IMPORTE," +
                        " TOTAL, OBSERVACION, OFERTA_ORIGEN, OFERTA_TIPO, OFERTA_CODIGO, OFERTA_ES_REGALO" +
                        " FROM CARGAS_LINEAS" +
                        " WHERE EJERCICIO=? AND CANAL=? AND TIPO=? AND NUMERO=? AND LINEA=?",
                new String[]{String.valueOf(number), String.valueOf(channel), type + "",
                        String.valueOf(origin), String.valueOf(line)});

        // Lectura registros...
        if (c != null && c.getCount() > 0)
        {
            c.moveToFirst();
            // Resultado
            String description = c.isNull(0) ? null : c.getString(0);
            // Column indexes follow the SELECT order. Adding or moving a column shifts every index
            // below.
            int articleNumber = c.isNull(1) ? 0 : c.getInt(1);
            // NULL comes back as the sentinel used on insert. Otherwise the first character of the
            // stored text is used.
            char articleType = c.isNull(2) ? '*' : c.getString(2).charAt(0);
            String articleCode = c.isNull(3) ? null : c.getString(3);
            String lotCode = c.isNull(4) ? null : c.getString(4);
            long lotExpiryTime = c.isNull(5) ? 0 : c.getLong(5);
            String color = c.isNull(6) ? null : c.getString(6);
            String sizer = c.isNull(7) ? null : c.getString(7);
            int boxes = c.isNull(8) ? 0 : c.getInt(8);
            float multiplier = c.isNull(9) ? 0f : c.getFloat(9);
            float boxesUnits = c.isNull(10) ? 0f : c.getFloat(10);
            float quantity = c.isNull(11) ? 0f : c.getFloat(11);
            float price = c.isNull(12) ? 0f : c.getFloat(12);
            char priceOrigin = c.isNull(13) ? '*' : c.getString(13).charAt(0);
            float discount = c.isNull(14) ? 0f : c.getFloat(14);
            float discountAmount = c.isNull(15) ? 0f : c.getFloat(15);
            // Read as double. The 0f default is widened.
            double total = c.isNull(16) ? 0f : c.getDouble(16);
            String comment = c.isNull(17) ? null : c.getString(17);
            char offerOrigin = c.isNull(18) ? '*' : c.getString(18).charAt(0);
            char offerType = c.isNull(19) ? '*' : c.getString(19).charAt(0);
            String offerCode = c.isNull(20) ? null : c.getString(20);
            // Both NULL and any value other than 1 read as false.
            boolean offerIsGift = !c.isNull(21) && c.getInt(21) == 1;
            carLine = new CargoLine(number, channel, type, origin, line, description, articleNumber, articleType, articleCode, lotCode,
                    lotExpiryTime, color, sizer, boxes, multiplier, boxesUnits, quantity, price, priceOrigin,
                    discount, discountAmount, total, comment, offerOrigin, offerType, offerCode, offerIsGift);
        }
        if (c != null)
            c.close();

        // Retorna la línea.
        return carLine;
    }

    /**
     * Retorna las líneas de carga del documento con el estado temporal indicado.
     *
     * @param db      BBDD.
     * @param number  Nº del documento.
     * @param type    Tipo de documento.
     * @param channel Canal del documento.
     * @param origin  Nº origen del documento.
     * @return Líneas de carga.
     * @throws android.database.SQLException
     */
    static List<CargoLine> listTemporales(SQLiteDatabase db, int number, int channel, char type, int origin,
                                        boolean temporal)
    {
        // Bound in placeholder order, with the temporal state as 1 or 0 for TEMPORAL.
        String[] args =
                new String[]{String.valueOf(number), String.valueOf(channel), type + "", String.valueOf(origin),
                        String.valueOf(temporal ? 1 : 0)};
        CargoLine carLine = null;
        // Returned empty, never null, when no line matches.
        List<CargoLine> carLines = new ArrayList<CargoLine>();

        // Consulta.
        Cursor c = db.rawQuery("SELECT LINEA, DESCRIPCION, ARTICULO_AUTONUM, ARTICULO_TIPO, ARTICULO_CODIGO," +
                        " LOTE_CODIGO, LOTE_FECHA_CADUCIDAD, COLOR, SURTIDO, BULTOS, MULTIPLICADOR," +
                        " UNIDADES_CAJA, CANTIDAD, PRECIO, PRECIO_ORIGEN, DTO, DTO_IMPORTE," +
                        " TOTAL, OBSERVACION, OFERTA_ORIGEN, OFERTA_TIPO, OFERTA_CODIGO, OFERTA_ES_REGALO" +
                        " FROM CARGAS_LINEAS" +
                        " WHERE EJERCICIO=? AND CANAL=? AND TIPO=? AND NUMERO=? AND TEMPORAL=?",
                args);

        // Lectura registros...
        if (c != null && c.getCount() > 0)
        {
            // There is no ORDER BY, so lines come back in the order SQLite yields them and not
            // necessarily by LINEA.
            c.moveToFirst();
            do
            {
                // Resultado
                int line = c.getInt(0);
                // Indexes are one higher than in findLinea because LINEA is column 0.
                String description = c.isNull(1) ? null : c.getString(1);
                int articleNumber = c.isNull(2) ? 0 : c.getInt(2);
                char articleType = c.isNull(3) ? '*' : c.getString(3).charAt(0);
                String articleCode = c.isNull(4) ? null : c.getString(4);
                String lotCode = c.isNull(5) ? null : c.getString(5);
                long lotExpiryTime = c.isNull(6) ? 0 : c.getLong(6);
                String color = c.isNull(7) ? null : c.getString(7);
                String sizer = c.isNull(8) ? null : c.getString(8);
                int boxes = c.isNull(9) ? 0 : c.getInt(9);
                float multiplier = c.isNull(10) ? 0f : c.getFloat(10);
                float boxesUnits = c.isNull(11) ? 0f : c.getFloat(11);
                float quantity = c.isNull(12) ? 0f : c.getFloat(12);
                float price = c.isNull(13) ? 0f : c.getFloat(13);
                char priceOrigin = c.isNull(14) ? '*' : c.getString(14).charAt(0);
                float discount = c.isNull(15) ? 0f : c.getFloat(15);
                float discountAmount = c.isNull(16) ? 0f : c.getFloat(16);
                double total = c.isNull(17) ? 0f : c.getDouble(17);
                String comment = c.isNull(18) ? null : c.getString(18);
                char offerOrigin = c.isNull(19) ? '*' : c.getString(19).charAt(0);
                char offerType = c.isNull(20) ? '*' : c.getString(20).charAt(0);
                String offerCode = c.isNull(21) ? null : c.getString(21);
                boolean offerIsGift = !c.isNull(22) && c.getInt(22) == 1;
                carLine = new CargoLine(number, channel, type, origin, line, description, articleNumber, articleType, articleCode, lotCode,
                        lotExpiryTime, color, sizer, boxes, multiplier, boxesUnits, quantity, price, priceOrigin,
                        discount, discountAmount, total, comment, offerOrigin, offerType, offerCode, offerIsGift);

                carLines.add(carLine);
            }
            while (c.moveToNext());
        }
        if (c != null)
            c.close();

        // Retorna las líneas.
        return carLines;
    }

    /**
     * Retorna el nº de la línea para el documento.
     *
     * @param db      BBDD.
     * @param number  Nº del documento.
     * @param type    Tipo de documento.
     * @param channel Canal del documento.
     * @param origin  Nº origen del documento.
     * @return Nº de la línea.
     * @throws android.database.SQLException
     */
    private static int computeNextLinea(SQLiteDatabase db, int number, int channel, char type, int origin)
    {
        // MAX covers both temporal states, so a temporal line and a stored line never share a
        // number. Gaps are not reused: with lines 1, 2 and 5 the next is 6.
        int line = 0;
        // Consulta.
        Cursor c = db.rawQuery("SELECT MAX(LINEA) FROM CARGAS_LINEAS " +
                        "WHERE EJERCICIO=? AND CANAL=? AND TIPO=? AND NUMERO=?",
                new String[]{String.valueOf(number), String.valueOf(channel), type + "", String.valueOf(origin)});

        // Lectura registros...
        if (c != null && c.getCount() > 0)
        {
            // With no rows, MAX yields a single NULL, which reads as 0, so numbering starts at 1.
            c.moveToFirst();
            // Línea
            line = c.getInt(0);
            c.close();
        }

        // Retorna el nº de línea siguiente.
        return line + 1;
    }

    /**
     * Obtiene un listado de las cargas de una oferta concreta, opcionalmente sólo las de regalo.
     *
     * @param db        BBDD.
     * @param number    Nº del documento.
     * @param type      Tipo de documento.
     * @param channel   Canal del documento.
     * @param origin    Nº origen del documento.
     * @param offerCode Código de la oferta.
     * @param isGift    Si es true sólo devuelve las líneas creadas con las cantidades regalo, si no, todas.
     * @return Lista de cargas.
     */
    static List<CargoLine> listByOferta(SQLiteDatabase db, int number, int channel, char type, int origin,
                                      String offerCode, boolean isGift)
    {
        // Only lines whose offer origin is 'C' are listed. Lines in both temporal states are
        // included.
        String sql = "SELECT LINEA, DESCRIPCION, ARTICULO_AUTONUM, ARTICULO_TIPO, ARTICULO_CODIGO," +
                " LOTE_CODIGO, LOTE_FECHA_CADUCIDAD, COLOR, SURTIDO, BULTOS, MULTIPLICADOR," +
                " UNIDADES_CAJA, CANTIDAD, PRECIO, PRECIO_ORIGEN, DTO, DTO_IMPORTE," +
                " TOTAL, OBSERVACION, OFERTA_ORIGEN, OFERTA_TIPO, OFERTA_CODIGO, OFERTA_ES_REGALO" +
                " FROM CARGAS_LINEAS" +
                " WHERE EJERCICIO=? AND CANAL=? AND TIPO=? AND NUMERO=? AND OFERTA_CODIGO=? AND OFERTA_ORIGEN='C'";
        // With isGift, only gift lines of the offer are kept. Otherwise gift and non-gift lines
        // are both returned.
        if (isGift)
            sql = sql + "AND OFERTA_ES_REGALO=1";

        String[] args =
                new String[]{String.valueOf(number), String.valueOf(channel), type + "", String.valueOf(origin),
                        offerCode};
        CargoLine carLine = null;
        List<CargoLine> carLines = new ArrayList<CargoLine>();

        // Consulta.
        Cursor c = db.rawQuery(sql, args);

        // Lectura registros...
        if (c != null && c.getCount() > 0)
        {
            c.moveToFirst();
            do
            {
                // Resultado
                int line = c.getInt(0);
                String description = c.isNull(1) ? null : c.getString(1);
                int articleNumber = c.isNull(2) ? 0 : c.getInt(2);
                char articleType = c.isNull(3) ? '*' : c.getString(3).charAt(0);
                String articleCode = c.isNull(4) ? null : c.getString(4);
                String lotCode = c.isNull(5) ? null : c.getString(5);
                long lotExpiryTime = c.isNull(6) ? 0 : c.getLong(6);
                String color = c.isNull(7) ? null : c.getString(7);
                String sizer = c.isNull(8) ? null : c.getString(8);
                int boxes = c.isNull(9) ? 0 : c.getInt(9);
                float multiplier = c.isNull(10) ? 0f : c.getFloat(10);
                float boxesUnits = c.isNull(11) ? 0f : c.getFloat(11);
                float quantity = c.isNull(12) ? 0f : c.getFloat(12);
                float price = c.isNull(13) ? 0f : c.getFloat(13);
                char priceOrigin = c.isNull(14) ? '*' : c.getString(14).charAt(0);
                float discount = c.isNull(15) ? 0f : c.getFloat(15);
                float discountAmount = c.isNull(16) ? 0f : c.getFloat(16);
                double total = c.isNull(17) ? 0f : c.getDouble(17);
                String comment = c.isNull(18) ? null : c.getString(18);
                char offerOrigin = c.isNull(19) ? '*' : c.getString(19).charAt(0);
                char offerType = c.isNull(20) ? '*' : c.getString(20).charAt(0);
                // This reuses the parameter. Every row matched OFERTA_CODIGO, so the value read
                // equals the requested code.
                offerCode = c.isNull(21) ? null : c.getString(21);
                boolean offerIsGift = !c.isNull(22) && c.getInt(22) == 1;
                carLine = new CargoLine(number, channel, type, origin, line, description, articleNumber, articleType, articleCode, lotCode,
                        lotExpiryTime, color, sizer, boxes, multiplier, boxesUnits, quantity, price, priceOrigin,
                        discount, discountAmount, total, comment, offerOrigin, offerType, offerCode, offerIsGift);

                carLines.add(carLine);
            }
            while (c.moveToNext());
        }
        if (c != null)
            c.close();

        // Retorna las líneas.
        return carLines;
    }

    /**
     * Actualiza el estado de la línea a temporal o no temporal.
     *
     * @param db      BBDD.
     * @param number  Nº del documento.
     * @param type    Tipo de documento.
     * @param channel Canal del documento.
     * @param origin  Nº origen del documento.
     * @param line    Nº de la línea.
     * @param setTemp Si es true el registro se marca como temporal.
     * @throws android.database.SQLException
     */
    public static void setTemporal(SQLiteDatabase db, int number, int channel, char type, int origin, int line,
                                   boolean setTemp)
    {
        // Only TEMPORAL changes. The row is matched whatever its current state.
        ContentValues values = new ContentValues();

        // Marca la línea según 'setTemp'
        values.put("TEMPORAL", setTemp ? 1 : 0);

        // Actualiza la línea.
        db.update("CARGAS_LINEAS", values,
                "EJERCICIO=? AND CANAL=? AND TIPO=? AND NUMERO=? AND LINEA=?",
                new String[]{String.valueOf(number), String.valueOf(channel), String.valueOf(type),
                        String.valueOf(origin), String.valueOf(line)});
    }
}
