/*
 * Contract for targeting pieces, each contributing its key-value pairs through toMap().
 */
package com.ai.osmos.models.ads

interface TargetingParams {
    fun toMap(): Map<String, Any>
}
