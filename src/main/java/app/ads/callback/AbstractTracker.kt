/*
 * Gives ad trackers a shared base for sending events and reporting failures. Each track method
 * passes its IDs to a send helper on one RegisterEvent built from the config, putting cliUbid
 * before uclid. Any Exception thrown by a send is caught and not rethrown. Instead it is wrapped
 * with an error code in an SdkException and handed to the registered error callback.
 */
package app.ads.callback

import app.error.ErrorType
import app.error.SdkException
import com.ai.osmos.core.Config
import com.ai.osmos.tracking.events.RegisterEvent
import com.ai.osmos.utils.error.ErrorCallback
import tracking.send.sendAdClick
import tracking.send.sendAdImpression
import tracking.send.sendVideoAction
import tracking.send.sendVideoProgress

abstract class AbstractTracker(config: Config) : app.ads.callback.AdEventCallback {
    internal val registerEvent: RegisterEvent = RegisterEvent(config)
    /**
     * Stays null until registerErrorCallback is called, and errors reported before then are dropped.
     */
    var errorCallback: ErrorCallback? = null
    
    /**
     * Passing null clears the callback, so later errors are dropped again.
     */
    override fun registerErrorCallback(errorCallback: ErrorCallback?) {
        this.errorCallback = errorCallback
    }
    
    /**
     * Reports an error through the error callback (non-fatal)
     */
    fun reportError(
        exception: Exception?,
        message: String,
        errorType: ErrorType
    ) {
        // The code comes from the ErrorType, and the caught exception, which may be null, becomes
        // the cause.
        val sdkException = SdkException(
            errorCode = errorType.code,
            errorMessage = message,
            cause = exception
        )
        
        // Let application handle the error (non-fatal)
        errorCallback?.onError(
            sdkException.errorCode,
            sdkException.errorMessage,
            sdkException
        )
    }
    
    /**
     * Callers give uclid first, but the helper takes cliUbid first.
     */
    suspend fun trackClick(uclid: String, cliUbid: String) {
        try {
            registerEvent.sendAdClick(cliUbid, uclid)
        } catch (e: Exception) {
            // If e.message is null, the template inserts the text "null".
            reportError(e, "Click tracking failed: ${e.message}", ErrorType.TRACKING_ERROR)
        }
    }
    
    suspend fun trackVideoAction(uclid: String, cliUbid: String, actionType: String, seconds: Int) {
        try {
            // Beyond the swapped IDs, seconds goes before actionType here.
            registerEvent.sendVideoAction(cliUbid, uclid, seconds, actionType)
        } catch (e: Exception) {
            reportError(e, "Video action tracking failed: ${e.message}", ErrorType.TRACKING_ERROR)
        }
    }
    
    suspend fun trackVideoProgress(uclid: String, cliUbid: String, viewSec: Int, durationSec: Int) {
        try {
            // The helper's order is cliUbid, uclid, viewSec, durationSec.
            registerEvent.sendVideoProgress(cliUbid, uclid, viewSec, durationSec)
        } catch (e: Exception) {
            reportError(e, "Video progress tracking failed: ${e.message}", ErrorType.TRACKING_ERROR)
        }
    }
    
    /**
     * position is passed through unchanged as the helper's third argument.
     */
    suspend fun trackImpression(uclid: String, cliUbid: String, position: Int) {
        try {
            registerEvent.sendAdImpression(cliUbid, uclid, position)
        } catch (e: Exception) {
            reportError(e, "Impression tracking failed: ${e.message}", ErrorType.TRACKING_ERROR)
        }
    }
}
