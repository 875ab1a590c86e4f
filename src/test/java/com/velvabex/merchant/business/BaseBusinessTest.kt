/*
 * Checks how BaseBusiness.postJson reports results to its handler: a server refusal, a success
 * reply with no data, and a handler that throws. The refusal case uses the stub server. The other
 * cases use a local com.sun HttpServer, which returns bodies written here.
 */
package com.velvabex.merchant.business

import com.sun.net.httpserver.HttpServer
import com.velvabex.merchant.Stub
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class BaseBusinessTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Gathers the handler's three values and idles the main looper until the handler has run.
     */
    private fun post(url: String): Triple<Boolean, String, JSONObject?> {
        var answer: Triple<Boolean, String, JSONObject?>? = null
        BaseBusiness.postJson(app, url, mapOf()) { isError, msg, data -> answer = Triple(isError, msg, data) }
        Stub.waitFor { answer != null }
        return answer!!
    }

    @Test
    fun aRefusalReachesTheHandlerAsAnErrorWithTheServersMessage() {
        // Only this test needs the stub server; the other test runs its own.
        Stub.awaitServer()
        // No login is stored, so the server refuses with code 401.
        assertEquals(Triple(true, "not logged in", null), post("https://api.shop.example/my/check-counts"))
    }

    @Test
    fun aSuccessWithoutDataIsAnErrorAndSoIsAFailureWithoutAMessage() {
        // Port 0 lets the system choose a free port, which is read back through
        // server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = (if (exchange.requestURI.path == "/empty") """{"code":0}""" else """{"code":0,"data":{}}""").toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val (isError, _, data) = post("http://127.0.0.1:${server.address.port}/empty")
            assertEquals(true, isError)
            assertNull(data)

            // A handler that fails on a missing value (a `!!`, whose exception has no message)
            // is answered with the error instead of crashing the app.
            var answer: Pair<Boolean, String>? = null
            // On the first call the handler gets data {} and throws a NullPointerException with no
            // message. The expected result is a second call with isError true and the exception's
            // text, "java.lang.NullPointerException".
            BaseBusiness.postJson(app, "http://127.0.0.1:${server.address.port}/", mapOf()) { isError, msg, json ->
                if (!isError) json!!.optJSONObject("shop")!!
                answer = isError to msg
            }
            Stub.waitFor(3000) { answer != null }
            assertEquals(true to "java.lang.NullPointerException", answer)
        } finally {
            // stop(0) closes the server at once, even if a test failed first.
            server.stop(0)
        }
    }
}
