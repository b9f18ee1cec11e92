/*
 * Builds round icon buttons for overlays placed in a FrameLayout: dpToPx turns dp into whole
 * pixels for the sizes, and createIconButton makes a square button that shows a black-tinted icon
 * on a white circle with a black ring.
 */
package ads.widget

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView

/**
 * Truncates toward zero: 10 dp at density 2.625 gives 26.
 */
fun dpToPx(context: Context, dp: Int): Int =
    (dp * context.resources.displayMetrics.density).toInt()

/**
 * The left margin is always 0, and marginRightPx has no default, so callers that skip the
 * defaulted margins must pass it by name.
 */
fun createIconButton(
    context: Context,
    imageRes: Int,
    sizePx: Int,
    gravity: Int,
    marginTopPx: Int = 0,
    marginRightPx: Int,
    marginBottomPx: Int = 0,
    onClick: (() -> Unit)?
): ImageButton =
    ImageButton(context).apply {
        layoutParams = FrameLayout.LayoutParams(
            sizePx,
            sizePx
        ).apply {
            this.gravity = gravity
            setMargins(0, marginTopPx, marginRightPx, marginBottomPx)
        }
        setImageResource(imageRes)
        // SRC_IN repaints the icon's opaque pixels solid black, whatever its own colours.
        setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN)
        scaleType = ImageView.ScaleType.FIT_CENTER
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            // The stroke width 3 is in raw pixels and is not converted with dpToPx.
            setStroke(3, Color.BLACK)
            setColor(Color.WHITE)
        }
        // With a null onClick the button still takes clicks but does nothing.
        setOnClickListener { onClick?.invoke() }
    }
