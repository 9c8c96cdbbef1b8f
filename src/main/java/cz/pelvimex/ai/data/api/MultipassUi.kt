/*
 * Models the multi-pass orchestration state for the UI and builds it from a JSON object. The
 * parser first turns each step row into a MultipassStepUi, then fills the overall total and
 * completed count from that list when the JSON leaves them out. With no arguments, a MultipassUi
 * is inactive and has no steps.
 */
package cz.pelvimex.ai.data.api

import org.json.JSONObject

/** Stav multi-pass orchestrace. */
data class MultipassUi(
    val active: Boolean = false,
    val label: String = "",
    val currentIndex: Int = 0,
    val total: Int = 0,
    val completedCount: Int = 0,
    val awaitingContinue: Boolean = false,
    val autoChain: Boolean = false,
    val orchestratorBlocked: Boolean = false,
    val orchestratorBlockReason: String? = null,
    val steps: List<MultipassStepUi> = emptyList(),
)

/**
 * The send answer's `multipass` object; null when absent. Step indexes default to their position,
 * and the completed count, when missing, is the number of steps marked "done".
 */
fun parseMultipassUi(json: JSONObject?): MultipassUi? {
    if (json == null) return null
    /**
     * A missing steps array gives an empty list, so a missing total and a missing completed count
     * both become 0.
     */
    val steps = json.optJSONArray("steps")?.let { array ->
        (0 until array.length()).mapNotNull { i ->
            val row = array.optJSONObject(i) ?: return@mapNotNull null
            MultipassStepUi(
                index = row.optInt("index", i),
                title = row.firstNonBlank("title", "label").orEmpty(),
                status = row.firstNonBlank("status") ?: "pending",
            )
        }
    }.orEmpty()
    /**
     * Active defaults to true when the key is absent, unlike every other flag. With four step
     * entries, one of them not an object, and no total key, total becomes 3.
     */
    return MultipassUi(
        active = json.optBoolean("active", true),
        label = json.firstNonBlank("label", "title").orEmpty(),
        currentIndex = json.optInt("current_index", 0),
        total = json.optInt("total", steps.size),
        completedCount = json.optInt("completed_count", steps.count { it.status == "done" }),
        awaitingContinue = json.optBoolean("awaiting_continue", false),
        autoChain = json.optBoolean("auto_chain", false),
        orchestratorBlocked = json.optBoolean("orchestrator_blocked", false),
        orchestratorBlockReason = json.firstNonBlank("orchestrator_block_reason"),
        steps = steps,
    )
}
