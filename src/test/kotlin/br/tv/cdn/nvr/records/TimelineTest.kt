/*
 * Exercises a camera's recordings timeline under Robolectric. Each test starts the app through
 * RecordsKit, opens the TimelineFragment and waits until the player is ready before acting.
 * Results are read both from the fragment and from GlobalVariablesTimeline, which holds the
 * player, the count-down timer and the current time. The clip being played is identified by the
 * start query parameter of the player's media item URI, in epoch seconds. Because start sets UTC,
 * the @After hook restores the machine's zone after every test.
 */
package br.tv.cdn.nvr.records

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Switch
import android.widget.TextView
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.AppTest
import br.tv.cdn.nvr.records.RecordsKit.click
import br.tv.cdn.nvr.records.TimelineFragment.GlobalVariablesTimeline
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.time.ZonedDateTime
import java.util.Calendar

/** The recordings timeline of a camera. */
@RunWith(RobolectricTestRunner::class)
class TimelineTest {
    /**
     * Runs after each test, even a failing one, so the UTC default never leaks into later test
     * classes.
     */
    @After fun restoreZone() = RecordsKit.finish()

    /**
     * Start of the newest recording of camera 1; later targets derive from it, for example
     * plusMinutes(20) for the drag.
     */
    private val latest = ZonedDateTime.parse("2026-12-15T10:00:00Z")

    /**
     * Reads the start parameter of the loaded media item in epoch seconds; any missing piece
     * throws through !!, failing the test.
     */
    private fun clipStart() = GlobalVariablesTimeline.player!!.currentMediaItem!!.localConfiguration!!.uri.getQueryParameter("start")!!.toLong()

    @Test
    fun opensTheMergedRecordsAndPlaysTheLatestOrSaysThereAreNone() {
        val activity = RecordsKit.start()
        val timeline = RecordsKit.open(activity)
        RecordsKit.ready()
        // 08:00-09:00 and 09:00-09:30 merge into one block; 10:00-11:00 is the other.
        assertEquals(2, timeline.currentTimeline.childCount)
        // The latest record plays first, so its clip starts exactly at latest's epoch second.
        assertEquals(latest.toEpochSecond(), clipStart())
        // Only the prefix is fixed: the seconds after the hour and minute vary with how long
        // playback has run.
        assertTrue(timeline.timeTextView.text.startsWith("15/12/2026 10:00:"))
        // A second TimelineFragment for the camera without records, shown in the same activity.
        val empty = RecordsKit.open(activity, RecordsKit.cameraWithoutRecords)
        AppTest.waitUntil { empty.requireView().findViewById<View>(R.id.empty_records).visibility == View.VISIBLE }
    }

    @Test
    fun theScalesSetTheSecondsTheTimelineShows() {
        val timeline = RecordsKit.open(RecordsKit.start())
        RecordsKit.ready()
        // Each scale button is paired with the seconds the viewport should span; 8x spans 14400 s,
        // four hours.
        val steps = mapOf(R.id.scale_1min to 60, R.id.scale_5min to 300, R.id.scale_10min to 600, R.id.scale_30min to 1800, R.id.scale_8x to 14400)
        steps.forEach { (button, seconds) ->
            click(timeline.view, button)
            // pixelsPerSecond must equal viewportWidth / seconds, for example 1080 / 300 = 3.6 at
            // 5min; the 1e-9 tolerance only absorbs floating-point error.
            AppTest.waitUntil { Math.abs(timeline.pixelsPerSecond - timeline.viewportWidth.toDouble() / seconds) < 1e-9 }
        }
        // Switching scale leaves the shown time text equal to the saved time.
        assertEquals(GlobalVariablesTimeline.savedTime, timeline.timeTextView.text.toString())
        // Pinching walks the same steps and stops at the ends.
        assertEquals("1min", TimelineFragment.nextScale("1min", true))
        assertEquals("8x", TimelineFragment.nextScale("30min", false))
        // A time and its place on the timeline map back to each other, to a pixel's worth of seconds.
        val t = latest.plusMinutes(7).plusSeconds(30)
        // xOf gives a pixel and timeAt turns it back; the whole-second difference may not exceed 1
        // / pixelsPerSecond, which at 3.6 px/s is about 0.28, so it must be 0.
        assertTrue(Duration.between(t, timeline.timeAt(timeline.xOf(t))).abs().seconds <= 1 / timeline.pixelsPerSecond)
    }

