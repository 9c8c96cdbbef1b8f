package cz.pelvimex.ai.ui.plocha

/**
 * Hláška nad seznamem počítačů (hledání, důvod nezdaru spojení); prázdný text se nezobrazuje.
 */
data class PlochaStav(val text: String = "")
