/*
 * Maps SalesRep objects to rows of the REPRESENTANTES table, keyed by the integer CODIGO, which is
 * passed to SQLite as a string argument. insert and update write the same columns apart from
 * CODIGO itself. Both store a zero channel, tariff, warehouse or central warehouse as NULL, and
 * both set FECHA_MODIFICACION to the current time rather than to anything held by the SalesRep.
 * findByCode reverses the mapping. Every method uses the caller's open SQLiteDatabase and closes
 * the cursors it opens.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.document.model.SalesRep;

import java.util.Calendar;

@SuppressWarnings("Duplicates")
class SalesRepDao {

    /**
     * Deleting a code that has no row removes nothing and raises no error.
     */
    static void deleteByCode(SQLiteDatabase db, int code) {
        db.delete("REPRESENTANTES", "CODIGO=?",
                new String[]{String.valueOf(code)});
    }

    static void deleteAll(SQLiteDatabase db) {
        db.delete("REPRESENTANTES", null, null);
    }

    /**
     * Returns true when at least one row has this code. A caller can use it to choose between
     * insert and update.
     */
    static boolean exists(SQLiteDatabase db, int code) {
        Cursor c = db.rawQuery(
                "SELECT COUNT(*) FROM REPRESENTANTES WHERE CODIGO=?",
                new String[]{String.valueOf(code)});
        c.moveToFirst();
        boolean exists = (c.getInt(0) > 0);
        c.close();
        return exists;
    }

    static void insert(SQLiteDatabase db, SalesRep salesRep) {
        ContentValues cv = new ContentValues();
        cv.put("CODIGO", salesRep.getCode());
        cv.put("NOMBRE", salesRep.getName());
        // Zero means not set for channel and tariff and is written as NULL. For example, a tariff
        // of 0 leaves TARIFA NULL, while a tariff of 3 stores 3.
        if (salesRep.getChannel() != 0)
            cv.put("CANAL", salesRep.getChannel());
        else
            cv.putNull("CANAL");
        if (salesRep.getTariff() != 0)
            cv.put("TARIFA", salesRep.getTariff());
        else
            cv.putNull("TARIFA");
        // Totals, salary, the twelve monthly objectives OBJETIVO_M1 to OBJETIVO_M12 and minimum
        // sales are written as given, including zero.
        cv.put("TOTALCOMISION", salesRep.getTotalCommission());
        cv.put("TOTALVENTAS", salesRep.getTotalSales());
        cv.put("SUELDO_BASE", salesRep.getBaseSalary());
        cv.put("OBJETIVO_M1", salesRep.getObjectiveM1());
        cv.put("OBJETIVO_M2", salesRep.getObjectiveM2());
        cv.put("OBJETIVO_M3", salesRep.getObjectiveM3());
        cv.put("OBJETIVO_M4", salesRep.getObjectiveM4());
        cv.put("OBJETIVO_M5", salesRep.getObjectiveM5());
        cv.put("OBJETIVO_M6", salesRep.getObjectiveM6());
        cv.put("OBJETIVO_M7", salesRep.getObjectiveM7());
        cv.put("OBJETIVO_M8", salesRep.getObjectiveM8());
        cv.put("OBJETIVO_M9", salesRep.getObjectiveM9());
        cv.put("OBJETIVO_M10", salesRep.getObjectiveM10());
        cv.put("OBJETIVO_M11", salesRep.getObjectiveM11());
        cv.put("OBJETIVO_M12", salesRep.getObjectiveM12());
        cv.put("VENTAS_MINIMAS", salesRep.getMinimumSales());
        // The warehouse fields follow the same zero-to-NULL rule. findByCode reads a NULL ALMACEN
        // or ALMACEN_CENTRAL back as 0, so a zero value survives a round trip.
        if (salesRep.getWarehouse() != 0)
            cv.put("ALMACEN", salesRep.getWarehouse());
        else
            cv.putNull("ALMACEN");
        if (salesRep.getCentralWarehouse() != 0)
            cv.put("ALMACEN_CENTRAL", salesRep.getCentralWarehouse());
        else
            cv.putNull("ALMACEN_CENTRAL");

        // The stored modification time is the clock time of this insert, not a value taken from
        // the SalesRep.
        final Calendar calendar = Calendar.getInstance();
        cv.put("FECHA_MODIFICACION", calendar.getTimeInMillis());
        // insertOrThrow raises an SQLException on a constraint failure instead of returning -1.
        db.insertOrThrow("REPRESENTANTES", null, cv);
    }

    static void update(SQLiteDatabase db, SalesRep salesRep) {
        ContentValues cv = new ContentValues();
        cv.put("NOMBRE", salesRep.getName());
        if (salesRep.getChannel() != 0)
            cv.put("CANAL", salesRep.getChannel());
        else
            cv.putNull("CANAL");
        if (salesRep.getTariff() != 0)
            cv.put("TARIFA", salesRep.getTariff());
        else
            cv.putNull("TARIFA");
        cv.put("TOTALCOMISION", salesRep.getTotalCommission());
        cv.put("TOTALVENTAS", salesRep.getTotalSales());
        cv.put("SUELDO_BASE", salesRep.getBaseSalary());
        cv.put("OBJETIVO_M1", salesRep.getObjectiveM1());
        cv.put("OBJETIVO_M2", salesRep.getObjectiveM2());
        cv.put("OBJETIVO_M3", salesRep.getObjectiveM3());
        cv.put("OBJETIVO_M4", salesRep.getObjectiveM4());
        cv.put("OBJETIVO_M5", salesRep.getObjectiveM5());
        cv.put("OBJETIVO_M6", salesRep.getObjectiveM6());
        cv.put("OBJETIVO_M7", salesRep.getObjectiveM7());
        cv.put("OBJETIVO_M8", salesRep.getObjectiveM8());
        cv.put("OBJETIVO_M9", salesRep.getObjectiveM9());
        cv.put("OBJETIVO_M10", salesRep.getObjectiveM10());
        cv.put("OBJETIVO_M11", salesRep.getObjectiveM11());
        cv.put("OBJETIVO_M12", salesRep.getObjectiveM12());
        cv.put("VENTAS_MINIMAS", salesRep.getMinimumSales());
        if (salesRep.getWarehouse() != 0)
            cv.put("ALMACEN", salesRep.getWarehouse());
        else
            cv.putNull("ALMACEN");
        if (salesRep.getCentralWarehouse() != 0)
            cv.put("ALMACEN_CENTRAL", salesRep.getCentralWarehouse());
        else
            cv.putNull("ALMACEN_CENTRAL");

        final Calendar calendar = Calendar.getInstance();
        cv.put("FECHA_MODIFICACION", calendar.getTimeInMillis());
        // Matches by CODIGO. If no row has this code, nothing is written and no error is raised,
        // so update alone never creates a row.
        db.update("REPRESENTANTES", cv, "CODIGO=?", new String[]{String.valueOf(salesRep.getCode())});

    }

    /**
     * Returns null when no row has this code. Otherwise builds a SalesRep from the first match,
     * taking the code from the argument rather than from the row.
     */
    static SalesRep findByCode(SQLiteDatabase db, int code) {
        SalesRep salesRep = null;
        Cursor c = db
                .rawQuery(
                        "SELECT NOMBRE, CANAL, TARIFA, TOTALCOMISION, TOTALVENTAS, SUELDO_BASE, OBJETIVO_M1, OBJETIVO_M2, OBJETIVO_M3, OBJETIVO_M4, OBJETIVO_M5, OBJETIVO_M6, OBJETIVO_M7, OBJETIVO_M8, OBJETIVO_M9, OBJETIVO_M10, OBJETIVO_M11, OBJETIVO_M12, VENTAS_MINIMAS, ALMACEN, ALMACEN_CENTRAL, FECHA_MODIFICACION FROM REPRESENTANTES WHERE CODIGO=?",
                        new String[]{String.valueOf(code)});
        if (c != null) {
            c.moveToFirst();
            if (c.getCount() != 0) {
                String name = c.getString(0);
                // Channel and tariff are read with getInt directly. Every column from
                // TOTALCOMISION on is checked with isNull first and defaults to 0 or 0.0.
                int channel = c.getInt(1);
                int tariff = c.getInt(2);
                double totalCommission = (!c.isNull(3) ? c.getDouble(3) : 0.0);
                double totalSales = (!c.isNull(4) ? c.getDouble(4) : 0.0);
                double baseSalary = (!c.isNull(5) ? c.getDouble(5) : 0.0);
                double objectiveM1 = (!c.isNull(6) ? c.getDouble(6) : 0.0);
                double objectiveM2 = (!c.isNull(7) ? c.getDouble(7) : 0.0);
                double objectiveM3 = (!c.isNull(8) ? c.getDouble(8) : 0.0);
                double objectiveM4 = (!c.isNull(9) ? c.getDouble(9) : 0.0);
                double objectiveM5 = (!c.isNull(10) ? c.getDouble(10) : 0.0);
                double objectiveM6 = (!c.isNull(11) ? c.getDouble(11) : 0.0);
                double objectiveM7 = (!c.isNull(12) ? c.getDouble(12) : 0.0);
                double objectiveM8 = (!c.isNull(13) ? c.getDouble(13) : 0.0);
                double objectiveM9 = (!c.isNull(14) ? c.getDouble(14) : 0.0);
                double objectiveM10 = (!c.isNull(15) ? c.getDouble(15) : 0.0);
                double objectiveM11 = (!c.isNull(16) ? c.getDouble(16) : 0.0);
                double objectiveM12 = (!c.isNull(17) ? c.getDouble(17) : 0.0);
                double minimumSales = (!c.isNull(18) ? c.getDouble(18) : 0.0);
                int warehouse = (!c.isNull(19) ? c.getInt(19) : 0);
                int centralWarehouse = (!c.isNull(20) ? c.getInt(20) : 0);
                // A NULL FECHA_MODIFICACION is returned as timestamp 0.
                long ts = (!c.isNull(21) ? c.getLong(21) : 0);
                salesRep = new SalesRep(code, name, channel, tariff,
                        totalCommission, totalSales, baseSalary, objectiveM1,
                        objectiveM2, objectiveM3, objectiveM4, objectiveM5,
                        objectiveM6, objectiveM7, objectiveM8, objectiveM9,
                        objectiveM10, objectiveM11, objectiveM12,
                        minimumSales, warehouse, centralWarehouse, ts);
            }
            c.close();
        }
        return salesRep;
    }
}
