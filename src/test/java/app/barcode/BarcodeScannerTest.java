package app.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import reader.BarcodeReader;
import reader.ReaderConnection;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerTest {

    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @After
    public void detach() {
        ReaderConnection.detachDevice();
    }

    @Test
    public void aCodeReadByTheHoneywellReaderReachesTheScreensReceiver() {
        BarcodeReader device = ReaderConnection.attachDevice();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        BarcodeScanner scanner = BarcodeScanner.getInstance();

        scanner.startScanning("honeywell_75e", screen, screenReceiver);
        ShadowLooper.idleMainLooper();
        assertTrue(device.scan("8412345678905"));
        assertTrue(device.scan(""));
        ShadowLooper.idleMainLooper();

        assertEquals(2, received.size());
        assertEquals(4096, received.get(0).getIntExtra("com.query.querypicker.barcode.scanned_result", 0));
        assertEquals("8412345678905", received.get(0).getStringExtra("com.query.querypicker.barcode.scanned_data"));
        assertEquals(4097, received.get(1).getIntExtra("com.query.querypicker.barcode.scanned_result", 0));

        scanner.stopScanning("honeywell_75e", screen, screenReceiver);
        assertFalse(device.scan("8412345678905"));
    }

    @Test
    public void anUnknownReaderTypeStartsNothing() {
        BarcodeReader device = ReaderConnection.attachDevice();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

        BarcodeScanner.getInstance().startScanning("no", screen, screenReceiver);
        ShadowLooper.idleMainLooper();

        assertFalse(device.scan("8412345678905"));
        assertTrue(received.isEmpty());
    }

    @Test
    public void gs1CodesAreSplitIntoTheirFieldsAndPlainCodesAreNot() {
        Bundle fields = BarcodeScanner.parseGs1("0108412345678901" + "3103001250" + "10L2024");

        assertTrue(fields.getBoolean("isGS128"));
        assertEquals("8412345678901", fields.getString("agrupacion"));
        assertEquals(3, fields.getInt("peso_neto_kilos_decimal"));
        assertEquals("001250", fields.getString("peso_neto_kilos_contenido"));
        assertEquals("L2024", fields.getString("lote"));
        assertFalse(BarcodeScanner.isGs1Code("8412345678905"));
    }
}
