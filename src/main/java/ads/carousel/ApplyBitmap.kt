/*
 * Bitmap counterpart of applyDrawable: the image is set first, then the loader, ad, view, client
 * ubid and callback go to ImageAdLoader.attachImpressionTracker.
 */
package ads.carousel

import android.graphics.Bitmap
import android.widget.ImageView
import com.ai.osmos.models.ads.ImageAd

/**
 * Shows the bitmap, then attaches impression tracking. A null bitmap leaves the view empty, but
 * tracking is still attached.
 */
public fun applyBitmap(
    imageView: ImageView, resource: Bitmap?, imageLoader: ImageAdLoader, ad: ImageAd,
    cliUbid: String, isPriority: Boolean?, callback: (Any?) -> Unit
) {
    imageView.setImageBitmap(resource)
    // A null priority is passed on as false.
    ImageAdLoader.attachImpressionTracker(imageLoader, ad, imageView, cliUbid, isPriority ?: false, callback)
}
