/*
 * Runs as a foreground service that watches connectivity broadcasts. When the device connects to
 * Wi-Fi with an SSID different from the last one seen, it posts a "connection changed"
 * notification, unless the disabled_notification preference is set. The last SSID is kept in a
 * static field, so it is shared by every instance in the process. onCreate registers the receiver,
 * builds the persistent notification from the IpAddressUtils address and SSID, and calls
 * startForeground. onDestroy unregisters the receiver and stops the heartbeat. The heartbeat
 * reschedules itself every 10 s, but it is only started when debug is true.
 */
package com.valvania.lan.scanner.main;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.valvania.lan.scanner.R;
import com.valvania.lan.scanner.network.IpAddressUtils;
import com.valvania.lan.scanner.network.VendorLookup;

public class NetworkAgentService extends Service {

  /**
   * An empty string means no Wi-Fi network has been recorded yet. The first connection after the
   * process starts only stores its SSID and does not notify.
   */
  private static String lastSsid = "";

  private NotificationManager notificationManager;
  private int notificationId = R.string.app_name;
  private IpAddressUtils networkStatus;
  private WifiManager wifiManager;
  private BroadcastReceiver networkReceiver;
  /**
   * Once posted, this reposts itself every 10000 ms until onDestroy removes it. Each tick
   * increments aliveCount and calls lookupVendor with an empty string.
   */
  private Runnable heartbeat = new Runnable() {
    @Override
    public void run() {
      if (debug) {
        Log.i(logTag, "alive ! " + aliveCount);
      }
      aliveCount++;
      VendorLookup.lookupVendor("");
      handler.postDelayed(this, 10000);
    }
  };
  private Handler handler = new Handler();
  private String logTag = "NetworkAgentService";
  /**
   * While this is false, all logging and the heartbeat are skipped.
   */
  private boolean debug = false;
  private ConnectivityManager connectivityManager;

  static String getLastSsid() {
    return lastSsid;
  }

  /**
   * Returns its argument. The receiver ignores the return value.
   */
  static String setLastSsid(String ssid) {
    lastSsid = ssid;
    return ssid;
  }

