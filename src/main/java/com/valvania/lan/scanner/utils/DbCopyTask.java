/*
 * Copies bundled SQLite databases out of zipped assets into the app's files directory, then
 * records the installed version in the default shared preferences. doInBackground decides for each
 * database whether its archive needs extracting, starts one thread per archive and joins them all.
 * onPostExecute then hides the indeterminate progress indicator and stores the versionCode. The
 * activity is held through a weak reference, so the work is skipped if the activity has been
 * collected.
 */
package com.valvania.lan.scanner.utils;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DbCopyTask extends AsyncTask<Void, String, Void> {

    /**
     * Held weakly so the task does not keep the activity alive, and read again in each callback.
     */
    protected WeakReference<Activity> activityRef;
    private String logTag = "DbCopy";
    /**
     * Only gates the Log.i messages; it starts false and nothing shown sets it.
     */
    private boolean verbose = false;
    /**
     * When true, nic_ref and port_services are extracted again even if their .db files already
     * exist.
     */
    private boolean force = false;

    public DbCopyTask(Activity activity, boolean force) {
        this.force = force;
        activityRef = new WeakReference<Activity>(activity);

        if (activityRef != null) {
            Activity activity1 = activityRef.get();
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {

        try {
            if (activityRef != null) {
                final Activity activity = activityRef.get();
                // With no activity there is nowhere to copy into, so the task ends here, and
                // onPostExecute will find no activity either.
                if (activity == null) {
                    return null;
                }
                String mFilePath;
                ContextWrapper c = new ContextWrapper(activity.getApplicationContext());
                // The trailing slash lets file names be appended directly, as in the files
                // directory path plus "nic_ref.db".
                mFilePath = c.getFilesDir().getAbsolutePath() + "/";
                File nicRefFile = new File(mFilePath + "nic_ref.db");
                List<Thread> copies = new ArrayList<Thread>();

                if (!nicRefFile.exists() || force) {
                    // Each archive is extracted on its own thread, and doInBackground waits for all
                    // of them, so onPostExecute runs once the files are written. These threads hold
                    // the activity strongly until they finish.
                    copies.add(new Thread() {
                        public void run() {
                            try {
                                ContextWrapper c = new ContextWrapper(activity.getApplicationContext());
                                String mFilePath = c.getFilesDir().getAbsolutePath() + "/";

                                if (verbose) {
                                    Log.i(logTag, "Copying nic_ref.db to " + mFilePath);
                                }
                                ZipAssetExtractor.extractZipFromAssets(activity, "nic_ref.zip", mFilePath, true);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                File portServicesFile = new File(mFilePath + "port_services.db");
                if (!portServicesFile.exists() || force) {
                    copies.add(new Thread() {
                        public void run() {
                            try {
                                ContextWrapper c = new ContextWrapper(activity.getApplicationContext());
                                String mFilePath = c.getFilesDir().getAbsolutePath() + "/";

                                if (verbose) {
                                    Log.i(logTag, "Copying port_services.db to " + mFilePath);
                                }
                                ZipAssetExtractor.extractZipFromAssets(activity, "port_services.zip", mFilePath, true);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                File nickSaveFile = new File(mFilePath + "nick_save.db");
                // Unlike the other two checks, this one ignores force, so an existing nick_save.db
                // is never replaced by this task.
                if (!nickSaveFile.exists()) {
                    if (verbose) {
                        Log.i(logTag, "Copying nick_save.db ...");
                    }
                    copies.add(new Thread() {
                        public void run() {
                            try {
                                ContextWrapper c = new ContextWrapper(activity.getApplicationContext());
                                String mFilePath = c.getFilesDir().getAbsolutePath() + "/";
                                ZipAssetExtractor.extractZipFromAssets(activity, "nick_save.zip", mFilePath, true);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                // Every thread is started before any is joined, so the extractions run in
                // parallel; joining inside the same loop would run them one after another.
                for (Thread copy : copies) {
                    copy.start();
                }
                // join can throw InterruptedException; the outer catch then cancels the task, and
                // AsyncTask calls onCancelled instead of onPostExecute, so resetdb is not updated.
                for (Thread copy : copies) {
                    copy.join();
                }
            }
        } catch (Exception e) {
            // Any exception from this thread ends up here, such as a failed files directory
            // lookup. IOExceptions raised inside the extraction threads are only printed and do
            // not cancel the task.
            cancel(true);
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(String... result) {
    }

    @Override
    protected void onCancelled() {
        if (activityRef != null) {
            Activity activity = activityRef.get();
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        if (activityRef != null) {
            Activity activity = activityRef.get();
            if (activity != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplication());

                // Turns off the indeterminate progress indicator in the activity's title bar.
                activity.setProgressBarIndeterminateVisibility(false);
                try {
                    SharedPreferences.Editor settingsEditor = prefs.edit();
                    // Records the installed versionCode under resetdb once extraction has
                    // finished. If the package lookup fails, the previous value stays.
                    settingsEditor.putInt("resetdb", activity.getPackageManager().getPackageInfo("com.valvania.lan.scanner", 0).versionCode);
                    // commit writes synchronously on the UI thread, and its result is not checked.
                    settingsEditor.commit();
                } catch (PackageManager.NameNotFoundException ex) {
                    ex.getMessage();
                }
            }
        }
    }

    @Override
    protected void onPreExecute() {
    }
}
