package stub.server

internal fun StubServer.tradingRoutes() {
}
