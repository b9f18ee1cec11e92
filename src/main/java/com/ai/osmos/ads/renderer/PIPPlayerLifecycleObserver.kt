/*
 * Keeps an ExoPlayer in step with an Android lifecycle for picture-in-picture playback. Playback
 * pauses when the owner pauses and resumes when it resumes; on destroy the player is released and
 * the observer unregisters itself. Failures are wrapped in SdkException with ERROR_UNKNOWN and
 * sent to an optional error callback. Once clearCallback runs or the owner is destroyed, that
 * callback is dropped and later errors go unreported.
 */
package com.ai.osmos.ads.renderer

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import error.ErrorCode
import app.error.SdkException
import com.ai.osmos.utils.error.ErrorCallback

internal class PIPPlayerLifecycleObserver(
    val player: ExoPlayer,
    errorCallback: ErrorCallback?
) : DefaultLifecycleObserver {

    /**
     * Held as a mutable property rather than the constructor value, so clearCallback and onDestroy
     * can null it.
     */
    private var errorCallback: ErrorCallback? = errorCallback

    fun clearCallback() {
        errorCallback = null
    }

    override fun onPause(owner: LifecycleOwner) {
        try {
            player.pause()
        } catch (e: IllegalStateException) {
            // A null exception message becomes the text "null" here, not an empty string.
            val message = e.message.toString()
            val errorResponse = SdkException(
                errorCode = ErrorCode.ERROR_UNKNOWN,
                errorMessage = message,
                cause = e
            )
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
            val errorResponse = SdkException(
                errorCode = ErrorCode.ERROR_UNKNOWN,
                errorMessage = message,
                cause = e
            )
            errorCallback?.onError(
                errorCode = errorResponse.errorCode,
                errorMessage = errorResponse.errorMessage,
                throwable = errorResponse
            )
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        try {
            // Release runs first. If it throws, removeObserver is skipped and the observer stays
            // registered, though the catch still reports the error. Unlike pause and resume, any
            // Exception is caught here.
            player.release()
            owner.lifecycle.removeObserver(this)
        } catch (e: Exception) {
            val message = e.message.toString()
            val errorResponse = SdkException(
                errorCode = ErrorCode.ERROR_UNKNOWN,
                errorMessage = message,
                cause = e
            )
            errorCallback?.onError(
                errorCode = errorResponse.errorCode,
                errorMessage = errorResponse.errorMessage,
                throwable = errorResponse
            )
        } finally {
            // Runs whether or not teardown failed, so no callback is kept past the destroyed
            // lifecycle.
            errorCallback = null
        }
    }
}
