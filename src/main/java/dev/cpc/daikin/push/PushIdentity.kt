package dev.cpc.daikin.push

import android.content.Context
import android.os.Build

import dev.cpc.daikin.BuildConfig
import dev.cpc.daikin.auth.AuthManager

/** Who this device's fcm_tokens document belongs to. */
object PushIdentity {

    /** The signed-in account's email, or the device model when nobody is signed in. */
    fun displayName(context: Context): String =
        email(context) ?: "${Build.MANUFACTURER} ${Build.MODEL}"

    fun email(context: Context): String? = AuthManager.currentEmail(context)

    fun userAgent(): String =
        "CPCProduction/${BuildConfig.VERSION_NAME} (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
}
