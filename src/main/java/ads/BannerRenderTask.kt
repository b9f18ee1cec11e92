/*
 * Renders one fetched ad into a BannerAdView after clearing it, with elementsType picking the
 * image or the video branch. Each branch checks the ad's class, URL and format, takes a reference
 * size from the view or else the element, and runs it through computeLayout and pickSize. It then
 * builds the view and adds it to the banner, and any failed check ends in showEmptyView. Images
 * load through the view's shared viewLoader with banner impression and click listeners; videos are
 * built by bannerRenderer and sized here.
 */
package ads

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import ads.carousel.AdListenerAdapter
import ads.carousel.ImageAdLoader
import com.ai.osmos.ads.views.BannerAdView
import com.ai.osmos.models.ads.AdType
import com.ai.osmos.models.ads.BaseAd
import com.ai.osmos.models.ads.ImageAd
import com.ai.osmos.models.ads.VideoAd

/**
 * Render banner-ad after fetched.
 */
class BannerRenderTask(
    private val bannerView: BannerAdView,
    private val baseAd: BaseAd,
    private val context: Context,
    private val cliUbid: String
) {

    suspend fun run() {
        // Cleared first so a new render replaces the previous ad instead of stacking on it.
        bannerView.removeAllViews()

        // Types other than IMAGE and VIDEO leave the banner empty without showing the empty view.
        when (baseAd.elementsType) {
            AdType.IMAGE -> {
                // A mismatch between elementsType and the ad's class gives null here and ends in
                // the empty view.
                val ad = baseAd as? ImageAd
                val el = ad?.elements
                val imageUrl = el?.value
                // A missing element, a null or empty URL, or an unsupported image format shows the
                // empty view instead.
                if (ad != null && el != null && !imageUrl.isNullOrEmpty() && bannerView.isSupportedImageFormat(
                        baseAd
                    )
                ) {

                    // An explicit view size wins; otherwise the element's own dimensions are the
                    // reference.
                    val refHeight = bannerView.adHeight ?: el.height
                    val refWidth = bannerView.adWidth ?: el.width

                    // Banners pass null coordinates, so no stored position affects the layout.
                    val layout = bannerView.computeLayout(refHeight, refWidth, null)

                    // Takes the computed final size and the element's own size and yields the size
                    // the image view is built with.
                    val (width, height) = bannerView.pickSize(
                        layout.finalWidth,
                        layout.finalHeight,
                        el.width,
                        el.height
                    )

                    // The layout's isClamped flag goes in as the last argument; the video branch
                    // passes the same flag as isPixels.
                    val imageView =
                        ImageAdLoader.createImageView(context, width, height, layout.isClamped)

                    // The impression listener is set before loadAdImage so it is in place when
                    // loading starts.
                    bannerView.viewLoader.apply {
                        // Overwrites whatever impression listener the shared viewLoader held, so
                        // the latest render owns it.
                        impressionListener = AdListenerAdapter(BannerImageLoadedListener(bannerView))
                    }.loadAdImage(
                        ad = ad,
                        imageView = imageView,
                        cliUbid = cliUbid,
                        isPriority = false,
                        clickCallback = BannerImageClickListener(bannerView, ad)
                    )

                    // Added right after loading starts, so the image may arrive after the view is
                    // already in the banner.
                    bannerView.addView(imageView)
                }else{
                    bannerView.showEmptyView(context)
                }
            }

            AdType.VIDEO -> {
                // Null for any class other than VideoAd, which also ends in the empty view.
                val ad = baseAd as? VideoAd
                // An empty video URL or an unsupported video format shows the empty view instead.
                if (ad != null && ad.elements.value.isNotEmpty() && bannerView.isSupportedVideoFormat(
                        baseAd
                    )
                ) {
                    val refHeight = bannerView.adHeight ?: ad.elements.height
                    val refWidth = bannerView.adWidth ?: ad.elements.width
                    val layout = bannerView.computeLayout(refHeight, refWidth, null)
                    // pickSize returns width first.
                    val (width, height) = bannerView.pickSize(
                        layout.finalWidth,
                        layout.finalHeight,
                        ad.elements.width,
                        ad.elements.height
                    )
                    // Built first because createAdView takes it as onAdClick.
                    val clickListener = BannerVideoClickListener(bannerView, ad)
                    val view = bannerView.bannerRenderer.createAdView(
                        context = context,
                        videoAd = ad,
                        isPixels = layout.isClamped,
                        width = width,
                        height = height,
                        cliUbid = cliUbid,
                        onAdClick = clickListener
                    )
                    // Clamped sizes are used as given; otherwise they are scaled by display
                    // density, e.g. 300 at density 2.0 becomes 600.
                    val scaledWidth = if (layout.isClamped) width else {
                        (width * context.resources.displayMetrics.density).toInt()
                    }
                    val scaledHeight = if (layout.isClamped) height else {
                        (height * context.resources.displayMetrics.density).toInt()
                    }
                    // The video view is centred in the banner at the computed size.
                    val params = FrameLayout.LayoutParams(scaledWidth, scaledHeight)
                    params.gravity = Gravity.CENTER
                    // Set after createAdView returns, so these centred params are the ones the
                    // banner lays out with.
                    view.layoutParams = params
                    bannerView.addView(view)
                } else {
                    bannerView.showEmptyView(context)
                }
            }

            else -> {}
        }
    }
}
