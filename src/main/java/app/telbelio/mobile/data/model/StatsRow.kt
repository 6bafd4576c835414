/*
 * Pairs a nullable url with a view count that defaults to zero.
 */
package app.telbelio.mobile.data.model

data class StatsRow(
    val url: String? = null,
    val views: Long = 0
)
