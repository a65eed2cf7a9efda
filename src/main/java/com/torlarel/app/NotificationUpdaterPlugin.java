package com.torlarel.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Calendar;

/**
 * TorlaRel 추적 알림 텍스트를 네이티브에서 직접 갱신하는 Capacitor 플러그인.
 *
 * 백그라운드 위치 플러그인의 위치 브로드캐스트를 BroadcastReceiver로 직접 구독하여
 * haversine 거리 누적 + 최고속도 기록 + 알림 텍스트 갱신을 수행한다.
 *   - startTracking(baseDistanceMeters, startTime, basePausedMs?, paused?) — baseline으로 시드
 *   - getDistance() — { distanceMeters, topKmh, startTime, tracking } 반환
 *   - setPaused(paused) — 일시정지 토글. paused 시 알림은 "일시정지 중 ⏸" 표시 + 일시정지 중 이동 무시
 *   - stopTracking() — 구독 해제 + 누적 상태 초기화 + 알림 제거
 *   - updateNotification(title, message) — 추적 중이 아닐 때 임의 알림 게시
 *   - cancelNotification() — 알림 제거
 *
 * 누적한 거리/최고속도/시작시각은 SharedPreferences에 저장하여 프로세스 재시작 시 복원한다.
 *
 * 알림 채널 ID는 백그라운드 위치 플러그인의 채널 ID와 일치시켜 같은 채널 위에 알림을 게시한다.
 */
@CapacitorPlugin(name = "NotificationUpdater")
public class NotificationUpdaterPlugin extends Plugin {

    // 백그라운드 위치 플러그인의 알림 채널 / 위치 브로드캐스트 액션.
    private static final String CHANNEL_ID = "com.equimaps.capacitor_background_geolocation";
    /**
     * Only intents sent through LocalBroadcastManager in this process reach the receiver.
     */
    private static final String GEO_BROADCAST = "com.equimaps.capacitor_background_geolocation.broadcast";
    private static final int NOTIFICATION_ID = 28351;

    private boolean prefsLoaded = false;

    /**
     * 마지막으로 게시한 추적 알림 본문. 같은 값이면 NM.notify 스킵.
     */
    private String lastNotificationText = "";

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // SharedPreferences에 저장된 누적 스냅샷을 최초 1회 복원.
    private void ensurePrefsLoaded() {
        if (prefsLoaded) return;
        // The flag is set before reading, so loading runs at most once per plugin instance, even
        // if the read throws.
        prefsLoaded = true;
        SharedPreferences p = prefs();
        long st = p.getLong(K_START, 0L);
        // Nothing is restored when startTime is absent or 0, for example after clearPersisted.
        if (st > 0L) {
            startTime = st;
            // Values are stored as raw double bits in a long. A missing key reads as 0L, which
            // decodes to 0.0.
            distanceMeters = Double.longBitsToDouble(p.getLong(K_DIST, 0L));
            topSpeedMs = Double.longBitsToDouble(p.getLong(K_TOP, 0L));
        }
    }

    // 누적값 저장. apply() = 비동기 디스크 flush, 즉시 반환.
    private void persist() {
        try {
            prefs().edit()
                .putLong(K_START, startTime)
                .putLong(K_DIST, Double.doubleToRawLongBits(distanceMeters))
                .putLong(K_TOP, Double.doubleToRawLongBits(topSpeedMs))
                .apply();
        } catch (Exception ignored) { /* non-critical */ }
    }

    // 추적 종료 시 누적 영속 상태 초기화 → 재시작하더라도 이전 트립이 살아나지 않게.
    private void clearPersisted() {
        // clear() removes every key in this preferences file, not just the three trip keys.
        try { prefs().edit().clear().apply(); } catch (Exception ignored) {}
    }

    // haversine formula (미터 반환).
    private static final double EARTH_RADIUS_M = 6371000.0;

