package stub.server

internal fun StubServer.settingsRoutes() {
}
