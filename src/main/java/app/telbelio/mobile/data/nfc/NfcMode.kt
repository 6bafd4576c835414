package app.telbelio.mobile.data.nfc

/**
 * What to do with the next tag discovered while NFC is active.
 */
sealed class NfcMode {
    /**
     * The state with no pending read or write.
     */
    object Idle : NfcMode()
    /** Read a tag — show its content + action (login/claim). */
    data class Reading(val prompt: String = "Tap your NFC card against your device to Setup/Link") : NfcMode()
    /** Write the supplied URL into the next tap. */
    data class Writing(val slug: String, val url: String, val batch: Boolean = true, val lock: Boolean = false) : NfcMode()
}
