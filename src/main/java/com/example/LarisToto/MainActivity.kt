/*
 * Starts a WebView-based app only after a background fetch of a Firebase configuration JSON has
 * finished. onCreate calls cekDanUpdateGoogleServicesJson, which stores the downloaded JSON in
 * filesDir and then posts a callback to the UI thread. That callback runs initFirebaseManual,
 * which rebuilds the Firebase default app from the stored file or the bundled config and replaces
 * the FCM token, and then lanjutkanAplikasi, which inflates the layout, sets up the WebView and
 * handles the notification, channel and bubble prompts. The webView and gifImageView fields stay
 * uninitialized until that callback runs, which is why onSaveInstanceState and onBackPressed check
 * isInitialized.
 */
package com.example.LarisToto

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import com.bumptech.glide.Glide
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    /**
     * Splash GIF that covers the screen until the WebView reports its first finished page.
     */
    private lateinit var gifImageView: ImageView

    private lateinit var webView: WebView

    companion object {
        /**
         * Request code sent with the POST_NOTIFICATIONS permission request in lanjutkanAplikasi.
         */
        private const val REQUEST_NOTIFICATION_PERMISSION = 1001
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onCreate sets no content view itself, so the activity shows nothing until the download
        // attempt ends. The 10000 ms connect and read timeouts bound how long each step can block.
        cekDanUpdateGoogleServicesJson {
            initFirebaseManual()
            lanjutkanAplikasi(savedInstanceState)
        }
    }

    /**
     * Runs the network request on a plain Thread because network I/O on the main thread throws
     * NetworkOnMainThreadException. The callback is the only path back to the UI.
     */
    private fun cekDanUpdateGoogleServicesJson(callback: () -> Unit) {
        Thread {
            try {
                // The URL is https, so openConnection returns an HttpsURLConnection, which is a
                // subclass of HttpURLConnection, and the cast holds.
                val conn = URL("https://updates.example/LARISTOTO/google-services.json").openConnection() as HttpURLConnection
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                conn.requestMethod = "GET"
                conn.connect()

                // Any status other than 200 leaves a file stored by an earlier launch untouched,
                // and initFirebaseManual still uses it.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val json = conn.inputStream.bufferedReader().use { it.readText() }

                    // Only a substring check is done here; the body is not parsed. A reply that
                    // contains the text but is not valid JSON is still stored and later makes
                    // initFirebaseManual fall into its catch branch.
                    if (json.contains("project_info")) {
                        val file = File(filesDir, "google-services.json")
                        // writeText replaces the whole file, so the stored config is always the
                        // latest accepted download.
                        file.writeText(json)
                        Log.d("Updater", "✅ google-services.json diperbarui")
                    } else {
                        Log.e("Updater", "❌ File rusak, abaikan update")
                    }
                } else {
                    Log.d("Updater", "⚠️ Tidak ada update google-services.json")
                }
                conn.disconnect()
            } catch (e: Exception) {
                Log.e("Updater", "❌ Error update file: ${e.message}")
            } finally {
                // The callback runs from finally, so the app still starts after a timeout, a
                // non-200 reply or an exception. It is posted to the UI thread because it inflates
                // views, and skipped when the user has already left the activity.
                runOnUiThread { if (!isFinishing && !isDestroyed) callback() }
            }
        }.start()
    }

    /**
     * Must run on the UI thread before lanjutkanAplikasi, because lanjutkanAplikasi calls
     * FirebaseMessaging.getInstance(), which needs an initialized default app.
     */
    private fun initFirebaseManual() {
        try {
            val file = File(filesDir, "google-services.json")

            // Hapus FirebaseApp lama sebelum inisialisasi ulang
            val apps = FirebaseApp.getApps(this)
            // Every existing app, including the default one, is deleted first. initializeApp
            // throws IllegalStateException when an app with the same name already exists.
            for (app in apps) {
                try {
                    val name = app.name
                    app.delete()
                    Log.d("Firebase", "🗑️ FirebaseApp $name dihapus")
                } catch (e: Exception) {
                    Log.e("Firebase", "Gagal hapus FirebaseApp: ${e.message}")
                }
            }

            if (file.exists()) {
                // Reads three values from the Firebase config layout: project_info.project_id,
                // client[0].client_info.mobilesdk_app_id and client[0].api_key[0].current_key. A
                // missing key or an empty array throws JSONException, which is handled by the
                // catch below.
                val json = JSONObject(file.readText())

                val options = FirebaseOptions.Builder()
                    .setProjectId(json.getJSONObject("project_info").getString("project_id"))
                    .setApplicationId(json.getJSONArray("client")
                        .getJSONObject(0)
                        .getJSONObject("client_info")
                        .getString("mobilesdk_app_id"))
                    .setApiKey(json.getJSONArray("client")
                        .getJSONObject(0)
                        .getJSONArray("api_key")
                        .getJSONObject(0)
                        .getString("current_key"))
                    .build()

                // 🔧 Inisialisasi Firebase langsung tanpa getInstance
                FirebaseApp.initializeApp(this, options)

                Log.d("Firebase", "✅ Firebase pakai file terbaru")
            } else {
                // With no downloaded file, the no-options overload builds the default app from the
                // values compiled in from the bundled google-services resources.
                FirebaseApp.initializeApp(this)
                Log.d("Firebase", "ℹ️ Firebase pakai config bawaan")
            }

            // === Reset FCM token agar ganti project push ===
            FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener {
                // This listener runs whether deleteToken succeeded or failed, so a new token is
                // requested in both cases.
                Log.d("FCM", "🗑️ Token lama dihapus")
                FirebaseMessaging.getInstance().token.addOnCompleteListener { newTokenTask ->
                    if (newTokenTask.isSuccessful) {
                        Log.d("FCM", "🔑 Token baru: ${newTokenTask.result}")
                    } else {
                        Log.e("FCM", "❌ Gagal ambil token baru: ${newTokenTask.exception}")
                    }
                }
            }

        } catch (e: Exception) {
            Log.e("Firebase", "⚠️ Error inisialisasi Firebase: ${e.message}")
            // The apps may already have been deleted when parsing failed, leaving none. If so, the
            // bundled config restores a default app. If the failure came after initialization
            // succeeded, the app list is not empty and nothing is redone.
            if (FirebaseApp.getApps(this).isEmpty()) {
                FirebaseApp.initializeApp(this)
            }
        }
    }



    /**
     * Runs on the UI thread only through the callback posted by cekDanUpdateGoogleServicesJson.
     * savedInstanceState is the bundle onCreate received, and it is used below to restore the
     * WebView.
     */
    private fun lanjutkanAplikasi(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_main)

        val sharedPreferences = getSharedPreferences("LarisTotoPrefs", MODE_PRIVATE)
        // These three values are read once on entry. The dialogs below update the preferences but
        // not these locals.
        val isNotificationEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled()
        val isNotificationRequested = sharedPreferences.getBoolean("isNotificationRequested", false)
        val isBubbleRequested = sharedPreferences.getBoolean("isBubbleRequested", false)

        gifImageView = findViewById(R.id.gifImageView)
        Glide.with(this)
            .asGif()
            .load(R.drawable.splash)
            .into(gifImageView)

        webView = findViewById(R.id.webview)
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.setSupportZoom(true)
        webSettings.allowFileAccess = true
        webSettings.allowContentAccess = true
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.loadsImagesAutomatically = true
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        // On an https page, any http subresource is blocked.
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        // Replaces WebView's default user agent with a fixed mobile browser string, so pages see
        // the same agent on every device.
        webSettings.userAgentString =
            "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"

        CookieManager.getInstance().setAcceptCookie(true)
        // Third-party cookies are set per WebView, so this call is needed in addition to the
        // global setAcceptCookie.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // Runs after every page load; after the first one the splash is already gone and
                // this changes nothing.
                gifImageView.visibility = View.GONE
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // cancel() stops the load on any certificate error, so the page with the error
                // never renders.
                handler.cancel()
            }

            // The String overload is the one older API levels call. Both overloads route through
            // handleSpecialUrls, so links behave the same on all versions.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return handleSpecialUrls(url)
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return handleSpecialUrls(request.url.toString())
            }

            private fun handleSpecialUrls(url: String): Boolean {
                return when {
                    // No package is set for WhatsApp links, so any app that handles the URL can
                    // take them.
                    url.startsWith("https://wa.me/") || url.startsWith("whatsapp://") -> openApp(url)
                    url.startsWith("https://t.me/") -> openApp(url, "org.telegram.messenger")
                    url.startsWith("https://www.instagram.com/") -> openApp(url, "com.instagram.android")
                    url.startsWith("https://www.facebook.com/") -> openApp(url, "com.facebook.katana")
                    else -> false
                }
            }

            // Always returns true, so a link that has been handed off or has failed is never
            // loaded inside the WebView.
            private fun openApp(url: String, packageName: String? = null): Boolean {
                return try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    packageName?.let { intent.setPackage(it) }
                    startActivity(intent)
                    true
                } catch (e: Exception) {
                    Toast.makeText(this@MainActivity, "Aplikasi tidak ditemukan", Toast.LENGTH_SHORT).show()
                    true
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                Log.d("WebViewConsole", consoleMessage.message())
                // Returning true marks the console message as handled here.
                return true
            }
        }

        // A bundle filled by onSaveInstanceState brings back the page and its history. Otherwise
        // the landing URL is loaded.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
        } else {
            webView.loadUrl("https://landing.example/aplikasi")
        }

        // task.result is read only when the task succeeded; a failed task logs its exception.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                Log.d("FCM", "FCM Token: ${task.result}")
            } else {
                Log.e("FCM", "❌ Gagal ambil token: ${task.exception}")
            }
        }

        // Fire-and-forget: no listener is attached, so a failed subscription is not reported.
        FirebaseMessaging.getInstance().subscribeToTopic("all_devices")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                // This request runs on every launch while the permission is not granted. On API
                // levels below 33, notifications need no runtime permission.
                requestPermissions(
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    REQUEST_NOTIFICATION_PERMISSION
                )
            }
        }

        // The channel is created further down in this method. On a first launch where
        // MyFirebaseMessagingService has not created it yet, getNotificationChannel returns null
        // and no bubble dialog appears until a later launch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !isBubbleRequested) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val targetChannel = notificationManager.getNotificationChannel("Laris_Toto")
            if (targetChannel != null && !targetChannel.canBubble()) {
                AlertDialog.Builder(this)
                    .setTitle("Aktifkan Notifikasi Mengambang")
                    .setMessage("Aktifkan notifikasi mengambang untuk LarisToto.")
                    .setPositiveButton("Buka Pengaturan") { _, _ ->
                        val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply {
                            putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                            putExtra(Settings.EXTRA_CHANNEL_ID, "Laris_Toto")
                        }
                        startActivity(intent)
                        // The flag is set only from the positive button. Choosing "Nanti" leaves
                        // it false, so the dialog can show again on the next launch.
                        sharedPreferences.edit().putBoolean("isBubbleRequested", true).apply()
                    }
                    .setNegativeButton("Nanti", null)
                    .show()
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // createNotificationChannel with an existing ID does not change that channel's
            // importance upward or its bubble setting. Only the name and description are updated,
            // so setAllowBubbles affects only a newly created channel.
            val channel = NotificationChannel(
                "Laris_Toto",
                "LarisToto",
                NotificationManager.IMPORTANCE_HIGH
            )
            channel.setAllowBubbles(true)
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }

        // The dialog appears only when notifications are off and the user has never opened the
        // settings from it.
        if (!isNotificationEnabled && !isNotificationRequested) {
            AlertDialog.Builder(this)
                .setTitle("Aktifkan Notifikasi")
                .setMessage("Silakan aktifkan notifikasi untuk popup pesan dari LarisToto.")
                .setPositiveButton("Buka Pengaturan") { _, _ ->
                    val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                        putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                    }
                    startActivity(intent)
                    sharedPreferences.edit().putBoolean("isNotificationRequested", true).apply()
                }
                .setNegativeButton("Batal", null)
                .show()
        }
    }

    // Keeps the page and history for the restore in lanjutkanAplikasi when the activity is recreated.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Configuration changes can happen before the download callback assigns webView, which is
        // why the field is checked.
        if (::webView.isInitialized) webView.saveState(outState)
    }

    override fun onBackPressed() {
        // Back navigates the WebView history first and leaves the activity only when there is no
        // history or the WebView is not set up yet.
        if (::webView.isInitialized && webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

}
