package ads.carousel

import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView

/**
 * [RecyclerView.ViewHolder] for image carousel items.
 *
 * The adapter clears and refills the [frame] container on every bind; this
 * class only exposes the container reference.
 */
class ImageViewHolder(
    val frame: FrameLayout
) : RecyclerView.ViewHolder(frame)
