package com.ai.osmos.models.ads

// Abstract base class to define common attributes for all ads
abstract class BaseAd {
    /**
     * Every concrete ad must supply these; only cliUbid and adMetadata may be null.
     */
    abstract val elementsType: AdType       // Type of ad (IMAGE, VIDEO, CAROUSEL, MULTI_AD)
    abstract val crt: String
    abstract val cliUbid: String?           // Can be null
    abstract val adMetadata: Map<String, Any?>?  // Metadata map with values of any type
}
