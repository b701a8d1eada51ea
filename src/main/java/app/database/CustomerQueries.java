/*
 * Reads and writes customer rows in the CLIENTES table, and every method works on an open
 * SQLiteDatabase handed in by the caller. Writers copy a Client, or a few loose values, into
 * ContentValues and store 0 ids and null strings as SQL NULL. The two readers, findById and
 * searchCustomers, turn NULL back into 0, null, '*' or "EXENTO", so writers and readers must keep
 * the same conventions. Single-row updates and deletes pick the row by AUTONUM, which
 * insertCustomer takes from the Client or from nextAutonum. searchCustomers builds a parameterised
 * WHERE from the settings, a word filter, a sort and paging, and it leaves out rows flagged by
 * markOutOfSync.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.clients.Client;
import app.document.model.ArticuloPrecioInfo;
import app.document.model.TaxRate;
import app.document.model.PaymentMethod;
import app.prefs.AppSettings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Holds no state. Every method is static and uses only the database passed in, so opening, closing
 * and any transaction around several calls are the caller's job.
 */
class CustomerQueries {

    /**
     * Sets DESFASADO to 1 on the row with this AUTONUM and keeps the row. searchCustomers binds
     * DESFASADO=0, so the customer drops out of lists, but findById still loads it. An id with no
     * row updates nothing and raises no error.
     */
    static void markOutOfSync(SQLiteDatabase database, int clientId) {
        ContentValues values = new ContentValues();
        values.put("DESFASADO", 1);

        database.update(
                "CLIENTES",
                values,
                "AUTONUM=?",
                new String[]{String.valueOf(clientId)}
        );
    }

    /**
     * Removes only the row with this AUTONUM. An unknown id deletes nothing and raises no error.
     */
    static void deleteById(SQLiteDatabase database, int clientId) {
        database.delete(
                "CLIENTES",
                "AUTONUM=?",
                new String[]{String.valueOf(clientId)}
        );
    }

    /**
     * A null where clause makes SQLite delete every row in CLIENTES.
     */
    static void deleteAll(SQLiteDatabase database) {
        database.delete("CLIENTES", null, null);
    }

    /**
     * COUNT(*) always returns exactly one row, so moveToFirst always lands on a row here. Any
     * count above zero means the id is already used.
     */
    static boolean exists(SQLiteDatabase database, int clientId) {
        Cursor cursor = database.rawQuery(
                "SELECT COUNT(*) FROM CLIENTES WHERE AUTONUM=?",
                new String[]{String.valueOf(clientId)}
        );
        cursor.moveToFirst();
        boolean exists = cursor.getInt(0) > 0;
        cursor.close();
        return exists;
    }

