package com.prirero.android.activation.account

/**
 * After singIn the temporary PIN token, after validateTokenInvitation the confirmed token.
 */
data class DsInvitationTokenResponse(val token: String)
