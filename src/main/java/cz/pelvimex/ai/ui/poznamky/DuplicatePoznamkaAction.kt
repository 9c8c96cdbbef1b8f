/*
 * Copies a note on the server, returning any thrown exception as a failed Result.
 */
package cz.pelvimex.ai.ui.poznamky

import cz.pelvimex.ai.data.api.MobileApi

import org.json.JSONObject

suspend fun duplicatePoznamkaAction(api: MobileApi, poznamka: Poznamka): Result<JSONObject> = runCatching { vytvoritKopiiNaServeru(api, poznamka) }
