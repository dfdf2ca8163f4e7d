package com.BelleLor.sansinternet;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

/** Network and cache-storage state, read through the application context. */
public final class NetworkState {

    private NetworkState() {
    }

    /** The active network is connected. */
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) SansInternetApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }

    /** The volume holding the cache directory is mounted and writable. */
    public static boolean isAutoCacheAllowed() {
        Context context = SansInternetApp.getAppContext();
        File external = context.getExternalFilesDir(null);
        if (external != null) {
            return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(external)) && external.canWrite();
        }
        return context.getFilesDir().canWrite();
    }

    public static boolean isDownloadAllowed() {
        return isConnected() && isAutoCacheAllowed();
    }
}
