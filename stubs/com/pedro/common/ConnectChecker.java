/* Stand-in for the RTMP encoder/streaming library (not served by the registries): it drives the video and audio
 * sources and opens the TCP connection to the server, but encodes and sends no media. */
package com.pedro.common;

/** Connection events of a stream; they may arrive on a background thread. */
public interface ConnectChecker {
    void onConnectionSuccess();

    void onConnectionFailed(String reason);

    void onDisconnect();
}
