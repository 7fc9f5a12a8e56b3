/*
 * Holds a store object's numeric id, decoded by kotlinx.serialization.
 */
package com.ellenia.direto.webview.response

import kotlinx.serialization.Serializable

@Serializable
data class StoreResponse(val id: Long)
