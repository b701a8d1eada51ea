package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.document.Document2;
import app.util.FileTools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Schema changes applied one step at a time. No method checks the current schema first. Apart from
 * the CREATE TABLE IF NOT EXISTS statements, each step fails if it runs twice.
 */
public class SchemaUpgrades {
    /** Añade la columna DETALLES a HISTORICO_SERVICIOS y las columnas
     * MARCA, MODELO y UBICACION a CENTROS_COSTE. */
    private static void addServiceAndCostCenterColumns(SQLiteDatabase db) {
        // SQLite rejects ADD COLUMN for a column that already exists. If any of these four
        // statements fails, the later ones are not reached.
        db.execSQL("ALTER TABLE HISTORICO_SERVICIOS ADD COLUMN DETALLES TEXT");
        db.execSQL("ALTER TABLE CENTROS_COSTE ADD COLUMN MARCA TEXT");
        db.execSQL("ALTER TABLE CENTROS_COSTE ADD COLUMN MODELO TEXT");
        db.execSQL("ALTER TABLE CENTROS_COSTE ADD COLUMN UBICACION TEXT");
    }

    /**
     * Creates the attachments table for services, with one row per attached file.
     */
    private static void createServiceAttachmentsTable(SQLiteDatabase db) {
        // IF NOT EXISTS lets this statement run again without error. Attachment lines are numbered
        // per service by LINEA, and they follow their service on update or delete while foreign
        // keys are enforced.
        db.execSQL("CREATE TABLE IF NOT EXISTS SERVICIOS_ADJUNTOS("
                + " AUTONUM            INTEGER NOT NULL,"
                + " LINEA              SMALLINT NOT NULL,"
                + " FILE_NAME          TEXT,"
                + " FILE_MIME          TEXT,"
                + " LOCAL_PATH         TEXT,"
                + " DRIVE_ID           TEXT,"      // GoogleDrive fileId
                + " DRIVE_WEBLINK      TEXT,"
                + " DRIVE_CONTENTLINK  TEXT"
                + ", PRIMARY KEY (AUTONUM,LINEA)"
                + ", FOREIGN KEY (AUTONUM) REFERENCES SERVICIOS (AUTONUM)"
                + " ON DELETE CASCADE ON UPDATE CASCADE"
                + " )");
    }

    /**
     * Adds the Drive folder column to the attachments table.
     */
    private static void addAttachmentDriveFolderColumn(SQLiteDatabase db) {
        // Needs SERVICIOS_ADJUNTOS to exist already. ADD COLUMN fails if DRIVE_FOLDER_ID is
        // already present, so this must run only once.
        db.execSQL("ALTER TABLE SERVICIOS_ADJUNTOS ADD COLUMN DRIVE_FOLDER_ID TEXT");
    }

