/*
 * Collects eight independent label lists through chainable setters and exports each non-empty list
 * under its own numbered key. The setters append rather than replace, so repeated calls for one
 * slot accumulate values, duplicates included. toMap puts the internal lists themselves into the
 * map, not copies, so later setter calls also change a map that was already returned.
 */
package com.ai.osmos.models.ads

class CustomLabelTargeting : TargetingParams {
  /**
   * Each list is a val that only ever grows; no method here removes entries.
   */
  private val customLabels1: MutableList<String> = mutableListOf()
  private val customLabels2: MutableList<String> = mutableListOf()
  private val customLabels3: MutableList<String> = mutableListOf()
  private val customLabels4: MutableList<String> = mutableListOf()
  private val customLabels5: MutableList<String> = mutableListOf()
  private val customLabels6: MutableList<String> = mutableListOf()
  private val customLabels7: MutableList<String> = mutableListOf()
  private val customLabels8: MutableList<String> = mutableListOf()

  /**
   * Returns this so calls chain; for example,
   * customLabels1(listOf("a")).customLabels1(listOf("b")) leaves the list as [a, b].
   */
  fun customLabels1(customLabels1: List<String>): CustomLabelTargeting {
    this.customLabels1.addAll(customLabels1)
    return this
  }

  fun customLabels2(customLabels2: List<String>): CustomLabelTargeting {
    this.customLabels2.addAll(customLabels2)
    return this
  }

  fun customLabels3(customLabels3: List<String>): CustomLabelTargeting {
    this.customLabels3.addAll(customLabels3)
    return this
  }

  fun customLabels4(customLabels4: List<String>): CustomLabelTargeting {
    this.customLabels4.addAll(customLabels4)
    return this
  }

  fun customLabels5(customLabels5: List<String>): CustomLabelTargeting {
    this.customLabels5.addAll(customLabels5)
    return this
  }

  fun customLabels6(customLabels6: List<String>): CustomLabelTargeting {
    this.customLabels6.addAll(customLabels6)
    return this
  }

  fun customLabels7(customLabels7: List<String>): CustomLabelTargeting {
    this.customLabels7.addAll(customLabels7)
    return this
  }

  fun customLabels8(customLabels8: List<String>): CustomLabelTargeting {
    this.customLabels8.addAll(customLabels8)
    return this
  }

  /**
   * Empty slots are left out rather than sent as empty lists; with only slot 3 set to ["x"], the
   * result is {f.custom_label_3=[x]}.
   */
  override fun toMap(): Map<String, Any> {
    val targetingMap = mutableMapOf<String, Any>()
    if(customLabels1.isNotEmpty()) targetingMap["f.custom_label_1"] = customLabels1
    if(customLabels2.isNotEmpty()) targetingMap["f.custom_label_2"] = customLabels2
    if(customLabels3.isNotEmpty()) targetingMap["f.custom_label_3"] = customLabels3
    if(customLabels4.isNotEmpty()) targetingMap["f.custom_label_4"] = customLabels4
    if(customLabels5.isNotEmpty()) targetingMap["f.custom_label_5"] = customLabels5
    if(customLabels6.isNotEmpty()) targetingMap["f.custom_label_6"] = customLabels6
    if(customLabels7.isNotEmpty()) targetingMap["f.custom_label_7"] = customLabels7
    if(customLabels8.isNotEmpty()) targetingMap["f.custom_label_8"] = customLabels8

    return targetingMap
  }
}
