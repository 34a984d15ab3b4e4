/*
 * Runs a two-step sign-in against a server. start posts an empty body to the login endpoint and
 * keeps the login URL, poll endpoint and token in a Session. The caller then calls poll with that
 * Session repeatedly until it returns Done, while a browser opens the login URL. Both steps read
 * at most 65,536 characters of the answer. On a failed status, or on a missing, non-string or
 * blank required field, both steps throw IOException, which is NotOffered in start.
 */
package org.zalvotix.cloudsignin

import java.io.IOException

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The Nextcloud Login Flow v2, client side: `POST /index.php/login/v2` answers with a login
 * URL and a poll endpoint, and polling that endpoint hands over the credentials (an app
 * password) once the user has granted access.
 */
class LoginFlow(private val http: OkHttpClient, private val agent: String) {

    /** Everything one sign-in attempt needs between its steps. */
    data class Session(val loginUrl: String, val pollEndpoint: String, val token: String)

    sealed class Poll {
        /** 404 on the poll endpoint: no grant yet — wait. */
        object Pending : Poll()

        /** The credentials are here; `server` is empty when the answer carried none. */
        class Done(val server: String, val loginName: String, val appPassword: String) : Poll()
    }

    class NotOffered(val code: Int) : IOException("Login flow not available (HTTP $code)")

    /** Step one. [NotOffered] on anything but a successful answer carrying the login URL,
     *  poll endpoint and token. */
    fun start(server: String): Session {
        val base = server.trim().trimEnd('/')
        val request = Request.Builder()
            .url("$base/index.php/login/v2").header("User-Agent", agent)
            .post("".toRequestBody(null)).build()
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw NotOffered(response.code)
            // A successful status with an unreadable or incomplete body still ends in NotOffered,
            // which then carries the success code, for example 200.
            val root = parse(response.body?.string()) ?: throw NotOffered(response.code)
            val poll = root["poll"] as? JsonObject ?: throw NotOffered(response.code)
            return Session(
                loginUrl = root.text("login") ?: throw NotOffered(response.code),
                pollEndpoint = poll.text("endpoint") ?: throw NotOffered(response.code),
                token = poll.text("token") ?: throw NotOffered(response.code),
            )
        }
    }

    /** One poll of the session (form-encoded). A 404 reads as [Poll.Pending]. */
    fun poll(session: Session): Poll {
        val request = Request.Builder()
            .url(session.pollEndpoint).header("User-Agent", agent)
            .post(FormBody.Builder().add("token", session.token).build()).build()
        // use closes the response on every path, including the early returns and throws inside the
        // block.
        http.newCall(request).execute().use { response ->
            if (response.code == 404) return Poll.Pending
            if (!response.isSuccessful) throw IOException("Login poll failed (HTTP ${response.code})")
            val root = parse(response.body?.string())
                ?: throw IOException("the server's answer can't be read")
            // Only server may be absent and becomes an empty string; a missing loginName or
            // appPassword fails the whole poll.
            return Poll.Done(
                server = root.text("server").orEmpty(),
                loginName = root.text("loginName") ?: throw IOException("the server's answer can't be read"),
                appPassword = root.text("appPassword") ?: throw IOException("the server's answer can't be read"),
            )
        }
    }

    private fun parse(text: String?): JsonObject? {
        return try {
            // Truncating caps what is parsed; an answer longer than the cap is cut and usually
            // fails to parse, giving null.
            Json.parseToJsonElement(text?.take(65_536) ?: return null) as? JsonObject
        } catch (e: RuntimeException) {
            null
        }
    }

    /**
     * Counts a field only when it is a JSON string with non-blank content; numbers, booleans,
     * null, objects and whitespace-only strings all read as absent.
     */
    private fun JsonObject.text(key: String): String? =
        (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { it.isNotBlank() }
}
