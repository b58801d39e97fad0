/*
 * Maps each header event to a transitionToState call on one of the five constraint-set ids in
 * States. Several events share the closed set, and animateAgentLeft picks between the agents and
 * closed sets.
 */
package com.melvinia.beacon.internal.presentation.ui.chat

import androidx.constraintlayout.motion.widget.MotionLayout

/**
 * Moves the chat header's motion layout between its states, one per header event.
 */
class MotionSceneDelegate(private val motionLayout: MotionLayout, private val states: States) {

    /**
     * The ConstraintSet ids of the header scene.
     */
    data class States(
        val agents: Int,
        val agentAssigned: Int,
        val closed: Int,
        val ended: Int,
        val rating: Int
    )

    fun animateAgentAssigned() = motionLayout.transitionToState(states.agentAssigned)

    /**
     * With hasAgents false this is the same transition as animateClose.
     */
    fun animateAgentLeft(hasAgents: Boolean) =
        motionLayout.transitionToState(if (hasAgents) states.agents else states.closed)

    fun animateClose() = motionLayout.transitionToState(states.closed)

    fun animateAgentsEmpty() = motionLayout.transitionToState(states.closed)

    fun animateEnded() = motionLayout.transitionToState(states.ended)

    fun animateEndAction() = motionLayout.transitionToState(states.closed)

    fun showRatingPrompt() = motionLayout.transitionToState(states.rating)
}
