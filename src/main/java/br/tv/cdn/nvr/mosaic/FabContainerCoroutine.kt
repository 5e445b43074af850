/*
 * Bundles a token, camera, dialog and view into an object that can be used as a suspend
 * (CoroutineScope) -> Unit block; invoking it ignores the scope and calls requestThumbnail with
 * them.
 */
package br.tv.cdn.nvr.mosaic

import android.app.Dialog
import android.view.View
import br.tv.cdn.nvr.device.CameraDTO
import kotlinx.coroutines.CoroutineScope

/**
 * The tile menu's capture button: asks the server for a new thumbnail of the camera.
 */
class FabContainerCoroutine(
    private val token: String,
    private val camera: CameraDTO,
    private val dialog: Dialog,
    private val view: View
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        requestThumbnail(token, camera, dialog, view)
    }
}
