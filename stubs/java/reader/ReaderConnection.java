package reader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Honeywell AIDC reader SDK (75E / CT50 scanners; not served) that
 * app/barcode/HoneywellReader uses under the names reader.*: the connection to the device's
 * reader service. The scanner is a device: none is attached unless attachDevice() is called (as a
 * test does); connect() then hands its reader over on the main looper, and never answers without
 * one, like a device without the service.
 */
public final class ReaderConnection {

    public interface Listener {
        void onConnected(ReaderConnection connection);
    }

    private static BarcodeReader device;

    private final BarcodeReader reader;

    private ReaderConnection(BarcodeReader reader) {
        this.reader = reader;
    }

    /** Attaches a scanner device and returns it, so its trigger can be pulled with scan(). */
    public static synchronized BarcodeReader attachDevice() {
        device = new BarcodeReader();
        return device;
    }

    public static synchronized void detachDevice() {
        device = null;
    }

    public static void connect(Context context, Listener listener) {
        final BarcodeReader attached;
        synchronized (ReaderConnection.class) {
            attached = device;
        }
        if (attached != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onConnected(new ReaderConnection(attached)));
        }
    }

    public BarcodeReader getReader() {
        return reader;
    }

    public void close() {
        reader.stop();
    }
}
