/*
 * Stand-in for the storefront API that DeliveryDiretoGateway calls (check-user-token.json, brands_info.json,
 * stores/store_info.json, register_push_token, track_push_open), serving over HTTP on this machine. It answers
 * from what it is sent and what it holds: the brands, stores and users put in it, and the sessions, push tokens
 * and opened pushes that it records.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class StorefrontApi {
    /** Brand slug to brand id. */
    val brands = ConcurrentHashMap<String, Long>()

    /** "brand slug/store slug" to store id. */
    val stores = ConcurrentHashMap<String, Long>()

    /** The tokens of the users who may sign in. */
    val users: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Session id to the token of the user it was given to. */
    val sessions = ConcurrentHashMap<String, String>()

    /** Each registration: brand, store_id and token. */
    val pushTokens = CopyOnWriteArrayList<Map<String, String>>()

    /** The parameters of each opened push. */
    val pushOpens = CopyOnWriteArrayList<Map<String, String>>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange -> exchange.use { answer(it) } }
        start()
    }

    val url = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = parameters(exchange.requestURI.rawQuery)
        val body = exchange.requestBody.readBytes().decodeToString()
        when {
            path == "/check-user-token.json" -> {
                val token = Regex("name=\"?user_token\"?[^\r\n]*\r\n(?:[^\r\n]+\r\n)*\r\n(.*?)\r\n", RegexOption.DOT_MATCHES_ALL)
                    .find(body)?.groupValues?.get(1)
                if (token in users) {
                    val session = UUID.randomUUID().toString()
                    sessions[session] = token!!
                    exchange.reply(200, """[["PHPSESSID","$session"]]""")
                } else {
                    exchange.reply(200, "[]")
                }
            }
            path.endsWith("/brands_info.json") -> {
                val id = brands[path.removeSuffix("/brands_info.json").removePrefix("/")]
                if (id == null) exchange.reply(404, """{"error":"no such brand"}""") else exchange.reply(200, """{"id":$id}""")
            }
            path.endsWith("/stores/store_info.json") -> {
                val id = stores[path.removeSuffix("/stores/store_info.json").removePrefix("/")]
                if (id == null) exchange.reply(404, """{"error":"no such store"}""") else exchange.reply(200, """{"id":$id}""")
            }
            path.endsWith("/register_push_token") && exchange.requestMethod == "POST" -> {
                val brand = path.removeSuffix("/register_push_token").removePrefix("/")
                pushTokens += mapOf("brand" to brand, "store_id" to query["store_id"].orEmpty(), "token" to query["token"].orEmpty())
                exchange.reply(200, "{}")
            }
            path == "/track_push_open" && exchange.requestMethod == "POST" -> {
                pushOpens += parameters(body)
                exchange.reply(200, "{}")
            }
            else -> exchange.reply(404, """{"error":"no such route"}""")
        }
    }

    private fun parameters(encoded: String?): Map<String, String> =
        encoded.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (name, value) = (it.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    private fun HttpExchange.reply(status: Int, json: String) {
        val bytes = json.toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.write(bytes)
    }
}
