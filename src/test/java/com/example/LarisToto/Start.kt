package com.example.LarisToto

import android.graphics.Bitmap
import android.graphics.Canvas
import android.webkit.WebView
import java.io.File
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import stubs.PlayServices

/**
 * The app's start under Robolectric, its host here (not a test; run it with `mvn test -Dtest=Start`):
 * installs the Play services stand-in, launches MainActivity as the launcher does, finishes the page
 * load as the WebView would, prints the app's log and saves a screenshot to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start : AppTest() {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        PlayServices().install()
        trustUpdateServer()
        val activity = launch().get()
        val webView = activity.findViewById<WebView>(R.id.webview)
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        waitFor(3_000) { null }

        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
