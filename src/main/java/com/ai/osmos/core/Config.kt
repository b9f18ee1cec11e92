package com.ai.osmos.core

// Data class to hold SDK configuration
data class Config(
    val clientId: String,
    val debug: Boolean,
    val displayAdsHost: String,
    val productAdsHost: String,
    val eventTrackingHost: String
)
