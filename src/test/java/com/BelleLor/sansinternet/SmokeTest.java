package com.BelleLor.sansinternet;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void appStarts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(3, app.getResources().getStringArray(R.array.Audio557262_track_files).length);
        app.getAssets().openFd("audio557262_1.wav").close();
    }
}
