package com.example.LarisToto

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import stubs.PlayServices

class PlayServicesTest : AppTest() {
    private fun logged(text: String) = ShadowLog.getLogsForTag("FCM").map { it.msg }.filter { text in it }

    @Test
    fun startReplacesTheTokenAndSubscribesToAllDevices() {
        val playServices = PlayServices().install()
        launch()
        val old = waitFor { playServices.token?.takeIf { logged("🔑 Token baru: $it").isNotEmpty() } }
        assertEquals(listOf("FCM Token: $old"), logged("FCM Token: "))
        assertEquals("/topics/all_devices", waitFor { playServices.topics.firstOrNull() })

        launch()
        val new = waitFor { logged("Token baru").getOrNull(1) }
        assertEquals("🔑 Token baru: ${playServices.token}", new)
        assertNotEquals(old, playServices.token)
        assertEquals(2, logged("🗑️ Token lama dihapus").size)
    }

    @Test
    fun startsWithoutPlayServices() {
        assertNotNull(launch().get().findViewById(R.id.webview))
        assertNotNull(waitFor { logged("❌ Gagal ambil token baru").firstOrNull() })
    }
}
