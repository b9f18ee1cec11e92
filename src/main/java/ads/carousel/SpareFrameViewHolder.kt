package ads.carousel

import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView

/**
 * [RecyclerView.ViewHolder] holding a single [frame] container.
 */
class SpareFrameViewHolder(
    val frame: FrameLayout
) : RecyclerView.ViewHolder(frame)
