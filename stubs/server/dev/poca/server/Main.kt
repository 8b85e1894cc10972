// Small working replacement of the Poca messenger backend: a stand-in for tests and local runs,
// not the real server. Starts PocaServer on the given port (default 8091) and blocks.
package dev.poca.server

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 8091
    val server = PocaServer().start(port)
    Runtime.getRuntime().addShutdownHook(Thread { server.shutdown() })
    println("Poca backend replacement listening on ${server.url}")
    Thread.currentThread().join()
}
