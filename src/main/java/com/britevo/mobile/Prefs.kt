/*
 * Stores app settings in a private SharedPreferences file: a map from friend name to a recorder id
 * and name, kept as one JSON string, plus the chosen lottery, an auto-entry flag and a last-backup
 * time. Each binding read parses the stored string again, so later calls see writes at once.
 * export and import carry the bindings, lottery and auto-entry flag as one JSON object.
 */
package com.britevo.mobile

import android.content.Context
import org.json.JSONObject

object Prefs {

    private const val FILE = "settings"
    private fun sp(ctx: Context) = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    // 解析失败时返回空对象
    private fun readBindings(ctx: Context): JSONObject =
        runCatching { JSONObject(sp(ctx).getString("bindings", "{}")!!) }.getOrDefault(JSONObject())

    data class Binding(val friend: String, val recorderId: Int, val recorderName: String)

    /**
     * Sorted by friend name; getJSONObject and getInt throw if a stored entry is not an object or
     * has no integer id.
     */
    fun bindings(ctx: Context): List<Binding> = readBindings(ctx).let { json ->
        json.keys().asSequence().map {
            val v = json.getJSONObject(it)
            Binding(it, v.getInt("id"), v.optString("name"))
        }.sortedBy { it.friend }.toList()
    }

    fun binding(ctx: Context, friend: String): Binding? = bindings(ctx).firstOrNull { it.friend == friend }

    fun bind(ctx: Context, friend: String, recorderId: Int, recorderName: String) {
        val json = readBindings(ctx)
        // Putting the same friend again replaces the earlier entry.
        json.put(friend, JSONObject().put("id", recorderId).put("name", recorderName))
        sp(ctx).edit().putString("bindings", json.toString()).apply()
    }

    fun unbind(ctx: Context, friend: String) {
        val json = readBindings(ctx)
        json.remove(friend)
        sp(ctx).edit().putString("bindings", json.toString()).apply()
    }

    fun lottery(ctx: Context): String {
        val v = sp(ctx).getString("lottery", "macau")!!
        // A stored value not among the LOTTERIES keys falls back to "macau".
        return if (v in LOTTERIES) v else "macau"
    }
    fun setLottery(ctx: Context, v: String) = sp(ctx).edit().putString("lottery", v).apply()

    /**
     * linkedMapOf keeps insertion order, so iteration yields macau, hongkong, oldmacau.
     */
    val LOTTERIES = linkedMapOf(
        "macau" to "新澳",
        "hongkong" to "香港",
        "oldmacau" to "老澳"
    )

    fun lastBackup(ctx: Context) = sp(ctx).getLong("last_backup", 0L)
    fun setLastBackup(ctx: Context, t: Long) = sp(ctx).edit().putLong("last_backup", t).apply()

    // 备份绑定 + 设置
    fun export(ctx: Context) = JSONObject()
        .put("bindings", readBindings(ctx))
        .put("lottery", lottery(ctx))
        .put("auto_entry", autoEntry(ctx))
        .toString()

    /**
     * Unparseable input returns with nothing changed; each field is written only if present and
     * valid, so a lottery of "tokyo" keeps the current one.
     */
    fun import(ctx: Context, json: String) {
        val v = runCatching { JSONObject(json) }.getOrNull() ?: return
        val editor = sp(ctx).edit()
        v.optJSONObject("bindings")?.let { editor.putString("bindings", it.toString()) }
        val lot = v.optString("lottery")
        if (lot in LOTTERIES) editor.putString("lottery", lot)
        // A value present but not readable as a boolean becomes true.
        if (v.has("auto_entry")) editor.putBoolean("auto_entry", v.optBoolean("auto_entry", true))
        // commit writes synchronously, while the setters use apply.
        editor.commit()
    }

    // 默认开
    fun autoEntry(ctx: Context) = sp(ctx).getBoolean("auto_entry", true)
    fun setAutoEntry(ctx: Context, on: Boolean) = sp(ctx).edit().putBoolean("auto_entry", on).apply()
}
