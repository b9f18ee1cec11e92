package ads.widget

import android.graphics.Rect
import android.view.View

// True when the view is shown and at least half of its area is visible on screen.
fun View.isMostlyVisible(): Boolean {
    if (!isShown) return false
    val rect = Rect()
    return if (getGlobalVisibleRect(rect)) {
        // Compares areas: a 100x200 view needs 10000 pixels showing.
        rect.width() * rect.height() >= width * height * 0.5
    } else false
}
