package cz.pelvimex.ai.ui.settings

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import cz.pelvimex.ai.data.auth.SessionStore

/** Calls [settingsScreen] again with the captured arguments. */
internal class SettingsTogglesRestart(
    private val store: SessionStore,
    private val onClick1: () -> Unit,
    private val title: String,
    private val onClick3: () -> Unit,
    private val enabled4: Boolean,
    private val onClick5: () -> Unit,
    private val enabled6: Boolean,
    private val onClick7: () -> Unit,
    private val enabled8: Boolean,
    private val onClick9: () -> Unit,
    private val enabled10: Boolean,
    private val onClick11: () -> Unit,
    private val enabled12: Boolean,
    private val onClick13: () -> Unit,
    private val enabled14: Boolean,
    private val onClick15: () -> Unit,
    private val enabled16: Boolean,
    private val onClick17: () -> Unit,
    private val enabled18: Boolean,
    private val onClick19: () -> Unit,
    private val enabled20: Boolean,
    private val onClick21: () -> Unit,
    private val enabled22: Boolean,
    private val onClick23: () -> Unit,
    private val enabled24: Boolean,
    private val onClick25: () -> Unit,
    private val onClick26: () -> Unit,
    private val enabled27: Boolean,
    private val onClick28: () -> Unit,
    private val onSelect29: (String?) -> Unit,
    private val onClick30: () -> Unit,
    private val modifier: Modifier,
    private val changed32: Int,
    private val changed33: Int,
    private val changed34: Int,
    private val changed35: Int,
    private val changed36: Int,
    private val changed37: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Compose calls this to re-run the screen; only composer and changed come from that call.
     * Every other value is the one captured at construction.
     */
    override operator fun invoke(composer: Composer, changed: Int) {
        // Arguments are positional and many share a type, so this order must match settingsScreen
        // exactly. A swapped Boolean or click lambda still compiles but wires the wrong toggle.
        settingsScreen(
            store,
            onClick1,
            title,
            onClick3,
            enabled4,
            onClick5,
            enabled6,
            onClick7,
            enabled8,
            onClick9,
            enabled10,
            onClick11,
            enabled12,
            onClick13,
            enabled14,
            onClick15,
            enabled16,
            onClick17,
            enabled18,
            onClick19,
            enabled20,
            onClick21,
            enabled22,
            onClick23,
            enabled24,
            onClick25,
            onClick26,
            enabled27,
            onClick28,
            onSelect29,
            onClick30,
            modifier,
            changed32,
            changed33,
            changed34,
            changed35,
            changed36,
            changed37,
            composer,
            changed,
        )
    }
}
