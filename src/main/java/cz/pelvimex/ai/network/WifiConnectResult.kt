package cz.pelvimex.ai.network

/** Výsledek pokusu o připojení na zvolenou Wi‑Fi. */
sealed class WifiConnectResult {
    /** Připojení k zabezpečené síti proběhlo. */
    data object Success : WifiConnectResult()

    /** Připojení k otevřené síti proběhlo. */
    data object OpenConnected : WifiConnectResult()

    /** Síť typu Enterprise není podporována. */
    data object EnterpriseUnsupported : WifiConnectResult()

    /** Uživatel nezadal heslo u zabezpečené sítě. */
    data object NeedPassword : WifiConnectResult()

    /** Selhání s čitelným důvodem. */
    data class Failed(val message: String) : WifiConnectResult()
}
