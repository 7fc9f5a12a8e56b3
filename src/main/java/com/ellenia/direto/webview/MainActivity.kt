package com.ellenia.direto.webview

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.WebView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.ellenia.direto.webview.client.DeliveryDiretoWebChromeClient
import com.ellenia.direto.webview.client.DeliveryWebViewClient
import com.ellenia.direto.webview.client.WebAppInterface
import com.ellenia.direto.webview.config.AppPreferences
import com.ellenia.direto.webview.config.AppSettings
import com.ellenia.direto.webview.gateway.DeliveryDiretoGateway
import com.ellenia.direto.webview.gateway.FirebaseGateway
import com.ellenia.direto.webview.usecases.GetWebViewUrlUseCase
import com.ellenia.dizzyLanchonete.R
import com.facebook.CallbackManager
import com.facebook.FacebookSdk
import com.google.firebase.FirebaseApp
import java.net.URLDecoder
import java.net.URLEncoder
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

class MainActivity : AppCompatActivity() {

    private val callbackManager by lazy {
        // contruct callback manager with lazy initialization
        CallbackManager.Factory.create()
    }

    /**
     * This is assigned in onCreate. onBackPressed and onResume rely on it already being set.
     */
    lateinit var webView: WebView

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // handle result only if facebook login has started
        if (isFacebookLoginPending) {
            isFacebookLoginPending = false
            callbackManager.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) {
            // do a back on webView if there are pages in the stack
            webView.goBack()
        } else {
            // This is an exact string comparison, so any query or trailing-slash difference from
            // homeUrl triggers a reload instead of exiting.
            if (webView.url != AppSettings.homeUrl()) {
                // if url is not home, load home
                isRedirectingToHome = true
                // The flag is raised before loading so that other code reading it can tell this
                // navigation was a back-to-home redirect.
                webView.loadUrl(AppSettings.homeUrl())
            } else {
                // if url is home, exit the app
                super.onBackPressed()
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // register callback for permission result
        val requestPermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

        // check if notification permission wasn't granted and ask for it
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Granted is checked first. A rationale case means the user already denied once, so
            // the system prompt is only shown when neither applies. The launcher is registered
            // before the activity starts, which registerForActivityResult requires.
            when {
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED -> {
                    // permission already granted
                }
                shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS) -> {
                    // permission was denied, do not ask again
                }
                else -> {
                    // directly ask for the permission
                    requestPermissionLauncher.launch(
                        Manifest.permission.POST_NOTIFICATIONS
                    )
                }
            }
        }

        // instantiate the app preferences
        if (AppPreferences.preferences == null) {
            // Preferences are kept in a static holder and created only once per process, so a
            // recreated activity reuses them.
            AppPreferences.preferences = getSharedPreferences("settings", Context.MODE_PRIVATE)
        }

        // store brand in preferences (encoded)
        val brand = getString(R.string.BRAND)
        AppPreferences.putString("brand_encoded", brand)

        val store = getString(R.string.STORE)
        // A blank STORE resource means no store, and null is stored rather than an empty string.
        if (store.isBlank()) {
            AppSettings.store = null
        } else {
            AppSettings.store = store
        }

        // initialize facebook
        FacebookSdk.sdkInitialize(this)

        // initialize firebase
        FirebaseApp.initializeApp(this)

        // check if an intent must handle the push message/notification
        FirebaseGateway.trackPushOpen(intent)

        webView = findViewById(R.id.webview)

        // update settings of webview
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(false)

        // add geolocation support to webview
        webView.settings.setGeolocationEnabled(true)

        // add database on webview
        webView.settings.databaseEnabled = true
        webView.settings.domStorageEnabled = true

        // add web view version on user agent
        webView.settings.userAgentString =
            "Android-Web-View-2.19.13"

        // instantiate javascript interface for web view
        webView.addJavascriptInterface(WebAppInterface(this), "android")

        webView.webChromeClient = DeliveryDiretoWebChromeClient(this)
        // This receives the same lazily created callbackManager that onActivityResult feeds, so
        // login results reach the client that started the login.
        webView.webViewClient = DeliveryWebViewClient(this, callbackManager, webView)

