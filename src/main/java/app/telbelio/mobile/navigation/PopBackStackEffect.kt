/*
 * A suspending wrapper that pops the top back-stack entry and drops the Boolean that popBackStack
 * returns.
 */
package app.telbelio.mobile.navigation

import androidx.navigation.NavHostController

internal suspend fun popBackStackEffect(nav: NavHostController) {
    nav.popBackStack()
}
