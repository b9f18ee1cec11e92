/*
 * Collects location targeting through chainable setters: store and network lists grow across
 * calls, while city, state and country keep the last value given. toMap includes only what was
 * set, so a builder with no setter calls yields an empty map.
 */
package com.ai.osmos.models.ads

class GeoTargeting : TargetingParams {
  private val storeIds: MutableList<String> = mutableListOf()
  private val networks: MutableList<String> = mutableListOf()
  private var city: String? = null
  private var state: String? = null
  private var country: String? = null

  fun storeIds(storeIds: List<String>): GeoTargeting {
    this.storeIds.addAll(storeIds)
    return this
  }

  fun networks(networks: List<String>): GeoTargeting {
    this.networks.addAll(networks)
    return this
  }

  fun city(city: String): GeoTargeting {
    this.city = city
    return this
  }

  fun state(state: String): GeoTargeting {
    this.state = state
    return this
  }

  fun country(country: String): GeoTargeting {
    this.country = country
    return this
  }

  /**
   * The lists go in as the internal lists themselves, and each string is added only when it is
   * non-null.
   */
  override fun toMap(): Map<String, Any> {
    val targetingMap = mutableMapOf<String, Any>()

    if (storeIds.isNotEmpty()) targetingMap["f.store_id"] = storeIds
    if (networks.isNotEmpty()) targetingMap["f.network"] = networks
    city?.let { targetingMap["f.city"] = it }
    state?.let { targetingMap["f.state"] = it }
    country?.let { targetingMap["f.country"] = it }

    return targetingMap
  }
}
