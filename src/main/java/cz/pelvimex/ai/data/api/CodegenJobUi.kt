package cz.pelvimex.ai.data.api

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
