/*
 * Turns ad JSON objects into typed carousel, image, video and multi ad models, one public method
 * per kind, so the caller must pick the method by ad type. Each method first requires an
 * "elements" object, then builds the media part and copies the shared top-level fields. Missing
 * top-level keys fall back to defaults instead of failing. The placement argument, not the JSON,
 * becomes cliUbid. The class keeps no state between calls.
 */
package app.ads

import com.ai.osmos.models.ads.AdElement
import com.ai.osmos.models.ads.CarouselAd
import com.ai.osmos.models.ads.CarouselAdElement
import com.ai.osmos.models.ads.CarouselAdElementsWrapper
import com.ai.osmos.models.ads.ImageAd
import com.ai.osmos.models.ads.MediaElement
import com.ai.osmos.models.ads.MultiAd
import com.ai.osmos.models.ads.VideoAd
import org.json.JSONObject

class AdParser {

    // SAFE JSON helpers
    private fun JSONObject.readString(key: String, default: String = ""): String =
        if (has(key)) optString(key, default) else default

    /**
     * Returns the default when the key is absent, and also when the value cannot be read as a
     * number, because optInt falls back in that case too.
     */
    private fun JSONObject.readInt(key: String, default: Int = 0): Int =
        if (has(key)) optInt(key, default) else default

    // ----------------- CAROUSEL -----------------
    fun parseCarousel(json: JSONObject, placement: String): CarouselAd {
        // Like every parse method here, this throws JSONException when "elements" is missing or
        // not an object, so the whole ad fails to parse.
        val elements = json.getJSONObject("elements")
        // A missing or non-array "carousel_cards" throws. An empty array gives a carousel with
        // zero cards.
        val cardsArray = elements.getJSONArray("carousel_cards")

        val cards = mutableListOf<CarouselAdElement>()

        for (i in 0 until cardsArray.length()) {
            val card = cardsArray.getJSONObject(i)
            // A card without a "media" object throws and aborts the whole carousel, so no partial
            // card list is returned.
            val media = card.getJSONObject("media")

            // Uses plain opt calls, so a missing value or type becomes an empty string and a
            // missing height or width becomes 0.
            val mediaElement = MediaElement(
                value = media.optString("value"),
                height = media.optInt("height"),
                width = media.optInt("width"),
                type = media.optString("type")
            )

            cards.add(
                CarouselAdElement(
                    media = mediaElement,
                    destinationUrl = card.optString("destination_url")
                )
            )
        }

        // Defaults for absent keys: client_id becomes 0L, rank becomes 0, and each string becomes
        // empty.
        return CarouselAd(
            clientId = json.optLong("client_id"),
            au = json.optString("au"),
            rank = json.optInt("rank"),
            clickTrackingUrl = json.optString("click_tracking_url"),
            impressionTrackingUrl = json.optString("impression_tracking_url"),
            uclid = json.optString("uclid"),
            crt = json.optString("crt"),
            elements = CarouselAdElementsWrapper(cards),
            cliUbid = placement
        )
    }

    // ----------------- IMAGE -----------------
    fun parseImage(json: JSONObject, placement: String): ImageAd {
        val elements = json.getJSONObject("elements")

        // destinationUrl is null when the key is absent. closeButtonSec is null when absent, but a
        // present non-numeric value makes getInt throw.
        val adElement = AdElement(
            value = elements.readString("value"),
            height = elements.readInt("height"),
            width = elements.readInt("width"),
            type = elements.readString("type"),
            destinationUrl = elements.optString("destination_url", null),
            closeButtonSec = if (elements.has("close_button_sec"))
                elements.getInt("close_button_sec") else null
        )

        // Same top-level mapping as the carousel. Only the elements type differs.
        return ImageAd(
            clientId = json.optLong("client_id"),
            au = json.optString("au"),
            rank = json.optInt("rank"),
            clickTrackingUrl = json.optString("click_tracking_url"),
            impressionTrackingUrl = json.optString("impression_tracking_url"),
            uclid = json.optString("uclid"),
            crt = json.optString("crt"),
            elements = adElement,
            cliUbid = placement
        )
    }

    // ----------------- VIDEO -----------------
    fun parseVideo(json: JSONObject, placement: String): VideoAd {
        val elements = json.getJSONObject("elements")

        // Matches the image mapping and adds videoProgressSec, which is null only when the key is
        // absent and throws when its value is not numeric.
        val adElement = AdElement(
            value = elements.readString("value"),
            height = elements.readInt("height"),
            width = elements.readInt("width"),
            type = elements.readString("type"),
            destinationUrl = elements.optString("destination_url", null),
            videoProgressSec = if (elements.has("video_progress_sec"))
                elements.getInt("video_progress_sec") else null,
            closeButtonSec = if (elements.has("close_button_sec"))
                elements.getInt("close_button_sec") else null
        )

        return VideoAd(
            clientId = json.optLong("client_id"),
            au = json.optString("au"),
            rank = json.optInt("rank"),
            clickTrackingUrl = json.optString("click_tracking_url"),
            impressionTrackingUrl = json.optString("impression_tracking_url"),
            uclid = json.optString("uclid"),
            crt = json.optString("crt"),
            elements = adElement,
            cliUbid = placement
        )
    }

    // ----------------- MULTI -----------------
    fun parseMulti(json: JSONObject, placement: String): MultiAd {
        val elements = json.getJSONObject("elements")

        // Builds the element exactly as parseVideo does, so a change to one mapping likely belongs
        // in both.
        val adElement = AdElement(
            value = elements.readString("value"),
            height = elements.readInt("height"),
            width = elements.readInt("width"),
            type = elements.readString("type"),
            destinationUrl = elements.optString("destination_url", null),
            videoProgressSec = if (elements.has("video_progress_sec"))
                elements.getInt("video_progress_sec") else null,
            closeButtonSec = if (elements.has("close_button_sec"))
                elements.getInt("close_button_sec") else null
        )

        // Shares the common top-level field mapping of the other three methods.
        return MultiAd(
            clientId = json.optLong("client_id"),
            au = json.optString("au"),
            rank = json.optInt("rank"),
            clickTrackingUrl = json.optString("click_tracking_url"),
            impressionTrackingUrl = json.optString("impression_tracking_url"),
            uclid = json.optString("uclid"),
            crt = json.optString("crt"),
            elements = adElement,
            cliUbid = placement
        )
    }
}
