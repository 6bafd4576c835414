package app.telbelio.mobile.data.nfc

import android.app.Activity
import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import app.telbelio.mobile.data.model.cardUrl
import app.telbelio.mobile.data.model.parseCardSlug
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Reads card URLs from NFC tags and writes them onto tags. MainActivity hands it the tags: through
 * reader mode while a mode is active, and from NDEF intents.
 */
class NfcController {
    private val _mode = MutableStateFlow<NfcMode>(NfcMode.Idle)
    val mode: StateFlow<NfcMode> = _mode.asStateFlow()
    private val _status = MutableStateFlow(NfcStatus.Ready)
    val status: StateFlow<NfcStatus> = _status.asStateFlow()
    private val _lastSlug = MutableStateFlow<String?>(null)
    val lastSlug: StateFlow<String?> = _lastSlug.asStateFlow()

    /** Called with the slug of a scanned card. */
    var onSlug: ((String) -> Unit)? = null
    /** Called when a scanned tag holds no card URL. */
    var onUnrecognized: (() -> Unit)? = null

    fun startRead() {
        _lastSlug.value = null
        _status.value = NfcStatus.Ready
        _mode.value = NfcMode.Reading()
    }

    fun startWrite(slug: String, batch: Boolean, lock: Boolean) {
        _mode.value = NfcMode.Writing(slug, cardUrl(slug), batch, lock)
        _status.value = NfcStatus.TapTag
    }

    fun cancel() {
        _mode.value = NfcMode.Idle
        _status.value = NfcStatus.Ready
    }

    /** The last scanned slug, handed out once. */
    fun consumeSlug(): String? = _lastSlug.value.also { _lastSlug.value = null }

    /** After a successful write: a batch waits for the next tag, a single write ends. */
    fun resetWritePromptIfLooping() {
        val writing = _mode.value as? NfcMode.Writing ?: return
        if (writing.batch) _status.value = NfcStatus.TapTag else cancel()
    }

    fun enableReaderMode(activity: Activity) {
        NfcAdapter.getDefaultAdapter(activity)?.enableReaderMode(activity, ::onTag, READER_FLAGS, null)
    }

    fun disableReaderMode(activity: Activity) {
        NfcAdapter.getDefaultAdapter(activity)?.disableReaderMode(activity)
    }

    /** An NDEF or tag intent counts as a scan, even when no read was started. */
    @Suppress("DEPRECATION")
    fun handleIntent(intent: Intent) {
        if (_mode.value is NfcMode.Idle) startRead()
        val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
        val message = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)?.firstOrNull() as? NdefMessage
        if (_mode.value is NfcMode.Reading && message != null) read(message)
        else if (tag != null) onTag(tag)
    }

    fun onTag(tag: Tag) {
        when (val m = _mode.value) {
            is NfcMode.Reading -> read(Ndef.get(tag)?.cachedNdefMessage)
            is NfcMode.Writing -> write(tag, m)
            NfcMode.Idle -> Unit
        }
    }

    private fun read(message: NdefMessage?) {
        val slug = message?.records?.firstNotNullOfOrNull { record -> record.toUri()?.let { parseCardSlug(it.toString()) } }
        if (slug == null) {
            _status.value = NfcStatus.Retry
            onUnrecognized?.invoke()
            return
        }
        _lastSlug.value = slug
        _status.value = NfcStatus.Success
        onSlug?.invoke(slug)
    }

    private fun write(tag: Tag, writing: NfcMode.Writing) {
        _status.value = try {
            val ndef = Ndef.get(tag) ?: throw IllegalStateException("Not an NDEF tag")
            ndef.use {
                it.connect()
                it.writeNdefMessage(NdefMessage(NdefRecord.createUri(writing.url)))
                if (writing.lock && !it.makeReadOnly()) throw IllegalStateException("Tag can't be locked")
            }
            NfcStatus.Success
        } catch (e: Exception) {
            NfcStatus.Retry
        }
    }

    private companion object {
        const val READER_FLAGS = NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
            NfcAdapter.FLAG_READER_NFC_F or NfcAdapter.FLAG_READER_NFC_V
    }
}
