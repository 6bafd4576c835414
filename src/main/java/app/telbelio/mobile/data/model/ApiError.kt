package app.telbelio.mobile.data.model

/** Generic API error shape `{ success?: boolean, error: string }`. */
data class ApiError(
  val error: String? = null,
  val success: Boolean? = null,
)
