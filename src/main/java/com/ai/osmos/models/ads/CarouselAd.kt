/*
 * Holds one carousel ad: its ranking, tracking URLs and card list, plus the values it overrides
 * from BaseAd.
 */
package com.ai.osmos.models.ads

data class CarouselAd(
  val clientId: Long,
  val au: String,
  val rank: Int,
  val clickTrackingUrl: String,
  val impressionTrackingUrl: String,
  val uclid: String,
  override val crt: String,
  val elements: CarouselAdElementsWrapper,
  override val adMetadata: Map<String, Any>? = null,
  override val cliUbid: String? = ""
): BaseAd() {
  /**
   * Fixed for every instance rather than taken from the constructor.
   */
  override val elementsType: AdType = AdType.CAROUSEL
}