    /**
     * Builds a complete CLIENTES row from the Client, inserts it and returns the AUTONUM it used.
     * Unlike updateCustomer, it also writes BLOQUEADO and BLOQUEADO_TEXTO, and it fills MONEDA,
     * FORMAPAGO and TIPOIVA from other tables when the Client leaves them empty.
     */
    static int insertCustomer(SQLiteDatabase database, Client customer) {
        ContentValues values = new ContentValues();

        // An autonum of 0 means the customer is new, and nextAutonum supplies MAX(AUTONUM)+1; with
        // rows 3, 5 and 9 the new id is 10. Any other value is written as given, so the caller
        // must make sure no row already has it, for example with exists().
        int autonum = customer.getAutonum() == 0 ? nextAutonum(database) : customer.getAutonum();
        values.put("AUTONUM", autonum);

        // For integer ids, 0 is the "none" marker and is stored as NULL, and both readers turn
        // NULL back into 0, so a real code of 0 cannot be kept. REPRESENTANTE, DOMICILIO,
        // DOMICILIO_QLINK, TARIFA, CLIENTE_QUERYLINK and REPRESENTANTE2 follow the same rule
        // below.
        if (customer.getCodigo() != 0) {
            values.put("CODIGO", customer.getCodigo());
        } else {
            values.putNull("CODIGO");
        }

        // Booleans are stored as 1 or 0. The readers treat only 1 as true.
        values.put("DESFASADO", customer.isDesfasado() ? 1 : 0);
        values.put("BLOQUEADO", customer.isBloqueado() ? 1 : 0);

        if (customer.getBloqueadoTexto() != null) {
            values.put("BLOQUEADO_TEXTO", customer.getBloqueadoTexto());
        } else {
            values.putNull("BLOQUEADO_TEXTO");
        }

        values.put("NOMBRE", customer.getNombre());
        if (customer.getMarca() != null) {
            values.put("MARCA", customer.getMarca());
        } else {
            values.putNull("MARCA");
        }
        values.put("NIF", customer.getNif());
        values.put("DIRECCION", customer.getDireccion());
        values.put("ANEXO_DIRECCION", customer.getAnexoDireccion());

        if (customer.getCodigoPais() != null) {
            values.put("CODIGO_PAIS", customer.getCodigoPais());
        } else {
            values.putNull("CODIGO_PAIS");
        }

        values.put("CODIGO_POSTAL", customer.getCodigoPostal());

        if (customer.getCodigoProvincia() != null) {
            values.put("CODIGO_PROVINCIA", customer.getCodigoProvincia());
        } else {
            values.putNull("CODIGO_PROVINCIA");
        }

        values.put("POBLACION", customer.getPoblacion());
        values.put("PROVINCIA", customer.getProvincia());

        if (customer.getPais() != null) {
            values.put("PAIS", customer.getPais());
        } else {
            values.putNull("PAIS");
        }

        values.put("PREFIJO", customer.getPrefijo());
        values.put("TELEFONO1", customer.getTelefono1());
        values.put("TELEFONO2", customer.getTelefono2());
        values.put("FAX", customer.getFax());
        values.put("CONTACTO", customer.getContacto());
        values.put("E_MAIL", customer.getEmail());

        if (customer.getRepresentante() != 0) {
            values.put("REPRESENTANTE", customer.getRepresentante());
        } else {
            values.putNull("REPRESENTANTE");
        }

        if (customer.getDomicilio() != 0) {
            values.put("DOMICILIO", customer.getDomicilio());
        } else {
            values.putNull("DOMICILIO");
        }

        if (customer.getDomicilioQlink() != 0) {
            values.put("DOMICILIO_QLINK", customer.getDomicilioQlink());
        } else {
            values.putNull("DOMICILIO_QLINK");
        }

        // Without a currency, the first one available is used
        if (customer.getMoneda() != null) {
            values.put("MONEDA", customer.getMoneda());
        } else {
            // Only the first entry of MonedaQueries.listMonedas is used, so that method's order
            // decides the default currency. With no currencies at all the column stays NULL.
            List<ArticuloPrecioInfo> monedas = MonedaQueries.listMonedas(database);
            if (monedas.size() > 0) {
                values.put("MONEDA", monedas.get(0).getCode());
            } else {
                values.putNull("MONEDA");
            }
        }

        if (customer.getTarifa() != 0) {
            values.put("TARIFA", customer.getTarifa());
        } else {
            values.putNull("TARIFA");
        }

        if (customer.getRuta() != null) {
            values.put("RUTA", customer.getRuta());
        } else {
            values.putNull("RUTA");
        }

        if (customer.getFormaPago() != 0) {
            values.put("FORMAPAGO", customer.getFormaPago());
        } else {
            // A payment form of 0 falls back to the first code returned by
            // PaymentMethodDao.getActive, so the default depends on that list's order. NULL is
            // stored only when the list is empty.
            List<PaymentMethod> formasPago = PaymentMethodDao.getActive(database);
            if (formasPago.size() > 0) {
                values.put("FORMAPAGO", formasPago.get(0).getCode());
            } else {
                values.putNull("FORMAPAGO");
            }
        }

        // A null type and the literal "EXENTO" both go to the else branch, which stores the first
        // TaxRate code from IvaDao.findAll. NULL is left only when that list is empty.
        // updateCustomer and updateTerms store NULL in this case, and the readers turn NULL into
        // "EXENTO".
        if (customer.getTipoIva() != null && !customer.getTipoIva().equals("EXENTO")) {
            values.put("TIPOIVA", customer.getTipoIva());
        } else {
            List<TaxRate> ivas = IvaDao.findAll(database);
            if (ivas.size() > 0) {
                values.put("TIPOIVA", ivas.get(0).getCode());
            } else {
                values.putNull("TIPOIVA");
            }
        }

        values.put("DESCUENTO1", customer.getDescuento1());
        values.put("DESCUENTO2", customer.getDescuento2());
        values.put("DTO_LINEA", customer.getDtoLinea());

        // A visit date of 0 means no visit and is stored as NULL. The readers return 0 for NULL.
        if (customer.getFechaUltVisita() != 0) {
            values.put("FECHA_ULT_VISITA", customer.getFechaUltVisita());
        } else {
            values.putNull("FECHA_ULT_VISITA");
        }

        if (customer.getFechaUltVisita2() != 0) {
            values.put("FECHA_ULT_VISITA_2", customer.getFechaUltVisita2());
        } else {
            values.putNull("FECHA_ULT_VISITA_2");
        }

        values.put("DIAS_INTERVALO", customer.getDiasIntervalo());
        values.put("DIAS_INTERVALO_2", customer.getDiasIntervalo2());
        values.put("DIA_VISITA", customer.getDiaVisita());
        values.put("DIA_VISITA_2", customer.getDiaVisita2());
        values.put("ORDEN_VISITA", customer.getOrdenVisita());
        values.put("ORDEN_VISITA_2", customer.getOrdenVisita2());
        // CREDITO and DISPONIBLE are both written from the Client here. Later, updateTerms changes
        // only CREDITO.
        values.put("CREDITO", customer.getCredito());
        values.put("DISPONIBLE", customer.getDisponible());
        values.put("LATITUD", customer.getLatitud());
        values.put("LONGITUD", customer.getLongitud());
        // FECHA_MODIFICACION is always set to the current time in epoch milliseconds. The Client's
        // own modification time is never written.
        values.put("FECHA_MODIFICACION", Calendar.getInstance().getTimeInMillis());

        if (customer.getClienteQuerylink() != 0) {
            values.put("CLIENTE_QUERYLINK", customer.getClienteQuerylink());
        } else {
            values.putNull("CLIENTE_QUERYLINK");
        }

        if (customer.getRepresentante2() != 0) {
            values.put("REPRESENTANTE2", customer.getRepresentante2());
        } else {
            values.putNull("REPRESENTANTE2");
        }

        values.put("VALORAR_PRECIOS", customer.getValorarPrecios());
        values.put("FORMATO_DOC_DETLIN", customer.getFormatoDocDetlin());
        // The char is stored as a one-character string, so 'A' becomes "A". The readers take
        // charAt(0) back and use '*' when the column is NULL.
        values.put("TIPO_DOCUMENTO", "" + customer.getTipoDocumento());

        if (customer.getBancoNombre() != null) {
            values.put("BANCO_NOMBRE", customer.getBancoNombre());
        } else {
            values.putNull("BANCO_NOMBRE");
        }

        if (customer.getBancoIban() != null) {
            values.put("BANCO_IBAN", customer.getBancoIban());
        } else {
            values.putNull("BANCO_IBAN");
        }

        if (customer.getBancoSwift() != null) {
            values.put("BANCO_SWIFT", customer.getBancoSwift());
        } else {
            values.putNull("BANCO_SWIFT");
        }

        if (customer.getDriveFolderId() != null) {
            values.put("DRIVE_FOLDER_ID", customer.getDriveFolderId());
        } else {
            values.putNull("DRIVE_FOLDER_ID");
        }

        // insertOrThrow throws SQLException on failure instead of returning -1. The method
        // therefore either inserts the row and returns its AUTONUM, or throws.
        database.insertOrThrow("CLIENTES", null, values);
        return autonum;
    }

