/*
 * Holds the remote Beacon config with defaults for every field, so a sparse response still builds.
 * withOverrides combines each flag with its nullable override, for example configured true with
 * override false gives false, while configured false with override true stays false. isValid
 * checks only that the id is not blank.
 */
package com.melvinia.beacon.internal.core.model

import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.FocusMode

/**
 * The Beacon's remote configuration. A config without id is not valid: see [invalidBeacon].
 */
data class BeaconConfigApi(
    val id: String = "",
    val name: String = "",
    val display: DisplayConfigApi = DisplayConfigApi(),
    val docsEnabled: Boolean = false,
    val messagingEnabled: Boolean = false,
    val messaging: MessagingConfigApi = MessagingConfigApi(),
    val labels: LabelsConfigApi = LabelsConfigApi(),
    val docsConfig: DocsConfigApi = DocsConfigApi(),
    val companyName: String? = null
) {
    /**
     * A blank id such as "" or "  " makes the config invalid, whatever the other fields hold.
     */
    fun isValid(): Boolean = id.isNotBlank()

    /**
     * An override can only switch a feature off; a null override keeps the configured value.
     */
    fun withOverrides(overrides: BeaconConfigOverrides): BeaconConfigApi = copy(
        docsEnabled = docsEnabled && overrides.docsEnabled ?: true,
        messagingEnabled = messagingEnabled && overrides.messagingEnabled ?: true,
        messaging = messaging.copy(chatEnabled = messaging.chatEnabled && overrides.chatEnabled ?: true)
    )
}

/**
 * Built entirely from defaults, so its id is "" and isValid() returns false.
 */
val invalidBeacon = BeaconConfigApi()

data class DisplayConfigApi(
    val color: String = "#32a8d9",
    val focusMode: FocusMode = FocusMode.NEUTRAL
)

/**
 * Chat, auth type and contact form all sit under messaging, which is why withOverrides copies this
 * nested object to change chatEnabled.
 */
data class MessagingConfigApi(
    val chatEnabled: Boolean = false,
    val authType: BeaconAuthType = BeaconAuthType.basic,
    val chat: ChatConfigApi? = null,
    val contactForm: ContactFormConfigApi = ContactFormConfigApi()
)

data class ChatConfigApi(val requireEmail: Boolean = false)

data class ContactFormConfigApi(
    val showName: Boolean = false,
    val showSubject: Boolean = false,
    val allowAttachments: Boolean = false,
    val customFieldsEnabled: Boolean = false
)

data class DocsConfigApi(val baseDocsUrl: String? = null)

@Suppress("EnumEntryName")
enum class BeaconAuthType { basic, secure }

/**
 * Version of the SDK that last wrote the datastore.
 */
data class SdkVersion(val value: String) {
    companion object {
        val DEFAULT = SdkVersion("0.0.0")
    }
}

data class SpecialUserAttributesCheckResult(
    val validCompany: String?,
    val validJobTitle: String?,
    val validAvatarURL: String?
)

/**
 * Pairs a custom field's numeric id with the value the user entered.
 */
data class CustomFieldValue(val id: Int, val value: String)

data class RegisterPushTokenRequestBodyApi(val token: String)

data class SubscribePushRequestBodyApi(val token: String)
