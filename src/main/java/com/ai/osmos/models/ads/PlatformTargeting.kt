/*
 * Targeting that carries one optional device value. toMap() emits it under the key f.device only
 * after device() has been called, and a later call overwrites it.
 */
package com.ai.osmos.models.ads

class PlatformTargeting : TargetingParams {
    private var device: String? = null

    fun device(device: String): PlatformTargeting {
        this.device = device
        return this
    }


    override fun toMap(): Map<String,Any> {
        val map = mutableMapOf<String, Any>()
        device?.let { map["f.device"] = it }
        return map
    }
}
