/*
 * Implements ApiClient by returning fixed JSON payloads, kept as constants in the companion object
 * and decoded on each call through MoshiJsonCodec adapters into the API model types. Most methods
 * first suspend for 1500 ms through delayBriefly. The two token methods skip the delay, and the
 * article suggestion and search methods decode before waiting rather than after. No state is kept
 * between calls. Ids, pages, queries and bodies passed in never select or change a response, so
 * repeated calls return equal data. Write-style calls only wait and then return a fixed id, status
 * or true.
 */
package app.mock.beacon

import json.JsonParser
import app.attributes.MoshiJsonCodec
import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.core.model.ArticleDetailsApi
import com.melvinia.beacon.internal.core.model.ArticleSearchResponseApi
import com.melvinia.beacon.internal.core.model.ArticleSuggestionsResponseApi
import com.melvinia.beacon.internal.core.model.BeaconArticlesSuggestionConverter
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.domain.model.AgentsApi
import com.melvinia.beacon.internal.domain.model.ArticleFeedbackBodyApi
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.domain.model.BeaconConversationsApi
import com.melvinia.beacon.internal.domain.model.BeaconConversationsCountApi
import com.melvinia.beacon.internal.domain.model.ConversationApi
import com.melvinia.beacon.internal.domain.model.ConversationThreadsApi
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.domain.model.CustomFieldApi
import com.melvinia.beacon.internal.domain.model.CustomerStatus
import com.melvinia.beacon.internal.domain.model.TimelineEvent
import com.melvinia.beacon.internal.domain.model.TokenApi
import com.melvinia.beacon.model.BeaconUser
import kotlinx.coroutines.delay
import model.Attachment
import model.FormFieldValues

/**
 * Each override below builds its result from the companion constants, so a caller sees the same
 * conversations, articles and agents whatever arguments it passes.
 */
