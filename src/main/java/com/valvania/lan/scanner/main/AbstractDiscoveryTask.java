/*
 * Base AsyncTask that drives the discovery screen's progress UI while a subclass scans an IP range
 * and publishes HostBean results. setRange must be called before execute, since onPreExecute
 * derives rangeSize from startIp and endIp, shows the info panel and sizes the progress bar. Each
 * published HostBean goes through onProgressUpdate, which adds hosts that have a hardware address
 * to the activity and refreshes the title, counts and bar from hostsDone. onPostExecute or
 * onCancelled hides the panel and clears inProgress, and every callback reaches the activity only
 * through a weak reference.
 */
package com.valvania.lan.scanner.main;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valvania.lan.scanner.R;
import com.valvania.lan.scanner.network.HostBean;
import com.valvania.lan.scanner.network.IpAddressUtils;

import java.lang.ref.WeakReference;
import java.util.Random;

public abstract class AbstractDiscoveryTask extends AsyncTask<Void, HostBean, Void> {
  /**
   * Value pushed to the progress bar on each update, so it must share units with the bar's max.
   */
  protected int hostsDone = 0;
  protected long startIp = 0;
  protected long endIp = 0;
  /**
   * Inclusive host count set in onPreExecute; for example start x.x.x.1 and end x.x.x.254 give
   * 254.
   */
  protected long rangeSize = 0; //調整 max
  protected long baseIp;
  /**
   * When true, the bar max becomes rangeSize plus rangeSize times extraStepFactor; with 254 hosts
   * and factor 2 that is 254 + 508 = 762.
   */
  protected boolean hasExtraSteps = false;
  protected int extraStepFactor = 2;
  /**
   * True from onPreExecute until onPostExecute or onCancelled runs.
   */
  protected boolean inProgress = false;

  private TextView titleText;
  private TextView deviceCountText;
  private ProgressBar progressBar;
  private String tag = "AbstractDiscovery";
  private boolean debug = false;
  /**
   * Weak so the task does not keep a destroyed activity alive; get() can return null, and each
   * callback checks for that.
   */
  protected WeakReference<ActivityDiscovery> discoveryRef;

  //constructor
  public AbstractDiscoveryTask(final ActivityDiscovery discoveryRef) {
    this.discoveryRef = new WeakReference<ActivityDiscovery>(discoveryRef);
  }

  private void hideInfoPanel(ActivityDiscovery discovery) {
    if (discovery.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
    }
    discovery.findViewById(R.id.info_container).setVisibility(View.GONE);
  }

  /**
   * Relies on rangeSize already being computed, so onPreExecute calls it only after that step; the
   * long values are cast to int for the bar.
   */
  private void setupScanViews(ActivityDiscovery discovery) {
    if (discovery.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
    }
    discovery.findViewById(R.id.info_container).setVisibility(View.VISIBLE);
    titleText = discovery.findViewById(R.id.scanTitleText);
    deviceCountText = discovery.findViewById(R.id.info_device_count);
    progressBar = discovery.findViewById(R.id.scanProgressBar);
    if (this.hasExtraSteps) {
      progressBar.setMax((int) this.rangeSize + (int) (this.rangeSize * this.extraStepFactor));
    } else {
      progressBar.setMax((int) this.rangeSize);
    }
    if (debug)
      Log.i(tag, "setDiscoverStartUiHandler()->MAX:" + progressBar.getMax());
  }

  /**
   * baseIp is only stored here, while startIp and endIp feed the rangeSize calculation in
   * onPreExecute.
   */
  public void setRange(long baseIp, long startIp, long endIp) {
    if (debug)
      Log.i(tag, "ip:" + IpAddressUtils.longToIp(baseIp) + ", start:" + IpAddressUtils.longToIp(startIp) + ", end:" + IpAddressUtils.longToIp(endIp));
    this.baseIp = baseIp;
    this.startIp = startIp;
    this.endIp = endIp;
  }

  /**
   * Looks up its own views so it can run before setupScanViews; if called before onPreExecute,
   * rangeSize is still 0 and the bar max becomes 0.
   */
  public void showResolvingUi(ActivityDiscovery discovery) {
    this.titleText = discovery.findViewById(R.id.scanTitleText);
    titleText.setText("Resolving...");
    this.deviceCountText = discovery.findViewById(R.id.info_device_count);
    // Format arguments are alive count, colour, total count, colour; themeMode 1 picks info_ip,
    // any other value picks info_ip_dark.
    deviceCountText.setText(Html.fromHtml(discovery.getString(R.string.net_alive_total_device, 0, ActivityDiscovery.themeMode == 1 ? discovery.getResources().getColor(R.color.info_ip) : discovery.getResources().getColor(R.color.info_ip_dark), 0, ActivityDiscovery.themeMode == 1 ? discovery.getResources().getColor(R.color.info_ip) : discovery.getResources().getColor(R.color.info_ip_dark))));
    this.progressBar = discovery.findViewById(R.id.scanProgressBar);
    if (this.hasExtraSteps) {
      progressBar.setMax((int) this.rangeSize + (int) (this.rangeSize * this.extraStepFactor));
    } else {
      progressBar.setMax((int) this.rangeSize);
    }
    if (debug)
      Log.i(tag, "setProgressbarUiHanlder()->MAX:" + progressBar.getMax());
  }