    /** Reconstruye la tabla MOVIMIENTOS añadiendo la columna TIPO a la clave
     * primaria, pasando los datos por una tabla intermedia:
     * 1) Copia los movimientos a la tabla intermedia.
     * 2) Borra la tabla original.
     * 3) Reconstruye la tabla.
     * 4) Vuelve a copiar los movimientos y borra la tabla intermedia. */
    private static void rebuildMovementsTable(SQLiteDatabase database) {
        // 1.1) Creo una tabla intermedia igual a MOVIMIENTOS.
        database.execSQL("CREATE TABLE MOVIMIENTOS_bak (FECHA                    INTEGER NOT NULL," +
                " NUMERO                   INTEGER NOT NULL, TABLA                    VARCHAR(50) NOT NULL," +
                " HORA                     INTEGER NOT NULL, REFERENCIA1              VARCHAR(25) NOT NULL," +
                " REFERENCIA2              VARCHAR(25), REFERENCIA3              VARCHAR(25), " +
                "REFERENCIA4              VARCHAR(25)," +
                " REFERENCIA5              VARCHAR(25), REFERENCIA6              VARCHAR(25), " +
                "REFERENCIA7              VARCHAR(25)," +
                " REFERENCIA8              VARCHAR(25), ACCION                   VARCHAR(5), PRIMARY KEY (FECHA,NUMERO))");
        // 1.2) Paso todas las líneas de MOVIMIENTOS a la tabla intermedia.
        database.execSQL("INSERT INTO MOVIMIENTOS_bak SELECT FECHA, NUMERO, TABLA, HORA, " +
                "REFERENCIA1, REFERENCIA2, REFERENCIA3, REFERENCIA4," +
                " REFERENCIA5, REFERENCIA6, REFERENCIA7, REFERENCIA8, ACCION FROM MOVIMIENTOS");
        // 2) Borro la tabla original.
        database.execSQL("DROP TABLE MOVIMIENTOS");
        // 3) Reconstruyo la tabla MOVIMIENTOS con la nueva estructura.
        database.execSQL("CREATE TABLE MOVIMIENTOS (FECHA                    INTEGER NOT NULL," +
                " NUMERO                   INTEGER NOT NULL, TIPO                     VARCHAR(1) NOT " +
                "NULL, TABLA                    VARCHAR(50) NOT NULL," +
                " HORA                     INTEGER NOT NULL, REFERENCIA1              VARCHAR(25) NOT" +
                " NULL, REFERENCIA2              VARCHAR(25), REFERENCIA3              VARCHAR(25), " +
                "REFERENCIA4              VARCHAR(25),"
                + " REFERENCIA5              VARCHAR(25), REFERENCIA6              VARCHAR(25), " +
                "REFERENCIA7              VARCHAR(25),"
                + " REFERENCIA8              VARCHAR(25), ACCION                   VARCHAR(5), " +
                "PRIMARY KEY (FECHA,NUMERO,TIPO))");
        // 4.1) Vuelvo a añadir los movimientos. El campo Tipo siempre se fija en "L".
        database.execSQL("INSERT INTO MOVIMIENTOS SELECT FECHA, NUMERO, 'L', TABLA, HORA, " +
                "REFERENCIA1, REFERENCIA2, REFERENCIA3, REFERENCIA4, REFERENCIA5, " +
                "REFERENCIA6, REFERENCIA7, REFERENCIA8, ACCION FROM MOVIMIENTOS_bak");
        // 4.2) Borro la tabla intermedia.
        database.execSQL("DROP TABLE MOVIMIENTOS_bak");
    }

    /** Añade la columna con la carpeta de Drive de cada servicio. */
    private static void addServiceDriveFolderColumn(SQLiteDatabase db) {
        // Needs SERVICIOS to exist, and like every ADD COLUMN here it cannot be repeated.
        db.execSQL("ALTER TABLE SERVICIOS ADD COLUMN DRIVE_FOLDER_ID TEXT");
    }

