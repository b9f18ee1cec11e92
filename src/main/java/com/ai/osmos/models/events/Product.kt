package com.ai.osmos.models.events

/**
 * One purchased item of a purchase event: its fields are joined with "|" across the order. The
 * price is the app's own text, as the other funnel events take it, and is sent as given.
 */
data class Product(
    val skuId: String,
    val price: String,
    val quantity: Int,
    val sellerId: String? = null
)
