package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The open helper: a fresh install gets the whole schema, an older database is brought to it step by step. */
@RunWith(RobolectricTestRunner.class)
public class SchemaUpgradesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Every table with its column names. */
    private static Map<String, TreeSet<String>> schema(SQLiteDatabase db) {
        Map<String, TreeSet<String>> tables = new TreeMap<>();
        try (Cursor names = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' AND name<>'android_metadata'", null)) {
            while (names.moveToNext()) {
                TreeSet<String> columns = new TreeSet<>();
                try (Cursor info = db.rawQuery("PRAGMA table_info(" + names.getString(0) + ")", null)) {
                    while (info.moveToNext()) {
                        columns.add(info.getString(1));
                    }
                }
                tables.put(names.getString(0), columns);
            }
        }
        return tables;
    }

    private SQLiteDatabase open(String name) {
        return new AttachmentStore.DatabaseHelper(context, name, null, AttachmentStore.DATABASE_VERSION).getWritableDatabase();
    }

    @Test
    public void freshInstallHasTheCurrentSchemaAndAnOlderOneIsUpgradedToIt() {
        SQLiteDatabase fresh = open("fresh.db");
        Map<String, TreeSet<String>> current = schema(fresh);
        assertEquals(AttachmentStore.DATABASE_VERSION, fresh.getVersion());
        assertTrue(current.keySet().containsAll(java.util.Arrays.asList("MOVIMIENTOS", "CLIENTES", "ARTICULOS", "DOCUMENTOS", "COBROS_REALIZADOS",
                "GASTOS", "CARGAS", "INCIDENCIAS", "ORDENES_TRABAJO", "SERVICIOS", "PERIODOS", "REGISTROS", "TIPOS_INCIDENCIA")));
        fresh.close();

        // A database of version 75: the article stock flag of step 76 is not there yet.
        SQLiteDatabase old = open("old.db");
        for (String table : new String[] {"ARTICULOS", "CATALOGO"}) {
            old.execSQL("ALTER TABLE " + table + " DROP COLUMN STOCK_CONTROL");
        }
        old.setVersion(75);
        old.close();

        SQLiteDatabase upgraded = open("old.db");
        assertEquals(AttachmentStore.DATABASE_VERSION, upgraded.getVersion());
        assertEquals(current, schema(upgraded));
        upgraded.close();
    }
}
