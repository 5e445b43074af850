/*
 * Calls renewTokenRoutine on the activity with the force flag set to true.
 */
package br.tv.cdn.nvr

internal suspend fun MainActivity.renewTokenForced() {
    this@renewTokenForced.renewTokenRoutine(true)
}
