/*
 * Collects product filter criteria through chainable setters that each return this, then flattens
 * them with toMap() into a map keyed by snake_case names. Scalar setters overwrite the previous
 * value, while list setters append, so repeated calls accumulate entries, duplicates included.
 * toMap() only emits fields that were set or are non-empty, so an untouched filter yields an empty
 * map. The class is not a TargetingParams, so TargetingParamsBuilder does not merge its map.
 */
package com.ai.osmos.models.ads

class ProductAdsFilter {
    /**
     * This is a scalar slot, like minPrice, maxPrice and device: it stays null until set, and a
     * later setter call replaces the earlier value.
     */
    private var categoryId: String? = null
    /**
     * List fields start empty and only grow; nothing here removes or clears an entry once added.
     */
    private val categories: MutableList<String> = mutableListOf()
    private val mcategoryIds: MutableList<String> = mutableListOf()
    private val skuIds: MutableList<String> = mutableListOf()
    /**
     * Prices are stored and emitted as the given strings, with no parsing or range check.
     */
    private var minPrice: String? = null
    private var maxPrice: String? = null
    private val colors: MutableList<String> = mutableListOf()
    private val sizes: MutableList<String> = mutableListOf()
    private val customLabels1: MutableList<String> = mutableListOf()
    private val customLabels2: MutableList<String> = mutableListOf()
    private val customLabels3: MutableList<String> = mutableListOf()
    private val customLabels4: MutableList<String> = mutableListOf()
    private val customLabels5: MutableList<String> = mutableListOf()
    private val customLabels6: MutableList<String> = mutableListOf()
    private val customLabels7: MutableList<String> = mutableListOf()
    private val customLabels8: MutableList<String> = mutableListOf()
    private val rtlCustomLabels0: MutableList<String> = mutableListOf()
    private val keywords: MutableList<String> = mutableListOf()
    private val brands: MutableList<String> = mutableListOf()
    private val brandIds: MutableList<String> = mutableListOf()
    private val storeIds: MutableList<String> = mutableListOf()
    private val networks: MutableList<String> = mutableListOf()
    private val udps: MutableList<String> = mutableListOf()
    private var device: String? = null

    /**
     * Only one categoryId is held, unlike categories, which accumulates across calls.
     */
    fun categoryId(categoryId: String): ProductAdsFilter {
        this.categoryId = categoryId
        return this
    }

    /**
     * Appends rather than replaces: categories(listOf("a")) followed by categories(listOf("a",
     * "b")) leaves [a, a, b], which toMap() emits as is.
     */
    fun categories(categories: List<String>): ProductAdsFilter {
        this.categories.addAll(categories)
        return this
    }

    fun mcategoryIds(mcategoryIds: List<String>): ProductAdsFilter {
        this.mcategoryIds.addAll(mcategoryIds)
        return this
    }

    fun skuIds(skuIds: List<String>): ProductAdsFilter {
        this.skuIds.addAll(skuIds)
        return this
    }

    fun minPrice(minPrice: String): ProductAdsFilter {
        this.minPrice = minPrice
        return this
    }

    fun maxPrice(maxPrice: String): ProductAdsFilter {
        this.maxPrice = maxPrice
        return this
    }

    fun colors(colors: List<String>): ProductAdsFilter {
        this.colors.addAll(colors)
        return this
    }

    fun sizes(sizes: List<String>): ProductAdsFilter {
        this.sizes.addAll(sizes)
        return this
    }

    fun customLabels1(customLabels1: List<String>): ProductAdsFilter {
        this.customLabels1.addAll(customLabels1)
        return this
    }

    fun customLabels2(customLabels2: List<String>): ProductAdsFilter {
        this.customLabels2.addAll(customLabels2)
        return this
    }

    fun customLabels3(customLabels3: List<String>): ProductAdsFilter {
        this.customLabels3.addAll(customLabels3)
        return this
    }

    fun customLabels4(customLabels4: List<String>): ProductAdsFilter {
        this.customLabels4.addAll(customLabels4)
        return this
    }

    fun customLabels5(customLabels5: List<String>): ProductAdsFilter {
        this.customLabels5.addAll(customLabels5)
        return this
    }

