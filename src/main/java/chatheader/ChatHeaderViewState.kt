/*
 * Parcelable header state; chatHeaderViewStateUpdate names which part the latest reducer update
 * changed, and the view redraws only that part.
 */
package chatheader

import android.os.Parcelable
import chat.model.Agent
import kotlinx.parcelize.Parcelize
import model.AgentsUi

@Parcelize
data class ChatHeaderViewState(
    val chatHeaderViewStateUpdate: ChatHeaderUpdate,
    val title: String = "",
    val subtitle: String = "",
    val agents: AgentsUi? = null,
    val assignedAgent: Agent? = null
) : Parcelable {

    /**
     * Returns an empty string when no agent is assigned.
     */
    fun getAssignedAgentName() = assignedAgent?.name.orEmpty()

    fun isPlaceholder(): Boolean =
        title.isEmpty() && agents != null && assignedAgent != null
}
