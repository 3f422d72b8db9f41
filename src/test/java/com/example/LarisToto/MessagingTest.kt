package com.example.LarisToto

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.SystemClock
import android.widget.TextView
import androidx.core.app.NotificationCompat
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class MessagingTest : AppTest() {
    private val notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)

    /** Hands the service a push as Play services does; without [title] it is a data-only message. */
    private fun push(title: String? = null, body: String? = null) {
        val intent = Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", "${UUID.randomUUID()}")
        if (title != null) intent.putExtra("gcm.n.e", "1").putExtra("gcm.n.title", title).putExtra("gcm.n.body", body)
        Robolectric.setupService(MyFirebaseMessagingService::class.java).handleIntent(intent)
        SystemClock.sleep(1)
    }

    private fun posted(title: String) =
        shadowOf(notifications).allNotifications.single { it.extras.getString(Notification.EXTRA_TITLE) == title }

    /** Taps [notification]: gives the title and message that the chat bubble shows. */
    private fun open(notification: Notification): List<String> {
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(ChatBubbleActivity::class.java.name, intent.component!!.className)
        val bubble = Robolectric.buildActivity(ChatBubbleActivity::class.java, intent).setup().get()
        return listOf(R.id.titleTextView, R.id.messageTextView).map { "${bubble.findViewById<TextView>(it).text}" }
    }

    @Test
    fun pushBecomesABubbleThatOpensTheMessage() {
        push("Promo", "Diskon hari ini")
        val notification = shadowOf(notifications).allNotifications.single()
        assertEquals("Laris_Toto", notification.channelId)
        assertEquals("Promo", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Diskon hari ini", "${notification.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        assertNotNull(NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification))
        assertNotNull(notification.bubbleMetadata)
        assertEquals(listOf("Promo", "Diskon hari ini"), open(notification))
    }

    @Test
    fun dataOnlyMessageGetsTheDefaultTexts() {
        push()
        assertEquals("Pesan baru dari sistem", open(posted("LarisToto"))[1])
    }

    @Test
    fun eachNotificationOpensItsOwnMessage() {
        push("Pertama", "Satu")
        push("Kedua", "Dua")
        assertEquals(listOf("Pertama", "Satu"), open(posted("Pertama")))
    }

    @Test
    fun createsTheMissingChannelBeforeNotifying() {
        assertNull(notifications.getNotificationChannel("Laris_Toto"))
        push("Promo", "Diskon hari ini")
        assertEquals("Notifikasi LarisToto", notifications.getNotificationChannel("Laris_Toto").name)
    }
}
