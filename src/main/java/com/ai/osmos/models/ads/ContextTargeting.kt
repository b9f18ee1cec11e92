/*
 * Builds keyword targeting by chaining and exports it as a one-entry map, or an empty map when no
 * keyword is set.
 */
package com.ai.osmos.models.ads

class ContextTargeting : TargetingParams {
  private var keyword: String? = null

  /**
   * A later call replaces the earlier keyword.
   */
  fun keyword(keyword: String): ContextTargeting {
    this.keyword = keyword
    return this
  }

  override fun toMap(): Map<String, Any> {
    val targetingMap = mutableMapOf<String, Any>()

    keyword?.let { targetingMap["f.keyword"] = it }

    return targetingMap
  }
}
