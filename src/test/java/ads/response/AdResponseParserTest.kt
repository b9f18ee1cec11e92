/*
 * Feeds AdResponseParser one JSON payload of several ad units and checks which ads survive, their
 * types and order, and how flattenAll shapes the "ad" entry.
 */
package ads.response

import com.ai.osmos.models.ads.AdType
import com.ai.osmos.models.ads.BaseAd
import com.ai.osmos.models.ads.CarouselAd
import com.ai.osmos.models.ads.MultiAd
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdResponseParserTest {
    /**
     * Wraps data as a successful response with code 200 and a JSON null error; ubid becomes each
     * ad's cliUbid.
     */
    private fun parse(data: String, flattenAll: Boolean) = AdResponseParser(
        mapOf("status" to true, "response" to mapOf("code" to 200, "data" to data), "error" to JSONObject.NULL),
        "ubid", flattenAll
    ).invoke()

    private val data = """{"ads": {
        "several": [{"uclid": "m1", "elements": {"type": "IMAGE", "value": "a"}},
                    {"uclid": "m2", "elements": {"type": "VIDEO", "carousel_cards": []}}],
        "cards": [{"uclid": "c", "elements": {"type": "IMAGE", "carousel_cards": [{"media": {"value": "p"}}]}}],
        "unknown": [{"uclid": "u", "elements": {"type": "GIF"}}],
        "video": [{"uclid": "v", "elements": {"type": "video", "value": "x"}}],
        "bad": [{"uclid": "b1", "elements": {"type": "IMAGE"}}, {"uclid": "b2", "elements": {"type": "IMAGE", "close_button_sec": "x"}}]
    }}"""

    @Test
    fun severalAdsMakeMultiAdCarouselCardsMakeCarouselUnknownAndBadUnitsAreDropped() {
        @Suppress("UNCHECKED_CAST")
        val ads = parse(data, true)["ad"] as List<BaseAd>

        // The unknown and bad units are dropped. m2 counts as MULTI_AD despite its VIDEO type
        // because its unit holds two ads, and lowercase video is still VIDEO.
        assertEquals(
            listOf(AdType.MULTI_AD, AdType.MULTI_AD, AdType.CAROUSEL, AdType.VIDEO),
            ads.map { it.elementsType }
        )
        assertEquals(listOf("m1", "m2"), ads.take(2).map { (it as MultiAd).uclid })
        assertEquals("p", (ads[2] as CarouselAd).elements.carouselCards.single().media.value)
        assertEquals("ubid", ads[2].cliUbid)
        // Without flattenAll the "ad" entry is one MultiAd, the first ad m1.
        assertEquals("m1", (parse(data, false)["ad"] as MultiAd).uclid)
        // Empty data gives an empty map.
        assertEquals(emptyMap<String, Any>(), parse("", true))
    }
}
