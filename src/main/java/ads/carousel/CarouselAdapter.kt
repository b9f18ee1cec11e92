/*
 * Shows each element of one carousel ad as an image or inline video page in a RecyclerView. Each
 * element gets a one-element ImageAd or VideoAd built from the parent carousel ad's shared fields,
 * so loading, playback and click tracking run as for a standalone ad. Video players come from the
 * host's player controller and are stopped through it when their holder is recycled. Image and
 * video loads get an id of the parent cliUbid plus the page position, while click reports use the
 * unsuffixed cliUbid.
 */
package ads.carousel

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import ads.widget.adToMap
import com.ai.osmos.models.ads.AdElement
import com.ai.osmos.models.ads.CarouselAd
import com.ai.osmos.models.ads.CarouselAdElement
import com.ai.osmos.models.ads.ImageAd
import com.ai.osmos.models.ads.VideoAd

/**
 * [RecyclerView.Adapter] that renders the sequence of images and videos
 * in a carousel ad.
 *
 * ## Video ViewHolders
 * Each bind creates an inline player view through the host's player
 * controller and keeps its [PlayerView] so the player can be stopped when
 * the holder is recycled.
 *
 * ## Image ViewHolders
 * The image frame is rebuilt from scratch on every bind.
 *
 * ## Click handling
 * Both ViewHolder types attach a click listener that invokes [clickListener]
 * and then reports the click to the host's ad tracker.
 */
