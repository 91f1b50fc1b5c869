package com.tordarel.simpleappmanager.entities;

public class Config {
    /**
     * Same text as the folder name hard-coded in BackupApkTask.
     */
    public static final String AppName = "Simple Uninstaller";
}
