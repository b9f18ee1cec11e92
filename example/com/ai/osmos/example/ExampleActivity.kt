/*
 * Builds the SDK against a host read from a system property, then fetches and shows ads from a
 * coroutine on the main dispatcher. It fetches display and PLA ads, registers one add-to-cart
 * event and fetches four ad payloads through the renderer. Those payloads go to five ad views:
 * banner, carousel and multi-ad carousel are stacked in a vertical column, while the interstitial
 * and PIP views are only recorded. Each result is stored in views under a fixed name, and done
 * turns true only after the last show call, which is what ExampleRun polls for.
 */
package com.ai.osmos.example

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.work.Configuration
import androidx.work.WorkManager
import com.ai.osmos.ads.views.managers.BannerAdOptionalParams
import com.ai.osmos.ads.views.managers.CarouselAdOptionalParams
import com.ai.osmos.ads.views.managers.InterstitialAdOptionalParams
import com.ai.osmos.ads.views.managers.MultiAdCarouselOptionalParams
import com.ai.osmos.ads.views.managers.PIPAdOptionalParams
import com.ai.osmos.core.OsmosSDK
import com.ai.osmos.core.OsmosSDKBuilder
import com.ai.osmos.models.enums.PlaPageType
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * What an app writes to use the SDK: start-up, fetches, one funnel event, and the five ad views.
 * The ad host comes from the system property example.host (the stand-in ad server on 127.0.0.1).
 */
class ExampleActivity : Activity() {
    /**
     * Main dispatcher, so the launched block can add views to the column directly between its
     * suspending fetches.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Prints the code and message and ignores the third argument; the same callback goes to every
     * fetch and every view.
     */
    private val errors = ErrorCallback { code, message, _ -> println("error: $code $message") }
    /**
     * Insertion-ordered, so names come back in the order show was called.
     */
    val views = linkedMapOf<String, View?>()
    var done = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WorkManager.initialize(applicationContext, Configuration.Builder().build())
        val host = System.getProperty("example.host", "127.0.0.1:8443")
        // One host serves display ads, product ads and event tracking alike.
        OsmosSDKBuilder(this).clientId("example-client").displayAdsHost(host).productAdsHost(host)
            .eventTrackingHost(host).initialize()
        // Read only after initialize() has run; the !! throws if the instance is still null.
        val sdk = OsmosSDK.sdkInstance!!
        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(column)

        scope.launch {
            val fetcher = sdk.adFetcherSDK()
            // Asks for two ads across two ad units; these results are only printed, never shown.
            println("display ads: " + fetcher.fetchDisplayAdsWithAu("shopper-1", "home", 2, listOf("banner_au", "video_au"), errorCallback = errors))
            println("PLA ads: " + fetcher.fetchPlaAds("shopper-1", "home", PlaPageType.HOME, 2, errorCallback = errors))
            println("add-to-cart event: " + sdk.registerEvent().registerAdd2CartEvent("shopper-1", "sku-1", "19.99", null, errors))

            val renderer = sdk.adRenderer()
            // orEmpty turns a null fetch result into an empty one, so showAd always receives a
            // value.
            val banner = renderer.fetchBannerAdsWithAu("shopper-1", "home", "banner_au", errorCallback = errors).orEmpty()
            val carousel = renderer.fetchCarouselAdWithAu("shopper-1", "home", "carousel_au", errorCallback = errors).orEmpty()
            val multi = renderer.fetchMultiAdCarouselWithAu("shopper-1", "home", "multi_au", 3, errorCallback = errors).orEmpty()
            // The video payload comes from the banner call under its own ad unit and is later
            // given to the PIP view.
            val video = renderer.fetchBannerAdsWithAu("shopper-1", "home", "video_au", errorCallback = errors).orEmpty()
            println("banner: $banner\ncarousel: $carousel\nmulti-ad carousel: $multi\nvideo: $video")

            show("banner", sdk.bannerAdView().showAd(this@ExampleActivity, banner, BannerAdOptionalParams(errorCallback = errors)), column)
            show("carousel", sdk.carouselAdView().showAd(this@ExampleActivity, carousel, CarouselAdOptionalParams(errorCallback = errors)), column)
            show("multi-ad carousel", sdk.multiAdCarouselView().showAd(this@ExampleActivity, multi, MultiAdCarouselOptionalParams(errorCallback = errors)), column)
            // The interstitial reuses the banner payload and gets no parent.
            show("interstitial", sdk.interstitialAdView().showAd(this@ExampleActivity, banner, InterstitialAdOptionalParams(errorCallback = errors)), null)
            show("pip", sdk.pipAdView().showAd(this@ExampleActivity, video, PIPAdOptionalParams(errorCallback = errors)), null)
            // Set only after all five views are recorded, so a poller sees a full map once this is
            // true.
            done = true
        }
    }

    private fun show(name: String, view: View?, parent: ViewGroup?) {
        // A null view or null parent is still recorded, so the test can print nothing shown for
        // that name.
        if (view != null && parent != null) parent.addView(view)
        views[name] = view
    }
}
