package cz.pelvimex.ai.ui.messenger

// Click handler for a directory entry in the new chat dialog.
internal class NewChatPick(
    private val onPick: (String) -> Unit,
    private val id: String,
) : () -> Unit {
    /**
     * The id is fixed at construction, so the click itself needs no argument.
     */
    override fun invoke() {
        onPick(id)
    }
}
