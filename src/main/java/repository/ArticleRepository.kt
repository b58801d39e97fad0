package repository

import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.core.model.ArticleDetailsApi
import com.melvinia.beacon.internal.core.model.ArticleSearchResponseApi
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.domain.model.ArticleFeedbackBodyApi
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.domain.model.CustomField

/**
 * Where the Beacon's content comes from: its config, articles, agents and form fields.
 */
interface ArticleRepository {
    suspend fun getConfig(dataSource: DataSource): BeaconConfigApi

    /**
     * The config as last stored, without asking the server.
     */
    suspend fun getBeacons(): BeaconConfigApi = getConfig(DataSource.CACHE)

    suspend fun getArticleDetails(id: String): ArticleDetailsApi

    suspend fun submitFeedback(articleId: String, body: ArticleFeedbackBodyApi)

    suspend fun searchArticles(query: String, page: Int): ArticleSearchResponseApi

    suspend fun getPopularArticles(): List<ArticleApi>

    suspend fun countConversations(): Int

    suspend fun fetchAgents(): List<BeaconAgent>

    suspend fun fetchCustomFields(): List<CustomField>
}

/**
 * CACHE reads what is stored, DEFAULT fetches when the stored value is stale, REMOTE_ONLY always
 * fetches.
 */
enum class DataSource { CACHE, DEFAULT, REMOTE_ONLY }
