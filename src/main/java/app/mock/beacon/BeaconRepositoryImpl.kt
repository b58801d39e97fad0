/*
 * Implements ApiClient by forwarding each call to BeaconUiApiService, filling in the beacon id,
 * install id, app id and an auth header taken from the datastore. Responses are handled in three
 * ways. Some methods return the decoded body directly. Others check a Retrofit Response and throw
 * HttpException on a non-2xx status, with 404 turned into 0 or false in a few places. Search and
 * article calls go through awaitResult and store cookies only when they succeed. The companion
 * builds "%s" URL templates once, and String.format fills each one with the beacon id on every
 * call.
 */
package app.mock.beacon

import app.docs.cookies.CookiePersister
import app.strings.AttachmentHelper
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.ArticleDetailsApi
import com.melvinia.beacon.internal.core.model.ArticleSearchResponseApi
import com.melvinia.beacon.internal.core.model.BeaconArticlesSuggestionConverter
import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.melvinia.beacon.internal.core.model.RegisterPushTokenRequestBodyApi
import com.melvinia.beacon.internal.core.model.SubscribePushRequestBodyApi
import com.melvinia.beacon.internal.data.remote.BeaconUiApiService
import com.melvinia.beacon.internal.domain.model.ArticleFeedbackBodyApi
import com.melvinia.beacon.internal.domain.model.ConversationBody
import com.melvinia.beacon.internal.domain.model.ConversationReplyBody
import com.melvinia.beacon.internal.domain.model.CustomerBody
import com.melvinia.beacon.internal.domain.model.CustomerStatus
import com.melvinia.beacon.internal.domain.model.TimelineEvent
import com.melvinia.beacon.model.BeaconUser
import model.Attachment
import model.FormFieldValues
import okhttp3.ResponseBody
import retrofit2.HttpException
import retrofit2.Response
import ru.gildor.coroutines.retrofit.Result
import ru.gildor.coroutines.retrofit.awaitResult
import ru.gildor.coroutines.retrofit.getOrThrow

