/*
 * Holds process-wide state in one Kotlin object: lookup maps from model ids to names and
 * manufacturers, the login fields, references to the activity, pager and handler, and the camera,
 * device and favourite lists, with caches keyed by views, players and strings. Any code that
 * imports the object reads and writes these fields directly, and serviceKey and deviceType store
 * nothing of their own.
 */
package br.tv.cdn.nvr.mosaic

import android.os.Handler
import android.view.View
import androidx.media3.exoplayer.ExoPlayer
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.widget.ViewPager2
import br.tv.cdn.nvr.device.CameraDTO
import br.tv.cdn.nvr.device.DeviceDTO
import br.tv.cdn.nvr.utils.CamList
import br.tv.cdn.nvr.utils.ThumbList
import br.tv.cdn.nvr.user.FavoriteDTO
import java.io.File

object GlobalVariables {
    /**
     * Null until a map is assigned; keys and values are nullable, so a lookup can return null
     * either for a missing key or for a stored null.
     */
    var modelNames: MutableMap<Int?, String?>? = null
    var modelManufacturers: MutableMap<Int?, Int?>? = null
    var manufacturerNames: MutableMap<Int?, String?>? = null
    var ipAddress: String = ""
    var username: String = ""
    var password: String = ""
    var viewPager: ViewPager2? = null
    var currentName: String = ""
    /** The chosen model's label on the device form: the same value as currentName. */
    var serviceKey: String
        get() = currentName
        set(value) { currentName = value }
    /** The chosen manufacturer on the device form ("GENERIC" or another): the same value as username. */
    var deviceType: String
        get() = username
        set(value) { username = value }
    var mosaicEnabled: Boolean = false
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var activity: FragmentActivity
    var camList: CamList? = null
    var thumbList: ThumbList? = null
    var cameraIdsByDeviceName: MutableMap<Any?, Int?> = mutableMapOf()
    var camsByDeviceName: MutableMap<String, MutableList<CameraDTO>> = mutableMapOf()
    var handler: Handler? = null
    /**
     * Declared val, so the map itself is never replaced and only its entries change; its keys hold
     * strong references to the views.
     */
    val cacheMap = mutableMapOf<View, Int>()
    var gridMap = mutableMapOf<Int, Boolean>()
    var sessionMap = mutableMapOf<String, Any>()
    val loadedMap = mutableMapOf<View?, ActiveMenuObjects>()
    val pendingList = mutableListOf<File>()
    var modelTypeByDeviceId: MutableMap<Int?, Any?> = mutableMapOf()
    var cams: List<CameraDTO> = emptyList()
    /**
     * The user's favourite cameras; null until the favourites list has loaded, or after a failed
     * request.
     */
    var favorites: List<FavoriteDTO>? = null
    var tileCache = mutableMapOf<String, Any>()
    var devices: Array<DeviceDTO> = emptyArray()
    var streamMap: MutableMap<Int, CameraDTO> = mutableMapOf()
    var cameraUrls: MutableList<String> = mutableListOf()
    var selectedList: ArrayList<String> = ArrayList()
    var deviceById: MutableMap<Int?, DeviceDTO> = mutableMapOf()
    var selectedMap = mutableMapOf<String, Any>()
    val alarmMap = mutableMapOf<ExoPlayer, Boolean>()
    var entryList: MutableList<Any> = mutableListOf()
}
