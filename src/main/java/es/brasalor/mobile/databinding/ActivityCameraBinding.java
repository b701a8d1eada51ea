/*
 * Resolves the camera screen's views once, in the constructor, by id under a FrameLayout root that
 * is inflated without a parent. Unlike the stock bindings it has no bind(View) entry, so inflate
 * is the only way in, and callers attach getRoot() themselves.
 */
package es.brasalor.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.camera.view.PreviewView;

import es.brasalor.mobile.R;
import es.brasalor.mobile.util.barcode.camera.mlkit.CameraFocusView;
import es.brasalor.mobile.util.barcode.camera.mlkit.GraphicOverlay;

/** View binding of layout activity_camera (CameraActivity), written as view binding would make it. */
public final class ActivityCameraBinding {

    private final FrameLayout rootView;
    public final PreviewView viewFinder;
    public final GraphicOverlay graphicOverlay;
    public final CameraFocusView focusCamera;
    public final LinearLayout resultLayout;
    public final TextView barcodeTextView;
    public final TextView barcodeCodeView;

    /**
     * A lookup returns null when the id is missing from activity_camera, and the field keeps that
     * null without any check.
     */
    private ActivityCameraBinding(FrameLayout rootView) {
        this.rootView = rootView;
        this.viewFinder = rootView.findViewById(R.id.viewFinder);
        this.graphicOverlay = rootView.findViewById(R.id.graphicOverlay);
        this.focusCamera = rootView.findViewById(R.id.focusCamera);
        this.resultLayout = rootView.findViewById(R.id.resultLayout);
        this.barcodeTextView = rootView.findViewById(R.id.barcodeTextView);
        this.barcodeCodeView = rootView.findViewById(R.id.barcodeCodeView);
    }

    public static ActivityCameraBinding inflate(LayoutInflater inflater) {
        return new ActivityCameraBinding((FrameLayout) inflater.inflate(R.layout.activity_camera, null, false));
    }

    /**
     * Declared as View rather than FrameLayout, so callers see only the general type.
     */
    public View getRoot() {
        return rootView;
    }
}
