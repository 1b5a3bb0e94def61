package com.beltavia.studio.templates

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.beltavia.studio.TestMediaProvider
import org.junit.Assert.assertEquals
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
        val timeline = TemplateUseActivity.buildTimeline(
            """{"slots":[{"start":2,"duration":3},{"start":0,"duration":2,"effect_in":"pop_in"},{"start":2,"duration":1}],"beats":[1.5,0.5]}""", 15, 5)
        assertEquals(listOf(0f to 2f, 2f to 1f, 2f to 3f), timeline.slots.map { it.start to it.duration })
        assertEquals(listOf(0.5f, 1.5f), timeline.beats)

        val even = TemplateUseActivity.buildTimeline("[]", 12, 4)
        assertEquals(listOf(0f, 3f, 6f, 9f), even.slots.map { it.start })
        assertEquals(listOf(3f, 3f, 3f, 3f), even.slots.map { it.duration })
    }

    @Test
    fun theCompositionHasOneItemPerSlotWithItsDurationAndEffectsPlusLoopingMusic() {
        TestMediaProvider.register()
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val timeline = TemplateUseActivity.buildTimeline(
            """{"slots":[{"start":0,"duration":1.5,"effect":"zoom_in","transition":"punch"},{"start":1.5,"duration":2}]}""", 15, 5)
        val media = listOf(TestMediaProvider.uri("photo.png"), TestMediaProvider.uri("clip.mp4"))
        val composition = TemplateUseActivity.buildComposition(context, timeline, media, "https://cdn.example/music.mp3")
        val (photo, clip) = composition.sequences[0].editedMediaItems
        assertEquals(1500L, photo.mediaItem.localConfiguration!!.imageDurationMs)
        assertEquals(30, photo.frameRate)
        assertEquals(2, photo.effects.videoEffects.size)
        assertEquals(2000L, clip.mediaItem.clippingConfiguration.endPositionMs)
        assertEquals(0, clip.effects.videoEffects.size)
        assertEquals(true, composition.sequences[1].isLooping)
        assertEquals(1, TemplateUseActivity.buildComposition(context, timeline, media, " ").sequences.size)
    }

    @Test
    fun pickedMediaFillTheSlotsAndAFailedExportIsShown() {
        TestMediaProvider.register()
        val activity = Robolectric.buildActivity(
            TemplateUseActivity::class.java,
            Intent(ApplicationProvider.getApplicationContext(), TemplateUseActivity::class.java)
                .putExtra("template_id", "t1")
                .putExtra("template_title", "Party")
                .putExtra("template_duration", 6)
                .putExtra("template_slots", 2)
                .putExtra("template_slot_config", "[]")
        ).setup().get()
        compose.onNodeWithText("Pick photos & videos").performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        val picked = Intent().apply {
            clipData = android.content.ClipData.newRawUri("", TestMediaProvider.uri("one.png")).apply {
                addItem(android.content.ClipData.Item(TestMediaProvider.uri("two.mp4")))
                addItem(android.content.ClipData.Item(TestMediaProvider.uri("three.mp4")))
            }
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, picked)
        compose.onNodeWithText("2 of 2 slots filled").assertExists()
        compose.onNodeWithText("two.mp4").assertExists()
        compose.onNodeWithText("Create video").assertIsEnabled().performClick()
        compose.waitUntil(20_000) {
            compose.onAllNodes(androidx.compose.ui.test.hasText("Could not create the video", substring = true))
                .fetchSemanticsNodes().isNotEmpty()
        }
    }
}