    @Test
    fun playPauseSpeedMuteSkipDragAndTheClock() {
        val timeline = RecordsKit.open(RecordsKit.start())
        RecordsKit.ready()
        val player = GlobalVariablesTimeline.player!!
        // floatingActionButton4 is the play/pause button; the first tap pauses.
        click(timeline.view, R.id.floatingActionButton4)
        assertFalse(player.playWhenReady)
        // A skip while paused buffers and gets ready again: the clock stays stopped, the play icon stays.
        click(timeline.view, R.id.skip_forward)
        RecordsKit.ready()
        // The timer that moves the clock must stay stopped while paused, even after a skip brings
        // the player back to ready.
        assertFalse(GlobalVariablesTimeline.countDownTimer!!.running)
        assertEquals(android.R.drawable.ic_media_play, shadowOf(timeline.requireView().findViewById<FloatingActionButton>(R.id.floatingActionButton4).drawable).createdFromResId)
        val paused = GlobalVariablesTimeline.currentTime!!
        // Three seconds of looper time while paused must leave currentTime unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(paused, GlobalVariablesTimeline.currentTime)
        click(timeline.view, R.id.floatingActionButton4)
        assertTrue(player.playWhenReady)
        // After resuming, the clock has to move at least three seconds past the paused time.
        RecordsKit.advanceUntil { GlobalVariablesTimeline.currentTime!! >= paused.plusSeconds(3) }
        assertEquals(GlobalVariablesTimeline.currentTimeText, timeline.timeTextView.text.toString())

        click(timeline.view, R.id.speed_2)
        assertEquals(2f, player.playbackParameters.speed)
        assertEquals("2.0x", timeline.requireView().findViewById<TextView>(R.id.speed_label).text)
        // The tick interval follows the speed: 500 ms at 2x.
        assertEquals(500L, GlobalVariablesTimeline.countDownTimer!!.tickInterval)
        click(timeline.view, R.id.mute_fab)
        assertEquals(0f, player.volume)

        val before = GlobalVariablesTimeline.currentTime!!
        click(timeline.view, R.id.skip_forward)
        // Each skip is exactly 10 s, so forward then back returns to the starting time.
        assertEquals(before.plusSeconds(10), GlobalVariablesTimeline.currentTime)
        click(timeline.view, R.id.skip_back)
        assertEquals(before, GlobalVariablesTimeline.currentTime)

        // Dragging the timeline to 10:20 plays from there, also once a crop dialog has come and gone.
        click(timeline.view, R.id.crop_fab)
        // The crop dialog is cancelled and the looper idled before the drag, which must still work
        // afterwards.
        ShadowDialog.getLatestDialog().cancel()
        shadowOf(Looper.getMainLooper()).idle()
        val target = latest.plusMinutes(20)
        // Centres the target in the viewport: the scroll x is the target's x minus half the width.
        timeline.scrollView.scrollTo(timeline.xOf(target) - timeline.viewportWidth / 2, 0)
        // Lifting the finger ends the drag; the clip is then expected to start at the time under
        // the middle. The event's coordinates play no part.
        val up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10f, 10f, 0)
        timeline.scrollView.dispatchTouchEvent(up)
        // One second of slack either side, since pixel rounding can shift the chosen time.
        RecordsKit.advanceUntil { clipStart() in target.toEpochSecond() - 1..target.toEpochSecond() + 1 }
    }

    @Test
    fun theDatePickerOffersTheRecordedDaysAndReopensAtTheChosenTime() {
        val activity = RecordsKit.start()
        val timeline = RecordsKit.open(activity)
        RecordsKit.ready()
        click(timeline.view, R.id.calendar_button)
        val dates = activity.supportFragmentManager.findFragmentByTag("DatePickerDialog") as DatePickerDialog
        // Only days with recordings are selectable; distinct collapses several entries that fall
        // on the same day.
        assertEquals(listOf(14, 15), dates.selectableDays.map { it.get(Calendar.DAY_OF_MONTH) }.distinct())
        // The listener is called directly, as a tap on that day would call it.
        dates.onDateSetListener.onDateSet(dates, 2026, Calendar.DECEMBER, 14)
        AppTest.waitUntil { activity.supportFragmentManager.findFragmentByTag("TimePickerDialog") != null }
        val times = activity.supportFragmentManager.findFragmentByTag("TimePickerDialog") as TimePickerDialog
        // Choosing 08:30:00 replaces the screen with a new TimelineFragment at that time.
        times.onTimeSetListener.onTimeSet(times, 8, 30, 0)
        // The identity check (!==) requires a different instance, so the old screen still being
        // shown does not end the wait.
        AppTest.waitUntil { activity.supportFragmentManager.findFragmentById(R.id.nav_container).let { it is TimelineFragment && it !== timeline && it.view != null } }
        RecordsKit.ready()
        // Both sides are divided by 60, so the comparison is in whole minutes and seconds gained
        // while the player loads do not fail it.
        assertEquals(ZonedDateTime.parse("2026-12-14T08:30:00Z").toEpochSecond() / 60, clipStart() / 60)
    }

    @Test
    fun theMovementSwitchShowsTheCameraEvents() {
        val timeline = RecordsKit.open(RecordsKit.start())
        RecordsKit.ready()
        click(timeline.view, R.id.events_button)
        // The dialog is a child of the timeline, so it is found through the child fragment
        // manager.
        val dialog = timeline.childFragmentManager.findFragmentByTag("EventsDialog") as EventsDialog
        val movement = dialog.requireView().findViewById<Switch>(R.id.movement_switch)
        assertFalse(movement.isChecked)
        movement.performClick()
        // Turning movement on adds the event blocks, taking the timeline from 2 to 4 children, and
        // closes the dialog.
        AppTest.waitUntil { timeline.currentTimeline.childCount == 4 && !dialog.isAdded }
        click(timeline.view, R.id.events_button)
        val again = timeline.childFragmentManager.findFragmentByTag("EventsDialog") as EventsDialog
        // The switch reopens already checked, so the choice survives the dialog; unchecking it
        // must drop the count back to 2 without any wait.
        again.requireView().findViewById<Switch>(R.id.movement_switch).apply { assertTrue(isChecked) }.performClick()
        assertEquals(2, timeline.currentTimeline.childCount)
    }
}
