/*
 * Keeps the SDK's user identity, remote configuration, overrides, forms and flags in one
 * SharedPreferences file. Simple values are stored directly and structured ones as JSON strings
 * produced by MoshiJsonCodec. Nothing is cached: each getter reads preferences again and decodes
 * on every call, and derived settings such as chatEnabled apply the stored overrides to the stored
 * config each time. Construction makes sure an install id exists and then runs the SDK upgrade
 * check. Setters that go through putPreference also raise shouldIdentifyCustomer, while put and
 * direct edits do not. Most writes use apply, so they reach disk asynchronously.
 */
package app.attributes

import android.content.SharedPreferences
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.model.ChatConfigApi
import com.melvinia.beacon.internal.core.model.ContactFormConfigApi
import com.melvinia.beacon.internal.core.model.DisplayConfigApi
import com.melvinia.beacon.internal.core.model.SdkVersion
import com.melvinia.beacon.internal.core.model.invalidBeacon
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.BeaconUser
import com.melvinia.beacon.model.EMPTY_PREFILLED_FORM
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.SuggestedArticle
import com.melvinia.beacon.model.emptyBeaconConfigOverrides
import json.JsonCodecAdapter
import json.JsonParser
import app.preferences.EmailValidator
import app.preferences.getStringOrDefault
import app.preferences.getStringOrEmpty
import app.chat.store.UuidIdGenerator
import timber.log.Timber

