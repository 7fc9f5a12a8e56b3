package com.ellenia.direto.webview.client

import android.webkit.JavascriptInterface
import androidx.lifecycle.lifecycleScope
import com.ellenia.direto.webview.MainActivity
import com.ellenia.direto.webview.config.AppPreferences
import com.ellenia.direto.webview.gateway.FirebaseGateway
import com.ellenia.direto.webview.initWebView
import kotlinx.coroutines.launch

/**
 * The page's `android` JavaScript interface.
 */
class WebAppInterface(private val activity: MainActivity) {
    /**
     * The signed-in user's token: kept, then exchanged for the session cookie.
     */
    @JavascriptInterface
    fun setUserToken(token: String) {
        AppPreferences.putString("token", token)
        // The WebView calls JavascriptInterface methods on a background thread. lifecycleScope
        // runs initWebView on the main dispatcher and cancels it with the activity.
        activity.lifecycleScope.launch { initWebView(activity) }
    }

    @JavascriptInterface
    fun subscribeToTopic(topic: String) {
        FirebaseGateway.subscribeToTopic(topic)
    }
}
