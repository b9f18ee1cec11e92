package app.error

import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.CancellationException

/**
 * Provides safe execution of code blocks with error handling
 * Catches exceptions and provides error callbacks
 */
object SafeExecutor {
    /**
     * Executes a suspend function safely, catching any exceptions
     * @param errorCallback Optional callback to handle errors
     * @param block Suspending function to execute safely
     * @return Result of block execution or null if an error occurred
     */
    suspend fun <T> runSafely(
        errorCallback: ErrorCallback?,
        block: suspend () -> T
    ): T? {
        return try {
            block()
        } catch (e: SdkException) {
            errorCallback?.onError(
                errorCode = e.errorCode,
                errorMessage = e.errorMessage,
                throwable = e
            )
            null
        } catch (e: CancellationException) {
            // Cancellation is the caller's, not an error: it goes on up.
            throw e
        } catch (e: Exception) {
            // Exceptions without a message still reach the callback with this text. With no
            // callback, the error is dropped and null returned.
            val message = e.message ?: "Unknown error occurred"
            errorCallback?.onError(
                errorCode = "ERROR_UNKNOWN",
                errorMessage = message,
                throwable = e
            )
            null
        }
    }
}
