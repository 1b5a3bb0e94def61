package com.beltavia.studio

import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue

/**
 * Serves an HLS playlist of two segments through [LocalServer] (the segment bytes are no real
 * media) and checks that the player the app starts reaches a segment request with no uncaught
 * error on any thread.
 */
object HlsCheck {
    private const val PLAYLIST = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n" +
        "#EXTINF:2.0,\nseg0.ts\n#EXTINF:2.0,\nseg1.ts\n#EXT-X-ENDLIST\n"

    fun reachesASegment(idle: () -> Unit, start: () -> Unit) {
        val requests = Collections.synchronizedList(mutableListOf<String>())
        val errors = Collections.synchronizedList(mutableListOf<Throwable>())
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, error -> errors += error }
        try {
            LocalServer { path -> requests += path; if (path.endsWith(".m3u8")) PLAYLIST else "segment" }.use {
                start()
                val deadline = System.currentTimeMillis() + 10_000
                while (requests.none { it.endsWith(".ts") } && errors.isEmpty() && System.currentTimeMillis() < deadline) {
                    Thread.sleep(20)
                    idle()
                }
                idle()
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
        assertEquals(emptyList<Throwable>(), errors.toList())
        assertTrue("requests: $requests", requests.any { it.endsWith(".ts") })
    }
}
