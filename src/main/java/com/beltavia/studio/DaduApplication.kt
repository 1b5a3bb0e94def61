/*
 * Initializes the Google Mobile Ads SDK, builds one AppOpenAdManager, gives it the cached remote
 * config and then any refreshed config, and passes it process-wide foreground and background
 * events. Activity callbacks record the latest started or resumed activity so the manager has one
 * to show an ad on.
 */
package com.beltavia.studio

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.beltavia.studio.ads.AppOpenAdManager
import com.beltavia.studio.ads.RemoteAdConfig
import com.google.android.gms.ads.MobileAds

class DaduApplication : Application(), Application.ActivityLifecycleCallbacks, DefaultLifecycleObserver {
    private var currentActivity: Activity? = null
    private lateinit var appOpenManager: AppOpenAdManager

    override fun onCreate() {
        super<Application>.onCreate()
        MobileAds.initialize(this) {}
        appOpenManager = AppOpenAdManager(this).also {
            it.updateConfig(RemoteAdConfig.get(this))
        }
        // The cached config is applied first so a load can start before the refresh answers.
        RemoteAdConfig.refresh(this) { appOpenManager.updateConfig(it) }
        registerActivityLifecycleCallbacks(this)
        // onStart and onStop here follow the whole process, not each activity.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    override fun onStart(owner: LifecycleOwner) {
        appOpenManager.onForeground(currentActivity)
    }

    override fun onStop(owner: LifecycleOwner) {
        appOpenManager.onBackground()
    }

    override fun onActivityStarted(activity: Activity) { currentActivity = activity }
    override fun onActivityResumed(activity: Activity) { currentActivity = activity }
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    /**
     * Clears the reference only if the destroyed activity is still the recorded one, so a newer
     * activity is kept.
     */
    override fun onActivityDestroyed(activity: Activity) {
        if (currentActivity === activity) currentActivity = null
    }
}
