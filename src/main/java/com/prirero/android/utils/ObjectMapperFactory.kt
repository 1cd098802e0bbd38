/*
 * Gives every caller the same Jackson mapper, built once with the Kotlin module so that data
 * classes are filled through their constructors.
 */
package com.prirero.android.utils

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

/**
 * One shared ObjectMapper that reads the JSON replies into Kotlin data classes. Properties that a
 * class lacks are ignored.
 */
object ObjectMapperFactory {
    private val objectMapper: ObjectMapper = jacksonObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    fun getObjectMapper(): ObjectMapper = objectMapper
}
