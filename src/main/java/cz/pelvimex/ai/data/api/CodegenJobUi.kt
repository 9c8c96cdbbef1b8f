package cz.pelvimex.ai.data.api

import org.json.JSONObject

/**
 * Every field has a default, so CodegenJobUi() is an inactive state with an empty jobId, status
 * "queued" and zero steps.
 */
data class CodegenJobUi(
    val active: Boolean = false,
    val readOnly: Boolean = false,
    val jobId: String = "",
    val title: String = "",
    val status: String = "queued",
    val stepIndex: Int = 0,
    val stepTotal: Int = 0,
    val folderPath: String? = null,
    val notification: String? = null,
    val previewUrl: String? = null,
    val gitTag: String? = null,
    val validationOk: Boolean? = null,
    val orchestratorBlocked: String? = null,
    val awaitingContinue: Boolean = false,
)

/** Statuses of a job the server is still working on. */
private val ACTIVE_CODEGEN_STATUSES = setOf("queued", "launching", "running", "already_running")

/**
 * A codegen job row (the send answer's `codegen_job` or a status poll); null without a job id.
 * Without an explicit `active` flag, a job is active while its status is a working one.
 */
fun parseCodegenJobUi(json: JSONObject?): CodegenJobUi? {
    if (json == null) return null
    val jobId = json.firstNonBlank("job_id", "id") ?: return null
    val status = json.firstNonBlank("status")?.lowercase() ?: "queued"
    return CodegenJobUi(
        active = if (json.has("active")) json.optBoolean("active") else status in ACTIVE_CODEGEN_STATUSES,
        readOnly = json.optBoolean("read_only", false),
        jobId = jobId,
        title = json.firstNonBlank("title").orEmpty(),
        status = status,
        stepIndex = json.optInt("step_index", 0),
        stepTotal = json.optInt("step_total", 0),
        folderPath = json.firstNonBlank("folder_path"),
        notification = json.firstNonBlank("notification"),
        previewUrl = json.firstNonBlank("preview_url"),
        gitTag = json.firstNonBlank("git_tag"),
        validationOk = if (json.isNull("validation_ok")) null else json.optBoolean("validation_ok"),
        orchestratorBlocked = json.firstNonBlank("orchestrator_blocked"),
        awaitingContinue = json.optBoolean("awaiting_continue", false),
    )
}
