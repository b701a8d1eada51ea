/*
 * Stores and reads the contacts of each client, each keyed by the pair of client autonum and
 * contact number. insert can pick the number itself through nextNumber and returns it, so callers
 * learn the key of a new contact. The value 0 works as "none" for both the number and the Qlink
 * number: insert stores a 0 Qlink number as NULL, and findContact and listContacts read NULL back
 * as 0. update and the delete methods find rows by the same composite key that insert writes.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.clients.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * Acceso a la tabla CLIENTES_CONTACTOS.
 *
 * Cada fila representa un contacto asociado a un cliente (identificado
 * por autonum+number). Expone operaciones de alta, modificación, búsqueda individual
 * y listado con ordenación configurable, más borrado por contacto o por cliente.
 */
class ContactDao {

    /** Borra un contacto concreto (autonum+number) de la tabla de contactos. */
    static void deleteContact(SQLiteDatabase db, int autonum, int number) {
        db.delete("CLIENTES_CONTACTOS", "AUTONUM=? AND NUMERO=?", new String[]{String.valueOf(autonum), String.valueOf(number)});
    }

    /** Borra todos los contactos. */
    static void deleteAll(SQLiteDatabase db) {
        db.delete("CLIENTES_CONTACTOS", null, null);
    }

    /** Borra todos los contactos de un cliente. */
    static void deleteByAutonum(SQLiteDatabase db, int autonum) {
        db.delete("CLIENTES_CONTACTOS", "AUTONUM=?", new String[]{String.valueOf(autonum)});
    }

    /** Indica si existe un contacto en la base de datos con ese autonum+number. */
    static boolean exists(SQLiteDatabase db, int autonum, int number) {
        // COUNT(*) always yields exactly one row, so moving to the first row and reading column 0
        // is safe even when nothing matches.
        String query = "SELECT COUNT(*) FROM CLIENTES_CONTACTOS WHERE AUTONUM=? AND NUMERO=?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(autonum), String.valueOf(number)});
        cursor.moveToFirst();
        boolean exists = cursor.getInt(0) > 0;
        cursor.close();
        return exists;
    }

    /** Inserta un contacto nuevo. Genera un number propio si ninguno fue asignado. */
    static int insert(SQLiteDatabase db, Contact entry) {
        ContentValues values = new ContentValues();
        values.put("AUTONUM", entry.getAutonum());
        int number;
        // A number of 0 means none was assigned, so the next free one for this client is taken;
        // any other value is stored as given.
        if (entry.getNumber() == 0) {
            number = nextNumber(db, entry.getAutonum());
        } else {
            number = entry.getNumber();
        }
        values.put("NUMERO", number);
        // A Qlink number of 0 is stored as NULL, and the readers turn NULL back into 0, so 0
        // survives the round trip.
        if (entry.getQlinkNumber() == 0) {
            values.putNull("NUMERO_QLINK");
        } else {
            values.put("NUMERO_QLINK", entry.getQlinkNumber());
        }
        if (entry.getPosition() != null) {
            values.put("CARGO", entry.getPosition());
        } else {
            values.putNull("CARGO");
        }
        if (entry.getName() != null) {
            values.put("NOMBRE", entry.getName());
        } else {
            values.putNull("NOMBRE");
        }
        if (entry.getEmail() != null) {
            values.put("E_MAIL", entry.getEmail());
        } else {
            values.putNull("E_MAIL");
        }
        if (entry.getPhone1() != null) {
            values.put("TELEFONO1", entry.getPhone1());
        } else {
            values.putNull("TELEFONO1");
        }
        if (entry.getPhone2() != null) {
            values.put("TELEFONO2", entry.getPhone2());
        } else {
            values.putNull("TELEFONO2");
        }
        // insertOrThrow throws SQLException if the row can't be inserted, so no number is returned
        // for a failed insert.
        db.insertOrThrow("CLIENTES_CONTACTOS", null, values);
        // Returns the number actually stored, which differs from entry.getNumber() when that was
        // 0.
        return number;
    }

