/*
 * Shows a list of MultiAd items as carousel cards in a RecyclerView, choosing a player card or an
 * image card by each ad's element type. Every card is a plain FrameLayout. On bind, the ad is
 * copied into a VideoAd or an ImageAd whose element size is capped at maxWidth and maxHeight in
 * dp. That copy is built into a view through the controller's playerController, or through
 * ImageAdLoader with controller.imageLoader, and added at the pixel size. A click calls onAdClick
 * with the ad as a map and reports through controller.adTracker, and recycled video cards have
 * their player stopped.
 */
package ads.carousel

import ads.widget.adToMap
import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.ai.osmos.models.ads.AdElement
import com.ai.osmos.models.ads.ImageAd
import com.ai.osmos.models.ads.MultiAd
import com.ai.osmos.models.ads.VideoAd
import kotlin.math.min

/**
 * Adapter for a carousel of MultiAd items. Every entry in items must be a MultiAd, or view-type
 * lookup and binding throw ClassCastException.
 */
class MultiAdCarouselAdapter(
    private val controller: CarouselController,
    private val context: Context,
    private val items: List<Any>,
    private val maxWidth: Int,
    private val maxHeight: Int,
    private val autoPlay: Boolean,
    private val onAdClick: ((MutableMap<String, Any?>) -> Unit)?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Video cards use 1; every other card uses 0, which onCreateViewHolder turns into an image
     * holder.
     */
    private val videoViewType = 1

    override fun getItemViewType(position: Int): Int {
        val ad = items[position] as MultiAd
        // The match ignores case, so "VIDEO" or "Video" also gets the player layout. Every other
        // type, images included, uses view type 0.
        return if (ad.elements.type.equals("video", ignoreCase = true)) videoViewType else 0
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Each holder wraps a bare FrameLayout. The ad view inside it is built on every bind and
        // swapped in.
        val frame = FrameLayout(context)
        return if (viewType == videoViewType) {
            MultiAdVideoViewHolder(frame)
        } else {
            MultiAdImageViewHolder(frame)
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is MultiAdVideoViewHolder) {
            // Stops the player of a video card leaving the list, so a reused holder does not keep
            // playing.
            controller.playerController.stopPlayer(holder.playerView)
        }
        super.onViewRecycled(holder)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val ad = items[position] as MultiAd
        // Sizes are capped in dp before conversion. For example, an ad 400 wide with maxWidth 300
        // at density 2.0 gives 300 dp, which is 600 px.
        val width = min(ad.elements.width, maxWidth)
        val height = min(ad.elements.height, maxHeight)
        // toInt truncates, so 150 dp at density 2.75 gives 412 px, not 413.
        val scale = context.resources.displayMetrics.density
        val px = (width * scale).toInt()
        val py = (height * scale).toInt()

        if (holder is MultiAdVideoViewHolder) {
            // Clears the previous ad's view, because holders are reused across positions.
            holder.frame.removeAllViews()

            // The copy keeps every MultiAd field except the element size, which becomes the capped
            // dp values.
            val videoAd = VideoAd(
                clientId = ad.clientId,
                au = ad.au,
                rank = ad.rank,
                clickTrackingUrl = ad.clickTrackingUrl,
                impressionTrackingUrl = ad.impressionTrackingUrl,
                uclid = ad.uclid,
                crt = ad.crt,
                elements = AdElement(
                    value = ad.elements.value,
                    height = height,
                    width = width,
                    type = ad.elements.type,
                    destinationUrl = ad.elements.destinationUrl
                ),
                adMetadata = ad.adMetadata,
                cliUbid = ad.cliUbid
            )

            // The position is appended to the key, so two cards with the same cliUbid get
            // different keys.
            val container = controller.playerController.createInlineAdView(
                context, videoAd, width, height,
                "${videoAd.cliUbid}-$position"
            )

            // Expects the player view to be the container's first child. The cast throws
            // otherwise.
            val playerView = container.getChildAt(0) as PlayerView
            // Kept on the holder so onViewRecycled can stop this card's player.
            holder.playerView = playerView

            // A listener is added on every bind, holding the controller and this player view.
            playerView.addOnAttachStateChangeListener(PlayerAttachListener(controller, playerView))
            // The whole frame takes the click, not only the player inside it.
            holder.frame.setOnClickListener {
                // With no onAdClick the callback is skipped, but the click is still reported
                // below.
                onAdClick?.invoke(videoAd.adToMap())

                // Reporting needs a non-null cliUbid and uses it without the position suffix that
                // the view key carries.
                videoAd.cliUbid?.let { cliUbid ->
                    controller.adTracker.reportClick(
                        videoAd.uclid,
                        cliUbid
                    )
                }
            }
            // The layout uses the pixel sizes, while the AdElement carries the capped dp sizes.
            holder.frame.addView(container, FrameLayout.LayoutParams(px, py))

        } else if (holder is MultiAdImageViewHolder) {
            // Cleared for the same reason as in the video branch, since holders are reused.
            holder.frame.removeAllViews()

            val imageAd = ImageAd(
                clientId = ad.clientId,
                au = ad.au,
                rank = ad.rank,
                clickTrackingUrl = ad.clickTrackingUrl,
                impressionTrackingUrl = ad.impressionTrackingUrl,
                uclid = ad.uclid,
                crt = ad.crt,
                elements = AdElement(
                    value = ad.elements.value,
                    height = height,
                    width = width,
                    type = ad.elements.type,
                    destinationUrl = ad.elements.destinationUrl
                ),
                adMetadata = ad.adMetadata,
                cliUbid = ad.cliUbid
            )

            // Built from the capped dp sizes; the pixel size comes from the layout params added
            // below.
            val imageView = ImageAdLoader.createImageView(context, width, height, autoPlay)
            // The key appends the position to the client ubid, e.g. u1-2 at position 2, or null-2
            // when cliUbid is null.
            ImageAdLoader.loadImage(
                controller.imageLoader,
                imageAd,
                imageView,
                "${imageAd.cliUbid}-$position"
            )

            // Same handling as the video card: optional callback first, then a report only for a
            // non-null cliUbid.
            holder.frame.setOnClickListener {
                onAdClick?.invoke(imageAd.adToMap())

                imageAd.cliUbid?.let { cliUbid ->
                    controller.adTracker.reportClick(
                        imageAd.uclid,
                        cliUbid
                    )
                }
            }
            // Laid out at the pixel size computed from the capped dp values.
            holder.frame.addView(
                imageView,
                FrameLayout.LayoutParams(px, py)
            )
        }
    }
}
