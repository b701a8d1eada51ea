package scan;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

/**
 * Reads the code out of a scan screen's result: the extra BARCODE_CODE that the camera screen
 * (CameraActivity) sets. A cancelled scan, or one without data, gives null.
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
