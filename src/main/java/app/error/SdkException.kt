package app.error

/**
 * Exception class for SDK-specific errors
 * @property errorCode Unique error code for the specific error type
 * @property errorMessage Detailed error message describing the exception
 */
class SdkException(
    val errorCode: String,
    val errorMessage: String,
    cause: Exception?
) : Exception("$errorCode: $errorMessage", cause) {

    /**
     * Creates a predefined ERROR_UNSUPPORTED_IMAGE_FORMAT exception
     */
    constructor(i: Int) : this(
        errorCode = "ERROR_UNSUPPORTED_IMAGE_FORMAT",
        errorMessage = "Unsupported image format",
        cause = null
    )

    /**
     * Creates a custom exception with specified error type
     * @param cause Optional Exception that caused this error
     * @param customMessage Custom error message
     * @param error Predefined ErrorType enum containing error details
     */
    constructor(cause: Exception?, customMessage: String, error: ErrorType) : this(
        errorCode = error.code,
        errorMessage = customMessage,
        cause = cause
    )

    /**
     * Creates an exception without a cause
     * @param customMessage Custom error message
     * @param error Predefined ErrorType enum containing error details
     */
    constructor(customMessage: String, error: ErrorType) : this(
        errorCode = error.code,
        errorMessage = customMessage,
        cause = null
    )
}
