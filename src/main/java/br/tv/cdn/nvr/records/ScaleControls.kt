package br.tv.cdn.nvr.records

/** The five scale buttons (TimelineClickListener 0-4): 1, 5, 10 and 30 minutes, then 8x. */
suspend fun initScaleControl1(fragment: TimelineFragment) = Scale1MinCoroutine(fragment).invoke()

suspend fun initScaleControl2(fragment: TimelineFragment) = Scale5MinCoroutine(fragment).invoke()

suspend fun initScaleControl3(fragment: TimelineFragment) = Scale10MinCoroutine(fragment).invoke()

suspend fun initScaleControl4(fragment: TimelineFragment) =
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) { Scale30MinUiCoroutine(fragment).invoke() }

suspend fun initScaleControl5(fragment: TimelineFragment) = ScaleEndCoroutine(fragment).invoke()
