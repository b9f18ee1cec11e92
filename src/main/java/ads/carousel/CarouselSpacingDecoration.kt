/*
 * Puts a fixed gap to the left of every carousel card after the first.
 */
package ads.carousel

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Leaves spacingPx before every card but the first.
 */
class CarouselSpacingDecoration(private val spacingPx: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Position 0 and RecyclerView.NO_POSITION (-1) get no gap; with spacingPx 16, every card
        // from position 1 on gets 16 px.
        if (parent.getChildAdapterPosition(view) > 0) outRect.left = spacingPx
    }
}
