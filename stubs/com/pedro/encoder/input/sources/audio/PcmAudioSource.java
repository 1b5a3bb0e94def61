/* Stand-in for the RTMP encoder/streaming library (not served by the registries): it drives the video and audio
 * sources and opens the TCP connection to the server, but encodes and sends no media. */
package com.pedro.encoder.input.sources.audio;

/** Audio input fed by the app with 16-bit PCM frames and their timestamps. */
public class PcmAudioSource {
    /** Only 16-bit PCM at a positive rate is taken. */
    public boolean create(int sampleRate, boolean isStereo) {
        return sampleRate > 0;
    }

    /** Takes one buffer of PCM; this stand-in encodes and sends none of it. */
    public void write(byte[] pcm, long timestampUs) {}
}
