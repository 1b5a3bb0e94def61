/*
 * Plays one video through ExoPlayer onto a caller-supplied SurfaceTexture sized to the output
 * canvas, and taps its decoded audio along the way. start builds the player with RenderersFactory,
 * whose audio sink carries a TeeAudioProcessor. The tee's sink converts each decoded buffer to
 * 16-bit stereo at 44,100 Hz, applies the voice effect named by settings.voice, stamps it from a
 * clock base plus frames sent, and passes it to onPcm. applyVideoEffects rebuilds the whole video
 * effect list (canvas fit, user transform, colour, logo and scrolling text) on start, on settings
 * updates and on each decoded size change. The tee callbacks run on the player's playback thread,
 * so settings and the input-format fields are volatile and the timestamp pair is changed under the
 * engine's monitor.
 */
package com.beltavia.studio.stream.hls

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.net.Uri
import android.os.Handler
import android.util.Log
import android.view.Surface
import androidx.media3.common.C
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.util.Size
import androidx.media3.effect.BitmapOverlay
import androidx.media3.effect.Brightness
import androidx.media3.effect.CanvasOverlay
import androidx.media3.effect.Contrast
import androidx.media3.effect.HslAdjustment
import androidx.media3.effect.MatrixTransformation
import androidx.media3.effect.OverlayEffect
import androidx.media3.effect.Presentation
import androidx.media3.effect.StaticOverlaySettings
import androidx.media3.effect.TextureOverlay
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.TeeAudioProcessor
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import java.nio.ByteBuffer
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.sin

/**
 * Media3 renderer dedicated to locally selected videos.
 *
 * The upstream video is decoded into Media3's effect pipeline, then forced to the streamer's exact output
 * canvas (for example landscape 1280x720 or portrait 720x1280). If its aspect ratio differs from the canvas, it
 * is scaled uniformly and center-cropped so no black bands are introduced.
 */
