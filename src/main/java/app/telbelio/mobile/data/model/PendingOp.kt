/*
 * Pairs an action name with a JSON payload string, stamped with construction time in epoch
 * milliseconds.
 */
package app.telbelio.mobile.data.model

data class PendingOp(
    val id: Long = 0,
    val action: String,
    val payloadJson: String,
    val createdAt: Long = System.currentTimeMillis()
)
