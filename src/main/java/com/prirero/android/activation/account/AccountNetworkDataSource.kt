/*
 * Runs five account activation calls (existence check, sign-in, sign-up, invitation code
 * validation and invitation revocation) through a RemoteUrlLoader and reports each one as a
 * LiveData stream of NetworkResult. Every public call follows the same path. A build method turns
 * its arguments into a string map and asks the loader for a GET or POST request. The loader
 * executes it on the IO dispatcher, and handleResponse gets a parse function for the success type
 * plus handleFailedResponse for error bodies. The outcome is mapped to Success or Error and
 * written back on the UI dispatcher. The class keeps no state of its own, and each call creates
 * its own LiveData and coroutine scope.
 */
package com.prirero.android.activation.account

import androidx.annotation.VisibleForTesting
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.prirero.android.activation.DsPublicLoginExtraResponse
import com.prirero.android.api.RemoteUrlLoader
import com.prirero.android.dto.ServiceErrorInfo
import com.prirero.android.models.result.NetworkResult
import com.prirero.android.modules.BaseNetworkDataSource
import com.prirero.android.utils.ObjectMapperFactory

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

/**
 * The constructor parameters are not properties, so the uiDispatcher and ioDispatcher used in the
 * methods come from BaseNetworkDataSource. They default to Main and IO, and passing other
 * dispatchers lets the whole flow run off the Android main thread.
 */
