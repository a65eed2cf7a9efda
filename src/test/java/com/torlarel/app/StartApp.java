/*
 * Prints a readable trace of one trip rather than asserting anything: after each bridge call and
 * each fix it logs the call's result or reject message and the notification's title, text and
 * icon. The fixed sequence is start, four fixes, pause, a distance query, resume and stop, so the
 * output shows the notification appearing, changing and disappearing.
 */
package com.torlarel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts MainActivity and plays the host's part, making the web layer's
 * calls through the bridge and sending fixes as the background-geolocation plugin does. Not part of
 * the default test run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Assigned at the top of run; call and showNotification both reach the bridge and the
     * notification service through it.
     */
    private MainActivity app;

    @Test
    public void run() throws Exception {
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("package " + app.getPackageName());
        // Starts a trip ten minutes in the past with 1200 m already counted.
        call("startTracking", "{\"startTime\":" + (System.currentTimeMillis() - 600_000) + ",\"baseDistanceMeters\":1200}");
        for (int i = 0; i < 4; i++) {
            Location loc = new Location("gps");
            // Each fix is 0.002° further north, about 222.4 m, with accuracy 8 m and speeds 9 to
            // 12 m/s; by the rules the plugin test checks, the first fix only sets the reference
            // and the trip ends near 1.87 km.
            loc.setLatitude(37.5665 + i * 0.002);
            loc.setLongitude(126.978);
            loc.setAccuracy(8);
            loc.setSpeed(9 + i);
            Intent fix = new Intent("com.equimaps.capacitor_background_geolocation.broadcast").putExtra("location", loc);
            LocalBroadcastManager.getInstance(app).sendBroadcast(fix);
            System.out.println("fix " + loc.getLatitude() + "," + loc.getLongitude());
            showNotification();
        }
        call("setPaused", "{\"paused\":true}");
        call("getDistance", "{}");
        call("setPaused", "{\"paused\":false}");
        call("stopTracking", "{}");
    }

    private void call(String method, String options) throws Exception {
        PluginCall call = new PluginCall(new JSObject(options));
        app.getBridge().callPluginMethod("NotificationUpdater", method, call);
        // A call that was neither resolved nor rejected prints null.
        System.out.println(method + options + " -> " + (call.getError() != null ? "rejected: " + call.getError() : call.getResult()));
        showNotification();
    }

    private void showNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(manager).getNotification(28351);
        System.out.println(n == null ? "  notification: none" : "  notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " | icon " + n.getSmallIcon().getResId());
    }
}
