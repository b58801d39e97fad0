/*
 * Lists the possible search states: states with no fields are singleton objects, while the rest
 * carry the search term, or items plus a hasMore flag.
 */
package app.model

sealed class SearchState {
    object Idle : SearchState()
    object Empty : SearchState()
    object Cancelled : SearchState()
    object Closed : SearchState()
    object Hidden : SearchState()
    data class Loading(val searchTerm: String) : SearchState()
    data class Error(val searchTerm: String) : SearchState()
    data class Initial(
        val items: List<Any>,
        val hasMore: Boolean
    ) : SearchState()

    data class More(
        val items: List<Any>,
        val hasMore: Boolean
    ) : SearchState()
}
