/*
 * Defines the app's on-device SQLite schema and the two callbacks that Android's SQLiteOpenHelper
 * invokes when the database file is missing or is stored at an older version. A missing file goes
 * to onCreate, which runs createTables. That method issues one CREATE TABLE per table in a fixed
 * order, each built by appending string fragments into a reused variable, and then seeds six rows
 * into TIPOS_INCIDENCIA. An older file goes to onUpgrade, which steps through each intermediate
 * version number and passes it, with the Context the helper keeps, to
 * SchemaUpgrades.migrateToVersion. A new database is built only from createTables and never
 * replays the migration steps, so fresh and upgraded installs match only if both paths produce the
 * same tables. SQLiteOpenHelper wraps either callback in one transaction and records the new
 * version only when the callback returns normally.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import app.log.LogReporter;

/**
 * Holds the SQLiteOpenHelper that creates and upgrades the app's local SQLite database. The one
 * instance is the facade that DatabaseFacade.getInstance hands out.
 */
public class LocalDatabase extends DatabaseFacade
{
    /**
     * Package-private, so other classes in app.database can read it. When a SQLiteOpenHelper is
     * given this as its name, it becomes the file name in the app's private databases directory.
     * Changing it then makes the helper start from an empty file instead of upgrading the old one.
     */
    static final String DATABASE_NAME = "QMOBILE";
    /**
     * SQLiteOpenHelper compares the version it was built with against the number stored in the
     * file. A missing file triggers onCreate, a lower stored number triggers onUpgrade, and a
     * higher one goes to onDowngrade, whose default throws. When 76 is the helper's version, a
     * file stored at 73 is upgraded through 74, 75 and 76 by the loop in onUpgrade. Raising this
     * to 77 makes existing installs pass 77 to SchemaUpgrades.migrateToVersion.
     */
    static final int DATABASE_VERSION = 76;

    /**
     * Subclasses SQLiteOpenHelper only to supply the schema and the upgrade walk; opening, caching
     * the connection and version bookkeeping stay in the platform class. Because it is static, it
     * holds no reference to an enclosing LocalDatabase and can be built without one. It does not
     * override onDowngrade, so a file newer than the requested version gets SQLiteOpenHelper's
     * default handling.
     */
    static class DatabaseHelper extends SQLiteOpenHelper
    {
        /**
         * Within this class, only onUpgrade reads it, to forward it to each migration step;
         * createTables never uses it. The helper keeps this Context reachable for as long as the
         * helper itself lives.
         */
        final Context context;

        /**
         * Passes all four arguments through unchanged and keeps the context. Constructing the
         * helper neither opens nor creates the file, because SQLiteOpenHelper defers that to the
         * first getWritableDatabase or getReadableDatabase call, and onCreate or onUpgrade run at
         * that point. A null factory makes SQLiteOpenHelper use its default cursor factory.
         */
        DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
            this.context = context;
        }

