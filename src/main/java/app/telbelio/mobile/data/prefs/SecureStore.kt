/*
 * Keeps the login session (token, email, user id, admin flag, PHP cookie and logged-in flag) in
 * one preferences file, encrypted when setup succeeds. Each property reads and writes its own key
 * directly, and each setter applies through its own edit. saveSession writes five keys in one
 * edit, and clear wipes the file.
 */
package app.telbelio.mobile.data.prefs

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

/**
 * Wraps EncryptedSharedPreferences for user tokens and session data.
 */
class SecureStore(context: Context) {

    /**
     * If keystore or crypto setup throws, values go to a separate unencrypted private file, so
     * anything saved in the other file cannot be seen.
     */
    private val prefs: SharedPreferences = try {
        val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        EncryptedSharedPreferences.create(
            "nfc_secure",
            masterKey,
            context,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    } catch (e: Exception) {
        // Fallback to a plain prefs file when encrypted prefs can't be created.
        context.getSharedPreferences("nfc_secure_fallback", Context.MODE_PRIVATE)
    }

    /**
     * Assigning null removes the key, so the getter returns null again.
     */
    var jwt: String?
        get() = prefs.getString(KEY_JWT, null)
        set(v) = prefs.edit { putString(KEY_JWT, v) }

    var email: String?
        get() = prefs.getString(KEY_EMAIL, null)
        set(v) = prefs.edit { putString(KEY_EMAIL, v) }

    /**
     * Reads 0 when no id has been stored.
     */
    var userId: Long
        get() = prefs.getLong(KEY_USER_ID, 0L)
        set(v) = prefs.edit { putLong(KEY_USER_ID, v) }

    var isAdmin: Boolean
        get() = prefs.getBoolean(KEY_IS_ADMIN, false)
        set(v) = prefs.edit { putBoolean(KEY_IS_ADMIN, v) }

    /** PHP session cookie value. */
    var sessionCookie: String?
        get() = prefs.getString(KEY_SESSION_COOKIE, null)
        set(v) = prefs.edit { putString(KEY_SESSION_COOKIE, v) }

    /**
     * Stays false until saveSession or this setter sets it, and clear resets it.
     */
    var loggedIn: Boolean
        get() = prefs.getBoolean(KEY_LOGGED_IN, false)
        set(v) = prefs.edit { putBoolean(KEY_LOGGED_IN, v) }

    /**
     * All five keys are applied together and sessionCookie is left as it is. A null jwt removes
     * any stored token.
     */
    fun saveSession(id: Long, email: String, jwt: String?, admin: Boolean) {
        prefs.edit {
            putLong(KEY_USER_ID, id)
            putString(KEY_EMAIL, email)
            putString(KEY_JWT, jwt)
            putBoolean(KEY_IS_ADMIN, admin)
            putBoolean(KEY_LOGGED_IN, true)
        }
    }

    /**
     * Removes every key, including sessionCookie, in a single apply.
     */
    fun clear() = prefs.edit { clear() }

    /**
     * These are the names stored in the file. Renaming one orphans any values saved under the old
     * name.
     */
    private companion object {
        const val KEY_JWT = "jwt"
        const val KEY_EMAIL = "email"
        const val KEY_USER_ID = "user_id"
        const val KEY_IS_ADMIN = "is_admin"
        const val KEY_SESSION_COOKIE = "php_session"
        const val KEY_LOGGED_IN = "logged_in"
    }
}
