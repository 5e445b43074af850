/*
 * Each function builds the matching scale coroutine object for the fragment and invokes it at
 * once. Only the 30-minute one is wrapped in withContext(Dispatchers.Main) here; the others run on
 * the caller's dispatcher unless their own invoke switches.
 */
package br.tv.cdn.nvr.records

/** The five scale buttons (TimelineClickListener 0-4): 1, 5, 10 and 30 minutes, then 8x. */
suspend fun scaleTo1Min(fragment: TimelineFragment) = Scale1MinCoroutine(fragment).invoke()

suspend fun scaleTo5Min(fragment: TimelineFragment) = Scale5MinCoroutine(fragment).invoke()

suspend fun scaleTo10Min(fragment: TimelineFragment) = Scale10MinCoroutine(fragment).invoke()

suspend fun scaleTo30Min(fragment: TimelineFragment) =
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) { Scale30MinUiCoroutine(fragment).invoke() }

suspend fun scaleTo8x(fragment: TimelineFragment) = ScaleEndCoroutine(fragment).invoke()
