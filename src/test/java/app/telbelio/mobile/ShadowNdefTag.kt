// Stands in for NFC tag hardware: the NDEF connection of a tag made with Tag.createMockTag.
package app.telbelio.mobile

import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.TagTechnology
import android.os.Bundle
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBasicTagTechnology

/**
 * Takes the app's writes and locks the way a tag would: a read-only tag refuses them. What was
 * written and whether a tag was locked stay in the companion for the test to read. Extends the
 * BasicTagTechnology shadow because Ndef's connect and close are that class's methods.
 */
@Implements(Ndef::class)
class ShadowNdefTag : ShadowBasicTagTechnology() {
    @RealObject private lateinit var ndef: Ndef
    private var connected = false

    @Implementation override fun connect() { connected = true }

    @Implementation fun writeNdefMessage(message: NdefMessage) {
        if (!connected) throw IOException("Not connected")
        if (!ndef.isWritable) throw IOException("Tag is read-only")
        written += message
    }

    @Implementation fun makeReadOnly(): Boolean {
        if (!connected) throw IOException("Not connected")
        locked = true
        return true
    }

    @Implementation override fun close() { connected = false }

    companion object {
        /** Messages written to tags, oldest first. */
        val written = mutableListOf<NdefMessage>()
        var locked = false

        fun reset() { written.clear(); locked = false }

        /** URIs of the written messages. */
        fun writtenUrls() = written.map { it.records.first().toUri().toString() }

        /** An NDEF tag holding the URL, or a text record when url is null. */
        fun tag(url: String?, writable: Boolean = true): Tag {
            val record = if (url != null) NdefRecord.createUri(url) else NdefRecord.createTextRecord("en", "hello")
            val extras = Bundle().apply {
                putParcelable(Ndef.EXTRA_NDEF_MSG, NdefMessage(record))
                putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 512)
                putInt(Ndef.EXTRA_NDEF_CARDSTATE, if (writable) Ndef.NDEF_MODE_READ_WRITE else Ndef.NDEF_MODE_READ_ONLY)
                putInt(Ndef.EXTRA_NDEF_TYPE, 2)
            }
            return Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(TagTechnology.NDEF), arrayOf(extras), 0L)
        }
    }
}
