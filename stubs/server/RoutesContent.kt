package stub.server

internal fun StubServer.contentRoutes() {
}
