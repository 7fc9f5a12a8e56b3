/*
 * Tests the WebViewClient that MainActivity installs by calling its callbacks directly.
 * Robolectric's shadows show what it did: activities started, history moves and reloads, URLs
 * loaded or posted, cookies, and kept preferences. Each test gets its own activity through the
 * lazy properties below.
 */
package com.ellenia.direto.webview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.ellenia.direto.webview.config.AppPreferences
import com.ellenia.direto.webview.config.AppSettings
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookSdk
import com.facebook.login.LoginClient
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** ShadowWebView leaves postUrl out: this one records the url posted to. */
@Implements(WebView::class)
class PostRecordingWebView : ShadowWebView() {
    var postedUrl: String? = null

    @Implementation
    protected fun postUrl(url: String, postData: ByteArray) {
        postedUrl = url
    }
}

class DeliveryWebViewClientTest : AppTest() {
    private val activity by lazy { launch() }
    private val web by lazy { activity.webView }
    private val client by lazy { shadowOf(web).webViewClient }

    private fun encode(text: String) = URLEncoder.encode(text, "UTF-8")

    @Test
    fun keepsStorefrontPagesAndOpensOtherLinksOutside() {
        // Returning false keeps the page in the WebView, for the storefront host and for the app
        // host alike. Another host returns true and is handed to an ACTION_VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(web, "$home/menu"))
        assertFalse(client.shouldOverrideUrlLoading(web, "https://app.storefront.example/checkout"))
        assertTrue(client.shouldOverrideUrlLoading(web, "https://maps.example/place?q=1"))
        val outside = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals("https://maps.example/place?q=1", outside.dataString)
        // Only the link's own host counts, so a storefront address inside its query does not keep
        // it in.
        val foreign = "https://maps.example/?next=https://storefront.example"
        assertTrue(client.shouldOverrideUrlLoading(web, foreign))
        assertEquals(foreign, shadowOf(activity).nextStartedActivity.dataString)
        // a link that no installed app handles is dropped, not a crash
        shadowOf(activity.application).checkActivities(true)
        // checkActivities(true) makes startActivity throw for an intent that nothing resolves, so
        // this passing shows the client catches that and still returns true.
        assertTrue(client.shouldOverrideUrlLoading(web, "nosuchapp://open"))
    }

    @Test
    fun closingTheSignUpModalGoesBackThenReloadsOnce() {
        shadowOf(web).pushEntryToHistory(home)
        shadowOf(web).pushEntryToHistory("$home/sign-up")
        assertTrue(client.shouldOverrideUrlLoading(web, "https://auth.example/a/modal/sign-up/close"))
        assertEquals(1, shadowOf(web).goBackInvocations)
        // Only the first page start after the close reloads.
        client.onPageStarted(web, home, null)
        client.onPageStarted(web, home, null)
        assertEquals(1, shadowOf(web).reloadInvocations)
    }

    @Test
    @Config(shadows = [PostRecordingWebView::class])
    fun googleSignInGoesThroughTheBrowserAndBack() {
        val state = """{"redirect":"/menu"}"""
        // The sign-in link is sent to the browser with the same path. Its state keeps redirect and
        // gains the four entries asserted below.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://storefront.example/google/prepare?state=${encode(state)}"))
        val browser = Uri.parse(shadowOf(activity).nextStartedActivity.dataString)
        assertEquals("/google/prepare", browser.path)
        val sent = browser.getQueryParameter("state")!!
        assertEquals(
            mapOf(
                "redirect" to "/menu", "brand_encoded" to "dizzylanchonete", "social_type" to "google",
                "hostname" to "storefront.example", "scheme" to "dizzylanchonete"
            ),
            Json.parseToJsonElement(sent).jsonObject.mapValues { it.value.jsonPrimitive.content }
        )

        // the storefront sends the browser back to <app_scheme>://login with that state
        val back = launch(Intent(Intent.ACTION_VIEW, Uri.parse("dizzylanchonete://login?state=${encode(sent)}")))
        // Relaunching from the scheme's login link posts the unchanged state to the Google login
        // route and clears the pending flag.
        val posted = Shadow.extract<PostRecordingWebView>(back.webView).postedUrl
        assertEquals("https://app.example/google/login?state=${encode(sent)}", posted)
        assertFalse(MainActivity.isGoogleLoginPending)
    }

    @Test
    fun facebookSignInPostsItsTokenToTheStorefront() {
        assertTrue(client.shouldOverrideUrlLoading(web, "https://m.facebook.com/v16.0/dialog/oauth?client_id=1"))
        // The Facebook login intent carries the request, which is pulled out so that a token
        // result can answer it.
        val login = shadowOf(activity).nextStartedActivityForResult
        val request = login.intent.getBundleExtra("com.facebook.LoginFragment:Request")!!
            .getParcelable<LoginClient.Request>("request")!!
        val token = AccessToken(
            "fb-token", FacebookSdk.getApplicationId(), "fb-user", request.permissions, null, null,
            AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null
        )
        val result = Intent().putExtra("com.facebook.LoginFragment:Result", LoginClient.Result.createTokenResult(request, token))
        // receiveResult runs onActivityResult, which feeds the callbackManager and so reaches the
        // success handler.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, result)

        val state = encode("""{"brand_encoded":"dizzylanchonete"}""")
        assertEquals("https://storefront.example/facebook/login?facebook_token=fb-token&state=$state", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun logOutClearsTheSession() {
        // This is committed before the activity is first touched, so the launch finds the session.
        // No brand_id is kept, so the cookie is named plain dd.
        settings().edit().putString("cookie", "session-1").commit()
        assertEquals("dd=session-1", CookieManager.getInstance().getCookie(activity.webView.url))
        val logout = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("$home/logout")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // A main-frame /logout request drops the WebView's cookie and blanks the kept one.
        client.shouldInterceptRequest(web, logout)
        assertNull(CookieManager.getInstance().getCookie(home))
        assertEquals("", AppPreferences.getString("cookie"))
    }

    @Test
    fun everyPageStartRefreshesTheSettings() {
        api.stores["dizzylanchonete/centro"] = 31
        // Touching client launches the activity before the store is set, so it is this page start
        // that reads centro.
        val client = client
        AppSettings.store = "centro"
        client.onPageStarted(web, "$home/centro", null)
        // The refresh runs asynchronously, and waitFor pumps the main looper until it lands. Brand
        // id 7 comes from AppTest.
        waitFor { AppSettings.getStoreId() == 31L }
        assertEquals("7", AppSettings.cookieSuffix())
    }
}
