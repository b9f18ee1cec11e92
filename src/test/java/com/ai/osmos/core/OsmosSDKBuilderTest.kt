/*
 * Robolectric tests of OsmosSDKBuilder: build() returns a standalone OsmosSDK whose parts are all
 * reachable, initialize() installs the shared OsmosSDK.sdkInstance, and both require clientId
 * first. The last test shows that the builder's errorCallback receives errors from calls that
 * bring no callback of their own.
 */
package com.ai.osmos.core

import app.error.ErrorType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OsmosSDKBuilderTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun buildGivesAnSdkWithEveryPartReachable() {
        val sdk = OsmosSDKBuilder(context).clientId("c").displayAdsHost("ads.test").build()
        assertEquals("https://ads.test", sdk.config.displayAdsHost)
        listOf(
            sdk.adFetcherSDK(), sdk.adRenderer(), sdk.registerEvent(),
            sdk.bannerAdView(), sdk.interstitialAdView(), sdk.carouselAdView(),
            sdk.multiAdCarouselView(), sdk.pipAdView()
        ).forEach { assertNotNull(it) }
    }

    @Test
    fun initializeInstallsOneSharedInstanceAndBothNeedAClientId() {
        assertThrows(IllegalStateException::class.java) { OsmosSDKBuilder(context).build() }
        assertThrows(IllegalStateException::class.java) { OsmosSDKBuilder(context).initialize() }

        OsmosSDKBuilder(context).clientId("first").initialize()
        val shared = OsmosSDK.sdkInstance
        // A second initialize keeps the first instance and its client id, so the first call wins.
        OsmosSDKBuilder(context).clientId("second").initialize()
        assertSame(shared, OsmosSDK.sdkInstance)
        assertEquals("first", shared!!.config.clientId)
        assertSame(context, shared.applicationContext)
    }

    @Test
    fun theBuildersErrorCallbackGetsTheErrorsOfCallsThatGiveNone() {
        val errors = mutableListOf<String>()
        val sdk = OsmosSDKBuilder(context).clientId("c").displayAdsHost("no host").eventTrackingHost("no host")
            .errorCallback { code, _, _ -> errors += code }.build()
        runBlocking {
            sdk.adFetcherSDK().fetchDisplayAdsWithAu("u", "HOME", 1, listOf("au"))
            sdk.registerEvent().registerAdClickEvent("u", "uc", null)
            sdk.adFetcherSDK().fetchDisplayAdsWithPt("u", "HOME", 1, null) { _, _, _ -> }
        }
        // The third call passes its own callback, so only the first two calls' INVALID_ARGUMENT
        // errors are expected in this list.
        assertEquals(List(2) { ErrorType.INVALID_ARGUMENT.code }, errors)
    }
}
