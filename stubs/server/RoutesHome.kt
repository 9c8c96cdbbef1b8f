package stub.server

internal fun StubServer.homeRoutes() {
}
