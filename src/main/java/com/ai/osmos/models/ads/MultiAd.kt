/*
 * Holds one ad whose element type is always MULTI_AD. If they are not supplied, cliUbid defaults
 * to an empty string and adMetadata to null.
 */
package com.ai.osmos.models.ads

data class MultiAd (
    val clientId: Long,

    val au: String,

    val rank: Int,

    val clickTrackingUrl: String,

    val impressionTrackingUrl: String,

    val uclid: String,

    override val crt: String,

    val elements: AdElement,

    override val adMetadata: Map<String, Any>? = null,

    override val cliUbid: String? = ""
): BaseAd() {
    override val elementsType
        get() =  AdType.MULTI_AD
}
