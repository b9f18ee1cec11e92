package com.ai.osmos.models.events

/**
 * One purchased item of a purchase event: its fields are joined with "|" across the order.
 */
data class Product(
    val skuId: String,
    val price: Double,
    val quantity: Int,
    val sellerId: String? = null
)
