package app.database;
import android.database.sqlite.SQLiteDatabase;

// Database schema upgrade steps: add columns, create or rebuild tables and update existing rows.
public class SchemaUpgrades {

	/**
	 * The exception is printed and swallowed, so a column that already exists does not stop the
	 * upgrade.
	 */
	private static void addServerAutonumToServicios(SQLiteDatabase db) {
		String sql = "ALTER TABLE SERVICIOS ADD COLUMN SERVER_AUTONUM INTEGER";
		try {
			db.execSQL(sql);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike addServerAutonumToServicios, this throws if the column already exists.
	 */
	private static void addPrecioMinimoToPreciosVenta(SQLiteDatabase db) {
		String sql = "ALTER TABLE PRECIOSVENTA ADD COLUMN PRECIO_MINIMO FLOAT DEFAULT 0";
		db.execSQL(sql);
	}

	private static void addTarifaToCodArtCli(SQLiteDatabase db) {
		String sql = "ALTER TABLE COD_ART_CLI ADD COLUMN TARIFA SMALLINT DEFAULT NULL";
		db.execSQL(sql);
	}

	/**
	 * Copies every row into DOCUMENTOS_COBROS_bak, drops and recreates the table, then copies the
	 * rows back. Both copies name their ten columns explicitly, so the column order in each CREATE
	 * must match those lists. A source row with a null in a NOT NULL column, or a duplicate
	 * six-column key, makes its INSERT throw.
	 */
	private static void rebuildDocumentosCobros(SQLiteDatabase db) {
	    // Crear una tabla temporal con los datos actuales
	    db.execSQL(
	        "CREATE TABLE DOCUMENTOS_COBROS_bak (" +
	        "DOC_EJERCICIO              SMALLINT NOT NULL, " +
	        "DOC_CANAL                  SMALLINT NOT NULL, " +
	        "DOC_TIPO                   VARCHAR(1) NOT NULL, " +
	        "DOC_NUMERO                 INTEGER NOT NULL," +
	        "CP_CLIENTE                 INTEGER NOT NULL, " +
	        "CP_AUTONUM                 INTEGER NOT NULL, " +
	        "CR_IMPORTE                 DOUBLE DEFAULT 0 NOT NULL, " +
	        "CR_TIPO_COBRO              VARCHAR(1) NOT NULL, " +
	        "CR_FECHA                   INTEGER NOT NULL, " +
	        "FINALIZADO                 SMALLINT DEFAULT 0 NOT NULL, " +
	        "PRIMARY KEY (DOC_EJERCICIO, DOC_CANAL, DOC_TIPO, DOC_NUMERO, CP_CLIENTE, CP_AUTONUM) )");
	    
	    // Copiar los datos de la tabla actual a la temporal
	    db.execSQL("INSERT INTO DOCUMENTOS_COBROS_bak SELECT DOC_EJERCICIO, DOC_CANAL, DOC_TIPO, DOC_NUMERO, CP_CLIENTE, CP_AUTONUM, CR_IMPORTE, CR_TIPO_COBRO, CR_FECHA, FINALIZADO FROM DOCUMENTOS_COBROS");

	    // Borrar la tabla actual
	    db.execSQL("DROP TABLE DOCUMENTOS_COBROS");

	    // Crear la tabla con la nueva estructura y restaurar los datos
	    db.execSQL(
	        "CREATE TABLE IF NOT EXISTS DOCUMENTOS_COBROS (" +
	        "DOC_EJERCICIO              SMALLINT NOT NULL, " +
	        "DOC_CANAL                  SMALLINT NOT NULL, " +
	        "DOC_TIPO                   VARCHAR(1) NOT NULL, " +
	        "DOC_NUMERO                 INTEGER NOT NULL," +
	        "CP_CLIENTE                 INTEGER NOT NULL, " +
	        "CP_AUTONUM                 INTEGER NOT NULL, " +
	        "CR_IMPORTE                 DOUBLE DEFAULT 0 NOT NULL, " +
	        "CR_TIPO_COBRO              VARCHAR(1) NOT NULL, " +
	        "CR_FECHA                   INTEGER NOT NULL, " +
	        "FINALIZADO                 SMALLINT DEFAULT 0 NOT NULL, " +
	        "PRIMARY KEY (DOC_EJERCICIO, DOC_CANAL, DOC_TIPO, DOC_NUMERO, CP_CLIENTE, CP_AUTONUM) )");
	    
	    // Copiar los datos de la tabla temporal a la actual
	    db.execSQL("INSERT INTO DOCUMENTOS_COBROS SELECT DOC_EJERCICIO, DOC_CANAL, DOC_TIPO, DOC_NUMERO, CP_CLIENTE, CP_AUTONUM, CR_IMPORTE, CR_TIPO_COBRO, CR_FECHA, FINALIZADO FROM DOCUMENTOS_COBROS_bak");

	    // Borrar la tabla temporal
	    db.execSQL("DROP TABLE DOCUMENTOS_COBROS_bak");
	}
	
	/**
	 * SQLite only accepts a NOT NULL added column with a non-null default, hence DEFAULT 0. The
	 * UPDATE then copies PENDIENTE, so a row with PENDIENTE 120.5 gets PENDIENTE_ORIGINAL 120.5.
	 * If the ALTER throws, the UPDATE is skipped and the error is only printed.
	 */
	private static void addPendienteOriginalToCobrosPendientes(SQLiteDatabase db) {
		String sql1 = "ALTER TABLE COBROS_PENDIENTES ADD COLUMN PENDIENTE_ORIGINAL DOUBLE DEFAULT 0 NOT NULL";
		String sql2 = "UPDATE COBROS_PENDIENTES SET PENDIENTE_ORIGINAL = PENDIENTE";
		try {
			db.execSQL(sql1);
			db.execSQL(sql2);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each ALTER runs on its own. If one throws, the earlier columns stay added, and running this
	 * again fails on the first one.
	 */
	private static void addColumnsToServiciosParte(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE SERVICIOS_PARTE ADD COLUMN COBRO_TIPO VARCHAR(1)");
		db.execSQL("ALTER TABLE SERVICIOS_PARTE ADD COLUMN FIRMANTE TEXT");
		db.execSQL("ALTER TABLE SERVICIOS_PARTE ADD COLUMN LOCAL_EMAIL_ENVIADO SMALLINT DEFAULT 0");
		db.execSQL("ALTER TABLE SERVICIOS_PARTE ADD COLUMN LOCAL_IMPRESO SMALLINT DEFAULT 0");
		// NOT NULL requires the non-null default for SQLite to add the column.
		db.execSQL("ALTER TABLE SERVICIOS_PARTE ADD COLUMN ESTADO SMALLINT DEFAULT 0 NOT NULL");
	}

	/**
	 * IF NOT EXISTS leaves an existing table of the same name unchanged, even if its columns
	 * differ.
	 */
	private static void createPeriodosTables(SQLiteDatabase db) {
		String sql1 = "CREATE TABLE IF NOT EXISTS PERIODOS (" +
				"EJERCICIO                  INTEGER NOT NULL," +
				"NUMERO                     INTEGER NOT NULL," +
				"FECHA_INICIO               INTEGER," +
				"FECHA_FIN                  INTEGER," +
				"COD_PERIODO                INTEGER," +
				"ESTADO                     INTEGER," +
				"PRIMARY KEY (EJERCICIO,NUMERO))";
		String sql2 = "CREATE TABLE IF NOT EXISTS PERIODOS_MOVIMIENTOS (" +
				"EJERCICIO                  INTEGER NOT NULL," +
				"NUMERO                     INTEGER NOT NULL," +
				"LINEA                      INTEGER DEFAULT 0 NOT NULL," +
				"FECHA                      INTEGER," +
				"TIPO                       INTEGER," +
				"DESCRIPCION                VARCHAR(35)," +
				"PRIMARY KEY (EJERCICIO,NUMERO,LINEA))";
		db.execSQL(sql1);
		db.execSQL(sql2);
	}

	/**
	 * Existing PERIODOS and PERIODOS_MOVIMIENTOS rows are discarded, not migrated, and new rows
	 * must now supply CANAL.
	 */
	private static void rebuildPeriodosTables(SQLiteDatabase db) {
		// Borrar las tablas existentes
		db.execSQL("DROP TABLE PERIODOS_MOVIMIENTOS");
		// DROP TABLE without IF EXISTS throws if either table is missing, so createPeriodosTables
		// must already have run.
		db.execSQL("DROP TABLE PERIODOS");

		// Crear con la nueva estructura (incluyendo CANAL)
		String sql1 = "CREATE TABLE IF NOT EXISTS PERIODOS (" +
				"EJERCICIO                  SMALLINT NOT NULL," +
				"CANAL                      SMALLINT NOT NULL," +
				"NUMERO                     INTEGER NOT NULL," +
				"CODIGO                     INTEGER," +
				"REPRESENTANTE              SMALLINT," +
				"EMPLEADO                   SMALLINT," +
				"FECHA_INICIO               INTEGER," +
				"FECHA_FIN                  INTEGER," +
				"ESTADO                     INTEGER," +
				"SERVER_EJERCICIO           INTEGER," +
				"SERVER_NUMERO              INTEGER," +
				"PRIMARY KEY (EJERCICIO,CANAL,NUMERO))";
		// SQLite does not enforce VARCHAR lengths, so 50 here, like 35 before, does not limit the
		// stored text.
		String sql2 = "CREATE TABLE IF NOT EXISTS PERIODOS_MOVIMIENTOS (" +
				"EJERCICIO                  SMALLINT NOT NULL," +
				"CANAL                      SMALLINT NOT NULL," +
				"NUMERO                     INTEGER NOT NULL," +
				"LINEA                      INTEGER DEFAULT 0 NOT NULL," +
				"FECHA                      INTEGER," +
				"TIPO                       INTEGER," +
				"DESCRIPCION                VARCHAR(50)," +
				"PRIMARY KEY (EJERCICIO,CANAL,NUMERO,LINEA))";
		db.execSQL(sql1);
		db.execSQL(sql2);
	}

	private static void addPeriodoColumns(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE DOCUMENTOS ADD COLUMN PERIODO INTEGER DEFAULT NULL");

		db.execSQL("ALTER TABLE COBROS_REALIZADOS ADD COLUMN PERIODO INTEGER DEFAULT NULL");

		db.execSQL("ALTER TABLE GASTOS ADD COLUMN PERIODO INTEGER DEFAULT NULL");

		db.execSQL("ALTER TABLE CARGAS ADD COLUMN PERIODO INTEGER DEFAULT NULL");

		db.execSQL("ALTER TABLE INCIDENCIAS ADD COLUMN PERIODO INTEGER DEFAULT NULL");

		db.execSQL("ALTER TABLE SERVICIOS ADD COLUMN PERIODO INTEGER DEFAULT NULL");

		// PERIODOS must already exist here, so this step has to run after the PERIODOS tables are
		// created. Existing rows get NULL in each new column.
		db.execSQL("ALTER TABLE PERIODOS ADD COLUMN FECHA INTEGER DEFAULT NULL");
	}

	private static void addGeoColumnsAndRegistrosTable(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE PERIODOS ADD COLUMN LATITUD DOUBLE DEFAULT 0 NOT NULL");
		db.execSQL("ALTER TABLE PERIODOS ADD COLUMN LONGITUD DOUBLE DEFAULT 0 NOT NULL");

		db.execSQL("ALTER TABLE COBROS_REALIZADOS ADD COLUMN FACTURA INTEGER DEFAULT NULL");
		db.execSQL("ALTER TABLE COBROS_REALIZADOS ADD COLUMN EFECTO INTEGER DEFAULT NULL");
		db.execSQL("ALTER TABLE COBROS_REALIZADOS ADD COLUMN IMPORTE_PENDIENTE DOUBLE DEFAULT NULL");

		db.execSQL("ALTER TABLE TIPOS_CONTRATO_MANT ADD COLUMN DTO_HORAS DOUBLE DEFAULT 0");

		db.execSQL("CREATE TABLE IF NOT EXISTS REGISTROS (" +
				"ID                         INTEGER NOT NULL, " +
				"FECHA                      INTEGER NOT NULL, " +
				"TAG                        TEXT," +
				"TIPO                       TEXT," +
				"DESCRIPCION                TEXT," +
				"PRIMARY KEY                (ID))");
	}
}
