/*
 * Answers a page's location prompt by keeping its origin and callback in MainActivity's shared
 * fields and asking Android for fine and coarse location. The page gets its answer only once the
 * permission result comes back.
 */
package com.ellenia.direto.webview.client

import android.Manifest
import android.app.Activity
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import androidx.core.app.ActivityCompat
import com.ellenia.direto.webview.MainActivity

class DeliveryDiretoWebChromeClient(private val activity: Activity) : WebChromeClient() {
    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
        // MainActivity.onRequestPermissionsResult answers the page when the permission result comes back.
        MainActivity.geolocationOrigin = origin
        MainActivity.geolocationCallback = callback
        // 500 is the request code the result returns under.
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            500
        )
    }
}
