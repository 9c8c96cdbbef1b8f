/*
 * Closed set of API failures whose messages are user-facing Czech text, so callers can match them
 * exhaustively with when.
 */
package cz.pelvimex.ai.data.api

sealed class MobileApiException(message: String) : Exception(message) {
    object Offline : MobileApiException("Server není dostupný")
    object Unauthorized : MobileApiException("Relace vypršela — přihlaste se znovu")
    /**
     * A blank detail falls back to the status code, so code 404 gives "HTTP 404".
     */
    class Http(val code: Int, detail: String) : MobileApiException(detail.ifBlank { "HTTP $code" })
    class Decode(message: String) : MobileApiException(message)
}
