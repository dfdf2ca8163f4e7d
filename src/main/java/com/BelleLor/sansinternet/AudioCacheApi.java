package com.BelleLor.sansinternet;

/** What the screens call on the bound AudioCacheService. Keys are track URLs. */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChange(String key, CacheItem.CacheStatus status);
    }

    boolean download(String from);

    boolean deleteFromCache(String from);

    CacheItem getCacheItem(String from);

    boolean isTracked(String from);

    boolean isInCache(String from);

    String getCachePath(String keyOrPath);

    /** Stores the playback position (ms) of a tracked item. */
    void setProgress(String from, int positionMs);

    void setStatus(String from, CacheItem.CacheStatus status);

    void setCached(String from, boolean inCache);

    void cancelDownload(String from);

    void selectFile(String filename);

    void mergeCache(String filename);
}
