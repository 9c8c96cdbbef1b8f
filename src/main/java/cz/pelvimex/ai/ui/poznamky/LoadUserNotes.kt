package cz.pelvimex.ai.ui.poznamky

import cz.pelvimex.ai.data.api.MobileApi
import org.json.JSONObject

/**
 * Any exception thrown by the request comes back as a failed Result instead of propagating.
 */
internal suspend fun loadUserNotes(api: MobileApi): Result<JSONObject> = runCatching {
    api.poznamkyUzivatele()
}

/** Lidé, se kterými jde poznámku sdílet ({uzivatele: [{id, jmeno}]}); chyba se vyhodí volajícímu. */
internal suspend fun loadUsers(api: MobileApi): JSONObject = loadUserNotes(api).getOrThrow()
