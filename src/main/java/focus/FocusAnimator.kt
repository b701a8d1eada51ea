package focus

import android.animation.ValueAnimator
import android.view.View

/**
 * Drives the tap-to-focus ring of CameraFocusView: after start() the ring shrinks and fades out
 * over [DURATION_MS], redrawing the view on every frame.
 */
class FocusAnimator(private val view: View) {
    private var progress = 1f

    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = DURATION_MS
        addUpdateListener {
            progress = it.animatedValue as Float
            view.invalidate()
        }
    }

    fun start() {
        animator.cancel()
        animator.start()
    }

    /** 1 when the ring appears, 0 once it has faded out. */
    fun alphaFraction(): Float = 1f - progress

    /** 1 when the ring appears at its largest, 0 at its final size. */
    fun sizeFraction(): Float = 1f - progress

    companion object {
        const val DURATION_MS = 600L
    }
}
