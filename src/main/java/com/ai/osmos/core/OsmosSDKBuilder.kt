/*
 * Collects client settings through chained setters and turns them into a Config in one of two
 * ways. initialize installs the shared OsmosSDK instance, and does nothing if one already exists.
 * build returns a standalone instance that is neither stored in the companion nor given a context.
 * Both require a client ID and add the https scheme to every host.
 */
package com.ai.osmos.core

import android.content.Context
import com.ai.osmos.utils.error.ErrorCallback

class OsmosSDKBuilder(private val context: Context) {
    private var clientId: String? = null
    private var productAdsHost: String = "ads-host.example"
    private var displayAdsHost: String = "ads-host.example"
    private var eventTrackingHost: String = "tracking-host.example"
    private var debug: Boolean = false
    private var errorCallback: ErrorCallback? = null

    fun clientId(clientId: String): OsmosSDKBuilder {
        this.clientId = clientId
        return this
    }

    fun productAdsHost(host: String): OsmosSDKBuilder {
        this.productAdsHost = host
        return this
    }

    fun displayAdsHost(host: String): OsmosSDKBuilder {
        this.displayAdsHost = host
        return this
    }

    fun eventTrackingHost(host: String): OsmosSDKBuilder {
        this.eventTrackingHost = host
        return this
    }

    fun debug(debug: Boolean = true): OsmosSDKBuilder {
        this.debug = debug
        return this
    }

    fun errorCallback(callback: ErrorCallback): OsmosSDKBuilder {
        this.errorCallback = callback
        return this
    }

    fun initialize() {
        // A missing client ID throws before any Config is created, so nothing gets installed.
        val validClientId = clientId
            ?: throw IllegalStateException("Client ID is required")

        val config = Config(
            clientId = validClientId,
            debug = debug,
            displayAdsHost = "https://${displayAdsHost}",
            productAdsHost = "https://${productAdsHost}",
            eventTrackingHost = "https://${eventTrackingHost}",
            errorCallback = errorCallback
        )
        // If an instance is already installed, this config is discarded.
        OsmosSDK.install(context, config)
    }

    fun build(): OsmosSDK {
        val validClientId = clientId
            ?: throw IllegalStateException("Client ID is required")

        val config = Config(
            clientId = validClientId,
            debug = debug,
            displayAdsHost = "https://${displayAdsHost}",
            productAdsHost = "https://${productAdsHost}",
            eventTrackingHost = "https://${eventTrackingHost}",
            errorCallback = errorCallback
        )
        // This instance is not stored in sdkInstance, and its applicationContext stays null.
        return OsmosSDK(config)
    }

}
