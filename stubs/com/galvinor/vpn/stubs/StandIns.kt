// Starts the stand-ins for the service's HTTP API and the tunnel gateway together, on 127.0.0.1:
// mvn -q test-compile exec:java [-Dexec.args="API_PORT GATEWAY_PORT"]
package com.galvinor.vpn.stubs

fun main(args: Array<String>) {
    val api = StubApiServer(args.getOrNull(0)?.toInt() ?: 0)
    val gateway = StubGateway(api, args.getOrNull(1)?.toInt() ?: 0)
    api.gatewayEndpoint = gateway.endpoint
    println("API base URL: ${api.baseUrl}")
    println("Public-IP echo: ${api.ipUrl}")
    println("Tunnel gateway: ${gateway.endpoint}")
    Thread.currentThread().join()
}
