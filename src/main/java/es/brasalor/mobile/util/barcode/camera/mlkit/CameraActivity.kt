/*
 * Opens the back camera, shows a live preview and passes each analysis frame to a barcode scanner.
 * When it finds a code whose widened box covers the overlay's centre, it returns that code's raw
 * value as the activity result. onCreate either starts the camera or asks for the camera
 * permission, and onRequestPermissionsResult resumes the same path or finishes. startCamera waits
 * for the provider, bindPreview wires up the preview, analysis and tap-to-focus, and scanImage
 * runs for every frame and maps the barcode box into overlay coordinates. The barcodeFound flag,
 * shared across frames, lets only the first hit unbind the camera and schedule the result.
 */
package es.brasalor.mobile.util.barcode.camera.mlkit

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.RectF
import android.os.Bundle
import android.util.Log
import android.util.Size
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.common.util.concurrent.ListenableFuture
import app.barcode2.BarcodeScanner
import app.barcode2.BarcodeScannerOptions
import app.barcode2.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import es.brasalor.mobile.databinding.ActivityCameraBinding
import focus.FocusGraphic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CameraActivity : AppCompatActivity() {
    private lateinit var binding: ActivityCameraBinding
    /**
     * scanImage sets this after the first matching barcode, so frames already in flight cannot
     * show or return a second result.
     */
    private var barcodeFound: Boolean = false

    // Camera variables
    private lateinit var cameraProvider: ProcessCameraProvider
    private lateinit var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>
    /**
     * The JvmName renames the generated getter so that it does not clash on the JVM with
     * Context.getMainExecutor().
     */
    @get:JvmName("cameraMainExecutor")
    private val mainExecutor by lazy { ContextCompat.getMainExecutor(this) }
    /**
     * bindPreview assigns this, and the tap-to-focus listener uses it to start focus and metering.
     */
    private lateinit var camera: Camera

    @SuppressLint("RestrictedApi", "UnsafeOptInUsageError")
    private fun startCamera() {
        // getInstance returns a future. The listener runs on the main executor once the provider
        // is ready, so bindPreview runs on the main thread.
        cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        cameraProviderFuture.addListener(
            {
                cameraProvider = cameraProviderFuture.get()
                bindPreview(cameraProvider)
            },
            mainExecutor
        )
    }

    // True when every required permission has been granted
    private fun allPermissionsGranted() = REQUIRED_PERMISSIONS.all {
        ContextCompat.checkSelfPermission(
            baseContext, it
        ) == PackageManager.PERMISSION_GRANTED
    }

    @SuppressLint("UnsafeOptInUsageError", "ClickableViewAccessibility")
    private fun bindPreview(
        cameraProvider: ProcessCameraProvider
    ) {
        // The target is a portrait 720x1280 size at rotation 0, and CameraX picks the closest size
        // the device supports.
        val preview: Preview = Preview.Builder()
            .setTargetResolution(Size(720, 1280))
            .setTargetRotation(Surface.ROTATION_0)
            .build()

        val cameraSelector: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

        // Image analysis use case that feeds frames to the scanner
        val analysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()

        // Configure ML Kit Barcode Scanner
        val options = BarcodeScannerOptions.BarcodeScannerOptionsBuilder()
            .setFormat(Barcode.FORMAT_ALL_FORMATS)
            .build()

        // One client is built for each binding and reused for every analysed frame.
        val barcodeScanner = BarcodeScanning.getClient(options)

        val overlay = binding.graphicOverlay
        // The centre is read once here, and a barcode's widened box must contain it. For example,
        // a 1080x1920 overlay gives (540, 960).
        val centerX = overlay.width / 2f
        val centerY = overlay.height / 2f

        // The analyzer runs on the main executor, so scanImage and its listeners can touch views
        // directly. With KEEP_ONLY_LATEST, the next frame arrives only after the current
        // imageProxy is closed.
        analysis.setAnalyzer(mainExecutor) { imageProxy ->
            scanImage(barcodeScanner, overlay, centerX, centerY, this, cameraProvider, imageProxy)
        }

        preview.setSurfaceProvider(binding.viewFinder.surfaceProvider)

        // Both use cases are tied to this activity's lifecycle, and the returned Camera drives
        // focus.
        camera = cameraProvider.bindToLifecycle(this, cameraSelector, analysis, preview)

        binding.focusCamera.setOnTouchListener { _, event ->
            when (event?.action) {
                // Returning true on DOWN keeps the gesture coming to this view, so that ACTION_UP
                // is delivered.
                MotionEvent.ACTION_DOWN -> true

                MotionEvent.ACTION_UP -> {
                    // The viewfinder's factory turns view coordinates into a camera metering
                    // point, while the same raw coordinates place the drawn focus ring.
                    binding.viewFinder.meteringPointFactory.createPoint(event.x, event.y).let { point ->
                        binding.focusCamera.startFocus(event.x, event.y)
                        FocusMeteringAction.Builder(point).build().also {
                            camera.cameraControl.startFocusAndMetering(it)
                        }
                    }

                    true
                }

                else -> false
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCameraBinding.inflate(layoutInflater)

        setContentView(binding.root)

        // Start camera if permissions granted, or request them
        if (allPermissionsGranted()) {
            // The camera starts here only if permission is already held. Otherwise the permission
            // result decides.
            startCamera()
        } else {
            ActivityCompat.requestPermissions(
                this, REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS
            )
        }

        val overlay = binding.graphicOverlay
        // One FocusGraphic is registered on the overlay, which draws it on every overlay redraw.
        overlay.addGraphic(FocusGraphic(overlay))
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for other request codes are left to the superclass.
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if (allPermissionsGranted()) {
                startCamera()
            } else {
                Toast.makeText(
                    this, "Error, los permisos no han sido concedidos", Toast.LENGTH_SHORT
                ).show()

                // Without the camera permission nothing can be scanned, so the activity closes
                // without setting a result.
                finish()
            }
        }
    }

    companion object {
        private const val REQUEST_CODE_PERMISSIONS = 10
        private val REQUIRED_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)

        private fun scanImage(
            barcodeScanner: BarcodeScanner,
            overlay: GraphicOverlay,
            centerX: Float,
            centerY: Float,
            activity: CameraActivity,
            cameraProvider: ProcessCameraProvider,
            imageProxy: ImageProxy
        ) {
            val mediaImage = imageProxy.image ?: return
            // Passing the rotation lets the scanner work on the upright image, so bounding boxes
            // come back in upright coordinates.
            val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)

            barcodeScanner.process(image).addOnSuccessListener { barcodes ->
                val barcode = barcodes.firstOrNull()

                if (barcode != null) {
                    // At 90 or 270 degrees the buffer's width and height swap. For example, a
                    // 640x480 buffer rotated 90 is 480x640 upright.
                    val rotated = imageProxy.imageInfo.rotationDegrees % 180 != 0
                    val uprightWidth = if (rotated) imageProxy.height else imageProxy.width
                    val uprightHeight = if (rotated) imageProxy.width else imageProxy.height
                    // These factors map upright image pixels to overlay pixels. For example, a
                    // 1080x1440 overlay over a 480x640 image gives 2.25 on both axes.
                    val (scaleX, scaleY) = overlay.width / uprightWidth.toFloat() to overlay.height / uprightHeight.toFloat()

                    barcode.boundingBox?.let { boundingBox ->
                        val marginX = 90f
                        val marginY = 90f
                        val rect = RectF(
                            boundingBox.left * scaleX - marginX,
                            boundingBox.top * scaleY - marginY,
                            boundingBox.right * scaleX + marginX,
                            boundingBox.bottom * scaleY + marginY
                        )

                        // Only the first barcode frame whose widened box covers the centre gets
                        // past this check.
                        if (rect.contains(centerX, centerY) && !activity.barcodeFound) {
                            // Unbinding all use cases stops the preview and analysis, so no
                            // further frames are delivered.
                            cameraProvider.unbindAll()
                            activity.barcodeFound = true
                            Log.d("CameraXApp", "Barcode: ${barcode.rawValue}")
                            Log.d("CameraXApp", "Barcode TYPE: ${barcode.valueType}")

                            activity.binding.resultLayout.visibility = View.VISIBLE
                            activity.binding.barcodeTextView.text = barcode.rawValue
                            activity.binding.barcodeCodeView.text = barcode.rawValue

                            // The one-second delay keeps the result layout on screen before the
                            // activity returns.
                            CoroutineScope(Dispatchers.Main).launch {
                                delay(1000)
                                val intent = Intent()
                                // The caller reads the scanned raw value under the "BARCODE_CODE"
                                // extra.
                                intent.putExtra("BARCODE_CODE", barcode.rawValue)
                                activity.setResult(RESULT_OK, intent)
                                activity.finish()
                            }
                        }
                    }
                }

                // The frame is closed on success and on failure, which frees the analyzer to
                // receive the latest next frame.
                imageProxy.close()
            }.addOnFailureListener { imageProxy.close() }
        }
    }
}
