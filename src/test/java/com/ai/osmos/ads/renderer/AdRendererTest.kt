/*
 * Checks the ad renderer from OsmosSDK, which fetches an ad unit from a local StubAdServer and
 * returns typed ad objects under the "ad" key of the result map. Banner units yield an ImageAd or
 * a VideoAd, carousel units a CarouselAd with cards, and multi-ad units a list of MultiAd. An
 * unknown unit or an HTTP failure yields an empty map.
 */
package com.ai.osmos.ads.renderer

import StubAdServer
import app.error.ErrorType
import com.ai.osmos.core.Config
import com.ai.osmos.core.OsmosSDK
import com.ai.osmos.models.ads.CarouselAd
import com.ai.osmos.models.ads.ImageAd
import com.ai.osmos.models.ads.MultiAd
import com.ai.osmos.models.ads.VideoAd
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdRendererTest {
    private val server = StubAdServer.start(0, false)
    /**
     * All three hosts point at the stub server.
     */
    private val renderer = server.baseUrl().let { OsmosSDK(Config("c", false, it, it, it)).adRenderer() }
    private val errors = mutableListOf<String>()
    private val onError = ErrorCallback { code, _, _ -> errors.add(code) }
    /**
     * Media URLs in the stub's responses start with this prefix.
     */
    private val media = server.mediaBaseUrl() + "/media/"

    @After
    fun tearDown() = server.stop()

    @Test
    fun bannerGivesTheUnitsImageOrVideoAd() {
        val image = runBlocking { renderer.fetchBannerAdsWithAu("ubid", "HOME", "banner_au", null, onError) }!!["ad"] as ImageAd
        // The unit name alone decides the ad type: banner_au gives an image ad and video_au a
        // video ad.
        val video = runBlocking { renderer.fetchBannerAdsWithAu("ubid", "HOME", "video_au", null, onError) }!!["ad"] as VideoAd

        assertEquals(listOf(media + "banner.png", "uclid-banner-1", "ubid"), listOf(image.elements.value, image.uclid, image.cliUbid))
        // The video element carries its progress interval (3) and its close-button delay (2) from
        // the response.
        assertEquals(listOf(media + "clip.mp4", 3, 2), listOf(video.elements.value, video.elements.videoProgressSec, video.elements.closeButtonSec))
        val r = server.requests().first()
        // The first request belongs to the image banner: one unit, a count of 1 and the page type.
        assertEquals(listOf("banner_au", "1", "HOME"), listOf(r.param("au[0]"), r.param("pcnt_au"), r.param("pt")))
        assertTrue(errors.isEmpty())
    }

    @Test
    fun carouselGivesItsCardsAndAnUnknownUnitGivesNothing() {
        val ad = runBlocking { renderer.fetchCarouselAdWithAu("ubid", "HOME", "carousel_au", null, onError) }!!["ad"] as CarouselAd

        assertEquals(listOf(media + "card1.png", media + "card2.png"), ad.elements.carouselCards.map { it.media.value })
        assertEquals("https://shop.example/card2", ad.elements.carouselCards[1].destinationUrl)
        // A unit the server has no ad for returns an empty map and reports no error.
        assertEquals(emptyMap<String, Any>(), runBlocking { renderer.fetchCarouselAdWithAu("ubid", "HOME", "none", null, onError) })
        assertTrue(errors.isEmpty())
    }

    @Test
    fun multiAdCarouselGivesEveryAdOfTheUnit() {
        val ads = runBlocking { renderer.fetchMultiAdCarouselWithAu("ubid", "HOME", "multi_au", 3, null, onError) }!!["ad"] as List<*>

        assertEquals(listOf("uclid-multi-1", "uclid-multi-2", "uclid-multi-3"), ads.map { (it as MultiAd).uclid })
        // The count argument, 3, is sent as pcnt_au, and the result holds all three ads of the
        // unit.
        assertEquals("3", server.requests().single().param("pcnt_au"))
    }

    @Test
    fun anHttpErrorReachesTheCallbackOnce() {
        server.failWith(500)

        // The failed fetch returns an empty map.
        assertEquals(emptyMap<String, Any>(), runBlocking { renderer.fetchBannerAdsWithAu("ubid", "HOME", "banner_au", null, onError) })
        // The HTTP error is reported exactly once.
        assertEquals(listOf(ErrorType.HTTP_ERROR.code), errors)
    }
}
