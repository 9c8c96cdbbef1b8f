package cz.pelvimex.ai.data.api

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
