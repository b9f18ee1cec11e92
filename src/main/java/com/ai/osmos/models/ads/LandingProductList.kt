/*
 * Plain value holder pairing a SKU id with currency and image link.
 */
package com.ai.osmos.models.ads

data class LandingProductList(
    val skuId: String,
    val currency: String,
    val imageLink: String
)
