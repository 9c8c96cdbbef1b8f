package cz.pelvimex.ai.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.R

/**
 * The SENTRA mark, square. The login screen passes the full logo through [drawableRes]; bars and
 * tiles keep the default mark.
 */
@Composable
fun HiroLogoMark(
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    @DrawableRes drawableRes: Int = R.drawable.sentra_logo_mark,
) {
    Image(
        painter = painterResource(drawableRes),
        contentDescription = "SENTRA",
        modifier = modifier.size(size),
    )
}
