/*
 * Declares a scanner whose process call returns an asynchronous Task holding the barcode results
 * for an ML Kit InputImage. Closing is tied to lifecycle destruction, so an owner that registers
 * the scanner as an observer releases it automatically.
 */
package app.barcode2;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import java.io.Closeable;
import java.util.List;

import com.google.android.gms.common.api.OptionalModuleApi;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import app.barcode.result.BarcodeResult;

public interface BarcodeScanner extends Closeable, LifecycleObserver, OptionalModuleApi {
    /** Processes the given image. */
    Task<List<BarcodeResult>> process(InputImage image);

    /**
     * Overrides Closeable.close without the checked IOException, so callers need no try/catch. The
     * annotation makes a lifecycle the scanner observes call it on ON_DESTROY.
     */
    @Override
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void close();
}