class PrefsBeaconDatastore(
    private val prefs: SharedPreferences,
    private val sessionAttributeMapCleaner: SessionAttributeFilter = SessionAttributeFilter(),
    private val userSpecialAttributesValidator: SpecialAttributeSanitizer = SpecialAttributeSanitizer(ValidatorDefaults.validator()),
    private val sdkUpgradeCallback: SdkUpgradeCallback = DefaultSdkUpgradeCallback(),
    private val parser: JsonParser = MoshiJsonCodec,
    private val uuidIdGenerator: UuidIdGenerator = UuidIdGenerator(),
) : BeaconDatastore {

    /**
     * setInitialValues runs first, so an install id is already stored when the upgrade callback
     * receives this datastore.
     */
    init {
        setInitialValues()
        checkSdkUpgrade()
    }

    /**
     * Passes the stored version and the hard-coded latest version to SdkUpgradeRunner, together
     * with a callback that hands this datastore to sdkUpgradeCallback. The latest version is then
     * saved whatever the runner did, so the next construction compares the latest version with
     * itself.
     */
    private fun checkSdkUpgrade() {
        val latestVersion = SdkVersion("6.0.1")
        SdkUpgradeRunner.run(
            sdkVersion,
            latestVersion,
        ) { sdkUpgradeCallback.runSdkUpgrade(this) }

        saveSdkVersion(latestVersion)
    }

    /**
     * When the key is absent this falls back to SdkVersion.DEFAULT, so a fresh install is compared
     * as that default version.
     */
    private val sdkVersion: SdkVersion get() = SdkVersion(prefs.getStringOrDefault(KEY_SDK_VERSION, SdkVersion.DEFAULT.value))

    private fun saveSdkVersion(latestVersion: SdkVersion) {
        prefs.edit().putString(KEY_SDK_VERSION, latestVersion.value).apply()
    }

    /**
     * Called only when the beacon id changes, so agents and config stored for the old beacon are
     * not reused; rawConfig falls back to invalidBeacon.
     */
    private fun resetConfig() {
        agents = emptyList()
        rawConfig = invalidBeacon
    }

    override fun login(email: String, name: String?) {
        isVisitor = false
        this.name = name

        val previousEmail = this.email
        if (previousEmail != email && signature.isNotEmpty()) {
            Timber.w("The signature associated with the previous Email: $previousEmail has been removed")
            signature = ""
        }
        this.email = email
    }

    override val enablePreviousMessages: Boolean
        get() = beaconConfigOverrides.enablePreviousMessages

    override var beaconId: String
        get() = prefs.getStringOrEmpty(KEY_BEACON_ID)
        set(value) {
            // This must be read before the write below; otherwise the comparison would always see
            // the new value and never reset the config.
            val previousId = beaconId
            prefs.edit()
                .putString(KEY_BEACON_ID, value)
                .apply()

            if (previousId != value) {
                resetConfig()
            }
        }

    /**
     * Blank stored JSON, or JSON that decodes to null, yields invalidBeacon. Malformed JSON is not
     * caught here, so the adapter's exception reaches the caller.
     */
    override var rawConfig: BeaconConfigApi
        get() = prefs.getStringOrEmpty(KEY_CONFIG).let {
            if (it.isNotBlank()) {
                MoshiJsonCodec.adapterFor(BeaconConfigApi::class.java)
                    .fromJson(it) as BeaconConfigApi?
            } else {
                null
            }
        } ?: invalidBeacon
        set(value) {
            // commit() rather than apply() so the config is persisted synchronously
            prefs.edit()
                .putString(KEY_CONFIG, MoshiJsonCodec.adapterFor(BeaconConfigApi::class.java).toJson(value))
                .commit()
        }

    /**
     * Recomputed on each access by decoding the stored config and the stored overrides and merging
     * them. Each of the properties below therefore costs two JSON decodes per read.
     */
    override val configWithOverrides: BeaconConfigApi
        get() = rawConfig.withOverrides(beaconConfigOverrides)

    override val docsEnabled: Boolean
        get() = configWithOverrides.docsEnabled

    override val chatEnabled: Boolean
        get() = configWithOverrides.messaging.chatEnabled

    override val messagingEnabled: Boolean
        get() = configWithOverrides.messagingEnabled

    override var appId: String
        get() = prefs.getStringOrEmpty(KEY_APP_ID)
        set(value) {
            prefs.edit()
                .putString(KEY_APP_ID, value)
                .apply()
        }

    override val displayOptions: DisplayConfigApi
        get() = configWithOverrides.display

    override val contactFormOptions: ContactFormConfigApi
        get() = configWithOverrides.messaging.contactForm

    override val chatConfig: ChatConfigApi?
        get() = configWithOverrides.messaging.chat

    override val authType: BeaconAuthType
        get() = configWithOverrides.messaging.authType

    override val baseDocsUrl: String?
        get() = configWithOverrides.docsConfig.baseDocsUrl

    /**
     * Read from rawConfig rather than configWithOverrides, so overrides never change the company
     * name.
     */
    override val companyName: String?
        get() = rawConfig.companyName

    /**
     * Built from six separate preference reads at call time. The returned object does not follow
     * later changes.
     */
    override val beaconUser: BeaconUser
        get() = BeaconUser(
            email,
            name,
            company,
            jobTitle,
            avatar,
            userAttributes
        )

    override var signature: String
        get() = prefs.getStringOrEmpty(KEY_HELP_SCOUT_SIGNATURE)
        set(value) {
            prefs.edit()
                .putString(KEY_HELP_SCOUT_SIGNATURE, value)
                .apply()
        }

    private fun markShouldIdentify() {
        shouldIdentifyCustomer = true
    }

    override var email: String
        get() = prefs.getStringOrEmpty(KEY_EMAIL)
        set(value) {
            // A blank value removes the key without marking identification. A valid address is
            // stored through putPreference, which marks identification. An invalid address is
            // dropped and the previous email stays.
            if (value.isBlank()) {
                prefs.edit()
                    .remove(KEY_EMAIL)
                    .apply()
                Timber.w("Email is empty/blank so removing")
            } else if (EmailValidator.isValid(value)) {
                putPreference(KEY_EMAIL, value)
            } else {
                Timber.w("Email: $value *not* saved as was invalid")
            }
        }

    override var pushToken: String
        get() = prefs.getStringOrEmpty(KEY_FCM_PUSH_TOKEN)
        set(value) {
            prefs.edit().putString(KEY_FCM_PUSH_TOKEN, value).apply()
        }

    override var pushTokenRegistered: Boolean
        get() = prefs.getBoolean(KEY_FCM_REGISTERED, false)
        set(value) {
            prefs.edit().putBoolean(KEY_FCM_REGISTERED, value).apply()
        }

    /**
     * Assigning null calls putString with null, which SharedPreferences treats as removing the
     * key; the same holds for name, company and jobTitle.
     */
    override var avatar: String?
        get() = prefs.getString(KEY_PHOTO_URL, null)
        set(value) = putPreference(KEY_PHOTO_URL, value)

    /**
     * The getter returns a fresh mutable copy, so changing it persists nothing until the whole map
     * is assigned back. Writing goes through putPreference and raises shouldIdentifyCustomer.
     */
    override var userAttributes: Map<String, String>
        get() = get<Map<String, String>>(
            prefs,
            KEY_USER_ATTRIBUTES,
            MoshiJsonCodec.parameterizedAdapterFor(Map::class.java, String::class.java, String::class.java)
        )
            .orEmpty()
            .toMutableMap()
        set(value) = putPreference(
            KEY_USER_ATTRIBUTES,
            MoshiJsonCodec.parameterizedAdapterFor(Map::class.java, String::class.java, String::class.java)
                .toJson(value)
        )

    /**
     * All three keys are rewritten through putPreference with whatever the sanitizer returned. A
     * null result removes the stored value instead of keeping the old one.
     */
    override fun addSpecialAttributes(companyName: String?, jobTitle: String?, photoUrl: String?) {
        val validSpecialUserAttributes =
            userSpecialAttributesValidator.sanitize(companyName, jobTitle, photoUrl)
        company = validSpecialUserAttributes.validCompany
        this.jobTitle = validSpecialUserAttributes.validJobTitle
        avatar = validSpecialUserAttributes.validAvatarURL
    }

    /**
     * Defaults to true, so a user who has never logged in counts as a visitor.
     */
    override var isVisitor: Boolean
        get() = prefs.getBoolean(KEY_IS_VISITOR, true)
        set(value) {
            prefs.edit()
                .putBoolean(KEY_IS_VISITOR, value)
                .apply()
        }

    override var name: String?
        get() = prefs.getString(KEY_USER_NAME, null)
        set(value) = putPreference(KEY_USER_NAME, value)

    override var company: String?
        get() = prefs.getString(KEY_COMPANY, null)
        set(value) = putPreference(KEY_COMPANY, value)

    override var jobTitle: String?
        get() = prefs.getString(KEY_JOB_TITLE, null)
        set(value) = putPreference(KEY_JOB_TITLE, value)

    override var logsEnabled: Boolean
        get() = prefs.getBoolean(KEY_LOGS_ENABLED, false)
        set(value) {
            prefs.edit()
                .putBoolean(KEY_LOGS_ENABLED, value)
                .apply()
        }

    /**
     * A missing or blank draft reads as EMPTY_PREFILLED_FORM. Writes use put, so they do not mark
     * identification; preFilledForm behaves the same way.
     */
    override var contactFormDraft: PreFilledForm
        get() = get<PreFilledForm>(
            prefs,
            KEY_CONTACT_FORM_DRAFT,
            MoshiJsonCodec.adapterFor(PreFilledForm::class.java)
        ) ?: EMPTY_PREFILLED_FORM
        set(value) = put(KEY_CONTACT_FORM_DRAFT, MoshiJsonCodec.adapterFor(PreFilledForm::class.java).toJson(value))

    /**
     * Written with put, so unlike userAttributes this never raises shouldIdentifyCustomer. The map
     * passes through sessionAttributeMapCleaner before it is serialised, so a later read returns
     * the filtered map, not necessarily what was assigned.
     */
    override var sessionAttributes: MutableMap<String, String>
        get() = get<Map<String, String>>(
            prefs,
            KEY_SESSION_ATTRIBUTES,
            MoshiJsonCodec.parameterizedAdapterFor(Map::class.java, String::class.java, String::class.java)
        )
            .orEmpty()
            .toMutableMap()
        set(value) = put(
            KEY_SESSION_ATTRIBUTES, MoshiJsonCodec.parameterizedAdapterFor(Map::class.java, String::class.java, String::class.java)
                .toJson(sessionAttributeMapCleaner.filterAttributes(value))
        )

    override fun clearSessionAttributes() {
        sessionAttributes = hashMapOf()
    }

    override var hasPreviousConversations: Boolean
        get() = prefs.getBoolean(KEY_HAS_PREVIOUS_CONVERSATIONS, false)
        set(value) {
            prefs.edit()
                .putBoolean(KEY_HAS_PREVIOUS_CONVERSATIONS, value)
                .apply()
        }

    /**
     * Resets identity, attributes, push registration, forms and flags, and empties installId. The
     * final setInitialValues then sees the empty id and generates a new one, so every logout
     * yields a fresh install id.
     */
    override fun logout() {
        email = ""
        signature = ""
        name = null
        company = null
        jobTitle = null
        avatar = null

        userAttributes = hashMapOf()
        clearSessionAttributes()

        pushToken = ""
        pushTokenRegistered = false

        preFilledForm = EMPTY_PREFILLED_FORM
        contactFormDraft = EMPTY_PREFILLED_FORM
        isVisitor = true
        installId = ""
        hasPreviousConversations = false

        setInitialValues()
    }

    override var suggestionArticles: List<SuggestedArticle>
        get() = get<List<SuggestedArticle>>(
            prefs,
            KEY_SUGGESTION_ARTICLES,
            MoshiJsonCodec.parameterizedAdapterFor(List::class.java, SuggestedArticle::class.java)
        )
            .orEmpty()
        set(value) = put(
            KEY_SUGGESTION_ARTICLES,
            MoshiJsonCodec.parameterizedAdapterFor(List::class.java, SuggestedArticle::class.java)
                .toJson(value)
        )

    /**
     * A missing or blank value yields emptyBeaconConfigOverrides rather than null.
     */
    override var beaconConfigOverrides: BeaconConfigOverrides
        get() = get<BeaconConfigOverrides>( prefs, KEY_CONFIG_OVERRIDES, MoshiJsonCodec.adapterFor(BeaconConfigOverrides::class.java) )
            ?: emptyBeaconConfigOverrides()
        set(value) = put(
            KEY_CONFIG_OVERRIDES,
            MoshiJsonCodec.adapterFor(BeaconConfigOverrides::class.java).toJson(value)
        )

    override var showPrefilledCustomFields: Boolean
        get() = prefs.getBoolean(KEY_SHOW_PREFILLED_CUSTOM_FIELDS, true)
        set(value) {
            prefs.edit()
                .putBoolean(KEY_SHOW_PREFILLED_CUSTOM_FIELDS, value)
                .apply()
        }

    override var preFilledForm: PreFilledForm
        get() = get<PreFilledForm>(
            prefs,
            KEY_PREFILLED_FORM,
            MoshiJsonCodec.adapterFor(PreFilledForm::class.java)
        ) ?: EMPTY_PREFILLED_FORM
        set(value) = put(
            KEY_PREFILLED_FORM,
            MoshiJsonCodec.adapterFor(PreFilledForm::class.java).toJson(value)
        )

    /**
     * Raised by every putPreference write. Nothing in this class sets it back to false, except
     * clear, which removes the key so the false default applies.
     */
    override var shouldIdentifyCustomer: Boolean
        get() = prefs.getBoolean(KEY_SHOULD_IDENTIFY_CUSTOMER, false)
        set(value) {
            prefs.edit()
                .putBoolean(KEY_SHOULD_IDENTIFY_CUSTOMER, value)
                .apply()
        }

    override var installId: String
        get() = prefs.getStringOrEmpty(KEY_BEACON_INSTALL_ID)
        set(value) {
            prefs.edit()
                .putString(KEY_BEACON_INSTALL_ID, value)
                .apply()
        }

    /**
     * A blank stored value and JSON that decodes to null both give an empty list.
     */
    override var agents: List<BeaconAgent>
        get() {
            val value = prefs.getStringOrEmpty(KEY_AGENTS)
            return if (value.isBlank()) {
                emptyList()
            } else {
                MoshiJsonCodec.parameterizedAdapterFor(List::class.java, BeaconAgent::class.java)
                    .fromJson(value) as List<BeaconAgent>? ?: emptyList()
            }
        }
        set(value) {
            val type =
                MoshiJsonCodec.parameterizedAdapterFor(List::class.java, BeaconAgent::class.java)
            val json = type.toJson(value)
            prefs.edit()
                .putString(KEY_AGENTS, json)
                .apply()
        }

    /**
     * A null override counts as enabled. The setter decodes the current overrides, changes only
     * this field and rewrites the whole overrides JSON; the chat and messaging overrides below
     * work the same way.
     */
    override var overrideDocsEnabled: Boolean
        get() = beaconConfigOverrides.docsEnabled ?: true
        set(value) {
            beaconConfigOverrides = beaconConfigOverrides.copy(docsEnabled = value)
        }

    override var overrideChatEnabled: Boolean
        get() = beaconConfigOverrides.chatEnabled ?: true
        set(value) {
            beaconConfigOverrides = beaconConfigOverrides.copy(chatEnabled = value)
        }

    override var overrideMessagingEnabled: Boolean
        get() = beaconConfigOverrides.messagingEnabled ?: true
        set(value) {
            beaconConfigOverrides = beaconConfigOverrides.copy(messagingEnabled = value)
        }

    /**
     * Only an empty install id is replaced, so repeated calls from init, logout and clear keep an
     * existing id.
     */
    override fun setInitialValues() {
        if (installId.isEmpty()) {
            installId = uuidIdGenerator.generate()
        }
    }

    /**
     * commit removes every key synchronously, including the stored SDK version, config and
     * overrides, before a new install id is generated and written.
     */
    override fun clear() {
        prefs.edit().clear().commit()
        setInitialValues()
    }

    override fun userHasEmail(): Boolean = email.isNotEmpty()

    override fun clearPrefilledForm() {
        preFilledForm = EMPTY_PREFILLED_FORM
    }

    /**
     * Only for a visitor who asked to save info: name becomes an empty string rather than null,
     * while the empty email removes the email key. The draft is reset in every case.
     */
    override fun clearContactFormDraft(saveInfo: Boolean) {
        if (isVisitor && saveInfo) {
            name = ""
            email = ""
        }
        contactFormDraft = EMPTY_PREFILLED_FORM
    }

    /* SharedPreferences helpers */
    private fun putPreference(key: String, value: String?) {
        // Each write through this helper marks shouldIdentifyCustomer afterwards; put below writes
        // the same way without marking.
        prefs.edit().putString(key, value).apply()
        markShouldIdentify()
    }

    /**
     * An absent or blank value gives null. Non-blank JSON is decoded by the given adapter and cast
     * to T.
     */
    private inline fun <reified T : Any> get(
        prefs: SharedPreferences,
        key: String,
        adapter: JsonCodecAdapter
    ): T? {
        val value = prefs.getStringOrEmpty(key)
        return if (value.isNotBlank())
            adapter.fromJson(value) as T?
        else
            null
    }

    private fun put(key: String, value: String) {
        prefs.edit()
            .putString(key, value)
            .apply()
    }

    /**
     * These strings are the literal preference keys, so renaming one leaves data saved under the
     * old key unread.
     */
    companion object {
        private const val KEY_BEACON_ID = "com.melvinia.beacon.BEACON_ID"
        private const val KEY_CONFIG = "com.melvinia.beacon.CONFIG"
        private const val KEY_CONFIG_OVERRIDES = "com.melvinia.beacon.CONFIG_OVERRIDES"
        private const val KEY_IS_VISITOR = "com.melvinia.beacon.IS_VISITOR"
        private const val KEY_HELP_SCOUT_SIGNATURE = "com.melvinia.beacon.SIGNATURE"
        private const val KEY_USER_NAME = "com.melvinia.beacon.NAME"
        private const val KEY_EMAIL = "com.melvinia.beacon.EMAIL"
        private const val KEY_PHOTO_URL = "com.melvinia.beacon.AVATAR"
        private const val KEY_COMPANY = "com.melvinia.beacon.COMPANY"
        private const val KEY_JOB_TITLE = "com.melvinia.beacon.JOB_TITLE"
        private const val KEY_FCM_REGISTERED = "com.melvinia.beacon.PUSH_TOKEN_REGISTERED"
        private const val KEY_FCM_PUSH_TOKEN = "com.melvinia.beacon.PUSH_TOKEN"
        private const val KEY_USER_ATTRIBUTES = "com.melvinia.beacon.USER_ATTRIBUTES"
        private const val KEY_SDK_VERSION = "com.melvinia.beacon.SDK_VERSION"
        private const val KEY_LOGS_ENABLED = "com.melvinia.beacon.LOGS_ENABLED"
        private const val KEY_CONTACT_FORM_DRAFT = "com.melvinia.beacon.SAVED_CONTACT_FORM_DRAFT"
        private const val KEY_SESSION_ATTRIBUTES = "com.melvinia.beacon.SESSION_ATTRIBUTES"

        private const val KEY_APP_ID = "com.melvinia.beacon.APP_ID"
        private const val KEY_BEACON_INSTALL_ID = "com.melvinia.beacon.INSTALL_ID"

        private const val KEY_HAS_PREVIOUS_CONVERSATIONS = "com.melvinia.beacon.HAS_PREVIOUS_CONVERSATIONS"
        private const val KEY_SUGGESTION_ARTICLES =
            "com.melvinia.beacon.ARTICLE_SUGGESTION_WITH_LINK_SUPPORT_OVERRIDES"
        private const val KEY_SHOW_PREFILLED_CUSTOM_FIELDS =
            "com.melvinia.beacon.SHOW_PREFILLED_CUSTOM_FIELDS"
        private const val KEY_PREFILLED_FORM = "com.melvinia.beacon.PREFILL_FORM"
        private const val KEY_SHOULD_IDENTIFY_CUSTOMER =
            "com.melvinia.beacon.SHOULD_IDENTIFY_CUSTOMER"

        private const val KEY_AGENTS = "com.melvinia.beacon.AGENTS"
    }
}
