/*
 * Holds the platform name and SDK version sent with requests, and joins a parameter map onto a
 * base URL.
 */
package com.ai.osmos.network

import android.net.Uri

object WebConstants {

    const val VERSION = "1.5.1"

    const val ANDROID_OS_NAME = "ANDROID"

    /// Builds a full URL with encoded query parameters.
    fun buildUrl(baseUrl: String, params: Map<String, Any?>): String {

        val query = params.entries.joinToString("&") { (key, value) ->
            when (value) {
                is List<*> -> {
                    // A list repeats its key once per item, as in brand[]=a&brand[]=b, and only
                    // the values are URI-encoded.
                    value.joinToString("&") { item ->
                        "$key=${Uri.encode(item.toString())}"
                    }
                }
                else -> "$key=${Uri.encode(value.toString())}"
            }
        }

        return "$baseUrl?$query"
    }

}
