package com.britevo.mobile

import android.widget.Switch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val act by lazy {
        Prefs.bind(RuntimeEnvironment.getApplication(), "张小明", 1, "王五")
        Robolectric.setupActivity(MainActivity::class.java)
    }
    private val root get() = act.window.decorView
    private fun tap(text: String) = Device.find(root, text)!!.performClick()

    @Test fun unbindRemovesRowAndBinding() {
        assertEquals(1, Device.texts(root).count { it == "张小明 → 王五" })
        tap("解绑")
        assertNull(Prefs.binding(act, "张小明"))
        assertEquals(0, Device.texts(root).count { it == "张小明 → 王五" })
    }

    @Test fun switchSetsAutoEntry() {
        (Device.find(root, "复制后自动录入") as Switch).performClick()
        assertFalse(Prefs.autoEntry(act))
    }

    @Test fun backupThenRestoreBringsBindingBack() {
        assertEquals(listOf("从未备份"), Device.texts(root).filter { "备份" in it && it != "备份" })
        tap("备份")
        tap("解绑")
        tap("恢复")
        assertEquals("王五", Prefs.binding(act, "张小明")!!.recorderName)
        assertEquals(1, Device.texts(root).count { it.startsWith("上次备份：") })
    }

    @Test fun badOrMissingBackupChangesNothing() {
        tap("恢复")
        File(act.getExternalFilesDir(null), "backup.json").writeText("{bad")
        tap("解绑")
        tap("恢复")
        assertNull(Prefs.binding(act, "张小明"))
        assertEquals(listOf("还没有"), Device.texts(root).filter { it == "还没有" })
    }
}
