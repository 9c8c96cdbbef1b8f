/*
 * Button label that reads Zastavit while diktuje is true and Diktovat otherwise.
 */
package cz.pelvimex.ai.ui.poznamky

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.DiktovatButtonLabel(diktuje: MutableState<Boolean>) {
    Text(if (diktuje.value) "Zastavit" else "Diktovat")
}
