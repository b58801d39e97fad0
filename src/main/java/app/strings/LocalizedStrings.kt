/*
 * Supplies the display text for the support UI in the device's language. Each getter either reads
 * an Android string resource directly or goes through resolveString, which picks between the
 * packaged resource, a label delivered in configuration and a hard-coded English fallback. Labels
 * are loaded from the datastore's config when the instance is built and can be swapped later with
 * setLabels. Because every resolved getter reads the labels field on each call, a swap applies
 * from the next read on. Agent-related messages first pass a name through resolveName so a missing
 * name becomes a localized placeholder, and network failures map to one of four error resources by
 * exception type.
 */
package app.strings

import android.content.res.Resources
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.LabelsConfigApi
import com.melvinia.beacon.internal.presentation.extensions.formatName
import com.melvinia.beacon.ui.R
import java.io.IOException
import java.net.SocketTimeoutException
import retrofit2.HttpException

/**
 * datastore is a plain constructor parameter, not a stored field. It is read only in the init
 * block and is not kept afterwards.
 */
class LocalizedStrings(
    private val resources: Resources,
    datastore: BeaconDatastore,
) {
    /**
     * Starts as a default-constructed instance so getters have something to read before, or
     * without, a valid config. It is always replaced as a whole, never merged field by field.
     */
    private var labels: LabelsConfigApi = LabelsConfigApi()

    /**
     * Declared with a custom getter rather than an initializer, so the value is recomputed on
     * every access. It reflects whatever labels and Resources hold at that moment.
     */
    val whatMethodWorks: String get() = resolveString(labels.whatMethodWorks, R.string.hs_beacon_what_method_works, "What channel do you prefer?")
    val startConversation: String get() = resolveString(labels.wereHereToHelp, R.string.hs_beacon_were_here_to_help, "Start a conversation")
    val chatButtonLabel: String get() = resolveString(labels.chatButtonLabel, R.string.hs_beacon_chat_button, "Chat")
    /**
     * The filename is passed as a format argument to the resource. Direct lookups like this are
     * not wrapped the way resolveString is, so a missing resource reaches the caller as
     * Resources.NotFoundException.
     */
    fun getUploadAttachmentErrorMessage(filename: String) = resources.getString(R.string.hs_beacon_message_error_uploading_attachment, filename)
    fun getDownloadingAttachmentError(filename: String) = resources.getString(R.string.hs_beacon_message_error_downloading_attachment, filename)
    fun getInvalidAttachmentExtensionMessage(ext: String) = resources.getString(R.string.hs_beacon_message_error_invalid_attachment_extension, ext)
    val justNow: String get() = resolveString(labels.justNow, R.string.hs_beacon_just_now, "Just Now")
    /**
     * The fallback ends with a space, so text appended after it stays separated; getReceivedText's
     * fallback does the same. resolveString returns a resource or label unchanged, so those
     * sources need their own trailing space.
     */
    fun lastUpdated() = resolveString(labels.lastUpdated, R.string.hs_beacon_last_updated, "Last updated ")
    /**
     * Resource-only getters such as this one have no configured-label or fallback layer.
     */
    val showMoreConversations: String get() = resources.getString(R.string.hs_beacon_conversation_show_more)
    val loadingMoreError: String get() = resources.getString(R.string.hs_beacon_error_loading_more)
    val getConfigError: String get() = resources.getString(R.string.hs_beacon_error_config)
    val getConfigErrorTitle: String get() = resources.getString(R.string.hs_beacon_error_config_title)
    val chatEndDialogHeader: String get() = resources.getString(R.string.hs_beacon_chat_end_chat_dialog_header)
    val suggestedForYou: String get() = resolveString(labels.suggestedForYou, R.string.hs_beacon_suggested_for_you, "Instant Answers")
    fun continueTo() = resources.getString(R.string.hs_beacon_continue_to)

    /**
     * Localized placeholder that resolveName returns whenever an agent name is null or blank.
     */
    fun getAgentNameIfMissing() = resources.getString(R.string.hs_beacon_chat_agent_name_if_missing)
    fun getAnswers() = resolveString(labels.answer, R.string.hs_beacon_answers, "Answers")
    fun getAsk() = resolveString(labels.ask, R.string.hs_beacon_ask, "Ask")

    fun getNotificationChannel() =
        resources.getString(R.string.hs_beacon_notification_channel_name)

    fun getNotificationChannelId() = resources.getString(R.string.hs_beacon_notification_channel_id)
    fun getReceivedText() = resolveString(labels.received, R.string.hs_beacon_received, "Received. ")

    /**
     * Branches are checked top-down and the first match wins. SocketTimeoutException is itself an
     * IOException, so it must stay above the IOException branch, or timeouts would show the
     * generic network error. HttpException is not an IOException, so for example a 500 response
     * reaches the server branch. Any other throwable gets the unknown-error resource.
     */
    fun getNetworkErrorMessage(exception: Throwable) = resources.getString(
        when (exception) {
            is SocketTimeoutException -> R.string.hs_beacon_error_timeout
            is IOException -> R.string.hs_beacon_error_network
            is HttpException -> R.string.hs_beacon_error_server
            else -> R.string.hs_beacon_error_unknown
        }
    )

    fun getNoTimeToWaitAround(): String =
        resolveString(labels.noTimeToWaitAround, R.string.hs_beacon_no_time_to_wait_around, "No time to wait around? We usually respond within a few hours")

    fun getResponseTime(): String =
        resolveString(labels.responseTime, R.string.hs_beacon_respond_within_hours, "We usually respond in a few hours")

    fun getEmailLabel() = resolveString(labels.emailLabel, R.string.hs_beacon_email_address, "Email address")
    fun getChatRatingButton() = resolveString(labels.chatRatingButton, R.string.hs_beacon_chat_rating_button, "Submit")
    fun getChatRatingCommentsPlaceholder() = resolveString(labels.chatRatingCommentsPlaceholder, R.string.hs_beacon_chat_rating_comments_placeholder, "Any additional feedback?")
    fun getChatRatingSkipButton() = resources.getString(R.string.hs_beacon_chat_rating_button_skip)

    fun getAddReplyLabel(): String = resolveString(labels.addReply, R.string.hs_beacon_reply, "Add a reply")

    fun getYouLabel(): String = resolveString(labels.you, R.string.hs_beacon_you, "You")

    /**
     * The name is resolved first, so neither the configured label nor the fallback template is
     * formatted with a null or blank name.
     */
    fun getChatEndedMessage(agentName: String?): String {
        val name = resolveName(agentName)
        // formatName runs on the configured label before resolveString's blank check, and the
        // fallback template is formatted with the same name. A non-blank packaged resource is
        // returned exactly as fetched, with no name passed to it.
        return resolveString(formatName(labels.chatEnded, name), R.string.hs_beacon_chat_ended, formatName("{{ name }} ended the chat", name))
    }

    fun getWeAreOnIt(): String = resolveString(labels.weAreOnIt, R.string.hs_beacon_we_are_on_it, "We're on it!")

    fun getChatDownloadError() = resources.getString(R.string.hs_beacon_chat_download_error)
    fun getTapToRetry() = resources.getString(R.string.hs_beacon_chat_tap_to_retry)
    fun getChatMaxAttachmentsReached() = resources.getString(R.string.hs_beacon_chat_max_attachments_reached)
    fun getAttachmentUploadError() = resources.getString(R.string.hs_beacon_chat_attachment_upload_error)
    fun getInvalidExtensionError(ext: String) =
        resources.getString(R.string.hs_beacon_chat_attachment_invalid_extension_error, ext)

    fun getImageDownloadFailed() =
        resources.getString(R.string.hs_beacon_chat_downloading_image_attachment_failed)

    fun getImageDownloading() = resources.getString(R.string.hs_beacon_chat_downloading_image_attachment)
    fun getImageDownloadAttachment() =
        resources.getString(R.string.hs_beacon_chat_attachment_image_download)

    fun getDefaultAgentName() = resources.getString(R.string.hs_beacon_chat_notification_default_agent_name)
    fun getAgentRepliedDefaultTitle() = resources.getString(R.string.hs_beacon_chat_notification_agent_replied_default_title)
    fun getViewConversation() = resources.getString(R.string.hs_beacon_chat_view_conversation)
    fun getChatNotificationChannelId() = resources.getString(R.string.hs_beacon_chat_notification_channel_id)
    fun getChatNotificationChannel() = resources.getString(R.string.hs_beacon_chat_notification_channel_id)
    fun getInactivityNotificationTitle() = resources.getString(R.string.hs_beacon_chat_notification_inactivity_title)
    fun getDefaultUsersName() = resources.getString(R.string.hs_beacon_notification_default_users_name)
    fun getMarkAsReadActionLabel() = resources.getString(R.string.hs_beacon_notification_mark_as_read_action_label)
    fun getReplyActionLabel() = resources.getString(R.string.hs_beacon_notification_reply_action_label)
    fun getInvalidLinkTappedError() = resources.getString(R.string.hs_beacon_message_error_invalid_link_tapped)
    fun getOpenActivityNotFoundError() = resources.getString(R.string.hs_beacon_error_open_activity_not_found)
    fun getOpenUnknownError() = resources.getString(R.string.hs_beacon_error_open_unknown)
    fun getChatMessageFailed() = resources.getString(R.string.hs_beacon_chat_message_failed)
    fun getAttachmentDownloadingMessage(filename: String) = resources.getString(R.string.hs_beacon_attachment_downloading_please_wait, filename)

    fun getEndChat() = resolveString(labels.endChat, R.string.hs_beacon_chat_end, "End chat")
    fun getChatEndedTitle() = resources.getString(R.string.hs_beacon_chat_ended_title)
    fun getChatEndCalloutLink() = resolveString(labels.chatEndCalloutLink, R.string.hs_beacon_chat_end_call_out_link, "Return home")
    fun getChatEndCalloutMessage() = resolveString(labels.chatEndCalloutMessage, R.string.hs_beacon_chat_end_chat_description_success, "A copy of this conversation will land in your inbox shortly")
    fun getChatEndCalloutHeading() = resolveString(labels.chatEndCalloutHeading, R.string.hs_beacon_chat_end_chat_header_success, "All done!")
    fun getChatEndUnassignedHeading() = resolveString(labels.chatEndUnassignedCalloutHeading, R.string.hs_beacon_chat_end_chat_unassigned_header, "Sorry about that")
    fun getChatEndUnassignedMessage() = resolveString(labels.chatEndUnassignedCalloutMessage, R.string.hs_beacon_chat_end_chat_description_unassigned, "It looks like nobody made it to your chat. We\\'ll send you an email response as soon as possible.")
    fun getChatButtonDescription() = resolveString(labels.chatButtonDescription, R.string.hs_beacon_chat_button_description, "Talk to our team in real-time")
    /**
     * Same pattern as getChatEndedMessage: the name is resolved first, then both the label and the
     * fallback template are formatted with it before resolveString picks one.
     */
    fun getChatRatingLabel(agentName: String?): String {
        val name = resolveName(agentName)
        return resolveString(formatName(labels.chatRatingLabel, name), R.string.hs_beacon_chat_rating_label, formatName("How was your chat with {{ name }}?", name))
    }

    fun getEscalationSearchText() = resolveString(labels.escalationSearchText, R.string.hs_beacon_escalation_search_text, "Browse our help docs for an answer to your question")
    fun getEscalationTalkTitle() = resolveString(labels.escalationTalkTitle, R.string.hs_beacon_escalation_talk_title, "Talk to us")
    fun getEscalationSearchTitle() = resolveString(labels.escalationSearchTitle, R.string.hs_beacon_escalation_search_title, "Keep searching")
    fun getEscalationTalkText() = resolveString(labels.escalationTalkText, R.string.hs_beacon_escalation_talk_text, "Talk with a friendly member of our support team")
    fun getGetInTouch() = resolveString(labels.getInTouch, R.string.hs_beacon_get_in_touch, "Get in touch")
    fun getContinueEditing() = resolveString(labels.continueEditing, R.string.hs_beacon_continue_writing, "Continue writing…")

    fun getWaitingForAnAnswer() = resolveString(labels.waitingForAnAnswer, R.string.hs_beacon_waiting_answer, "Waiting for an answer")
    fun getMinimizeChatLabel() = resolveString(labels.beaconButtonChatMinimize, R.string.hs_beacon_chat_minimize, "Minimize chat")
    fun getChatEmailHint(): String = resources.getString(R.string.hs_beacon_chat_email_hint)
    fun getConfirmEmailToViewConversations() = resources.getString(R.string.hs_beacon_confirm_email_address_to_view_conversations)
    fun getAddYourMessageHere() = resolveString(labels.addYourMessageHere, R.string.hs_beacon_add_your_message_here, "Add your message here...")
    /**
     * Unlike the chat-ended and rating messages, this takes a non-null name and skips resolveName.
     * A blank name therefore goes into formatName as is rather than being replaced by the
     * placeholder.
     */
    fun getChatConnectedMessage(name: String): String = resolveString(
        formatName(labels.chatConnected, name),
        R.string.hs_beacon_chat_connected,
        formatName("Connected to {{ name }}", name)
    )

    fun getMessageButtonLabel(): String = resolveString(labels.messageButtonLabel, R.string.hs_beacon_message_button, "Message")

    fun getHowCanWeHelp() = resolveString(labels.howCanWeHelp, R.string.hs_beacon_what_help_with, "How can we help?")
    fun getMessageLabel(): String = resolveString(labels.messageLabel, R.string.hs_beacon_message, "How can we help?")
    fun getNameLabel(): String = resolveString(labels.nameLabel, R.string.hs_beacon_name, "Name")
    fun getSubjectLabel(): String = resolveString(labels.subjectLabel, R.string.hs_beacon_subject, "Subject")
    fun getSendAMessage() = resolveString(labels.sendAMessage, R.string.hs_beacon_send_a_message_title, "Send a message")
    fun getNothingFound(): String = resolveString(labels.nothingFound, R.string.hs_beacon_nothing_found, "Hmm…")
    fun getTryBroaderTerm(): String = resolveString(labels.tryBroaderTerm, R.string.hs_beacon_article_search_empty_try_broader_term, "Try searching a broader term, or")
    fun getTryAgain(): String = resolveString(labels.tryAgain, R.string.hs_beacon_try_again, "Try again")
    fun getViewAndUpdateMessage(): String = resolveString(labels.viewAndUpdateMessage, R.string.hs_beacon_view_and_update, "You can view and update your message in")
    fun getConversationDefaultAgentName(): String = resources.getString(R.string.hs_beacon_conversation_notification_default_agent_name)
    fun getConversationDefaultTitle(): String = resources.getString(R.string.hs_beacon_conversation_notification_default_title)
    fun getSelect(): String = resources.getString(R.string.hs_beacon_customfield_select_option)
    fun getLeaveThisBlank(): String = resources.getString(R.string.hs_beacon_customfield_dropdown_leave_blank)
    fun getChatbotName(): String = resolveString(labels.chatbotName, R.string.hs_beacon_chat_bot_name, "Help Bot")
    fun getChatbotGreet(): String = resolveString(labels.chatbotGreet, R.string.hs_beacon_chat_bot_greet, "Hi there! You can begin by asking your question below. Someone will be with you shortly.")
    fun getChatbotPromptEmail(): String = resolveString(labels.chatbotPromptEmail, R.string.hs_beacon_chat_bot_email_prompt, "Got it. Real quick, what’s your email address? We’ll use it for any follow-up messages.")
    fun getChatbotConfirmationMessage(): String = resolveString(labels.chatbotConfirmationMessage, R.string.hs_beacon_chat_bot_confirm_message, "Thanks! Someone from our team will jump into the chat soon.")
    /**
     * This also skips resolveName: the caller's name goes straight into both the configured label
     * and the fallback template.
     */
    fun getChatbotAgentDisconnectedMessage(name: String): String = resolveString(formatName(labels.chatbotAgentDisconnectedMessage, name), R.string.hs_beacon_chat_bot_agent_disconnected_message, formatName("{{ name }} has disconnected from the chat. It’s possible they lost their internet connection, so I’m looking for someone else to take over. Sorry for the delay!", name))
    fun getChatbotGenericErrorMessage(): String = resolveString(labels.chatbotGenericErrorMessage, R.string.hs_beacon_chat_bot_generic_error, "Something went wrong sending your message, please try again in a few minutes.")
    fun getChatbotInactivityPrompt(): String = resolveString(labels.chatbotInactivityPrompt, R.string.hs_beacon_chat_bot_inactivity_prompt, "Since the chat has gone idle, I'll end this chat in a few minutes.")
    fun getChatAvailabilityChangeMessage(): String = resolveString(labels.chatAvailabilityChangeMessage, R.string.hs_beacon_chat_availability_change_message, "Our team's availability has changed and there's no longer anyone available to chat. Send us a message instead and we'll get back to you.")
    /**
     * The field name is a format argument to the resource; this message has no label or fallback
     * layer.
     */
    fun getRequiredFieldsMessage(fieldName: String): String = resources.getString(R.string.hs_beacon_custom_fields_required, fieldName)
    fun getSearchLabel(): String = resolveString(labels.searchLabel, R.string.hs_beacon_search, "Search")
    fun getRelatedArticles(): String = resolveString(labels.relatedArticles, R.string.hs_beacon_related_articles, "Related Articles")
    fun getDocsSearchEmptyText(): String = resolveString(labels.docsSearchEmptyText, R.string.hs_beacon_nothing_found, "We couldn't find any articles that match your search.")
    fun getDocsArticleErrorText(): String = resolveString(labels.docsArticleErrorText, R.string.hs_beacon_error_article, "There was a problem retrieving this article. Please double-check your internet connection and try again.")
    fun getDocsSearchErrorText(): String = resolveString(labels.docsSearchErrorText, R.string.hs_beacon_error_article_search, "There was a problem retrieving articles. Please double-check your internet connection and try again.")
    fun getArticleNotFoundGoBack(): String = resources.getString(R.string.hs_beacon_error_article_not_found_go_back)
    fun getArticleNotFound(): String = resources.getString(R.string.hs_beacon_error_article_not_found)
    fun getArticleErrorTitle(): String = resources.getString(R.string.hs_beacon_error_article_error_title)
    fun getCantFindAnswer(): String = resolveString(labels.cantFindAnswer, R.string.hs_beacon_cant_find_any_articles, "We couldn't find any articles that match your question. Try searching a broader term or Get in Touch")
    fun getEscalationQuestionFeedback(): String = resolveString(labels.escalationQuestionFeedback, R.string.hs_beacon_escalation_question_feedback, "Did this answer your question?")
    fun getEscalationThanksFeedback(): String = resolveString(labels.escalationThanksFeedback, R.string.hs_beacon_escalation_thanks_feedback, "Thanks for the feedback")
    fun getEscalationWhatNext(): String = resolveString(labels.escalationWhatNext, R.string.hs_beacon_escalation_whats_next, "What next?")
    fun getPreviousMessages(): String = resolveString(labels.previousMessages, R.string.hs_beacon_previous_messages, "Previous messages")
    fun getNoPreviousMessagesFound(): String = resources.getString(R.string.hs_beacon_message_error_no_previous_messages_found)
    fun getTooManyFilesError(): String = resources.getString(R.string.hs_beacon_message_error_too_many_files)
    fun getAttachAFile(): String = resolveString(labels.attachAFile, R.string.hs_beacon_add_attachment, "Attach a file")
    fun getReplySent(): String = resources.getString(R.string.hs_beacon_reply_sent)
    fun getDiscardButton(): String = resources.getString(R.string.hs_beacon_discard)
    fun getEmailValidationLabel(): String = resolveString(labels.emailValidationLabel, R.string.hs_beacon_email_not_valid, "Please use a valid email address")
    fun getAttachmentErrorText(): String = resolveString(labels.attachmentErrorText, R.string.hs_beacon_sorry_attachment_failed, "There was a problem uploading your attachment. Please try again in a moment.")
    fun getAttachmentSizeErrorText(): String = resolveString(labels.attachmentSizeErrorText, R.string.hs_beacon_message_error_attachment_too_large, "Attachments may be no larger than 10MB")
    fun getConfirmationText(): String = resolveString(labels.messageConfirmationText, R.string.hs_beacon_estimated_usually_response, "You'll receive an email reply within a few hours.")
    fun getChatHeadingTitle(): String = resolveString(labels.chatHeadingTitle, R.string.hs_beacon_chat_heading, "Chat with our team")
    fun getChatHeadingSublabel(): String = resolveString(labels.chatHeadingSublabel, R.string.hs_beacon_chat_heading_sublabel, "We’ll be with you soon")
    fun getChatEndWaitingMessage(): String = resolveString(labels.chatEndWaitingCustomerMessage, R.string.hs_beacon_chat_end_waiting_message, "Your question has been added to our email queue and we'll get back to you shortly.")

    /**
     * Replaces the whole label set. No getter caches its result, so the next call to any resolved
     * getter sees the new labels. The init block calls this too, so it is the only path that
     * assigns labels.
     */
    fun setLabels(labels: LabelsConfigApi) {
        this.labels = labels
    }

    // A non-blank string resource wins over the configured label, which wins over the fallback.
    private fun resolveString(labelFromServer: String?, stringResource: Int, fallback: String): String {
        // getString throws Resources.NotFoundException for an id missing from the resource table.
        // That case becomes null, so resolution falls through to the label and fallback instead of
        // failing.
        val fromResources = try {
            resources.getString(stringResource)
        } catch (e: Resources.NotFoundException) {
            null
        }
        // Examples: resource "Chat" with label "Talk" gives "Chat"; resource "  " with label
        // "Talk" gives "Talk"; a missing resource with a null label gives the fallback. Blank
        // means empty or whitespace-only, and a non-blank winner is returned untrimmed.
        return when {
            !fromResources.isNullOrBlank() -> fromResources
            !labelFromServer.isNullOrBlank() -> labelFromServer
            else -> fallback
        }
    }

    /**
     * Null, empty and whitespace-only names such as "  " all become the getAgentNameIfMissing
     * resource. Any other name is returned untouched, including surrounding spaces.
     */
    private fun resolveName(agentName: String?): String {
        return if (agentName.isNullOrBlank()) {
            getAgentNameIfMissing()
        } else {
            agentName
        }
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this block runs
     * after labels already holds its default. If this block moved above the labels declaration,
     * that default assignment would run afterwards and overwrite the configured labels.
     */
    init {
        // The config is read once at construction. Later datastore changes reach this instance
        // only through an explicit setLabels call.
        val configApi = datastore.configWithOverrides

        // When the config is not valid, its labels are ignored and the default-constructed labels
        // stay in place.
        if (configApi.isValid()) {
            setLabels(configApi.labels)
        }
    }
}
