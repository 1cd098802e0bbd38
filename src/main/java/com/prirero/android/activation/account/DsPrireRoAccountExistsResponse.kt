package com.prirero.android.activation.account

/**
 * The checkExists reply: whether an account with that email, branding and scheme exists.
 */
data class DsPrireRoAccountExistsResponse(val exists: Boolean)