    /**
     * Rewrites every editable column of the row whose AUTONUM equals customer.getAutonum(), using
     * the same 0/null-to-NULL rules as insertCustomer. AUTONUM, BLOQUEADO and BLOQUEADO_TEXTO are
     * not touched, and no defaults are looked up. If the autonum matches no row, nothing is
     * written and no error is raised.
     */
    static void updateCustomer(SQLiteDatabase database, Client customer) {
        ContentValues values = new ContentValues();

        if (customer.getCodigo() != 0) {
            values.put("CODIGO", customer.getCodigo());
        } else {
            values.putNull("CODIGO");
        }

        // DESFASADO is written from the Client, so the Client must carry the current flag. A
        // Client whose isDesfasado() is false makes the row visible to searchCustomers again.
        values.put("DESFASADO", customer.isDesfasado() ? 1 : 0);
        values.put("NOMBRE", customer.getNombre());
        if (customer.getMarca() != null) {
            values.put("MARCA", customer.getMarca());
        } else {
            values.putNull("MARCA");
        }
        values.put("NIF", customer.getNif());
        values.put("DIRECCION", customer.getDireccion());
        values.put("ANEXO_DIRECCION", customer.getAnexoDireccion());

        if (customer.getCodigoPais() != null) {
            values.put("CODIGO_PAIS", customer.getCodigoPais());
        } else {
            values.putNull("CODIGO_PAIS");
        }

        values.put("CODIGO_POSTAL", customer.getCodigoPostal());

        if (customer.getCodigoProvincia() != null) {
            values.put("CODIGO_PROVINCIA", customer.getCodigoProvincia());
        } else {
            values.putNull("CODIGO_PROVINCIA");
        }

        values.put("POBLACION", customer.getPoblacion());
        values.put("PROVINCIA", customer.getProvincia());

        if (customer.getPais() != null) {
            values.put("PAIS", customer.getPais());
        } else {
            values.putNull("PAIS");
        }

        values.put("PREFIJO", customer.getPrefijo());
        values.put("TELEFONO1", customer.getTelefono1());
        values.put("TELEFONO2", customer.getTelefono2());
        values.put("FAX", customer.getFax());
        values.put("CONTACTO", customer.getContacto());
        values.put("E_MAIL", customer.getEmail());

        if (customer.getRepresentante() != 0) {
            values.put("REPRESENTANTE", customer.getRepresentante());
        } else {
            values.putNull("REPRESENTANTE");
        }

        if (customer.getDomicilio() != 0) {
            values.put("DOMICILIO", customer.getDomicilio());
        } else {
            values.putNull("DOMICILIO");
        }

        if (customer.getDomicilioQlink() != 0) {
            values.put("DOMICILIO_QLINK", customer.getDomicilioQlink());
        } else {
            values.putNull("DOMICILIO_QLINK");
        }

        // There is no currency lookup here, unlike insertCustomer. A null currency clears the
        // column.
        if (customer.getMoneda() != null) {
            values.put("MONEDA", customer.getMoneda());
        } else {
            values.putNull("MONEDA");
        }

        if (customer.getTarifa() != 0) {
            values.put("TARIFA", customer.getTarifa());
        } else {
            values.putNull("TARIFA");
        }

        if (customer.getRuta() != null) {
            values.put("RUTA", customer.getRuta());
        } else {
            values.putNull("RUTA");
        }

        // A payment form of 0 is stored as NULL, not replaced by the first active one as on
        // insert.
        if (customer.getFormaPago() != 0) {
            values.put("FORMAPAGO", customer.getFormaPago());
        } else {
            values.putNull("FORMAPAGO");
        }

        // "EXENTO" is stored as NULL, and both readers turn NULL back into "EXENTO", so an exempt
        // customer stays exempt across a save and a reload.
        if (customer.getTipoIva() != null && !customer.getTipoIva().equals("EXENTO")) {
            values.put("TIPOIVA", customer.getTipoIva());
        } else {
            values.putNull("TIPOIVA");
        }

        values.put("DESCUENTO1", customer.getDescuento1());
        values.put("DESCUENTO2", customer.getDescuento2());
        values.put("DTO_LINEA", customer.getDtoLinea());

        if (customer.getFechaUltVisita() != 0) {
            values.put("FECHA_ULT_VISITA", customer.getFechaUltVisita());
        } else {
            values.putNull("FECHA_ULT_VISITA");
        }

        if (customer.getFechaUltVisita2() != 0) {
            values.put("FECHA_ULT_VISITA_2", customer.getFechaUltVisita2());
        } else {
            values.putNull("FECHA_ULT_VISITA_2");
        }

        values.put("DIAS_INTERVALO", customer.getDiasIntervalo());
        values.put("DIAS_INTERVALO_2", customer.getDiasIntervalo2());
        values.put("DIA_VISITA", customer.getDiaVisita());
        values.put("DIA_VISITA_2", customer.getDiaVisita2());
        values.put("ORDEN_VISITA", customer.getOrdenVisita());
        values.put("ORDEN_VISITA_2", customer.getOrdenVisita2());
        values.put("CREDITO", customer.getCredito());
        values.put("DISPONIBLE", customer.getDisponible());
        values.put("LATITUD", customer.getLatitud());
        values.put("LONGITUD", customer.getLongitud());
        // Each full save refreshes FECHA_MODIFICACION to the current time.
        values.put("FECHA_MODIFICACION", Calendar.getInstance().getTimeInMillis());

        if (customer.getClienteQuerylink() != 0) {
            values.put("CLIENTE_QUERYLINK", customer.getClienteQuerylink());
        } else {
            values.putNull("CLIENTE_QUERYLINK");
        }

        if (customer.getRepresentante2() != 0) {
            values.put("REPRESENTANTE2", customer.getRepresentante2());
        } else {
            values.putNull("REPRESENTANTE2");
        }

        values.put("VALORAR_PRECIOS", customer.getValorarPrecios());
        values.put("FORMATO_DOC_DETLIN", customer.getFormatoDocDetlin());
        values.put("TIPO_DOCUMENTO", "" + customer.getTipoDocumento());

        if (customer.getBancoNombre() != null) {
            values.put("BANCO_NOMBRE", customer.getBancoNombre());
        } else {
            values.putNull("BANCO_NOMBRE");
        }

        if (customer.getBancoIban() != null) {
            values.put("BANCO_IBAN", customer.getBancoIban());
        } else {
            values.putNull("BANCO_IBAN");
        }

        if (customer.getBancoSwift() != null) {
            values.put("BANCO_SWIFT", customer.getBancoSwift());
        } else {
            values.putNull("BANCO_SWIFT");
        }

        if (customer.getDriveFolderId() != null) {
            values.put("DRIVE_FOLDER_ID", customer.getDriveFolderId());
        } else {
            values.putNull("DRIVE_FOLDER_ID");
        }

        database.update(
                "CLIENTES",
                values,
                "AUTONUM=?",
                new String[]{String.valueOf(customer.getAutonum())}
        );
    }

    /**
     * Writes only the commercial terms of one customer, plus FECHA_MODIFICACION. A tarifa or
     * formaPago of 0 and a null moneda or ruta clear their columns, and a tipoIva of null or
     * "EXENTO" is stored as NULL, which readers return as "EXENTO". creditoMax goes into CREDITO,
     * and DISPONIBLE is left unchanged.
     */
    static void updateTerms(SQLiteDatabase database, int clientId, int tarifa, float dtoLinea, float dto1, float dto2, double creditoMax, int formaPago, String tipoIva, String moneda, String ruta, int valorarPrecios, int formatoDocDetlin) {
        ContentValues values = new ContentValues();

        if (moneda != null) {
            values.put("MONEDA", moneda);
        } else {
            values.putNull("MONEDA");
        }

        if (tarifa != 0) {
            values.put("TARIFA", tarifa);
        } else {
            values.putNull("TARIFA");
        }

        if (ruta != null) {
            values.put("RUTA", ruta);
        } else {
            values.putNull("RUTA");
        }

        if (formaPago != 0) {
            values.put("FORMAPAGO", formaPago);
        } else {
            values.putNull("FORMAPAGO");
        }

        if (tipoIva != null && !tipoIva.equals("EXENTO")) {
            values.put("TIPOIVA", tipoIva);
        } else {
            values.putNull("TIPOIVA");
        }

        values.put("DESCUENTO1", dto1);
        values.put("DESCUENTO2", dto2);
        values.put("DTO_LINEA", dtoLinea);
        values.put("CREDITO", creditoMax);
        values.put("VALORAR_PRECIOS", valorarPrecios);
        values.put("FORMATO_DOC_DETLIN", formatoDocDetlin);
        values.put("FECHA_MODIFICACION", Calendar.getInstance().getTimeInMillis());

        database.update(
                "CLIENTES",
                values,
                "AUTONUM=?",
                new String[]{String.valueOf(clientId)}
        );
    }

