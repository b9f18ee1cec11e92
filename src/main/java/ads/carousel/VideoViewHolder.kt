package ads.carousel

import android.widget.FrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView

/**
 * [RecyclerView.ViewHolder] for video carousel items.
 *
 * [playerView] is set in [CarouselAdapter.onBindViewHolder] from the view
 * created by the host's player controller; its player is stopped in
 * [CarouselAdapter.onViewRecycled].
 */
class VideoViewHolder(
    val frame: FrameLayout
) : RecyclerView.ViewHolder(frame) {
    /**
     * Assigned on every bind. onViewRecycled reads it, which throws if no bind has set it yet.
     */
    lateinit var playerView: PlayerView
}
