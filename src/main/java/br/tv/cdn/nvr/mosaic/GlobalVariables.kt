package br.tv.cdn.nvr.mosaic

import android.os.Handler
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.widget.ViewPager2
import br.tv.cdn.nvr.device.DeviceDTO
import br.tv.cdn.nvr.utils.CamList
import br.tv.cdn.nvr.utils.ThumbList

object GlobalVariables {
    /**
     * Reading any lateinit property before it is assigned throws
     * UninitializedPropertyAccessException, so each must be set first.
     */
    lateinit var channelMap: MutableMap<String, Any>
    lateinit var recordingMap: MutableMap<String, Any>
    lateinit var eventMap: MutableMap<String, Any>
    var ipAddress: String = ""
    var username: String = ""
    var password: String = ""
    lateinit var viewPager: ViewPager2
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
    lateinit var activity: FragmentActivity
    lateinit var camList: CamList
    lateinit var thumbList: ThumbList
    lateinit var thumbnailMap: MutableMap<String, Any>
    lateinit var snapshotMap: MutableMap<String, Any>
    lateinit var handler: Handler
    /**
     * This map is a val, so it is never replaced; only its contents change.
     */
    val cacheMap = mutableMapOf<String, Any>()
    var gridMap = mutableMapOf<String, Any>()
    var sessionMap = mutableMapOf<String, Any>()
    val loadedMap = mutableMapOf<String, Any>()
    val pendingList = mutableListOf<Any>()
    var tileMap = mutableMapOf<String, Any>()
    var visibleTiles: List<Any> = emptyList()
    /**
     * This starts as the same list instance as visibleTiles. Assigning a new list to visibleTiles
     * later leaves this pointing at the old one.
     */
    var tileOrder: List<Any> = visibleTiles
    var tileCache = mutableMapOf<String, Any>()
    var devices: Array<DeviceDTO> = emptyArray()
    var streamMap = mutableMapOf<String, Any>()
    var deviceList: MutableList<Any> = mutableListOf()
    var playbackMap = mutableMapOf<String, Any>()
    var selectedMap = mutableMapOf<String, Any>()
    val alarmMap = mutableMapOf<String, Any>()
    var entryList: MutableList<Any> = mutableListOf()
}
