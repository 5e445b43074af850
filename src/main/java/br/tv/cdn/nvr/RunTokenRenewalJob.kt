/*
 * Runs a non-forced renewTokenRoutine on the Default dispatcher and suspends until that child job
 * completes.
 */
package br.tv.cdn.nvr

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.runTokenRenewalJob(activity: MainActivity) {
    launch(Dispatchers.Default) {
        activity.renewTokenRoutine(isForceRenew = false)
    }.join()
}
