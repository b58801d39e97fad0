/*
 * Fetches the config from the repository and folds both a thrown exception and an invalid config
 * into one ConfigResult, so callers branch on a sealed type instead of catching exceptions.
 */
package chat

import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import repository.ArticleRepository
import repository.DataSource

/**
 * Loads the Beacon config; a config that is not valid counts as a failure.
 */
class GetConfigUseCase(private val repository: ArticleRepository) {

    sealed class ConfigResult {
        data class ConfigSuccess(val config: BeaconConfigApi) : ConfigResult()
        data class ConfigFailure(val exception: Throwable) : ConfigResult()
    }

    /**
     * execute always reads from DataSource.DEFAULT, while getConfig lets the caller pick the
     * source.
     */
    suspend fun execute(): ConfigResult = getConfig(DataSource.DEFAULT)

    suspend fun getConfig(dataSource: DataSource): ConfigResult =
        try {
            val config = repository.getConfig(dataSource)
            if (config.isValid()) {
                ConfigResult.ConfigSuccess(config)
            } else {
                ConfigResult.ConfigFailure(IllegalStateException("The Beacon config is not valid"))
            }
        } catch (e: Exception) {
            ConfigResult.ConfigFailure(e)
        }
}
