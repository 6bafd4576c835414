/*
 * Pure string checks for the login and registration forms, with no state.
 */
package app.telbelio.mobile.data.repo

/**
 * Validation rules for the login and registration forms.
 */
object AuthRules {

    /**
     * Only requires '@' and '.' anywhere after trimming, so "a@b." passes.
     */
    fun emailLooksValid(email: String): Boolean {
        val trimmed = email.trim()
        return trimmed.contains("@") && trimmed.contains(".")
    }

    fun passwordLongEnough(password: String): Boolean = password.length >= 8

    fun passwordsMatch(password: String, confirm: String): Boolean = password == confirm

    fun loginReady(email: String, password: String): Boolean =
        email.isNotBlank() && password.isNotBlank()

    /**
     * Does not check that the passwords match. Call passwordsMatch as well.
     */
    fun registerReady(email: String, password: String, confirm: String): Boolean =
        email.isNotBlank() && passwordLongEnough(password) && confirm.isNotBlank()
}
