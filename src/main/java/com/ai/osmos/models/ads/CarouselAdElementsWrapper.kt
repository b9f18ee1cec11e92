/*
 * Wraps a carousel's list of cards in a single object.
 */
package com.ai.osmos.models.ads

data class CarouselAdElementsWrapper(
  val carouselCards: List<CarouselAdElement>
)
