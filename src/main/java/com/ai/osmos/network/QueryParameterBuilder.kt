/*
 * Builds the key-value maps sent with ad requests. Each builder seeds fixed client and page keys,
 * then adds optional keys on top, so caller-supplied targeting or filter entries replace any
 * seeded key with the same name. mergeParams combines two maps, and the second map wins on any
 * shared key.
 */
package com.ai.osmos.network

/**
 * Builds request query parameters for supported SDK API methods.
 */
object QueryParameterBuilder {


    /**
     * Build basic query params for fetching display ads.
     */
    fun buildDisplayAdParams(
        clientId: String,
        isDisplayAuAds: Boolean,
        cliUbid: String,
        pageType: String,
        productCount: Int,
        adUnit: List<String>? = null,
        targetingParams: Map<String, Any?>? = emptyMap(),
        functionName: String? = null
    ): MutableMap<String, Any?> {

        val params = mutableMapOf<String, Any?>(
            "pt" to pageType,
            "pcnt_au" to productCount,
            "cli_ubid" to cliUbid,
            "client_id" to clientId,
            "os_name" to WebConstants.ANDROID_OS_NAME,
            "os_version" to WebConstants.VERSION
        )

        // Unlike the product-ad builder, this one still adds an empty function name and skips only
        // null.
        functionName?.let { params["f_name"] = it }

        // Ad units are added only when the flag is on and the list has items, so ["top","side"]
        // becomes au[0]=top and au[1]=side.
        if (!adUnit.isNullOrEmpty() && isDisplayAuAds) {
            adUnit.forEachIndexed { index, unit ->
                params["au[$index]"] = unit
            }
        }


        targetingParams?.forEach { (key, value) ->
            params[key] = value
        }

        return params
    }


    /**
     * Build basic query params for fetching product ads.
     */
    fun buildPlaAdParams(
        clientId: String,
        cliUbid: String,
        pageType: String,
        productCount: Int,
        pageName: String? = null,
        filters: Map<String, Any?>? = emptyMap(),
        functionName: String? = null
    ): MutableMap<String, Any?> {
        // Here the product count is stored as a string, while the display builder keeps it as an
        // Int.
        val params = mutableMapOf<String, Any?>(
            "cli_ubid" to cliUbid,
            "page_type" to pageType,
            "pcnt" to productCount.toString(),
            "client_id" to clientId,
            "os_name" to WebConstants.ANDROID_OS_NAME,
            "os_version" to WebConstants.VERSION
        )

        functionName?.takeIf { it.isNotEmpty() }?.let { params["f_name"] = it }
        pageName?.takeIf { it.isNotEmpty() }?.let { params["page_name"] = it }

        // Filters go through putParam, so a list value under "brand" is stored as "brand[]".
        filters?.forEach { (key, value) ->
            putParam(params, key, value)
        }

        return params
    }

    fun buildTpaAdData(
        clientId: String,
        cliUbid: String,
        productCount: Int,
        skuIds: List<Any?>,
        pageName: String? = null,
        filters: Map<String, Any?>? = emptyMap()
    ): MutableMap<String, Any?> {
        // page_type is fixed and sku_ids stays a raw list, but filters are merged with putAll
        // afterwards, so a filter key such as page_type replaces the seeded value.
        val data = mutableMapOf<String, Any?>(
            "cli_ubid" to cliUbid,
            "pcnt" to productCount,
            "page_type" to "TPA",
            "client_id" to clientId,
            "sku_ids" to skuIds
        )

        pageName?.let { data["page_name"] = it }
        filters?.let { data.putAll(it) }

        return data
    }


    /** Merge existing params with new ones. */
    fun mergeParams(
        baseParams: Map<String, Any?>?,
        newParams: Map<String, Any?>
    ): Map<String, Any?> {
        // The base map is copied and never changed, and a null base gives a map with only
        // newParams.
        val merged = baseParams?.toMutableMap() ?: mutableMapOf()
        merged.putAll(newParams)
        return merged
    }

    // List values are stored under "key[]" so they are sent as array parameters.
    private fun putParam(params: MutableMap<String, Any?>, key: String, value: Any?) {
        when (value) {
            is List<*> -> params["$key[]"] = value
            else -> params[key] = value
        }
    }
}
