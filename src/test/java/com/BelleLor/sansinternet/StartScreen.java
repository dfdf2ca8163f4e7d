/*
 * Boots the activity named by the "screen" system property in Robolectric, lays out its list at
 * 1080×1920 and prints the title, each laid-out row with a current mark, the now-playing title,
 * the time labels and whether play and pause are visible. Before the activity starts, it creates
 * AudioService and AudioCacheService and hands their binders to the shadow application, so the
 * activity's bind calls reach real instances. The printed text is the output; the only assertion
 * is a non-null title.
 */
package com.BelleLor.sansinternet;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's starter: opens the screen named by -Dscreen (default Audio557262) in the Robolectric host and
 * prints what it shows. The host's part is to create the services the screen binds.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // AudioService is bound with a START action intent: it is the default; the cache service by its class.
        Service audio = Robolectric.buildService(AudioService.class).create().get();
        Service cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Matched by component alone, so any bind that resolves to AudioService gets this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(null));
        // Matched on this exact intent together with the component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        String name = System.getProperty("screen", "Audio557262");
        // The name is looked up in the app's package; an unknown name throws
        // ClassNotFoundException.
        Class<? extends Activity> screen =
                (Class<? extends Activity>) Class.forName("com.BelleLor.sansinternet." + name);
        Activity a = Robolectric.buildActivity(screen).setup().get();
        // Runs main-thread work posted during setup, such as service connection callbacks, before
        // any view is read.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder out = new StringBuilder("== " + name + ": " + a.getTitle() + "\n");
        RecyclerView list = a.findViewById(R.id.recycler);
        // Without a window nothing lays the list out, so measure and layout are done by hand;
        // otherwise the RecyclerView would have no children to print.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Only rows laid out within the 1920-pixel height are children, so a long list prints just
        // its first screenful.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            out.append(String.format("  row %d: %s%s%n", i, text(row, R.id.row_title),
                    row.isActivated() ? "  (current)" : ""));
        }
        out.append("  now playing: ").append(text(a.findViewById(android.R.id.content), R.id.track_title))
                .append("\n  time: ").append(text(a.findViewById(android.R.id.content), R.id.time_current))
                .append(" / ").append(text(a.findViewById(android.R.id.content), R.id.time_total))
                .append("\n  play button ").append(shown(a, R.id.play)).append(", pause button ")
                .append(shown(a, R.id.pause)).append('\n');
        System.out.print(out);
        assertNotNull(a.getTitle());
    }

    private static String text(View root, int id) {
        View v = root.findViewById(id);
        // "-" stands for a view that is missing or is not a TextView.
        return v instanceof TextView ? String.valueOf(((TextView) v).getText()) : "-";
    }

    private static String shown(Activity a, int id) {
        View v = a.findViewById(id);
        // A missing view counts as hidden, as do both INVISIBLE and GONE.
        return v != null && v.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
