/*
 * Copies one APK file on a background thread into a folder named after Config.AppName under
 * external storage, showing copy progress on the given progress bar. The bar is reset at
 * construction, shown in onPreExecute, moved after each buffer is written, and hidden when the
 * copy ends. On success the task shows a toast and sends a local broadcast carrying the new path,
 * which BackupFragment's receiver adds to its list. On failure it shows an error toast instead.
 */
package com.tordarel.simpleappmanager.asyntask;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.tordarel.simpleappmanager.R;
import com.tordarel.simpleappmanager.entities.Config;
import com.tordarel.simpleappmanager.fragments.BackupFragment;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BackupApkTask extends AsyncTask<Void, Integer, File> {
    private ProgressBar progressBar;
    private Context activity;
    private File apkFile;
    private String appName;

    public BackupApkTask(Context activity, File apkFile, String name, ProgressBar bar) {
        this.activity = activity;
        this.apkFile = apkFile;
        this.appName = name;
        this.progressBar = bar;
        // Resetting here makes a bar reused from an earlier backup start at zero before this task
        // runs.
        progressBar.setProgress(0);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPostExecute(File newFile) {
        super.onPostExecute(newFile);
        progressBar.setVisibility(View.GONE);
        if (newFile != null) {
            Toasty.success(activity, activity.getString(R.string.apk_file_saved, appName), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(BackupFragment.BACKUP_APK_ACTION);
            intent.putExtra(BackupFragment.EXTRA_PATH, newFile.getPath());
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        } else {
            Toast.makeText(activity, R.string.cannot_backup_apk, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // The value is already a percent from 0 to 100.
        progressBar.setProgress(values[0]);
    }

    @Override
    protected File doInBackground(Void... params) {
        File newFile = null;
        InputStream inStream;
        OutputStream outStream;
        try {
            // The backup keeps the source's file name, so the output stream overwrites any file
            // already at that path.
            newFile = new File(getFilePath(apkFile.getName()));
            long fileSize = apkFile.length();
            long bytesRead = 0;
            inStream = new FileInputStream(apkFile);
            outStream = new FileOutputStream(newFile);
            byte[] buffer = new byte[100 * 1024];
            int size;
            // read returns -1 at end of file, so an empty APK skips the loop and publishes no
            // progress, and the result is then the new empty file.
            while ((size = inStream.read(buffer)) > 0) {
                bytesRead += size;
                outStream.write(buffer, 0, size);
                // This is the percent of bytes copied so far, truncated: for a 256000-byte file
                // the 102400-byte chunks give 40, then 80, then 100.
                int newValue = (int) ((double) bytesRead / fileSize * 100);
                publishProgress(newValue);
            }
            inStream.close();
            outStream.close();
            return newFile;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Copy failed: report no file so the caller shows the error message
        return null;
    }

    /**
     * Creates the backup folder with mkdir if it is absent, which makes only that one level, then
     * returns the folder path joined with the file name.
     */
    private String getFilePath(String filename) {
        File folder = new File(Environment.getExternalStorageDirectory() + File.separator + Config.AppName);
        if (!(folder.exists())) {
            folder.mkdir();
        }
        StringBuilder fPath = new StringBuilder();
        fPath.append(Environment.getExternalStorageDirectory());
        fPath.append(File.separator);
        fPath.append(Config.AppName);
        fPath.append(File.separator);
        fPath.append(filename);
        return fPath.toString();
    }
}
