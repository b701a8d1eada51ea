/*
 * Draws a white ring at the last tapped point, with its opacity and size taken from the animator's
 * fractions on each draw. startFocus stores the point and starts the animator, and onDraw reads
 * both fractions every time the view redraws.
 */
package es.brasalor.mobile.util.barcode.camera.mlkit

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.view.View
import focus.FocusAnimator

class CameraFocusView(context: Context, attrs: AttributeSet) : View(context, attrs) {
    private var focusX: Float = 0.0f
    private var focusY: Float = 0.0f
    private val paint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = 4f
        color = Color.WHITE
    }
    /**
     * This captures the paint's starting alpha, 255 for opaque white, so each frame scales from
     * full opacity rather than from the previous frame's value.
     */
    private val baseAlpha = paint.alpha
    private val animator = FocusAnimator(this)

    fun startFocus(x: Float, y: Float) {
        focusX = x
        focusY = y

        animator.start()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (canvas == null) return

        Log.d("CircleFocus", "${paint.alpha}")
        // For example, an alpha fraction of 0.5 gives (255 * 0.5).toInt() = 127.
        paint.alpha = (baseAlpha * animator.alphaFraction()).toInt()
        Log.d("CircleFocus", "${paint.alpha}")

        val size = 20f // Radius of the circle
        // Here alpha is extra radius. A fraction of 1 adds 10 px, so the ring grows from radius 20
        // to 30, and the bounds grow from 40 to 60 px wide.
        val alpha = animator.sizeFraction() * size / 2
        val rectF = RectF(focusX - size - alpha, focusY - size - alpha, focusX + size + alpha, focusY + size + alpha)

        Log.d("CircleFocus", "${rectF.width()}")

        // Draw the circle on the canvas
        canvas.drawArc(rectF, 0f, 360f, false, paint)
    }
}
