package stub.server

internal fun StubServer.moduleRoutes() {
}
