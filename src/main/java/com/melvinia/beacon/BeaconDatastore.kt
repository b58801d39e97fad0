/*
 * Declares the state the Beacon keeps between launches: identity, config, feature switches,
 * drafts, attributes and push registration. Members declared with val can only be read through
 * this interface, while var members can also be assigned by callers. Functions such as login,
 * logout, clear and setInitialValues change several of these values in one call.
 */
package com.melvinia.beacon

import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.model.ChatConfigApi
import com.melvinia.beacon.internal.core.model.ContactFormConfigApi
import com.melvinia.beacon.internal.core.model.DisplayConfigApi
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.BeaconUser
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.SuggestedArticle

/**
 * Everything the Beacon keeps between launches: its id and config, the user's identity and
 * attributes, drafts and push state.
 */
interface BeaconDatastore {
    fun login(email: String, name: String?)
    val enablePreviousMessages: Boolean
    var beaconId: String
    var rawConfig: BeaconConfigApi
    /**
     * Read beside rawConfig, which holds the config as stored, while this value can only be read.
     */
    val configWithOverrides: BeaconConfigApi
    val docsEnabled: Boolean
    val chatEnabled: Boolean
    val messagingEnabled: Boolean
    var appId: String
    val displayOptions: DisplayConfigApi
    val contactFormOptions: ContactFormConfigApi
    val chatConfig: ChatConfigApi?
    val authType: BeaconAuthType
    val baseDocsUrl: String?
    val companyName: String?
    val beaconUser: BeaconUser
    var signature: String
    var email: String
    var pushToken: String
    var pushTokenRegistered: Boolean
    var avatar: String?
    var userAttributes: Map<String, String>
    fun addSpecialAttributes(companyName: String?, jobTitle: String?, photoUrl: String?)
    var isVisitor: Boolean
    var name: String?
    var company: String?
    var jobTitle: String?
    var logsEnabled: Boolean
    var contactFormDraft: PreFilledForm
    /**
     * A MutableMap, so callers can change its contents in place as well as replace it.
     */
    var sessionAttributes: MutableMap<String, String>
    fun clearSessionAttributes()
    var hasPreviousConversations: Boolean
    fun logout()
    var suggestionArticles: List<SuggestedArticle>
    var beaconConfigOverrides: BeaconConfigOverrides
    var showPrefilledCustomFields: Boolean
    var preFilledForm: PreFilledForm
    var shouldIdentifyCustomer: Boolean
    var installId: String
    var agents: List<BeaconAgent>
    /**
     * The three override flags can be assigned separately from the feature values in rawConfig.
     */
    var overrideDocsEnabled: Boolean
    var overrideChatEnabled: Boolean
    var overrideMessagingEnabled: Boolean
    fun setInitialValues()
    fun clear()
    fun userHasEmail(): Boolean
    fun clearPrefilledForm()
    /**
     * Callers that leave out saveInfo pass false, and an implementation cannot declare a different
     * default for it.
     */
    fun clearContactFormDraft(saveInfo: Boolean = false)
}
