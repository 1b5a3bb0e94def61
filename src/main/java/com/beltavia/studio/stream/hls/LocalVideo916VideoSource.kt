/*
 * Forwards the VideoSource lifecycle to a VideoPlaybackEngine just as HlsVideoSource does, but
 * create reports failure for any size that is not portrait or square.
 */
package com.beltavia.studio.stream.hls

import android.graphics.SurfaceTexture
import com.pedro.encoder.input.sources.video.VideoSource

class LocalVideo916VideoSource(
    private val portraitEngine: VideoPlaybackEngine
) : VideoSource() {

    override fun create(width: Int, height: Int, fps: Int, rotation: Int): Boolean {
        setWidth(width)
        setHeight(height)
        // The size is recorded even when it is rejected; 480x854 and 480x480 pass, while 854x480
        // and 0x854 fail.
        return width > 0 && height > 0 && height >= width
    }

    override fun start(surfaceTexture: SurfaceTexture) {
        portraitEngine.start(surfaceTexture, width, height)
    }

    override fun stop() {
        portraitEngine.stop()
    }

    override fun release() {
        portraitEngine.stop()
    }

    override fun isRunning(): Boolean {
        return portraitEngine.isPlaying()
    }
}
