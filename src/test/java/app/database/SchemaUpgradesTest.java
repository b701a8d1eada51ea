/*
 * Checks LocalDatabase's open helper in one test, two ways: a new file opened at DATABASE_VERSION,
 * and a file hand-built to look like version 20, then reopened so the upgrade runs. schema reads a
 * database's tables and columns into sorted collections, so the two results compare as plain maps.
 * version20 starts from a fresh install and undoes what the upgrade steps do: it renames tables
 * back, drops the tables, columns and rows they add, and re-creates the old tables they copy from.
 * After the upgrade the test compares the schemas, the row count of TIPOS_INCIDENCIA and one
 * copied payment row.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.List;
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
        // TreeMap and TreeSet sort by name, so equality doesn't depend on the order tables and
        // columns were created in.
        Map<String, TreeSet<String>> tables = new TreeMap<>();
        // Leaves out SQLite's internal tables and Android's metadata table, which either kind of
        // file holds whatever the schema.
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
        // On a new file the helper creates the whole schema; on a file already at version 20 it
        // runs the upgrade from 20.
        return new LocalDatabase.DatabaseHelper(context, name, null, LocalDatabase.DATABASE_VERSION).getWritableDatabase();
    }

    /**
     * A database of version 20, the oldest one the steps upgrade (they start at 21): the tables no
     * step creates as a fresh install has them, less the columns the steps add, and the old tables
     * the steps copy from, with the columns they read.
     */
    private SQLiteDatabase version20(String name) {
        SQLiteDatabase db = open(name);
        // Each pair is current name, old name; renaming back gives the tables the names the steps
        // expect to rename.
        String[][] renamed = {{"VENTAS_SERVIDAS", "HISTORICO_VENTAS"}, {"VENTAS_PENDIENTES", "PEDIDOS_PENDIENTES"},
                {"CATALOGO_BUSQUEDAS", "HISTORIAL_CATALOGO"}, {"SERIES_LINEAS", "LIN_SERIES"}, {"SURTIDOS_LINEAS", "LIN_SURTIDOS"},
                {"CLIENTES_CONTACTOS", "CONTACTOS_CLIENTES"}, {"COBROS_TIPOS", "TIPOS_COBRO"}, {"DOCUMENTOS_LINEAS_DETALLES", "DETALLE_LINEAS"}};
        for (String[] names : renamed) {
            db.execSQL("ALTER TABLE " + names[0] + " RENAME TO " + names[1]);
        }
        // Tables to keep after the renames, under their old names; every other table of the fresh
        // schema is dropped below because some step creates it.
        List<String> kept = Arrays.asList(("ALMACENES ARTICULOS ARTICULOS_RELACIONADOS CLIENTES COBROS_PENDIENTES CODIGOS_POSTALES COD_ART_CLI COLORES "
                + "COLORESART EXISTENCIAS EXISTENCIAS_LOTES FAMILIAS FORMASPAGO IVAS LOTES MARCAS MONEDAS OFERTAS OFERTAS_ARTICULOS "
                + "OFERTAS_ARTICULOS_REGALO PAISES PRECIOSVENTA PRECIOS_ESCALONADOS PROVINCIAS REPRESENTANTES RUTAS RUTAS_VISITA "
                + "RUTAS_VISITA_CLIENTES RUTAS_VISITA_DIAS SERIES SURTIDOS TALLASART TALLASART_CODBARRAS TARIFAS TEMPORADAS "
                + "TIPOS_INCIDENCIA ZONAS CATALOGO HISTORICO_VENTAS PEDIDOS_PENDIENTES HISTORIAL_CATALOGO LIN_SERIES LIN_SURTIDOS "
                + "CONTACTOS_CLIENTES TIPOS_COBRO DETALLE_LINEAS").split(" "));
        // schema returns a new map, so dropping tables inside the loop doesn't disturb the
        // iteration.
        for (String table : schema(db).keySet()) {
            if (!kept.contains(table)) {
                db.execSQL("DROP TABLE " + table);
            }
        }
        // Each entry is a table followed by the columns steps add to it; FORMASPAGO DESFASADO, for
        // example, drops one column from FORMASPAGO.
        String[] added = {"ARTICULOS REFERENCIA TIENE_LLAMADA TEXTO_LLAMADA STOCK_CONTROL", "CLIENTES DRIVE_FOLDER_ID DOMICILIO_QLINK BANCO_NOMBRE BANCO_IBAN BANCO_SWIFT",
                "COBROS_PENDIENTES DESFASADO REPRESENTANTE REFERENCIA PENDIENTE_ORIGINAL", "FORMASPAGO DESFASADO", "TARIFAS TRASPASO",
                "RUTAS_VISITA_CLIENTES NO_VISITAR_HASTA DIAS_INTERVALO_OTROS", "REPRESENTANTES ALMACEN ALMACEN_CENTRAL",
                "PRECIOSVENTA PRECIO_MINIMO", "COD_ART_CLI TARIFA"};
        for (String columns : added) {
            String[] names = columns.split(" ");
            // Starts at 1 to skip the table name at index 0.
            for (int i = 1; i < names.length; i++) {
                db.execSQL("ALTER TABLE " + names[0] + " DROP COLUMN " + names[i]);
            }
        }
        // The count comparison after the upgrade expects the steps to put these rows back.
        db.execSQL("DELETE FROM TIPOS_INCIDENCIA WHERE CODIGO IN ('A','O')");
        // Old tables with column names only and no types, which SQLite accepts, enough for the
        // steps that read them when copying.
        String[] old = {"DOCUMENTOS (EJERCICIO, CANAL, TIPO, NUMERO, REPRESENTANTE, FECHA, FECHAENTREGA, CLIENTE, MONEDA, VALOR, TARIFA, ALMACEN, "
                + "DOMICILIO, TIPOIVA, PORCIVA, PORCRE, FPAGO, DTO1, DTO2, BRUTO, TOTALDTO1, TOTALDTO2, BASEIMP, TOTALIVA, TOTALRE, TOTAL, "
                + "IMPORTE_COBRADO, COBRO_TIPO, BULTOS, DEPARTAMENTO, VOLUMEN, PESO, FINALIZADO, DESCARGADO, ENTREGADO, OBSERVACIONES, ESTADO, "
                + "VALIDADO, USUARIO_BAJA, FECHA_BAJA, ORIGEN, EJERCICIO_SERVER, NUMERO_SERVER, CANTIDAD, PORC_RETENCION, IMP_RETENCION, PORTES, "
                + "FECHA_COBRADO, FECHA_CREACION, MARCA, TEMPORADA, FIRMANTE, OPERACION_TIPO, OPERACION_REF, ERP_EJERCICIO, ERP_NUMERO, "
                + "ERP_DEPARTAMENTO, ERP_DOCUMENTO, LOCAL_LINEAS_INSERTADAS_DESCARGADO, LOCAL_EMAIL_ENVIADO)",
                "COBROS_REALIZADOS (CLIENTE, CANAL, AUTONUM, EJERCICIO, CANAL_ERP, TIPO, NUMERO, FECHA_COBRO, IMPORTE_COBRO, TIPO_COBRO, FINALIZADO, DESCARGADO)",
                "INCIDENCIAS (CLIENTE, CANAL, AUTONUM, FECHA, TIPO, DOMICILIO, DETALLE, DESCARGADO)",
                "MOVIMIENTOS (FECHA, NUMERO, TABLA, HORA, REFERENCIA1, REFERENCIA2, REFERENCIA3, REFERENCIA4, ACCION)",
                "REPRESENTANTES_GPS (REPRESENTANTE, EJERCICIO, AUTONUM, FECHA, LATITUD, LONGITUD, ORIGEN, ORIGEN_REF)",
                "LINEAS (EJERCICIO, CANAL, TIPO, NUMERO, LINEA, DESCRIPCION, ARTICULO, TIPOART, COD_ARTICULO, CODCLIENTE, LOTE, FECHA_CADUCIDAD, "
                + "COLOR, ALMACEN, SURTIDO, NUMSERIE, BULTOS, MULTIPLICADOR, UNIDADES_CAJA, CANTIDAD, TARIFA, PRECIO, ORIGEN_PRECIO, DTO, "
                + "DTO_IMPORTE, PORCIVA, PORCRE, ORIGEN_OFERTA, TIPO_OFERTA, OFERTA_CODIGO, OFERTA_ES_REGALO, OBSERVACION, TOTAL)",
                "LINEAS_TEMP (LINEA)",
                "DOMICILIOS (AUTONUM, DOMICILIO, DESCRIPCION, DIRECCION, ANEXO_DIRECCION, CODIGO_POSTAL, POBLACION, CODIGO_PROVINCIA, PROVINCIA, "
                + "CODIGO_PAIS, PAIS, PREFIJO, TELEFONO1, TELEFONO2, FAX, CONTACTO, LATITUD, LONGITUD, FECHA_MODIFICACION)"};
        for (String table : old) {
            db.execSQL("CREATE TABLE " + table);
        }
        // Marked as version 20, so the next open at DATABASE_VERSION calls the helper's upgrade
        // from 20.
        db.setVersion(20);
        return db;
    }

    @Test
    public void freshInstallHasTheCurrentSchemaAndTheOldestOneIsUpgradedToItKeepingItsRows() {
        SQLiteDatabase fresh = open("fresh.db");
        Map<String, TreeSet<String>> current = schema(fresh);
        assertEquals(LocalDatabase.DATABASE_VERSION, fresh.getVersion());
        assertTrue(current.keySet().containsAll(Arrays.asList("MOVIMIENTOS", "CLIENTES", "ARTICULOS", "DOCUMENTOS", "COBROS_REALIZADOS",
                "GASTOS", "CARGAS", "INCIDENCIAS", "ORDENES_TRABAJO", "SERVICIOS", "PERIODOS", "REGISTROS", "TIPOS_INCIDENCIA")));
        // The row count of a fresh install, the reference for the upgraded file.
        long incidenceTypes = DatabaseUtils.queryNumEntries(fresh, "TIPOS_INCIDENCIA");
        fresh.close();

        SQLiteDatabase old = version20("old.db");
        // One row in the old layout, with the type under TIPO_COBRO; after the upgrade it has to
        // appear under COBRO_TIPO.
        old.execSQL("INSERT INTO COBROS_REALIZADOS (CLIENTE, CANAL, AUTONUM, EJERCICIO, CANAL_ERP, TIPO, NUMERO, IMPORTE_COBRO, TIPO_COBRO, "
                + "FINALIZADO, DESCARGADO) VALUES (5, 1, 3, 2020, 1, 'F', 7, 9.5, 'E', 1, 0)");
        // Closed so that the next open goes through a new helper that sees version 20.
        old.close();

        SQLiteDatabase upgraded = open("old.db");
        assertEquals(LocalDatabase.DATABASE_VERSION, upgraded.getVersion());
        // A fresh install's tables and columns, and what the steps leave that it lacks: the old LINEAS_TEMP and the
        // columns of the first SERVICIOS_PARTE that no step drops.
        Map<String, TreeSet<String>> tables = schema(upgraded);
        tables.remove("LINEAS_TEMP");
        tables.get("SERVICIOS_PARTE").removeAll(Arrays.asList("ALMACEN", "ARTICULO_MO", "DESCRIPCION_MO", "DTO", "HORAS", "PRECIO"));
        assertEquals(current, tables);
        // The upgraded file must hold as many incidence types as a fresh install, rows dropped at
        // version 20 included.
        assertEquals(incidenceTypes, DatabaseUtils.queryNumEntries(upgraded, "TIPOS_INCIDENCIA"));
        // The steps that copy a table into its new layout keep its rows, under the new column names.
        try (Cursor charge = upgraded.rawQuery("SELECT IMPORTE_COBRO, COBRO_TIPO, FINALIZADO FROM COBROS_REALIZADOS WHERE AUTONUM = 3", null)) {
            assertTrue(charge.moveToFirst());
            // Joins the three values into one string, so one assertion checks amount 9.5, type E
            // and flag 1.
            assertEquals("9.5 E 1", charge.getDouble(0) + " " + charge.getString(1) + " " + charge.getInt(2));
        }
        upgraded.close();
    }
}
