/*
 * Drives the NotificationUpdater plugin in a Robolectric-built MainActivity through the bridge,
 * the same path the web layer uses, and checks its getDistance results and the ongoing
 * notification it posts. Location fixes reach the plugin as local broadcasts carrying a Location
 * extra, and since the broadcast stub delivers them on the sending thread, each assertion sees
 * their effect at once. A trip is keyed by its startTime: repeating a startTime continues the
 * trip, while a new one replaces it. Rebuilding the activity acts as a process restart and shows
 * what the plugin keeps across it.
 */
package com.torlarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class NotificationUpdaterPluginTest {
    /**
     * Arc length of 0.001° of latitude on a 6371 km sphere, about 111.19 m; with longitude held at
     * 0 the haversine distance between two fixes is exactly R·Δφ, so each 0.001° step equals this
     * value.
     */
    private static final double STEP_M = 6371000.0 * Math.toRadians(0.001);

    /**
     * Built anew for every test; tests that reassign it rebuild the plugin as after a process
     * restart.
     */
    private MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();

    /**
     * Dispatches synchronously through the bridge under the plugin's registered name and returns
     * the call, so a test can read getResult or getError right after.
     */
    private PluginCall call(String method, String options) throws JSONException {
        PluginCall call = new PluginCall(new JSObject(options));
        app.getBridge().callPluginMethod("NotificationUpdater", method, call);
        return call;
    }

    /**
     * more is spliced in raw before the closing brace, so it must start with a comma, as in
     * ,"paused":true.
     */
    private PluginCall startTracking(long startTime, double base, String more) throws JSONException {
        return call("startTracking", "{\"startTime\":" + startTime + ",\"baseDistanceMeters\":" + base + more + "}");
    }

    private JSObject distance() throws JSONException {
        return call("getDistance", "{}").getResult();
    }

    /**
     * Longitude stays 0 so every step is purely north–south; accuracy decides whether the plugin
     * uses the fix, and speed in m/s feeds top speed.
     */
    private void fix(double lat, float accuracy, float speed) {
        Location loc = new Location("gps");
        loc.setLatitude(lat);
        loc.setLongitude(0);
        loc.setAccuracy(accuracy);
        loc.setSpeed(speed);
        // Uses the background-geolocation plugin's broadcast action and location extra key, which
        // is what the plugin under test listens for.
        Intent intent = new Intent("com.equimaps.capacitor_background_geolocation.broadcast").putExtra("location", loc);
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 28351 is the id the plugin posts under; the shadow gives null when nothing is posted
        // there, which the cancel and stop tests rely on.
        return shadowOf(manager).getNotification(28351);
    }

    private String title() {
        return notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private String text() {
        return notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * Formats in the default time zone, matching the HH:mm start time expected at the head of the
     * notification text.
     */
    private static String clock(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        return String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }

    @Test
    public void startReachesPluginByName() throws Exception {
        // Before any startTracking, the plugin answers with tracking false and startTime 0.
        JSObject result = distance();
        assertFalse(result.getBoolean("tracking"));
        assertEquals(0L, result.getLong("startTime"));
    }

    @Test
    public void startTrackingPostsOngoingNotification() throws Exception {
        // 330 s is 5.5 minutes and the text shows 5분, so elapsed minutes are truncated; 1500 m
        // shows as 1.50km with two decimals.
        long start = System.currentTimeMillis() - 330_000;
        assertNotNull(startTracking(start, 1500, "").getResult());
        assertEquals("가볍게 시동 걸고 출발 🚲", title());
        assertEquals(clock(start) + " 시작, 5분, 1.50km 이동 중", text());
        assertTrue((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(R.mipmap.ic_launcher, notification().getSmallIcon().getResId());

        // start - 1 is a new startTime, so this replaces the trip; while paused the text leaves
        // out the minutes, and 20 m shows as 0.02km.
        startTracking(start - 1, 20, ",\"paused\":true");
        assertEquals(clock(start - 1) + " 시작, 0.02km · 일시정지 중 ⏸", text());
    }

    @Test
    public void titleFollowsDistanceBand() throws Exception {
        // 499.9 m and 500 m get different titles, so 500 m is the first value of the upper band;
        // distinct startTimes make each call a fresh trip.
        startTracking(1, 499.9, "");
        assertEquals("출발선 통과, 스로틀 온! 🏍️", title());
        startTracking(2, 500, "");
        assertEquals("가볍게 시동 걸고 출발 🚲", title());
    }

    @Test
    public void restartWithSameStartTimeKeepsLargerDistanceAndTopSpeed() throws Exception {
        long start = System.currentTimeMillis();
        startTracking(start, 0, "");
        fix(0, 5, 10);
        fix(0.001, 5, 12.5f);
        // Same startTime with a base of 50 m, below the ~111.19 m already counted, so the counted
        // distance stays; top speed 12.5 m/s × 3.6 = 45 km/h stays too.
        startTracking(start, 50, "");
        assertEquals(STEP_M, distance().getDouble("distanceMeters"), 1e-6);
        assertEquals(45, distance().getInt("topKmh"));
        // A base of 500 m exceeds the counted distance and replaces it, while top speed is kept.
        startTracking(start, 500, "");
        assertEquals(500, distance().getDouble("distanceMeters"), 0);
        assertEquals(45, distance().getInt("topKmh"));

        // A different startTime starts over from its own base with top speed 0.
        startTracking(start + 1, 20, "");
        assertEquals(20, distance().getDouble("distanceMeters"), 0);
        assertEquals(0, distance().getInt("topKmh"));
    }

    @Test
    public void accurateFixesAddHaversineStepsAndTopSpeed() throws Exception {
        startTracking(System.currentTimeMillis(), 0, "");
        // The first fix only sets the reference point; the second adds one STEP_M, and its 12.5
        // m/s gives 45 km/h.
        fix(0, 10, 5);
        fix(0.001, 10, 12.5f);
        JSObject result = distance();
        assertEquals(STEP_M, result.getDouble("distanceMeters"), 1e-6);
        assertEquals(45, result.getInt("topKmh"));
        assertTrue(result.getBoolean("tracking"));
        // About 111.19 m is shown rounded to 0.11km, and less than a minute has passed.
        assertTrue(text(), text().endsWith(" 0분, 0.11km 이동 중"));
    }

    @Test
    public void inaccurateAndSubMetreFixesAddNothing() throws Exception {
        startTracking(System.currentTimeMillis(), 0, "");
        // With speed 0 here and the 31 m fix's 50 m/s dropped, top speed stays 0, so an accuracy
        // of 31 m is rejected while 30 m, used below, is accepted.
        fix(0, 10, 0);
        fix(0.001, 31, 50);
        assertEquals(0, distance().getDouble("distanceMeters"), 0);
        assertEquals(0, distance().getInt("topKmh"));
        // The next accurate fix is measured from the last accurate one, not from the poor fix.
        fix(0.00001, 30, 0);
        assertEquals(STEP_M / 100, distance().getDouble("distanceMeters"), 1e-6);
        // Each step is 0.56 m: the reference moves, so the creep is never counted.
        fix(0.000015, 30, 0);
        fix(0.00002, 30, 0);
        assertEquals(STEP_M / 100, distance().getDouble("distanceMeters"), 1e-6);
        // From 0.00002 this step is about 1.11 m, over a metre, so the total doubles to STEP_M /
        // 50, about 2.22 m.
        fix(0.00003, 30, 0);
        assertEquals(STEP_M / 50, distance().getDouble("distanceMeters"), 1e-6);
    }

    @Test
    public void savedTripComesBackAfterProcessRestart() throws Exception {
        long start = System.currentTimeMillis();
        startTracking(start, 1000, "");
        fix(0, 10, 10);
        fix(0.001, 10, 10);
        // A fresh activity creates a new plugin, which must reload the trip saved so far: the 1000
        // m base plus one step, and 10 m/s as 36 km/h.
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        JSObject result = distance();
        assertEquals(1000 + STEP_M, result.getDouble("distanceMeters"), 1e-6);
        assertEquals(36, result.getInt("topKmh"));
        assertEquals(start, result.getLong("startTime"));
        // The restored trip is not resumed; tracking stays false until startTracking is called
        // again.
        assertFalse(result.getBoolean("tracking"));
    }

    @Test
    public void pauseDropsFixesAndResumeCountsFromNextFix() throws Exception {
        startTracking(System.currentTimeMillis(), 0, "");
        // This fix sets the reference before the pause.
        fix(0, 10, 0);
        call("setPaused", "{\"paused\":true}");
        assertTrue(text(), text().endsWith("0.00km · 일시정지 중 ⏸"));
        // Dropped while paused: neither its step nor its 20 m/s counts.
        fix(0.001, 10, 20);
        call("setPaused", "{\"paused\":false}");
        assertTrue(text(), text().endsWith("0.00km 이동 중"));
        // The first fix after resuming only becomes the new reference, so the gap crossed during
        // the pause is never counted.
        fix(0.002, 10, 0);
        assertEquals(0, distance().getDouble("distanceMeters"), 0);
        assertEquals(0, distance().getInt("topKmh"));
        // Only this step, one STEP_M from the post-resume reference, adds distance.
        fix(0.003, 10, 0);
        assertEquals(STEP_M, distance().getDouble("distanceMeters"), 1e-6);
    }

    @Test
    public void pausedTimeIsLeftOutOfElapsedMinutes() throws Exception {
        long start = System.currentTimeMillis() - 630_000;
        // 630 s since start minus 240 s of earlier pause leaves 390 s, shown as 6 minutes.
        startTracking(start, 0, ",\"basePausedMs\":240000");
        assertEquals(clock(start) + " 시작, 6분, 0.00km 이동 중", text());

        startTracking(System.currentTimeMillis() - 59_000, 0, "");
        call("setPaused", "{\"paused\":true}");
        Thread.sleep(1500);
        call("setPaused", "{\"paused\":false}");
        // 59 s elapsed plus about 1.5 s paused would reach a minute if the pause counted; leaving
        // it out keeps the text at 0분.
        assertTrue(text(), text().contains(" 0분, "));
    }

    @Test
    public void stopTrackingForgetsTrip() throws Exception {
        startTracking(System.currentTimeMillis(), 1000, "");
        // Stopping resolves the call and cancels the notification under the id.
        assertNotNull(call("stopTracking", "{}").getResult());
        assertNull(notification());
        // Fixes after stop add nothing, and the rebuild below finds no saved trip, so every value
        // comes back as zero.
        fix(0, 10, 10);
        fix(0.001, 10, 10);
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        JSObject result = distance();
        assertEquals(0, result.getDouble("distanceMeters"), 0);
        assertEquals(0, result.getInt("topKmh"));
        assertEquals(0L, result.getLong("startTime"));
    }

    @Test
    public void updateNotificationPostsOnlyWhenNotTracking() throws Exception {
        // With no trip running, updateNotification posts the given title and message under the
        // same id.
        assertNotNull(call("updateNotification", "{\"title\":\"A\",\"message\":\"B\"}").getResult());
        assertEquals("A", title());
        assertEquals("B", text());

        startTracking(System.currentTimeMillis(), 0, "");
        // While tracking, the call still resolves but the trip text stays on the notification.
        PluginCall ignored = call("updateNotification", "{\"title\":\"X\",\"message\":\"Y\"}");
        assertNotNull(ignored.getResult());
        assertTrue(text(), text().endsWith("0.00km 이동 중"));

        // A missing message rejects the call rather than posting.
        assertEquals("Missing title or message", call("updateNotification", "{\"title\":\"X\"}").getError());
    }

    @Test
    public void cancelNotificationRemovesIt() throws Exception {
        call("updateNotification", "{\"title\":\"A\",\"message\":\"B\"}");
        assertNotNull(call("cancelNotification", "{}").getResult());
        assertNull(notification());
    }

    @Test
    public void tappingNotificationOpensTripsInMainActivity() throws Exception {
        startTracking(System.currentTimeMillis(), 0, "");
        // Sending the content intent starts an activity whose data is the app's trips URI, and the
        // package manager resolves that intent to MainActivity.
        notification().contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse("com.torlarel.app://trips"), opened.getData());
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(opened, 0).activityInfo.name);
    }
}
