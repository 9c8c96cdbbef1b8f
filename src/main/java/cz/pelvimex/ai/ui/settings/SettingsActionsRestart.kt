package cz.pelvimex.ai.ui.settings

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import cz.pelvimex.ai.data.auth.SessionStore

/** Calls [settingsActionsScreen] again with the captured arguments. */
internal class SettingsActionsRestart(
    private val store: SessionStore,
    private val onClick1: () -> Unit,
    private val onClick2: () -> Unit,
    private val onClick3: () -> Unit,
    private val onClick4: () -> Unit,
    private val onClick5: () -> Unit,
    private val onClick6: () -> Unit,
    private val onClick7: () -> Unit,
    private val onClick8: () -> Unit,
    private val onClick9: () -> Unit,
    private val onClick10: () -> Unit,
    private val onClick11: () -> Unit,
    private val onClick12: () -> Unit,
    private val onClick13: () -> Unit,
    private val onClick14: () -> Unit,
    private val onClick15: () -> Unit,
    private val onClick16: () -> Unit,
    private val onClick17: () -> Unit,
    private val onClick18: () -> Unit,
    private val onClick19: () -> Unit,
    private val modifier: Modifier,
    private val changed21: Int,
    private val changed22: Int,
    private val changed23: Int,
    private val changed24: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Only composer and changed come from the runtime call; all other values were captured when
     * this object was built.
     */
    override operator fun invoke(composer: Composer, changed: Int) {
        // The order must match settingsActionsScreen exactly. Nineteen lambdas of one type mean a
        // swap compiles silently and binds the wrong action.
        settingsActionsScreen(
            store,
            onClick1,
            onClick2,
            onClick3,
            onClick4,
            onClick5,
            onClick6,
            onClick7,
            onClick8,
            onClick9,
            onClick10,
            onClick11,
            onClick12,
            onClick13,
            onClick14,
            onClick15,
            onClick16,
            onClick17,
            onClick18,
            onClick19,
            modifier,
            changed21,
            changed22,
            changed23,
            changed24,
            composer,
            changed,
        )
    }
}