  @Override
  protected void onPostExecute(Void aVoid) {
    if (discoveryRef != null)  {
      ActivityDiscovery discovery = null;
      try {
        discovery = discoveryRef.get();
      } catch (WindowManager.BadTokenException e) {
        e.printStackTrace();
      }
      if (discovery == null) {return;}

      discovery.setTitle(R.string.app_name);
      discovery.interstitialEnabled = true;
      discovery.onScanFinished(R.string.discover_finished);
      //for analytics only
      Bundle params = new Bundle();
      params.putString("Scan_Progress", "Finish");
      ActivityDiscovery.analytics.logEvent("Status", params);

      // The extra entry is added only when adRemoved is false, more than one host exists and
      // notifications are enabled.
      if (!ActivityDiscovery.adRemoved && discovery.getHostCount() > 1 && discovery.isNotificationsEnabled()) { //Show the ads only when there are at least 2 devices found
        HostBean hb = new HostBean();
        Random r = new Random();
        int randomNumber = r.nextInt(550) + 1;
        if (randomNumber % 3 == 1 || !ActivityDiscovery.isRewardLoaded) {
          int orientation = discovery.getResources().getConfiguration().orientation;
        }
        hb.ipAddress = "0.0.0.0";
        hb.alive = 1;
        discovery.setDetailedView(true);
        hb.hostType = 0;
        hb.hardwareAddress = "Ads";
        hb.nicVendor = "Ads";
        hb.deviceType = 30;
        discovery.addHost(hb, true);
        if (debug) {
          Log.i(tag, "-----------------------------------");
          Log.i(tag, "\t\t\tadd ads from abstract");
          Log.i(tag, "-----------------------------------");
        }
      } else if (discovery.getHostCount() > 499)  {
        discovery.addHost(null, true);
      }

      hideInfoPanel(discovery);
      int index = discovery.scanIndex;
      inProgress = false;
    }
  }

  @Override
  protected void onProgressUpdate(HostBean... values) {
    if (discoveryRef != null) {
      ActivityDiscovery discovery = discoveryRef.get();
      if (discovery == null) {return;}
      if (isCancelled()) {return;}

      // A null value skips the host and text updates, but the bar still advances below.
      if (values[0] != null) {
        // A non-empty hardware address marks a responding host; hardwareAddress must be non-null
        // here.
        if (!values[0].hardwareAddress.equalsIgnoreCase("")) {
          values[0].alive = 1;
          // The first 500 hosts are added with true, any later ones with false.
          if (discovery.getHostCount() < 500) {
            discovery.addHost(values[0], true);
          } else {
            discovery.addHost(values[0], false);
          }
          // Yellow title for a found host, white for an address probed without a hardware address.
          titleText.setTextColor(Color.YELLOW);
          if (debug) {
            Log.i(tag, "IP:" + values[0].ipAddress);
            Log.i(tag, "MAC:" + values[0].hardwareAddress);
          }
        } else {
          titleText.setTextColor(Color.WHITE);
        }

        titleText.setText(discovery.getResources().getString(R.string.btn_discover) + " " + values[0].ipAddress + "...");
        deviceCountText.setText(Html.fromHtml(discovery.getString(R.string.net_alive_total_device, discovery.getAliveDeviceCount(), ActivityDiscovery.themeMode == 1 ? discovery.getResources().getColor(R.color.info_ip) : discovery.getResources().getColor(R.color.info_ip_dark), discovery.getTotalDeviceCount(), ActivityDiscovery.themeMode == 1 ? discovery.getResources().getColor(R.color.info_ip) : discovery.getResources().getColor(R.color.info_ip_dark))));
      }
      // Guards against updates arriving before onPreExecute has sized the range and bound the bar.
      if (this.rangeSize > 0) {
        progressBar.setProgress(hostsDone);
        if (debug)
          Log.i(tag, "hosts_done:" + hostsDone);
      }
    }
  }

  @Override
  protected void onCancelled() {
    if (discoveryRef != null) {
      ActivityDiscovery discovery = discoveryRef.get();
      if (discovery != null) {
        discovery.setTitle(R.string.app_name);
        hideInfoPanel(discovery);
      }
    }
    // Reset even when the activity is gone, so inProgress never stays true after cancellation.
    inProgress = false;
    super.onCancelled();
  }

  @Override
  protected void onPreExecute() {
    // The +1 makes the range inclusive of both ends.
    this.rangeSize = this.endIp - this.startIp + 1;
    inProgress = true;
    if (debug)
      Log.i(tag, "size:" + this.rangeSize);
    if (discoveryRef != null) {
      ActivityDiscovery discovery = discoveryRef.get();
      if (discovery != null) {
        setupScanViews(discovery);
        // Starts each run at zero, since the bar can keep progress from an earlier scan.
        progressBar.setProgress(0);
      }
    }
  }
}
