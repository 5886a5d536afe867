// Stand-in for the coin ticker web API, not the service itself: a small HTTP server on 127.0.0.1
// (the JDK's com.sun.net.httpserver) that answers from coins.txt and icons/ beside this file.
// GET <DATA_PATH>?convert=CUR gives a JSON array of the coins in rank order, with the fields as
// strings and price_<cur> = price_usd x the rate of CUR; GET <IMAGE_PATH><id>.png gives
// icons/<id>.png; anything else gets 404.
package ticker

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetAddress
import java.net.InetSocketAddress

class TickerServer(private val dir: File = File("stubs/ticker")) {
    private val coins = ArrayList<List<String>>()
    private val rates = HashMap<String, BigDecimal>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val base = "http://127.0.0.1:${server.address.port}"
    val dataUrl = base + DATA_PATH
    val imageUrl = base + IMAGE_PATH

    /** Milliseconds the coin list waits before it is answered, so that a test can act while a load runs. */
    @Volatile var delayMillis = 0L

    init {
        File(dir, "coins.txt").forEachLine { line ->
            val fields = line.trim().split(Regex("\\s+"))
            when (fields[0]) {
                "coin" -> coins.add(fields.drop(1))
                "rate" -> rates[fields[1]] = BigDecimal(fields[2])
            }
        }
        coins.sortBy { it[2].toInt() }
        server.createContext("/") { exchange ->
            try {
                answer(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val icon = File(dir, "icons/" + path.removePrefix(IMAGE_PATH))
        when {
            path == DATA_PATH -> {
                Thread.sleep(delayMillis)
                send(exchange, 200, ticker(exchange.requestURI.query).toByteArray(), "application/json")
            }
            path.startsWith(IMAGE_PATH) && path.endsWith(".png") && icon.isFile ->
                send(exchange, 200, icon.readBytes(), "image/png")
            else -> send(exchange, 404, ByteArray(0), "text/plain")
        }
    }

    private fun ticker(query: String?): String {
        val convert = query.orEmpty().split("&").map { it.split("=", limit = 2) }
            .firstOrNull { it[0] == "convert" }?.getOrNull(1)?.uppercase()
        return coins.joinToString(",", "[", "]") { coin ->
            val fields = linkedMapOf("id" to coin[0], "symbol" to coin[1], "rank" to coin[2],
                "price_usd" to price(coin[3], BigDecimal.ONE), "percent_change_1h" to coin[4],
                "percent_change_24h" to coin[5], "percent_change_7d" to coin[6])
            rates[convert]?.let { fields["price_" + convert!!.lowercase()] = price(coin[3], it) }
            fields.entries.joinToString(",", "{", "}") { "\"${it.key}\":\"${it.value}\"" }
        }
    }

    private fun price(priceUsd: String, rate: BigDecimal) =
        BigDecimal(priceUsd).multiply(rate).setScale(6, RoundingMode.HALF_UP).toPlainString()

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.write(body)
    }

    companion object {
        const val DATA_PATH = "/v1/ticker/"
        const val IMAGE_PATH = "/static/img/coins/64x64/"
    }
}
