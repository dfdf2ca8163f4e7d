package com.BelleLor.sansinternet;

import android.os.AsyncTask;

/** Common type of the three metadata tasks; the screens keep the running one to cancel it. */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {
}
