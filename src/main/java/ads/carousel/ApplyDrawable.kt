/*
 * Drawable counterpart of applyBitmap: the image is set first, then the same impression tracking
 * is attached.
 */
package ads.carousel

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.ai.osmos.models.ads.ImageAd

/**
 * Shows the loaded drawable, then attaches impression tracking. A null priority counts as false.
 */
public fun applyDrawable(
    imageView: ImageView, resource: Drawable, imageLoader: ImageAdLoader, ad: ImageAd,
    cliUbid: String, isPriority: Boolean?, callback: (Any?) -> Unit
) {
    imageView.setImageDrawable(resource)
    // Runs after the image is set, so tracking starts with the view already showing the ad.
    ImageAdLoader.attachImpressionTracker(imageLoader, ad, imageView, cliUbid, isPriority ?: false, callback)
}
