/*
 * Base activity for the screens, which supply the layout, toolbar, parent and analytics answers
 * through abstract methods that the base calls at fixed lifecycle points. onCreate sets the layout
 * and configures the support action bar. onPostCreate passes the theme colour and queues the ad
 * load, which onDestroy removes if it has not run. The Up button resolves a parent through
 * ParentChecker, which checks each candidate class name against the package manager.
 */
package com.mivorio.dev657132.app931897;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: sets the content view through the setContentView() hook, sets up
 * the action bar from the theme, hands the toolbar colour to the screen once its views exist,
 * loads the ad after the first layout pass and navigates Up to a declared parent screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /**
     * Bound to the main looper, so a posted runnable runs later on the UI thread.
     */
    private final Handler adHandler = new Handler(Looper.getMainLooper());

    /**
     * One instance per activity, so onDestroy can remove exactly the runnable that onPostCreate
     * posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the action bar calls below.
        setContentView();
        if (isToolbarEnabled()) {
            // The Up arrow shows only when the screen reports its parent as reachable; otherwise
            // the bar is still shown, without the arrow.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        } else {
            getSupportActionBar().hide();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the screen's onCreate, once its controls stub has been inflated.
        if (isToolbarEnabled()) {
            // The swatch is the theme's colorPrimary; screens without a toolbar never get this
            // call.
            onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
        }
        // Posted, not called, so onDelayedAdLoad runs later on the main thread rather than inside
        // onPostCreate.
        adHandler.post(delayedAdLoad);
    }

    @Override
    protected void onDestroy() {
        // Removes an ad load still in the queue so it never runs on a destroyed activity; a load
        // that already ran is unaffected.
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up button is handled here; other items get the default handling.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        // Up goes to the first declared parent; with none, the screen just finishes.
        String parent = ParentChecker.findParent(this);
        if (parent != null) {
            // If the parent already runs in this task, CLEAR_TOP closes the activities above it
            // rather than stacking a second parent on top.
            startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        // finish runs in both cases, so this screen leaves the stack even when no parent was
        // found.
        finish();
        return true;
    }

    /** Sets the action bar title. */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** The base adds no items of its own, so addBaseItems changes nothing. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        // Delegates to the platform's onCreateOptionsMenu, whose return value decides whether the
        // menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    /** Called once, after the first layout pass. */
    public void onDelayedAdLoad() {
    }

    /** Calls setContentView(int) with the screen's layout. */
    protected abstract void setContentView();

    /**
     * swatchColor is the background of the music controls and textColor their tint; -1 means
     * none (the controls keep their background, the screen takes the tint from its theme).
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isParentReachable();

    /** Fully qualified class names of the parent screens. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    /** Tells whether a screen has a parent screen declared in this app's manifest. */
    public static class ParentChecker {
        /** The style does not change the result. */
        public boolean isReachable(MivorioActivity activity, String style) {
            return findParent(activity) != null;
        }

        /** The first parent class name that is a declared activity other than activity itself. */
        static String findParent(MivorioActivity activity) {
            // Candidates are tried in array order, so the array's order sets the priority.
            for (String name : activity.getParentClassNamesArray()) {
                // A screen that lists itself is skipped, so Up never relaunches the same class.
                if (name.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    // The lookup succeeds only for an activity declared in the manifest; the
                    // returned info is not needed, only whether the call throws.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not declared: try the next one.
                }
            }
            // Null when the array is empty or no entry is a declared activity.
            return null;
        }
    }
}
