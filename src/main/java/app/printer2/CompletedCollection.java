/*
 * Extends the collection key with the data of a finished collection: a second height that replaces
 * the key height through getHeight, a timestamp kept as epoch millis, layout values, a mode char
 * and a numeric state. createPrintJob and findFormat read related rows back through
 * DatabaseFacade, the first by the five key fields and the second by mode. connect drives
 * printing: it asks BluetoothPrinterPicker to reach the stored printer and reacts to each result
 * message. On success it builds this collection's ticket with the builder that matches the
 * configured printer type and hands it to a print task.
 */
package app.printer2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import app.database.DatabaseFacade;
import app.prefs.AppSettings;
import app.ticket.BluetoothPrinterPicker;
import app.ticket.MatricialPrinter;
import app.ticket.MatrixPrinter;
import app.ticket.TicketFormatter;
import app.ticket.TicketPrinter;
import app.ticket.MatricialTicketPrinter;
import app.util.PermissionHelper;

import es.brasalor.mobile.R;

import java.util.Calendar;

/**
 * A collection already made (a row of COBROS_REALIZADOS) with its date, amounts and state, which is handed to the
 * ticket builders to print its receipt.
 */
public class CompletedCollection extends CollectionRecord
{
    /**
     * Value returned by getHeight in place of the key height; the key height stays reachable
     * through getNominalHeight.
     */
    private final int height2;
    /**
     * Date as epoch milliseconds; 0 means no date.
     */
    private long timeMillis;
    private final int columns;
    private final int rows;
    private final String model;
    private double scale;
    private double offset;
    private char mode;
    /**
     * Numeric state read by isBusy (1) and isReady (2); any other value makes both false.
     */
    private int state;

    private int originX;
    private int originY;

    private int priority;


    /**
     * Full constructor; height2 comes second, before status, while the key fields go up to
     * CollectionRecord.
     */
    public CompletedCollection(int type, int height2, int status, int width, int height, char encoding, int speed, long timeMillis, int columns, int rows, String model, double scale, double offset, char mode, int state, int originX, int originY, int priority) {
        super(type, status, width, height, encoding, speed);

        this.height2 = height2;
        this.timeMillis = timeMillis;
        this.columns = columns;
        this.rows = rows;
        this.model = model;
        this.scale = scale;
        this.offset = offset;
        this.mode = mode;
        this.state = state;

        this.originX = originX;
        this.originY = originY;

        this.priority = priority;
    }


    public void setState(int state) {
        this.state = state;
    }

    /**
     * A null date is stored as 0, which getDate turns back into null.
     */
    public void setDate(Calendar date) {
        if (date != null) {
            this.timeMillis = date.getTimeInMillis();
        }else {
            this.timeMillis = 0;
        }
    }

    public void setOffset(double offset) {
        this.offset = offset;
    }

    public void setOrigin(int originX, int originY) {
        this.originX = originX;
        this.originY = originY;
    }

    public void setMode(char mode) {
        this.mode = mode;
    }


    /**
     * Overridden so that code holding this as a CollectionRecord sees height2 instead of the nominal
     * height.
     */
    @Override
    public int getHeight() {
        return height2;
    }

    @Override
    public void setStatus(int status) {
        super.setStatus(status);
    }

    /**
     * Gives the height that is part of the key, bypassing the getHeight override.
     */
    public int getNominalHeight() {
        return super.getHeight();
    }

    public PendingCollection createPrintJob(DatabaseFacade database) {
        // Uses getNominalHeight rather than getHeight, because getHeight here returns height2 and
        // would look up a different key; status is not part of the lookup.
        return database.findPendingChargeByKey(getType(), getWidth(), getNominalHeight(), getEncoding(), getSpeed());
    }


    public int getRows() {
        return rows;
    }

    public int getState() {
        return this.state;
    }

    public int getColumns() {
        return columns;
    }

    /**
     * Returns a new Calendar on each call, or null when timeMillis is 0, so a date set to exactly
     * the epoch also reads back as null.
     */
    public Calendar getDate() {
        Calendar date = null;

        if (timeMillis != 0) {
            date = Calendar.getInstance();
            date.setTimeInMillis(timeMillis);
        }

        return date;
    }


    public long getTimeMillis() {
        return timeMillis;
    }

    public double getOffset() {
        return offset;
    }

    public double getScale() {
        return scale;
    }

    public int getOriginX() {
        return originX;
    }

    public int getOriginY() {
        return originY;
    }

    public String getModel() {
        return this.model;
    }

    public int getPriority() {
        return priority;
    }

    public char getMode() {
        return mode;
    }


    /**
     * Returns null for a null database; otherwise the format found for the current mode, which
     * setMode can change.
     */
    public CollectionType findFormat(DatabaseFacade database) {
        CollectionType format = null;

        if (database != null) {
            format = database.findCode(mode);
        }

        return format;
    }