    fun customLabels6(customLabels6: List<String>): ProductAdsFilter {
        this.customLabels6.addAll(customLabels6)
        return this
    }

    fun customLabels7(customLabels7: List<String>): ProductAdsFilter {
        this.customLabels7.addAll(customLabels7)
        return this
    }

    fun customLabels8(customLabels8: List<String>): ProductAdsFilter {
        this.customLabels8.addAll(customLabels8)
        return this
    }

    fun rtlCustomLabels0(rtlCustomLabels0: List<String>): ProductAdsFilter {
        this.rtlCustomLabels0.addAll(rtlCustomLabels0)
        return this
    }

    fun keywords(keywords: List<String>): ProductAdsFilter {
        this.keywords.addAll(keywords)
        return this
    }

    fun brands(brands: List<String>): ProductAdsFilter {
        this.brands.addAll(brands)
        return this
    }

    fun brandIds(brandIds: List<String>): ProductAdsFilter {
        this.brandIds.addAll(brandIds)
        return this
    }

    fun storeIds(storeIds: List<String>): ProductAdsFilter {
        this.storeIds.addAll(storeIds)
        return this
    }

    fun networks(networks: List<String>): ProductAdsFilter {
        this.networks.addAll(networks)
        return this
    }

    fun udps(udps: List<String>): ProductAdsFilter {
        this.udps.addAll(udps)
        return this
    }

    /**
     * Overwrites any earlier device; the last call before toMap() decides the value.
     */
    fun device(device: String): ProductAdsFilter {
        this.device = device
        return this
    }

    /**
     * Builds a new map on each call, but the list values are the internal lists themselves, not
     * copies, so setters called afterwards also change lists inside a map already returned.
     * Example: categoryId("12").skuIds(listOf("a")).skuIds(listOf("b")) gives {category_id=12,
     * sku_ids=[a, b]}.
     */
    fun toMap(): Map<String, Any> {
        val map = mutableMapOf<String, Any>()
        // Null scalars are skipped, so an unset categoryId produces no category_id key at all.
        categoryId?.let { map["category_id"] = it }
        // An empty list is left out rather than sent as an empty value, so passing an empty list
        // to a setter has no visible effect.
        if (categories.isNotEmpty()) map["categories"] = categories
        if (mcategoryIds.isNotEmpty()) map["mcategory_ids"] = mcategoryIds
        if (skuIds.isNotEmpty()) map["sku_ids"] = skuIds
        minPrice?.let { map["min_price"] = it }
        maxPrice?.let { map["max_price"] = it }
        if (colors.isNotEmpty()) map["colors"] = colors
        if (sizes.isNotEmpty()) map["sizes"] = sizes
        // Plural property names map to singular numbered keys: customLabels3 is written as
        // custom_label_3.
        if (customLabels1.isNotEmpty()) map["custom_label_1"] = customLabels1
        if (customLabels2.isNotEmpty()) map["custom_label_2"] = customLabels2
        if (customLabels3.isNotEmpty()) map["custom_label_3"] = customLabels3
        if (customLabels4.isNotEmpty()) map["custom_label_4"] = customLabels4
        if (customLabels5.isNotEmpty()) map["custom_label_5"] = customLabels5
        if (customLabels6.isNotEmpty()) map["custom_label_6"] = customLabels6
        if (customLabels7.isNotEmpty()) map["custom_label_7"] = customLabels7
        if (customLabels8.isNotEmpty()) map["custom_label_8"] = customLabels8
        if (rtlCustomLabels0.isNotEmpty()) map["rtl_custom_label_0"] = rtlCustomLabels0
        if (keywords.isNotEmpty()) map["keywords"] = keywords
        if (brands.isNotEmpty()) map["brands"] = brands
        if (brandIds.isNotEmpty()) map["brand_ids"] = brandIds
        // These keys are singular (store_id, network, udp) even though each value is a list.
        if (storeIds.isNotEmpty()) map["store_id"] = storeIds
        if (networks.isNotEmpty()) map["network"] = networks
        if (udps.isNotEmpty()) map["udp"] = udps
        // Written under plain device, whereas PlatformTargeting uses f.device, so the two keys
        // differ.
        device?.let { map["device"] = it }
        return map
    }
}
