package com.example.LarisToto

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bumptech.glide.load.resource.gif.GifDrawable
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class MainActivityTest : AppTest() {
    private val notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)

    private fun MainActivity.webView() = findViewById<WebView>(R.id.webview)

    private fun MainActivity.prefs() = getSharedPreferences("LarisTotoPrefs", Context.MODE_PRIVATE)

    /** Clicks [button] of the dialog on screen, after checking its title; gives what that started. */
    private fun clickDialog(activity: MainActivity, title: String, button: Int): Intent? {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(title, dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        shadowOf(activity).clearNextStartedActivities()
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun showsThePageBehindTheSplashUntilItLoads() {
        val activity = launch().get()
        val webView = activity.webView()
        val splash = activity.findViewById<ImageView>(R.id.gifImageView)
        assertEquals("https://landing.example/aplikasi", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertTrue(waitFor { splash.drawable as? GifDrawable } != null)

        shadowOf(webView).webViewClient.onPageFinished(webView, "https://landing.example/aplikasi")
        assertEquals(View.GONE, splash.visibility)
    }

    @Test
    fun opensAppLinksOutsideThePage() {
        val activity = launch().get()
        val webView = activity.webView()
        val client = shadowOf(webView).webViewClient
        mapOf(
            "https://wa.me/628111" to null,
            "whatsapp://send?phone=628111" to null,
            "https://t.me/larisToto" to "org.telegram.messenger",
            "https://www.instagram.com/larisToto" to "com.instagram.android",
            "https://www.facebook.com/larisToto" to "com.facebook.katana",
        ).forEach { (link, app) ->
            assertTrue(client.shouldOverrideUrlLoading(webView, link))
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(link, opened.dataString)
            assertEquals(app, opened.`package`)
        }
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://landing.example/promo"))

        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://t.me/larisToto"))
        assertEquals("Aplikasi tidak ditemukan", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backGoesToThePreviousPageThenLeaves() {
        val activity = launch().get()
        val webView = shadowOf(activity.webView())
        webView.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        assertFalse(activity.isFinishing)

        webView.setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rotationKeepsThePage() {
        val controller = launch()
        shadowOf(controller.get().webView()).pushEntryToHistory("https://landing.example/promo")
        controller.recreate()
        val webView = waitFor { controller.get().webView() }!!
        assertEquals("https://landing.example/promo", webView.copyBackForwardList().currentItem?.url)
    }

    @Test
    fun asksForNotificationsWithBubbles() {
        val activity = launch().get()
        assertArrayEquals(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions,
        )
        assertTrue(notifications.getNotificationChannel("Laris_Toto").canBubble())
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun notificationPromptOpensTheAppSettings() {
        shadowOf(notifications).setNotificationsEnabled(false)
        val declined = launch().get()
        clickDialog(declined, "Aktifkan Notifikasi", DialogInterface.BUTTON_NEGATIVE)
        assertFalse(declined.prefs().getBoolean("isNotificationRequested", false))

        val activity = launch().get()
        val opened = clickDialog(activity, "Aktifkan Notifikasi", DialogInterface.BUTTON_POSITIVE)!!
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.action)
        assertEquals(activity.packageName, opened.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        assertTrue(activity.prefs().getBoolean("isNotificationRequested", false))
    }

    @Test
    fun bubblePromptOpensTheChannelSettings() {
        val channel = NotificationChannel("Laris_Toto", "LarisToto", NotificationManager.IMPORTANCE_HIGH)
        notifications.createNotificationChannel(channel.apply { setAllowBubbles(false) })
        val activity = launch().get()
        val opened = clickDialog(activity, "Aktifkan Notifikasi Mengambang", DialogInterface.BUTTON_POSITIVE)!!
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, opened.action)
        assertEquals("Laris_Toto", opened.getStringExtra(Settings.EXTRA_CHANNEL_ID))
        assertTrue(activity.prefs().getBoolean("isBubbleRequested", false))
    }
}
