package ru.gildor.coroutines.retrofit

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/*
 * Stand-in for ru.gildor.coroutines:kotlin-coroutines-retrofit (not served): awaitResult and its
 * Result, the part the help SDK's Retrofit client uses, over Retrofit's own Call.enqueue.
 */

sealed class Result<out T : Any> {
    data class Ok<out T : Any>(val value: T, val response: okhttp3.Response) : Result<T>()
    data class Error(val exception: HttpException, val response: okhttp3.Response) : Result<Nothing>()
    data class Exception(val exception: Throwable) : Result<Nothing>()
}

fun <T : Any> Result<T>.getOrThrow(): T = when (this) {
    is Result.Ok -> value
    is Result.Error -> throw exception
    is Result.Exception -> throw exception
}

/**
 * Runs the call and gives its outcome as a [Result] instead of throwing.
 */
suspend fun <T : Any> Call<T>.awaitResult(): Result<T> = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation { cancel() }
    enqueue(object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            val body = response.body()
            continuation.resume(
                when {
                    response.isSuccessful && body != null -> Result.Ok(body, response.raw())
                    response.isSuccessful -> Result.Exception(NullPointerException("Response body is null"))
                    else -> Result.Error(HttpException(response), response.raw())
                }
            )
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            if (continuation.isCancelled) return
            continuation.resume(Result.Exception(t))
        }
    })
}
