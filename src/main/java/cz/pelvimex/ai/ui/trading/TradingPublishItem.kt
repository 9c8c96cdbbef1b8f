package cz.pelvimex.ai.ui.trading

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.TradingPublishItem(
    viewModel: TradingViewModel,
) {
    // viewModel::publish is passed as a reference, so it runs only when the button invokes it.
    TradingPublishButton(
        publishing = viewModel.isPublishing,
        notifyOnPublish = viewModel.notifyOnPublish,
        onPublish = viewModel::publish,
    )
}
