package stub.server

internal fun StubServer.organizerRoutes() {
}
