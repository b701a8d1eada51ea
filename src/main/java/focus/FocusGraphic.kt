package focus

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import es.brasalor.mobile.util.barcode.camera.mlkit.GraphicOverlay

/**
 * The aiming mark at the overlay's center: CameraActivity accepts the first barcode whose box
 * covers that point.
 */
class FocusGraphic(overlay: GraphicOverlay) : GraphicOverlay.Graphic(overlay) {
    private val paint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = 4f
        color = Color.RED
    }

    override fun draw(canvas: Canvas) {
        val centerX = overlay.width / 2f
        val centerY = overlay.height / 2f
        canvas.drawLine(centerX - ARM, centerY, centerX + ARM, centerY, paint)
        canvas.drawLine(centerX, centerY - ARM, centerX, centerY + ARM, paint)
    }

    private companion object {
        const val ARM = 40f
    }
}
