package decoder;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Honeywell DecodeManager SDK (Dolphin 70E scanners; not served) that
 * app/barcode/HoneywellReader uses under the names decoder.*: the device is absent here, so the
 * scanner lists no devices and decode() reads nothing; settings are kept.
 */
public class Decoder {

    public static class Scanner {
        private final List<String> devices = new ArrayList<>();

        public List<String> getDevices() {
            return devices;
        }

        public void refresh() {
        }
    }

    private final Handler handler;
    private final Scanner scanner = new Scanner();
    private StyleList properties;

    public Decoder(Context context, Handler handler) {
        this.handler = handler;
    }

    public Scanner getScanner() {
        return scanner;
    }

    public void setProperties(StyleList styles) throws android.os.RemoteException {
        this.properties = styles;
    }

    public void decode(int timeoutMillis) throws android.os.RemoteException {
    }

    public void stop() {
    }

    public void close() {
        handler.removeCallbacksAndMessages(null);
    }
}
