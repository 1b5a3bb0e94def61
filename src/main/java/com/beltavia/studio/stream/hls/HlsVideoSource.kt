/*
 * Adapts a VideoPlaybackEngine to the encoder's VideoSource lifecycle: create only records the
 * size and always succeeds, start passes that size with the SurfaceTexture to the engine, and stop
 * and release both stop it.
 */
package com.beltavia.studio.stream.hls

import android.graphics.SurfaceTexture
import com.pedro.encoder.input.sources.video.VideoSource

class HlsVideoSource(
    private val engine: VideoPlaybackEngine
) : VideoSource() {

    override fun create(width: Int, height: Int, fps: Int, rotation: Int): Boolean {
        setWidth(width)
        setHeight(height)
        return true
    }

    override fun start(surfaceTexture: SurfaceTexture) {
        engine.start(surfaceTexture, width, height)
    }

    override fun stop() {
        engine.stop()
    }

    override fun release() {
        engine.stop()
    }

    override fun isRunning(): Boolean {
        return engine.isPlaying()
    }
}
