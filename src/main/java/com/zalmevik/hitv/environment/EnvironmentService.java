/*
 * Supplies static download sizing and device-state queries: buffer and save-unit sizes chosen from
 * a file's total length, a network connectivity check, and free or total byte counts on external
 * storage or a given path. Each storage figure is a StatFs block count multiplied by the block
 * size, and the external-storage methods first require the state to be mounted, returning 0
 * otherwise. The instance methods return fixed defaults of 0, false or "".
 */
package com.zalmevik.hitv.environment;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class EnvironmentService {
    /**
     * The total size is ignored, so every download reads through the same 8 KB buffer.
     */
    public static int getDownloadBufferSize(long totalFileSize) {
        return 8 * 1024;
    }

    /**
     * Picks how many bytes to collect between saves, growing with file size: a 30 MB file is above
     * 25 MB but not above 60 MB, so it gets 1 MB. Sizes of 0 or below fall into the first tier.
     */
    public static int getDownloadSaveUnitSize(long totalFileSize) {
        if (totalFileSize <= 10 * 1024 * 1024) {
            return 200 * 1024;
        } else if (totalFileSize <= 25 * 1024 * 1024) {
            return 500 * 1024;
        } else if (totalFileSize <= 60 * 1024 * 1024) {
            return 1024 * 1024;
        } else {
            return 1536 * 1024;
        }
    }

    public static int getRandomAccessFileBufferSize() {
        return 8 * 1024;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netWorkInfo = cm.getActiveNetworkInfo();
        // With no active network, the call above returns null, which is reported as disconnected
        // rather than failing.
        if (netWorkInfo != null) {
            return netWorkInfo.isAvailable();
        } else {
            return false;
        }
    }

    public static boolean externalMemoryAvailable() {
        // Only the fully mounted state counts; any other state makes both external-size methods
        // return 0.
        return android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
    }

    public static long getTotalExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            // The block count is a long, so the product is computed in long; for example,
            // 2,000,000 blocks of 4096 bytes give about 8.2 GB.
            return totalBlocks * blockSize;
        } else {
            return 0;
        }
    }

    public static long getAvailableExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            return availableBlocks * blockSize;
        } else {
            return 0;
        }
    }

    public static long getAvailableMemorySize(String location) {
        // The location is passed straight to StatFs, so it must be an existing path; nothing
        // checks it here.
        StatFs stat = new StatFs(location);
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    public static String getSdkVersion() {
        // Null and empty SDK strings both come back as "", so callers never receive null.
        if (Build.VERSION.SDK == null || Build.VERSION.SDK.equals("")) {
            return "";
        }
        return Build.VERSION.SDK;
    }

    public long getAndroidDataAvailableMemorySize() {
        return 0;
    }

    public long getAndroidDataStorageLeftSize() {
        return 0;
    }

    public long getAppDownloadDirLeftSize() {
        return 0;
    }

    public long getAppDownloadDirMaxSize() {
        return 0;
    }

    public String getAppDownloadPathInSdcard() {
        return "";
    }

    public long getAppDownloadStorageLeftSize() {
        return 0;
    }

    public long getAvailableStorageSizeForAppDownload() {
        return 0;
    }

    public long getMntSdcardAvailableMemorySize() {
        return 0;
    }

    public long getMntSdcardStorageLeftSize() {
        return 0;
    }

    public boolean isDownloadToDataFiles() {
        return false;
    }

    public boolean isSmartTVDevice() {
        return false;
    }
}
