/*
 * Implements ChatApiClient over a Retrofit service. Every request carries a bearer token read from
 * ChatDatastore at the moment of the call. Most calls go through call, which turns a Retrofit
 * HttpException into ChatApiThrowable. The two calls that return a bare Response check the status
 * themselves, because Retrofit does not throw for those. Calls without a chat id parameter take
 * the chat id from the datastore.
 */
package com.melvinia.beacon.internal.data.remote.chat

import app.chat.store.ChatDatastore
import com.melvinia.beacon.internal.domain.model.TimelineEvent
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The chat server's REST API; every call carries the chat token.
 */
internal interface ChatApiService {
    /**
     * Each endpoint takes the full Authorization header value, which the client builds as "Bearer
     * <token>".
     */
    @POST("chats")
    suspend fun startChat(@Header("Authorization") token: String, @Body body: StartChatBody): ChatEnvelopeApi

    @GET("chats/{chatId}")
    suspend fun getChat(@Header("Authorization") token: String, @Path("chatId") chatId: String): ChatEnvelopeApi

    @GET("chats/{chatId}/events")
    suspend fun getEvents(@Header("Authorization") token: String, @Path("chatId") chatId: String): List<ChatEventApi>

    @GET("chats/{chatId}/events/{eventId}")
    suspend fun getEvent(
        @Header("Authorization") token: String,
        @Path("chatId") chatId: String,
        @Path("eventId") eventId: String
    ): ChatEventApi

    @POST("chats/{chatId}/events")
    suspend fun addEvent(
        @Header("Authorization") token: String,
        @Path("chatId") chatId: String,
        @Body event: ChatEventApi
    ): ChatEventApi

    @POST("chats/{chatId}/closed")
    suspend fun beaconClosed(@Header("Authorization") token: String, @Path("chatId") chatId: String): Response<Unit>

    @POST("chats/{chatId}/rating")
    suspend fun rate(
        @Header("Authorization") token: String,
        @Path("chatId") chatId: String,
        @Body body: ChatRatingRequestBodyApi
    ): Response<Unit>
}

data class StartChatBody(
    val id: String,
    val message: String,
    val events: List<Map<String, String>>,
    val appName: String?,
    val attributes: Map<String, String>
)

/**
 * [ChatApiClient] over [ChatApiService], for the chat in [ChatDatastore]; HTTP failures become
 * [ChatApiThrowable].
 */
internal class RetrofitChatApiClient(
    private val service: ChatApiService,
    private val chatDatastore: ChatDatastore
) : ChatApiClient {

    /**
     * A getter, not a stored value, so a token the datastore holds later is used on the next call.
     */
    private val token: String
        get() = "Bearer ${chatDatastore.chatToken}"

    /**
     * Only HttpException is translated; network and parsing exceptions pass through unchanged to
     * the caller.
     */
    private suspend fun <T> call(block: suspend () -> T): T =
        try {
            block()
        } catch (e: HttpException) {
            throw ChatApiThrowable(e.code(), e.message())
        }

    /**
     * Timeline events are flattened into string maps by TimelineEvent before they are sent.
     */
    override suspend fun startChat(
        chatId: String,
        message: String,
        events: List<TimelineEvent>,
        appName: String?,
        attributes: Map<String, String>
    ) = call { service.startChat(token, StartChatBody(chatId, message, TimelineEvent.convertTimelineEventListForApi(events), appName, attributes)) }

    /**
     * The returned event is ignored, but an HTTP failure still surfaces as ChatApiThrowable.
     */
    override suspend fun addMessage(chatId: String, id: String, body: String?) {
        call { service.addEvent(token, chatId, ChatEventApi(id, ChatEventType.message, body)) }
    }

    /**
     * The event takes the attachment's id as its own and carries that single attachment in its
     * list.
     */
    override suspend fun addAttachment(chatId: String, attachment: ChatAttachmentApi) =
        call { service.addEvent(token, chatId, ChatEventApi(attachment.id, ChatEventType.attachment, attachments = listOf(attachment))) }

    override suspend fun getChat(id: String) = call { service.getChat(token, id) }

    /**
     * The parameter is the event id; the chat id always comes from the datastore.
     */
    override suspend fun getChatEvent(id: String) = call { service.getEvent(token, chatDatastore.chatId, id) }

    override suspend fun getAllChatEvents() = call { service.getEvents(token, chatDatastore.chatId) }

    /**
     * Response<Unit> makes Retrofit return error statuses instead of throwing. The isSuccessful
     * check therefore raises ChatApiThrowable itself, outside call.
     */
    override suspend fun sendBeaconClosedEvent() {
        val response = service.beaconClosed(token, chatDatastore.chatId)
        if (!response.isSuccessful) throw ChatApiThrowable(response.code(), response.message())
    }

    /**
     * The rating request body takes comments first, then the numeric code.
     */
    override suspend fun rateChat(chatId: String, code: Int, comments: String?) {
        val response = service.rate(token, chatId, ChatRatingRequestBodyApi(comments, code))
        if (!response.isSuccessful) throw ChatApiThrowable(response.code(), response.message())
    }
}
