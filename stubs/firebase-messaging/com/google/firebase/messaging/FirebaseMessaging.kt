// Stand-in for Google Play services' push registration (firebase-messaging), which can't be had
// here: the served artifact doesn't resolve and needs Google Play services on the device.
// It keeps one random token per install until deleteToken() revokes it.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    private var current: String? = null

    /** This install's token, minted on first use. */
    val token: Task<String>
        get() = synchronized(this) {
            Tasks.forResult(current ?: UUID.randomUUID().toString().also { current = it })
        }

    fun deleteToken(): Task<Void> = synchronized(this) {
        current = null
        Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
