package stub.server

internal fun StubServer.chatRoutes() {
}
