/*
 * Gives the network data sources their two dispatchers and one helper that turns an OkHttp
 * Response into parsed data or into whatever the failure handler builds. The constants name the
 * paths that the subclasses request.
 */
package com.prirero.android.modules

import kotlinx.coroutines.CoroutineDispatcher

import okhttp3.Response
import okhttp3.ResponseBody

/**
 * Base of the network data sources: results are set on uiDispatcher, requests run on
 * ioDispatcher.
 */
abstract class BaseNetworkDataSource(
    protected val uiDispatcher: CoroutineDispatcher,
    protected val ioDispatcher: CoroutineDispatcher
) {
    /**
     * A successful response gives its body read by parse, or null when it has no body; any other
     * gives onFailure(response). The result is Any? because callers tell the types apart with is.
     */
    protected fun handleResponse(
        response: Response,
        parse: (ResponseBody) -> Any?,
        onFailure: (Response) -> Any?
    ): Any? = if (response.isSuccessful) response.body?.let(parse) else onFailure(response)

    /**
     * None of the paths starts with a slash, so each one resolves under baseUrl's path rather than
     * replacing it.
     */
    companion object {
        // Endpoint paths of the account service, resolved against RemoteUrlLoader.baseUrl.
        const val API_CHECK_EXISTS = "account/exists"
        const val API_SIGNIN = "account/signin"
        const val API_SIGNUP = "account/signup"
        const val API_TOKEN_VALIDATE = "token/validate"
        const val API_TOKEN_REVOKE = "token/revoke"
    }
}