    /** Cambios de base datos para los informes y los datos de cliente de las ordenes de trabajo. */
    private static void createReportTablesAndClientColumns(SQLiteDatabase db) {
        // Tipos de Informes.
        db.execSQL("CREATE TABLE IF NOT EXISTS TIPOS_INFORMES ("
                + "ID                        SMALLINT NOT NULL, "

                + "TIPO                      VARCHAR(1) NOT NULL, "
                + "DESCRIPCION               VARCHAR(50), "
                + "PAGINA_ANCHO              SMALLINT DEFAULT 0 NOT NULL, "
                + "PAGINA_ALTO               SMALLINT DEFAULT 0 NOT NULL, "
                + "PAGINA_MARGEN             SMALLINT DEFAULT 0 NOT NULL, "
                + "DETALLES_CANTIDAD         SMALLINT DEFAULT 0 NOT NULL, "

                + "PRIMARY KEY (ID)"
                + ")");

        // Both cascades apply only when SQLite foreign key enforcement is enabled on the
        // connection. Each detail row is keyed by its report ID plus REGISTRO.
        db.execSQL("CREATE TABLE IF NOT EXISTS TIPOS_INFORMES_DETALLES ("
                + "ID                        SMALLINT NOT NULL, "

                + "REGISTRO                  SMALLINT NOT NULL, "
                + "GRUPO                     VARCHAR(1) NOT NULL, "
                + "ORDEN                     SMALLINT DEFAULT 1 NOT NULL, "
                + "DATO_TIPO                 VARCHAR(4) NOT NULL, "
                + "DATO_NOMBRE               VARCHAR(100) NOT NULL, "
                + "POSICION_Y                SMALLINT DEFAULT 0 NOT NULL, "
                + "POSICION_X                SMALLINT DEFAULT 0 NOT NULL, "
                + "LONGITUD                  SMALLINT DEFAULT 0 NOT NULL, "
                + "ESTILO_FUENTE             VARCHAR(3) NOT NULL, "
                + "ALINEACION                SMALLINT DEFAULT 0 NOT NULL, "

                + "PRIMARY KEY (ID,REGISTRO),"
                + "FOREIGN KEY (ID) REFERENCES TIPOS_INFORMES(ID)"
                + " ON UPDATE CASCADE ON DELETE CASCADE"
                + ")");

        // Columnas con los datos del cliente en la orden de trabajo.
        db.execSQL("ALTER TABLE ORDENES_TRABAJO ADD COLUMN CLI_NIF VARCHAR(20)");
        // Existing orders get NULL in every new CLI_ column. The backfill relies on this, since it
        // selects rows by CLI_NOMBRE IS NULL and CLI_DIRECCION IS NULL, so these columns must
        // exist before it runs.
        db.execSQL("ALTER TABLE ORDENES_TRABAJO ADD COLUMN CLI_NOMBRE VARCHAR(50)");
        db.execSQL("ALTER TABLE ORDENES_TRABAJO ADD COLUMN CLI_MARCA VARCHAR(35)");
        db.execSQL("ALTER TABLE ORDENES_TRABAJO ADD COLUMN CLI_DIRECCION VARCHAR(45)");
        db.execSQL("ALTER TABLE ORDENES_TRABAJO ADD COLUMN CLI_ANEXO_DIRECCION VARCHAR(45)");
        db.execSQL("ALTER TABLE ORDENES_TRABAJO ADD COLUMN CLI_CODIGO_POSTAL VARCHAR(12)");
        db.execSQL("ALTER TABLE ORDENES_TRABAJO ADD COLUMN CLI_POBLACION VARCHAR(35)");
        db.execSQL("ALTER TABLE ORDENES_TRABAJO ADD COLUMN CLI_PROVINCIA VARCHAR(25)");
        db.execSQL("ALTER TABLE ORDENES_TRABAJO ADD COLUMN CLI_CODIGO_PAIS VARCHAR(2)");
        db.execSQL("ALTER TABLE ORDENES_TRABAJO ADD COLUMN CLI_PAIS VARCHAR(25)");
        db.execSQL("ALTER TABLE ORDENES_TRABAJO ADD COLUMN CLI_PREFIJO VARCHAR(6)");
        db.execSQL("ALTER TABLE ORDENES_TRABAJO ADD COLUMN CLI_TELEFONO1 VARCHAR(20)");
        db.execSQL("ALTER TABLE ORDENES_TRABAJO ADD COLUMN CLI_TELEFONO2 VARCHAR(20)");
        db.execSQL("ALTER TABLE ORDENES_TRABAJO ADD COLUMN CLI_FAX VARCHAR(20)");
        db.execSQL("ALTER TABLE ORDENES_TRABAJO ADD COLUMN CLI_E_MAIL VARCHAR(60)");
        db.execSQL("ALTER TABLE ORDENES_TRABAJO ADD COLUMN CLI_CONTACTO VARCHAR(35)");
        db.execSQL("ALTER TABLE ORDENES_TRABAJO ADD COLUMN CLI_PROFESIONAL VARCHAR(1)");
    }