class AccountNetworkDataSource(
    uiDispatcher: CoroutineDispatcher = Dispatchers.Main,
    ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : BaseNetworkDataSource(uiDispatcher, ioDispatcher), AccountDataSource {

    /**
     * Returns an empty LiveData at once. Values arrive later: first Loading, then exactly one
     * Success or Error.
     */
    override fun checkExists(
        remoteUrlLoader: RemoteUrlLoader,
        email: String,
        appSchemeId: String,
        appBranding: String
    ): LiveData<out NetworkResult<DsPrireRoAccountExistsResponse>> = MutableLiveData<NetworkResult<DsPrireRoAccountExistsResponse>>().apply {
        // A new scope is made for each call and is not tied to any lifecycle. Nothing in this
        // class cancels it, so the request runs to the end even if the LiveData has no observer.
        CoroutineScope(uiDispatcher).launch {
            // Loading is set before leaving the UI dispatcher. LiveData.setValue must run on the
            // main thread, which holds while uiDispatcher is Dispatchers.Main.
            value = NetworkResult.Loading

            // withContext suspends this coroutine and resumes it with the block's result. This
            // second assignment therefore also runs on uiDispatcher, while the request and parsing
            // ran on ioDispatcher.
            value = withContext(ioDispatcher) {
                // Declared outside the try block so the catch can still report the HTTP status
                // when a failure comes after execute returned, for example a body that fails to
                // parse.
                var response: Response? = null
                try {
                    val request = buildCheckExistsRequest(remoteUrlLoader, email, appSchemeId, appBranding)

                    // Runs on ioDispatcher, so a blocking execute does not hold the UI thread. If
                    // execute throws, response stays null and the catch reports no status code.
                    response = remoteUrlLoader.execute(request)
                    // handleResponse gets the success parser and the failure handler as function
                    // references. Its result, which may be null, is matched by runtime type below.
                    handleResponse(
                        response,
                        ::parseDsPrireRoAccountExistsResponse,
                        ::handleFailedResponse
                    )?.let { result ->
                        when (result) {
                            is DsPrireRoAccountExistsResponse -> {
                                NetworkResult.Success(result)
                            }
                            is ServiceErrorInfo -> {
                                // A parsed error body wins over the HTTP status. Its errorText
                                // becomes the exception message and its errorCode becomes the
                                // result's code.
                                NetworkResult.Error(Exception(result.errorText), result.errorCode)
                            }
                            else -> {
                                // Any other non-null value falls back to the HTTP status line. For
                                // example, a 404 response gives an Error with code 404 and the
                                // response's status message.
                                NetworkResult.Error(Exception(response.message), response.code)
                            }
                        }
                    } ?: run {
                        // A null result from handleResponse is reported the same way as the else
                        // branch, using the response's message and code.
                        NetworkResult.Error(Exception(response.message), response.code)
                    }
                } catch (t: Throwable) {
                    // Catches anything thrown while building, executing or handling the response.
                    // For example, if execute throws on a network error, the code is null. If a
                    // later step throws, the code is the HTTP status of the received response.
                    NetworkResult.Error(t, response?.code)
                }
            }
        }
    }

    /**
     * Same flow as checkExists, but with a POST request built from email, password, branding and
     * scheme. The body is parsed as DsInvitationTokenResponse.
     */
    override fun signIn(
        remoteUrlLoader: RemoteUrlLoader,
        email: String,
        password: String,
        branding: String,
        scheme: String
    ): LiveData<out NetworkResult<DsInvitationTokenResponse>> = MutableLiveData<NetworkResult<DsInvitationTokenResponse>>().apply {
        CoroutineScope(uiDispatcher).launch {
            value = NetworkResult.Loading

            value = withContext(ioDispatcher) {
                var response: Response? = null
                try {
                    val request = buildSignInRequest(remoteUrlLoader, email, password, branding, scheme)

                    response = remoteUrlLoader.execute(request)
                    handleResponse(
                        response,
                        ::parseDsInvitationTokenResponse,
                        ::handleFailedResponse
                    )?.let { result ->
                        when (result) {
                            is DsInvitationTokenResponse -> {
                                NetworkResult.Success(result)
                            }
                            is ServiceErrorInfo -> {
                                NetworkResult.Error(Exception(result.errorText), result.errorCode)
                            }
                            else -> {
                                NetworkResult.Error(Exception(response.message), response.code)
                            }
                        }
                    } ?: run {
                        NetworkResult.Error(Exception(response.message), response.code)
                    }
                } catch (t: Throwable) {
                    NetworkResult.Error(t, response?.code)
                }
            }
        }
    }

    /**
     * Same flow as checkExists with the same POST parameters as signIn. A successful body parses
     * as DsAccountLoginSignUpResponse.
     */
    override fun signUp(
        remoteUrlLoader: RemoteUrlLoader,
        email: String,
        password: String,
        branding: String,
        scheme: String
    ): LiveData<out NetworkResult<DsAccountLoginSignUpResponse>> = MutableLiveData<NetworkResult<DsAccountLoginSignUpResponse>>().apply {
        CoroutineScope(uiDispatcher).launch {
            value = NetworkResult.Loading

            value = withContext(ioDispatcher) {
                var response: Response? = null
                try {
                    val request = buildSignUpRequest(remoteUrlLoader, email, password, branding, scheme)

                    response = remoteUrlLoader.execute(request)
                    handleResponse(
                        response,
                        ::parseDsAccountLoginSignUpResponse,
                        ::handleFailedResponse
                    )?.let { result ->
                        when (result) {
                            is DsAccountLoginSignUpResponse -> {
                                NetworkResult.Success(result)
                            }
                            is ServiceErrorInfo -> {
                                NetworkResult.Error(Exception(result.errorText), result.errorCode)
                            }
                            else -> {
                                NetworkResult.Error(Exception(response.message), response.code)
                            }
                        }
                    } ?: run {
                        NetworkResult.Error(Exception(response.message), response.code)
                    }
                } catch (t: Throwable) {
                    NetworkResult.Error(t, response?.code)
                }
            }
        }
    }

    /**
     * Same flow as checkExists. It sends the entered code digits together with the temporary PIN
     * token and parses the reply as DsInvitationTokenResponse, the same type signIn returns.
     */
    override fun validateTokenInvitation(
        remoteUrlLoader: RemoteUrlLoader,
        codeDigits: String,
        temporaryPinToken: String
    ): LiveData<out NetworkResult<DsInvitationTokenResponse>> = MutableLiveData<NetworkResult<DsInvitationTokenResponse>>().apply {
        CoroutineScope(uiDispatcher).launch {
            value = NetworkResult.Loading

            value = withContext(ioDispatcher) {
                var response: Response? = null
                try {
                    // The digits and the temporary PIN token are sent under the keys "code" and
                    // "token".
                    val request = buildValidateTokenInvitation(remoteUrlLoader, codeDigits, temporaryPinToken)

                    response = remoteUrlLoader.execute(request)
                    handleResponse(
                        response,
                        ::parseDsInvitationTokenResponse,
                        ::handleFailedResponse
                    )?.let { result ->
                        when (result) {
                            is DsInvitationTokenResponse -> {
                                NetworkResult.Success(result)
                            }
                            is ServiceErrorInfo -> {
                                NetworkResult.Error(Exception(result.errorText), result.errorCode)
                            }
                            else -> {
                                NetworkResult.Error(Exception(response.message), response.code)
                            }
                        }
                    } ?: run {
                        NetworkResult.Error(Exception(response.message), response.code)
                    }
                } catch (t: Throwable) {
                    NetworkResult.Error(t, response?.code)
                }
            }
        }
    }

    /**
     * Same flow as checkExists, sending only the invitation token. A parsed
     * DsPublicLoginExtraResponse becomes Success.
     */
    override fun revokeTokenInvitation(
        remoteUrlLoader: RemoteUrlLoader,
        token: String
    ): LiveData<out NetworkResult<DsPublicLoginExtraResponse>> = MutableLiveData<NetworkResult<DsPublicLoginExtraResponse>>().apply {
        CoroutineScope(uiDispatcher).launch {
            value = NetworkResult.Loading

            value = withContext(ioDispatcher) {
                var response: Response? = null
                try {
                    val request = buildRevokeTokenInvitation(remoteUrlLoader, token)

                    response = remoteUrlLoader.execute(request)
                    handleResponse(
                        response,
                        ::parseDsPublicLoginExtraResponse,
                        ::handleFailedResponse
                    )?.let { result ->
                        when (result) {
                            is DsPublicLoginExtraResponse -> {
                                NetworkResult.Success(result)
                            }
                            is ServiceErrorInfo -> {
                                NetworkResult.Error(Exception(result.errorText), result.errorCode)
                            }
                            else -> {
                                NetworkResult.Error(Exception(response.message), response.code)
                            }
                        }
                    } ?: run {
                        NetworkResult.Error(Exception(response.message), response.code)
                    }
                } catch (t: Throwable) {
                    NetworkResult.Error(t, response?.code)
                }
            }
        }
    }

    /**
     * Visible for tests and otherwise meant to be private. For example, codeDigits "123456" with
     * token "t" gives the map {code=123456, token=t}. The loader decides how the map is encoded
     * into the POST request.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun buildValidateTokenInvitation(
        remoteUrlLoader: RemoteUrlLoader,
        codeDigits: String,
        temporaryPinToken: String
    ): Request {
        val params = mutableMapOf<String, String>()
        params["code"] = codeDigits
        params["token"] = temporaryPinToken
        return remoteUrlLoader.buildPostRequest(params)
    }

    /**
     * A one-key POST map that puts the token under "token", the same key
     * buildValidateTokenInvitation uses for the temporary PIN token.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun buildRevokeTokenInvitation(
        remoteUrlLoader: RemoteUrlLoader,
        token: String
    ): Request {
        val params = mutableMapOf<String, String>()
        params["token"] = token
        return remoteUrlLoader.buildPostRequest(params)
    }

    /**
     * The only builder that asks for a GET request. The map keys follow the request names, so
     * appBranding goes under "branding" and appSchemeId under "scheme", even though the parameters
     * arrive in the other order.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun buildCheckExistsRequest(
        remoteUrlLoader: RemoteUrlLoader,
        email: String,
        appSchemeId: String,
        appBranding: String
    ): Request {
        // mutableMapOf keeps insertion order, so the loader receives email, branding and scheme in
        // that order.
        val params = mutableMapOf<String, String>()
        params["email"] = email
        params["branding"] = appBranding
        params["scheme"] = appSchemeId
        return remoteUrlLoader.buildGetRequest(params)
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun buildSignInRequest(
        remoteUrlLoader: RemoteUrlLoader,
        email: String,
        password: String,
        branding: String,
        scheme: String
    ): Request {
        val params = mutableMapOf<String, String>()
        params["email"] = email
        params["password"] = password
        params["branding"] = branding
        params["scheme"] = scheme
        // signIn and signUp send the same four keys and differ only in the parse type used by the
        // caller.
        return remoteUrlLoader.buildPostRequest(params)
    }

    /**
     * Builds exactly the same map as buildSignInRequest. A change to the keys or values of one
     * needs the same change here to keep both requests alike.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun buildSignUpRequest(
        remoteUrlLoader: RemoteUrlLoader,
        email: String,
        password: String,
        branding: String,
        scheme: String
    ): Request {
        val params = mutableMapOf<String, String>()
        params["email"] = email
        params["password"] = password
        params["branding"] = branding
        params["scheme"] = scheme
        return remoteUrlLoader.buildPostRequest(params)
    }

    /**
     * bytes() reads the whole body and consumes it. An OkHttp body can be read only once, so a
     * body passed here must not be read again. On malformed JSON, readValue throws and the
     * exception leaves this function.
     */
    internal fun parseDsInvitationTokenResponse(responseBody: ResponseBody): DsInvitationTokenResponse =
        ObjectMapperFactory.getObjectMapper().readValue(responseBody.bytes(), DsInvitationTokenResponse::class.java)

    /**
     * This parser and the two after it differ from parseDsInvitationTokenResponse only in the
     * target class, and each consumes the body the same way.
     */
    internal fun parseDsAccountLoginSignUpResponse(responseBody: ResponseBody): DsAccountLoginSignUpResponse =
        ObjectMapperFactory.getObjectMapper().readValue(responseBody.bytes(), DsAccountLoginSignUpResponse::class.java)

    internal fun parseDsPrireRoAccountExistsResponse(responseBody: ResponseBody): DsPrireRoAccountExistsResponse =
        ObjectMapperFactory.getObjectMapper().readValue(responseBody.bytes(), DsPrireRoAccountExistsResponse::class.java)

    internal fun parseDsPublicLoginExtraResponse(responseBody: ResponseBody): DsPublicLoginExtraResponse =
        ObjectMapperFactory.getObjectMapper().readValue(responseBody.bytes(), DsPublicLoginExtraResponse::class.java)

    /**
     * Used only through handleFailedResponse, so the same single-read rule applies to the
     * error body.
     */
    private fun parseServiceErrorInfo(responseBody: ResponseBody): ServiceErrorInfo =
        ObjectMapperFactory.getObjectMapper().readValue(responseBody.bytes(), ServiceErrorInfo::class.java)

    // Parses the error payload of a failed response; null when there is no body
    internal fun handleFailedResponse(response: Response) =
        response.body?.let { body ->
            parseServiceErrorInfo(body)
        }
}
