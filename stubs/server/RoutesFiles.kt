package stub.server

internal fun StubServer.filesRoutes() {
}
