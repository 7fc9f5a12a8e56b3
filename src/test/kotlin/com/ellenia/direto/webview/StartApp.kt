package com.ellenia.direto.webview

import android.content.Intent
import android.net.Uri
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * The app's start (not one of the tests): MainActivity launched under Robolectric as Android launches it, with
 * the storefront API stand-in (stubs/StorefrontApi.kt) running, opened from the link given as -Dlink when there
 * is one. Prints the page that its WebView loaded.
 */
class StartApp : AppTest() {
    @Test
    fun start() {
        val link = System.getProperty("link").orEmpty()
        // An empty -Dlink launches as from the launcher; any other value opens as a VIEW intent
        // carrying the link.
        val activity = if (link.isEmpty()) launch() else launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        println("Page loaded: " + shadowOf(activity.webView).lastLoadedUrl)
    }
}
