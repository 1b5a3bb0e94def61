/*
 * Engine the video sources drive: it is started with the encoder's SurfaceTexture and size and
 * later stopped, while settings and preview mute are updated through their own calls.
 */
package com.beltavia.studio.stream.hls

import android.graphics.SurfaceTexture

interface VideoPlaybackEngine {
    fun start(surfaceTexture: SurfaceTexture, width: Int, height: Int)
    fun stop()
    fun isPlaying(): Boolean
    fun updateSettings(newSettings: StudioSettings)
    fun setPreviewMuted(muted: Boolean)
}