    /**
     * Replaces the address fields and coordinates of one customer and stamps FECHA_MODIFICACION.
     * Name, contact and commercial fields keep their values. Null country or province codes and a
     * null country name become NULL.
     */
    static void updateAddress(SQLiteDatabase database, int clienteId, String direccion, String anexoDireccion, String poblacion, String codigoProvincia, String provincia, String codigoPostal, String codigoPais, String pais, double latitud, double longitud) {
        ContentValues values = new ContentValues();
        values.put("DIRECCION", direccion);
        values.put("ANEXO_DIRECCION", anexoDireccion);

        if (codigoPais != null) {
            values.put("CODIGO_PAIS", codigoPais);
        } else {
            values.putNull("CODIGO_PAIS");
        }

        if (pais != null) {
            values.put("PAIS", pais);
        } else {
            values.putNull("PAIS");
        }

        values.put("POBLACION", poblacion);
        values.put("CODIGO_POSTAL", codigoPostal);

        if (codigoProvincia != null) {
            values.put("CODIGO_PROVINCIA", codigoProvincia);
        } else {
            values.putNull("CODIGO_PROVINCIA");
        }

        values.put("PROVINCIA", provincia);
        // latitud and longitud are primitives and are always written, so 0.0 is stored as a
        // coordinate and never as NULL.
        values.put("LATITUD", latitud);
        values.put("LONGITUD", longitud);
        values.put("FECHA_MODIFICACION", Calendar.getInstance().getTimeInMillis());

        database.update("CLIENTES", values, "AUTONUM=?", new String[]{String.valueOf(clienteId)});
    }

    /**
     * Writes the address columns that updateAddress writes, plus name, brand, tax id and contact
     * fields, all in one UPDATE statement. Commercial terms, visit data and flags are not touched.
     */
    static void updateDetails(SQLiteDatabase database, int clienteId, String nombre, String marca, String nif, String direccion, String anexoDireccion, String poblacion, String codigoProvincia, String provincia, String codigoPostal, String codigoPais, String pais, double latitud, double longitud, String contacto, String prefijo, String telefono1, String telefono2, String fax, String mail) {
        ContentValues values = new ContentValues();
        values.put("NOMBRE", nombre);

        if (marca != null) {
            values.put("MARCA", marca);
        } else {
            values.putNull("MARCA");
        }

        values.put("NIF", nif);
        values.put("DIRECCION", direccion);
        values.put("ANEXO_DIRECCION", anexoDireccion);

        if (codigoPais != null) {
            values.put("CODIGO_PAIS", codigoPais);
        } else {
            values.putNull("CODIGO_PAIS");
        }

        if (pais != null) {
            values.put("PAIS", pais);
        } else {
            values.putNull("PAIS");
        }

        values.put("POBLACION", poblacion);
        values.put("CODIGO_POSTAL", codigoPostal);

        if (codigoProvincia != null) {
            values.put("CODIGO_PROVINCIA", codigoProvincia);
        } else {
            values.putNull("CODIGO_PROVINCIA");
        }

        values.put("PROVINCIA", provincia);
        values.put("PREFIJO", prefijo);
        values.put("TELEFONO1", telefono1);
        values.put("TELEFONO2", telefono2);
        values.put("FAX", fax);
        values.put("CONTACTO", contacto);
        values.put("E_MAIL", mail);
        values.put("LATITUD", latitud);
        values.put("LONGITUD", longitud);
        values.put("FECHA_MODIFICACION", Calendar.getInstance().getTimeInMillis());

        database.update("CLIENTES", values, "AUTONUM=?", new String[]{String.valueOf(clienteId)});
    }

    /**
     * Changes only the coordinates and refreshes FECHA_MODIFICACION.
     */
    static void updateLocation(SQLiteDatabase database, int clienteId, double latitud, double longitud) {
        ContentValues values = new ContentValues();
        values.put("LATITUD", latitud);
        values.put("LONGITUD", longitud);
        values.put("FECHA_MODIFICACION", Calendar.getInstance().getTimeInMillis());

        database.update("CLIENTES", values, "AUTONUM=?", new String[]{String.valueOf(clienteId)});
    }

    /**
     * Writes DOMICILIO exactly as given and does not change FECHA_MODIFICACION. A value of 0 is
     * stored as 0 rather than NULL, and the readers return 0 in both cases.
     */
    static void updateDomicilio(SQLiteDatabase database, int clienteId, int domicilio) {
        ContentValues values = new ContentValues();
        values.put("DOMICILIO", domicilio);

        database.update("CLIENTES", values, "AUTONUM=?", new String[]{String.valueOf(clienteId)});
    }

    /**
     * Stores the Calendar as epoch milliseconds, the same unit insertCustomer writes.
     * FECHA_ULT_VISITA_2 and FECHA_MODIFICACION stay as they are. A null cal throws
     * NullPointerException before anything is written.
     */
    static void updateLastVisit(SQLiteDatabase database, int clienteId, Calendar cal) {
        ContentValues values = new ContentValues();
        values.put("FECHA_ULT_VISITA", cal.getTimeInMillis());

        database.update("CLIENTES", values, "AUTONUM=?", new String[]{String.valueOf(clienteId)});
    }

    /**
     * A null id clears DRIVE_FOLDER_ID. FECHA_MODIFICACION is not changed.
     */
    static void updateDriveFolderId(SQLiteDatabase database, int clienteId, String driveFolderId) {
        ContentValues values = new ContentValues();
        if (driveFolderId != null) {
            values.put("DRIVE_FOLDER_ID", driveFolderId);
        } else {
            values.putNull("DRIVE_FOLDER_ID");
        }
        database.update("CLIENTES", values, "AUTONUM=?", new String[]{String.valueOf(clienteId)});
    }

    /**
     * Stores the link as given, including 0. findByQueryLink looks rows up by this same column.
     */
    static void updateQueryLink(SQLiteDatabase database, int clienteId, int clienteQuerylink) {
        ContentValues values = new ContentValues();
        values.put("CLIENTE_QUERYLINK", clienteQuerylink);

        database.update("CLIENTES", values, "AUTONUM=?", new String[]{String.valueOf(clienteId)});
    }

