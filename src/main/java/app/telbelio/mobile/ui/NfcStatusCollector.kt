/*
 * Reacts to NFC status emissions: when a write succeeds while the controller is still in writing
 * mode, it waits 1.5 seconds and then resets the write prompt if it is looping.
 */
package app.telbelio.mobile.ui

import app.telbelio.mobile.data.nfc.NfcMode
import app.telbelio.mobile.data.nfc.NfcStatus

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class NfcStatusCollector(private val model: AppViewModel) : FlowCollector<NfcStatus> {
    override suspend fun emit(status: NfcStatus) {
        // After a successful write, wait briefly before resetting the write prompt
        if (status == NfcStatus.Success && model.c.nfc.mode.value is NfcMode.Writing) {
            delay(1500)
            model.c.nfc.resetWritePromptIfLooping()
        }
    }
}