class BeaconRepositoryImpl(
    private val datastore: BeaconDatastore,
    private val uiApiService: BeaconUiApiService,
    private val cookiePersister: CookiePersister,
    private val attachmentHelper: AttachmentHelper,
    private val articlesSuggestionConverter: BeaconArticlesSuggestionConverter,
) : ApiClient {

    /**
     * beaconUrl is just "%s", so a beacon id of "abc" gives the url "abc".
     */
    override suspend fun getBeacon() =
        uiApiService.beacon(url = String.format(beaconUrl, datastore.beaconId))

    /**
     * agentsUrl formats to "abc/agents" for id "abc", and only the items list of the decoded
     * response is returned.
     */
    override suspend fun getAgents() =
        uiApiService.agents(url = String.format(agentsUrl, datastore.beaconId)).items

    /**
     * Sends the auth header, the install id as the device id and the caller's user id, and returns
     * only the token field.
     */
    override suspend fun getChatToken(userId: String): String =
        uiApiService.chatToken(
            authHeader = buildAuthHeader(),
            beaconId = datastore.beaconId,
            userDeviceId = datastore.installId,
            reportedUserId = userId,
        ).token

    override suspend fun searchArticles(
        query: String,
        page: Int,
    ): ArticleSearchResponseApi {
        // awaitResult turns both HTTP error statuses and transport failures into Result values, so
        // every outcome is handled in the when below.
        val response = uiApiService.search(
            beaconId = datastore.beaconId,
            query = query,
            page = page,
        ).awaitResult()

        // Result.Error holds a non-2xx HttpException and Result.Exception a failure with no
        // response; both are rethrown, so callers see ordinary exceptions.
        return when (response) {
            is Result.Ok -> {
                // Cookies go to the persister only after a successful search and before the body
                // is returned; failed calls never reach it.
                cookiePersister.storeCookies(response.response)
                response.value
            }
            is Result.Error -> throw response.exception
            is Result.Exception -> throw response.exception
        }
    }

    /**
     * getOrThrow throws on an error status or a failure; otherwise each suggestion item is mapped
     * by the converter, keeping the list order.
     */
    override suspend fun getArticleSuggestions() =
        uiApiService.suggestions(url = String.format(suggestionsUrl, datastore.beaconId))
            .awaitResult()
            .getOrThrow()
            .items
            .map { articlesSuggestionConverter.map(it) }

    override suspend fun getConversationsCount(): Int {
        val response = uiApiService.conversationsCount(
            authHeader = buildAuthHeader(),
            beaconId = datastore.beaconId,
        )

        // A 2xx response with a null body also yields 0.
        return if (response.isSuccessful) {
            response.body()?.count ?: 0
        } else {
            if (response.code() == 404) {
                // A 404 counts as no conversations
                0
            } else {
                // Any non-2xx status other than 404 fails the call, carrying the response in the
                // exception.
                throw HttpException(response)
            }
        }
    }

    override suspend fun getConversation(conversationId: String) =
        uiApiService.conversation(
            authHeader = buildAuthHeader(),
            beaconId = datastore.beaconId,
            conversationId = conversationId,
        )

    private fun buildAuthHeader(): String {
        val email = datastore.email
        val signature = datastore.signature

        return if (datastore.authType == BeaconAuthType.basic || signature.isEmpty()) {
            "Beacon Email=$email,DeviceId=${datastore.installId}"
        } else {
            "Beacon Email=$email,Signature=$signature"
        }
    }

    /**
     * The install id is sent as the push token in the request body.
     */
    override suspend fun subscribeToConversation(conversationId: String): Boolean {
        val response = uiApiService.subscribeToConversation(
            authHeader = buildAuthHeader(),
            beaconId = datastore.beaconId,
            conversationId = conversationId,
            requestBody = SubscribePushRequestBodyApi(
                token = datastore.installId
            )
        )
        return if (response.isSuccessful) {
            true
        } else {
            // Reached only for non-2xx responses: a 404 returns false and any other status throws.
            isNotFound(response)
        }
    }

    /**
     * Unlike the thread attachment download, no auth header is sent, and the raw Response is
     * returned unchecked, so the caller handles its status and body.
     */
    override suspend fun downloadAttachment(attachmentId: String): Response<ResponseBody> =
        uiApiService.downloadAttachment(
            attachmentId = attachmentId,
        )

    /**
     * Needs no auth header; the beacon id and install id are the only inputs.
     */
    override suspend fun getAnonymousChatToken(): String {
        return uiApiService
            .anonymousChatToken(
                beaconId = datastore.beaconId,
                userDeviceId = datastore.installId,
            ).token
    }

    /**
     * Follows the same Result handling and cookie storage as searchArticles, with the install id
     * sent as the visitor id.
     */
    override suspend fun getArticle(articleId: String): ArticleDetailsApi {
        val response = uiApiService.article(
            beaconId = datastore.beaconId,
            articleId = articleId,
            visitorId = datastore.installId,
        ).awaitResult()

        return when (response) {
            is Result.Ok -> {
                cookiePersister.storeCookies(response.response)
                return response.value
            }
            is Result.Error -> throw response.exception
            is Result.Exception -> throw response.exception
        }
    }

    override suspend fun submitArticleFeedback(
        articleId: String,
        feedback: ArticleFeedbackBodyApi,
    ) {
        val response = uiApiService.articleFeedback(
            beaconId = datastore.beaconId,
            articleId = articleId,
            visitorId = datastore.installId,
            body = feedback,
        )
        // Success returns nothing, so only a non-2xx status is reported, as an HttpException.
        if (!response.isSuccessful) {
            throw HttpException(response)
        }
    }

    /**
     * Sent with the beacon id only, without an auth header; only the items list is returned.
     */
    override suspend fun getCustomFields() = uiApiService.customFields(datastore.beaconId).items

    override suspend fun createConversation(
        formFieldValues: FormFieldValues,
        tags: List<String>,
        timeline: List<TimelineEvent>,
        customFields: Map<String, String>,
    ): String {
        // Attachment ids are taken from each attachment's originalUri, and the timeline is
        // converted with the TimelineEvent helper before sending.
        val conversationBody =
            ConversationBody(
                name = formFieldValues.name,
                subject = formFieldValues.subject,
                message = formFieldValues.message,
                tags = tags,
                attachmentIds = formFieldValues.attachments.map { it.originalUri },
                timeline = TimelineEvent.convertTimelineEventListForApi(timeline),
                custom = customFields,
            )

        val response =
            uiApiService.createConversation(
                authHeader = buildAuthHeader(),
                beaconId = datastore.beaconId,
                requestBody = conversationBody,
            )

        // The elvis after the if covers two cases: a non-2xx status, and a 2xx response without a
        // Resource-ID header. Both throw HttpException with the response. OkHttp header lookup
        // ignores case.
        return if (response.isSuccessful) {
            response.headers().get("Resource-ID")
        } else {
            null
        } ?: throw HttpException(response)
    }

    override suspend fun uploadAttachment(attachment: Attachment): String {
        val authHeader = buildAuthHeader()
        // The attachment is wrapped as a multipart part under the form name "file".
        val fileBody =
            attachmentHelper.toMultipartPart(attachment.uri, attachment.name, "file")
        val result = uiApiService.uploadAttachment(authHeader, datastore.beaconId, fileBody)
        if (!result.isSuccessful) {
            throw HttpException(result)
        }
        // A successful upload that lacks the Resource-Id header is still treated as a failure.
        val resourceId =
            result.headers().get("Resource-Id")
                ?: throw HttpException(result)

        return resourceId
    }

    /**
     * Never returns true: it returns false for a 404 and throws HttpException for every other
     * code.
     */
    private fun isNotFound(response: Response<*>): Boolean {
        return if (response.code() == 404) {
            false
        } else {
            throw HttpException(response)
        }
    }

    /**
     * The page number is passed through unchanged, and the decoded response is returned as is.
     */
    override suspend fun getConversations(page: Int) =
        uiApiService.conversations(
            authHeader = buildAuthHeader(),
            beaconId = datastore.beaconId,
            page = page,
        )

    override suspend fun markThreadAsRead(
        conversationId: String,
        threadId: String,
    ) {
        val response = uiApiService.markConversationThreadAsRead(
            authHeader = buildAuthHeader(),
            beaconId = datastore.beaconId,
            conversationId = conversationId,
            threadId = threadId,
        )
        // Any non-2xx status throws; success returns nothing.
        if (!response.isSuccessful) {
            throw HttpException(response)
        }
    }

    override suspend fun sendReply(
        conversationId: String,
        text: String,
        attachments: List<String>,
    ) {
        // Attachment ids are sent as given, with the reply text, in a single
        // ConversationReplyBody.
        val response = uiApiService.sendReply(
            authHeader = buildAuthHeader(),
            beaconId = datastore.beaconId,
            conversationId = conversationId,
            requestBody =
            ConversationReplyBody(
                text = text,
                attachments = attachments,
            ),
        )
        if (!response.isSuccessful) {
            throw HttpException(response)
        }
    }

    /**
     * Name, company, job title, avatar and attributes are copied into the body, while the email
     * travels only in the auth header; only the returned status is kept.
     */
    override suspend fun identifyCustomer(user: BeaconUser): CustomerStatus {
        return uiApiService.identifyCustomer(
            authHeader = buildAuthHeader(),
            beaconId = datastore.beaconId,
            requestBody = CustomerBody(
                name = user.name,
                company = user.company,
                job_title = user.jobTitle,
                avatar = user.avatar,
                attributes = user.attributes
            )
        ).status
    }

    /**
     * Sends the auth header and returns the raw Response without checking its status.
     */
    override suspend fun downloadThreadAttachment(
        conversationId: String,
        attachmentId: String,
    ): Response<ResponseBody> =
        uiApiService.downloadThreadAttachment(
            authHeader = buildAuthHeader(),
            beaconId = datastore.beaconId,
            conversationId = conversationId,
            threadId = attachmentId,
        )

    /**
     * Conversation id and page are passed through, and the decoded response is returned unchanged.
     */
    override suspend fun getConversationThreads(
        conversationId: String,
        page: Int,
    ) = uiApiService.conversationThreads(
        authHeader = buildAuthHeader(),
        beaconId = datastore.beaconId,
        conversationId = conversationId,
        page = page,
    )

    /**
     * The FCM token goes in the body, with the install id and app id as parameters. A 2xx returns
     * true, a 404 false, and any other status throws through isNotFound.
     */
    override suspend fun registerPushToken(fcmToken: String): Boolean {
        val response = uiApiService.registerPushToken(
            authHeader =buildAuthHeader(),
            beaconId = datastore.beaconId,
            installId = datastore.installId,
            appId = datastore.appId,
            requestBody = RegisterPushTokenRequestBodyApi(fcmToken)
        )

        return if (response.isSuccessful) {
            true
        } else {
            isNotFound(response)
        }
    }

    /**
     * composeUrl is private, but the companion can still reach it. Every URL built here is relative
     * to the Retrofit base URL.
     */
    private class ApiUrls {
        /**
         * Simply invokes the lambda, so the resulting URL is exactly the string the path function
         * returns.
         */
        private fun composeUrl(path: () -> String): String = path()

        companion object {
            fun buildUrl(
                apiUrls: ApiUrls,
                path: () -> String,
            ): String = apiUrls.composeUrl(path)
        }
    }

    companion object {
        /**
         * Each template has one %s, which getBeacon, getAgents and getArticleSuggestions fill with
         * the beacon id.
         */
        private fun beaconPath() = "%s"

        private fun suggestionsPath() = "%s/docs/suggestions"

        private fun agentsPath() = "%s/agents"

        /**
         * The templates are built once, when the companion is initialised, and reused by every
         * instance.
         */
        private val urls = ApiUrls()
        private val beaconUrl = ApiUrls.buildUrl(urls, ::beaconPath)
        private val suggestionsUrl = ApiUrls.buildUrl(urls, ::suggestionsPath)
        private val agentsUrl = ApiUrls.buildUrl(urls, ::agentsPath)
    }
}
