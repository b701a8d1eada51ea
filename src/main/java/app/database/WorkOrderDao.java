/*
 * Stores, reads and deletes work-order rows in the ORDENES_TRABAJO table through static methods,
 * each of which takes a SQLiteDatabase handle from the caller. insert and update flatten an Order
 * into ContentValues, turning 0 ids, null strings and the '*' character into SQL NULL, and
 * loadWorkOrder and loadBeforeDate turn those NULLs back into the same defaults. Changes meant for
 * the server are kept as MOVIMIENTOS rows, which MovementDao inserts and this code deletes by
 * table name and order number. queryListItems builds a filtered and sorted list of lighter
 * WorkOrder items, and deleteOlderThan uses DatabaseFacade to remove old orders together with
 * their services.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.jobs.Order;
import app.jobs.Service;
import es.brasalor.mobile.features.work.ui.WorkOrderAdapter.WorkOrder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Holds no state, and no method here begins or ends a transaction, so a sequence of these calls is
 * atomic only if the caller wraps it in one.
 */
public class WorkOrderDao {

    /**
     * Removes the order row and every MOVIMIENTOS row whose TABLA is 'WOR_ORDENES' and whose
     * REFERENCIA1 is the order number as text, so no pending movement points at a missing order.
     * Service rows are not touched here.
     */
    static void deleteWorkOrder(SQLiteDatabase dtb, int autonum){
        dtb.delete("ORDENES_TRABAJO", "AUTONUM=?", new String[]{String.valueOf(autonum)});
        dtb.delete("MOVIMIENTOS", "TABLA=? AND REFERENCIA1=?", new String[]{"WOR_ORDENES", String.valueOf(autonum)});
    }

    /**
     * A null where clause empties the whole table; unlike deleteWorkOrder, this leaves MOVIMIENTOS
     * rows in place.
     */
    static void deleteAll(SQLiteDatabase dtb){
        dtb.delete("ORDENES_TRABAJO", null, null);
    }

    static boolean exists(SQLiteDatabase dtb, int autonum) {
        // COUNT(*) always yields exactly one row, so moveToFirst never lands on an empty cursor,
        // and the result is true only when a row with this AUTONUM exists.
        Cursor c = dtb.rawQuery("SELECT COUNT(*) FROM ORDENES_TRABAJO WHERE AUTONUM=?",
                new String[]{ String.valueOf(autonum) });
        c.moveToFirst();
        boolean exists = c.getInt(0) > 0;
        c.close();
        return exists;
    }

