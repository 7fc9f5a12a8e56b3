package com.ellenia.direto.webview

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import com.ellenia.direto.webview.client.DeliveryDiretoWebChromeClient
import com.ellenia.direto.webview.client.DeliveryWebViewClient
import com.ellenia.direto.webview.client.WebAppInterface
import com.ellenia.direto.webview.config.AppPreferences
import com.ellenia.direto.webview.config.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {
    @Test
    fun opensTheHomePageWithTheSavedSession() {
        api.users += "user-1"
        settings().edit().putString("token", "user-1").putString("cookie", "old-session").putString("brand_id", "7").commit()
        // Only create() runs, and the preferences were committed before it, so the first URL, the
        // cookie and the token exchange all begin in onCreate.
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        val web = shadowOf(activity.webView)

        // This test never put brand_encoded, so creating the activity wrote it.
        assertEquals("dizzylanchonete", AppPreferences.getString("brand_encoded"))
        assertNull(AppSettings.store)
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertTrue(web.getJavascriptInterface("android") is WebAppInterface)
        assertTrue(web.webChromeClient is DeliveryDiretoWebChromeClient)
        assertTrue(web.webViewClient is DeliveryWebViewClient)
        assertEquals(home, web.lastLoadedUrl)
        // The kept brand_id 7 names the cookie, and the old session fills it until the exchange
        // answers.
        assertEquals("dd7=old-session", CookieManager.getInstance().getCookie(home))
        // initWebView exchanges the kept user token for a new session
        waitFor { AppPreferences.getString("cookie") != "old-session" }
        val session = AppPreferences.getString("cookie")
        assertEquals("user-1", api.sessions[session])
        assertEquals("dd7=$session", CookieManager.getInstance().getCookie(home))
    }

    @Test
    fun opensThePageOfItsLink() {
        val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse("dizzylanchonete://menu?item=x%20y&size=2")))
        // The link's host is dropped, and only its raw query is carried over, with %20 kept as it
        // is.
        assertEquals("$home?item=x%20y&size=2", shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun backGoesBackThenHomeThenLeaves() {
        val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse("dizzylanchonete://menu?item=1")))
        val web = activity.webView
        shadowOf(web).pushEntryToHistory("$home?item=1")
        shadowOf(web).pushEntryToHistory("$home/cart")
        activity.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertEquals("$home?item=1", web.url)

        // There is nothing left to go back to and the page is not home, so back loads home.
        // onPageFinished on home then clears the history and the redirect flag, and only the next
        // back leaves.
        activity.onBackPressed()
        assertEquals(home, web.url)
        shadowOf(web).webViewClient.onPageFinished(web, home)
        assertTrue(shadowOf(web).wasClearHistoryCalled())
        assertFalse(MainActivity.isRedirectingToHome)
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun sharesTheLocationOnlyWhenThePermissionIsGranted() {
        // with notifications allowed, no other permission prompt is open when the page asks
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = launch()
        val answers = mutableListOf<Pair<String?, Boolean>>()
        val callback = GeolocationPermissions.Callback { origin, allow, _ -> answers += origin to allow }
        val chrome = shadowOf(activity.webView).webChromeClient

        // Each prompt is answered through the kept callback when the next code-500 result arrives.
        // Both permissions granted gives true, and an empty result, as Android sends for a
        // cancelled request, gives false.
        chrome.onGeolocationPermissionsShowPrompt(home, callback)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(500, request.requestCode)
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
        activity.onRequestPermissionsResult(500, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        chrome.onGeolocationPermissionsShowPrompt(home, callback)
        activity.onRequestPermissionsResult(500, request.requestedPermissions, intArrayOf())

        assertEquals(listOf(home to true, home to false), answers)
        // The kept callback is cleared once it has answered.
        assertNull(MainActivity.geolocationCallback)
    }

    @Test
    fun keepsTheSignedInUserAndTheirTopic() {
        api.users += "user-2"
        val activity = launch()
        val page = shadowOf(activity.webView).getJavascriptInterface("android") as WebAppInterface

        // setUserToken keeps the token and reruns initWebView on lifecycleScope, so waitFor pumps
        // the looper until the exchanged cookie lands.
        page.setUserToken("user-2")
        waitFor { AppPreferences.getString("cookie").isNotEmpty() }
        assertEquals("user-2", AppPreferences.getString("token"))
        assertEquals("user-2", api.sessions[AppPreferences.getString("cookie")])

        page.subscribeToTopic("promos")
        val topics = app.getSharedPreferences("com.google.android.gms.appid", 0)
        // Firebase queues the subscription in its own preferences file, so waiting for the entry
        // for promos needs no network.
        waitFor { topics.getString("topic_operation_queue", "").orEmpty().contains("S!promos") }
    }

    @Test
    fun tracksAnOpenedPushOnlyWithItsCampaign() {
        // The push with an empty campaign is not tracked. The other sends its push_id, as text,
        // along with its campaign.
        launch(Intent(Intent.ACTION_MAIN).putExtra("push_id", 11).putExtra("campaign", ""))
        launch(Intent(Intent.ACTION_MAIN).putExtra("push_id", 12).putExtra("campaign", "lunch"))
        assertEquals(listOf(mapOf("push_id" to "12", "campaign" to "lunch")), api.pushOpens)
    }
}
