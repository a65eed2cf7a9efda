/*
 * Starts the Capacitor host activity with NotificationUpdaterPlugin on its plugin list, so web
 * calls made under that plugin's name reach it.
 */
package com.torlarel.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * 앱 진입 Activity. 로컬 플러그인 NotificationUpdaterPlugin을 브리지 생성 전에 등록한다.
 */
public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(NotificationUpdaterPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
