/*
 * Calls the API with the current text and kind, catching any exception into the Result.
 */
package cz.pelvimex.ai.ui.poznamky

import androidx.compose.runtime.MutableState
import cz.pelvimex.ai.data.api.MobileApi
import org.json.JSONObject

fun upravText(api: MobileApi, druh: String, text: MutableState<String>): Result<JSONObject> =
    runCatching {
        api.poznamkaUpravText(text.value, druh)
    }