class CarouselAdapter(
   private val host: CarouselController,
   private val context: Context,
   private val items: List<CarouselAdElement>,
   private val carouselAd: CarouselAd,
   private val cliUbid: String,
   private val maxWidth: Int,
   private val maxHeight: Int,
   private val autoPlay: Boolean,
   private val clickListener: ((
       adMap: Map<String, Any?>,
       creativeMap: Map<String, Any?>,
       destinationUrl: String
   ) -> Unit)?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    /**
     * Only this value is compared against; every type that is not a video maps to 0 and is drawn
     * as an image.
     */
    private val  viewTypeVideo=1

    // 0 for images, viewTypeVideo for videos
    override fun getItemViewType(position: Int): Int =
        if (items[position].media.type.equals("video", true)) viewTypeVideo
        else 0

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The same bare container serves both types; its content is added only at bind time.
        val frameLayout = FrameLayout(context)
        return if (viewType == viewTypeVideo)
            VideoViewHolder(frameLayout)
        else
            ImageViewHolder(frameLayout)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // Only video holders hold a player to stop; image holders need no cleanup here.
        when (holder) {
            is VideoViewHolder -> host.playerController.stopPlayer(holder.playerView)
        }
        super.onViewRecycled(holder)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]

        // Sizes are clamped in dp before scaling, e.g. media width 400, maxWidth 300 and density
        // 2.0 give realWidth 300 and widthPx 600.
        val realWidth = minOf(item.media.width, maxWidth)
        val realHeight = minOf(item.media.height, maxHeight)
        // Calculate pixel dimensions from width and height
        val density = context.resources.displayMetrics.density
        val widthPx = (realWidth * density).toInt()
        val heightPx = (realHeight * density).toInt()

        when (holder) {
            is VideoViewHolder -> {
                // Holders are reused across positions, so the previous page's player or image must
                // be removed before the new one is added.
                holder.frame.removeAllViews()
                // The VideoAd's element carries the clamped dp size, and its cliUbid is the
                // parent's unsuffixed one, which the click handler below reports.
                val ad= VideoAd(
                    clientId = carouselAd.clientId,
                    au = carouselAd.au,
                    rank = carouselAd.rank,
                    clickTrackingUrl = carouselAd.clickTrackingUrl,
                    impressionTrackingUrl = carouselAd.impressionTrackingUrl,
                    uclid = carouselAd.uclid,
                    crt = carouselAd.crt,
                    elements = AdElement(
                        value = item.media.value,
                        height = realHeight,
                        width = realWidth,
                        type = item.media.type,
                        destinationUrl = item.destinationUrl
                    ),
                    adMetadata = carouselAd.adMetadata,
                    cliUbid = cliUbid
                )

                // The position suffix gives each page its own id, e.g. "abc" at position 2 becomes
                // "abc-2".
                val playerContainer= host.playerController.createInlineAdView(context,ad,realWidth,realHeight, cliUbid = "$cliUbid-$position")

                // Requires the controller's container to have a PlayerView as its first child;
                // otherwise the cast throws. The reference is kept so onViewRecycled can stop this
                // player.
                holder.playerView=playerContainer.getChildAt(0) as PlayerView

                // Set click listener on the frame layout
                holder.frame.setOnClickListener {
                    // The click callback is optional, but click tracking below runs whether or not
                    // it is set.
                    if (clickListener != null) {
                        val adMap = carouselAd.adToMap()
                        // The creative map reports the element's original media size, not the
                        // clamped size used for layout.
                        val creativeMap = mapOf(
                            "value" to item.media.value,
                            "height" to item.media.height,
                            "width" to item.media.width,
                            "type" to item.media.type,
                            "destination_url" to item.destinationUrl
                        )

                        // The callback runs before the tracker report, so the host sees the click
                        // first.
                        clickListener.invoke(
                            adMap,
                            creativeMap,
                            "${ad.elements.destinationUrl}"
                        )
                    }

                    // Trigger click tracking for video ads
                    ad.cliUbid?.let { cliUbid ->
                        host.adTracker.reportClick(
                            uclid = ad.uclid,
                            cliUbid = cliUbid
                        )
                    }
                }
                // The container is laid out at the density-scaled pixel size, so it stays within
                // maxWidth by maxHeight dp.
                holder.frame.addView(
                    playerContainer,
                    FrameLayout.LayoutParams(widthPx, heightPx)
                )
            }

            is ImageViewHolder -> {
                holder.frame.removeAllViews()
                // Unlike the video case, this element carries the pixel size (widthPx and
                // heightPx) rather than the clamped dp size.
                val adImage=ImageAd(
                    clientId = carouselAd.clientId,
                    au = carouselAd.au,
                    rank = carouselAd.rank,
                    clickTrackingUrl = carouselAd.clickTrackingUrl,
                    impressionTrackingUrl = carouselAd.impressionTrackingUrl,
                    uclid = carouselAd.uclid,
                    crt = carouselAd.crt,
                    elements = AdElement(
                        value = item.media.value,
                        height = heightPx,
                        width = widthPx,
                        type = item.media.type,
                        destinationUrl = item.destinationUrl
                    ),
                    adMetadata = carouselAd.adMetadata,
                    cliUbid = cliUbid
                )

                // The view is created at the clamped dp size; the frame below gives it the pixel
                // layout size.
                val imageView=ImageAdLoader.createImageView(context,realWidth,realHeight,autoPlay)

                // The loader gets the per-position id "$cliUbid-$position", matching the id scheme
                // used for video pages.
                ImageAdLoader.loadImage(
                    host.imageLoader,
                    adImage,
                    imageView,
                  "$cliUbid-$position"
                )

                // Set click listener on the frame layout
                holder.frame.setOnClickListener {
                    if (clickListener != null) {
                        val adMap = carouselAd.adToMap()
                        val creativeMap = mapOf(
                            "value" to item.media.value,
                            "height" to item.media.height,
                            "width" to item.media.width,
                            "type" to item.media.type,
                            "destination_url" to item.destinationUrl
                        )

                        clickListener.invoke(
                            adMap,
                            creativeMap,
                            "${adImage.elements.destinationUrl}"
                        )
                    }

                    // Trigger click tracking for image ads
                    val cliUbid = adImage.cliUbid
                    // Click tracking is skipped when the ad has no cliUbid.
                    if (cliUbid != null) {
                        host.adTracker.reportClick(
                            uclid = adImage.uclid,
                            cliUbid = cliUbid
                        )
                    }
                }

                // The image is added last, after its load has been started and the click listener
                // set.
                holder.frame.addView(
                    imageView,
                    FrameLayout.LayoutParams(widthPx, heightPx)
                )
            }
        }
    }


}
