package com.ellenia.direto.webview.usecases

import android.app.Activity
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

object OpenFacebookSigninUseCase {
    /**
     * Starts the Facebook login; its result comes back through the callbackManager that the activity's
     * onActivityResult feeds, and success gets it.
     */
    fun invoke(activity: Activity, callbackManager: CallbackManager, success: (LoginResult) -> Unit) {
        // Only a successful login reaches success. A cancelled or failed login calls nothing, so
        // the caller never hears of it.
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) = success(result)

            override fun onCancel() {}

            override fun onError(error: FacebookException) {}
        })
        LoginManager.getInstance().logInWithReadPermissions(activity, listOf("public_profile", "email"))
    }
}
