// Stand-in for AndroidX's LocalBroadcastManager (an AAR no registry here serves): broadcasts within
// one application, delivered at once on the sender's thread.
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Map<BroadcastReceiver, IntentFilter> receivers = new LinkedHashMap<>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    /** One manager per application; a new application starts with no receivers. */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.appContext != app) {
            instance = new LocalBroadcastManager(app);
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // A second filter for the same receiver replaces the first here; AndroidX keeps every
        // registered filter.
        receivers.put(receiver, filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        receivers.remove(receiver);
    }

    /** Delivers the intent to each receiver whose filter matches it; true if any did. */
    public boolean sendBroadcast(Intent intent) {
        List<BroadcastReceiver> matched = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<BroadcastReceiver, IntentFilter> e : receivers.entrySet()) {
                if (e.getValue().match(appContext.getContentResolver(), intent, false, "LocalBroadcastManager") >= 0) {
                    matched.add(e.getKey());
                }
            }
        }
        // Receivers run before this returns; AndroidX's sendBroadcast queues them for the main
        // thread instead.
        for (BroadcastReceiver receiver : matched) {
            receiver.onReceive(appContext, intent);
        }
        return !matched.isEmpty();
    }
}
