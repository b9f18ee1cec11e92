/*
 * Downloads an ad image from the ad's element URL on the IO dispatcher. A GIF is decoded with
 * ImageDecoder so it can animate, and any other format is decoded to a bitmap. On the main thread
 * the image is set and attachImpressionTracker then wires up tracking: it fires the impression
 * listener, registers a pre-draw listener that reports an impression once the view is mostly
 * visible, registers an attach-state listener that cleans up on detach, and adds a click listener
 * for non-priority ads. impressionListener and errorCallback are read only when a load finishes,
 * so they must be set before that.
 */
package ads.carousel

import ads.widget.adToMap
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.os.Build
import android.widget.FrameLayout
import android.widget.ImageView
import app.ads.callback.AdEventCallback
import app.error.SdkException
import com.ai.osmos.models.ads.ImageAd
import com.ai.osmos.utils.error.ErrorCallback
import java.net.URL
import java.nio.ByteBuffer
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ImageAdLoader(
    val coroutineScope: CoroutineScope,
    val adTracker: AdEventCallback
) {
    /**
     * Set through setImpressionListener and read after each successful load.
     */
    internal var impressionListener: AdListenerAdapter? = null
    /**
     * When null, load failures are dropped without any report.
     */
    var errorCallback: ErrorCallback? = null

    fun loadAdImage(
        ad: ImageAd,
        imageView: ImageView,
        cliUbid: String,
        isPriority: Boolean?,
        clickCallback: ((Map<String, Any?>) -> Unit)?
    ) {
        val url = ad.elements?.value

        // The network fetch and decoding stay off the main thread; only the view updates switch to
        // Main.
        coroutineScope.launch(Dispatchers.IO) {
            try {
                // A missing element or value ends the job quietly, without calling errorCallback.
                if (url == null) return@launch

                // Extension checks ignore case
                val lowerCaseUrl = url.lowercase()

                // The SVG check throws into the catch below, so an SVG reaches errorCallback like
                // any other failure.
                if (lowerCaseUrl.endsWith(".svg")) {
                    // .svg content is not supported
                    throw SdkException(0)
                } else if (lowerCaseUrl.endsWith(".gif")) {
                    // Use ImageDecoder for GIF files to preserve animation
                    URL(url).openStream().use { inputStream ->
                        val imageData = inputStream.readBytes()
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            val source = ImageDecoder.createSource(ByteBuffer.wrap(imageData))
                            val drawable = ImageDecoder.decodeDrawable(source)
                            // An animated drawable must be started or only its first frame shows.
                            if (drawable is AnimatedImageDrawable) {
                                drawable.start()
                            }
                            // Views may only be touched on the main thread, and the tracker is
                            // attached only after the image is set.
                            withContext(Dispatchers.Main) {
                                imageView.setImageDrawable(drawable)
                                attachImpressionTracker(
                                    this@ImageAdLoader, ad, imageView, cliUbid, isPriority == true, clickCallback
                                )
                            }
                        }
                    }
                } else {
                    // BitmapFactory returns null for data it cannot decode; the non-null Bitmap
                    // type turns that into an exception, which the catch handles.
                    URL(url).openStream().use { inputStream ->
                        val bitmap: Bitmap = BitmapFactory.decodeStream(inputStream)
                        withContext(Dispatchers.Main) {
                            imageView.setImageBitmap(bitmap)
                            attachImpressionTracker(
                                this@ImageAdLoader, ad, imageView, cliUbid, isPriority == true, clickCallback
                            )
                        }
                    }
                }
            } catch (exception: Exception) {
                // Network, decoding and format failures are all reported under the same
                // unsupported-format code.
                reportError("Image load failed: ${exception.message}", exception)
            }
        }
    }
    
    /**
     * Affects only loads that finish after this call.
     */
    fun setImpressionListener(listener: (ImageAd, String) -> Unit) {
        this.impressionListener = AdListenerAdapter(listener)
    }

    fun setClickListener(
        imageView: ImageView,
        ad: ImageAd,
        cliUbid: String,
        clickCallback: ((Map<String, Any?>) -> Unit)?
    ) {
        // This replaces any earlier click listener on the view. Each click first gives the caller
        // the ad map, then reports the click.
        imageView.setOnClickListener {
            clickCallback?.invoke(ad.adToMap())
            adTracker.reportClick(ad.uclid, cliUbid)
        }
    }

    private fun reportError(
        customMessage: String,
        originalException: Exception?
    ) {
        // Keeps the custom message and the underlying exception as its cause.
        val sdkException = SdkException("ERROR_UNSUPPORTED_IMAGE_FORMAT", customMessage, originalException)

        // Cache original reference for null safety
        this.errorCallback?.let { errorCallback ->
            errorCallback.onError(sdkException.errorCode, sdkException.errorMessage, sdkException)
        }
    }
    
    companion object {
        /**
         * The two empty references let each listener remove the other. After reporting, the
         * pre-draw listener drops the attach listener; on detach, the attach listener drops the
         * pre-draw listener. An impression is therefore reported at most once per call, and
         * nothing stays registered once the view is detached first.
         */
        internal fun attachImpressionTracker(
            renderer: ImageAdLoader,
            ad: ImageAd,
            imageView: ImageView,
            cliUbid: String,
            isPriority: Boolean,
            clickCallback: ((Map<String, Any?>) -> Unit)?
        ) {
            // This fires on each successful load, whether or not the view is visible, unlike the
            // reportImpression call in the pre-draw listener.
            renderer.impressionListener?.invoke(ad, cliUbid)

            val preDrawListenerRef = Ref.ObjectRef<ImpressionPreDrawListener?>()
            val attachStateListenerRef = Ref.ObjectRef<AttachStateListener?>()

            preDrawListenerRef.element = ImpressionPreDrawListener(
                imageView, renderer, ad, cliUbid, attachStateListenerRef
            )

            attachStateListenerRef.element = AttachStateListener(preDrawListenerRef, imageView)

            imageView.addOnAttachStateChangeListener(attachStateListenerRef.element)
            imageView.getViewTreeObserver().addOnPreDrawListener(preDrawListenerRef.element)

            // only attach click listener if the ad is not priority
            if (!isPriority) {
                // Priority loads, such as those from loadImage, get no click handling.
                renderer.setClickListener(imageView, ad, cliUbid, clickCallback)
            }
        }

        /**
         * Sizes are converted from dp by screen density unless isPx is set. For example, 100 at
         * density 2.75 gives 275 px, and fractions are dropped by toInt. The image is centred in a
         * FrameLayout and scaled to fit without cropping.
         */
        fun createImageView(context: Context, width: Int, height: Int, isPx: Boolean): ImageView {
            val widthPx = if (isPx) {
                width
            } else (width * context.getResources().getDisplayMetrics().density).toInt()
            val heightPx = if (isPx) {
                height
            } else (height * context.getResources().getDisplayMetrics().density).toInt()
            return ImageView(context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    widthPx,
                    heightPx
                ).apply {
                    gravity = android.view.Gravity.CENTER
                }
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
        }
        
        /**
         * Load an image from a URL
         */
        fun loadImage(renderer: ImageAdLoader, imageAd: ImageAd, imageView: ImageView, cliUbid: String) {
            // Passes priority true and no click callback, so no click listener is attached.
            renderer.loadAdImage(imageAd, imageView, cliUbid, true, null)
        }
    }
}
