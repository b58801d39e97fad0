/*
 * Serializable display data for one agent: name, initials and optional image.
 */
package model

import java.io.Serializable

data class AgentUi(
    val name: String,
    val initials: String,
    val image: String?
) : Serializable
