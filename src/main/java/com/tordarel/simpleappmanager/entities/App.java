/*
 * Builds display data for one installed application from the package manager and its
 * ApplicationInfo: name, icon, package, APK path, flags, size text and first install date. A
 * checked flag lets a list mark the app as selected. equals treats two apps as the same when their
 * name, package, size text, icon, date and path all match.
 */
package com.tordarel.simpleappmanager.entities;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class App {
    public String appName;
    public long sizeInKB;
    public String size;
    public String packageName;
    public Drawable drawable;
    public String installedDate;
    public long firstInstalled;
    public boolean checked = false;
    public String publicSourceDir;
    public int flag;

    public App(PackageManager manager, ApplicationInfo info) {
        flag = info.flags;
        File file = new File(info.publicSourceDir);
        // This counts whole kilobytes, truncated, so a 2047-byte file gives 1.
        sizeInKB = file.length() / 1024;
        try {
            firstInstalled = manager.getPackageInfo(info.packageName, 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } finally {
            SimpleDateFormat sdf1 = new SimpleDateFormat("dd/MM/yyyy");
            installedDate = sdf1.format(new Date(firstInstalled));
        }
        // Below 1024 KB the size reads like "900 KB". From 1024 KB up it is whole megabytes with
        // no space, so 1536 KB becomes "1MB".
        if (sizeInKB < 1024)
            size = sizeInKB + " KB";
        else {
            size = (sizeInKB / 1024) + "MB";
        }
        appName = info.loadLabel(manager).toString();
        packageName = info.packageName;
        drawable = info.loadIcon(manager);
        publicSourceDir = info.publicSourceDir;
    }
    public String getAppName() {
        return appName;
    }

    public String getSize() {
        return size;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public String getInstalledDate() {
        return installedDate;
    }

    public void setChecked(boolean check) {
        this.checked = check;
    }

    public boolean isChecked() {
        return checked;
    }

    public int getFlag() {
        return flag;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPublicSourceDir(String publicSourceDir) {
        this.publicSourceDir = publicSourceDir;
    }

    public String getPublicSourceDir() {
        return publicSourceDir;
    }
    /**
     * The checked state, flags, raw size and install time are not compared.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof App) {
            App another = (App) obj;
            if (this.appName.equals(another.appName) && this.packageName.equals(another.packageName)
            && this.size.equals(another.size) && this.drawable.equals(another.drawable)
            && this.installedDate.equals(another.installedDate) && this.publicSourceDir.equals(another.publicSourceDir)) {
                result = true;
            }
        }
        return result;
    }
}
