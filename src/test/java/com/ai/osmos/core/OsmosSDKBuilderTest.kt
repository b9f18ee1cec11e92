package com.ai.osmos.core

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
        OsmosSDKBuilder(context).clientId("second").initialize()
        assertSame(shared, OsmosSDK.sdkInstance)
        assertEquals("first", shared!!.config.clientId)
        assertSame(context, shared.applicationContext)
    }
}
