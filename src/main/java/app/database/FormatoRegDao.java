/*
 * Builds a query on FORMATOS_REG from two optional filters, the format ID and the group, and turns
 * each returned row into a FormatRecord. The filter values go into the parameter list in the same
 * order as their placeholders in the WHERE text. Rows come back ordered by ID_FORMATO. Null
 * numeric columns become 0, and null text columns become null.
 */
package app.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.render.FormatRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Tabla: <b>FORMATOS_REG</b>
 */
public class FormatoRegDao
{
    /**
     * Recoge los formatos filtrados por ID de formato y grupo.
     *
     * @param db            BBDD.
     * @param recordId      ID del formato (-1 para no filtrar).
     * @param recordOrigin  Grupo del formato ('*' para no filtrar).
     * @return Listado de formatos.
     */
    public static List<FormatRecord> listFormatos(SQLiteDatabase db, int recordId, char recordOrigin)
    {
        List<FormatRecord> formatos = new ArrayList<FormatRecord>();
        List<String> values = new ArrayList<String>();
        // If both filters are skipped, the selection stays empty with no arguments, so the query
        // returns every row of the table.
        String where = "";
        // The first flag records whether a condition is already present, so " AND " is added only
        // when both filters apply. For example, recordId 5 and group 'A' give "ID_FORMATO=? AND
        // GRUPO=?" with the arguments ["5", "A"].
        boolean first = true;

        // WHERE según tipo de origen del formato.
        if (recordId != -1)
        {
            where += "ID_FORMATO=?";
            values.add(String.valueOf(recordId));
            first = false;
        }
        if (recordOrigin != '*')
        {
            if (!first)
                where += " AND ";
            where += "GRUPO=?";
            // This argument is added after any ID argument, which keeps it aligned with the second
            // placeholder.
            values.add(String.valueOf(recordOrigin));
        }

        // Consulta para recoger todos los datos de cada Formato de la BBDD.
        String[] cols = {"ID_FORMATO", "ID", "GRUPO", "TIPO", "DESCRIPCION", "POS_X", "POS_Y",
                "ANCHO_MAX", "ALTO_MAX", "PADDING", "FONDO_COLOR", "BORDE_COLOR", "BORDE_GROSOR",
                "VALORADO", "ID_CONTENEDOR"};
        Cursor curFormatos = db.query("FORMATOS_REG", cols, where,
                values.toArray(new String[values.size()]), null, null, "ID_FORMATO");

        // Recoge los datos.
        if (curFormatos != null)
        {
            curFormatos.moveToFirst();
            // When there are no rows, the do-while loop is skipped and the list stays empty.
            if (curFormatos.getCount() != 0)
            {
                do
                {
                    FormatRecord reg;
                    // Campos principales.
                    int recordId2 = curFormatos.getInt(0);
                    int typeId = curFormatos.getInt(1);
                    char origin = curFormatos.getString(2).charAt(0);
                    String label = curFormatos.isNull(3) ? null : curFormatos.getString(3);
                    String description = curFormatos.isNull(4) ? null : curFormatos.getString(4);
                    int x = curFormatos.isNull(5) ? 0 : curFormatos.getInt(5);
                    int y = curFormatos.isNull(6) ? 0 : curFormatos.getInt(6);
                    int maxWidth = curFormatos.isNull(7) ? 0 : curFormatos.getInt(7);
                    int maxHeight = curFormatos.isNull(8) ? 0 : curFormatos.getInt(8);
                    int padding = curFormatos.isNull(9) ? 0 : curFormatos.getInt(9);
                    String bgColor = curFormatos.getString(10) != null ? curFormatos.getString(10) : null;
                    String borderColor = curFormatos.getString(11) != null ? curFormatos.getString(11) : null;
                    int borderWidth = curFormatos.isNull(12) ? 0 : curFormatos.getInt(12);
                    int rated = curFormatos.isNull(13) ? 0 : curFormatos.getInt(13);
                    // A null ID_CONTENEDOR is read as 0, the same default used for the other
                    // numeric columns.
                    int containerId = curFormatos.isNull(14) ? 0 : curFormatos.getInt(14);

                    // Guarda el registro.
                    reg = new FormatRecord(recordId2, typeId, origin, label, description, x, y, maxWidth, maxHeight, padding,
                            bgColor, borderColor, borderWidth, rated, containerId);
                    formatos.add(reg);
                }
                while (curFormatos.moveToNext());
            }
            curFormatos.close();
        }

        // The caller always gets a list, possibly empty, and never null.
        return formatos;
    }
}
