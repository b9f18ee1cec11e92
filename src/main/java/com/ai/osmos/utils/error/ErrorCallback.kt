package com.ai.osmos.utils.error

/**
 * Callback interface for handling errors during SDK operations.
 */
fun interface ErrorCallback {
    /**
     * Called when an error occurs.
     *
     * @param errorCode A string representing the error code.
     * @param errorMessage A descriptive message of the error.
     * @param throwable Optional throwable for more details about the error.
     */
    fun onError(errorCode: String, errorMessage: String, throwable: Throwable?)
}
