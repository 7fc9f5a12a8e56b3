/*
 * Wraps calls to the storefront HTTP API on one Ktor client. Brand, store and auth-cookie lookups
 * return cold flows that each emit one Result, and any thrown error becomes Result.failure. Push
 * registration and push-open tracking are suspend calls that ignore both the response and any
 * error. Every request gets the same headers from applyHeaders, which reads the saved user token
 * and the Firebase installation id. That id is set asynchronously, so requests sent before it
 * arrives carry an empty X-Android-Id.
 */
package com.ellenia.direto.webview.gateway

import android.os.Build
import com.ellenia.direto.webview.config.AppPreferences
import com.ellenia.direto.webview.config.AppSettings
import com.ellenia.direto.webview.response.BrandResponse
import com.ellenia.direto.webview.response.StoreResponse
import com.google.firebase.installations.FirebaseInstallations
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Parameters
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

object DeliveryDiretoGateway {
    private val client = HttpClient()
    /**
     * Stays empty until the installation id task succeeds.
     */
    private var androidId = ""

    init {
        FirebaseInstallations.getInstance().id.addOnSuccessListener { androidId = it }
    }

    /**
     * Lenient parsing with unknown keys ignored, so extra response fields don't fail decoding.
     */
    private val json = Json(from = Json.Default) {
        isLenient = true
        ignoreUnknownKeys = true
    }

    init {
        FirebaseInstallations.getInstance().id.addOnSuccessListener { }
    }

    /**
     * Cold flow, so the request is sent each time it is collected.
     */
    fun getAuthCookie(token: String): Flow<Result<String>> = flow {
        try {
            val response = client.post("${AppSettings.apiBaseUrl}/check-user-token.json") {
                applyHeaders()
                setBody(
                    MultiPartFormDataContent(
                        formData {
                            append("user_token", token)
                        },
                    ),
                )
            }
            // Expects an array of [name, value] pairs: [["PHPSESSID","abc"],["x","y"]] emits
            // "abc", and with no PHPSESSID pair it emits "".
            val responseJson = json.parseToJsonElement(response.bodyAsText())
            val cookie = responseJson.jsonArray.firstOrNull {
                it.jsonArray.first().jsonPrimitive.content == "PHPSESSID"
            }
            emit(Result.success(cookie?.jsonArray?.get(1)?.jsonPrimitive?.content ?: ""))
        } catch (error: Throwable) {
            emit(Result.failure(error))
        }
    }

    fun getBrandInfo(slug: String?): Flow<Result<BrandResponse>> = flow {
        try {
            // A null slug gives ".../brands_info.json", and "pizza" gives
            // ".../pizza/brands_info.json".
            val response = client.get("${AppSettings.apiBaseUrl}${slug?.let { "/$it" }.orEmpty()}/brands_info.json") {
                applyHeaders()
                parameter("fresh", 1)
                parameter("token", slug)
            }
            val brand = json.decodeFromString<BrandResponse>(response.bodyAsText())
            emit(Result.success(brand))
        } catch (error: Throwable) {
            emit(Result.failure(error))
        }
    }

    fun getStoreInfo(slug: String?, storeId: String?): Flow<Result<StoreResponse>> = flow {
        try {
            // With slug "pizza" and storeId "7" the url is ".../pizza/7/stores/store_info.json".
            val response = client.get("${AppSettings.apiBaseUrl}/${slug.orEmpty()}/${storeId.orEmpty()}/stores/store_info.json") {
                applyHeaders()
                parameter("fresh", 1)
            }
            val store = json.decodeFromString<StoreResponse>(response.bodyAsText())
            emit(Result.success(store))
        } catch (error: Throwable) {
            emit(Result.failure(error))
        }
    }

    suspend fun registerPushToken(slug: String?, storeId: Long, token: String) {
        // runCatching discards both the response and any failure. Here "fresh" goes as a header
        // rather than a query parameter.
        runCatching {
            client.post("${AppSettings.apiBaseUrl}/$slug/register_push_token") {
                applyHeaders()
                header("fresh", 1)
                parameter("store_id", storeId)
                parameter("token", token)
            }
        }
    }

    suspend fun trackPushOpen(params: Map<String, String>) {
        runCatching {
            // The params are sent as a URL-encoded form body.
            client.submitForm("${AppSettings.apiBaseUrl}/track_push_open", Parameters.build { params.forEach { append(it.key, it.value) } }) {
                applyHeaders()
            }
        }
    }

    /**
     * The headers are read when each request is built, so a newly saved token applies from the
     * next call.
     */
    private fun HttpRequestBuilder.applyHeaders() {
        header("X-User-Token", AppPreferences.getString("token"))
        header("X-Android-Id", androidId)
        header("User-Agent", "okhttp android-${Build.VERSION.RELEASE} com.example.storefront-2.19.13")
        header("X-App-Version", "2.19.13")
    }
}
