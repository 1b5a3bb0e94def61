/*
 * Tests StreamService together with MainActivity. A click asks the activity to start the service.
 * deliverStartedService then hands that intent to a Robolectric service controller, reused on
 * later calls so one service instance sees the start, the settings updates and the stop. A local
 * ServerSocket takes the place of the RTMP endpoint: the test accepts one connection on it and
 * closes it. awaitStatus polls the UI, draining the looper, until the expected label appears.
 * Private fields of the service, the engines and the player's renderer are read by reflection to
 * check what the running engine received.
 */
package com.beltavia.studio.stream

import android.app.Activity
import android.content.Intent
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.Effect
import androidx.media3.effect.MatrixTransformation
import androidx.media3.exoplayer.ExoPlayer
import com.beltavia.studio.HlsCheck
import com.beltavia.studio.MainActivity
import com.beltavia.studio.R
import com.beltavia.studio.TestMediaProvider
import com.beltavia.studio.stream.hls.LocalVideo169PlaybackEngine
import com.beltavia.studio.stream.hls.LocalVideo916PlaybackEngine
import com.beltavia.studio.stream.hls.LocalVideo916VideoSource
import com.beltavia.studio.stream.hls.HlsVideoSource
import com.beltavia.studio.stream.hls.StudioSettings
import com.beltavia.studio.stream.hls.VideoPlaybackEngine
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class StreamServiceTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Null until the first delivery. It is kept so that later intents reach the same service
     * instance.
     */
    private var service: ServiceController<StreamService>? = null

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Plays the system's part: the intent the app started reaches the service. */
    private fun deliverStartedService() {
        val intent = shadowOf(activity.application).nextStartedService
        // withIntent swaps the intent on the existing controller. startCommand(0, 1) passes flags
        // 0 and start id 1 on every delivery.
        service = service?.withIntent(intent) ?: Robolectric.buildService(StreamService::class.java, intent).create()
        service!!.startCommand(0, 1)
        idle()
    }

    /**
     * Polls every 20 ms for up to 10 s, idling the main looper each round so status updates posted
     * from worker threads reach the views. On timeout the assertion message shows the last text.
     */
    private fun awaitStatus(id: Int, expected: (String) -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!expected(text(id)) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            idle()
        }
        assertTrue("status was: ${text(id)}", expected(text(id)))
    }

    /**
     * The cast is unchecked, so T must match the field's type. getDeclaredField sees only fields
     * declared on the object's own class, not inherited ones.
     */
    private fun <T> field(owner: Any, name: String): T =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T

    @Test
    fun aLocalVideoGoesLiveTakesStudioUpdatesAndStops() {
        TestMediaProvider.register()
        // Port 0 gives a free port, and use closes the socket when the block ends.
        ServerSocket(0).use { rtmpServer ->
            click(R.id.btnChooseVideo)
            val request = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(TestMediaProvider.uri("show.mp4")))
            idle()
            activity.findViewById<TextView>(R.id.etServerUrl).text = "rtmp://127.0.0.1:${rtmpServer.localPort}/live"
            activity.findViewById<TextView>(R.id.etStreamKey).text = "secret"
            click(R.id.btnStartStop)
            assertEquals("Starting RTMP…", text(R.id.tvStatus))
            deliverStartedService()
            // accept waits at most 10 s for the service's connection and throws
            // SocketTimeoutException otherwise.
            rtmpServer.soTimeout = 10_000
            rtmpServer.accept().close()
            awaitStatus(R.id.btnStartStop) { it == "STOP LIVE" }

            // While live a slider release publishes the studio, and the running engine takes it.
            val brightness = activity.findViewById<android.widget.SeekBar>(R.id.seekBrightness)
            brightness.progress = 150
            shadowOf(brightness).onSeekBarChangeListener.onStopTrackingTouch(brightness)
            // The slider release started the service again with new settings; this delivers that
            // intent to the same service.
            deliverStartedService()
            val engine = field<VideoPlaybackEngine>(service!!.get(), "engine")
            assertEquals(0.5f, field<StudioSettings>(engine, "settings").brightness, 0.001f)
            click(R.id.btnPreviewMute)
            // The preview mute button reaches the running engine's player, whose volume becomes 0.
            assertEquals(0f, field<ExoPlayer>(engine, "player").volume, 0f)

            click(R.id.btnStartStop)
            deliverStartedService()
            assertEquals("START LIVE", text(R.id.btnStartStop))
            assertEquals("Stream stopped", text(R.id.tvStatus))
            // The stop ended the live state, so the studio went back to neutral.
            assertEquals(100, brightness.progress)
        }
    }

    @Test
    fun theLocalEnginesMoveAndScaleTheFrameInNormalizedCoordinatesAsThePreviewDoes() {
        // Both local engines get the same offsets and scale, so their transforms must agree.
        val moved = StudioSettings(videoX = 0.5f, videoY = 0.25f, videoScale = 2f)
        for (engine in listOf<VideoPlaybackEngine>(
            LocalVideo169PlaybackEngine(activity, "file:///v.mp4", false, moved, true, { _, _ -> }, { _, _ -> }) {},
            LocalVideo916PlaybackEngine(activity, "file:///v.mp4", false, moved, true, { _, _ -> }, { _, _ -> }) {},
        )) {
            // Each engine starts on a 480x854 surface and receives the settings again. The loop
            // below waits up to 10 s for the video renderer to get its effect list.
            engine.start(SurfaceTexture(0), 480, 854)
            engine.updateSettings(moved)
            val player = field<ExoPlayer>(engine, "player")
            val video = player.getRenderer((0 until player.rendererCount).first { player.getRendererType(it) == C.TRACK_TYPE_VIDEO })
            val deadline = System.currentTimeMillis() + 10_000
            while (field<List<Effect>?>(video, "videoEffects") == null && System.currentTimeMillis() < deadline) Thread.sleep(10)
            // Centre and top-right corner of the frame (y up): doubled, a quarter canvas right and an eighth down.
            val points = floatArrayOf(0f, 0f, 1f, 1f)
            (field<List<Effect>>(video, "videoEffects")[1] as MatrixTransformation).getMatrix(0).mapPoints(points)
            // The centre (0,0) stays (0,0) when doubled and is then shifted to (0.5, -0.25). The
            // corner (1,1) doubles to (2,2) and becomes (2.5, 1.75). The sign of videoY flips
            // because this space has y up.
            assertEquals(listOf(0.5f, -0.25f, 2.5f, 1.75f), points.toList())
            engine.stop()
        }
    }

    @Test
    fun anM3u8SourceGoesLiveAndItsPlayerReachesTheSegments() {
        ServerSocket(0).use { rtmpServer ->
            HlsCheck.reachesASegment(::idle) {
                click(R.id.btnScreenM3u8)
                activity.findViewById<TextView>(R.id.etM3u8).text = "https://cdn.example/live.m3u8"
                activity.findViewById<TextView>(R.id.etServerUrl).text = "rtmp://127.0.0.1:${rtmpServer.localPort}/live"
                click(R.id.btnStartStop)
                deliverStartedService()
                rtmpServer.soTimeout = 10_000
                rtmpServer.accept().close()
                awaitStatus(R.id.btnStartStop) { it == "STOP LIVE" }
            }
            // The stop is sent after HlsCheck has closed its server and restored the uncaught
            // exception handler.
            click(R.id.btnStartStop)
            deliverStartedService()
            assertEquals("START LIVE", text(R.id.btnStartStop))
        }
    }

    @Test
    fun anM3u8StartToAServerNobodyListensOnReportsTheFailure() {
        // The socket is closed before the port is used, so nothing listens there and the
        // connection cannot be made.
        val port = ServerSocket(0).use { it.localPort }
        click(R.id.btnScreenM3u8)
        activity.findViewById<TextView>(R.id.etM3u8).text = "https://example.com/live.m3u8"
        activity.findViewById<TextView>(R.id.etServerUrl).text = "rtmp://127.0.0.1:$port/live"
        click(R.id.btnStartStop)
        deliverStartedService()
        // After the failure the button is back to START LIVE and enabled, so a new start is
        // possible.
        awaitStatus(R.id.tvStatus) { it.startsWith("Connection failed") }
        assertEquals("START LIVE", text(R.id.btnStartStop))
        assertTrue(activity.findViewById<View>(R.id.btnStartStop).isEnabled)
    }

    @Test
    fun theKeyBecomesTheLastPathSegment() {
        // Slashes between the URL and the key collapse into one, and a blank key leaves the URL
        // unchanged.
        assertEquals("rtmp://a.example/live/key", StreamService.publishUrl("rtmp://a.example/live", "key"))
        assertEquals("rtmp://a.example/live/key", StreamService.publishUrl("rtmp://a.example/live/", "/key"))
        assertEquals("rtmp://a.example/live", StreamService.publishUrl("rtmp://a.example/live", " "))
    }

    @Test
    fun onlyThePortraitSourceRefusesALandscapeSize() {
        // A do-nothing engine is enough here, since only create's answer for each size is checked.
        val engine = object : VideoPlaybackEngine {
            override fun start(surfaceTexture: android.graphics.SurfaceTexture, width: Int, height: Int) = Unit
            override fun stop() = Unit
            override fun isPlaying() = false
            override fun updateSettings(newSettings: StudioSettings) = Unit
            override fun setPreviewMuted(muted: Boolean) = Unit
        }
        // 854x480 is landscape and is refused only by the 9:16 source. The portrait 480x854 is
        // accepted, and the HLS source takes the landscape size too.
        assertFalse(LocalVideo916VideoSource(engine).create(854, 480, 30, 0))
        assertTrue(LocalVideo916VideoSource(engine).create(480, 854, 30, 0))
        assertTrue(HlsVideoSource(engine).create(854, 480, 30, 0))
    }
}
