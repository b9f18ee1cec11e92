/*
 * Builds a floating, draggable video ad box with a rounded black background and close, mute and
 * fullscreen buttons drawn over a video view. It sits at the bottom end with 16dp margins unless
 * coordinates are given. Its touch listener drags the box inside its parent, and a release within
 * 10 pixels of the press counts as a click. A click passes the ad's map to onClickAd and reports
 * through the tracker, which is typed Any and checked at runtime against two tracker classes.
 * release clears the three listener fields and removes the video view, and it also runs when the
 * view is detached.
 */
package ads

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.media3.exoplayer.ExoPlayer
import com.ai.osmos.ads.views.Coordinates
import ads.widget.adToMap
import ads.widget.createIconButton
import ads.widget.dpToPx
import app.ads.callback.CoroutineEventTracker
import app.ads.callback.WorkManagerTracker
import app.error.SdkException
import com.ai.osmos.models.ads.VideoAd
import com.ai.osmos.utils.error.ErrorCallback
import kotlin.math.abs

internal class InAppPipView(
    context: Activity,
    videoAd: VideoAd,
    cliUbid: String,
    internal val exoPlayer: ExoPlayer,
    private val adTracker: Any, // Can be WorkManagerTracker or CoroutineEventTracker
    height: Int,
    width: Int,
    coordinates: Coordinates?,
    onClickAd: ((Map<String, Any?>) -> Unit)?,
    var errorCallback: ErrorCallback?,
) : FrameLayout(context, null) {

    /**
     * Set only by setVideoView, so release checks isInitialized before removing it.
     */
    private lateinit var videoView: View
    val muteButton: ImageButton
    /**
     * Distance from the finger's raw position to the view's x/y at ACTION_DOWN, so the spot under
     * the finger stays fixed while dragging.
     */
    var downRawX = 0f
    var downRawY = 0f
    /**
     * Raw press position, compared on ACTION_UP to tell a tap from a drag.
     */
    var touchStartRawX = 0f
    var touchStartRawY = 0f
    /**
     * init sets this to true before picking the icon, so the button starts with the "mute"
     * drawable.
     */
    var muted = false
    internal var onCloseClick: (() -> Unit)? = null
    internal var onMuteToggleClick: (() -> Unit)? = null
    internal var onFullscreenClick: (() -> Unit)? = null

    init {
        // Each button is 36dp square in pixels; with density 3.0 that is 108 px.
        val size = dpToPx(context, 36)
        muted = true
        val params = LayoutParams(width, height).apply {
            gravity = Gravity.END or Gravity.BOTTOM
            // 16dp in whole pixels, so with density 2.0 every side gets 32 px.
            val margin = (16 * context.resources.displayMetrics.density).toInt()
            setMargins(margin, margin, margin, margin)
        }
        // Without both coordinates, placement comes only from the END|BOTTOM gravity and margins.
        if (coordinates != null && coordinates.x != 0 && coordinates.y != 0) {
            x = coordinates.x.toFloat()
            y = coordinates.y.toFloat()
        }
        layoutParams = params

        background = GradientDrawable().apply {
            // The radius is truncated to whole pixels first, so density 2.75 gives 33.0, not 33.
            cornerRadius = (12 * resources.displayMetrics.density).toInt().toFloat()
            setColor(Color.BLACK)
        }

        val margin4dp = (4 * resources.displayMetrics.density).toInt()

        // Top-right: Close button.
        val closeButton = createIconButton(
            context,
            android.R.drawable.ic_menu_close_clear_cancel,
            size,
            Gravity.TOP or Gravity.END,
            margin4dp,
            margin4dp,
            0,
            CloseClickInvoker(this)
        )

        // Bottom-right: Mute/Unmute toggle button.
        val defaultIcon = if (muted) "mute" else "unmute"
        // getIdentifier returns 0 when the app has no drawable with this name.
        val iconResId = context.resources.getIdentifier(defaultIcon, "drawable", context.packageName)
        muteButton = createIconButton(
            context,
            iconResId,
            size,
            Gravity.BOTTOM or Gravity.END,
            0,
            (4 * context.resources.displayMetrics.density).toInt(),
            margin4dp,
            MuteToggleAction(this, context, videoAd, cliUbid)
        )

        // Fullscreen button, placed below the close button.
        val fullscreenIconResId = context.resources.getIdentifier("fullscreen", "drawable", context.packageName)
        val fullscreenButton = createIconButton(
            context,
            fullscreenIconResId,
            size,
            Gravity.TOP or Gravity.END,
            (4 * context.resources.displayMetrics.density).toInt(),
            (50 * context.resources.displayMetrics.density).toInt(), // slight offset below close button
            0,
            FullscreenClickInvoker(this)
        )

        // The buttons are added here, and setVideoView inserts at index 0, so the video stays
        // beneath them whichever is called first.
        addView(closeButton)
        addView(muteButton)
        addView(fullscreenButton)
        // With no View parent there are no drag bounds, so the event is not consumed.
        setOnTouchListener { v, event ->
            val parentView = v.parent as? View ?: return@setOnTouchListener false
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // With rawX 500 and view x 300, downRawX is 200, so a move to rawX 550 targets
                    // x 350.
                    downRawX = event.rawX - v.x
                    downRawY = event.rawY - v.y
                    touchStartRawX = event.rawX
                    touchStartRawY = event.rawY
                    true
                }

                MotionEvent.ACTION_MOVE -> {
                    val maxX = (parentView.width - v.width).toFloat()
                    val maxY = (parentView.height - v.height).toFloat()
                    val targetX = event.rawX - downRawX
                    val targetY = event.rawY - downRawY
                    // Keeps the box inside the parent; with parent width 1080 and view width 400,
                    // maxX is 680, so a target of 700 lands at 680.
                    v.x = targetX.coerceIn(0f, maxX)
                    v.y = targetY.coerceIn(0f, maxY)
                    true
                }

                MotionEvent.ACTION_UP -> {
                    val deltaX = abs(event.rawX - touchStartRawX)
                    val deltaY = abs(event.rawY - touchStartRawY)
                    // Both axes must move under 10 raw pixels; a 6/4 px move is a click, a 12 px
                    // move is only a drag. performClick runs the listener below.
                    if (deltaX < 10 && deltaY < 10) v.performClick()
                    true
                }

                else -> false
            }
        }
        setOnClickListener {
            // onClickAd is optional, but the click is tracked either way.
            onClickAd?.invoke(videoAd.adToMap())
            trackClick(
                uclid = videoAd.uclid,
                cliUbid = cliUbid,
            )
        }
    }

    /**
     * The flag and icon are updated even if setting the volume fails.
     */
    fun updateMuteState(mute: Boolean) {
        muted = mute
        val newIcon = if (mute) "mute" else "unmute"
        val resId = context.resources.getIdentifier(newIcon, "drawable", context.packageName)
        muteButton.setImageResource(resId)
        try {
            // Only IllegalStateException is caught here; it goes to errorCallback rather than up
            // to the caller.
            exoPlayer.volume = if (mute) 0f else 1f
        } catch (e: IllegalStateException) {
            val error = SdkException("ERROR_UNKNOWN", "Cannot update mute state on released player: ${e.message}", e)
            errorCallback?.onError(error.errorCode, error.errorMessage, error)
        }
    }

    fun setVideoView(view: View) {
        videoView = view
        // A view that is not clickable does not take the touches itself, so drag and click
        // handling stays with this container.
        videoView.isClickable = false
        videoView.isFocusable = false
        // Index 0 draws the video behind the three buttons.
        addView(videoView, 0)
    }

    /**
     * These setters do the same as assigning the internal fields directly.
     */
    fun setOnCloseClick(listener: () -> Unit) {
        onCloseClick = listener
    }

    fun setOnMuteToggleClick(listener: () -> Unit) {
        onMuteToggleClick = listener
    }

    fun setOnFullscreenClick(listener: () -> Unit) {
        onFullscreenClick = listener
    }

    override fun onDetachedFromWindow() {
        // Listeners are cleared and the video view removed before the framework finishes
        // detaching.
        release()
        super.onDetachedFromWindow()
    }

    /**
     * Releases callbacks and removes the video view.
     */
    fun release() {
        // Failures while clearing or removing go to errorCallback with code ERROR_UNKNOWN.
        try {
            onCloseClick = null
            onMuteToggleClick = null
            onFullscreenClick = null
            if (::videoView.isInitialized) {
                removeView(videoView)
            }
        } catch (e: Exception) {
            val error = SdkException("ERROR_UNKNOWN", "Error releasing PIP view: ${e.message}", e)
            errorCallback?.onError(error.errorCode, error.errorMessage, error)
        }
    }

    /**
     * Looks up a drawable resource of the app by its name.
     */
    fun getDrawableResId(activity: Activity, name: String): Int =
        activity.resources.getIdentifier(name, "drawable", activity.packageName)

    /**
     * Wraps the message under the fixed code ERROR_UNKNOWN; nothing is sent when errorCallback is
     * null.
     */
    fun reportError(message: String, e: IllegalStateException) {
        val error = SdkException("ERROR_UNKNOWN", message, e)
        errorCallback?.onError(error.errorCode, error.errorMessage, error)
    }

    fun dispatchTrackEvent(seconds: Int, uclid: String, cliUbid: String, actionType: String) {
        // The two tracker classes share no shown type, so each needs its own branch. Smart casts
        // work because adTracker is a private val.
        when (adTracker) {
            is WorkManagerTracker -> {
                adTracker.reportVideoAction(seconds, uclid, cliUbid, actionType)
            }
            is CoroutineEventTracker -> {
                adTracker.reportVideoAction(seconds, uclid, cliUbid, actionType)
            }
            else -> {
                Log.w("InAppPIPView", "Unknown tracker type: ${adTracker::class.java.simpleName}")
            }
        }
    }

    fun trackClick(uclid: String, cliUbid: String) {
        // Same dispatch as dispatchTrackEvent; an unknown tracker type only logs a warning and
        // drops the click.
        when (adTracker) {
            is WorkManagerTracker -> {
                adTracker.reportClick(uclid = uclid, cliUbid = cliUbid)
            }
            is CoroutineEventTracker -> {
                adTracker.reportClick(uclid = uclid, cliUbid = cliUbid)
            }
            else -> {
                Log.w("InAppPIPView", "Unknown tracker type: ${adTracker::class.java.simpleName}")
            }
        }
    }
}
