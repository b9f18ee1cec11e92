package ads.carousel

import android.widget.FrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView

/**
 * [RecyclerView.ViewHolder] holding a [frame] container and the
 * [PlayerView] shown inside it.
 */
class MultiAdVideoViewHolder(
    val frame: FrameLayout
) : RecyclerView.ViewHolder(frame) {
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var playerView: PlayerView
}
