package com.beltavia.studio.stream.hls

import android.content.Context
import androidx.media3.common.C
import androidx.media3.exoplayer.audio.TeeAudioProcessor
import androidx.test.core.app.ApplicationProvider
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.abs

/** The audio tap of each engine: decoded PCM in, 16-bit stereo 44.1 kHz with the voice effect out. */
@RunWith(RobolectricTestRunner::class)
class AudioPathTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private class Tap(val sink: TeeAudioProcessor.AudioBufferSink, val formats: List<Pair<Int, Boolean>>, val out: List<Pair<ShortArray, Long>>)

    private fun engines(voice: String): List<Tap> {
        val settings = StudioSettings(voice = voice)
        return List(3) { kind ->
            val formats = mutableListOf<Pair<Int, Boolean>>()
            val out = mutableListOf<Pair<ShortArray, Long>>()
            val onFormat = { rate: Int, pcm16: Boolean -> formats += rate to pcm16; Unit }
            val onPcm = { pcm: ByteArray, ts: Long ->
                val shorts = ShortArray(pcm.size / 2)
                ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts)
                out += shorts to ts
                Unit
            }
            val engine: Any = when (kind) {
                0 -> LocalVideo169PlaybackEngine(context, "file:///v.mp4", false, settings, true, onFormat, onPcm) {}
                1 -> LocalVideo916PlaybackEngine(context, "file:///v.mp4", false, settings, true, onFormat, onPcm) {}
                else -> HlsPlaybackEngine(context, "https://example.com/a.m3u8", false, settings, false, onFormat, onPcm) {}
            }
            val sink = engine.javaClass.getDeclaredField("teeSink").apply { isAccessible = true }.get(engine)
            Tap(sink as TeeAudioProcessor.AudioBufferSink, formats, out)
        }
    }

    private fun buffer(bytes: Int, fill: ByteBuffer.() -> Unit): ByteBuffer =
        ByteBuffer.allocate(bytes).order(ByteOrder.LITTLE_ENDIAN).apply { fill(); flip() }

    @Test
    fun decodedPcmBecomes16BitStereoAt44kWithRunningTimestamps() {
        for (tap in engines("default")) {
            // 16-bit mono at 48 kHz: both outputs carry the one channel. One second in buffers of
            // 1,000 frames gives exactly 44,100 frames: no buffer drops its fraction of a frame.
            tap.sink.flush(48_000, 1, C.ENCODING_PCM_16BIT)
            assertEquals(listOf(44_100 to true), tap.formats)
            repeat(48) { tap.sink.handleBuffer(buffer(2000) { repeat(1000) { putShort(1000) } }) }
            assertEquals(44_100 * 2, tap.out.sumOf { it.first.size })
            // Read as n / 32,768 and written as x * 32,767: 1,000 comes out as 999.
            assertTrue(tap.out.all { (mono, _) -> mono.all { it.toInt() == 999 } })
            val (last, stamp) = tap.out.last()
            assertEquals(tap.out.first().second + (44_100 - last.size / 2) * 1_000_000L / 44_100, stamp)

            // 8-bit unsigned at 44.1 kHz: 128 is silence, 255 is nearly full scale.
            tap.sink.flush(44_100, 2, C.ENCODING_PCM_8BIT)
            tap.sink.handleBuffer(buffer(4) { put(128.toByte()); put(255.toByte()); put(128.toByte()); put(255.toByte()) })
            assertEquals(listOf<Short>(0, 32_511, 0, 32_511), tap.out.last().first.toList())

            // Float, six channels: only the first two are kept, and out-of-range values are clamped.
            tap.sink.flush(44_100, 6, C.ENCODING_PCM_FLOAT)
            tap.sink.handleBuffer(buffer(24) { putFloat(0.5f); putFloat(-2f); repeat(4) { putFloat(0.9f) } })
            assertEquals(listOf<Short>(16_383, -32_767), tap.out.last().first.toList())

            // Less than one frame gives nothing.
            val count = tap.out.size
            tap.sink.handleBuffer(buffer(1) { put(1) })
            assertEquals(count, tap.out.size)
        }
    }

    @Test
    fun voiceEffectsShapeTheSound() {
        fun run(voice: String): List<ShortArray> = engines(voice).map { tap ->
            tap.sink.flush(44_100, 2, C.ENCODING_PCM_16BIT)
            tap.sink.handleBuffer(buffer(800) { repeat(400) { putShort(10_000) } })
            tap.out.single().first
        }
        for (deep in run("deep")) {
            // A low-pass: a step rises gradually, on each channel alike.
            assertEquals(2_199, deep[0].toInt())
            assertEquals(deep[0], deep[1])
            assertTrue(deep[2] > deep[0] && deep.last() > 9_900)
        }
        for (thin in run("thin")) {
            // A high-pass: a step jumps (amplified) and then decays toward silence.
            assertEquals(12_498, thin[0].toInt())
            assertTrue(abs(thin.last().toInt()) < 100)
        }
        for (robot in run("robot")) {
            // Gain modulated between 0.25 and 1 at 42 Hz, rising from the low end.
            assertEquals(2_499, robot[0].toInt())
            assertTrue(robot.last() > 2 * robot[0])
            assertTrue(robot.all { it in 2_499..9_999 })
        }
    }
}
