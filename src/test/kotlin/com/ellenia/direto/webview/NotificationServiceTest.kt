/*
 * Drives NotificationService directly. The push helper builds a RemoteMessage from string pairs,
 * delivers it, and returns the single notification posted, or null. The tests check the channel
 * and icon chosen for each type and order status, and the registration of a new push token.
 */
package com.ellenia.direto.webview

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import android.os.Looper
import com.ellenia.direto.webview.config.AppPreferences
import com.ellenia.direto.webview.service.NotificationService
import com.ellenia.dizzyLanchonete.R
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class NotificationServiceTest : AppTest() {
    /**
     * This is lazy so that the service is built after startProcess has reset the process.
     */
    private val service by lazy { Robolectric.buildService(NotificationService::class.java).create().get() }
    private val notifications by lazy { app.getSystemService(NotificationManager::class.java) }

    /** Delivers a push as Firebase does: its data as the extras of a RemoteMessage. */
    private fun push(vararg data: Pair<String, String>): Notification? {
        // Cleared first, so singleOrNull sees only this push's notification, or null when none was
        // posted.
        notifications.cancelAll()
        service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } }))
        return shadowOf(notifications).allNotifications.singleOrNull()
    }

    @Test
    fun showsAPushOfEachTypeOnTheOtherChannel() {
        // Known, unknown and empty types alike land on channel other with the store icon.
        for (type in listOf("dropoff", "campaign", "webview", "other", "")) {
            val shown = push("type" to type, "title" to "Dizzy", "body" to "$type!")!!
            assertEquals("$type!", shown.extras.getString(Notification.EXTRA_TEXT))
            assertEquals("other", shown.channelId)
            assertEquals(R.drawable.ic_store, shown.smallIcon.resId)
        }
        assertEquals("Other", notifications.getNotificationChannel("other").name)
        // A push with only a title posts nothing.
        assertEquals(null, push("title" to "Dizzy"))
    }

    @Test
    fun anOrderChangeShowsTheIconOfItsStatusWhenItHasATitle() {
        val icons = mapOf(
            "APPROVED" to R.drawable.ic_check_circle, "REJECTED" to R.drawable.ic_warning,
            "HIDDEN" to R.drawable.ic_warning, "PREPARING" to R.drawable.ic_notification
        )
        for ((status, icon) in icons) {
            val shown = push("type" to "ORDER_CHANGED", "order_status" to status, "title" to "Pedido", "body" to status)!!
            assertEquals(icon, shown.smallIcon.resId)
        }
        // A lowercase type with no title posts nothing.
        assertEquals(null, push("type" to "order_changed", "order_status" to "APPROVED", "body" to "no title"))
    }

    @Test
    fun registersANewTokenUnderTheKeptBrandAndStore() {
        // kept by an earlier start of the app; MainActivity has not run in this process
        settings().edit().putString("brand_encoded", "dizzylanchonete").putString("store_id", "31").commit()
        service.onNewToken("push-token-1")
        shadowOf(Looper.getMainLooper()).idle()
        // The store id comes from the kept preferences, and the token is also kept as pushToken.
        assertEquals(listOf(mapOf("brand" to "dizzylanchonete", "store_id" to "31", "token" to "push-token-1")), api.pushTokens)
        assertEquals("push-token-1", AppPreferences.getString("pushToken"))
    }
}
