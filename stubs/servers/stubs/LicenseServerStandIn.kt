// Stand-in for the voice licence server, which cannot be had on this machine. It listens on this
// machine (loopback, a free port) and refuses every request, whatever the path or method, with
// HTTP 403 and a JSON refusal. It records "METHOD path" for each request so tests can check that
// the app really called it. It never makes or accepts a key.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class LicenseServerStandIn {
    companion object {
        private const val REFUSAL =
            """{"success":false,"error":"refused","message":"License server refused the request"}"""
    }

    private var server: HttpServer? = null

    /** "METHOD path" of each request received, in order. */
    val requests = CopyOnWriteArrayList<String>()

    val port: Int get() = server?.address?.port ?: 0
    val url: String get() = "http://${InetAddress.getLoopbackAddress().hostAddress}:$port"

    /** Starts listening and returns the port. */
    fun start(): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/") { exchange ->
            exchange.use {
                requests.add("${it.requestMethod} ${it.requestURI.path}")
                it.requestBody.readBytes()
                val bytes = REFUSAL.toByteArray(Charsets.UTF_8)
                it.responseHeaders.add("Content-Type", "application/json")
                it.sendResponseHeaders(403, bytes.size.toLong())
                it.responseBody.write(bytes)
            }
        }
        s.start()
        server = s
        return port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }
}
