/*
 * Converts ad model objects into string-keyed maps. adToMap reads the shared fields by checking
 * for each of the four concrete ad types. It then adds either an element map built by elementToMap
 * or a list of carousel card maps, and finally drops null top-level entries.
 */
package ads.widget

import com.ai.osmos.models.ads.AdElement
import com.ai.osmos.models.ads.BaseAd
import com.ai.osmos.models.ads.CarouselAd
import com.ai.osmos.models.ads.ImageAd
import com.ai.osmos.models.ads.MultiAd
import com.ai.osmos.models.ads.VideoAd

/**
 * Null values stay in this map, because the filter in adToMap only checks top-level entries.
 */
fun elementToMap(element: AdElement): Map<String, Any?> = mapOf(
    "value" to element.value, "height" to element.height,
    "width" to element.width, "type" to element.type,
    "destination_url" to element.destinationUrl,
    "landing_product_list" to element.landingProductList,
    "video_progress_sec" to element.videoProgressSec,
    "close_button_sec" to element.closeButtonSec
)

// Flattens the ad into a map, leaving out every entry whose value is null.
fun BaseAd.adToMap(): LinkedHashMap<String, Any?> {
    // Any other BaseAd subtype yields null here, so its client_id key is later dropped.
    val clientId = when (this) {
        is ImageAd -> this.clientId
        is VideoAd -> this.clientId
        is CarouselAd -> this.clientId
        is MultiAd -> this.clientId
        else -> null
    }
    // elementsType is stored by its name rather than as the object.
    val map = mutableMapOf<String, Any?>(
        "client_id" to clientId,
        "au" to when (this) {
            is ImageAd -> this.au
            is VideoAd -> this.au
            is CarouselAd -> this.au
            is MultiAd -> this.au
            else -> null
        },
        "rank" to when (this) {
            is ImageAd -> this.rank
            is VideoAd -> this.rank
            is CarouselAd -> this.rank
            is MultiAd -> this.rank
            else -> null
        },
        "uclid" to when (this) {
            is ImageAd -> this.uclid
            is VideoAd -> this.uclid
            is CarouselAd -> this.uclid
            is MultiAd -> this.uclid
            else -> null
        },
        "crt" to crt,
        "cli_ubid" to cliUbid,
        "adMetadata" to adMetadata,
        "elementsType" to elementsType.name
    )
    // Carousel ads get a carousel_cards list, and each card keeps only the media value, height,
    // width, type and destination_url. Any other subtype gets neither key.
    when (this) {
        is ImageAd -> map["elements"] = elementToMap(this.elements)
        is VideoAd -> map["elements"] = elementToMap(this.elements)
        is MultiAd -> map["elements"] = elementToMap(this.elements)
        is CarouselAd -> map["carousel_cards"] = this.elements.carouselCards.map { c ->
            mapOf(
                "media" to mapOf(
                    "value" to c.media.value, "height" to c.media.height,
                    "width" to c.media.width, "type" to c.media.type
                ), "destination_url" to c.destinationUrl
            )
        }
        else -> {}
    }
    // A LinkedHashMap keeps the insertion order. For example, an ImageAd with a null crt comes out
    // without a crt key.
    return map.filterTo(LinkedHashMap()) { it.value != null }
}
