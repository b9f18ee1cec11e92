/*
 * Shown by InterstitialLoadTask on the main dispatcher when the ad's crt starts with neither
 * supported prefix.
 */
package ads

import android.content.Context
import com.ai.osmos.ads.views.InterstitialAdView

/**
 * Wraps a single showEmptyView call on the given view and context.
 */
internal class UnsupportedCreativeEmptyViewAction(private val view: InterstitialAdView, private val context: Context) {
    fun show() {
        view.showEmptyView(context)
    }
}
