/*
 * Keeps an ExoPlayer in step with an Android lifecycle for inline video. The player pauses and
 * plays with its owner; on destroy it is released and the observer removes itself. Errors from
 * those calls are wrapped as SdkException with ERROR_UNKNOWN and go to the error callback only
 * while it is still set.
 */
package com.ai.osmos.ads.renderer

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import error.ErrorCode
import app.error.SdkException
import com.ai.osmos.utils.error.ErrorCallback

internal class VideoPlayerLifecycleObserver(
    val player: ExoPlayer,
    errorCallback: ErrorCallback?
) : DefaultLifecycleObserver {
    /**
     * Nulled by clearCallback and at the end of onDestroy; once null, lifecycle failures are
     * dropped silently.
     */
    private var errorCallback: ErrorCallback? = errorCallback

    fun clearCallback() {
        errorCallback = null
    }

    override fun onPause(owner: LifecycleOwner) {
        try {
            // Only IllegalStateException is caught on pause and play; any other exception
            // propagates out of the lifecycle callback.
            player.pause()
        } catch (e: IllegalStateException) {
            val message = e.message.toString()
            // The positional arguments are errorCode, errorMessage and cause, in that order.
            val errorResponse = SdkException(ErrorCode.ERROR_UNKNOWN,message,e)
            errorCallback?.onError(
                errorCode = errorResponse.errorCode,
                errorMessage = errorResponse.errorMessage,
                throwable = errorResponse
            )
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        try {
            player.play()
        } catch (e: IllegalStateException) {
            val message = e.message.toString()
            val errorResponse = SdkException(ErrorCode.ERROR_UNKNOWN,message,e)
            errorCallback?.onError(
                errorCode = errorResponse.errorCode,
                errorMessage = errorResponse.errorMessage,
                throwable = errorResponse
            )
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        try {
            // A released ExoPlayer cannot be played again, so this observer and its player serve
            // one lifecycle only.
            player.release()
            owner.lifecycle.removeObserver(this)
        } catch (e: Exception) {
            val message = e.message.toString()
            val errorResponse = SdkException(ErrorCode.ERROR_UNKNOWN,message,e)
            errorCallback?.onError(
                errorCode = errorResponse.errorCode,
                errorMessage = errorResponse.errorMessage,
                throwable = errorResponse
            )
        } finally {
            // Cleared even when release or removal threw.
            errorCallback = null
        }
    }
}
