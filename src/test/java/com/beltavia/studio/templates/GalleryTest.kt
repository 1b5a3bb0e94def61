/*
 * Tests the template gallery screen, from loading and parsing its data to laying out the grid and
 * handing off to the preview, use, feed and desktop web screens, and also the ad manager's
 * natural-break rule. gallery() serves a JSON answer through LocalServer and builds the activity.
 * It waits until an expected text is on screen, runs the check against the activity, and then
 * takes the activity through pause, stop and destroy before use closes the server. The ad manager
 * singleton is cleared before every test, so ad state such as break counts and the last show time
 * starts fresh. loadGalleryData() is called again inside the checks so that it can be asserted on
 * directly.
 */
package com.beltavia.studio.templates

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.beltavia.studio.AdMobManager
import com.beltavia.studio.LocalServer
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class GalleryTest {
    /** The v2 rule resumes effects on the main thread, as the app does, so a load's state writes never race a frame. */
    @get:Rule val compose = createEmptyComposeRule()

    /** The ad manager is a process-wide singleton; each test starts with a fresh one. */
    @Before
    fun freshAdManager() {
        // Clearing the static INSTANCE field through reflection makes the next getInstance build a
        // new manager.
        AdMobManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Runs everything queued on the main looper, such as a start-activity posted by a click,
     * before the next started activity is read.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A load runs on an IO thread; the wait ends once its result is on the screen. */
    private fun awaitText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The activity is torn down inside use so that it stops before the server closes; a null json
     * gives the server no answer to serve.
     */
    private fun gallery(json: String?, shown: String, block: (TemplateGalleryActivity) -> Unit) = LocalServer { json }.use {
        val controller = Robolectric.buildActivity(TemplateGalleryActivity::class.java).setup()
        awaitText(shown)
        block(controller.get())
        controller.pause().stop().destroy()
    }

    /**
     * Each template gets id t$i and title "Template $i". Its slot_config is a nested object, and
     * the tests expect it back as a compact JSON string.
     */
    private fun template(i: Int) = """{"id":"t$i","title":"Template $i","category":"Fun","video":"https://cdn.example/$i.mp4",
        "duration":12,"slots":3,"slot_config":{"slots":[{"start":0,"duration":4}],"beats":[1.5]}}"""

    @Test
    fun loadGalleryDataReadsEveryShape() {
        // An object with templates, streams and youtube arrays. The assertions expect the
        // m3u8-typed template without a URL, the stream with only an mp4 video_url and the youtube
        // entry with a non-YouTube URL to be left out.
        gallery("""{"templates":[${template(1)}, {"type":"m3u8","title":"no url"}],
            "streams":[{"id":"s1","name":"Stream","m3u8_url":"https://cdn.example/s1.m3u8"},{"id":"s2","video_url":"https://cdn.example/s2.mp4"}],
            "youtube":[{"id":"y1","youtube_link":"https://youtu.be/abc"},{"id":"y2","url":"https://vimeo.example/1"}]}""", "Template 1") { activity ->
            val result = activity.loadGalleryData()
            assertNull(result.error)
            assertEquals(listOf("t1"), result.templates.map { it.id })
            // The nested slot_config object comes back as a string with its keys and values
            // unchanged.
            assertEquals("""{"slots":[{"start":0,"duration":4}],"beats":[1.5]}""", result.templates[0].slotConfig)
            assertEquals(listOf(M3u8Video("s1", "Stream", "", "https://cdn.example/s1.m3u8")), result.m3u8)
            assertEquals(listOf("y1"), result.youtube.map { it.id })
        }
        // A bare array of mixed entries. The plain one and the music one become templates. The
        // shorts URL is read as YouTube, and the video_url ending in an upper-case .M3U8 is read
        // as a stream.
        gallery("""[{"title":"Plain"},{"type":"shorts","url":"https://youtube.com/shorts/xyz"},
            {"video_url":"https://cdn.example/live.M3U8"},{"music_url":"https://cdn.example/a.mp3","slot_config":"bad"}]""", "Plain") { activity ->
            val result = activity.loadGalleryData()
            // Missing ids fall back to the entry's position in the array (0 and 3), not to a count
            // among templates.
            assertEquals(listOf("0", "3"), result.templates.map { it.id })
            // A missing title becomes "Template n" with n = position + 1, so the entry at position
            // 3 is "Template 4".
            assertEquals(listOf("Plain", "Template 4"), result.templates.map { it.title })
            assertEquals("https://cdn.example/a.mp3", result.templates[1].music)
            // A slot_config that is a plain string rather than an object turns into "[]".
            assertEquals("[]", result.templates[1].slotConfig)
            // Missing ids of YouTube and stream entries are numbered per kind from 0, prefixed
            // with the kind.
            assertEquals(listOf("youtube_0"), result.youtube.map { it.id })
            assertEquals(listOf("m3u8_0"), result.m3u8.map { it.id })
        }
        // Entries without ids in a dedicated array and in the mixed one get ids (and grid keys) of their own.
        gallery("""{"streams":[{"title":"Stream A","m3u8_url":"https://cdn.example/a.m3u8"}],
            "templates":[{"type":"m3u8","title":"Stream B","m3u8_url":"https://cdn.example/b.m3u8"}]}""", "Stream B") { activity ->
            assertEquals(listOf("m3u8_0", "m3u8_1"), activity.loadGalleryData().m3u8.map { it.id })
        }
        // An answer with no entries of any kind gives an error message instead of an empty grid.
        gallery("""{"templates":[]}""", "No templates or videos are available right now.") { activity ->
            assertEquals("No templates or videos are available right now.", activity.loadGalleryData().error)
        }
        // The screen is matched by substring, so the shorter text finds the full message that the
        // assertion checks.
        gallery(null, "Could not connect to the template server.") { activity ->
            assertEquals("Could not connect to the template server. Please try again.", activity.loadGalleryData().error)
        }
    }

    @Test
    fun theGridPutsAnAdRowAfterEveryFourthItemButNotTheLast() {
        // Reads the lazy grid's IndexForKey semantics; a native_ad_n key that is not in the grid
        // maps to -1.
        fun adIndices(count: Int): List<Int> {
            var indices = emptyList<Int>()
            gallery((1..count).joinToString(",", "[", "]") { template(it) }, "Template 1") {
                // keyIsDefined finds the one node carrying the grid's key-to-index function.
                val indexForKey = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.IndexForKey))
                    .fetchSemanticsNode().config[SemanticsProperties.IndexForKey]
                indices = (0..2).map { indexForKey("native_ad_$it") }
            }
            return indices
        }
        // With 8 items, items 0 to 3 are followed by an ad at index 4, and items 4 to 7 fill
        // indices 5 to 8. The ad that would follow item 8 comes after the last item, so there is
        // none.
        assertEquals(listOf(4, -1, -1), adIndices(8))
        // With 9 items, the second ad lands at index 9 after items 4 to 7 (indices 5 to 8), and
        // the ninth item follows it at index 10.
        assertEquals(listOf(4, 9, -1), adIndices(9))
    }

    @Test
    fun aTemplateCardOpensThePreviewWhichReadsTheTemplatesBack() {
        // The second card is clicked, so the preview is expected to be started with template_index
        // 1.
        gallery("[${template(1)},${template(2)}]", "Template 2") { activity ->
            compose.onNodeWithText("Template 2").performClick()
            idle()
            val preview = shadowOf(activity).nextStartedActivity
            assertEquals(TemplatePreviewActivity::class.java.name, preview.component?.className)
            assertEquals(1, preview.getIntExtra("template_index", -1))

            // The preview is built from the very intent the gallery started, so it must find
            // template 2 again from that index.
            val previewActivity = Robolectric.buildActivity(TemplatePreviewActivity::class.java, preview).setup().get()
            compose.waitForIdle()
            // The line combines category, duration and slot count from template(2). The unmerged
            // tree is searched because the text may be merged into its parent node.
            compose.onNodeWithText("Fun • 12s • 3 slots", useUnmergedTree = true).assertExists()
            compose.onNodeWithText("Use Template").performClick()
            idle()
            val use = shadowOf(previewActivity).nextStartedActivity
            assertEquals(TemplateUseActivity::class.java.name, use.component?.className)
            assertEquals("t2", use.getStringExtra("template_id"))
            // The slot config travels to the use screen unchanged as a string extra.
            assertEquals("""{"slots":[{"start":0,"duration":4}],"beats":[1.5]}""", use.getStringExtra("template_slot_config"))
        }
    }

    @Test
    fun theRefreshButtonLoadsAgain() {
        // The server lambda reads this var on each request, so changing it before the refresh
        // click changes what the second load receives.
        var answer = "[${template(1)}]"
        LocalServer { answer }.use {
            Robolectric.buildActivity(TemplateGalleryActivity::class.java).setup()
            awaitText("Template 1")
            answer = "[${template(7)}]"
            compose.onNode(hasContentDescription("Refresh")).performClick()
            awaitText("Template 7")
        }
    }

    @Test
    fun aVideoCardOpensTheFeedAtItsPlaceInTheFeed() {
        // A third shape, with m3u8_videos and youtube_videos arrays. The wait is for the "YouTube"
        // text rather than a title.
        gallery("""{"m3u8_videos":[{"id":"a","title":"A","m3u8":"https://cdn.example/a.m3u8"},{"id":"b","title":"B","m3u8":"https://cdn.example/b.m3u8"}],
            "youtube_videos":[{"id":"c","title":"C","url":"https://youtube.com/shorts/c"}]}""", "YouTube") { activity ->
            assertEquals(2, activity.feedIndexOf("c", "youtube", activity.loadGalleryData().m3u8, activity.loadGalleryData().youtube))
            // Looking c up under the wrong type finds no match, and the expected index is 0.
            assertEquals(0, activity.feedIndexOf("c", "m3u8", activity.loadGalleryData().m3u8, activity.loadGalleryData().youtube))
            compose.onNodeWithText("C").performClick()
            idle()
            val feed = shadowOf(activity).nextStartedActivity
            assertEquals(2, feed.getIntExtra("video_index", -1))
            // The feed JSON carries each item's type, which the feed screen reads to pick the page
            // kind.
            assertTrue(feed.getStringExtra("videos_json")!!.contains("\"type\":\"youtube\""))
            // The edit button opens the desktop web screen.
            compose.onNode(hasContentDescription("Open edit page")).performClick()
            assertEquals(DesktopWebViewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        }
    }

    @Test
    fun theDesktopPageReportsEachFinishedPage() {
        val activity = Robolectric.buildActivity(DesktopWebViewActivity::class.java).setup().get()
        // The WebView is expected to be the first child of the content frame.
        val web = activity.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("https://templates.example/", shadowOf(web).lastLoadedUrl)
        // The desktop page asks for a Windows user agent and a wide viewport.
        assertTrue(web.settings.userAgentString.contains("Windows") && web.settings.useWideViewPort)
        // A finished page is expected to make the ad manager try an interstitial, and its failure
        // is logged under the AdMobManager tag.
        shadowOf(web).webViewClient.onPageFinished(web, "https://templates.example/editor")
        idle()
        assertTrue(ShadowLog.getLogsForTag("AdMobManager").any { it.msg.startsWith("Interstitial Ad failed to load") })
        // Once the page can go back, a back press moves through the web history instead of
        // finishing the activity.
        shadowOf(web).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
    }

    @Test
    fun theNaturalBreakShowsOnTheThirdBreakAtMostEveryTwoMinutesAndAlwaysContinues() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val manager = AdMobManager.getInstance(activity)
        var shown = 0
        // The private interstitialAd field is replaced through reflection with a fake whose show
        // counts the show and dismisses at once. The dismissal runs the continuation synchronously
        // inside the call.
        fun plantAd() = AdMobManager::class.java.getDeclaredField("interstitialAd").apply { isAccessible = true }
            .set(manager, object : InterstitialAd() {
                private var callback: FullScreenContentCallback? = null
                override fun getFullScreenContentCallback() = callback
                override fun setFullScreenContentCallback(callback: FullScreenContentCallback?) { this.callback = callback }
                override fun show(activity: Activity) { shown++; callback?.onAdDismissedFullScreenContent() }
            })
        var continued = 0
        plantAd()
        // Only the third break shows the ad, yet every break runs its continuation: one show,
        // three continuations.
        repeat(3) { manager.showInterstitialAtNaturalBreak(activity, "test") { continued++ } }
        assertEquals(1, shown)
        assertEquals(3, continued)
        // Three more breaks right away: the count is met again, but two minutes have not passed.
        plantAd()
        repeat(3) { manager.showInterstitialAtNaturalBreak(activity, "test") { continued++ } }
        assertEquals(1, shown)
        // Skipped breaks still continue, so the count rises from 3 to 6 while shown stays at 1.
        assertEquals(6, continued)
    }
}
