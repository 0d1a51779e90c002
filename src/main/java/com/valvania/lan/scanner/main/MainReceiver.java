/*
 * Handles system broadcasts so that, after boot, NetworkAgentService is started unless the user
 * has turned off notifications in the default shared preferences. The boot path reads the
 * preference, looks through the running services for the agent, and then starts it in the form the
 * Android version requires.
 */
package com.valvania.lan.scanner.main;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

public class MainReceiver extends BroadcastReceiver {
    
    private String logTag = "MainReceiver";
    private SharedPreferences preferences;
    /**
     * Together with debug, gates every log call; both default to false, so nothing is logged.
     */
    private boolean verbose = false;

    private boolean debug = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if(debug)Log.w(logTag, intent.getAction());

        // Guards the equalsIgnoreCase calls below, which would throw NullPointerException on a
        // null action.
        if (intent.getAction() == null)
            return;
        if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SHUTDOWN)) {
        } else
        if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED))
        {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);

            // An absent key reads as false, so the agent starts unless this preference was
            // explicitly set to true.
            if (preferences.getBoolean("disabled_notification", false))
                return;

            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null)
                return;

            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if(verbose)Log.i(logTag, NetworkAgentService.class.getName() + "<-->" + service.service.getClassName());
                // A match only ends the loop and triggers logging; it does not change what happens
                // next.
                if (NetworkAgentService.class.getName().equals(service.service.getClassName())) {
                    if(verbose)Log.w(logTag, "Service found ! " + NetworkAgentService.class.getName() + "<-->" + service.service.getClassName());
                    break;
                }
            }
            // The agent service is started whether or not it was found running
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            {
                context.startService(new Intent(context, NetworkAgentService.class));

                if(debug)Log.w(logTag, "Service not found ! " + NetworkAgentService.class.getName());
            }
            else {
                if (debug) Log.e(logTag, "Ignore agent for OREO");
                // From Android O, apps in the background cannot use startService, and a service
                // started this way must call startForeground shortly after it starts.
                context.startForegroundService(new Intent(context, NetworkAgentService.class));

                if (debug) Log.w(logTag, "Service not found ! " + NetworkAgentService.class.getName());
            }
        }

    }
}
