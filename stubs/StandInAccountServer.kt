// Stand-in for the account service, which can't be had here (a sign-in service): a MockWebServer
// on localhost that serves the five account endpoints from accounts kept in memory. It is not the
// real service; the example and the tests point RemoteUrlLoader.baseUrl at it.
package com.prirero.android.stubs

import com.prirero.android.modules.BaseNetworkDataSource.Companion.API_CHECK_EXISTS
import com.prirero.android.modules.BaseNetworkDataSource.Companion.API_SIGNIN
import com.prirero.android.modules.BaseNetworkDataSource.Companion.API_SIGNUP
import com.prirero.android.modules.BaseNetworkDataSource.Companion.API_TOKEN_REVOKE
import com.prirero.android.modules.BaseNetworkDataSource.Companion.API_TOKEN_VALIDATE
import com.prirero.android.utils.ObjectMapperFactory
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class StandInAccountServer {
    private val server = MockWebServer().also {
        it.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
    }
    private val random = SecureRandom()

    // password by (email, branding, scheme)
    private val accounts = ConcurrentHashMap<List<String>, String>()
    // (code, email) by temporary PIN token
    private val pinTokens = ConcurrentHashMap<String, Pair<String, String>>()
    // email by confirmed token
    private val tokens = ConcurrentHashMap<String, String>()

    /** The latest code of digits that sign-in mailed, by email. */
    val outbox = ConcurrentHashMap<String, String>()

    /** Starts the server and gives its base URL. */
    fun start(): String {
        server.start()
        return server.url("/").toString()
    }

    fun shutdown() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        // A GET sends its params as the query, a POST as a form body, which is encoded the same way.
        val query = if (request.method == "POST") request.body.readUtf8() else url.encodedQuery
        val params = url.newBuilder().encodedQuery(query).build()
        fun param(name: String) = params.queryParameter(name).orEmpty()
        val account = listOf(param("email"), param("branding"), param("scheme"))

        return when ("${request.method} ${url.encodedPath.removePrefix("/")}") {
            "GET $API_CHECK_EXISTS" -> reply("exists" to accounts.containsKey(account))
            "POST $API_SIGNUP" -> when {
                param("email").isEmpty() || param("password").isEmpty() ->
                    error(400, 1001, "Email and password are required")
                accounts.putIfAbsent(account, param("password")) != null ->
                    error(409, 1002, "An account with this email exists")
                else -> reply("email" to param("email"))
            }
            "POST $API_SIGNIN" -> if (accounts[account] == param("password")) {
                val token = UUID.randomUUID().toString()
                val code = "%06d".format(random.nextInt(1_000_000))
                pinTokens[token] = code to param("email")
                outbox[param("email")] = code
                reply("token" to token)
            } else {
                error(401, 1003, "Wrong email or password")
            }
            "POST $API_TOKEN_VALIDATE" -> {
                val pending = pinTokens[param("token")]?.takeIf { it.first == param("code") }
                if (pending != null) {
                    pinTokens.remove(param("token"))
                    val token = UUID.randomUUID().toString()
                    tokens[token] = pending.second
                    reply("token" to token)
                } else {
                    error(403, 1004, "Wrong code for this token")
                }
            }
            "POST $API_TOKEN_REVOKE" -> tokens.remove(param("token"))?.let { reply("email" to it) }
                ?: error(403, 1005, "Unknown or revoked token")
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun reply(field: Pair<String, Any>) = json(200, mapOf(field))

    private fun error(status: Int, errorCode: Int, errorText: String) =
        json(status, mapOf("errorText" to errorText, "errorCode" to errorCode))

    private fun json(status: Int, body: Map<String, Any>) = MockResponse()
        .setResponseCode(status)
        .setHeader("Content-Type", "application/json")
        .setBody(ObjectMapperFactory.getObjectMapper().writeValueAsString(body))
}
