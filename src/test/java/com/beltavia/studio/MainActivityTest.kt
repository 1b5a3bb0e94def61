/*
 * Drives MainActivity under Robolectric purely through its views and the intents and broadcasts it
 * exchanges. Before each test, start() registers the test media provider, grants notification
 * permission and sets up a fresh activity. Tests then act through clicks, picker results, status
 * broadcasts and synthetic touch events. The main looper is drained after each step, so posted
 * work has run before anything is asserted. Results are read back from view state, shared
 * preferences, toasts, and the intents of started activities and services. Two further tests check
 * banner placement from stored remote config, and the round trip and clamping of StudioSettings
 * through a bundle.
 */
package com.beltavia.studio

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.applovin.mediation.ads.MaxAdView
import com.beltavia.studio.ads.BannerAdManager
import com.beltavia.studio.stream.hls.StudioSettings
import com.google.android.gms.ads.AdView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Read through the controller on each access, so every helper sees the activity created in
     * start().
     */
    private val activity get() = controller.get()

    @Before
    fun start() {
        TestMediaProvider.register()
        shadowOf(app as android.app.Application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        // setup() runs create, start, postCreate and resume and makes the window visible, so views
        // are attached before any test touches them.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    /**
     * Runs every task due on the main looper. click, pick and setLive call it, so handlers and
     * posted work have finished before the caller asserts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun visible(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /** Answers the document picker that the last click opened. */
    private fun pick(uri: android.net.Uri) {
        // Takes the most recent startActivityForResult request and answers it with RESULT_OK and
        // the given data URI. receiveResult matches the reply to that request through its intent.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle()
    }

    private fun setLive(live: Boolean, message: String) {
        // Imitates the status broadcast sent while streaming. setPackage limits delivery to this
        // app, and the live and message extras are what the activity's receiver reads.
        activity.sendBroadcast(Intent("com.beltavia.studio.action.STATUS").setPackage(app.packageName)
            .putExtra("live", live).putExtra("message", message))
        idle()
    }

    @Test
    fun bottomNavigationShowsEachPageAndEveryThirdVisitAsksForAnInterstitial() {
        // Map iteration keeps insertion order: four web pages, then home. After each click, only
        // the matching screen may be visible.
        val pages = mapOf(
            R.id.navM3u8 to R.id.infoWebScreen,
            R.id.navEarn1 to R.id.earn1WebScreen,
            R.id.navMore to R.id.earn2WebScreen,
            R.id.navPrivacy to R.id.privacyWebScreen,
            R.id.navHome to R.id.mainContentScroll,
        )
        // The visit counter is read straight from the activity's preference file, so each click's
        // effect on it can be checked.
        val visits = app.getSharedPreferences("webview_ad_frequency", Context.MODE_PRIVATE)
        for ((nav, screen) in pages) {
            click(nav)
            pages.values.forEach { assertEquals(it == screen, visible(it)) }
        }
        // Four web pages were visited: the third reset the counter, the fourth counts again; home does not count.
        assertEquals(1, visits.getInt("visits", -1))
        // Two more Earn1 visits: the counter goes from 1 to 2, then the next visit completes a
        // cycle of three and resets it to 0.
        click(R.id.navEarn1)
        assertEquals(2, visits.getInt("visits", -1))
        click(R.id.navEarn1)
        assertEquals(0, visits.getInt("visits", -1))
        // The privacy page is loaded as inline HTML through loadDataWithBaseURL, so its markup can
        // be checked without any network.
        val privacy = shadowOf(activity.findViewById<WebView>(R.id.privacyWebView)).lastLoadDataWithBaseURL
        assertTrue(privacy.data.contains("Privacy Policy"))
    }

    @Test
    fun sameHostLinksStayInTheWebViewOthersGoOutAndBackWalksHistory() {
        val web = activity.findViewById<WebView>(R.id.infoWebView)
        val client = shadowOf(web).webViewClient
        // Returning false keeps a same-host link inside the WebView and starts no activity. A
        // subdomain counts as another host: it goes out as an ACTION_VIEW intent, and true is
        // returned.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://studio-info.example/about"))
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        assertTrue(client.shouldOverrideUrlLoading(web, "https://sub.studio-info.example/"))
        val external = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, external.action)
        assertEquals("sub.studio-info.example", external.data?.host)

        // Each page's pull-to-refresh ends when its own WebView finishes loading.
        val refresh = activity.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.refreshM3u8)
        refresh.isRefreshing = true
        client.onPageFinished(web, "https://studio-info.example/")
        assertFalse(refresh.isRefreshing)

        // The info page is brought to the front first. Back then steps through its WebView history
        // while it can go back, and finishes the activity only once it cannot.
        click(R.id.navM3u8)
        shadowOf(web).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(web).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun streamScreensSetTheirTextsKeepTheirOwnVideoAndAreLockedWhileLive() {
        // The default screen is Local Video 16:9. Picking a video shows its display name and the
        // corner handles used to move the frame.
        assertEquals("Local Video 16:9 • choose a video", text(R.id.tvStatus))
        click(R.id.btnChooseVideo)
        pick(TestMediaProvider.uri("landscape.mp4"))
        assertEquals("landscape.mp4", text(R.id.tvVideoName))
        assertTrue(visible(R.id.videoHandleTopLeft) && visible(R.id.videoHandleBottomRight))

        // Each screen keeps its own video. The 9:16 screen starts with none and hides the handles,
        // while the 16:9 pick is still there on return.
        click(R.id.btnScreenLocal916)
        assertEquals("Local Video 9:16 • choose a video", text(R.id.tvStatus))
        assertEquals("No 9:16 video selected", text(R.id.tvVideoName))
        assertEquals("Choose 9:16 Video", text(R.id.btnChooseVideo))
        assertFalse(visible(R.id.videoHandleTopLeft))

        // The M3U8 screen swaps the video card for the playlist card and disables the video
        // chooser.
        click(R.id.btnScreenM3u8)
        assertEquals("M3U8 Studio • enter a playlist URL", text(R.id.tvStatus))
        assertTrue(visible(R.id.m3u8Card))
        assertFalse(visible(R.id.videoCard))
        assertFalse(activity.findViewById<View>(R.id.btnChooseVideo).isEnabled)

        click(R.id.btnScreenLocal169)
        assertEquals("Local Video 16:9 selected", text(R.id.tvStatus))
        assertEquals("landscape.mp4", text(R.id.tvVideoName))

        // Once a status broadcast says live, a screen switch is refused with a toast. The live
        // status text, the video card and the STOP LIVE label stay as they were.
        setLive(true, "LIVE")
        click(R.id.btnScreenM3u8)
        assertEquals("Stop the current live stream before switching screens", ShadowToast.getTextOfLatestToast())
        assertEquals("LIVE", text(R.id.tvStatus))
        assertTrue(visible(R.id.videoCard))
        assertEquals("STOP LIVE", text(R.id.btnStartStop))
    }

    @Test
    fun aDragOnTheVideoWhileLivePublishesTheTransform() {
        click(R.id.btnChooseVideo)
        pick(TestMediaProvider.uri("clip.mp4"))
        setLive(true, "LIVE")
        // Earlier service starts are dropped, so the next started service is the one the drag
        // caused.
        shadowOf(activity.application).clearStartedServices()
        val touch = activity.findViewById<View>(R.id.videoTransformTouch)
        assertTrue(touch.width > 0)
        // The drag goes from x 10 to 10 + width/4, a quarter of the view's width. The expected
        // videoX of 0.5 means the offset is measured against half the width. y stays at 10, so
        // videoY stays 0.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 10f + touch.width / 4f)) {
            touch.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10f, 0))
        }
        idle()
        val update = shadowOf(activity.application).nextStartedService
        val studio = StudioSettings.fromBundle(update.getBundleExtra(StudioSettings.EXTRA))
        assertEquals(0.5f, studio.videoX, 0.01f)
        assertEquals(0f, studio.videoY, 0.01f)
    }

    @Test
    fun aPinchGoesOnFromTheSizeTheSliderSet() {
        activity.findViewById<TextView>(R.id.etWatermarkText).text = "Hello"
        val size = activity.findViewById<android.widget.SeekBar>(R.id.seekTextSize)
        // Progress 200 stands for scale 2.0, as the later 220 for 2.2 shows. The stop-tracking
        // call is what applies the slider's value.
        size.progress = 200
        shadowOf(size).onSeekBarChangeListener.onStopTrackingTouch(size)
        val overlay = activity.findViewById<View>(R.id.textOverlay)
        // Builds one touchscreen event with a finger pointer per x value. Ids run 0 to n-1, and
        // every y is 100.
        fun touch(action: Int, vararg xs: Float) = overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xs.size,
            Array(xs.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } },
            Array(xs.size) { i -> MotionEvent.PointerCoords().apply { x = xs[i]; y = 100f } },
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0))
        // Two fingers 400 px apart spread to 600 (the pinch begins), then to 660: a tenth larger.
        touch(MotionEvent.ACTION_DOWN, 100f)
        // The pointer index packed into the action bits marks the second finger, index 1, as the
        // one going down.
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f, 500f)
        touch(MotionEvent.ACTION_MOVE, 0f, 600f)
        touch(MotionEvent.ACTION_MOVE, -30f, 630f)
        // The spread from 600 to 660 is a factor of 1.1. Applied to the starting 2.0 it gives 2.2,
        // and the slider follows at 220.
        assertEquals(2.2f, overlay.scaleX, 0.01f)
        assertEquals(220, size.progress)
    }

    @Test
    fun aLargeLogoIsScaledDownAndClearAndResetBringTheNeutralValuesBack() {
        val png = File.createTempFile("logo", ".png")
        // A 1280x720 logo is expected on screen at 320x180, a quarter on each side with the 16:9
        // ratio kept.
        png.outputStream().use { Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        click(R.id.btnPickLogo)
        pick(android.net.Uri.fromFile(png))
        assertTrue(visible(R.id.logoOverlay))
        val shown = (activity.findViewById<android.widget.ImageView>(R.id.logoOverlay).drawable as BitmapDrawable).bitmap
        assertEquals(320, shown.width)
        assertEquals(180, shown.height)
        click(R.id.btnClearLogo)
        assertFalse(visible(R.id.logoOverlay))

        val brightness = activity.findViewById<android.widget.SeekBar>(R.id.seekBrightness)
        val hue = activity.findViewById<android.widget.SeekBar>(R.id.seekHue)
        // Brightness and hue are moved off 100 and 180, the values reset puts back. Reset also
        // empties the watermark text and hides the text overlay.
        brightness.progress = 170
        hue.progress = 20
        activity.findViewById<TextView>(R.id.etWatermarkText).text = "Hello"
        click(R.id.btnResetStudio)
        assertEquals(100, brightness.progress)
        assertEquals(180, hue.progress)
        assertEquals("", text(R.id.etWatermarkText))
        assertFalse(visible(R.id.textOverlay))
    }

    @Test
    fun startLiveRefusesBadInputAndOtherwiseStartsTheService() {
        // Checks run in this order. First the server URL must be present, then it must use an rtmp
        // or rtmps scheme, then the local screen needs a chosen video. Each refusal only shows a
        // toast.
        click(R.id.btnStartStop)
        assertEquals("Enter RTMP/RTMPS Server URL", ShadowToast.getTextOfLatestToast())
        activity.findViewById<TextView>(R.id.etServerUrl).text = "http://example.com/live"
        click(R.id.btnStartStop)
        assertEquals("Invalid RTMP/RTMPS URL", ShadowToast.getTextOfLatestToast())
        activity.findViewById<TextView>(R.id.etServerUrl).text = "rtmp://127.0.0.1/live"
        click(R.id.btnStartStop)
        assertEquals("Choose a video first", ShadowToast.getTextOfLatestToast())

        click(R.id.btnScreenM3u8)
        // On the M3U8 screen an ftp playlist URL is refused; the https one below is accepted.
        activity.findViewById<TextView>(R.id.etM3u8).text = "ftp://example.com/a.m3u8"
        click(R.id.btnStartStop)
        assertEquals("Enter a valid M3U8 URL", ShadowToast.getTextOfLatestToast())
        // None of the four refused attempts started a service.
        assertEquals(null, shadowOf(activity.application).nextStartedService)

        activity.findViewById<TextView>(R.id.etM3u8).text = "https://example.com/a.m3u8"
        click(R.id.btnStartStop)
        // The start intent carries the playlist URL in its source extra. The button is disabled
        // and the status shows the starting text until the service reports back.
        val start = shadowOf(activity.application).nextStartedService
        assertEquals("https://example.com/a.m3u8", start.getStringExtra("source"))
        assertFalse(activity.findViewById<View>(R.id.btnStartStop).isEnabled)
        assertEquals("Starting M3U8…", text(R.id.tvStatus))
    }

    @Test
    fun bannersFollowTheRemoteConfig() {
        // A bare Activity hosts the banners, so only the containers made here are counted.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        fun banners(network: String, banner: String, enabled: Boolean = true, appId: String = ""): List<View> {
            // commit writes synchronously, so BannerAdManager reads the new config at once.
            app.getSharedPreferences("remote_ad_config", Context.MODE_PRIVATE).edit()
                .putString("network", network).putString("banner", banner).putString("app_id", appId)
                .putBoolean("enabled", enabled).putBoolean("admob_enabled", network == "admob").commit()
            // Six fresh containers on every call; each assertion expects a banner in all six or in
            // none.
            val containers = List(6) { FrameLayout(host) }
            BannerAdManager(host, containers).attach()
            idle()
            return containers.flatMap { c -> List(c.childCount) { c.getChildAt(it) } }
        }
        // Each network's banner is its own view class. The unity network places banners only with
        // a non-empty app id. Disabled config, a blank id, the text null and the placeholder id
        // place none.
        assertEquals(6, banners("admob", "ca-banner").filterIsInstance<AdView>().size)
        assertEquals(6, banners("applovin", "max-banner").filterIsInstance<MaxAdView>().size)
        assertEquals(6, banners("meta", "meta-banner").filterIsInstance<com.facebook.ads.AdView>().size)
        assertEquals(6, banners("unity", "unity-banner", appId = "game").size)
        assertEquals(0, banners("unity", "unity-banner").size)
        assertEquals(0, banners("admob", "ca-banner", enabled = false).size)
        assertEquals(0, banners("admob", " ").size)
        assertEquals(0, banners("admob", "null").size)
        assertEquals(0, banners("admob", "REPLACE_WITH_BANNER").size)
    }

    @Test
    fun studioSettingsSurviveTheBundleAndAreClampedOnRead() {
        val settings = StudioSettings(0.5f, -0.2f, 40f, -90f, "robot", byteArrayOf(1, 2), 0.1f, -0.3f, 1.5f,
            "Hi", 0.2f, 0.4f, 2f, 0.7f, 1f, -1f, 2.5f)
        val back = StudioSettings.fromBundle(settings.toBundle())
        // copy takes the logo bytes from the result, because a data class compares ByteArray
        // fields by identity; the content is compared separately below.
        assertEquals(settings.copy(logoBytes = back.logoBytes), back)
        assertTrue(back.logoBytes!!.contentEquals(byteArrayOf(1, 2)))

        val wild = StudioSettings(2.5f, -3f, 500f, -400f, logoScale = 9f, textScale = 0.1f, opacity = 0f,
            videoX = 5f, videoY = -5f, videoScale = 10f).toBundle()
        val clamped = StudioSettings.fromBundle(wild)
        assertEquals(StudioSettings(1f, -1f, 100f, -180f, logoScale = 3f, textScale = 0.3f, opacity = 0.1f,
            videoX = 2f, videoY = -2f, videoScale = 4f), clamped)
        // A null bundle reads back as the default settings.
        assertEquals(StudioSettings(), StudioSettings.fromBundle(null))
    }
}