    private static double haversine(double lat1, double lng1, double lat2, double lng2) {
        double dLat = (lat2 - lat1) * Math.PI / 180.0;
        double dLng = (lng2 - lng1) * Math.PI / 180.0;
        double sinDLat = Math.sin(dLat / 2);
        double sinDLng = Math.sin(dLng / 2);
        double a = sinDLat * sinDLat
                 + Math.cos(lat1 * Math.PI / 180.0)
                 * Math.cos(lat2 * Math.PI / 180.0)
                 * sinDLng * sinDLng;
        // Clamping to 1 keeps asin from returning NaN when rounding pushes sqrt(a) just above 1
        // for near-antipodal points.
        return EARTH_RADIUS_M * 2 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    // 누적 거리(km)에 따른 알림 타이틀.
    private static String notificationTitle(double distanceKm) {
        if (distanceKm <  0.5) return "출발선 통과, 스로틀 온! 🏍️";
        if (distanceKm <  2.0) return "가볍게 시동 걸고 출발 🚲";
        if (distanceKm <  5.0) return "타이어 예열 100% 완료! 🛞";
        if (distanceKm < 10.0) return "주행 리듬 타며 동네 투어 🎵";
        if (distanceKm < 20.0) return "바람을 찢고 달리는 중 ⚡";
        if (distanceKm < 35.0) return "멈춤 버튼을 깜빡했나요? 🚀";
        if (distanceKm < 50.0) return "이 구역 지리는 척하면 척 🗺️";
        if (distanceKm < 70.0) return "도로 위에 내비 한 대 놓으셔야겠어요 🚦";
        if (distanceKm <100.0) return "엔진 소리가 백색소음 수준 💤";
        if (distanceKm <150.0) return "전국 방방곡곡 정복단 🌏";
        if (distanceKm <200.0) return "안장에 둥지 틀 기세 🪹";
        return                       "오토바이와 물아일체 경지 🌀";
    }

    // km 표시 (소수 2자리, US locale로 쉼표/마침표 분리 회피).
    private static String fmtKm(double meters) {
        // Locale.US forces '.' as the decimal separator: 1500 m gives "1.50".
        return String.format(java.util.Locale.US, "%.2f", meters / 1000.0);
    }

    // 현재 elapsed 시간(ms) 계산. 일시정지 구간(진행 중인 일시정지 포함)은 제외, 음수면 0.
    private long elapsedMs() {
        long totalPausedMs = pausedMs;
        // The ongoing pause counts too, so elapsed time stays frozen while paused.
        if (paused) totalPausedMs += (System.currentTimeMillis() - pauseStart);
        long elapsed = System.currentTimeMillis() - startTime - totalPausedMs;
        // Clamped so a future startTime or an oversized pausedMs shows 0 instead of a negative
        // value.
        return elapsed >= 0 ? elapsed : 0;
    }

    // 알림 본문 생성. 일시정지 중이면 "일시정지 중 ⏸" 표시, 아니면 경과 시간 + 거리.
    private String buildMessage() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startTime);
        int h = cal.get(Calendar.HOUR_OF_DAY);
        int m = cal.get(Calendar.MINUTE);
        // Zero-padded, using the device's default time zone: 9:05 becomes "09:05".
        String hh = (h < 10 ? "0" : "") + h;
        String mm = (m < 10 ? "0" : "") + m;
        String km = fmtKm(distanceMeters);
        if (paused) {
            return hh + ":" + mm + " 시작, " + km + "km · 일시정지 중 ⏸";
        }
        // Minutes are floored: 119999 ms shows as 1 minute.
        long elapsedMin = elapsedMs() / 60000L;
        return hh + ":" + mm + " 시작, " + elapsedMin + "분, " + km + "km 이동 중";
    }

    // 현재 상태로부터 알림 텍스트를 재계산해 NM 게시. 텍스트가 이전과 같으면 NM.notify 스킵.
    private void renderTrackingNotification() {
        String message = buildMessage();
        // Only the message is compared. A new title is posted only together with a message change,
        // such as a new minute or a 0.01 km step.
        if (message.equals(lastNotificationText)) return;
        lastNotificationText = message;
        renderNotification(notificationTitle(distanceMeters / 1000.0), message);
    }

    // 추적 상태 동기화용 락.
    private final Object lock = new Object();

    // ── 네이티브 누적기 상태 ──
    // 라이브 추적 시작될 때 baseline으로 시딩 → 이후 자체 누적 + SharedPreferences 캐시.
    // 재시작 시 ensurePrefsLoaded가 SharedPreferences에서 복원.
    private boolean tracking = false;
    private boolean paused = false;
    private long startTime = 0;
    private long pausedMs = 0;
    private long pauseStart = 0;
    private double distanceMeters = 0;
    private double topSpeedMs = 0;          // 최고속도 m/s (정확도 양호한 speed 값 중 max)
    private Double lastLat = null;
    private Double lastLng = null;

    private BroadcastReceiver geoReceiver = null;

    // ── SharedPreferences 키 — 재시작 시 마지막 누적 데이터 복원용 ──
    private static final String PREFS    = "torlarel_native_trip";
    private static final String K_START  = "startTime";
    private static final String K_DIST   = "distanceMeters";
    private static final String K_TOP    = "topSpeedMs";


    // updateNotification: 타이틀/본문 명시적 갱신. 현재 추적 중이면 게시하지 않고 resolve (네이티브 누적기가 우선).
    @PluginMethod
    public void updateNotification(PluginCall call) {
        String title = call.getString("title");
        String message = call.getString("message");
        if (title == null || message == null) {
            call.reject("Missing title or message");
            return;
        }
        synchronized (lock) {
            // While tracking, external text is ignored but the call still succeeds.
            if (tracking) { call.resolve(); return; }
        }
        renderNotification(title, message);
        call.resolve();
    }

    // 공통 알림 게시. 백그라운드 위치 플러그인의 채널 ID를 사용.
    private void renderNotification(String title, String message) {
        try {
            Context ctx = getContext();
            NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) return;

            Notification.Builder builder;
            // The channel is not created here. Posting relies on a channel with this ID already
            // existing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new Notification.Builder(ctx, CHANNEL_ID);
            } else {
                @SuppressWarnings("deprecation")
                Notification.Builder b = new Notification.Builder(ctx);
                builder = b;
            }
            builder.setContentTitle(title)
                   .setContentText(message)
                   .setOngoing(true)
                   .setPriority(Notification.PRIORITY_HIGH)
                   .setWhen(System.currentTimeMillis());

            // 알림 탭 시 앱의 trips 화면 딥링크로 진입.
            Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("com.torlarel.app://trips"));
            launchIntent.setPackage(ctx.getPackageName());
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Android 12 and later require an explicit mutability flag. Request code 0 makes every
            // post reuse the same PendingIntent.
            int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent openApp = PendingIntent.getActivity(ctx, 0, launchIntent, piFlags);
            builder.setContentIntent(openApp);

            int iconId = ctx.getResources().getIdentifier("ic_launcher", "mipmap", ctx.getPackageName());
            // With no icon found, no small icon is set. Any exception from posting is swallowed
            // below.
            if (iconId != 0) builder.setSmallIcon(iconId);

            // Reusing one ID replaces the previous notification instead of stacking a new one.
            manager.notify(NOTIFICATION_ID, builder.build());
        } catch (Exception ignored) { /* non-critical */ }
    }

    @PluginMethod
    public void cancelNotification(PluginCall call) {
        try {
            NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) manager.cancel(NOTIFICATION_ID);
            call.resolve();
        } catch (Exception e) {
            call.reject("Failed to cancel notification: " + e.getMessage());
        }
    }

    // startTracking: 라이브 추적 시작. baseDistanceMeters/startTime으로 baseline 시드
    // → 누적기가 그 위에 delta 누적. basePausedMs로 pausedMs 초기화.
    // paused=true로 시작하는 케이스 지원 — 이후 setPaused로 토글.
    // 같은 startTime으로 재호출되면(같은 라이브런 재시작) 메모리 누적 거리가 baseline보다 클 때 유지하고,
    // 최고속도도 유지한다. 새 시작(startTime 다름)은 baseline 권위.
    @PluginMethod
    public void startTracking(PluginCall call) {
        Long st = call.getLong("startTime");
        Double baseD = call.getDouble("baseDistanceMeters");
        Long basePausedMs = call.getLong("basePausedMs");
        // Boolean.TRUE.equals treats a null value as false.
        boolean initialPaused = Boolean.TRUE.equals(call.getBoolean("paused", false));
        synchronized (lock) {
            ensurePrefsLoaded();
            // Without startTime the current time is used, which never matches the stored start, so
            // the caller base takes over.
            long newStart = st != null ? st : System.currentTimeMillis();
            double callerBase = baseD != null ? baseD : 0;
            long newPaused = basePausedMs != null ? basePausedMs : 0;
            // This runs after ensurePrefsLoaded, so after a process restart the stored startTime
            // can match and the persisted distance and top speed survive.
            if (startTime == newStart) {
                // 같은 라이브런 재시작 — 누적분 손실 방지.
                if (!(distanceMeters > callerBase)) distanceMeters = callerBase;
            } else {
                distanceMeters = callerBase;
                topSpeedMs = 0;
            }
            startTime = newStart;
            // The caller's value replaces pausedMs; it is not added to it.
            pausedMs = newPaused;
            // 시작 직후 일시정지 케이스: 초기 paused 상태 + 일시정지 시작 시점 기록
            paused = initialPaused;
            pauseStart = initialPaused ? System.currentTimeMillis() : 0;
            // Clearing the last fix keeps a gap across a restart from counting as travelled distance.
            lastLat = null;
            lastLng = null;
            // 같은 문자열이면 NM.notify를 안 부르는 스킵 게이트를 비워 시작 시 반드시 게시되게.
            lastNotificationText = "";
            tracking = true;
            persist();
            registerGeoReceiver();
            // 시작 직후 알림 갱신 강제 (baseline 데이터로)
            renderTrackingNotification();
        }
        call.resolve();
    }

    // setPaused: 일시정지 상태 토글. paused=true → 이후 이동 무시 + 알림 "일시정지 중 ⏸".
    // paused=false → 일시정지 누적 시간(pausedMs) 반영 + 누적 재개 + 알림 "N분, Xkm 이동 중".
    @PluginMethod
    public void setPaused(PluginCall call) {
        boolean newPaused = Boolean.TRUE.equals(call.getBoolean("paused", false));
        synchronized (lock) {
            if (newPaused && !paused) {
                paused = true;
                pauseStart = System.currentTimeMillis();
                // Clearing the last fix stops the distance covered during the pause from being
                // added as one jump on resume.
                lastLat = null;
                lastLng = null;
            } else if (!newPaused && paused) {
                // For example, a pause from 10:00:00 to 10:05:00 adds 300000 ms.
                pausedMs += (System.currentTimeMillis() - pauseStart);
                paused = false;
                pauseStart = 0;
                lastLat = null;
                lastLng = null;
            }
            if (tracking) renderTrackingNotification();
        }
        call.resolve();
    }

    // stopTracking: 모든 구독 해제 + 누적 상태 리셋. 알림 cancel.
    @PluginMethod
    public void stopTracking(PluginCall call) {
        synchronized (lock) {
            // paused and pausedMs are not reset here; startTracking always sets both.
            tracking = false;
            unregisterGeoReceiver();
            lastNotificationText = "";
            distanceMeters = 0;
            topSpeedMs = 0;
            startTime = 0;
            lastLat = null;
            lastLng = null;
            // 누적 영속 상태까지 폐기 — 재시작 시 stale SharedPreferences가
            // 다음 트립으로 leak 되지 않게.
            clearPersisted();
        }
        try {
            // Cancelling happens outside the lock; only the notification is affected.
            NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) manager.cancel(NOTIFICATION_ID);
        } catch (Exception ignored) { /* non-critical */ }
        call.resolve();
    }

    // getDistance: 현재 누적 거리(meters) + 최고속도(kmh) + 시작시각 + 추적 여부 반환.
    // 프로세스 재시작 직후 첫 호출 시도 SharedPreferences 캐시에서 즉시 리턴 가능.
    @PluginMethod
    public void getDistance(PluginCall call) {
        JSObject ret = new JSObject();
        synchronized (lock) {
            ensurePrefsLoaded();
            ret.put("distanceMeters", distanceMeters);
            // Converts m/s to km/h: 12.5 m/s becomes 45.
            ret.put("topKmh", (int) Math.round(topSpeedMs * 3.6));
            ret.put("startTime", startTime);
            ret.put("tracking", tracking);
        }
        call.resolve(ret);
    }

    // 백그라운드 위치 플러그인의 위치 브로드캐스트 수신 등록 — 받은 모든 포지션을 누적기로 전달.
    private void registerGeoReceiver() {
        // Registration is idempotent, so repeated startTracking calls add no second receiver.
        if (geoReceiver != null) return;
        geoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                synchronized (lock) {
                    // Fixes arriving while paused or after stop are dropped, and the reference
                    // point is left untouched.
                    if (!tracking || paused) {
                        return;
                    }
                    Location loc = intent.getParcelableExtra("location");
                    if (loc == null) return;
                    double lat = loc.getLatitude();
                    double lng = loc.getLongitude();
                    double acc = loc.hasAccuracy() ? loc.getAccuracy() : 999;

                    boolean shouldSave = false;

                    // 정확도 30m 이내, 1m 이상 이동만 누적.
                    if (lastLat != null && lastLng != null) {
                        double d = haversine(lastLat, lastLng, lat, lng);
                        // A fix without accuracy counts as 999 and never adds distance. The first
                        // accurate fix after a reset only sets the reference point.
                        if (acc <= 30 && d >= 1) {
                            distanceMeters += d;
                            shouldSave = true;
                        }
                    }

                    // Top speed is taken from any accurate fix, including the first one after a
                    // reset.
                    if (loc.hasSpeed() && acc <= 30) {
                        double sp = loc.getSpeed();
                        if (sp > topSpeedMs) { topSpeedMs = sp; shouldSave = true; }
                    }

                    // Writes happen only when distance or top speed changed.
                    if (shouldSave) {
                        persist();
                    }

                    // The reference point moves to every accurate fix, even a sub-metre step, so
                    // slow creep under 1 m per fix is never counted. A poor fix leaves it in place.
                    if (acc <= 30) {
                        lastLat = lat;
                        lastLng = lng;
                    }

                    renderTrackingNotification();
                }
            }
        };
        LocalBroadcastManager.getInstance(getContext())
            .registerReceiver(geoReceiver, new IntentFilter(GEO_BROADCAST));
    }

    // 위치 브로드캐스트 수신 해제 — stopTracking 시.
    private void unregisterGeoReceiver() {
        if (geoReceiver == null) return;
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(geoReceiver);
        } catch (Exception ignored) { /* already unregistered */ }
        // Cleared even if unregistering threw, so the next start registers again.
        geoReceiver = null;
    }

}
