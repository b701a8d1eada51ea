/*
 * Stores and looks up rate rows in the IVAS table, keyed by the CODIGO string, and converts them
 * to and from TaxRate objects. Every method runs on the SQLiteDatabase handed in by the caller and
 * closes any cursor it opens. The getMinGrade value is written to column IVA and getMaxGrade to
 * column RE. The readers pass those columns back to the TaxRate constructor in the same order, so
 * the two values stay paired across a round trip.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.document.model.TaxRate;

import java.util.ArrayList;
import java.util.List;

class IvaDao {

    static void deleteByCode(SQLiteDatabase db, String code) {
        // A null code deletes nothing, unlike deleteAll, which clears the whole table.
        if (code != null) {
            db.delete("IVAS", "CODIGO=?", new String[]{code});
        }
    }

    static void deleteAll(SQLiteDatabase db) {
        db.delete("IVAS", null, null);
    }

    static boolean exists(SQLiteDatabase db, String code) {
        boolean exists = false;
        if (code != null) {
            Cursor c = db.rawQuery("SELECT COUNT(*) FROM IVAS WHERE CODIGO=?",
                    new String[]{code});
            c.moveToFirst();
            exists = (c.getInt(0) > 0);
            c.close();
        }
        return exists;
    }

    static void insert(SQLiteDatabase db, TaxRate TaxRate) {
        ContentValues cv = new ContentValues();
        cv.put("CODIGO", TaxRate.getCode());
        cv.put("IVA", TaxRate.getMinGrade());
        cv.put("RE", TaxRate.getMaxGrade());
        // The timestamp is copied from the TaxRate as is, so a value of 0 is stored as 0, not
        // NULL; update below does the same.
        cv.put("FECHA_MODIFICACION", TaxRate.getTimestamp());
        db.insertOrThrow("IVAS", null, cv);
    }

    static void update(SQLiteDatabase db, TaxRate TaxRate) {
        ContentValues cv = new ContentValues();
        cv.put("IVA", TaxRate.getMinGrade());
        cv.put("RE", TaxRate.getMaxGrade());
        cv.put("FECHA_MODIFICACION", TaxRate.getTimestamp());
        db.update("IVAS", cv, "CODIGO=?", new String[]{TaxRate.getCode()});
    }

    static TaxRate findByCode(SQLiteDatabase db, String code) {
        TaxRate TaxRate = null;
        if (code != null) {
            Cursor c = db
                    .rawQuery(
                            "SELECT IVA, RE, FECHA_MODIFICACION FROM IVAS WHERE CODIGO=?",
                            new String[]{code});
            if (c != null) {
                c.moveToFirst();
                if (c.getCount() != 0) {
                    float ivaGrade = c.getFloat(0);
                    float reGrade = c.getFloat(1);
                    long ts = c.getLong(2);
                    TaxRate = new TaxRate(code, ivaGrade, reGrade, ts);
                }
                // The cursor is closed whether or not a row was found, so the early null return
                // path leaks nothing.
                c.close();
            }
        }
        return TaxRate;
    }

    /**
     * Returns every row except the one whose code is 'EXENTO', sorted ascending by CODIGO. With no
     * rows, or a null cursor, it returns an empty list rather than null, so callers can iterate
     * without a check.
     */
    static List<TaxRate> findAll(SQLiteDatabase db) {
        final List<TaxRate> exemptions = new ArrayList<>();
        final Cursor c = db
                .rawQuery(
                        "SELECT CODIGO, IVA, RE, FECHA_MODIFICACION FROM IVAS WHERE CODIGO<>'EXENTO' ORDER BY CODIGO ASC",
                        null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            do {
                String code = c.getString(0);
                float ivaGrade = c.getFloat(1);
                float rgGrade = c.getFloat(2);
                long ts = c.getLong(3);
                exemptions.add(new TaxRate(code, ivaGrade, rgGrade, ts));
            } while (c.moveToNext());
        }
        if (c != null) {
            c.close();
        }
        return exemptions;
    }
}
