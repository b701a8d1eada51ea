/*
 * Settings are only stored and never checked, so no setter throws on an unknown key. No hardware
 * is driven: aimer, illumination and decoding are just flags, and reads arrive only when
 * scan(data) stands in for the trigger.
 */
package reader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Honeywell AIDC barcode reader (see ReaderConnection): keeps its settings and
 * listeners; scan(data) is the device's trigger: once started with decoding on, it reports the
 * code to the read listeners, and an empty code as a failed read.
 */
public class BarcodeReader {

    public interface ReadListener {
        void onBarcodeRead(ReadEvent event);

        void onBarcodeFailure(FailureEvent event);
    }

    public interface StatusListener {
        void onStatusUpdate(ReaderStatus status);
    }

    private final List<ReadListener> readListeners = new CopyOnWriteArrayList<>();
    private final List<StatusListener> statusListeners = new CopyOnWriteArrayList<>();
    private final Map<String, Object> properties = new HashMap<>();
    private boolean started;
    private boolean decodeEnabled;

    BarcodeReader() {
    }

    public void addReadListener(ReadListener listener) {
        readListeners.add(listener);
    }

    public void removeReadListener(ReadListener listener) {
        readListeners.remove(listener);
    }

    public void addStatusListener(StatusListener listener) {
        statusListeners.add(listener);
    }

    public void removeStatusListener(StatusListener listener) {
        statusListeners.remove(listener);
    }

    public void setString(String key, String value) throws ReaderSettingsException {
        properties.put(key, value);
    }

    public void setBoolean(String key, boolean value) throws ReaderSettingsException {
        properties.put(key, value);
    }

    public void setProperties(Map<String, Object> values) {
        properties.putAll(values);
    }

    public Map<String, Object> getProperties() {
        return new HashMap<>(properties);
    }

    public void setDecodeEnabled(boolean enabled) throws ReaderException, ReaderStartException {
        decodeEnabled = enabled;
    }

    public void setAimerEnabled(boolean enabled) throws ReaderException, ReaderStartException {
        properties.put("AIMER_ENABLED", enabled);
    }

    public void setIlluminationEnabled(boolean enabled) throws ReaderException, ReaderStartException {
        properties.put("ILLUMINATION_ENABLED", enabled);
    }

    /** Starts the reader; like a device, it then reports itself ready to the status listeners. */
    public void start() throws ReaderStartException {
        started = true;
        // Listeners get the value of started when the post runs on the main thread, so a stop()
        // before then reports not ready.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (StatusListener listener : statusListeners) {
                listener.onStatusUpdate(new ReaderStatus(started));
            }
        });
    }

    public void stop() {
        started = false;
        decodeEnabled = false;
    }

    public void showTitle(Context context, String subtitle, String title) {
        Toast.makeText(context, title, Toast.LENGTH_SHORT).show();
    }

    /** The device's trigger. Returns whether the reader was listening. */
    public boolean scan(String data) {
        if (!started || !decodeEnabled) {
            return false;
        }
        for (ReadListener listener : readListeners) {
            if (data == null || data.isEmpty()) {
                listener.onBarcodeFailure(new FailureEvent());
            } else {
                listener.onBarcodeRead(new ReadEvent(data));
            }
        }
        return true;
    }
}
