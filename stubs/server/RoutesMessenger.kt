package stub.server

internal fun StubServer.messengerRoutes() {
}
