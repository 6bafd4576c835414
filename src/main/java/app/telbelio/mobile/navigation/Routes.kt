/*
 * Route patterns for navigation; braced names are arguments, placed in the path or, after a
 * question mark, as query parameters.
 */
package app.telbelio.mobile.navigation

object Routes {
    const val Admin = "admin"
    const val Claim = "claim/{slug}"
    const val Dashboard = "dashboard"
    const val Editor = "editor"
    const val Forgot = "forgot"
    const val Login = "login?banner={banner}"
    const val Profile = "profile/{slug}"
    const val Register = "register"
    const val Reset = "reset?token={token}"
}
