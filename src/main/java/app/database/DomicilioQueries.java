/*
 * Reads and writes client addresses in CLIENTES_DOMICILIOS, where each row is keyed by the pair of
 * client id (CLIENTE) and a per-client address code (CODIGO). Insert and update turn a
 * ClientAddress into ContentValues, writing SQL NULL for null strings and for a zero QLink code,
 * zero coordinates or zero timestamp; load and list read the same columns back into ClientAddress
 * objects. Address code -1 is never stored: it stands for the fiscal address, built on the fly
 * from the Client returned by CustomerQueries.findById. nextCodigo supplies new codes for
 * insertDomicilio, and hasReferences counts rows in six other tables that point at a
 * client/address pair. The class holds no state; every method works on the SQLiteDatabase passed
 * in.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.clients.ClientAddress;
import app.clients.Client;

import es.brasalor.mobile.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Package-private and stateless; all members are static and take the open database from the
 * caller, so transactions are whatever the caller has opened.
 */
class DomicilioQueries {

    /**
     * Touches only DESFASADO, stored as 1 or 0, and leaves FECHA_MODIFICACION as it was, unlike
     * updateDomicilio and updateLocation; if no row matches the pair, nothing changes and no error
     * is raised.
     */
    static void updateDesfasado(SQLiteDatabase db, int clientId, int address, boolean obsolete) {
        ContentValues values = new ContentValues();
        values.put("DESFASADO", obsolete ? 1 : 0);
        db.update("CLIENTES_DOMICILIOS", values, "CLIENTE=? AND CODIGO=?",
                new String[] { String.valueOf(clientId), String.valueOf(address) });
    }

    /**
     * Removes the row whatever hasReferences would report; that check is a separate query.
     */
    static void deleteDomicilio(SQLiteDatabase db, int clientId, int address) {
        db.delete("CLIENTES_DOMICILIOS", "CLIENTE=? AND CODIGO=?",
                new String[] { String.valueOf(clientId), String.valueOf(address) });
    }

    static void deleteAllDomicilios(SQLiteDatabase db) {
        db.delete("CLIENTES_DOMICILIOS", null, null);
    }

    /**
     * Removes every stored address of one client; the fiscal address (code -1) lives on the client
     * record and is not affected.
     */
    static void deleteDomiciliosByCliente(SQLiteDatabase db, int clientId) {
        db.delete("CLIENTES_DOMICILIOS", "CLIENTE=?", new String[] { String.valueOf(clientId) });
    }

