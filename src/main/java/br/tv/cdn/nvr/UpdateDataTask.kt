package br.tv.cdn.nvr

import android.content.Context
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking

/**
 * Runnable that runs UpdateDataBlock inside runBlocking. This blocks whichever thread executes it
 * until the block's invoke completes.
 */
class UpdateDataTask(
    private val activity: MainActivity,
    private val context: Context,
    private val camsUpdated: Ref.ObjectRef<Any>
) : Runnable {
    override fun run() {
        runBlocking {
            UpdateDataBlock(activity, context, camsUpdated).invoke()
        }
    }
}
