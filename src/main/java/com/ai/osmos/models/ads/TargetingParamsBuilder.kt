/*
 * Gathers TargetingParams in insertion order and merges their maps in build(). When two pieces
 * share a key, the value from the piece added later wins.
 */
package com.ai.osmos.models.ads

class TargetingParamsBuilder {
    private val targetingParams = mutableListOf<TargetingParams>()

    fun add(targeting: TargetingParams): TargetingParamsBuilder {
        targetingParams.add(targeting)
        return this
    }

    fun build(): Map<String, Any> {
        val map = mutableMapOf<String, Any>()
        targetingParams.forEach { targeting ->
            targeting.toMap().forEach {
                map[it.key] = it.value
            }
        }
        return map
    }
}
