package com.melvinia.beacon.model

enum class FocusMode { SELF_SERVICE, NEUTRAL, ASK_FIRST }

/**
 * Screens the Beacon can be opened on.
 */
enum class BeaconScreens {
    DEFAULT,
    ARTICLE_SCREEN,
    SEARCH_SCREEN,
    CONTACT_FORM_SCREEN,
    PREVIOUS_MESSAGES,
    CHAT
}

data class BeaconUser(
    val email: String,
    val name: String?,
    val company: String?,
    val jobTitle: String?,
    val avatar: String?,
    val attributes: Map<String, String>
)

/**
 * Local switches over the remote config: null keeps what the config says.
 */
data class BeaconConfigOverrides(
    val docsEnabled: Boolean? = null,
    val chatEnabled: Boolean? = null,
    val messagingEnabled: Boolean? = null,
    val enablePreviousMessages: Boolean = true
)

fun emptyBeaconConfigOverrides() = BeaconConfigOverrides()

/**
 * Contact form values given by the app or kept as a draft; attachments are content URIs.
 */
data class PreFilledForm(
    val name: String = "",
    val subject: String = "",
    val text: String = "",
    val customFieldValues: Map<Int, String> = emptyMap(),
    val attachments: List<String> = emptyList(),
    val email: String = ""
)

val EMPTY_PREFILLED_FORM = PreFilledForm()

/**
 * An article the app suggests: a Docs article by id, or any page by url.
 */
sealed class SuggestedArticle {
    abstract fun isValid(): Boolean

    data class SuggestedArticleWithId(val id: String) : SuggestedArticle() {
        override fun isValid() = id.isNotBlank()
    }

    data class SuggestedArticleWithUrl(val url: String, val title: String) : SuggestedArticle() {
        override fun isValid() = url.isNotBlank() && title.isNotBlank()
    }
}