  /**
   * Also stores the WifiManager in the field as a side effect. It returns null only when the
   * system service is unavailable.
   */
  private String getCurrentSsid() {
    wifiManager = (WifiManager) getApplicationContext()
        .getSystemService(Context.WIFI_SERVICE);
    String ssid = null;
    if (wifiManager != null) {
      WifiInfo wifiInfo = wifiManager.getConnectionInfo();
      // Android reports most SSIDs wrapped in double quotes, so "\"Office\"" becomes Office before
      // it is compared with lastSsid.
      ssid = wifiInfo.getSSID().replace("\"", "");
      if (debug) {
        String strInfo = "ssid:" + ssid;
        strInfo = "bssid:" + wifiInfo.getBSSID();
      }
    }
    return ssid;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @TargetApi(26)
  @Override
  public void onCreate() {
    notificationManager = (NotificationManager) getSystemService(
        Context.NOTIFICATION_SERVICE);
    connectivityManager  =(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    // This receiver is registered for both NETWORK_STATE_CHANGED_ACTION and CONNECTIVITY_ACTION,
    // so one connection can arrive twice. The second event finds lastSsid already equal to the
    // current SSID and does not notify again.
    networkReceiver = new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // Only a connected Wi-Fi network gets past this check. Mobile data and disconnects leave
        // lastSsid unchanged, so Office, then mobile, then Cafe still notifies when Cafe connects.
        if (activeNetInfo != null &&
            activeNetInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED &&
            activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
          String ssid = getCurrentSsid();
          if (ssid != null) {
            if (debug) {
              Log.i(logTag, "--------------------------------");
              Log.i(logTag, "       AP SSID:" + ssid);
            }
            // Trace: last "" and new "Home" stores Home with no notification. Last "Home" and new
            // "home" match case-insensitively, so no notification. Last "Home" and new "Cafe"
            // shows the notification unless it is suppressed.
            if (!getLastSsid().equalsIgnoreCase("")) {
              if (!getLastSsid().equalsIgnoreCase(ssid)) {
                if (debug) {
                  String strInfo = "       Prev SSID:" + getLastSsid();
                }
                boolean notificationSuppressed = PreferenceManager
                    .getDefaultSharedPreferences(context)
                    .getBoolean("disabled_notification", false);
                if (!notificationSuppressed) {
                  showWifiNotification();
                }
              }
            }
            // Runs whether or not a notification was shown, so the next event is compared against
            // the current network.
            setLastSsid(ssid);

            if (debug) {
              Log.i(logTag, "--------------------------------");
            }
          }
        }
      }
    };
    IntentFilter intentFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    registerReceiver(networkReceiver, intentFilter);

    // This one instance supplies ipAddress and ssid to both the foreground notification and
    // showWifiNotification.
    networkStatus = new IpAddressUtils(this, false);

    // The PendingIntent to launch our activity if the user selects this
    // notification
    PendingIntent contentIntent = PendingIntent.getActivity(this,
        0, new Intent(this, ActivityDiscovery.class),
        PendingIntent.FLAG_UPDATE_CURRENT);

    // Set the info for the views that show in the notification panel.
    Notification notification = null;

    // The channel id and the notification id 123 are shared with showWifiNotification. Its
    // notify(123) call therefore replaces this foreground notification.
    String channelId = "123";
    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Channels exist from Android 8 (O) on; older devices take the plain builder below.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Creating a channel that already exists does not fail, which is why both onCreate and
      // showWifiNotification can call this.
      NotificationChannel channel = new NotificationChannel(channelId,
          getText(R.string.app_name),
          NotificationManager.IMPORTANCE_HIGH);
      mNotificationManager.createNotificationChannel(channel);
    }

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      Notification.Builder builder = new Notification.Builder(this);


      builder.setAutoCancel(true);
      builder.setTicker(this.getText(R.string.app_name));
      if( networkStatus.ipAddress.equals("0.0.0.0")) {
        builder.setContentTitle("Network Scanner Agent");
      } else {
        String title  = "\uD83D\uDD39" + networkStatus.ipAddress;
        builder.setContentTitle(title);
      }
      builder.setContentText(this.getText(R.string.app_name));
      builder.setSmallIcon(R.drawable.icon_small);
      builder.setContentIntent(contentIntent);
      builder.setOngoing(false);
      // A null ssid is shown as "SSID:" with nothing after it.
      builder.setSubText("SSID:"+ (networkStatus.ssid !=null?networkStatus.ssid:""));

      builder.build();

