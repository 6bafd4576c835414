/*
 * Pops the top entry of nav's back stack, and because the function is suspend it must be called
 * from a coroutine.
 */
package app.telbelio.mobile.navigation

import androidx.navigation.NavHostController

suspend fun popBackStack(nav: NavHostController) { nav.popBackStack() }
