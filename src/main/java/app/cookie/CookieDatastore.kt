package app.cookie

/**
 * Keeps the Docs session cookies and gives them back as one Cookie header.
 */
interface CookieDatastore {
    fun saveVisit(value: String)
    fun saveSessionId(value: String)
    fun toCookieHeader(): String
    fun hasCookies(): Boolean
}
