/*
 * Drives the m3u8 and YouTube feed screen under Robolectric with a two-item feed passed as intent
 * extras. Each test builds the activity through feed() and then checks one of three things: the
 * view tree, the back-press path or the next activity it starts. The fullscreen test depends on
 * call order. Entering YouTube fullscreen attaches a view to the decor view. The first back press
 * only leaves fullscreen and fires the hide callback once, and the second back press finishes the
 * activity. Input that is empty or cannot be parsed is expected to finish the activity during
 * setup.
 */
package com.beltavia.studio.templates

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import com.beltavia.studio.HlsCheck
import com.beltavia.studio.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FeedTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Runs setup through resume with the start index and the feed JSON as extras, then waits for
     * Compose to go idle so the composed pages and their views exist before any assertion.
     */
    private fun feed(index: Int, json: String) = Robolectric.buildActivity(
        M3u8VideoPlayerActivity::class.java,
        Intent(ApplicationProvider.getApplicationContext(), M3u8VideoPlayerActivity::class.java)
            .putExtra("video_index", index)
            .putExtra("videos_json", json)
    ).setup().get().also { compose.waitForIdle() }

    /**
     * Order matters: index 0 is the m3u8 item and index 1 the YouTube short, and every index
     * passed to feed() refers to this order.
     */
    private val videos = JSONArray()
        .put(JSONObject().put("id", "a").put("type", "m3u8").put("title", "A").put("thumbnail", "").put("url", "https://cdn.example/a.m3u8"))
        .put(JSONObject().put("id", "b").put("type", "youtube").put("title", "B").put("thumbnail", "").put("url", "https://www.youtube.com/shorts/abc123"))
        .toString()

    /**
     * Walks the tree depth-first, the view itself first and then each child's subtree, so find()
     * sees views at any depth.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    private inline fun <reified T : View> View.find(): List<T> = all().filterIsInstance<T>()

    @Test
    fun theFeedOpensAtItsPageWithAPlayerAndAYouTubePageThatGoesFullScreen() {
        val activity = feed(1, videos)
        assertFalse(activity.isFinishing)
        val root = activity.window.decorView
        // single() also checks that exactly one WebView was created for the feed.
        val youtube = root.find<WebView>().single()
        // Only the prefix up to the query string is checked, so the embed parameters may change;
        // abc123 comes from the last path segment of the shorts URL.
        assertTrue(shadowOf(youtube).lastLoadedUrl.startsWith("https://www.youtube.com/embed/abc123?"))
        // The m3u8 page beside it is composed too, with its player.
        assertNotNull(root.find<PlayerView>().single().player)

        // Counts calls to the custom-view callback; leaving fullscreen must call it exactly once.
        var hidden = 0
        val fullscreen = View(activity)
        activity.enterYouTubeFullscreen(fullscreen, WebChromeClient.CustomViewCallback { hidden++ })
        compose.waitForIdle()
        assertTrue(activity.youtubeFullscreenActive())
        // The fullscreen view is expected to hang directly off the decor view, not inside the
        // Compose content.
        assertEquals(root, fullscreen.parent)
        // While fullscreen is active, the first back press is consumed by leaving fullscreen, so
        // the activity must not finish yet.
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.youtubeFullscreenActive())
        assertEquals(null, fullscreen.parent)
        assertEquals(1, hidden)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theActiveM3u8PagePlaysItsPlaylistUpToTheSegments() {
        // The first lambda drains the main looper and the block opens the feed at index 0, the
        // m3u8 page.
        HlsCheck.reachesASegment({ shadowOf(Looper.getMainLooper()).idle() }) { feed(0, videos) }
    }

    @Test
    fun theActionOnAnM3u8PageOpensTheStudio() {
        val activity = feed(0, videos)
        compose.onNode(hasContentDescription("Action")).performClick()
        // The click's navigation is run by idling the main looper before the next started activity
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun anEmptyOrUnreadableFeedFinishes() {
        // An empty array and unparsable text are both expected to finish the activity during
        // setup.
        assertTrue(feed(0, "[]").isFinishing)
        assertTrue(feed(0, "not json").isFinishing)
    }
}
