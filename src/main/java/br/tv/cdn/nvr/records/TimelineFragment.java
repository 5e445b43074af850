/*
 * The player, its clock and the current time live in the static GlobalVariablesTimeline, where the
 * separate listener classes can reach them; the static active and scale fields serve calls made on
 * detached instances. onCreate decodes the arguments and the calendar jump. onCreateView builds
 * the player, wires every control and fetches records when none were passed. showRecords sorts
 * them, fixes currentStart and timelineEnd, then applies the scale and plays. Every x on the bar
 * is seconds since currentStart times pixels per second. playAt chooses the clip and URL,
 * restartClock replaces the timer, and tick follows the player.
 */
package br.tv.cdn.nvr.records;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.preference.PreferenceManager;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.kotlin.ExtensionsKt;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import br.com.francanetrc.nuv.mobile1.R;
import br.tv.cdn.nvr.device.CameraDTO;
import br.tv.cdn.nvr.device.DeviceActionClickListener;
import br.tv.cdn.nvr.device.DeviceDTO;
import kotlin.Unit;
import kotlin.jvm.internal.Ref;

/**
 * The recordings of one camera: a player over a scrollable timeline of the camera's merged
 * records. Arguments "cameraDTO"/"deviceDTO" (Jackson JSON) and optionally "validDates" (Gson JSON
 * of the records); the prefs "isCalendar"/"secondsStart" written by TimeSetListener pick the time
 * to open at, otherwise the last record's start. Java, so that EditControls can override
 * getCamera()/getDevice() while other files read them as properties.
 */
public class TimelineFragment extends Fragment implements EventsDialogListener {

    /** State shared by the listeners of the screen (one timeline shows at a time). */
    public static final class GlobalVariablesTimeline {
        /**
         * Set false here whenever a player is built or released; isPlayerReady also requires that
         * a player exists.
         */
        public static boolean isReady;
        public static CountDownTimerExt countDownTimer;
        public static ExoPlayer player;
        public static String savedTime;
        public static String currentTimeText;
        /**
         * Index, into the sorted records, of the clip playAt chose; tick hands it to
         * updateScrollPosition.
         */
        public static int selectedIndex;
        /**
         * The time the screen treats as now. playAt, tick, skips and drags set it, and release
         * clears it; readers fall back to another time when it is null.
         */
        public static ZonedDateTime currentTime;
        public static boolean isPlaying;
    }

    /** The attached timeline, for calls made on a detached EditControls. */
    private static TimelineFragment active;
    /**
     * Static, so getPixelsPerSecond and getViewportWidth give the same answer on every instance,
     * including a detached EditControls; only applyScale writes them. Until then, one pixel stands
     * for one second.
     */
    private static double scalePixelsPerSecond = 1.0;
    private static int scaleViewportWidth;

    private CameraDTO camera;
    private DeviceDTO device;
    /**
     * Sorted by start once showRecords runs; playAt and lastStart rely on that order.
     */
    private List<RecordsDTO> records = new ArrayList<>();
    private List<EventsDTO> events = new ArrayList<>();
    /**
     * Whether movement events are drawn; the two EventsDialogListener callbacks toggle it.
     */
    private boolean movementEnabled;
    /**
     * The latest record end; while it is null, drawTimeline draws nothing.
     */
    private ZonedDateTime timelineEnd;
    /**
     * Bounds of the clip loaded in the player; updateSkipTime compares a skip target against them.
     */
    private ZonedDateTime clipStart;
    private ZonedDateTime clipEnd;
    /**
     * A calendar-picked time read once in onCreate; showRecords plays it instead of the last
     * record's start.
     */
    private ZonedDateTime openAt;
    /**
     * One of 1min, 5min, 10min, 30min or 8x, in the order nextScale uses.
     */
    private String scale = "5min";

