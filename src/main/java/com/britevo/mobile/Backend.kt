/*
 * Blocking JSON client of the bookkeeping server; callers run it off the main thread. The base
 * URL is the manifest's application meta-data "backend". No call throws: an unreachable server
 * or an unreadable answer gives an empty recorder list, a failed entry or an image error.
 */
package com.britevo.mobile

import android.content.Context
import android.content.pm.PackageManager
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object Backend {

    /** lottery：业务员自己设的彩种（Prefs.LOTTERIES 的 key），没设为 "" */
    data class Recorder(val id: Int, val name: String, val lottery: String)

    data class EntryResult(
        val ok: Boolean, val review: Boolean, val lots: String, val bets: Int,
        val total: Double, val message: String, val lines: List<String>,
    )

    private fun base(ctx: Context): String = ctx.packageManager
        .getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA).metaData.getString("backend")!!

    private fun call(ctx: Context, path: String, body: JSONObject? = null): JSONObject {
        val c = URL(base(ctx).trimEnd('/') + "/" + path).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 5000; c.readTimeout = 15_000
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val s = if (c.responseCode < 400) c.inputStream else c.errorStream
            return JSONObject(s.bufferedReader().use { it.readText() })
        } finally {
            c.disconnect()
        }
    }

    fun recorders(ctx: Context): List<Recorder> = runCatching {
        val a = call(ctx, "recorders").getJSONArray("recorders")
        (0 until a.length()).map { a.getJSONObject(it) }
            .map { Recorder(it.getInt("id"), it.getString("name"), it.optString("lottery")) }
    }.getOrDefault(emptyList())

    fun entry(ctx: Context, recorderId: Int, friend: String, lottery: String, text: String): EntryResult =
        runCatching {
            val r = call(ctx, "entry", JSONObject().put("recorder", recorderId).put("friend", friend)
                .put("lottery", lottery).put("text", text))
            val lines = r.optJSONArray("lines") ?: JSONArray()
            EntryResult(r.getBoolean("ok"), r.optBoolean("review"), r.optString("lots"), r.optInt("bets"),
                r.optDouble("total", 0.0), r.optString("message"), (0 until lines.length()).map { lines.getString(it) })
        }.getOrElse { EntryResult(false, false, "", 0, 0.0, "连不上服务器", emptyList()) }

    /** 识出的行放进服务器的待核对；成功返回 null，否则返回原因 */
    fun image(ctx: Context, recorderId: Int, friend: String, lines: List<OcrLine>): String? = runCatching {
        val a = JSONArray()
        for (l in lines) a.put(JSONObject().put("box", JSONArray(l.box.map { it.toDouble() }))
            .put("text", l.symbols.joinToString("") { it.text })
            .put("symbols", JSONArray(l.symbols.map { JSONArray(listOf(it.text, it.x.toDouble(), it.y.toDouble())) })))
        val r = call(ctx, "image", JSONObject().put("recorder", recorderId).put("friend", friend).put("lines", a))
        if (r.has("id")) null else r.optString("message", "服务器没收下")
    }.getOrElse { "连不上服务器" }
}
