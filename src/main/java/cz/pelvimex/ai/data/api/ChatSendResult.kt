package cz.pelvimex.ai.data.api

import org.json.JSONObject

/** Výsledek odeslání zprávy do chatu (odpověď + volitelně vlákno). */
data class ChatSendResult(
    val answer: String,
    val threadId: String?,
    val multipassUi: MultipassUi? = null,
    val codegenJob: CodegenJobUi? = null,
    val decisionLine: String? = null,
)

/**
 * Reads the send answer: the reply text and thread id through the shared chat extractors, plus the
 * optional multipass plan, codegen job and decision line.
 */
fun parseChatSendResult(json: JSONObject): ChatSendResult = ChatSendResult(
    answer = extractChatAnswer(json).orEmpty(),
    threadId = extractThreadId(json),
    multipassUi = parseMultipassUi(json.optJSONObject("multipass")),
    codegenJob = parseCodegenJobUi(json.optJSONObject("codegen_job")),
    decisionLine = json.firstNonBlank("decision_line"),
)
