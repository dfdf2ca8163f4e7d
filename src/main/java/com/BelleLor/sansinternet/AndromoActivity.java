package com.BelleLor.sansinternet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the player screens: the content-view hook, the toolbar, and Up to a parent screen named in
 * getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether an activity has a parent screen to go Up to. */
    public static class ParentResolver {
        /** navigationStyle is always "material" and does not change the answer. */
        public boolean isReachable(Activity a, String navigationStyle) {
            return a instanceof AndromoActivity && ((AndromoActivity) a).findParentClass() != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            if (isParentReachable()) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /** Runs after the subclass's onCreate, when the music controls have replaced their ViewStub. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        }
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** Sets the screen's layout; called by onCreate right after super.onCreate. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    /** The flag is passed false by every screen and is not read. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = isDetailActivity() ? null : findParentClass();
            if (parent != null) {
                startActivity(new Intent(this, parent)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** color is the toolbar background, baseColor the icon colour; -1 means unset. */
    protected void onToolbarSwatchReady(int color, int baseColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** A detail screen's Up only finishes it. */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** The first listed class that loads and is another Activity (".Name" is package-relative), or null. */
    Class<?> findParentClass() {
        for (String name : getParentClassNamesArray()) {
            try {
                Class<?> c = Class.forName(name.startsWith(".") ? getPackageName() + name : name);
                if (Activity.class.isAssignableFrom(c) && c != getClass()) {
                    return c;
                }
            } catch (ClassNotFoundException e) {
                // not in this build: try the next name
            }
        }
        return null;
    }
}
