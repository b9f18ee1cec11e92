/*
 * These are const strings, so each use compiles to the literal itself.
 */
package error

/** Error codes passed as SdkException's errorCode. */
object ErrorCode {
    const val ERROR_UNKNOWN = "ERROR_UNKNOWN"
    const val ERROR_PARSING_AD_DATA = "ERROR_PARSING_AD_DATA"
}
