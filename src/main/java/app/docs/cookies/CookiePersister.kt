/*
 * Reads Set-Cookie headers from a response and stores the docs session and visit cookie values.
 */
package app.docs.cookies

import app.cookie.CookieDatastore
import okhttp3.Response

class CookiePersister(private val cookieDatastore: CookieDatastore) {

    fun storeCookies(response: Response) {
        response.headers("Set-Cookie").forEach { cookie ->
            val dissectedCookie = cookie.split(";")[0].split("=", limit = 2)
            val key = dissectedCookie[0]
            val value = dissectedCookie[1]
            if (key == "beacon_docs_session_id") {
                cookieDatastore.saveSessionId(value)
            }
            if (key == "beacon_docs_visit") {
                cookieDatastore.saveVisit(value)
            }
        }
    }
}
