/*
 * Defines four NFC status constants, in the order Ready, TapTag, Success, Retry.
 */
package app.telbelio.mobile.data.nfc

enum class NfcStatus { Ready, TapTag, Success, Retry }
