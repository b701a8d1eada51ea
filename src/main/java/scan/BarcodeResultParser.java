package scan;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

/**
 * Reads the code from the result of the camera scanner (extra "BARCODE_CODE"); a cancelled scan
 * or one without data gives null.
 */
public final class BarcodeResultParser {

    private BarcodeResultParser() {
    }

    public static BarcodeResult parse(ActivityResult result) {
        Intent data = result.getData();
        if (result.getResultCode() != Activity.RESULT_OK || data == null) {
            return null;
        }
        return new BarcodeResult(data.getStringExtra("BARCODE_CODE"));
    }
}
