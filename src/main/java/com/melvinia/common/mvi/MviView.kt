package com.melvinia.common.mvi

import androidx.lifecycle.LifecycleOwner

/**
 * A view controller that renders the states [S] of its [viewModel] and reacts to its events [E]
 * while its lifecycle owner is active.
 */
interface MviView<S, E> {

    val viewModel: MviViewModel<*, S, E>

    fun render(state: S)

    fun reactTo(event: E)

    fun bindLifecycleOwner(lifecycleOwner: LifecycleOwner) {
        viewModel.state.observe(lifecycleOwner) { render(it) }
        viewModel.event.observe(lifecycleOwner) { reactTo(it) }
    }
}
