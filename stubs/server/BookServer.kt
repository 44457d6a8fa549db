/*
 * Stand-in for the bookkeeping server (a host that can't be had here), on the JDK's own HTTP
 * server. Recorders come from recorders.txt beside it (id,name,own lottery or empty). Every
 * answer is computed from the request: entry reads the bet lines of the text, image stores a
 * review item and answers its id. Accepted entries and review items are kept in memory.
 */
package bookserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress

class BookServer private constructor(private val server: HttpServer, file: File) {
    private val labels = mapOf("macau" to "新澳", "hongkong" to "香港", "oldmacau" to "老澳")
    private val recorders = file.readLines().filter { it.isNotBlank() }.map { it.split(',') }
        .map { JSONObject().put("id", it[0].trim().toInt()).put("name", it[1].trim()).put("lottery", it.getOrElse(2) { "" }.trim()) }
    val entries = mutableListOf<JSONObject>()
    val reviews = mutableListOf<JSONObject>()

    init {
        server.createContext("/") { ex -> answer(ex) }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answer(ex: HttpExchange) {
        val body = ex.requestBody.bufferedReader().readText()
        val req = if (body.isBlank()) JSONObject() else JSONObject(body)
        val known = recorders.any { it.getInt("id") == req.optInt("recorder", -1) }
        val out = when {
            ex.requestURI.path == "/recorders" -> JSONObject().put("recorders", JSONArray(recorders))
            !known -> JSONObject().put("ok", false).put("message", "没有这个业务员：${req.opt("recorder")}")
            ex.requestURI.path == "/entry" -> entry(req)
            ex.requestURI.path == "/image" -> synchronized(reviews) {
                reviews += req.put("id", reviews.size + 1)
                JSONObject().put("id", reviews.size)
            }
            else -> JSONObject().put("ok", false).put("message", "没有这个接口")
        }
        val bytes = out.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** 每行至少两个数才是注单：开头的彩种名（没写用请求的），最后一个数是每个号的金额 */
    private fun entry(req: JSONObject): JSONObject {
        val default = labels[req.optString("lottery")] ?: req.optString("lottery")
        val counts = linkedMapOf<String, Int>()
        val lines = mutableListOf<String>(); val bad = mutableListOf<String>()
        var total = 0.0
        for (line in req.optString("text").lines().map { it.trim() }.filter { it.isNotEmpty() }) {
            val nums = Regex("""\d+(?:\.\d+)?""").findAll(line).map { it.value }.toList()
            if (nums.size < 2) { bad += line; continue }
            val lot = labels.values.firstOrNull { line.startsWith(it) } ?: default
            val n = nums.size - 1
            counts[lot] = (counts[lot] ?: 0) + n
            total += n * nums.last().toDouble()
            lines += "$lot ${nums.dropLast(1).joinToString(" ")} 各${nums.last()}"
        }
        val review = bad.isNotEmpty() || counts.isEmpty()
        val r = JSONObject().put("ok", !review).put("review", review).put("bets", counts.values.sum())
            .put("total", total).put("lines", JSONArray(lines))
            .put("lots", if (counts.size == 1) counts.keys.first() else counts.entries.joinToString(" ") { "${it.key} ${it.value}注" })
            .put("message", if (review) "看不懂：" + bad.joinToString("；") else "")
        if (!review) synchronized(entries) { entries += req }
        return r
    }

    companion object {
        fun start(port: Int, file: File = File("stubs/server/recorders.txt")) =
            BookServer(HttpServer.create(InetSocketAddress("127.0.0.1", port), 0), file)
    }
}