        /**
         * Builds the complete current schema one table at a time and then seeds TIPOS_INCIDENCIA.
         * A failing execSQL throws SQLException and ends the method at that statement. Called from
         * onCreate, the surrounding transaction then rolls back every table already created,
         * because SQLite DDL is transactional. The file is left without a stored version, so the
         * next open calls onCreate again from the start.
         */
        private void createTables(SQLiteDatabase db)
        {
            // The fragments for one statement are joined by += with no separator added. Every
            // column fragment therefore carries its own trailing comma or space, and the last
            // fragment closes the parenthesis. Dropping a comma would glue two definitions into
            // one invalid clause. For example, "NOT NULL" followed directly by "NUMERO" would read
            // "NOT NULLNUMERO".
            String sql = "";
            // MOVIMIENTOS has a three-column key (FECHA, NUMERO, TIPO), so two rows may share a
            // FECHA and NUMERO as long as TIPO differs. TABLA, HORA and REFERENCIA1 are required,
            // while REFERENCIA2 to REFERENCIA8 and ACCION may be left NULL.
            sql += "CREATE TABLE IF NOT EXISTS MOVIMIENTOS (";
            sql += "FECHA                    INTEGER NOT NULL, ";
            sql += "NUMERO                   INTEGER NOT NULL, ";
            sql += "TIPO                     VARCHAR(1) NOT NULL, ";
            sql += "TABLA                    VARCHAR(50) NOT NULL, ";
            sql += "HORA                     INTEGER NOT NULL, ";
            sql += "REFERENCIA1              VARCHAR(25) NOT NULL, ";
            sql += "REFERENCIA2              VARCHAR(25), ";
            sql += "REFERENCIA3              VARCHAR(25), ";
            sql += "REFERENCIA4              VARCHAR(25), ";
            sql += "REFERENCIA5              VARCHAR(25), ";
            sql += "REFERENCIA6              VARCHAR(25), ";
            sql += "REFERENCIA7              VARCHAR(25), ";
            sql += "REFERENCIA8              VARCHAR(25), ";
            sql += "ACCION                   VARCHAR(5), ";
            sql += "PRIMARY KEY (FECHA,NUMERO,TIPO))";
            // Android's execSQL runs a single statement that returns no rows and throws
            // SQLException on a syntax or constraint error. It does not support several statements
            // separated by semicolons, which is why each table and each seed row below gets its
            // own call.
            db.execSQL(sql);

            // Reset before each statement. Because += appends, skipping the reset would prefix the
            // next CREATE with the whole previous one and make it fail. The same reset precedes
            // every statement below.
            sql = "";
            // TARIFAS is keyed by a SMALLINT NUMERO. The four flag columns default to 1 and TIPO
            // defaults to 'N', so a row inserted with only NUMERO and DESCRIPCION reads back those
            // values rather than NULL. None of these columns is NOT NULL, so an explicit NULL is
            // still stored as NULL.
            sql += "CREATE TABLE IF NOT EXISTS TARIFAS ";
            sql += "(NUMERO                     SMALLINT NOT NULL, ";
            sql += "DESCRIPCION                VARCHAR(100), ";
            sql += "TIPO                       VARCHAR(1) DEFAULT 'N', ";
            sql += "APLICAR_PRECIOS_ESCALON    SMALLINT DEFAULT 1, ";
            sql += "APLICADTO                  SMALLINT DEFAULT 1, ";
            sql += "APLICAR_OFERTAS            SMALLINT DEFAULT 1, ";
            sql += "TRASPASO                   SMALLINT DEFAULT 1, ";
            sql += "PRIMARY KEY (NUMERO))";
            db.execSQL(sql);

            sql = "";
            // The table name and the opening parenthesis are joined with no space
            // ("REPRESENTANTES(CODIGO"), which SQLite parses the same way as with one. Every
            // amount and OBJETIVO_M column defaults to 0, so a row inserted with just CODIGO and
            // NOMBRE reads 0 in each of them instead of NULL.
            sql += "CREATE TABLE IF NOT EXISTS REPRESENTANTES";
            sql += "(CODIGO						SMALLINT NOT NULL,";
            sql += "NOMBRE						VARCHAR(50),";
            sql += "CANAL						SMALLINT,";
            sql += "TARIFA						SMALLINT,";
            sql += "TOTALCOMISION              DOUBLE DEFAULT 0,";
            sql += "TOTALVENTAS                DOUBLE DEFAULT 0,";
            sql += "SUELDO_BASE                DOUBLE DEFAULT 0,";
            sql += "OBJETIVO_M1                DOUBLE DEFAULT 0,";
            sql += "OBJETIVO_M2                DOUBLE DEFAULT 0,";
            sql += "OBJETIVO_M3                DOUBLE DEFAULT 0,";
            sql += "OBJETIVO_M4                DOUBLE DEFAULT 0,";
            sql += "OBJETIVO_M5                DOUBLE DEFAULT 0,";
            sql += "OBJETIVO_M6                DOUBLE DEFAULT 0,";
            sql += "OBJETIVO_M7                DOUBLE DEFAULT 0,";
            sql += "OBJETIVO_M8                DOUBLE DEFAULT 0,";
            sql += "OBJETIVO_M9                DOUBLE DEFAULT 0,";
            sql += "OBJETIVO_M10               DOUBLE DEFAULT 0,";
            sql += "OBJETIVO_M11               DOUBLE DEFAULT 0,";
            sql += "OBJETIVO_M12               DOUBLE DEFAULT 0,";
            sql += "TOTALCOBROS                DOUBLE DEFAULT 0,";
            sql += "VENTAS_MINIMAS             DOUBLE DEFAULT 0,";
            sql += "ALMACEN                    SMALLINT,";
            sql += "ALMACEN_CENTRAL            SMALLINT,";
            // FECHA_MODIFICACION recurs as a nullable INTEGER in most master tables below. The
            // schema gives it no default and no trigger, so it holds whatever the code writing the
            // row supplies, and NULL when nothing is supplied.
            sql += "FECHA_MODIFICACION			INTEGER,";
            sql += "PRIMARY KEY (CODIGO))";
            db.execSQL(sql);

            sql = "";
            // Rows are identified by (CANAL, EJERCICIO, AUTONUM), so AUTONUM only has to be unique
            // within one CANAL and EJERCICIO pair. REPRESENTANTE and EMPLEADO carry no foreign
            // key, so they are not checked against REPRESENTANTES or EMPLEADOS.
            sql += "CREATE TABLE IF NOT EXISTS REPRESENTANTES_GPS";
            sql += "(CANAL                      SMALLINT NOT NULL, ";
            sql += "EJERCICIO                  SMALLINT NOT NULL, ";
            sql += "AUTONUM                    INTEGER NOT NULL, ";
            sql += "REPRESENTANTE              SMALLINT, ";
            sql += "EMPLEADO                   SMALLINT, ";
            sql += "FECHA                      INTEGER, ";
            // LATITUD and LONGITUD are NOT NULL with a default of 0. A row inserted without
            // coordinates therefore stores 0, 0, and an explicit NULL is rejected. Readers of this
            // table never see NULL in these two columns.
            sql += "LATITUD                    DOUBLE DEFAULT 0 NOT NULL, ";
            sql += "LONGITUD                   DOUBLE DEFAULT 0 NOT NULL, ";
            sql += "ORIGEN                     VARCHAR(30) DEFAULT NULL, ";
            sql += "ORIGEN_REF                 VARCHAR(100) DEFAULT NULL, ";
            sql += "LUGAR                      TEXT DEFAULT NULL, ";
            sql += "DIRECCION                  TEXT DEFAULT NULL, ";
            sql += "PRIMARY KEY(CANAL,EJERCICIO,AUTONUM) ";
            sql += ")";
            db.execSQL(sql);

            sql = "";
            // SQLite gives VARCHAR(n) columns TEXT affinity and never truncates or rejects longer
            // values. The 8 in VARCHAR(8) is therefore not a limit the database applies, and the
            // same holds for every VARCHAR length in this schema.
            sql += "CREATE TABLE IF NOT EXISTS RUTAS";
            sql += "(CODIGO						VARCHAR(8) NOT NULL,";
            sql += "DESCRIPCION				VARCHAR(30),";
            sql += "REPRESENTANTE				SMALLINT,";
            sql += "FECHA_MODIFICACION			INTEGER,";
            sql += "PRIMARY KEY (CODIGO),";
            // With no ON DELETE or ON UPDATE clause, SQLite applies NO ACTION. When foreign key
            // enforcement is on for the connection, deleting or renumbering a representative that
            // a route still points at fails. SQLite checks none of the foreign keys in this schema
            // unless that enforcement is switched on; "when enforced" below refers to that
            // condition.
            sql += "FOREIGN KEY (REPRESENTANTE) REFERENCES REPRESENTANTES (CODIGO))";
            db.execSQL(sql);

            sql = "";
            // MONEDAS is keyed by a text CODIGO that CLIENTES.MONEDA references. VALOR and
            // DECIMALES have no default and stay NULL unless written. DOCUMENTOS.MONEDA and
            // SERVICIOS_PARTE.MONEDA carry no foreign key to this table.
            sql += "CREATE TABLE IF NOT EXISTS MONEDAS";
            sql += "(CODIGO						VARCHAR(15) NOT NULL,";
            sql += "DESCRIPCION				VARCHAR(35),";
            sql += "ABREVIATURA				VARCHAR(15),";
            sql += "VALOR						DOUBLE,";
            sql += "DECIMALES					SMALLINT,";
            sql += "FECHA_MODIFICACION  		INTEGER,";
            sql += "PRIMARY KEY (CODIGO))";
            db.execSQL(sql);

            sql = "";
            // IVAS keeps two numeric rates per text code. Both are NOT NULL with a default of 0,
            // so a code inserted without rates reads 0 and 0. CLIENTES.TIPOIVA,
            // DOCUMENTOS.IVA_TIPO and SERVICIOS_PARTE.TIPOIVA all reference this table.
            sql += "CREATE TABLE IF NOT EXISTS IVAS";
            sql += "(CODIGO						VARCHAR(15) NOT NULL,";
            sql += "IVA						FLOAT DEFAULT 0 NOT NULL,";
            sql += "RE							FLOAT DEFAULT 0 NOT NULL,";
            sql += "FECHA_MODIFICACION		 	INTEGER,";
            sql += "PRIMARY KEY (CODIGO))";
            db.execSQL(sql);

            sql = "";
            // FORMASPAGO is keyed by a SMALLINT, and CLIENTES.FORMAPAGO references it as an
            // INTEGER. Both declared types map to INTEGER affinity in SQLite, so a value stored in
            // one compares equal to the same value in the other.
            sql += "CREATE TABLE IF NOT EXISTS FORMASPAGO";
            sql += "(CODIGO						SMALLINT NOT NULL,";
            sql += "DESCRIPCION				VARCHAR(50),";
            sql += "MAX_EFECTOS_PENDIENTES     SMALLINT DEFAULT 0,";
            sql += "DESFASADO                  SMALLINT DEFAULT 0,";
            sql += "FECHA_MODIFICACION			INTEGER,";
            sql += "PRIMARY KEY (CODIGO))";
            db.execSQL(sql);

            sql = "";
            // ZONAS is referenced by PAISES and PROVINCIAS, both with ON DELETE SET NULL and ON
            // UPDATE CASCADE. Deleting a zone clears their ZONA, and renumbering a zone carries
            // the new code into them, when enforced.
            sql += "CREATE TABLE IF NOT EXISTS ZONAS";
            sql += "(CODIGO						SMALLINT NOT NULL,";
            sql += "DESCRIPCION				VARCHAR(50),";
            sql += "PRIMARY KEY (CODIGO))";
            db.execSQL(sql);

            sql = "";
            sql += "CREATE TABLE IF NOT EXISTS PAISES";
            sql += "(CODIGO						VARCHAR(2) NOT NULL,";
            sql += "NOMBRE						VARCHAR(50),";
            sql += "COMUNITARIO				SMALLINT DEFAULT 0,";
            sql += "ZONA						SMALLINT,";
            sql += "PRIMARY KEY (CODIGO),";
            // REFERENCES ZONAS with no column list points at the primary key of ZONAS, which is
            // CODIGO. Example: updating a ZONAS row from 3 to 4 rewrites ZONA from 3 to 4 in each
            // PAISES row that had 3. Deleting zone 4 afterwards leaves those rows with ZONA NULL.
            sql += "FOREIGN KEY (ZONA) REFERENCES ZONAS ON DELETE SET NULL ON UPDATE CASCADE)";
            db.execSQL(sql);

            sql = "";
            // PROVINCIAS is keyed by country and code together, so the same CODIGO may appear
            // under different countries. CODIGO_PAIS defaults to 'ES' when an insert leaves it
            // out, and because it is NOT NULL, an explicit NULL is rejected.
            sql += "CREATE TABLE IF NOT EXISTS PROVINCIAS";
            sql += "(CODIGO_PAIS				VARCHAR(2) DEFAULT 'ES' NOT NULL,";
            sql += "CODIGO						VARCHAR(3) NOT NULL,";
            sql += "NOMBRE						VARCHAR(50),";
            sql += "ZONA						SMALLINT,";
            sql += "PRIMARY KEY (CODIGO_PAIS, CODIGO),";
            // Deleting a PAISES row deletes its provinces, and changing a country code rewrites
            // CODIGO_PAIS here, when enforced. ZONA is handled the same way as in PAISES.
            sql += "FOREIGN KEY (CODIGO_PAIS) REFERENCES PAISES ON DELETE CASCADE ON UPDATE CASCADE,";
            sql += "FOREIGN KEY (ZONA) REFERENCES ZONAS ON DELETE SET NULL ON UPDATE CASCADE)";
            db.execSQL(sql);

            sql = "";
            // Keyed by (CODIGO_PAIS, CODIGO_POSTAL). CODIGO_PROVINCIA and PROVINCIA are plain
            // values with no foreign key to PROVINCIAS, so they are neither checked nor updated
            // when a province changes.
            sql += "CREATE TABLE IF NOT EXISTS CODIGOS_POSTALES ";
            sql += "(CODIGO_PAIS				VARCHAR(2) NOT NULL,";
            sql += "CODIGO_POSTAL				VARCHAR(12) NOT NULL,";
            sql += "POBLACION					VARCHAR(50),";
            sql += "CODIGO_PROVINCIA			VARCHAR(3),";
            sql += "PROVINCIA					VARCHAR(50),";
            sql += "PRIMARY KEY (CODIGO_PAIS, CODIGO_POSTAL),";
            sql += "FOREIGN KEY (CODIGO_PAIS) REFERENCES PAISES ON DELETE CASCADE ON UPDATE CASCADE)";
            db.execSQL(sql);

            sql = "";
            // CLIENTES is keyed by AUTONUM. CODIGO is a separate nullable integer with no
            // uniqueness constraint, so two rows may share a CODIGO or both lack one. Every
            // foreign key into CLIENTES in this schema targets AUTONUM, not CODIGO.
            sql += "CREATE TABLE IF NOT EXISTS CLIENTES (";
            sql += "AUTONUM 					INTEGER NOT NULL,";
            sql += "CODIGO						INTEGER,";
            sql += "DESFASADO 					SMALLINT DEFAULT 0 NOT NULL,";
            sql += "BLOQUEADO                  SMALLINT DEFAULT 0,";
            sql += "BLOQUEADO_TEXTO            VARCHAR(255),";
            sql += "NOMBRE 					VARCHAR(50),";
            sql += "MARCA 						VARCHAR(50),";
            sql += "NIF 						VARCHAR(20),";
            sql += "DIRECCION 					VARCHAR(45),";
            sql += "ANEXO_DIRECCION 			VARCHAR(45),";
            sql += "CODIGO_PAIS 				VARCHAR(2),"; //FK
            sql += "CODIGO_POSTAL 				VARCHAR(12),";
            sql += "CODIGO_PROVINCIA			VARCHAR(3),";
            sql += "POBLACION 					VARCHAR(35),";
            sql += "PROVINCIA 					VARCHAR(25),";
            sql += "PAIS 						VARCHAR(25),";
            sql += "PREFIJO 					VARCHAR(6),";
            sql += "TELEFONO1 					VARCHAR(20),";
            sql += "TELEFONO2 					VARCHAR(20),";
            sql += "FAX 						VARCHAR(20),";
            sql += "CONTACTO 					VARCHAR(35),";
            sql += "E_MAIL 					VARCHAR(60),";
            // REPRESENTANTE is declared INTEGER here, while REPRESENTANTES.CODIGO is SMALLINT.
            // SQLite gives both INTEGER affinity, so the foreign key matches them. REPRESENTANTE2,
            // further down, carries no foreign key at all.
            sql += "REPRESENTANTE 				INTEGER,";//FK
            // DOMICILIO and DOMICILIO_QLINK are plain numbers, and nothing in the schema ties them
            // to a CLIENTES_DOMICILIOS row.
            sql += "DOMICILIO 					SMALLINT,";
            sql += "DOMICILIO_QLINK 			SMALLINT,";
            sql += "MONEDA 					VARCHAR(15),";//FK
            sql += "TARIFA 					SMALLINT,";
            sql += "RUTA 						VARCHAR(8),";//FK
            sql += "FORMAPAGO 					INTEGER,";//FK
            sql += "TIPOIVA 					VARCHAR(15),";//FK
            sql += "DESCUENTO1 				FLOAT DEFAULT 0,";
            sql += "DESCUENTO2 				FLOAT DEFAULT 0,";
            sql += "DTO_LINEA 					FLOAT DEFAULT 0 NOT NULL,";
            sql += "FECHA_ULT_VISITA 			INTEGER,";
            sql += "FECHA_ULT_VISITA_2         INTEGER,";
            sql += "DIAS_INTERVALO				SMALLINT,";
            sql += "DIAS_INTERVALO_2           SMALLINT,";
            sql += "DIA_VISITA					SMALLINT,";
            sql += "DIA_VISITA_2               SMALLINT,";
            sql += "ORDEN_VISITA               SMALLINT,";
            sql += "ORDEN_VISITA_2             SMALLINT,";
            // CREDITO and DISPONIBLE reject NULL and default to 0, so arithmetic on them always
            // works on numbers. The schema does not derive DISPONIBLE from CREDITO; each holds
            // whatever is written to it.
            sql += "CREDITO 					DOUBLE DEFAULT 0 NOT NULL,";
            sql += "DISPONIBLE					DOUBLE DEFAULT 0 NOT NULL,";
            sql += "LATITUD					DOUBLE,";
            sql += "LONGITUD					DOUBLE,";
            sql += "FECHA_MODIFICACION			INTEGER,";
            sql += "CLIENTE_QUERYLINK			INTEGER,";
            sql += "REPRESENTANTE2				INTEGER,";
            // These defaults (2, 0 and '*') apply only when an insert leaves the column out. None
            // of the three is NOT NULL, so an explicit NULL is stored as NULL.
            sql += "VALORAR_PRECIOS            SMALLINT DEFAULT 2, ";
            sql += "FORMATO_DOC_DETLIN         SMALLINT DEFAULT 0, ";

            sql += "TIPO_DOCUMENTO             VARCHAR(1) DEFAULT '*', ";
            sql += "BANCO_NOMBRE               VARCHAR(50),";
            sql += "BANCO_IBAN                 VARCHAR(34),";
            sql += "BANCO_SWIFT                VARCHAR(11),";
            sql += "DRIVE_FOLDER_ID            TEXT,";

            // When enforced, deleting a client cascades to CLIENTES_DOMICILIOS, INCIDENCIAS,
            // COBROS_PENDIENTES, COBROS_REALIZADOS, CLIENTES_CONTACTOS, RUTAS_VISITA_CLIENTES,
            // COD_ART_CLI, VENTAS_SERVIDAS, VENTAS_PENDIENTES, CENTROS_COSTE, CONTRATOS_MANT,
            // SERVICIOS_HISTORIAL and CLIENTES_DOCUMENTOS. The delete is refused while any
            // DOCUMENTOS, ORDENES_TRABAJO or SERVICIOS row still points at the client, because
            // those references have no ON DELETE action.
            sql += "PRIMARY KEY (AUTONUM),";
            sql += "FOREIGN KEY (REPRESENTANTE) REFERENCES REPRESENTANTES (CODIGO),";
            sql += "FOREIGN KEY (RUTA) REFERENCES RUTAS (CODIGO),";
            sql += "FOREIGN KEY (MONEDA) REFERENCES MONEDAS (CODIGO),";
            sql += "FOREIGN KEY (FORMAPAGO) REFERENCES FORMASPAGO (CODIGO),";
            // Deleting a country sets CODIGO_PAIS to NULL but leaves the PAIS text column
            // unchanged. After such a delete, the two columns no longer agree.
            sql += "FOREIGN KEY (CODIGO_PAIS) REFERENCES PAISES ON DELETE SET NULL ON UPDATE CASCADE,";
            sql += "FOREIGN KEY (TIPOIVA) REFERENCES IVAS (CODIGO))";
            db.execSQL(sql);

            sql = "";
            // Each address is keyed by (CLIENTE, CODIGO), so CODIGO only has to be unique within
            // one client. CODIGO_QLINK is a separate number that is not part of any key.
            sql += "CREATE TABLE IF NOT EXISTS CLIENTES_DOMICILIOS";
            sql += "(CLIENTE 					INTEGER NOT NULL,";
            sql += "CODIGO 					SMALLINT NOT NULL,";
            sql += "CODIGO_QLINK	    		SMALLINT,";
            sql += "DESFASADO                  SMALLINT, ";
            sql += "DESCRIPCION				VARCHAR(50),";
            sql += "DIRECCION					VARCHAR(45),";
            sql += "DIRECCION_ANEXO			VARCHAR(45),";
            sql += "CODIGO_POSTAL				VARCHAR(12),";
            sql += "POBLACION					VARCHAR(35),";
            sql += "PROVINCIA_CODIGO  			VARCHAR(3),";
            sql += "PROVINCIA_NOMBRE      		VARCHAR(25),";
            sql += "PAIS_CODIGO   				VARCHAR(2),";
            sql += "PAIS_NOMBRE     			VARCHAR(25),";
            sql += "PREFIJO 					VARCHAR(6),";
            sql += "TELEFONO1					VARCHAR(20),";
            sql += "TELEFONO2					VARCHAR(20),";
            sql += "FAX						VARCHAR(20),";
            sql += "CONTACTO 					VARCHAR(35),";
            sql += "LATITUD					DOUBLE,";
            sql += "LONGITUD					DOUBLE,";
            sql += "FECHA_MODIFICACION 		INTEGER,";
            sql += "PRIMARY KEY (CLIENTE, CODIGO),";
            // Addresses are deleted along with their client. PAIS_CODIGO is set to NULL if its
            // country is deleted and follows a renamed country code, when enforced.
            sql += "FOREIGN KEY (CLIENTE) REFERENCES CLIENTES(AUTONUM) ON DELETE CASCADE,";
            sql += "FOREIGN KEY (PAIS_CODIGO) REFERENCES PAISES(CODIGO) ON DELETE SET NULL ON UPDATE CASCADE)";

            db.execSQL(sql);

            sql = "";
            // TIPOS_INCIDENCIA is keyed by a single character. It receives six seed rows at the
            // end of this method, and INCIDENCIAS.TIPO references it.
            sql += "CREATE TABLE IF NOT EXISTS TIPOS_INCIDENCIA ";
            sql += "(CODIGO						VARCHAR(1) NOT NULL,";
            sql += "DESCRIPCION				VARCHAR(35),";
            sql += "PRIMARY KEY (CODIGO))";
            db.execSQL(sql);

            sql = "";
            // INCIDENCIAS is keyed by (CLIENTE, CANAL, AUTONUM), so the same AUTONUM can recur for
            // another client or another CANAL. REPRESENTANTE and DOMICILIO carry no foreign key.
            sql += "CREATE TABLE IF NOT EXISTS INCIDENCIAS";
            sql += "(CLIENTE					INTEGER NOT NULL,";//FK
            sql += "CANAL						SMALLINT NOT NULL,";
            sql += "AUTONUM					INTEGER NOT NULL,";
            sql += "REPRESENTANTE              SMALLINT,";
            sql += "FECHA						INTEGER,";
            sql += "TIPO						VARCHAR(1),"; //FK
            sql += "DOMICILIO 					SMALLINT,";
            sql += "DETALLE					TEXT,";
            // ESTADO rejects NULL and defaults to 0, so an insert that leaves it out stores 0.
            sql += "ESTADO 					SMALLINT DEFAULT 0 NOT NULL,";
            // PERIODO_EJERCICIO and PERIODO_NUMERO appear with NULL defaults here and in
            // COBROS_REALIZADOS, DOCUMENTOS, GASTOS, CARGAS and SERVICIOS. No foreign key joins
            // them to PERIODOS, so the schema neither checks these values nor clears them when a
            // period is deleted.
            sql += "PERIODO_EJERCICIO          SMALLINT DEFAULT NULL,";
            sql += "PERIODO_NUMERO             INTEGER DEFAULT NULL,";
            sql += "PRIMARY KEY (CLIENTE,CANAL,AUTONUM),";
            sql += "FOREIGN KEY (CLIENTE) REFERENCES CLIENTES (AUTONUM) ON DELETE CASCADE,";
            // When enforced, TIPO must name an existing TIPOS_INCIDENCIA code. A NULL TIPO is
            // accepted, because SQLite skips the parent lookup whenever a child key column is
            // NULL.
            sql += "FOREIGN KEY (TIPO) REFERENCES TIPOS_INCIDENCIA (CODIGO))";
            db.execSQL(sql);

            sql = "";
            // COBROS_TIPOS is keyed by one character, and DESTINO is NOT NULL with a default of
            // 'X'. COBROS_REALIZADOS.COBRO_TIPO and DOCUMENTOS.COBRO_TIPO reference this table.
            sql += "CREATE TABLE IF NOT EXISTS COBROS_TIPOS";
            sql += " ( CODIGO                     VARCHAR(1) NOT NULL,";
            sql +=  "DESCRIPCION                VARCHAR(100),";
            sql +=  "DESTINO                    VARCHAR(1) DEFAULT 'X' NOT NULL,";
            sql +=  "PRIMARY KEY (CODIGO))";
            db.execSQL(sql);

            sql = "";
            // COBROS_PENDIENTES is keyed by (CLIENTE, AUTONUM). EJERCICIO, CANAL, TIPO and NUMERO
            // are required but are not part of the key, so two rows may carry the same four values
            // under different AUTONUMs. REPRESENTANTE defaults to 0 rather than NULL.
            sql += "CREATE TABLE IF NOT EXISTS COBROS_PENDIENTES ";
            sql += "(CLIENTE					INTEGER NOT NULL,";//FK
            sql += "AUTONUM					INTEGER NOT NULL,";
            sql += "EJERCICIO					SMALLINT NOT NULL,";
            sql += "CANAL						SMALLINT NOT NULL,";
            sql += "TIPO						VARCHAR(1) NOT NULL,";
            sql += "NUMERO						INTEGER NOT NULL,";
            sql += "REPRESENTANTE              SMALLINT DEFAULT 0,";
            sql += "FACTURA					INTEGER DEFAULT NULL,";
            sql += "EFECTO						INTEGER DEFAULT NULL,";
            sql += "REFERENCIA                 TEXT DEFAULT NULL,";
            sql += "FECHA_EMISION				INTEGER,";
            sql += "FECHA_VENCIMIENTO			INTEGER,";
            // TIPO_EFECTO and ESTADO are NOT NULL with defaults of 'R' and 'N', so an insert that
            // leaves them out stores those letters.
            sql += "TIPO_EFECTO				VARCHAR(1) DEFAULT 'R' NOT NULL,";
            sql += "IMPORTE					DOUBLE DEFAULT 0 NOT NULL,";
            sql += "PENDIENTE					DOUBLE DEFAULT 0 NOT NULL,";
            // IMPORTE, PENDIENTE and PENDIENTE_ORIGINAL are independent NOT NULL columns
            // defaulting to 0. The schema computes none of them from the others; each changes only
            // when written.
            sql += "PENDIENTE_ORIGINAL         DOUBLE DEFAULT 0 NOT NULL,";
            sql += "ESTADO						VARCHAR(1) DEFAULT 'N' NOT NULL,";
            sql += "DESFASADO					SMALLINT DEFAULT 0,";
            sql += "FECHA_MODIFICACION			INTEGER,";
            sql += "PRIMARY KEY (CLIENTE,AUTONUM),";
            sql += "FOREIGN KEY (CLIENTE) REFERENCES CLIENTES (AUTONUM) ON DELETE CASCADE)";
            db.execSQL(sql);

            sql = "";
            // COBROS_REALIZADOS is keyed by (CLIENTE, CANAL, AUTONUM). It also requires its own
            // EJERCICIO, CANAL_ERP, TIPO and NUMERO, which are not part of the key. CANAL and
            // CANAL_ERP are separate columns, and neither is derived from the other.
            sql += "CREATE TABLE IF NOT EXISTS COBROS_REALIZADOS ";
            sql += "(CLIENTE					INTEGER NOT NULL,";
            sql += "CANAL						SMALLINT NOT NULL,";
            sql += "AUTONUM					INTEGER NOT NULL,";
            sql += "EJERCICIO					SMALLINT NOT NULL,";
            sql += "CANAL_ERP					SMALLINT NOT NULL,";
            sql += "TIPO						VARCHAR(1) NOT NULL,";
            sql += "NUMERO						INTEGER NOT NULL,";
            sql += "FECHA_COBRO				INTEGER,";
            sql += "FACTURA					INTEGER DEFAULT NULL,";
            sql += "EFECTO						INTEGER DEFAULT NULL,";
            sql += "REFERENCIA                 TEXT DEFAULT NULL,";
            // IMPORTE_PENDIENTE defaults to NULL, while IMPORTE_COBRO is NOT NULL with a default
            // of 0. A row can therefore record a collected amount without any pending figure.
            sql += "IMPORTE_PENDIENTE          DOUBLE DEFAULT NULL, ";
            sql += "IMPORTE_COBRO				DOUBLE DEFAULT 0 NOT NULL,";
            sql += "COBRO_TIPO					VARCHAR(1) NOT NULL,";
            sql += "FINALIZADO					SMALLINT DEFAULT 0 NOT NULL,";
            sql += "DESCARGADO					SMALLINT DEFAULT 0 NOT NULL,";
            sql += "PERIODO_EJERCICIO          SMALLINT DEFAULT NULL,";
            sql += "PERIODO_NUMERO             INTEGER DEFAULT NULL,";
            // SERVER_AUTONUM defaults to 0, so rows inserted without it read 0 rather than NULL.
            // It is not part of the key.
            sql += "SERVER_AUTONUM             INTEGER DEFAULT 0,";
            sql += "PRIMARY KEY (CLIENTE,CANAL,AUTONUM),";
            sql += "FOREIGN KEY (CLIENTE) REFERENCES CLIENTES (AUTONUM) ON DELETE CASCADE, ";
            // COBRO_TIPO follows a renamed COBROS_TIPOS code. Because there is no ON DELETE
            // action, a type still used here cannot be deleted when enforced.
            sql += "FOREIGN KEY (COBRO_TIPO) REFERENCES COBROS_TIPOS(CODIGO) ON UPDATE CASCADE )";
            db.execSQL(sql);

            sql = "";
            // Here AUTONUM holds the client's CLIENTES.AUTONUM, and NUMERO numbers the contacts
            // within that client. With the key (AUTONUM, NUMERO), client 10 and client 11 can both
            // have a contact 1, but client 10 cannot have two. Renumbering or deleting the client
            // carries into these rows.
            sql += "CREATE TABLE IF NOT EXISTS CLIENTES_CONTACTOS";
            sql += "(AUTONUM                    INTEGER NOT NULL,";//FK
            sql += "NUMERO                     SMALLINT NOT NULL,";
            sql += "NUMERO_QLINK               SMALLINT,";
            sql += "CARGO                      VARCHAR(20),";
            sql += "NOMBRE                     VARCHAR(50),";
            sql += "E_MAIL                     VARCHAR(60),";
            sql += "TELEFONO1                  VARCHAR(20),";
            sql += "TELEFONO2                  VARCHAR(20),";
            sql += "PRIMARY KEY (AUTONUM,NUMERO),";
            sql += "FOREIGN KEY (AUTONUM) REFERENCES CLIENTES(AUTONUM) ON UPDATE CASCADE ON DELETE CASCADE)";
            db.execSQL(sql);

            sql = "";
            // RUTAS_VISITA is a table separate from RUTAS, keyed by its own COD_RUTA. TIPO_RUTA
            // defaults to 'C'. REPARTIDOR carries no foreign key.
            sql += "CREATE TABLE IF NOT EXISTS RUTAS_VISITA";
            sql += "(COD_RUTA                   VARCHAR(8) NOT NULL,";
            sql += "NOMBRE                     VARCHAR(50),";
            sql += "TIPO_RUTA                  VARCHAR(1) DEFAULT 'C',";

            sql += "REPRESENTANTE              SMALLINT,";
            sql += "REPARTIDOR                 SMALLINT,";

            sql += "PRIMARY KEY (COD_RUTA),";
            // When enforced, deleting a representative deletes their RUTAS_VISITA rows. That
            // cascades to RUTAS_VISITA_CLIENTES and from there to RUTAS_VISITA_DIAS, so one delete
            // clears three levels of rows.
            sql += "FOREIGN KEY (REPRESENTANTE) REFERENCES REPRESENTANTES(CODIGO) ON UPDATE CASCADE ON DELETE CASCADE)";
            db.execSQL(sql);

            sql = "";
            // There is one row per route, client and address: the key (COD_RUTA, CLIENTE,
            // DOMICILIO) allows the same client on several routes, and on one route once per
            // address. DOMICILIO is not checked against CLIENTES_DOMICILIOS.
            sql += "CREATE TABLE IF NOT EXISTS RUTAS_VISITA_CLIENTES";
            sql += "(COD_RUTA                   VARCHAR(8) NOT NULL,";
            sql += "CLIENTE                    INTEGER NOT NULL,";//FK
            sql += "DOMICILIO                  SMALLINT NOT NULL,";
            sql += "DIA_VISITA                 SMALLINT,";
            sql += "ORDEN_VISITA               SMALLINT,";
            sql += "DIAS_INTERVALO             SMALLINT,";
            sql += "NO_VISITAR_HASTA           INTEGER,";
            sql += "DIAS_INTERVALO_OTROS       INTEGER,";

            sql += "FECHA_ULT_VISITA           INTEGER,";

            sql += "PRIMARY KEY (COD_RUTA,CLIENTE,DOMICILIO),";
            sql += "FOREIGN KEY (COD_RUTA) REFERENCES RUTAS_VISITA(COD_RUTA) ON UPDATE CASCADE ON DELETE CASCADE,";
            sql += "FOREIGN KEY (CLIENTE) REFERENCES CLIENTES(AUTONUM) ON DELETE CASCADE ON UPDATE CASCADE)";
            db.execSQL(sql);

            sql = "";
            // RUTAS_VISITA_DIAS adds DIA_VISITA to the parent's three-column key, so one route
            // entry can have several visit days, one row for each.
            sql += "CREATE TABLE IF NOT EXISTS RUTAS_VISITA_DIAS";
            sql += "(COD_RUTA                   VARCHAR(8) NOT NULL,";//FK
            sql += "CLIENTE                    INTEGER NOT NULL,";
            sql += "DOMICILIO                  SMALLINT NOT NULL,";
            sql += "DIA_VISITA                 SMALLINT,";
            sql += "PRIMARY KEY (COD_RUTA,CLIENTE,DOMICILIO,DIA_VISITA),";
            // The composite foreign key lists its three columns in the same order as the primary
            // key of RUTAS_VISITA_CLIENTES. SQLite pairs child and parent columns by position, so
            // reordering either list would match the wrong columns.
            sql += "FOREIGN KEY (COD_RUTA,CLIENTE,DOMICILIO) REFERENCES RUTAS_VISITA_CLIENTES(COD_RUTA,CLIENTE,DOMICILIO) ON UPDATE CASCADE ON DELETE CASCADE )";
            db.execSQL(sql);

            sql = "";
            // ALMACENES is keyed by a SMALLINT CODIGO. EXISTENCIAS and EXISTENCIAS_LOTES delete
            // their rows along with a warehouse. DOCUMENTOS, DOCUMENTOS_LINEAS, CARGAS,
            // ORDENES_TRABAJO and SERVICIOS_MATERIALES have no delete action, so they block the
            // delete of a warehouse they still use, when enforced.
            sql += "CREATE TABLE IF NOT EXISTS ALMACENES";
            sql += "(CODIGO 					SMALLINT NOT NULL,";
            sql += "DESCRIPCION 			  	VARCHAR(35),";
            sql += "VALORINVENTARIO            DOUBLE DEFAULT 0,";
            sql += "VALORCARGA                 DOUBLE DEFAULT 0,";
            sql += "FECHA_MODIFICACION 		INTEGER,";
            sql += "PRIMARY KEY (CODIGO))";
            db.execSQL(sql);

            sql = "";
            // COLORES codes are the values that COLORESART.COLOR must match when enforced.
            // CAPACIDAD defaults to 0, and both description columns are nullable.
            sql += "CREATE TABLE IF NOT EXISTS COLORES ";
            sql += "(CODIGO 					VARCHAR(13) NOT NULL,";
            sql += "DESCRIPCION 				VARCHAR(25),";
            sql += "DESCRIPCIONINGLES 			VARCHAR(25),";
            sql += "CAPACIDAD 					FLOAT DEFAULT 0,";
            sql += "FECHA_MODIFICACION			INTEGER,";
            sql += "PRIMARY KEY (CODIGO))";
            db.execSQL(sql);

            sql = "";
            // PADRE is a VARCHAR(5) like CODIGO, but it carries no foreign key. The schema
            // therefore does not check PADRE against existing codes, and deleting a row leaves any
            // PADRE that named it unchanged.
            sql += "CREATE TABLE IF NOT EXISTS FAMILIAS ";
            sql += "(CODIGO						VARCHAR(5) NOT NULL,";
            sql += "DESCRIPCION				VARCHAR(60),";
            sql += "DESCUENTO					FLOAT,";
            sql += "PADRE						VARCHAR(5),";
            sql += "ORDEN						SMALLINT,";
            sql += "NIVEL						SMALLINT,";
            sql += "FECHA_MODIFICACION			INTEGER,";
            sql += "PRIMARY KEY (CODIGO))";
            db.execSQL(sql);

            sql = "";
            // Holds one row per representative and family pair, as its key enforces. When
            // enforced, deleting or renumbering either side removes or rewrites the pairing.
            sql += "CREATE TABLE IF NOT EXISTS FAMILIAS_REPRESENTANTE ";
            sql += "(REPRESENTANTE				SMALLINT NOT NULL,";
            sql += "FAMILIA					VARCHAR(5) NOT NULL,";
            sql += "FECHA_MODIFICACION			INTEGER,";
            sql += "PRIMARY KEY (REPRESENTANTE,FAMILIA),";
            sql += "FOREIGN KEY (REPRESENTANTE) REFERENCES REPRESENTANTES (CODIGO) ON DELETE CASCADE ON UPDATE CASCADE,";
            sql += "FOREIGN KEY (FAMILIA) REFERENCES FAMILIAS (CODIGO) ON DELETE CASCADE ON UPDATE CASCADE)";
            db.execSQL(sql);

            sql = "";
            // MARCAS has the same shape as FAMILIAS without the PADRE, ORDEN and NIVEL columns.
            // ARTICULOS.MARCA, CATALOGO.MARCA and MARCAS_REPRESENTANTE reference it.
            sql += "CREATE TABLE IF NOT EXISTS MARCAS ";
            sql += "(CODIGO						VARCHAR(5) NOT NULL,";
            sql += "DESCRIPCION                VARCHAR(60),";
            sql += "DESCUENTO					FLOAT,";
            sql += "FECHA_MODIFICACION         INTEGER,";
            sql += "PRIMARY KEY (CODIGO))";
            db.execSQL(sql);

            sql = "";
            // Same structure and cascade rules as FAMILIAS_REPRESENTANTE, with MARCAS in place of
            // FAMILIAS.
            sql += "CREATE TABLE IF NOT EXISTS MARCAS_REPRESENTANTE ";
            sql += "(REPRESENTANTE				SMALLINT NOT NULL,";
            sql += "MARCA						VARCHAR(5) NOT NULL,";
            sql += "FECHA_MODIFICACION			INTEGER,";
            sql += "PRIMARY KEY (REPRESENTANTE,MARCA),";
            sql += "FOREIGN KEY (REPRESENTANTE) REFERENCES REPRESENTANTES (CODIGO) ON DELETE CASCADE ON UPDATE CASCADE,";
            sql += "FOREIGN KEY (MARCA) REFERENCES MARCAS (CODIGO) ON DELETE CASCADE ON UPDATE CASCADE)";
            db.execSQL(sql);

            sql = "";
            // TEMPORADAS is keyed by a five-character code. ARTICULOS.TEMPORADA and
            // CATALOGO.TEMPORADA reference it with no actions, so a code in use cannot be deleted
            // when enforced.
            sql += "CREATE TABLE IF NOT EXISTS TEMPORADAS ";
            sql += "(CODIGO						VARCHAR(5),";
            sql += "DESCRIPCION				VARCHAR(60),";
            sql += "DESCUENTO					FLOAT,";
            sql += "FECHA_MODIFICACION 		INTEGER,";
            sql += "PRIMARY KEY (CODIGO))";
            db.execSQL(sql);

            sql = "";
            // SERIES stores DESDE, HASTA and INTERVALO as NOT NULL numbers defaulting to 0, 0 and
            // 1. The schema does not check how the three values relate to each other.
            sql += "CREATE TABLE IF NOT EXISTS SERIES ";
            sql += "(CODIGO						SMALLINT NOT NULL,";
            sql += "DESCRIPCION				VARCHAR(50),";
            sql += "DESDE						FLOAT DEFAULT 0 NOT NULL,";
            sql += "HASTA						FLOAT DEFAULT 0 NOT NULL,";
            sql += "INTERVALO					FLOAT DEFAULT 1 NOT NULL,";
            sql += "PRIMARY KEY (CODIGO))";
            db.execSQL(sql);

            sql = "";
            // Lines are numbered within one series by the key (CODIGO, LINEA). Deleting the series
            // deletes its lines when enforced.
            sql += "CREATE TABLE IF NOT EXISTS SERIES_LINEAS ";
            sql += "(CODIGO						SMALLINT NOT NULL,"; //FK
            sql += "LINEA						SMALLINT NOT NULL,";
            sql += "DESCRIPCION				VARCHAR(35),";
            sql += "PRIMARY KEY (CODIGO,LINEA),";
            sql += "FOREIGN KEY (CODIGO) REFERENCES SERIES(CODIGO) ON DELETE CASCADE)";
            db.execSQL(sql);

            sql = "";
            sql += "CREATE TABLE IF NOT EXISTS SURTIDOS ";//Packs de articulos
            sql += "(CODIGO						VARCHAR(10) NOT NULL,";
            sql += "DESCRIPCION				VARCHAR(50),";
            sql += "SERIE						SMALLINT,";

            sql += "PRIMARY KEY (CODIGO),";
            // When enforced, deleting a SERIES row deletes each SURTIDOS row that uses it and,
            // with it, that row's SURTIDOS_LINEAS. It also sets SURTIDO to NULL in
            // DOCUMENTOS_LINEAS and SERVICIOS_MATERIALES, so one delete reaches document lines.
            // ARTICULOS.SERIE has no action, however, and blocks the delete while any article uses
            // the series.
            sql += "FOREIGN KEY (SERIE) REFERENCES SERIES (CODIGO) ON DELETE CASCADE)";
            db.execSQL(sql);

            sql = "";  //Lineas de cada pack
            // Lines of one SURTIDOS code, numbered by LINEA. CANTIDAD is NOT NULL with a default
            // of 0.
            sql += "CREATE TABLE IF NOT EXISTS SURTIDOS_LINEAS ";
            sql += "(CODIGO						VARCHAR(10) NOT NULL,";//FK
            sql += "LINEA						SMALLINT NOT NULL,";
            sql += "DESCRIPCION				VARCHAR(35),";
            sql += "CANTIDAD 					SMALLINT DEFAULT 0 NOT NULL,";
            sql += "PRIMARY KEY (CODIGO,LINEA),";
            sql += "FOREIGN KEY (CODIGO) REFERENCES SURTIDOS(CODIGO) ON DELETE CASCADE)";
            db.execSQL(sql);

            sql = "";
            // ARTICULOS is keyed by AUTONUM. CODIGO is a nullable text code with no uniqueness
            // rule, so two articles may share one. Every foreign key into ARTICULOS in this schema
            // targets AUTONUM.
            sql += "CREATE TABLE IF NOT EXISTS ARTICULOS ";
            sql += "(AUTONUM 					INTEGER NOT NULL,";
            sql += "CODIGO 					VARCHAR(13),";
            sql += "DESCRIPCION 			 	VARCHAR(100),";
            sql += "DESCRIPCIONINGLES   		VARCHAR(100),";
            sql += "FAMILIA 					VARCHAR(5),"; //FK
            sql += "MARCA 					  	VARCHAR(5),";
            sql += "TEMPORADA 					VARCHAR(5),";
            sql += "SERIE 					  	SMALLINT,";
            sql += "PROVEEDOR 					SMALLINT,";
            sql += "NOM_PROVEEDOR 		  		VARCHAR(50),";
            // IVA holds a text code of the same kind as IVAS.CODIGO, but unlike CLIENTES.TIPOIVA
            // it has no foreign key, so it is not checked. PROVEEDOR and NOM_PROVEEDOR are
            // likewise unlinked.
            sql += "IVA 					   	VARCHAR(15),";
            sql += "TIPOAGRUPACION 		  	VARCHAR(8),";
            // TALLADO, COLORES and DESFASADO are NOT NULL with a default of 0. DTO_MAXIMO defaults
            // to 100, PVPTALL to 'T' and ESTADO to 'X'. An insert that names only AUTONUM and
            // CODIGO therefore still gets fixed values for all of them.
            sql += "TALLADO 					SMALLINT DEFAULT 0 NOT NULL,";
            sql += "COLORES 					SMALLINT DEFAULT 0 NOT NULL,";
            sql += "DESFASADO 					SMALLINT DEFAULT 0 NOT NULL,";
            sql += "MENSAJE_AVISO 		  		TEXT,";
            sql += "DTO_MAXIMO 				FLOAT DEFAULT 100,";
            sql += "PVPTALL 					VARCHAR(1) DEFAULT 'T',";
            sql += "OBSERVACIONES 		  		TEXT,";
            sql += "ESTADO 					VARCHAR(1) DEFAULT 'X' NOT NULL,";
            sql += "URL                        VARCHAR(255),";
            sql += "BITMAP			  			TEXT,";
            sql += "ETIQUETA					VARCHAR(50),";
            sql += "REFERENCIA                 TEXT DEFAULT NULL,";
            sql += "CAMPO_T1					VARCHAR(20),";
            sql += "CAMPO_F1					FLOAT,";
            sql += "CAMPO_F2					FLOAT,";
            sql += "FECHA_MODIFICACION 		INTEGER,";
            sql += "ARTICULO_QUERYLINK  		INTEGER,";
            sql += "TIENE_LLAMADA              SMALLINT DEFAULT 0 NOT NULL,";
            sql += "TEXTO_LLAMADA              VARCHAR(50), ";
            // STOCK_CONTROL defaults to 1, like the column of the same name in CATALOGO.
            // TIENE_LLAMADA is NOT NULL with a default of 0, while TEXTO_LLAMADA may be NULL.
            sql += "STOCK_CONTROL              SMALLINT DEFAULT 1, ";
            sql += "PRIMARY KEY (AUTONUM),";
            // When enforced, FAMILIA, MARCA, TEMPORADA and SERIE must match existing codes unless
            // they are NULL. With no actions declared, a referenced FAMILIAS, MARCAS, TEMPORADAS
            // or SERIES row cannot be deleted while an article uses it.
            sql += "FOREIGN KEY (FAMILIA)      REFERENCES FAMILIAS(CODIGO),";
            sql += "FOREIGN KEY (MARCA)        REFERENCES MARCAS(CODIGO),";
            sql += "FOREIGN KEY (TEMPORADA)    REFERENCES TEMPORADAS(CODIGO),";
            sql += "FOREIGN KEY (SERIE)        REFERENCES SERIES(CODIGO))";
            db.execSQL(sql);

            sql = "";
            // CATALOGO shares its AUTONUM key and several column names with ARTICULOS and adds
            // _DESC columns beside the codes, so a single-table query returns both. It declares no
            // foreign key to ARTICULOS, so deleting an article leaves its CATALOGO row in place.
            // Its FAMILIA, MARCA and TEMPORADA foreign keys behave as in ARTICULOS.
            sql += "CREATE TABLE IF NOT EXISTS CATALOGO ";
            sql += "(AUTONUM                    INTEGER NOT NULL, ";
            sql += "CODIGO                     TEXT, ";
            sql += "DESCRIPCION                TEXT, ";
            sql += "DESCRIPCIONINGLES          TEXT, ";
            sql += "FAMILIA                    TEXT, ";
            sql += "FAMILIA_DESC               TEXT, ";
            sql += "MARCA                      TEXT, ";
            sql += "MARCA_DESC                 TEXT, ";
            sql += "TEMPORADA                  TEXT, ";
            sql += "TEMPORADA_DESC             TEXT, ";
            sql += "URL                        TEXT, ";
            sql += "TEXTO_LLAMADA              TEXT, ";
            sql += "DESFASADO 					SMALLINT DEFAULT 0 NOT NULL, ";
            sql += "ESTADO 					VARCHAR(1) DEFAULT 'X' NOT NULL, ";
            sql += "REFERENCIA                 TEXT DEFAULT NULL,";

            // PVP_MIN through EN_OFERTA_COMPLEJA, and FAVORITO, are plain stored values. Nothing
            // in the schema fills them from PRECIOSVENTA, EXISTENCIAS, OFERTAS or
            // ARTICULOS_FAVORITOS, so they change only when written.
            sql += "PVP_MIN                    FLOAT, ";
            sql += "PVP_MAX                    FLOAT, ";
            sql += "STOCK_TOTAL                FLOAT, ";
            sql += "STOCK_DISPONIBLE           FLOAT, ";
            sql += "STOCK_CONTROL              SMALLINT DEFAULT 1, ";

            sql += "EN_OFERTA_SIMPLE           INTEGER, ";
            sql += "EN_OFERTA_COMPLEJA         INTEGER, ";

            sql += "FAVORITO                   INTEGER, ";

            sql += "PRIMARY KEY (AUTONUM),";
            sql += "FOREIGN KEY (FAMILIA)      REFERENCES FAMILIAS(CODIGO),";
            sql += "FOREIGN KEY (MARCA)        REFERENCES MARCAS(CODIGO),";
            sql += "FOREIGN KEY (TEMPORADA)    REFERENCES TEMPORADAS(CODIGO))";
            db.execSQL(sql);

            sql = "";
            // Links an article to any number of families, one row per pair, separately from the
            // single ARTICULOS.FAMILIA column. When enforced, deleting or renumbering either side
            // removes or rewrites the link.
            sql += "CREATE TABLE IF NOT EXISTS ARTICULOS_FAMILIAS ";
            sql += "(ARTICULO_AUTONUM           INTEGER NOT NULL, ";
            sql += "FAMILIA_CODIGO             VARCHAR(5), ";
            sql += "PRIMARY KEY (ARTICULO_AUTONUM, FAMILIA_CODIGO), ";
            sql += "FOREIGN KEY (ARTICULO_AUTONUM) REFERENCES ARTICULOS(AUTONUM) ON UPDATE CASCADE ON DELETE CASCADE, ";
            sql += "FOREIGN KEY (FAMILIA_CODIGO) REFERENCES FAMILIAS(CODIGO) ON UPDATE CASCADE ON DELETE CASCADE )";
            db.execSQL(sql);

            sql = "";
            // ID uses AUTOINCREMENT, so SQLite does not reuse the id of a deleted favorite.
            // AUTONUM is UNIQUE, so a second insert for the same article fails unless it uses an
            // OR REPLACE or OR IGNORE conflict clause. Deleting the article removes its favorite
            // row when enforced.
            sql += "CREATE TABLE IF NOT EXISTS ARTICULOS_FAVORITOS ";
            sql += "(ID                         INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ";
            sql += "AUTONUM                    INTEGER NOT NULL UNIQUE, ";
            sql += "FECHA                      INTEGER NOT NULL, ";
            sql += "FOREIGN KEY (AUTONUM) REFERENCES ARTICULOS(AUTONUM) ON UPDATE CASCADE ON DELETE CASCADE )";
            db.execSQL(sql);

            sql = "";
            // Keyed by (ARTICULO, COLOR), giving one row per article and color pair. SINCRONIZADO
            // defaults to 1, and CANTIDAD and IMPORTE default to 0. CODIGO, DESCRIPCION and
            // TEMPORADA are stored here directly with no foreign key, and COLOR is not checked
            // against COLORES.
            sql += "CREATE TABLE IF NOT EXISTS ARTICULOS_TOPVENTAS ";
            sql += "(ARTICULO                   INTEGER NOT NULL, ";
            sql += "COLOR                      VARCHAR(13) NOT NULL, ";
            sql += "CODIGO                     VARCHAR(13), ";
            sql += "DESCRIPCION                VARCHAR(100), ";
            sql += "TEMPORADA                  VARCHAR(5), ";
            sql += "CANTIDAD                   FLOAT DEFAULT 0, ";
            sql += "IMPORTE                    DOUBLE DEFAULT 0, ";
            sql += "SINCRONIZADO               SMALLINT DEFAULT 1, ";
            sql += "FECHA_MODIFICACION         INTEGER, ";
            sql += "PRIMARY KEY (ARTICULO,COLOR), ";
            sql += "FOREIGN KEY (ARTICULO) REFERENCES ARTICULOS(AUTONUM) ON UPDATE CASCADE ON DELETE CASCADE )";
            db.execSQL(sql);

            sql = "";
            // ARTICULOS_META_CLAVES holds the key names that ARTICULOS_META_VALORES may use. A
            // name must exist here before a value can use it, when enforced.
            sql += "CREATE TABLE IF NOT EXISTS ARTICULOS_META_CLAVES";
            sql += "( CLAVE              TEXT NOT NULL,";
            sql += " DESCRIPCION        TEXT,";
            sql += " PRIMARY KEY (CLAVE))";
            db.execSQL(sql);

            sql = "";
            // Holds one value per article and key name, as the (ARTICULO, CLAVE) key enforces.
            // When enforced, renaming a key in ARTICULOS_META_CLAVES rewrites it here, and
            // deleting the key or the article removes its values.
            sql += "CREATE TABLE IF NOT EXISTS ARTICULOS_META_VALORES";
            sql += "( ARTICULO           INTEGER NOT NULL,";
            sql += " CLAVE              TEXT,";
            sql += " VALOR              TEXT,";
            sql += " PRIMARY KEY (ARTICULO, CLAVE),";
            sql += " FOREIGN KEY (CLAVE) REFERENCES ARTICULOS_META_CLAVES(CLAVE) ON UPDATE CASCADE ON DELETE CASCADE,";
            sql += " FOREIGN KEY (ARTICULO) REFERENCES ARTICULOS(AUTONUM) ON UPDATE CASCADE ON DELETE CASCADE )";
            db.execSQL(sql);

            sql = "";
            // One row per article and color. When enforced, deleting an article cascades here and
            // on to TALLASART and the tables keyed on TALLASART. URL and DESFASADO are optional,
            // and DESFASADO defaults to 0.
            sql += "CREATE TABLE IF NOT EXISTS COLORESART";
            sql += "(AUTONUM					INTEGER NOT NULL,";
            sql += "COLOR						VARCHAR(13) NOT NULL,";
            sql += "DESCRIPCION				VARCHAR(100),";
            sql += "DESFASADO					SMALLINT DEFAULT 0,";
            sql += "FECHA_MODIFICACION			INTEGER ,";
            sql += "URL					    TEXT,";
            sql += "PRIMARY KEY (AUTONUM,COLOR),";
            // COLOR has no actions, so a COLORES code in use here cannot be deleted or changed
            // when enforced.
            sql += "FOREIGN KEY (COLOR) REFERENCES COLORES(CODIGO),";
            sql += "FOREIGN KEY (AUTONUM) REFERENCES ARTICULOS(AUTONUM) ON DELETE CASCADE)";
            db.execSQL(sql);

            sql = "";
            // Adds TALLA to the parent key (AUTONUM, COLOR), giving one row per article, color and
            // size. This triple is the parent key of TALLASART_CODBARRAS, COD_ART_CLI, EXISTENCIAS
            // and PRECIOSVENTA, all with ON DELETE CASCADE. Deleting one ARTICULOS row therefore
            // reaches all four through COLORESART, when enforced.
            sql += "CREATE TABLE IF NOT EXISTS TALLASART";
            sql += "(AUTONUM					INTEGER NOT NULL,";
            sql += "COLOR						VARCHAR(13) NOT NULL,";//FK
            sql += "TALLA						SMALLINT NOT NULL,";
            sql += "DESCRIPCION				VARCHAR(35),";
            sql += "DETALLE 					VARCHAR(100),";
            sql += "PESO						FLOAT,";
            sql += "LARGO						FLOAT,";
            sql += "ANCHO						FLOAT,";
            sql += "ALTO						FLOAT,";
            sql += "VOLUMEN					FLOAT,";
            sql += "UNIDADES_CAJA				FLOAT,";
            sql += "FECHA_MODIFICACION 		INTEGER,";
            sql += "CODIGOBARRAS				VARCHAR(25),";
            sql += "PRIMARY KEY (AUTONUM,COLOR,TALLA),";
            sql += "FOREIGN KEY (AUTONUM,COLOR) REFERENCES COLORESART(AUTONUM,COLOR) ON DELETE CASCADE)";
            db.execSQL(sql);

            sql = "";
            // The key includes CODIGOBARRAS, so one article, color and size may have several
            // barcodes, each with its own CAJAS and UNIDADES, both defaulting to 0. This is
            // separate from the single CODIGOBARRAS column on TALLASART, and the schema does not
            // keep the two in step.
            sql += "CREATE TABLE TALLASART_CODBARRAS ";
            sql += " (AUTONUM                  INTEGER NOT NULL, ";
            sql += "COLOR                    VARCHAR(13) NOT NULL, ";
            sql += "TALLA                    SMALLINT NOT NULL, ";
            sql += "CODIGOBARRAS             VARCHAR(25) NOT NULL, ";
            sql += "CAJAS                    FLOAT DEFAULT 0, ";
            sql += "UNIDADES                 FLOAT DEFAULT 0, ";
            sql += "PRIMARY KEY (AUTONUM,COLOR,TALLA,CODIGOBARRAS), ";
            sql += "FOREIGN KEY (AUTONUM,COLOR,TALLA) REFERENCES TALLASART(AUTONUM,COLOR,TALLA) ON DELETE CASCADE ON UPDATE CASCADE )";
            db.execSQL(sql);

            sql = "";
            // Both columns reference ARTICULOS, so deleting either article removes the pair when
            // enforced. The pair (5, 8) and the pair (8, 5) are different keys, so a relation in
            // both directions needs two rows.
            sql += "CREATE TABLE IF NOT EXISTS ARTICULOS_RELACIONADOS ";
            sql += "(ARTICULO 					INTEGER NOT NULL,"; //FK
            sql += "ARTICULO_REL 				INTEGER NOT NULL,";
            sql += "FECHA_MODIFICACION 		INTEGER,";
            sql += "PRIMARY KEY (ARTICULO,ARTICULO_REL),";
            sql += "FOREIGN KEY (ARTICULO) REFERENCES ARTICULOS(AUTONUM) ON DELETE CASCADE,";
            sql += "FOREIGN KEY (ARTICULO_REL) REFERENCES ARTICULOS(AUTONUM) ON DELETE CASCADE)";
            db.execSQL(sql);

            sql = "";
            // One row per article, color, size and client. DTO is NOT NULL with no default, so
            // every insert must supply it or fail. PVP's quoted default '0' is stored as the
            // number 0 because of the column's REAL affinity. TARIFA is not linked to TARIFAS.
            sql += "CREATE TABLE IF NOT EXISTS COD_ART_CLI";
            sql += "(AUTONUM					INTEGER NOT NULL,";
            sql += "COLOR						VARCHAR(13) NOT NULL,";
            sql += "TALLA						SMALLINT NOT NULL,";
            sql += "CLIENTE					INTEGER NOT NULL,"; //FK
            sql += "CODCLIENTE					VARCHAR(13),";
            sql += "PVP						FLOAT DEFAULT '0' NOT NULL,";
            sql += "DTO						FLOAT NOT NULL,";
            sql += "TARIFA                     SMALLINT,";
            sql += "FECHA_MODIFICACION			INTEGER,";
            sql += "PRIMARY KEY (AUTONUM,COLOR,TALLA,CLIENTE),";
            sql += "FOREIGN KEY (AUTONUM,COLOR,TALLA) REFERENCES TALLASART(AUTONUM,COLOR,TALLA) ON DELETE CASCADE,";
            sql += "FOREIGN KEY (CLIENTE) REFERENCES CLIENTES(AUTONUM) ON DELETE CASCADE)";
            db.execSQL(sql);

            sql = "";
            // Stock per article, color, size and warehouse. STOCK, PEDIDOS and RESERVADOS are NOT
            // NULL with a default of 0. When enforced, deleting either the warehouse or the size
            // row deletes the stock row.
            sql += "CREATE TABLE IF NOT EXISTS EXISTENCIAS";
            sql += "(AUTONUM					INTEGER NOT NULL,";
            sql += "COLOR						VARCHAR(13) NOT NULL,";//FK
            sql += "TALLA						SMALLINT NOT NULL,";
            sql += "ALMACEN 					SMALLINT NOT NULL,";
            sql += "STOCK						FLOAT DEFAULT 0 NOT NULL,";
            sql += "PEDIDOS 					FLOAT DEFAULT 0 NOT NULL,";
            sql += "RESERVADOS					FLOAT DEFAULT 0 NOT NULL,";
            sql += "UBICACION					VARCHAR(7),";
            sql += "FECHA_MODIFICACION 		INTEGER,";
            sql += "PRIMARY KEY (AUTONUM,COLOR,TALLA,ALMACEN),";
            sql += "FOREIGN KEY (ALMACEN) REFERENCES ALMACENES(CODIGO) ON DELETE CASCADE,";
            sql += "FOREIGN KEY (AUTONUM,COLOR,TALLA) REFERENCES TALLASART(AUTONUM,COLOR,TALLA) ON DELETE CASCADE)";
            db.execSQL(sql);

            sql = "";
            // TARIFA and CLIENTE are part of each offer's key, both default to 0, and both reject
            // NULL. An insert that leaves them out stores 0 there, so ('X','A1',0,0) and
            // ('X','A1',2,0) are distinct offers, while a second ('X','A1',0,0) fails. ILIMITADA
            // defaults to 0 and TIPO_OFERTA_COMPLEJA to 'N'.
            sql += "CREATE TABLE IF NOT EXISTS OFERTAS";
            sql += "(TIPO						VARCHAR(1) NOT NULL,";
            sql += "CODIGO				    	VARCHAR(13) NOT NULL,";
            sql += "TARIFA						SMALLINT DEFAULT 0 NOT NULL,";
            sql += "CLIENTE                    INTEGER DEFAULT 0 NOT NULL,";
            sql += "NOMBRE				        VARCHAR(50),";
            sql += "FECHA_INICIO				INTEGER,";
            sql += "FECHA_FIN					INTEGER,";
            sql += "ILIMITADA					SMALLINT DEFAULT 0 NOT NULL,";
            sql += "PRECIO						FLOAT DEFAULT 0,";
            sql += "DTO						FLOAT DEFAULT 0,";

            sql += "CANTIDAD_MINIMA            FLOAT DEFAULT 0,";
            sql += "TIPO_OFERTA_COMPLEJA       VARCHAR(1) DEFAULT 'N',";
            sql += "CODIGO_ARTICULO_SC         INTEGER,";
            sql += "CANTIDAD_ARTICULO_SC       FLOAT,";
            sql += "PRIMARY KEY (TIPO,CODIGO,TARIFA,CLIENTE), ";
            // CODIGO_ARTICULO_SC must name an existing article when it is set and enforcement is
            // on. Left NULL, it is not checked.
            sql += "FOREIGN KEY (CODIGO_ARTICULO_SC) REFERENCES ARTICULOS(AUTONUM))";
            db.execSQL(sql);

            sql = "";
            // INDICE numbers the entries within one offer. Unlike in OFERTAS, CLIENTE here has no
            // default, so inserts must give it explicitly even when the parent offer stored 0.
            // When enforced, deleting or re-keying the parent offer deletes or re-keys these rows.
            sql += "CREATE TABLE IF NOT EXISTS OFERTAS_ARTICULOS";
            sql += "(TIPO                       VARCHAR(1) NOT NULL,"; // Este indice es el mismo que la tabla OFERTAS
            sql += "CODIGO                     VARCHAR(13) NOT NULL,"; // Este indice es el mismo que la tabla OFERTAS
            sql += "TARIFA                     SMALLINT DEFAULT 0 NOT NULL,"; // Este indice es el mismo que la tabla OFERTAS
            sql += "CLIENTE                    INTEGER NOT NULL,"; // Este indice es el mismo que la tabla OFERTAS
            sql += "INDICE                     SMALLINT NOT NULL,";
            sql += "ARTICULO                   INTEGER,";
            sql += "PRECIO                     FLOAT DEFAULT 0,";
            sql += "DTO                        FLOAT DEFAULT 0,";
            sql += "CANTIDAD                   FLOAT DEFAULT 0,";
            sql += "PRIMARY KEY (TIPO,CODIGO,TARIFA,CLIENTE,INDICE),";
            sql += "FOREIGN KEY (TIPO,CODIGO,TARIFA,CLIENTE) REFERENCES OFERTAS(TIPO,CODIGO,TARIFA,CLIENTE) ON DELETE CASCADE ON UPDATE CASCADE)";
            db.execSQL(sql);

            sql = "";
            // Same key and parent as OFERTAS_ARTICULOS, with the same cascade behaviour, but each
            // entry holds only ARTICULO, without a price, discount or quantity.
            sql += "CREATE TABLE IF NOT EXISTS OFERTAS_ARTICULOS_REGALO";
            sql += "( TIPO                       VARCHAR(1) NOT NULL, "; // Este indice es el mismo que la tabla OFERTAS
            sql += "CODIGO                     VARCHAR(13) NOT NULL, "; // Este indice es el mismo que la tabla OFERTAS
            sql += "TARIFA                     SMALLINT DEFAULT 0 NOT NULL, "; // Este indice es el mismo que la tabla OFERTAS
            sql += "CLIENTE                    INTEGER NOT NULL, "; // Este indice es el mismo que la tabla OFERTAS
            sql += "INDICE                     SMALLINT NOT NULL, ";
            sql += "ARTICULO                   INTEGER, ";
            sql += "PRIMARY KEY (TIPO,CODIGO,TARIFA,CLIENTE,INDICE), ";
            sql += "FOREIGN KEY (TIPO,CODIGO,TARIFA,CLIENTE) REFERENCES OFERTAS(TIPO,CODIGO,TARIFA,CLIENTE) ON DELETE CASCADE ON UPDATE CASCADE )";
            db.execSQL(sql);


            sql = "";
            // One price per article, color, size and TARIFA, with TARIFA not linked to TARIFAS by
            // a foreign key. PVP is NOT NULL with a default of 0.
            sql += "CREATE TABLE IF NOT EXISTS PRECIOSVENTA";
            sql += "(AUTONUM					INTEGER NOT NULL,";
            sql += "COLOR						VARCHAR(13) NOT NULL,";
            sql += "TALLA						SMALLINT NOT NULL,";
            sql += "TARIFA						SMALLINT NOT NULL,";
            sql += "PVP						FLOAT DEFAULT 0 NOT NULL,";
            sql += "FECHA_MODIFICACION		 	INTEGER,";


            // PRECIO_MINIMO defaults to 0 but, unlike PVP, is nullable, so an explicit NULL is
            // stored as NULL.
            sql += "PRECIO_MINIMO              FLOAT DEFAULT 0, ";

            sql += "PRIMARY KEY (AUTONUM,COLOR,TALLA,TARIFA),";
            sql += "FOREIGN KEY (AUTONUM,COLOR,TALLA) REFERENCES TALLASART(AUTONUM,COLOR,TALLA) ON DELETE CASCADE)";
            db.execSQL(sql);

            sql = "";
            // Keyed by (AUTONUM, UNIDADES), so an article has at most one row per UNIDADES value.
            // Under REAL affinity, 10 and 10.0 are the same key, while 10 and 10.5 are different
            // keys.
            sql += "CREATE TABLE IF NOT EXISTS PRECIOS_ESCALONADOS";
            sql += "(AUTONUM					INTEGER NOT NULL,";
            sql += "UNIDADES 					FLOAT NOT NULL,";
            sql += "DTO						FLOAT,";
            sql += "PRECIO						FLOAT,";
            sql += "FECHA_MODIFICACION 		INTEGER,";
            sql += "PRIMARY KEY (AUTONUM,UNIDADES),";
            sql += "FOREIGN KEY (AUTONUM) REFERENCES ARTICULOS(AUTONUM) ON DELETE CASCADE)";
            db.execSQL(sql);

            sql = "";
            // A lot code is unique only per article: the key (CODIGO, ARTICULO) lets two articles
            // share a code. When enforced, changing or deleting the article carries into LOTES and
            // on to EXISTENCIAS_LOTES.
            sql += "CREATE TABLE IF NOT EXISTS LOTES ";
            sql += "(CODIGO						VARCHAR(15) NOT NULL,";
            sql += "ARTICULO					INTEGER NOT NULL,";
            sql += "FECHA_CADUCIDAD			INTEGER,";
            sql += "FECHA_MODIFICACION			INTEGER,";
            sql += "PRIMARY KEY(CODIGO,ARTICULO),";
            sql += "FOREIGN KEY(ARTICULO) REFERENCES ARTICULOS(AUTONUM) ON UPDATE CASCADE ON DELETE CASCADE)";
            db.execSQL(sql);

            sql = "";
            // Stock of one lot in one warehouse. STOCK is NOT NULL with a default of 0. When
            // enforced, deleting either the lot or the warehouse deletes the row.
            sql += "CREATE TABLE IF NOT EXISTS EXISTENCIAS_LOTES ";
            sql += "(CODIGO						VARCHAR(15) NOT NULL,";//FK
            sql += "ARTICULO					INTEGER NOT NULL,";//FK
            sql += "ALMACEN					SMALLINT NOT NULL,";
            sql += "STOCK						FLOAT DEFAULT 0 NOT NULL,";
            sql += "FECHA_MODIFICACION			INTEGER,";
            sql += "PRIMARY KEY(CODIGO,ARTICULO,ALMACEN),";
            sql += "FOREIGN KEY(CODIGO,ARTICULO) REFERENCES LOTES(CODIGO,ARTICULO) ON UPDATE CASCADE ON DELETE CASCADE,";
            sql += "FOREIGN KEY(ALMACEN) REFERENCES ALMACENES(CODIGO) ON UPDATE CASCADE ON DELETE CASCADE)";
            db.execSQL(sql);

            sql = "";
            // Keyed by (CLIENTE, AUTONUM), so AUTONUM only has to be unique within one client. The
            // numeric columns are all NOT NULL with a default of 0. When enforced, deleting either
            // the client or the article removes these rows.
            sql += "CREATE TABLE IF NOT EXISTS VENTAS_SERVIDAS";
            sql += "(CLIENTE 					INTEGER NOT NULL,";//FK
            sql += "AUTONUM					INTEGER NOT NULL,";
            sql += "FECHA						INTEGER NOT NULL,";
            sql += "ARTICULO 					INTEGER NOT NULL,";//FK
            sql += "COLOR						VARCHAR(13) DEFAULT '' NOT NULL,";
            sql += "TALLA						SMALLINT DEFAULT 0 NOT NULL,";
            sql += "DOCUMENTO					VARCHAR(15) DEFAULT '' NOT NULL,";
            sql += "CANTIDAD 					FLOAT DEFAULT 0 NOT NULL,";
            sql += "PRECIO						FLOAT DEFAULT 0 NOT NULL,";
            sql += "DTO						FLOAT DEFAULT 0 NOT NULL,";
            sql += "DTO_IMPORTE				FLOAT DEFAULT 0 NOT NULL,";
            sql += "TOTAL						FLOAT DEFAULT 0 NOT NULL,";
            sql += "DTO1						FLOAT DEFAULT 0 NOT NULL,";
            sql += "DTO2						FLOAT DEFAULT 0 NOT NULL,";
            sql += "FECHA_MODIFICACION 		INTEGER,";
            sql += "OBSERVACION                TEXT,";
            sql += "PRIMARY KEY (CLIENTE,AUTONUM),";
            sql += "FOREIGN KEY (CLIENTE) REFERENCES CLIENTES (AUTONUM) ON DELETE CASCADE,";
            sql += "FOREIGN KEY (ARTICULO) REFERENCES ARTICULOS (AUTONUM) ON DELETE CASCADE)";
            db.execSQL(sql);

            sql = "";
            // Uses the same client-scoped key and cascade rules as VENTAS_SERVIDAS. CANTIDAD,
            // SERVIDO and PENDIENTE are three independent NOT NULL numbers that the schema does
            // not compute from each other.
            sql += "CREATE TABLE IF NOT EXISTS VENTAS_PENDIENTES";
            sql += "(CLIENTE					INTEGER NOT NULL,";//FK
            sql += "AUTONUM					INTEGER NOT NULL,";
            sql += "PEDIDO						VARCHAR(15) DEFAULT '' NOT NULL,";
            sql += "ARTICULO					INTEGER DEFAULT 0 NOT NULL,";//FK
            sql += "COLOR						VARCHAR(13) DEFAULT '' NOT NULL,";
            sql += "TALLA						SMALLINT DEFAULT 0 NOT NULL,";
            sql += "FECHA						INTEGER NOT NULL,";
            sql += "FECHA_ENTREGA				INTEGER,";
            sql += "CANTIDAD 					FLOAT DEFAULT 0 NOT NULL,";
            sql += "SERVIDO 					FLOAT DEFAULT 0 NOT NULL,";
            sql += "PENDIENTE					FLOAT DEFAULT 0 NOT NULL,";
            sql += "PRECIO						FLOAT DEFAULT 0 NOT NULL,";
            sql += "DTO						FLOAT DEFAULT 0 NOT NULL,";
            sql += "DTO_IMPORTE				FLOAT DEFAULT 0 NOT NULL,";
            sql += "TOTAL						FLOAT DEFAULT 0 NOT NULL,";
            sql += "DTO1						FLOAT DEFAULT 0 NOT NULL,";
            sql += "DTO2						FLOAT DEFAULT 0 NOT NULL,";
            sql += "FECHA_MODIFICACION 		INTEGER,";
            sql += "PRIMARY KEY (CLIENTE,AUTONUM),";
            sql += "FOREIGN KEY (CLIENTE) REFERENCES CLIENTES(AUTONUM) ON DELETE CASCADE,";
            sql += "FOREIGN KEY (ARTICULO) REFERENCES ARTICULOS (AUTONUM) ON DELETE CASCADE)";
            db.execSQL(sql);

            // Totals columns of SERVICIOS_PARTE
            String sCamposTotales = "";
            // Each of these nine fragments ends with a comma, so the whole string can be spliced
            // between two column definitions of another CREATE TABLE. It has no opening
            // parenthesis and no key clause of its own; SERVICIOS_PARTE inserts it after
            // REFERENCIA.
            sCamposTotales += "IMPORTE_TRABAJO	 DOUBLE DEFAULT 0 NOT NULL,";
            sCamposTotales += "IMPORTE_MATERIALES	 DOUBLE DEFAULT 0 NOT NULL,";
            sCamposTotales += "BRUTO               DOUBLE DEFAULT 0 NOT NULL,";
            sCamposTotales += "TOTALDTO1           DOUBLE DEFAULT 0 NOT NULL,";
            sCamposTotales += "TOTALDTO2           DOUBLE DEFAULT 0 NOT NULL,";
            sCamposTotales += "BASEIMP             DOUBLE DEFAULT 0 NOT NULL,";
            sCamposTotales += "TOTALIVA            DOUBLE DEFAULT 0 NOT NULL,";
            sCamposTotales += "TOTALRE             DOUBLE DEFAULT 0 NOT NULL,";
            sCamposTotales += "TOTAL               DOUBLE DEFAULT 0 NOT NULL,";

            sql = "";
            // DOCUMENTOS is keyed by (EJERCICIO, CANAL, TIPO, NUMERO). The same four columns lead
            // the keys of DOCUMENTOS_LINEAS and DOCUMENTOS_LINEAS_DETALLES and appear as DOC_
            // columns in DOCUMENTOS_COBROS. CLIENTE is required, and most amount and percentage
            // columns are NOT NULL with a default of 0.
            sql += "CREATE TABLE IF NOT EXISTS DOCUMENTOS";
            sql += "(EJERCICIO					SMALLINT NOT NULL,";
            sql += "CANAL						SMALLINT NOT NULL,";
            sql += "TIPO						VARCHAR(1) NOT NULL,";
            sql += "NUMERO						INTEGER NOT NULL,";
            sql += "REPRESENTANTE				SMALLINT,";
            sql += "FECHA						INTEGER,";
            sql += "FECHA_CREACION 			INTEGER,";
            sql += "ENTREGA_FECHA				INTEGER,";
            sql += "CLIENTE					INTEGER NOT NULL,";
            sql += "DOMICILIO 	        		SMALLINT,";
            sql += "MONEDA						VARCHAR(15),";
            sql += "VALOR						FLOAT,";
            sql += "TARIFA						SMALLINT,";
            sql += "ALMACEN					SMALLINT,";//FK
            sql += "IVA_TIPO 					VARCHAR(15),"; //FK
            sql += "IVA_PORCENTAJE     		FLOAT DEFAULT 0 NOT NULL,";
            sql += "RECARGO_PORCENTAJE 		FLOAT DEFAULT 0 NOT NULL,";
            sql += "FORMA_PAGO					SMALLINT,";
            sql += "DTO1_PORCENTAJE			FLOAT DEFAULT 0 NOT NULL,";
            sql += "DTO2_PORCENTAJE			FLOAT DEFAULT 0 NOT NULL,";
            sql += "DTO1_TOTAL					DOUBLE DEFAULT 0 NOT NULL,";
            sql += "DTO2_TOTAL					DOUBLE DEFAULT 0 NOT NULL,";
            sql += "BRUTO						DOUBLE DEFAULT 0 NOT NULL,";
            sql += "BASE_IMPONIBLE 			DOUBLE DEFAULT 0 NOT NULL,";
            sql += "IVA_TOTAL 					DOUBLE DEFAULT 0 NOT NULL,";
            sql += "RECARGO_TOTAL 				DOUBLE DEFAULT 0 NOT NULL,";
            sql += "TOTAL						DOUBLE DEFAULT 0 NOT NULL,";

            // All three payment columns are nullable. COBRO_IMPORTE defaults to 0 and COBRO_TIPO
            // to NULL. A NULL COBRO_TIPO is not checked against COBROS_TIPOS.
            sql += "COBRO_IMPORTE  			DOUBLE DEFAULT 0,";
            sql += "COBRO_TIPO                 VARCHAR(1) DEFAULT NULL, ";
            sql += "COBRO_FECHA				INTEGER,";

            sql += "BULTOS						SMALLINT DEFAULT 0 NOT NULL,";
            // DEPARTAMENTO defaults to 1 and rejects NULL, the same as
            // ORDENES_TRABAJO.DEPARTAMENTO and SERVICIOS_PARTE.DEPARTAMENTO.
            sql += "DEPARTAMENTO				SMALLINT DEFAULT 1 NOT NULL,";
            sql += "VOLUMEN 					FLOAT DEFAULT 0 NOT NULL,";
            sql += "PESO						FLOAT DEFAULT 0 NOT NULL,";
            sql += "OBSERVACIONES				VARCHAR(255),";
            sql += "ORIGEN						VARCHAR(1),";
            sql += "CANTIDAD					DOUBLE DEFAULT 0 NOT NULL,";
            sql += "RETENCION_PORCENTAJE		FLOAT DEFAULT 0 NOT NULL,";
            sql += "RETENCION_IMPORTE			DOUBLE DEFAULT 0 NOT NULL,";
            sql += "PORTES						FLOAT DEFAULT 0,";
            sql += "MARCA 						VARCHAR(5),";
            sql += "TEMPORADA 					VARCHAR(5),";
            sql += "FIRMA_NOMBRE               TEXT,";
            sql += "FIRMA_PATH                 TEXT DEFAULT NULL,";
            sql += "DRIVE_FOLDER_ID            TEXT, ";

            sql += "OPERACION_TIPO             VARCHAR(2) DEFAULT NULL,";
            sql += "OPERACION_REF              VARCHAR(100) DEFAULT NULL,";

            sql += "PERIODO_EJERCICIO          SMALLINT DEFAULT NULL,";
            sql += "PERIODO_NUMERO             INTEGER DEFAULT NULL,";

            // SERVER_EJERCICIO, SERVER_NUMERO and the four ERP_ columns are nullable with no
            // defaults and are not part of the key. They stay NULL until written and are never
            // checked for uniqueness.
            sql += "SERVER_EJERCICIO			SMALLINT,";
            sql += "SERVER_NUMERO				INTEGER,";

            sql += "ERP_EJERCICIO              SMALLINT,";
            sql += "ERP_NUMERO                 INTEGER,";
            sql += "ERP_DEPARTAMENTO           SMALLINT,";
            sql += "ERP_DOCUMENTO              VARCHAR(30),";

            // FINALIZADO, DESCARGADO, ENTREGADO and VALIDADO reject NULL and default to 0, while
            // ESTADO has no default. LINEAS_INSERTADAS_DESCARGADO, EMAIL_ENVIADO and IMPRESO
            // default to 0 but accept NULL.
            sql += "FINALIZADO					SMALLINT DEFAULT 0 NOT NULL,";
            sql += "DESCARGADO					SMALLINT DEFAULT 0 NOT NULL,";
            sql += "ENTREGADO                  SMALLINT DEFAULT 0 NOT NULL,";
            sql += "ESTADO						SMALLINT,";
            sql += "VALIDADO 					SMALLINT DEFAULT 0 NOT NULL,";

            sql += "LINEAS_INSERTADAS_DESCARGADO     SMALLINT DEFAULT 0,";

            sql += "EMAIL_ENVIADO        SMALLINT DEFAULT 0,";
            sql += "IMPRESO              SMALLINT DEFAULT 0,";

            sql += "PRIMARY KEY (EJERCICIO,CANAL,TIPO,NUMERO), ";
            // None of these four references declares an action. When enforced, a client, VAT code,
            // warehouse or payment type used by a document can be neither deleted nor renumbered.
            sql += "FOREIGN KEY (CLIENTE) REFERENCES CLIENTES (AUTONUM),";
            sql += "FOREIGN KEY (IVA_TIPO) REFERENCES IVAS (CODIGO),";
            sql += "FOREIGN KEY (ALMACEN) REFERENCES ALMACENES(CODIGO),";
            sql += "FOREIGN KEY (COBRO_TIPO) REFERENCES COBROS_TIPOS(CODIGO))";
            db.execSQL(sql);

            sql = "";
            // Document lines are keyed by the parent document's four columns plus LINEA. Most
            // amounts and percentages are NOT NULL with a default of 0, and TEMPORAL defaults to
            // 0.
            sql += "CREATE TABLE IF NOT EXISTS DOCUMENTOS_LINEAS ";
            sql += "(EJERCICIO					SMALLINT NOT NULL,"; //FK (tabla DOCUMENTOS)
            sql += "CANAL						SMALLINT NOT NULL,";
            sql += "TIPO						VARCHAR(1) NOT NULL,";
            sql += "NUMERO						INTEGER NOT NULL,";
            sql += "LINEA						SMALLINT NOT NULL,";
            sql += "DESCRIPCION				VARCHAR(100),";
            sql += "ARTICULO_AUTONUM 			INTEGER,";//FK (tabla COLORESART)
            sql += "ARTICULO_TIPO 				VARCHAR(1),";
            sql += "ARTICULO_CODIGO            VARCHAR(13),";
            sql += "ARTICULO_CODIGO_CLIENTE    VARCHAR(13),";
            sql += "LOTE_CODIGO                VARCHAR(15),";
            sql += "LOTE_FECHA_CADUCIDAD       INTEGER,";
            sql += "COLOR						VARCHAR(13),";//FK (tabla COLORESART)
            sql += "ALMACEN 					SMALLINT,";
            sql += "SURTIDO					VARCHAR(10),"; //FK
            sql += "SERIE 					    VARCHAR(50),";
            sql += "BULTOS						SMALLINT DEFAULT 0 NOT NULL,";
            sql += "CAJAS				        FLOAT,";
            sql += "UNIDADES_CAJA				FLOAT,";
            sql += "CANTIDAD 					FLOAT DEFAULT 0 NOT NULL,";
            sql += "TARIFA						SMALLINT,";
            sql += "PRECIO						FLOAT DEFAULT 0 NOT NULL,";
            sql += "PRECIO_ORIGEN              VARCHAR(1),";
            sql += "DTO_PORCENTAJE				FLOAT DEFAULT 0 NOT NULL,";
            sql += "DTO_IMPORTE				FLOAT DEFAULT 0,";
            sql += "IVA_PORCENTAJE 			FLOAT DEFAULT 0 NOT NULL,";
            sql += "RECARGO_PORCENTAJE			FLOAT DEFAULT 0 NOT NULL,";
            sql += "TOTAL						DOUBLE DEFAULT 0 NOT NULL,";
            sql += "OFERTA_ORIGEN              VARCHAR(1),";
            sql += "OFERTA_TIPO                VARCHAR(1),";
            sql += "OFERTA_CODIGO              VARCHAR(13),";
            sql += "OFERTA_ES_REGALO           SMALLINT,";
            sql += "OBSERVACION                VARCHAR(255),";
            sql += "DRIVE_FOLDER_ID            TEXT, ";
            sql += "TEMPORAL                   SMALLINT DEFAULT 0, ";
            sql += "PRIMARY KEY (EJERCICIO,CANAL,TIPO,NUMERO,LINEA),";
            // When enforced, deleting document (e, 1, 'X', 15) deletes all its lines (e, 1, 'X',
            // 15, n), and through the next table each line's per-size rows. The foreign key has no
            // ON UPDATE clause, so changing a document's key is refused while it still has lines.
            sql += "FOREIGN KEY (EJERCICIO,CANAL,TIPO,NUMERO) REFERENCES DOCUMENTOS(EJERCICIO,CANAL,TIPO,NUMERO) ON DELETE CASCADE,";
            // Both columns must match one COLORESART row. SQLite skips the check when either
            // ARTICULO_AUTONUM or COLOR is NULL, so a line without an article is accepted.
            sql += "FOREIGN KEY (ARTICULO_AUTONUM,COLOR) REFERENCES COLORESART(AUTONUM,COLOR),";
            // When enforced, deleting a SURTIDOS row clears SURTIDO on the lines that used it
            // instead of deleting them, and renaming the code rewrites it here.
            sql += "FOREIGN KEY (SURTIDO) REFERENCES SURTIDOS(CODIGO) ON DELETE SET NULL ON UPDATE CASCADE,";
            sql += "FOREIGN KEY (ALMACEN) REFERENCES ALMACENES(CODIGO))";
            db.execSQL(sql);

            sql = "";
            // Per-size rows of one line, keyed by the line's five columns plus TALLA. When
            // enforced, they go with their line on delete.
            sql += "CREATE TABLE IF NOT EXISTS DOCUMENTOS_LINEAS_DETALLES";
            sql += "(EJERCICIO					SMALLINT NOT NULL,";//FK
            sql += "CANAL						SMALLINT NOT NULL,";
            sql += "TIPO						VARCHAR(1) NOT NULL,";
            sql += "NUMERO						INTEGER NOT NULL,";
            sql += "LINEA						SMALLINT NOT NULL,";
            sql += "TALLA						SMALLINT NOT NULL,";
            sql += "DESCRIPCION				VARCHAR(35),";
            sql += "CANTIDAD					FLOAT DEFAULT 0 NOT NULL,";
            sql += "PRECIO						FLOAT DEFAULT 0 NOT NULL,";
            sql += "TOTAL						DOUBLE DEFAULT 0 NOT NULL,";
            sql += "CAJAS                      DOUBLE DEFAULT 0,";
            sql += "UNIDADES_CAJA              DOUBLE DEFAULT 0,";
            sql += "PRIMARY KEY (EJERCICIO,CANAL,TIPO,NUMERO,LINEA,TALLA),";
            sql += "FOREIGN KEY (EJERCICIO,CANAL,TIPO,NUMERO,LINEA) REFERENCES DOCUMENTOS_LINEAS(EJERCICIO,CANAL,TIPO,NUMERO,LINEA) ON DELETE CASCADE)";
            db.execSQL(sql);

            // Opens the column list with the four DOC_ key columns and ends in a comma, so the
            // text appended after it continues the same list. It is appended directly after the
            // table name, supplying the opening parenthesis.
            String docCampos = "(DOC_EJERCICIO              SMALLINT NOT NULL, " +
                    "DOC_CANAL                  SMALLINT NOT NULL, " +
                    "DOC_TIPO                   VARCHAR(1) NOT NULL, " +
                    "DOC_NUMERO                 INTEGER NOT NULL,";
            sql = "";
            // Keyed by the document's four columns plus (CP_CLIENTE, CP_AUTONUM). No foreign key
            // is declared, so deleting a document or a COBROS_PENDIENTES row leaves these rows in
            // place. CR_TIPO_COBRO and CR_FECHA are required.
            sql += "CREATE TABLE IF NOT EXISTS DOCUMENTOS_COBROS ";
            sql += docCampos;
            sql += "CP_CLIENTE                 INTEGER NOT NULL, ";
            sql += "CP_AUTONUM                 INTEGER NOT NULL, ";
            sql += "CR_IMPORTE                 DOUBLE DEFAULT 0 NOT NULL, ";
            sql += "CR_TIPO_COBRO              VARCHAR(1) NOT NULL, ";
            sql += "CR_FECHA                   INTEGER NOT NULL, ";
            sql += "FINALIZADO                 SMALLINT DEFAULT 0 NOT NULL, ";

            sql += "PRIMARY KEY (DOC_EJERCICIO, DOC_CANAL, DOC_TIPO, DOC_NUMERO, CP_CLIENTE, CP_AUTONUM) )";
            db.execSQL(sql);

            sql = "";
            // The _id column name is what Android's CursorAdapter classes require in a cursor. As
            // the sole INTEGER primary key, _id is an alias of the SQLite rowid.
            sql += "CREATE TABLE IF NOT EXISTS CATALOGO_BUSQUEDAS";
            sql += "(_id                        INTEGER NOT NULL,";
            sql += "TEXTO                      TEXT,";
            sql += "AUTONUM                    INTEGER, ";
            sql += "PRIMARY KEY (_id))";
            db.execSQL(sql);

            sql = "";
            // GASTOS_TIPOS is keyed by a text CODIGO of up to ten characters. GASTOS.TIPO
            // references it.
            sql += "CREATE TABLE IF NOT EXISTS GASTOS_TIPOS";
            sql += "(CODIGO                     VARCHAR(10),";
            sql += "DESCRIPCION                VARCHAR(100),";
            sql += "PRIMARY KEY (CODIGO))";
            db.execSQL(sql);

            sql = "";
            // Keyed by (EJERCICIO, CANAL, AUTONUM), with AUTONUM declared SMALLINT. When enforced,
            // deleting an expense type sets TIPO to NULL here, and renaming the type rewrites it.
            // FECHA is required.
            sql += "CREATE TABLE IF NOT EXISTS GASTOS";
            sql += "(EJERCICIO                  SMALLINT NOT NULL,";
            sql += "CANAL                      SMALLINT NOT NULL,";
            sql += "AUTONUM                    SMALLINT NOT NULL,";
            sql += "FECHA                      INTEGER NOT NULL,";
            sql += "REPRESENTANTE              SMALLINT,";
            sql += "EMPLEADO                   SMALLINT,";
            sql += "TIPO                       VARCHAR(10),";
            sql += "DESCRIPCION                VARCHAR(100),";
            sql += "IMPORTE                    DOUBLE,";
            sql += "ESTADO                     SMALLINT,";
            sql += "PERIODO_EJERCICIO          SMALLINT DEFAULT NULL,";
            sql += "PERIODO_NUMERO             INTEGER DEFAULT NULL,";
            sql += "PRIMARY KEY (EJERCICIO, CANAL, AUTONUM),";
            sql += "FOREIGN KEY (TIPO) REFERENCES GASTOS_TIPOS(CODIGO) ON DELETE SET NULL ON UPDATE CASCADE)";
            db.execSQL(sql);

            sql = "";
            // Keyed like DOCUMENTOS by (EJERCICIO, CANAL, TIPO, NUMERO). ALMACEN_ORIGEN and
            // ALMACEN_DESTINO both reference ALMACENES with ON UPDATE CASCADE only. A renumbered
            // warehouse is followed in either column, but a warehouse in use cannot be deleted,
            // when enforced.
            sql += "CREATE TABLE IF NOT EXISTS CARGAS ";
            sql += "(EJERCICIO                  SMALLINT NOT NULL, ";
            sql += "CANAL                      SMALLINT NOT NULL, ";
            sql += "TIPO                       VARCHAR(1) NOT NULL, ";
            sql += "NUMERO                     INTEGER NOT NULL, ";
            sql += "ORIGEN                     VARCHAR(1), ";
            sql += "REPRESENTANTE              SMALLINT, "; //FK
            sql += "FECHA                      INTEGER, ";
            sql += "FECHA_CREACION             INTEGER, ";
            sql += "TARIFA                     SMALLINT, ";
            sql += "ALMACEN_ORIGEN             SMALLINT, ";//FK CODIGO ALMACEN
            sql += "ALMACEN_DESTINO            SMALLINT, ";//FK CODIGO ALMACEN
            sql += "CANTIDAD                   DOUBLE DEFAULT 0 NOT NULL, ";
            sql += "BULTOS                     SMALLINT DEFAULT 0 NOT NULL, ";
            sql += "VOLUMEN                    FLOAT DEFAULT 0 NOT NULL, ";
            sql += "PESO                       FLOAT DEFAULT 0 NOT NULL, ";
            sql += "OBSERVACIONES              TEXT, ";
            sql += "ESTADO                     SMALLINT, ";
            sql += "ESTADO_FINALIZADO          SMALLINT DEFAULT 0 NOT NULL, ";
            sql += "ESTADO_DESCARGADO          SMALLINT DEFAULT 0 NOT NULL, ";

            sql += "SERVER_EJERCICIO			SMALLINT,";
            sql += "SERVER_NUMERO				INTEGER,";

            sql += "PERIODO_EJERCICIO          SMALLINT DEFAULT NULL,";
            sql += "PERIODO_NUMERO             INTEGER DEFAULT NULL,";

            sql += "PRIMARY KEY (EJERCICIO,CANAL,TIPO,NUMERO), ";
            sql += "FOREIGN KEY (ALMACEN_ORIGEN) REFERENCES ALMACENES(CODIGO) ON UPDATE CASCADE, ";
            sql += "FOREIGN KEY (ALMACEN_DESTINO) REFERENCES ALMACENES(CODIGO) ON UPDATE CASCADE, ";
            sql += "FOREIGN KEY (REPRESENTANTE) REFERENCES REPRESENTANTES(CODIGO) ON UPDATE CASCADE )";
            db.execSQL(sql);

            sql = "";
            // Load lines are keyed by the parent's four columns plus LINEA. The parent foreign key
            // cascades both deletes and key updates, unlike DOCUMENTOS_LINEAS, whose parent
            // foreign key cascades deletes only.
            sql += "CREATE TABLE IF NOT EXISTS CARGAS_LINEAS ";
            sql += "(EJERCICIO                  SMALLINT NOT NULL, ";
            sql += "CANAL                      SMALLINT NOT NULL, ";
            sql += "TIPO                       VARCHAR(1) NOT NULL, ";
            sql += "NUMERO                     INTEGER NOT NULL, ";
            sql += "LINEA                      SMALLINT NOT NULL, ";
            sql += "DESCRIPCION                VARCHAR(100), ";
            sql += "ARTICULO_AUTONUM           INTEGER, "; //FK (tabla COLORESART)
            sql += "ARTICULO_TIPO              VARCHAR(1), ";
            sql += "ARTICULO_CODIGO            VARCHAR(13), ";
            sql += "LOTE_CODIGO                VARCHAR(15), ";
            sql += "LOTE_FECHA_CADUCIDAD       INTEGER, ";
            sql += "COLOR                      VARCHAR(13), ";//FK (tabla COLORESART)
            sql += "SURTIDO                    VARCHAR(10), ";
            sql += "BULTOS                     SMALLINT DEFAULT 0 NOT NULL, ";
            sql += "MULTIPLICADOR              FLOAT, ";
            sql += "UNIDADES_CAJA              FLOAT DEFAULT 0, ";
            sql += "CANTIDAD                   FLOAT DEFAULT 0 NOT NULL, ";
            sql += "PRECIO                     FLOAT DEFAULT 0 NOT NULL, ";
            sql += "PRECIO_ORIGEN              VARCHAR(1), ";
            sql += "DTO                        FLOAT DEFAULT 0 NOT NULL, ";
            sql += "DTO_IMPORTE                FLOAT DEFAULT 0, ";
            sql += "TOTAL                      DOUBLE DEFAULT 0 NOT NULL, ";
            sql += "OBSERVACION                TEXT, ";
            sql += "OFERTA_ORIGEN              VARCHAR(1), ";
            sql += "OFERTA_TIPO                VARCHAR(1), ";
            sql += "OFERTA_CODIGO              VARCHAR(13), ";
            sql += "OFERTA_ES_REGALO           SMALLINT, ";
            sql += "TEMPORAL                   SMALLINT DEFAULT 0, ";
            sql += "PRIMARY KEY (EJERCICIO,CANAL,TIPO,NUMERO,LINEA), ";
            sql += "FOREIGN KEY (EJERCICIO,CANAL,TIPO,NUMERO) REFERENCES CARGAS(EJERCICIO,CANAL,TIPO,NUMERO) ON DELETE CASCADE ON UPDATE CASCADE, ";
            // As in DOCUMENTOS_LINEAS, a NULL ARTICULO_AUTONUM or COLOR skips the COLORESART
            // check. Here a renamed article or color key is also followed.
            sql += "FOREIGN KEY (ARTICULO_AUTONUM,COLOR) REFERENCES COLORESART(AUTONUM,COLOR) ON UPDATE CASCADE )";
            db.execSQL(sql);

            sql = "";
            // Per-size rows of one load line. When enforced, they follow the line on delete and on
            // key update.
            sql += "CREATE TABLE IF NOT EXISTS CARGAS_LINEAS_DETALLES ";
            sql += "(EJERCICIO                  SMALLINT NOT NULL, ";
            sql += "CANAL                      SMALLINT NOT NULL, ";
            sql += "TIPO                       VARCHAR(1) NOT NULL, ";
            sql += "NUMERO                     INTEGER NOT NULL, ";
            sql += "LINEA                      SMALLINT NOT NULL, ";
            sql += "TALLA                      SMALLINT NOT NULL, ";
            sql += "DESCRIPCION				VARCHAR(35),";
            sql += "CANTIDAD                   FLOAT DEFAULT 0 NOT NULL, ";
            sql += "PRECIO                     FLOAT DEFAULT 0 NOT NULL, ";
            sql += "TOTAL                      DOUBLE DEFAULT 0 NOT NULL, ";
            sql += "CAJAS                      DOUBLE DEFAULT 0, ";
            sql += "UNIDADES_CAJA              DOUBLE DEFAULT 0, ";
            sql += "PRIMARY KEY (EJERCICIO,CANAL,TIPO,NUMERO,LINEA,TALLA), ";
            sql += "FOREIGN KEY (EJERCICIO,CANAL,TIPO,NUMERO,LINEA) REFERENCES CARGAS_LINEAS(EJERCICIO,CANAL,TIPO,NUMERO,LINEA) ON DELETE CASCADE ON UPDATE CASCADE )";
            db.execSQL(sql);

            /*
             * INICIO Servicios Tecnicos
             */

            sql = "";
            // Keyed by AUTONUM, with REFERENCIA required. When enforced, deleting the client
            // deletes its rows, while deleting the linked article only sets ARTICULO to NULL.
            // ORDENES_TRABAJO and SERVICIOS reference this table with SET NULL.
            sql += "CREATE TABLE IF NOT EXISTS CENTROS_COSTE(";
            sql += " AUTONUM                   INTEGER NOT NULL,";
            sql += " REFERENCIA                VARCHAR(50) NOT NULL,";
            sql += " CLIENTE                   INTEGER,";
            sql += " COD_BARRAS                VARCHAR(25),";
            sql += " DESCRIPCION               VARCHAR(100),";
            sql += " DETALLE                   TEXT,";
            sql += " ARTICULO                  INTEGER,";
            sql += " FECHA_INSTALACION         INTEGER,";
            sql += " FECHA_GARANTIA            INTEGER,";
            sql += " FECHA_PROXIMA_REVISION    INTEGER,";
            sql += " FECHA_ULTIMA_REVISION     INTEGER,";
            sql += " INTERVALO_REVISIONES      SMALLINT,";
            sql += " REPRESENTANTE_NOMBRE      VARCHAR(50) ,";
            sql += " EMPLEADO_NOMBRE           VARCHAR(100) ,";
            sql += " MARCA                     TEXT,";
            sql += " MODELO                    TEXT,";
            sql += " UBICACION                 TEXT,";
            sql += " PRIMARY KEY (AUTONUM),";
            sql += " FOREIGN KEY (CLIENTE) REFERENCES CLIENTES (AUTONUM) ON DELETE CASCADE ON UPDATE CASCADE,";
            sql += " FOREIGN KEY (ARTICULO) REFERENCES ARTICULOS (AUTONUM) ON DELETE SET NULL ON UPDATE CASCADE )";
            db.execSQL(sql);

            sql = "";
            // ESTADOS is keyed by one character and referenced by ORDENES_TRABAJO.ESTADO_ERP.
            // PRIORIDADES below has the same shape with a SMALLINT key and is referenced by
            // ORDENES_TRABAJO.PRIORIDAD.
            sql += "CREATE TABLE IF NOT EXISTS ESTADOS(";
            sql += " CODIGO                    VARCHAR(1) NOT NULL,";
            sql += " DESCRIPCION               VARCHAR(50),";
            sql += " PRIMARY KEY (CODIGO))";
            db.execSQL(sql);

            sql = "";
            sql += "CREATE TABLE IF NOT EXISTS PRIORIDADES(";
            sql += " CODIGO                    SMALLINT NOT NULL,";
            sql += " DESCRIPCION               VARCHAR(50),";
            sql += " PRIMARY KEY (CODIGO))";
            db.execSQL(sql);

            sql = "";
            sql += "CREATE TABLE IF NOT EXISTS SECCIONES(";
            sql += "CODIGO				SMALLINT NOT NULL,";
            sql += "DESCRIPCION		VARCHAR(30),";
            sql += "ARTICULO_MO		INTEGER,";
            sql += "PRIMARY KEY (CODIGO), ";
            // The REFERENCES clause is split across two Java string literals. The trailing space
            // after ARTICULOS keeps the table name and "(AUTONUM)" apart once they are joined.
            sql += "FOREIGN KEY (ARTICULO_MO) REFERENCES ARTICULOS "
                    + "(AUTONUM) ON DELETE SET NULL ON UPDATE CASCADE)";
            db.execSQL(sql);

            sql = "";
            // EMPLEADOS is referenced by several service tables. Its own SECCION and ARTICULO_MO
            // are set to NULL when the referenced section or article is deleted, when enforced.
            sql += "CREATE TABLE IF NOT EXISTS EMPLEADOS(";
            sql += "CODIGO				SMALLINT NOT NULL,";
            sql += "NOMBRE				VARCHAR(100),";
            sql += "ALIAS				VARCHAR(50),";
            sql += "PRECIO_HORA		FLOAT,";
            sql += "SECCION			SMALLINT,";
            sql += "CODIGOPIN 			VARCHAR(4),";
            sql += "ARTICULO_MO		INTEGER,";
            sql += "PRIMARY KEY (CODIGO),";
            sql += "FOREIGN KEY (SECCION) REFERENCES SECCIONES (CODIGO) ON DELETE SET NULL ON UPDATE CASCADE,";
            sql += "FOREIGN KEY (ARTICULO_MO) REFERENCES ARTICULOS (AUTONUM) ON DELETE SET NULL ON UPDATE CASCADE)";
            db.execSQL(sql);

            sql = "";
            // CONTRATOS_MANT_TIPOS is keyed by a text CODIGO. DTO_HORAS defaults to 0, and SECCION
            // is cleared when its section is deleted.
            sql += "CREATE TABLE IF NOT EXISTS CONTRATOS_MANT_TIPOS( ";
            sql += "CODIGO				VARCHAR(15) NOT NULL,";
            sql += "NOMBRE				VARCHAR(50),";
            sql += "DURACION			SMALLINT,";
            sql += "SECCION		    SMALLINT,";
            sql += "OBSERVACIONES		TEXT,";
            sql += "DTO_HORAS		    FLOAT DEFAULT 0,";
            sql += "PRIMARY KEY (CODIGO),FOREIGN KEY (SECCION) REFERENCES SECCIONES (CODIGO) ON DELETE SET NULL ON UPDATE CASCADE)";
            db.execSQL(sql);

            sql = "";
            // Keyed by NUMERO. CLIENTE is required and follows its client on delete and update.
            // TIPO follows a renamed type, but a type in use cannot be deleted, when enforced.
            sql += "CREATE TABLE IF NOT EXISTS CONTRATOS_MANT (";
            sql += "NUMERO				INTEGER NOT NULL,";
            sql += "FECHA				INTEGER,";
            sql += "VENCIMIENTO		INTEGER,";
            sql += "CLIENTE			INTEGER NOT NULL,"; //FK
            sql += "TIPO       		VARCHAR(15),"; //FK
            sql += "REFERENCIA			VARCHAR(50),";
            sql += "RENOVAR			SMALLINT DEFAULT 0,";
            sql += "DURACION			SMALLINT,";
            sql += "DTO				FLOAT DEFAULT 0 NOT NULL,";
            sql += "PRIMARY KEY (NUMERO),";
            sql += "FOREIGN KEY (CLIENTE) REFERENCES CLIENTES (AUTONUM) ON DELETE CASCADE ON UPDATE CASCADE,";
            sql += "FOREIGN KEY (TIPO) REFERENCES CONTRATOS_MANT_TIPOS (CODIGO) ON UPDATE CASCADE)";
            db.execSQL(sql);

            sql = "";
            // Keyed by AUTONUM. SERVER_AUTONUM is NOT NULL with no default, so every insert must
            // supply it. REVISION, GARANTIA, CITA_CONFIRMADA and DEPARTAMENTO reject NULL, with
            // defaults of 0, 0, 0 and 1.
            sql += "CREATE TABLE IF NOT EXISTS ORDENES_TRABAJO(";
            sql += " AUTONUM                    INTEGER NOT NULL,";
            sql += " REFERENCIA                 INTEGER,";
            sql += " FECHA                      INTEGER,";
            sql += " FECHA_CREACION             INTEGER,";
            sql += " FECHA_SERVICIO             INTEGER,";
            sql += " EMPLEADO                   SMALLINT,";
            sql += " SECCION                    SMALLINT,";
            sql += " TRABAJO_REALIZAR           TEXT,";
            sql += " DIAGNOSTICO                TEXT,";
            sql += " REVISION                   SMALLINT DEFAULT 0 NOT NULL,";
            sql += " GARANTIA                   SMALLINT DEFAULT 0 NOT NULL,";
            sql += " CLIENTE                    INTEGER NOT NULL,";
            sql += " DOMICILIO                  SMALLINT,";
            sql += " CENTRO_COSTE               INTEGER,";
            sql += " CONTRATO_MANT              INTEGER,";
            sql += " DEPARTAMENTO               SMALLINT DEFAULT 1 NOT NULL,";
            sql += " TARIFA                     SMALLINT,";
            sql += " ALMACEN                    SMALLINT,";
            sql += " ESTADO_ERP                 VARCHAR(1),";
            sql += " PRIORIDAD                  SMALLINT,";
            sql += " ORIGEN                     VARCHAR(1),";
            sql += " CITA_CONFIRMADA            SMALLINT DEFAULT 0 NOT NULL,";
            sql += " ESTADO                     SMALLINT DEFAULT 0,";
            sql += " SERVER_AUTONUM             INTEGER NOT NULL,";

            // The CLI_ columns are stored on the order itself with no link to CLIENTES. Later
            // changes to the client row do not reach them.
            sql += " CLI_NIF                    VARCHAR(20),";
            sql += " CLI_NOMBRE                 VARCHAR(50),";
            sql += " CLI_MARCA                  VARCHAR(35),";
            sql += " CLI_DIRECCION              VARCHAR(45),";
            sql += " CLI_ANEXO_DIRECCION        VARCHAR(45),";
            sql += " CLI_CODIGO_POSTAL          VARCHAR(12),";
            sql += " CLI_POBLACION              VARCHAR(35),";
            sql += " CLI_PROVINCIA              VARCHAR(25),";
            sql += " CLI_CODIGO_PAIS            VARCHAR(2),";
            sql += " CLI_PAIS                   VARCHAR(25),";
            sql += " CLI_PREFIJO                VARCHAR(6),";
            sql += " CLI_TELEFONO1              VARCHAR(20),";
            sql += " CLI_TELEFONO2              VARCHAR(20),";
            sql += " CLI_FAX                    VARCHAR(20),";
            sql += " CLI_E_MAIL                 VARCHAR(60),";
            sql += " CLI_CONTACTO               VARCHAR(35),";
            sql += " CLI_PROFESIONAL            VARCHAR(1),";
            sql += " CLI_TIPO                   SMALLINT,";

            sql += " LATITUD                    DOUBLE DEFAULT 0 NOT NULL,";
            sql += " LONGITUD                   DOUBLE DEFAULT 0 NOT NULL,";

            sql += " DRIVE_FOLDER_ID            TEXT,";

            sql += " PRIMARY KEY (AUTONUM),";
            // When enforced, CLIENTE and ALMACEN follow renumbering but block deletion of a
            // referenced row. The remaining six references set their column to NULL when their
            // target row is deleted, so an order outlives its employee, section or contract.
            sql += " FOREIGN KEY (CLIENTE) REFERENCES CLIENTES (AUTONUM) ON UPDATE CASCADE,";
            sql += " FOREIGN KEY (ALMACEN) REFERENCES ALMACENES (CODIGO) ON UPDATE CASCADE,";
            sql += " FOREIGN KEY (ESTADO_ERP) REFERENCES ESTADOS (CODIGO) ON DELETE SET NULL ON UPDATE CASCADE,";
            sql += " FOREIGN KEY (EMPLEADO) REFERENCES EMPLEADOS (CODIGO) ON DELETE SET NULL ON UPDATE CASCADE,";
            sql += " FOREIGN KEY (SECCION) REFERENCES SECCIONES (CODIGO) ON DELETE SET NULL ON UPDATE CASCADE,";
            sql += " FOREIGN KEY (PRIORIDAD) REFERENCES PRIORIDADES (CODIGO) ON DELETE SET NULL ON UPDATE CASCADE,";
            sql += " FOREIGN KEY (CENTRO_COSTE) REFERENCES CENTROS_COSTE (AUTONUM) ON DELETE SET NULL ON UPDATE CASCADE,";
            sql += " FOREIGN KEY (CONTRATO_MANT) REFERENCES CONTRATOS_MANT (NUMERO) ON DELETE SET NULL ON UPDATE CASCADE";
            sql += " )";
            db.execSQL(sql);

            sql = "";
            // Lines of employees on one work order, keyed by (AUTONUM, LINEA). They are deleted
            // with the order, while a deleted employee leaves the line with EMPLEADO NULL, when
            // enforced.
            sql += "CREATE TABLE IF NOT EXISTS ORDENES_EMPLEADOS(";
            sql += "AUTONUM            INTEGER NOT NULL,";
            sql += "LINEA				SMALLINT NOT NULL,";
            sql += "FECHA 				INTEGER,";
            sql += "EMPLEADO 			SMALLINT,";
            sql += "PRIMARY KEY (AUTONUM,LINEA),";
            sql += "FOREIGN KEY (AUTONUM) REFERENCES ORDENES_TRABAJO (AUTONUM) ON UPDATE CASCADE ON DELETE CASCADE,";
            sql += "FOREIGN KEY (EMPLEADO) REFERENCES EMPLEADOS (CODIGO) ON DELETE SET NULL ON UPDATE CASCADE)";
            db.execSQL(sql);

            sql = "";
            // Keyed by AUTONUM. CANAL defaults to 0 and is not part of the key. When enforced,
            // ID_ORDEN, CENTRO_COSTE, CONTRATO_MANT, EMPLEADO and SECCION become NULL when their
            // target row is deleted, while CLIENTE blocks deletion of its client.
            sql += "CREATE TABLE IF NOT EXISTS SERVICIOS(";
            sql += " AUTONUM             INTEGER NOT NULL,";
            sql += " CANAL               SMALLINT DEFAULT 0 NOT NULL,";
            sql += " FECHA_CREACION	  	 INTEGER,";
            sql += " ID_ORDEN			 INTEGER,";
            sql += " CLIENTE             INTEGER NOT NULL,";
            sql += " DOMICILIO           SMALLINT,";
            sql += " CENTRO_COSTE	 	 INTEGER,";
            sql += " CONTRATO_MANT		 INTEGER,";
            sql += " REVISION			 SMALLINT DEFAULT 0 NOT NULL,";
            sql += " GARANTIA			 SMALLINT DEFAULT 0 NOT NULL,";
            sql += " EMPLEADO        	 SMALLINT,";
            sql += " SECCION 			 SMALLINT,";
            sql += " HORAS_REALES	  	 FLOAT,";
            sql += " FINALIZADO          SMALLINT DEFAULT 0 NOT NULL,";
            sql += " ESTADO              SMALLINT DEFAULT 0 NOT NULL,";

            sql += " SERVER_AUTONUM      INTEGER,";
            sql += " PERIODO_EJERCICIO   SMALLINT DEFAULT NULL,";
            sql += " PERIODO_NUMERO      INTEGER DEFAULT NULL,";

            sql += " DRIVE_FOLDER_ID     TEXT,";

            sql += " PRIMARY KEY (AUTONUM),";
            sql += " FOREIGN KEY (CLIENTE) REFERENCES CLIENTES (AUTONUM) ON UPDATE CASCADE,";
            sql += " FOREIGN KEY (ID_ORDEN) REFERENCES ORDENES_TRABAJO (AUTONUM) ON DELETE SET NULL ON UPDATE CASCADE,";
            sql += " FOREIGN KEY (CENTRO_COSTE) REFERENCES CENTROS_COSTE (AUTONUM) ON DELETE SET NULL ON UPDATE CASCADE,";
            sql += " FOREIGN KEY (CONTRATO_MANT) REFERENCES CONTRATOS_MANT (NUMERO) ON DELETE SET NULL ON UPDATE CASCADE,";
            sql += " FOREIGN KEY (EMPLEADO) REFERENCES EMPLEADOS (CODIGO) ON DELETE SET NULL ON UPDATE CASCADE,";
            sql += " FOREIGN KEY (SECCION) REFERENCES SECCIONES (CODIGO) ON DELETE SET NULL ON UPDATE CASCADE";
            sql += " )";
            db.execSQL(sql);

            sql = "";
            // One row per service and employee, as the key (AUTONUM, EMPLEADO) enforces. When
            // enforced, rows are deleted with their service and follow a renumbered employee.
            sql += "CREATE TABLE IF NOT EXISTS SERVICIOS_EMPLEADOS(";
            sql += " AUTONUM            INTEGER NOT NULL,";
            sql += " EMPLEADO           SMALLINT NOT NULL,";

            sql += " PRIMARY KEY (AUTONUM, EMPLEADO),";
            sql += " FOREIGN KEY (AUTONUM) REFERENCES SERVICIOS (AUTONUM) ON DELETE CASCADE ON UPDATE CASCADE,";
            sql += " FOREIGN KEY (EMPLEADO) REFERENCES EMPLEADOS (CODIGO) ON DELETE SET NULL ON UPDATE CASCADE";
            sql += ")";
            db.execSQL(sql);

            sql = "";
            // Work lines of a service, keyed by (AUTONUM, LINEA), and deleted or re-keyed with the
            // service when enforced. FINALIZADO rejects NULL and defaults to 0, while the time and
            // amount columns have no defaults.
            sql += "CREATE TABLE IF NOT EXISTS SERVICIOS_TRABAJOS(";
            sql += " AUTONUM			INTEGER NOT NULL,";
            sql += " LINEA				SMALLINT NOT NULL,";
            sql += "EMPLEADO 			SMALLINT,";
            sql += "HORA_INICIO      	INTEGER,";
            sql += "HORA_FIN		  	INTEGER,";
            sql += "HORAS_REALES	  	FLOAT,";
            sql += "ARTICULO_MO        INTEGER,";
            sql += " DESCRIPCION_MO     VARCHAR(100),";
            sql += " HORAS              FLOAT,";
            sql += " PRECIO             FLOAT,";
            sql += " DTO                FLOAT,";
            sql += " TOTAL              DOUBLE,";
            sql += " TRABAJO_REALIZADO 	TEXT,";
            sql += "FINALIZADO			SMALLINT DEFAULT 0 NOT NULL,";

            sql += " PRIMARY KEY (AUTONUM,LINEA),";
            sql += " FOREIGN KEY (AUTONUM) REFERENCES SERVICIOS (AUTONUM) ON DELETE CASCADE ON UPDATE CASCADE,";
            sql += "FOREIGN KEY (EMPLEADO) REFERENCES EMPLEADOS (CODIGO) ON DELETE SET NULL ON UPDATE CASCADE";
            sql += ")";
            db.execSQL(sql);

            sql = "";
            // One row per work line and employee. When enforced, rows are deleted with either the
            // work line or the employee and follow renumbering of either.
            sql += "CREATE TABLE IF NOT EXISTS SERVICIOS_TRABAJOS_EMPLEADOS(";
            sql += " AUTONUM            INTEGER NOT NULL,";
            sql += " LINEA              SMALLINT NOT NULL,";
            sql += " EMPLEADO           SMALLINT NOT NULL,";

            sql += " PRIMARY KEY (AUTONUM, LINEA, EMPLEADO),";
            sql += " FOREIGN KEY (AUTONUM, LINEA) REFERENCES SERVICIOS_TRABAJOS(AUTONUM, LINEA) ON DELETE CASCADE ON UPDATE CASCADE,";
            sql += " FOREIGN KEY (EMPLEADO) REFERENCES EMPLEADOS (CODIGO) ON DELETE CASCADE ON UPDATE CASCADE ";
            sql += ")";
            db.execSQL(sql);

            sql = "";
            // AUTONUM is both the primary key and the foreign key to SERVICIOS, so a service has
            // at most one row here. When enforced, deleting the service deletes that row.
            sql += "CREATE TABLE IF NOT EXISTS SERVICIOS_PARTE(";
            sql += "AUTONUM             INTEGER NOT NULL, ";
            sql += "FECHA_CREACION	  	 INTEGER, ";
            sql += "DEPARTAMENTO        SMALLINT DEFAULT 1 NOT NULL, ";
            sql += "MONEDA              VARCHAR(15),";
            sql += "VALOR               FLOAT,";
            sql += "TARIFA              SMALLINT,";
            sql += "TIPOIVA             VARCHAR(15),"; //FK
            sql += "PORCIVA             FLOAT DEFAULT 0 NOT NULL,";
            sql += "PORCRE              FLOAT DEFAULT 0 NOT NULL,";
            sql += "FPAGO               SMALLINT,";
            sql += "DTO1                FLOAT DEFAULT 0 NOT NULL,";
            sql += "DTO2                FLOAT DEFAULT 0 NOT NULL,";
            sql += "TRABAJO_REALIZADO	 TEXT,";
            sql += "REFERENCIA			 VARCHAR(15),";
            // Splices in the nine total columns described above; each ends with a comma, so
            // OBSERVACIONES follows directly as the next column.
            sql += sCamposTotales;
            sql += "OBSERVACIONES       VARCHAR(255),";
            sql += "IMPORTE_COBRADO     DOUBLE DEFAULT 0,";
            sql += "FECHA_COBRADO       INTEGER,";
            sql += "COBRO_TIPO          VARCHAR(1),";

            sql += "FIRMANTE            TEXT,";
            sql += "LOCAL_EMAIL_ENVIADO SMALLINT DEFAULT 0,";
            sql += "LOCAL_IMPRESO       SMALLINT DEFAULT 0,";
            sql += "ESTADO              SMALLINT DEFAULT 0 NOT NULL,";
            sql += "FIRMA_PATH          TEXT DEFAULT NULL,";

            sql += "PRIMARY KEY (AUTONUM),";
            sql += "FOREIGN KEY (AUTONUM) REFERENCES SERVICIOS (AUTONUM) ON DELETE CASCADE ON UPDATE CASCADE,";
            // Deleting an IVAS code sets TIPOIVA to NULL here rather than blocking the delete,
            // when enforced. This differs from DOCUMENTOS.IVA_TIPO, which has no delete action.
            sql += "FOREIGN KEY (TIPOIVA) REFERENCES IVAS (CODIGO) ON DELETE SET NULL ON UPDATE CASCADE)";
            db.execSQL(sql);

            sql = "";
            // Material lines of a service, keyed by (AUTONUM, LINEA), with the same column set and
            // the same article, SURTIDO and ALMACEN references as DOCUMENTOS_LINEAS. When
            // enforced, the lines are deleted with their service.
            sql += "CREATE TABLE IF NOT EXISTS SERVICIOS_MATERIALES (";
            sql += "AUTONUM                    INTEGER NOT NULL,";
            sql += "LINEA						SMALLINT NOT NULL,";
            sql += "DESCRIPCION				VARCHAR(100),";
            sql += "ARTICULO_AUTONUM 			INTEGER,";//FK (tabla COLORESART)
            sql += "ARTICULO_TIPO 				VARCHAR(1),";
            sql += "ARTICULO_CODIGO			VARCHAR(13),";
            sql += "ARTICULO_CODIGO_CLIENTE	VARCHAR(13),";
            sql += "LOTE_CODIGO				VARCHAR(15),";
            sql += "LOTE_FECHA_CADUCIDAD       INTEGER,";
            sql += "COLOR						VARCHAR(13),";
            sql += "ALMACEN 					SMALLINT,";
            sql += "SURTIDO					VARCHAR(10),"; //FK
            sql += "SERIE       			    VARCHAR(50),";
            sql += "BULTOS						SMALLINT DEFAULT 0 NOT NULL,";
            sql += "CAJAS          			FLOAT,";
            sql += "UNIDADES_CAJA				FLOAT,";
            sql += "CANTIDAD 					FLOAT DEFAULT 0 NOT NULL,";
            sql += "TARIFA						SMALLINT,";
            sql += "PRECIO						FLOAT DEFAULT 0 NOT NULL,";
            sql += "PRECIO_ORIGEN              VARCHAR(1),";
            sql += "DTO_PORCENTAJE				FLOAT DEFAULT 0 NOT NULL,";
            sql += "DTO_IMPORTE				FLOAT DEFAULT 0,";
            sql += "IVA_PORCENTAJE 			FLOAT DEFAULT 0 NOT NULL,";
            sql += "RECARGO_PORCENTAJE			FLOAT DEFAULT 0 NOT NULL,";
            sql += "TOTAL						DOUBLE DEFAULT 0 NOT NULL,";
            sql += "OFERTA_ORIGEN              VARCHAR(1),";
            sql += "OFERTA_TIPO                VARCHAR(1),";
            sql += "OFERTA_CODIGO              VARCHAR(13),";
            sql += "OFERTA_ES_REGALO           SMALLINT,";
            sql += "OBSERVACION				VARCHAR(255),";
            sql += "TEMPORAL                   SMALLINT DEFAULT 0, ";
            sql += "PRIMARY KEY (AUTONUM,LINEA),";
            sql += "FOREIGN KEY (AUTONUM) REFERENCES SERVICIOS(AUTONUM) ON DELETE CASCADE,";
            sql += "FOREIGN KEY (ARTICULO_AUTONUM,COLOR) REFERENCES COLORESART(AUTONUM,COLOR),";
            sql += "FOREIGN KEY (SURTIDO) REFERENCES SURTIDOS(CODIGO) ON DELETE SET NULL ON UPDATE CASCADE,";
            sql += "FOREIGN KEY (ALMACEN) REFERENCES ALMACENES(CODIGO))";
            db.execSQL(sql);

            sql = "";
            // Per-size rows of one material line, keyed by (AUTONUM, LINEA, TALLA). When enforced,
            // they are deleted with their line.
            sql += "CREATE TABLE IF NOT EXISTS SERVICIOS_MATERIALES_DETALLE (";
            sql += "AUTONUM                    INTEGER NOT NULL,";
            sql += "LINEA						SMALLINT NOT NULL,";
            sql += "TALLA						SMALLINT NOT NULL,";
            sql += "DESCRIPCION				VARCHAR(35),";
            sql += "CANTIDAD					FLOAT DEFAULT 0 NOT NULL,";
            sql += "PRECIO						FLOAT DEFAULT 0 NOT NULL,";
            sql += "TOTAL						DOUBLE DEFAULT 0 NOT NULL,";
            sql += "CAJAS                      DOUBLE DEFAULT 0,";
            sql += "UNIDADES_CAJA              DOUBLE DEFAULT 0,";
            sql += "PRIMARY KEY (AUTONUM,LINEA,TALLA),";
            sql += "FOREIGN KEY (AUTONUM,LINEA) REFERENCES SERVICIOS_MATERIALES(AUTONUM,LINEA) ON DELETE CASCADE)";
            db.execSQL(sql);

            sql = "";
            // Keyed by (CLIENTE, AUTONUM). CLIENTE is the only foreign key; ORDEN_REF,
            // EMPLEADO_CODIGO and CENTRO_COSTE_REF are plain values, and ORDEN_REF and
            // LIN_SERVICIO are required. REVISION and GARANTIA reject NULL and default to 0.
            sql += "CREATE TABLE IF NOT EXISTS SERVICIOS_HISTORIAL (";
            sql += "CLIENTE                    INTEGER NOT NULL,";
            sql += "AUTONUM				    INTEGER NOT NULL,";
            sql += "FECHA_SERVICIO				INTEGER,";
            sql += "ORDEN_REF  				INTEGER NOT NULL,";
            sql += "LIN_SERVICIO				SMALLINT NOT NULL,";
            sql += "SERVICIO_REF				VARCHAR(25),";
            sql += "EMPLEADO_CODIGO			INTEGER,";
            sql += "EMPLEADO_NOMBRE            VARCHAR(50),";
            sql += "CENTRO_COSTE_REF           VARCHAR(50),";
            sql += "TRABAJO_REALIZAR           TEXT,";
            sql += "DIAGNOSTICO                TEXT,";
            sql += "TRABAJO_REALIZADO          TEXT,";
            sql += "REVISION                   SMALLINT DEFAULT 0 NOT NULL,";
            sql += "GARANTIA                   SMALLINT DEFAULT 0 NOT NULL,";
            sql += "FECHA_MODIFICACION         INTEGER,";
            sql += "DETALLES                   TEXT,";
            sql += "PRIMARY KEY (CLIENTE,AUTONUM),";
            sql += "FOREIGN KEY (CLIENTE) REFERENCES CLIENTES(AUTONUM) ON UPDATE CASCADE ON DELETE CASCADE)";
            db.execSQL(sql);

            sql = "";
            // Keyed by (EJERCICIO, CANAL, NUMERO) and declares no foreign keys. REPRESENTANTE and
            // EMPLEADO are not checked, and SERVER_EJERCICIO is declared INTEGER here rather than
            // SMALLINT.
            sql += "CREATE TABLE IF NOT EXISTS PERIODOS ";
            sql += "(EJERCICIO                  SMALLINT NOT NULL,";
            sql += "CANAL                      SMALLINT NOT NULL,";
            sql += "NUMERO                     INTEGER NOT NULL,";
            sql += "CODIGO                     INTEGER,";
            sql += "REPRESENTANTE              SMALLINT,";
            sql += "EMPLEADO                   SMALLINT,";
            sql += "FECHA                      INTEGER,";
            sql += "FECHA_INICIO               INTEGER,";
            sql += "FECHA_FIN                  INTEGER,";
            sql += "ESTADO                     INTEGER,";
            sql += "SERVER_EJERCICIO           INTEGER,";
            sql += "SERVER_NUMERO              INTEGER,";

            sql += "KM_INICIO                  INTEGER,";
            sql += "KM_FINAL                   INTEGER,";
            sql += "OBSERVACIONES              TEXT,";

            sql += "PRIMARY KEY (EJERCICIO,CANAL,NUMERO))";
            db.execSQL(sql);


            sql = "";
            // LINEA is part of the key, rejects NULL and defaults to 0. Two inserts for the same
            // period that both leave LINEA out therefore collide on (EJERCICIO, CANAL, NUMERO, 0).
            // When enforced, the rows follow their period on update and delete.
            sql += "CREATE TABLE IF NOT EXISTS PERIODOS_MOVIMIENTOS ";
            sql += "(EJERCICIO                  SMALLINT NOT NULL,";
            sql += "CANAL                      SMALLINT NOT NULL,";
            sql += "NUMERO                     INTEGER NOT NULL,";
            sql += "LINEA                      INTEGER DEFAULT 0 NOT NULL,";
            sql += "FECHA                      INTEGER,";
            sql += "TIPO                       INTEGER,";
            sql += "DESCRIPCION                VARCHAR(50),";
            sql += "LATITUD                    DOUBLE DEFAULT 0 NOT NULL, ";
            sql += "LONGITUD                   DOUBLE DEFAULT 0 NOT NULL, ";

            sql += "PRIMARY KEY (EJERCICIO,CANAL,NUMERO,LINEA), ";
            sql += "FOREIGN KEY (EJERCICIO,CANAL,NUMERO) REFERENCES PERIODOS(EJERCICIO,CANAL,NUMERO) ON UPDATE CASCADE ON DELETE CASCADE )";
            db.execSQL(sql);

            sql = "";
            // One row per period and employee. When enforced, rows are removed when either the
            // period or the employee is deleted.
            sql += "CREATE TABLE IF NOT EXISTS PERIODOS_EMPLEADOS ";
            sql += "(EJERCICIO                  SMALLINT NOT NULL,";
            sql += "CANAL                      SMALLINT NOT NULL,";
            sql += "NUMERO                     INTEGER NOT NULL,";
            sql += "EMPLEADO                   SMALLINT,";

            sql += "PRIMARY KEY (EJERCICIO,CANAL,NUMERO,EMPLEADO), ";
            sql += "FOREIGN KEY (EJERCICIO,CANAL,NUMERO) REFERENCES PERIODOS(EJERCICIO,CANAL,NUMERO) ON UPDATE CASCADE ON DELETE CASCADE, ";
            sql += "FOREIGN KEY (EMPLEADO) REFERENCES EMPLEADOS (CODIGO) ON UPDATE CASCADE ON DELETE CASCADE)";
            db.execSQL(sql);


            /*
             * FIN Servicios Tecnicos
             */


            sql = "";
            // ID is declared INTEGER and is the only primary key column, which in SQLite makes it
            // an alias of the rowid. FECHA is required, APP_VERSION_CODE defaults to 0 and
            // APP_VERSION_NAME to NULL.
            sql += "CREATE TABLE IF NOT EXISTS REGISTROS ";
            sql += "(ID                         INTEGER NOT NULL, ";
            sql += "FECHA                      INTEGER NOT NULL, ";
            sql += "APP_VERSION_CODE           INTEGER DEFAULT 0, ";
            sql += "APP_VERSION_NAME           TEXT DEFAULT NULL, ";
            sql += "TAG                        TEXT,";
            sql += "TIPO                       TEXT,";
            sql += "DESCRIPCION                TEXT,";
            sql += "PRIMARY KEY                (ID))";
            db.execSQL(sql);

            sql = "";
            // TIPOS_INFORMES is keyed by ID. All page and count columns are NOT NULL with a
            // default of 0, so an insert naming only ID and TIPO yields zeros.
            sql += "CREATE TABLE IF NOT EXISTS TIPOS_INFORMES (ID                        SMALLINT NOT NULL, ";
            sql += "TIPO                      VARCHAR(1) NOT NULL, ";
            sql += "DESCRIPCION               VARCHAR(50), ";
            sql += "PAGINA_ANCHO              SMALLINT DEFAULT 0 NOT NULL, ";
            sql += "PAGINA_ALTO               SMALLINT DEFAULT 0 NOT NULL, ";
            sql += "PAGINA_MARGEN_X           SMALLINT DEFAULT 0 NOT NULL, ";
            sql += "PAGINA_MARGEN_Y           SMALLINT DEFAULT 0 NOT NULL, ";
            sql += "DETALLES_CANTIDAD         SMALLINT DEFAULT 0 NOT NULL, ";
            sql += "CABECERA_CANTIDAD         SMALLINT DEFAULT 0 NOT NULL, ";

            sql += "PRIMARY KEY (ID))";
            db.execSQL(sql);

            sql = "";
            // Keyed by (ID, REGISTRO) and follows its TIPOS_INFORMES row on update and delete,
            // when enforced. ORDEN, ALTURA and PADDING default to 1, 1 and 5, and the other
            // numeric columns default to 0. DATO_TIPO, DATO_NOMBRE and ESTILO_FUENTE must be
            // supplied.
            sql += "CREATE TABLE IF NOT EXISTS TIPOS_INFORMES_DETALLES (ID                        SMALLINT NOT NULL, ";
            sql += "REGISTRO                  SMALLINT NOT NULL, ";
            sql += "GRUPO                     VARCHAR(1) NOT NULL, ";
            sql += "ORDEN                     SMALLINT DEFAULT 1 NOT NULL, ";
            sql += "DATO_TIPO                 VARCHAR(4) NOT NULL, ";
            sql += "DATO_NOMBRE               VARCHAR(100) NOT NULL, ";
            sql += "POSICION_Y                SMALLINT DEFAULT 0 NOT NULL, ";
            sql += "POSICION_X                SMALLINT DEFAULT 0 NOT NULL, ";
            sql += "LONGITUD                  SMALLINT DEFAULT 0 NOT NULL, ";
            sql += "ESTILO_FUENTE             VARCHAR(3) NOT NULL, ";
            sql += "ALINEACION                SMALLINT DEFAULT 0 NOT NULL, ";
            sql += "ALTURA                    SMALLINT DEFAULT 1 NOT NULL, ";
            sql += "PADDING                   SMALLINT DEFAULT 5 NOT NULL, ";
            sql += "TAMANYO_FUENTE            SMALLINT DEFAULT 0 NOT NULL, ";
            sql += "VALORADO                  SMALLINT DEFAULT 0 NOT NULL, ";

            sql += "DEPARTAMENTO              SMALLINT DEFAULT 0 NOT NULL, ";

            sql += "PRIMARY KEY (ID,REGISTRO),";
            sql += "FOREIGN KEY (ID) REFERENCES TIPOS_INFORMES(ID) ON UPDATE CASCADE ON DELETE CASCADE";
            sql += ")";
            db.execSQL(sql);

            sql = "";
            // FORMATOS is keyed by ID. The FORMATOS_REG tables and CLIENTES_DOCUMENTOS.FORMATO_ID
            // reference it. When enforced, deleting a format cascades through FORMATOS_REG to its
            // IMG, TEXTO and TABLA rows and on to TABLA_COLUMNAS, and also deletes the
            // CLIENTES_DOCUMENTOS rows that use it.
            sql += "CREATE TABLE IF NOT EXISTS FORMATOS (ID                     INTEGER NOT NULL, ";
            sql += "TIPO                   VARCHAR(1), ";
            sql += "DESCRIPCION            VARCHAR(50), ";
            sql += "PAG_ANCHO              SMALLINT, ";
            sql += "PAG_ALTO               SMALLINT, ";
            sql += "PAG_MARGEN_X           SMALLINT, ";
            sql += "PAG_MARGEN_Y           SMALLINT, ";
            sql += "NUMLINEAS_CABECERA     SMALLINT, ";
            sql += "NUMLINEAS_DETALLE      SMALLINT, ";
            sql += "NUMLINEAS_PIE          SMALLINT, ";
            sql += "MODO_IMPRESION         VARCHAR(1), ";
            sql += "MODO_TALLAJE           VARCHAR(1), ";
            sql += "PRIMARY KEY (ID) )";
            db.execSQL(sql);

            sql = "";
            // Registers of one format, keyed by (ID_FORMATO, ID). When enforced, they follow their
            // format on update and delete.
            sql += "CREATE TABLE IF NOT EXISTS FORMATOS_REG (ID_FORMATO             INTEGER NOT NULL, ";
            sql += "ID                     ID NOT NULL, ";
            sql += "GRUPO                  VARCHAR(1), ";
            sql += "TIPO                   VARCHAR(4), ";
            sql += "DESCRIPCION            TEXT, ";
            sql += "POS_X                  SMALLINT, ";
            sql += "POS_Y                  SMALLINT, ";
            sql += "ANCHO_MAX              SMALLINT, ";
            sql += "ALTO_MAX               SMALLINT, ";
            sql += "PADDING                SMALLINT, ";
            sql += "FONDO_COLOR            VARCHAR(25), ";
            sql += "BORDE_COLOR            VARCHAR(25), ";
            sql += "BORDE_GROSOR           SMALLINT, ";
            sql += "VALORADO               SMALLINT, ";
            sql += "ID_CONTENEDOR          SMALLINT, ";

            sql += "PRIMARY KEY (ID_FORMATO, ID), ";
            sql += "FOREIGN KEY (ID_FORMATO) REFERENCES FORMATOS(ID) ON UPDATE CASCADE ON DELETE CASCADE ";
            sql += ")";
            db.execSQL(sql);

            sql = "";
            // A REFERENCES clause with no column list points at the parent's primary key, here
            // FORMATOS_REG(ID_FORMATO, ID). It matches the pair (ID_FORMATO, ID_REGISTRO) by
            // position. AJUSTE defaults to 'A', and VALOR is required.
            sql += "CREATE TABLE IF NOT EXISTS FORMATOS_REG_IMG (ID_FORMATO             INTEGER NOT NULL, ";
            sql += "ID_REGISTRO            INTEGER NOT NULL, ";
            sql += "AJUSTE                 VARCHAR(1) DEFAULT 'A', ";
            sql += "VALOR                  VARCHAR(100) NOT NULL,";

            sql += "PRIMARY KEY (ID_FORMATO, ID_REGISTRO), ";
            sql += "FOREIGN KEY (ID_FORMATO, ID_REGISTRO) REFERENCES FORMATOS_REG ON UPDATE CASCADE ON DELETE CASCADE ";
            sql += ")";
            db.execSQL(sql);

            sql = "";
            // Uses the same parent as FORMATOS_REG_IMG, with the parent columns listed explicitly.
            // FUENTE_TAMANYO's quoted default '8' is stored as the integer 8 under INTEGER
            // affinity, FUENTE_ESTILO defaults to 'N' and FUENTE_ALINEACION to 'L'.
            sql += "CREATE TABLE IF NOT EXISTS FORMATOS_REG_TEXTO (ID_FORMATO             INTEGER NOT NULL, ";
            sql += "ID_REGISTRO            INTEGER NOT NULL, ";
            sql += "TIPO                   VARCHAR(1), ";
            sql += "VALOR                  TEXT, ";
            sql += "FUENTE_TAMANYO         SMALLINT DEFAULT '8', ";
            sql += "FUENTE_COLOR           VARCHAR(25), ";
            sql += "FUENTE_ESTILO          VARCHAR(3) DEFAULT 'N', ";
            sql += "FUENTE_ALINEACION      VARCHAR(1) DEFAULT 'L', ";

            sql += "PRIMARY KEY (ID_FORMATO, ID_REGISTRO), ";
            sql += "FOREIGN KEY (ID_FORMATO, ID_REGISTRO) REFERENCES FORMATOS_REG(ID_FORMATO, ID) ON UPDATE CASCADE ON DELETE CASCADE ";
            sql += ")";
            db.execSQL(sql);

            sql = "";
            // Has the same key and parent as the IMG and TEXTO tables, and is itself the parent of
            // FORMATOS_REG_TABLA_COLUMNAS. VALOR is required.
            sql += "CREATE TABLE IF NOT EXISTS FORMATOS_REG_TABLA (ID_FORMATO             INTEGER NOT NULL, ";
            sql += "ID_REGISTRO            INTEGER NOT NULL, ";
            sql += "ORDER_BY               TEXT, ";
            sql += "GROUP_BY               TEXT, ";
            sql += "FONDO_FILA_PAR         VARCHAR(25), ";
            sql += "FONDO_FILA_IMPAR       VARCHAR(25), ";
            sql += "VALOR                  VARCHAR(100) NOT NULL, ";

            sql += "PRIMARY KEY (ID_FORMATO, ID_REGISTRO), ";
            sql += "FOREIGN KEY (ID_FORMATO, ID_REGISTRO) REFERENCES FORMATOS_REG ON UPDATE CASCADE ON DELETE CASCADE ";
            sql += ")";
            db.execSQL(sql);

            sql = "";
            // Columns of one table register, keyed by (ID_FORMATO, ID_REGISTRO, ID). The unlisted
            // REFERENCES target is FORMATOS_REG_TABLA's primary key (ID_FORMATO, ID_REGISTRO), so
            // the rows are deleted along with that table register when enforced.
            sql += "CREATE TABLE IF NOT EXISTS FORMATOS_REG_TABLA_COLUMNAS (ID_FORMATO             INTEGER NOT NULL, ";
            sql += "ID_REGISTRO            INTEGER NOT NULL, ";
            sql += "ID                     INTEGER NOT NULL, ";
            sql += "ORDEN                  SMALLINT, ";
            sql += "TITULO                 TEXT, ";
            sql += "TITULO_TAMANYO         SMALLINT, ";
            sql += "TITULO_ESTILO          VARCHAR(3), ";
            sql += "TITULO_ALINEACION      VARCHAR(1), ";
            sql += "TITULO_COLOR           VARCHAR(25), ";
            sql += "VALOR                  VARCHAR(100), ";

            sql += "VALOR_TAMANYO          SMALLINT, ";
            sql += "VALOR_ESTILO           VARCHAR(1), ";
            sql += "VALOR_ALINEACION       VARCHAR(1),";
            sql += "VALOR_COLOR            VARCHAR(25), ";

            sql += "ANCHO_MAX              SMALLINT, ";
            sql += "VALORADO               SMALLINT, ";

            sql += "PRIMARY KEY (ID_FORMATO, ID_REGISTRO, ID), ";
            sql += "FOREIGN KEY (ID_FORMATO, ID_REGISTRO) REFERENCES FORMATOS_REG_TABLA ON UPDATE CASCADE ON DELETE CASCADE ";
            sql += ")";
            db.execSQL(sql);

            // Tabla de archivos enviados a Google Drive
            sql = "";
            // Keyed by (ID, REF_TABLE), so the same ID may appear once for each REF_TABLE value.
            // REF_TABLE and REF_1 are required, while REF_2 to REF_6 are optional, and none of
            // these columns has a foreign key.
            sql += "CREATE TABLE IF NOT EXISTS ARCHIVOS_DRIVE(";
            sql += " ID                 INTEGER NOT NULL,";

            sql += " REF_TABLE          VARCHAR(50) NOT NULL,";
            sql += " REF_1              VARCHAR(25) NOT NULL,";
            sql += " REF_2              VARCHAR(25),";
            sql += " REF_3              VARCHAR(25),";
            sql += " REF_4              VARCHAR(25),";
            sql += " REF_5              VARCHAR(25),";
            sql += " REF_6              VARCHAR(25),";

            sql += " FILE_NAME          TEXT,";
            sql += " FILE_MIME          TEXT,";
            sql += " FILE_AVAILABLE     SAMALLINT DEFAULT 1,";
            sql += "FILE_SIZE          INTEGER DEFAULT 0,";

            sql += "LOCAL_PATH         TEXT,";
            sql += " DRIVE_ID           TEXT,";
            // DRIVE_FOLDER_ID also appears as a nullable TEXT column on CLIENTES, DOCUMENTOS,
            // DOCUMENTOS_LINEAS, ORDENES_TRABAJO and SERVICIOS. The schema does not link any of
            // those columns to this table.
            sql += " DRIVE_FOLDER_ID    TEXT,";
            sql += " DRIVE_WEBLINK      TEXT,";
            sql += " DRIVE_CONTENTLINK  TEXT,";

            // UPLOAD_DATE and SERVER_ID default to 0 and FILE_TITLE to NULL, so a row inserted
            // with only its key and references reads 0 and NULL in them.
            sql += " UPLOAD_DATE        INTEGER DEFAULT 0,";


            sql += "FILE_TITLE         TEXT DEFAULT NULL,";

            sql += " SERVER_ID          INTEGER DEFAULT 0,";


            sql += " PRIMARY KEY (ID, REF_TABLE)";
            sql += ")";
            db.execSQL(sql);

            sql = "";
            // The six seed inserts use plain INSERT with no conflict clause. On a database that
            // already holds a given code, that insert fails on the TIPOS_INCIDENCIA primary key
            // and ends the method.
            sql += "INSERT INTO TIPOS_INCIDENCIA (CODIGO,DESCRIPCION) VALUES ('I','Reclamaci\u00f3n') ";
            db.execSQL(sql);

            sql = "";
            sql += "INSERT INTO TIPOS_INCIDENCIA (CODIGO,DESCRIPCION) VALUES ('C','Informe comercial') ";
            db.execSQL(sql);

            sql = "";
            sql += "INSERT INTO TIPOS_INCIDENCIA (CODIGO,DESCRIPCION) VALUES ('V','Visita sin compra') ";
            db.execSQL(sql);

            sql = "";
            sql += "INSERT INTO TIPOS_INCIDENCIA (CODIGO,DESCRIPCION) VALUES ('N','No visita') ";
            db.execSQL(sql);

            sql = "";
            sql += "INSERT INTO TIPOS_INCIDENCIA (CODIGO,DESCRIPCION) VALUES ('A','Administracion') ";
            db.execSQL(sql);

            sql = "";
            sql += "INSERT INTO TIPOS_INCIDENCIA (CODIGO,DESCRIPCION) VALUES ('O','Otros') ";
            db.execSQL(sql);

            sql = "";
            // Runs after the seed inserts, so this table exists only if all six inserts succeeded
            // in the same run. CLIENTE_AUTONUM is SMALLINT here against the INTEGER
            // CLIENTES.AUTONUM, and both have INTEGER affinity. When enforced, rows are deleted
            // with their client or their format.
            sql += "CREATE TABLE IF NOT EXISTS CLIENTES_DOCUMENTOS (ID                         SMALLINT, ";
            sql +=  "SERVER_ID                  SMALLINT, ";
            sql +=  "CLIENTE_AUTONUM            SMALLINT, ";
            sql +=  "CLIENTE_QLINK              SMALLINT, ";
            sql +=  "NOMBRE                     VARCHAR(144), ";
            sql +=  "FIRMA_NOMBRE               VARCHAR(144), ";
            sql +=  "FIRMA_FECHA                INTEGER, ";
            sql +=  "FORMATO_ID                 SMALLINT, ";
            sql +=  "PATH                       TEXT, ";
            sql +=  "PRIMARY KEY (ID, CLIENTE_AUTONUM, FORMATO_ID), ";
            sql +=  "FOREIGN KEY (CLIENTE_AUTONUM) REFERENCES CLIENTES(AUTONUM) ON DELETE CASCADE, ";
            sql +=  "FOREIGN KEY (FORMATO_ID) REFERENCES FORMATOS(ID) ON DELETE CASCADE ";
            sql +=  ")";
            db.execSQL(sql);

        }

