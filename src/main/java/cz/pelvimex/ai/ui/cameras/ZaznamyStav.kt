package cz.pelvimex.ai.ui.cameras

import cz.pelvimex.ai.data.api.NvrUsek

/** Stav sekce Záznamy (přehrání záznamu z NVR). */
data class ZaznamyStav(
    val dny: List<String> = emptyList(),
    val den: String = "",
    val useky: List<NvrUsek> = emptyList(),
    val pohyb: List<Pair<String, String>> = emptyList(),
    val pohybNeznamy: Boolean = false,
    val nacita: Boolean = false,
    val chyba: String? = null,
    val prehravaUrl: String? = null,
    val prehravaPopis: String? = null,
    val hlavicky: Map<String, String> = emptyMap(),
)
