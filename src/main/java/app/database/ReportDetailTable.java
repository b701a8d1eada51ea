package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.render.ReportDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * Tabla de detalles de informes.<br>
 * Clase que mantiene y gestiona el acceso de lectura y escritura de los
 * datos de la tabla de detalles de informes.
 */
public class ReportDetailTable {

    /**
     * Borra todos los detalles de los tipos de informes.<br>
     *
     * @param database Objeto para el acceso de lectura/escritura a la base de datos.
     */
    static void deleteAll(SQLiteDatabase database) {
        database.delete("TIPOS_INFORMES_DETALLES", null, null);
    }

    /**
     * Inserta detalle de tipo de informe en la base de datos.<br>
     *
     * @param database     Objeto para el acceso de lectura/escritura a la base de datos.
     * @param reportDetail Objeto que guarda los valores o campos del detalle del informe
     */
    static void insert(SQLiteDatabase database, ReportDetail reportDetail) {
        final ContentValues cv = new ContentValues();
        // Getters are paired with columns by position, not by name. For example, getX goes to ID
        // and getTop goes to POSICION_Y. This pairing must match the constructor argument order
        // used in findByIdAndGroup, or a saved detail will be read back with its fields swapped.
        cv.put("ID", reportDetail.getX());
        cv.put("REGISTRO", reportDetail.getY());
        // The group char is stored as a one-character string. It is read back with charAt(0),
        // which requires a non-empty value.
        cv.put("GRUPO", String.valueOf(reportDetail.getSymbol()));
        cv.put("ORDEN", reportDetail.getWidth());
        cv.put("DATO_TIPO", reportDetail.getLabel());
        cv.put("DATO_NOMBRE", reportDetail.getSubtitle());
        cv.put("POSICION_Y", reportDetail.getTop());
        cv.put("POSICION_X", reportDetail.getLeft());
        cv.put("LONGITUD", reportDetail.getMargin());
        cv.put("ESTILO_FUENTE", reportDetail.getCaption());
        cv.put("ALINEACION", reportDetail.getStyle());
        cv.put("ALTURA", reportDetail.getHeight());
        cv.put("PADDING", reportDetail.getBottom());
        cv.put("TAMANYO_FUENTE", reportDetail.getFormat());
        cv.put("VALORADO", reportDetail.getDepth());
        cv.put("DEPARTAMENTO", reportDetail.getZIndex());
        database.insertOrThrow("TIPOS_INFORMES_DETALLES", null, cv);
    }

    /**
     * Busca los detalles de un tipo de informe seg&uacute;n el id y el grupo al que pertenecen.<br>
     *
     * @param database Objeto para el acceso de lectura/escritura a la base de datos.
     * @param id       Identificador del informe.
     * @param group    Grupo al que pertenecen los detalles.
     * @return Lista de detalles del informe, o lista vac&iacute;a si no existe ninguno.
     */
    static List<ReportDetail> findByIdAndGroup(SQLiteDatabase database, int id, char group) {
        final List<ReportDetail> reportDetails = new ArrayList<ReportDetail>();
        // The group char is bound as its one-character string, so it must match the text written
        // by insert.
        final String[] args = new String[]{String.valueOf(id), String.valueOf(group)};
        // The SELECT list order sets the cursor indices 0 to 14 read below. Adding or moving a
        // column means renumbering every getter call.
        final String sql = "SELECT REGISTRO,"
                + "GRUPO, "
                + "ORDEN, "
                + "DATO_TIPO, "
                + "DATO_NOMBRE, "
                + "POSICION_Y, "
                + "POSICION_X, "
                + "LONGITUD, "
                + "ESTILO_FUENTE, "
                + "ALINEACION, "
                + "ALTURA, "
                + "PADDING, "
                + "TAMANYO_FUENTE, "
                + "VALORADO, "
                + "DEPARTAMENTO"
                + " FROM TIPOS_INFORMES_DETALLES WHERE ID=? AND GRUPO=?";
        final Cursor cursor = database.rawQuery(sql, args);
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() != 0) {
                do {
                    final int register = cursor.getInt(0);
                    // Throws if GRUPO is null or empty. Rows written by insert always hold one
                    // character.
                    final char group2 = cursor.getString(1).charAt(0);
                    final int order = cursor.getInt(2);
                    final String datatype = cursor.getString(3);
                    final String dataname = cursor.getString(4);
                    final int position_y = cursor.getInt(5);
                    final int position_x = cursor.getInt(6);
                    final int length = cursor.getInt(7);
                    final String fontstyle = cursor.getString(8);
                    final int alignment = cursor.getInt(9);
                    final int height = cursor.getInt(10);
                    final int padding = cursor.getInt(11);
                    final int fontsize = cursor.getInt(12);
                    final int rated = cursor.getInt(13);
                    final int department = cursor.getInt(14);
                    // ID is not selected; the id argument is passed through, since every returned
                    // row already matches it.
                    reportDetails.add(new ReportDetail(id, register, group2, order, datatype, dataname,
                            position_y, position_x, length, fontstyle, alignment,
                            height, padding, fontsize, rated, department));
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        return reportDetails;
    }
}
