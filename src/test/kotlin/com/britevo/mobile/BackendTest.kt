package com.britevo.mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BackendTest {
    @Test fun noServerGivesFailedResultsWithoutThrowing() {
        val ctx = RuntimeEnvironment.getApplication()
        val r = Backend.entry(ctx, 1, "张小明", "newmacau", "新澳 01 各10")
        assertFalse(r.ok || r.review)
        assertEquals("连不上服务器", r.message)
        assertTrue(Backend.recorders(ctx).isEmpty())
        assertEquals("连不上服务器", Backend.image(ctx, 1, "张小明", emptyList()))
    }
}
