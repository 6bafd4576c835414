/*
 * Carries a click total, per-row history and an optional error, defaulting to zero clicks and
 * empty history.
 */
package app.telbelio.mobile.data.model

data class StatsResponse(
    val clicks: Long = 0,
    val history: List<StatsRow> = emptyList(),
    val error: String? = null
)
