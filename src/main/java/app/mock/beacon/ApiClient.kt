/*
 * Declares the suspend calls the Beacon makes to its API: configuration, agents and custom fields,
 * articles and search, conversations with their threads and replies, customer identity,
 * attachments and chat tokens. Members without a body must be implemented by every client. The
 * four members at the end have default bodies, so a client overrides only the ones it serves.
 * Callers such as GetChatTokenUseCase choose which call to make and shape the result themselves.
 */
package app.mock.beacon

import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.core.model.ArticleDetailsApi
import com.melvinia.beacon.internal.core.model.ArticleSearchResponseApi
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.domain.model.ArticleFeedbackBodyApi
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.domain.model.BeaconConversationsApi
import com.melvinia.beacon.internal.domain.model.ConversationApi
import com.melvinia.beacon.internal.domain.model.ConversationThreadsApi
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.domain.model.CustomerStatus
import com.melvinia.beacon.internal.domain.model.TimelineEvent
import com.melvinia.beacon.model.BeaconUser
import model.Attachment
import model.FormFieldValues
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * The Beacon API: [BeaconRepositoryImpl] over the network, [MockBeaconApi] from fixed data.
 * Calls a client does not offer throw [UnsupportedOperationException].
 */
interface ApiClient {
    suspend fun getBeacon(): BeaconConfigApi
    suspend fun getAgents(): List<BeaconAgent>
    suspend fun getCustomFields(): List<CustomField>
    suspend fun uploadAttachment(attachment: Attachment): String
    /**
     * The result is nullable. GetChatTokenUseCase calls this with the datastore's install id when
     * the visitor has an email, and turns a null result into an empty string with orEmpty.
     */
    suspend fun getChatToken(userId: String): String?
    suspend fun getAnonymousChatToken(): String?
    suspend fun getArticle(articleId: String): ArticleDetailsApi
    suspend fun getArticleSuggestions(): List<ArticleApi>
    suspend fun searchArticles(query: String, page: Int): ArticleSearchResponseApi
    suspend fun getConversationsCount(): Int
    suspend fun getConversations(page: Int): BeaconConversationsApi
    suspend fun getConversation(conversationId: String): ConversationApi
    suspend fun getConversationThreads(conversationId: String, page: Int): ConversationThreadsApi
    suspend fun sendReply(conversationId: String, text: String, attachments: List<String>)
    suspend fun createConversation(
        formFieldValues: FormFieldValues,
        tags: List<String>,
        timeline: List<TimelineEvent>,
        customFields: Map<String, String>
    ): String
    suspend fun identifyCustomer(user: BeaconUser): CustomerStatus
    suspend fun submitArticleFeedback(articleId: String, feedback: ArticleFeedbackBodyApi)
    suspend fun markThreadAsRead(conversationId: String, threadId: String)

    /**
     * This returns a Boolean only when a client overrides it. Callers that may reach a client
     * without an override need to catch UnsupportedOperationException.
     */
    suspend fun subscribeToConversation(conversationId: String): Boolean =
        throw UnsupportedOperationException("subscribeToConversation")

    suspend fun registerPushToken(fcmToken: String): Boolean =
        throw UnsupportedOperationException("registerPushToken")

    /**
     * Returns the raw Retrofit Response, so the caller checks its status and must read and close
     * the ResponseBody itself.
     */
    suspend fun downloadAttachment(attachmentId: String): Response<ResponseBody> =
        throw UnsupportedOperationException("downloadAttachment")

    suspend fun downloadThreadAttachment(conversationId: String, attachmentId: String): Response<ResponseBody> =
        throw UnsupportedOperationException("downloadThreadAttachment")
}
