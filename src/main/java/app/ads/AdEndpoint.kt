/*
 * Each endpoint holds a path; the two event entries build theirs from EventPath names with a
 * leading slash.
 */
package app.ads

import com.ai.osmos.models.events.EventPath

/** Paths appended to a configured host. */
enum class AdEndpoint(private val path: String) {
    DISPLAY_ADS("/sdk/ads/v1/display"),
    DISPLAY_ADS_PT("/sdk/ads/v1/display/pt"),
    PLA_ADS("/sdk/ads/v1/pla"),
    TPA_ADS("/sdk/ads/v1/tpa"),
    AD_CLICK("/" + EventPath.AD_CLICK.pathName),
    AD_TRACKING("/" + EventPath.EVENTS.pathName);

    fun path(): String = path
}