      notification = builder.build();


    }else{

      NotificationCompat.Builder builder = new NotificationCompat.Builder(this,channelId);

      builder.setAutoCancel(true);
      builder.setTicker(this.getText(R.string.app_name));
      if( networkStatus.ipAddress.equals("0.0.0.0")) {
        builder.setContentTitle("Network Scanner Agent");
      } else {
        String title  = "\uD83D\uDD39" + networkStatus.ipAddress;
        builder.setContentTitle(title);
      }
      builder.setContentText(this.getText(R.string.app_name));
      builder.setSmallIcon(R.drawable.icon_small);
      builder.setContentIntent(contentIntent);
      builder.setOngoing(false);
      builder.setSubText("SSID:"+ (networkStatus.ssid !=null?networkStatus.ssid:""));

      builder.build();

      notification = builder.build();

    }

    try {
      // Promotes the service to the foreground with the notification built above. The id passed
      // here must be non-zero.
      startForeground(123, notification);
    } catch (NullPointerException e) {
      e.printStackTrace();
    }

  }

  @Override
  public void onDestroy() {
    notificationManager.cancel(notificationId);
    // Only unregisters when onCreate got far enough to create the receiver.
    if (networkReceiver != null) {
      unregisterReceiver(networkReceiver);
    }
    if (heartbeat != null) {
      handler.removeCallbacks(heartbeat);
    }
    super.onDestroy();
  }

  @TargetApi(26)
  private void showWifiNotification() {
    // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this request, while onCreate's
    // FLAG_UPDATE_CURRENT keeps the existing one and updates its extras.
    CharSequence text = this.getText(R.string.wifi_scan_again);
    PendingIntent contentIntent = PendingIntent.getActivity(this,
        0, new Intent(this, ActivityDiscovery.class), PendingIntent.FLAG_CANCEL_CURRENT);

    // Set the info for the views that show in the notification panel.
    Notification notification = null;

    String channelId = "123";
    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Channels exist from Android 8 (O) on; older devices take the plain builder below.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(channelId,
          this.getText(R.string.app_name),
          NotificationManager.IMPORTANCE_HIGH);
      mNotificationManager.createNotificationChannel(channel);
    }

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      Notification.Builder builder = new Notification.Builder(this);

      builder.setAutoCancel(true);
      builder.setTicker(this.getText(R.string.wifi_connection_changed));
      if( networkStatus.ipAddress.equals("0.0.0.0")) {
        builder.setContentTitle("\uD83D\uDD14" + this.getText(R.string.wifi_connection_changed));
      } else {
        builder.setContentTitle("\uD83D\uDD14" + this.getText(R.string.wifi_connection_changed) + "\uD83D\uDD39" +networkStatus.ipAddress);
      }

      builder.setContentText(text);
      builder.setSmallIcon(R.drawable.icon_small);
      builder.setContentIntent(contentIntent);
      builder.setOngoing(false);
      builder.setSubText("SSID:"+ (networkStatus.ssid !=null?networkStatus.ssid:""));

      // The OK action and the notification body share one intent, so both open ActivityDiscovery.
      builder.addAction(R.drawable.cake_icon, getString(R.string.btn_ok),contentIntent);

      builder.build();

      notification = builder.build();


    }else{

      NotificationCompat.Builder builder = new NotificationCompat.Builder(this,channelId);

      builder.setAutoCancel(true);
      builder.setTicker(this.getText(R.string.wifi_connection_changed));
      if( networkStatus.ipAddress.equals("0.0.0.0")) {
        builder.setContentTitle("\uD83D\uDD14" + this.getText(R.string.wifi_connection_changed));
      } else {
        builder.setContentTitle("\uD83D\uDD14" + this.getText(R.string.wifi_connection_changed) + "\uD83D\uDD39" +networkStatus.ipAddress);
      }
      builder.setContentText(text);
      builder.setSmallIcon(R.drawable.icon_small);
      builder.setContentIntent(contentIntent);
      // On Android 8 and later this notification is ongoing and cannot be swiped away. The
      // older-builder path above sets it as not ongoing.
      builder.setOngoing(true);
      builder.setSubText("SSID:"+ (networkStatus.ssid !=null?networkStatus.ssid:""));
      builder.addAction(R.drawable.icon, getString(R.string.btn_ok),contentIntent);
      builder.build();
      notification = builder.build();

    }

    // Uses the same id as startForeground, so it overwrites the service's notification rather than
    // adding a second one.
    mNotificationManager.notify(123, notification);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (debug) {
      Log.i(logTag, "======================================================");
      Log.i(logTag, "Received start id " + startId + ": " + intent);
      Log.i(logTag, "======================================================");
    }

    // Matches the 10000 ms interval the heartbeat uses when it reposts itself.
    final int ALIVE_CHECK_SPAN = 10000;

    if (debug) {
      handler.postDelayed(heartbeat, ALIVE_CHECK_SPAN);
    }
    // START_STICKY asks the system to recreate the service after it is killed. The redelivered
    // call may then pass a null intent.
    return START_STICKY;
  }

  /**
   * Counts heartbeat ticks and is only used in the debug log.
   */
  private int aliveCount = 0;

}
