/*
 * Creates video ad views backed by ExoPlayer and manages how long their players live. Each create
 * method seeds per-player mute, visibility and auto-pause flags (muted, hidden, not paused) and
 * starts a VideoLoadJob on the IO dispatcher. It keeps that job keyed by the view and registers
 * scroll and pre-draw listeners on it. Scroll callbacks feed updateVisibility, which pauses a
 * playing player that leaves the screen and resumes one it paused when it comes back, while
 * toggleMute flips the shared mute flag and reports the action. releasePlayer tears down one view,
 * and safeRelease runs releaseAllPlayers at most once and turns later stopPlayer calls into
 * no-ops.
 */
package ads.carousel

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import app.ads.callback.AdEventCallback
import app.error.ErrorType
import app.error.SdkException
import ads.widget.adToMap
import ads.widget.createIconButton
import ads.widget.dpToPx
import com.ai.osmos.ads.renderer.VideoPlayerLifecycleObserver
import com.ai.osmos.models.ads.VideoAd
import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.utils.error.ErrorCallback
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class VideoAdManager(
    internal val coroutineScope: CoroutineScope,
    internal val adTracker: AdEventCallback,
) {
    /**
     * Keyed by view; releasePlayer, playOnlyView and releaseAllPlayers look players up here, so a
     * view missing from this map is only detached by releasePlayer, not stopped.
     */
    internal val playerMap = ConcurrentHashMap<PlayerView, ExoPlayer>()
    /**
     * True means muted; every read uses ?: false, so a player with no entry counts as unmuted.
     */
    internal val muteStates = ConcurrentHashMap<ExoPlayer, Boolean>()
    /**
     * Last visibility seen by updateVisibility; only a change between true and false triggers a
     * pause or a resume.
     */
    private val visibleStates = ConcurrentHashMap<ExoPlayer, Boolean>()
    /**
     * Marks players that updateVisibility should call play() on when they come back on screen.
     */
    private val autoPausedStates = ConcurrentHashMap<ExoPlayer, Boolean>()
    /**
     * Loading coroutine per view, cancelled when that view or all players are released.
     */
    internal val playerJobs = ConcurrentHashMap<PlayerView, Job>()
    /**
     * Each observer has clearCallback called before it is dropped from this map.
     */
    internal val observers = ConcurrentHashMap<ExoPlayer, VideoPlayerLifecycleObserver>()
    /**
     * Flipped once by safeRelease; stopPlayer checks it and does nothing afterwards.
     */
    private val released = AtomicBoolean(false)
    /**
     * When null, reportError drops every error without notice.
     */
    internal var errorCallback: ErrorCallback? = null


    /**
     * Registers click, scroll and pre-draw listeners on the view. Nothing here removes them, so
     * calling this twice for one view doubles every callback.
     */
    fun setupAdInteractions(
        videoAd: VideoAd,
        cliUbid: String,
        playerView: PlayerView,
        onAdClick: ((Map<String, Any?>) -> Unit)?,
        exoPlayer: ExoPlayer
    ) {
        playerView.setOnClickListener {
            val uclid = videoAd.uclid
            adTracker.reportClick(uclid, cliUbid)
            // onAdClick is optional; the click is still reported to adTracker when it is null.
            onAdClick?.invoke(videoAd.adToMap())
        }

        // Any scroll in the view's tree fires this, so updateVisibility runs often and acts only
        // when visibility changes.
        playerView.viewTreeObserver.addOnScrollChangedListener {
            updateVisibility(playerView, exoPlayer)
        }

        playerView.viewTreeObserver.addOnPreDrawListener(
            PreDrawAdImpressionListener(
                playerView,
                this@VideoAdManager,
                videoAd,
                cliUbid
            )
        )
    }

    /**
     * Reads the current flag (absent means unmuted) and stores its inverse. It sets the volume to
     * 0 or 1, swaps the icon by drawable name and reports the new state with the position in whole
     * seconds. Example: a muted player at 12,750 ms gets flag false, volume 1, the "unmute" icon
     * and UNMUTE reported at 12.
     */
    fun toggleMute(button: ImageButton, videoAd: VideoAd, cliUbid: String, player: ExoPlayer) {
        val isMuted = muteStates[player] ?: false
        muteStates[player] = !isMuted
        // Type and volume describe the new state: a player that was not muted is now MUTE at
        // volume 0.
        val type = if (!isMuted) VideoActionType.MUTE else VideoActionType.UNMUTE
        player.volume = if (!isMuted) 0f else 1f

        val context = button.context
        val iconRes = if (!isMuted) "mute" else "unmute"
        // The icon is looked up by resource name in the context's package rather than by a
        // compiled id.
        val drawableId = context.resources.getIdentifier(iconRes, "drawable", context.packageName)
        button.setImageResource(drawableId)

        val position = player.currentPosition
        val uclid = videoAd.uclid
        val actionType = type.actionType
        // Integer division truncates, so 1,999 ms is reported as 1.
        adTracker.reportVideoAction((position / 1000).toInt(), uclid, cliUbid, actionType)
    }

    /**
     * The view counts as visible when its vertical span overlaps the range from 0 to the system
     * display height, in screen coordinates. Example: screen 2000 px, view 400 px tall at y=-300
     * gives -300<2000 and 100>0, so it is visible; at y=-400 the bottom edge is 0, which is not
     * >0, so it is hidden. Horizontal position is not checked.
     */
    fun updateVisibility(playerView: PlayerView, player: ExoPlayer) {
        val location = IntArray(2).also { playerView.getLocationOnScreen(it) }
        val screenHeight = Resources.getSystem().displayMetrics.heightPixels

        val isVisible = location[1] < screenHeight && location[1] + playerView.height > 0
        val wasVisible = visibleStates[player] ?: false
        val wasAutoPaused = autoPausedStates[player] ?: false
        if (isVisible && !wasVisible) {
            visibleStates[player] = true
            // A player this class paused when it left the screen is resumed with its stored mute
            // volume applied again.
            if (wasAutoPaused) {
                val volume = if (muteStates[player] ?: false) 0f else 1f
                try {
                    player.volume = volume
                    player.play()
                } catch (ise: IllegalStateException) {
                    reportError(
                        ise,
                        "Cannot control released player on visible: ${ise.message}",
                        ErrorType.PLAYER_ERROR
                    )
                    muteStates.remove(player)
                    visibleStates.remove(player)
                    autoPausedStates.remove(player)
                }
            } else if (player.playWhenReady && !player.isPlaying) {
                val volume = if (muteStates[player] ?: false) 0f else 1f
                try {
                    player.volume = volume
                    autoPausedStates[player] = true
                } catch (ise: IllegalStateException) {
                    reportError(
                        ise,
                        "Cannot set volume on released player: ${ise.message}",
                        ErrorType.PLAYER_ERROR
                    )
                    muteStates.remove(player)
                    visibleStates.remove(player)
                    autoPausedStates.remove(player)
                }
            }
        } else if (!isVisible && wasVisible) {
            visibleStates[player] = false
            // A player that is already paused or idle is not marked, so it stays paused when it
            // comes back.
            if (player.isPlaying) {
                try {
                    player.pause()
                    autoPausedStates[player] = true
                } catch (ise: IllegalStateException) {
                    reportError(
                        ise,
                        "Cannot pause released player: ${ise.message}",
                        ErrorType.PLAYER_ERROR
                    )
                    muteStates.remove(player)
                    visibleStates.remove(player)
                    autoPausedStates.remove(player)
                }
            }
        }
    }

    /**
     * Cancels jobs, detaches views, then stops and releases each player before clearing all state
     * maps and observer callbacks. Each player's teardown is caught separately, so one failure
     * does not skip the rest. It never sets released, so stopPlayer still works after a direct
     * call.
     */
    fun releaseAllPlayers() {
        try {
            try {
                playerJobs.values.forEach { it.cancel() }
                // Every branch clears the map, so no job entry is left even if a cancel throws.
                playerJobs.clear()
            } catch (ise: IllegalStateException) {
                playerJobs.clear()
            } catch (e: Exception) {
                playerJobs.clear()
            }

            // Detach every view first; a dead handler thread only skips the view work
            try {
                playerMap.keys.forEach { playerView ->
                    try {
                        playerView.player = null
                    } catch (ise: IllegalStateException) {
                        reportError(
                            ise,
                            "Handler thread is dead, skipping playerView.player = null: ${ise.message}",
                            ErrorType.PLAYER_ERROR
                        )
                    } catch (e: Exception) {
                        reportError(
                            e,
                            "Error setting playerView.player = null: ${e.message}",
                            ErrorType.PLAYER_ERROR
                        )
                    }
                }
            } catch (ise: IllegalStateException) {
                reportError(
                    ise,
                    "Handler thread is dead, skipping all playerView operations: ${ise.message}",
                    ErrorType.PLAYER_ERROR
                )
            } catch (e: Exception) {
                reportError(
                    e,
                    "Error iterating playerMap: ${e.message}",
                    ErrorType.PLAYER_ERROR
                )
            }

            // toMap iterates a snapshot, so the live map can change or be cleared without
            // disturbing the loop.
            playerMap.toMap().forEach { (playerView, player) ->
                try {
                    playerView.player = null
                    player.setPlayWhenReady(false)
                    player.stop()
                    player.clearVideoSurface()
                    player.clearVideoSurface()
                    player.release()
                } catch (e: Exception) {
                    reportError(
                        e,
                        "Error releasing individual player: ${e.message}",
                        ErrorType.PLAYER_ERROR
                    )
                }
            }
            playerMap.clear()
            muteStates.clear()
            visibleStates.clear()
            autoPausedStates.clear()
            // Observers lose their callback before the map drops them.
            observers.values.forEach { it.clearCallback() }
            observers.clear()
        } catch (e: Exception) {
            reportError(
                e,
                "Error in releaseAllPlayers: ${e.message}",
                ErrorType.PLAYER_ERROR
            )
        }
    }

    /**
     * Returns a FrameLayout holding a new PlayerView and a hidden mute button. The player starts
     * muted, its load is launched on the IO dispatcher, and click, scroll and pre-draw listeners
     * are attached through setupAdInteractions.
     */
    fun createAdView(
        context: Context,
        videoAd: VideoAd,
        isPixels: Boolean,
        width: Int,
        height: Int,
        cliUbid: String,
        onAdClick: ((Map<String, Any?>) -> Unit)?
    ): FrameLayout {
        // Without isPixels, width and height are dp: 300 at density 2.0 gives 600 px.
        val widthPx = if (isPixels) width else (width * context.resources.displayMetrics.density).toInt()
        val heightPx = if (isPixels) height else (height * context.resources.displayMetrics.density).toInt()

        val exoPlayer = ExoPlayer.Builder(context).build()
        val playerView = PlayerView(context).apply {
            layoutParams = FrameLayout.LayoutParams(widthPx, heightPx, Gravity.CENTER)
            useController = false
        }

        // Defaults are muted, not yet visible and not auto-paused, so the first updateVisibility
        // that finds the view on screen treats it as entering.
        muteStates[exoPlayer] = true
        visibleStates[exoPlayer] = false
        autoPausedStates[exoPlayer] = false

        val muteButton = ImageButton(context).apply {
            // muteStates was just set to true, so this always picks "mute".
            val iconRes = if (muteStates[exoPlayer] ?: false) "mute" else "unmute"
            val drawableId = context.resources.getIdentifier(iconRes, "drawable", context.packageName)
            setImageResource(drawableId)
            setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN)
            scaleType = ImageView.ScaleType.FIT_CENTER
            adjustViewBounds = true
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setStroke(3, Color.BLACK)
                setColor(Color.WHITE)
            }

            layoutParams = FrameLayout.LayoutParams(
                (24 * context.resources.displayMetrics.density).toInt(),
                (24 * context.resources.displayMetrics.density).toInt(),
                Gravity.BOTTOM or Gravity.END
            ).apply {
                bottomMargin = (50 * context.resources.displayMetrics.density).toInt()
                marginEnd = (16 * context.resources.displayMetrics.density).toInt()
                marginStart = (16 * context.resources.displayMetrics.density).toInt()
            }

            visibility = View.GONE
            setOnClickListener {
                // Clicks go through toggleMute with this same button, so the icon follows the
                // flag.
                toggleMute(this, videoAd, cliUbid, exoPlayer)
            }
        }

        val job = coroutineScope.launch(Dispatchers.IO) {
            VideoLoadJob(videoAd,this@VideoAdManager, exoPlayer, playerView, context, cliUbid,muteButton).run()
        }
        // Keyed by view so releasePlayer can cancel the load belonging to that view.
        playerJobs[playerView] = job
        setupAdInteractions(videoAd, cliUbid, playerView, onAdClick,exoPlayer)

        val layout = FrameLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(widthPx, heightPx)
            addView(playerView, FrameLayout.LayoutParams(widthPx, heightPx, Gravity.CENTER))
            addView(muteButton, FrameLayout.LayoutParams(90, 90, Gravity.BOTTOM or Gravity.END).apply {
                bottomMargin = 26
            })
        }

        return layout
    }

    /**
     * Builds the same structure as createAdView with sizes always in dp. Its button comes from
     * createIconButton and runs InlineMuteToggleAction on click. Scroll and pre-draw listeners are
     * registered directly, and no click listener is set on the player view.
     */
    fun createInlineAdView(
        context: Context,
        videoAd: VideoAd,
        widthDp: Int,
        heightDp: Int,
        cliUbid: String
    ): FrameLayout {
        val widthPx = dpToPx(context, widthDp)
        // Width goes through dpToPx, while height is multiplied by density here.
        val heightPx = (heightDp * context.resources.displayMetrics.density).toInt()

        val exoPlayer = ExoPlayer.Builder(context).build()
        val playerView = PlayerView(context).apply {
            layoutParams = FrameLayout.LayoutParams(widthPx, heightPx, Gravity.CENTER)
            useController = false
        }

        muteStates[exoPlayer] = true
        visibleStates[exoPlayer] = false
        autoPausedStates[exoPlayer] = false

        val buttonSizePx = (36 * context.resources.displayMetrics.density).toInt()
        val iconRes = if (muteStates[exoPlayer] ?: false) "mute" else "unmute"
        val drawableRes = context.resources.getIdentifier(iconRes, "drawable", context.packageName)

        val marginEnd = (10 * context.resources.displayMetrics.density).toInt()

        val muteToggleAction = InlineMuteToggleAction(
            adManager = this,
            videoAd = videoAd,
            cliUbid = cliUbid,
            player = exoPlayer
        )
        val muteButton = createIconButton(
            context = context,
            imageRes = drawableRes,
            sizePx = buttonSizePx,
            gravity = Gravity.BOTTOM or Gravity.RIGHT,
            marginTopPx = 0,
            marginRightPx = marginEnd,
            onClick = muteToggleAction
        )
        // The action has to exist before createIconButton can take it, so the button it toggles is
        // handed to it afterwards.
        muteToggleAction.button = muteButton

        muteButton.visibility = View.GONE

        val job = coroutineScope.launch(Dispatchers.IO) {
            VideoLoadJob(videoAd,this@VideoAdManager, exoPlayer, playerView, context, cliUbid,muteButton).run()
        }
        playerJobs[playerView] = job

        playerView.viewTreeObserver.addOnScrollChangedListener {
            updateVisibility(playerView,exoPlayer)
        }

        playerView.viewTreeObserver.addOnPreDrawListener(
            PreDrawAdImpressionListener(
                playerView,
                this@VideoAdManager,
                videoAd,
                cliUbid
            )
        )

        val layout = FrameLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(widthPx, heightPx)
            addView(playerView, FrameLayout.LayoutParams(widthPx, heightPx, Gravity.CENTER))
            addView(muteButton, FrameLayout.LayoutParams(90, 90, Gravity.BOTTOM or Gravity.END).apply {
                bottomMargin = 26
            })
        }

        return layout
    }

    /**
     * Halts whatever player the view currently holds, ignoring IllegalStateException from an
     * unusable player. It then always goes through releasePlayer, which also cancels the job and
     * clears the per-player state.
     */
    fun stopPlayer(playerView: PlayerView?) {
        if (released.get()) return
        if ( playerView != null) {
            try {
                playerView.player?.apply {
                    playWhenReady = false
                    stop()
                    clearVideoSurface()
                }
            } catch (ex: IllegalStateException) {
            }
            releasePlayer(playerView)
        }
    }

    /**
     * Cancels the load job, removes the player from playerMap, detaches the view and stops the
     * player. It then drops its flags and observer callback, and calls release() last. A null view
     * does nothing, and a view absent from playerMap is only detached. Any failure is reported,
     * not thrown.
     */
    fun releasePlayer(playerView: PlayerView?) {
        try {
            if (playerView != null) {
                playerJobs.remove(playerView)?.cancel()
                val player = playerMap.remove(playerView)
                playerView.player = null
                if (player != null) {
                    player.playWhenReady = false
                    player.stop()
                    player.clearVideoSurface()
                    muteStates.remove(player)
                    visibleStates.remove(player)
                    autoPausedStates.remove(player)
                    observers.remove(player)?.clearCallback()
                    player.release()
                }
            }
        } catch (e: Exception) {
            reportError(
                e,
                "releasePlayer failed: ${e.message}",
                ErrorType.PLAYER_ERROR
            )
        }
    }



    /**
     * Pauses every other mapped player and plays this view's player. A view not in playerMap still
     * pauses all the others and plays nothing. autoPausedStates is not updated here.
     */
    fun playOnlyView(playerView: PlayerView) {
        playerMap.entries.forEach { (view, player) ->
            if (view != playerView) player.pause()
        }

        playerMap[playerView]?.play()
    }




    /**
     * compareAndSet lets the body run only once, even when called from several threads; later
     * calls return at once. On an IllegalStateException it clears every map without touching the
     * players.
     */
    fun safeRelease() {
        if (released.compareAndSet(false, true)) {
            try {
                releaseAllPlayers()
            } catch (ise: IllegalStateException) {
                reportError(
                    ise,
                    "Handler thread is dead, performing minimal cleanup: ${ise.message}",
                    ErrorType.PLAYER_ERROR
                )

                // Minimal cleanup that doesn't rely on handler thread
                try {
                    playerJobs.clear()
                    playerMap.clear()
                    muteStates.clear()
                    visibleStates.clear()
                    autoPausedStates.clear()
                    observers.values.forEach { it.clearCallback() }
                    observers.clear()
                    // From here on reportError drops errors, since no callback is left.
                    errorCallback = null
                } catch (e: Exception) {
                    reportError(
                        e,
                        "Error during minimal cleanup: ${e.message}",
                        ErrorType.PLAYER_ERROR
                    )
                }
            } catch (e: Exception) {
                reportError(
                    e,
                    "Error during safe release: ${e.message}",
                    ErrorType.PLAYER_ERROR
                )
            }
        }
    }





    /**
     * Uses a caller-supplied player and returns the bare view. width and height are taken as
     * pixels without conversion, the player is seeded as muted, and VideoLoadJob gets null for the
     * mute button.
     */
    fun createPlayerView(
        context: Activity,
        videoAd: VideoAd,
        width: Int,
        height: Int,
        cliUbid: String,
        onAdClick: ((Map<String, Any?>) -> Unit)?,
        exoPlayer: ExoPlayer
    ): PlayerView {
        val playerView = PlayerView(context).apply {
            layoutParams = FrameLayout.LayoutParams(width, height, Gravity.CENTER)
            useController = false
        }

        muteStates[exoPlayer] = true
        visibleStates[exoPlayer] = false
        autoPausedStates[exoPlayer] = false

        val job = coroutineScope.launch(Dispatchers.IO) {
            VideoLoadJob(videoAd, this@VideoAdManager, exoPlayer, playerView, context, cliUbid, null).run()
        }
        playerJobs[playerView] = job
        setupAdInteractions(videoAd, cliUbid, playerView, onAdClick, exoPlayer)
        return playerView
    }

    /**
     * Wraps the cause in SdkException with the error type's code and forwards the code, message
     * and exception. Nothing happens while errorCallback is null.
     */
    fun reportError(e: Exception?, customMessage: String, error: ErrorType) {
        val sdkException = SdkException(error.code, customMessage, e)
        errorCallback?.onError(sdkException.errorCode, sdkException.errorMessage, sdkException)
    }
    companion object {
        /**
         * Only constructs a PlaybackStateListener from its arguments; button may be null.
         */
        fun createObserver(
            button: ImageButton?,
            player: ExoPlayer,
            view: PlayerView,
            adManager: VideoAdManager,
            videoAd: VideoAd,
            cliUbid: String
        ): PlaybackStateListener {
            return PlaybackStateListener(button, player, view, adManager, videoAd, cliUbid)
        }
    }
}
