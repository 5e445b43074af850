/*
 * Exercises the Files tab on an activity from RecordsKit.start, with clips written through the
 * app's content resolver. saveVideo inserts a MediaStore video row and writes bytes so the clip
 * exists on disk. openFiles switches the bottom navigation and waits for FilesDevice. One test
 * checks which clips are listed, the selection buttons, the intents they start, and deletion. The
 * other checks that the recordings button opens the camera picker, that a picked camera reaches
 * TimelineFragment, and that the button hides when offline.
 */
package br.tv.cdn.nvr.files

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.AppTest
import br.tv.cdn.nvr.MainActivity
import br.tv.cdn.nvr.mosaic.GlobalVariables
import br.tv.cdn.nvr.records.RecordsKit
import br.tv.cdn.nvr.records.TimelineFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The downloaded clips. */
@RunWith(RobolectricTestRunner::class)
class FilesTest {
    /**
     * Runs after every test, including failed ones, to balance the RecordsKit.start each test
     * makes.
     */
    @After fun restoreZone() = RecordsKit.finish()


    /** A video in the device's MediaStore, saved as the app saves its clips. */
    private fun saveVideo(context: Context, folder: String, name: String): File {
        val values = ContentValues().apply {
            put(MediaStore.Video.Media.RELATIVE_PATH, folder); put(MediaStore.Video.Media.DISPLAY_NAME, name)
            // DATE_ADDED is in seconds, hence the division, and it decides the newest-first order
            // of queries.
            put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
        }
        // The !! fails the test at once if the resolver returns no row URI.
        val uri = context.contentResolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values)!!
        // Writing bytes creates the file, so the row refers to an existing clip.
        context.contentResolver.openOutputStream(uri)!!.use { it.write(byteArrayOf(0, 0, 0, 8)) }
        // The path is rebuilt as folder plus name, so folder must end with a slash, as in
        // "Movies/NUV/".
        return File(android.os.Environment.getExternalStorageDirectory(), folder + name)
    }

    private fun openFiles(activity: MainActivity): FilesDevice {
        // Setting selectedItemId goes through the same selection handling as a tap on the Files
        // item.
        activity.findViewById<BottomNavigationView>(R.id.bottom_nav_view).selectedItemId = R.id.files
        AppTest.waitUntil(60_000) { (activity.supportFragmentManager.findFragmentById(R.id.nav_container) as? FilesDevice)?.view != null }
        return activity.supportFragmentManager.findFragmentById(R.id.nav_container) as FilesDevice
    }

    @Test
    fun listsTheDownloadedClipsAndSharesOpensAndDeletesThem() {
        val activity = RecordsKit.start()
        val clip = saveVideo(activity, "Movies/NUV/", "Entrada_20261215_100000.mp4")
        saveVideo(activity, "DCIM/Camera/", "holiday.mp4")
        val root = openFiles(activity).requireView()
        val list = root.findViewById<RecyclerView>(R.id.recycler_view)
        // Only the clip under Movies/NUV/ is listed; the one saved under DCIM/Camera/ is left out,
        // so the count is 1.
        assertEquals(1, list.adapter!!.itemCount)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(clip.name, row.findViewById<TextView>(R.id.tvTitle).text)
        // Tapping a row selects it, which reveals fabContainer with the share, watch and delete
        // actions.
        row.findViewById<View>(R.id.container).performClick()
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.fabContainer).visibility)

        root.findViewById<View>(R.id.share).performClick()
        // nextStartedActivity removes the oldest recorded intent, so the share and watch intents
        // are read in the order they were started.
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.action)
        // The one selected clip is shared as a single content URI, not a file path.
        assertEquals("content", share.getParcelableArrayListExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!.single().scheme)
        root.findViewById<View>(R.id.watch).performClick()
        val watch = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "video/*", watch.action to watch.type)

        // Delete asks for confirmation first. Only the positive button removes the clip.
        root.findViewById<View>(R.id.deleteCam).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Once the list is empty, no_records_found shows and the clip's file is gone from disk.
        AppTest.waitUntil { (activity.supportFragmentManager.findFragmentById(R.id.nav_container) as FilesDevice).view?.findViewById<View>(R.id.no_records_found)?.visibility == View.VISIBLE }
        assertFalse(clip.exists())
    }

    @Test
    fun theRecordingsButtonOpensTheCameraPickerAndHidesWhenOffline() {
        val activity = RecordsKit.start()
        // commit writes the camera and device lists synchronously, before the tab reads them.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putString("cams", Gson().toJson(listOf(RecordsKit.camera))).putString("devices", Gson().toJson(listOf(RecordsKit.device))).commit()
        AppTest.online(activity, true)
        openFiles(activity).requireView().findViewById<View>(R.id.createRecord).performClick()
        AppTest.waitUntil { activity.supportFragmentManager.findFragmentByTag("SelectCamDialog") != null }
        // A camera picked there opens its recordings.
        AppTest.waitUntil { GlobalVariables.camList?.let { it.view != null && it.selectCamFragment === activity.supportFragmentManager.findFragmentByTag("SelectCamDialog") } == true }
        val cams = GlobalVariables.camList!!.recyclerView
        // Rows are only bound once the RecyclerView has a size, so it is measured and laid out by
        // hand at 1000 by 4000 pixels.
        cams.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        cams.layout(0, 0, 1000, 4000)
        // findViewsWithText matches a case-insensitive substring. first throws if no row mentions
        // "Entrada".
        ArrayList<View>().also { cams.findViewsWithText(it, "Entrada", View.FIND_VIEWS_WITH_TEXT) }.first().performClick()
        AppTest.waitUntil { activity.supportFragmentManager.findFragmentById(R.id.nav_container) is TimelineFragment }
        AppTest.online(activity, false)
        // The back stack is popped synchronously so openFiles then selects Files from a settled
        // state.
        activity.supportFragmentManager.popBackStackImmediate()
        val files = openFiles(activity)
        assertEquals(View.GONE, files.requireView().findViewById<View>(R.id.createRecord).visibility)
        // While offline, reopening Files hides the recordings button and shows the
        // no_internet_connection toast.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.no_internet_connection)))
    }
}
