/*
 * Shows a progress dialog for about three quarters of a second, then asks the discovery screen,
 * through a local broadcast, to show its ad once loaded. onPreExecute builds and shows the dialog
 * on the UI thread, doInBackground only sleeps and publishes progress, and onPostExecute dismisses
 * the dialog. The Cancel button and onPostExecute share the cancelled flag, so pressing Cancel
 * closes the dialog early and stops the broadcast.
 */
package com.valvania.lan.scanner.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valvania.lan.scanner.R;

import java.net.URL;

public class AdDelayTask extends AsyncTask<URL, Integer, String> {

	private Activity activity;
	private final CharSequence message = "Showing ads...";
	private int maxProgress = 10;
	private ProgressDialog progressDialog;
	private String successResult = "ok";
	private boolean cancelled = false;
	

	public AdDelayTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected String doInBackground(URL... arg0) {

		// Runs for i = 0 to 10, which is eleven 70 ms sleeps or about 770 ms in all, and publishes
		// the values 1 through 11.
		for(int i=0; i <= maxProgress; i++){
			try {
				Thread.sleep(70);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			int percentComplete = i + 1;
			publishProgress(percentComplete);
		}

		return successResult;
	}

	@Override
	protected void onPostExecute(String result) {
		// A destroyed activity has taken its dialog's window with it; nothing is left to dismiss
		// or to show the ad on.
		if (activity.isDestroyed()) {
			return;
		}

		// doInBackground always returns successResult, so a live activity's dialog is always
		// dismissed here.
		if(result.equals(successResult)){
			progressDialog.dismiss();
			if(!cancelled){
				LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.valvania.lan.scanner.ActivityDiscovery").putExtra("show_when_loaded", true));
			}
		}

		super.onPostExecute(result);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		this.progressDialog.setProgress(values[0]);
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPreExecute() {
		

		this.progressDialog = new ProgressDialog(activity);
		this.progressDialog.setTitle(activity.getResources().getString(R.string.app_name));
		this.progressDialog.setMessage(message);
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		this.progressDialog.setProgress(0);
		this.progressDialog.setMax(maxProgress);
		// The back key can't close the dialog, so the Cancel button below is the user's only way
		// to leave early.
		this.progressDialog.setCancelable(false);
		this.progressDialog.setButton("Cancel", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				progressDialog.dismiss() ;
				// Read later in onPostExecute, which skips the broadcast when it is set.
				cancelled = true;
			}});
		this.progressDialog.show();
		
		
		super.onPreExecute();
	}

	

}
