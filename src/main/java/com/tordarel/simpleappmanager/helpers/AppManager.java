/*
 * Static helpers stand between the screens and Android. They read the package manager for
 * installed apps and list backup APKs in the folder under external storage named by
 * Config.AppName. They also turn apps and APK files into intents for the uninstaller, the
 * installer, the share sheet, the store and the settings screen. APK files leave the app only as
 * FileProvider content URIs with a read grant. Uninstall and install are started from a fragment,
 * so their results return to it.
 */
package com.tordarel.simpleappmanager.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;

import com.tordarel.simpleappmanager.entities.App;
import com.tordarel.simpleappmanager.entities.Config;
import com.tordarel.simpleappmanager.fragments.BackupFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads installed apps and backup files, and hands apps and APK files on to the system.
 */
public class AppManager {
    /**
     * Shared by the install and share intents so the receiving app treats the URI as an APK.
     */
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
    private static final String STORE_LINK = "https://play.google.com/store/apps/details?id=";

    /**
     * Flags 0 asks for no extra metadata. Every installed package, system ones included, becomes
     * one App in the order the package manager returns them, with no filtering here.
     */
    public static List<App> getAppList(Context context) {
        PackageManager manager = context.getPackageManager();
        List<App> apps = new ArrayList<>();
        for (ApplicationInfo info : manager.getInstalledApplications(0)) {
            apps.add(new App(manager, info));
        }
        return apps;
    }

    /**
     * Only NameNotFoundException means absent; any other failure reaches the caller.
     */
    public static boolean isAppExist(PackageManager manager, String packageName) {
        try {
            manager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The .apk files in the backup folder that BackupApkTask writes; empty when it is missing. */
    public static List<File> getApkFiles() {
        File folder = new File(Environment.getExternalStorageDirectory(), Config.AppName);
        List<File> apkFiles = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                // Only regular files whose name ends in lower-case .apk count; subfolders and
                // other files are skipped, and the list keeps listFiles' unsorted order.
                if (file.isFile() && file.getName().endsWith(".apk")) {
                    apkFiles.add(file);
                }
            }
        }
        return apkFiles;
    }

    /** The result comes back to the fragment's onActivityResult with the given request code. */
    public static void removePackage(Fragment fragment, App app, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:" + app.getPackageName()));
        // Asks the uninstaller to return its result code, which the caller reads to learn whether
        // the app was removed.
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void installApk(Fragment fragment, File apkFile) {
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        // The installer gets a content URI rather than a file path, and the read grant below lets
        // it open that URI. The request code is always BackupFragment.INSTALL_APK_REQUEST, unlike
        // removePackage, which takes the caller's.
        intent.setDataAndType(getFileUri(fragment.getContext(), apkFile), APK_MIME_TYPE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        fragment.startActivityForResult(intent, BackupFragment.INSTALL_APK_REQUEST);
    }

    public static void shareApkFile(Activity activity, File apkFile) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(APK_MIME_TYPE);
        intent.putExtra(Intent.EXTRA_STREAM, getFileUri(activity, apkFile));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chooser is titled with the file name, for example com.example.notes.apk.
        activity.startActivity(Intent.createChooser(intent, apkFile.getName()));
    }

    public static void viewInGooglePlay(Activity activity, String packageName) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }

    public static void openAppInfoActivity(Activity activity, String packageName) {
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + packageName)));
    }

    /** Apps with no launcher entry, such as many system apps, are not started. */
    public static void openApp(Activity activity, String packageName) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            activity.startActivity(intent);
        }
    }

    public static void shareLinkApp(Activity activity, String packageName) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The package name is appended to the store page prefix, giving a web link that needs no
        // store app to open.
        intent.putExtra(Intent.EXTRA_TEXT, STORE_LINK + packageName);
        activity.startActivity(Intent.createChooser(intent, packageName));
    }

    /** From Android 7 on, a file handed to another app must go through the manifest's FileProvider. */
    private static Uri getFileUri(Context context, File file) {
        // The authority must match a provider declared in the manifest and the file must lie under
        // its configured paths; otherwise getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
