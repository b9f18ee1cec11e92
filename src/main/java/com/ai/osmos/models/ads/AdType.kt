package com.ai.osmos.models.ads

// Enum class to identify the ad type
enum class AdType {
    IMAGE,
    VIDEO,
    CAROUSEL,
    MULTI_AD,
    UNKNOWN;

    companion object {
        // Utility function to get AdType from string
        fun fromString(type: String?): AdType {
            // Matching ignores case, so "video" gives VIDEO; null or any other string gives
            // UNKNOWN.
            return when (type?.uppercase()) {
                "IMAGE" -> IMAGE
                "VIDEO" -> VIDEO
                "CAROUSEL" -> CAROUSEL
                "MULTI_AD" -> MULTI_AD
                else -> UNKNOWN
            }
        }
    }
}
