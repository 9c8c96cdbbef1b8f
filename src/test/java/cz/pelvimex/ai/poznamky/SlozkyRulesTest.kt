package cz.pelvimex.ai.poznamky

import cz.pelvimex.ai.ui.poznamky.Slozka
import cz.pelvimex.ai.ui.poznamky.cestaKeSlozce
import cz.pelvimex.ai.ui.poznamky.serad
import org.junit.Assert.assertEquals
import org.junit.Test

/** Folder paths and the flattened tree behind the notes' folder chips. */
class SlozkyRulesTest {

    @Test
    fun pathAndTreeFollowParentsAndStopOnCycles() {
        val slozky = listOf(
            Slozka("a", "Domov", ""),
            Slozka("b", "Zahrada", "a"),
            Slozka("c", "Skleník", "b"),
            Slozka("d", "Práce", ""),
        )
        assertEquals(listOf("a", "b", "c"), cestaKeSlozce(slozky, "c").map { it.id })
        assertEquals(emptyList<Slozka>(), cestaKeSlozce(slozky, ""))
        assertEquals(listOf("a" to 0, "b" to 1, "c" to 2, "d" to 0), serad(slozky).map { it.first.id to it.second })

        // Folders that are each other's parent end the walk instead of looping.
        val kruh = listOf(Slozka("x", "X", "y"), Slozka("y", "Y", "x"))
        assertEquals(12, cestaKeSlozce(kruh, "x").size)
        assertEquals(9, serad(kruh, "x").size)
    }
}
