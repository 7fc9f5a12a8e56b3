/*
 * Wraps Firebase Messaging calls and tracks notification opens. When an opened intent has a
 * non-empty "campaign" extra, every non-null extra is converted to a string and posted through
 * DeliveryDiretoGateway.
 */
package com.ellenia.direto.webview.gateway

import android.content.Intent
import androidx.collection.ArrayMap
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.runBlocking

object FirebaseGateway {
    fun fetchToken() {
        // The completion listener is empty, so the token result isn't used here.
        FirebaseMessaging.getInstance().token.addOnCompleteListener {}
    }

    fun trackPushOpen(intent: Intent) {
        val extras = intent.extras ?: return
        val campaign = extras.getString("campaign")
        if (campaign.isNullOrEmpty()) return

        val params = ArrayMap<String, String>(extras.size())
        extras.keySet().forEach {
            extras.get(it)?.let { value ->
                params.put(it, value.toString())
            }
        }
        // Blocks the calling thread until the request ends; errors are swallowed in the gateway.
        runBlocking {
            DeliveryDiretoGateway.trackPushOpen(params)
        }
    }

    fun subscribeToTopic(topic: String) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
    }
}
