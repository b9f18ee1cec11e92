/*
 * Provides an abstract FrameLayout base for ad views, with a coroutine scope, a lazily built event
 * tracker, listener slots for the app, media-format checks and a size and position calculator. The
 * format checks send each failure through reportError to the optional error callback, so the
 * caller gets false and the app gets an error code. Sizes are capped at 80% of the display, and
 * positions are pulled back so the view stays on screen. On detach, all listeners are cleared, and
 * the view's own coroutines are cancelled when the context has no lifecycle.
 */
package ads

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.view.View
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.ads.callback.AdEventCallback
import app.ads.callback.CoroutineEventTracker
import app.ads.callback.WorkManagerTracker
import app.error.ErrorType
import app.error.SdkException
import com.ai.osmos.ads.views.Coordinates
import com.ai.osmos.core.Config
import com.ai.osmos.models.ads.BaseAd
import com.ai.osmos.models.ads.ImageAd
import com.ai.osmos.models.ads.VideoAd
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren

abstract class AdView(
    context: Context,
    attrs: AttributeSet? = null,
    private val config: Config
) : FrameLayout(context, attrs) {
    /**
     * Parent only of the fallback scope; being a SupervisorJob, one failing coroutine does not
     * cancel its siblings. Unused when the context is a LifecycleOwner.
     */
    private val job: CompletableJob = SupervisorJob()
    /**
     * A LifecycleOwner context supplies its own scope. Otherwise this view owns a main-thread
     * scope, whose coroutines are cancelled on detach.
     */
    val coroutineScope: CoroutineScope =
        (context as? LifecycleOwner)?.lifecycleScope
            ?: CoroutineScope(Dispatchers.Main + job)

    /**
     * Built on first access, when coroutineScope is already set because it is declared above.
     * Falls back to the view's context if applicationContext is null.
     */
    val adTracker: AdEventCallback by lazy {
        val applicationContext = context.applicationContext ?: context
        val eventTracker = CoroutineEventTracker(coroutineScope, config)
        WorkManagerTracker(applicationContext, eventTracker, config)
    }

    /** The view a manager hands to the app. */
    abstract val view: View

    abstract fun loadAd(adData: Map<String, Any>, context: Context)

    abstract fun loadAd(adData: Map<String, Any>, activity: Activity?)

    /**
     * Volatile so a listener set or cleared on one thread is seen on another; all three are reset
     * to null on detach.
     */
    @Volatile
    var adClickedListener: ((Map<String, Any?>) -> Unit)? = null

    @Volatile
    var onViewLoadListener: ((ImageAd, String) -> Unit)? = null

    @Volatile
    var itemClickedListener: ((Map<String, Any?>, Map<String, Any?>, String) -> Unit)? =
        null

    /**
     * Set through setErrorCallback and read only by reportError; without it, errors are dropped
     * silently.
     */
    @Volatile
    private var errorCallback: ErrorCallback? = null

    fun setAdClickListener(listener: (Map<String, Any?>) -> Unit) {
        adClickedListener = listener
    }

    fun setAdItemClickListener(listener: (Map<String, Any?>, Map<String, Any?>, String) -> Unit) {
        itemClickedListener = listener
    }

    fun setViewLoadListener(listener: (ImageAd, String) -> Unit) {
        onViewLoadListener = listener
    }

    fun setErrorCallback(callback: ErrorCallback?) {
        this.errorCallback = callback
    }

    fun clearErrorCallback() {
        this.errorCallback = null
    }

    /**
     * Returns width first, then height, each 80% of the full display from system metrics, e.g.
     * 1080x2400 gives (864, 1920).
     */
    val screenHeightWidth: Pair<Int, Int>
        get() {
            val width = Resources.getSystem().displayMetrics.widthPixels
            val height = Resources.getSystem().displayMetrics.heightPixels

            val maxHeight = (height * 0.80f).toInt()
            val maxWidth = (width * 0.80f).toInt()

            return Pair(maxWidth, maxHeight)
        }

    /**
     * Each axis falls back on its own, e.g. (null, 250, 320, 50) gives (320, 250).
     */
    internal fun pickSize(
        adWidth: Int?,
        adHeight: Int?,
        defaultWidth: Int,
        defaultHeight: Int
    ): Pair<Int, Int> {
        val w = adWidth ?: defaultWidth
        val h = adHeight ?: defaultHeight
        return Pair(w, h)
    }

    protected fun reportError(message: String, type: ErrorType) {
        val exception = SdkException(message, type)
        errorCallback?.onError(exception.errorCode, exception.errorMessage, exception)
    }

    /**
     * Null and non-image ads pass. The extension is the text after the last dot with any query
     * removed, e.g. "a.JPG?w=1" becomes "jpg"; a URL with no dot yields an empty extension and
     * fails.
     */
    internal fun isSupportedImageFormat(ad: BaseAd?): Boolean {
        if (ad !is ImageAd) return true
        val originalUrl = ad.elements.value.trim().lowercase()
        val ext = originalUrl.substringAfterLast('.', "").substringBefore('?').lowercase()
        return isSupportedExtension(ext, AdFormat.IMAGE)
    }

    /**
     * Null and non-video ads pass. Checks run in order: the player UI class, then the extension
     * list, then the HLS or DASH class for streaming formats.
     */
    internal fun isSupportedVideoFormat(ad: BaseAd?): Boolean {
        if (ad !is VideoAd) return true

        try {
            Class.forName("androidx.media3.ui.PlayerView")
        } catch (e: ClassNotFoundException) {
            reportError(
                "ExoPlayer UI module is missing. Please include 'media3-ui' dependency in your app.",
                ErrorType.MISSING_PLAYER_UI
            )
            return false
        }

        val originalUrl = ad.elements.value.trim().lowercase()
        val ext = originalUrl.substringAfterLast('.', "").substringBefore('?')

        // The reason was already reported by isSupportedExtension.
        if (!isSupportedExtension(ext, AdFormat.VIDEO)) {
            return false
        }

        // Plain file formats need no extra module; m3u8 needs the HLS class and mpd the DASH class
        // on the classpath.
        return when (ext) {
            "mp4", "webm", "mov", "m4v", "mkv", "wmv" -> true
            "m3u8" -> {
                try {
                    Class.forName("androidx.media3.exoplayer.hls.HlsMediaSource")
                    true
                } catch (e: ClassNotFoundException) {
                    reportError(
                        "HLS support is missing. Please include 'media3-exoplayer-hls' dependency in your app.",
                        ErrorType.MISSING_HLS
                    )
                    false
                }
            }

            "mpd" -> {
                try {
                    Class.forName("androidx.media3.exoplayer.dash.DashMediaSource")
                    true
                } catch (e: ClassNotFoundException) {
                    reportError(
                        "DASH support is missing. Please include 'media3-exoplayer-dash' dependency in your app.",
                        ErrorType.MISSING_DASH
                    )
                    false
                }
            }

            else -> {
                reportError("Unsupported video format", ErrorType.UNSUPPORTED_FORMAT)
                false
            }
        }
    }

    /**
     * Exact, case-sensitive match, so callers lowercase first; on a miss, the error type's own
     * message is reported.
     */
    fun isSupportedExtension(ext: String, format: AdFormat): Boolean {
        val allowed = when (format) {
            AdFormat.IMAGE -> listOf("png", "jpg", "jpeg", "gif")
            AdFormat.VIDEO -> listOf("mp4", "webm", "mov", "m4v", "mkv", "wmv", "mpd", "m3u8")
        }

        if (ext !in allowed) {
            val errorType = when (format) {
                AdFormat.IMAGE -> ErrorType.UNSUPPORTED_IMAGE_FORMAT
                AdFormat.VIDEO -> ErrorType.UNSUPPORTED_FORMAT
            }
            reportError(errorType.message, errorType)
            return false
        }
        return true
    }

    /**
     * Only probes the classpath; no error is reported.
     */
    internal fun isRecyclerViewAvailable(): Boolean {
        return try {
            Class.forName("androidx.recyclerview.widget.RecyclerView")
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    /**
     * Gives an empty string for a null ad or a null cliUbid.
     */
    internal fun getCliUbid(ad: BaseAd?): String {
        return ad?.cliUbid ?: ""
    }

    /**
     * Caps each side at 80% of the display and flags isClamped if either side was cut. Then it
     * lowers x and y so the view fits with a 16px right and 34px bottom margin; it never raises
     * them. E.g. on a 1080x2400 screen, a 1000x300 ad at (500, 2300) becomes 864x300 at (200,
     * 2066), clamped.
     */
    internal fun computeLayout(
        adHeight: Int,
        adWidth: Int,
        coordinates: Coordinates?
    ): LayoutResult {
        val screenWidth = Resources.getSystem().displayMetrics.widthPixels
        val screenHeight = Resources.getSystem().displayMetrics.heightPixels

        val (maxWidth, maxHeight) = screenHeightWidth

        var isClamped = false
        if (adWidth > maxWidth || adHeight > maxHeight) {
            isClamped = true
        }

        val finalWidth = minOf(adWidth, maxWidth)
        val finalHeight = minOf(adHeight, maxHeight)

        // Keep the view inside the screen with a fixed margin
        val maxXPosition = screenWidth - finalWidth - 16
        val maxYPosition = screenHeight - finalHeight - 34

        val finalX = coordinates?.let {
            if (it.x > maxXPosition) maxXPosition else it.x
        }
        val finalY = coordinates?.let {
            if (it.y > maxYPosition) maxYPosition else it.y
        }

        // finalX and finalY are set whenever coordinates is, so the result is null only when no
        // coordinates were given.
        val finalCoordinates =
            if (coordinates != null && finalX != null && finalY != null) Coordinates(
                finalX,
                finalY
            )
            else null

        return LayoutResult(finalWidth, finalHeight, finalCoordinates, isClamped)
    }

    /**
     * Leaves one empty, GONE TextView, so the layout has a child but shows nothing.
     */
    internal fun showEmptyView(context: Context) {
        removeAllViews()
        val emptyView = TextView(context).apply {
            text = ""
            layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }
            visibility = GONE
        }
        addView(emptyView)
    }

    /**
     * Exceptions in cleanup are swallowed so that super.onDetachedFromWindow still runs. After
     * reattach, the listeners must be set again.
     */
    override fun onDetachedFromWindow() {
        try {
            // A lifecycleScope belongs to the LifecycleOwner, so only the view's own job's children
            // are cancelled here. The job itself stays active, so the scope works again when the
            // view is reattached.
            if (context !is LifecycleOwner) {
                job.takeIf { it.isActive }?.apply {
                    cancelChildren()
                }
            }

            adClickedListener = null
            onViewLoadListener = null
            itemClickedListener = null
            errorCallback = null
        } catch (e: Exception) {
        }
        super.onDetachedFromWindow()
    }
}
