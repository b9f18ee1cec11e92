/*
 * Builds merchandise filter parameters by chaining setters that each return the same builder, then
 * toMap turns whatever was set into keys prefixed with "f.". Scalar setters overwrite earlier
 * values, while brands and udps accumulate into lists.
 */
package com.ai.osmos.models.ads

class MerchandiseTargeting : TargetingParams {
    private var skuId: String? = null
    private var categoryId: String? = null
    private val brands = mutableListOf<String>()
    private var categoryL1: String? = null
    private var categoryL2: String? = null
    private var categoryL3: String? = null
    private val udps = mutableListOf<String>()

    fun skuId(skuId: String) = apply { this.skuId = skuId }
    fun categoryId(categoryId: String) = apply { this.categoryId = categoryId }
    /**
     * Appends rather than replaces, so calls with [A] then [B] give [A, B], duplicates included.
     */
    fun brands(brands: List<String>) = apply { this.brands.addAll(brands) }
    fun categoryL1(categoryL1: String) = apply { this.categoryL1 = categoryL1 }
    fun categoryL2(categoryL2: String) = apply { this.categoryL2 = categoryL2 }
    fun categoryL3(categoryL3: String) = apply { this.categoryL3 = categoryL3 }
    fun udps(udps: List<String>) = apply { this.udps.addAll(udps) }

    /**
     * Unset fields are left out, so a builder given only skuId("1") yields {f.sku_id=1} and an
     * untouched one yields an empty map.
     */
    override fun toMap(): Map<String, Any> {
        val params = mutableMapOf<String, Any>()
        skuId?.let { params["f.sku_id"] = it }
        categoryId?.let { params["f.category_id"] = it }
        if (brands.isNotEmpty()) params["f.brand"] = brands
        categoryL1?.let { params["f.category_l1"] = it }
        categoryL2?.let { params["f.category_l2"] = it }
        categoryL3?.let { params["f.category_l3"] = it }
        if (udps.isNotEmpty()) params["f.udp"] = udps
        return params
    }
}
