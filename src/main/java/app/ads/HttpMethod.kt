/*
 * value() gives the constant's name, so GET yields "GET".
 */
package app.ads

enum class HttpMethod {
    GET,
    POST;

    fun value(): String = name
}