    /**
     * Returns the AUTONUM of a row whose CLIENTE_QUERYLINK equals the argument, or 0 when no row
     * does. There is no ORDER BY, so if several rows share the link, SQLite decides which comes
     * first. A search for 0 matches only rows given 0 by updateQueryLink, because the insert and
     * the full update store NULL for 0, and NULL never equals 0.
     */
    static int findByQueryLink(SQLiteDatabase database, int clienteQuerylink) {
        int clienteId = 0;

        Cursor cursor = database.rawQuery("SELECT AUTONUM FROM CLIENTES WHERE CLIENTE_QUERYLINK=?", new String[]{String.valueOf(clienteQuerylink)});
        if (cursor != null) {
            cursor.moveToFirst();
            // On an empty result, moveToFirst leaves the cursor before the first row, so getCount
            // is checked before any column is read.
            if (cursor.getCount() != 0) {
                clienteId = cursor.getInt(0);
            }
            cursor.close();
        }

        return clienteId;
    }

    /**
     * MAX+1 never fills gaps: with rows 1, 2 and 7 the next id is 8. If the row with the highest
     * id is deleted, that id is handed out again.
     */
    static int nextAutonum(SQLiteDatabase database) {
        Cursor cursor = database.rawQuery("SELECT MAX(AUTONUM) FROM CLIENTES", null);
        cursor.moveToFirst();
        int autonum = cursor.getInt(0);
        cursor.close();

        return autonum + 1;
    }

