/*
 * Keeps report-type definitions in TIPOS_INFORMES, one row per ID, and rebuilds ReportType objects
 * from them. insertReportType writes each property to a fixed column, and both readers pass the
 * columns to the constructor in matching order, so all three methods must change together.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.render.ReportType;

import java.util.ArrayList;
import java.util.List;

public class ReportTypeDao {

    /**
     * Deletes the type with this ID; an unknown ID deletes nothing.
     */
    static void deleteReportType(SQLiteDatabase db, int tipoReporte) {
        db.delete("TIPOS_INFORMES", "ID=?", new String[]{String.valueOf(tipoReporte)});
    }

    static void deleteAllReportTypes(SQLiteDatabase db) {
        db.delete("TIPOS_INFORMES", null, null);
    }

    static boolean existsReportType(SQLiteDatabase db, int tipoReporte) {
        boolean existsTipoReporte = false;
        // COUNT(*) yields one row even when no type matches, so column 0 is read without an empty
        // check.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM TIPOS_INFORMES WHERE ID=? ",
                new String[]{String.valueOf(tipoReporte)} );
        cursor.moveToFirst();
        if ( cursor.getInt(0) > 0) {
            existsTipoReporte=true;
        }
        cursor.close();
        return existsTipoReporte;
    }

    static void insertReportType(SQLiteDatabase db, ReportType tipoReporte) {
        ContentValues values = new ContentValues();

        values.put("ID", tipoReporte.getId());
        // The symbol char is stored as a one-character string, which both readers turn back into a
        // char with charAt(0).
        values.put("TIPO", String.valueOf(tipoReporte.getSymbol()));
        values.put("DESCRIPCION", tipoReporte.getLabel());
        // This column mapping must match the ReportType constructor arguments used by both readers:
        // getX goes to PAGINA_ANCHO and comes back as the fourth argument.
        values.put("PAGINA_ANCHO", tipoReporte.getX());
        values.put("PAGINA_ALTO", tipoReporte.getY());
        values.put("PAGINA_MARGEN_X", tipoReporte.getWidth());
        values.put("PAGINA_MARGEN_Y", tipoReporte.getHeight());
        values.put("DETALLES_CANTIDAD", tipoReporte.getPadding());
        values.put("CABECERA_CANTIDAD", tipoReporte.getMargin());

        // insertOrThrow throws an SQLException instead of returning -1 when a constraint rejects
        // the row.
        db.insertOrThrow("TIPOS_INFORMES", null, values);
    }

    /**
     * Returns every stored type in whatever order SQLite yields, since there is no ORDER BY; an
     * empty table gives an empty list.
     */
    static List<ReportType> getReportTypes(SQLiteDatabase db) {

        ReportType reporte=null;
        List<ReportType> results =new ArrayList<>();

        int id=0;
        char symbol=' ';
        String label=null;

        int alto=0;
        int ancho=0;
        int margenX=0;
        int margenY=0;
        int byCount=0;
        int hdCount=0;

        Cursor cursor = db.rawQuery("SELECT ID, TIPO, DESCRIPCION, PAGINA_ANCHO, PAGINA_ALTO, "
                + "PAGINA_MARGEN_X,PAGINA_MARGEN_Y, DETALLES_CANTIDAD, CABECERA_CANTIDAD FROM TIPOS_INFORMES",  null);
        if ( cursor !=null ) {
            cursor.moveToFirst();
            if ( cursor.getCount()!=0 ) {
                do {
                    id=cursor.getInt(0);
                    symbol=cursor.getString(1).charAt(0);

                    // An empty DESCRIPCION is treated like NULL and becomes a null label.
                    if ( cursor.getString(2)!=null && !cursor.getString(2).isEmpty() )
                        label=cursor.getString(2);
                    else
                        label=null;

                    ancho=cursor.getInt(3);
                    alto=cursor.getInt(4);
                    margenX=cursor.getInt(5);
                    margenY=cursor.getInt(6);

                    byCount=cursor.getInt(7);
                    hdCount=cursor.getInt(8);

                    reporte=new ReportType(id,symbol,label,ancho,alto,margenX,margenY,byCount,hdCount);
                    results.add(reporte);
                } while(cursor.moveToNext());
            }
            cursor.close();
        }
        return results;
    }

    /**
     * Returns the type with this ID, or null when none exists; the ID is taken from the argument
     * rather than the row.
     */
    static ReportType getReportType(SQLiteDatabase db, int tipoInforme) {

        ReportType reporte=null;
        char symbol=' ';
        String label=null;

        int alto=0;
        int ancho=0;
        int margenX=0;
        int margenY=0;
        int byCount=0;
        int hdCount=0;

        Cursor cursor = db.rawQuery("SELECT TIPO, DESCRIPCION, PAGINA_ANCHO, PAGINA_ALTO, PAGINA_MARGEN_X, PAGINA_MARGEN_Y, DETALLES_CANTIDAD,CABECERA_CANTIDAD FROM TIPOS_INFORMES WHERE ID=?",  new String[]{String.valueOf(tipoInforme)});
        if ( cursor !=null ) {
            cursor.moveToFirst();
            if ( cursor.getCount()!=0 ) {
                symbol=cursor.getString(0).charAt(0);

                if ( cursor.getString(1)!=null && !cursor.getString(1).isEmpty() )
                    label=cursor.getString(1);
                else
                    label=null;

                ancho=cursor.getInt(2);
                alto=cursor.getInt(3);
                margenX=cursor.getInt(4);
                margenY=cursor.getInt(5);
                byCount=cursor.getInt(6);
                hdCount=cursor.getInt(7);
                reporte=new ReportType(tipoInforme,symbol,label,ancho,alto,margenX,margenY,byCount,hdCount);
            }  // Si no hay resultados se devuelve null
            cursor.close();
        }
        return reporte;
    }

}
