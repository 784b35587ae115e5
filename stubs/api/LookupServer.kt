// Replacement for the SafeBooking API: an HTTP server on 127.0.0.1 that
// answers GET /safebooking/lookup/{number} from a CSV file of bookings: number,honoured|no-show.
package fr.belnevo.safebooking.api

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

class LookupServer(bookings: String) {
    private val byNumber = File(bookings).readLines().groupBy({ it.substringBefore(',') }, { it.substringAfter(',') })
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}/safebooking"

    init {
        server.createContext("/safebooking/lookup/") { exchange ->
            // The raw path keeps "%2B" apart from "+", which URLEncoder gives for a space.
            val number = URLDecoder.decode(exchange.requestURI.rawPath.substringAfterLast('/'), "UTF-8")
            val body = byNumber[number]?.let { all ->
                val noShows = all.count { it == "no-show" }
                val score = (all.size - noShows) * 100 / all.size
                val risk = if (score >= 80) "low" else if (score >= 50) "medium" else if (score >= 20) "high" else "critical"
                """{"total_bookings":${all.size},"no_shows":$noShows,"score":$score,"risk":"$risk"}"""
            }?.toByteArray()
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { out -> body?.let(out::write) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
