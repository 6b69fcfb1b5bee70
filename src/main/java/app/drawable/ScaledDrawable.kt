package app.drawable

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import kotlin.math.roundToInt

/**
 * A drawable that draws another drawable scaled along both axes.
 */
class ScaledDrawable(
    private val child: Drawable,
    private val scaleX: Float,
    private val scaleY: Float
) : Drawable(), Animatable {

    /** Uses the same scaling for both axes.  */
    constructor(child: Drawable, scale: Float)
            : this(child, scale, scale)

    override fun draw(canvas: Canvas) {
        // Restoring to the saved count runs even if the child throws, so the scale never leaks
        // into later drawing on this canvas.
        val saveCount = canvas.save()
        try {
            canvas.scale(this.scaleX, this.scaleY)
            child.draw(canvas)
        } finally {
            canvas.restoreToCount(saveCount)
        }
    }

    /**
     * -1 means no intrinsic size and is passed through; otherwise the child's size is scaled
     * before rounding, e.g. 40 * 1.5 = 60.
     */
    override fun getIntrinsicHeight(): Int = when(child.intrinsicHeight) {
        -1 -> -1
        else -> (child.intrinsicHeight * this.scaleY).roundToInt()
    }

    override fun getIntrinsicWidth(): Int = when(child.intrinsicWidth) {
        -1 -> -1
        else -> (child.intrinsicWidth * this.scaleX).roundToInt()
    }

    override fun getOpacity(): Int = child.opacity

    override fun setAlpha(alpha: Int) {
        child.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        child.colorFilter = colorFilter
    }

    /**
     * Animation calls do nothing when the child is not Animatable.
     */
    override fun start() {
        if (child is Animatable) {
            child.start()
        }
    }

    override fun isRunning(): Boolean =
            child is Animatable && child.isRunning

    override fun stop() {
        if (child is Animatable) {
            child.stop()
        }
    }
}
