/*
 * Declares JSON conversion: a Retrofit converter factory for network bodies, and per-type adapters
 * that write strings and read from strings or okio sources.
 */
package json

import java.io.IOException
import okio.BufferedSource
import retrofit2.Converter

/**
 * JSON encoding for stored values and network bodies.
 */
interface JsonParser {
    fun getConverterFactory(): Converter.Factory

    fun <T> adapterFor(type: Class<T>): JsonCodecAdapter
}

interface JsonCodecAdapter {
    fun toJson(value: Any?): String

    fun fromJson(json: String): Any?

    @Throws(IOException::class)
    fun fromJsonSource(jsonSource: BufferedSource): Any?
}
