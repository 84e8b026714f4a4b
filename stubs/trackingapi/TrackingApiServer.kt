/*
 * Stand-in for the tracking API at api_url, a server that can't be had here: a small working
 * replacement on the JDK's built-in HTTP server, listening on loopback at the given port or a free
 * one. POST /location with a Bearer token keeps the JSON body with that token and the User-Agent
 * (401 without a token); GET /location returns what it kept, as a JSON array.
 */
package trackingapi

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress

class TrackingApiServer(port: Int = 0) : AutoCloseable {
    private val kept = JSONArray()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/location") { exchange -> exchange.use { handle(it) } }
        start()
    }

    val url: String get() = "http://${server.address.address.hostAddress}:${server.address.port}"

    fun received(): JSONArray = synchronized(kept) { JSONArray(kept.toString()) }

    private fun handle(exchange: HttpExchange) {
        when (exchange.requestMethod) {
            "POST" -> {
                val auth = exchange.requestHeaders.getFirst("Authorization")
                val token = auth?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")
                if (token.isNullOrBlank()) {
                    exchange.sendResponseHeaders(401, -1)
                    return
                }
                val body = try {
                    JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
                } catch (e: JSONException) {
                    exchange.sendResponseHeaders(400, -1)
                    return
                }
                synchronized(kept) {
                    kept.put(JSONObject()
                        .put("token", token)
                        .put("userAgent", exchange.requestHeaders.getFirst("User-Agent"))
                        .put("body", body))
                }
                respond(exchange, 201, "{}")
            }
            "GET" -> respond(exchange, 200, received().toString())
            else -> exchange.sendResponseHeaders(405, -1)
        }
    }

    private fun respond(exchange: HttpExchange, status: Int, json: String) {
        val bytes = json.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)
}