    /**
     * Loads one customer by AUTONUM, or returns null when no row has it. AUTONUM is not in this
     * SELECT list, so the Client gets its id from the clientId argument.
     */
    static Client findById(SQLiteDatabase database, int clientId) {
        Client doc = null;

        String sql = "SELECT " +
                "CODIGO, " +
                "DESFASADO, " +
                "BLOQUEADO, " +
                "BLOQUEADO_TEXTO, " +
                "NOMBRE, " +
                "MARCA, " +
                "NIF, " +
                "DIRECCION, " +
                "ANEXO_DIRECCION, " +
                "CODIGO_PAIS, " +
                "CODIGO_POSTAL, " +
                "CODIGO_PROVINCIA, " +
                "POBLACION, " +
                "PROVINCIA, " +
                "PAIS, " +
                "PREFIJO, " +
                "TELEFONO1, " +
                "TELEFONO2, " +
                "FAX, " +
                "CONTACTO, " +
                "E_MAIL, " +
                "REPRESENTANTE, " +
                "DOMICILIO, " +
                "DOMICILIO_QLINK, " +
                "MONEDA, " +
                "TARIFA, " +
                "RUTA, " +
                "FORMAPAGO, " +
                "TIPOIVA, " +
                "DESCUENTO1, " +
                "DESCUENTO2, " +
                "DTO_LINEA, " +
                "FECHA_ULT_VISITA, " +
                "FECHA_ULT_VISITA_2, " +
                "DIAS_INTERVALO, " +
                "DIAS_INTERVALO_2, " +
                "DIA_VISITA, " +
                "DIA_VISITA_2, " +
                "ORDEN_VISITA, " +
                "ORDEN_VISITA_2, " +
                "CREDITO, " +
                "DISPONIBLE, " +
                "LATITUD, " +
                "LONGITUD, " +
                "FECHA_MODIFICACION, " +
                "CLIENTE_QUERYLINK, " +
                "REPRESENTANTE2, " +
                "VALORAR_PRECIOS, " +
                "FORMATO_DOC_DETLIN, " +
                "TIPO_DOCUMENTO, " +
                "BANCO_NOMBRE, " +
                "BANCO_IBAN, " +
                "BANCO_SWIFT, " +
                "DRIVE_FOLDER_ID " +
                "FROM CLIENTES WHERE AUTONUM=?";

        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(clientId)});
        if (cursor != null) {
            cursor.moveToFirst();
            // Guards against reading from an empty cursor; in that case doc stays null.
            if (cursor.getCount() != 0) {
                // indice walks the columns in the exact order of the SELECT list, and the values
                // go into Client by position. Adding, removing or reordering a column
                // means changing the SELECT, these reads and the constructor call together, and
                // the same again in searchCustomers, whose list also has AUTONUM.
                int indice = 0;

                // Nullable integer columns go through isNull, so NULL comes back as 0. This
                // matches the writers, which store 0 as NULL.
                int codigo = (cursor.isNull(indice)) ? 0 : cursor.getInt(indice);
                indice++;
                // Only a stored 1 counts as true; any other value reads as false.
                boolean desfasado = (cursor.getInt(indice) == 1);
                indice++;
                boolean bloqueado = (cursor.getInt(indice) == 1);
                indice++;
                // Nullable text columns go through isNull and come back as Java null. The same
                // pattern is used for MARCA, the country and province codes, PAIS, MONEDA, RUTA,
                // TIPOIVA, and the bank and Drive fields.
                String bloqueadoTexto = (cursor.isNull(indice)) ? null : cursor.getString(indice);
                indice++;
                String nombre = cursor.getString(indice);
                indice++;
                String marca = (cursor.isNull(indice)) ? null : cursor.getString(indice);
                indice++;
                String nif = cursor.getString(indice);
                indice++;
                String direccion = cursor.getString(indice);
                indice++;
                String anexoDireccion = cursor.getString(indice);
                indice++;
                String codigoPais = (cursor.isNull(indice)) ? null : cursor.getString(indice);
                indice++;
                String codigoPostal = cursor.getString(indice);
                indice++;
                String codigoProvincia = (cursor.isNull(indice)) ? null : cursor.getString(indice);
                indice++;
                String poblacion = cursor.getString(indice);
                indice++;
                String provincia = cursor.getString(indice);
                indice++;
                String pais = (cursor.isNull(indice)) ? null : cursor.getString(indice);
                indice++;
                String prefijo = cursor.getString(indice);
                indice++;
                String telefono1 = cursor.getString(indice);
                indice++;
                String telefono2 = cursor.getString(indice);
                indice++;
                String fax = cursor.getString(indice);
                indice++;
                String contacto = cursor.getString(indice);
                indice++;
                String email = cursor.getString(indice);
                indice++;
                int representante = (cursor.isNull(indice)) ? 0 : cursor.getInt(indice);
                indice++;
                int domicilio = (cursor.isNull(indice)) ? 0 : cursor.getInt(indice);
                indice++;
                int domicilioQlink = (cursor.isNull(indice)) ? 0 : cursor.getInt(indice);
                indice++;
                String moneda = (cursor.isNull(indice)) ? null : cursor.getString(indice);
                indice++;
                int tarifa = (cursor.isNull(indice)) ? 0 : cursor.getInt(indice);
                indice++;
                String ruta = (cursor.isNull(indice)) ? null : cursor.getString(indice);
                indice++;
                int formaPago = (cursor.isNull(indice)) ? 0 : cursor.getInt(indice);
                indice++;
                String tipoIva = (cursor.isNull(indice)) ? null : cursor.getString(indice);
                indice++;
                // Discounts are read as float, and credit, available balance and coordinates as
                // double, the same types the writers put.
                float descuento1 = cursor.getFloat(indice);
                indice++;
                float descuento2 = cursor.getFloat(indice);
                indice++;
                float dtoLinea = cursor.getFloat(indice);
                indice++;
                // Visit dates come back as epoch milliseconds, with 0 meaning no visit.
                long fechaUltVisita = (cursor.isNull(indice)) ? 0 : cursor.getLong(indice);
                indice++;
                long fechaUltVisita2 = (cursor.isNull(indice)) ? 0 : cursor.getLong(indice);
                indice++;
                int diasIntervalo = cursor.getInt(indice);
                indice++;
                int diasIntervalo2 = cursor.getInt(indice);
                indice++;
                int diaVisita = cursor.getInt(indice);
                indice++;
                int diaVisita2 = cursor.getInt(indice);
                indice++;
                int ordenVisita = cursor.getInt(indice);
                indice++;
                int ordenVisita2 = cursor.getInt(indice);
                indice++;
                double credito = cursor.getDouble(indice);
                indice++;
                double disponible = cursor.getDouble(indice);
                indice++;
                double latitud = cursor.getDouble(indice);
                indice++;
                double longitud = cursor.getDouble(indice);
                indice++;
                // Read without a NULL check. insertCustomer always sets this column to the time of
                // the insert.
                long fechaModificacion = cursor.getLong(indice);
                indice++;
                int clienteQuerylink = (cursor.isNull(indice)) ? 0 : cursor.getInt(indice);
                indice++;
                int representante2 = (cursor.isNull(indice)) ? 0 : cursor.getInt(indice);
                indice++;
                int valorarPrecios = cursor.getInt(indice);
                indice++;
                int formatoDocDetlin = cursor.getInt(indice);
                indice++;
                // A NULL document type reads as '*'. Otherwise the first character of the stored
                // string is used, matching the one-character string the writers store.
                char tipoDocumento = cursor.isNull(indice) ? '*' : cursor.getString(indice).charAt(0);
                indice++;
                String bancoNombre = (cursor.isNull(indice)) ? null : cursor.getString(indice);
                indice++;
                String bancoIban = (cursor.isNull(indice)) ? null : cursor.getString(indice);
                indice++;
                String bancoSwift = (cursor.isNull(indice)) ? null : cursor.getString(indice);
                indice++;
                // This is the last column, so indice is not advanced after it.
                String driveFolderId = (cursor.isNull(indice)) ? null : cursor.getString(indice);
                // A customer without VAT type is treated as exempt
                tipoIva = (tipoIva == null) ? "EXENTO" : tipoIva;

                // Arguments follow the Client constructor's parameter order, not the SELECT order,
                // and the id comes first from clientId.
                doc = new Client(
                        clientId, codigo, desfasado, bloqueado, bloqueadoTexto, nombre, marca, nif, direccion,
                        anexoDireccion, codigoPais, codigoPostal, codigoProvincia, poblacion, provincia, pais,
                        prefijo, telefono1, telefono2, fax, contacto, email, representante, domicilio,
                        domicilioQlink, moneda, tarifa, ruta, formaPago, tipoIva, descuento1, descuento2, dtoLinea,
                        fechaUltVisita, fechaUltVisita2, diasIntervalo, diasIntervalo2, diaVisita, diaVisita2,
                        ordenVisita, ordenVisita2, credito, disponible, latitud, longitud, fechaModificacion,
                        clienteQuerylink, representante2, valorarPrecios, formatoDocDetlin, tipoDocumento,
                        bancoNombre, bancoIban, bancoSwift, driveFolderId
                );
            }
            cursor.close();
        }
        // null means no row has that AUTONUM, so callers must check for it before use.
        return doc;
    }

    /**
     * Returns one page of customers that are not flagged DESFASADO. The WHERE text is built in
     * sql, and every value from settings or the filter goes into args. Placeholders and args are
     * appended in the same order, which is what binds each value to the right '?'. Only fixed
     * column names and a checked orderMode are put straight into the text.
     */
    static List<Client> searchCustomers(SQLiteDatabase database, Context context, int fromRegisters, int numRegisters, String filtro, String orderField, String orderMode) {
        // AppSettings decides whether the representative restriction applies and which two
        // representative codes it uses.
        AppSettings settings = AppSettings.getInstance(context);
        String sql = "";
        List<String> args = new ArrayList<>();
        // The first bound value is "0" for the DESFASADO=? placeholder, so rows flagged by
        // markOutOfSync are never returned.
        args.add(String.valueOf(0));

        sql += "WHERE DESFASADO=? ";

        // Only customers of the current representatives or on their visit routes
        if (!settings.isRepAllClients()) {
            // There are six placeholders, in order: REPRESENTANTE, REPRESENTANTE2 and the route
            // subquery each take representative 1 and then representative 2, matching the six adds
            // below. The > 0 tests stop a representative setting of 0 from matching rows whose
            // column holds 0. A customer also matches when its AUTONUM is on a visit route in
            // RUTAS_VISITA_CLIENTES owned by either representative.
            sql += "AND ( ( REPRESENTANTE IN (?,?) AND REPRESENTANTE > 0) OR ( REPRESENTANTE2 IN (?,?) AND REPRESENTANTE2 > 0 ) OR ( " +
                    "AUTONUM IN (SELECT RVC.CLIENTE FROM RUTAS_VISITA_CLIENTES RVC JOIN RUTAS_VISITA RV ON RVC.COD_RUTA = RV.COD_RUTA WHERE RV." +
                    "REPRESENTANTE=? OR " + "RV." + "REPRESENTANTE=?) ) )";
            args.add(String.valueOf(settings.getRepresentative1()));
            args.add(String.valueOf(settings.getRepresentative2()));
            args.add(String.valueOf(settings.getRepresentative1()));
            args.add(String.valueOf(settings.getRepresentative2()));
            args.add(String.valueOf(settings.getRepresentative1()));
            args.add(String.valueOf(settings.getRepresentative2()));
        }

        // A null filter adds no text condition. Otherwise a row matches if CODIGO contains the
        // whole trimmed filter, or if NOMBRE, MARCA, POBLACION or PROVINCIA contains every
        // space-separated word. For example, "central market" gives CODIGO LIKE '%central market%'
        // OR (NOMBRE LIKE '%central%' AND NOMBRE LIKE '%market%') OR the same pair for the other
        // three columns, which is 1 + 4*2 = 9 bound values.
        if (filtro != null) {
            filtro = filtro.trim();

            sql += "AND (CODIGO LIKE ? ";
            args.add("%" + filtro + "%");

            // Splitting on a single space means two spaces in a row produce an empty word. Its
            // pattern "%%" matches any non-null value, so it narrows nothing. After trim the array
            // always has at least one element; an empty filter gives [""].
            String[] palabras = filtro.split(" ");
            if (palabras.length > 0) {
                String palabrasSql = "OR (";
                for (int i = 0; i < palabras.length; i++) {
                    String palabra = palabras[i];
                    if (i != 0) {
                        palabrasSql += " AND ";
                    }
                    // Words are bound as parameters, so text in the filter cannot change the SQL,
                    // though % and _ keep their LIKE meaning. SQLite's LIKE ignores case only for
                    // ASCII letters.
                    palabrasSql += "NOMBRE LIKE ?";
                    args.add("%" + palabra + "%");
                }
                sql += palabrasSql + ") ";

                palabrasSql = "OR (";
                for (int i = 0; i < palabras.length; i++) {
                    String palabra = palabras[i];
                    if (i != 0) {
                        palabrasSql += " AND ";
                    }
                    palabrasSql += "MARCA LIKE ?";
                    args.add("%" + palabra + "%");
                }
                sql += palabrasSql + ") ";

                palabrasSql = "OR (";
                for (int i = 0; i < palabras.length; i++) {
                    String palabra = palabras[i];
                    if (i != 0) {
                        palabrasSql += " AND ";
                    }
                    palabrasSql += "POBLACION LIKE ?";
                    args.add("%" + palabra + "%");
                }
                sql += palabrasSql + ") ";

                palabrasSql = "OR (";
                for (int i = 0; i < palabras.length; i++) {
                    String palabra = palabras[i];
                    if (i != 0) {
                        palabrasSql += " AND ";
                    }
                    palabrasSql += "PROVINCIA LIKE ?";
                    args.add("%" + palabra + "%");
                }

                // The extra ")" closes the "AND (" opened before CODIGO, so the whole OR group is
                // combined with the earlier conditions by AND.
                sql += palabrasSql + ") ) ";
            }
        }

        // Same columns as findById plus AUTONUM, which sits right after REPRESENTANTE2. The
        // positional reads below depend on that placement.
        String selectSql = "SELECT " +
                "CODIGO, " +
                "DESFASADO, " +
                "BLOQUEADO, " +
                "BLOQUEADO_TEXTO, " +
                "NOMBRE, " +
                "MARCA, " +
                "NIF, " +
                "DIRECCION, " +
                "ANEXO_DIRECCION, " +
                "CODIGO_PAIS, " +
                "CODIGO_POSTAL, " +
                "CODIGO_PROVINCIA, " +
                "POBLACION, " +
                "PROVINCIA, " +
                "PAIS, " +
                "PREFIJO, " +
                "TELEFONO1, " +
                "TELEFONO2, " +
                "FAX, " +
                "CONTACTO, " +
                "E_MAIL, " +
                "REPRESENTANTE, " +
                "DOMICILIO, " +
                "DOMICILIO_QLINK, " +
                "MONEDA, " +
                "TARIFA, " +
                "RUTA, " +
                "FORMAPAGO, " +
                "TIPOIVA, " +
                "DESCUENTO1, " +
                "DESCUENTO2, " +
                "DTO_LINEA, " +
                "FECHA_ULT_VISITA, " +
                "FECHA_ULT_VISITA_2, " +
                "DIAS_INTERVALO, " +
                "DIAS_INTERVALO_2, " +
                "DIA_VISITA, " +
                "DIA_VISITA_2, " +
                "ORDEN_VISITA, " +
                "ORDEN_VISITA_2, " +
                "CREDITO, " +
                "DISPONIBLE, " +
                "LATITUD, " +
                "LONGITUD, " +
                "FECHA_MODIFICACION, " +
                "CLIENTE_QUERYLINK, " +
                "REPRESENTANTE2, " +
                "AUTONUM, " +
                "VALORAR_PRECIOS, " +
                "FORMATO_DOC_DETLIN, " +
                "TIPO_DOCUMENTO, " +
                "BANCO_NOMBRE, " +
                "BANCO_IBAN, " +
                "BANCO_SWIFT, " +
                "DRIVE_FOLDER_ID " +
                "FROM CLIENTES " + sql;

        // The sort direction is concatenated into the SQL, so only ASC or DESC are accepted
        if (orderMode != null && !orderMode.equalsIgnoreCase("ASC") && !orderMode.equalsIgnoreCase("DESC")) {
            // Any other value, such as "desc limit 1", is replaced by ASC. A null orderMode skips
            // this step and falls to the default sort below.
            orderMode = "ASC";
        }

        // A custom sort needs both orderField and orderMode; otherwise the result is sorted by
        // CODIGO ASC. An orderField that no case matches adds no ORDER BY, leaving row order to
        // SQLite.
        if (orderField != null && orderMode != null) {
            switch (orderField) {
                case "codigo":
                    selectSql += "ORDER BY CODIGO " + orderMode + " ";
                    break;
                case "nombre":
                    // UPPER together with Android's UNICODE collation sorts names without regard
                    // to case. The poblacion and provincia cases sort by one column and then the
                    // other as a tie-break.
                    selectSql += "ORDER BY UPPER(NOMBRE) COLLATE UNICODE " + orderMode + " ";
                    break;
                case "marca":
                    selectSql += "ORDER BY UPPER(MARCA) COLLATE UNICODE " + orderMode + " ";
                    break;
                case "poblacion":
                    selectSql += "ORDER BY POBLACION " + orderMode + ", PROVINCIA " + orderMode + " ";
                    break;
                case "provincia":
                    selectSql += "ORDER BY PROVINCIA " + orderMode + ", POBLACION " + orderMode + " ";
                    break;
            }
        } else {
            selectSql += "ORDER BY CODIGO ASC ";
        }

        // A numRegisters of 0 means no LIMIT, and OFFSET is added only together with a LIMIT,
        // because SQLite accepts OFFSET only after LIMIT. For example, fromRegisters 40 and
        // numRegisters 20 return rows 41 to 60 of the sorted result. These args come last because
        // LIMIT and OFFSET follow every WHERE placeholder.
        if (numRegisters != 0) {
            selectSql += "LIMIT ? ";
            args.add(String.valueOf(numRegisters));
            if (fromRegisters != 0) {
                selectSql += "OFFSET ? ";
                args.add(String.valueOf(fromRegisters));
            }
        }

        String[] argsArray = args.toArray(new String[args.size()]);

        List<Client> docs = new ArrayList<>();
        Cursor cursor = database.rawQuery(selectSql, argsArray);
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() != 0) {
                // getCount was checked first, so the do-while never reads from an empty cursor.
                do {
                    int indice = 0;
                    int codigo = (cursor.isNull(indice)) ? 0 : cursor.getInt(indice);
                    indice++;
                    boolean desfasado = (cursor.getInt(indice) == 1);
                    indice++;
                    boolean bloqueado = (cursor.getInt(indice) == 1);
                    indice++;
                    String bloqueadoTexto = (cursor.isNull(indice)) ? null : cursor.getString(indice);
                    indice++;
                    String nombre = cursor.getString(indice);
                    indice++;
                    String marca = (cursor.isNull(indice)) ? null : cursor.getString(indice);
                    indice++;
                    String nif = cursor.getString(indice);
                    indice++;
                    String direccion = cursor.getString(indice);
                    indice++;
                    String anexoDireccion = cursor.getString(indice);
                    indice++;
                    String codigoPais = (cursor.isNull(indice)) ? null : cursor.getString(indice);
                    indice++;
                    String codigoPostal = cursor.getString(indice);
                    indice++;
                    String codigoProvincia = (cursor.isNull(indice)) ? null : cursor.getString(indice);
                    indice++;
                    String poblacion = cursor.getString(indice);
                    indice++;
                    String provincia = cursor.getString(indice);
                    indice++;
                    String pais = cursor.getString(indice);
                    indice++;
                    String prefijo = cursor.getString(indice);
                    indice++;
                    String telefono1 = cursor.getString(indice);
                    indice++;
                    String telefono2 = cursor.getString(indice);
                    indice++;
                    String fax = cursor.getString(indice);
                    indice++;
                    String contacto = cursor.getString(indice);
                    indice++;
                    String email = cursor.getString(indice);
                    indice++;
                    int representante = (cursor.isNull(indice)) ? 0 : cursor.getInt(indice);
                    indice++;
                    int domicilio = (cursor.isNull(indice)) ? 0 : cursor.getInt(indice);
                    indice++;
                    int domicilioQlink = (cursor.isNull(indice)) ? 0 : cursor.getInt(indice);
                    indice++;
                    String moneda = (cursor.isNull(indice)) ? null : cursor.getString(indice);
                    indice++;
                    int tarifa = (cursor.isNull(indice)) ? 0 : cursor.getInt(indice);
                    indice++;
                    String ruta = (cursor.isNull(indice)) ? null : cursor.getString(indice);
                    indice++;
                    int formaPago = (cursor.isNull(indice)) ? 0 : cursor.getInt(indice);
                    indice++;
                    String tipoIva = (cursor.isNull(indice)) ? null : cursor.getString(indice);
                    indice++;
                    float descuento1 = cursor.getFloat(indice);
                    indice++;
                    float descuento2 = cursor.getFloat(indice);
                    indice++;
                    float dtoLinea = cursor.getFloat(indice);
                    indice++;
                    long fechaUltVisita = (cursor.isNull(indice)) ? 0 : cursor.getLong(indice);
                    indice++;
                    long fechaUltVisita2 = (cursor.isNull(indice)) ? 0 : cursor.getLong(indice);
                    indice++;
                    int diasIntervalo = cursor.getInt(indice);
                    indice++;
                    int diasIntervalo2 = cursor.getInt(indice);
                    indice++;
                    int diaVisita = cursor.getInt(indice);
                    indice++;
                    int diaVisita2 = cursor.getInt(indice);
                    indice++;
                    int ordenVisita = cursor.getInt(indice);
                    indice++;
                    int ordenVisita2 = cursor.getInt(indice);
                    indice++;
                    double credito = cursor.getDouble(indice);
                    indice++;
                    double disponible = cursor.getDouble(indice);
                    indice++;
                    double latitud = cursor.getDouble(indice);
                    indice++;
                    double longitud = cursor.getDouble(indice);
                    indice++;
                    long fechaModificacion = cursor.getLong(indice);
                    indice++;
                    int clienteQuerylink = (cursor.isNull(indice)) ? 0 : cursor.getInt(indice);
                    indice++;
                    int representante2 = (cursor.isNull(indice)) ? 0 : cursor.getInt(indice);
                    indice++;
                    // AUTONUM is read at zero-based column 47, right after REPRESENTANTE2, and
                    // becomes the first constructor argument.
                    int autonum = cursor.getInt(indice);
                    indice++;
                    int valorarPrecios = cursor.getInt(indice);
                    indice++;
                    int formatoDocDetlin = cursor.getInt(indice);
                    indice++;
                    // Same '*' default for a NULL document type as in findById.
                    char tipoDocumento = cursor.isNull(indice) ? '*' : cursor.getString(indice).charAt(0);
                    indice++;
                    String bancoNombre = (cursor.isNull(indice)) ? null : cursor.getString(indice);
                    indice++;
                    String bancoIban = (cursor.isNull(indice)) ? null : cursor.getString(indice);
                    indice++;
                    String bancoSwift = (cursor.isNull(indice)) ? null : cursor.getString(indice);
                    indice++;
                    String driveFolderId = (cursor.isNull(indice)) ? null : cursor.getString(indice);
                    // A customer without VAT type is treated as exempt
                    tipoIva = (tipoIva == null) ? "EXENTO" : tipoIva;

                    // Each row becomes a new Client, added in cursor order, so the list keeps the
                    // ORDER BY sort.
                    docs.add(new Client(
                            autonum, codigo, desfasado, bloqueado, bloqueadoTexto, nombre, marca, nif, direccion,
                            anexoDireccion, codigoPais, codigoPostal, codigoProvincia, poblacion, provincia, pais,
                            prefijo, telefono1, telefono2, fax, contacto, email, representante, domicilio,
                            domicilioQlink, moneda, tarifa, ruta, formaPago, tipoIva, descuento1, descuento2, dtoLinea,
                            fechaUltVisita, fechaUltVisita2, diasIntervalo, diasIntervalo2, diaVisita, diaVisita2,
                            ordenVisita, ordenVisita2, credito, disponible, latitud, longitud, fechaModificacion,
                            clienteQuerylink, representante2, valorarPrecios, formatoDocDetlin, tipoDocumento,
                            bancoNombre, bancoIban, bancoSwift, driveFolderId
                    ));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // Returns an empty list, never null, when nothing matches.
        return docs;
    }

    /**
     * Full list with no text filter and no paging. The DESFASADO and representative restrictions
     * of searchCustomers still apply.
     */
    static List<Client> listSorted(SQLiteDatabase database, String orderField, String orderMode, Context context) {
        return searchCustomers(database, context, 0, 0, null, orderField, orderMode);
    }

    /**
     * Returns each distinct town name across all CLIENTES rows, including DESFASADO ones, since
     * there is no WHERE. GROUP BY collapses duplicates, and NULL and empty names are dropped in
     * Java rather than in SQL.
     */
    static List<String> listTowns(SQLiteDatabase database) {
        List<String> poblaciones = new ArrayList<>();
        String sql = "SELECT POBLACION FROM CLIENTES GROUP BY POBLACION";
        Cursor c = database.rawQuery(sql, null);

        // moveToFirst returns false on an empty table, so the loop body never runs and an empty
        // list is returned.
        if (c.moveToFirst()) {
            do {
                String poblacion = c.getString(c.getColumnIndexOrThrow("POBLACION"));
                if (poblacion != null && !poblacion.isEmpty())
                    poblaciones.add(poblacion);
            } while (c.moveToNext());
        }
        c.close();

        return poblaciones;
    }

}