    public TextView timeTextView;
    public TextView currentTimeView;
    public TextView dateView;
    public TextView timeView;
    public TextView startTextView;
    public TextView endTextView;
    /**
     * Origin of every x on the bar; it holds the creation time until showRecords sets it to the
     * earliest record start.
     */
    public ZonedDateTime currentStart = ZonedDateTime.now();
    public ZonedDateTime defaultDate = ZonedDateTime.now();
    public HorizontalScrollView scrollView;
    public View timelineView;
    public FrameLayout currentTimeline;
    /**
     * When positive, caps the span applyTimeRange reports for texts other than the main start
     * text.
     */
    public int cropWidth;
    /**
     * Only read here: while true, a drag reported through the main texts also restarts playback at
     * the centre time.
     */
    public boolean isSeeking;
    /**
     * withZone makes both formatters print in the device zone, even for times parsed in GMT.
     */
    public final DateTimeFormatter timeFormatter =
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss").withZone(ZoneId.systemDefault());
    public final DateTimeFormatter hmsFormatter =
            DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());

    /**
     * The no-argument constructor lets the fragment manager recreate the fragment; all input comes
     * through arguments and preferences.
     */
    public TimelineFragment() {
    }

    public CameraDTO getCamera() {
        return camera;
    }

    public DeviceDTO getDevice() {
        return device;
    }

    public void setCamera(CameraDTO camera) {
        this.camera = camera;
    }

    public void setDevice(DeviceDTO device) {
        this.device = device;
    }

    public double getPixelsPerSecond() {
        return scalePixelsPerSecond;
    }

    public int getViewportWidth() {
        return scaleViewportWidth;
    }

    public boolean isPlayerReady() {
        return GlobalVariablesTimeline.isReady && GlobalVariablesTimeline.player != null;
    }

    public List<RecordsDTO> getRecords() {
        return records;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments act as an empty bundle, which leaves camera, device and records unset.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // Unknown JSON properties are ignored instead of failing the read.
        ObjectMapper mapper = ExtensionsKt.jacksonObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // A decoding failure is only printed, and a failed camera also skips the device. A null
        // camera blanks the title and skips the record fetch, and either one null makes clipUrl
        // return null.
        try {
            String cam = args.getString("cameraDTO");
            if (cam != null) setCamera(mapper.readValue(cam, CameraDTO.class));
            String dev = args.getString("deviceDTO");
            if (dev != null) setDevice(mapper.readValue(dev, DeviceDTO.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Written with Gson by device/ActionClickListener, so read with Gson.
        String valid = args.getString("validDates");
        if (valid != null) {
            // A null parse result keeps the empty list.
            List<RecordsDTO> list = new Gson().fromJson(valid, new TypeToken<List<RecordsDTO>>() {}.getType());
            if (list != null) records = new ArrayList<>(list);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        long secondsStart = prefs.getLong("secondsStart", 0);
        if (prefs.getBoolean("isCalendar", false) && secondsStart > 0) {
            // The stored value goes to Instant.ofEpochMilli, so it is read as milliseconds despite
            // the key's name.
            openAt = Instant.ofEpochMilli(secondsStart).atZone(ZoneId.systemDefault());
            // The flag is cleared at once, so the jump applies to this opening only; a zero or
            // missing secondsStart leaves the flag set and the jump unused.
            prefs.edit().putBoolean("isCalendar", false).apply();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.timeline, container, false);
        // Recorded first, so scrollToTime and onDestroyView can tell this attached instance from
        // detached ones.
        active = this;
        timeTextView = view.findViewById(R.id.current_time);
        // currentTimeView and timeTextView name the same TextView, just as timelineView and
        // scrollView do below.
        currentTimeView = timeTextView;
        dateView = view.findViewById(R.id.date_text);
        timeView = view.findViewById(R.id.time_text);
        startTextView = view.findViewById(R.id.start_time);
        endTextView = view.findViewById(R.id.end_time);
        scrollView = view.findViewById(R.id.timeline_scroll);
        timelineView = scrollView;
        currentTimeline = view.findViewById(R.id.timeline_bar);
        TextView title = view.findViewById(R.id.camera_title);
        title.setText(getCamera() != null ? getCamera().getTitle() : "");

        // Any player and clock left from an earlier timeline are released first, since only one
        // static player exists.
        releasePlayer();
        ExoPlayer player = new ExoPlayer.Builder(requireContext()).build();
        player.setVideoSurfaceView((SurfaceView) view.findViewById(R.id.player_surface));
        GlobalVariablesTimeline.player = player;
        // The new player starts not ready and not playing; isPlayerReady stays false until isReady
        // is set true.
        GlobalVariablesTimeline.isReady = false;
        GlobalVariablesTimeline.isPlaying = false;

        PlayerControls controls = new PlayerControls();
        FloatingActionButton playFab = view.findViewById(R.id.floatingActionButton4);
        FloatingActionButton muteFab = view.findViewById(R.id.mute_fab);
        controls.setPlayFab(playFab);
        controls.setMuteFab(muteFab);
        Map<Object, Object> actionMap = new HashMap<>();
        actionMap.put("label", view.findViewById(R.id.speed_label));
        controls.setActionMap(actionMap);
        // PlayerButtonListener codes: 7 is play, 6 is mute, and 0-5 are the speed buttons in the
        // order of the array below.
        playFab.setOnClickListener(new PlayerButtonListener(controls, 7));
        muteFab.setOnClickListener(new PlayerButtonListener(controls, 6));
        // A button's position in this array is the code its listener gets, so reordering the ids
        // changes which speed each button sets.
        int[] speeds = {R.id.speed_02, R.id.speed_05, R.id.speed_1, R.id.speed_2, R.id.speed_4, R.id.speed_8};
        for (int i = 0; i < speeds.length; i++) {
            view.findViewById(speeds[i]).setOnClickListener(new PlayerButtonListener(controls, i));
        }
        // Code 0 skips back and code 1 skips forward.
        view.findViewById(R.id.skip_back).setOnClickListener(new SkipButtonListener(this, scrollView, timeFormatter, 0));
        view.findViewById(R.id.skip_forward).setOnClickListener(new SkipButtonListener(this, scrollView, timeFormatter, 1));
        // Position i here is TimelineClickListener code i, which follows the order of the five
        // ScaleControls functions; code 5 is the events button.
        int[] scales = {R.id.scale_1min, R.id.scale_5min, R.id.scale_10min, R.id.scale_30min, R.id.scale_8x};
        for (int i = 0; i < scales.length; i++) {
            view.findViewById(scales[i]).setOnClickListener(new TimelineClickListener(this, i));
        }
        view.findViewById(R.id.events_button).setOnClickListener(new TimelineClickListener(this, 5));

        // The same detector goes to the touch listener and to the crop opener.
        ScaleGestureDetector detector = new ScaleGestureDetector(requireContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    // onScaleEnd fires once per gesture, so each gesture moves one step. From
                    // 5min, a spread gives 1min and a pinch gives 10min; a factor of exactly 1
                    // counts as a pinch.
                    @Override
                    public void onScaleEnd(@NonNull ScaleGestureDetector d) {
                        // Spreading the fingers zooms in one step, pinching zooms out one step.
                        applyScale(currentTimeline, nextScale(scale, d.getScaleFactor() > 1f));
                    }
                });
        timelineView.setOnTouchListener(new TimelineTouchListener(this, detector, timeFormatter, hmsFormatter));
        FloatingActionButton cropFab = view.findViewById(R.id.crop_fab);
        // getCurrentWindowMetrics needs API 30 (R), so on older systems the crop button is hidden
        // instead of wired.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A camera without a title labels its downloads "camera".
            String label = getCamera() != null && getCamera().getTitle() != null ? getCamera().getTitle() : "camera";
            cropFab.setOnClickListener(new CropModalOpener(this,
                    requireActivity().getWindowManager().getCurrentWindowMetrics(), detector,
                    timeFormatter, hmsFormatter, cropFab, label));
        } else {
            cropFab.setVisibility(View.GONE);
        }

        // Records passed in the arguments skip the fetch. With no camera, the empty list goes
        // straight to showRecords, which shows the no-records state.
        if (records.isEmpty() && getCamera() != null) {
            // Network on a worker thread; the records are shown back on the main thread.
            String token = PreferenceManager.getDefaultSharedPreferences(requireContext()).getString("token", "");
            RecordService service = new RecordService(requireContext());
            int cameraId = getCamera().getId();
            Handler main = new Handler(Looper.getMainLooper());
            // fetchValidDates runs off the main thread; showRecords is posted back and returns
            // early if the view is gone by then.
            new Thread(() -> {
                List<RecordsDTO> list = service.fetchValidDates(cameraId, token == null ? "" : token);
                main.post(() -> showRecords(list));
            }).start();
        } else {
            // view.post defers showRecords until the view is attached, when getView() returns it
            // and the scroll view can have a width.
            view.post(() -> showRecords(records));
        }
        return view;
    }

    /** Draws the records and plays the chosen time, or says the camera has no records. */
    private void showRecords(List<RecordsDTO> list) {
        View view = getView();
        if (view == null) return;
        view.findViewById(R.id.loading).setVisibility(View.GONE);
        // The list is copied before sorting, so the caller's list keeps its order.
        records = new ArrayList<>(list);
        records.sort(new RecordsByStartComparator<>());
        Button calendar = view.findViewById(R.id.calendar_button);
        // With no records, the empty message shows and the calendar stays disabled; timelineEnd
        // stays null, so nothing is drawn.
        if (records.isEmpty()) {
            view.findViewById(R.id.empty_records).setVisibility(View.VISIBLE);
            calendar.setEnabled(false);
            return;
        }
        // The earliest start becomes x 0 of the bar.
        currentStart = RecordTimeUtils.INSTANCE.parse(records.get(0).getStart());
        timelineEnd = currentStart;
        List<Calendar> days = new ArrayList<>();
        for (RecordsDTO r : records) {
            ZonedDateTime end = RecordTimeUtils.INSTANCE.parse(r.getEnd());
            // The maximum end is kept, not the last record's end, since an earlier-starting record
            // may end later.
            if (end.isAfter(timelineEnd)) timelineEnd = end;
            // Every local day a record touches can be picked in the date picker.
            for (ZonedDateTime d = RecordTimeUtils.INSTANCE.parse(r.getStart()).withZoneSameInstant(ZoneId.systemDefault()).toLocalDate().atStartOfDay(ZoneId.systemDefault());
                 d.isBefore(end); d = d.plusDays(1)) {
                // Example: a local 23:00-01:30 record adds the midnights of both days, while one
                // at 00:00-00:10 adds only its own day; overlapping records add the same day
                // again.
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(d.toInstant().toEpochMilli());
                days.add(c);
            }
        }
        Map<String, Object> equipments = new LinkedHashMap<>();
        equipments.put("camera", getCamera());
        equipments.put("device", getDevice());
        // Code 5 gets the picked-day list and the camera/device map, under the keys
        // DateSetListener reads.
        calendar.setOnClickListener(new DeviceActionClickListener(days.toArray(new Calendar[0]), this, equipments, 5));
        // The crop download falls back to this time's day when currentTime is null.
        defaultDate = lastStart();
        // The scale is applied before playing, so the bar is drawn and sized before playAt scrolls
        // to its time.
        applyScale(currentTimeline, scale);
        if (openAt != null) {
            playAt(openAt);
        } else {
            playAt(lastStart());
            // Without a calendar time, the last start is both played and scrolled to; this scroll
            // is posted after the one playAt posts.
            scrollToLastStart(this, lastStart(), scrollView);
        }
    }

    private ZonedDateTime lastStart() {
        return RecordTimeUtils.INSTANCE.parse(records.get(records.size() - 1).getStart());
    }

    /** Seconds the viewport spans at a scale; "8x" is eight times the 30-minute span. */
    public static long scaleSeconds(String scale) {
        switch (scale) {
            case "1min": return 60;
            case "5min": return 300;
            case "10min": return 600;
            case "30min": return 1800;
            default: return 8 * 1800;
        }
    }

    /** The next finer (zoomIn) or coarser scale, staying at the ends. */
    public static String nextScale(String scale, boolean zoomIn) {
        String[] order = {"1min", "5min", "10min", "30min", "8x"};
        int i = java.util.Arrays.asList(order).indexOf(scale);
        // Example: zooming in from 1min gives index -1, held at 0; zooming out from 8x gives 5,
        // held at 4. An unknown scale has index -1, so either direction gives 1min.
        int next = Math.max(0, Math.min(order.length - 1, zoomIn ? i - 1 : i + 1));
        return order[next];
    }

    /** Sets the seconds the viewport spans, redraws the timeline and centres the current time. */
    public void applyScale(View timeline, String scale) {
        // A scale button's coroutine may land after the screen was left.
        if (scrollView == null || !isAdded()) return;
        this.scale = scale;
        // Before layout the scroll view's width is 0, so the screen width is used instead.
        scaleViewportWidth = scrollView.getWidth() > 0 ? scrollView.getWidth()
                : getResources().getDisplayMetrics().widthPixels;
        // Example: a 1080-px viewport at 5min gives 1080 / 300 = 3.6 px/s; at 8x it gives 1080 /
        // 14,400 = 0.075 px/s.
        scalePixelsPerSecond = (double) scaleViewportWidth / scaleSeconds(scale);
        TextView scaleLabel = getView() != null ? getView().findViewById(R.id.scale_label) : null;
        if (scaleLabel != null) scaleLabel.setText(scale);
        drawTimeline((FrameLayout) timeline);
        // The live time is centred when there is one; otherwise the start of the bar is.
        ZonedDateTime at = GlobalVariablesTimeline.currentTime != null ? GlobalVariablesTimeline.currentTime : currentStart;
        scrollToTime(currentStart, timeFormatter, getView(), scrollView, at);
    }

    /** The x of a time on the timeline. */
    public int xOf(ZonedDateTime time) {
        // Whole seconds, cut toward zero after scaling: 90 s past currentStart at 3.6 px/s is x
        // 324, and earlier times give a negative x.
        return (int) (Duration.between(currentStart, time).getSeconds() * getPixelsPerSecond());
    }

    /** The time at an x of the timeline. */
    public ZonedDateTime timeAt(int x) {
        // The inverse of xOf, up to truncation: x 324 at 3.6 px/s is 90 s after currentStart.
        return currentStart.plusSeconds((long) (x / getPixelsPerSecond()));
    }

    private void drawTimeline(FrameLayout bar) {
        // Nothing is drawn until showRecords has set timelineEnd, so a camera without records
        // keeps an empty bar.
        if (bar == null || timelineEnd == null) return;
        // The bar is rebuilt on every call, so blocks do not pile up across scale or event
        // changes.
        bar.removeAllViews();
        ViewGroup.LayoutParams lp = bar.getLayoutParams();
        // Half a viewport more, so the last second can sit under the centre cursor.
        lp.width = xOf(timelineEnd) + getViewportWidth() / 2;
        // Example: a one-hour timeline at 3.6 px/s in a 1080-px viewport is 12,960 + 540 = 13,500
        // px wide.
        bar.setLayoutParams(lp);
        for (RecordsDTO r : records) {
            addBlock(bar, RecordTimeUtils.INSTANCE.parse(r.getStart()), RecordTimeUtils.INSTANCE.parse(r.getEnd()),
                    Color.rgb(46, 160, 67), FrameLayout.LayoutParams.MATCH_PARENT);
        }
        // Events are added after records, so they draw on top; an event without an end is a point,
        // which addBlock widens to 2 px.
        if (movementEnabled) {
            for (EventsDTO e : events) {
                ZonedDateTime start = RecordTimeUtils.INSTANCE.parse(e.getStart());
                ZonedDateTime end = e.getEnd() != null ? RecordTimeUtils.INSTANCE.parse(e.getEnd()) : start;
                // Before layout the bar height is 0, so events get 12 px; after layout they get a
                // third of the bar.
                addBlock(bar, start, end, Color.rgb(255, 152, 0), bar.getHeight() > 0 ? bar.getHeight() / 3 : 12);
            }
        }
    }

    private void addBlock(FrameLayout bar, ZonedDateTime start, ZonedDateTime end, int color, int height) {
        View block = new View(bar.getContext());
        block.setBackgroundColor(color);
        // Blocks are at least 2 px wide: a 10 s record at 0.075 px/s spans under 1 px and is drawn
        // 2 px wide.
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(Math.max(2, xOf(end) - xOf(start)), height);
        // The left margin puts each block on the same currentStart axis that the scroll uses.
        p.leftMargin = xOf(start);
        bar.addView(block, p);
    }

    /**
     * Plays the record that holds the time (or the next one after it) from that time on, with the
     * clock counting from there; with no record at or after it the "no records" overlay shows.
     */
    public void playAt(ZonedDateTime time) {
        ExoPlayer player = GlobalVariablesTimeline.player;
        View view = getView();
        // Nothing happens before a player exists, after the view is gone, or when there are no
        // records.
        if (player == null || view == null || records.isEmpty()) return;
        int index = -1;
        ZonedDateTime from = time;
        // With records sorted by start, the first one ending after the time either holds it or, in
        // a gap, is the next one. Example: with 10:00-10:30 and 11:00-11:30, 10:15 plays the first
        // from 10:15, 10:45 plays the second from 11:00, and 11:40 finds none.
        for (int i = 0; i < records.size(); i++) {
            ZonedDateTime start = RecordTimeUtils.INSTANCE.parse(records.get(i).getStart());
            ZonedDateTime end = RecordTimeUtils.INSTANCE.parse(records.get(i).getEnd());
            if (time.isBefore(end)) {
                index = i;
                if (time.isBefore(start)) from = start;
                break;
            }
        }
        LinearLayout noRecords = view.findViewById(R.id.no_records_found_alert);
        if (index < 0) {
            // Past the last record the player stops and the overlay shows.
            player.stop();
            noRecords.setVisibility(View.VISIBLE);
            return;
        }
        noRecords.setVisibility(View.INVISIBLE);
        // State for tick and updateSkipTime: the clip runs from the chosen time to the end of its
        // record.
        GlobalVariablesTimeline.selectedIndex = index;
        GlobalVariablesTimeline.currentTime = from;
        clipStart = from;
        clipEnd = RecordTimeUtils.INSTANCE.parse(records.get(index).getEnd());
        String url = clipUrl(getContext(), getCamera(), getDevice(), clipStart, clipEnd);
        // Without a URL the overlay shows, even though a record matched.
        if (url == null) {
            noRecords.setVisibility(View.VISIBLE);
            return;
        }
        // The clock's span is the clip length, e.g. 900,000 ms for 10:15 to 10:30.
        restartClock(Duration.between(clipStart, clipEnd).toMillis());
        // setMediaItem replaces the current item, and prepare followed by play starts loading at
        // once.
        player.setMediaItem(MediaItem.fromUri(url));
        player.prepare();
        player.play();
        GlobalVariablesTimeline.isPlaying = true;
        scrollToTime(currentStart, timeFormatter, view, scrollView, from);
    }

    /**
     * The recording of a camera between two times, from its device's MP4 export:
     * {@code https://nvr.example<mp4_export>?camera_id=..&start=..&end=..&t=<token>} (epoch seconds).
     */
    @Nullable
    public static String clipUrl(android.content.Context context, CameraDTO camera, DeviceDTO device,
                                 ZonedDateTime start, ZonedDateTime end) {
        // Any missing piece gives null, which callers treat as having no clip to play or download.
        if (camera == null || device == null || device.getMp4Export() == null || context == null) return null;
        String export = device.getMp4Export();
        // An export path starting with "/" gets the fixed base prefixed; any other value is used
        // as the whole base.
        String base = export.startsWith("/") ? "https://nvr.example" + export : export;
        String token = PreferenceManager.getDefaultSharedPreferences(context).getString("token", "");
        // Epoch seconds carry no zone, so 10:00 GMT and 07:00 at -03:00 give the same start.
        return base + "?camera_id=" + camera.getId() + "&start=" + start.toEpochSecond()
                + "&end=" + end.toEpochSecond() + "&t=" + token;
    }

    /** A new clock for the clip: it starts when the player is ready (GoToTimePlayerListener). */
    private void restartClock(long millis) {
        // Only one clock exists at a time: the previous one is stopped before it is replaced.
        if (GlobalVariablesTimeline.countDownTimer != null) GlobalVariablesTimeline.countDownTimer.stop();
        ExoPlayer player = GlobalVariablesTimeline.player;
        float speed = player != null ? player.getPlaybackParameters().speed : 1f;
        // 1000 / speed is 1000 at 1x, 500 at 2x and 5000 at 0.2x. The speed is read only here, so
        // a later speed change keeps this value until the next restartClock.
        GlobalVariablesTimeline.countDownTimer = new CountDownTimerExt((long) (1000 / speed),
                ms -> {
                    tick();
                    return Unit.INSTANCE;
                }, null, null, millis, false);
    }

    /** A tick of the clock (1 s of recording at the speed): the clock and the timeline follow the player. */
    private void tick() {
        ExoPlayer player = GlobalVariablesTimeline.player;
        if (player == null || clipStart == null || scrollView == null) return;
        // The time comes from the player position, not from counted ticks, so it stays right after
        // seeks. It uses whole seconds: 65,400 ms into a 10:15:00 clip shows 10:16:05.
        ZonedDateTime now = clipStart.plusSeconds(player.getCurrentPosition() / 1000);
        GlobalVariablesTimeline.currentTime = now;
        GlobalVariablesTimeline.currentTimeText = now.format(timeFormatter);
        if (timeTextView != null) timeTextView.setText(GlobalVariablesTimeline.currentTimeText);
        // Scrolling to x minus half the viewport puts the current time under the centre.
        scrollView.scrollTo(xOf(now) - getViewportWidth() / 2, 0);
        updateScrollPosition(scrollView, GlobalVariablesTimeline.selectedIndex, currentStart, hmsFormatter);
    }

    /** Centres a time on the timeline (after layout) and shows it; listens to the player from there. */
    public void scrollToTime(ZonedDateTime start, DateTimeFormatter formatter, View view,
                             HorizontalScrollView scrollView, ZonedDateTime time) {
        // A detached instance, one with no view, hands the work to the attached timeline when one
        // exists.
        TimelineFragment owner = getView() != null || active == null ? this : active;
        // Posted, so it runs after pending layout.
        scrollView.post(new ScrollToTimeRunnable(start, time, owner, scrollView, formatter, view, hmsFormatter));
    }

    /** Shows the current time under the date and time labels. */
    public void showDateTime(DateTimeFormatter dateFormatter, TextView dateView, DateTimeFormatter timeFormatter, TextView timeView) {
        ZonedDateTime now = GlobalVariablesTimeline.currentTime;
        // Does nothing until some time is current.
        if (now == null) return;
        dateView.setText(now.format(dateFormatter));
        timeView.setText(now.format(timeFormatter));
    }

    /** With the player ready: the play button works and the record being played is named. */
    public void updateControls(int index, View view) {
        FloatingActionButton playFab = view.findViewById(R.id.floatingActionButton4);
        if (playFab != null) playFab.setEnabled(true);
        TextView range = view.findViewById(R.id.record_range);
        // An index outside the records leaves the range text unchanged.
        if (range != null && index >= 0 && index < records.size()) {
            range.setText(RecordTimeUtils.INSTANCE.parse(records.get(index).getStart()).format(hmsFormatter)
                    + " - " + RecordTimeUtils.INSTANCE.parse(records.get(index).getEnd()).format(hmsFormatter));
        }
    }

    /** The times at the two edges of the visible timeline. */
    public void updateScrollPosition(HorizontalScrollView scrollView, int index, ZonedDateTime start, DateTimeFormatter formatter) {
        if (start == null || startTextView == null || endTextView == null) return;
        int x = scrollView.getScrollX();
        // Example: scrollX 1,080 at 3.6 px/s in a 1,080-px viewport shows 300 s and 600 s after
        // start.
        startTextView.setText(start.plusSeconds((long) (x / getPixelsPerSecond())).format(formatter));
        endTextView.setText(start.plusSeconds((long) ((x + getViewportWidth()) / getPixelsPerSecond())).format(formatter));
        // The date and time labels show currentTime, not the edges.
        if (dateView != null && timeView != null) showDateTime(DateTimeFormatter.ofPattern("dd/MM/yyyy").withZone(ZoneId.systemDefault()), dateView, hmsFormatter, timeView);
    }

    /** After a 10 s skip: inside the clip the player has already moved; outside it the clip changes. */
    public void updateSkipTime(HorizontalScrollView scrollView, ZonedDateTime current, ZonedDateTime newTime, DateTimeFormatter formatter) {
        if (newTime == null || current == null) return;
        // Before any clip, or outside [clipStart, clipEnd), a new clip is chosen. Example: in a
        // 10:15-10:30 clip, a skip to 10:29:55 only moves the state and the scroll, while a skip
        // to 10:30:05 goes to playAt.
        if (clipStart == null || newTime.isBefore(clipStart) || !newTime.isBefore(clipEnd)) {
            playAt(newTime);
            return;
        }
        GlobalVariablesTimeline.currentTime = newTime;
        scrollToTime(currentStart, formatter, getView(), scrollView, newTime);
    }

    /**
     * After a drag: the edges of the visible part (or of the crop width) go to the two texts in
     * endFormatter, the time under the centre cursor in startFormatter; a user seek plays from there.
     */
    public void applyTimeRange(DateTimeFormatter startFormatter, TextView startText, DateTimeFormatter endFormatter, TextView endText) {
        if (scrollView == null) return;
        int x = scrollView.getScrollX();
        // The crop width applies only to texts other than the main start text, and it is capped at
        // the viewport.
        int width = cropWidth > 0 && startText != startTextView ? Math.min(cropWidth, getViewportWidth()) : getViewportWidth();
        startText.setText(timeAt(x).format(endFormatter));
        endText.setText(timeAt(x + width).format(endFormatter));
        // The centre lies half a viewport to the right of the scroll position, which is where tick
        // puts the current time.
        ZonedDateTime centre = timeAt(x + getViewportWidth() / 2);
        GlobalVariablesTimeline.currentTime = centre;
        GlobalVariablesTimeline.currentTimeText = centre.format(startFormatter);
        if (timeTextView != null) timeTextView.setText(GlobalVariablesTimeline.currentTimeText);
        // Only main-text drags made while seeking restart playback, so the crop dialog's drags
        // never change the clip.
        if (isSeeking && startText == startTextView) playAt(centre);
    }

    /** Shows the chosen speed. */
    public static void showSpeedLabel(String label, Map<Object, Object> actionMap) {
        Object view = actionMap.get("label");
        // Anything else stored under "label" is ignored.
        if (view instanceof TextView) ((TextView) view).setText(label);
    }

    /** The crop dialog starts with one minute from the current time. */
    public static void initTimestamps(TextView startText, DateTimeFormatter formatter, TextView endText) {
        // Example: 10:15:00 gives 10:15:00 and 10:16:00, a span that clipError accepts.
        ZonedDateTime now = GlobalVariablesTimeline.currentTime != null ? GlobalVariablesTimeline.currentTime : ZonedDateTime.now();
        startText.setText(now.format(formatter));
        endText.setText(now.plusMinutes(1).format(formatter));
    }

    /** Whether a time is at (or after) the start of the camera's last record. */
    public static boolean isAtLatest(TimelineFragment fragment, @Nullable ZonedDateTime time) {
        // Example: with the last record starting at 11:00, both 11:00 and 11:10 count and 10:59
        // does not; a null time or an empty record list never counts.
        return time != null && !fragment.records.isEmpty() && !time.isBefore(fragment.lastStart());
    }

    /** Centres the start of the last record (after layout). */
    public static void scrollToLastStart(TimelineFragment fragment, @Nullable ZonedDateTime fallback, HorizontalScrollView scrollView) {
        // With no records there is no scroll.
        if (fragment.records.isEmpty()) return;
        Ref.ObjectRef<ZonedDateTime> last = new Ref.ObjectRef<>();
        last.element = fragment.lastStart();
        // Posted to the scroll view, so it runs after layout and after any scrolls posted earlier.
        scrollView.post(new ScrollToLastStartRunnable(scrollView, fragment, fragment.currentStart, fallback, fragment.timeFormatter, last));
    }

    // Events dialog: the movement switch shows (checked) or hides the camera's movement events.

    @Override
    public boolean isMovementEnabled() {
        return movementEnabled;
    }

    @Override
    public void onDismissRequested() {
        // Despite its name, this turns movement on; the flag is set before the fetch so that the
        // redraw after it includes the events.
        movementEnabled = true;
        Fragment dialog = getChildFragmentManager().findFragmentByTag("EventsDialog");
        if (dialog instanceof EventsDialog) ((EventsDialog) dialog).dismiss();
        if (getCamera() == null) return;
        String token = PreferenceManager.getDefaultSharedPreferences(requireContext()).getString("token", "");
        int cameraId = getCamera().getId();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // Events are fetched off the main thread and swapped in on it; the redraw uses
            // whatever scale is current at that point.
            List<EventsDTO> list = RecordService.Companion.getEvents(cameraId, token == null ? "" : token);
            main.post(() -> {
                events = new ArrayList<>(list);
                drawTimeline(currentTimeline);
            });
        }).start();
    }

    @Override
    public void onEventsChanged() {
        // Clears the events at once. A fetch still running will fill them again, but drawTimeline
        // skips them while the flag is false.
        movementEnabled = false;
        events = new ArrayList<>();
        drawTimeline(currentTimeline);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set only when the host is MainActivity.
        if (getActivity() instanceof br.tv.cdn.nvr.MainActivity) {
            ((br.tv.cdn.nvr.MainActivity) getActivity()).setActionBarTitle(getString(R.string.records));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the attached instance releases the shared player; if another timeline has become
        // active since, its player keeps running.
        if (active == this) {
            active = null;
            releasePlayer();
        }
    }

    private static void releasePlayer() {
        if (GlobalVariablesTimeline.countDownTimer != null) GlobalVariablesTimeline.countDownTimer.stop();
        GlobalVariablesTimeline.countDownTimer = null;
        if (GlobalVariablesTimeline.player != null) GlobalVariablesTimeline.player.release();
        GlobalVariablesTimeline.player = null;
        GlobalVariablesTimeline.isReady = false;
        GlobalVariablesTimeline.isPlaying = false;
        // currentTime is cleared, so later readers fall back instead of using this timeline's
        // time.
        GlobalVariablesTimeline.currentTime = null;
    }

}
