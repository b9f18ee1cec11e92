/*
 * Holds one image ad with its ranking, tracking URLs and a single element, whose type is derived
 * on demand.
 */
package com.ai.osmos.models.ads

data class ImageAd(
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
) : BaseAd() {
    /**
     * Parsed from elements.type on every read rather than stored.
     */
    override val elementsType: AdType
        get() = AdType.fromString(elements.type)
}
