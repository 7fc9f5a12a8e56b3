package com.ellenia.direto.webview.service

import com.ellenia.direto.webview.config.AppSettings
import com.ellenia.direto.webview.gateway.DeliveryDiretoGateway

/**
 * Registers a new push token under the brand and the store that AppSettings keeps.
 */
suspend fun OnNewTokenCoroutine(token: String) {
    // The store id is 0 when no store info has been kept yet.
    DeliveryDiretoGateway.registerPushToken(AppSettings.getBrandSlug(), AppSettings.getStoreId(), token)
}
