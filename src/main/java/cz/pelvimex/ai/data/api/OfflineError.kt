package cz.pelvimex.ai.data.api

import java.io.IOException

/** True pro síťové chyby a timeouty. */
fun Throwable.isOfflineError(): Boolean =
    this is MobileApiException.Offline ||
        this is IOException ||
        message?.contains("timeout", ignoreCase = true) == true ||
        message?.contains("failed to connect", ignoreCase = true) == true
