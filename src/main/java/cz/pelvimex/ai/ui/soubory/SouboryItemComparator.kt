package cz.pelvimex.ai.ui.soubory

import org.json.JSONObject

// složky před soubory
class SouboryItemComparator : Comparator<JSONObject> {
    /**
     * The arguments are swapped, so items with the greater jeSlozka value sort first, and equal
     * values give 0.
     */
    override fun compare(a: JSONObject, b: JSONObject): Int =
        compareValues(jeSlozka(b), jeSlozka(a))
}
