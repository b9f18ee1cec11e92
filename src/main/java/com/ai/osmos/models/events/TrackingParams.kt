/*
 * Collects string-keyed tracking values into a read-only snapshot: a Builder fills one mutable map
 * through chained setters, and build() copies that map into a TrackingParams. A later write to the
 * same key replaces the earlier one, both in the Builder and in merge. The nullable setters skip
 * null instead of storing it. merge on a built instance returns a new TrackingParams and leaves
 * the receiver's map as it was.
 */
package com.ai.osmos.models.events

/**
 * A type representing additional parameters that may be required depending on the situation.
 * Instances are created with the builder pattern.
 */
class TrackingParams private constructor(
    private val parameters: Map<String, Any>
) {
    /**
     * Convert to Map
     */
    fun toMap(): Map<String, Any> = parameters
    
    /**
     * Merge with another map of parameters
     * @param other Parameters to merge in; they override existing keys
     * @return New TrackingParams with merged parameters
     */
    fun merge(other: Map<String, Any>): TrackingParams {
        // Copying into a fresh mutable map keeps the receiver unchanged; for example {sku_id=A}
        // merged with {sku_id=B, sales=2} yields {sku_id=B, sales=2}, while the original still
        // holds sku_id=A.
        val merged = parameters.toMutableMap()
        other.forEach { (key, value) ->
            merged[key] = value
        }
        return TrackingParams(merged)
    }
    
    /**
     * Builder class for creating TrackingParams instances
     */
    class Builder {
        /**
         * Every setter writes into this one map; build() and toMap() hand out copies, so setter
         * calls made after build() do not change instances that were already built.
         */
        private val parameters = mutableMapOf<String, Any>()
        
        fun skuId(value: String): Builder {
            parameters["sku_id"] = value
            return this
        }
        
        /**
         * A null value leaves any earlier product_prices entry in place rather than removing it;
         * sellerId and position follow the same rule.
         */
        fun productPrices(value: String?): Builder {
            if (value != null) {
                parameters["product_prices"] = value
            }
            return this
        }
        
        /**
         * The parameter is typed Any, so whatever object the caller passes is stored under
         * product_quantities unchanged in type.
         */
        fun productQuantities(value: Any): Builder {
            parameters["product_quantities"] = value
            return this
        }
        
        fun sellerId(value: String?): Builder {
            if (value != null) {
                parameters["seller_id"] = value
            }
            return this
        }
        
        fun storeId(value: String): Builder {
            parameters["store_id"] = value
            return this
        }
        
        fun uclid(value: String): Builder {
            parameters["uclid"] = value
            return this
        }
        
        fun position(value: Int?): Builder {
            if (value != null) {
                parameters["position"] = value
            }
            return this
        }
        
        fun videoViewSec(value: Int): Builder {
            parameters["video_view_sec"] = value
            return this
        }
        
        fun videoDurationSec(value: Int): Builder {
            parameters["video_duration_sec"] = value
            return this
        }
        
        fun actionType(value: String): Builder {
            parameters["action_type"] = value
            return this
        }
        
        fun source(value: String): Builder {
            parameters["source"] = value
            return this
        }
        
        fun sales(value: Int): Builder {
            parameters["sales"] = value
            return this
        }
        
        fun itemIdentifier(value: String): Builder {
            parameters["item_identifier"] = value
            return this
        }
        
        fun sessionId(value: String): Builder {
            parameters["session_id"] = value
            return this
        }
        
        fun userId(value: String): Builder {
            parameters["user_id"] = value
            return this
        }
        
        fun pageUrl(value: String): Builder {
            parameters["page_url"] = value
            return this
        }
        
        fun videoType(value: String): Builder {
            parameters["video_type"] = value
            return this
        }
        
        fun placement(value: String): Builder {
            parameters["placement"] = value
            return this
        }
        
        fun referrer(value: String): Builder {
            parameters["referrer"] = value
            return this
        }
        
        fun userAgent(value: String): Builder {
            parameters["user_agent"] = value
            return this
        }
        
        fun ipAddress(value: String): Builder {
            parameters["ip_address"] = value
            return this
        }
        
        /**
         * Stored as a Long, unlike the Int-typed setters, so a timestamp value is not narrowed.
         */
        fun timestamp(value: Long): Builder {
            parameters["timestamp"] = value
            return this
        }
        
        fun campaignId(value: String): Builder {
            parameters["campaign_id"] = value
            return this
        }
        
        fun adGroupId(value: String): Builder {
            parameters["ad_group_id"] = value
            return this
        }
        
        fun creativeId(value: String): Builder {
            parameters["creative_id"] = value
            return this
        }
        
        /**
         * A free-form key that matches a setter's key, such as "sku_id", overwrites that entry or
         * is overwritten by it, depending on call order.
         */
        fun add(key: String, value: Any): Builder {
            parameters[key] = value
            return this
        }
        
        /**
         * Entries from dictionary take precedence over keys already set, the same rule
         * TrackingParams.merge applies.
         */
        fun merge(dictionary: Map<String, Any>): Builder {
            dictionary.forEach { (key, value) ->
                parameters[key] = value
            }
            return this
        }
        
        /**
         * Returns a copy, so callers can read the current entries without building and without
         * reaching the mutable map.
         */
        fun toMap(): Map<String, Any> {
            return parameters.toMap()
        }
        
        fun build(): TrackingParams {
            return TrackingParams(parameters.toMap())
        }
    }
    
    companion object {
        /**
         * Create a new Builder instance
         * @return New TrackingParams.Builder
         */
        @JvmStatic
        fun builder(): Builder {
            return Builder()
        }

        /**
         * Create an empty TrackingParams instance
         * @return Empty TrackingParams
         */
        @JvmStatic
        fun empty(): TrackingParams {
            // Backed by emptyMap(), so toMap() returns an empty map and merge() still works
            // because it copies into a new mutable map first.
            return TrackingParams(emptyMap())
        }
        
        /**
         * Operator function to create a Builder
         * This allows TrackingParams() syntax
         */
        @JvmStatic
        @Deprecated("Use TrackingParams.builder() for proper builder pattern",
            ReplaceWith("TrackingParams.builder()"))
        /**
         * Lets Kotlin callers write TrackingParams(), but that call returns a Builder, not a
         * TrackingParams, so build() is still needed.
         */
        operator fun invoke(): Builder {
            return Builder()
        }
    }
}
