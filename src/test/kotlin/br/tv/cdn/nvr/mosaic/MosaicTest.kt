/*
 * Drives the signed-in app under Robolectric against the Backend tables and checks the live camera
 * mosaic. It covers the paged grid of stream tiles, the layout buttons and rotation, the tile
 * menu, the camera picker, fullscreen and background refresh. Each test starts the Backend and a
 * signed-in session, then openMosaic launches MainActivity and waits until the first page shows
 * camera 1's stream. The helpers look the mosaic up in nav_container on every call, because layout
 * changes and navigation replace that fragment. Every asynchronous step is followed by
 * AppTest.waitUntil before the test asserts anything.
 */
package br.tv.cdn.nvr.mosaic

import android.graphics.SurfaceTexture
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.AppTest
import br.tv.cdn.nvr.MainActivity
import br.tv.cdn.nvr.records.TimelineFragment
import br.tv.cdn.nvr.stub.Backend
import br.tv.cdn.nvr.utils.CamList
import br.tv.cdn.nvr.utils.SelectCamFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The live mosaic after sign-in, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MosaicTest {
    /**
     * Set by openMosaic; activity and prefs are getters, so each use reads the controller's
     * current activity and the app's default preferences afresh.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
    /**
     * Sixteen -1 entries, the full length of a saved grid; grid pads its ids with the tail of this
     * list, and -1 marks an empty slot.
     */
    private val emptyGrid = List(16) { -1 }

    /**
     * Runs before every test, so each one begins with a running Backend and a signed-in user and
     * openMosaic lands directly on the mosaic.
     */
    @Before
    fun start() {
        AppTest.startBackend()
        AppTest.signedIn()
    }

    /**
     * The safe cast yields null while Fullscreen or TimelineFragment holds the container, which
     * the waitUntil conditions rely on to detect a return to the mosaic.
     */
    private fun mosaic() = activity.supportFragmentManager.findFragmentById(R.id.nav_container) as? MosaicAdapter
    /**
     * Only the prefix up to "t=" is fixed, because the value after it varies, so comparisons use
     * startsWith or cut the URL at "t=".
     */
    private fun stream(id: Int) = "https://cameras.example/hls/$id/index.m3u8?t="
    /**
     * Throws if the page fragment is not created yet; pageView is the null-safe form used inside
     * waitUntil conditions.
     */
    private fun page(i: Int) = mosaic()!!.pageFragments[i] as MosaicFragment
    private fun pageView(i: Int) = (mosaic()?.pageFragments?.getOrNull(i) as? MosaicFragment)?.view
    /**
     * Reads the camera_ids text of user 1's row in the Backend grids table, in the same bracketed
     * form grid builds.
     */
    private fun savedGrid() = Backend.rows("grids").first { it["user_id"].asString == "1" }["camera_ids"].asString
    /**
     * Example: grid(1, 2, 8, -1, 5) appends eleven -1 entries after the five ids, giving
     * "[1,2,8,-1,5,-1,...,-1]" with 16 entries.
     */
    private fun grid(vararg ids: Int) = (ids.toList() + emptyGrid.drop(ids.size)).joinToString(",", "[", "]")

    /** Signs in, starts the app and waits for the user's grid on the first page. */
    private fun openMosaic(): MosaicAdapter {
        controller = AppTest.launch()
        // Waits for both the URL list and the first page's view, because callers touch page(0)'s
        // views right after it returns.
        AppTest.waitUntil { mosaic()?.cameraUrls?.firstOrNull()?.startsWith(stream(1)) == true && pageView(0) != null }
        return mosaic()!!
    }

    /** What the tiles' texture views do once drawn (Robolectric draws no TextureView): each gets its texture. */
    private fun bindSurfaces(page: MosaicFragment) = page.textureViews.indices.forEach { bindSurface(page, it) }
    /**
     * Attaches a new SurfaceTexture to tile i and then calls the page's listener with a 160 by 90
     * size, in the same order a drawn view would use.
     */
    private fun bindSurface(page: MosaicFragment, i: Int) =
        SurfaceTexture(false).let { page.textureViews[i].setSurfaceTexture(it); page.onSurfaceTextureAvailable(it, 160, 90) }

    /**
     * Sends a down and an up at the same point, 40 ms apart, through dispatchTouchEvent, so the
     * view's own touch handling runs.
     */
    private fun tap(v: View) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 4f, 4f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 4f, 4f, 0))
    }

    /**
     * A RecyclerView attaches no child rows until it is measured and laid out, so it is given an
     * exact 1000 by 4000 size first; only rows that fit in that height are returned.
     */
    private fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    @Test
    fun showsTheSavedGridWithStreamsEmptySlotsAndTheOrganizationLogo() {
        val adapter = openMosaic()
        // With the default of two tiles per page, the 16 slots make 8 pages.
        assertEquals(8, adapter.pageFragments.size)
        // The offset label shows the 1-based page number over the page count; on a middle page it
        // also gains a leading mark, as checked further down.
        assertEquals("1/8 \u25BA", activity.findViewById<TextView>(R.id.offset).text.toString())
        val first = page(0)
        // The second tile's texture comes first: the second tile's player takes it.
        bindSurface(first, 1)
        // Only the second tile has its texture so far: its player is muted, while the first player
        // still reports volume 1.
        assertEquals(listOf(1f, 0f), first.players.map { it.volume })
        bindSurface(first, 0)
        assertEquals(listOf(stream(1), stream(2)), first.players.map { it.currentMediaItem!!.localConfiguration!!.uri.toString().substringBefore("t=") + "t=" })
        // Once both textures are bound, every player is muted and set to play when ready.
        assertTrue(first.players.all { it.volume == 0f && it.playWhenReady })
        // Slot 1 holds camera 1, so its add sign stays hidden.
        assertEquals(View.GONE, first.requireView().findViewById<ImageView>(R.id.add_camera).visibility)
        // Slots 3 and 4 are empty: the second page shows their add signs.
        adapter.viewPager.setCurrentItem(1, false)
        AppTest.waitUntil { pageView(1) != null }
        assertEquals(View.VISIBLE, page(1).requireView().findViewById<ImageView>(R.id.add_camera2).visibility)
        assertEquals("\u25C4 2/8 \u25BA", activity.findViewById<TextView>(R.id.offset).text.toString())
        // The current page index, here 1, is stored as pageOffset.
        assertEquals(1, prefs.getInt("pageOffset", 0))
        // The user's data and the organization's header logo came after the grid.
        AppTest.waitUntil { prefs.getString("org_name", null) == "demo" && activity.supportActionBar?.customView is FrameLayout }
        assertEquals("Ana Admin", prefs.getString("name", null))
        // A non-null drawable shows that the logo image was loaded into the header view.
        assertTrue(((activity.supportActionBar!!.customView as FrameLayout).getChildAt(0) as ImageView).drawable != null)
    }

    @Test
    fun layoutButtonsPagesAndRotationFollowTheChosenSize() {
        openMosaic()
        // Six per page splits the 16 slots into pages of 6, 6 and 4, so there are 3 pages, and
        // camPage stores 6.
        activity.findViewById<Button>(R.id.b6).performClick()
        AppTest.waitUntil { mosaic()?.pageFragments?.size == 3 && pageView(0) != null }
        assertEquals(6, prefs.getInt("camPage", 0))
        assertTrue(page(0).requireView().findViewById<View>(R.id.player_view6) != null)
        mosaic()!!.viewPager.setCurrentItem(2, false)
        AppTest.waitUntil { pageView(2) != null }
        // The last page of six holds the remaining four slots.
        assertEquals(null, page(2).requireView().findViewById<View>(R.id.player_view5))
        assertEquals("\u25C4 3/3", activity.findViewById<TextView>(R.id.offset).text.toString())

        activity.findViewById<Button>(R.id.b8).performClick()
        AppTest.waitUntil { mosaic()?.pageFragments?.size == 2 }
        // After b8 there are 2 pages; in landscape the eight-tile choice becomes pageSize 4, so 16
        // slots make 4 pages.
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        AppTest.waitUntil { mosaic()?.pageFragments?.size == 4 }
        assertEquals(4, mosaic()!!.pageSize)
        // In landscape the spacer, the bottom navigation and the action bar all make way for the
        // tiles.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.spacer).visibility)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.bottom_nav_view).visibility)
        assertEquals(false, activity.supportActionBar!!.isShowing)
    }

    @Test
    fun tileMenuMutesCapturesAndRemovesTheCamera() {
        openMosaic()
        val first = page(0)
        bindSurfaces(first)
        // The first tap opens the floating menu titled with the device name.
        tap(first.requireView().findViewById(R.id.player_view))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.fabContainer).visibility)
        assertEquals("Portaria", activity.findViewById<TextView>(R.id.camTitle).text.toString())
        // Camera 1 has recordings, so its menu offers them.
        AppTest.waitUntil { GlobalVariables.gridMap[1] == true }
        // Tapped again once gridMap marks camera 1, the menu offers the recordings entry and hides
        // retry.
        tap(first.requireView().findViewById(R.id.player_view))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.recordCam).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.retry).visibility)

        activity.findViewById<View>(R.id.volume).performClick()
        // The volume button unmutes only the first tile's player.
        assertEquals(1f, first.players[0].volume)

        activity.findViewById<View>(R.id.capture).performClick()
        AppTest.waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.capture_frame) }
        // Capture adds exactly one thumbnail row, for camera 1.
        assertEquals(listOf("1"), Backend.rows("thumbnails").map { it["camera_id"].asString })

        // Cancel leaves the camera playing and in the grid; Yes removes it.
        activity.findViewById<View>(R.id.deleteCam).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // After Cancel, the player is not released and slot 1 still streams camera 1.
        assertTrue(!first.players[0].isReleased && mosaic()!!.cameraUrls[0].startsWith(stream(1)))
        activity.findViewById<View>(R.id.deleteCam).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Yes saves slot 1 as -1 and blanks its URL, while slot 2 keeps camera 2.
        AppTest.waitUntil { savedGrid() == grid(-1, 2, -1, -1, 5) && mosaic()?.cameraUrls?.firstOrNull() == "" }
        assertTrue(mosaic()!!.cameraUrls[1].startsWith(stream(2)))
    }

    @Test
    fun tileMenuOpensFullscreenAndTheRecordings() {
        openMosaic()
        val tile = page(0).requireView().findViewById<View>(R.id.player_view)
        AppTest.waitUntil { GlobalVariables.gridMap[1] == true }
        tap(tile)
        activity.findViewById<View>(R.id.fullscreenCam).performClick()
        AppTest.waitUntil { activity.supportFragmentManager.findFragmentById(R.id.nav_container) is Fullscreen }
        val full = activity.supportFragmentManager.findFragmentById(R.id.nav_container) as Fullscreen
        // The fullscreen fragment receives the tile's stream URL as its "fullscreen" argument.
        assertTrue(full.requireArguments().getString("fullscreen")!!.startsWith(stream(1)))
        activity.findViewById<View>(R.id.closeFullscreen).performClick()
        AppTest.waitUntil { pageView(0) != null }

        tap(page(0).requireView().findViewById(R.id.player_view))
        // The timeline receives the camera and its device as JSON strings: the camera title is
        // "Entrada", while the menu showed the device name "Portaria".
        activity.findViewById<View>(R.id.recordCam).performClick()
        AppTest.waitUntil { activity.supportFragmentManager.findFragmentById(R.id.nav_container) is TimelineFragment }
        val args = activity.supportFragmentManager.findFragmentById(R.id.nav_container)!!.requireArguments()
        assertTrue(args.getString("cameraDTO")!!.contains("\"title\":\"Entrada\""))
        assertTrue(args.getString("deviceDTO")!!.contains("\"name\":\"Portaria\""))
        // Back on the mosaic, a tap on the shown tile opens its menu there.
        activity.onBackPressedDispatcher.onBackPressed()
        // The condition looks for player_view directly in the mosaic's own view, the tile shown
        // after coming back.
        AppTest.waitUntil { mosaic()?.view?.findViewById<View>(R.id.player_view) != null }
        tap(mosaic()!!.requireView().findViewById(R.id.player_view))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.fabContainer).visibility)
    }

    @Test
    fun addsACameraToAnEmptySlotFromThePicker() {
        openMosaic()
        // The mosaic's start-up renewal is done; the 8-tile mosaic then carries the last token.
        AppTest.waitUntil { Backend.accessTokens.size >= 2 }
        // Eight per page gives 2 pages; player_view3 is slot 3, which is empty, so tapping it
        // opens the picker tagged SelectCamDialog.
        activity.findViewById<Button>(R.id.b8).performClick()
        AppTest.waitUntil { mosaic()?.pageFragments?.size == 2 && pageView(0) != null }
        tap(page(0).requireView().findViewById(R.id.player_view3))
        // The picker's list and the favourites load asynchronously, so both are awaited before any
        // row is touched.
        AppTest.waitUntil { GlobalVariables.camList?.view != null && GlobalVariables.favorites != null }
        val picker = activity.supportFragmentManager.findFragmentByTag("SelectCamDialog") as SelectCamFragment
        val list = GlobalVariables.camList!!
        // The search ignores accents: "galpao" finds "DVR Galpão" and only its cameras.
        list.search.setQuery("galpao", false)
        // The filter leaves a single device row, whose text starts with a space.
        val device = rows(list.recyclerView).single()
        assertEquals(" DVR Galpão", device.findViewById<TextView>(R.id.text1).text.toString())
        val cams = rows(device.findViewById(R.id.sublist_view))
        assertEquals(listOf("2", "Cofre", "Doca", "Estacionamento"), cams.map { it.findViewById<TextView>(R.id.text1).text.toString() }.sorted())

        // A camera already on the grid asks first.
        cams.first { it.findViewById<TextView>(R.id.text1).text == "Doca" }.findViewById<View>(R.id.text1).performClick()
        // Doca is already on the grid, so the platform AlertDialog asks with duplicate_cam;
        // Negative leaves the grid unchanged.
        assertEquals(activity.getString(R.string.duplicate_cam), org.robolectric.Shadows.shadowOf(ShadowDialog.getLatestDialog() as android.app.AlertDialog).message)
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick()

        // A star makes a favourite at once.
        cams.first { it.findViewById<TextView>(R.id.text1).text == "Cofre" }.findViewById<Button>(R.id.starButton).performClick()
        assertTrue(Backend.rows("favorites").any { it["camera_id"].asInt == 8 })
        assertTrue(GlobalVariables.favorites!!.any { it.cameraId == 8 })

        // The device and camera rows are looked up again after the star, so the click reaches the
        // rows the list shows now.
        val fresh = rows(rows(list.recyclerView).first { it.findViewById<TextView>(R.id.text1).text == " DVR Galpão" }.findViewById(R.id.sublist_view))
        fresh.first { it.findViewById<TextView>(R.id.text1).text == "Cofre" }.findViewById<View>(R.id.text1).performClick()
        // Cofre is camera 8; picking it fills empty slot 3, so the saved grid becomes grid(1, 2,
        // 8, -1, 5), and the picker then closes.
        AppTest.waitUntil { savedGrid() == grid(1, 2, 8, -1, 5) && mosaic()?.cameraUrls?.getOrNull(2)?.startsWith(stream(8)) == true }
        assertTrue(picker.isRemoving || !picker.isAdded)
    }

    @Test
    fun landscapeShowsOneTilePerPageForTwoAndKeepsSix() {
        openMosaic()
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        // In landscape the two-per-page layout shows one tile per page, so 16 pages each get
        // display 1 and no second tile view.
        AppTest.waitUntil { mosaic()?.pageFragments?.size == 16 && pageView(0) != null }
        assertEquals(1, page(0).requireArguments().getInt("display"))
        assertEquals(null, pageView(0)!!.findViewById<View>(R.id.player_view2))
        RuntimeEnvironment.setQualifiers("+port")
        controller.configurationChange()
        AppTest.waitUntil { mosaic()?.pageFragments?.size == 8 }
        activity.findViewById<Button>(R.id.b6).performClick()
        AppTest.waitUntil { mosaic()?.pageFragments?.size == 3 }
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        // Six per page is kept in landscape: still 3 pages of 6.
        AppTest.waitUntil { mosaic()?.pageFragments?.size == 3 && mosaic()!!.pageSize == 6 }
    }

    @Test
    fun aRefusedGridSaveLeavesTheMosaicAndAnUnreadableCacheShowsEmptySlots() {
        openMosaic()
        AppTest.waitUntil { Backend.accessTokens.size >= 2 }
        activity.findViewById<Button>(R.id.b8).performClick()
        AppTest.waitUntil { mosaic()?.pageFragments?.size == 2 && pageView(0) != null }
        val shown = mosaic()
        tap(page(0).requireView().findViewById(R.id.player_view3))
        AppTest.waitUntil { GlobalVariables.camList?.view != null }
        // Camera 8 is deleted meanwhile: the service refuses a grid holding it.
        Backend.table("cameras").remove(Backend.rows("cameras").first { it["id"].asInt == 8 })
        val list = GlobalVariables.camList!!
        // The search still finds Cofre, because the picker's list was loaded before camera 8 was
        // removed.
        list.search.setQuery("cofre", false)
        val row = rows(rows(list.recyclerView).single().findViewById(R.id.sublist_view)).single()
        row.findViewById<View>(R.id.text1).performClick()
        // Waits until no dialog is showing, since the refused save leaves nothing open.
        AppTest.waitUntil { ShadowDialog.getShownDialogs().none { it.isShowing } }
        assertEquals(grid(1, 2, -1, -1, 5), savedGrid())
        // The saved grid is unchanged, and the same mosaic instance shows that nothing was
        // rebuilt.
        assertTrue(mosaic() === shown)

        // commit writes synchronously, so the unreadable "null" cache is in place before b2
        // rebuilds the mosaic from it; the rebuilt mosaic has 8 pages of empty URLs.
        prefs.edit().putString("grids", "null").commit()
        activity.findViewById<Button>(R.id.b2).performClick()
        AppTest.waitUntil { mosaic() !== shown && mosaic()?.pageFragments?.size == 8 }
        assertTrue(mosaic()!!.cameraUrls.all { it == "" })
    }

    @Test
    fun backgroundRefreshUpdatesTheCachedListsAndRecordings() {
        openMosaic()
        // Only the Backend rows change here; updateData has to fetch them to refresh the cached
        // devices and grids preferences and gridMap.
        Backend.rows("devices").first { it["id"].asInt == 2 }.addProperty("name", "DVR Armazém")
        Backend.rows("grids").first().addProperty("camera_ids", grid(3))
        activity.updateData(activity)
        AppTest.waitUntil { prefs.getString("devices", "")!!.contains("DVR Armazém") && prefs.getString("grids", "")!!.contains(grid(3)) }
        AppTest.waitUntil { GlobalVariables.gridMap[3] == true }
        // After the refresh, gridMap marks camera 1 but not camera 2.
        assertTrue(GlobalVariables.gridMap[1] == true && GlobalVariables.gridMap[2] != true)
    }

    @Test
    fun fullscreenReleasesTheReplacedPlayerAndOutlivesARecreatedActivity() {
        openMosaic()
        tap(page(0).requireView().findViewById(R.id.player_view))
        activity.findViewById<View>(R.id.fullscreenCam).performClick()
        AppTest.waitUntil { activity.supportFragmentManager.findFragmentById(R.id.nav_container) is Fullscreen }
        val full = activity.supportFragmentManager.findFragmentById(R.id.nav_container) as Fullscreen
        // Keeps the first player so it can be checked after the fragment gets a new view.
        val first = full.player
        // Closed, then back to it: its new view gets a new player and the first one is released.
        activity.findViewById<View>(R.id.closeFullscreen).performClick()
        AppTest.waitUntil { pageView(0) != null }
        // Back returns to the same Fullscreen instance, whose view is created anew.
        activity.onBackPressedDispatcher.onBackPressed()
        AppTest.waitUntil { full.view != null }
        assertTrue(first.isReleased && !full.player.isReleased)
        // Recreated after its state was saved, the activity shows the full screen again.
        controller.recreate()
        AppTest.waitUntil { activity.supportFragmentManager.findFragmentById(R.id.nav_container) is Fullscreen }
    }

    @Test
    fun aDeletedCameraLeavesItsSlotEmptyAndALayoutChangeKeepsTheLoadedLists() {
        // Camera 2 was deleted while on the grid: its slot stays empty and camera 5 keeps slot 5.
        Backend.table("cameras").remove(Backend.rows("cameras").first { it["id"].asInt == 2 })
        val adapter = openMosaic()
        // subList(1, 4) covers slots 2 to 4: slot 2 lost camera 2, and slots 3 and 4 were empty
        // already; index 4, slot 5, keeps camera 5.
        assertEquals(listOf("", "", ""), adapter.cameraUrls.subList(1, 4))
        assertTrue(adapter.cameraUrls[4].startsWith(stream(5)))
        // The access token lapses: the eight-tile layout is still built from the lists loaded.
        AppTest.waitUntil { Backend.accessTokens.size >= 2 }
        // With the access tokens cleared, the rebuilt layout can only use the lists already
        // loaded, and slot 1 still shows camera 1.
        Backend.accessTokens.clear()
        activity.findViewById<Button>(R.id.b8).performClick()
        AppTest.waitUntil { mosaic() !== adapter && mosaic()?.pageFragments?.size == 2 }
        assertTrue(mosaic()!!.cameraUrls[0].startsWith(stream(1)))
    }
}
