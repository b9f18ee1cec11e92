package com.ai.osmos.core

import com.ai.osmos.utils.error.ErrorCallback

// Data class to hold SDK configuration
data class Config(
    val clientId: String,
    val debug: Boolean,
    val displayAdsHost: String,
    val productAdsHost: String,
    val eventTrackingHost: String,
    // The builder's callback: it gets the errors of calls that give no callback of their own.
    val errorCallback: ErrorCallback? = null
)
