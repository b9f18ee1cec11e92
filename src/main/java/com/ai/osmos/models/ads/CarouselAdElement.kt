/*
 * Pairs one carousel card's media with the URL it links to.
 */
package com.ai.osmos.models.ads

data class CarouselAdElement(
  val media: MediaElement,
  val destinationUrl: String
)
