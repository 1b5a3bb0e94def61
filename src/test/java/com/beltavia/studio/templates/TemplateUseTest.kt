/*
 * Tests how the template use screen turns a slot config into a timeline and the timeline into a
 * Media3 composition. It also checks the out-pop effect and the full flow from picking media
 * through to an exported file. buildTimeline takes the slot_config JSON, a total duration and a
 * slot count. Its result is passed to buildComposition together with the picked media URIs and a
 * music URL, and blank music adds no second sequence. The last test feeds two picked URIs back as
 * an activity result for a single slot, then waits for either export outcome so that a failure
 * shows its message instead of timing out.
 */
package com.beltavia.studio.templates

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.beltavia.studio.TestMediaProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TemplateUseTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun theTimelineIsSortedByStartThenDurationOrSplitEvenly() {
        // Slots (2,3), (0,2) and (2,1) sort by start and then by duration to (0,2), (2,1), (2,3).
        // The beats 1.5 and 0.5 come out ascending.
        val timeline = TemplateUseActivity.buildTimeline(
            """{"slots":[{"start":2,"duration":3},{"start":0,"duration":2,"effect_in":"pop_in"},{"start":2,"duration":1}],"beats":[1.5,0.5]}""", 15, 5)
        assertEquals(listOf(0f to 2f, 2f to 1f, 2f to 3f), timeline.slots.map { it.start to it.duration })
        assertEquals(listOf(0.5f, 1.5f), timeline.beats)

        // With no slots in the config, 12 seconds over 4 slots gives four 3-second slots starting
        // at 0, 3, 6 and 9.
        val even = TemplateUseActivity.buildTimeline("[]", 12, 4)
        assertEquals(listOf(0f, 3f, 6f, 9f), even.slots.map { it.start })
        assertEquals(listOf(3f, 3f, 3f, 3f), even.slots.map { it.duration })
    }

    @Test
    fun theCompositionHasOneItemPerSlotWithItsDurationAndEffectsPlusLoopingMusic() {
        // Registers the test media provider so that the photo and clip URIs below can be opened.
        TestMediaProvider.register()
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val timeline = TemplateUseActivity.buildTimeline(
            """{"slots":[{"start":0,"duration":1.5,"effect":"zoom_in","transition":"punch"},{"start":1.5,"duration":2}]}""", 15, 5)
        val media = listOf(TestMediaProvider.uri("photo.png"), TestMediaProvider.uri("clip.mp4"))
        val composition = TemplateUseActivity.buildComposition(context, timeline, media, "https://cdn.example/music.mp3")
        val (photo, clip) = composition.sequences[0].editedMediaItems
        // The photo fills its 1.5 s slot as a 1500 ms still image shown at 30 fps.
        assertEquals(1500L, photo.mediaItem.localConfiguration!!.imageDurationMs)
        assertEquals(30, photo.frameRate)
        // zoom_in and punch each add one video effect.
        assertEquals(2, photo.effects.videoEffects.size)
        // The video is clipped at 2000 ms, the length of its 2 s slot, and gets no effects because
        // its slot names none.
        assertEquals(2000L, clip.mediaItem.clippingConfiguration.endPositionMs)
        assertEquals(0, clip.effects.videoEffects.size)
        // The music becomes a second, looping sequence; a blank URL leaves only the media
        // sequence.
        assertEquals(true, composition.sequences[1].isLooping)
        assertEquals(1, TemplateUseActivity.buildComposition(context, timeline, media, " ").sequences.size)
        // A photo before a video forces an audio track; videos alone do not.
        assertTrue(composition.sequences[0].forceAudioTrack)
        val videos = listOf(TestMediaProvider.uri("a.mp4"), TestMediaProvider.uri("b.mp4"))
        assertEquals(false, TemplateUseActivity.buildComposition(context, timeline, videos, "").sequences[0].forceAudioTrack)
    }

    @Test
    fun anOutPopGrowsOverItsOwnWindowAtTheEndOfTheSlot() {
        // A 2 s slot with only an out-pop yields exactly one effect, a matrix transformation that
        // varies with time.
        val pop = TemplateEffectEngine.effectsForSlot(TemplateSlot(duration = 2f, effectOut = "pop"), emptyList())
            .videoEffects.single() as androidx.media3.effect.MatrixTransformation
        // Entry 0 of the 3×3 matrix is the x scale; seconds are converted to the microseconds that
        // getMatrix takes.
        fun scaleAt(seconds: Float) = FloatArray(9).also { pop.getMatrix((seconds * 1_000_000).toLong()).getValues(it) }[0]
        // The pop starts 0.22 s before the end and takes 0.24 s: half-way in, it has grown half-way.
        assertEquals(0.86f, scaleAt(1f), 0.001f)
        // At 1 s the pop has not begun and the scale rests at 0.86. At 1.9 s, which is 0.12 s into
        // the window that starts at 1.78 s, the scale is 0.93.
        assertEquals(0.93f, scaleAt(1.9f), 0.001f)
    }

    @Test
    fun pickedMediaFillTheSlotsAndTheExportSavesTheVideo() {
        TestMediaProvider.register()
        // One slot with a 1-second duration, so a single picked item fills the template.
        val controller = Robolectric.buildActivity(
            TemplateUseActivity::class.java,
            Intent(ApplicationProvider.getApplicationContext(), TemplateUseActivity::class.java)
                .putExtra("template_id", "t1")
                .putExtra("template_title", "Party")
                .putExtra("template_duration", 1)
                .putExtra("template_slots", 1)
        ).setup()
        val activity = controller.get()
        compose.onNodeWithText("Pick photos & videos").performClick()
        // The pick button starts an activity for a result; that request is captured so that the
        // result can be delivered back to it.
        val request = shadowOf(activity).nextStartedActivityForResult
        // Two URIs are picked for one slot; the screen shows the slot full and names clip.mp4, the
        // first pick.
        val picked = Intent().apply {
            clipData = android.content.ClipData.newRawUri("", TestMediaProvider.uri("clip.mp4")).apply {
                addItem(android.content.ClipData.Item(TestMediaProvider.uri("two.mp4")))
            }
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, picked)
        compose.onNodeWithText("1 of 1 slots filled").assertExists()
        compose.onNodeWithText("clip.mp4").assertExists()
        compose.onNodeWithText("Create video").assertIsEnabled().performClick()
        val done = androidx.compose.ui.test.hasText("Saved to ", substring = true)
            .or(androidx.compose.ui.test.hasText("Could not create the video", substring = true))
        // Export can take long, so the wait allows up to a minute for either the saved or the
        // failed message.
        compose.waitUntil(60_000) { compose.onAllNodes(done).fetchSemanticsNodes().isNotEmpty() }
        val message = compose.onNode(done).fetchSemanticsNode().config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString()
        // The message itself is the assertion text, so a failed export reports its reason.
        assertTrue(message, message.startsWith("Saved to "))
        // The path after the prefix must be a file holding data.
        assertTrue(java.io.File(message.removePrefix("Saved to ")).length() > 0)
        controller.pause().stop().destroy()
    }
}
