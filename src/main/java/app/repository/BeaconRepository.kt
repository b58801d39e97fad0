/*
 * Serves the beacon's articles, conversations, agents, custom fields and configuration, mostly by
 * delegating to ApiClient. Agents and configuration are kept in BeaconDatastore and refetched once
 * their in-memory timestamps, taken from DeviceTime, are older than 180 and 60 seconds
 * respectively. Every getConfig call also pushes a valid config's color and labels into
 * BeaconColors and LocalizedStrings.
 */
package app.repository

import app.mock.beacon.ApiClient
import app.strings.BeaconColors
import app.strings.LocalizedStrings

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.util.DeviceTime
import com.melvinia.beacon.internal.domain.model.ArticleFeedbackBodyApi
import com.melvinia.beacon.internal.presentation.extensions.parseColor
import repository.ArticleRepository
import repository.DataSource

import org.threeten.bp.LocalDateTime

class BeaconRepository(
    private val apiClient: ApiClient,
    private val datastore: BeaconDatastore,
    private val beaconColors: BeaconColors,
    private val stringResolver: LocalizedStrings,
    private val deviceTime: DeviceTime
) : ArticleRepository {

    /**
     * Both timestamps start as null, so a new repository treats stored agents and configuration as
     * expired until it has fetched them itself.
     */
    private var lastConfigRefresh: LocalDateTime? = null
    private var lastAgentsRefresh: LocalDateTime? = null

    override suspend fun searchArticles(query: String, page: Int) =
        apiClient.searchArticles(query, page)

    override suspend fun countConversations() =
        apiClient.getConversationsCount()

    override suspend fun getPopularArticles() =
        apiClient.getArticleSuggestions()

    // Agents are refetched when none are cached or the cached list has expired
    override suspend fun fetchAgents() = run {
        // An empty cached list forces a fetch even inside the 180-second window, so an empty
        // response is fetched again on every call.
        if (datastore.agents.isEmpty() || lastAgentsRefresh.isExpired(AGENTS_EXPIRY_SECONDS)) {
            datastore.agents = apiClient.getAgents()
            lastAgentsRefresh = deviceTime.now
        }
        datastore.agents
    }

    private fun applyConfig(result: BeaconConfigApi) {
        // An invalid config changes neither color nor labels, so whatever was applied before stays
        // in effect.
        if (result.isValid()) {
            beaconColors.setColor(result.display.color.parseColor())
            stringResolver.setLabels(result.labels)
        }
    }

    override suspend fun getArticleDetails(id: String) =
        apiClient.getArticle(id)

    override suspend fun getConfig(dataSource: DataSource): BeaconConfigApi {
        val result: BeaconConfigApi = when (dataSource) {
            // CACHE never reaches the network, even when the stored config is invalid or old.
            DataSource.CACHE -> datastore.configWithOverrides

            DataSource.DEFAULT -> {
                if (isConfigStale()) {
                    storeConfig(apiClient.getBeacon())
                }
                // The value returned is reread as configWithOverrides after rawConfig is stored,
                // not the fetched object itself.
                datastore.configWithOverrides
            }

            DataSource.REMOTE_ONLY -> {
                storeConfig(apiClient.getBeacon())
                datastore.configWithOverrides
            }
        }

        applyConfig(result)
        return result
    }

    private fun isConfigStale() =
        !datastore.configWithOverrides.isValid() ||
                (lastConfigRefresh.isExpired(CONFIG_EXPIRY_SECONDS))

    private fun storeConfig(
        result: BeaconConfigApi
    ) {
        datastore.rawConfig = result
        lastConfigRefresh = deviceTime.now
    }

    override suspend fun submitFeedback(
        articleId: String,
        feedback: ArticleFeedbackBodyApi
    ) {
        apiClient.submitArticleFeedback(articleId, feedback)
    }

    override suspend fun fetchCustomFields() =
        if (datastore.contactFormOptions.customFieldsEnabled) {
            apiClient.getCustomFields()
        } else {
            emptyList()
        }

    private fun LocalDateTime?.isExpired(expirySeconds: Long): Boolean {
        // For example, with a refresh at 12:00:00 and a 60-second expiry, at 12:01:01 now minus 60
        // is 12:00:01, which is after the refresh time, so the value has expired. At exactly
        // 12:01:00 it has not.
        return this == null || deviceTime.now.minusSeconds(expirySeconds).isAfter(this)
    }

    companion object {
        private const val CONFIG_EXPIRY_SECONDS = 60L
        private const val AGENTS_EXPIRY_SECONDS = 180L
    }
}
