/*
 * Shows one image or video ad in a non-cancelable popup dialog sized in pixels or dp and placed at
 * absolute coordinates or by gravity. The close button starts hidden and appears after a coroutine
 * delay. Renderers for each ad type are created once and shared across calls to show. Each timer
 * job is tracked so that dismissing the dialog or calling cleanup cancels pending timers and
 * releases the video renderer. Every failure goes to errorCallback instead of being thrown.
 */
package ads.carousel

import ads.widget.dpToPx
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import app.ads.callback.AdEventCallback
import app.error.SdkException
import com.ai.osmos.ads.views.Coordinates
import com.ai.osmos.models.ads.AdType
import com.ai.osmos.models.ads.BaseAd
import com.ai.osmos.models.ads.ImageAd
import com.ai.osmos.models.ads.VideoAd
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Both renderers are built from the same scope and tracker and reused for every popup this
 * instance shows.
 */
class InterstitialPopup(private val coroutineScope: CoroutineScope, adTracker: AdEventCallback) {
    private var dialog: Dialog? = null
    internal val imageRenderer = ImageAdLoader(coroutineScope, adTracker)
    internal val videoRenderer = VideoAdManager(coroutineScope, adTracker)
    /**
     * Holds the close-button timer jobs, which releaseResources cancels and clears.
     */
    private val activeJobs = mutableListOf<Job>()
    /**
     * Receives every error reported here; when it is null, those errors are dropped.
     */
    var errorCallback: ErrorCallback? = null

