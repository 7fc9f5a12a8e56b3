/*
 * Decides how each navigation in the app's WebView is handled: storefront pages load in place,
 * social-login urls are rewritten and sent to the browser or the Facebook SDK, and any other url
 * goes to an external app. shouldOverrideUrlLoading and onPageStarted share reloadPending: closing
 * the sign-up modal goes back and sets the flag, and the next page start performs the reload.
 * onPageFinished clears history once after a home redirect flagged on MainActivity, and request
 * interception wipes cookies and the saved "cookie" preference on logout. Every page start also
 * refreshes settings for that url in the activity's lifecycle scope.
 */
package com.ellenia.direto.webview.client

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.ellenia.direto.webview.MainActivity
import com.ellenia.direto.webview.config.AppPreferences
import com.ellenia.direto.webview.config.AppSettings
import com.ellenia.direto.webview.usecases.OpenFacebookSigninUseCase
import com.ellenia.dizzyLanchonete.R
import com.facebook.CallbackManager
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class DeliveryWebViewClient(
    private val activity: ComponentActivity,
    private val callbackManager: CallbackManager,
    private val webView: WebView,
) : WebViewClient() {
    /**
     * Set only by the sign-up close branch and cleared on the next page start.
     */
    private var reloadPending = false

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        if (reloadPending) {
            // Cleared before reload() because the reload fires onPageStarted again, and a
            // still-true flag would reload in a loop.
            reloadPending = false
            webView.reload()
        }
        // Runs in lifecycleScope, so it is cancelled with the activity and may finish after the
        // page has gone on loading.
        activity.lifecycleScope.launch {
            AppSettings.fetchSettings(url)
        }
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        if (MainActivity.isRedirectingToHome) {
            MainActivity.isRedirectingToHome = false
            // Runs after the home page has finished loading, so that page stays as the current
            // entry and back cannot return to the pages before the redirect.
            webView.clearHistory()
        }
    }

    /**
     * Only a side effect is added here: the super result lets the request go through unchanged.
     * Query strings aren't part of the path, so "/logout?next=/" still matches.
     */
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        if (request?.url?.path?.endsWith("/logout") == true) {
            CookieManager.getInstance().removeAllCookies(null)
            AppPreferences.putString("cookie", "")
        }
        return super.shouldInterceptRequest(view, request)
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        when {
            // Checked before the host allowlist because the rewritten prepare url is on
            // storefront.example and would otherwise load inside the WebView.
            url.contains("/google/prepare") -> {
                MainActivity.isGoogleLoginPending = true
                val uri = Uri.parse(url)
                // The state parameter is URL-decoded once more and must be a flat JSON object of
                // primitives. The app's keys then overwrite any entries of the same name.
                val state = URLDecoder.decode(uri.getQueryParameter("state"), "UTF-8")
                val stateMap = Json.decodeFromString<MutableMap<String, JsonPrimitive>>(state)
                stateMap["brand_encoded"] = JsonPrimitive(AppSettings.getBrandSlug())
                stateMap["social_type"] = JsonPrimitive("google")
                stateMap["hostname"] = JsonPrimitive("storefront.example")
                // store_encoded is only set when a store slug exists; otherwise any incoming value
                // is kept.
                AppSettings.getStoreSlug()?.let { stateMap["store_encoded"] = JsonPrimitive(it) }
                stateMap["scheme"] = JsonPrimitive(activity.getString(R.string.app_scheme))
                val newState = Json.encodeToString(stateMap)
                // A single-entry map, so this yields "state=" followed by the form-encoded JSON,
                // with spaces as "+".
                val encodedParams = mapOf("state" to newState).entries.joinToString("&") {
                    "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}"
                }
                val newUrl = Uri.parse("https://storefront.example/google/prepare?$encodedParams")
                // The url opens in an external browser, and returning true stops the WebView from
                // loading the original.
                activity.startActivity(Intent(Intent.ACTION_VIEW, newUrl))
                return true
            }
            // Returning false lets the WebView load these hosts itself; matching is by scheme and
            // host, so the text elsewhere in a foreign url doesn't count.
            Uri.parse(url).let {
                it.scheme == "https" && it.host in setOf("storefront.example", "app.storefront.example")
            } -> return false
            url.contains("/a/modal/sign-up/close") -> {
                // goBack leaves the modal, and the reload then happens on the next onPageStarted.
                webView.goBack()
                reloadPending = true
            }
            // Both substrings may appear anywhere, including the query. On SDK success the token
            // and a state such as {"brand_encoded":"x"} are sent to the storefront's
            // facebook/login page.
            url.contains("facebook.com") && url.contains("oauth") -> {
                MainActivity.isFacebookLoginPending = true
                OpenFacebookSigninUseCase.invoke(
                        activity = activity,
                        callbackManager = callbackManager,
                        success = { loginResult ->
                            val facebookToken = loginResult.accessToken.token
                            val paramsJson = buildJsonObject {
                                put("brand_encoded", AppSettings.getBrandSlug())
                                AppSettings.getStoreSlug()?.let { put("store_encoded", it) }
                            }.toString()
                            webView.loadUrl(
                                "https://storefront.example/facebook/login?facebook_token=" +
                                    URLEncoder.encode(facebookToken, StandardCharsets.UTF_8.toString()) +
                                    "&state=" +
                                    URLEncoder.encode(paramsJson, StandardCharsets.UTF_8.toString()),
                            )
                        },
                    )
            }
            else -> {
                // Any other url opens in an external app via ACTION_VIEW; with no app for it, the
                // link is dropped.
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: ActivityNotFoundException) {
                }
            }
        }
        // Reached by the sign-up close, Facebook and external branches, so the WebView never loads
        // those urls itself.
        return true
    }
}
