package com.britevo.mobile

import android.accessibilityservice.AccessibilityService
import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Typeface
import android.os.Looper
import bookserver.BookServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowScreen::class])
class EntryServiceTest {
    private lateinit var server: BookServer
    private lateinit var svc: ServiceController<EntryService>
    private val ctx get() = svc.get()

    @Before fun start() {
        svc = Robolectric.buildService(EntryService::class.java).create()
        server = Device.server(ctx)
    }

    @After fun stop() = server.stop()

    private fun connect() = Device.connect(ctx)

    private fun shown() = Device.texts(Device.box(ctx))
    private fun copy(text: String, screen: String = "chat_zhang") {
        ShadowScreen.screen = "src/test/resources/screens/$screen.png"
        ctx.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", text))
    }
    private fun waitFor(part: String) = Device.settle { shown().any { part in it } }
    private fun tap(text: String) = Device.find(Device.box(ctx), text)!!.performClick()

    @Test fun connectShowsIdleBoxAndDestroyHidesIt() {
        Prefs.setLottery(ctx, "hongkong")
        connect()
        assertEquals(listOf("马上有钱", "复制就录 · 没写彩种录到", "新澳", "香港", "老澳", "识图"), shown())
        assertEquals(Typeface.DEFAULT_BOLD, (Device.find(Device.box(ctx), "香港") as android.widget.TextView).typeface)
        svc.destroy()
        assertNull(Device.box(ctx))
    }

    @Test fun copyReadsTitleAndFlashesWithoutEntryWhenAutoOff() {
        Prefs.setAutoEntry(ctx, false)
        connect()
        copy("   ")
        copy("新澳 01 02 各10")
        waitFor("读到")
        assertEquals(listOf("张小明", "✓ 读到：新澳 01 02 各10"), shown().take(2))
        assertTrue(server.entries.isEmpty())
    }

    @Test fun boundFriendIsEnteredWithTheLotteryShown() {
        Prefs.bind(ctx, "张小明", 1, "王五")
        connect()
        tap("老澳")
        assertEquals("oldmacau", Prefs.lottery(ctx))
        copy("01 02 各10\n香港 08 各5")
        waitFor("✓ 录到")
        assertEquals("✓ 录到 老澳 2注 香港 1注 · 共 ¥25", shown()[1])
        assertEquals("oldmacau", server.entries.single().getString("lottery"))
    }

    @Test fun recorderOwnLotteryIsShownAndSent() {
        Prefs.bind(ctx, "张小明", 2, "赵六")
        connect()
        copy("01 02 各10")
        waitFor("✓ 录到")
        assertEquals("✓ 录到 香港 2 注 · 共 ¥20", shown()[1])
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        assertEquals(listOf("张小明 → 赵六", "复制就录 · 没写彩种录到（赵六自己设的）"), shown().take(2))
    }

    @Test fun reviewAndUnreachableResults() {
        Prefs.bind(ctx, "张小明", 1, "王五")
        connect()
        copy("新澳 01 02 各10\n你好")
        waitFor("待核对")
        assertEquals("⚠ 待核对（新澳），回软件里改\n看不懂：你好", shown()[1])
        server.stop()
        copy("新澳 01 各10")
        waitFor("✕")
        assertEquals("✕ 连不上服务器", shown()[1])
    }

    @Test fun unboundFriendPicksRecorderOnceAndIsBound() {
        connect()
        copy("新澳 01 各10")
        waitFor("选业务员")
        assertEquals(listOf("王五", "赵六", "钱七", "不录这一单"), shown().drop(2))
        tap("钱七")
        waitFor("✓ 录到")
        assertEquals(3, Prefs.binding(ctx, "张小明")!!.recorderId)
        copy("新澳 02 各10")
        Device.settle { server.entries.size == 2 && shown()[1].startsWith("✓") }
        assertEquals(listOf("张小明 → 钱七", "✓ 录到 新澳 1 注 · 共 ¥10"), shown().take(2))
    }

    @Test fun groupIsNotBoundAndSkipOrTimeoutRecordsNothing() {
        connect()
        copy("新澳 01 各10", "chat_group")
        waitFor("这一单录给哪个业务员？")
        assertEquals("群 老乡群 · 发单人认不出", shown()[0])
        tap("不录这一单")
        copy("新澳 02 各10", "chat_group")
        waitFor("这一单录给哪个业务员？")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertEquals(listOf("群 老乡群 · 发单人认不出", "复制就录 · 没写彩种录到"), shown().take(2))
        assertTrue(server.entries.isEmpty() && Prefs.bindings(ctx).isEmpty())
    }

    @Test fun earlierPickTimeoutLeavesNextPickOpen() {
        connect()
        copy("新澳 01 各10", "chat_group")
        waitFor("这一单录给哪个业务员？")
        tap("钱七")
        waitFor("✓ 录到")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        copy("新澳 02 各10", "chat_group")
        waitFor("这一单录给哪个业务员？")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        tap("王五")
        Device.settle { server.entries.size == 2 }
    }

    @Test fun failedScreenshotLeavesNameUnknown() {
        Prefs.setAutoEntry(ctx, false)
        connect()
        shadowOf(ctx as AccessibilityService).setTakeScreenshotErrorCode(AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERNAL_ERROR)
        copy("新澳 01 各10")
        waitFor("读到")
        assertEquals("没认出名字", shown()[0])
    }

    @Test fun imageGoesToReviewList() {
        Prefs.bind(ctx, "", 1, "王五")
        connect()
        ShadowScreen.screen = "src/test/resources/screens/slip.png"
        tap("识图")
        waitFor("待核对")
        assertEquals(" → 王五", shown()[0].removePrefix("没认出名字"))
        assertTrue(shown()[2].startsWith("新澳 01 02 各"))
        assertEquals(2, server.reviews.single().getJSONArray("lines").length())
    }

    @Test fun tapOnBoxOpensMainScreen() {
        connect()
        Device.tapBox(ctx)
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
    }
}
