package ads.carousel

/**
 * The carousel's size from CarouselController.calculateAdSize. The final pair is the carousel's
 * height in pixels; the target pair is the card size capped at 80% of the screen; isClamped is true
 * when the target is already in pixels.
 */
data class LayoutResult(
    val finalCarouselWidth: Int,
    val finalCarouselHeight: Int,
    val baseWidth: Int,
    val baseHeight: Int,
    val carouselWidth: Int,
    val carouselHeight: Int,
    val isClamped: Boolean
)
