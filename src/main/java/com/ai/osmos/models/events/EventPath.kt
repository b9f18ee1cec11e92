package com.ai.osmos.models.events

/**
 * Event path types for different tracking endpoints
 */
enum class EventPath(val pathName: String) {
    AD_CLICK("aclick"),
    EVENTS("events");
    
    companion object {
        /**
         * Get EventPath from string value
         * @param string The string value to match
         * @return Matching EventPath or null if not found
         */
        fun fromString(string: String): EventPath? {
            // Exact, case-sensitive match on pathName. Unmatched input returns null instead of
            // throwing.
            return values().find { it.pathName == string }
        }
    }
}
