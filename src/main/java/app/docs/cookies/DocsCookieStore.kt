/*
 * Stores the docs session and visit cookie values in private shared preferences and rebuilds a
 * Cookie header from them. CookiePersister writes through the save methods; toCookieHeader and
 * hasCookies read back whatever was last saved.
 */
package app.docs.cookies

import android.content.Context
import app.cookie.CookieDatastore
import app.preferences.getStringOrEmpty

class DocsCookieStore(context: Context) : CookieDatastore {

    private val prefs = context.getSharedPreferences(COOKIE_PREFERENCES, Context.MODE_PRIVATE)

    /**
     * apply() writes to disk asynchronously, but the in-memory preferences reflect the new value
     * at once.
     */
    override fun saveVisit(value: String) {
        prefs.edit().putString(DOCS_VISIT_COOKIE, value).apply()
    }

    override fun saveSessionId(value: String) {
        prefs.edit().putString(DOCS_SESSION_ID_COOKIE, value).apply()
    }

    fun getSessionId() = prefs.getStringOrEmpty(DOCS_SESSION_ID_COOKIE)

    fun getVisit() = prefs.getStringOrEmpty(DOCS_VISIT_COOKIE)

    /**
     * Both pairs are always included, even when a value is empty, e.g.
     * "beacon_docs_session_id=;beacon_docs_visit=v1".
     */
    override fun toCookieHeader(): String {
        return "beacon_docs_session_id=${getSessionId()}" +
            ";beacon_docs_visit=${getVisit()}"
    }

    /**
     * True when either value is non-empty, so one saved cookie is enough.
     */
    override fun hasCookies(): Boolean = getVisit().isNotEmpty() || getSessionId().isNotEmpty()

    companion object {
        private const val COOKIE_PREFERENCES = "com.melvinia.beacon.cookie_prefs"
        private const val DOCS_VISIT_COOKIE = "com.melvinia.beacon.DOCS_VISIT"
        private const val DOCS_SESSION_ID_COOKIE = "com.melvinia.beacon.DOCS_SESSION_ID"
    }
}
