/*
 * Plays a local file or a network stream into a Surface made from the caller's SurfaceTexture, and
 * taps the decoded audio for a stream output. start() releases any earlier player, sizes the
 * texture and builds an ExoPlayer with a custom renderers factory. It then applies an effect
 * chain, which updateSettings() and each decoded size change rebuild from the volatile settings.
 * On the audio side, the tee sink takes each decoded buffer, resamples it to 16-bit stereo at 44.1
 * kHz, applies the voice mode in place, and stamps it from a clock base plus frames sent. The
 * resample offset and the voice filter state carry from buffer to buffer, and a flush resets only
 * the offset and the clock.
 */
package com.beltavia.studio.stream.hls

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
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
import java.util.ArrayList
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.sin

/**
 * 视频播放后端：ExoPlayer 直接渲染到 RTMP 输出画布的 [Surface] 上。
 *
 * 本地视频会按输出画布尺寸保持源比例适配，并叠加缩放/位置变换；所有视频还可叠加
 * 亮度、对比度、色相/饱和度、水印和滚动字幕。
 *
 * 音频用 Media3 自带的 [TeeAudioProcessor] 截取解码后的 PCM，统一转换为
 * 44.1kHz 16-bit 立体声并做变声处理后，通过 [onPcm] 回调输出。
 */
