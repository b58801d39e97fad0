/*
 * Keeps unsent message drafts per conversation in private SharedPreferences. Every public call
 * loads the whole map and reads or changes one entry. Writes then serialize the whole map back, so
 * each save or delete costs a full JSON round trip.
 */
package draft

import android.content.Context
import app.attributes.MoshiJsonCodec
import app.preferences.getStringOrEmpty
import json.JsonParser

class DraftStore(context: Context, private val parser: JsonParser) {

    private val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun saveDraft(conversationId: String, draft: String) {
        with(loadDrafts()) {
            this[conversationId] = draft
            storeDrafts(this)
        }
    }

    /**
     * An entry holding an empty string counts as no draft, the same as a missing entry.
     */
    fun hasDraft(conversationId: String) = getDraft(conversationId).isNotEmpty()

    fun deleteDraft(conversationId: String) {
        val drafts = loadDrafts()
        drafts.remove(conversationId)
        storeDrafts(drafts)
    }

    fun getDraft(conversationId: String): String {
        val draftsMap = loadDrafts()
        return draftsMap[conversationId].orEmpty()
    }

    // All drafts are kept as one JSON map of conversation id to draft text
    private fun loadDrafts(): MutableMap<String, String> {
        val json = prefs.getStringOrEmpty(NAME)
        val drafts =
            if (json.isBlank()) null
            else MoshiJsonCodec.parameterizedAdapterFor(Map::class.java, String::class.java, String::class.java)
                .fromJson(json) as Map<String, String>?
        return drafts?.toMutableMap() ?: mutableMapOf()
    }

    private fun storeDrafts(drafts: Map<String, String>) {
        val json = MoshiJsonCodec.parameterizedAdapterFor(Map::class.java, String::class.java, String::class.java).toJson(drafts)
        prefs.edit().putString(NAME, json).apply()
    }

    companion object {
        private const val PREF_NAME = "com.melvinia.beacon.prefs.draft"
        /**
         * The map is stored under a key equal to the file name.
         */
        private const val NAME = PREF_NAME
    }
}
