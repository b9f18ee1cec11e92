/*
 * Enumerates the PLA page types, each carrying its own uppercase constant name as pageTypeName.
 */
package com.ai.osmos.models.enums

/**
 * Supported PLA page types
 */
enum class PlaPageType(val pageTypeName: String) {
    PRODUCT("PRODUCT"),
    SEARCH("SEARCH"),
    HOME("HOME"),
    CATEGORY("CATEGORY"),
    PURCHASE("PURCHASE"),
    TPA("TPA");
    
    companion object
}
