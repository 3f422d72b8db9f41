// Stand-in for Google Play services, a host program of the phone that Robolectric lacks; not a
// rebuild of it. Installed under Robolectric, it answers firebase-messaging's token and topic
// requests, so that the app's push registration runs.
package stubs

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class PlayServices {
    /** The token made at the last registration; null after a delete. */
    var token: String? = null
    val topics = mutableListOf<String>()

    /** Installs the package com.google.android.gms and answers the REGISTER binding on the main looper. */
    fun install(): PlayServices {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = GMS
            versionCode = 12_000_000
            requestedPermissions = arrayOf("com.google.android.c2dm.permission.SEND")
            requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
        })
        val messenger = Messenger(Handler(Looper.getMainLooper()) { answer(it); true })
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent("com.google.android.c2dm.intent.REGISTER").setPackage(GMS),
            ComponentName(GMS, "Register"),
            messenger.binder,
        )
        return this
    }

    /** Answers a token request, one with "delete", or one with "gcm.topic" for the token that it sends. */
    private fun answer(message: Message) {
        val request = message.data.getBundle("data")!!
        val topic = request.getString("gcm.topic")
        val registrationId = when {
            request.containsKey("delete") -> token.also { token = null }
            topic != null -> request.getString("sender").also { topics += topic }
            else -> token ?: UUID.randomUUID().toString().also { token = it }
        }
        val reply = Message.obtain()
        reply.arg1 = message.arg1
        reply.data = Bundle().apply { putBundle("data", Bundle().apply { putString("registration_id", registrationId) }) }
        message.replyTo.send(reply)
    }

    private companion object {
        const val GMS = "com.google.android.gms"
    }
}
