// Stand-in for the servers that can't be reached here: the station-list server and the radio
// streams. It serves stubs/stations.xml at /stations.xml, with {base} replaced by its own address,
// and at /stream/<n> an endless WAV tone (16-bit mono PCM, 8 kHz, 220·n Hz). Any other path is a
// 404. It listens on the loopback address only, on a free port.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.sin

class StubServer(private val stationList: File = File("stubs/stations.xml")) {
    val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val base = "http://localhost:${server.address.port}"
    val stationListUrl = "$base/stations.xml"

    init {
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            when {
                path == "/stations.xml" -> send(exchange, stationList.readText().replace("{base}", base).toByteArray())
                path.matches(Regex("/stream/\\d+")) -> stream(exchange, path.substringAfterLast('/').toInt())
                else -> exchange.sendResponseHeaders(404, -1)
            }
            exchange.close()
        }
        server.start()
    }

    fun send(exchange: HttpExchange, body: ByteArray) {
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun stream(exchange: HttpExchange, n: Int) {
        val rate = 8000
        // One second of the tone, repeated until the client goes away.
        val second = ByteBuffer.allocate(rate * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until rate) second.putShort((sin(2 * PI * 220 * n * i / rate) * 8000).toInt().toShort())
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(-1).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(Int.MAX_VALUE)
        exchange.responseHeaders.add("Content-Type", "audio/wav")
        exchange.sendResponseHeaders(200, 0)
        try {
            exchange.responseBody.write(header.array())
            while (true) exchange.responseBody.write(second.array())
        } catch (e: IOException) {
            // The player closed the stream.
        }
    }

    fun stop() = server.stop(0)
}
