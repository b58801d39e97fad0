/*
 * Serializable agent list, where agentsWithImage is computed once and excludes null or blank
 * images.
 */
package model

import java.io.Serializable

data class AgentsUi(
    val items: List<AgentUi> = emptyList()
) : Serializable {

    val agentsWithImage: List<AgentUi> by lazy { items.filter { !it.image.isNullOrBlank() } }
}
