/*
 * Carries computeLayout's final size, its capped position or null, and whether the size was
 * capped.
 */
package ads

import com.ai.osmos.ads.views.Coordinates

data class LayoutResult(
    val finalWidth: Int,
    val finalHeight: Int,
    val coordinates: Coordinates?,
    val isClamped: Boolean
)
