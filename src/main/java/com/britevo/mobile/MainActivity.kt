/*
 * The launcher screen, built in code: logo and app name, the friend bindings with an unbind
 * button each, the auto-entry switch, and backup / restore of Prefs to one file in the app's
 * external files folder.
 */
package com.britevo.mobile

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : Activity() {

    private val dp by lazy { resources.displayMetrics.density }
    private val list by lazy { LinearLayout(this).apply { orientation = LinearLayout.VERTICAL } }
    private val auto by lazy { Switch(this).apply { text = "复制后自动录入" } }
    private val backupTime by lazy { TextView(this) }
    private val file get() = File(getExternalFilesDir(null), "backup.json")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val p = (16 * dp).toInt()
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(p, p, p, p) }
        root.addView(ImageView(this).apply { setImageResource(R.drawable.logo) },
            LinearLayout.LayoutParams((64 * dp).toInt(), (64 * dp).toInt()))
        root.addView(TextView(this).apply { text = getString(R.string.app_name); textSize = 20f })
        root.addView(TextView(this).apply { text = "绑定的好友"; setPadding(0, p, 0, 0) })
        root.addView(list)
        auto.setOnCheckedChangeListener { _, on -> Prefs.setAutoEntry(this, on) }
        root.addView(auto)
        val row = LinearLayout(this)
        row.addView(button("备份") {
            file.writeText(Prefs.export(this))
            Prefs.setLastBackup(this, System.currentTimeMillis())
            refresh()
        })
        row.addView(button("恢复") {
            runCatching { Prefs.import(this, file.readText()) }
            refresh()
        })
        root.addView(row)
        root.addView(backupTime)
        setContentView(ScrollView(this).apply { addView(root) })
        refresh()
    }

    private fun button(label: String, tap: (View) -> Unit) = Button(this).apply { text = label; setOnClickListener(tap) }

    private fun refresh() {
        list.removeAllViews()
        for (b in Prefs.bindings(this)) {
            val row = LinearLayout(this)
            row.addView(TextView(this).apply { text = "${b.friend} → ${b.recorderName}" },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(button("解绑") { Prefs.unbind(this, b.friend); refresh() })
            list.addView(row)
        }
        if (Prefs.bindings(this).isEmpty()) list.addView(TextView(this).apply { text = "还没有" })
        auto.isChecked = Prefs.autoEntry(this)
        val t = Prefs.lastBackup(this)
        backupTime.text = if (t == 0L) "从未备份"
            else "上次备份：" + SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(t))
    }
}
