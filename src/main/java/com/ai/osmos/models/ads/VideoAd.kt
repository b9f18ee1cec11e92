package com.ai.osmos.models.ads

/**
 * Video advertisement model representing video ad creative
 */
data class VideoAd(
    val clientId: Long,
    val au: String,
    val rank: Int,
    val clickTrackingUrl: String,
    val impressionTrackingUrl: String,
    val uclid: String,
    override val crt: String,
    val elements: AdElement, // Single element, not array
    override val adMetadata: Map<String, Any>? = null,
    override val cliUbid: String? = ""
) : BaseAd() {
    
    /**
     * Get the type of elements in this video ad
     */
    override val elementsType: AdType
        get() = AdType.fromString(elements.type)
}
