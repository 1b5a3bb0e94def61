package com.beltavia.studio

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import com.beltavia.studio.ads.BannerAdManager
import com.beltavia.studio.ads.RemoteAdConfig
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun refresh(): RemoteAdConfig.Config {
        val done = CountDownLatch(1)
        var result: RemoteAdConfig.Config? = null
        RemoteAdConfig.refresh(context) { result = it; done.countDown() }
        assertTrue(done.await(20, TimeUnit.SECONDS))
        return result!!
    }

    /** The refreshed config lives on in the process; later tests start from the default again. */
    @After
    fun restoreDefaultConfig() {
        RemoteAdConfig::class.java.getDeclaredField("current").apply { isAccessible = true }.set(null, RemoteAdConfig.Config())
    }

    @Test
    fun appStartsAdsAndLoadsAnAppOpenAdInTheForeground() {
        assertTrue(context is DaduApplication)
        // Plays the system's part: the manifest's startup provider initialises ProcessLifecycleOwner.
        Robolectric.buildContentProvider(InitializationProvider::class.java).create()
        refresh() // one thread runs the refreshes in turn, so the app's own start-up refresh is done too
        shadowOf(Looper.getMainLooper()).idle()
        ShadowLog.clear()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
        // Coming to the foreground with the cached AdMob config asks for an app-open ad (the stand-in has none).
        assertTrue(ShadowLog.getLogsForTag("MultiAds").any { it.msg.startsWith("App Open load failed") })
    }

    @Test
    fun refreshChoosesTheFirstEnabledNetworkAndKeepsItOnFailure() {
        var answer: String? = """{"ok":true,"networks":[
            {"network":"unity","enabled":false,"banner_id":"unity-banner"},
            "not an object",
            {"network":"Google_AdMob","enabled":true,"app_id":"ca-app",
             "placements":{"banner":"placement-banner","interstitial":"null","app_open":" "},
             "banner_id":"flat-banner","interstitial_id":"flat-inter","app_open_id":"flat-open"},
            {"network":"meta","enabled":true,"banner_id":"meta-banner"}]}"""
        LocalServer { answer }.use {
            val config = refresh()
            assertEquals("admob", config.network)
            assertEquals("placement-banner", config.banner)
            assertEquals("flat-inter", config.interstitial)
            assertEquals("flat-open", config.appOpen)
            assertEquals("ca-app", config.appId)
            assertTrue(config.enabled && config.admobEnabled)
            assertEquals(config, RemoteAdConfig.get(context))

            answer = null // HTTP 500
            assertEquals(config, refresh())
            assertEquals(config, RemoteAdConfig.get(context))
        }
    }

    @Test
    fun noEnabledNetworkSwitchesAdsOffAndSavesIt() {
        LocalServer { """{"ok":true,"networks":[{"network":"admob","enabled":false,"banner_id":"b"}]}""" }.use {
            val config = refresh()
            assertFalse(config.enabled)
            assertFalse(config.admobEnabled)
            assertFalse(RemoteAdConfig.get(context).enabled)
        }
    }

    @Test
    fun aRefreshThatSwitchesAdsOffRemovesTheBanners() {
        context.getSharedPreferences("remote_ad_config", Context.MODE_PRIVATE).edit()
            .putString("network", "admob").putString("banner", "ca-banner")
            .putBoolean("enabled", true).putBoolean("admob_enabled", true).commit()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val containers = List(6) { FrameLayout(host) }
        LocalServer { """{"ok":true,"networks":[{"network":"admob","enabled":false,"banner_id":"ca-banner"}]}""" }.use {
            BannerAdManager(host, containers).attach()
            assertEquals(List(6) { 1 }, containers.map { it.childCount })
            val deadline = System.currentTimeMillis() + 10_000
            while (containers.any { it.childCount > 0 } && System.currentTimeMillis() < deadline) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        assertEquals(List(6) { 0 }, containers.map { it.childCount })
    }
}