class LocalVideo169PlaybackEngine(
    private val context: Context,
    private val url: String,
    private val loop: Boolean,
    initialSettings: StudioSettings,
    private val isLocalVideo: Boolean = true,
    private val onAudioFormat: (sampleRateHz: Int, isPcm16Stereo: Boolean) -> Unit,
    private val onPcm: (pcm: ByteArray, timestampUs: Long) -> Unit,
    private val onEnded: () -> Unit
) : VideoPlaybackEngine {
    /**
     * Null before start and after stop; applyVideoEffects returns early while it is null.
     */
    private var player: ExoPlayer? = null
    private var surface: Surface? = null
    /**
     * Volatile because handleBuffer reads settings.voice on the playback thread while
     * updateSettings writes it from the caller.
     */
    @Volatile private var settings = initialSettings
    /**
     * Per-channel filter state for the "deep" and "thin" voices, shared by both modes and kept
     * across buffers.
     */
    private var lowLeft = 0.0
    private var lowRight = 0.0
    private var previousLeft = 0.0
    private var previousRight = 0.0
    /**
     * Robot modulation phase in radians, wrapped to stay below 2π.
     */
    private var robotPhase = 0.0
    /**
     * Stereo output frames stamped since the last flush; with the base below it gives each
     * buffer's timestamp.
     */
    private var audioFramesSent = 0L
    /**
     * Monotonic clock in microseconds, taken at the last flush.
     */
    private var audioTimestampBaseUs = 0L
    // Source position of the next output frame, relative to the start of the next buffer.
    private var resampleOffset = 0.0
    /**
     * Always 44,100, the rate the converter outputs; the robot voice uses it to advance its phase
     * per frame.
     */
    @Volatile private var audioSampleRate = 44_100
    /**
     * Format of the tee's input as last reported by flush, read by handleBuffer on the next
     * buffers.
     */
    @Volatile private var inputSampleRate = 44_100
    @Volatile private var inputChannelCount = 2
    @Volatile private var inputEncoding = C.ENCODING_PCM_16BIT
    /**
     * Canvas size set by start; the defaults apply until then.
     */
    private var outputWidth = 1280
    private var outputHeight = 720

    /**
     * flush reports a new input format, and handleBuffer is called with each decoded buffer in
     * that format.
     */
    private val teeSink = object : TeeAudioProcessor.AudioBufferSink {
        override fun flush(sampleRateHz: Int, channelCount: Int, encoding: Int) {
            // Clamped so the converter's step is never below 8,000/44,100 and its frame size is
            // never zero.
            inputSampleRate = sampleRateHz.coerceAtLeast(8_000)
            inputChannelCount = channelCount.coerceIn(1, 8)
            inputEncoding = encoding
            audioSampleRate = 44_100
            // Base and count are reset together under the lock so handleBuffer never pairs a new
            // base with an old count.
            synchronized(this@LocalVideo169PlaybackEngine) {
                audioTimestampBaseUs = System.nanoTime() / 1_000L
                audioFramesSent = 0L
            }
            // A new stream starts the resampler at its first input frame.
            resampleOffset = 0.0
            // Reports the output format, which is fixed whatever the input was.
            onAudioFormat(44_100, true)
        }

        override fun handleBuffer(buffer: ByteBuffer) {
            if (!buffer.hasRemaining()) return
            // Copies the remaining bytes, which also moves the buffer's position to its limit.
            val input = ByteArray(buffer.remaining())
            buffer.get(input)
            val pcm = convertToPcm16Stereo44k(input, inputSampleRate, inputChannelCount, inputEncoding)
            if (pcm.isEmpty()) return
            // The voice effect rewrites pcm in place before it is stamped and handed on.
            processPcm16(pcm, settings.voice)
            val timestamp = synchronized(this@LocalVideo169PlaybackEngine) {
                // Each stereo 16-bit frame is 4 bytes. For example, after 44,100 frames have been
                // sent the next buffer is stamped base plus 1,000,000 µs.
                val stamped = audioTimestampBaseUs + audioFramesSent * 1_000_000L / 44_100L
                audioFramesSent += pcm.size / 4
                stamped
            }
            onPcm(pcm, timestamp)
        }
    }
    private val teeProcessor = TeeAudioProcessor(teeSink)

    /**
     * Order matters: stop releases any earlier player and surface, the buffer size is set before
     * the Surface is made so frames match the canvas, and player is assigned before
     * applyVideoEffects, which does nothing without it.
     */
    override fun start(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        stop()
        outputWidth = width
        outputHeight = height
        Log.i("DaduOutputCanvas", "RTMP video surface configured: ${width}x$height, localVideo=$isLocalVideo")
        surfaceTexture.setDefaultBufferSize(width, height)
        surface = Surface(surfaceTexture)
        val exoPlayer = ExoPlayer.Builder(context, RenderersFactory(context)).build()
        player = exoPlayer
        exoPlayer.setVideoSurface(surface)
        applyVideoEffects(settings)
        exoPlayer.setMediaItem(
            MediaItem.Builder()
                .setUri(Uri.parse(url))
                .apply {
                    // A remote URL without ".m3u8" in it is forced to the HLS MIME type; local
                    // files and ".m3u8" URLs are left for Media3 to detect.
                    if (!isLocalVideo && !url.lowercase().contains(".m3u8")) {
                        setMimeType(MimeTypes.APPLICATION_M3U8)
                    }
                }
                .build()
        )
        // When looping, the ended state is not reached in normal playback, and onEnded is only
        // called when loop is false.
        exoPlayer.repeatMode = if (loop) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED && !loop) onEnded()
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                Log.i(
                    "DaduOutputCanvas",
                    "Decoded source=${videoSize.width}x${videoSize.height}, rotation=${videoSize.unappliedRotationDegrees}, pixelRatio=${videoSize.pixelWidthHeightRatio}, RTMP canvas=${outputWidth}x$outputHeight, localVideo=$isLocalVideo"
                )
                // Rebuilds the effects whenever the decoded size changes.
                applyVideoEffects(settings)
            }
        })
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true
    }

    override fun setPreviewMuted(muted: Boolean) {
        // Changes only the player's volume: 0 for muted, 1 otherwise.
        player?.volume = if (muted) 0f else 1f
    }

    override fun updateSettings(newSettings: StudioSettings) {
        // Stored before the rebuild; the audio tap picks up a new voice on its next buffer.
        settings = newSettings
        applyVideoEffects(newSettings)
    }

    /**
     * Builds a fresh list on each call in a fixed order: canvas fit, transform, brightness,
     * contrast, hue and saturation, then overlays. The new list replaces the old one.
     */
    private fun applyVideoEffects(s: StudioSettings) {
        val exoPlayer = player ?: return
        val effects = mutableListOf<Effect>()
        if (isLocalVideo && outputWidth > 0 && outputHeight > 0) {
            Log.i("DaduLocalVideo", "RTMP canvas=${outputWidth}x$outputHeight; fit=exact-canvas-crop-to-fill")
            // Presentation scales the decoded frame to fill the encoder canvas, cropping any overflow.
            effects.add(
                Presentation.createForWidthAndHeight(
                    outputWidth,
                    outputHeight,
                    Presentation.LAYOUT_SCALE_TO_FIT_WITH_CROP
                )
            )
            // User transform values are clamped: scale 0.2 to 4, offsets -2 to 2.
            val scale = s.videoScale.coerceIn(0.20f, 4f)
            val tx = s.videoX.coerceIn(-2f, 2f)
            val ty = s.videoY.coerceIn(-2f, 2f)
            // The matrix works in normalized device coordinates (-1..1, y up), as on the preview.
            effects.add(object : MatrixTransformation {
                override fun getMatrix(presentationTimeUs: Long) = Matrix().apply {
                    setScale(scale, scale)
                    // Scaling is applied first, so the offset is not scaled. videoY is negated: a
                    // videoY of 0.5 moves the frame down by a quarter of the canvas height.
                    postTranslate(tx, -ty)
                }
            })
        }
        // A value of zero means no change, so that effect is left out.
        if (s.brightness != 0f) effects.add(Brightness(s.brightness))
        if (s.contrast != 0f) effects.add(Contrast(s.contrast))
        if (s.saturation != 0f || s.hue != 0f) effects.add(HslAdjustment.Builder().adjustHue(s.hue).adjustSaturation(s.saturation).build())

        val overlays = mutableListOf<TextureOverlay>()
        // The logo is decoded again on each rebuild; bytes that fail to decode give no logo.
        val bmp = s.logoBytes?.let { bytes -> runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }.getOrNull() }
        if (bmp != null && !bmp.isRecycled) overlays += BitmapOverlay.createStaticBitmapOverlay(bmp, overlaySettings(s.logoX, s.logoY, s.logoScale, s.opacity))
        if (s.text.isNotBlank()) overlays += object : CanvasOverlay(false) {
            private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = android.graphics.Color.WHITE
                // For example, a textScale of 2 gives 112 px; the result is kept between 24 and
                // 168.
                textSize = (56f * s.textScale).coerceIn(24f, 168f)
                typeface = Typeface.create("sans-serif", Typeface.BOLD)
                setShadowLayer(5f, 2f, 2f, android.graphics.Color.BLACK)
            }
            private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // Black, with alpha 0x66 scaled by opacity. For example, an opacity of 0.5 gives
                // alpha 51.
                color = (0x66 * s.opacity.coerceIn(0.10f, 1f)).toInt() shl 24
                style = Paint.Style.FILL
            }
            // Line breaks become spaces so the text draws as one line.
            private val scrollText = s.text.replace('\n', ' ').replace('\r', ' ')
            private val textWidth = textPaint.measureText(scrollText)
            // The overlay is drawn at the output canvas size.
            init { setCanvasSize(outputWidth, outputHeight) }
            override fun onDraw(canvas: Canvas, presentationTimeUs: Long) {
                if (scrollText.isBlank()) return
                val viewWidth = canvas.width.toFloat()
                val viewHeight = canvas.height.toFloat()
                // The text scrolls right to left; textX (-1..1) shifts the starting phase within one cycle.
                val cycle = viewWidth + textWidth + 48f
                val elapsed = presentationTimeUs.coerceAtLeast(0L) / 1_000_000f
                // Moves left at 90 px per second. With a 1,280 px canvas and 400 px text, the
                // cycle is 1,728. With a textX of -1, x starts at 1,280, just off the right edge,
                // is 380 after 10 s, and wraps once it reaches -448. A textX of 1 gives the same
                // phase as -1.
                val x = (viewWidth - ((elapsed * 90f) + ((s.textX + 1f) / 2f) * cycle) % cycle)
                val metrics = textPaint.fontMetrics
                // A textY of -1 puts the text at the top and 1 at the bottom. y is the baseline
                // that centres the text there, clamped so the text stays 4 px inside the canvas.
                val centerY = ((s.textY + 1f) / 2f) * viewHeight
                val y = (centerY - (metrics.ascent + metrics.descent) / 2f)
                    .coerceIn(-metrics.top + 4f, viewHeight - metrics.bottom - 4f)
                // Background box with 12 px padding at the sides and 8 px above and below the
                // font's top and bottom.
                canvas.drawRoundRect(
                    x - 12f,
                    y + metrics.top - 8f,
                    x + textWidth + 12f,
                    y + metrics.bottom + 8f,
                    12f,
                    12f,
                    backgroundPaint
                )
                canvas.drawText(scrollText, x, y, textPaint)
            }
        }
        if (overlays.isNotEmpty()) effects.add(OverlayEffect(overlays))
        // A failure in setting the effects or in sending the messages is caught and ignored.
        runCatching {
            exoPlayer.setVideoEffects(effects)
            if (outputWidth > 0 && outputHeight > 0) {
                // Tell each video renderer the exact output resolution.
                for (rendererIndex in 0 until exoPlayer.rendererCount) {
                    val renderer = exoPlayer.getRenderer(rendererIndex)
                    // Only renderers of video type get the resolution message.
                    if (exoPlayer.getRendererType(rendererIndex) == C.TRACK_TYPE_VIDEO) {
                        exoPlayer.createMessage(renderer)
                            .setType(Renderer.MSG_SET_VIDEO_OUTPUT_RESOLUTION)
                            .setPayload(Size(outputWidth, outputHeight))
                            .send()
                    }
                }
            }
        }
    }

    /**
     * The logo's centre is anchored at (x, -y) on the frame, so y follows the same
     * down-is-positive sense as videoY. Scale is clamped to 0.2 to 3 on both axes, and alpha to
     * 0.1 to 1.
     */
    private fun overlaySettings(x: Float, y: Float, scale: Float, alpha: Float): StaticOverlaySettings =
        StaticOverlaySettings.Builder()
            .setBackgroundFrameAnchor(x.coerceIn(-1f, 1f), (-y).coerceIn(-1f, 1f))
            .setOverlayFrameAnchor(0f, 0f)
            .setScale(scale.coerceIn(0.2f, 3f), scale.coerceIn(0.2f, 3f))
            .setAlphaScale(alpha.coerceIn(0.1f, 1f))
            .build()

    /**
     * Returns little-endian 16-bit stereo at 44,100 Hz and advances resampleOffset, which carries
     * the fractional read position from one call to the next.
     */
    private fun convertToPcm16Stereo44k(
        input: ByteArray,
        sampleRate: Int,
        channels: Int,
        encoding: Int
    ): ByteArray {
        // Encodings other than 8-bit and float are read as 16-bit little-endian.
        val bytesPerSample = when (encoding) {
            C.ENCODING_PCM_8BIT -> 1
            C.ENCODING_PCM_FLOAT -> 4
            else -> 2
        }
        val channelCount = channels.coerceAtLeast(1)
        val inputFrameSize = bytesPerSample * channelCount
        // A trailing partial frame is dropped, and a buffer smaller than one frame gives empty
        // output.
        val frameCount = input.size / inputFrameSize
        if (frameCount <= 0) return ByteArray(0)
        // Output length follows the rate ratio, counted on from the previous buffer so no fraction
        // is lost. For example, 1,024 input frames at 48,000 Hz give 941 or 940 output frames,
        // 940.8 on average.
        val step = sampleRate.coerceAtLeast(8_000) / 44_100.0
        // resampleOffset always stays in [0, step), so this is at least 1. The first 1,024-frame
        // buffer at 48,000 Hz gives ceil(940.8) = 941 frames.
        val expectedOutputFrames = ceil((frameCount - resampleOffset) / step).toInt().coerceAtLeast(0)
        val output = ByteArray(expectedOutputFrames * 2 * 2)

        fun sample(frame: Int, channel: Int): Double {
            val offset = frame.coerceIn(0, frameCount - 1) * inputFrameSize +
                channel.coerceIn(0, channelCount - 1) * bytesPerSample
            return when (encoding) {
                // Unsigned 8-bit, centred on 128.
                C.ENCODING_PCM_8BIT -> ((input[offset].toInt() and 0xFF) - 128) / 128.0
                // The four bytes form a little-endian float, clamped to -1..1.
                C.ENCODING_PCM_FLOAT -> Float.fromBits(
                    (input[offset].toInt() and 0xFF) or
                        ((input[offset + 1].toInt() and 0xFF) shl 8) or
                        ((input[offset + 2].toInt() and 0xFF) shl 16) or
                        ((input[offset + 3].toInt() and 0xFF) shl 24)
                ).toDouble().coerceIn(-1.0, 1.0)
                else -> (((input[offset + 1].toInt() shl 8) or (input[offset].toInt() and 0xFF)).toShort()).toDouble() / 32_768.0
            }
        }

        for (index in 0 until expectedOutputFrames) {
            // Linear interpolation between neighbouring input frames. Positions past the final
            // input frame hold its sample; only the position is carried into the next call.
            val sourcePosition = resampleOffset + index * step
            val frame = sourcePosition.toInt().coerceIn(0, frameCount - 1)
            val next = (frame + 1).coerceAtMost(frameCount - 1)
            val fraction = sourcePosition - frame
            for (channel in 0 until 2) {
                // Mono feeds both outputs. With more than two input channels, only the first two
                // are used.
                val sourceChannel = if (channelCount == 1) 0 else channel.coerceAtMost(channelCount - 1)
                val first = sample(frame, sourceChannel)
                val interpolated = first + (sample(next, sourceChannel) - first) * fraction
                // Scales to the 16-bit range and clamps any overshoot.
                val pcm = (interpolated * Short.MAX_VALUE).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                val outputOffset = (index * 2 + channel) * 2
                output[outputOffset] = (pcm and 0xFF).toByte()
                output[outputOffset + 1] = ((pcm shr 8) and 0xFF).toByte()
            }
        }
        // In the 48,000 Hz example, 941 × 1.0884 − 1,024 leaves an offset of about 0.217 for the
        // next buffer.
        resampleOffset += expectedOutputFrames * step - frameCount
        return output
    }

    private fun processPcm16(bytes: ByteArray, mode: String) {
        // "default" leaves the samples untouched; any mode name not handled below passes through
        // unchanged.
        if (mode == "default" || bytes.size < 2) return
        var i = 0
        while (i + 1 < bytes.size) {
            var sample = ((bytes[i + 1].toInt() shl 8) or (bytes[i].toInt() and 0xFF)).toShort().toDouble()
            // Samples alternate left and right, so the odd 16-bit slot is the right channel.
            // Filter state lives in fields and persists across buffers. "deep" is a one-pole
            // low-pass with factor 0.22. "thin" is a high-pass with pole 0.88 and gain 1.25.
            // "robot" modulates gain between 0.25 and 1 at 42 Hz; its phase moves on once per
            // frame, after the right sample, so both channels share a gain.
            when (mode) {
                "deep" -> if (i / 2 % 2 == 1) { sample = lowRight + 0.22 * (sample - lowRight); lowRight = sample } else { sample = lowLeft + 0.22 * (sample - lowLeft); lowLeft = sample }
                "thin" -> if (i / 2 % 2 == 1) { val nextLow = sample - previousRight + lowRight * 0.88; previousRight = sample; lowRight = nextLow; sample = nextLow * 1.25 } else { val nextLow = sample - previousLeft + lowLeft * 0.88; previousLeft = sample; lowLeft = nextLow; sample = nextLow * 1.25 }
                "robot" -> { sample *= 0.25 + 0.75 * abs(sin(robotPhase).toFloat()); if (i / 2 % 2 == 1) robotPhase += 2.0 * Math.PI * 42.0 / audioSampleRate; if (robotPhase >= 2.0 * Math.PI) robotPhase -= 2.0 * Math.PI }
            }
            // Clamped because the "thin" gain of 1.25 can push a sample past the 16-bit range.
            val output = sample.toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            bytes[i] = (output and 0xFF).toByte()
            bytes[i + 1] = ((output shr 8) and 0xFF).toByte()
            i += 2
        }
    }

    /**
     * Releases the player before the surface it draws to. A second call finds both null and does
     * nothing.
     */
    override fun stop() {
        player?.release(); player = null
        surface?.release(); surface = null
    }

    /**
     * False when no player exists.
     */
    override fun isPlaying(): Boolean = player?.isPlaying == true

    /**
     * Inner class so it can reach teeProcessor. It builds its own DefaultAudioSink holding the tee
     * in place of the audioSink it is given.
     */
    private inner class RenderersFactory(context: Context) : DefaultRenderersFactory(context) {
        override fun buildAudioRenderers(
            context: Context,
            extensionRendererMode: Int,
            mediaCodecSelector: MediaCodecSelector,
            enableDecoderFallback: Boolean,
            audioSink: AudioSink,
            eventHandler: Handler,
            eventListener: AudioRendererEventListener,
            out: ArrayList<Renderer>
        ) {
            // Keep Media3's decoder/renderer/clock path intact and only tap its decoded audio stream.
            val sink = DefaultAudioSink.Builder(context)
                .setAudioProcessors(arrayOf<AudioProcessor>(teeProcessor))
                .build()
            // The default audio renderers are built with the tapped sink.
            super.buildAudioRenderers(context, extensionRendererMode, mediaCodecSelector, enableDecoderFallback, sink, eventHandler, eventListener, out)
        }
    }
}
