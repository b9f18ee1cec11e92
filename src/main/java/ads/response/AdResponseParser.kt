/*
 * Turns a raw ad response map into BaseAd models placed under the key "ad". The map is serialised
 * to JSON, and the string held in response.data is parsed again. Each ad unit's array under ads is
 * then mapped through AdParser by a chosen AdType, and the result is either the first ad or all
 * ads flattened, depending on flattenAll.
 */
package ads.response

import app.ads.AdParser
import com.ai.osmos.models.ads.AdType
import com.ai.osmos.models.ads.BaseAd
import org.json.JSONObject

/**
 * Implements a no-argument function type, so callers run the parse by invoking the instance;
 * invoke narrows the return type to Map<String, Any>.
 */
internal class AdResponseParser(
    private val response: Map<*, *>,
    private val cliUbid: String,
    private val flattenAll: Boolean
) : () -> Any? {
    override fun invoke(): Map<String, Any> {
        // If the map cannot be serialised, parsing goes on over an empty object and ends with an
        // empty result.
        val responseJsonString = try {
            JSONObject(response).toString()
        } catch (e: Exception) {
            "{}"
        }

        val adsResponse = mutableMapOf<String, MutableList<BaseAd>>()
        try {
            val json = JSONObject(responseJsonString)
            val response = json.optJSONObject("response")
            if (response != null) {
                // data holds JSON as a string and is parsed a second time. If it is missing or
                // malformed, the parse throws into the outer catch and the result is empty.
                val dataStr = response.optString("data")
                val dataJson = JSONObject(dataStr)

                dataJson.optJSONObject("ads")?.let { adsJson ->
                    adsJson.keys().forEach { auId ->
                        val arr = adsJson.getJSONArray(auId)

                        val unitAds = mutableListOf<BaseAd>()

                        // Check whether the array has more than 1 entry
                        val hasMultiple = arr.length() > 1

                        for (j in 0 until arr.length()) {
                            val rawAd = arr.getJSONObject(j)
                            // Entries without an elements object are skipped silently.
                            val elements = rawAd.optJSONObject("elements") ?: continue

                            val rawType = elements.optString("type", "IMAGE")
                            // Precedence runs from the type string, to carousel_cards, to more
                            // than one ad in the unit. For example, a unit with two IMAGE ads
                            // parses each of them with parseMulti.
                            var adType = AdType.fromString(rawType)

                            if (elements.has("carousel_cards")) {
                                adType = AdType.CAROUSEL
                            }

                            // If this auId contains multiple ads, force MULTI_AD type
                            if (hasMultiple) {
                                adType = AdType.MULTI_AD
                            }

                            val model: BaseAd? = when (adType) {
                                AdType.IMAGE    -> AdParser().parseImage(rawAd, cliUbid)
                                AdType.VIDEO    -> AdParser().parseVideo(rawAd, cliUbid)
                                AdType.CAROUSEL -> AdParser().parseCarousel(rawAd, cliUbid)
                                AdType.MULTI_AD -> AdParser().parseMulti(rawAd, cliUbid)
                                // UNKNOWN types produce no model and are dropped.
                                AdType.UNKNOWN  -> null
                            }

                            model?.let { unitAds.add(it) }
                        }

                        // A unit whose ads were all skipped still gets an empty list, which the
                        // single-ad branch passes over.
                        adsResponse[auId] = unitAds
                    }
                }
            }
        } catch (e: Exception) {
            // Malformed data keeps whatever ads were parsed so far
        }
        return if (!flattenAll) {
            // Example: ads {"a":[x,y],"b":[z]} gives {"ad": x} here and {"ad": [x,y,z]} when
            // flattening; "first" follows the order keys() returned, skipping units with no ads.
            adsResponse.values.firstOrNull { it.isNotEmpty() }?.firstOrNull()?.let {
                mapOf("ad" to it)
            } ?: emptyMap<String, Any>()
        } else {
            adsResponse.values
                .flatten()
                .takeIf { it.isNotEmpty() }
                ?.let { mapOf("ad" to it) }
                ?: emptyMap<String, Any>()
        }
    }
}
