/*
 * Loading and Error are typed Nothing, so with out T they fit a NetworkResult of any T.
 */
package com.prirero.android.models.result

/**
 * The state of one network call as its LiveData emits it: Loading first, then a single Success
 * or Error.
 */
sealed class NetworkResult<out T> {
    data object Loading : NetworkResult<Nothing>()

    data class Success<out T>(val data: T) : NetworkResult<T>()

    /**
     * code is the service's errorCode or the HTTP status, and null when no response came back.
     */
    data class Error(val exception: Throwable, val code: Int?) : NetworkResult<Nothing>()
}
