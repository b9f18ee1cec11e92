/*
 * Builds tracking payloads for ad and commerce events and sends them through suspend calls wrapped
 * in SafeExecutor.runSafely, returning whatever that wrapper yields as a nullable map. Most
 * register methods fill a TrackingParams builder and hand its map to registerTrackingEvent. That
 * method adds the client, cli_ubid, time and OS fields and posts through trackAdTracking. Ad
 * clicks skip this path and post their own map through trackAdClick. trackEventsProcessor is a
 * separate entry point that posts a map the caller has already built to a given URL path.
 */
package com.ai.osmos.tracking.events

import android.util.Log

import com.ai.osmos.core.Config
import com.ai.osmos.models.events.EventName
import com.ai.osmos.models.events.Product
import com.ai.osmos.models.events.TrackingParams
import com.ai.osmos.network.WebService
import com.ai.osmos.utils.error.ErrorCallback

import app.error.SafeExecutor
import app.log.OsmosLog
import tracking.send.postEventRequest
import tracking.send.trackAdClick
import tracking.send.trackAdTracking

internal class RegisterEvent(internal val config: Config): RegisterEventInterface {

    internal val webService = WebService()

    /**
     * Logs the path and parameters through OsmosLog, then posts them. When no callback is passed,
     * errors go to the callback held in config.
     */
    suspend fun trackEventsProcessor(
        urlPath: String,
        params: Map<String, Any>,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any?>? {
        OsmosLog.logSdk("API_URL $urlPath")
        OsmosLog.logSdk(params.toString())
        return SafeExecutor.runSafely(
            errorCallback ?: config.errorCallback,
            { postEventRequest(urlPath, params) }
        )
    }

    private suspend fun registerTrackingEvent(
        cliUbid: String,
        eventName: String,
        eventParams: Map<String, Any> = emptyMap(),
        errorCallback: ErrorCallback? = null
    ): Map<String, Any?>? {
        // eventParams are copied in after these base fields, so a key such as client_id or
        // event_time in eventParams replaces the base value. Unlike in trackEventsProcessor, a
        // null errorCallback is passed on unchanged.
        val data = mutableMapOf<String, Any>(
            "client_id" to config.clientId,
            "cli_ubid" to cliUbid,
            "event_time" to System.currentTimeMillis(),
            "os_name" to "Android",
            "os_version" to "1.5.1"
        ).apply {
            // An event named ad_click is sent without an event_name field; every other name is
            // included.
            if (eventName != "ad_click") put("event_name", eventName)
        }

        eventParams.forEach { (k, v) -> data[k] = v }

        return SafeExecutor.runSafely(errorCallback) { trackAdTracking(data, errorCallback) }
    }

    override suspend fun registerAdClickEvent(
        cliUbid: String,
        uclid: String,
        errorCallback: ErrorCallback?
    ): Map<String, Any?>? {
        // Carries uclid but no event_name, and is posted through trackAdClick instead of
        // registerTrackingEvent.
        val data = mutableMapOf<String, Any>(
            "client_id" to config.clientId,
            "cli_ubid" to cliUbid,
            "event_time" to System.currentTimeMillis(),
            "os_name" to "Android",
            "os_version" to "1.5.1",
            "uclid" to uclid
        )
        return SafeExecutor.runSafely(errorCallback) { trackAdClick(data, errorCallback) }
    }

    override suspend fun registerViewProductEvent(
        cliUbid: String,
        skuId: String,
        productPrices: String?,
        merchantId: String?,
        errorCallback: ErrorCallback?
    ): Map<String, Any?>? {
        val paramsBuilder = TrackingParams.invoke()
            .skuId(skuId)
            .productPrices(productPrices)
            .sellerId(merchantId)

        // The check reads a map snapshot of the builder. If product_quantities is absent or null
        // there, a quantity of 1 is set, and a debug log is written only when OsmosLog is enabled.
        if (paramsBuilder.toMap()["product_quantities"] == null) {
            val msg = "Default product_quantities `1` applied"
            if (OsmosLog.enabled) {
                Log.d("OSMOS_SDK", msg)
            }
            paramsBuilder.productQuantities(1)
        }

        val params = paramsBuilder.build()

        return registerTrackingEvent(
            cliUbid = cliUbid,
            eventName = EventName.VIEW_PRODUCT.eventName,
            eventParams = params.toMap(),
            errorCallback = errorCallback
        )
    }

    override suspend fun registerAdd2CartEvent(
        cliUbid: String,
        skuId: String,
        productPrices: String?,
        merchantId: String?,
        errorCallback: ErrorCallback?
    ): Map<String, Any?>? {
        val paramsBuilder = TrackingParams.invoke()
            .skuId(skuId)
            .productPrices(productPrices)
            .sellerId(merchantId)

        // Applies the same default quantity of 1 as product views, with the same conditional log.
        if (paramsBuilder.toMap()["product_quantities"] == null) {
            val msg = "Default product_quantities `1` applied"
            if (OsmosLog.enabled) {
                Log.d("OSMOS_SDK", msg)
            }
            paramsBuilder.productQuantities(1)
        }

        val params = paramsBuilder.build()

        return registerTrackingEvent(
            cliUbid = cliUbid,
            eventName = EventName.ADD_TO_CART.eventName,
            eventParams = params.toMap(),
            errorCallback = errorCallback
        )
    }

    override suspend fun registerPurchaseEvent(
        cliUbid: String,
        sales: Int,
        orderId: String,
        products: List<Product>,
        errorCallback: ErrorCallback?
    ): Map<String, Any?>? {
        // Each product field is joined with a pipe in list order. For two products with SKUs A and
        // B and quantities 1 and 2, this gives skuId "A|B" and quantities "1|2". An empty list
        // yields empty strings.
        val productPricesList = products.map { it.price.toString() }
        val productPrices = productPricesList.joinToString("|")

        val productQuantitiesList = products.map { it.quantity.toString() }
        val productQuantities = productQuantitiesList.joinToString("|")

        val skuIds = products.joinToString("|") { it.skuId }

        // Null seller ids are dropped before joining, so sellers [s1, null] give "s1" and the list
        // can have fewer entries than skuIds. When every seller is null, the seller id is not set.
        val sellerIdsList = products.mapNotNull { it.sellerId }
        val sellerIds = if (sellerIdsList.isEmpty()) null else sellerIdsList.joinToString("|")

        // The order id is sent in the item identifier field.
        val paramsBuilder = TrackingParams.invoke()
            .productPrices(productPrices)
            .productQuantities(productQuantities)
            .skuId(skuIds)
            .sales(sales)
            .itemIdentifier(orderId)
        if (sellerIds != null) {
            paramsBuilder.sellerId(sellerIds)
        }
        val trackingParams = paramsBuilder.build()

        return registerTrackingEvent(
            cliUbid = cliUbid,
            eventName = EventName.SALE_COMPLETE.eventName,
            eventParams = trackingParams.toMap(),
            errorCallback = errorCallback
        )
    }

    override suspend fun registerAdImpressionEvent(
        cliUbid: String,
        uclid: String,
        position: Int?,
        errorCallback: ErrorCallback?
    ): Map<String, Any?>? {
        // A null position is handed to the builder unchanged; the builder decides how it appears
        // in the map.
        val params = TrackingParams.invoke()
            .uclid(uclid)
            .position(position)
            .build()

        return registerTrackingEvent(
            cliUbid = cliUbid,
            eventName = EventName.IMPRESSION.eventName,
            eventParams = params.toMap(),
            errorCallback = errorCallback
        )
    }

    override suspend fun registerVideoProgressEvent(
        cliUbid: String,
        uclid: String,
        videoViewSec: Int,
        videoDurationSec: Int,
        errorCallback: ErrorCallback?
    ): Map<String, Any?>? {
        // Sends the seconds watched together with the total duration for the ad given by uclid.
        val params = TrackingParams.invoke()
            .uclid(uclid)
            .videoViewSec(videoViewSec)
            .videoDurationSec(videoDurationSec)
            .build()

        return registerTrackingEvent(
            cliUbid = cliUbid,
            eventName = EventName.VIDEO_PROGRESS.eventName,
            eventParams = params.toMap(),
            errorCallback = errorCallback
        )
    }

    override suspend fun registerVideoActionEvent(
        cliUbid: String,
        uclid: String,
        videoViewSec: Int,
        actionType: String,
        errorCallback: ErrorCallback?
    ): Map<String, Any?>? {
        // actionType is sent exactly as given, with no check on its value.
        val params = TrackingParams.invoke()
            .uclid(uclid)
            .videoViewSec(videoViewSec)
            .actionType(actionType)
            .build()

        return registerTrackingEvent(
            cliUbid = cliUbid,
            eventName = EventName.VIDEO_ACTION.eventName,
            eventParams = params.toMap(),
            errorCallback = errorCallback
        )
    }
}
