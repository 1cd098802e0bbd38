package com.prirero.android.activation.account

/**
 * After signIn the temporary PIN token, after validateTokenInvitation the confirmed token.
 */
data class DsInvitationTokenResponse(val token: String)
