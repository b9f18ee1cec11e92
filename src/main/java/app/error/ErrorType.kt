/*
 * Each constant pairs the code handed to error callbacks with its default text; codes are not
 * unique, so a code alone does not identify one constant.
 */
package app.error

/**
 * The SDK's error kinds: [code] is what reaches ErrorCallback.onError, [message] its default text.
 */
enum class ErrorType(val code: String, val message: String) {
    HTTP_ERROR("ERROR_HTTP", "HTTP request failed"),
    INVALID_ARGUMENT("ERROR_INVALID_ARGUMENT", "Invalid argument"),
    TIMEOUT("ERROR_TIMEOUT", "Request timed out"),
    NETWORK("ERROR_NETWORK", "Network error"),
    /**
     * Shares ERROR_NETWORK with NETWORK, so a callback that sees only the code cannot tell a
     * playback network failure from a request one.
     */
    NETWORK_ERROR("ERROR_NETWORK", "Network error during playback"),
    PARSE_ERROR("ERROR_PARSE", "Could not parse the response"),
    UNKNOWN("ERROR_UNKNOWN", "Unknown error occurred"),
    TRACKING_ERROR("ERROR_TRACKING", "Event tracking failed"),
    WORK_MANAGER_ERROR("ERROR_WORK_MANAGER", "WorkManager is not available"),
    ILLEGAL_STATE("ERROR_ILLEGAL_STATE", "Illegal state"),
    INVALID_VIDEO_URL("ERROR_INVALID_VIDEO_URL", "Invalid video URL"),
    PLAYER_ERROR("ERROR_PLAYER", "Video player error"),
    TECHNICAL("ERROR_TECHNICAL", "Technical error"),
    MISSING_PLAYER_UI("ERROR_MISSING_PLAYER_UI", "Video player UI is not available"),
    MISSING_HLS("ERROR_MISSING_HLS", "HLS playback is not available"),
    MISSING_DASH("ERROR_MISSING_DASH", "DASH playback is not available"),
    UNSUPPORTED_FORMAT("ERROR_UNSUPPORTED_FORMAT", "Unsupported video format"),
    UNSUPPORTED_IMAGE_FORMAT("ERROR_UNSUPPORTED_IMAGE_FORMAT", "Unsupported image format");

    /**
     * Returns the same text as message, the constructor's second argument.
     */
    fun defaultMessage(): String = message
}
