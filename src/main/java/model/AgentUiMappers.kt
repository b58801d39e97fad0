/*
 * Extension functions turn domain agent and participant objects into AgentUi values, and agent
 * lists into an AgentsUi.
 */
package model

import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.domain.model.ConversationParticipant

/**
 * A null agent name becomes an empty string, while initials and image pass through unchanged.
 */
fun BeaconAgent.toAgentUi() = AgentUi(name.orEmpty(), initials, image)

fun ConversationParticipant.toAgentUi() = AgentUi(name, initials, image)

fun List<BeaconAgent>.toAgentsUi() = AgentsUi(map { it.toAgentUi() })
