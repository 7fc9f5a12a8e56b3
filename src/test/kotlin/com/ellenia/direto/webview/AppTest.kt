package com.ellenia.direto.webview

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import com.ellenia.direto.webview.config.AppPreferences
import com.ellenia.direto.webview.config.AppSettings
import com.google.firebase.FirebaseApp
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StorefrontApi

/**
 * Starts the app's process as Android does, with the API stand-in behind AppSettings.apiBaseUrl, holding the
 * app's brand.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application = RuntimeEnvironment.getApplication()
    val api = StorefrontApi()
    /**
     * The home url for brand "dizzylanchonete" with no store.
     */
    val home = "https://storefront.example/dizzylanchonete"

    @Before
    fun startProcess() {
        // the app's and Firebase's objects outlive a test in Robolectric's sandbox: each test starts a new process
        AppPreferences.preferences = null
        AppSettings.store = null
        AppSettings.apiBaseUrl = api.url
        MainActivity.isFacebookLoginPending = false
        MainActivity.isGoogleLoginPending = false
        MainActivity.isRedirectingToHome = false
        FirebaseApp.clearInstancesForTest()
        // Firebase Messaging holds its topic store in a static weak reference. Clearing it by
        // reflection makes the next test read topics from fresh preferences.
        Class.forName("com.google.firebase.messaging.TopicsStore").getDeclaredField("topicsStoreWeakReference")
            .apply { isAccessible = true }.set(null, null)
        // Brand id 7 makes the session cookie name dd7 once brand_id is kept.
        api.brands["dizzylanchonete"] = 7
        // Android starts the app's content providers, Firebase's and Facebook's among them, with its process
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.forEach {
            // Acquiring a client makes Robolectric create each provider and run its onCreate, as
            // process start does on Android.
            app.contentResolver.acquireContentProviderClient(it.authority)?.close()
        }
    }

    @After
    fun stopApi() = api.stop()

    fun settings() = app.getSharedPreferences("settings", 0)

    fun launch(
        intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    ): MainActivity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    fun waitFor(condition: () -> Boolean) {
        // Fails after 10 seconds. Each round runs queued main-looper work, which main-dispatcher
        // coroutines need in order to run.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
