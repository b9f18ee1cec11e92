package com.ai.osmos.models.events

/**
 * Video action types for video action events
 */
enum class VideoActionType(val actionType: String) {
    MUTE("mute"),
    UNMUTE("unmute"),
    PAUSE("pause"),
    PLAY("play"),
    FULLSCREEN("fullscreen"),
    MINIMIZE("minimize");
    
    companion object {
        /**
         * Get VideoActionType from string value
         * @param string The string value to match
         * @return Matching VideoActionType or null if not found
         */
        fun fromString(string: String): VideoActionType? {
            // Compares against the lowercase actionType, so "MUTE", the constant's name, returns
            // null.
            return values().find { it.actionType == string }
        }
    }
}
