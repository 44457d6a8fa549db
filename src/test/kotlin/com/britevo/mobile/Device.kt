/*
 * The device's part under Robolectric, for the tests and the start example: the screen image
 * that a screenshot's hardware buffer holds (Robolectric's own buffer has no pixels), the
 * server stand-in on the manifest's port, and a look at the floating box.
 */
package com.britevo.mobile

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ColorSpace
import android.hardware.HardwareBuffer
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import bookserver.BookServer
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNativeBitmap
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.URL

@Implements(value = Bitmap::class, callNativeMethodsByDefault = true)
class ShadowScreen : ShadowNativeBitmap() {
    companion object {
        /** PNG file on the screen */
        @JvmStatic var screen = "src/test/resources/screens/chat_zhang.png"

        @JvmStatic @Implementation
        fun wrapHardwareBuffer(buffer: HardwareBuffer, colorSpace: ColorSpace?): Bitmap? = Device.png(screen)
    }
}

object Device {
    /** Robolectric 的 decodeFile 在 Java 17 上打不开文件，先读成字节 */
    fun png(path: String): Bitmap = File(path).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    /** 系统连上无障碍服务，跑完主线程队列 */
    fun connect(svc: AccessibilityService) {
        ReflectionHelpers.callInstanceMethod<Unit>(svc, "onServiceConnected")
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** 手指在框上按下又抬起，没有拖动 */
    fun tapBox(ctx: Context) {
        val box = box(ctx)!!
        val t = SystemClock.uptimeMillis()
        box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5f, 5f, 0))
    }

    fun server(ctx: Context): BookServer = BookServer.start(URL(ctx.packageManager
        .getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA).metaData.getString("backend")).port)

    fun box(ctx: Context): ViewGroup? =
        Shadow.extract<ShadowWindowManagerImpl>(ctx.getSystemService(WindowManager::class.java)).views.firstOrNull() as ViewGroup?

    /** 框里看得见的字，一个 TextView 一段 */
    fun texts(v: View?): List<String> = when {
        v == null || v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun find(v: View?, text: String): View? = when {
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    /** 跑主线程队列，等 OCR 和网络线程，直到 done 成立 */
    fun settle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
