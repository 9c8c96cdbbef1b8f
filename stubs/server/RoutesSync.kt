package stub.server

internal fun StubServer.syncRoutes() {
}
