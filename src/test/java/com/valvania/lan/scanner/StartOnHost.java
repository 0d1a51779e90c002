package com.valvania.lan.scanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as its launcher icon does, with Robolectric as the host, on this machine's
 * loopback network: the splash hands over to the main screen, Discover scans 127.0.0.0/24, where
 * 127.0.0.1 (this device) and 127.0.0.2 (the gateway) listen on TCP 139, and what the main screen
 * then shows is printed. Not one of the tests: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartOnHost {
    @Test
    public void start() throws Exception {
        LoopbackHost.setUp();
        List<ServerSocket> listeners = LoopbackHost.listen(139, LoopbackHost.DEVICE_IP, LoopbackHost.GATEWAY_IP);
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity startup = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
            ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
            Intent main = shadowOf(startup).getNextStartedActivity();
            Activity discovery = Robolectric.buildActivity(activityClass(main), main).setup().get();
            System.out.println("Started " + launch.getComponent().getShortClassName() + ", then " + main.getComponent().getShortClassName());

            View panel = discovery.findViewById(R.id.info_container);
            discovery.findViewById(R.id.btn_discover).performClick();
            LoopbackHost.idleUntil(() -> panel.getVisibility() == View.GONE);

            System.out.println("Title: " + discovery.getTitle());
            System.out.println("Counters: " + ((TextView) discovery.findViewById(R.id.info_device_count)).getText());
            ListView list = discovery.findViewById(R.id.hostList);
            ListAdapter hosts = list.getAdapter();
            System.out.println("Hosts (" + hosts.getCount() + "):");
            for (int i = 0; i < hosts.getCount(); i++) {
                System.out.println("  " + ((TextView) hosts.getView(i, null, list)).getText().toString().replace("\n", "\n  "));
            }
        } finally {
            for (ServerSocket socket : listeners) socket.close();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
    }
}
