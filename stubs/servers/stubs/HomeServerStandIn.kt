// Stand-in for the user's home server (the Home Assistant integration), which is not on this
// machine. It serves the household-licence endpoint /api/dashie/voice/license on loopback (a free
// port) for real: it accepts only "Authorization: Bearer <token>" (else 401), stores the seed a
// POST {"device_id","license_key"} publishes, and answers GET with the stored seed and the
// household id it keeps (404 while nothing is published). Other paths get 404. It makes no key.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID

class HomeServerStandIn(private val token: String) {
    companion object {
        private const val LICENSE_PATH = "/api/dashie/voice/license"
    }

    private var server: HttpServer? = null

    /** Generated once; returned with every published seed. */
    val householdId: String = UUID.randomUUID().toString()

    @Volatile
    private var seed: Pair<String, String>? = null

    val port: Int get() = server?.address?.port ?: 0
    val url: String get() = "http://${InetAddress.getLoopbackAddress().hostAddress}:$port"

    /** Starts listening and returns the port. */
    fun start(): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/") { exchange -> exchange.use { handle(it) } }
        s.start()
        server = s
        return port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $token") {
            return reply(exchange, 401, JSONObject().put("error", "unauthorized"))
        }
        if (exchange.requestURI.path != LICENSE_PATH) {
            return reply(exchange, 404, JSONObject().put("error", "not_found"))
        }
        when (exchange.requestMethod) {
            "GET" -> {
                val (deviceId, licenseKey) = seed
                    ?: return reply(exchange, 404, JSONObject().put("error", "no_seed"))
                reply(exchange, 200, JSONObject()
                    .put("seed_device_id", deviceId)
                    .put("seed_license_key", licenseKey)
                    .put("household_id", householdId))
            }
            "POST" -> {
                val json = try { JSONObject(body) } catch (e: Exception) { JSONObject() }
                val deviceId = json.optString("device_id", "")
                val licenseKey = json.optString("license_key", "")
                if (deviceId.isEmpty() || licenseKey.isEmpty()) {
                    return reply(exchange, 400, JSONObject().put("error", "missing_fields"))
                }
                seed = deviceId to licenseKey
                reply(exchange, 200, JSONObject().put("success", true))
            }
            else -> reply(exchange, 405, JSONObject().put("error", "method_not_allowed"))
        }
    }

    private fun reply(exchange: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
