package cz.pelvimex.ai.data.api

/** Výsledek odeslání zprávy do chatu (odpověď + volitelně vlákno). */
data class ChatSendResult(
    val answer: String,
    val threadId: String?,
    val multipassUi: MultipassUi? = null,
    val codegenJob: CodegenJobUi? = null,
    val decisionLine: String? = null,
)
