/*
 * Declares the suspend operations for registering ad clicks, impressions, product views,
 * add-to-cart actions, purchases and video events. Each takes cliUbid and an optional error
 * callback and returns a nullable string-keyed map.
 */
package com.ai.osmos.tracking.events

import com.ai.osmos.models.events.Product
import com.ai.osmos.utils.error.ErrorCallback

/**
 * RegisterEvent implements it. Every method is suspend, so it must be called from a coroutine. The
 * errorCallback parameters have no defaults here, so callers must pass null explicitly when they
 * have no callback.
 */
interface RegisterEventInterface {
    suspend fun registerAdClickEvent(cliUbid: String, uclid: String, errorCallback: ErrorCallback?): Map<String, Any?>?
    suspend fun registerViewProductEvent(
        cliUbid: String,
        skuId: String,
        productPrices: String?,
        merchantId: String?,
        errorCallback: ErrorCallback?
    ): Map<String, Any?>?

    suspend fun registerAdd2CartEvent(
        cliUbid: String,
        skuId: String,
        productPrices: String?,
        merchantId: String?,
        errorCallback: ErrorCallback?
    ): Map<String, Any?>?

    suspend fun registerPurchaseEvent(
        cliUbid: String,
        sales: Int,
        orderId: String,
        products: List<Product>,
        errorCallback: ErrorCallback?
    ): Map<String, Any?>?

    suspend fun registerAdImpressionEvent(
        cliUbid: String,
        uclid: String,
        position: Int?,
        errorCallback: ErrorCallback?
    ): Map<String, Any?>?

    suspend fun registerVideoProgressEvent(
        cliUbid: String,
        uclid: String,
        videoViewSec: Int,
        videoDurationSec: Int,
        errorCallback: ErrorCallback?
    ): Map<String, Any?>?

    suspend fun registerVideoActionEvent(
        cliUbid: String,
        uclid: String,
        videoViewSec: Int,
        actionType: String,
        errorCallback: ErrorCallback?
    ): Map<String, Any?>?
}
