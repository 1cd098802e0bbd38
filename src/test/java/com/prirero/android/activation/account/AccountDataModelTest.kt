package com.prirero.android.activation.account

import androidx.lifecycle.LiveData
import com.prirero.android.activation.DsPublicLoginExtraResponse
import com.prirero.android.api.RemoteUrlLoader
import com.prirero.android.models.result.NetworkResult
import com.prirero.android.stubs.StandInAccountServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountDataModelTest {
    /**
     * JUnit creates a new instance for each test, so every test starts with a server that holds no
     * accounts.
     */
    private val server = StandInAccountServer()
    private val model = AccountDataModel(AccountNetworkDataSource())

    @Before
    fun startServer() {
        // A new port on every start, so baseUrl is set again before each test, which also drops a
        // "missing/" suffix left by an earlier test.
        RemoteUrlLoader.baseUrl = server.start()
    }

    @After
    fun stopServer() = server.shutdown()

    @Test
    fun checkExistsFindsTheAccountBySchemeAndBranding() {
        assertEquals(DsPrireRoAccountExistsResponse(false), data(model.checkExists(EMAIL, SCHEME, BRANDING)))
        signUp()
        assertEquals(DsPrireRoAccountExistsResponse(true), data(model.checkExists(EMAIL, SCHEME, BRANDING)))
        // Scheme and branding swapped give false, so the model must pass each one to its own
        // parameter.
        assertEquals(DsPrireRoAccountExistsResponse(false), data(model.checkExists(EMAIL, BRANDING, SCHEME)))
    }

    @Test
    fun signUpGivesTheAccountCreated() {
        assertEquals(DsAccountLoginSignUpResponse(EMAIL), signUp())
    }

    @Test
    fun signInGivesATemporaryPinToken() {
        signUp()
        assertNotEquals("", signIn())
    }

    @Test
    fun validateTokenInvitationGivesAConfirmedToken() {
        signUp()
        val pinToken = signIn()
        // The confirmed token is a new value and not the PIN token it was traded for.
        assertNotEquals(pinToken, validate(pinToken))
    }

    @Test
    fun revokeTokenInvitationGivesTheAccountOfTheToken() {
        signUp()
        assertEquals(DsPublicLoginExtraResponse(EMAIL), data(model.revokeTokenInvitation(validate(signIn()))))
    }

    @Test
    fun serviceErrorInfoReplyGivesErrorWithItsTextAndCode() {
        signUp()
        // A second signUp of the same account fails, and the message and code checked here come
        // from the ServiceErrorInfo body, not from the HTTP status.
        val error = result(model.signUp(EMAIL, PASSWORD, BRANDING, SCHEME)) as NetworkResult.Error
        assertEquals("An account with this email exists", error.exception.message)
        assertEquals(1002, error.code)
    }

    @Test
    fun failedReplyWithoutServiceErrorInfoGivesErrorWithTheHttpCode() {
        // Every endpoint now resolves under a path that the server doesn't serve, so the reply is
        // a 404 without a ServiceErrorInfo body.
        RemoteUrlLoader.baseUrl += "missing/"
        assertEquals(404, (result(model.checkExists(EMAIL, SCHEME, BRANDING)) as NetworkResult.Error).code)
    }

    @Test
    fun unreachableServerGivesErrorWithNoCode() {
        // With the server shut down no response comes back, so the error has no code.
        server.shutdown()
        assertNull((result(model.checkExists(EMAIL, SCHEME, BRANDING)) as NetworkResult.Error).code)
    }

    private fun signUp() = data(model.signUp(EMAIL, PASSWORD, BRANDING, SCHEME))

    private fun signIn() = data(model.signIn(EMAIL, PASSWORD, BRANDING, SCHEME)).token

    private fun validate(pinToken: String) =
        data(model.validateTokenInvitation(server.outbox.getValue(EMAIL), pinToken)).token

    /**
     * A result that isn't Success fails the test with a ClassCastException.
     */
    private fun <T> data(liveData: LiveData<out NetworkResult<T>>): T = (result(liveData) as NetworkResult.Success).data

    /** The one result after Loading. */
    private fun <T> result(liveData: LiveData<out NetworkResult<T>>): NetworkResult<T> {
        val results = liveData.awaitResults()
        assertEquals(NetworkResult.Loading, results.first())
        assertEquals(2, results.size)
        return results.last()
    }

    private companion object {
        const val EMAIL = "ada@example.com"
        const val PASSWORD = "secret"
        const val BRANDING = "brand-1"
        const val SCHEME = "scheme-1"
    }
}
