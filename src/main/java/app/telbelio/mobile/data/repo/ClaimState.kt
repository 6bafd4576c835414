/*
 * Enumerates five claim outcomes, from Guest through Offline.
 */
package app.telbelio.mobile.data.repo

enum class ClaimState { Guest, Ready, AlreadyClaimed, NotFound, Offline }
