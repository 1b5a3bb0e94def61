/* Stand-in for the RTMP encoder/streaming library (not served by the registries): it drives the video and audio
 * sources and opens the TCP connection to the server, but encodes and sends no media. */
package com.pedro.library.rtmp;

import android.content.Context;
import android.graphics.SurfaceTexture;
import com.pedro.common.ConnectChecker;
import com.pedro.encoder.input.sources.audio.PcmAudioSource;
import com.pedro.encoder.input.sources.video.VideoSource;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

public class RtmpStream {
    private static final int DEFAULT_PORT = 1935;

    private final ConnectChecker connectChecker;
    private final VideoSource videoSource;
    private final PcmAudioSource audioSource;
    private SurfaceTexture surfaceTexture;
    private Socket socket;
    private boolean streaming;

    public RtmpStream(Context context, ConnectChecker connectChecker, VideoSource videoSource, PcmAudioSource audioSource) {
        this.connectChecker = connectChecker;
        this.videoSource = videoSource;
        this.audioSource = audioSource;
    }

    /** Hands the size to the video source and answers what it says. */
    public boolean prepareVideo(int width, int height, int bitrate) {
        return videoSource.create(width, height, 30, 0);
    }

    public boolean prepareAudio(int sampleRate, boolean isStereo, int bitrate) {
        return audioSource.create(sampleRate, isStereo);
    }

    /** Starts the video source, then connects to the URL's host and port off the calling thread. */
    public void startStream(String url) {
        synchronized (this) {
            streaming = true;
        }
        surfaceTexture = new SurfaceTexture(false);
        surfaceTexture.setDefaultBufferSize(videoSource.getWidth(), videoSource.getHeight());
        videoSource.start(surfaceTexture);
        new Thread(() -> connect(url), "rtmp-connect").start();
    }

    private void connect(String url) {
        Socket connection = new Socket();
        try {
            URI uri = new URI(url);
            if (uri.getHost() == null) throw new IOException("No server host in " + url);
            int port = uri.getPort() == -1 ? DEFAULT_PORT : uri.getPort();
            connection.connect(new InetSocketAddress(uri.getHost(), port), 5_000);
        } catch (Exception error) {
            closeQuietly(connection);
            boolean report;
            synchronized (this) {
                report = streaming;
            }
            if (report) connectChecker.onConnectionFailed(error.getMessage() != null ? error.getMessage() : error.toString());
            return;
        }
        synchronized (this) {
            if (!streaming) {
                closeQuietly(connection);
                return;
            }
            socket = connection;
        }
        connectChecker.onConnectionSuccess();
    }

    /** Stops the video source, closes the connection and reports the disconnect. */
    public void stopStream() {
        Socket connection;
        synchronized (this) {
            streaming = false;
            connection = socket;
            socket = null;
        }
        videoSource.stop();
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (connection != null) closeQuietly(connection);
        connectChecker.onDisconnect();
    }

    private static void closeQuietly(Socket connection) {
        try {
            connection.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
