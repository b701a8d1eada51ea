package app.barcode2;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import java.io.Closeable;
import java.util.List;

import app.api.ModuleApi;

import app.tasks.Task;

import app.barcode.result.BarcodeResult;
import app.image.ImageFrame;

public interface BarcodeScanner extends Closeable, LifecycleObserver, ModuleApi {
    /** Processes the given image. */
    Task<List<BarcodeResult>> process(ImageFrame image);

    /**
     * The lifecycle annotation makes an observed lifecycle reaching ON_DESTROY call close() on the
     * scanner.
     */
    @Override
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void close();
}
