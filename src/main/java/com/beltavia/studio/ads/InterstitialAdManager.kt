package com.beltavia.studio.ads

import android.app.Activity
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class InterstitialAdManager {
    private var enabled = false
    private var id = ""
    private var ad: InterstitialAd? = null
    private var loading = false
    private var activity: Activity? = null

    fun attach(activity: Activity) {
        this.activity = activity
        updateConfig(RemoteAdConfig.get(activity))
        RemoteAdConfig.refresh(activity) { config ->
            activity.runOnUiThread { updateConfig(config) }
        }
    }

    @Synchronized
    private fun updateConfig(config: RemoteAdConfig.Config) {
        val nextId = config.interstitial.trim()
        val sameAdUnit = enabled && nextId == id
        enabled = config.enabled && config.admobEnabled &&
            config.network.lowercase() in setOf("admob", "google_admob") && nextId.isNotBlank()
        id = nextId
        // A config that disables ads drops the cached ad; a new unit id starts over.
        if (!enabled || !sameAdUnit) {
            ad = null
            loading = false
        }
        load()
    }

    @Synchronized
    private fun load() {
        val context = activity ?: return
        if (!enabled || loading || ad != null) return
        loading = true
        // Captured so a load that finishes after the id changed is dropped instead of cached.
        val requestId = id
        InterstitialAd.load(context, requestId, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(loadedAd: InterstitialAd) {
                synchronized(this@InterstitialAdManager) {
                    loading = false
                    if (enabled && requestId == id) ad = loadedAd
                }
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                synchronized(this@InterstitialAdManager) { loading = false }
                Log.w("MultiAds", "Interstitial load failed: $error")
            }
        })
    }

    /**
     * Shows the loaded ad and runs onDone once it is dismissed or fails to show; with no ad, runs
     * onDone at once. Either way onDone runs exactly once, and the next ad is loaded.
     */
    fun show(activity: Activity, onDone: () -> Unit) {
        val adToShow = synchronized(this) { ad.also { ad = null } }
        if (adToShow == null || activity.isFinishing || activity.isDestroyed) {
            onDone()
            load()
            return
        }
        adToShow.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                onDone()
                load()
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                Log.w("MultiAds", "Interstitial show failed: $error")
                onDone()
                load()
            }
        }
        adToShow.show(activity)
    }
}