    /**
     * Both Handlers are built on Looper.myLooper(), so this needs a thread with a Looper; the
     * handler argument goes to the print tasks, not to the connection messages.
     */
    public void connect(AppCompatActivity activity, Handler handler, ActivityResultLauncher<Intent> enableLauncher, ActivityResultLauncher<String> permissionLauncher, boolean autoStart) {
        final AppCompatActivity activity0 = activity;
        final boolean autoStart0 = autoStart;
        final ActivityResultLauncher<Intent> enableLauncher0 = enableLauncher;
        final ActivityResultLauncher<String> permissionLauncher0 = permissionLauncher;
        final CompletedCollection task0 = this;

        // Shared with the callback below, which reads the printer type, address and line count
        // from it and clears the address on failure.
        AppSettings settings = AppSettings.getInstance(activity0);
        BluetoothPrinterPicker picker = new BluetoothPrinterPicker(activity0);

        Handler.Callback callback0 = new Handler.Callback() {

            @Override
            public boolean handleMessage(Message message) {
                Bundle data = message.getData();
                // A message without a result key falls into the 2092 branch.
                int result = data.getInt("result", 2092);
                // Used by three of the four printer types below; the fourth prints to the address
                // stored in settings instead.
                BluetoothDevice btDev = (BluetoothDevice) data.getParcelable("btdevice");
                String mac;
                String ticket;

                switch (result) {
                    case 2094:
                        // Asks the user to switch Bluetooth on through the given launcher; the
                        // connection is not retried here.
                        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        enableLauncher0.launch(intent);
                        break;

                    case 2095:
                        // The connect permission is requested only on API 31 and later; on older
                        // versions this result does nothing.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            PermissionHelper.requestBluetoothConnectPermission(permissionLauncher0);
                        }
                        break;

                    // printer reached: build the ticket for the configured printer type and print it
                    case 2901:
                        // A printer type outside the four cases builds and prints nothing.
                        switch (settings.getPrinterType()) {
                            case "intermec":
                                TicketPrinter printer = new TicketPrinter();
                                ticket = printer.buildPaymentTicket(activity0, task0);
                                // This type prints to the stored MAC address rather than btDev,
                                // and also passes autoStart and the configured line count.
                                new TicketPrinter.BluetoothPrintTask(activity0, settings.getPrinterMac(), autoStart0, ticket, true, settings.getPrinterLines(), handler).printWithServiceCheck();
                                break;

                            case "standard":
                                TicketFormatter printer0 = new TicketFormatter();
                                ticket = printer0.buildCollection(activity0, task0);
                                new TicketFormatter.PrintTask(activity0, btDev, ticket, handler).execute();
                                break;

                            case "matrix":
                                MatricialTicketPrinter printer2 = new MatricialTicketPrinter();
                                ticket = printer2.printCharge(activity0, task0);
                                // Both matrix types share this print task and differ only in the
                                // builder that produces the ticket text.
                                new MatricialPrinter.PrintTask(activity0, btDev, ticket, handler).execute();
                                break;

                            case "matrix2":
                                MatrixPrinter printer3 = new MatrixPrinter();
                                ticket = printer3.buildReceipt(activity0, task0);
                                new MatricialPrinter.PrintTask(activity0, btDev, ticket, handler).execute();
                                break;
                        }
                        break;

                    // no usable printer: forget the stored address and pick again
                    case 2092:
                        mac = "";
                        // The address is cleared and preferences reset before reconnecting, so the
                        // new attempt does not reuse the old setting.
                        settings.setPrinterMac(mac);
                        settings.resetPreferences();

                        Toast.makeText(activity0, activity0.getString(R.string.toast_error_bluetooth_dispositivo), Toast.LENGTH_SHORT).show();

                        // Puts this same callback on a new Handler, so the result of the new
                        // attempt comes back through this switch.
                        Handler callback0 = new Handler(Looper.myLooper(), this);
                        picker.connectToDevice(settings.getPrinterMac(), callback0);

                        break;
                }

                // Returning false lets the Handler's own handleMessage run, which for these plain
                // Handlers adds nothing.
                return false;
            }
        };

        Handler handler0 = new Handler(Looper.myLooper(), callback0);

        picker.connectToDevice(settings.getPrinterMac(), handler0);
    }


    public boolean isReady() {
        return this.state == 2;
    }

    public boolean isBusy() {
        return this.state == 1;
    }


    public CompletedCollection(int type, int height2, int status, int width, int height, char encoding, int speed, long timeMillis, int columns, int rows, String model, double scale, double offset, char mode, int state, int priority) {
        // Same as the full constructor with originX and originY set to 0.
        this(type, height2, status, width, height, encoding, speed, timeMillis, columns, rows, model, scale, offset, mode, state, 0, 0, priority);
    }



    public CompletedCollection(int type, int height2, int width, int height, char encoding, int speed, long timeMillis, int columns, int rows, String model, double scale, double offset, char mode, int state) {
        // Here status, originX, originY and priority are all 0, and the argument list has no
        // status slot.
        this(type, height2, 0, width, height, encoding, speed, timeMillis, columns, rows, model, scale, offset, mode, state, 0, 0,0);
    }
}
