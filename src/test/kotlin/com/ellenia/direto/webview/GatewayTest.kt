package com.ellenia.direto.webview

import com.ellenia.direto.webview.config.AppPreferences
import com.ellenia.direto.webview.config.AppSettings
import com.ellenia.direto.webview.gateway.DeliveryDiretoGateway
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.StorefrontApi

class GatewayTest : AppTest() {
    /**
     * This server is started and stopped at once, so nothing listens at its url and requests to it
     * fail.
     */
    private val nobody = StorefrontApi().apply { stop() }.url

    @Test
    fun signInFailsOnAnAnswerOfTheWrongShapeOrNone() = runBlocking {
        api.users += "user-3"
        assertEquals("user-3", api.sessions[DeliveryDiretoGateway.getAuthCookie("user-3").single().getOrThrow()])
        // An unknown token gets an empty list, which is still a success, with an empty cookie.
        assertEquals("", DeliveryDiretoGateway.getAuthCookie("stranger").single().getOrThrow())
        // an error object where the pairs should be
        AppSettings.apiBaseUrl = "${api.url}/elsewhere"
        assertTrue(DeliveryDiretoGateway.getAuthCookie("user-3").single().isFailure)
        AppSettings.apiBaseUrl = nobody
        assertTrue(DeliveryDiretoGateway.getAuthCookie("user-3").single().isFailure)
    }

    @Test
    fun aFailedSettingsReadLeavesWhatWasKept() = runBlocking {
        // startProcess left AppPreferences unset, and fetchSettings writes through it.
        AppPreferences.preferences = settings()
        AppPreferences.putString("brand_encoded", "dizzylanchonete")
        AppSettings.store = "centro"
        api.stores["dizzylanchonete/centro"] = 31
        AppSettings.fetchSettings(null)
        assertEquals(31L, AppSettings.getStoreId())

        // the API knows the store no more: it answers an error object
        api.stores.clear()
        api.brands["dizzylanchonete"] = 8
        AppSettings.fetchSettings(null)
        // The brand read succeeded and the store read failed, and each result is kept on its own.
        assertEquals(31L, AppSettings.getStoreId())
        assertEquals("8", AppSettings.cookieSuffix())

        AppSettings.apiBaseUrl = nobody
        AppSettings.fetchSettings(null)
        assertEquals(31L, AppSettings.getStoreId())
        assertEquals("8", AppSettings.cookieSuffix())
    }
}