    /**
     * Writes a new row from the order and returns the AUTONUM it used. The order object is not
     * given that number here, so callers must take it from the return value.
     */
    static int insert(SQLiteDatabase dtb, Order order) {
        ContentValues contentValues = new ContentValues();
        int autonum;
        // An id of 0 means the order has no number yet: with numbers 3 and 7 already in the table,
        // the new row gets 8.
        if (order.getId()==0) autonum = nextAutonum(dtb);
        else autonum = order.getId();
        contentValues.put("AUTONUM", autonum);
        // A numeric reference of 0 means none and is stored as SQL NULL; loadWorkOrder maps NULL
        // back to 0, so the value survives a round trip.
        if (order.getItemId() != 0) contentValues.put("REFERENCIA", order.getItemId());
        else contentValues.putNull("REFERENCIA");

        if (order.getStart() != 0) contentValues.put("FECHA", order.getStart());
        else contentValues.putNull("FECHA");

        if (order.getEmployeeId() != 0) contentValues.put("EMPLEADO", order.getEmployeeId());
        else contentValues.putNull("EMPLEADO");

        if (order.getCategoryId() != 0) contentValues.put("SECCION", order.getCategoryId());
        else contentValues.putNull("SECCION");

        if (order.getSku() != null) contentValues.put("TRABAJO_REALIZAR", order.getSku());
        else contentValues.putNull("TRABAJO_REALIZAR");

        if (order.getCreator() != null) contentValues.put("DIAGNOSTICO", order.getCreator());
        else contentValues.putNull("DIAGNOSTICO");

        // Booleans are stored as 1 or 0, and loading treats only a stored 1 as true.
        contentValues.put("REVISION", order.isId_data() ? 1 : 0);

        contentValues.put("GARANTIA", order.isId_info() ? 1 : 0);

        // CLIENTE and DEPARTAMENTO are written as given, so 0 is stored as 0 rather than as NULL.
        contentValues.put("CLIENTE", order.getClientId());

        // Unlike the other ids, a missing address is stored as -1 instead of NULL. loadWorkOrder
        // maps only NULL to 0, so an order inserted with address 0 reads back with -1.
        if (order.getAddressId() != 0) contentValues.put("DOMICILIO", order.getAddressId());
        else contentValues.put("DOMICILIO", -1);

        if (order.getCostCenterId() != 0) contentValues.put("CENTRO_COSTE", order.getCostCenterId());
        else contentValues.putNull("CENTRO_COSTE");

        if (order.getContractId() != 0) contentValues.put("CONTRATO_MANT", order.getContractId());
        else contentValues.putNull("CONTRATO_MANT");

        contentValues.put("DEPARTAMENTO", order.getDepartmentId());

        if (order.getNoticeId() != 0) contentValues.put("TARIFA", order.getNoticeId());
        else contentValues.putNull("TARIFA");

        if (order.getSequence() != 0) contentValues.put("ALMACEN", order.getSequence());
        else contentValues.putNull("ALMACEN");

        if (order.getEndMillis() != 0) contentValues.put("FECHA_SERVICIO", order.getEndMillis());
        else contentValues.putNull("FECHA_SERVICIO");

        // Single-character codes use '*' for none; any other value is stored as a one-character
        // string, and loading takes charAt(0) of a non-NULL value and maps NULL back to '*'.
        if (order.getSymbol() != '*') contentValues.put("ESTADO_ERP", String.valueOf(order.getSymbol()));
        else contentValues.putNull("ESTADO_ERP");

        if (order.getPriorityId() != 0) contentValues.put("PRIORIDAD", order.getPriorityId());
        else contentValues.putNull("PRIORIDAD");

        if (order.getMarker() != '*') contentValues.put("ORIGEN", String.valueOf(order.getMarker()));
        else contentValues.putNull("ORIGEN");

        // CITA_CONFIRMADA, ESTADO and SERVER_AUTONUM are stored unconditionally, including 0.
        contentValues.put("CITA_CONFIRMADA", order.getRevision());

        if (order.getPlannedEndDate() != 0) contentValues.put("FECHA_CREACION", order.getPlannedEndDate());
        else contentValues.putNull("FECHA_CREACION");

        contentValues.put("ESTADO", order.getState());

        // The value of getOrigin goes into SERVER_AUTONUM; setState later compares getOrigin with
        // -1 to decide whether to reset this column.
        contentValues.put("SERVER_AUTONUM", order.getOrigin());

        // Client details are copied into the order row itself, with null becoming SQL NULL, so
        // queryListItems can show the name and address straight from ORDENES_TRABAJO.
        if (order.getClientCode() != null) contentValues.put("CLI_NIF", order.getClientCode());
        else contentValues.putNull("CLI_NIF");

        if (order.getClientName() != null) contentValues.put("CLI_NOMBRE", order.getClientName());
        else contentValues.putNull("CLI_NOMBRE");

        if (order.getClientTradeName() != null) contentValues.put("CLI_MARCA", order.getClientTradeName());
        else contentValues.putNull("CLI_MARCA");

        if (order.getAddress() != null) contentValues.put("CLI_DIRECCION", order.getAddress());
        else contentValues.putNull("CLI_DIRECCION");

        if (order.getAddressDetail() != null) contentValues.put("CLI_ANEXO_DIRECCION", order.getAddressDetail());
        else contentValues.putNull("CLI_ANEXO_DIRECCION");

        if (order.getPostalCode() != null) contentValues.put("CLI_CODIGO_POSTAL", order.getPostalCode());
        else contentValues.putNull("CLI_CODIGO_POSTAL");

        if (order.getCity() != null) contentValues.put("CLI_POBLACION", order.getCity());
        else contentValues.putNull("CLI_POBLACION");

        if (order.getProvince() != null) contentValues.put("CLI_PROVINCIA", order.getProvince());
        else contentValues.putNull("CLI_PROVINCIA");
        if (order.getCountryCode() != null) contentValues.put("CLI_CODIGO_PAIS", order.getCountryCode());
        else contentValues.putNull("CLI_CODIGO_PAIS");
        if (order.getCountryName() != null) contentValues.put("CLI_PAIS", order.getCountryName());
        else contentValues.putNull("CLI_PAIS");
        if (order.getPhone() != null) contentValues.put("CLI_PREFIJO", order.getPhone());
        else contentValues.putNull("CLI_PREFIJO");
        if (order.getPhone() != null) contentValues.put("CLI_PREFIJO", order.getPhone());
        else contentValues.putNull("CLI_PREFIJO");
        if (order.getMobilePhone() != null) contentValues.put("CLI_TELEFONO1", order.getMobilePhone());
        else contentValues.putNull("CLI_TELEFONO1");
        if (order.getEmail() != null) contentValues.put("CLI_TELEFONO2", order.getEmail());
        else contentValues.putNull("CLI_TELEFONO2");
        if (order.getContactPerson() != null) contentValues.put("CLI_FAX", order.getContactPerson());
        else contentValues.putNull("CLI_FAX");
        if (order.getClientContact() != null) contentValues.put("CLI_E_MAIL", order.getClientContact());
        else contentValues.putNull("CLI_E_MAIL");
        if (order.getClientNotes() != null) contentValues.put("CLI_CONTACTO", order.getClientNotes());
        else contentValues.putNull("CLI_CONTACTO");
        if (order.getIndicator() != '*') contentValues.put("CLI_PROFESIONAL", String.valueOf(order.getIndicator()));
        else contentValues.putNull("CLI_PROFESIONAL");
        if (order.getMode() != 0) contentValues.put("CLI_TIPO", order.getMode());
        else contentValues.putNull("CLI_TIPO");
        // Coordinates are always written here, whereas update writes them only on request;
        // DRIVE_FOLDER_ID is not among the inserted values.
        contentValues.put("LATITUD", order.getId_lat());

        contentValues.put("LONGITUD", order.getId_lng());
        // On failure insertOrThrow throws an SQLException instead of returning -1, so no number is
        // returned to the caller.
        dtb.insertOrThrow("ORDENES_TRABAJO", null, contentValues);
        return autonum;
    }

    /**
     * Removes old orders. A days value of 0 or less does nothing. The candidates are read through
     * dtb, while the per-order checks and deletions go through the facade between its open and
     * close calls.
     */
    static void deleteOlderThan(SQLiteDatabase dtb, int days, DatabaseFacade db, Context context) {
        if (days<=0) return;
        // With days = 30, the cutoff is the current time moved back 30 calendar days, in
        // milliseconds. loadBeforeDate computes its own cutoff the same way from a separate
        // Calendar.getInstance call.
        Calendar oldDate = Calendar.getInstance();
        oldDate.add(Calendar.DATE, -days);
        long oldDateMillis = oldDate.getTimeInMillis();
        List<Order> workOrders = loadBeforeDate(dtb, days);
        // The facade is opened once for the whole loop and closed after it, not once per order.
        db.open();
        for (Order workOrder : workOrders) {
            int itemCount = db.countServicesCreatedAfter(oldDateMillis, workOrder.getId());
            // Only orders for which countServicesCreatedAfter reports at least one item after the cutoff are
            // refreshed and removed; all others stay.
            if (itemCount>0) {
                // For a chosen order, refreshView runs first. Then each Service that listKeys
                // returns with null filters has removePlan called with its service id, and only
                // after that is the order deleted through the facade.
                db.refreshView(context, workOrder.getId());
                List<Service> services = db.listKeys(workOrder.getId(),
                        null, null);
                for (Service serv : services ) db.removePlan(serv.getServiceId());
                db.deleteWorkOrder(workOrder.getId());
            }
        }
        db.close();
    }