    /** Actualiza los datos de un contacto existente. */
    static void update(SQLiteDatabase db, Contact entry) {
        // Only the descriptive fields are written. The autonum, the number and the Qlink number
        // stay as they are, and the first two are only used to find the row.
        ContentValues values = new ContentValues();
        if (entry.getPosition() != null) {
            values.put("CARGO", entry.getPosition());
        } else {
            values.putNull("CARGO");
        }
        if (entry.getName() != null) {
            values.put("NOMBRE", entry.getName());
        } else {
            values.putNull("NOMBRE");
        }
        if (entry.getEmail() != null) {
            values.put("E_MAIL", entry.getEmail());
        } else {
            values.putNull("E_MAIL");
        }
        if (entry.getPhone1() != null) {
            values.put("TELEFONO1", entry.getPhone1());
        } else {
            values.putNull("TELEFONO1");
        }
        if (entry.getPhone2() != null) {
            values.put("TELEFONO2", entry.getPhone2());
        } else {
            values.putNull("TELEFONO2");
        }
        // If no row has this autonum and number, nothing is changed and no error is raised.
        db.update("CLIENTES_CONTACTOS", values, "AUTONUM=? AND NUMERO=?", new String[]{String.valueOf(entry.getAutonum()), String.valueOf(entry.getNumber())});
    }

    /** Devuelve el siguiente number disponible para un cliente dado. */
    static int nextNumber(SQLiteDatabase db, int autonum) {
        // The result is one past the highest existing number, so gaps are not reused. For example,
        // numbers 1, 2 and 5 give MAX 5 and a next number of 6.
        String query = "SELECT MAX(NUMERO) FROM CLIENTES_CONTACTOS WHERE AUTONUM=?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(autonum)});
        cursor.moveToFirst();
        int max = cursor.getInt(0);
        cursor.close();
        return max + 1;
    }

    /** Obtiene un contacto por su código compuesto autonum+number. */
    static Contact findContact(SQLiteDatabase db, int autonum, int number) {
        String query = "SELECT NUMERO_QLINK, CARGO, NOMBRE, E_MAIL, TELEFONO1, TELEFONO2 FROM CLIENTES_CONTACTOS WHERE AUTONUM=? AND NUMERO=?";

        Contact entry = null;
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(autonum), String.valueOf(number)});
        // An empty result leaves entry null, so callers get null for a missing contact. The
        // autonum and number passed in are copied into the result rather than read back.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            int qlinkNumber = cursor.isNull(0) ? 0 : cursor.getInt(0);
            String position = cursor.getString(1);
            String name = cursor.getString(2);
            String email = cursor.getString(3);
            String phone1 = cursor.getString(4);
            String phone2 = cursor.getString(5);
            entry = new Contact(autonum, number, qlinkNumber, position, name, email, phone1, phone2);
        }
        if (cursor != null) {
            cursor.close();
        }

        return entry;
    }

    /**
     * Lista todos los contactos de un cliente ordenados por el campo
     * indicado. Si algún parámetro es null, se ordena por Cargo.
     */
    static List<Contact> listContacts(SQLiteDatabase db, int autonum, String orderByWhat, String orderAscDesc) {
        // The trailing space keeps the ORDER BY clause that follows apart from the placeholder.
        String query = "SELECT NUMERO, NUMERO_QLINK, CARGO, NOMBRE, E_MAIL, TELEFONO1, TELEFONO2 FROM CLIENTES_CONTACTOS WHERE AUTONUM=? ";

        if (orderByWhat == null || orderAscDesc == null) {
            query += "ORDER BY CARGO";
        } else {
            // Only a fixed direction keyword goes into the SQL text
            String direction = "DESC".equalsIgnoreCase(orderAscDesc.trim()) ? "DESC" : "ASC";
            // The keys must match exactly and in lower case. An unknown key such as "Nombre" or
            // "telefono" adds no ORDER BY, so the row order is left to SQLite.
            switch (orderByWhat) {
                case "nombre":
                    query += "ORDER BY NOMBRE " + direction;
                    break;
                case "cargo":
                    query += "ORDER BY CARGO " + direction;
                    break;
                case "email":
                    query += "ORDER BY E_MAIL " + direction;
                    break;
            }
        }

        List<Contact> entries = new ArrayList<>();
        String[] parameters = new String[]{String.valueOf(autonum)};
        Cursor cursor = db.rawQuery(query, parameters);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                int number = cursor.getInt(0);
                int qlinkNumber = cursor.isNull(1) ? 0 : cursor.getInt(1);
                String position = cursor.getString(2);
                String name = cursor.getString(3);
                String email = cursor.getString(4);
                String phone1 = cursor.getString(5);
                String phone2 = cursor.getString(6);
                Contact entry = new Contact(autonum, number, qlinkNumber, position, name, email, phone1, phone2);
                entries.add(entry);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return entries;
    }
}
