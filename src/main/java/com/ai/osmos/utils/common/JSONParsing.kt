package com.ai.osmos.utils.common

/**
 * Utility class for parsing JSON responses into objects.
 */
class JSONParsing {
    /**
     * Empty companion object that lets members be attached to it as extensions.
     */
    companion object
}
