package com.BelleLor.sansinternet;

/** One entry of an audio cache map: a track URL, its cached file and its status. */
public class CacheItem {

    /** Status of an item: the cache's download states and the screens' playback states. */
    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String key = "";        // the URL
    public String path = "";       // absolute path of the cached file, "" when none is recorded
    public boolean cached;         // the file is in the cache
    public CacheStatus status = CacheStatus.NONE;
    public int progress;           // saved playback position, ms

    /** A fresh blank item: not cached, no path, status NONE. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.key = key;
        item.path = path;
        item.cached = cached;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
