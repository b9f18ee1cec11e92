package app.ads.callback

import com.ai.osmos.core.Config
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Coroutine-based tracker that uses a [coroutineScope] and delegates to [AbstractTracker].
 *
 * Primary constructor takes the scope that drives suspending tracking calls.
 */
class CoroutineEventTracker(
    private val coroutineScope: CoroutineScope,
    config: Config,
) : AbstractTracker(config) {
    /**
     * Records an impression.
     *
     * Launches a background coroutine on the IO dispatcher and performs the suspending
     * impression tracking there.
     */
    override fun reportImpression(uclid: String, cliUbid: String) {
        // Returns at once; tracking runs later and is dropped if coroutineScope is cancelled.
        coroutineScope.launch(Dispatchers.IO) { trackImpression(uclid, cliUbid, 1) }
    }

    /** Records a click (launched on IO dispatcher). */
    override fun reportClick(uclid: String, cliUbid: String) {
        coroutineScope.launch(Dispatchers.IO) { trackClick(uclid, cliUbid) }
    }

    /** Records a video action on IO dispatcher. */
    override fun reportVideoAction(seconds: Int, uclid: String, cliUbid: String, actionType: String) {
        // The arguments are reordered: seconds moves from first to last.
        coroutineScope.launch(Dispatchers.IO) { trackVideoAction(uclid, cliUbid, actionType, seconds) }
    }

    /** Records video progress on IO dispatcher. */
    override fun reportVideoProgress(uclid: String, viewSec: Int, durationSec: Int, cliUbid: String) {
        // cliUbid moves ahead of viewSec and durationSec to match trackVideoProgress order.
        coroutineScope.launch(Dispatchers.IO) { trackVideoProgress(uclid, cliUbid, viewSec, durationSec) }
    }
}
