/*
 * Tests both steps of the sign-in against a MockWebServer playing the file store.
 */
package org.zalvotix.cloudsignin

import java.io.IOException

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs

import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

/**
 * Each test queues canned answers, makes one flow call and then checks what the mock server
 * received.
 */
class LoginFlowTest {
    private val server = MockWebServer()
    private val flow = LoginFlow(OkHttpClient(), "tester")
    /**
     * Because this is a getter, each use builds a new Session whose poll endpoint is the mock
     * server's /poll path.
     */
    private val session get() = LoginFlow.Session("l", server.url("/poll").toString(), "tok")

    @AfterTest
    fun stop() = server.shutdown()

    private fun answer(code: Int, body: String = "") =
        server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test
    fun startPostsAndKeepsTheSession() {
        answer(200, """{"login":"L","poll":{"endpoint":"E","token":"T"}}""")
        // The fields login, poll.endpoint and poll.token fill Session in that order, and "/c/"
        // gains "index.php/login/v2" without a doubled slash.
        assertEquals(LoginFlow.Session("L", "E", "T"), flow.start(server.url("/c/").toString()))
        val request = server.takeRequest()
        assertEquals("POST /c/index.php/login/v2 tester", "${request.method} ${request.path} " +
            request.getHeader("User-Agent"))
    }

    @Test
    fun startIsNotOfferedOnAFailedStatusOrAnIncompleteAnswer() {
        val address = server.url("/").toString()
        answer(404)
        // A failed status surfaces as NotOffered carrying that code, here 404.
        assertEquals(404, assertFailsWith<LoginFlow.NotOffered> { flow.start(address) }.code)
        // With status 200, a body that is not JSON, lacks login, has a non-string endpoint or has
        // a blank token is also NotOffered, with code 200.
        for (body in listOf("not json", """{"poll":{"endpoint":"E","token":"T"}}""",
            """{"login":"L","poll":{"endpoint":7,"token":"T"}}""",
            """{"login":"L","poll":{"endpoint":"E","token":" "}}""")) {
            answer(200, body)
            assertEquals(200, assertFailsWith<LoginFlow.NotOffered> { flow.start(address) }.code)
        }
    }

    @Test
    fun pollHandsOverTheCredentials() {
        answer(200, """{"server":"S","loginName":"ann","appPassword":"pw"}""")
        val done = assertIs<LoginFlow.Poll.Done>(flow.poll(session))
        assertEquals("S ann pw", "${done.server} ${done.loginName} ${done.appPassword}")
        val request = server.takeRequest()
        // The token goes out as a form body.
        assertEquals("token=tok", request.body.readUtf8())
        assertEquals("tester", request.getHeader("User-Agent"))
    }

    @Test
    fun pollWaitsOn404AndTakesAMissingServerAsEmpty() {
        answer(404)
        // A 404 means access is not granted yet, so the caller keeps polling.
        assertEquals(LoginFlow.Poll.Pending, flow.poll(session))
        answer(200, """{"loginName":"ann","appPassword":"pw"}""")
        // A missing server becomes an empty string, and SignIn.kt then falls back to the candidate
        // address.
        assertEquals("", assertIs<LoginFlow.Poll.Done>(flow.poll(session)).server)
    }

    @Test
    fun pollFailsOnAnotherStatusOrAMissingPassword() {
        answer(500)
        // Unlike 404, any other failed status is an IOException rather than Pending.
        assertFailsWith<IOException> { flow.poll(session) }
        answer(200, """{"server":"s","loginName":"ann"}""")
        assertFailsWith<IOException> { flow.poll(session) }
    }
}
