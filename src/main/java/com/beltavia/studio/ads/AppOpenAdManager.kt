/*
 * Keeps at most one preloaded app open ad for the configured AdMob unit and shows it when the
 * process returns to the foreground. Config updates, foreground and background events and SDK
 * callbacks all change shared flags under the instance lock. A load starts when the ad slot is
 * empty and no load is pending, and again after a shown ad is dismissed or fails to show while the
 * app is still in the foreground. Each callback keeps the unit id it was requested with, so
 * results for a replaced unit are dropped.
 */
package com.beltavia.studio.ads

import android.app.Activity
import android.app.Application
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd

class AppOpenAdManager(private val app: Application) {
    private var enabled = false
    private var id = ""
    private var ad: AppOpenAd? = null
    private var loading = false
    private var showing = false
    private var foreground = false
    private var activeActivity: Activity? = null

    @Synchronized
    fun updateConfig(config: RemoteAdConfig.Config) {
        val shouldUseAdMob = config.enabled && config.admobEnabled &&
            config.network.lowercase() in setOf("admob", "google_admob")
        val nextId = config.appOpen.trim()
        // Computed from the old state before enabled and id are overwritten; when the unit is
        // unchanged, a stored or pending ad is kept.
        val sameAdUnit = enabled && nextId == id
        enabled = shouldUseAdMob && nextId.isNotBlank()
        id = nextId
        // Clearing id makes any pending load callback see a different id, so it neither resets
        // loading nor stores its ad.
        if (!enabled) {
            id = ""
            ad = null
            loading = false
            return
        }
        if (!sameAdUnit) {
            ad = null
            loading = false
        }
        if (ad == null && !loading) loadLocked()
    }

    @Synchronized
    private fun loadLocked() {
        // Extra guards make repeated calls harmless while a load is pending or an ad is stored.
        if (!enabled || loading || ad != null || id.isBlank()) return
        loading = true
        // Captured so the callbacks can tell whether the configured unit changed while loading.
        val requestId = id
        AppOpenAd.load(
            app,
            requestId,
            AdRequest.Builder().build(),
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(loadedAd: AppOpenAd) {
                    var readyActivity: Activity? = null
                    synchronized(this@AppOpenAdManager) {
                        // A load for a unit that is no longer configured leaves the flag to the
                        // newer load.
                        if (requestId == id) loading = false
                        // Drop ads that belong to an ad unit that is no longer configured.
                        if (!enabled || requestId != id) return
                        ad = loadedAd
                        // The activity is chosen under the lock, but showIfAvailable runs after
                        // the lock is released.
                        if (foreground && !showing) readyActivity = activeActivity
                    }
                    readyActivity?.let { showIfAvailable(it) }
                }
                override fun onAdFailedToLoad(error: LoadAdError) {
                    synchronized(this@AppOpenAdManager) { if (requestId == id) loading = false }
                    Log.w("MultiAds", "App Open load failed: $error")
                }
            }
        )
    }

    @Synchronized
    fun onForeground(activity: Activity?) {
        foreground = true
        activeActivity = activity
        if (!enabled) return
        if (ad == null) {
            loadLocked()
        } else if (!showing) {
            activity?.let { showIfAvailable(it) }
        }
    }

    @Synchronized
    fun onBackground() {
        foreground = false
        activeActivity = null
    }

    fun showIfAvailable(activity: Activity) {
        val adToShow: AppOpenAd
        synchronized(this) {
            // No ad is shown in the background, over another ad, or on a finishing or destroyed
            // activity.
            if (!enabled || !foreground || showing || activity.isFinishing || activity.isDestroyed) return
            // With no stored ad, a load is started and nothing is shown this time.
            adToShow = ad ?: run { loadLocked(); return }
            // Emptying the slot before showing ensures a loaded ad is shown at most once.
            ad = null
            showing = true
        }
        adToShow.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                synchronized(this@AppOpenAdManager) {
                    showing = false
                    // In the background no reload happens here; onForeground starts the next load.
                    if (foreground) loadLocked()
                }
            }
            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                Log.w("MultiAds", "App Open show failed: $error")
                synchronized(this@AppOpenAdManager) {
                    showing = false
                    if (foreground) loadLocked()
                }
            }
        }
        adToShow.show(activity)
    }
}
