package com.ai.osmos.models.events

/**
 * Supported event names for event tracking
 */
enum class EventName(val eventName: String) {
    VIEW_PRODUCT("viewproduct"),
    ADD_TO_CART("funnel_add2cart"),
    SALE_COMPLETE("funnel_salecomplete"),
    IMPRESSION("funnel_impression"),
    VIDEO_PROGRESS("funnel_video_progress"),
    VIDEO_ACTION("funnel_video_action");
    
    companion object {
        /**
         * Get EventName from string value
         * @param string The string value to match
         * @return Matching EventName or null if not found
         */
        fun fromString(string: String): EventName? {
            // The match is exact and case-sensitive, and an unknown or differently cased string
            // yields null instead of throwing.
            return values().find { it.eventName == string }
        }
    }
}
