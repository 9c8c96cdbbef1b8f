package stub.server

internal fun StubServer.cameraRoutes() {
}
