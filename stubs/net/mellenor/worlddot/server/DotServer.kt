/*
 * Stands in for the WorldDot server on this machine: a small HTTP server on the loopback address
 * that answers the two requests Api makes, keeping placed dots in memory only.
 *   GET  /dots?west=&south=&east=&north=&after=  ->  200 {"dots":[...],"more":bool}
 *   POST /dots {"lat","lon","color","size","device"}  ->  201 {"dot":{...},"waitMs":n}
 *                                                      or 429 {"waitMs":n}
 * Dots get ids counting up from 1 and the clock's time of placing. A read answers, in ascending id
 * order, at most pageLimit dots of the zone with an id above after. A placement starts that
 * device's cooldown for the size; until it ends, further placements of that size are refused with
 * the time left. Requests run on the server's own threads.
 */
package net.mellenor.worlddot.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import net.mellenor.worlddot.core.BrushSize
import net.mellenor.worlddot.core.Dot

import org.json.JSONArray
import org.json.JSONObject

class DotServer(
    private val pageLimit: Int = 500,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** Guards dots, nextId and cooldownEnds; requests may arrive on several threads at once. */
    private val lock = Any()
    private val dots = ArrayList<Dot>()
    private var nextId = 1L
    private val cooldownEnds = HashMap<Pair<String, BrushSize>, Long>()

    /** Only valid once started, e.g. "http://127.0.0.1:41234". */
    val baseUrl: String
        get() = "http://127.0.0.1:${checkNotNull(server) { "not started" }.address.port}"

    /** Port 0 picks a free port; baseUrl then tells which. */
    fun start(port: Int = 0): DotServer {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        val pool = Executors.newCachedThreadPool { task -> Thread(task, "dot-server").apply { isDaemon = true } }
        http.executor = pool
        http.createContext("/dots") { exchange ->
            try {
                val (code, body) = when (exchange.requestMethod) {
                    "GET" -> read(exchange)
                    "POST" -> place(exchange)
                    else -> 405 to JSONObject().put("error", "method")
                }
                respond(exchange, code, body)
            } catch (e: Exception) {
                respond(exchange, 400, JSONObject().put("error", e.toString()))
            }
        }
        http.start()
        server = http
        executor = pool
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun read(exchange: HttpExchange): Pair<Int, JSONObject> {
        val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            val (key, value) = it.split('=', limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
        val west = query.getValue("west").toDouble()
        val south = query.getValue("south").toDouble()
        val east = query.getValue("east").toDouble()
        val north = query.getValue("north").toDouble()
        val after = query.getValue("after").toLong()
        // One dot past the page tells whether more remain.
        val matching = synchronized(lock) {
            dots.asSequence()
                .filter { it.id > after && it.lat in south..north && it.lon in west..east }
                .take(pageLimit + 1)
                .toList()
        }
        val page = JSONArray()
        matching.take(pageLimit).forEach { page.put(toJson(it)) }
        return 200 to JSONObject().put("dots", page).put("more", matching.size > pageLimit)
    }

    private fun place(exchange: HttpExchange): Pair<Int, JSONObject> {
        val request = JSONObject(exchange.requestBody.bufferedReader(Charsets.UTF_8).use { it.readText() })
        val size = BrushSize.fromDiameter(request.getInt("size"))
            ?: return 400 to JSONObject().put("error", "size")
        val key = request.getString("device") to size
        synchronized(lock) {
            val now = clock()
            val end = cooldownEnds[key]
            if (end != null && end > now) return 429 to JSONObject().put("waitMs", end - now)
            val dot = Dot(
                id = nextId++,
                lat = request.getDouble("lat"),
                lon = request.getDouble("lon"),
                color = request.getInt("color") and 0xFFFFFF,
                size = size,
                placedAtMs = now,
            )
            dots.add(dot)
            cooldownEnds[key] = now + size.cooldownMs
            return 201 to JSONObject().put("dot", toJson(dot)).put("waitMs", size.cooldownMs)
        }
    }

    private fun toJson(dot: Dot): JSONObject = JSONObject()
        .put("id", dot.id)
        .put("lat", dot.lat)
        .put("lon", dot.lon)
        .put("color", dot.color)
        .put("size", dot.size.diameterMeters)
        .put("placedAt", dot.placedAtMs)

    private fun respond(exchange: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