    /**
     * Rewrites every mapped column of the row whose AUTONUM equals order.getId(), using the same
     * 0, null and '*' to NULL rules as insert; AUTONUM itself is never changed. If no row matches,
     * nothing changes and the count that update returns is ignored.
     */
    static void update(SQLiteDatabase dtb, Order order, boolean updateLocation) {
        ContentValues contentValues = new ContentValues();

        if (order.getItemId() != 0) contentValues.put("REFERENCIA", order.getItemId());
        else contentValues.putNull("REFERENCIA");

        if (order.getStart() != 0) contentValues.put("FECHA", order.getStart());
        else contentValues.putNull("FECHA");

        if (order.getEmployeeId() != 0) contentValues.put("EMPLEADO", order.getEmployeeId());
        else contentValues.putNull("EMPLEADO");

        if (order.getCategoryId() != 0) contentValues.put("SECCION", order.getCategoryId());
        else contentValues.putNull("SECCION");

        if (order.getSku() != null) contentValues.put("TRABAJO_REALIZAR", order.getSku());
        else contentValues.putNull("TRABAJO_REALIZAR");

        if (order.getCreator() != null) contentValues.put("DIAGNOSTICO", order.getCreator());
        else contentValues.putNull("DIAGNOSTICO");

        contentValues.put("REVISION", order.isId_data() ? 1 : 0);

        contentValues.put("GARANTIA", order.isId_info() ? 1 : 0);

        contentValues.put("CLIENTE", order.getClientId());

        // A missing address is stored as -1 here too, as in insert.
        if (order.getAddressId() != 0) contentValues.put("DOMICILIO", order.getAddressId());
        else contentValues.put("DOMICILIO", -1);

        if (order.getCostCenterId() != 0) contentValues.put("CENTRO_COSTE", order.getCostCenterId());
        else contentValues.putNull("CENTRO_COSTE");

        if (order.getContractId() != 0) contentValues.put("CONTRATO_MANT", order.getContractId());
        else contentValues.putNull("CONTRATO_MANT");

        contentValues.put("DEPARTAMENTO", order.getDepartmentId());

        if (order.getNoticeId() != 0) contentValues.put("TARIFA", order.getNoticeId());
        else contentValues.putNull("TARIFA");

        if (order.getSequence() != 0) contentValues.put("ALMACEN", order.getSequence());
        else contentValues.putNull("ALMACEN");

        if (order.getEndMillis() != 0) contentValues.put("FECHA_SERVICIO", order.getEndMillis());
        else contentValues.putNull("FECHA_SERVICIO");

        if (order.getSymbol() != '*') contentValues.put("ESTADO_ERP", String.valueOf(order.getSymbol()));
        else contentValues.putNull("ESTADO_ERP");

        if (order.getPriorityId() != 0) contentValues.put("PRIORIDAD", order.getPriorityId());
        else contentValues.putNull("PRIORIDAD");

        if (order.getMarker() != '*') contentValues.put("ORIGEN", String.valueOf(order.getMarker()));
        else contentValues.putNull("ORIGEN");

        contentValues.put("CITA_CONFIRMADA", order.getRevision());

        if (order.getPlannedEndDate() != 0) contentValues.put("FECHA_CREACION", order.getPlannedEndDate());
        else contentValues.putNull("FECHA_CREACION");

        contentValues.put("ESTADO", order.getState());

        contentValues.put("SERVER_AUTONUM", order.getOrigin());

        if (order.getClientCode() != null) contentValues.put("CLI_NIF", order.getClientCode());
        else contentValues.putNull("CLI_NIF");

        if (order.getClientName() != null) contentValues.put("CLI_NOMBRE", order.getClientName());
        else contentValues.putNull("CLI_NOMBRE");

        if (order.getClientTradeName() != null) contentValues.put("CLI_MARCA", order.getClientTradeName());
        else contentValues.putNull("CLI_MARCA");

        if (order.getAddress() != null) contentValues.put("CLI_DIRECCION", order.getAddress());
        else contentValues.putNull("CLI_DIRECCION");

        if (order.getAddressDetail() != null) contentValues.put("CLI_ANEXO_DIRECCION", order.getAddressDetail());
        else contentValues.putNull("CLI_ANEXO_DIRECCION");

        if (order.getPostalCode() != null) contentValues.put("CLI_CODIGO_POSTAL", order.getPostalCode());
        else contentValues.putNull("CLI_CODIGO_POSTAL");

        if (order.getCity() != null) contentValues.put("CLI_POBLACION", order.getCity());
        else contentValues.putNull("CLI_POBLACION");

        if (order.getProvince() != null) contentValues.put("CLI_PROVINCIA", order.getProvince());
        else contentValues.putNull("CLI_PROVINCIA");
        if (order.getCountryCode() != null) contentValues.put("CLI_CODIGO_PAIS", order.getCountryCode());
        else contentValues.putNull("CLI_CODIGO_PAIS");
        if (order.getCountryName() != null) contentValues.put("CLI_PAIS", order.getCountryName());
        else contentValues.putNull("CLI_PAIS");
        if (order.getPhone() != null) contentValues.put("CLI_PREFIJO", order.getPhone());
        else contentValues.putNull("CLI_PREFIJO");
        if (order.getMobilePhone() != null) contentValues.put("CLI_TELEFONO1", order.getMobilePhone());
        else contentValues.putNull("CLI_TELEFONO1");
        if (order.getEmail() != null) contentValues.put("CLI_TELEFONO2", order.getEmail());
        else contentValues.putNull("CLI_TELEFONO2");
        if (order.getContactPerson() != null) contentValues.put("CLI_FAX", order.getContactPerson());
        else contentValues.putNull("CLI_FAX");
        if (order.getClientContact() != null) contentValues.put("CLI_E_MAIL", order.getClientContact());
        else contentValues.putNull("CLI_E_MAIL");
        if (order.getClientNotes() != null) contentValues.put("CLI_CONTACTO", order.getClientNotes());
        else contentValues.putNull("CLI_CONTACTO");
        if (order.getIndicator() != '*') contentValues.put("CLI_PROFESIONAL", String.valueOf(order.getIndicator()));
        else contentValues.putNull("CLI_PROFESIONAL");
        if (order.getMode() != 0) contentValues.put("CLI_TIPO", order.getMode());
        else contentValues.putNull("CLI_TIPO");
        // DRIVE_FOLDER_ID is written only by this method, and a null tag clears it.
        if (order.getTag()!=null) contentValues.put("DRIVE_FOLDER_ID", order.getTag());
        else contentValues.putNull("DRIVE_FOLDER_ID");

        // When updateLocation is false, LATITUD and LONGITUD are left out of the values, so the
        // coordinates stored by setLocation stay as they are.
        if (updateLocation) {
            contentValues.put("LATITUD", order.getId_lat());

            contentValues.put("LONGITUD", order.getId_lng());
        }

        // The row is matched by the local AUTONUM passed as text, the same key form the other
        // single-row methods here use.
        dtb.update("ORDENES_TRABAJO", contentValues, "AUTONUM=?", new String[]{String.valueOf(order.getId())});
    }