class MockBeaconApi(
    private val parser: JsonParser
) : ApiClient {

    /**
     * The payloads are raw-string compile-time constants, so the indentation and line breaks
     * inside them become part of each string. JSON allows whitespace between tokens, so this extra
     * text does not change what the adapters decode.
     */
    companion object {
        /**
         * Decoded into TokenApi by both getChatToken and getAnonymousChatToken. Its "token" value
         * is what they return, because their fallback strings apply only when decoding gives null
         * or a null token.
         */
        private const val tokenJson = """
        {
            "token":"YOUR_CHAT_TOKEN"
        }
        """

        /**
         * Decoded by getBeacon into BeaconConfigApi, with the display, messaging and labels
         * objects as nested values. docsEnabled, messagingEnabled and chatEnabled are all true,
         * and contactForm allows attachments and custom fields, so those options are switched on
         * in the decoded config.
         */
        private const val beaconConfigJson = """
        {
            "id": "beaconId",
            "name":"Beacon 1",
            "display": {
                "style":"iconAndText",
                "text":"text label",
                "textAlign":"left",
                "iconImage":"beacon",
                "color":"#32a8d9",
                "postiton":"right",
                "zIndex":1050,
                "showPoweredBy":true
            },
            "docsEnabled":true,
            "messagingEnabled": true,
            "messaging": {
                "expectedResponseTime": "hrs",
                "authType":"basic",
                "chatEnabled":true,
                "contactForm":{
                    "showName":false,
                    "showSubject":false,
                    "allowAttachments":true,
                    "customFieldsEnabled":true
                }
            },
            "labels": {
                "searchLabel":"What can we help you with?",
                "noResultsLabel":"Our own text for no results"
            }
         }
        """

        /**
         * Returned by getArticle for every articleId. The "text" field carries HTML markup, and
         * "related" lists two linked articles, each with an id, name and url.
         */
        private const val articleDetailsJson = """
            {
                "id":"52b467e9e4b0a3b4e5ec644c",
                "name":"Manage multiple Docs sites",
                "text":"<html><body><p> You might want to create different Docs ss.&nbsp</p></body></html>",
                "related":[
                    {
                        "id":"524db929e4b0c2199a391f39",
                        "name":"Email commands ",
                        "url":"http://docs.support.example/article/43-email-commands"
                    },
                    {
                        "id":"52b5b007e4b0a3b4e5ec64da",
                        "name":"How mailboxes work in Help Scout",
                        "url":"http://docs.support.example/article/231-mailboxes"
                    }
                ],
                "url":"http://docs.support.example/article/229-multiple-docs-sites"
            }
        """

        /**
         * Five suggestions: three of type "article", whose nested suggestion has id, name and url,
         * and two of type "link", whose nested suggestion has only url and text.
         * getArticleSuggestions turns each one into an ArticleApi through
         * BeaconArticlesSuggestionConverter.
         */
        private const val articleSuggestionsJson = """
            {"items":[{"type":"article","suggestion":{"id":"54f0a3e8e4b086c0c096a1de","name":"Mock working with variables","url":"http://docs.vendor.example/article/468-variables"}},{"type":"article","suggestion":{"id":"525552b4e4b0fc33a10a7ca1","name":"Forward from Outlook.com and Office365","url":"http://docs.vendor.example/article/76-office-outlook-forwarding"}},{"type":"article","suggestion":{"id":"525216e7e4b00055e61de9d4","name":"Enable and respond to email notifications","url":"http://docs.vendor.example/article/67-email-notifications"}},{"type":"link","suggestion":{"url":"http://www.support.example","text":"Help Scout"}},{"type":"link","suggestion":{"url":"http://bbc.co.uk","text":"BBC News"}}]}
        """

        /**
         * searchArticles ignores its query and page, so every search returns these two items. The
         * paging block also stays fixed at page 1 of 4, with a count of 75 and pageSize 20,
         * whatever page was requested.
         */
        private const val articleSearchJson = """
        {
           "items":[
              {
                 "id":"524db929e4b0c2199a391f39",
                 "name":"Mock Email commands ",
                 "preview":"Email commands allow you to update Help Scout conversations via your email client...",
                 "url":"http://docs.support.example/article/43-email-commands"
              },
              {
                 "id":"52b5b007e4b0a3b4e5ec64da",
                 "name":"Mock How mailboxes work in Help Scout",
                 "preview":"A mailbox in Help Scout is like any other inbox: it holds email. Your support team will work ...",
                 "url":"http://docs.support.example/article/231-mailboxes"
              }
           ],
           "paging" : {
              "page" : 1,
              "pages" : 4,
              "pageSize" : 20,
              "count" : 75
           }
        }
        """

        /**
         * Returned by getConversations for every page. Each of the two conversations has a
         * subject, a threadCount, first and last thread previews with their authors, and a
         * participant list. The paging count of 75 matches conversationsCountJson.
         */
        private const val conversationsJson = """
        {
           "items":[
              {
                 "id":1234,
                 "threadCount": 5,
                 "subject":"Mock I need help!",
                 "firstThread": {
                    "preview": "I’d like a refund for this month’s subscription as your service has been consistenly crashing",
                    "createdAt": "2015-06-12T11:39:00Z",
                    "createdBy": {
                        "type": "customer",
                        "name": "Olive Harper",
                        "initials": "OH",
                        "image": "https://assets.support.example/users/4.541.png"
                    }
                 },
                 "lastThread": {
                    "preview": "Mock Sorry About that, it looks like",
                    "createdAt": "2015-06-12T10:35:00Z",
                    "createdBy": {
                        "type": "user",
                        "name": "Ivan Marsh",
                        "initials": "IM",
                        "image": "https://assets.support.example/users/4.541.png"
                    }
                 },
                 "participants": [
                    {
                      "name":"Ivan Marsh",
                      "initials":"IM",
                      "image":"https://cdn.support.example/users/120359.49685.png"
                    },
                    {
                      "name":"Lena Ortiz",
                      "initials":"LO",
                      "image":"https://cdn.support.example/users/120359.49685.png"
                    }
                 ]
              },
              {
                 "id":1234,
                 "threadCount": 5,
                 "subject":"I need help!",
                 "firstThread": {
                    "preview": "I need help adding a team member",
                    "createdAt": "2015-06-12T11:39:00Z",
                    "createdBy": {
                        "type": "customer",
                        "name": "Olive Harper",
                        "initials": "OH",
                        "image": "https://assets.support.example/users/4.541.png"
                    }
                 },
                 "lastThread": {
                    "preview": "Sorry About that, it looks like",
                    "createdAt": "2015-06-12T10:35:00Z",
                    "createdBy": {
                        "type": "user",
                        "name": "Ivan Marsh",
                        "initials": "IM",
                        "image": "https://assets.support.example/users/4.541.png"
                    }
                 },
                 "participants": [
                    {
                      "name":"Ivan Marsh",
                      "initials":"IM",
                      "image":"https://cdn.support.example/users/120359.49685.png"
                    },
                    {
                      "name":"Lena Ortiz",
                      "initials":"LO",
                      "image":"https://cdn.support.example/users/120359.49685.png"
                    }
                 ]
              }
           ],
           "paging" : {
              "page" : 1,
              "pages" : 4,
              "pageSize" : 20,
              "count" : 75
           }
        }


            """

        /**
         * Three message threads with millisecond timestamps and empty attachment lists, all with
         * "customerViewed" false. Their paging reports page 3 of 4 with pageSize 10 and count 32,
         * so a caller always gets this same page back whatever page number it asks for.
         */
        private const val threadsJson = """
           {
            "items": [{
                "id": 1637063678,
                "createdAt": "2018-06-08T09:19:16.000Z",
                "body": "Best",
                "type": "message",
                "customerViewed": false,
                "preview": "Best",
                "createdBy": {
                    "type": "self",
                    "name": "Sam",
                    "initials": "S",
                    "image": "https://cdn.support.example/customer-avatar/07.png"
                },
                "attachments": []
            }, {
                "id": 1637059200,
                "createdAt": "2018-06-08T09:16:11.000Z",
                "body": "Test",
                "type": "message",
                "customerViewed": false,
                "preview": "Test",
                "createdBy": {
                    "type": "self",
                    "name": "Sam",
                    "initials": "S",
                    "image": "https://cdn.support.example/customer-avatar/07.png"
                },
                "attachments": []
            }, {
                "id": 1637034514,
                "createdAt": "2018-06-08T08:59:46.000Z",
                "body": "This is a ALLL my message",
                "type": "message",
                "customerViewed": false,
                "preview": "This is a ALLL my message",
                "createdBy": {
                    "type": "self",
                    "name": "Sam",
                    "initials": "S",
                    "image": "https://cdn.support.example/customer-avatar/07.png"
                },
                "attachments": []
            }],
            "paging": {
                "page": 3,
                "pages": 4,
                "pageSize": 10,
                "count": 32
            }
        }
        """

        /**
         * Single conversation whose threads sit in a nested "threads" object with its own items
         * and paging. Each thread lists its files under "uploadAttachmentStates". Both threads
         * carry one attachment entry with id 1.
         */
        private const val conversationJson = """
        {
          "id":1234,
          "subject":"I need help!",
          "participants": [
            {
              "name":"Ivan Marsh",
              "initials":"IM",
              "image":"https://cdn2.support.example/users/1.1.jpg"
            },
            {
              "name":"Lena Ortiz",
              "initials":"LO",
              "image":"https://cdn2.support.example/users/1.2.jpg"
            }
           ],
           "threads": {
               "items":[
                {
                   "id":1234,
                   "createdAt": "2016-09-20T13:25:06Z",
                   "body": "Hello can you help me please ...",
                   "createdBy": {
                      "type": "user",
                      "name": "Ivan Marsh",
                      "initials": "IM",
                      "image": "https://assets.support.example/users/4.541.png"
                    },
                    "uploadAttachmentStates" : [ {
                      "id" : 1,
                      "createdAt" : "2015-06-12T11:39:00Z",
                      "mimeType" : "mime type",
                      "filename" : "file.jpg"
                    }]
                },
                {
                   "id":1235,
                   "createdAt": "2016-09-20T13:25:06Z",
                   "body": "Of course sir, what do you need?",
                   "createdBy": {
                      "type": "user",
                      "name": "Paul Reyes",
                      "initials": "PR",
                      "image": "https://cdn.support.example/users/120359.49685.png"
                    },
                    "uploadAttachmentStates" : [ {
                      "id" : 1,
                      "createdAt" : "2015-06-12T11:39:00Z",
                      "mimeType" : "mime type",
                      "filename" : "file.jpg"
                    }]
                }
             ],
             "paging" : {
                "page" : 1,
                "pages" : 4,
                "pageSize" : 20,
                "count" : 75
             }
          }
        }
        """

        /**
         * Five agents, each with name, initials and image. getAgents returns the decoded items
         * list as it stands, in this order.
         */
        private const val agentsJson = """
        {
            "items": [
                {
                    "name": "Nora Blake",
                    "initials": "NB",
                    "image": "https://assets.support.example/users/4338.494.jpg"
                },
                {
                    "name": "Tom Keller",
                    "initials": "TK",
                    "image": "https://assets.support.example/users/4359.536.jpg"
                },
                {
                    "name": "Buddy Tester",
                    "initials": "BT",
                    "image": "https://assets.support.example/users/4351.538.jpg"
                },
                {
                    "name": "Maya Quinn",
                    "initials": "MQ",
                    "image": "https://1.gravatar.com/avatar/00000000000000000000000000000000"
                },
                {
                    "name": "Eli Warren",
                    "initials": "EW",
                    "image": "https://assets.support.example/users/4351.538.jpg"
                }
            ]
        }
        """

        /**
         * Two custom fields: id 5 is an optional single-line field with an empty options array,
         * and id 2 is a required dropdown with two options, ids 1 and 5. Option ids only need to
         * be distinct within one field, so option 5 and field 5 coexist.
         */
        private const val customFieldsJson = """
        {
            "items": [{
              "id":5,
              "required":false,
              "type":"singleline",
              "name":"Trello Card",
              "options":[]
           },
           {
              "id":2,
              "required":true,
              "type":"dropdown",
              "name":"Favorite Color",
              "options":[
                 {
                    "id":1,
                    "label":"red"
                 },
                 {
                    "id":5,
                    "label":"blue"
                 }
              ]
           }
        ]
        }
            """

        /**
         * Decoded by getConversationsCount, which returns the count of 75.
         */
        private const val conversationsCountJson = """
            {
                "count" : 75
            }
            """

    }

    // Simulated latency for the mock responses
    private suspend fun delayBriefly() {
        // kotlinx delay suspends the coroutine without blocking its thread, and it throws
        // CancellationException if the caller's coroutine is cancelled while waiting. Every method
        // that calls this can therefore be cancelled during the pause.
        delay(1500)
    }

    override suspend fun getBeacon(): BeaconConfigApi {
        delayBriefly()
        // A fresh adapter is requested on every call. The !! turns a null decode result into a
        // NullPointerException, so the declared non-null BeaconConfigApi holds.
        return MoshiJsonCodec.adapterFor(BeaconConfigApi::class.java).fromJson(beaconConfigJson)!!
    }

    override suspend fun getCustomFields(): List<CustomField> {
        delayBriefly()
        // Decoding yields a wrapper whose items list is the result, and the type argument fixes
        // the adapter to CustomFieldApi.
        val api = MoshiJsonCodec.adapterFor<CustomFieldApi>(CustomFieldApi::class.java).fromJson(customFieldsJson)
        // Throws NullPointerException if either the wrapper or its items is null. With
        // customFieldsJson this returns the two fields.
        return api?.items!!
    }

    override suspend fun getAgents(): List<BeaconAgent> {
        delayBriefly()
        val api = MoshiJsonCodec.adapterFor<AgentsApi>(AgentsApi::class.java)
            .fromJson(agentsJson)
        // Same unwrapping as getCustomFields: here it gives the five agents, and it throws if the
        // wrapper or its items is null.
        return api?.items!!
    }

    override suspend fun uploadAttachment(attachment: Attachment): String {
        delayBriefly()
        // The attachment is never read. Every upload reports the same id after the pause.
        return "MOCK_ATTACHMENT_ID"
    }

    override suspend fun getChatToken(userId: String): String? {
        // userId is not used. The token comes only from tokenJson.
        val api = MoshiJsonCodec.adapterFor<TokenApi>(TokenApi::class.java).fromJson(tokenJson)
        // Elvis fallback: "chat_token" is returned only when the decoded wrapper or its token is
        // null.
        return api?.token ?: "chat_token"
    }

    override suspend fun getAnonymousChatToken(): String? {
        val api = MoshiJsonCodec.adapterFor<TokenApi>(TokenApi::class.java).fromJson(tokenJson)
        // Same decoding as getChatToken, with a separate fallback string for the anonymous case.
        return api?.token ?: "anonymous_chat_token"
    }

    override suspend fun getArticle(articleId: String): ArticleDetailsApi {
        delayBriefly()
        // articleId is ignored, and the same article details come back for any id.
        return MoshiJsonCodec.adapterFor(ArticleDetailsApi::class.java).fromJson(articleDetailsJson)!!
    }

    override suspend fun getArticleSuggestions(): List<ArticleApi> {
        // Decoding happens before the pause here, so a failing adapter throws at once rather than
        // after 1500 ms.
        val response = MoshiJsonCodec.adapterFor(ArticleSuggestionsResponseApi::class.java)
            .fromJson(articleSuggestionsJson)
        // A new converter is created for each call. No converter state carries over between
        // requests.
        val converter = BeaconArticlesSuggestionConverter()
        delayBriefly()
        // orEmpty means a null response or null items list gives an empty list instead of
        // throwing. With articleSuggestionsJson, map yields one ArticleApi per item, so 5 items
        // become 5 results.
        return response?.items?.map { converter.map(it) }.orEmpty()
    }

    override suspend fun searchArticles(query: String, page: Int): ArticleSearchResponseApi {
        // query and page are ignored. The response is decoded before the delay, unlike most
        // methods.
        val response = MoshiJsonCodec.adapterFor(ArticleSearchResponseApi::class.java)
            .fromJson(articleSearchJson)
        delayBriefly()
        // The null check is applied only after the delay, so a null decode still waits 1500 ms
        // before throwing NullPointerException.
        return response!!
    }

    override suspend fun getConversationsCount(): Int {
        delayBriefly()
        val response = MoshiJsonCodec.adapterFor(BeaconConversationsCountApi::class.java)
            .fromJson(conversationsCountJson)
        // The !! throws if decoding yields null. Otherwise the count field, 75 for
        // conversationsCountJson, is returned as an Int.
        return response!!.count
    }

    override suspend fun getConversations(page: Int): BeaconConversationsApi {
        delayBriefly()
        // page is ignored, so page 2 returns the same two conversations and paging block as page
        // 1.
        return MoshiJsonCodec.adapterFor(BeaconConversationsApi::class.java)
            .fromJson(conversationsJson)!!
    }

    override suspend fun getConversation(conversationId: String): ConversationApi {
        delayBriefly()
        // conversationId is ignored. Every id yields conversation 1234 with its two threads.
        return MoshiJsonCodec.adapterFor(ConversationApi::class.java).fromJson(conversationJson)!!
    }

    override suspend fun getConversationThreads(
        conversationId: String,
        page: Int
    ): ConversationThreadsApi {
        delayBriefly()
        // Neither conversationId nor page changes the result, which is always the three threads
        // from threadsJson.
        return MoshiJsonCodec.adapterFor(ConversationThreadsApi::class.java)
            .fromJson(threadsJson)!!
    }

    override suspend fun sendReply(conversationId: String, text: String, attachments: List<String>) {
        // The reply text and attachment ids are discarded. The call only waits and returns Unit.
        delayBriefly()
    }

    override suspend fun createConversation(
        fields: FormFieldValues,
        tags: List<String>,
        timeline: List<TimelineEvent>,
        customFields: Map<String, String>
    ): String {
        // fields, tags, timeline and customFields are not read. Each creation only waits.
        delayBriefly()
        // Every created conversation gets the same id, so callers that store or compare these ids
        // will see duplicates.
        return "MOCK_CONVO_ID"
    }

    override suspend fun identifyCustomer(
        user: BeaconUser
    ): CustomerStatus {
        // The user is not read or stored, so later calls return nothing based on it.
        delayBriefly()
        // Always reports CustomerStatus.UPDATED, so any caller branch that depends on a different
        // status is never taken.
        return CustomerStatus.UPDATED
    }

    /**
     * Not an ApiClient override, so it is reachable only through a MockBeaconApi reference. It
     * waits and ignores all three arguments.
     */
    suspend fun updateTags(
        conversationId: String,
        ticket: String,
        tags: List<String>
    ) {
        delayBriefly()
    }

    /**
     * Not an override. It always reports success after the pause.
     */
    suspend fun acknowledgeConversation(conversationId: String): Boolean {
        delayBriefly()
        return true
    }

    /**
     * Not an override. It returns true for any id, and later calls still return the conversation.
     */
    suspend fun deleteConversation(conversationId: String): Boolean {
        delayBriefly()
        return true
    }

    override suspend fun markThreadAsRead(conversationId: String, threadId: String) {
        delayBriefly()
        throw RuntimeException("MOCK not implemented")
    }

    override suspend fun submitArticleFeedback(
        articleId: String,
        feedback: ArticleFeedbackBodyApi
    ) {
        // The feedback body is not read or kept. The call completes normally after the pause.
        delayBriefly()
    }

    suspend fun throwNotImplemented(conversationId: String) {
        throw RuntimeException("MOCK not implemented")
    }
}
