package studydeck

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

/**
 * Stand-in for the study web API server (not to be had here): a small HTTP server on this
 * machine. POST <path> with a JSON body stores the body under that path and answers 201; GET
 * <path> answers what is stored there with 200, or 404 when nothing is.
 */
class StudyWebApiServer(port: Int) {

    private val stored = ConcurrentHashMap<String, ByteArray>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val port: Int
        get() = server.address.port

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val (status, body) = when (exchange.requestMethod) {
                "POST" -> {
                    stored[path] = exchange.requestBody.readBytes()
                    Pair(201, "{}".toByteArray())
                }
                "GET" -> stored[path]?.let { Pair(200, it) } ?: Pair(404, "{}".toByteArray())
                else -> Pair(405, "{}".toByteArray())
            }
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }

    fun start(): StudyWebApiServer {
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    companion object {
        /** Starts the server on the port given as first argument (8080 when there is none). */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = StudyWebApiServer(args.firstOrNull()?.toInt() ?: 8080).start()
            println("Study web API stand-in on http://127.0.0.1:${server.port}")
        }
    }

}
