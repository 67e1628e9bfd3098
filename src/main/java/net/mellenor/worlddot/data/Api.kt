/*
 * The HTTP client of the WorldDot server, over HttpURLConnection with JSON bodies read and written
 * by org.json. Two requests exist:
 *   GET  /dots?west=&south=&east=&north=&after=  ->  200 {"dots":[dot, ...],"more":bool}
 *   POST /dots {"lat","lon","color","size","device"}  ->  201 {"dot":dot,"waitMs":n}
 *                                                      or 429 {"waitMs":n} while that device's
 *                                                         cooldown for the size still runs
 * where dot is {"id","lat","lon","color","size","placedAt"}, color the 0xRRGGBB int, size the brush
 * diameter in metres and placedAt the server time in ms. Calls block, so they belong on a
 * background dispatcher; any failure gives null or Unreachable rather than an exception.
 */
package net.mellenor.worlddot.data

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

import net.mellenor.worlddot.core.BrushSize
import net.mellenor.worlddot.core.Dot
import net.mellenor.worlddot.core.Zone

import org.json.JSONObject

/** One page of a zone read; [more] says further dots follow the last one. */
class DotPage(val dots: List<Dot>, val more: Boolean)

class Api(baseUrl: String) {

    /**
     * The worlddot.api system property, when set, replaces the given base; it is read on every
     * call, so it may be set after this object exists.
     */
    private val base: String = baseUrl
        get() = (System.getProperty("worlddot.api") ?: field).trimEnd('/')

    /** Dots of [zone] with an id above [after], in ascending id order; null on any failure. */
    fun dots(zone: Zone, after: Long): DotPage? = try {
        val query = String.format(
            Locale.ROOT, "west=%.7f&south=%.7f&east=%.7f&north=%.7f&after=%d",
            zone.west, zone.south, zone.east, zone.north, after,
        )
        val (code, body) = request("GET", "/dots?$query", null)
        if (code != HttpURLConnection.HTTP_OK) {
            null
        } else {
            val json = JSONObject(body)
            val list = json.getJSONArray("dots")
            // A dot of a size this version does not know is left out.
            val dots = (0 until list.length()).mapNotNull { parseDot(list.getJSONObject(it)) }
            DotPage(dots, json.getBoolean("more"))
        }
    } catch (e: Exception) {
        null
    }

    fun place(lat: Double, lon: Double, color: Int, size: BrushSize, deviceId: String): PlaceReply = try {
        val body = JSONObject()
            .put("lat", lat)
            .put("lon", lon)
            .put("color", color and 0xFFFFFF)
            .put("size", size.diameterMeters)
            .put("device", deviceId)
        val (code, text) = request("POST", "/dots", body.toString())
        when (code) {
            HttpURLConnection.HTTP_CREATED -> {
                val json = JSONObject(text)
                parseDot(json.getJSONObject("dot"))
                    ?.let { PlaceReply.Placed(it, json.getLong("waitMs")) }
                    ?: PlaceReply.Unreachable
            }
            HTTP_TOO_MANY_REQUESTS -> PlaceReply.Wait(JSONObject(text).getLong("waitMs"))
            else -> PlaceReply.Unreachable
        }
    } catch (e: Exception) {
        PlaceReply.Unreachable
    }

    /** Sends one request and returns the status code with the body, read from the error stream for 4xx and 5xx. */
    private fun request(method: String, path: String, body: String?): Pair<Int, String> {
        val conn = URL(base + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.setRequestProperty("Accept", "application/json")
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            return code to text
        } finally {
            conn.disconnect()
        }
    }

    private fun parseDot(json: JSONObject): Dot? {
        val size = BrushSize.fromDiameter(json.getInt("size")) ?: return null
        return Dot(
            id = json.getLong("id"),
            lat = json.getDouble("lat"),
            lon = json.getDouble("lon"),
            color = json.getInt("color") and 0xFFFFFF,
            size = size,
            placedAtMs = json.getLong("placedAt"),
        )
    }

    private companion object {
        const val TIMEOUT_MS = 5_000
        const val HTTP_TOO_MANY_REQUESTS = 429
    }
}
