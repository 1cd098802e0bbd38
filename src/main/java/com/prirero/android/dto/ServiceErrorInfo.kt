package com.prirero.android.dto

/**
 * The error reply that the service sends in the body of a failed response.
 */
data class ServiceErrorInfo(val errorText: String, val errorCode: Int)
