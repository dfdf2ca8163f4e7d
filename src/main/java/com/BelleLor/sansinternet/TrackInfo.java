package com.BelleLor.sansinternet;

/** Tags of a file; the status fields stay 0. */
public class TrackInfo extends TrackMetadata {
    public String artist = "", album = "", year = "";
}