    /**
     * Queues a movement for the order by passing the current time twice, 0, 'L', table
     * 'WOR_ORDENES', 'G' and the order number as text. Unlike setState, it always passes 'G'.
     */
    static void addMovement(
            SQLiteDatabase _db,
            int autonum) {

        MovementDao.insert(_db, Calendar.getInstance(), 0, 'L', "WOR_ORDENES", Calendar.getInstance(), "G", String.valueOf(autonum));
    }

    static int nextAutonum(SQLiteDatabase _db) {
        // The next local number is MAX(AUTONUM) + 1: if the highest number is 41, this returns 42.
        // The number is not reserved; it becomes taken only once a row with it is inserted.
        Cursor c = _db.rawQuery("SELECT MAX(AUTONUM) FROM ORDENES_TRABAJO", null);
        int result = 0;
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            result = c.getInt(0);
            c.close();
        }
        result++;
        return result;
    }

    /**
     * Returns the ESTADO of the order. It gives 0 both when the row is missing and when the column
     * is NULL, so the result cannot tell those cases apart from a stored 0.
     */
    static int getState(SQLiteDatabase _db, int auto) {
        Cursor c = _db.rawQuery("SELECT ESTADO FROM ORDENES_TRABAJO WHERE AUTONUM = ? ", new String[]{String.valueOf(auto)});
        int result = 0;
        if (c != null) {
            c.moveToFirst();
            if (c.getCount() != 0) {
                if (!c.isNull(0)) result = c.getInt(0 );
            }
            c.close();
        }
        return result;
    }

    /**
     * Returns the server number stored for a local AUTONUM, or 0 when no row matches.
     */
    static int getServerAutonum(SQLiteDatabase _db, int auto) {
        Cursor c = _db.rawQuery("SELECT SERVER_AUTONUM FROM ORDENES_TRABAJO WHERE AUTONUM = ? ", new String[]{String.valueOf(auto)});
        int result=0;
        if (c != null) {
            c.moveToFirst();
            if (c.getCount() != 0) result = c.getInt(0 );
            c.close();
        }
        return result;
    }

    /**
     * Reads one row by AUTONUM into an Order, or returns null when no row has that number. Columns
     * are read by position, so the SELECT list must stay in step with the indexes below and with
     * the argument order of the Order constructor.
     */
    static Order loadWorkOrder(SQLiteDatabase _db, int autonum) {
        Cursor c = _db.rawQuery("SELECT AUTONUM, REFERENCIA, FECHA, EMPLEADO, SECCION, TRABAJO_REALIZAR, " +
                "DIAGNOSTICO, REVISION, GARANTIA, CLIENTE, DOMICILIO, CENTRO_COSTE, CONTRATO_MANT, DEPARTAMENTO, " +
                "TARIFA, ALMACEN, FECHA_SERVICIO, ESTADO_ERP, PRIORIDAD, ORIGEN, CITA_CONFIRMADA, FECHA_CREACION, " +
                "ESTADO, SERVER_AUTONUM, CLI_NIF, CLI_NOMBRE, " +
                "CLI_MARCA, CLI_DIRECCION, CLI_ANEXO_DIRECCION, CLI_CODIGO_POSTAL, CLI_POBLACION, CLI_PROVINCIA, " +
                "CLI_CODIGO_PAIS, CLI_PAIS, CLI_PREFIJO, CLI_TELEFONO1, CLI_TELEFONO2, CLI_FAX, " +
                "CLI_E_MAIL, CLI_CONTACTO, CLI_PROFESIONAL,CLI_TIPO, LATITUD, LONGITUD, DRIVE_FOLDER_ID FROM ORDENES_TRABAJO WHERE AUTONUM = ? ", new String[]{String.valueOf(autonum)});
        Order wo = null;
        if (c != null) {
            c.moveToFirst();
            if (c.getCount()!=0) {
                // NULL ids become 0, NULL text stays null and NULL codes become '*', which
                // reverses what insert and update store.
                int _reference = c.isNull(1)? 0 : c.getInt(1 );
                long _date = c.isNull(2)? 0 : c.getLong(2 );
                int _employee = c.isNull(3)? 0 : c.getInt(3 );
                int _section = c.isNull(4)? 0 : c.getInt(4 );
                String _task = c.isNull(5)? null : c.getString(5 );
                String _diagnostic = c.isNull(6)? null : c.getString(6 );
                // REVISION and GARANTIA count as true only for a stored 1.
                boolean _revision = c.getInt(7)==1;
                boolean _warranty = c.getInt(8)==1;
                int _customer = c.getInt(9 );
                int _address = c.isNull(10)? 0 : c.getInt(10 );
                int _costCenter = c.isNull(11)? 0 : c.getInt(11 );
                int _maintenance = c.isNull(12)? 0 : c.getInt(12 );
                int _department = c.getInt(13 );
                int _tariff = c.isNull(14)? 0 : c.getInt(14 );
                int _warehouse = c.isNull(15)? 0 : c.getInt(15 );
                long _serviceDate = c.isNull(16)? 0 : c.getLong(16 );
                char _erpStatusCode = c.isNull(17)? '*' : c.getString(17).charAt(0);
                int _priority = c.isNull(18)? 0 : c.getInt(18 );
                char _origin = c.isNull(19)? '*' : c.getString(19).charAt(0);
                int _confirmedAppointment = c.getInt(20);
                long _creationDate = c.isNull(21)? 0 : c.getLong(21 );
                int _status = c.isNull(22)? 0 : c.getInt(22 );
                int _serverAutonum = c.isNull(23)? 0 : c.getInt(23 );
                String _erpCustomerCode = c.isNull(24)? null : c.getString(24 );
                String _contactName = c.isNull(25)? null : c.getString(25 );
                String _brand = c.isNull(26)? null : c.getString(26 );
                String _address1 = c.isNull(27)? null : c.getString(27 );
                String _address2 = c.isNull(28)? null : c.getString(28 );
                String _postalCode = c.isNull(29)? null : c.getString(29 );
                String _city = c.isNull(30)? null : c.getString(30 );
                String _province = c.isNull(31)? null : c.getString(31 );
                String _countryCode = c.isNull(32)? null : c.getString(32 );
                String _country = c.isNull(33)? null : c.getString(33 );
                String _contactPrefix = c.isNull(34)? null : c.getString(34 );
                String _contactPhone1 = c.isNull(35)? null : c.getString(35 );
                String _contactPhone2 = c.isNull(36)? null : c.getString(36 );
                String _contactFax = c.isNull(37)? null : c.getString(37 );
                String _contactMail = c.isNull(38)? null : c.getString(38 );
                String _contactPerson = c.isNull(39)? null : c.getString(39 );
                char _grade = c.isNull(40)? '*' : c.getString(40).charAt(0);
                int _kind =  c.isNull(41)? 0 : c.getInt(41);
                // LATITUD and LONGITUD are read with getDouble and no NULL check.
                double _latitude = c.getDouble(42 );
                double _longitude = c.getDouble(43 );
                String _folderId_link = c.isNull(44)? null : c.getString(44 );
                // The autonum argument is used as the id instead of column 0. Two literal zeros
                // fill the constructor arguments between the server number and the client code,
                // and no column is read for them.
                wo = new Order(autonum, _reference, _date, _employee, _section, _task, _diagnostic,
                        _revision, _warranty, _customer, _address, _costCenter, _maintenance,
                        _department, _tariff, _warehouse, _serviceDate, _erpStatusCode, _priority,
                        _origin, _confirmedAppointment, _creationDate, _status, _serverAutonum,
                        0, 0, _erpCustomerCode, _contactName, _brand, _address1,
                        _address2, _postalCode, _city, _province, _countryCode, _country, _contactPrefix,
                        _contactPhone1, _contactPhone2, _contactFax, _contactMail, _contactPerson, _grade,
                        _kind, _latitude, _longitude, _folderId_link);
            }
            c.close();
        }
        return wo;
    }

    /**
     * The reverse of getServerAutonum: finds the local AUTONUM for a server number. It gives 0
     * when nothing matches and the first row of the cursor when several rows do.
     */
    static int getLocalAutonum(SQLiteDatabase _db, int auto) {
        Cursor c = _db.rawQuery("SELECT AUTONUM FROM ORDENES_TRABAJO WHERE SERVER_AUTONUM = ? ", new String[]{String.valueOf(auto)});
        int result=0;
        if (c != null) {
            c.moveToFirst();
            if (c.getCount() != 0) result = c.getInt(0 );
            c.close();
        }
        return result;
    }

    /**
     * Returns every order whose FECHA is earlier than the given number of calendar days before now,
     * in full, the same way loadWorkOrder does. Rows with NULL FECHA never match, and the list is
     * empty rather than null when nothing qualifies.
     */
    static List<Order> loadBeforeDate(SQLiteDatabase dtb, int days) {
        // The cutoff is now minus days calendar days, in milliseconds, and is bound as a string
        // argument.
        Calendar cutoff = Calendar.getInstance();
        cutoff.add(Calendar.DATE, -days);

        // The column list and positions are the same as in loadWorkOrder, so a new column must be
        // added to both in the same place.
        String sql = "SELECT AUTONUM, REFERENCIA, FECHA, EMPLEADO, SECCION, TRABAJO_REALIZAR, " +
                "DIAGNOSTICO, REVISION, GARANTIA, CLIENTE, DOMICILIO, CENTRO_COSTE, CONTRATO_MANT, DEPARTAMENTO, " +
                "TARIFA, ALMACEN, FECHA_SERVICIO, ESTADO_ERP, PRIORIDAD, ORIGEN, CITA_CONFIRMADA, FECHA_CREACION, " +
                "ESTADO, SERVER_AUTONUM, CLI_NIF, CLI_NOMBRE, " +
                "CLI_MARCA, CLI_DIRECCION, CLI_ANEXO_DIRECCION, CLI_CODIGO_POSTAL, CLI_POBLACION, CLI_PROVINCIA, " +
                "CLI_CODIGO_PAIS, CLI_PAIS, CLI_PREFIJO, CLI_TELEFONO1, CLI_TELEFONO2, CLI_FAX, " +
                "CLI_E_MAIL, CLI_CONTACTO, CLI_PROFESIONAL,CLI_TIPO, LATITUD, LONGITUD, DRIVE_FOLDER_ID FROM ORDENES_TRABAJO " +
                "WHERE" + " FECHA<?";
        Cursor c = dtb.rawQuery(sql, new String[] {String.valueOf(cutoff.getTimeInMillis())});
        Order wo;
        List<Order> list = new ArrayList<>();
        if (c != null) {
            c.moveToFirst();
            if (c.getCount()!=0) {
                do {
                    // Here the id comes from column 0, because many rows are read.
                    int _auto = c.getInt(0);
                    int _reference = c.isNull(1) ? 0 : c.getInt(1);
                    long _date = c.isNull(2) ? 0 : c.getLong(2);
                    int _employee = c.isNull(3) ? 0 : c.getInt(3);
                    int _section = c.isNull(4) ? 0 : c.getInt(4);
                    String _task = c.isNull(5) ? null : c.getString(5);
                    String _diagnostic = c.isNull(6) ? null : c.getString(6);
                    boolean _revision = c.getInt(7) == 1;
                    boolean _warranty = c.getInt(8) == 1;
                    int _customer = c.getInt(9);
                    int _address = c.isNull(10) ? 0 : c.getInt(10);
                    int _costCenter = c.isNull(11) ? 0 : c.getInt(11);
                    int _maintenance = c.isNull(12) ? 0 : c.getInt(12);
                    int _department = c.getInt(13);
                    int _tariff = c.isNull(14) ? 0 : c.getInt(14);
                    int _warehouse = c.isNull(15) ? 0 : c.getInt(15);
                    long _serviceDate = c.isNull(16) ? 0 : c.getLong(16);
                    char _erpStatusCode = c.isNull(17) ? '*' : c.getString(17).charAt(0);
                    int _priority = c.isNull(18) ? 0 : c.getInt(18);
                    char _origin = c.isNull(19) ? '*' : c.getString(19).charAt(0);
                    int _confirmedAppointment = c.getInt(20);
                    long _creationDate = c.isNull(21) ? 0 : c.getLong(21);
                    int _status = c.isNull(22) ? 0 : c.getInt(22);
                    int _serverAutonum = c.isNull(23) ? 0 : c.getInt(23);
                    String _erpCustomerCode = c.isNull(24) ? null : c.getString(24);
                    String _contactName = c.isNull(25) ? null : c.getString(25);
                    String _brand = c.isNull(26) ? null : c.getString(26);
                    String _address1 = c.isNull(27) ? null : c.getString(27);
                    String _address2 = c.isNull(28) ? null : c.getString(28);
                    String _postalCode = c.isNull(29) ? null : c.getString(29);
                    String _city = c.isNull(30) ? null : c.getString(30);
                    String _province = c.isNull(31) ? null : c.getString(31);
                    String _countryCode = c.isNull(32) ? null : c.getString(32);
                    String _country = c.isNull(33) ? null : c.getString(33);
                    String _contactPrefix = c.isNull(34) ? null : c.getString(34);
                    String _contactPhone1 = c.isNull(35) ? null : c.getString(35);
                    String _contactPhone2 = c.isNull(36) ? null : c.getString(36);
                    String _contactFax = c.isNull(37) ? null : c.getString(37);
                    String _contactMail = c.isNull(38) ? null : c.getString(38);
                    String _contactPerson = c.isNull(39) ? null : c.getString(39);
                   char _grade = c.isNull(40)? '*' : c.getString(40).charAt(0);
                   int _kind = c.isNull(41)? 0 : c.getInt(41);
                    double _latitude = c.getDouble(42);
                    double _longitude = c.getDouble(43);
                    String _folderId_link = c.isNull(44)? null : c.getString(44 );
                    wo = new Order(_auto, _reference, _date, _employee, _section, _task,
                            _diagnostic, _revision, _warranty, _customer, _address, _costCenter, _maintenance,
                            _department, _tariff, _warehouse, _serviceDate, _erpStatusCode, _priority,
                            _origin, _confirmedAppointment, _creationDate, _status, _serverAutonum,
                            0, 0, _erpCustomerCode, _contactName, _brand, _address1,
                            _address2, _postalCode, _city, _province, _countryCode, _country, _contactPrefix,
                            _contactPhone1, _contactPhone2, _contactFax, _contactMail, _contactPerson, _grade,
                            _kind, _latitude, _longitude, _folderId_link);
                    // Each row becomes its own Order and is added in cursor order; the query has
                    // no ORDER BY.
                    list.add(wo);
                } while (c.moveToNext());
            }
            c.close();
        }
        return list;
    }

    /**
     * Builds one SQL string and a list of bind values for the work-order list. Each '?' is
     * appended to sql in the same step that adds its value to params, so their order always
     * matches. Only orders linked in ORDENES_EMPLEADOS to userId or auxId are returned.
     */
    static List<WorkOrder> queryListItems(SQLiteDatabase dtb, int userId, int auxId, Calendar from, Calendar to, String state, int priority, String partLink, int customerId, String sortField, String sortOrder, int maxCount) {
        List<String> params = new ArrayList<>();
        // Columns 19 and 20 are subqueries that count all services of the order and those with
        // FINALIZADO = 1. The cost-center, contract, status and priority tables are LEFT JOINed,
        // so a missing reference still yields the order, just with a NULL description.
        String sql = "SELECT O.AUTONUM, O.REFERENCIA, O.TRABAJO_REALIZAR, O.CENTRO_COSTE, CC.REFERENCIA, O.CONTRATO_MANT, CM.REFERENCIA, O.FECHA_SERVICIO, O.ESTADO_ERP, E.DESCRIPCION, O.PRIORIDAD, P.DESCRIPCION, O.ESTADO, O.CLI_NOMBRE, O.CLI_MARCA, O.CLI_DIRECCION,O.CLI_CODIGO_POSTAL,O.CLI_POBLACION,O.CLI_PROVINCIA, (SELECT COUNT(AUTONUM) AS CONT_SERVICIOS FROM SERVICIOS S WHERE S.ID_ORDEN = O.AUTONUM), (SELECT COUNT(AUTONUM) AS CONT_SERVICIOS_FINALIZADOS FROM SERVICIOS S WHERE S.ID_ORDEN = O.AUTONUM AND S.FINALIZADO=1) FROM ORDENES_TRABAJO AS O INNER JOIN ORDENES_EMPLEADOS ORE ON ORE.AUTONUM = O.AUTONUM LEFT JOIN CENTROS_COSTE CC ON CC.AUTONUM = O.CENTRO_COSTE LEFT JOIN CONTRATOS_MANT CM ON CM.NUMERO = O.CONTRATO_MANT LEFT JOIN ESTADOS E ON E.CODIGO = O.ESTADO_ERP LEFT JOIN PRIORIDADES P ON P.CODIGO = O.PRIORIDAD ";
        if (partLink!=null && !partLink.equals("todos")) sql += "LEFT JOIN SERVICIOS SE ON SE.ID_ORDEN = O.AUTONUM LEFT JOIN SERVICIOS_PARTE SEP ON SEP.AUTONUM = SE.AUTONUM ";
        sql += "WHERE (ORE.EMPLEADO=? OR ORE.EMPLEADO=?) ";
        params.add(String.valueOf(userId));
        params.add(String.valueOf(auxId));
        // The filter clauses are added only inside this block, which is entered only when a date,
        // state, priority, report or customer filter is given.
        if (from != null || to !=null || state != null || priority != 0 || partLink != null || customerId != 0) {
            // The date range applies only when both ends are given, and it keeps orders with no
            // FECHA_SERVICIO. If either end is null, dates are not filtered at all.
            if (from != null && to !=null) {
                sql += "AND (O.FECHA_SERVICIO IS NULL OR (O.FECHA_SERVICIO>=? AND O.FECHA_SERVICIO<=?)) ";
                params.add(Long.toString(from.getTimeInMillis()));
                params.add(Long.toString(to.getTimeInMillis()));
            }
            if (state != null && !state.equals("todos")) {
                // 'abierto' matches ESTADO NULL, 0 or 1, 'cerrado' matches 2, and any other state
                // text adds no condition.
                if (state.equals("abierto")) sql += "AND (O.ESTADO IS NULL OR (O.ESTADO=0 OR O.ESTADO=1)) ";
                else if (state.equals("cerrado")) sql += "AND (O.ESTADO=2) ";
            }
            if (priority != 0) {
                sql += " AND O.PRIORIDAD = ?";
                params.add(String.valueOf(priority));
            }
            if (partLink != null) {
                // Both tests look at individual joined rows: an order with two services, only one
                // of which has a SERVICIOS_PARTE row, passes both 'con' and 'sin'. An order with
                // no services passes 'sin'.
                if (partLink.equals("con")) sql += " AND SEP.AUTONUM IS NOT NULL ";
                else if (partLink.equals("sin")) sql += " AND SEP.AUTONUM IS NULL ";
            }
            if (customerId != 0) {
                sql += "AND O.CLIENTE = ?";
                params.add(String.valueOf(customerId));
            }
        }
        // Grouping by every order column collapses the extra rows made by the employee join and
        // the service joins. An order linked to both userId and auxId, or one with three services,
        // still yields a single item.
        sql += "GROUP BY O.AUTONUM, O.REFERENCIA, O.FECHA, O.EMPLEADO, O.SECCION, O.TRABAJO_REALIZAR, O.DIAGNOSTICO, O.REVISION, O.GARANTIA, O.CLIENTE, O.DOMICILIO, O.CENTRO_COSTE, O.CONTRATO_MANT, O.DEPARTAMENTO, O.TARIFA, O.ALMACEN, O.FECHA_SERVICIO, O.ESTADO_ERP, O.PRIORIDAD, O.ORIGEN, O.CITA_CONFIRMADA, O.FECHA_CREACION, O.ESTADO, O.SERVER_AUTONUM, O.CLI_NIF, O.CLI_NOMBRE, O.CLI_MARCA, O.CLI_DIRECCION, O.CLI_ANEXO_DIRECCION, O.CLI_CODIGO_POSTAL, O.CLI_POBLACION, O.CLI_PROVINCIA, O.CLI_CODIGO_PAIS, O.CLI_PAIS, O.CLI_PREFIJO, O.CLI_TELEFONO1, O.CLI_TELEFONO2, O.CLI_FAX, O.CLI_E_MAIL, O.CLI_CONTACTO, O.CLI_PROFESIONAL, O.CLI_TIPO, O.LATITUD, O.LONGITUD, O.DRIVE_FOLDER_ID ";
        // Unless both a field and a direction are given, no ORDER BY is added.
        if (sortField!=null && sortOrder!=null) {
            // only a fixed sort direction may reach the ORDER BY clause
            String direction = sortOrder.equalsIgnoreCase("DESC") ? "DESC" : "ASC";
            switch (sortField) {
                case "numero": sql += "ORDER BY O.REFERENCIA " + direction + ", O.AUTONUM " + direction; break;
                case "fecha":
                // Any field other than 'numero', including an unknown one, sorts by service date.
                // 'FECHA_SERVICIO IS NULL' is 0 for dated rows and 1 for undated ones and is
                // always ascending, so undated orders come last in either direction.
                default: sql += "ORDER BY O.FECHA_SERVICIO IS NULL, O.FECHA_SERVICIO " + direction + ", O.AUTONUM " + direction; break;
            }
        }
        // A maxCount of 0 or less means no LIMIT clause.
        if (maxCount>0) {
            sql += " LIMIT ?";
            params.add(String.valueOf(maxCount));
        }

        Cursor c = dtb.rawQuery(sql, params.toArray(new String[params.size()]));
        WorkOrder wo;
        List<WorkOrder> __List = new ArrayList<>();
        if (c != null) {
            c.moveToFirst();
            if (c.getCount()!=0) {
                do {
                    // The indexes follow the SELECT list: 0 to 18 are order and joined columns, 19
                    // and 20 are the two service counts.
                    int _autonum = c.getInt(0);
                    int _order = c.isNull(1) ? 0 : c.getInt(1);
                    String _name = c.isNull(2) ? null : c.getString(2);
                    int _costCenterAutonum = c.isNull(3) ? 0 : c.getInt(3);
                    String _costCenterReference = c.isNull(4) ? null : c.getString(4);
                    int _maintenanceAutonum = c.isNull(5) ? 0 : c.getInt(5);
                    String _maintenanceReference = c.isNull(6) ? null : c.getString(6);
                    long _serviceDate = c.isNull(7) ? 0 : c.getLong(7);
                    char _erpStatusCode = c.isNull(8) ? '*' : c.getString(8).charAt(0);
                    String _erpStatusDesc = c.isNull(9) ? null : c.getString(9);
                    int _priorityAutonum = c.isNull(10) ? 0 : c.getInt(10);
                    String _priorityDesc = c.isNull(11) ? null : c.getString(11);
                    int _status = c.isNull(12) ? 0 : c.getInt(12);
                    String _customerName = c.isNull(13) ? null : c.getString(13);
                    String _customerCode = c.isNull(14) ? null : c.getString(14);
                    String _customerAddress = c.isNull(15) ? null: c.getString(15);
                    String _customerCP = c.isNull(16) ? null : c.getString(16);
                    String _customerCity = c.isNull(17) ? null : c.getString(17);
                    String _customerProvince = c.isNull(18) ? null : c.getString(18);
                    int _customerServiceNum = c.isNull(19) ? 0 : c.getInt(19);
                    int _customerServiceFinishedNum = c.isNull(20) ? 0 : c.getInt(20);
                    // The constructor receives the finished count before the total count, which is
                    // the reverse of their column order, 20 and 19.
                    wo = new WorkOrder(_autonum, _order, _name, _costCenterAutonum, _costCenterReference, _maintenanceAutonum,
                            _maintenanceReference, _serviceDate, _erpStatusCode, _erpStatusDesc, _priorityAutonum, _priorityDesc, _status,
                            _customerName, _customerCode, _customerAddress, _customerCP, _customerCity, _customerProvince, _customerServiceFinishedNum, _customerServiceNum);
                    __List.add(wo);
                } while (c.moveToNext());
            }
            c.close();
        }
        return __List;
    }

    /**
     * Stores the server's number for a local order; getLocalAutonum reads this link back.
     */
    static void setServerAutonum(SQLiteDatabase dtb, int autonum, int serverAutonum) {
        ContentValues cv = new ContentValues();
        cv.put("SERVER_AUTONUM", serverAutonum);
        dtb.update("ORDENES_TRABAJO", cv, "AUTONUM=?", new String[] { String.valueOf(autonum)});
    }

    /**
     * Sets ESTADO and then acts on the new value. 0 deletes the order's pending WOR_ORDENES
     * movements, 1 queues a new movement, and any other value only changes the column.
     */
    static void setState(SQLiteDatabase dtb, int autonum, int state) {
        ContentValues cv = new ContentValues();
        cv.put("ESTADO", state);
        dtb.update("ORDENES_TRABAJO", cv, "AUTONUM=?", new String[] { String.valueOf(autonum)});
        if (state==0) {
            // The order is reloaded after the update, so the object already carries the new state.
            Order wo = loadWorkOrder(dtb, autonum);
            dtb.delete("MOVIMIENTOS", "TABLA=? AND REFERENCIA1=?", new String[]{"WOR_ORDENES", String.valueOf(autonum)});
            // The server link is reset to 0 only when the reloaded order's getOrigin returns -1;
            // any other value leaves SERVER_AUTONUM as it is.
            if (wo != null && wo.getOrigin()==-1) setServerAutonum(dtb, autonum, 0);
        } else if (state==1) {
            Order wo = WorkOrderDao.loadWorkOrder(dtb, autonum);
            // Passes 'G' when isStateTwo is true for the reloaded order and 'N' otherwise, which
            // includes the case where no row was found.
            String aux = (wo!=null && wo.isStateTwo())? "G" : "N";
            MovementDao.insert(dtb, Calendar.getInstance(), 0, 'L', "WOR_ORDENES", Calendar.getInstance(), aux, String.valueOf(autonum));
        }
    }

    /**
     * Writes new coordinates for the order. When addMovement is true, it also queues a movement
     * under table 'GPS_ORDEN_TRABAJO', choosing 'G' or 'N' the same way setState does for state 1.
     */
    static void setLocation(SQLiteDatabase dtb, int autonum, double lat, double lon, boolean addMovement) {
        ContentValues cv = new ContentValues();
        cv.put("LATITUD", lat);
        cv.put("LONGITUD", lon);
        dtb.update("ORDENES_TRABAJO", cv, "AUTONUM=?", new String[] { String.valueOf(autonum)});
        if (addMovement) {
            Order wo = WorkOrderDao.loadWorkOrder(dtb, autonum);
            String aux = (wo != null && wo.isStateTwo()) ? "G" : "N";
            MovementDao.insert(dtb, Calendar.getInstance(), 0, 'L', "GPS_ORDEN_TRABAJO", Calendar.getInstance(), aux, String.valueOf(autonum));
        }
    }
}
