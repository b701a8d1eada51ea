/*
 * Static helpers read and write CONTRATOS_MANT_TIPOS rows, keyed by CODIGO, through a
 * SQLiteDatabase the caller passes in. insert and update build the same column set, writing SQL
 * NULL for a null string or a zero int, and find turns NULL back into null or 0, so those values
 * round-trip. exists lets a caller choose between insert and update. No method here opens, closes
 * or begins a transaction on the database.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.jobs.ContractType;

/**
 * Maps ContractType onto CONTRATOS_MANT_TIPOS: getDecimals to DURACION, getId to SECCION, getUnit to
 * OBSERVACIONES and getPrice to DTO_HORAS.
 */
public class ContractTypeDao {

    /**
     * Removes every row whose CODIGO equals code; when none match, the call changes nothing.
     */
    static void delete(SQLiteDatabase db, String code) {
        db.delete("CONTRATOS_MANT_TIPOS", "CODIGO=?", new String[] { code});
    }

    static void deleteAll(SQLiteDatabase db) {
        db.delete("CONTRATOS_MANT_TIPOS", null, null);
    }

    static boolean exists(SQLiteDatabase db, String code) {
        boolean result;

        // COUNT(*) always yields exactly one row, so moveToFirst and getInt(0) are valid even when
        // no row matches; the result is true for one or more matches.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM CONTRATOS_MANT_TIPOS WHERE CODIGO=?",new String[] {code});
        cursor.moveToFirst();
        result = cursor.getInt(0) > 0;
        cursor.close();

        return result;
    }

    static void insert(SQLiteDatabase db, ContractType type){
        ContentValues record = new ContentValues();
        record.put("CODIGO", type.getCode());
        if (type.getName() != null)
            record.put("NOMBRE", type.getName());
        else
            record.putNull("NOMBRE");
        // A getDecimals of 0 is stored as NULL, not 0, and find reads NULL back as 0, so the value
        // round-trips even though no row holds a literal 0 here.
        if (type.getDecimals() != 0)
            record.put("DURACION", type.getDecimals());
        else
            record.putNull("DURACION");
        if (type.getId() != 0)
            record.put("SECCION", type.getId());
        else
            record.putNull("SECCION");
        if (type.getUnit() != null)
            record.put("OBSERVACIONES", type.getUnit());
        else
            record.putNull("OBSERVACIONES");
        // DTO_HORAS is always written, so a price of 0 is stored as 0 rather than NULL.
        record.put("DTO_HORAS", type.getPrice());

        // insertOrThrow throws SQLException instead of returning -1 when the row cannot be
        // inserted, so constraint failures reach the caller.
        db.insertOrThrow("CONTRATOS_MANT_TIPOS", null, record);
    }

    /**
     * Rewrites every column of each row matching the type's code, CODIGO included with its same
     * value; if no row matches, nothing is written and no row is created.
     */
    static void update(SQLiteDatabase db, ContractType type) {
        ContentValues record = new ContentValues();
        record.put("CODIGO", type.getCode());
        if (type.getName() != null)
            record.put("NOMBRE", type.getName());
        else
            record.putNull("NOMBRE");
        if (type.getDecimals() != 0)
            record.put("DURACION", type.getDecimals());
        else
            record.putNull("DURACION");
        if (type.getId() != 0)
            record.put("SECCION", type.getId());
        else
            record.putNull("SECCION");
        if (type.getUnit() != null)
            record.put("OBSERVACIONES", type.getUnit());
        else
            record.putNull("OBSERVACIONES");
        record.put("DTO_HORAS", type.getPrice());

        db.update("CONTRATOS_MANT_TIPOS", record, "CODIGO=?", new String[] { type.getCode() });
    }

    static ContractType find(SQLiteDatabase db, String code) {
        ContractType type = null;
        String name, note;
        int duration, section;
        float discount;

        // A null code returns null without querying.
        if (code != null) {
            Cursor cursor = db.rawQuery("SELECT NOMBRE, DURACION, SECCION, OBSERVACIONES, DTO_HORAS" +
                            " FROM CONTRATOS_MANT_TIPOS WHERE CODIGO=?",
                    new String[]{code});
            if (cursor != null) {
                cursor.moveToFirst();
                // An empty cursor leaves type as null; with several matches only the first row is
                // read.
                if (cursor.getCount() != 0) {
                    name = (cursor.isNull(0)) ? null : cursor.getString(0);
                    duration = (cursor.isNull(1)) ? 0 : cursor.getInt(1);
                    section = (cursor.isNull(2)) ? 0 : cursor.getInt(2);
                    note = (cursor.isNull(3)) ? null : cursor.getString(3);
                    // A NULL DTO_HORAS becomes a price of 0, as a zero price is stored by insert
                    // and update.
                    discount = (cursor.isNull(4)) ? 0 : cursor.getFloat(4);
                    type = new ContractType(code, name, duration, section, note, discount);
                }
                cursor.close();
            }
        }
        return type;
    }
}
