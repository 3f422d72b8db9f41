/*
 * Turns each FCM message that reaches onMessageReceived into a messaging-style notification that
 * can show as a bubble opening ChatBubbleActivity. The title and body come from the notification
 * payload, with fixed defaults, and are passed to sendBubbleNotification. That method builds the
 * intent, PendingIntent, bubble metadata and style, creates the "Laris_Toto" channel if it is
 * missing, and posts the notification. It shares the channel ID with MainActivity, so settings the
 * user changes there apply here.
 */
package com.example.LarisToto

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // A data-only message has no notification payload, so both defaults are used.
        val title = remoteMessage.notification?.title ?: "LarisToto"
        val message = remoteMessage.notification?.body ?: "Pesan baru dari sistem"
        sendBubbleNotification(title, message)
    }

    private fun sendBubbleNotification(title: String, message: String) {
        val intent = Intent(this, ChatBubbleActivity::class.java).apply {
            putExtra("title", title)
            putExtra("message", message)
        }

        // toInt keeps the low 32 bits of the millisecond clock, so the ID can be negative. Two
        // messages posted in the same millisecond get the same ID, and the second replaces the
        // first.
        val notificationId = System.currentTimeMillis().toInt()

        // The notification's ID is the request code, so each notification keeps its own
        // PendingIntent and opens its own title and message.
        val pendingIntent = PendingIntent.getActivity(
            this,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )

        val bubbleIcon = IconCompat.createWithResource(this, R.drawable.ic_notification)

        // The metadata is null below Q and is attached only on Q and above. The PendingIntent
        // above is created with FLAG_MUTABLE because bubble intents must be mutable on Android 12
        // and later.
        val bubbleMetadata = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            NotificationCompat.BubbleMetadata.Builder()
                .setDesiredHeight(600)
                .setIcon(bubbleIcon)
                .setIntent(pendingIntent)
                .setAutoExpandBubble(true)
                .setSuppressNotification(false)
                .build()
        } else null


        // The sender Person is named after the message title, so every message appears to come
        // from a sender named like its own title.
        val user = Person.Builder()
            .setName(title)
            .setImportant(true)
            .build()

        val messagingStyle = NotificationCompat.MessagingStyle(user)
            .addMessage(message, System.currentTimeMillis(), user)

        val builder = NotificationCompat.Builder(this, "Laris_Toto")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setStyle(messagingStyle)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setBubbleMetadata(bubbleMetadata)
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Log.d("BubbleDebug", "Bubble allowed globally: ${notificationManager.areBubblesAllowed()}")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val channel = notificationManager.getNotificationChannel("Laris_Toto")
            Log.d("BubbleDebug", "Bubble allowed on channel: ${channel?.canBubble()}")
        }

        // The channel is created here only when missing, and always before notify. If MainActivity
        // later recreates it under the same ID, only the name and description change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            var channel = notificationManager.getNotificationChannel("Laris_Toto")
            if (channel == null) {
                channel = NotificationChannel(
                    "Laris_Toto",
                    "Notifikasi LarisToto",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Untuk notifikasi chat LarisToto"
                    enableLights(true)
                    enableVibration(true)
                    setShowBadge(true)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        setAllowBubbles(true)
                    }
                }
                notificationManager.createNotificationChannel(channel)
            }
        }

        // Below O, the channel ID passed to the builder is ignored, and priority and defaults
        // decide how the notification alerts.
        notificationManager.notify(notificationId, builder.build())
    }

}
