/*
 * Shows a small floating accessibility-overlay window that displays the current chat and lottery
 * selection at rest and takes over briefly to show capture, image-recognition, entry or
 * recorder-choice results. Every public state method posts its work to the main handler, so
 * callers on any thread can use it. Two shared flags drive the states: flashing marks a temporary
 * message that suppresses idle refreshes until the reset runnable clears it, and picking locks the
 * box while recorder choices replace the bottom toolbar. Dragging moves the window, and a plain
 * tap either dismisses a temporary message or calls onTap.
 */
package com.britevo.mobile

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.abs

/**
 * 悬浮窗，几种状态共用一个框：
 *
 *  idle   ： 「马上有钱」或当前好友 + 录给谁，底部彩种按钮 + 识图
 *  flash  ： 抓取结果（3 秒回 idle）
 *  entry  ： 录入结果（6 秒回 idle），原文和注单进详情
 *  pick   ： 这一单录给哪个业务员？候选按钮，点谁录谁
 */
class Overlay(
    private val ctx: Context,
    private val wm: WindowManager,
    private val onTap: () -> Unit,
    private val onImage: () -> Unit,
    private val onLottery: (code: String) -> Unit,
) {
    /**
     * The state setters below post through this handler, so all view changes they make run on the
     * UI thread even when called from a background thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Pixels per dp; at density 3, for example, 8 dp becomes 24 px.
     */
    private val dp = ctx.resources.displayMetrics.density
    private var shown = false

    private var friend = ""
    /**
     * Code of the selected lottery, first read from Prefs and later changed by setLot; paintChips
     * highlights the chip whose code matches it.
     */
    private var lot = Prefs.lottery(ctx)
    private var lotRecorder = ""
    private var lotOwn = false
    /**
     * True while a temporary message owns the box; setFriend and setLot still store their values
     * but skip idle() until reset clears this.
     */
    private var flashing = false
    /**
     * True while recorder choices are shown; it blocks chip clicks, the image button, note() and
     * the reset timeout.
     */
    private var picking = false
    /** The running pick's 30-second timeout; a new pick cancels the one before. */
    private var pickTimeout: Runnable? = null

    private val box = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        // Horizontal padding is 1.5 times the vertical padding; at density 2, h = 16 px and w = 24
        // px.
        val h = (8 * dp).toInt(); val w = h + h / 2
        setPadding(w, h, w, h)
        background = GradientDrawable().apply {
            cornerRadius = 10 * dp
            setColor(Color.argb(190, 30, 30, 30))
        }
    }

    private val line1 = text(14f, Color.WHITE, bold = true)
    private val line2 = text(13f, Color.rgb(0xBB, 0xBB, 0xBB))
    // 详情行：原文 + 识别出的注单，平时藏着
    private val rawView = text(13f, Color.rgb(0xDC, 0xDC, 0xE4)).apply {
        val p = (5 * dp).toInt(); setPadding(p, p / 2, p, p / 2)
        background = GradientDrawable().apply {
            cornerRadius = 5 * dp; setColor(Color.argb(40, 255, 255, 255))
        }
        visibility = View.GONE
    }
    private val betsView = text(13f, Color.WHITE).apply {
        maxLines = 5; visibility = View.GONE
    }

    /**
     * Android only lets an accessibility service add a TYPE_ACCESSIBILITY_OVERLAY window;
     * FLAG_NOT_FOCUSABLE leaves keyboard input with the app underneath.
     */
    private val lp = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        PixelFormat.TRANSLUCENT,
    ).apply {
        // With END gravity, x is the distance from the right edge, which is why dragging subtracts
        // the horizontal delta.
        gravity = Gravity.TOP or Gravity.END
        x = (8 * dp).toInt(); y = (56 * dp).toInt()
    }

    private fun text(sp: Float, color: Int, bold: Boolean = false) = TextView(ctx).apply {
        textSize = sp; setTextColor(color)
        // 220 dp is the narrow width; details() switches all text lines to 280 dp when a raw text
        // is passed in.
        maxWidth = (220 * dp).toInt()
        maxLines = 3
        ellipsize = TextUtils.TruncateAt.END
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    fun show() {
        if (shown) return
        // shown is set only if addView succeeds, so a failed add leaves it false and a later
        // show() tries again.
        runCatching { wm.addView(box, lp); shown = true }
    }

    fun hide() {
        if (!shown) return
        runCatching { wm.removeView(box) }
        // Cleared even when removeView throws, so the next show() will try to add the view again.
        shown = false
    }

    /** 群聊名带「群：」前缀时，标出认不出发单人 */
    private fun chatLabel(n: String): String =
        if (n.startsWith("群：")) "群 ${n.removePrefix("群：")} · 发单人认不出" else n

    /**
     * Example: "群：A" becomes "群 A · 发单人认不出", and an empty name becomes "没认出名字".
     */
    private fun whoLabel(who: String): String = if (who.isEmpty()) "没认出名字" else chatLabel(who)

    /** 截图时暂时藏起框（仍占位），截完再亮 */
    fun hideForCapture(hidden: Boolean) {
        // INVISIBLE keeps the view's space, so the window size does not change while the
        // screenshot is taken.
        box.visibility = if (hidden) View.INVISIBLE else View.VISIBLE
    }

    // ──────────────────────── 状态 ────────────────────────

    fun setFriend(name: String) = main.post {
        friend = name
        if (!flashing) idle()
    }

    /** 详情区：有原文时框放宽、露出原文；注单最多列 4 行，多的折成一行提示 */
    private fun details(raw: String?, bets: List<String>) {
        // Width depends on raw being non-null, not non-blank, so an empty raw still widens the box
        // while rawView stays hidden.
        val wide = raw != null
        for (t in listOf(line1, line2, rawView, betsView)) {
            t.maxWidth = ((if (wide) 280 else 220) * dp).toInt()
        }
        rawView.visibility = if (raw.isNullOrBlank()) View.GONE else View.VISIBLE
        // Restores the default because imageResult raises it to 12, and every other state goes
        // through here.
        rawView.maxLines = 3
        rawView.text = (raw ?: "").trim()
        betsView.visibility = if (bets.isEmpty()) View.GONE else View.VISIBLE
        betsView.text = (bets.take(4) +
            if (bets.size > 4) listOf("……还有 ${bets.size - 4} 行，回软件看") else emptyList())
            .joinToString("\n")
    }

    private fun idle() {
        details(null, emptyList())
        line1.text = if (friend.isEmpty()) "马上有钱"
            else chatLabel(friend) + if (lotRecorder.isNotEmpty()) " → $lotRecorder" else ""
        line1.setTextColor(Color.WHITE)
        line2.text = "复制就录 · 没写彩种录到" +
            if (lotOwn) "（${lotRecorder}自己设的）" else ""
        line2.setTextColor(Color.rgb(0xBB, 0xBB, 0xBB))
        // The idle box is partly transparent; every temporary state sets alpha back to 1.
        box.alpha = 0.75f
    }

    fun flash(who: String, content: String, ok: Boolean) = main.post {
        // Drops any pending reset so an earlier 3 or 6 second timer cannot end this message early;
        // a new 3 second timer starts below.
        main.removeCallbacks(reset)
        flashing = true; box.alpha = 1f
        details(null, emptyList())
        line1.text = whoLabel(who)
        line1.setTextColor(if (ok) Color.rgb(0x9F, 0xE1, 0xCB) else Color.rgb(0xFA, 0xC7, 0x75))
        line2.text = if (ok) "✓ 读到：" + content.replace('\n', ' ') else "⚠ $content"
        line2.setTextColor(Color.WHITE)
        main.postDelayed(reset, 3000)
    }

    /** 彩种按钮——点了立刻切显，再回调 onLottery */
    private val lotChips: List<Pair<String, TextView>> = Prefs.LOTTERIES.map { (code, label) ->
        code to TextView(ctx).apply {
            text = label; textSize = 13f; gravity = Gravity.CENTER
            val v = (5 * dp).toInt(); setPadding(v * 2, v, v * 2, v)
            setOnClickListener {
                if (picking || code == lot) return@setOnClickListener
                setLot(code, lotRecorder, lotOwn)
                onLottery(code)
            }
        }
    }

    private fun paintChips() {
        for ((code, t) in lotChips) {
            val on = code == lot
            t.setTextColor(if (on) Color.rgb(0x3A, 0x2A, 0x0C) else Color.rgb(0xDD, 0xDD, 0xDD))
            t.typeface = if (on) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            t.background = GradientDrawable().apply {
                cornerRadius = 13 * dp
                if (on) setColor(Color.rgb(0xE6, 0xC8, 0x8F))
                else setStroke(1, Color.argb(110, 255, 255, 255))
            }
        }
    }

    /**
     * Also stores the recorder name and the own flag that idle() uses for both text lines.
     */
    fun setLot(code: String, recorder: String, own: Boolean) = main.post {
        lot = code; lotRecorder = recorder; lotOwn = own
        paintChips()
        if (!flashing) idle()
    }

    /** 临时提示一行，3 秒后回 idle；选人时不打断 */
    fun note(msg: String) = main.post {
        if (picking) return@post
        main.removeCallbacks(reset)
        flashing = true; box.alpha = 1f
        details(null, emptyList())
        line1.text = if (friend.isEmpty()) "马上有钱" else chatLabel(friend)
        line1.setTextColor(Color.rgb(0xE6, 0xC8, 0x8F))
        line2.text = msg
        line2.setTextColor(Color.WHITE)
        main.postDelayed(reset, 3000)
    }

    /** 识图结果：识别出的原文放进详情（最多 12 行），15 秒后回 idle */
    fun imageResult(who: String, recorder: String, body: String) = main.post {
        main.removeCallbacks(reset)
        flashing = true; box.alpha = 1f
        line1.text = "${whoLabel(who)} → $recorder"
        line1.setTextColor(Color.rgb(0xFA, 0xC7, 0x75))
        line2.text = "图片已放进待核对，回软件里看一遍再录"
        line2.setTextColor(Color.WHITE)
        // details() must run before maxLines is raised, because it resets rawView to 3 lines.
        details(body, emptyList())
        rawView.maxLines = 12
        main.postDelayed(reset, 15_000)
    }

    /**
     * No reset is scheduled, so this stays until another state replaces it or a tap runs reset.
     */
    fun imageBusy() = main.post {
        main.removeCallbacks(reset)
        flashing = true; box.alpha = 1f
        details(null, emptyList())
        line1.text = "识图"
        line1.setTextColor(Color.rgb(0xE6, 0xC8, 0x8F))
        line2.text = "正在认字…"
        line2.setTextColor(Color.rgb(0xBB, 0xBB, 0xBB))
    }

    /** 录入中，等结果；不设超时，由结果接着刷新 */
    fun busy(who: String, recorder: String) = main.post {
        main.removeCallbacks(reset)
        flashing = true; box.alpha = 1f
        line1.text = "${whoLabel(who)} → $recorder"
        line1.setTextColor(Color.WHITE)
        line2.text = "录入中…"
        details(null, emptyList())
        line2.setTextColor(Color.rgb(0xBB, 0xBB, 0xBB))
    }

    /** 录入结果：成功 / 待核对 / 失败，原文和注单进详情，6 秒后回 idle */
    fun entryResult(who: String, recorder: String, raw: String, r: Backend.EntryResult) = main.post {
        main.removeCallbacks(reset)
        flashing = true; box.alpha = 1f
        line1.text = "${whoLabel(who)} → $recorder"
        if (r.ok) {
            line1.setTextColor(Color.rgb(0x9F, 0xE1, 0xCB))
            line2.text = if (r.lots.contains("注")) "✓ 录到 ${r.lots} · 共 ¥${money(r.total)}"
                else "✓ 录到 ${r.lots.ifEmpty { "?" }} ${r.bets} 注 · 共 ¥${money(r.total)}"
        } else if (r.review) {
            line1.setTextColor(Color.rgb(0xFA, 0xC7, 0x75))
            line2.text = "⚠ 待核对${if (r.lots.isNotEmpty()) "（${r.lots}）" else ""}" +
                "，回软件里改" + if (r.message.isNotBlank()) "\n${r.message}" else ""
        } else {
            line1.setTextColor(Color.rgb(0xF0, 0x95, 0x95))
            line2.text = "✕ ${r.message}"
        }
        line2.setTextColor(Color.WHITE)
        details(raw, r.lines)
        main.postDelayed(reset, 6_000)
    }

    /**
     * Whole amounts drop the decimals (20.0 gives "20"); others get two places (12.5 gives
     * "12.50").
     */
    private fun money(v: Double): String =
        if (v == Math.floor(v)) v.toLong().toString() else "%.2f".format(v)

    /**
     * 选业务员——30 秒无动静自动不录。
     * onPick：选中的业务员；null → 不录。
     */
    fun pick(
        who: String, bind: Boolean,
        recorders: List<Backend.Recorder>,
        onPick: (Backend.Recorder?) -> Unit,
    ) = main.post {
        main.removeCallbacks(reset)
        flashing = true; picking = true; box.alpha = 1f
        details(null, emptyList())
        line1.text = whoLabel(who); line1.setTextColor(Color.WHITE)
        line2.text = if (bind) "选业务员（以后这个好友的单都录给他）"
            else "这一单录给哪个业务员？"
        line2.setTextColor(Color.rgb(0xFA, 0xC7, 0x75))
        choices.removeAllViews()
        // Clears picking before onPick runs, so states set from inside the callback are not
        // blocked.
        val done: (Backend.Recorder?) -> Unit = { r ->
            picking = false
            choices.visibility = View.GONE; bottom.visibility = View.VISIBLE
            choices.removeAllViews()
            onPick(r)
        }
        recorders.take(12).forEach { r ->
            choices.addView(choice(r.name) { done(r) })
        }
        choices.addView(choice("不录这一单", true) { done(null); main.post(reset) })
        choices.visibility = View.VISIBLE; bottom.visibility = View.GONE
        // The timeout acts only if no choice was made, reporting null and going back to idle.
        pickTimeout?.let { main.removeCallbacks(it) }
        pickTimeout = Runnable { if (picking) { done(null); reset.run() } }
            .also { main.postDelayed(it, 30_000) }
    }

    private fun choice(label: String, dim: Boolean = false, tap: () -> Unit) =
        TextView(ctx).apply {
            text = label; textSize = 14f
            setTextColor(if (dim) Color.rgb(0xBB, 0xBB, 0xBB) else Color.WHITE)
            val v = (6 * dp).toInt(); setPadding(v, v, v, v)
            background = GradientDrawable().apply {
                cornerRadius = 6 * dp; setStroke(1, Color.argb(110, 255, 255, 255))
            }
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = (5 * dp).toInt() }
            setOnClickListener { tap() }
        }

    private val reset = Runnable {
        // While picking, a timer that fires does nothing and the box keeps showing the choices.
        if (picking) return@Runnable       // 选人时不吃超时
        flashing = false; idle()
    }

    // 选项列表——平时藏着，选业务员（pick）时亮
    private val choices = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        visibility = View.GONE
    }
    // 识图按钮
    private val imageBtn = text(13f, Color.rgb(0xE6, 0xC8, 0x8F), bold = true).apply {
        text = "识图"
        val v = (5 * dp).toInt(); setPadding(v * 2, v, v * 2, v)
        background = GradientDrawable().apply {
            cornerRadius = 12 * dp; setStroke(1, Color.argb(160, 230, 200, 143))
        }
        setOnClickListener { if (!picking) onImage() }
    }
    // 底部工具条：彩种列表 + 识图
    private val lotRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
    /**
     * Holds the lottery chips and the image button; pick() hides it while choices are shown.
     */
    private val bottom = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    /**
     * Kotlin runs property initializers and init blocks in source order, so this block sits after
     * every view it adds.
     */
    init {
        lotChips.forEachIndexed { i, (_, t) ->
            lotRow.addView(t, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { if (i > 0) leftMargin = (5 * dp).toInt() })
        }
        box.addView(line1)
        box.addView(line2)
        box.addView(rawView, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = (5 * dp).toInt() })
        box.addView(betsView, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = (4 * dp).toInt() })
        // Keeps the box from shrinking when text is short.
        box.minimumWidth = (170 * dp).toInt()   // 文字短时框不瘪
        box.addView(choices)
        bottom.addView(lotRow)
        bottom.addView(imageBtn, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { leftMargin = (8 * dp).toInt() })
        box.addView(bottom, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = (7 * dp).toInt() })
        paintChips()
    }

    // 拖动挪位置；没拖动的轻点：闪示中收起，否则回调 onTap
    private fun attachTouch() {
        // lastX and lastY save the window position at touch-down, so each move is measured from
        // there.
        var downX = 0f; var downY = 0f; var lastX = 0; var lastY = 0; var moved = false
        box.setOnTouchListener { _, e ->
            when (e.action) {
                MotionEvent.ACTION_DOWN -> {
                    downX = e.rawX; downY = e.rawY; lastX = lp.x; lastY = lp.y; moved = false
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = e.rawX - downX; val dy = e.rawY - downY
                    // Movement counts as a drag only beyond 10 dp, so a slightly shaky tap still
                    // counts as a tap.
                    if (abs(dx) > 10 * dp || abs(dy) > 10 * dp) moved = true
                    if (moved) {
                        // Example: lp.x of 24 and a 50 px drag to the right gives max(0, -26) = 0,
                        // so the window stops at the right edge; y likewise stops at the top.
                        lp.x = (lastX - dx).toInt().coerceAtLeast(0)
                        lp.y = (lastY + dy).toInt().coerceAtLeast(0)
                        runCatching { wm.updateViewLayout(box, lp) }
                    }
                }
                MotionEvent.ACTION_UP -> if (!moved) {
                    // A tap during a temporary message cancels its timer and returns to idle at
                    // once; a tap while picking or at rest calls onTap.
                    if (flashing && !picking) main.removeCallbacks(reset).also { reset.run() }
                    else onTap()
                }
                else -> return@setOnTouchListener false
            }
            // Returns true for down, move and up so the box keeps receiving the rest of the
            // gesture.
            true
        }
    }

    /**
     * Runs last, after every view has been created and added to the box.
     */
    init { attachTouch(); idle() }
}
