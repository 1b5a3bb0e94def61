/*
 * Fills each given container with a banner from the network named in the remote config, using the
 * cached config at once and again when a refresh arrives, which is handed to the UI thread. render
 * destroys all earlier banners before building new ones, unless the refresh repeats network,
 * placement and app id while banners exist. Most networks get their banner built synchronously;
 * the Unity branch adds banners later from the SDK initialization callback, so it checks the
 * destroyed and enabled flags at that time. Every added view is recorded in views so clearViews
 * and destroy can release it.
 */
package com.beltavia.studio.ads

import android.app.Activity
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AudienceNetworkAds
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.UnityAds
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize

class BannerAdManager(
    private val activity: Activity,
    private val containers: List<FrameLayout>
) {
    /**
     * Every banner this manager added, from any network; clearViews destroys and empties it.
     */
    private val views = mutableListOf<View>()
    /**
     * network, placement and appId hold the last rendered values, compared in render to skip
     * identical refreshes.
     */
    private var network = ""
    private var placement = ""
    private var appId = ""
    private var enabled = false
    /**
     * Set once by destroy; afterwards render and the Unity callback add nothing.
     */
    private var destroyed = false

    fun attach() {
        render(RemoteAdConfig.get(activity))
        // render touches views, so the refreshed config is posted to the UI thread.
        RemoteAdConfig.refresh(activity) { config ->
            activity.runOnUiThread { render(config) }
        }
    }

    @Synchronized
    private fun render(config: RemoteAdConfig.Config) {
        if (destroyed) return
        // Lower-cased so that, for example, "AdMob" and "admob" pick the same branch.
        val nextNetwork = config.network.lowercase()
        // Skip rebuilding when a refresh brings identical values and banners exist, so banners are
        // not reloaded needlessly; a disabled config is never skipped.
        if (config.enabled &&
            network == nextNetwork &&
            placement == config.banner &&
            appId == config.appId &&
            views.isNotEmpty()) return
        network = nextNetwork
        placement = config.banner
        appId = config.appId
        // Stored before the early return so the pending Unity callback sees a switch to disabled.
        enabled = config.enabled
        clearViews()
        // Leaves the containers empty when ads are off, the placement is blank or the text "null",
        // or an "admob" placement still contains "REPLACE_WITH".
        if (!config.enabled || placement.isBlank() || placement == "null" || (network == "admob" && placement.contains("REPLACE_WITH"))) return
        containers.forEach { container ->
            container.visibility = View.VISIBLE
            try {
                // A null result (Unity, an unknown network, or Unity without an app id) leaves
                // this container empty and moves on to the next one.
                val ad = createBanner() ?: return@forEach
                views += ad
                container.removeAllViews()
                container.addView(ad, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
                ))
            } catch (error: Exception) {
                Log.e("MultiAds", "Banner setup failed for $network", error)
            }
        }
    }

    private fun createBanner(): View? = when (network) {
        "google_admob", "admob" -> AdView(activity).also { ad ->
            val width = (activity.resources.displayMetrics.widthPixels / activity.resources.displayMetrics.density).toInt().coerceAtLeast(320)
            ad.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, width))
            ad.adUnitId = placement
            ad.loadAd(AdRequest.Builder().build())
        }
        "facebook", "meta", "meta_audience_network", "audience_network" -> {
            AudienceNetworkAds.initialize(activity)
            com.facebook.ads.AdView(activity, placement, com.facebook.ads.AdSize.BANNER_HEIGHT_50).also { ad ->
                ad.loadAd(ad.buildLoadAdConfig().withAdListener(object : AdListener {
                    override fun onError(ad: Ad, adError: AdError) {
                        Log.w("MultiAds", "Meta banner failed: ${adError.errorMessage}")
                    }
                    override fun onAdLoaded(ad: Ad) {}
                    override fun onAdClicked(ad: Ad) {}
                    override fun onLoggingImpression(ad: Ad) {}
                }).build())
            }
        }
        "unity", "unity_ads" -> {
            // Unity needs the app id to initialize, so without one no banner is built.
            if (appId.isBlank()) return null
            // Unity banners are added to the containers once the SDK has initialized.
            UnityAds.initialize(activity, appId, false, object : IUnityAdsInitializationListener {
                override fun onInitializationComplete() {
                    containers.forEach { container ->
                        // A refresh may have switched ads off while the SDK was initializing.
                        if (container.childCount == 0 && !destroyed && enabled) {
                            val ad = BannerView(activity, placement, UnityBannerSize(320, 50))
                            ad.listener = object : BannerView.IListener {
                                override fun onBannerLoaded(bannerAdView: BannerView) {}
                                override fun onBannerClick(bannerAdView: BannerView) {}
                                override fun onBannerFailedToLoad(bannerAdView: BannerView, errorInfo: BannerErrorInfo) {
                                    Log.w("MultiAds", "Unity banner failed: ${errorInfo.errorMessage}")
                                }
                                override fun onBannerLeftApplication(bannerAdView: BannerView) {}
                                override fun onBannerShown(bannerAdView: BannerView) {}
                            }
                            // The container slot is 320 by 50 dp, converted to pixels with dp.
                            container.addView(ad, FrameLayout.LayoutParams(dp(320), dp(50), Gravity.CENTER))
                            views += ad
                            ad.load()
                        }
                    }
                }
                override fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError, message: String) {
                    Log.w("MultiAds", "Unity banner init failed: $message")
                }
            })
            // Returns null so render adds nothing now; the callback above adds the banners.
            null
        }
        "applovin", "applovin_max", "max" -> MaxAdView(placement, activity).also { ad ->
            ad.setListener(object : MaxAdViewAdListener {
                override fun onAdLoaded(ad: MaxAd) {}
                override fun onAdDisplayed(ad: MaxAd) {}
                override fun onAdHidden(ad: MaxAd) {}
                override fun onAdClicked(ad: MaxAd) {}
                override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                    Log.w("MultiAds", "MAX banner failed: $error")
                }
                override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {}
                override fun onAdExpanded(ad: MaxAd) {}
                override fun onAdCollapsed(ad: MaxAd) {}
            })
            ad.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50))
            ad.loadAd()
        }
        else -> {
            Log.w("MultiAds", "Unknown banner network: $network")
            null
        }
    }

    @Synchronized
    private fun clearViews() {
        // Each view is destroyed by its own SDK type and then detached; an exception for one view
        // is ignored so the rest are still cleared.
        views.forEach { view ->
            try {
                when (view) {
                    is AdView -> view.destroy()
                    is MaxAdView -> view.destroy()
                    is com.facebook.ads.AdView -> view.destroy()
                    is BannerView -> view.destroy()
                }
                (view.parent as? ViewGroup)?.removeView(view)
            } catch (_: Exception) {}
        }
        views.clear()
        // Also removes any other child views left in the containers.
        containers.forEach { it.removeAllViews() }
    }

    /**
     * Truncates toward zero: dp(50) at density 2.625 gives 131.25, stored as 131.
     */
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

    fun destroy() {
        // Set before clearing so a Unity initialization finishing later adds no banners.
        destroyed = true
        clearViews()
    }
}