    /** Rellena los datos del cliente de las ordenes de trabajo a partir
     * de CLIENTES y DOMICILIOS. */
    private static void backfillWorkOrderClientData(SQLiteDatabase db) {
        // Datos generales del cliente, para las líneas que aún no los tienen.
        db.execSQL("UPDATE ORDENES_TRABAJO SET "
                + "CLI_NIF = (SELECT NIF FROM CLIENTES WHERE CLIENTES.AUTONUM = ORDENES_TRABAJO.CLIENTE),"
                + "CLI_NOMBRE = (SELECT NOMBRE FROM CLIENTES WHERE CLIENTES.AUTONUM = ORDENES_TRABAJO.CLIENTE),"
                + "CLI_MARCA = (SELECT MARCA FROM CLIENTES WHERE CLIENTES.AUTONUM = ORDENES_TRABAJO.CLIENTE),"
                + "CLI_E_MAIL = (SELECT E_MAIL FROM CLIENTES WHERE CLIENTES.AUTONUM = ORDENES_TRABAJO.CLIENTE)"
                + " WHERE ORDENES_TRABAJO.CLI_NOMBRE IS NULL");
        // Each subselect yields NULL when no DOMICILIOS row matches, so an unmatched row keeps
        // CLI_DIRECCION NULL. Filtering on CLI_DIRECCION IS NULL leaves rows that already hold
        // address data untouched.
        db.execSQL("UPDATE ORDENES_TRABAJO SET "
                + "CLI_DIRECCION = (SELECT DIRECCION FROM DOMICILIOS WHERE DOMICILIOS.AUTONUM = ORDENES_TRABAJO.DOMICILIO),"
                + "CLI_ANEXO_DIRECCION = (SELECT ANEXO_DIRECCION FROM DOMICILIOS WHERE DOMICILIOS.AUTONUM = ORDENES_TRABAJO.DOMICILIO),"
                + "CLI_CODIGO_POSTAL = (SELECT CODIGO_POSTAL FROM DOMICILIOS WHERE DOMICILIOS.AUTONUM = ORDENES_TRABAJO.DOMICILIO),"
                + "CLI_POBLACION = (SELECT POBLACION FROM DOMICILIOS WHERE DOMICILIOS.AUTONUM = ORDENES_TRABAJO.DOMICILIO),"
                + "CLI_PROVINCIA = (SELECT PROVINCIA FROM DOMICILIOS WHERE DOMICILIOS.AUTONUM = ORDENES_TRABAJO.DOMICILIO),"
                + "CLI_CODIGO_PAIS = (SELECT CODIGO_PAIS FROM DOMICILIOS WHERE DOMICILIOS.AUTONUM = ORDENES_TRABAJO.DOMICILIO),"
                + "CLI_PAIS = (SELECT PAIS FROM DOMICILIOS WHERE DOMICILIOS.AUTONUM = ORDENES_TRABAJO.DOMICILIO),"
                + "CLI_PREFIJO = (SELECT PREFIJO FROM DOMICILIOS WHERE DOMICILIOS.AUTONUM = ORDENES_TRABAJO.DOMICILIO),"
                + "CLI_TELEFONO1 = (SELECT TELEFONO1 FROM DOMICILIOS WHERE DOMICILIOS.AUTONUM = ORDENES_TRABAJO.DOMICILIO),"
                + "CLI_TELEFONO2 = (SELECT TELEFONO2 FROM DOMICILIOS WHERE DOMICILIOS.AUTONUM = ORDENES_TRABAJO.DOMICILIO),"
                + "CLI_FAX = (SELECT FAX FROM DOMICILIOS WHERE DOMICILIOS.AUTONUM = ORDENES_TRABAJO.DOMICILIO),"
                + "CLI_CONTACTO = (SELECT CONTACTO FROM DOMICILIOS WHERE DOMICILIOS.AUTONUM = ORDENES_TRABAJO.DOMICILIO)"
                + " WHERE ORDENES_TRABAJO.CLI_DIRECCION IS NULL AND ORDENES_TRABAJO.DOMICILIO <> -1");
        // Runs after the previous statement and covers only rows whose DOMICILIO is -1, which take
        // the address from the client record instead. Rows with another DOMICILIO that matched no
        // DOMICILIOS row keep a NULL CLI_DIRECCION here.
        db.execSQL("UPDATE ORDENES_TRABAJO SET "
                // Si CLI_DIRECCION es NULL no se han añadido datos de cliente. Si el
                // domicilio es -1, se recuperan el registro de cliente, si no, el de domicilio
                // correspondiente.
                + "CLI_DIRECCION = (SELECT DIRECCION FROM CLIENTES WHERE CLIENTES.AUTONUM = ORDENES_TRABAJO.CLIENTE),"
                + "CLI_ANEXO_DIRECCION = (SELECT ANEXO_DIRECCION FROM CLIENTES WHERE CLIENTES.AUTONUM = ORDENES_TRABAJO.CLIENTE),"
                + "CLI_CODIGO_POSTAL = (SELECT CODIGO_POSTAL FROM CLIENTES WHERE CLIENTES.AUTONUM = ORDENES_TRABAJO.CLIENTE),"
                + "CLI_POBLACION = (SELECT POBLACION FROM CLIENTES WHERE CLIENTES.AUTONUM = ORDENES_TRABAJO.CLIENTE),"
                + "CLI_PROVINCIA = (SELECT PROVINCIA FROM CLIENTES WHERE CLIENTES.AUTONUM = ORDENES_TRABAJO.CLIENTE),"
                + "CLI_CODIGO_PAIS = (SELECT CODIGO_PAIS FROM CLIENTES WHERE CLIENTES.AUTONUM = ORDENES_TRABAJO.CLIENTE),"
                + "CLI_PAIS = (SELECT PAIS FROM CLIENTES WHERE CLIENTES.AUTONUM = ORDENES_TRABAJO.CLIENTE),"
                + "CLI_PREFIJO = (SELECT PREFIJO FROM CLIENTES WHERE CLIENTES.AUTONUM = ORDENES_TRABAJO.CLIENTE),"
                + "CLI_TELEFONO1 = (SELECT TELEFONO1 FROM CLIENTES WHERE CLIENTES.AUTONUM = ORDENES_TRABAJO.CLIENTE),"
                + "CLI_TELEFONO2 = (SELECT TELEFONO2 FROM CLIENTES WHERE CLIENTES.AUTONUM = ORDENES_TRABAJO.CLIENTE),"
                + "CLI_FAX = (SELECT FAX FROM CLIENTES WHERE CLIENTES.AUTONUM = ORDENES_TRABAJO.CLIENTE),"
                + "CLI_CONTACTO = (SELECT CONTACTO FROM CLIENTES WHERE CLIENTES.AUTONUM = ORDENES_TRABAJO.CLIENTE)"
                + " WHERE ORDENES_TRABAJO.CLI_DIRECCION IS NULL AND ORDENES_TRABAJO.DOMICILIO = -1");

    }

