/*
 * Places one video ad in a floating view on the activity's decor view, and lets the user move its
 * video into a black fullscreen container and back. show() first removes the previous player and
 * views, then builds a new ExoPlayer, a PlayerView from the renderer and an InAppPipView that
 * share that player. It also wires the close, mute and fullscreen callbacks and, for a
 * LifecycleOwner activity, moves the lifecycle observer onto the new player. The muted flag is
 * shared by the PiP mute callback, the fullscreen mute button and updateMuteState. release()
 * undoes show() in order: observer, player, PiP view, then fullscreen container.
 */
package ads.carousel

import ads.InAppPipView
import ads.widget.createIconButton
import ads.widget.dpToPx
import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import app.ads.callback.AdEventCallback
import app.error.ErrorType
import app.error.SdkException
import com.ai.osmos.ads.views.Coordinates
import com.ai.osmos.models.ads.VideoAd
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.CoroutineScope

/**
 * Shows one video ad as a floating view on the activity's decor view, with an optional fullscreen
 * overlay. Each show() call replaces the player and views from the previous call.
 */
class PipAdController(
    scope: CoroutineScope,
    internal val adTracker: AdEventCallback,
) {

    /**
     * Built from the same scope and adTracker given to this controller, so the player view's
     * tracking goes to the same callback as the PiP view's.
     */
    internal val renderer = VideoAdManager(scope, adTracker)
    /**
     * Assigned on every show() before any fullscreen callback can run; the fullscreen and exit
     * handlers move this one view between the PiP and the container.
     */
    private lateinit var videoView: PlayerView
    /**
     * Assigned only when fullscreen first opens, so updateMuteState checks isInitialized; it keeps
     * pointing at the last fullscreen button after that container is removed.
     */
    internal lateinit var muteButton: ImageButton
    /**
     * Starts muted and is never reset by show(), so a mute choice carries over to the next ad
     * shown by this controller.
     */
    internal var muted = true
    private var pipView: InAppPipView? = null
    private var fullscreenContainer: FrameLayout? = null
    private var player: ExoPlayer? = null
    private var lifecycleObserver: com.ai.osmos.ads.renderer.PIPPlayerLifecycleObserver? = null
    /**
     * Set only when the activity is a LifecycleOwner, so the observer can later be removed from
     * the same lifecycle it was added to.
     */
    private var activity: Activity? = null
    /**
     * Read when show() runs and handed to InAppPipView and the lifecycle observer, so setting it
     * after show() does not reach those two.
     */
    var errorCallback: ErrorCallback? = null

    @SuppressLint("ClickableViewAccessibility", "ResourceType", "UseCompatLoadingForDrawables")
    fun show(
        activity: Activity,
        ad: VideoAd,
        cliUbid: String,
        width: Int,
        height: Int,
        coordinates: Coordinates?,
        isPixels: Boolean,
        onAdClick: ((Map<String, Any?>) -> Unit)?
    ) {
        // Release existing player first
        player?.let { existingPlayer ->
            try {
                // A failed release is reported but does not stop show(); the new player below
                // replaces the reference either way.
                existingPlayer.release()
            } catch (e: Exception) {
                val sdkException = SdkException(
                    e,
                    "Error releasing existing ExoPlayer: ${e.message}",
                    ErrorType.UNKNOWN
                )
                errorCallback?.onError(sdkException.errorCode, sdkException.errorMessage, sdkException)
            }
        }

        // The previous ad's views leave the decor view along with its player.
        pipView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        fullscreenContainer?.let { (it.parent as? ViewGroup)?.removeView(it) }

        // Built from the application context rather than the activity.
        val newPlayer = ExoPlayer.Builder(activity.applicationContext).build()
        player = newPlayer

        // With isPixels the sizes are used as given; otherwise they are treated as dp and
        // converted, and the same pixel sizes go to the player view, the PiP view and its layout
        // params.
        val widthPx = if (isPixels) width else dpToPx(activity, width)
        val heightPx = if (isPixels) height else dpToPx(activity, height)

        videoView = renderer.createPlayerView(
            activity,
            ad,
            widthPx,
            heightPx,
            cliUbid,
            onAdClick,
            newPlayer
        )

        val pipView = InAppPipView(
            context = activity,
            videoAd = ad,
            cliUbid = cliUbid,
            exoPlayer = newPlayer,
            adTracker = adTracker,
            width = widthPx,
            height = heightPx,
            coordinates = coordinates,
            onClickAd = onAdClick,
            errorCallback = errorCallback
        )
        val params = FrameLayout.LayoutParams(widthPx, heightPx)

        // Coordinates (0, 300) pin the view to the bottom-end corner and ignore both values; (100,
        // 300) pin it top-start and offset it by x=100, y=300. With null coordinates the gravity
        // stays at the FrameLayout default.
        if (coordinates != null) {
            if (coordinates.x == 0 || coordinates.y == 0) {
                params.gravity = Gravity.END or Gravity.BOTTOM
            } else {
                params.gravity = Gravity.START or Gravity.TOP
                pipView.x = coordinates.x.toFloat()
                pipView.y = coordinates.y.toFloat()
            }

        }

        // These margins are raw pixels, not dp, and apply whichever gravity was chosen.
        params.setMargins(50, 50, 50, 50)

        pipView.layoutParams = params
        pipView.setVideoView(videoView)

        // Closing runs the full release(), which also drops the player and observer, not just this
        // view.
        pipView.onCloseClick = { release() }
        // Uses the player field at click time, which after release() is null, so updateMuteState
        // then does nothing.
        pipView.onMuteToggleClick = {
            muted = !muted
            updateMuteState(player, muted)
        }

        pipView.onFullscreenClick = {
            // The container of an earlier fullscreen visit is replaced, not left hidden.
            fullscreenContainer?.let { (it.parent as? ViewGroup)?.removeView(it) }
            fullscreenContainer = FrameLayout(activity).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                // Black fills the screen around the video wherever it does not cover the
                // container.
                setBackgroundColor(Color.BLACK)
            }
            (videoView.parent as? ViewGroup)?.let { parent ->
                parent.removeView(videoView)
            }
            videoView.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            fullscreenContainer?.addView(videoView)
            this.pipView?.visibility = View.GONE
            val iconSize =
                dpToPx(activity, 36)
            val muteRes = activity.resources.getIdentifier(
                if (muted) "mute" else "unmute",
                "drawable",
                activity.packageName
            )

            val density = activity.resources.displayMetrics.density
            val horizontalPadding = (10 * density).toInt()
            val verticalPadding = (40 * density).toInt()
            val exitPadding = (30 * density).toInt()

            val exitButton = createIconButton(
                context = activity,
                imageRes = android.R.drawable.ic_menu_close_clear_cancel,
                sizePx = iconSize,
                gravity = Gravity.END or Gravity.TOP,
                marginTopPx = exitPadding,
                marginRightPx = horizontalPadding,
            ) {
                // Returns videoView to the PiP and hides the container. The container stays
                // attached to the decor view until the next fullscreen, show() or release()
                // removes it.
                fullscreenContainer?.removeView(videoView)
                // Putting the video back in the PiP and reapplying muted keeps the PiP's mute
                // display in step with any change made in fullscreen.
                this.pipView?.setVideoView(videoView)
                this.pipView?.updateMuteState(muted)
                fullscreenContainer?.visibility = View.GONE
                this.pipView?.visibility = View.VISIBLE
            }

            val exitFullscreenResource = activity.resources.getIdentifier(
                "exit_fullscreen",
                "drawable",
                activity.packageName
            )
            val exitFullscreenButton = createIconButton(
                context = activity,
                imageRes = exitFullscreenResource,
                sizePx = iconSize,
                gravity = Gravity.END or Gravity.TOP,
                marginTopPx = exitPadding,
                marginRightPx = (50 * density).toInt(),
            ) {
                // Same return path as the close-style exit button above, so both buttons leave
                // fullscreen identically.
                fullscreenContainer?.removeView(videoView)
                this.pipView?.setVideoView(videoView)
                this.pipView?.updateMuteState(muted)
                fullscreenContainer?.visibility = View.GONE
                this.pipView?.visibility = View.VISIBLE
            }

            muteButton = createIconButton(
                context = activity,
                imageRes = muteRes,
                sizePx = iconSize,
                gravity = Gravity.RIGHT or Gravity.BOTTOM,
                marginRightPx = horizontalPadding,
                marginBottomPx = verticalPadding,
                onClick = FullscreenMuteToggleAction(activity, newPlayer, this, ad, cliUbid)
            )
            updateMuteState(newPlayer, muted)
            fullscreenContainer?.addView(exitButton)
            fullscreenContainer?.addView(muteButton)
            fullscreenContainer?.addView(exitFullscreenButton)

            val decor = activity.window.decorView as ViewGroup
            decor.addView(fullscreenContainer)
        }

        pipView.setBackgroundColor(Color.BLACK)

        // The callbacks above read this.pipView, so they act on whatever view the field holds when
        // they fire, which after release() is null.
        this.pipView = pipView
        // Register lifecycle observer for the player
        if (activity is LifecycleOwner) {
            // Remove old observer from old activity before registering new one
            val oldObserver = lifecycleObserver
            // The old activity is needed because a new show() may come from a different activity
            // than the one holding the old observer.
            val oldActivity = this.activity
            if (oldObserver != null && oldActivity != null && oldActivity is LifecycleOwner) {
                oldActivity.lifecycle.removeObserver(oldObserver)
            }

            // A new observer is bound to newPlayer on every show(), so the old player's observer
            // is never left attached.
            lifecycleObserver = com.ai.osmos.ads.renderer.PIPPlayerLifecycleObserver(newPlayer, errorCallback)
            activity.lifecycle.addObserver(lifecycleObserver!!)
            this.activity = activity
        }
        // Added last, after callbacks and observer are in place, so it never appears without them.
        activity.window.decorView.let { (it as ViewGroup).addView(pipView) }
    }

    /**
     * The fullscreen icon is looked up by drawable name at call time, so the icon and the volume
     * change together on each call.
     */
    fun updateMuteState(player: ExoPlayer?, muted: Boolean) {
        // With no player this does nothing. The fullscreen muteButton exists only once fullscreen
        // has opened; before that only the volume changes here.
        if (player == null) return
        if (::muteButton.isInitialized) {
            val context = muteButton.context
            val muteIconRes = context.resources.getIdentifier(
                if (muted) "mute" else "unmute",
                "drawable",
                context.packageName
            )
            muteButton.setImageResource(muteIconRes)
        }
        // Muting sets the volume to 0 instead of stopping playback; unmuting restores full volume
        // 1.
        val volume = if (muted) 0f else 1f
        try {
            // A released player can throw here; this is reported through errorCallback rather than
            // raised.
            player.volume = volume
        } catch (e: IllegalStateException) {
            val sdkException = SdkException(
                e,
                "Cannot update mute state on released player: ${e.message}",
                ErrorType.UNKNOWN
            )
            errorCallback?.onError(sdkException.errorCode, sdkException.errorMessage, sdkException)
        }
    }

    fun release() {
        try {
            // 1. Remove lifecycle observer first
            lifecycleObserver?.let { observer ->
                observer.clearCallback()
                // The observer is removed from the activity saved in show(), not from any current
                // activity.
                activity?.let { act ->
                    if (act is LifecycleOwner) {
                        try {
                            act.lifecycle.removeObserver(observer)
                        } catch (e: Exception) {
                            val sdkException = SdkException(
                                e,
                                "Error removing lifecycle observer: ${e.message}",
                                ErrorType.UNKNOWN
                            )
                            errorCallback?.onError(sdkException.errorCode, sdkException.errorMessage, sdkException)
                        }
                    }
                }
            }
            lifecycleObserver = null
            // Clearing activity means a later show() finds no old lifecycle to remove an observer
            // from.
            activity = null

            // 2. Release player
            player?.let { exoPlayer ->
                try {
                    // Stopping and detaching every surface before release() frees the player's
                    // video output first; a failure here is only logged.
                    exoPlayer.stop()
                    exoPlayer.clearVideoSurface()
                    exoPlayer.setVideoSurfaceView(null)
                    exoPlayer.setVideoTextureView(null)
                    exoPlayer.release()
                } catch (e: Exception) {
                    Log.w("PIPLoader", "Error releasing ExoPlayer: ${e.message}")
                }
            }
            // Nulling the player makes later mute toggles and updateMuteState calls do nothing.
            player = null

            // 3. Remove pipView and release it
            pipView?.let { view ->
                (view.parent as? ViewGroup)?.removeView(view)
                // The view is detached from its parent before its own release() runs.
                view.release()
            }

            // 4. Remove fullscreenContainer
            fullscreenContainer?.let { container ->
                (container.parent as? ViewGroup)?.removeView(container)
            }

            pipView = null
            fullscreenContainer = null
        } catch (e: Exception) {
            // Only the log sees this failure; if a step throws, the later steps are skipped and
            // their fields keep their values.
            Log.w("PIPLoader", "Error during cleanup: ${e.message}")
        }
    }
}
