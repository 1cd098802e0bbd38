package com.prirero.android.activation.account

/**
 * The signUp reply: the email of the account created.
 */
data class DsAccountLoginSignUpResponse(val email: String)