    fun show(context: Context, ad: BaseAd, cliUbid: String, height: Int, width: Int, popupPosition: Int?, popupAbsolutePosition: Coordinates?, isAbsolute: Boolean, onAdClick: ((Map<String, Any?>) -> Unit)?, popupCloseButtonDelay: Int?) {
        try {
            // With isAbsolute the given size is already in pixels; otherwise it is treated as dp
            // and converted.
            val widthPx = (if (isAbsolute) width else dpToPx(context, width))
            val heightPx = (if (isAbsolute) height else dpToPx(context, height))

            dialog = Dialog(context).apply popup@{
                window?.let { w ->
                    w.setLayout(widthPx, heightPx)
                    w.setBackgroundDrawableResource(android.R.color.transparent)
                    val params = w.attributes
                    when {
                        // Both x and y must be nonzero, so coordinates such as (0, 120) take the
                        // gravity branch below.
                        popupAbsolutePosition != null && (popupAbsolutePosition.x != 0 && popupAbsolutePosition.y != 0) -> {
                            // TOP|START makes params.x and params.y offsets from the window's
                            // top-left corner.
                            params.gravity = Gravity.TOP or Gravity.START
                            params.x = popupAbsolutePosition.x
                            params.y = popupAbsolutePosition.y
                        }
                        // Otherwise, with or without coordinates, the requested position applies.
                        else -> {
                            // Only bottom and center are supported; anything else falls back to center
                            val gravityValue = when (popupPosition) {
                                Gravity.BOTTOM -> Gravity.BOTTOM
                                Gravity.CENTER -> Gravity.CENTER
                                else -> Gravity.CENTER
                            }
                            w.setGravity(gravityValue)
                        }
                    }
                    w.attributes = params
                }
                // The back key and outside taps cannot close the popup, so only the close button
                // or cleanup dismisses it.
                setCancelable(false)

                val mainLayout = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER
                    layoutParams = LinearLayout.LayoutParams(widthPx, heightPx)
                }
                val closeButton = ImageButton(context).apply {
                    setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
                    background = null
                    // INVISIBLE rather than GONE keeps the button's space, so the ad does not
                    // shift when the button appears.
                    visibility = View.INVISIBLE
                    val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.END }
                    layoutParams = params
                    // Dismissing here fires the dismiss listener set below, which releases
                    // resources.
                    setOnClickListener { this@popup.dismiss() }
                }
                mainLayout.addView(closeButton)

                // Reveals the close button once the configured delay has passed
                val timerJob = coroutineScope.launch { delay(getPopupCloseButtonDelayMillis(popupCloseButtonDelay).toLong()); closeButton.visibility = View.VISIBLE }
                // The delay is seconds times 1000, so null gives 3000 ms and 5 gives 5000 ms.
                activeJobs.add(timerJob)

                when (ad.elementsType) {
                    AdType.IMAGE -> {
                        val imageAd = ad as ImageAd
                        // Gets the caller's raw width and height together with isAbsolute, not
                        // widthPx and heightPx.
                        val imageView = ImageAdLoader.createImageView(context, width, height, isAbsolute)
                        mainLayout.addView(imageView)
                        // The layout is set as content before the image load starts.
                        setContentView(mainLayout)
                        imageRenderer.loadAdImage(imageAd, imageView, cliUbid, isPriority = false, clickCallback = ImageAdCallbackWrapper(onAdClick, imageAd))
                    }
                    AdType.VIDEO -> {
                        val videoAd = ad as VideoAd
                        mainLayout.addView(videoRenderer.createAdView(context, videoAd, isAbsolute, width, height, cliUbid, VideoAdCallbackWrapper(onAdClick, videoAd)))
                        setContentView(mainLayout)
                    }
                    else -> {
                        val configErr = SdkException(errorCode = "ERROR_CONFIGURATION", errorMessage = "Unsupported AdType: ${ad.elementsType}", cause = null)
                        errorCallback?.onError(configErr.errorCode, configErr.errorMessage, configErr)
                        timerJob.cancel()
                        activeJobs.remove(timerJob)
                        // This returns from show itself, so the dialog is never shown and the
                        // field keeps its previous value.
                        return
                    }
                }
                // The field assignment on the outer statement happens only after this block ends,
                // so it is set here first, before the dialog can be shown or dismissed.
                this@InterstitialPopup.dialog = this
                setOnDismissListener { dialog ->
                    this@InterstitialPopup.dialog = null
                    releaseResources()
                }
                // Only show while the host activity is still alive
                val activity = context as? Activity
                // A context that is not an Activity also lands in the else branch, leaving the
                // dialog built but never shown.
                if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                    show()
                } else {
                    timerJob.cancel()
                    activeJobs.remove(timerJob)
                }
            }
        } catch (e: Exception) {
            // Any exception while building or showing the popup is reported as ERROR_UNKNOWN and
            // is not rethrown.
            val sdkError = SdkException(cause = e, errorCode = "ERROR_UNKNOWN", errorMessage = "Failed to show interstitial popup: ${e.message}")
            errorCallback?.onError(sdkError.errorCode, sdkError.errorMessage, sdkError)

        }
    }

    fun cleanup() {
        try {
            // Dismissing a shown dialog also runs its dismiss listener, so releaseResources can
            // run twice here.
            dialog?.dismiss()
            dialog = null
            releaseResources()
        } catch (e: Exception) {
            val sdkError = SdkException(cause = e, errorCode = "ERROR_UNKNOWN", errorMessage = "Error during cleanup: ${e.message}")
            errorCallback?.onError(sdkError.errorCode, sdkError.errorMessage, sdkError)
        }
    }

    fun releaseResources() {
        try {
            activeJobs.forEach { it.cancel() }
            activeJobs.clear()
            videoRenderer.safeRelease()
            // Later impression events from the image loader go to the no-op callback.
            imageRenderer.setImpressionListener(NoOpAdCallback.NO_OP)
        } catch (e: Exception) {
            val sdkError = SdkException(cause = e, errorCode = "ERROR_UNKNOWN", errorMessage = "Error during resource cleanup: ${e.message}")
            errorCallback?.onError(sdkError.errorCode, sdkError.errorMessage, sdkError)
        }
    }

    /** The close button's delay: seconds (3 when unset) as milliseconds. */
    private fun getPopupCloseButtonDelayMillis(seconds: Int?): Int = (seconds ?: 3) * 1000
}
