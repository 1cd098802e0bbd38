/*
 * Sends each account request to the wrapped data source with a new RemoteUrlLoader built from the
 * matching BaseNetworkDataSource endpoint constant. Arguments pass through unchanged, and the data
 * source's LiveData is returned as is.
 */
package com.prirero.android.activation.account

import com.prirero.android.api.RemoteUrlLoader
import com.prirero.android.modules.BaseNetworkDataSource

/**
 * Because T is declared out, a model over a subtype of AccountDataSource can stand where a model
 * over AccountDataSource is expected.
 */
class AccountDataModel<out T : AccountDataSource>(private val dataSource: T) {
    fun checkExists(email: String, appSchemeId: String, appBranding: String) =
        dataSource.checkExists(RemoteUrlLoader(BaseNetworkDataSource.API_CHECK_EXISTS), email, appSchemeId, appBranding)

    fun revokeTokenInvitation(token: String) =
        dataSource.revokeTokenInvitation(RemoteUrlLoader(BaseNetworkDataSource.API_TOKEN_REVOKE), token)

    /**
     * Branding comes before scheme here, but checkExists takes scheme before branding. All are
     * plain Strings, so swapping them still compiles.
     */
    fun signIn(email: String, password: String, branding: String, scheme: String) =
        dataSource.signIn(RemoteUrlLoader(BaseNetworkDataSource.API_SIGNIN), email, password, branding, scheme)

    fun signUp(email: String, password: String, branding: String, scheme: String) =
        dataSource.signUp(RemoteUrlLoader(BaseNetworkDataSource.API_SIGNUP), email, password, branding, scheme)

    fun validateTokenInvitation(codeDigits: String, temporaryPinToken: String) =
        dataSource.validateTokenInvitation(RemoteUrlLoader(BaseNetworkDataSource.API_TOKEN_VALIDATE), codeDigits, temporaryPinToken)
}
