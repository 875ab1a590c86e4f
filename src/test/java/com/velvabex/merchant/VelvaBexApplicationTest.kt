package com.velvabex.merchant

import com.velvabex.merchant.common.AuthHelper
import com.velvabex.merchant.common.LangUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VelvaBexApplicationTest {
    private val app = RuntimeEnvironment.getApplication() as VelvaBexApplication

    @Test
    fun startAppliesTheStoredLanguageAndEmptiesTheMediaFolders() {
        File(app.filesDir, "images").apply { mkdirs() }.resolve("a.jpg").writeText("x")
        File(app.filesDir, "videos").apply { mkdirs() }.resolve("b.mp4").writeText("y")
        AuthHelper.saveLanguage(app, "zh")
        LangUtil.init("en", app.resources)
        assertEquals("Order", LangUtil.t("tab_order"))

        app.onCreate()

        assertEquals("订单", LangUtil.t("tab_order"))
        assertFalse(File(app.filesDir, "images").exists())
        assertFalse(File(app.filesDir, "videos").exists())
    }
}
