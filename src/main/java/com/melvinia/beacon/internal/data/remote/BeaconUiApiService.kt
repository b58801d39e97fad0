/*
 * Retrofit interface for the Beacon REST API. Annotated paths resolve against the base URL, while
 * @Url methods take a URL from the caller. Suspend methods that return a model give the parsed
 * body and throw HttpException on a non-2xx status. Methods that return Response leave the status
 * for the caller to check. Methods that return Call send nothing until execute or enqueue is
 * called. Calls for a user get the Authorization header as an argument, so the caller builds it
 * each time.
 */
package com.melvinia.beacon.internal.data.remote

import com.melvinia.beacon.internal.core.model.ArticleDetailsApi
import com.melvinia.beacon.internal.core.model.ArticleSearchResponseApi
import com.melvinia.beacon.internal.core.model.ArticleSuggestionsResponseApi
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.model.RegisterPushTokenRequestBodyApi
import com.melvinia.beacon.internal.core.model.SubscribePushRequestBodyApi
import com.melvinia.beacon.internal.domain.model.AgentsApi
import com.melvinia.beacon.internal.domain.model.ArticleFeedbackBodyApi
import com.melvinia.beacon.internal.domain.model.BeaconConversationsApi
import com.melvinia.beacon.internal.domain.model.BeaconConversationsCountApi
import com.melvinia.beacon.internal.domain.model.ConversationApi
import com.melvinia.beacon.internal.domain.model.ConversationBody
import com.melvinia.beacon.internal.domain.model.ConversationReplyBody
import com.melvinia.beacon.internal.domain.model.ConversationThreadsApi
import com.melvinia.beacon.internal.domain.model.CustomFieldApi
import com.melvinia.beacon.internal.domain.model.CustomerBody
import com.melvinia.beacon.internal.domain.model.CustomerResponseApi
import com.melvinia.beacon.internal.domain.model.TokenApi
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * The Beacon REST API, relative to the API base URL; user calls carry the Beacon auth header.
 */
interface BeaconUiApiService {

    /**
     * The caller passes the whole config URL, which Retrofit resolves against the base URL if it
     * is relative.
     */
    @GET
    suspend fun beacon(@Url url: String): BeaconConfigApi

    @GET
    suspend fun agents(@Url url: String): AgentsApi

    /**
     * Returns a Call rather than suspending, so the caller picks a synchronous or asynchronous
     * execution.
     */
    @GET
    fun suggestions(@Url url: String): Call<ArticleSuggestionsResponseApi>

    /**
     * The page is 1-based in PagingApi's defaults, and the response's hasMore tells whether to ask
     * for the next one.
     */
    @GET("{beaconId}/docs/search")
    fun search(
        @Path("beaconId") beaconId: String,
        @Query("query") query: String,
        @Query("page") page: Int
    ): Call<ArticleSearchResponseApi>

    /**
     * The visitor id goes as a query parameter, and no Authorization header is sent.
     */
    @GET("{beaconId}/docs/articles/{articleId}")
    fun article(
        @Path("beaconId") beaconId: String,
        @Path("articleId") articleId: String,
        @Query("visitorId") visitorId: String
    ): Call<ArticleDetailsApi>

    /**
     * Response<Unit> discards any body, so success is read only from the status code.
     */
    @POST("{beaconId}/docs/articles/{articleId}/feedback")
    suspend fun articleFeedback(
        @Path("beaconId") beaconId: String,
        @Path("articleId") articleId: String,
        @Query("visitorId") visitorId: String,
        @Body body: ArticleFeedbackBodyApi
    ): Response<Unit>

    /**
     * Takes the Authorization header and the user id, while the anonymous variant below sends only
     * the device id.
     */
    @GET("{beaconId}/chat/token")
    suspend fun chatToken(
        @Header("Authorization") authHeader: String,
        @Path("beaconId") beaconId: String,
        @Query("deviceId") userDeviceId: String,
        @Query("userId") reportedUserId: String
    ): TokenApi

    @GET("{beaconId}/chat/token/anonymous")
    suspend fun anonymousChatToken(
        @Path("beaconId") beaconId: String,
        @Query("deviceId") userDeviceId: String
    ): TokenApi

    @GET("{beaconId}/contact/fields")
    suspend fun customFields(@Path("beaconId") beaconId: String): CustomFieldApi

