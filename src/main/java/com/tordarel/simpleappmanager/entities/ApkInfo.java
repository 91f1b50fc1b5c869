/*
 * Holds display data for one APK file: its icon, name, size text, package name and whether that
 * package is installed.
 */
package com.tordarel.simpleappmanager.entities;

import android.graphics.drawable.Drawable;

public class ApkInfo {
    public Drawable icon;
    public String name;
    public String size;
    public String packageName;
    public boolean isInstalled;

    public ApkInfo(Drawable icon, String name, String size, String packageName, boolean isInstalled) {
        this.icon = icon;
        this.name = name;
        this.size = size;
        this.packageName = packageName;
        this.isInstalled = isInstalled;
    }
}
