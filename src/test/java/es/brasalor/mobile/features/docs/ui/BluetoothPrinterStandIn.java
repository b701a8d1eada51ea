/*
 * Captures what the app sends to a paired Bluetooth printer. paired() turns on the default adapter
 * and registers one bonded device at the given address. After that, each RFCOMM socket the app
 * creates writes into an in-memory pipe, and the pipe is added to one shared list. received()
 * drains every pipe in the order it was created, then empties the list. The test calls paired()
 * first, then lets the app print, then calls received(); a later call sees only connections opened
 * after the previous one.
 */
package es.brasalor.mobile.features.docs.ui;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stand-in for a paired Bluetooth ticket printer (a device): each RFCOMM connection the app opens is
 * a new socket of Robolectric's, and {@link #received()} gives what the app wrote to them, in order.
 */
@Implements(BluetoothDevice.class)
public class BluetoothPrinterStandIn extends ShadowBluetoothDevice {
    /**
     * Shared by all device instances. Both methods that touch it do so while holding its own
     * monitor.
     */
    private static final List<PipedInputStream> CONNECTIONS = new ArrayList<>();

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        // A 1 << 20 = 1,048,576-byte pipe buffer lets the app write a whole ticket without the
        // writer blocking, because nothing reads the pipe until received().
        PipedInputStream printer = new PipedInputStream(1 << 20);
        shadowOf(socket).setOutputStream(new PipedOutputStream(printer));
        synchronized (CONNECTIONS) {
            CONNECTIONS.add(printer);
        }
        return socket;
    }

    /** A printer at this address paired with the device, whose Bluetooth is on. */
    public static void paired(String mac) {
        android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice(mac);
        android.os.Parcel imaging = android.os.Parcel.obtain();
        imaging.writeInt(0x680);
        imaging.setDataPosition(0);
        shadowOf(printer).setBluetoothClass(android.bluetooth.BluetoothClass.CREATOR.createFromParcel(imaging));
        shadowOf(printer).setUuids(new android.os.ParcelUuid[] {android.os.ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB")});
        shadowOf(adapter).setBondedDevices(java.util.Collections.singleton(printer));
    }


    /**
     * Reads only the bytes already buffered (available()), so it never waits on a pipe whose
     * writer is still open. Each connection's bytes are decoded as UTF-8 separately and appended
     * in creation order, and the list is cleared afterwards.
     */
    public static String received() throws IOException {
        StringBuilder text = new StringBuilder();
        synchronized (CONNECTIONS) {
            for (PipedInputStream printer : CONNECTIONS) {
                byte[] bytes = new byte[printer.available()];
                printer.read(bytes, 0, bytes.length);
                text.append(new String(bytes, StandardCharsets.UTF_8));
            }
            CONNECTIONS.clear();
        }
        return text.toString();
    }
}
