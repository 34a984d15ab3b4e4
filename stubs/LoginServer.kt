/*
 * Stands in for the file store's server, for tries and the example only: the server half of
 * Login Flow v2 on the JDK's HttpServer, bound to the loopback address, flows kept in memory.
 * Arguments: port and login name. Opening a login URL stands in for the user granting access.
 */
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

private const val LOGIN = "/index.php/login/v2"

/** Serves the login, browser and poll endpoints until the process is stopped. */
fun main(args: Array<String>) {
    val granted = ConcurrentHashMap<String, Boolean>() // token to whether access is granted
    val address = InetSocketAddress(InetAddress.getLoopbackAddress(), args[0].toInt())
    val server = HttpServer.create(address, 0)
    server.createContext(LOGIN) { exchange ->
        val base = "http://" + exchange.requestHeaders.getFirst("Host")
        val path = exchange.requestURI.path
        val post = exchange.requestMethod == "POST"
        val form = if (post) exchange.requestBody.readBytes().decodeToString() else ""
        val token = URLDecoder.decode(form.substringAfter("token=").substringBefore('&'), "UTF-8")
        exchange.reply(when {
            post && path == LOGIN -> UUID.randomUUID().toString().let { fresh ->
                granted[fresh] = false
                buildJsonObject {
                    put("login", "$base$LOGIN/flow/$fresh")
                    putJsonObject("poll") {
                        put("token", fresh)
                        put("endpoint", "$base$LOGIN/poll")
                    }
                }.toString()
            }
            path.startsWith("$LOGIN/flow/") ->
                granted.replace(path.substringAfterLast('/'), true)?.let { "Access granted.\n" }
            post && path == "$LOGIN/poll" && granted.remove(token, true) -> buildJsonObject {
                put("server", base)
                put("loginName", args[1])
                put("appPassword", UUID.randomUUID().toString())
            }.toString()
            else -> null
        })
    }
    server.start()
    println("Login Flow v2 stand-in on http://localhost:${server.address.port}")
}

/** Answers 200 with the body, or 404 when there is none. */
private fun HttpExchange.reply(body: String?) {
    val bytes = body?.toByteArray()
    sendResponseHeaders(if (bytes == null) 404 else 200, bytes?.size?.toLong() ?: -1)
    responseBody.use { bytes?.let(it::write) }
}
