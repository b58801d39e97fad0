/*
 * Builds one shared Moshi instance and exposes it in two ways: as a Retrofit converter factory,
 * and as per-type adapters that turn values to and from JSON strings or Okio sources. Each
 * MoshiJsonAdapter resolves its Moshi adapter from that same instance when it is created. The
 * converter and every adapter therefore apply the same set of registered adapters.
 */
package app.attributes

import com.melvinia.beacon.internal.core.model.adapter.BeaconCoreMoshiAdapters
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException
import json.JsonCodecAdapter
import json.JsonParser
import okio.BufferedSource
import retrofit2.Converter
import retrofit2.converter.moshi.MoshiConverterFactory

object MoshiJsonCodec : JsonParser {

    /**
     * The library adapters are added before KotlinJsonAdapterFactory, and Moshi tries adapters in
     * the order they were added. The reflective factory therefore only handles types that none of
     * the earlier adapters claims.
     */
    private val moshi: Moshi =
        Moshi.Builder()
            .apply {
                BeaconCoreMoshiAdapters.get().forEach {
                    this.add(it)
                }
            }
            .add(
                KotlinJsonAdapterFactory()
            )
            .build()

    private val converterFactory: Converter.Factory = MoshiConverterFactory.create(moshi)

    override fun getConverterFactory(): Converter.Factory =
        converterFactory

    override fun <T> adapterFor(type: Class<T>): MoshiJsonAdapter<T> =
        MoshiJsonAdapter(type)

    fun parameterizedAdapterFor(type: Class<*>, vararg typeArgs: Class<*>): MoshiJsonAdapter<Any> =
        MoshiJsonAdapter(type, *typeArgs)

    class MoshiJsonAdapter<T>(
        type: Class<*>,
        vararg typeArgs: Class<*>
    ) : JsonCodecAdapter {

        private val adapter: JsonAdapter<Any> =
            if (typeArgs.isEmpty())
                MoshiJsonCodec.moshi.adapter<Any>(type)
            else {
                // For typeArgs Map, String, String this resolves Map<String, String>. Without
                // typeArgs, the raw class from the first branch is used.
                val returnType = Types.newParameterizedType(type, *typeArgs)
                MoshiJsonCodec.moshi.adapter<Any>(returnType)
            }

        override fun toJson(value: Any?): String =
            adapter.toJson(value)

        @Suppress("UNCHECKED_CAST")
        override fun fromJson(json: String): T? =
            adapter.fromJson(json) as T?

        @Throws(IOException::class)
        override fun fromJsonSource(jsonSource: BufferedSource): Any? =
            adapter.fromJson(jsonSource)
    }
}
