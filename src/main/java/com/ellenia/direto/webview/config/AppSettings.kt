package com.ellenia.direto.webview.config

import com.ellenia.direto.webview.gateway.DeliveryDiretoGateway

object AppSettings {
    /**
     * The store's slug, or null when the app serves the whole brand.
     */
    var store: String? = null

    /**
     * Where DeliveryDiretoGateway finds the storefront API.
     */
    var apiBaseUrl = "https://storefront.example/api"

    fun homeUrl() = "https://storefront.example/${getBrandSlug()}${store?.let { "/$it" }.orEmpty()}"

    /**
     * The storefront names its session cookie "dd" followed by the brand's id, kept from the brand info.
     */
    fun cookieSuffix() = AppPreferences.getString("brand_id")

    fun getBrandSlug() = AppPreferences.getString("brand_encoded")

    fun getStoreSlug() = store

    /**
     * The store's numeric id, kept from the store info; 0 until it has been read.
     */
    fun getStoreId() = AppPreferences.getString("store_id").toLongOrNull() ?: 0L

    /**
     * Keeps, in the preferences, what the app uses of the brand and store info; a failed read leaves what was
     * kept.
     */
    suspend fun fetchSettings(url: String?) {
        // The brand read comes first and stands on its own, so a failed store read never undoes
        // it.
        DeliveryDiretoGateway.getBrandInfo(getBrandSlug()).collect { result ->
            result.onSuccess { AppPreferences.putString("brand_id", it.id.toString()) }
        }
        // without a store there is no store info to read
        val store = getStoreSlug() ?: return
        DeliveryDiretoGateway.getStoreInfo(getBrandSlug(), store).collect { result ->
            result.onSuccess { AppPreferences.putString("store_id", it.id.toString()) }
        }
    }
}
