/*
 * Runs the five account calls in the order the service needs them, including a signIn with a wrong
 * password, and prints every value each LiveData emits. awaitResults, defined here, also serves
 * the tests.
 */
package com.prirero.android.activation.account

import android.os.Looper
import androidx.lifecycle.LiveData
import com.prirero.android.api.RemoteUrlLoader
import com.prirero.android.models.result.NetworkResult
import com.prirero.android.stubs.StandInAccountServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The example: the five account calls, made as app code makes them, against the stand-in account
 * service. It prints what each call's LiveData emits. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner::class)
class AccountExample {
    @Test
    fun run() {
        val server = StandInAccountServer()
        RemoteUrlLoader.baseUrl = server.start()
        try {
            val model = AccountDataModel(AccountNetworkDataSource())
            val email = "ada@example.com"
            show("checkExists", model.checkExists(email, "scheme-1", "brand-1"))
            show("signUp", model.signUp(email, "secret", "brand-1", "scheme-1"))
            show("checkExists", model.checkExists(email, "scheme-1", "brand-1"))
            show("signIn with a wrong password", model.signIn(email, "guess", "brand-1", "scheme-1"))
            // The !! stops the run when signIn fails, because no later call can work without the
            // PIN token.
            val pinToken = show("signIn", model.signIn(email, "secret", "brand-1", "scheme-1"))!!.token
            val code = server.outbox.getValue(email)
            println("mail to $email: your code is $code")
            val token = show("validateTokenInvitation", model.validateTokenInvitation(code, pinToken))!!.token
            show("revokeTokenInvitation", model.revokeTokenInvitation(token))
        } finally {
            server.shutdown()
        }
    }

    private fun <T> show(call: String, liveData: LiveData<out NetworkResult<T>>): T? {
        val results = liveData.awaitResults()
        println("$call: ${results.joinToString(" -> ")}")
        // A failed call gives null, and its Error is already in the printed line.
        return (results.last() as? NetworkResult.Success)?.data
    }
}

/**
 * Observes the LiveData with observeForever and idles the main looper until a value other than
 * Loading arrives, for ten seconds at most. Gives every value seen, in order.
 */
fun <T> LiveData<out NetworkResult<T>>.awaitResults(): List<NetworkResult<T>> {
    val results = mutableListOf<NetworkResult<T>>()
    // Values are collected on the test thread, which Robolectric runs as the main thread.
    observeForever { results += it }
    // 1000 rounds of 10 ms bound the wait at about ten seconds; after that the list is returned as
    // it stands, and the callers' assertions report what is missing.
    repeat(1000) {
        if (results.lastOrNull().let { it != null && it != NetworkResult.Loading }) return results
        // Each round runs the tasks queued on Robolectric's main looper, so a value posted there
        // reaches the observer.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    return results
}
