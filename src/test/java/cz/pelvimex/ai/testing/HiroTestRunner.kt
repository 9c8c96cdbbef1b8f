package cz.pelvimex.ai.testing

import java.net.ServerSocket
import org.robolectric.RobolectricTestRunner
import stub.keystore.AndroidKeyStoreStandIn

/**
 * Robolectric with what Android's startup would give before the Application runs: the device
 * keystore stand-in, and the hiro.origin setting on a free loopback port, where [StandIn] then
 * starts the stand-in server.
 */
class HiroTestRunner(klass: Class<*>) : RobolectricTestRunner(klass) {
    init {
        AndroidKeyStoreStandIn.install()
        if (System.getProperty("hiro.origin") == null) {
            val port = ServerSocket(0).use { it.localPort }
            System.setProperty("hiro.origin", "http://127.0.0.1:$port")
        }
    }
}
