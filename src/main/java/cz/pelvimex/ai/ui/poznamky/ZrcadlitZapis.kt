package cz.pelvimex.ai.ui.poznamky

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Provede zápis poznámky na server mimo hlavní vlákno a nikdy nevyhodí: chyba zápisu se jen
 * spolkne, protože obrazovka po něm vždy znovu načte seznam, který ukáže skutečný stav.
 * [naPozadi] = false ho spustí v kontextu volajícího.
 */
internal suspend fun zrcadlitZapis(naPozadi: Boolean, zapis: () -> Any?) {
    if (naPozadi) {
        withContext(Dispatchers.IO) { runCatching { zapis() } }
    } else {
        runCatching { zapis() }
    }
}
