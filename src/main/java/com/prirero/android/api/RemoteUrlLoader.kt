/*
 * Builds GET and POST requests for one service endpoint and runs them on the calling thread,
 * blocking until the reply arrives. Every build resolves the endpoint against the shared baseUrl,
 * so baseUrl must be set before the first request is built. A GET carries its params as query
 * parameters and a POST as a URL-encoded form body.
 */
package com.prirero.android.api

import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Builds and runs the requests of one endpoint. Its URL is the endpoint resolved against baseUrl,
 * and every loader runs its requests through one shared OkHttpClient.
 */
class RemoteUrlLoader(private val endpoint: String) {

    fun buildGetRequest(params: Map<String, String>): Request {
        val url = endpointUrl()
        params.forEach { (name, value) -> url.addQueryParameter(name, value) }
        return Request.Builder().url(url.build()).build()
    }

    fun buildPostRequest(params: Map<String, String>): Request {
        val form = FormBody.Builder()
        params.forEach { (name, value) -> form.add(name, value) }
        return Request.Builder().url(endpointUrl().build()).post(form.build()).build()
    }

    fun execute(request: Request): Response = client.newCall(request).execute()

    private fun endpointUrl(): HttpUrl.Builder = baseUrl.toHttpUrl().newBuilder(endpoint)!!

    companion object {
        /**
         * The account service's base URL, ending in a slash. The app sets it before the first call.
         */
        @Volatile
        lateinit var baseUrl: String

        private val client = OkHttpClient()
    }
}
