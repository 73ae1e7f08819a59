/*
 * Drives the whole app under Robolectric. Each test builds a fresh MainActivity, clicks the real
 * buttons, idles the main looper and waits in real time for downloads that run on background
 * threads against a local SpeedTestServer, then checks the screens and what HistoryDatabase
 * stored. One server serves the class, and its rate and the network names are reset before every
 * test. Records are read back through a new database object each time, so each check sees what the
 * app has written.
 */
package com.misadex.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.misadex.speedtest.database.HistoryDatabase;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import speedtestserver.SpeedTestServer;

/** The app, through MainActivity, against the speed-test server replacement on port 80. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * A fixed moment, formatted in the pattern the history list parses, so rows stored with it
     * show a known date and time.
     */
    private static final String TIME = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss aa")
            .format(new GregorianCalendar(2024, 2, 5, 21, 7, 30).getTime());
    private static SpeedTestServer server;
    private Activity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        // Created once for the class and bound to port 80, where the speed-test requests go.
        server = new SpeedTestServer(80);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void namedNetworksAndTwentyMegabytesASecond() {
        // Robolectric's networks (Wi-Fi down, mobile up) lack the type names that a device gives.
        for (NetworkInfo network : RuntimeEnvironment.getApplication()
                .getSystemService(ConnectivityManager.class).getAllNetworkInfo()) {
            // Sets the private field behind getTypeName. With Wi-Fi down, the first-run test
            // expects the stored type "mobile".
            ReflectionHelpers.setField(network, "mTypeName",
                    network.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
        // 20 << 20 is 20,971,520 bytes a second; a test that lowers the rate is undone here before
        // the next test.
        server.setRate(20 << 20);
    }

    @Test
    public void opensOnSpeedTestAndSwitchesToHistoryAndBack() {
        start();
        View beginTest = activity.findViewById(R.id.btn_speedtest_begin_test);
        View history = activity.findViewById(R.id.lv_history_list);
        // isShown checks the whole parent chain, so a view inside the hidden fragment reports
        // false although its own visibility is unchanged.
        assertTrue(beginTest.isShown() && !history.isShown());
        click(R.id.btn_history);
        assertTrue(history.isShown() && !beginTest.isShown());
        click(R.id.btn_speed_test);
        assertTrue(beginTest.isShown() && !history.isShown());
    }

    @Test
    public void firstRunDownloadsStoresTheResultAndResets() throws Exception {
        start();
        runFirstTest();
        // The bottom progress area is gone again once the run has ended.
        assertEquals(View.GONE, activity.findViewById(R.id.ll_progress_bottom).getVisibility());
        assertTrue(Double.parseDouble(text(activity.getWindow().getDecorView(), R.id.tv_download_txt)) > 0);
        List<SpeedTestResult> records = records();
        assertEquals(1, records.size());
        assertEquals("mobile", records.get(0).getType());
        assertTrue(Double.parseDouble(records.get(0).getDownloadSpeed()) > 0);
        // parse throws ParseException, failing the test, unless the stored time starts in this
        // form; trailing text such as the AM/PM marker is ignored.
        new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss").parse(records.get(0).getTime());
    }

    @Test
    public void laterRunStoresTheAverageOfRepeatedDownloads() throws Exception {
        start();
        runFirstTest();
        Thread.sleep(1000); // the app stamps runs from the real clock, not Robolectric's
        click(R.id.btn_speedtest_begin_test);
        // The limit is in real seconds, because the app's download threads run on the real clock.
        waitFor(() -> records().size() == 2, 30);
        assertTrue(Double.parseDouble(records().get(0).getDownloadSpeed()) > 0);
        // The later run is stamped with its own start, not the first run's.
        assertNotEquals(records().get(1).getTime(), records().get(0).getTime());
    }

    @Test
    public void downloadOutlastingFifteenSecondsIsStoppedStoredAndReset() throws Exception {
        // 262,144 bytes a second. The test relies on the download still running after fifteen
        // seconds at this rate, so the run has to end through the app's own time limit.
        server.setRate(256 << 10);
        start();
        runFirstTest();
        assertEquals(View.GONE, activity.findViewById(R.id.ll_progress_bottom).getVisibility());
        new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss").parse(records().get(0).getTime());
    }

    @Test
    public void historyShowsRowsNewestFirst() {
        // Inserted directly with a time in another form, so the list must leave that row's date
        // and time empty. Inserted first, it is the oldest row.
        new HistoryDatabase(RuntimeEnvironment.getApplication()).insertRecord("wifi", "0", "2024-03-05 21:07:30", "3", "0.0");
        store("mobile", "not a number");
        store("wifi", "12.3456");
        start();
        click(R.id.btn_history);
        ListView list = activity.findViewById(R.id.lv_history_list);
        // Children are the rows laid out by the adapter: row 0 is the wifi row stored last, row 1
        // the mobile row, and row 2 the row inserted first.
        View newest = list.getChildAt(0), older = list.getChildAt(1);
        assertEquals("wifi", text(newest, R.id.tv_speedt_type));
        // The date and the 12-hour time are both taken from TIME, so 21:07 shows as 09:07.
        assertEquals("05-03-2024", text(newest, R.id.tv_speedt_time));
        assertEquals("09:07", text(newest, R.id.tv_speedt_timehh));
        // "12.3456" shows rounded to two decimals.
        assertEquals("12.35", text(newest, R.id.tv_speedt_download));
        assertEquals(R.drawable.wifi_ic, icon(newest));
        assertEquals(R.drawable.mobile_network, icon(older));
        // A speed that does not parse leaves the layout's text.
        assertEquals("-", text(older, R.id.tv_speedt_download));
        // A time in another form leaves the date and time empty.
        assertEquals("", text(list.getChildAt(2), R.id.tv_speedt_time) + text(list.getChildAt(2), R.id.tv_speedt_timehh));
    }

    @Test
    public void swipeDownReloadsHistory() {
        start();
        click(R.id.btn_history);
        store("wifi", "1.5");
        ListView list = activity.findViewById(R.id.lv_history_list);
        // The adapter loaded its rows when the activity started, before this store, so it shows
        // none until a refresh.
        assertEquals(0, list.getAdapter().getCount());
        ViewGroup refresh = activity.findViewById(R.id.swiperefresh);
        long down = SystemClock.uptimeMillis();
        // A downward drag from y=10 to y=600 and then a release, far past the distance that
        // triggers a refresh.
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 100},
                {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}}) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), step[0], 100, step[1], 0));
        }
        // The widget calls onRefresh when its spinner's animation ends, which a device's draw pass
        // reports; Robolectric's default graphics never draw, so that end is reported here.
        View spinner = refresh.getChildAt(refresh.getChildAt(0) == list ? 1 : 0);
        ReflectionHelpers.callInstanceMethod(spinner, "onAnimationEnd");
        waitFor(() -> list.getAdapter().getCount() == 1, 5);
    }

    @Test
    public void okDeletesTheTappedRowAndCancelDeletesNothing() {
        store("wifi", "1");
        store("wifi", "2");
        start();
        click(R.id.btn_history);
        ListView list = activity.findViewById(R.id.lv_history_list);
        // Taps row 0, the newest row ("2"), which opens the confirmation dialog that the test then
        // answers.
        list.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        assertEquals(2, records().size());
        list.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // Only the newer row "2" is gone, so OK deleted the tapped row, not the whole history.
        assertEquals("1", records().get(0).getDownloadSpeed());
        assertEquals(1, records().size());
    }

    @Test
    public void floatingButtonClearsHistory() {
        store("wifi", "1");
        start();
        click(R.id.btn_history);
        click(R.id.fab_delete);
        assertEquals(0, records().size());
    }

    /**
     * setup() takes the activity through create, start and resume, so both fragments are added and
     * the first screen has settled.
     */
    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idles the paused main looper for 100 ms of its clock, so work the click posted, such as
        // the fragment commit, runs before the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Taps Begin test on a fresh screen and waits until the result is stored and the button is back. */
    private void runFirstTest() {
        click(R.id.btn_speedtest_begin_test);
        View beginTest = activity.findViewById(R.id.btn_speedtest_begin_test);
        assertEquals(View.GONE, beginTest.getVisibility());
        // Advances the main looper's clock three seconds, running any delayed main-thread work
        // that falls due in that time, before the real-time wait starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> beginTest.getVisibility() == View.VISIBLE && records().size() == 1, 30);
    }

    private void waitFor(BooleanSupplier done, int seconds) {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        // Alternates idling the main looper with real sleeps, because results come from background
        // threads that post back to the main thread. Fails once the real-time limit has passed.
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            SystemClock.sleep(20);
        }
    }

    private static void store(String type, String download) {
        // Writes a row straight into the app's database. Only the type and the download speed
        // vary; the other arguments are fixed.
        new HistoryDatabase(RuntimeEnvironment.getApplication()).insertRecord(type, "0", TIME, download, "0.0");
    }

    private static List<SpeedTestResult> records() {
        HistoryDatabase database = new HistoryDatabase(RuntimeEnvironment.getApplication());
        try {
            return database.getAllRecords();
        } finally {
            // Closed in finally, so no check leaves a database open.
            database.close();
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int icon(View row) {
        // getCreatedFromResId gives the drawable's resource id, so the check compares which icon
        // the row chose.
        return shadowOf(((ImageView) row.findViewById(R.id.iv_speedt_type)).getDrawable()).getCreatedFromResId();
    }
}