    static boolean existsDomicilio(SQLiteDatabase db, int clientId, int address) {
        // COUNT(*) always yields exactly one row, so moveToFirst succeeds and getInt(0) is 0 when
        // nothing matches.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM CLIENTES_DOMICILIOS WHERE CLIENTE=? AND CODIGO=?",
                new String[] { String.valueOf(clientId), String.valueOf(address) });
        cursor.moveToFirst();
        boolean exists = cursor.getInt(0) > 0;
        cursor.close();
        return exists;
    }

    /**
     * A code of 0 means "assign one": nextCodigo returns MAX(CODIGO)+1 for that client, e.g.
     * existing codes 1, 2 and 5 give 6. The code actually written is returned so the caller learns
     * the assigned value; insertOrThrow raises SQLException if the row cannot be inserted.
     */
    static int insertDomicilio(SQLiteDatabase db, ClientAddress address) {
        ContentValues values = new ContentValues();
        values.put("CLIENTE", address.getClientId());
        int addressCode;
        if (address.getCode() == 0)
            addressCode = nextCodigo(db, address.getClientId());
        else
            addressCode = address.getCode();
        values.put("CODIGO", addressCode);
        // A QLink code of 0 is stored as NULL; loadDomicilio reads NULL back as 0, so the value
        // round-trips.
        if (address.getQlinkCode() == 0)
            values.putNull("CODIGO_QLINK");
        else
            values.put("CODIGO_QLINK", address.getQlinkCode());
        values.put("DESFASADO", address.isObsolete() ? 1 : 0);
        // Each nullable text field becomes an explicit SQL NULL rather than being left out of the
        // ContentValues, so every column is named in the insert.
        if (address.getDescription() == null)
            values.putNull("DESCRIPCION");
        else
            values.put("DESCRIPCION", address.getDescription());
        if (address.getAddress() == null)
            values.putNull("DIRECCION");
        else
            values.put("DIRECCION", address.getAddress());
        if (address.getAddressExtra() == null)
            values.putNull("DIRECCION_ANEXO");
        else
            values.put("DIRECCION_ANEXO", address.getAddressExtra());
        if (address.getPostalCode() == null)
            values.putNull("CODIGO_POSTAL");
        else
            values.put("CODIGO_POSTAL", address.getPostalCode());
        if (address.getTown() == null)
            values.putNull("POBLACION");
        else
            values.put("POBLACION", address.getTown());
        if (address.getProvinceCode() == null)
            values.putNull("PROVINCIA_CODIGO");
        else
            values.put("PROVINCIA_CODIGO", address.getProvinceCode());
        if (address.getProvinceName() == null)
            values.putNull("PROVINCIA_NOMBRE");
        else
            values.put("PROVINCIA_NOMBRE", address.getProvinceName());
        if (address.getCountryCode() == null)
            values.putNull("PAIS_CODIGO");
        else
            values.put("PAIS_CODIGO", address.getCountryCode());
        if (address.getCountryName() == null)
            values.putNull("PAIS_NOMBRE");
        else
            values.put("PAIS_NOMBRE", address.getCountryName());
        if (address.getPhonePrefix() == null)
            values.putNull("PREFIJO");
        else
            values.put("PREFIJO", address.getPhonePrefix());
        if (address.getPhone1() == null)
            values.putNull("TELEFONO1");
        else
            values.put("TELEFONO1", address.getPhone1());
        if (address.getPhone2() == null)
            values.putNull("TELEFONO2");
        else
            values.put("TELEFONO2", address.getPhone2());
        if (address.getFax() == null)
            values.putNull("FAX");
        else
            values.put("FAX", address.getFax());
        if (address.getContact() == null)
            values.putNull("CONTACTO");
        else
            values.put("CONTACTO", address.getContact());
        // Zero is treated as "no coordinate" and stored as NULL; reading the column with getDouble
        // turns NULL back into 0.
        if (address.getLatitude() == 0)
            values.putNull("LATITUD");
        else
            values.put("LATITUD", address.getLatitude());
        if (address.getLongitude() == 0)
            values.putNull("LONGITUD");
        else
            values.put("LONGITUD", address.getLongitude());
        // Unlike updateDomicilio, the object's own timestamp is kept here (NULL when 0) instead of
        // stamping the current time.
        if (address.getModifiedAt() == 0)
            values.putNull("FECHA_MODIFICACION");
        else
            values.put("FECHA_MODIFICACION", address.getModifiedAt());
        db.insertOrThrow("CLIENTES_DOMICILIOS", null, values);
        return addressCode;
    }

    /**
     * Counts matching rows in DOCUMENTOS, INCIDENCIAS, RUTAS_VISITA_CLIENTES, RUTAS_VISITA_DIAS,
     * ORDENES_TRABAJO and SERVICIOS in that order, returning true at the first nonzero count so
     * later queries are skipped; false only when all six counts are 0. Each cursor is closed
     * before the method can return, and a new table is covered by adding one more block of the
     * same shape.
     */
    static boolean hasReferences(SQLiteDatabase db, int clientId, int address) {
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM DOCUMENTOS WHERE CLIENTE=? AND DOMICILIO=?",
                new String[] { String.valueOf(clientId), String.valueOf(address) });
        cursor.moveToFirst();
        int documentRefs = cursor.getInt(0);
        cursor.close();
        if (documentRefs > 0)
            return true;
        Cursor cursor2 = db.rawQuery("SELECT COUNT(*) FROM INCIDENCIAS WHERE CLIENTE=? AND DOMICILIO=?",
                new String[] { String.valueOf(clientId), String.valueOf(address) });
        cursor2.moveToFirst();
        int incidentRefs = cursor2.getInt(0);
        cursor2.close();
        if (incidentRefs > 0)
            return true;
        Cursor cursor3 = db.rawQuery("SELECT COUNT(*) FROM RUTAS_VISITA_CLIENTES WHERE CLIENTE=? AND DOMICILIO=?",
                new String[] { String.valueOf(clientId), String.valueOf(address) });
        cursor3.moveToFirst();
        int visitCustomerRefs = cursor3.getInt(0);
        cursor3.close();
        if (visitCustomerRefs > 0)
            return true;
        Cursor cursor4 = db.rawQuery("SELECT COUNT(*) FROM RUTAS_VISITA_DIAS WHERE CLIENTE=? AND DOMICILIO=?",
                new String[] { String.valueOf(clientId), String.valueOf(address) });
        cursor4.moveToFirst();
        int visitDayRefs = cursor4.getInt(0);
        cursor4.close();
        if (visitDayRefs > 0)
            return true;
        Cursor cursor5 = db.rawQuery("SELECT COUNT(*) FROM ORDENES_TRABAJO WHERE CLIENTE=? AND DOMICILIO=?",
                new String[] { String.valueOf(clientId), String.valueOf(address) });
        cursor5.moveToFirst();
        int orderRefs = cursor5.getInt(0);
        cursor5.close();
        if (orderRefs > 0)
            return true;
        Cursor cursor6 = db.rawQuery("SELECT COUNT(*) FROM SERVICIOS WHERE CLIENTE=? AND DOMICILIO=?",
                new String[] { String.valueOf(clientId), String.valueOf(address) });
        cursor6.moveToFirst();
        int serviceRefs = cursor6.getInt(0);
        cursor6.close();
        return serviceRefs > 0;
    }

    /**
     * Finds the row by the object's client id and code; CLIENTE, CODIGO and CODIGO_QLINK are not
     * written, so a QLink change goes through updateQlinkCode. Null fields and zero coordinates
     * become NULL exactly as in insertDomicilio.
     */
    static void updateDomicilio(SQLiteDatabase db, ClientAddress address) {
        ContentValues values = new ContentValues();
        values.put("DESFASADO", address.isObsolete() ? 1 : 0);
        if (address.getDescription() == null)
            values.putNull("DESCRIPCION");
        else
            values.put("DESCRIPCION", address.getDescription());
        if (address.getAddress() == null)
            values.putNull("DIRECCION");
        else
            values.put("DIRECCION", address.getAddress());
        if (address.getAddressExtra() == null)
            values.putNull("DIRECCION_ANEXO");
        else
            values.put("DIRECCION_ANEXO", address.getAddressExtra());
        if (address.getPostalCode() == null)
            values.putNull("CODIGO_POSTAL");
        else
            values.put("CODIGO_POSTAL", address.getPostalCode());
        if (address.getTown() == null)
            values.putNull("POBLACION");
        else
            values.put("POBLACION", address.getTown());
        if (address.getProvinceCode() == null)
            values.putNull("PROVINCIA_CODIGO");
        else
            values.put("PROVINCIA_CODIGO", address.getProvinceCode());
        if (address.getProvinceName() == null)
            values.putNull("PROVINCIA_NOMBRE");
        else
            values.put("PROVINCIA_NOMBRE", address.getProvinceName());
        if (address.getCountryCode() == null)
            values.putNull("PAIS_CODIGO");
        else
            values.put("PAIS_CODIGO", address.getCountryCode());
        if (address.getCountryName() == null)
            values.putNull("PAIS_NOMBRE");
        else
            values.put("PAIS_NOMBRE", address.getCountryName());
        if (address.getPhonePrefix() == null)
            values.putNull("PREFIJO");
        else
            values.put("PREFIJO", address.getPhonePrefix());
        if (address.getPhone1() == null)
            values.putNull("TELEFONO1");
        else
            values.put("TELEFONO1", address.getPhone1());
        if (address.getPhone2() == null)
            values.putNull("TELEFONO2");
        else
            values.put("TELEFONO2", address.getPhone2());
        if (address.getFax() == null)
            values.putNull("FAX");
        else
            values.put("FAX", address.getFax());
        if (address.getContact() == null)
            values.putNull("CONTACTO");
        else
            values.put("CONTACTO", address.getContact());
        if (address.getLatitude() == 0)
            values.putNull("LATITUD");
        else
            values.put("LATITUD", address.getLatitude());
        if (address.getLongitude() == 0)
            values.putNull("LONGITUD");
        else
            values.put("LONGITUD", address.getLongitude());
        // Always stamps the current time, ignoring the object's getModifiedAt value.
        values.put("FECHA_MODIFICACION", Calendar.getInstance().getTimeInMillis());
        db.update("CLIENTES_DOMICILIOS", values, "CLIENTE=? AND CODIGO=?",
                new String[] { String.valueOf(address.getClientId()), String.valueOf(address.getCode()) });
    }

    /**
     * Actualiza el codigo de QLink de un domicilio
     */
    static void updateQlinkCode(SQLiteDatabase db, int codigoCliente, int codigoDomicilio, int codigoQlink) {
        // Writes the given QLink code as is, so 0 is stored as 0 here, whereas insertDomicilio
        // stores 0 as NULL.
        ContentValues values = new ContentValues();
        values.put("CODIGO_QLINK", codigoQlink);
        db.update("CLIENTES_DOMICILIOS", values, "CLIENTE=? AND CODIGO=?",
                new String[] { String.valueOf(codigoCliente), String.valueOf(codigoDomicilio) });
    }

    /**
     * Actualiza la localizacion (coordenadas lat/lon) de un domicilio
     */
    static void updateLocation(SQLiteDatabase db, int codigoCliente, int codigoDomicilio, double latitud, double longitud) {
        // Coordinates are written as given, including 0, and the row is stamped with the current
        // time.
        ContentValues values = new ContentValues();
        values.put("LATITUD", latitud);
        values.put("LONGITUD", longitud);
        values.put("FECHA_MODIFICACION", Calendar.getInstance().getTimeInMillis());
        db.update("CLIENTES_DOMICILIOS", values, "CLIENTE=? AND CODIGO=?",
                new String[] { String.valueOf(codigoCliente), String.valueOf(codigoDomicilio) });
    }

    /**
     * For a client with no rows MAX returns NULL, which the Android SQLite cursor reads as 0, so
     * the first code is 1; with codes 3 and 7 the result is 8.
     */
    static int nextCodigo(SQLiteDatabase db, int cliente) {
        String sql = "SELECT MAX(CODIGO) FROM CLIENTES_DOMICILIOS WHERE CLIENTE=?";

        String[] parametros = new String[1];
        int res = 0;

        parametros[0] = String.valueOf(cliente);

        Cursor c = db.rawQuery(sql, parametros);

        c.moveToFirst();

        res = c.getInt(0);

        c.close();

        return res + 1;
    }

    /**
     * Returns null when the pair has no stored row, or for code -1 when the client does not exist.
     */
    static ClientAddress loadDomicilio(SQLiteDatabase db, Context context, int clientId, int address) {
        if (address == -1) {
            Client customer = CustomerQueries.findById(db, clientId);
            if (customer != null) {
                // The fiscal label comes from a string resource only when a Context is given; with
                // a null context the description is an empty string.
                String label = context != null ? context.getString(R.string.label_domicilio_fiscal) : "";
                // The fiscal address gets code -1, QLink code -1 and is never obsolete; all other
                // fields are copied from the client record.
                return new ClientAddress(clientId, -1, -1, false, label, customer.getAddress(),
                        customer.getAddressExtra(), customer.getPostalCode(), customer.getTown(),
                        customer.getProvinceCode(), customer.getProvinceName(),
                        customer.getCountryCode(), customer.getCountryName(), customer.getPhonePrefix(),
                        customer.getPhone1(), customer.getPhone2(), customer.getFax(),
                        customer.getContact(), customer.getLatitude(), customer.getLongitude(),
                        customer.getModifiedAt());
            }
            return null;
        }

        String query;
        int codigoQlink = 0;
        boolean desfasado = false;
        String descripcion;
        String direccion;
        String direccionAnexo;
        String codigoPostal;
        String poblacion;
        String codigoProvincia;
        String nombreProvincia;
        String codigoPais;
        String nombrePais;
        String prefijo;
        String telefono1;
        String telefono2;
        String fax;
        String contacto;
        double latitud = 0;
        double longitud = 0;
        long fechaModificacion = 0;

        ClientAddress resultado = null;

        query = "SELECT CODIGO_QLINK, DESFASADO, DESCRIPCION, DIRECCION, DIRECCION_ANEXO,CODIGO_POSTAL, POBLACION, PROVINCIA_CODIGO, PROVINCIA_NOMBRE, PAIS_CODIGO, PAIS_NOMBRE, PREFIJO, TELEFONO1, TELEFONO2, FAX, CONTACTO, LATITUD, LONGITUD, FECHA_MODIFICACION FROM CLIENTES_DOMICILIOS WHERE CLIENTE=? AND CODIGO=? ORDER BY DESCRIPCION";

        String parametros[] = new String[2];

        parametros[0] = String.valueOf(clientId);
        parametros[1] = String.valueOf(address);

        Cursor c = db.rawQuery(query, parametros);

        // With no matching row the cursor is empty and resultado stays null.
        if ((c != null) && (c.getCount() > 0)) {
            c.moveToFirst();
            // CODIGO_QLINK NULL leaves codigoQlink at 0, matching how insertDomicilio stores a
            // zero code.
            if (!c.isNull(0))
                codigoQlink = c.getInt(0);
            // Only a stored 1 counts as obsolete; any other value, including NULL read as 0, gives
            // false.
            desfasado = c.getInt(1) == 1;
            descripcion = c.getString(2);
            direccion = c.getString(3);
            direccionAnexo = c.getString(4);
            codigoPostal = c.getString(5);
            poblacion = c.getString(6);
            codigoProvincia = c.getString(7);
            nombreProvincia = c.getString(8);
            codigoPais = c.getString(9);
            nombrePais = c.getString(10);
            prefijo = c.getString(11);
            telefono1 = c.getString(12);
            telefono2 = c.getString(13);
            fax = c.getString(14);
            contacto = c.getString(15);
            // NULL coordinates and timestamp come back as 0, the same "absent" value
            // insertDomicilio maps to NULL.
            latitud = c.getDouble(16);
            longitud = c.getDouble(17);
            fechaModificacion = c.getLong(18);
            resultado = new ClientAddress(clientId, address, codigoQlink, desfasado, descripcion,
                    direccion, direccionAnexo, codigoPostal, poblacion, codigoProvincia, nombreProvincia,
                    codigoPais, nombrePais, prefijo, telefono1, telefono2, fax, contacto, latitud, longitud, fechaModificacion);
        }
        if (c != null)
            c.close();

        return resultado;
    }

    /**
     * Busca nuestro código interno del domicilio por su codigo de QLink
     */
    static int findCodigoByQlink(SQLiteDatabase db, int clienteId, int codigoQlink) {
        // Returns the internal code for the client's address with that QLink code, or 0 when no
        // row matches.
        String sql = "SELECT CODIGO FROM CLIENTES_DOMICILIOS WHERE CLIENTE=? AND CODIGO_QLINK=?";

        String[] parametros = new String[2];
        int res = 0;

        parametros[0] = String.valueOf(clienteId);
        parametros[1] = String.valueOf(codigoQlink);

        Cursor c = db.rawQuery(sql, parametros);

        if (c != null) {
            // moveToFirst on an empty result returns false, so the getCount check is what keeps
            // getInt from reading a missing row.
            c.moveToFirst();

            if (c.getCount() != 0)
                res = c.getInt(0);

            c.close();
        }

        return res;
    }

    /**
     * Returns 0 both when the row does not exist and when its CODIGO_QLINK is NULL, since the
     * cursor reads NULL as 0.
     */
    static int findQlinkByCodigo(SQLiteDatabase db, int clienteId, int codigo) {
        String sql = "SELECT CODIGO_QLINK FROM CLIENTES_DOMICILIOS WHERE CLIENTE=? AND CODIGO=?";

        String[] parametros = new String[2];

        int res = 0;

        parametros[0] = String.valueOf(clienteId);
        parametros[1] = String.valueOf(codigo);

        Cursor c = db.rawQuery(sql, parametros);

        if (c != null) {
            c.moveToFirst();

            if (c.getCount() != 0)
                res = c.getInt(0);

            c.close();
        }

        return res;
    }

    /**
     * Builds the list in two parts: the fiscal address first, when requested and the client
     * exists, then the stored addresses. Returns an empty list, never null, when there is nothing
     * to show.
     */
    static List<ClientAddress> listDomicilios(SQLiteDatabase db, Context context, int cliente, boolean siAdicionarFiscal) {
        String query;
        int codigo;
        int codigoQlink;
        boolean desfasado;
        String descripcion;
        String direccion;
        String direccionAnexo;
        String codigoPostal;
        String poblacion;
        String codigoProvincia;
        String nombreProvincia;
        String codigoPais;
        String nombrePais;
        String prefijo;
        String telefono1;
        String telefono2;
        String fax;
        String contacto;
        double latitud = 0;
        double longitud = 0;
        long fechaModificacion = 0;

        String parametros[] = new String[1];

        List<ClientAddress> res = new ArrayList<ClientAddress>();

        parametros[0] = String.valueOf(cliente);

        ClientAddress address;

        if (siAdicionarFiscal) {
            Client customer = CustomerQueries.findById(db, cliente);
            if (customer != null) {
                // Here context.getString is called directly, so a non-null Context is required
                // when siAdicionarFiscal is true, unlike loadDomicilio.
                address = new ClientAddress(cliente, -1, -1, false, context.getString(R.string.label_domicilio_fiscal),
                        customer.getAddress(), customer.getAddressExtra(), customer.getPostalCode(),
                        customer.getTown(), customer.getProvinceCode(), customer.getProvinceName(),
                        customer.getCountryCode(), customer.getCountryName(), customer.getPhonePrefix(),
                        customer.getPhone1(), customer.getPhone2(), customer.getFax(),
                        customer.getContact(), customer.getLatitude(), customer.getLongitude(),
                        customer.getModifiedAt());
                res.add(address);
            }
        }

        // Obsolete rows are filtered out, so every stored entry has desfasado false; sorting uses
        // Android's UNICODE collator on DESCRIPCION.
        query = "SELECT CODIGO, CODIGO_QLINK, DESFASADO, DESCRIPCION, DIRECCION, DIRECCION_ANEXO, CODIGO_POSTAL, POBLACION, PROVINCIA_CODIGO, PROVINCIA_NOMBRE, PAIS_CODIGO, PAIS_NOMBRE, PREFIJO, TELEFONO1, TELEFONO2, FAX, CONTACTO, LATITUD, LONGITUD, FECHA_MODIFICACION FROM CLIENTES_DOMICILIOS WHERE DESFASADO=0 AND CLIENTE=? ORDER BY DESCRIPCION COLLATE UNICODE";

        Cursor c = db.rawQuery(query, parametros);

        if ((c != null) && (c.getCount() > 0)) {
            c.moveToFirst();

            // The do/while is reached only when getCount is above 0, so the first row is always
            // read before moveToNext is tested.
            do {
                codigo = c.getInt(0);
                // Read without an isNull check; a NULL QLink code still yields 0, as in
                // loadDomicilio.
                codigoQlink = c.getInt(1);
                desfasado = c.getInt(2) == 1;
                descripcion = c.getString(3);
                direccion = c.getString(4);
                direccionAnexo = c.getString(5);
                codigoPostal = c.getString(6);
                poblacion = c.getString(7);
                codigoProvincia = c.getString(8);
                nombreProvincia = c.getString(9);
                codigoPais = c.getString(10);
                nombrePais = c.getString(11);
                prefijo = c.getString(12);
                telefono1 = c.getString(13);
                telefono2 = c.getString(14);
                fax = c.getString(15);
                contacto = c.getString(16);
                latitud = c.getDouble(17);
                longitud = c.getDouble(18);
                fechaModificacion = c.getLong(19);

                address = new ClientAddress(cliente, codigo, codigoQlink, desfasado, descripcion,
                        direccion, direccionAnexo, codigoPostal, poblacion,
                        codigoProvincia, nombreProvincia, codigoPais, nombrePais, prefijo,
                        telefono1, telefono2, fax, contacto, latitud, longitud, fechaModificacion);
                res.add(address);
            } while (c.moveToNext());
        }
        if (c != null)
            c.close();

        return res;

    }
}
