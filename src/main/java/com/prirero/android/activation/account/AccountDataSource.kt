/*
 * Declares the account calls that a data source must provide. Each call takes the RemoteUrlLoader
 * for its endpoint plus the request fields, and returns LiveData that delivers a NetworkResult
 * wrapping the typed response.
 */
package com.prirero.android.activation.account

import androidx.lifecycle.LiveData
import com.prirero.android.activation.DsPublicLoginExtraResponse
import com.prirero.android.api.RemoteUrlLoader
import com.prirero.android.models.result.NetworkResult

interface AccountDataSource {
    /**
     * The out projection lets implementations return LiveData of a NetworkResult subtype.
     */
    fun checkExists(remoteUrlLoader: RemoteUrlLoader, email: String, appSchemeId: String, appBranding: String): LiveData<out NetworkResult<DsPrireRoAccountExistsResponse>>
    fun revokeTokenInvitation(remoteUrlLoader: RemoteUrlLoader, token: String): LiveData<out NetworkResult<DsPublicLoginExtraResponse>>
    /**
     * signIn and validateTokenInvitation both yield DsInvitationTokenResponse, so callers can
     * handle them alike.
     */
    fun signIn(remoteUrlLoader: RemoteUrlLoader, email: String, password: String, branding: String, scheme: String): LiveData<out NetworkResult<DsInvitationTokenResponse>>
    fun signUp(remoteUrlLoader: RemoteUrlLoader, email: String, password: String, branding: String, scheme: String): LiveData<out NetworkResult<DsAccountLoginSignUpResponse>>
    fun validateTokenInvitation(remoteUrlLoader: RemoteUrlLoader, codeDigits: String, temporaryPinToken: String): LiveData<out NetworkResult<DsInvitationTokenResponse>>
}
