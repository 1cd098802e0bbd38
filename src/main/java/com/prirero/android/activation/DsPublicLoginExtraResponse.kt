package com.prirero.android.activation

/**
 * The revokeTokenInvitation reply: the email of the account whose token was revoked.
 */
data class DsPublicLoginExtraResponse(val email: String)