class LocalVideo916PlaybackEngine(
    private val context: Context,
    private val url: String,
    private val loop: Boolean,
    initialSettings: StudioSettings,
    private val isLocalVideo: Boolean = true,
    private val onAudioFormat: (Int, Boolean) -> Unit,
    private val onPcm: (ByteArray, Long) -> Unit,
    private val onEnded: () -> Unit,
) : VideoPlaybackEngine {

    /**
     * Set by start() and cleared by stop(); applyVideoEffects returns early while it is null.
     */
    private var player: ExoPlayer? = null
    /**
     * Wraps the caller's SurfaceTexture and is released in stop() after the player that draws into
     * it.
     */
    private var surface: Surface? = null

    /** 当前用户设置。 */
    @Volatile private var settings: StudioSettings = initialSettings

    /** 输出给推流端的音频采样率，固定 44100。 */
    @Volatile private var audioSampleRate: Int = 44100
    /**
     * Input format from the last flush, clamped there to at least 8,000 Hz and 1 to 8 channels,
     * and read by handleBuffer for each buffer.
     */
    @Volatile private var inputSampleRate: Int = 44100
    @Volatile private var inputChannelCount: Int = 2
    @Volatile private var inputEncoding: Int = C.ENCODING_PCM_16BIT

    /** 音频时间戳：以 flush 时的单调时钟为起点，加上已发送帧数推算。 */
    private var audioTimestampBaseUs: Long = 0L
    /**
     * Frames emitted since the last flush; flush and handleBuffer change it only under the
     * engine's monitor, together with audioTimestampBaseUs.
     */
    private var audioFramesSent: Long = 0L
    /** Source position of the next output frame, relative to the start of the next buffer. */
    private var resampleOffset = 0.0

    /** 变声滤波状态 */
    private var lowLeft = 0.0
    private var lowRight = 0.0
    /**
     * Previous raw input sample per channel, used only by the thin mode's high-pass difference.
     */
    private var previousLeft = 0.0
    private var previousRight = 0.0
    /**
     * Robot mode phase in radians, wrapped to stay below 2π.
     */
    private var robotPhase = 0.0

    /** TeeAudioProcessor：拦截 ExoPlayer 解码后的 PCM buffer，处理后通过
     *  [onPcm] 回调转发。 */
    private val teeSink = object : TeeAudioProcessor.AudioBufferSink {
        // Records the new input format, restarts the timestamp base at the current monotonic time
        // and drops the fractional resample position, so the next buffer starts on a source frame
        // boundary.
        override fun flush(sampleRateHz: Int, channelCount: Int, encoding: Int) {
            inputSampleRate = sampleRateHz.coerceAtLeast(8_000)
            inputChannelCount = channelCount.coerceIn(1, 8)
            inputEncoding = encoding
            // 输出固定为 44.1kHz，由 convertToPcm16Stereo44k 统一做重采样。
            audioSampleRate = 44_100
            synchronized(this@LocalVideo916PlaybackEngine) {
                audioTimestampBaseUs = System.nanoTime() / 1_000L
                audioFramesSent = 0L
            }
            resampleOffset = 0.0
            // The reported rate is always 44,100 with true, whatever rate the decoder produces.
            onAudioFormat(audioSampleRate, true)
        }

        // Copying the readable bytes advances the buffer's position; the copy is then converted,
        // voiced and sent with a timestamp.
        override fun handleBuffer(buffer: ByteBuffer) {
            if (!buffer.hasRemaining()) return
            val rawInput = ByteArray(buffer.remaining())
            buffer.get(rawInput)
            val pcmData = convertToPcm16Stereo44k(
                rawInput = rawInput,
                inputSampleRate = inputSampleRate,
                inputChannelCount = inputChannelCount,
                inputEncoding = inputEncoding,
            )
            // Input shorter than one whole frame, or one that yields no output frames, is dropped
            // without advancing the frame count.
            if (pcmData.isEmpty()) return
            processPcm16(pcmData, settings.voice)
            val timestamp: Long
            synchronized(this@LocalVideo916PlaybackEngine) {
                // The stamp marks the start of this buffer; for example, after 44,100 frames have
                // been sent it is the base plus 1,000,000 µs.
                timestamp = audioTimestampBaseUs + audioFramesSent * 1_000_000L / audioSampleRate
                // pcm16 stereo：每帧 4 字节取 size / 4
                audioFramesSent += pcmData.size / 4
            }
            onPcm(pcmData, timestamp)
        }
    }

    /**
     * RenderersFactory places this processor in the audio sink, so all tapped PCM flows through
     * teeSink.
     */
    private val teeProcessor = TeeAudioProcessor(teeSink)

    /**
     * Canvas size, overwritten by start(); it drives the Presentation effect, the subtitle canvas
     * size and the renderer resolution message.
     */
    private var outputWidth: Int = 1280
    private var outputHeight: Int = 720

    override fun start(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        // Releasing first lets start() be called again to rebuild playback, for example for a new
        // texture size.
        stop()

        outputWidth = width
        outputHeight = height

        Log.i(
            "DaduOutputCanvas",
            "RTMP video surface configured: ${width}x${height}, localVideo=$isLocalVideo",
        )

        // Sizing the texture's buffers to the canvas makes frames arriving on it match the output
        // resolution.
        surfaceTexture.setDefaultBufferSize(width, height)
        val targetSurface = Surface(surfaceTexture).also { surface = it }

        val exoPlayer = ExoPlayer.Builder(context, RenderersFactory(context)).build().also { player = it }
        exoPlayer.setVideoSurface(targetSurface)
        // Effects are set before the media item is set and prepared.
        applyVideoEffects(settings)

        val mediaItemBuilder = MediaItem.Builder().setUri(Uri.parse(url))
        if (!isLocalVideo) {
            val lowerUrl = url.lowercase(Locale.ROOT)
            // Only network sources are checked; a URL that already names an .m3u8 is left for the
            // player to detect.
            if (!lowerUrl.contains(".m3u8")) {
                // 不带 .m3u8 后缀的网络流也按 HLS 解析
                mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8)
            }
        }
        exoPlayer.setMediaItem(mediaItemBuilder.build())
        // With loop on, REPEAT_MODE_ALL restarts the single item; the listener also checks loop,
        // so onEnded fires only for non-looping playback.
        exoPlayer.repeatMode = if (loop) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF

        exoPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED && !loop) {
                    onEnded()
                }
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                Log.i(
                    "DaduOutputCanvas",
                    "Decoded source=${videoSize.width}x${videoSize.height}, " +
                        "rotation=${videoSize.unappliedRotationDegrees}, " +
                        "pixelRatio=${videoSize.pixelWidthHeightRatio}, " +
                        "RTMP canvas=${outputWidth}x${outputHeight}, localVideo=$isLocalVideo",
                )
                // Rebuilding here creates a new subtitle overlay and sends the renderer resolution
                // message again.
                applyVideoEffects(settings)
            }
        })

        exoPlayer.prepare()
        exoPlayer.playWhenReady = true
    }

    override fun setPreviewMuted(muted: Boolean) {
        // Muting lowers the volume instead of pausing, so playback and the audio tap keep running.
        player?.volume = if (muted) 0f else 1f
    }

    override fun updateSettings(newSettings: StudioSettings) {
        // The voice mode is picked up by the next audio buffer, while the video effects are
        // rebuilt at once.
        settings = newSettings
        applyVideoEffects(newSettings)
    }

    /**
     * Builds the whole list anew each call in this order: fit and transform for local videos, then
     * colour adjustments, then logo and subtitle overlays, each applied to the output of the ones
     * before.
     */
    private fun applyVideoEffects(s: StudioSettings) {
        val exoPlayer = player ?: return
        val effects = mutableListOf<Effect>()

        if (isLocalVideo && outputWidth > 0 && outputHeight > 0) {
            Log.i(
                "DaduLocalVideo",
                "RTMP canvas=${outputWidth}x${outputHeight}; portrait-fit=preserve-source-aspect",
            )

            // Scale-to-fit keeps the source aspect inside the canvas; for example, a 1080x1920
            // portrait source on a 1280x720 canvas becomes 405x720.
            effects += Presentation.createForWidthAndHeight(
                outputWidth,
                outputHeight,
                Presentation.LAYOUT_SCALE_TO_FIT,
            )

            // Scale is limited to 0.2–4 and offsets to ±2. The matrix works in normalized device
            // coordinates (-1..1, y up), so an offset of 1 shifts by half the canvas, for example
            // 640 px on a 1280-wide canvas, and a positive y moves the frame down as on the preview.
            val scale = s.videoScale.coerceIn(0.2f, 4f)
            val tx = s.videoX.coerceIn(-2f, 2f)
            val ty = s.videoY.coerceIn(-2f, 2f)
            // The values are captured once, so the matrix is the same for every frame until the
            // next rebuild.
            effects += object : MatrixTransformation {
                override fun getMatrix(presentationTimeUs: Long): Matrix {
                    return Matrix().apply {
                        setScale(scale, scale)
                        // The scale is set before the translation, so offsets are not multiplied
                        // by the scale.
                        postTranslate(tx, -ty)
                    }
                }
            }
        }

        // Zero is the neutral value for each adjustment, so settings left at zero add no effect.
        if (s.brightness != 0f) {
            effects += Brightness(s.brightness)
        }
        if (s.contrast != 0f) {
            effects += Contrast(s.contrast)
        }
        if (s.saturation != 0f || s.hue != 0f) {
            effects += HslAdjustment.Builder()
                .adjustHue(s.hue)
                .adjustSaturation(s.saturation)
                .build()
        }

        val overlays = mutableListOf<TextureOverlay>()
        // A decode failure or unreadable bytes leave logoBitmap null and no logo is drawn; the
        // bytes are decoded again on every rebuild.
        val logoBitmap = s.logoBytes?.let { bytes ->
            runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }.getOrNull()
        }
        if (logoBitmap != null && !logoBitmap.isRecycled) {
            overlays += BitmapOverlay.createStaticBitmapOverlay(
                logoBitmap,
                overlaySettings(
                    x = s.logoX,
                    y = s.logoY,
                    scale = s.logoScale,
                    alpha = s.opacity,
                ),
            )
        }
        if (s.text.isNotBlank()) {
            // 从右向左循环滚动的字幕叠加层
            overlays += object : CanvasOverlay(false) {
                // Line breaks become spaces so the text draws on a single line.
                private val scrollText = s.text
                    .replace('\n', ' ')
                    .replace('\r', ' ')
                private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.WHITE
                    // Base size 56 px times textScale, kept within 24 to 168 px; a scale of 0.25
                    // gives 14, which is raised to 24.
                    textSize = (56f * s.textScale).coerceIn(24f, 168f)
                    typeface = Typeface.create("sans-serif", Typeface.BOLD)
                    setShadowLayer(5f, 2f, 2f, Color.BLACK)
                }
                private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    // Only the alpha byte is set, so the box is black with alpha up to 102 of 255;
                    // opacity 0.5 gives 51.
                    color = (s.opacity.coerceIn(0.1f, 1f) * 102f).toInt() shl 24
                    style = Paint.Style.FILL
                }
                // Measured once, because the text and paint do not change for the life of this
                // overlay.
                private val textWidth = textPaint.measureText(scrollText)

                init {
                    // The canvas takes the output size at the time the overlay is built.
                    setCanvasSize(outputWidth, outputHeight)
                }

                override fun onDraw(canvas: Canvas, presentationTimeUs: Long) {
                    if (scrollText.isBlank()) return
                    val canvasWidth = canvas.width.toFloat()
                    val canvasHeight = canvas.height.toFloat()
                    // One cycle runs from the text entering at the right edge until it has fully
                    // left at the left edge, plus a 48 px gap.
                    val cycleDistance = canvasWidth + textWidth + 48f
                    val elapsedSeconds = presentationTimeUs.coerceAtLeast(0L) / 1_000_000f
                    val speedPixelsPerSecond = 90f
                    // textX from -1 to 1 maps to a starting phase of zero up to one full cycle.
                    val xOffset = (s.textX + 1f) / 2f * cycleDistance
                    // For example, on a 1280-wide canvas with 300 px of text the cycle is 1,628
                    // px; at 10 s with textX -1 the offset is 900, so x is 380.
                    val x = canvasWidth -
                        ((elapsedSeconds * speedPixelsPerSecond + xOffset) % cycleDistance)
                    val fontMetrics = textPaint.fontMetrics
                    // textY from -1 to 1 maps top to bottom, and subtracting half of ascent plus
                    // descent centres the glyphs vertically on that point.
                    val baseline = ((s.textY + 1f) / 2f) * canvasHeight -
                        (fontMetrics.ascent + fontMetrics.descent) / 2f
                    // Keeps the text, with a 4 px margin, inside the canvas.
                    val clampedBaseline = baseline.coerceIn(
                        -fontMetrics.top + 4f,
                        canvasHeight - fontMetrics.bottom - 4f,
                    )
                    // The box pads the text by 12 px sideways and 8 px above and below, with 12 px
                    // corner radii.
                    canvas.drawRoundRect(
                        RectF(
                            x - 12f,
                            clampedBaseline + fontMetrics.top - 8f,
                            x + textWidth + 12f,
                            clampedBaseline + fontMetrics.bottom + 8f,
                        ),
                        12f,
                        12f,
                        backgroundPaint,
                    )
                    canvas.drawText(scrollText, x, clampedBaseline, textPaint)
                }
            }
        }
        if (overlays.isNotEmpty()) {
            effects += OverlayEffect(overlays)
        }

        // 步骤：
        // 1. 构建 effect 列表
        // 2. 设置到 ExoPlayer
        // 3. 通知视频渲染器输出尺寸
        try {
            // The list replaces the previous chain as a whole, so an empty list leaves the video
            // without effects.
            exoPlayer.setVideoEffects(effects)

            if (outputWidth > 0 && outputHeight > 0) {
                // Each video renderer is sent the canvas size as its output resolution.
                for (i in 0 until exoPlayer.rendererCount) {
                    val renderer = exoPlayer.getRenderer(i)

                    if (exoPlayer.getRendererType(i) == C.TRACK_TYPE_VIDEO) {
                        exoPlayer.createMessage(renderer)
                            .setType(Renderer.MSG_SET_VIDEO_OUTPUT_RESOLUTION)
                            .setPayload(Size(outputWidth, outputHeight))
                            .send()
                    }
                }
            }
        } catch (_: Throwable) {
            // 特效设置失败时忽略，继续播放。
        }
    }

    /**
     * Positions are clamped to -1..1, and y is negated so a positive y moves the overlay down; the
     * overlay's centre sits on that point, with scale held to 0.2 to 3 and alpha to at least 0.1.
     */
    private fun overlaySettings(
        x: Float,
        y: Float,
        scale: Float,
        alpha: Float,
    ): StaticOverlaySettings = StaticOverlaySettings.Builder()
        .setBackgroundFrameAnchor(
            x.coerceIn(-1f, 1f),
            (-y).coerceIn(-1f, 1f),
        )
        .setOverlayFrameAnchor(0f, 0f)
        .setScale(
            scale.coerceIn(0.2f, 3f),
            scale.coerceIn(0.2f, 3f),
        )
        .setAlphaScale(alpha.coerceIn(0.1f, 1f))
        .build()

    /**
     * Converts float, 8-bit or 16-bit little-endian input to 16-bit little-endian stereo by linear
     * interpolation; it reads and updates resampleOffset, so buffers must arrive in stream order.
     */
    private fun convertToPcm16Stereo44k(
        rawInput: ByteArray,
        inputSampleRate: Int,
        inputChannelCount: Int,
        inputEncoding: Int,
    ): ByteArray {
        // Any encoding other than float or 8-bit is read as 16-bit.
        val inputBytesPerSample = when (inputEncoding) {
            C.ENCODING_PCM_FLOAT -> 4
            C.ENCODING_PCM_8BIT -> 1
            else -> 2
        }
        val channelCount = inputChannelCount.coerceAtLeast(1)
        val bytesPerFrame = inputBytesPerSample * channelCount
        // A trailing partial frame is ignored.
        val frameCount = rawInput.size / bytesPerFrame
        if (frameCount <= 0) return ByteArray(0)

        val outputRate = 44_100
        val sourceRate = inputSampleRate.coerceAtLeast(8_000)
        // Output length scales by 44,100 / source rate, counted on from the previous buffer so no
        // fraction is lost. For example, 480 frames at 48,000 Hz give 441 frames, and 1,024 frames
        // give 941 or 940, 940.8 on average.
        val step = sourceRate.toDouble() / outputRate
        val outputFrameCount = ceil((frameCount - resampleOffset) / step).toInt().coerceAtLeast(0)
        val output = ByteArray(outputFrameCount * 2 * 2) // 16-bit stereo

        // Out-of-range frame and channel indexes are clamped, so reads stay within this buffer.
        fun readSample(frame: Int, channel: Int): Double {
            val safeFrame = frame.coerceIn(0, frameCount - 1)
            val safeChannel = channel.coerceIn(0, channelCount - 1)
            val offset = safeFrame * bytesPerFrame + safeChannel * inputBytesPerSample
            return when (inputEncoding) {
                // Four little-endian bytes are taken as an IEEE float and clamped to -1..1.
                C.ENCODING_PCM_FLOAT -> Float.fromBits(
                    (rawInput[offset].toInt() and 0xFF) or
                        ((rawInput[offset + 1].toInt() and 0xFF) shl 8) or
                        ((rawInput[offset + 2].toInt() and 0xFF) shl 16) or
                        ((rawInput[offset + 3].toInt() and 0xFF) shl 24),
                ).toDouble().coerceIn(-1.0, 1.0)
                // Unsigned 8-bit centred on 128: byte 0 gives -1.0 and byte 255 about 0.99.
                C.ENCODING_PCM_8BIT -> ((rawInput[offset].toInt() and 0xFF) - 128) / 128.0
                else -> {
                    // The high byte is sign-extended here, but toShort keeps only the low 16 bits,
                    // so the sign comes out right.
                    val value = (rawInput[offset].toInt() and 0xFF) or
                        (rawInput[offset + 1].toInt() shl 8)
                    value.toShort().toDouble() / 32768.0
                }
            }
        }

        for (outputIndex in 0 until outputFrameCount) {
            val srcPosition = resampleOffset + outputIndex * step
            val frame0 = srcPosition.toInt().coerceIn(0, frameCount - 1)
            // On the last frame, the interpolation partner is clamped to the same frame, so each
            // buffer is resampled without reading beyond its own data; only the position carries.
            val frame1 = (frame0 + 1).coerceAtMost(frameCount - 1)
            val fraction = srcPosition - frame0
            repeat(2) { outChannel ->
                // 单声道输入复制到左右两个声道
                val channel = if (channelCount == 1) 0 else outChannel.coerceAtMost(channelCount - 1)
                val current = readSample(frame0, channel)
                val next = readSample(frame1, channel)
                val sample = current + (next - current) * fraction
                // Scaled by 32,767, so -1.0 becomes -32,767 and out-of-range values are clamped.
                val value = (sample * Short.MAX_VALUE)
                    .toInt()
                    .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                val outputOffset = (outputIndex * 2 + outChannel) * 2
                output[outputOffset] = (value and 0xFF).toByte()
                output[outputOffset + 1] = ((value shr 8) and 0xFF).toByte()
            }
        }
        // Because the frame count is rounded up, the carried offset always lies from 0 up to one
        // step.
        resampleOffset += outputFrameCount * step - frameCount
        return output
    }

    /**
     * 按 [mode]（deep/thin/robot）对 16-bit 小端立体声 PCM 就地做变声处理；
     * "default" 不做处理。
     */
    private fun processPcm16(pcmData: ByteArray, mode: String) {
        // Any mode string other than deep, thin or robot writes the samples back unchanged.
        if (mode == "default") return
        if (pcmData.size < 2) return

        var i = 0
        // Samples are interleaved, so even sample indexes are left and odd ones are right.
        while (i + 1 < pcmData.size) {
            var sample = ((pcmData[i + 1].toInt() shl 8) or (pcmData[i].toInt() and 0xFF))
                .toShort().toDouble()
            val channel = (i / 2) % 2

            when (mode) {
                "deep" -> {
                    if (channel == 1) {
                        // Deep mode is a one-pole low-pass with coefficient 0.22; a jump from 0 to
                        // 10,000 gives 2,200 on the first sample.
                        lowRight += (sample - lowRight) * 0.22
                        sample = lowRight
                    } else {
                        lowLeft += (sample - lowLeft) * 0.22
                        sample = lowLeft
                    }
                }
                "thin" -> {
                    if (channel == 1) {
                        // Thin mode computes x minus previous x plus 0.88 times the previous
                        // output, which it keeps in the same fields deep uses; a constant 1,000
                        // gives 1,000, then 880, decaying toward zero, then a 1.25 boost.
                        val highPass = sample - previousRight + lowRight * 0.88
                        previousRight = sample
                        lowRight = highPass
                        sample = highPass * 1.25
                    } else {
                        val highPass = sample - previousLeft + lowLeft * 0.88
                        previousLeft = sample
                        lowLeft = highPass
                        sample = highPass * 1.25
                    }
                }
                "robot" -> {
                    // Gain swings between 0.25 and 1.0. The phase advances once per frame, after
                    // the right sample, so both channels share a gain and it turns 42 times a second.
                    sample *= 0.25 + abs(sin(robotPhase)).toFloat() * 0.75
                    // At 44,100 Hz each frame adds about 0.006 radians, and abs(sin) peaks twice
                    // per turn.
                    if (channel == 1) robotPhase += (PI * 2.0 * 42.0) / audioSampleRate
                    if (robotPhase >= PI * 2.0) robotPhase -= PI * 2.0
                }
            }

            // Filter overshoot and the thin boost are clamped to the 16-bit range before writing
            // back.
            val output = sample.toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            pcmData[i] = (output and 0xFF).toByte()
            pcmData[i + 1] = ((output shr 8) and 0xFF).toByte()
            i += 2
        }
    }

    override fun stop() {
        // Releasing null references does nothing, so stop() may be called repeatedly, as start()
        // does first.
        player?.release()
        player = null
        surface?.release()
        surface = null
    }

    /**
     * False when no player exists.
     */
    override fun isPlaying(): Boolean = player?.isPlaying == true

    /**
     * 自定义 RenderersFactory：重写 buildAudioRenderers，把 [teeProcessor] 注入到 audio sink。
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
            out: ArrayList<Renderer>,
        ) {
            // The audio sink offered by the default factory is swapped for one that carries the
            // tee processor, and the audio renderers are built on that sink.
            val sink = DefaultAudioSink.Builder(context)
                .setAudioProcessors(arrayOf<AudioProcessor>(teeProcessor))
                .build()
            super.buildAudioRenderers(
                context,
                extensionRendererMode,
                mediaCodecSelector,
                enableDecoderFallback,
                sink,
                eventHandler,
                eventListener,
                out,
            )
        }
    }
}
