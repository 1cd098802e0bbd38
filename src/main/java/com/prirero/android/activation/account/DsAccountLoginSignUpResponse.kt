package com.prirero.android.activation.account

/**
 * The singUp reply: the email of the account created.
 */
data class DsAccountLoginSignUpResponse(val email: String)
