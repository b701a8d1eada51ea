package es.brasalor.mobile.util.barcode.camera.mlkit

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

/**
 * A view which renders a series of custom graphics to be overlaid on top of an associated preview
 * (i.e., the camera preview). The creator can add graphics objects, which are drawn in order
 * whenever the view draws.
 */
class GraphicOverlay(context: Context, attrs: AttributeSet) : View(context, attrs) {
    /**
     * Guards graphics between addGraphic and onDraw.
     */
    private val lock = Any()
    /**
     * Changes should go through addGraphic so they hold the lock.
     */
    val graphics = ArrayList<Graphic>()

    /**
     * Base class for a custom graphics object to be rendered within the graphic overlay. Subclass
     * this and implement the [Graphic.draw] method to define the graphics element. Add instances to
     * the overlay using [GraphicOverlay.addGraphic].
     * @property overlay the [GraphicOverlay] instance to which this graphic is added.
     * @property context the context of the [GraphicOverlay].
     */
    abstract class Graphic(protected val overlay: GraphicOverlay) {
        private val context = overlay.context

        /** Draw the graphic on the supplied canvas. */
        abstract fun draw(canvas: Canvas)
    }

    /**
     * Adds a graphic to the overlay.
     * @param graphic the graphic to add.
     */
    fun addGraphic(graphic: Graphic) {
        synchronized(lock) {
            // Adding does not invalidate the view, so the graphic appears on the next draw.
            graphics.add(graphic)
        }
    }

    /**
     * Draws the overlay with its associated graphic objects.
     * @param canvas the [Canvas] on which to draw.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        synchronized(lock) {
            // Graphics draw in insertion order, so later ones paint on top.
            for (graphic in graphics) {
                graphic.draw(canvas)
            }
        }
    }
}
