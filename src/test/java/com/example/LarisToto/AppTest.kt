package com.example.LarisToto

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Runs under Robolectric, with Firebase's static singletons cleared before each test. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun resetFirebase() {
        FirebaseApp.clearInstancesForTest()
        FirebaseMessaging::class.java.getDeclaredField("store").apply { isAccessible = true }.set(null, null)
    }

    /** Starts MainActivity as the launcher does and waits for the config check to show the page. */
    fun launch(): ActivityController<MainActivity> {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        waitFor { controller.get().findViewById<WebView>(R.id.webview) }
        return controller
    }
}

/** Idles the main looper until [found] gives a value, for up to [millis] (or the whole time, for null). */
fun <T> waitFor(millis: Long = 20_000, found: () -> T?): T? {
    repeat((millis / 50).toInt()) {
        shadowOf(Looper.getMainLooper()).idle()
        found()?.let { return it }
        Thread.sleep(50)
    }
    return null
}

/** Has this JVM's HTTPS connections trust the certificate of stubs/update-server.sh, when one was made. */
fun trustUpdateServer() {
    val certificate = File("target/update-server.crt").takeIf { it.exists() } ?: return
    val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null) }
    keyStore.setCertificateEntry("updates.example", CertificateFactory.getInstance("X.509").generateCertificate(certificate.inputStream()))
    val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore) }
    HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory)
}
