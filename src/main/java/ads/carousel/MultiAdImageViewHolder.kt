package ads.carousel

import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView

/**
 * [RecyclerView.ViewHolder] holding a single [frame] container.
 */
class MultiAdImageViewHolder(
    val frame: FrameLayout
) : RecyclerView.ViewHolder(frame)
