/*
 * The start example (not part of the test run): does the host's part under Robolectric and no
 * more. It starts the server stand-in, connects EntryService, hands it the screen image and the
 * copied text given with -Dscreen and -Dcopy, then optionally -Dpick=<recorder>, -Dimage=<png>
 * (识图 on that screen) and -Dtap=true (opens the main screen), printing the box after each step.
 */
package com.britevo.mobile

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowScreen::class])
class StartExample {
    @Test fun run() {
        val svc = Robolectric.buildService(EntryService::class.java).create().get()
        val server = Device.server(svc)
        fun show(step: String) = println("[$step] " + Device.texts(Device.box(svc)).joinToString(" | "))
        /** 等框变了、不再“…中”、稳住一秒半，再印出来 */
        fun step(name: String, act: () -> Unit) {
            val before = Device.texts(Device.box(svc))
            var last = before
            var since = System.currentTimeMillis()
            act()
            runCatching { Device.settle {
                val now = Device.texts(Device.box(svc))
                if (now != last) { last = now; since = System.currentTimeMillis() }
                now != before && now.none { it.endsWith("…") } && System.currentTimeMillis() - since > 1500
            } }
            show(name)
        }
        Device.connect(svc)
        show("开")
        ShadowScreen.screen = System.getProperty("screen") ?: ShadowScreen.screen
        step("复制") {
            svc.getSystemService(ClipboardManager::class.java)!!
                .setPrimaryClip(ClipData.newPlainText("", System.getProperty("copy") ?: ""))
        }
        System.getProperty("pick")?.let { name ->
            step("选 $name") { Device.find(Device.box(svc), name)?.performClick() ?: println("框里没有 $name") }
        }
        System.getProperty("image")?.let { png ->
            ShadowScreen.screen = png
            step("识图") { Device.find(Device.box(svc), "识图")?.performClick() ?: println("框里没有 识图") }
        }
        if (System.getProperty("tap") == "true") {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31))
            Device.tapBox(svc)
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            val act = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
            println("[点框] " + Device.texts(act.window.decorView).joinToString(" | "))
        }
        println("服务器记下：" + server.entries + " 待核对：" + server.reviews)
        server.stop()
    }
}