    /**
     * PUT replaces the customer record of the authenticated user with the request body.
     */
    @PUT("{beaconId}/customer")
    suspend fun identifyCustomer(
        @Header("Authorization") authHeader: String,
        @Path("beaconId") beaconId: String,
        @Body requestBody: CustomerBody
    ): CustomerResponseApi

    /**
     * Returns Response, so a non-2xx count does not throw, and the caller must check isSuccessful
     * before reading the body.
     */
    @GET("{beaconId}/conversations/count")
    suspend fun conversationsCount(
        @Header("Authorization") authHeader: String,
        @Path("beaconId") beaconId: String
    ): Response<BeaconConversationsCountApi>

    /**
     * One page of the user's conversations, chosen by the page query parameter.
     */
    @GET("{beaconId}/conversations")
    suspend fun conversations(
        @Header("Authorization") authHeader: String,
        @Path("beaconId") beaconId: String,
        @Query("page") page: Int
    ): BeaconConversationsApi

    @GET("{beaconId}/conversations/{conversationId}")
    suspend fun conversation(
        @Header("Authorization") authHeader: String,
        @Path("beaconId") beaconId: String,
        @Path("conversationId") conversationId: String
    ): ConversationApi

    @GET("{beaconId}/conversations/{conversationId}/threads")
    suspend fun conversationThreads(
        @Header("Authorization") authHeader: String,
        @Path("beaconId") beaconId: String,
        @Path("conversationId") conversationId: String,
        @Query("page") page: Int
    ): ConversationThreadsApi

    @POST("{beaconId}/conversations")
    suspend fun createConversation(
        @Header("Authorization") authHeader: String,
        @Path("beaconId") beaconId: String,
        @Body requestBody: ConversationBody
    ): Response<Unit>

    @POST("{beaconId}/conversations/{conversationId}/reply")
    suspend fun sendReply(
        @Header("Authorization") authHeader: String,
        @Path("beaconId") beaconId: String,
        @Path("conversationId") conversationId: String,
        @Body requestBody: ConversationReplyBody
    ): Response<Unit>

    /**
     * Marks one thread of the conversation as read, and the empty body is discarded.
     */
    @PUT("{beaconId}/conversations/{conversationId}/threads/{threadId}/read")
    suspend fun markConversationThreadAsRead(
        @Header("Authorization") authHeader: String,
        @Path("beaconId") beaconId: String,
        @Path("conversationId") conversationId: String,
        @Path("threadId") threadId: String
    ): Response<Unit>

    /**
     * Subscribes the given push token to updates for one conversation.
     */
    @POST("{beaconId}/conversations/{conversationId}/subscribe")
    suspend fun subscribeToConversation(
        @Header("Authorization") authHeader: String,
        @Path("beaconId") beaconId: String,
        @Path("conversationId") conversationId: String,
        @Body requestBody: SubscribePushRequestBodyApi
    ): Response<Unit>

    @Multipart
    @POST("{beaconId}/attachments")
    suspend fun uploadAttachment(
        @Header("Authorization") authHeader: String,
        @Path("beaconId") beaconId: String,
        @Part file: MultipartBody.Part
    ): Response<Unit>

    @GET("attachments/{attachmentId}")
    suspend fun downloadAttachment(@Path("attachmentId") attachmentId: String): Response<ResponseBody>

    /**
     * Downloads a thread's attachment with the user's auth, and the caller reads the raw body.
     */
    @GET("{beaconId}/conversations/{conversationId}/attachments/{threadId}")
    suspend fun downloadThreadAttachment(
        @Header("Authorization") authHeader: String,
        @Path("beaconId") beaconId: String,
        @Path("conversationId") conversationId: String,
        @Path("threadId") threadId: String
    ): Response<ResponseBody>

    /**
     * Registers the push token under the install id as a path segment, with appId sent as a query
     * parameter.
     */
    @POST("{beaconId}/devices/{installId}")
    suspend fun registerPushToken(
        @Header("Authorization") authHeader: String,
        @Path("beaconId") beaconId: String,
        @Path("installId") installId: String,
        @Query("appId") appId: String,
        @Body requestBody: RegisterPushTokenRequestBodyApi
    ): Response<Unit>
}