    /**
     * Adds FIRMA_PATH to DOCUMENTOS and fills it only for documents whose signature image exists
     * on disk. Because it starts with ALTER TABLE ADD COLUMN, it fails if the column is already
     * there.
     */
    private static void addSignaturePaths(SQLiteDatabase db, Context context) {
        // Añado una columna para indicar (por ruta) imagen de la firma.
        db.execSQL("ALTER TABLE DOCUMENTOS ADD COLUMN FIRMA_PATH TEXT");

        // Obtengo datos de cada documento.
        List<Document2> data = new ArrayList<>();
        Cursor lines = db.rawQuery("SELECT EJERCICIO, CANAL, TIPO, NUMERO, ERP_DOCUMENTO"
                + " FROM DOCUMENTOS", null);
        // On an empty DOCUMENTOS table nothing is collected and only the new column is added.
        if (lines != null && lines.getCount() > 0) {
            lines.moveToFirst();
            do {
                int year = lines.getInt(0);
                int series = lines.getInt(1);
                // Only the first character of TIPO is kept, so the update below matches a row only
                // when its TIPO is exactly one character long.
                char type = lines.getString(2).charAt(0);
                int serial = lines.getInt(3);
                // A NULL ERP_DOCUMENTO stays null instead of being read as text.
                String customNumber = lines.isNull(4) ? null : lines.getString(4);
                Document2 document2 = new Document2(year, series, type, serial);
                document2.setCustomNumber(customNumber);
                data.add(document2);
            } while (lines.moveToNext());
            lines.close();
        }

        // Busco la firma de cada documento, si existe, y establezco en la tabla su ruta.
        for(int i = 0; i < data.size(); i++) {
            // All keys are read into the list first, and the updates run afterwards.
            Document2 d2 = data.get(i);
            // The path is derived from the document's formatted code. A document with no file at
            // that path keeps FIRMA_PATH NULL.
            String fileName = "sgn_" + FileTools.toSafeFileName(d2.getFormattedCode()) + ".jpg";
            // The file name is appended directly, so this relies on the directory string ending
            // with a separator.
            String filePath = FileTools.getDocumentSignaturesDir(context) + fileName;
            File f1 = new File(filePath);
            if (f1.exists()) {
                ContentValues cv = new ContentValues();
                cv.put("FIRMA_PATH", f1.getPath());
                // TIPO is compared with a one-character string built from the char read earlier.
                // The numeric keys are bound as text, and SQLite's column affinity still lets them
                // match the INTEGER columns.
                db.update("DOCUMENTOS", cv, "EJERCICIO=? AND CANAL=? AND TIPO=? AND NUMERO=?",
                        new String[]{String.valueOf(d2.getYear()), String.valueOf(d2.getSeries()),
                                "" + d2.getType(), String.valueOf(d2.getNumber())});
            }
        }
    }

}
