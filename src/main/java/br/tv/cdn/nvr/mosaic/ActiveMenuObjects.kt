/*
 * Holds, as mutable fields, the same nine values that ActiveMenu.showFabContainer takes as
 * parameters, from the view and tile view through to position and URI string.
 */
package br.tv.cdn.nvr.mosaic

import android.view.View
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import br.tv.cdn.nvr.device.CameraDTO
import br.tv.cdn.nvr.device.DeviceDTO

class ActiveMenuObjects {
    var view: View? = null
    var itemView: ZoomableTextureView? = null
    var player: ExoPlayer? = null
    var mediaItem: MediaItem? = null
    var camera: CameraDTO? = null
    var device: DeviceDTO? = null
    var index: Int = 0
    var position: Int = 0
    var uriString: String? = null
}
