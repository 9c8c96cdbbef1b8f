/*
 * Renders the device link at a given list index with DeviceCard, reading it from the list it
 * holds.
 */
package cz.pelvimex.ai.ui.messenger

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cz.pelvimex.ai.data.api.CommsDeviceLink

private class DeviceItemContent(
    private val items: List<CommsDeviceLink>,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        DeviceCard(device = items[index])
    }
}
