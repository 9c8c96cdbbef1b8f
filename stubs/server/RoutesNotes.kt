package stub.server

internal fun StubServer.notesRoutes() {
}
