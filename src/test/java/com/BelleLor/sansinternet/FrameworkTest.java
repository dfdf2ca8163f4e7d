/*
 * Robolectric tests of three view and navigation pieces: how AspectRatioImageView sizes itself
 * against an anchor view, how PlaylistAdapter binds rows and reports clicks and context menus, and
 * how an AndromoActivity subclass handles Up through its list of parent class names. Each test
 * builds a plain or custom activity with Robolectric, attaches views or menu items, then runs a
 * measure pass or idles the main looper before it reads results. The adapter tests share one
 * pattern: build a Playlist from a screen's four resource arrays, set the current index and player
 * state, then read the bound rows.
 */
package com.BelleLor.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FrameworkTest {

    /** Job 4: an image view inside a 400x300 anchor, one capped to half the anchor's width. */
    @Test
    public void aspectRatioImageViewKeepsDrawableRatioWithinAnchor() {
        // setup() runs the activity through create, start and resume, so it can serve as a context
        // and a content holder.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout anchor = new FrameLayout(activity);
        // The arivMeasureAnchor attribute below refers to this id, and the expected 200 width is
        // half of this frame's 400.
        anchor.setId(R.id.contentAdLayout);
        anchor.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        // Adjusts both sides, measured against the anchor with a 0.5 width ratio, so its box is at
        // most 200x300.
        AspectRatioImageView both = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.arivAdjust, "width|height")
                .addAttribute(R.attr.arivMeasureAnchor, "@id/contentAdLayout")
                .addAttribute(R.attr.arivWidthRatio, "0.5").build());
        // No anchor or ratio, so only the height offered by the parent decides its size.
        AspectRatioImageView heightOnly = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.arivAdjust, "height").build());
        for (AspectRatioImageView view : new AspectRatioImageView[] {both, heightOnly}) {
            // An intrinsic size of 100x50 gives the 2:1 ratio that both views must keep.
            ShapeDrawable drawable = new ShapeDrawable();
            drawable.setIntrinsicWidth(100);
            drawable.setIntrinsicHeight(50);
            view.setImageDrawable(drawable);
            // MATCH_PARENT offers each child the anchor's full 400x300.
            anchor.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Only measured sizes are read, so an EXACTLY measure pass is enough and no layout pass is
        // run.
        anchor.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));

        // 400x300 capped to 200 wide: a 2:1 drawable fits at 200x100.
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());
        // Height kept at 300, width follows the ratio.
        assertEquals(600, heightOnly.getMeasuredWidth());
        // The 600 width is 300 times the 2:1 ratio, and it is not clipped to the anchor's 400.
        assertEquals(300, heightOnly.getMeasuredHeight());
    }

    /** Job 5: a screen's list of a playlist: rows, current-row indicator, click and context menu. */
    @Test
    public void adapterListsRowsAndReportsClickAndContextMenu() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        // Making the recycler the content view lets it be laid out so it creates child rows.
        activity.setContentView(recycler);
        // The playlist comes from the files, titles, descriptions and types arrays of screen
        // Audio557262, which must line up index by index.
        Playlist playlist = new Playlist.PlaylistExpander("p", "Audio557262")
                .addTracks(activity, R.array.Audio557262_track_files, R.array.Audio557262_track_titles,
                        R.array.Audio557262_track_descriptions, R.array.Audio557262_track_types)
                .build();
        // Row 1 is current and Playing, so only its indicator should show the play icon.
        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.PlayerState.Playing;
        final List<Integer> clicks = new ArrayList<>();
        final List<Integer> menus = new ArrayList<>();
        // One local object implements both listener interfaces, so it is passed as the click
        // listener and as the menu listener.
        class Screen implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
            @Override
            public void onItemClick(int position) {
                clicks.add(position);
            }

            @Override
            public void onCreateItemContextMenu(ContextMenu menu, int position) {
                menus.add(position);
                // The menu item's id carries the row position.
                menu.add(0, position, 0, R.string.audio_context_menu_track_info);
            }
        }
        Screen screen = new Screen();
        recycler.setAdapter(new PlaylistAdapter(activity, screen, screen, playlist,
                R.layout.audio_list_row_audio557262));
        // Idling the main looper runs the queued layout, so rows exist and are bound before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();

        // Three rows, which matches the three tracks in the Audio557262 arrays.
        assertEquals(3, recycler.getChildCount());
        assertEquals("Tone Two", ((TextView) recycler.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
        ImageView current = (ImageView) recycler.getChildAt(1).findViewById(R.id.row_indicator);
        assertEquals(View.VISIBLE, current.getVisibility());
        // getCreatedFromResId tells which resource the indicator drawable was loaded from.
        assertEquals(android.R.drawable.ic_media_play, shadowOf(current.getDrawable()).getCreatedFromResId());
        // Rows that are not current keep their indicator INVISIBLE rather than GONE, so row height
        // does not change.
        assertEquals(View.INVISIBLE, recycler.getChildAt(0).findViewById(R.id.row_indicator).getVisibility());

        // Clicking the third row must report adapter position 2.
        recycler.getChildAt(2).performClick();
        assertEquals(2, (int) clicks.get(0));
        // performLongClick returns true when the long click was handled, here by opening the row's
        // context menu.
        assertTrue(recycler.getChildAt(0).performLongClick());
        assertEquals(0, (int) menus.get(0));
    }

    /** The current row's indicator follows the player: pause when paused, hidden when stopped. */
    @Test
    public void currentRowIndicatorFollowsPlayerState() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(recycler);
        Playlist playlist = new Playlist.PlaylistExpander("p", "Audio557952")
                .addTracks(activity, R.array.Audio557952_track_files, R.array.Audio557952_track_titles,
                        R.array.Audio557952_track_descriptions, R.array.Audio557952_track_types)
                .build();
        playlist.setCurrentIndex(0);
        playlist.playerState = AudioService.PlayerState.Paused;
        // Null listeners are enough because this test never clicks.
        PlaylistAdapter adapter = new PlaylistAdapter(activity, null, null, playlist,
                R.layout.audio_list_row_audio557952);
        recycler.setAdapter(adapter);
        shadowOf(Looper.getMainLooper()).idle();
        ImageView indicator = (ImageView) recycler.getChildAt(0).findViewById(R.id.row_indicator);
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(indicator.getDrawable()).getCreatedFromResId());

        // Changing the state alone does nothing to the screen, so notifyDataSetChanged and an idle
        // are needed to rebind the rows.
        playlist.playerState = AudioService.PlayerState.Stopped;
        adapter.notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        // The row is looked up again because rebinding may give it a different view.
        indicator = (ImageView) recycler.getChildAt(0).findViewById(R.id.row_indicator);
        assertEquals(View.INVISIBLE, indicator.getVisibility());
    }

    /**
     * Plain activity that serves only as the expected Up target.
     */
    public static class ParentScreen extends Activity {
    }

    /** A screen whose parent list names a missing class, itself, then a real parent. */
    public static class ChildScreen extends AndromoActivity {
        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        public String[] getParentClassNamesArray() {
            // Names starting with "." are resolved against the package, as the expected
            // ParentScreen target shows. The first name has no class and the second is this screen
            // itself, so Up must skip both and reach the third.
            return new String[] {"com.example.NoSuchScreen", ".FrameworkTest$ChildScreen",
                    ".FrameworkTest$ParentScreen"};
        }

        @Override
        protected boolean isParentReachable() {
            // Reachability is delegated to ParentResolver with the "material" argument.
            return new ParentResolver().isReachable(this, "material");
        }
    }

    /** Up goes to the first loadable other activity of the parent list and finishes the screen. */
    @Test
    public void upGoesToFirstLoadableParent() {
        ChildScreen screen = Robolectric.buildActivity(ChildScreen.class).setup().get();
        // The home-as-up option must be on, which shows that a parent was found at creation.
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // A menu item with android.R.id.home stands in for pressing Up, and true means it was
        // handled.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        // The shadow records the intent given to startActivity.
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(ParentScreen.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP with SINGLE_TOP brings an existing parent instance to the top instead of
        // stacking a new one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, up.getFlags());
        assertTrue(screen.isFinishing());
    }
}
