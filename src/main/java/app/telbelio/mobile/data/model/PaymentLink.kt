/*
 * Payment entry; platform defaults to venmo and url to blank.
 */
package app.telbelio.mobile.data.model

data class PaymentLink(
    val platform: String = "venmo",
    val url: String = ""
)
