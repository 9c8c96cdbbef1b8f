package cz.pelvimex.ai.data.crypto

import cz.pelvimex.ai.data.api.MobileApi

/**
 * Správa symetrických klíčů konverzací. Při každém volání:
 * 1) zkusí rozbalit balíčky pro toto zařízení,
 * 2) zabalí klíč každému zařízení, které ho ještě nemá,
 * 3) při prvním použití konverzace klíč vygeneruje.
 */
class SpravceKlicu(
    private val api: MobileApi,
    private val identity: MessengerIdentity,
    private val store: KlicStore,
) {
    /** Vrátí (verze, klic_b64) aktuální epochy, nebo null pokud klíč není k dispozici. */
    fun zajisti(konverzaceId: String): Pair<Int, String>? {
        // A blank id returns null without any network call.
        if (konverzaceId.isBlank()) return null

        // 1) rozbal přijaté balíčky
        val moje = runCatching {
            // A network failure counts as no packets received.
            api.messengerMojeKlice(identity.deviceId, konverzaceId)
        }.getOrElse { emptyList() }

        var nejvyssiVerze = 0
        // Packets that fail to unwrap are skipped. The highest version that did unwrap becomes the
        // current one.
        for ((verze, balicek) in moje) {
            val klic =
                runCatching { KlicKonverzace.rozbal(balicek, identity.privateKeyB64, konverzaceId, verze) }
                    .getOrNull() ?: continue
            store.uloz(konverzaceId, verze, klic)
            if (verze > nejvyssiVerze) nejvyssiVerze = verze
        }

        if (nejvyssiVerze == 0) {
            // Pro toto zařízení nepřišel žádný balíček — zjisti, zda klíč už existuje jinde.
            val minimum = 1
            val poctyKlicu = runCatching { api.messengerPoctyKlicu(konverzaceId, minimum) }
                .getOrNull()
            // A failed count may hide a key held elsewhere, so it counts as one.
            val maOkolniKlic = poctyKlicu == null || poctyKlicu.second > 0
            val lokalniVerze = store.nejvyssiVerze(konverzaceId)
            // Another device holds (or may hold) the key and none is stored here, so return null
            // rather than generate a competing key.
            if (maOkolniKlic && lokalniVerze == 0) {
                // Někdo klíč má — musí ho předat tomuto zařízení, ne si ho generovat znovu.
                return null
            }
            // Reuse the highest local version, otherwise start at version 1.
            nejvyssiVerze = if (lokalniVerze > 0) lokalniVerze else minimum
            if (store.nacti(konverzaceId, nejvyssiVerze).isBlank()) {
                store.uloz(konverzaceId, nejvyssiVerze, KlicKonverzace.novyKlic())
            }
        }

        val klic = store.nacti(konverzaceId, nejvyssiVerze)
        if (klic.isBlank()) return null

        // 2) zabal klíč zařízením, která nemají aktuální verzi
        val ceka = runCatching { api.messengerKlicCeka(konverzaceId, nejvyssiVerze) }
            .getOrDefault(emptyList())
        for (cil in ceka) {
            // Each target is wrapped separately, so one failure does not stop the rest or the
            // return.
            runCatching {
                val balicek = KlicKonverzace.zabal(klic, cil.verejnyKlic, konverzaceId, nejvyssiVerze)
                api.messengerZabalKlic(konverzaceId, cil.deviceId, cil.userId, balicek, nejvyssiVerze)
            }
        }
        return nejvyssiVerze to klic
    }

    fun klicVerze(konverzaceId: String, verze: Int): String = store.nacti(konverzaceId, verze)
}
