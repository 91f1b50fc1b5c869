package com.tordarel.simpleappmanager.entities;

public class Config {
    /**
     * Also the name of the backup folder that BackupApkTask writes to.
     */
    public static final String AppName = "Simple Uninstaller";
}
