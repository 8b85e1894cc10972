/*
 * Persists the server base URL and the signed-in session in a private "session" SharedPreferences
 * file. The four session fields are written and removed together in single edits. loadSession
 * returns a session only when all four keys are present, so a partial record reads as signed out.
 * The base URL is stored separately and survives clearSession.
 */
package dev.poca.android

import android.content.Context
import android.content.SharedPreferences

class SessionStore(context: Context) {
    private companion object {
        const val KEY_BASE_URL = "base_url"
        const val KEY_TOKEN = "token"
        const val KEY_USER_ID = "user_id"
        const val KEY_USER_PHONE = "user_phone"
        const val KEY_USER_NAME = "user_name"

        /**
         * Loopback and emulator-host addresses on port 8090; loadBaseUrl treats a stored match as
         * unset.
         */
        val LEGACY_LOCAL_BASE_URLS = setOf(
            "http://10.0.2.2:8090",
            "http://localhost:8090",
            "http://127.0.0.1:8090",
        )
    }

    private val prefs: SharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE)
    private val defaultBaseUrl = "https://messenger.example"

    fun loadBaseUrl(): String {
        val stored = prefs.getString(KEY_BASE_URL, null)?.trim().orEmpty()
        // A missing or whitespace-only value trims to blank and also yields the default.
        return if (stored.isBlank() || stored in LEGACY_LOCAL_BASE_URLS) defaultBaseUrl else stored
    }

    fun saveBaseUrl(baseUrl: String) {
        prefs.edit().putString(KEY_BASE_URL, baseUrl.trim()).apply()
    }

    fun loadSession(): Session? {
        val token = prefs.getString(KEY_TOKEN, null) ?: return null
        val userId = prefs.getString(KEY_USER_ID, null) ?: return null
        val userPhone = prefs.getString(KEY_USER_PHONE, null) ?: return null
        val userName = prefs.getString(KEY_USER_NAME, null) ?: return null
        return Session(token = token, user = User(id = userId, phone = userPhone, name = userName))
    }

    /**
     * All four keys go into one edit, and apply writes them to disk asynchronously.
     */
    fun saveSession(session: Session) {
        prefs.edit()
            .putString(KEY_TOKEN, session.token)
            .putString(KEY_USER_ID, session.user.id)
            .putString(KEY_USER_PHONE, session.user.phone)
            .putString(KEY_USER_NAME, session.user.name)
            .apply()
    }

    fun clearSession() {
        prefs.edit()
            .remove(KEY_TOKEN)
            .remove(KEY_USER_ID)
            .remove(KEY_USER_PHONE)
            .remove(KEY_USER_NAME)
            .apply()
    }
}
