/*
 * Plays an HLS stream or a local video through ExoPlayer into a caller-supplied SurfaceTexture
 * while tapping its decoded audio for a separate output. Video is scaled and cropped to the output
 * canvas and run through Media3 effects for colour, a logo bitmap and a scrolling text line; these
 * effects are rebuilt whenever settings or the decoded video size change. Audio passes from the
 * player's sink through a TeeAudioProcessor into teeSink, which converts each buffer to 16-bit
 * stereo at 44.1 kHz, applies the chosen voice effect in place and passes it to onPcm with a
 * timestamp. start must run before effects or muting take hold, because both act on the player
 * that start creates.
 */
package com.beltavia.studio.stream.hls

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.media.AudioFormat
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
import androidx.media3.common.util.Size
import androidx.media3.effect.BitmapOverlay
import androidx.media3.effect.Brightness
import androidx.media3.effect.CanvasOverlay
import androidx.media3.effect.Contrast
import androidx.media3.effect.HslAdjustment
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
import java.util.ArrayList
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.sin

/**
 * onAudioFormat, onPcm and onEnded are invoked from player threads (audio processing and player
 * events), not from the caller's thread.
 */
class HlsPlaybackEngine(
    private val context: Context,
    private val url: String,
    private val loop: Boolean,
    initialSettings: StudioSettings,
    private val isLocalVideo: Boolean = false,
    private val onAudioFormat: (sampleRate: Int, shouldReset: Boolean) -> Unit,
    private val onPcm: (ByteArray, Long) -> Unit,
    private val onEnded: () -> Unit
) : VideoPlaybackEngine {
    /**
     * Non-null only between start and stop; applyVideoEffects, setPreviewMuted and isPlaying do
     * nothing useful while it is null.
     */
    private var player: ExoPlayer? = null
    private var surface: Surface? = null
    /**
     * Volatile because updateSettings writes it while the audio thread reads settings.voice in
     * handleBuffer.
     */
    @Volatile private var settings = initialSettings
    /**
     * Canvas size given to start; the crop-to-fill presentation, the text overlay and the renderer
     * resolution message all use it.
     */
    var outputWidth = 1280
        private set
    var outputHeight = 720
        private set

    /**
     * Used only by the robot effect to advance its phase; every assignment sets 44,100, which
     * matches the converted output rate.
     */
    @Volatile private var audioSampleRate = 44_100
    @Volatile private var inputSampleRate = 44_100
    @Volatile private var inputChannelCount = 2
    @Volatile private var inputEncoding = AudioFormat.ENCODING_PCM_16BIT
    /**
     * Filter and modulator state for processPcm16, carried across buffers and touched only from
     * the audio thread.
     */
    private var robotPhase = 0.0
    /**
     * Shared by the deep and thin effects, so switching between them starts the new filter from
     * the other's last value.
     */
    private var lowLeft = 0.0
    private var lowRight = 0.0
    private var previousLeft = 0.0
    private var previousRight = 0.0
    /**
     * Output frames sent since the last flush; guarded by the engine's monitor together with
     * audioTimestampBaseUs.
     */
    private var audioFramesSent = 0L
    private var audioTimestampBaseUs = 0L
    // Source position of the next output frame, relative to the start of the next buffer.
    private var resampleOffset = 0.0

    private val teeSink = object : TeeAudioProcessor.AudioBufferSink {
        override fun flush(sampleRateHz: Int, channelCount: Int, encoding: Int) {
            // Clamped so that a zero or garbage rate cannot produce a zero or huge resampling step
            // later.
            inputSampleRate = sampleRateHz.coerceAtLeast(8_000)
            inputChannelCount = channelCount.coerceIn(1, 8)
            inputEncoding = encoding
            audioSampleRate = 44_100
            // The timestamp restarts at the current monotonic clock, so timestamps after a flush
            // continue from real time, not from the stream position.
            synchronized(this@HlsPlaybackEngine) {
                audioTimestampBaseUs = System.nanoTime() / 1_000L
                audioFramesSent = 0L
            }
            // A new stream or a seek has no earlier buffer to carry a fractional position from.
            resampleOffset = 0.0
            onAudioFormat(44_100, true)
        }

        // Called on the audio thread with the processor's input; the bytes are copied so the
        // player's buffer is not modified.
        override fun handleBuffer(buffer: ByteBuffer) {
            if (!buffer.hasRemaining()) return
            val input = ByteArray(buffer.remaining())
            buffer.get(input)
            val pcm16 = convertToPcm16Stereo44k(
                bytes = input,
                sourceRate = inputSampleRate,
                channels = inputChannelCount,
                encoding = inputEncoding
            )
            // Empty when the buffer holds less than one whole source frame.
            if (pcm16.isEmpty()) return
            processPcm16(pcm16, settings.voice)
            // Each 16-bit stereo frame is 4 bytes. For example, once 44,100 frames have gone out,
            // the next buffer is stamped base + 1,000,000 µs.
            val timestampUs = synchronized(this@HlsPlaybackEngine) {
                val pts = audioTimestampBaseUs + (audioFramesSent * 1_000_000L / 44_100L)
                audioFramesSent += pcm16.size / 4L
                pts
            }
            onPcm(pcm16, timestampUs)
        }
    }

    /**
     * Must exist before start, because CustomRenderersFactory places it in the audio sink when the
     * player is built.
     */
    private val teeProcessor = TeeAudioProcessor(teeSink)

    override fun start(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        // Releases any earlier player and surface so that start can be called again to restart
        // with a new canvas size.
        stop()
        outputWidth = width
        outputHeight = height
        Log.i(
            "DaduOutputCanvas",
            "RTMP video surface configured: ${width}x$height, localVideo=$isLocalVideo"
        )
        // Sets the buffer size before the Surface wraps the texture, so decoded frames are
        // produced at the canvas size.
        surfaceTexture.setDefaultBufferSize(width, height)
        surface = Surface(surfaceTexture)

        val exo = ExoPlayer.Builder(context, CustomRenderersFactory(context))
            .build()
        player = exo
        exo.setVideoSurface(surface)
        // Runs after player is assigned, because applyVideoEffects returns early while player is
        // null.
        applyVideoEffects(settings)
        val mediaItem = MediaItem.Builder().setUri(Uri.parse(url)).apply {
            // A remote URL without ".m3u8" in it is still forced to the HLS MIME type, so
            // ExoPlayer does not infer the format from the extension.
            if (!isLocalVideo && !url.lowercase().contains(".m3u8")) {
                setMimeType(MimeTypes.APPLICATION_M3U8)
            }
        }.build()
        exo.setMediaItem(mediaItem)
        exo.repeatMode = if (loop) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
        exo.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // onEnded is reported only for non-looping playback.
                if (playbackState == Player.STATE_ENDED && !loop) onEnded()
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                Log.i(
                    "DaduOutputCanvas",
                    "Decoded source=${videoSize.width}x${videoSize.height}, " +
                        "rotation=${videoSize.unappliedRotationDegrees}, " +
                        "pixelRatio=${videoSize.pixelWidthHeightRatio}, " +
                        "RTMP canvas=${outputWidth}x$outputHeight, localVideo=$isLocalVideo"
                )
                // Effects are rebuilt on each size change so that the presentation and the
                // renderer resolution follow the new stream.
                applyVideoEffects(settings)
            }
        })
        exo.prepare()
        exo.playWhenReady = true
    }

    override fun setPreviewMuted(muted: Boolean) {
        player?.volume = if (muted) 0f else 1f
    }


    /**
     * Audio picks up the new voice mode on its next buffer; video effects are rebuilt at once.
     */
    override fun updateSettings(newSettings: StudioSettings) {
        settings = newSettings
        applyVideoEffects(newSettings)
    }

    private fun applyVideoEffects(s: StudioSettings) {
        // Effects are only stored on a live player; settings given before start take effect when
        // start calls this.
        val exo = player ?: return
        val videoEffects = buildList<Effect> {
            // Crop-to-fill: scale to cover the whole output canvas
            // and center-crop the overflow.
            if (outputWidth > 0 && outputHeight > 0) {
                Log.i("DaduM3U8", "Applying HLS-only crop-to-fill: canvas=${outputWidth}x$outputHeight")
                add(
                    Presentation.createForWidthAndHeight(
                        outputWidth,
                        outputHeight,
                        Presentation.LAYOUT_SCALE_TO_FIT_WITH_CROP
                    )
                )
            }
            // Zero means no change for these controls, so the effect is left out entirely rather
            // than added as a no-op.
            if (s.brightness != 0f) add(Brightness(s.brightness))
            if (s.contrast != 0f) add(Contrast(s.contrast))
            if (s.saturation != 0f || s.hue != 0f) {
                add(
                    HslAdjustment.Builder()
                        .adjustHue(s.hue)
                        .adjustSaturation(s.saturation)
                        .build()
                )
            }
            val overlays = mutableListOf<TextureOverlay>()
            // Overlay geometry is normalized to the output frame.
            val logo = s.logoBytes?.let { bytes ->
                runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }.getOrNull()
            }
            // A missing or undecodable logo yields null and is skipped, with no error raised.
            if (logo != null && !logo.isRecycled) {
                overlays += BitmapOverlay.createStaticBitmapOverlay(
                    logo,
                    overlaySettings(s.logoX, s.logoY, s.logoScale, s.opacity)
                )
            }
            if (s.text.isNotBlank()) {
                overlays += object : CanvasOverlay(false) {
                    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = Color.WHITE
                        // 56 px scaled by textScale and clamped, for example textScale 2 gives 112
                        // px, and 5 gives 168 px.
                        textSize = (56f * s.textScale).coerceIn(24f, 168f)
                        typeface = Typeface.create("sans-serif", Typeface.BOLD)
                        setShadowLayer(5f, 2f, 2f, Color.BLACK)
                    }
                    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        // Alpha only, with RGB zero, gives translucent black: opacity 0.5 gives
                        // alpha 51 of 255, and any opacity below 0.1 gives alpha 10.
                        color = (0x66 * s.opacity.coerceIn(0.1f, 1f)).toInt() shl 24
                        style = Paint.Style.FILL
                    }
                    // Line breaks become spaces so the text scrolls as a single line measured once
                    // by textWidth.
                    private val scrollText = s.text.replace('\n', ' ').replace('\r', ' ')
                    private val textWidth = textPaint.measureText(scrollText)

                    init {
                        // Drawing uses the canvas size of the output frame, matching the
                        // crop-to-fill size.
                        setCanvasSize(outputWidth, outputHeight)
                    }

                    override fun onDraw(canvas: Canvas, presentationTimeUs: Long) {
                        if (scrollText.isBlank()) return
                        val w = canvas.width.toFloat()
                        val h = canvas.height.toFloat()
                        // The path runs from the right edge until the text and a 48 px gap have
                        // left the left edge, then repeats.
                        val pathWidth = w + textWidth + 48f
                        val seconds = presentationTimeUs.coerceAtLeast(0L) / 1_000_000f
                        val baseX = (s.textX + 1f) / 2f * pathWidth
                        // The text moves left at 90 px per second. With w 1280 and textWidth 400,
                        // pathWidth is 1728; at textX -1 and 10 s, 900 % 1728 gives x 380. textX
                        // shifts the starting phase along the path.
                        val x = w - ((seconds * 90f + baseX) % pathWidth)
                        val metrics = textPaint.fontMetrics
                        // textY from -1 to 1 places the text's vertical centre from the top edge
                        // to the bottom edge, then the baseline is clamped so glyphs stay at least
                        // 4 px inside the frame.
                        val baseline = (h * ((s.textY + 1f) / 2f) - ((metrics.ascent + metrics.descent) / 2f))
                            .coerceIn(-metrics.top + 4f, h - metrics.bottom - 4f)
                        canvas.drawRoundRect(
                            x - 12f,
                            baseline + metrics.top - 8f,
                            x + textWidth + 12f,
                            baseline + metrics.bottom + 8f,
                            12f,
                            12f,
                            backgroundPaint
                        )
                        canvas.drawText(scrollText, x, baseline, textPaint)
                    }
                }
            }
            if (overlays.isNotEmpty()) add(OverlayEffect(overlays))
        }
        // Any failure here is swallowed, and the previous effects remain.
        runCatching {
            // Any earlier effect list is replaced by the new one.
            exo.setVideoEffects(videoEffects)
            if (outputWidth > 0 && outputHeight > 0) {
                // Sent to every video renderer so that its output size matches the canvas the
                // Presentation effect produces.
                for (index in 0 until exo.rendererCount) {
                    val renderer = exo.getRenderer(index)
                    if (exo.getRendererType(index) == C.TRACK_TYPE_VIDEO) {
                        exo.createMessage(renderer)
                            .setType(Renderer.MSG_SET_VIDEO_OUTPUT_RESOLUTION)
                            .setPayload(Size(outputWidth, outputHeight))
                            .send()
                    }
                }
            }
        }
    }

    /**
     * The overlay's centre (anchor 0,0) is placed at the background anchor; scale is applied
     * equally on both axes and clamped to 0.2 through 3, and alpha to 0.1 through 1.
     */
    private fun overlaySettings(x: Float, y: Float, scale: Float, alpha: Float): StaticOverlaySettings {
        return StaticOverlaySettings.Builder()
            // Positions are normalized to the output canvas; y is flipped so
            // that positive values move the overlay downward.
            .setBackgroundFrameAnchor(x.coerceIn(-1f, 1f), (-y).coerceIn(-1f, 1f))
            .setOverlayFrameAnchor(0f, 0f)
            .setScale(scale.coerceIn(0.2f, 3f), scale.coerceIn(0.2f, 3f))
            .setAlphaScale(alpha.coerceIn(0.1f, 1f))
            .build()
    }

    // Converts the incoming PCM to 16-bit stereo at 44.1 kHz using linear interpolation.
    private fun convertToPcm16Stereo44k(
        bytes: ByteArray,
        sourceRate: Int,
        channels: Int,
        encoding: Int
    ): ByteArray {
        // Any encoding other than float or 8-bit is read as 16-bit little-endian.
        val bytesPerSample = when (encoding) {
            AudioFormat.ENCODING_PCM_FLOAT -> 4
            AudioFormat.ENCODING_PCM_8BIT -> 1
            else -> 2
        }
        val sourceChannels = channels.coerceAtLeast(1)
        val frameBytes = bytesPerSample * sourceChannels
        // With 16-bit stereo, frameBytes is 4, so a 4,096-byte buffer holds 1,024 frames.
        val sourceFrames = bytes.size / frameBytes
        if (sourceFrames <= 0) return ByteArray(0)

        val targetRate = 44_100.0
        // Output frames fall every step source frames, counted on from the previous buffer, so no
        // fraction is lost between buffers: 1,024 frames at 48 kHz give 941 or 940 frames, 940.8
        // on average. Any trailing partial source frame in the buffer is discarded.
        val step = sourceRate.coerceAtLeast(8_000) / targetRate
        // The ceiling counts every output position below sourceFrames, starting at the carried
        // offset.
        val targetFrames = ceil((sourceFrames - resampleOffset) / step).toInt().coerceAtLeast(0)
        val out = ByteArray(targetFrames * 2 * 2)

        // Both indices are clamped, so reads never leave the buffer, even when the interpolation
        // partner lies past the last frame.
        fun sample(frame: Int, channel: Int): Double {
            val frameIndex = frame.coerceIn(0, sourceFrames - 1)
            val channelIndex = channel.coerceIn(0, sourceChannels - 1)
            val offset = frameIndex * frameBytes + channelIndex * bytesPerSample
            return when (encoding) {
                AudioFormat.ENCODING_PCM_FLOAT -> {
                    val bits = (bytes[offset].toInt() and 0xff) or
                        ((bytes[offset + 1].toInt() and 0xff) shl 8) or
                        ((bytes[offset + 2].toInt() and 0xff) shl 16) or
                        ((bytes[offset + 3].toInt() and 0xff) shl 24)
                    // Little-endian IEEE float, clamped to full scale before conversion.
                    Float.fromBits(bits).toDouble().coerceIn(-1.0, 1.0)
                }
                // 8-bit PCM is unsigned with 128 as silence.
                AudioFormat.ENCODING_PCM_8BIT -> {
                    ((bytes[offset].toInt() and 0xff) - 128) / 128.0
                }
                else -> {
                    val raw = ((bytes[offset + 1].toInt() shl 8) or (bytes[offset].toInt() and 0xff)).toShort()
                    raw / 32768.0
                }
            }
        }

        for (targetFrame in 0 until targetFrames) {
            val sourcePos = resampleOffset + targetFrame * step
            val a = sourcePos.toInt().coerceIn(0, sourceFrames - 1)
            // At the buffer's last frame, b equals a, so the value is held rather than
            // interpolated into the next buffer.
            val b = (a + 1).coerceAtMost(sourceFrames - 1)
            val fraction = sourcePos - a
            for (targetChannel in 0 until 2) {
                // Mono is copied to both outputs; with more than two channels, only the first two
                // are used.
                val sourceChannel = when {
                    sourceChannels == 1 -> 0
                    else -> targetChannel.coerceAtMost(sourceChannels - 1)
                }
                val left = sample(a, sourceChannel)
                val right = sample(b, sourceChannel)
                // Scaled by 32767 and clamped, so full-scale input cannot wrap around on the
                // 16-bit write.
                val value = (32767.0 * (left + (right - left) * fraction)).toInt().coerceIn(-32768, 32767)
                val offset = (targetFrame * 2 + targetChannel) * 2
                out[offset] = (value and 0xff).toByte()
                out[offset + 1] = ((value shr 8) and 0xff).toByte()
            }
        }
        // Because of the ceiling, the new offset stays in [0, step), the fractional position of
        // the next output inside the next buffer.
        resampleOffset += targetFrames * step - sourceFrames
        return out
    }

    private fun processPcm16(bytes: ByteArray, mode: String) {
        // "default" leaves the buffer untouched; any other unrecognised mode passes samples
        // through unchanged but still rewrites them.
        if (mode == "default" || bytes.size < 2) return
        var i = 0
        while (i + 1 < bytes.size) {
            val sample = ((bytes[i + 1].toInt() shl 8) or (bytes[i].toInt() and 0xff)).toShort()
            // Samples alternate left and right, so every second 16-bit sample is the right
            // channel.
            val channelRight = (i / 2) % 2 == 1
            var output = sample.toDouble()
            when (mode) {
                "deep" -> {
                    if (channelRight) {
                        // One-pole low-pass: each output moves 22% of the way toward the input,
                        // which softens high frequencies.
                        lowRight += 0.22 * (output - lowRight)
                        output = lowRight
                    } else {
                        lowLeft += 0.22 * (output - lowLeft)
                        output = lowLeft
                    }
                }
                "thin" -> {
                    if (channelRight) {
                        // One-pole high-pass (input minus previous input plus 0.88 of the previous
                        // output), boosted by 1.25 to make up for lost level.
                        lowRight = output - previousRight + 0.88 * lowRight
                        previousRight = sample.toDouble()
                        output = lowRight * 1.25
                    } else {
                        lowLeft = output - previousLeft + 0.88 * lowLeft
                        previousLeft = sample.toDouble()
                        output = lowLeft * 1.25
                    }
                }
                "robot" -> {
                    // Gain swings between 0.25 and 1.0; since |sin| repeats every π, the 42 Hz
                    // phase produces 84 peaks per second.
                    val sweep = 0.25 + 0.75 * abs(sin(robotPhase).toFloat())
                    output *= sweep
                    // The phase moves on once per frame, after the right sample, so both channels
                    // share a gain.
                    if (channelRight) robotPhase += 2.0 * Math.PI * 42.0 / audioSampleRate
                    // Wrapping keeps the phase small so its precision holds over long streams.
                    if (robotPhase >= 2.0 * Math.PI) robotPhase -= 2.0 * Math.PI
                }
            }
            // Effect outputs can exceed 16-bit range, so they are clamped before being written
            // back little-endian.
            val finalSample = output.toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            bytes[i] = (finalSample and 0xff).toByte()
            bytes[i + 1] = ((finalSample shr 8) and 0xff).toByte()
            i += 2
        }
    }

    /**
     * The null checks make a call with nothing running, or a repeated call, do nothing.
     */
    override fun stop() {
        player?.release()
        player = null
        surface?.release()
        surface = null
    }

    override fun isPlaying(): Boolean = player?.isPlaying == true

    /**
     * Inner so that it can reach teeProcessor; a new DefaultAudioSink whose only processor is the
     * tee is used in place of the sink passed in.
     */
    private inner class CustomRenderersFactory(context: Context) : DefaultRenderersFactory(context) {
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
            val sink = DefaultAudioSink.Builder(context)
                .setAudioProcessors(arrayOf(teeProcessor))
                .build()
            super.buildAudioRenderers(
                context,
                extensionRendererMode,
                mediaCodecSelector,
                enableDecoderFallback,
                sink,
                eventHandler,
                eventListener,
                out
            )
        }
    }
}
