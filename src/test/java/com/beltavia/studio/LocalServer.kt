package com.beltavia.studio

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

/**
 * A local HTTP server for the code's https endpoints: every https URL the app opens is routed to
 * it (same path), so the main code keeps its URLs. With no server running, https fails at once.
 * The body is chosen by the request's path.
 */
class LocalServer(private val body: (path: String) -> String?) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val answer = body(exchange.requestURI.path)?.toByteArray()
            if (answer == null) {
                exchange.sendResponseHeaders(500, -1)
            } else {
                exchange.sendResponseHeaders(200, answer.size.toLong())
                exchange.responseBody.use { it.write(answer) }
            }
            exchange.close()
        }
        start()
    }

    init {
        installRouting()
        System.setProperty(PORT_PROPERTY, server.address.port.toString())
    }

    override fun close() {
        System.clearProperty(PORT_PROPERTY)
        server.stop(0)
    }

    companion object {
        private const val PORT_PROPERTY = "studio.test.https.port"

        /** The JVM takes one factory for its whole life; later sandboxes reuse the one installed. */
        fun installRouting() {
            try {
                URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") Routed else null }
            } catch (_: Error) {
            }
        }
    }

    private object Routed : URLStreamHandler() {
        override fun openConnection(url: URL): URLConnection {
            val port = System.getProperty(PORT_PROPERTY) ?: throw IOException("no network in tests: ${url.host}")
            return URL("http", "127.0.0.1", port.toInt(), url.file).openConnection()
        }
    }
}