        /**
         * SQLiteOpenHelper calls this only when the file has no stored version, meaning it is new
         * or an earlier creation never committed, and runs it inside a transaction. After it
         * returns, the helper stores the requested version, so onUpgrade is not also called on
         * that open.
         */
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            createTables(db);
        }

        /**
         * Called when the stored version is lower than the requested one, inside
         * SQLiteOpenHelper's transaction. upgradeFrom is the stored number and upgradeTo the
         * requested one, and the helper writes upgradeTo as the new version only after this method
         * returns normally.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int upgradeFrom, int upgradeTo)
        {

            // Passes both version numbers to LogReporter.logInfo under the tag "DatabaseManager"
            // before any step runs. The message is therefore issued even if a later step throws.
            LogReporter.logInfo("DatabaseManager", "Actualizar version de Base de datos: de " + upgradeFrom + " a " + upgradeTo);
            // The walk starts one past upgradeFrom, because the file already holds that version's
            // schema. Working on a copy leaves both parameters unchanged.
            int upgradeData = upgradeFrom;
            upgradeData++;
            // The bound is inclusive: with upgradeFrom 73 and upgradeTo 76, the loop calls
            // migrateToVersion with 74, 75 and 76, in that order. All steps share one database and
            // one transaction, so each step sees the result of the one before. With equal bounds
            // the body would not run, and SQLiteOpenHelper does not call onUpgrade in that case
            // anyway.
            while (upgradeData <= upgradeTo)
            {
                // Each step receives the open database, already inside the helper's transaction,
                // and the stored context. If any step throws, the loop ends, the whole transaction
                // rolls back and the stored version stays at upgradeFrom. The next open then
                // repeats the walk from that same version.
                SchemaUpgrades.migrateToVersion(db, context, upgradeData);
                upgradeData++;
            }

        }
    }

}