        // Add the code so when we open the app via the link we can redirect them to the right page
        val appLinkData: Uri? = intent.data
        // The query is passed still encoded. It is null when the app is opened without link data.
        webView.loadUrl(GetWebViewUrlUseCase.execute(appLinkData?.encodedQuery))

        // add the cookie saved in preferences to the cookies of the webview
        AppPreferences.getString("cookie").let {
            if (it.isNotEmpty()) {
                // The cookie name is "dd" followed by the configured suffix. It is only set when a
                // non-empty value was stored earlier.
                val cookie = "dd${AppSettings.cookieSuffix()}=${it}"
                CookieManager.getInstance().setCookie(AppSettings.homeUrl(), cookie)
            }
        }
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        // init the webview
        lifecycleScope.launch {
            // This runs in the activity's lifecycle scope and is cancelled if the activity is
            // destroyed first.
            initWebView(this@MainActivity)
        }

        // fetch firebase token
        FirebaseGateway.fetchToken()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // update the geolocation origin and allow access based on the permission
        // 500 is the request code of the location permission
        if (requestCode == 500) {
            // An empty grantResults array, as when the request is cancelled, counts as a denial.
            val allow = grantResults.getOrNull(0)?.let {
                it == PackageManager.PERMISSION_GRANTED
            } ?: false

            // Passing false for retain means WebView asks again on the next request from this
            // origin. If no callback is stored, nothing is invoked.
            geolocationCallback?.invoke(geolocationOrigin, allow, false)

            // delete the geolocation callback
            geolocationCallback = null
        }
    }

    override fun onResume() {
        super.onResume()

        // if there isn't an intent, do nothing
        if (intent == null) return

        // if intent isn't deeplink from login page, do nothing
        if (intent.data?.host != "login") return

        // decode the query parameters; a malformed or non-JSON state gives none
        val queryParams = try {
            intent.data?.getQueryParameter("state")?.let {
                // receive the urlencoded string of intent query parameters
                val state = URLDecoder.decode(it, "UTF-8")

                // parse the url encoded string into a object
                Json.decodeFromString(
                    MapSerializer(String.serializer(), JsonPrimitive.serializer()),
                    state
                )
            }
        } catch (e: IllegalArgumentException) {
            null
        }

        // if query parameters aren't a valid map, do nothing
        if (queryParams == null) return

        // if google login isn't pending, do nothing
        if (!isGoogleLoginPending) return

        // if is not a google login (from the application), do nothing
        if (queryParams["social_type"] != JsonPrimitive("google")) return

        // set the isGoogleLoginPending to false
        isGoogleLoginPending = false

        // parse (only the state) query parameters as url string
        val stateParam = Json.encodeToString(
            MapSerializer(String.serializer(), JsonPrimitive.serializer()),
            queryParams
        )

        // build the post data url encoded
        val postData = mapOf("state" to stateParam).map {
            // Both key and value are URL-encoded, so the JSON survives as one parameter, e.g.
            // {"a":"b"} becomes state=%7B%22a%22%3A%22b%22%7D.
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }.joinToString("&")

        // redirect with google information to google login page
        webView.postUrl(
            "https://app.example/google/login?${postData}",
            "".toByteArray()
        )
    }

    companion object {
        /**
         * These companion fields are process-wide and outlive an activity recreation, so
         * pending-login state survives while another app handles the login.
         */
        var isFacebookLoginPending = false
        var isGoogleLoginPending = false

        var isRedirectingToHome = false

        // url origin
        var geolocationOrigin: String? = null

        // callback that will decide if is allowed or not the app origin to get user location
        var geolocationCallback: GeolocationPermissions.Callback? = null
    }
}

/**
 * Exchanges the kept user token for the storefront's session cookie, keeps a non-empty one under "cookie" for
 * the next start, and sets it on the WebView's cookies as onCreate does.
 */
suspend fun initWebView(activity: MainActivity) {
    val token = AppPreferences.getString("token")
    if (token.isEmpty()) return
    DeliveryDiretoGateway.getAuthCookie(token).collect { result ->
        val cookie = result.getOrNull()
        if (!cookie.isNullOrEmpty()) {
            AppPreferences.putString("cookie", cookie)
            CookieManager.getInstance().setCookie(AppSettings.homeUrl(), "dd${AppSettings.cookieSuffix()}=$cookie")
        }
    }
}
