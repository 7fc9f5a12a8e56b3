/*
 * Holds a JSON object's numeric id, the only field read.
 */
package com.ellenia.direto.webview.response

import kotlinx.serialization.Serializable

@Serializable
data class BrandResponse(val id: Long)
