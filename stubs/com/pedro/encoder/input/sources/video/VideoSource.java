/* Stand-in for the RTMP encoder/streaming library (not served by the registries): it drives the video and audio
 * sources and opens the TCP connection to the server, but encodes and sends no media. */
package com.pedro.encoder.input.sources.video;

import android.graphics.SurfaceTexture;

/** A producer of video frames into the encoder's SurfaceTexture, at the size the stream prepared. */
public abstract class VideoSource {
    private int width;
    private int height;

    public VideoSource() {}

    /** Answers whether this source can produce the size; the stream refuses to prepare when it cannot. */
    public abstract boolean create(int width, int height, int fps, int rotation);

    public abstract void start(SurfaceTexture surfaceTexture);

    public abstract void stop();

    public abstract void release();

    public abstract boolean isRunning();

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
