/*
 * Shows an interstitial ad in an InterstitialAdView according to its element type. Image and video
 * ads must have a non-empty element value and a supported format. They are then sized and passed
 * to the view's interstitial controller. Any failed check, or any other type, shows the view's
 * empty view.
 */
package ads

import android.content.Context
import com.ai.osmos.ads.views.InterstitialAdView
import com.ai.osmos.models.ads.AdElement
import com.ai.osmos.models.ads.AdType
import com.ai.osmos.models.ads.BaseAd
import com.ai.osmos.models.ads.ImageAd
import com.ai.osmos.models.ads.VideoAd

internal class InterstitialRenderer(
    private val ad: BaseAd,
    private val view: InterstitialAdView,
    private val context: Context,
    private val ubid: String
) {
    fun render() {
        when (ad.elementsType) {
            AdType.IMAGE -> renderImage()
            AdType.VIDEO -> renderVideo()
            else -> view.showEmptyView(context)
        }
    }

    private fun renderImage() {
        val imageAd = ad as? ImageAd
        // True when the cast fails, elements is null, or its value is null or empty.
        if (imageAd?.elements?.value.isNullOrEmpty()) {
            view.showEmptyView(context)
            return
        }
        if (!view.isSupportedImageFormat(ad)) {
            view.showEmptyView(context)
            return
        }
        if (imageAd != null) {
            renderMedia(imageAd, imageAd.elements)
        }
    }

    private fun renderVideo() {
        val videoAd = ad as? VideoAd
        // Same checks as renderImage, but for the VideoAd cast and video formats.
        if (videoAd?.elements?.value.isNullOrEmpty()) {
            view.showEmptyView(context)
            return
        }

        if (!view.isSupportedVideoFormat(ad)) {
            view.showEmptyView(context)
            return
        }

        if (videoAd != null) {
            renderMedia(videoAd, videoAd.elements)
        }
    }

    private fun renderMedia(
        mediaAd: BaseAd,
        element: AdElement
    ) {
        // Sizes set on the view win over the element's own width and height; isClamped is later
        // passed on as isAbsolute.
        val (mediaLayoutWidth, mediaLayoutHeight, adjustedCoordinates, isClamped) = view.computeLayout(
            adHeight = view.adHeight ?: element.height,
            adWidth = view.adWidth ?: element.width,
            coordinates = view.coordinates
        )
        // Written back before show, so show gets the adjusted coordinates.
        view.coordinates = adjustedCoordinates
        // The element's size is passed as the default sizes.
        val (actualW, actualH) = view.pickSize(
            adWidth = mediaLayoutWidth,
            adHeight = mediaLayoutHeight,
            defaultWidth = element.width,
            defaultHeight = element.height
        )
        // The close button delay falls back to 3 when the element gives none.
        view.interstitialController.show(
            context = context,
            ad = mediaAd,
            cliUbid = ubid,
            height = actualH,
            width = actualW,
            popupPosition = view.alignment,
            popupAbsolutePosition = view.coordinates,
            isAbsolute = isClamped,
            onAdClick = view.adClickedListener,
            popupCloseButtonDelay = element.closeButtonSec ?: 3
        )
    }
}
