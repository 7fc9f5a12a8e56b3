package com.ellenia.direto.webview.usecases

import com.ellenia.direto.webview.config.AppSettings

/**
 * A query of item=x%20y gives the home url plus ?item=x%20y, left encoded.
 */
object GetWebViewUrlUseCase {
    /**
     * The page to open: the home page, carrying the opening link's query, still encoded, when there is one.
     */
    fun execute(query: String?) = AppSettings.homeUrl() + query?.let { "?$it" }.orEmpty()
}
