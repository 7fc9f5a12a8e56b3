/*
 * Turns Firebase Cloud Messaging data messages into system notifications that open MainActivity,
 * and stores refreshed push tokens. onMessageReceived drops messages without a body, then routes
 * on the "type" field: order_changed goes through handleOrderChanged, which picks an icon from the
 * order status, and every other type goes straight to showNotification. showNotification creates
 * the channel and posts the notification under one fixed id. onNewToken hands the token to the
 * companion's saveToken on the main thread.
 */
package com.ellenia.direto.webview.service

import android.app.Notification
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.ellenia.direto.webview.MainActivity
import com.ellenia.direto.webview.config.AppPreferences
import com.ellenia.dizzyLanchonete.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking

class NotificationService : FirebaseMessagingService() {
    public override fun onMessageReceived(remoteMessage: RemoteMessage) {
        try {
            val data = remoteMessage.data
            if (data.isNotEmpty()) {
                val body = data["body"]

                // A message with no data, or with a null or empty "body", shows nothing.
                if (!body.isNullOrEmpty()) {
                    // Matching uses the lowercased type, so "Dropoff" takes the dropoff branch. A
                    // missing type becomes "" and falls to else, which does the same as dropoff
                    // and webview.
                    when ((data["type"] ?: "").lowercase()) {
                        "order_changed" -> {
                            handleOrderChanged(data)
                        }
                        "dropoff" -> {
                            val title = data["title"]
                            val contentText = data["body"]
                            val pendingIntent = createPendingIntent()

                            showNotification(title, contentText, pendingIntent)
                        }
                        "campaign" -> {
                            val title = data["title"]
                            val contentText = data["body"]

                            val intent = Intent(this, MainActivity::class.java)
                            val stackBuilder = TaskStackBuilder.create(this).apply {
                                addParentStack(MainActivity::class.java)
                                addNextIntent(intent)
                            }
                            val pendingIntent = stackBuilder
                                .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)

                            showNotification(title, contentText, pendingIntent)
                        }
                        "webview" -> {
                            val title = data["title"]
                            val contentText = data["body"]
                            val pendingIntent = createPendingIntent()

                            showNotification(title, contentText, pendingIntent)
                        }
                        else -> {
                            val title = data["title"]
                            val contentText = data["body"]
                            val pendingIntent = createPendingIntent()

                            showNotification(title, contentText, pendingIntent)
                        }
                    }

                }
            }
        } catch (e: Exception) {
            // Messages that cannot be shown are ignored.
        }
    }

    fun showNotification(
        title: String?,
        contentText: String?,
        pendingIntent: PendingIntent?,
        icon: Int? = null
    ) {
        // Posts on the "other" channel, created here first: on API 26 and above a notification shows only on a
        // channel that exists.
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder("other", NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName("Other")
                .build()
        )
        val builder = NotificationCompat.Builder(this, "other").apply {
            // A null icon falls back to ic_store; handleOrderChanged is the only caller here that
            // passes one.
            setSmallIcon(icon ?: R.drawable.ic_store)
            setContentTitle(title)
            setContentText(contentText)
            // BigTextStyle lets a long body expand beyond the single collapsed line.
            setStyle(NotificationCompat.BigTextStyle().bigText(contentText))
            setColor(ContextCompat.getColor(this@NotificationService, R.color.colorPrimary))
            setContentIntent(pendingIntent)
            setAutoCancel(true)
            setDefaults(
                Notification.DEFAULT_SOUND or
                        Notification.DEFAULT_VIBRATE or
                        Notification.DEFAULT_LIGHTS
            )
        }

        val notification = builder.build()

        val notificationManager = NotificationManagerCompat.from(this)
        // Every notification uses id 0, so each new one replaces any that is still shown instead
        // of stacking.
        notificationManager.notify(0, notification)
    }

    /**
     * Builds an intent for MainActivity, with its declared parent activities as the back stack.
     * Request code 0 and an equal intent on every call mean FLAG_UPDATE_CURRENT reuses and updates
     * one PendingIntent.
     */
    fun createPendingIntent(): PendingIntent {
        val intent = Intent(this, MainActivity::class.java)
        val stackBuilder = TaskStackBuilder.create(this).apply {
            addParentStack(MainActivity::class.java)
            addNextIntent(intent)
        }
        // FLAG_IMMUTABLE exists only from API 23, so older versions get FLAG_UPDATE_CURRENT alone.
        val pendingFlags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
        return stackBuilder.getPendingIntent(0, pendingFlags)
    }

    fun handleOrderChanged(data: Map<String, String>) {
        val orderStatus = data["order_status"]
        val title = data["title"]
        val body = data["body"]

        // Status matching is exact and case-sensitive: "APPROVED" gets the check icon, while
        // "approved" or a missing status gets ic_notification.
        val icon = when (orderStatus) {
            "APPROVED" -> R.drawable.ic_check_circle
            "REJECTED" -> R.drawable.ic_warning
            "HIDDEN" -> R.drawable.ic_warning
            else -> R.drawable.ic_notification
        }

        // Unlike the other types, order_changed also needs a non-empty title before anything is
        // shown.
        if (!title.isNullOrEmpty() && !body.isNullOrEmpty()) {
            val contentIntent = createPendingIntent()

            showNotification(title, body, contentIntent, icon)
        }
    }

    override fun onNewToken(token: String) {
        // Posting to the main looper runs saveToken on the main thread after onNewToken has
        // returned.
        Handler(
            mainLooper
        ).post { saveToken(token, this) }
    }

    companion object {
        fun saveToken(token: String, context: NotificationService) {
            if (token.isNotEmpty()) {
                // Preferences are opened from the private "settings" file only when AppPreferences
                // has none yet, so an instance set elsewhere is kept. An empty token stores
                // nothing.
                if (AppPreferences.preferences == null) {
                    AppPreferences.preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                }
                AppPreferences.putString("pushToken", token)

                // runBlocking keeps saveToken, and so the main thread, waiting until
                // OnNewTokenCoroutine(token) completes.
                runBlocking {
                    OnNewTokenCoroutine(token)
                }
            }
        }
    }
}
