/*
 * Creates a server folder named by the state's current value, returning any thrown exception
 * inside the Result.
 */
package cz.pelvimex.ai.ui.poznamky

import androidx.compose.runtime.MutableState
import cz.pelvimex.ai.data.api.MobileApi
import org.json.JSONObject

internal suspend fun createFolder(api: MobileApi, novyNazev: MutableState<String>): Result<JSONObject> = runCatching {
    api.slozkaVytvor(novyNazev.value)
}
