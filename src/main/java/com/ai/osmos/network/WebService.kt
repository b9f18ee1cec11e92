/*
 * Performs one HTTP call on the IO dispatcher and turns the outcome into either a result map or an
 * SdkException. callApiWithException logs the request and has buildRequest turn the method,
 * headers and body map into an OkHttp request. It runs that request synchronously on the shared
 * client and wraps a 2xx body through createResponse. A non-2xx response and each caught failure
 * are rethrown as SdkException, with an ErrorType chosen by the exception class.
 */
package com.ai.osmos.network

import app.ads.HttpMethod
import app.error.ErrorType
import app.error.SdkException
import app.log.OsmosLog
import java.io.IOException
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

class WebService {
    companion object {
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        /**
         * In the nested result, null data becomes "" and a null error is stored as
         * JSONObject.NULL, so the error key is always present.
         */
        private fun createResponse(
            status: Boolean,
            code: Int,
            data: String?,
            error: String?
        ): Map<String, Any?> {
            return mapOf(
                "status" to status,
                "response" to mapOf(
                    "code" to code,
                    "data" to (data ?: "")
                ),
                "error" to (error ?: org.json.JSONObject.NULL)
            )
        }

    }

    /**
     * The client is built on first use and reused for every call on this instance, with a 10 s
     * connect timeout, 30 s read and write timeouts, and retry on connection failure.
     */
    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10000, TimeUnit.MILLISECONDS)
            .readTimeout(30000, TimeUnit.MILLISECONDS)
            .writeTimeout(30000, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    internal suspend fun callApiWithException(
        endpoint: String,
        httpMethod: HttpMethod,
        requestHeaders: Map<String, Any>? = null,
        requestBody: Map<String, Any?>? = null
    ): Map<String, Any?> = withContext(Dispatchers.IO) {
        try {
            OsmosLog.logSdk("🌐 HTTP ${httpMethod.value()}: $endpoint")

            if (requestBody != null) {
                OsmosLog.logSdk("📦 BODY: ${JSONObject(requestBody)}")
            }

            val request = buildRequest(endpoint, httpMethod.value(), requestHeaders, requestBody)
            okHttpClient.newCall(request).execute().use { response ->

                val code = response.code
                // The whole body is read as text here, and use closes the response afterwards; a
                // missing body counts as empty.
                val rawBody = response.body?.string().orEmpty()

                val preview = if (rawBody.length > 200) rawBody.take(200) + "..." else rawBody
                OsmosLog.logSdk("📡 RESPONSE $code: $preview")

                if (response.isSuccessful) {
                    // A successful response with an empty body or a no-content code still returns
                    // status true with data "".
                    if (code in setOf(204, 205, 304) || rawBody.isEmpty()) {
                        return@withContext createResponse(true, code, "", null)
                    }

                    return@withContext createResponse(true, code, rawBody, null)

                } else {
                    // The error message is the server's body, or text such as "HTTP 404: Not
                    // Found" when the body is empty.
                    val msg = rawBody.ifEmpty { "HTTP $code: ${response.message}" }
                    throw SdkException(msg, ErrorType.HTTP_ERROR)
                }
            }

        } catch (e: MalformedURLException) {
            // MalformedURLException and SocketTimeoutException are IOExceptions, so these branches
            // must stay above the IOException branch, or both would be reported as NETWORK.
            throw SdkException(e, e.message ?: ErrorType.INVALID_ARGUMENT.defaultMessage(), ErrorType.INVALID_ARGUMENT)

        } catch (e: SocketTimeoutException) {
            throw SdkException(e, e.message ?: ErrorType.TIMEOUT.defaultMessage(), ErrorType.TIMEOUT)

        } catch (e: IOException) {
            throw SdkException(e, e.message ?: ErrorType.NETWORK.defaultMessage(), ErrorType.NETWORK)

        } catch (e: IllegalArgumentException) {
            throw SdkException(e, e.message ?: ErrorType.INVALID_ARGUMENT.defaultMessage(), ErrorType.INVALID_ARGUMENT)

        } catch (e: JSONException) {
            throw SdkException(e, e.message ?: ErrorType.PARSE_ERROR.defaultMessage(), ErrorType.PARSE_ERROR)

        } catch (e: SdkException) {
            // An SdkException raised for an HTTP error is rethrown unchanged and keeps its
            // HTTP_ERROR type.
            throw e

        } catch (e: Exception) {
            throw SdkException(e, e.message ?: ErrorType.UNKNOWN.defaultMessage(), ErrorType.UNKNOWN)
        }
    }


    private fun buildRequest(
        url: String,
        method: String,
        headers: Map<String, Any>?,
        requestBody: Map<String, Any?>?
    ): Request {
        val builder = Request.Builder()
            .url(url)
            .addHeader("Accept", "application/json")

        // Caller headers are added rather than set, so a caller's Accept header adds a second
        // value beside the default one.
        headers?.forEach { (key, value) ->
            builder.addHeader(key, value.toString())
        }

        // The method name is uppercased before matching. Any method other than GET or POST throws
        // IllegalArgumentException, which callApiWithException reports as INVALID_ARGUMENT.
        when (method.uppercase()) {
            HttpMethod.GET.value() -> builder.get()
            HttpMethod.POST.value() -> {
                // POST always sends a JSON body, and a null or empty map is sent as {}.
                val body = if (!requestBody.isNullOrEmpty()) {
                    RequestBody.create(JSON_MEDIA_TYPE, JSONObject(requestBody).toString())
                } else {
                    RequestBody.create(JSON_MEDIA_TYPE, "{}")
                }
                builder.post(body)
            }
            else -> throw IllegalArgumentException("Unsupported HTTP method: $method")
        }

        return builder.build()
    }

}
