/*
 * Robolectric tests that check each RegisterEventInterface method against a local StubAdServer,
 * asserting the path, the common query envelope and the event-specific query values of the single
 * request it sends. Each test instance starts its own server on a free port and stops it after the
 * test, so recorded requests never mix across tests.
 */
package com.ai.osmos.tracking.events

import com.ai.osmos.core.Config
import com.ai.osmos.core.OsmosSDK
import com.ai.osmos.models.events.Product
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegisterEventTest {
    /**
     * Port 0 means any free port, and false means plain http.
     */
    private val server = StubAdServer.start(0, false)
    private val events = OsmosSDK(Config("client-1", false, "", "", server.baseUrl())).registerEvent()

    @After
    fun stop() = server.stop()

    /** Makes one call, checks its response and envelope, and gives the named query values. */
    private fun send(path: String, vararg names: String, call: suspend RegisterEventInterface.() -> Map<String, Any?>?): List<String?> {
        // runBlocking runs the suspend call; a null result fails here through the !!, and a
        // non-null one must report status true.
        assertEquals(true, runBlocking { events.call() }!!["status"])
        // single() requires that each call makes exactly one request.
        val request = server.requests().single()
        assertEquals("POST $path", "${request.method} ${request.path}")
        // Every request must carry the configured client id, the shopper id passed as the first
        // argument, and the OS name.
        assertEquals(listOf("client-1", "shopper", "Android"), listOf("client_id", "cli_ubid", "os_name").map(request::param))
        // param gives the first value, or null when the name is absent, which the tests use to
        // assert that values are left out.
        return names.map(request::param)
    }

    @Test
    fun adClick() = assertEquals(listOf("uc-1", null),
        send("/aclick", "uclid", "event_name") { registerAdClickEvent("shopper", "uc-1", null) })

    @Test
    fun viewProductDefaultsTheQuantityToOne() = assertEquals(listOf("viewproduct", "sku-9", "12.5", "m-1", "1"),
        send("/events", "event_name", "sku_id", "product_prices", "seller_id", "product_quantities") {
            // A null quantity is sent as "1".
            registerViewProductEvent("shopper", "sku-9", "12.5", "m-1", null)
        })

    @Test
    fun addToCartDefaultsTheQuantityToOneAndLeavesOutAbsentValues() = assertEquals(listOf("funnel_add2cart", "sku-9", null, null, "1"),
        send("/events", "event_name", "sku_id", "product_prices", "seller_id", "product_quantities") {
            // Absent prices and sellers are left out of the query rather than sent empty.
            registerAdd2CartEvent("shopper", "sku-9", null, null, null)
        })

    @Test
    fun purchaseJoinsTheProductsWithPricesAsGiven() = assertEquals(listOf("funnel_salecomplete", "a|b", "12500000|2.5", "1|3", "s-1", "2", "order-7"),
        send("/events", "event_name", "sku_id", "product_prices", "product_quantities", "seller_id", "sales", "item_identifier") {
            // Values are joined with "|" in product order. Prices are passed through as the given
            // strings. Only the first product names a seller, so seller_id is just "s-1".
            registerPurchaseEvent("shopper", 2, "order-7", listOf(Product("a", "12500000", 1, "s-1"), Product("b", "2.5", 3)), null)
        })

    @Test
    fun adImpression() = assertEquals(listOf("funnel_impression", "uc-1", "2"),
        send("/events", "event_name", "uclid", "position") { registerAdImpressionEvent("shopper", "uc-1", 2, null) })

    @Test
    fun videoProgress() = assertEquals(listOf("funnel_video_progress", "uc-1", "5", "30"),
        send("/events", "event_name", "uclid", "video_view_sec", "video_duration_sec") {
            registerVideoProgressEvent("shopper", "uc-1", 5, 30, null)
        })

    @Test
    fun videoAction() = assertEquals(listOf("funnel_video_action", "uc-1", "4", "mute"),
        send("/events", "event_name", "uclid", "video_view_sec", "action_type") {
            registerVideoActionEvent("shopper", "uc-1", 4, "mute", null)
        })

    @Test
    fun aFailedSendReachesTheErrorCallbackOnceAndReturnsNull() {
        // From here on the server answers every non-media path with 500.
        server.failWith(500)
        val codes = mutableListOf<String>()
        val callback = ErrorCallback { code, _, _ -> codes += code }
        runBlocking {
            assertNull(events.registerAdClickEvent("shopper", "uc-1", callback))
            assertNull(events.registerVideoActionEvent("shopper", "uc-1", 4, "mute", callback))
        }
        // Each failing call reports ERROR_HTTP exactly once and returns null.
        assertEquals(listOf("ERROR_HTTP", "ERROR_HTTP"), codes)
    }
}
