/*
 * Checks the ad fetcher created by OsmosSDK against a local StubAdServer: how each fetch method
 * builds its request and what it returns. Display-ad calls send query parameters, including
 * indexed ad units and "f."-prefixed targeting keys. PLA calls send a page type and list
 * parameters with a [] suffix. TPA posts a JSON body. Each test reads back the single recorded
 * request, or the last one. It also parses the ad payload that the result map carries as a JSON
 * string under response.data. A final test checks that HTTP, network and argument failures all
 * return an empty map and report an error code only when a callback is passed.
 */
package com.ai.osmos.ads.fetcher

import StubAdServer
import app.ads.AdEndpoint
import app.error.ErrorType
import com.ai.osmos.core.Config
import com.ai.osmos.core.OsmosSDK
import com.ai.osmos.models.ads.ContextTargeting
import com.ai.osmos.models.ads.CustomLabelTargeting
import com.ai.osmos.models.ads.GeoTargeting
import com.ai.osmos.models.ads.MerchandiseTargeting
import com.ai.osmos.models.ads.PlatformTargeting
import com.ai.osmos.models.ads.ProductAdsFilter
import com.ai.osmos.models.ads.TargetingParams
import com.ai.osmos.models.enums.PlaPageType
import com.ai.osmos.utils.error.ErrorCallback
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdFetcherSDKTest {
    /**
     * Port 0 lets the system pick a free port; every host in the Config below points here unless a
     * test passes another one.
     */
    private val server = StubAdServer.start(0, false)
    private val errors = mutableListOf<String>()
    /**
     * Collects only the error codes, in the order the fetch calls report them.
     */
    private val onError = ErrorCallback { code, _, _ -> errors.add(code) }

    /**
     * A new SDK and fetcher per call; a host argument lets a test aim one call at an unreachable
     * or malformed address.
     */
    private fun fetcher(host: String = server.baseUrl()) =
        OsmosSDK(Config("client-7", false, host, host, host)).adFetcherSDK()

    /**
     * The ad payload arrives as a JSON string nested under response.data; it throws when the
     * result is null or has a different shape.
     */
    private fun data(result: Map<String, Any>?) =
        JSONObject((result!!["response"] as Map<*, *>)["data"] as String)

    @After
    fun tearDown() = server.stop()

    @Test
    fun displayAdsWithAuSendsUnitsAndTargetingAndReturnsTheUnitsAds() {
        // Targeting objects whose keys overlap with each other and with the base parameters; the
        // raw TargetingParams object supplies pt directly.
        val targeting = listOf(
            ContextTargeting().keyword("shoes"),
            GeoTargeting().storeIds(listOf("s1", "s2")).city("Pune"),
            PlatformTargeting().device("phone"),
            PlatformTargeting().device("tablet"),
            MerchandiseTargeting().brands(listOf("b1")).categoryL1("c1"),
            CustomLabelTargeting().customLabels1(listOf("l1")),
            object : TargetingParams { override fun toMap() = mapOf<String, Any>("pt" to "SEARCH") }
        )
        // The fetcher is suspending, so the call runs to completion inside runBlocking before
        // anything is checked.
        val result = runBlocking {
            fetcher().fetchDisplayAdsWithAu("ubid", "HOME", 2, listOf("banner_au", "video_au"), targeting, onError)
        }

        assertEquals(true, result!!["status"])
        // The returned ads are keyed by ad unit, in the order the units were requested.
        assertEquals(listOf("banner_au", "video_au"), data(result).getJSONObject("ads").keys().asSequence().toList())
        val r = server.requests().single()
        assertEquals(AdEndpoint.DISPLAY_ADS.path(), r.path)
        // Units go out as au[0], au[1] and so on; with two units, au[2] is absent.
        assertEquals(listOf("banner_au", "video_au", null), (0..2).map { r.param("au[$it]") })
        // pcnt_au carries the requested count (2) as a string, next to the user id, client id and
        // platform.
        assertEquals(listOf("ubid", "2", "client-7", "ANDROID"), listOf("cli_ubid", "pcnt_au", "client_id", "os_name").map { r.param(it) })
        // A targeting key equal to a base key wins; the last of two equal targeting keys wins.
        assertEquals("SEARCH", r.param("pt"))
        // Both PlatformTargeting entries set f.device, and only the later one, tablet, is sent.
        assertEquals(listOf("tablet"), r.params["f.device"])
        // List-valued targeting sends the parameter once per element, in order.
        assertEquals(listOf("s1", "s2"), r.params["f.store_id"])
        assertEquals(listOf("shoes", "Pune", "b1", "c1", "l1"),
            listOf("f.keyword", "f.city", "f.brand", "f.category_l1", "f.custom_label_1").map { r.param(it) })
        // A successful fetch does not touch the callback.
        assertTrue(errors.isEmpty())
    }

    @Test
    fun displayAdsWithPtSendsNoUnits() {
        // The PT variant takes no ad units; the page type is sent as pt instead.
        val result = runBlocking {
            fetcher().fetchDisplayAdsWithPt("ubid", "HOME", 1, listOf(ContextTargeting().keyword("tv")), onError)
        }

        // The stub answers this endpoint with four ads.
        assertEquals(4, data(result).getJSONObject("ads").length())
        val r = server.requests().single()
        assertEquals(AdEndpoint.DISPLAY_ADS_PT.path(), r.path)
        // The context keyword goes out as f.keyword, and no au parameter is sent.
        assertEquals(listOf("HOME", "tv", null), listOf(r.param("pt"), r.param("f.keyword"), r.param("au[0]")))
    }

    @Test
    fun plaPageCallsSendTheirPageTypeAndFiltersAsListParameters() {
        // One fetcher serves all six calls, so each call's request is the last one the server has
        // recorded when it is checked.
        val f = fetcher()
        // A lambda, so each call gets its own filter object.
        val filter = { ProductAdsFilter().brands(listOf("x", "y")).minPrice("5") }
        // Each entry pairs a call with the page_type it must send and with one list parameter and
        // its values; the category and purchase calls pass no filter.
        val calls: List<Triple<suspend () -> Map<String, Any>?, String, Pair<String, List<String>>>> = listOf(
            Triple({ f.fetchPlaAds("u", "home", PlaPageType.HOME, 2, filter(), onError) }, "HOME", "brands[]" to listOf("x", "y")),
            Triple({ f.fetchPlaSearchPageAds("u", "search", 2, "mug", filter(), onError) }, "SEARCH", "keywords[]" to listOf("mug")),
            Triple({ f.fetchPlaHomePageAds("u", "home", 2, filter(), onError) }, "HOME", "brands[]" to listOf("x", "y")),
            Triple({ f.fetchPlaCategoryPageAds("u", "cat", 2, listOf("c1", "c2"), null, onError) }, "CATEGORY", "categories[]" to listOf("c1", "c2")),
            Triple({ f.fetchPlaProductPageAds("u", "pdp", 2, listOf("s1"), filter(), onError) }, "PRODUCT", "sku_ids[]" to listOf("s1")),
            Triple({ f.fetchPlaPurchasePageAds("u", "buy", 2, listOf("s2"), null, onError) }, "PURCHASE", "sku_ids[]" to listOf("s2"))
        )
        // Calls run one after another, so requests().last() is the request of the current call.
        for ((call, pageType, list) in calls) {
            val result = runBlocking { call() }
            assertEquals(2, data(result).getJSONArray("products").length())
            // The stub answers every PLA request with two products.
            val r = server.requests().last()
            assertEquals(AdEndpoint.PLA_ADS.path(), r.path)
            assertEquals(listOf(pageType, "2", "u"), listOf(r.param("page_type"), r.param("pcnt"), r.param("cli_ubid")))
            // List parameters repeat under a name ending in [], one value per element, in order.
            assertEquals(list.second, r.params[list.first])
        }
        // The first call, fetchPlaAds, sent the filter's minimum price as min_price.
        assertEquals("5", server.requests().first().param("min_price"))
        assertTrue(errors.isEmpty())
    }

    @Test
    fun tpaPostsAJsonBody() {
        val result = runBlocking {
            fetcher().fetchTpaPageAds("ubid", "pdp", 3, listOf("sku-1", 7), ProductAdsFilter().brands(listOf("x")), onError)
        }

        // The stub returns three products for this request.
        assertEquals(3, data(result).getJSONArray("products").length())
        val r = server.requests().single()
        assertEquals("POST" to AdEndpoint.TPA_ADS.path(), r.method to r.path)
        // Everything goes in the POST body; the URL has no query parameters.
        assertTrue(r.params.isEmpty())
        val body = JSONObject(r.body)
        // The JSON body keeps pcnt as a number and fixes page_type to TPA, with page_name taken
        // from the second argument.
        assertEquals(listOf(3, "TPA", "pdp", "client-7", "ubid"),
            listOf("pcnt", "page_type", "page_name", "client_id", "cli_ubid").map { body.get(it) })
        // Mixed SKU values keep their types in the body: the string stays quoted and 7 stays a
        // number.
        assertEquals("[\"sku-1\",7]", body.getJSONArray("sku_ids").toString())
        assertEquals("[\"x\"]", body.getJSONArray("brands").toString())
    }

    @Test
    fun failuresReachTheCallbackAndGiveAnEmptyMap() {
        // Only the two calls aimed at the stub server get the 500.
        server.failWith(500)
        // Binds a free port and closes it again, so nothing listens there and connecting to it
        // fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        // Four failing calls: an HTTP 500, a refused connection, a host string that is not a URL,
        // and a 500 with no callback passed.
        val results = runBlocking {
            listOf(
                fetcher().fetchDisplayAdsWithAu("u", "HOME", 1, listOf("banner_au"), null, onError),
                fetcher("http://127.0.0.1:$closedPort").fetchPlaHomePageAds("u", null, 1, null, onError),
                fetcher("no host").fetchTpaPageAds("u", null, 1, emptyList(), null, onError),
                fetcher().fetchDisplayAdsWithPt("u", "HOME", 1)
            )
        }

        // Every failure returns an empty map, never null.
        assertEquals(List(4) { emptyMap<String, Any>() }, results)
        // Three codes, in call order; the last call passed no callback, so it reports nothing.
        assertEquals(listOf(ErrorType.HTTP_ERROR, ErrorType.NETWORK, ErrorType.INVALID_ARGUMENT).map { it.code }, errors)
    }
}
